/*
 * Gives the Robolectric tests shared helpers over the application under test: its data directory
 * and its user_guide preferences, driving activities by list item or key press, reading the next
 * started intent, registering the companion package, and pumping the main looper while background
 * work finishes. The helpers keep no state of their own beyond what Robolectric holds per test.
 */
package com.zalneren.activity;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.KeyEvent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.function.BooleanSupplier;

/** What the app's tests share: its preferences and data dir, the companion app, and waiting on its threads. */
abstract class AppTest
{
	static Context app()
	{
		return RuntimeEnvironment.getApplication();
	}

	static String dataDir()
	{
		return app().getApplicationInfo().dataDir;
	}

	static SharedPreferences userGuide()
	{
		return app().getSharedPreferences("user_guide", Context.MODE_APPEND);
	}

	static Intent nextStarted(Activity activity)
	{
		return shadowOf(activity).getNextStartedActivity();
	}

	/**
	 * Clicks by position with no row view, and passes the position as the row id too.
	 */
	static <T extends ListActivity> T choose(T list, int item)
	{
		list.getListView().performItemClick(null, item, item);
		return list;
	}

	static void pressKey(Activity activity, int keyCode)
	{
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
	}

	/**
	 * Registers the package together with a MAIN/LAUNCHER filter on its <package>.MainActivity,
	 * which is what Android's launch-intent lookup for a package matches against.
	 */
	static void installCompanion()
	{
		String lemi = LemiMenuActivity.LEMI_PACKAGE_NAME;
		PackageInfo info = new PackageInfo();
		info.packageName = lemi;
		ShadowPackageManager pm = shadowOf(app().getPackageManager());
		pm.installPackage(info);
		ComponentName main = new ComponentName(lemi, lemi + ".MainActivity");
		pm.addActivityIfNotPresent(main);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		pm.addIntentFilterForActivity(main, launcher);
	}

	/** Runs the main looper until done holds: the app's timers and threads post to it in real time. */
	static void waitFor(BooleanSupplier done) throws InterruptedException
	{
		// Polls every 50 ms and fails after 10 s. Each idle runs what is already queued on the
		// paused main looper, so messages posted by background threads are delivered between
		// polls.
		long deadline = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean())
		{
			if (System.currentTimeMillis() > deadline)
				fail("timed out");
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
