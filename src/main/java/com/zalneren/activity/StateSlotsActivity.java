/*
 * Lists five save-state slots for the ROM whose path is the intent's data URI, and labels each
 * with its file's modification time or as empty. The boolean extra saveMode picks what a tap does:
 * save the running game's state into the slot, or load it, through NativeInterface. Either way it
 * shows the outcome in a toast and finishes. Loading an empty slot only shows a toast and keeps
 * the list open.
 */
package com.zalneren.activity;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.retroarch.browser.NativeInterface;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 存档位：每个存档位是游戏 ROM 旁的一个状态文件，存储模式下存入运行中的游戏，读取模式下载入
 */
public class StateSlotsActivity extends ListActivity
{
	private final int SLOT_COUNT = 5;

	private String romPath;
	private boolean saveMode;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		romPath = getIntent().getData().getPath();
		saveMode = getIntent().getBooleanExtra("saveMode", false);
		setTitle(saveMode ? "存储游戏" : "读取游戏");

		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
		String[] itemArray = new String[SLOT_COUNT];
		for (int i = 0; i < SLOT_COUNT; i++)
		{
			File state = getStateFile(i);
			itemArray[i] = "存档" + (i + 1) + "：" + (state.isFile() ? format.format(new Date(state.lastModified())) : "空");
		}

		this.setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, itemArray));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		File state = getStateFile(position);
		if (saveMode)
		{
			Toast.makeText(this, NativeInterface.saveState(state.getPath()) ? "存储成功" : "存储失败", Toast.LENGTH_SHORT).show();
			finish();
		}
		else if (state.isFile())
		{
			Toast.makeText(this, NativeInterface.loadState(state.getPath()) ? "读取成功" : "读取失败", Toast.LENGTH_SHORT).show();
			finish();
		}
		else
		{
			Toast.makeText(this, "该存档为空，无法读取", Toast.LENGTH_SHORT).show();
		}
	}

	private File getStateFile(int slot)
	{
		// Slots are numbered 0 to 4 while the labels show 1 to 5. For a ROM at roms/game.zip, slot
		// 0 is roms/game.zip.state0, beside the ROM.
		return new File(romPath + ".state" + slot);
	}
}
