/*
 * Checks the welcome screen's two modes. Without the companion installed it shows the enter and
 * more-games buttons and waits for a tap. With the companion installed it hides the buttons, shows
 * a progress bar, and moves on to the guide by itself. It also checks that, with the guide switch
 * off, enter starts the game screen directly, with the ROM, core, config and data paths in its
 * extras.
 */
package com.zalneren.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.retroarch.browser.retroactivity.RetroActivityFuture;
import com.zalneren.game.mame.ddsom.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest extends AppTest
{
	@Test
	public void withoutCompanionTheButtonsShowAndEnterOpensTheGuide()
	{
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();

		assertEquals(View.INVISIBLE, welcome.findViewById(R.id.progressBar).getVisibility());
		assertEquals(View.VISIBLE, welcome.findViewById(R.id.moreGameBtn).getVisibility());
		welcome.findViewById(R.id.enterGameBtn).performClick();

		assertEquals(UserGuideActivity.class.getName(), nextStarted(welcome).getComponent().getClassName());
		assertTrue(welcome.isFinishing());
	}

	@Test
	public void withCompanionTheButtonsHideAndItMovesOnAfterThreeSeconds() throws InterruptedException
	{
		installCompanion();
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();

		assertEquals(View.INVISIBLE, welcome.findViewById(R.id.enterGameBtn).getVisibility());
		assertEquals(View.VISIBLE, welcome.findViewById(R.id.progressBar).getVisibility());
		long start = System.currentTimeMillis();
		// waitFor pumps the looper so the delayed move can run. The elapsed-time check allows 100
		// ms of slack below three seconds.
		waitFor(welcome::isFinishing);

		assertTrue(System.currentTimeMillis() - start >= 2900);
		assertEquals(UserGuideActivity.class.getName(), nextStarted(welcome).getComponent().getClassName());
	}

	@Test
	public void withTheGuideOffEnterStartsTheGameWithItsPaths()
	{
		userGuide().edit().putBoolean("user_guide_switch", false).commit();
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		welcome.findViewById(R.id.enterGameBtn).performClick();

		Intent game = nextStarted(welcome);
		assertEquals(RetroActivityFuture.class.getName(), game.getComponent().getClassName());
		// Every path is built from the data dir: the ROM under roms, the core library under core,
		// and the config at the top.
		assertEquals(dataDir() + "/roms/game.zip", game.getStringExtra("ROM"));
		assertEquals(dataDir() + "/core/mame_libretro_android.so", game.getStringExtra("LIBRETRO"));
		assertEquals(dataDir() + "/retroarch.cfg", game.getStringExtra("CONFIGFILE"));
		assertEquals(dataDir(), game.getStringExtra("DATADIR"));
	}
}
