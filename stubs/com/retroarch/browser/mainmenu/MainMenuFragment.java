/*
 * Stand-in for the RetroArch frontend's main menu, which can't be had here:
 * only the call that hands the game screen its paths.
 */
package com.retroarch.browser.mainmenu;

import android.content.Intent;

public final class MainMenuFragment
{
	private MainMenuFragment()
	{
	}

	public static void startRetroActivity(Intent retro, String contentPath, String corePath,
			String configFilePath, String imePath, String dataDirPath)
	{
		retro.putExtra("ROM", contentPath);
		retro.putExtra("LIBRETRO", corePath);
		retro.putExtra("CONFIGFILE", configFilePath);
		retro.putExtra("IME", imePath);
		retro.putExtra("DATADIR", dataDirPath);
	}
}
