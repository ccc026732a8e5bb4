/*
 * Stand-in for the RetroArch game screen, which can't be had here. It loads the ROM that the intent names and
 * runs NativeInterface's stand-in game, showing how many game keys were pressed since the game started.
 * BACK or MENU opens the in-game menu; the menu's quit (result -1) ends the game screen.
 */
package com.retroarch.browser.retroactivity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.TextView;

import com.retroarch.browser.NativeInterface;
import com.zalneren.activity.LemiMenuActivity;

import java.io.File;

public class RetroActivityFuture extends Activity
{
	private static final int REQUEST_MENU = 1;
	private TextView screen;
	private String romStatus;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		File rom = new File(String.valueOf(getIntent().getStringExtra("ROM")));
		romStatus = rom.isFile() ? "ROM: " + rom.getName() : "ROM missing: " + rom.getPath();
		NativeInterface.reset();
		screen = new TextView(this);
		screen.setId(android.R.id.text1);
		setContentView(screen);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		showState();
	}

	private void showState()
	{
		screen.setText(romStatus + "\nkeys: " + NativeInterface.getKeysPressed());
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU)
		{
			startActivityForResult(new Intent(this, LemiMenuActivity.class), REQUEST_MENU);
		}
		else
		{
			NativeInterface.pressKey();
			showState();
		}
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (resultCode == RESULT_OK)
			finish();
	}
}
