/*
 * In-game pause menu shown as a list, where each row index picks one action: save or load a state,
 * resume, show the key guide, flip the guide preference, reset the native core, quit, or open a
 * companion app. If that app is missing, a progress dialog and LemiInstallThread download it,
 * reporting back through the Handler built in onCreate. The Handler shows a toast, starts the APK
 * install on success and dismisses the dialog. The last chosen row is kept in a static field and
 * restored when the menu reopens, and the menu closes itself whenever it is paused.
 */
package com.zalneren.activity;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.zalneren.game.mame.ddsom.R;
import com.retroarch.browser.LemiInstallThread;
import com.retroarch.browser.NativeInterface;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class LemiMenuActivity extends ListActivity
{
	/**
	 * Package that the first row checks for, launches if present and otherwise downloads.
	 */
	public static final String LEMI_PACKAGE_NAME = "com.zalneren.controller.lemigameassistance";
	/**
	 * Message codes the Handler dispatches on; any other code only dismisses the dialog.
	 */
	public static final int MESSAGE_LEMI_DOWNLOAD_FAILED = 1;
	public static final int MESSAGE_LEMI_DOWNLOAD_SUCCESS = 2;
	public static final int MESSAGE_LEMI_DOWNLOAD_CANCELED = 3;
	/**
	 * These indices must match the order of itemArray in onCreate; reorder both together.
	 */
	private final int MORE_GAME = 0;
	private final int SAVE_STATE = 1;
	private final int LOAD_STATE = 2;
	private final int RESUME = 3;
	private final int USER_GUIDE = 4;
	private final int TOGGLE_USER_GUIDE = 5;
	private final int RESTART = 6;
	private final int QUIT = 7;
	private final int MIN_POSITION = 0;
	/**
	 * Must equal the last index of itemArray (8 rows, so 7), or the wraparound in onKeyDown misses
	 * the last row.
	 */
	private final int MAX_POSITION = 7;
	/**
	 * Static so the last clicked row outlives finish() and is restored by setSelection in the next
	 * onCreate.
	 */
	private static int curFocusPosition = 0;

	private final int REQUEST_LOAD_STATE = 1;
	private final int REQUEST_SAVE_STATE = 2;

	private ProgressDialog downloadingDialog;
	private SharedPreferences userGuideSP;
	private boolean userGuideSwitch;

	private Handler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Read once per creation, so the label below reflects the stored value at the time the
		// menu opened.
		userGuideSP = getSharedPreferences("user_guide", Context.MODE_APPEND);
		userGuideSwitch = userGuideSP.getBoolean("user_guide_switch", true);

		// The label offers the opposite of the current state: with the guide on (default true) it
		// offers to turn it off.
		final String guideToggleLabel = userGuideSwitch ? "关闭引导"
				: "打开引导";


		// Built on the UI thread in onCreate, so messages posted by the download thread are
		// handled on the UI thread.
		handler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				if (msg.what == MESSAGE_LEMI_DOWNLOAD_FAILED)
				{
					// The reason is read from the message's Bundle under "reason"; if absent,
					// string concatenation shows "null".
					String reason = msg.getData().getString("reason");
					Toast.makeText(LemiMenuActivity.this, "下载失败: " + reason, Toast.LENGTH_SHORT).show();
				}
				else if (msg.what == MESSAGE_LEMI_DOWNLOAD_SUCCESS)
				{
					Toast.makeText(LemiMenuActivity.this, "下载成功, 开始安装乐米游戏厅", Toast.LENGTH_SHORT).show();
					// Install source is a fixed file name at the root of external storage.
					String apkPath = Environment.getExternalStorageDirectory() + "/LemiGameAssistance.apk";
					installAPK(LemiMenuActivity.this, apkPath);
				}
				else if (msg.what == MESSAGE_LEMI_DOWNLOAD_CANCELED)
				{
					Toast.makeText(LemiMenuActivity.this, "下载取消", Toast.LENGTH_SHORT).show();
				}

				// Runs for every message, so the dialog closes on success, failure, cancel or
				// unknown codes alike.
				if (downloadingDialog != null && downloadingDialog.isShowing())
				{
					downloadingDialog.dismiss();
				}
			}
		};


		String[] itemArray = { "更多好玩游戏", "存储游戏", "读取游戏", "返回游戏", "按键说明", guideToggleLabel, "重启游戏", "退出游戏" };

		ListAdapter adapter = new ArrayAdapter<String>(LemiMenuActivity.this, android.R.layout.simple_list_item_1,
				itemArray);

		this.setListAdapter(adapter);
		this.setSelection(curFocusPosition);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		// Stored before dispatch so every row, including ones that finish, becomes the next
		// initial selection.
		curFocusPosition = position;
		switch (position)
		{
		case MORE_GAME:
			if (isAppInstalled(this, LEMI_PACKAGE_NAME))
			{
				startApp(this, LEMI_PACKAGE_NAME);
			}
			else 
			{
				if (!isNetworkConnected(this))
				{
					Toast.makeText(this, "网络连接异常，请确认网络状况后再试", Toast.LENGTH_LONG).show();
					return;
				}
				// A fresh dialog per download; the field holds the latest one, which is the one
				// the Handler dismisses.
				downloadingDialog = new ProgressDialog(LemiMenuActivity.this);
				downloadingDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				downloadingDialog.setMessage("正在下载乐米游戏厅......");
				downloadingDialog.setCancelable(true);
				downloadingDialog.show();
				LemiInstallThread leThread = new LemiInstallThread(handler, downloadingDialog);
				leThread.start();
			}
			break;
		case SAVE_STATE:
			Intent actionSave = new Intent(this, StateSlotsActivity.class);
			// The state screen gets a file URI of dataDir + "/roms/" + the game string resource;
			// the saveMode extra marks saving, and the load branch omits it.
			actionSave.setData(Uri.fromFile(new File(getApplicationInfo().dataDir + "/roms/" + getResources().getString(R.string.game))));
			actionSave.putExtra("saveMode", true);
			finish();
			startActivityForResult(actionSave, REQUEST_SAVE_STATE);
			break;
		case LOAD_STATE:
			Intent actionLoad = new Intent(this, StateSlotsActivity.class);
			actionLoad.setData(Uri.fromFile(new File(getApplicationInfo().dataDir + "/roms/" + getResources().getString(R.string.game))));
			finish();
			startActivityForResult(actionLoad, REQUEST_LOAD_STATE);
			break;
		case RESUME:
			finish();
			break;
		case USER_GUIDE:
			Intent intent = new Intent(this, UserGuideActivity.class);
			intent.putExtra("IN_GAME_DISPLAY_MODE", true);
			startActivity(intent);
			finish();
			break;
		case TOGGLE_USER_GUIDE:
			if (userGuideSwitch)
			{
				// Writes the inverse of the value read in onCreate; the new label appears the next
				// time the menu is created.
				userGuideSP.edit().putBoolean("user_guide_switch", false).commit();
			}
			else
			{
				userGuideSP.edit().putBoolean("user_guide_switch", true).commit();
			}
			finish();
			break;
		case RESTART:
			NativeInterface.reset();
			finish();
			break;
		case QUIT:
			// Only this row sets RESULT_OK; the other rows finish without setting a result.
			setResult(RESULT_OK);
			finish();

			break;
		}
	}
	
	/**
	 * Returns false for a null context or no active network; true only when the active network
	 * reports available.
	 */
	public static boolean isNetworkConnected(Context context) {  
        if (context != null) {  
            ConnectivityManager mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);  
            NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();  
            if (mNetworkInfo != null) {    
                return mNetworkInfo.isAvailable();   
            }  
        }  
        return false;  
    }
	
	/**
	 * Linear scan over every installed package name; for example, the result is true only if one
	 * entry equals LEMI_PACKAGE_NAME exactly.
	 */
	public static boolean isAppInstalled(Context context, String packageName) {  
        final PackageManager packageManager = context.getPackageManager();// 获取packagemanager  
        List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);// 获取所有已安装程序的包信息  
        List<String> pName = new ArrayList<String>();// 用于存储所有已安装程序的包名  
        // 从pinfo中将包名字逐一取出，压入pName list中  
        if (pinfo != null) {  
            for (int i = 0; i < pinfo.size(); i++) {  
                String pn = pinfo.get(i).packageName;  
                pName.add(pn);  
            }  
        }  
        return pName.contains(packageName);// 判断pName中是否有目标程序的包名，有TRUE，没有FALSE  
    }  
  
    public static void startApp(Context context, String packageName) {  
        PackageManager packageManager = context.getPackageManager();  
        Intent intent = packageManager.getLaunchIntentForPackage(packageName);  
        context.startActivity(intent);  
    }
    
    public static void installAPK(Context context, String path)
	{
		// ACTION_VIEW with the APK MIME type hands the file to the system package installer.
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
		context.startActivity(i);
	}

	// Wraps the selection around the ends of the list and closes the menu on back-style keys
	@Override
	public boolean onKeyDown(int keycode, KeyEvent e)
	{
		if (keycode == KeyEvent.KEYCODE_DPAD_DOWN)
		{
			// At row 7 a down press jumps to row 0; at row 0 an up press jumps to row 7.
			if (this.getSelectedItemPosition() == MAX_POSITION)
			{
				this.setSelection(MIN_POSITION);
				return true;
			}
		}
		else if (keycode == KeyEvent.KEYCODE_DPAD_UP)
		{
			if (this.getSelectedItemPosition() == MIN_POSITION)
			{
				this.setSelection(MAX_POSITION);
				return true;
			}
		}
		else if (keycode == KeyEvent.KEYCODE_BUTTON_B || keycode == KeyEvent.KEYCODE_2 ||
				(keycode == KeyEvent.KEYCODE_BACK && e.getSource() < InputDevice.SOURCE_GAMEPAD))
		{
			finish();
			return true;
		}
		// Returning false lets the list's default handling move the selection for all other keys
		// and rows.
		return false;
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Finishing here means the menu never stays behind when the activity leaves the
		// foreground.
		finish();
	}
}
