/*
 * Checks the guide screen in two modes. On a first run it extracts the game's files in the
 * background and counts down before a key may start the game. In-game it only shows the button
 * labels. A finished first run is seen through two markers: a .cacheversion file in the data dir,
 * and first_run turned false in the user_guide preferences. One test swaps in a shadow whose
 * extraction blocks on a latch, to show that the marker is set only after extraction ends.
 */
package com.zalneren.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.retroarch.browser.NativeInterface;
import com.retroarch.browser.retroactivity.RetroActivityFuture;
import com.zalneren.game.mame.ddsom.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class UserGuideActivityTest extends AppTest
{
	private final File rom = new File(dataDir(), "roms/game.zip");
	private final File cacheVersion = new File(dataDir(), ".cacheversion");

	private UserGuideActivity firstRun() throws InterruptedException
	{
		UserGuideActivity guide = Robolectric.buildActivity(UserGuideActivity.class).setup().get();
		waitFor(() -> cacheVersion.isFile() && !userGuide().getBoolean("first_run", true));
		return guide;
	}

	private static String hint(UserGuideActivity guide)
	{
		return ((TextView) guide.findViewById(R.id.hint)).getText().toString();
	}

	@Test
	public void firstRunExtractsCountsDownAndThenAKeyStartsTheGame() throws Exception
	{
		UserGuideActivity guide = firstRun();

		assertTrue(Files.readString(rom.toPath()).startsWith("Stand-in for the bundled game ROM"));
		// The config written on the first run must name the app's data dir.
		assertTrue(Files.readString(new File(dataDir(), "retroarch.cfg").toPath()).contains(dataDir()));
		assertTrue(hint(guide).startsWith("进入游戏("));
		pressKey(guide, KeyEvent.KEYCODE_BUTTON_A);
		// A key pressed during the countdown starts nothing.
		assertNull(nextStarted(guide));

		waitFor(() -> hint(guide).equals("按任意键进入游戏"));
		pressKey(guide, KeyEvent.KEYCODE_BUTTON_A);

		Intent game = nextStarted(guide);
		assertEquals(rom.getPath(), game.getStringExtra("ROM"));
		assertEquals(RetroActivityFuture.class.getName(), game.getComponent().getClassName());
		assertTrue(guide.isFinishing());
	}

	/** Holds the native extraction until the test lets it go. */
	@Implements(NativeInterface.class)
	public static class HeldExtraction
	{
		/**
		 * Static because the shadowed method is static. The test counts it down once to let any
		 * waiting extraction go on.
		 */
		static final CountDownLatch released = new CountDownLatch(1);

		@Implementation
		public static boolean extractArchiveTo(String archive, String folder, String destination)
				throws InterruptedException
		{
			released.await();
			// Once released, it calls the real NativeInterface method, so the files are still
			// extracted.
			return Shadow.directlyOn(NativeInterface.class, "extractArchiveTo",
					ClassParameter.from(String.class, archive), ClassParameter.from(String.class, folder),
					ClassParameter.from(String.class, destination));
		}
	}

	@Test
	@Config(shadows = HeldExtraction.class, instrumentedPackages = "com.retroarch.browser")
	public void theFirstRunIsDoneOnlyOnceTheFilesAreExtracted() throws Exception
	{
		Robolectric.buildActivity(UserGuideActivity.class).setup();
		// Half a second with extraction held is long enough for a marker set too early to show.
		Thread.sleep(500);
		assertTrue(userGuide().getBoolean("first_run", true));

		HeldExtraction.released.countDown();
		waitFor(() -> !userGuide().getBoolean("first_run", true));
		assertTrue(cacheVersion.isFile() && rom.isFile());
	}

	@Test
	public void aLaterRunWithTheSameCacheVersionSkipsExtraction() throws Exception
	{
		firstRun();
		Files.writeString(rom.toPath(), "played");
		// Resetting first_run while .cacheversion stays makes the next start a first run with the
		// same cache version.
		userGuide().edit().putBoolean("first_run", true).commit();

		firstRun();
		Thread.sleep(300);

		// The changed ROM survives, so the second run did not extract over it.
		assertEquals("played", Files.readString(rom.toPath()));
	}

	@Test
	public void onlyLabelledButtonsShowTheirImage()
	{
		UserGuideActivity guide = Robolectric.buildActivity(UserGuideActivity.class,
				new Intent().putExtra("IN_GAME_DISPLAY_MODE", true)).setup().get();

		assertEquals("攻击", ((TextView) guide.findViewById(R.id.textview_button_a)).getText().toString());
		assertEquals(View.VISIBLE, guide.findViewById(R.id.a).getVisibility());
		assertEquals(View.VISIBLE, guide.findViewById(R.id.dpad).getVisibility());
		// LB has an empty label, so its image is INVISIBLE rather than GONE and still holds its
		// place in the layout.
		assertEquals("", ((TextView) guide.findViewById(R.id.textview_button_lb)).getText().toString());
		assertEquals(View.INVISIBLE, guide.findViewById(R.id.lb).getVisibility());
	}

	@Test
	public void inGameAKeyGoesBackToTheMenuAndATouchToTheGame()
	{
		Intent inGame = new Intent().putExtra("IN_GAME_DISPLAY_MODE", true);
		UserGuideActivity keyed = Robolectric.buildActivity(UserGuideActivity.class, inGame).setup().get();
		// In-game, B returns to the menu and closes the guide. A touch closes the guide without
		// starting anything, and neither writes the first_run flag.
		pressKey(keyed, KeyEvent.KEYCODE_BUTTON_B);
		assertEquals(LemiMenuActivity.class.getName(), nextStarted(keyed).getComponent().getClassName());
		assertTrue(keyed.isFinishing());

		UserGuideActivity touched = Robolectric.buildActivity(UserGuideActivity.class, inGame).setup().get();
		long now = SystemClock.uptimeMillis();
		touched.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		assertNull(nextStarted(touched));
		assertTrue(touched.isFinishing());
		assertFalse(userGuide().contains("first_run"));
	}
}
