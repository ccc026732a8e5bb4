/*
 * Stand-in for the RetroArch frontend's native bridge and the emulator behind it, which can't be had here.
 * The stand-in game's whole state is the number of game keys pressed since it started.
 */
package com.retroarch.browser;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class NativeInterface
{
	private static int keysPressed;

	private NativeInterface()
	{
	}

	/** Writes the archive's entries under folder/ into destination; false when that fails. */
	public static boolean extractArchiveTo(String archive, String folder, String destination)
	{
		String prefix = folder + "/";
		try (ZipFile zip = new ZipFile(archive))
		{
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements())
			{
				ZipEntry entry = entries.nextElement();
				if (entry.isDirectory() || !entry.getName().startsWith(prefix))
					continue;
				File target = new File(destination, entry.getName().substring(prefix.length()));
				target.getParentFile().mkdirs();
				try (InputStream in = zip.getInputStream(entry); OutputStream out = new FileOutputStream(target))
				{
					in.transferTo(out);
				}
			}
			return true;
		}
		catch (IOException e)
		{
			return false;
		}
	}

	/** Starts the running game over. */
	public static void reset()
	{
		keysPressed = 0;
	}

	public static void pressKey()
	{
		keysPressed++;
	}

	public static int getKeysPressed()
	{
		return keysPressed;
	}

	public static boolean saveState(String path)
	{
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(path)))
		{
			out.writeInt(keysPressed);
			return true;
		}
		catch (IOException e)
		{
			return false;
		}
	}

	public static boolean loadState(String path)
	{
		try (DataInputStream in = new DataInputStream(new FileInputStream(path)))
		{
			keysPressed = in.readInt();
			return true;
		}
		catch (IOException e)
		{
			return false;
		}
	}
}
