/*
 * Stand-in for the RetroArch frontend's preferences, which can't be had here:
 * writes the emulator's config file with the app's own directories.
 */
package com.retroarch.browser.preferences.util;

import android.content.Context;
import android.util.Log;

import java.io.FileWriter;
import java.io.IOException;

public final class UserPreferences
{
	private UserPreferences()
	{
	}

	public static void updateConfigFile(Context ctx)
	{
		String dataDir = ctx.getApplicationInfo().dataDir;
		try (FileWriter cfg = new FileWriter(dataDir + "/retroarch.cfg"))
		{
			cfg.write("system_directory = \"" + dataDir + "/system\"\n");
			cfg.write("savestate_directory = \"" + dataDir + "/roms\"\n");
		}
		catch (IOException e)
		{
			Log.e("UserPreferences", "Failed to write retroarch.cfg", e);
		}
	}
}
