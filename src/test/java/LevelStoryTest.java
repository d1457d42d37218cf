/*
 * Drives the game through the level select, a level's story pages and the end of a battle, and
 * checks record group 1 after each step. The tests run in name order and share one running game.
 * job08 leaves level 0's story open, job09 pages it into the battle, and job15 clears that battle,
 * so each of these needs the one before it. job90 starts again from the cover. clear fakes a won
 * level by setting the battle's fields by name, then waits for the game's own end-of-level
 * sequence.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 8, 9 and 15: the level select, the story, and the level's end, which leads to the next story. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelStoryTest extends GameDriver {
	/**
	 * The colours ResourceGenerator gives menu.pak's unlocked-mark image and level panel, compared
	 * as RGB against pixel reads.
	 */
	static final int MARK = 0xC8A030, PANEL = 0x203050;

	@Test
	public void job08_levelSelectStepsWrapsMarksClearedLevelsAndSavesTheChoice() {
		toCover();
		// as earlier plays saved them: levels 0-30 unlocked, level 3 cleared and chosen last
		Game.setSettingByte(2, 30);
		// Word 1 holds one bit per level from 0 to 31, as unlock shows in RulesTest, so 0b1000 is
		// bit 3, level 3.
		Game.setSetting(1, 0b1000);
		Game.setSettingByte(3, 3);
		// Writes group 1 to its record, so the level select loads these values instead of the
		// defaults.
		Game.saveSlots(1);
		toLevelSelect();
		assertEquals("the last choice", 3, LevelSelectScreen.currentLevel);
		// One frame lets the select be painted before its pixels are read.
		frames(1);
		assertEquals("a cleared level shows the mark", MARK, pixel(80, 130));
		press(UP);
		assertEquals(4, LevelSelectScreen.currentLevel);
		frames(1);
		assertEquals("no mark on a level not cleared", PANEL, pixel(80, 130));
		// Starting from 4, reaching 12 takes at least eight steps within the hold.
		hold(UP, 20);
		assertTrue("held, the steps repeat faster: " + LevelSelectScreen.currentLevel, LevelSelectScreen.currentLevel >= 12);
		// Backing out does not save the choice, so the next visit starts again from the saved
		// level 3 and the loop counts down 2, 1, 0.
		press(SOFT2);
		waitFor("back to the cover", () -> at(CoverScreen.class, 0));
		toLevelSelect();
		for (int level = 2; level >= 0; level--) {
			press(DOWN);
			assertEquals(level, LevelSelectScreen.currentLevel);
		}
		press(DOWN);
		assertEquals("down from the first wraps to the highest unlocked", 30, LevelSelectScreen.currentLevel);
		press(UP);
		assertEquals("and up wraps back", 0, LevelSelectScreen.currentLevel);
		// Only FIRE writes the choice into byte 3. It leaves the unlock word as it was.
		press(FIRE);
		assertEquals("the choice is saved", 0, savedByte(1, 3));
		assertEquals("the unlocks are kept", 0b1000, savedInt(1, 1));
		waitFor("the story", () -> at(StoryScreen.class, 0));
	}

	@Test
	public void job09_storyShowsTheBriefingWithPortraitsPagesOnAndStartsTheBattle() {
		// The screen change from job08 may still be running.
		waitFor("the story", () -> at(StoryScreen.class, 0));
		StoryScreen story = (StoryScreen) screen();
		assertSame("level 0's own script", story.scriptTable[0], story.currentScript);
		frames(1);
		assertEquals("speaker 1's portrait at the left", 0x9A5A7A, pixel(10, 250));
		// A 0 here means a tap, so the three kinds of input take turns as the pages go by.
		int[] keys = {FIRE, SOFT1, 0};
		int inputs = 0;
		for (; !(screen() instanceof BattleScreen); inputs++) {
			// Line index plus scroll offset identifies the page, so each input can be shown to
			// have changed one of them.
			String page = story.lineIndex + "/" + get(story.textBox, "scrollOffset");
			if (keys[inputs % 3] != 0) press(keys[inputs % 3]);
			else tap(20, 310); // the select widget
			// The last page's input starts the battle instead of showing a new page, so either
			// outcome ends the wait.
			waitFor("the next page", () -> idle() || screen() instanceof BattleScreen);
			if (screen() == story) {
				assertNotEquals("paged on", page, story.lineIndex + "/" + get(story.textBox, "scrollOffset"));
				if (story.lineIndex == 1) assertEquals("speaker 0's portrait at the right", 0x4A7A4A, pixel(230, 250));
			}
		}
		// Three or more inputs means fire, SOFT1 and a tap were each used at least once.
		assertTrue("fire, select and a tap each paged on", inputs >= 3);
		waitFor("the battle", () -> at(BattleScreen.class, 0));
	}

	@Test
	public void job15_levelClearedUnlocksSavesAndMovesOnCarryingTheWeapon() {
		clear((BattleScreen) screen()); // level 0, reached through its story
		// FIRE on the cleared message moves on to the next story.
		press(FIRE);
		waitFor("the story", () -> at(StoryScreen.class, 1));
		// Bit 0 is now set beside bit 3 from job08.
		assertEquals("level 0 cleared", 0b1001, savedInt(1, 1));
		assertEquals("level 1 saved as the next", 1, savedByte(1, 3));
		// These are the weapon 5 and 42 shots that clear handed the player.
		assertEquals("the weapon saved", 5, savedByte(1, 0));
		assertEquals("its ammo saved", 42, savedByte(1, 1));
		StoryScreen story = (StoryScreen) screen();
		assertSame("level 0's epilogue first", story.scriptTable[1], story.currentScript);
		while (Game.activeScreenId == 1) {
			press(FIRE);
			waitFor("the next page", GameDriver::idle);
		}
		// Script entries 16 to 20 are the generic briefings.
		assertTrue("then level 1's briefing, a generic one", Arrays.asList(story.scriptTable).subList(16, 21).contains(story.currentScript));
		BattleScreen next = pageToBattle();
		assertEquals(1, next.levelNumber);
		// The casts make the expected values Byte and Short, matching the boxed field values; an
		// Integer would never equal them.
		assertEquals("the weapon carried over", (byte) 5, get(next, "weaponType"));
		assertEquals("with its ammo", (short) 42, get(next, "ammo"));

		clear(next);
		// SOFT2 at the cleared message returns to the cover, yet the progress is already saved,
		// and 0b1011 adds bit 1.
		press(SOFT2);
		waitFor("the cover", () -> at(CoverScreen.class, 0));
		assertEquals("level 1 cleared", 0b1011, savedInt(1, 1));
		assertEquals("level 2 saved as the next", 2, savedByte(1, 3));
	}

	@Test
	public void job90_levelsPastTheScriptTableGetAGenericBriefing() {
		toCover();
		// The highest unlocked level is 83 and the chosen one is 50, so the select opens on level
		// 50.
		Game.setSettingByte(2, 83);
		Game.setSettingByte(3, 50);
		Game.saveSlots(1);
		toLevelSelect();
		press(FIRE);
		waitFor("the story of level 50", () -> at(StoryScreen.class, 0));
		StoryScreen story = (StoryScreen) screen();
		assertTrue(Arrays.asList(story.scriptTable).subList(16, 21).contains(story.currentScript));
	}

	/** Gives the player weapon 5 with 42 shots (as a pickup does), then spends the enemy list and destroys the enemies on the map; the game finds the level cleared. */
	static void clear(BattleScreen battle) {
		set(battle, "weaponType", (byte) 5);
		set(battle, "ammo", (short) 42);
		// Pushing the spawn index to the list's length leaves no enemies still to enter.
		battle.spawnIndex = (byte) battle.stage.spawnList.length;
		// Grid layer 5 is where ResourceGenerator places the enemy tanks.
		for (Sprite enemy : battle.stage.spriteGrid[5]) enemy.scratchShorts[3] = 0;
		// The game itself must notice the cleared level and switch gameState to 2.
		waitFor("the level cleared", () -> (Integer) get(battle, "gameState") == 2);
		assertNotNull("the message", battle.messageBox);
		// Waits until the countdown has run out and the level-cleared banner (image 3) has slid
		// down far enough for its bottom edge to reach half the panel height.
		waitFor("the message in place", () -> (Integer) get(battle, "countdown") < 0
				&& (Integer) get(battle, "transitionY") + battle.spriteSheet.imageHeight(3) >= battle.panelHeight / 2);
	}
}
