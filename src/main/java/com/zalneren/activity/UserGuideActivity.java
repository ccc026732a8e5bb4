/*
 * Shows a landscape full-screen controls guide and controls when the game activity may be entered.
 * In normal mode a Timer posts counts 0 to 3, one per second, to mHandler, which shows a countdown
 * and then allows skipping. On first run a background thread also extracts assets from the APK and
 * writes a version marker, and gameReady holds the prompt back until that finishes. Once
 * isActivityCanBeSkip is set, a key or touch builds the game intent from paths under the app data
 * directory and finishes. In in-game mode the guide can be skipped at once, and a key returns to
 * LemiMenuActivity.
 */
package com.zalneren.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalneren.game.mame.ddsom.R;
import com.retroarch.browser.NativeInterface;
import com.retroarch.browser.mainmenu.MainMenuFragment;
import com.retroarch.browser.preferences.util.UserPreferences;
import com.retroarch.browser.retroactivity.RetroActivityFuture;
import com.retroarch.browser.retroactivity.RetroActivityPast;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class UserGuideActivity extends Activity
{
    private final String LOG_TAG = "UserGuideActivity";
    
    /**
     * Indexes 0 to 15 are walked by showUserGuideImage; 2 and 6 have no constant, so they fall to
     * the default branches of the lookup switches.
     */
    private final int BUTTON_DPAD_UP_VIEW_ID = 0;
    private final int BUTTON_DPAD_RIGHT_VIEW_ID = 1;
    private final int BUTTON_DPAD_LEFT_VIEW_ID = 3;
    private final int BUTTON_BACK_VIEW_ID = 4;
    private final int BUTTON_START_VIEW_ID = 5;
    private final int BUTTON_X_VIEW_ID = 7;
    private final int BUTTON_Y_VIEW_ID = 8;
    private final int BUTTON_B_VIEW_ID = 9;
    private final int BUTTON_A_VIEW_ID = 10;
    private final int BUTTON_LB_VIEW_ID = 11;
    private final int BUTTON_RB_VIEW_ID = 12;
    private final int BUTTON_LT_VIEW_ID = 13;
    private final int BUTTON_RT_VIEW_ID = 14;
    private final int AXIS_L_VIEW_ID = 15;
    
    private final int NORMAL_DISPLAY_MODE = 0;
    private final int IN_GAME_DISPLAY_MODE = 1;
    
    private CountDownTimerTask mTimerTask;
    /**
     * Written by the timer thread and read by the extraction thread to tell whether the countdown
     * already ended; it is capped at 4.
     */
    private volatile int count = 0;
    private Timer mtimer;
    private Animation anim;
    /**
     * Set to IN_GAME_DISPLAY_MODE only when the launching intent carries
     * IN_GAME_DISPLAY_MODE=true, and never changed afterward.
     */
    private int display_mode = NORMAL_DISPLAY_MODE;
    /**
     * Shared by the timer, extraction and UI threads, hence volatile; isActivityCanBeSkip gates
     * key and touch navigation in normal mode, and gameReady tells the handler whether extraction
     * is finished.
     */
    private volatile boolean isActivityCanBeSkip = false, gameReady = false;
    TextView hint;
    
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
       setContentView(R.layout.userguide);
        
        hint = (TextView)findViewById(R.id.hint);
        anim = AnimationUtils.loadAnimation(this, R.anim.flash);
        
    	Intent in = getIntent();
    	
    	if( in!= null){
			if(in.getBooleanExtra("IN_GAME_DISPLAY_MODE", false)){
				display_mode = IN_GAME_DISPLAY_MODE;
			}
		}
    	
    	// first_run defaults to true, so a fresh install takes the extraction branch.
    	SharedPreferences userGuideSP = getSharedPreferences("user_guide", MODE_APPEND);
        boolean firstRun = userGuideSP.getBoolean("first_run", true);
        
        //边界判断
        if (!(firstRun && display_mode == NORMAL_DISPLAY_MODE)) {
        	gameReady = true;
        }
        
        //首次运行，并且非游戏中时解压缩
        if (firstRun && display_mode == NORMAL_DISPLAY_MODE) {
            	// Extraction runs off the UI thread; this thread blocks inside extractAssets until
            	// the worker ends, then refreshes the config file and marks the game ready.
            	Thread extractThread = new Thread() {
				public void run() {
            		extractAssets();
            		UserPreferences.updateConfigFile( UserGuideActivity.this);
            		gameReady = true;
            		//设置标志位，表明已经完成首次运行
            		SharedPreferences userGuideSP = getSharedPreferences("user_guide", MODE_APPEND);
            		// first_run is cleared only if the cache version file now matches the app
            		// version; a failed extraction leaves it true so the next launch tries again.
            		userGuideSP.edit().putBoolean("first_run", !areAssetsExtracted()).commit();
                    
                    // If the countdown already sent its last message (count reached 4) while
                    // gameReady was false, the handler showed the extracting hint and the timer
                    // will not call it again, so message 100 is what finally allows skipping.
                    if (count >= 4) {
                		//倒计时已经结束，发送消息
                		mHandler.sendEmptyMessage(100);
                	}
				}
             };
             extractThread.start();
        }
    	
    	// Only normal mode runs the countdown; in-game mode goes straight to the skippable prompt.
    	if (display_mode == NORMAL_DISPLAY_MODE) {
    		init();
    	}
    	else {
    		hint.setText("按任意键进入游戏");
        	playAnimation(hint);
        	isActivityCanBeSkip = true;
    	}
    	
    	showUserGuideImage();
    }
    
    private void init() {
        // Fires at once and then every 1000 ms, so messages 0, 1, 2 and 3 arrive at about 0 s, 1
        // s, 2 s and 3 s.
        mtimer = new Timer();
        mTimerTask = new CountDownTimerTask();		
		mtimer.schedule(mTimerTask, 0, 1000);
		
    }


    
    /**
     * Runs on the Timer thread: posts the current count, then increments it; after the fourth run
     * count is 4 and the timer is cancelled, so exactly four messages are sent.
     */
    private class CountDownTimerTask extends TimerTask {
		@Override
		public void run() {
			
			Message ms = mHandler.obtainMessage();
			ms.what = count;
			
			Log.d(LOG_TAG, count + "");
			
			count++;               //计数
			 
			ms.sendToTarget();
			if(count >= 4){
				count = 4;
				mtimer.cancel();
			}
		}
		
	}
    
    /**
     * Created during field initialisation on the main thread, so messages are handled there; what
     * 0 to 2 show the countdown 3, 2, 1, what 3 either waits or allows skipping depending on
     * gameReady, and 100 comes from the extraction thread.
     */
    Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			
			if(msg.what == 3 && gameReady == false)
			{
				// 提醒用户正在准备中 
				hint.setText("正在解压游戏文件..");
			}
			else if(msg.what == 3 && gameReady == true)
			{
				hint.setText("按任意键进入游戏");
				playAnimation(hint);
				
				// 可以被用户跳过转入游戏界面
				isActivityCanBeSkip = true;
			}
			else if(msg.what == 0)
			{
				hint.setText("进入游戏(3)");
			}
			else if(msg.what == 1)
			{
				hint.setText("进入游戏(2)");
			}
			else if(msg.what == 2)
			{
				hint.setText("进入游戏(1)");
			}
			else if(msg.what == 100) 
			{
				hint.setText("按任意键进入游戏");
				playAnimation(hint);
				
				// 可以被用户跳过转入游戏界面
				isActivityCanBeSkip = true;
			}
			
		}    	
    };
    
    /**
     * 展示按键说明
     */
	private void showUserGuideImage() {
		// Worked through: index 0 sets the dpad_up label to button_dpad and, through the default
		// image branch, shows the dpad image; indexes 1, 2, 3 and 6 get empty text, which clears
		// the dpad_right, dpad_down and dpad_left labels and leaves their images as they are.
		for (int i = 0; i < 16; i++) {
			TextView keyAxisText = findViewByIdWrapper(i);
			String text = findTextByIdWrapper(i);
			keyAxisText.setText(text);
			if (!text.equals(""))
				findImageViewByIdWrapper(i).setVisibility(View.VISIBLE);
		}
	}


	private void playAnimation(TextView v) {
		// Loads a fresh Animation on each call rather than using the anim field.
		Animation anim = AnimationUtils.loadAnimation(this, R.anim.flash);
		v.startAnimation(anim);
	}
    
    private TextView findViewByIdWrapper(int id) {
		TextView mTextView;
		switch (id) {
		case BUTTON_DPAD_UP_VIEW_ID:
			mTextView = (TextView) findViewById(R.id.textview_button_dpad_up);
			break;
		case BUTTON_DPAD_RIGHT_VIEW_ID:
			mTextView = (TextView) findViewById(R.id.textview_button_dpad_right);
			break;
		case BUTTON_DPAD_LEFT_VIEW_ID:
			mTextView = (TextView) findViewById(R.id.textview_button_dpad_left);
			break;
		case BUTTON_BACK_VIEW_ID:
			mTextView = (TextView) findViewById(R.id.textview_button_back);
			break;
		case BUTTON_START_VIEW_ID:
			mTextView = (TextView) findViewById(R.id.textview_button_start);
			break;
		case BUTTON_X_VIEW_ID:
			mTextView = (TextView) findViewById(R.id.textview_button_x);
			break;
		case BUTTON_Y_VIEW_ID:
			mTextView = (TextView) findViewById(R.id.textview_button_y);
			break;
		case BUTTON_B_VIEW_ID:
			mTextView = (TextView) findViewById(R.id.textview_button_b);
			break;
		case BUTTON_A_VIEW_ID:
			mTextView = (TextView) findViewById(R.id.textview_button_a);
			break;
		case BUTTON_LB_VIEW_ID:
			mTextView = (TextView) findViewById(R.id.textview_button_lb);
			break;
		case BUTTON_RB_VIEW_ID:
			mTextView = (TextView) findViewById(R.id.textview_button_rb);
			break;
		case BUTTON_LT_VIEW_ID:
			mTextView = (TextView) findViewById(R.id.textview_button_lt);
			break;
		case BUTTON_RT_VIEW_ID:
			mTextView = (TextView) findViewById(R.id.textview_button_rt);
			break;
		case AXIS_L_VIEW_ID:
			mTextView = (TextView) findViewById(R.id.textview_axis_l);
			break;
		default:
			mTextView = (TextView) findViewById(R.id.textview_button_dpad_down);
			break;
		}
		return mTextView;
	}
	
	/**
	 * There is no case for the dpad indexes 0, 1 and 3, so they and any unknown index map to the
	 * shared dpad image.
	 */
	private ImageView findImageViewByIdWrapper(int id) {
		ImageView mImageView;
		switch (id) {
		case BUTTON_BACK_VIEW_ID:
			mImageView = (ImageView) findViewById(R.id.back);
			break;
		case BUTTON_START_VIEW_ID:
			mImageView = (ImageView) findViewById(R.id.start);
			break;
		case BUTTON_X_VIEW_ID:
			mImageView = (ImageView) findViewById(R.id.x);
			break;
		case BUTTON_Y_VIEW_ID:
			mImageView = (ImageView) findViewById(R.id.y);
			break;
		case BUTTON_B_VIEW_ID:
			mImageView = (ImageView) findViewById(R.id.b);
			break;
		case BUTTON_A_VIEW_ID:
			mImageView = (ImageView) findViewById(R.id.a);
			break;
		case BUTTON_LB_VIEW_ID:
			mImageView = (ImageView) findViewById(R.id.lb);
			break;
		case BUTTON_RB_VIEW_ID:
			mImageView = (ImageView) findViewById(R.id.rb);
			break;
		case BUTTON_LT_VIEW_ID:
			mImageView = (ImageView) findViewById(R.id.lt);
			break;
		case BUTTON_RT_VIEW_ID:
			mImageView = (ImageView) findViewById(R.id.rt);
			break;
		case AXIS_L_VIEW_ID:
			mImageView = (ImageView) findViewById(R.id.l);
			break;
		default:
			mImageView = (ImageView) findViewById(R.id.dpad);
			break;
		}
		return mImageView;
	}
	
	/**
	 * Index 0 is the only dpad entry with text; an empty result tells showUserGuideImage to leave
	 * the image hidden.
	 */
	private String findTextByIdWrapper(int id) {
		String text;
		switch (id) {
		case BUTTON_DPAD_UP_VIEW_ID:
			text = getResources().getString(R.string.button_dpad);
			break;
		case BUTTON_BACK_VIEW_ID:
			text = getResources().getString(R.string.button_back);
			break;
		case BUTTON_START_VIEW_ID:
			text = getResources().getString(R.string.button_start);
			break;
		case BUTTON_X_VIEW_ID:
			text = getResources().getString(R.string.button_x);
			break;
		case BUTTON_Y_VIEW_ID:
			text = getResources().getString(R.string.button_y);
			break;
		case BUTTON_B_VIEW_ID:
			text = getResources().getString(R.string.button_b);
			break;
		case BUTTON_A_VIEW_ID:
			text = getResources().getString(R.string.button_a);
			break;
		case BUTTON_LB_VIEW_ID:
			text = getResources().getString(R.string.button_lb);
			break;
		case BUTTON_RB_VIEW_ID:
			text = getResources().getString(R.string.button_rb);
			break;
		case BUTTON_LT_VIEW_ID:
			text = getResources().getString(R.string.button_lt);
			break;
		case BUTTON_RT_VIEW_ID:
			text = getResources().getString(R.string.button_rt);
			break;
		case AXIS_L_VIEW_ID:
			text = getResources().getString(R.string.axis_l);
			break;
		default:
			text = "";
			break;
		}
		return text;
	}
	
	
	public boolean onKeyDown(int keyCode, KeyEvent e) {
		
		// In-game mode leaves on any key without waiting for the skip flag; normal mode needs
		// isActivityCanBeSkip. Returning true consumes every key, Back included, so the screen
		// cannot be dismissed by key before the countdown allows it.
		if (display_mode == IN_GAME_DISPLAY_MODE) {
			Intent i = new Intent(UserGuideActivity.this, LemiMenuActivity.class);
            startActivity(i);

            finish();
		}
		else {
			if (e != null && isActivityCanBeSkip == true) {
            	startRetroActivity();

            	finish();
            }
		}
		return true;
	}

	public boolean onTouchEvent(MotionEvent event)   
	{   
		// In in-game mode the flag is already true from onCreate, so any touch just closes this
		// screen without opening another activity.
		if (display_mode == IN_GAME_DISPLAY_MODE && isActivityCanBeSkip == true) {
			finish();
		}
		else {
			if (event != null && isActivityCanBeSkip == true) {
				startRetroActivity();
	            finish();
			}
		}

		return true;   
    } 
	
	
	public void startRetroActivity(){
		// The intent class is chosen by API level, then the intent and the ROM, core, config,
		// input-method and data paths go to MainMenuFragment.startRetroActivity before the intent
		// is started.
		Intent retro = getRetroActivity();
		String gamePath = getRomPath();
		MainMenuFragment.startRetroActivity(retro ,  gamePath, getCorePath(),
				getCfgPath(), getImePath(), getDataPath());
			
		Log.d("ROM_PATH", getRomPath());
        Log.d("ROM_PATH", getCorePath());
        Log.d("ROM_PATH", getCfgPath());
        // The default input method can be null; String.valueOf logs it as "null".
        Log.d("ROM_PATH", String.valueOf(getImePath()));
        Log.d("ROM_PATH", getDataPath());
		
		startActivity(retro);
	}	
	
	public String getDefaultROMsDIR(){
		 String res_dir = null;
		 try 
		 {
			 // Falls back to a fixed external path when canonicalisation throws; either way the
			 // result ends with a slash.
			 res_dir = Environment.getExternalStorageDirectory().getCanonicalPath();
			 res_dir = res_dir + "/" + "NESRoms" +"/";
		 } 
		 catch (IOException e) 
		 {
			 e.printStackTrace();
			 res_dir = "/sdcard/NESRoms/";
		 }
		 
		 return res_dir;
	}
	
	private Intent getRetroActivity()
	{
		// API 11 (HONEYCOMB) and later use RetroActivityFuture, older levels RetroActivityPast.
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			?  new Intent(this, RetroActivityFuture.class) : new Intent(this, RetroActivityPast.class);
	}
		
	private String getRomPath()
	{ 
		// Example: with data directory D and string resource game set to G, this yields D/roms/G;
		// getCorePath builds its path the same way under /core/.
		return getDataPath() + "/roms/" + this.getResources().getString(R.string.game);
	}
		
	private String getCorePath()
	{
		return getDataPath() + "/core/" + 
				this.getResources().getString(R.string.core);
		
	}
	
	private String getCfgPath()
	{
		// RETRO_CFG begins with a slash, so this gives D/retroarch.cfg.
		return getDataPath() + RETRO_CFG;
	}
		
	private String getImePath()
	{
		return Settings.Secure.getString(getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD);
	}
		
	private String getDataPath()
	{
		return this.getApplicationInfo().dataDir;		
	}
	
	private boolean areAssetsExtracted()
	{
		// Returns true only when .cacheversion exists in the data directory, is readable and
		// writable, and its first int equals the current versionCode; a short or unreadable file
		// leaves cachedVersion at 0.
		boolean retVal = false;
		int myVersionCode = getVersionCode();
		
		try
		{
			String myApplicationPath = this.getApplicationInfo().dataDir;
			
			// Check cacheversion
			File cacheVersion = new File(myApplicationPath,CACHE_VERSION_FILE);
			if ( cacheVersion.isFile() && cacheVersion.canRead() && cacheVersion.canWrite())
			{
				DataInputStream inputCacheVersion = new DataInputStream(new FileInputStream(cacheVersion));
				int cachedVersion = 0;
				
				try
				{
					cachedVersion = inputCacheVersion.readInt();
				}
				catch (IOException e)
				{
					// Ignore this ...
				}
				finally
				{
					inputCacheVersion.close();
				}
				
				// A version mismatch, for example a marker holding 3 after an update to 4, reports
				// not extracted and so triggers extraction again.
				if (cachedVersion == myVersionCode)
				{
					Log.i("ASSETS","Assets already extracted, skipping...");
					retVal = true;
				}
			}
		}
		
		catch (IOException e)
		{
			Log.e("ASSETS", "Failed to extract assets to cache.");
		}
		
		return retVal;
	}
	
	private int getVersionCode()
	{
		// Stays 0 if the package lookup fails.
		int versionCode = 0;
		
		try
		{
			versionCode = getPackageManager()
				.getPackageInfo(this.getPackageName(), 0).versionCode;
		}
		
		catch (PackageManager.NameNotFoundException e)
		{
			// Do nothing ...
		}
		
		return versionCode;
	}

	private final static String RETRO_CFG = "/retroarch.cfg";
	private final static String CACHE_VERSION_FILE = ".cacheversion";
	
    private void extractAssets()
    {
    	
		// Does nothing when the marker already matches; otherwise the calling thread waits on join
		// until the extraction thread ends.
		if (!areAssetsExtracted())
		{
			Looper.prepare();
			Thread assetsThread = new Thread (new Runnable()
			{
				@Override
				public void run () 
				{
					extractAssetsThread();
				}
			});
			assetsThread.start();
			try
			{
				assetsThread.join();
			}
			catch (InterruptedException e)
			{
				// Nothing interrupts this thread ...
			}
		
		}
    }
	
	private void extractAssetsThread()
	{
		try
		{
			String myApplicationPath = this.getApplicationInfo().dataDir;
			String myApkPath = this.getApplicationInfo().sourceDir;
			
			Log.i("ASSETS","Extracting RetroArch assets from: " + myApkPath + " ...");
			// Unpacks the APK's assets entries into the data directory; a false result becomes an
			// IOException so the marker below is not written.
			boolean success = NativeInterface.extractArchiveTo(myApkPath, "assets", myApplicationPath);
			
			if (!success)
				throw new IOException("Failed to extract assets ...");
			
			Log.i("ASSETS","Extracted assets ...");
			
			// Create cacheversion
			File cacheVersion = new File(myApplicationPath,CACHE_VERSION_FILE);
			// Opened without append, so the file is overwritten with only the current versionCode,
			// which areAssetsExtracted compares against.
			DataOutputStream outputCacheVersion = new DataOutputStream(new FileOutputStream(cacheVersion, false));
			
			try
			{
				outputCacheVersion.writeInt(getVersionCode());
			}
			finally
			{
				outputCacheVersion.close();
			}
		}

		catch (IOException e)
		{
			// Failure is only logged; callers see it later through areAssetsExtracted returning
			// false.
			Log.e("ASSETS", "Failed to extract assets to cache.");
		}
	}
}
