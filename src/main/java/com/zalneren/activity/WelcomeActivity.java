/*
 * Shows a full-screen splash and sends the user either to UserGuideActivity or straight to the
 * game activity; the user_guide_switch preference picks the guide route. When the package
 * LemiMenuActivity.LEMI_PACKAGE_NAME is installed, the buttons are hidden, and a one-shot
 * TimerTask posts message 50 to mHandler after 3000 ms, which then navigates. Otherwise the enter
 * button navigates, and the more button either launches that package or downloads it through
 * LemiInstallThread. LemiInstallThread reports its results back to the same handler.
 */
package com.zalneren.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.zalneren.game.mame.ddsom.R;
import com.retroarch.browser.LemiInstallThread;
import com.retroarch.browser.mainmenu.MainMenuFragment;
import com.retroarch.browser.retroactivity.RetroActivityFuture;
import com.retroarch.browser.retroactivity.RetroActivityPast;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class WelcomeActivity extends Activity implements View.OnClickListener {

	private ProgressBar progressBar;
	private ImageView welcomeImg;
	private ImageButton enterBtn;
	private ImageButton moreBtn;
	private ProgressDialog downloadingDialog;
	

	private boolean isShowUserGuide = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
		setContentView(R.layout.welcome);
		welcomeImg = (ImageView) findViewById(R.id.startup);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
	    enterBtn = (ImageButton) findViewById(R.id.enterGameBtn);
	    moreBtn = (ImageButton) findViewById(R.id.moreGameBtn);
	    
		SharedPreferences userGuideSP = getSharedPreferences("user_guide", MODE_APPEND);
		boolean userGuideSwitch = userGuideSP.getBoolean("user_guide_switch", true);
		boolean isLemiInstalled = LemiMenuActivity.isAppInstalled(this, LemiMenuActivity.LEMI_PACKAGE_NAME);
		
		Log.d("Nesoid", "userGuideSwitch: " + userGuideSwitch + " isLemiInstalled: " + isLemiInstalled);
		
		// A missing preference counts as true, so the guide route is taken by default.
		if (userGuideSwitch) {
			isShowUserGuide = true;
		}
		
		if(isLemiInstalled) {
			enterBtn.setVisibility(View.INVISIBLE);
			moreBtn.setVisibility(View.INVISIBLE);
			
			Timer timer = new Timer();
			// The single mTimerTask field is scheduled only here, once, after 3000 ms.
			timer.schedule(mTimerTask, 3000);
		}
		else {
			// Without the package the progress bar is hidden and navigation waits for a button
			// click.
			progressBar.setVisibility(View.INVISIBLE);
			enterBtn.setOnClickListener(this);
			moreBtn.setOnClickListener(this);
		}

	}
	
	@Override
	protected void onDestroy() {
		// Cancelling the task and dropping any pending message 50 keeps a late timer tick from
		// starting another activity after this one is gone.
		mTimerTask.cancel();
		mHandler.removeMessages(50);
		super.onDestroy();
	}

	/**
	 * 展示操作指导
	 */
	private void showUserGuide() {
        Intent intent = new Intent();
        intent.setClass(getApplicationContext(), UserGuideActivity.class);
        startActivity(intent);
        
        //设置转场动画
        WelcomeActivity.this.overridePendingTransition(R.anim.activity_close, R.anim.activity_open);
        finish();
	}
	
	/**
	 * 进入游戏界面
	 */
	private void enterGame() {
		startRetroActivity();
		finish();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.enterGameBtn) {
			if (isShowUserGuide) {
				showUserGuide();
			} else {
				enterGame();
			}

		} else if (v.getId() == R.id.moreGameBtn) {

			// Checked again at click time, since the package may have been installed after
			// onCreate.
			if (LemiMenuActivity.isAppInstalled(WelcomeActivity.this, LemiMenuActivity.LEMI_PACKAGE_NAME))  {
				LemiMenuActivity.startApp(WelcomeActivity.this, LemiMenuActivity.LEMI_PACKAGE_NAME);
			}
			else {
				// Without a network no download starts, and the early return leaves no dialog
				// open.
				if (!LemiMenuActivity.isNetworkConnected(WelcomeActivity.this)) {
					Toast.makeText(
							WelcomeActivity.this,
							"网络连接异常，请确认网络状况后再试",
							Toast.LENGTH_LONG).show();
					return;
				} else {
							downloadingDialog = new ProgressDialog(
									WelcomeActivity.this);
							downloadingDialog
									.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
							downloadingDialog.setMessage("正在下载乐米游戏厅......");
							downloadingDialog.setCancelable(true);
							downloadingDialog.show();
							// The thread gets the handler and dialog, and reports back with the
							// LemiMenuActivity download message codes.
							LemiInstallThread leThread = new LemiInstallThread(
									mHandler, downloadingDialog);
							leThread.start();

				}
			}
		}
	}

	Handler mHandler = new Handler() {
		@SuppressLint("NewApi")
		@Override
		public void handleMessage(Message msg) {
			// Message 50 is only posted by mTimerTask.
			if (msg.what == 50) {
				
				if (isShowUserGuide) {
					showUserGuide();
				} else {
					enterGame();
				}
				
			} else if (msg.what == LemiMenuActivity.MESSAGE_LEMI_DOWNLOAD_FAILED) {
				String reason = msg.getData().getString("reason");
				Toast.makeText(WelcomeActivity.this, "下载失败: " + reason,
						Toast.LENGTH_SHORT).show();
			}

			else if (msg.what == LemiMenuActivity.MESSAGE_LEMI_DOWNLOAD_SUCCESS) {
				Toast.makeText(WelcomeActivity.this, "下载成功, 开始安装乐米游戏厅",
						Toast.LENGTH_SHORT).show();
				// The installer is given a fixed file name in the external storage root.
				String apkPath = Environment.getExternalStorageDirectory()
						+ "/LemiGameAssistance.apk";
				LemiMenuActivity.installAPK(WelcomeActivity.this, apkPath);
			}

			else if (msg.what == LemiMenuActivity.MESSAGE_LEMI_DOWNLOAD_CANCELED) {
				Toast.makeText(WelcomeActivity.this, "下载取消", Toast.LENGTH_SHORT)
						.show();
			}
			
			// Runs after every message, so the download dialog closes on success, failure or
			// cancel, and after message 50 as well.
			if (downloadingDialog != null && downloadingDialog.isShowing())
				downloadingDialog.dismiss();
		}
	};

	// 定时结束后， 跳到其他界面
	TimerTask mTimerTask = new TimerTask() {
		@Override
		public void run() {
			Message message = mHandler.obtainMessage();
			message.what = 50;
			message.sendToTarget();
		}
	};

	public void startRetroActivity() {
		Intent retro = getRetroActivity();
		String gamePath = getRomPath();
		MainMenuFragment.startRetroActivity(retro, gamePath, getCorePath(), getCfgPath(),
				getImePath(), getDataPath());

		Log.d("ROM_PATH", getRomPath());
		Log.d("ROM_PATH", getCorePath());
		Log.d("ROM_PATH", getCfgPath());
		Log.d("ROM_PATH", String.valueOf(getImePath()));
		Log.d("ROM_PATH", getDataPath());

		startActivity(retro);
	}

	public String getDefaultROMsDIR() {
		String res_dir = null;
		try {
			res_dir = Environment.getExternalStorageDirectory()
					.getCanonicalPath();
			res_dir = res_dir + "/" + "NESRoms" + "/";
		} catch (IOException e) {
			e.printStackTrace();
			res_dir = "/sdcard/NESRoms/";
		}

		return res_dir;
	}

	private Intent getRetroActivity() {
		// Same API-level choice and path scheme as UserGuideActivity: ROM, core and config all sit
		// under the app data directory.
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) ? new Intent(this,
				RetroActivityFuture.class) : new Intent(this,
				RetroActivityPast.class);
	}

	private String getRomPath() {
		return getDataPath() + "/roms/"
				+ this.getResources().getString(R.string.game);
	}

	private String getCorePath() {
		return getDataPath() + "/core/"
				+ this.getResources().getString(R.string.core);
	}

	private String getCfgPath() {
		return getDataPath() + RETRO_CFG;
	}

	private String getImePath() {
		return Settings.Secure.getString(getContentResolver(),
				Settings.Secure.DEFAULT_INPUT_METHOD);
	}

	private String getDataPath() {
		return this.getApplicationInfo().dataDir;
	}

	private final static String RETRO_CFG = "/retroarch.cfg";
}
