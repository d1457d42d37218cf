/*
 * Plays a first launch on a 240x320 screen in name order. job01 starts the game, each later job
 * goes on from the running game, and job07 ends the MIDlet. Checks compare pixels with
 * ResourceGenerator's colours, read record groups 0 and 1, and read private fields of Game and
 * SoundPlayer by name.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 1-7: the start, the first load, the cover and its main menu, in the order a player meets them. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest extends GameDriver {

	@Test
	public void job01_logosOneAfterAnotherOnTheirColoursThenTheCover() {
		start(240, 320);
		waitFor("the first logo", () -> at(LogoScreen.class, 0));
		// The frame count when the first logo appears, used to measure how long it stays.
		int first = GameUtil.frameCount;
		frames(1);
		// The logo pack's last entry gives the backgrounds as bytes: 255, 255, 255, then 0, 0, 0.
		assertEquals("logo 0 on its background (255, 255, 255)", 0xFFFFFF, pixel(2, 2));
		waitFor("the second logo", () -> at(LogoScreen.class, 1));
		int shown = GameUtil.frameCount - first;
		// The range 17 to 24 allows for the polling around the expected 20 frames.
		assertTrue("the first logo moved on after 20 frames, not " + shown, shown >= 17 && shown <= 24); // give or take the polling
		frames(1);
		assertEquals("logo 1 on its background (0, 0, 0)", 0x000000, pixel(2, 2));
		press('1');
		assertEquals("a key moved the last logo on at once", 2, Game.transitionState);
		waitFor("the cover", () -> at(CoverScreen.class, 0));
	}

	@Test
	public void job02_firstLoadRunsTheBarCreatesTheRecordsAndLoadsTheSounds() {
		toCover();
		assertEquals("the load bar ran to its end", 100, get(Game.class, "loadProgress"));
		assertEquals("group 0 counts this launch", 1, savedInt(0, 0));
		assertEquals("group 0 holds the volume, 66 by default", 2, savedByte(0, 0));
		assertNotNull("group 1 created", GameUtil.loadRecord(1));
		assertEquals("group 1: no level unlocked beyond the first", 0, savedByte(1, 2));
		assertEquals(3, SoundPlayer.sounds.length);
		assertEquals((byte) 66, get(SoundPlayer.class, "volume"));
	}

	@Test
	public void job03_coverBlinksItsPromptPlaysMusicAndAKeyOpensTheMenu() {
		toCover();
		Set<Integer> prompt = new HashSet<>();
		// Twelve frames give the prompt time to show and to hide.
		for (int i = 0; i < 12; i++) {
			frames(1);
			prompt.add(pixel(120, 240));
		}
		assertTrue("the prompt blinks over the cover: " + prompt, prompt.contains(0xE0C040) && prompt.contains(0x2A3A2A));
		assertEquals("the cover music", (byte) 1, get(SoundPlayer.class, "currentSound"));
		assertEquals(Player.STARTED, ((Player) get(SoundPlayer.class, "player")).getState());
		press('#');
		waitFor("the main menu", () -> at(CoverScreen.class, 1));
		frames(1);
		// The cover still shows behind the menu at this point.
		assertEquals("the menu over the cover", 0x2A3A2A, pixel(120, 100));
	}

	@Test
	public void job04_mainMenuCyclesSelectsAndGoesBack() {
		toMenu();
		highlight(3, LEFT);
		press(RIGHT);
		// Items are numbered as in menu.pak. Going right, the ring is Start 3, Volume 6, Help 4,
		// About 5, Exit 2, then back to Start.
		assertEquals("Start, then Volume", 6, item());
		tap(200, 240); // the right arrow
		assertEquals("Help", 4, item());
		press(LEFT);
		press(LEFT);
		press(LEFT);
		assertEquals("left from Start wraps to Exit", 2, item());
		tap(40, 240); // the left arrow
		assertEquals("About", 5, item());
		press(LEFT);
		press(LEFT);
		// Four ways to select: SOFT1, FIRE, the 5 key, and a tap (the 0 here).
		int[] select = {SOFT1, FIRE, '5', 0};
		for (int k = 0; k < select.length; k++) {
			if (select[k] != 0) press(select[k]);
			else tap(20, 310); // the select widget
			assertEquals("Volume opens its row", 1, row());
			// The first round leaves the row by its own back item; later rounds alternate SOFT2
			// and a tap on the back widget.
			if (k == 0) {
				press(RIGHT);
				press(FIRE); // the row's back item
			} else if (k % 2 == 0) press(SOFT2);
			else tap(220, 310); // the back widget
			assertEquals("back returns to Volume", 6, item());
		}
		tap(220, 310);
		waitFor("back to the prompt", () -> at(CoverScreen.class, 0));
	}

	@Test
	public void job05_volumeCyclesOff33_66_100AndBackingOutSavesIt() {
		toMenu();
		highlight(6, RIGHT);
		press(FIRE);
		assertEquals("the row shows 66", 9, item());
		// Each FIRE moves 66 to 100, then off, then 33.
		int[] items = {10, 7, 8}, volumes = {100, 0, 33};
		for (int k = 0; k < 3; k++) {
			press(FIRE);
			assertEquals(items[k], item());
			assertEquals((byte) volumes[k], get(SoundPlayer.class, "volume"));
		}
		assertEquals("not saved before back", 2, savedByte(0, 0));
		press(SOFT2);
		// The saved byte is the step, not the volume: 2 for 66, 1 for 33.
		assertEquals("33 saved for the next launch", 1, savedByte(0, 0));
	}

	@Test
	public void job06_helpAndAboutShowTheirTextsAndBackReturnsToTheMenu() {
		// The help text is menu.pak entry 34.
		String help = GameUtil.readText(GameUtil.loadResource("/menu.pak", 34));
		String[] page = {help, Game.menuText};
		toMenu();
		for (int mode = 1; mode <= 2; mode++) {
			highlight(3 + mode, RIGHT);
			press(FIRE);
			// A final copy for the lambda below.
			int shown = mode;
			waitFor("the text page", () -> idle() && Game.menuMode == shown);
			String[] lines = (String[]) get(get(Game.class, "menuLabel"), "lines");
			assertEquals(page[mode - 1].replace("\n", ""), String.join("", lines));
			press(SOFT2);
			waitFor("the menu", () -> idle() && Game.menuMode == 0);
		}
	}

	@Test
	public void job07_exitSavesAndEndsTheMidlet() throws Exception {
		toMenu();
		highlight(2, LEFT);
		// Deleting rec0 first shows that the exit writes it anew.
		RecordStore.deleteRecordStore("rec0");
		press(FIRE);
		waitFor("the MIDlet to end", () -> org.microemu.MIDletBridge.getMIDletContext(GameUtil.midlet) == null);
		assertTrue(GameUtil.quit);
		assertEquals("group 0 saved at exit", 1, savedInt(0, 0));
		int frame = GameUtil.frameCount;
		// No frames over 300 ms shows the game loop has stopped.
		sleep(300);
		assertEquals("the loop has ended", frame, GameUtil.frameCount);
	}
}
