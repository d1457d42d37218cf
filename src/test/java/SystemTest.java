/*
 * Checks how the game responds when the system hides, shows, pauses and resumes it, and how screen
 * changes are covered. job17 calls the canvas's and the MIDlet's notifications directly and reads
 * the music player's state and a battle clock. job18 samples the view while each change runs,
 * recording which effect ran and whether the view went fully black.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import javax.microedition.media.Player;

import org.junit.Test;

/** Jobs 17 and 18: what the system does to the game (hiding it, pausing it) and the effects between screens. */
public class SystemTest extends GameDriver {

	@Test
	public void job17_hidingStopsTheSoundAndPausesTheBattleShowingResumesAndDropsStaleInput() {
		toCover();
		Player music = (Player) get(SoundPlayer.class, "player");
		waitFor("the music", () -> music.getState() == Player.STARTED);
		Game.instance.hideNotify();
		assertEquals("hidden: the sound stops", Player.PREFETCHED, music.getState());
		// The key goes down while the game is hidden.
		Game.instance.keyPressed('#'); // a key still down from before
		Game.instance.showNotify();
		assertEquals("shown: the sound resumes", Player.STARTED, music.getState());
		frames(3);
		Game.instance.keyReleased('#');
		// Releasing it after showing did not open the menu.
		assertTrue("the stale key was dropped", at(CoverScreen.class, 0));
		GameMIDlet midlet = (GameMIDlet) GameUtil.midlet;
		midlet.pauseApp();
		assertEquals("the MIDlet paused: the sound stops", Player.PREFETCHED, music.getState());
		midlet.startApp();
		assertEquals(Player.STARTED, music.getState());

		BattleScreen battle = toBattle(0);
		Game.instance.hideNotify();
		frames(1);
		// The player's scratch short 4 serves as the battle clock.
		short clock = battle.player.scratchShorts[4];
		frames(5);
		assertEquals("the battle pauses", clock, battle.player.scratchShorts[4]);
		Game.instance.showNotify();
		frames(5);
		assertEquals("and stays paused when shown", clock, battle.player.scratchShorts[4]);
		// SOFT2 leaves the pause.
		press(SOFT2);
		assertFalse(GameUtil.paused);
	}

	@Test
	public void job18_eachScreenChangeIsCoveredAndUncoveredByARandomEffect() {
		Set<Integer> effects = new HashSet<>();
		for (int k = 0; k < 3; k++) {
			toMenu();
			highlight(3, RIGHT);
			press(FIRE);
			assertTrue("the cover covered, then the level select uncovered", changed(effects));
			press(SOFT2);
			assertTrue("and back", changed(effects));
			waitFor("the cover", () -> at(CoverScreen.class, 0));
		}
		// Six changes must show at least three different effects, all in the range 0 to 6.
		assertTrue("one of the seven each time, at random: " + effects, effects.size() >= 3 && effects.stream().allMatch(e -> e >= 0 && e <= 6));
	}

	/** Watches the screen change just made to its end; true if the view was seen wholly black (covered) on the way. */
	static boolean changed(Set<Integer> effects) {
		boolean covered = false;
		// Samples every 5 ms until the change ends, giving up after 20 seconds.
		for (long end = System.nanoTime() + 20_000_000_000L; !idle() && System.nanoTime() < end; sleep(5)) {
			effects.add((Integer) get(Game.class, "transitionType"));
			// Three spread points are all black only while the effect covers the whole view.
			covered |= pixel(120, 150) == 0 && pixel(30, 100) == 0 && pixel(210, 200) == 0;
		}
		return covered;
	}
}
