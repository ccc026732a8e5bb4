/*
 * Drives the in-game menu the way a player reaches it: the welcome screen starts the game screen,
 * BACK there starts the menu for a result, and each test picks items and checks their effect on
 * the game. The game's whole visible state is the "keys: n" count shown by RetroActivityFuture, so
 * saving, loading and restarting are checked by pressing game keys and reading that text back.
 * Positions used are 1 save, 2 load, 3 resume, 4 guide, 5 guide switch, 6 restart and 7 quit, with
 * 0 the companion entry.
 */
package com.zalneren.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.widget.TextView;

import com.retroarch.browser.retroactivity.RetroActivityFuture;
import com.zalneren.game.mame.ddsom.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class LemiMenuActivityTest extends AppTest
{
	private ActivityController<RetroActivityFuture> game;
	private Intent menuIntent;

	/** The game screen as the welcome screen starts it, with the guide off after an earlier first run. */
	@Before
	public void startGame()
	{
		// Save slots are written next to roms/game.zip, so the directory must exist before a save
		// can create its file.
		new File(dataDir(), "roms").mkdirs();
		// With the switch off, the welcome screen's enter button starts the game screen directly
		// instead of the guide.
		userGuide().edit().putBoolean("user_guide_switch", false).commit();
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		welcome.findViewById(R.id.enterGameBtn).performClick();
		game = Robolectric.buildActivity(RetroActivityFuture.class, nextStarted(welcome)).setup();
	}

	private LemiMenuActivity openMenu()
	{
		pressKey(game.get(), KeyEvent.KEYCODE_BACK);
		// The game screen starts the menu with startActivityForResult. The intent is kept so the
		// quit test can feed the menu's result back to the game.
		menuIntent = shadowOf(game.get()).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(LemiMenuActivity.class, menuIntent).setup().get();
	}

	private StateSlotsActivity slotsFrom(LemiMenuActivity menu)
	{
		return Robolectric.buildActivity(StateSlotsActivity.class, nextStarted(menu)).setup().get();
	}

	private void pressGameKeys(int count)
	{
		for (int i = 0; i < count; i++)
			pressKey(game.get(), KeyEvent.KEYCODE_BUTTON_A);
	}

	private String gameState()
	{
		// Pausing and resuming makes the game screen redraw its count, which it otherwise
		// refreshes only when a game key is pressed, not after a load or reset.
		game.pause().resume();
		return ((TextView) game.get().findViewById(android.R.id.text1)).getText().toString();
	}

	@Test
	public void theDpadWrapsAndBackStyleKeysOrPausingCloseTheMenu()
	{
		LemiMenuActivity menu = openMenu();
		assertEquals(LemiMenuActivity.class.getName(), menuIntent.getComponent().getClassName());
		menu.setSelection(0);
		pressKey(menu, KeyEvent.KEYCODE_DPAD_UP);
		// Up from the first of eight items wraps to the last, and down from the last wraps back to
		// 0.
		assertEquals(7, menu.getSelectedItemPosition());
		pressKey(menu, KeyEvent.KEYCODE_DPAD_DOWN);
		assertEquals(0, menu.getSelectedItemPosition());

		KeyEvent gamepadBack = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0, 0, 0, 0, 0,
				InputDevice.SOURCE_GAMEPAD);
		// A BACK from a gamepad is declined and leaves the menu open, while BUTTON_B closes it.
		assertFalse(menu.onKeyDown(KeyEvent.KEYCODE_BACK, gamepadBack));
		assertFalse(menu.isFinishing());
		pressKey(menu, KeyEvent.KEYCODE_BUTTON_B);
		assertTrue(menu.isFinishing());

		ActivityController<LemiMenuActivity> paused = Robolectric.buildActivity(LemiMenuActivity.class).setup().pause();
		assertTrue(paused.get().isFinishing());
	}

	@Test
	public void resumeClosesTheMenuWhichThenKeepsThatFocusAndTheGuideItemOpensTheInGameGuide()
	{
		assertTrue(choose(openMenu(), 3).isFinishing());
		assertFalse(game.get().isFinishing());

		LemiMenuActivity menu = openMenu();
		pressKey(menu, KeyEvent.KEYCODE_DPAD_DOWN);
		assertEquals(3, menu.getSelectedItemPosition());
		choose(menu, 4);
		Intent guide = nextStarted(menu);
		assertEquals(UserGuideActivity.class.getName(), guide.getComponent().getClassName());
		assertTrue(guide.getBooleanExtra("IN_GAME_DISPLAY_MODE", false));
	}

	@Test
	public void aSavedSlotLoadsBackIntoTheGameAndAnEmptyOneIsRefused()
	{
		pressGameKeys(3);
		LemiMenuActivity menu = choose(openMenu(), 1);
		// peek leaves the intent queued so slotsFrom can still take it. Its data is the ROM, so
		// the slots sit beside roms/game.zip.
		Intent save = shadowOf(menu).peekNextStartedActivity();
		assertEquals(Uri.fromFile(new File(dataDir(), "roms/game.zip")), save.getData());
		assertTrue(choose(slotsFrom(menu), 0).isFinishing());
		assertEquals("存储成功", ShadowToast.getTextOfLatestToast());

		pressGameKeys(2);
		assertTrue(gameState().endsWith("keys: 5"));
		StateSlotsActivity load = slotsFrom(choose(openMenu(), 2));
		assertFalse(load.getListAdapter().getItem(0).toString().endsWith("空"));
		assertTrue(load.getListAdapter().getItem(1).toString().endsWith("空"));

		assertFalse(choose(load, 1).isFinishing());
		assertEquals("该存档为空，无法读取", ShadowToast.getTextOfLatestToast());
		// The refused load leaves the count at 5. Loading slot 0 then brings back the 3 keys that
		// were saved there.
		assertTrue(gameState().endsWith("keys: 5"));
		assertTrue(choose(load, 0).isFinishing());
		assertTrue(gameState().endsWith("keys: 3"));
	}

	@Test
	public void restartResetsTheRunningGame()
	{
		pressGameKeys(2);
		choose(openMenu(), 6);
		assertTrue(gameState().endsWith("keys: 0"));
	}

	@Test
	public void theGuideItemFlipsTheSwitchAndTheWelcomeScreenFollows()
	{
		userGuide().edit().putBoolean("user_guide_switch", true).commit();
		LemiMenuActivity menu = openMenu();
		// Item 5's label follows the switch and flips once the item is chosen.
		assertEquals("关闭引导", menu.getListAdapter().getItem(5));
		choose(menu, 5);
		assertFalse(userGuide().getBoolean("user_guide_switch", true));
		assertEquals("打开引导", openMenu().getListAdapter().getItem(5));

		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		welcome.findViewById(R.id.enterGameBtn).performClick();
		assertEquals(RetroActivityFuture.class.getName(), nextStarted(welcome).getComponent().getClassName());
	}

	@Test
	public void quitEndsTheGameScreen()
	{
		LemiMenuActivity menu = choose(openMenu(), 7);
		// The menu's result code is handed to the game screen, which finishes when the code is
		// RESULT_OK.
		shadowOf(game.get()).receiveResult(menuIntent, shadowOf(menu).getResultCode(), null);
		assertTrue(game.get().isFinishing());
	}
}
