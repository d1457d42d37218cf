/*
 * Drives one battle on level index 31 through GameDriver's key, tap and wait helpers, checking
 * state by reflection and painted pixels. Tests run in name order on one BattleScreen fetched once
 * in toTheBattle, so each test starts where the one before left off: job14 quits to the cover, and
 * job16 starts a fresh battle and reassigns battle. Before each test, keepTheBattleGoing makes the
 * player and one enemy invulnerable. The helpers state, sprites, hudNumber and collect read
 * fields, take snapshots of sprite layers, read HUD digits by colour and feed pickups to the
 * player.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs 10-14 and 16 on level 32 (index 31: the depot map, mirrored, with rolling hazards and 21
 * enemies). The player starts at tile (6,10): a brick at (3,10) to the left, a barrel at (6,6)
 * straight up. Some states are set through the game's public fields, each said where it is.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest extends GameDriver {
	/**
	 * SAFE is the invulnerability count written into scratchShorts[4]. HUD is the top row of the
	 * HUD, and every HUD pixel check gives its y as HUD plus an offset.
	 */
	static final int LEVEL = 31, SAFE = 30000, HUD = 208;
	static BattleScreen battle;
	static Sprite player;

	@BeforeClass
	public static void toTheBattle() {
		battle = toBattle(LEVEL);
		player = battle.player;
	}

	/**
	 * The player invulnerable (as after the pickup), the companion outlined (which shields it)
	 * and one enemy invulnerable too, so that no stray shot or blast ends the battle under a test.
	 */
	@Before
	public void keepTheBattleGoing() {
		player.scratchShorts[4] = SAFE;
		battle.companion.outlineEnabled = true;
		// Returns early when an enemy is already at SAFE, so at most one enemy is kept
		// invulnerable across tests. Otherwise it picks the first enemy that has entered
		// (scratchShorts[0] == 0) and still has health (scratchShorts[3] > 0).
		for (Sprite enemy : battle.stage.spriteGrid[5])
			if (enemy.scratchShorts[4] == SAFE) return;
		for (Sprite enemy : battle.stage.spriteGrid[5])
			if (enemy.scratchShorts[0] == 0 && enemy.scratchShorts[3] > 0) {
				enemy.scratchShorts[4] = SAFE;
				return;
			}
	}

	static Object state(String field) {
		return get(battle, field);
	}

	/**
	 * A copy of the layer at this moment, so later comparisons show which sprites were added or
	 * removed since.
	 */
	static Set<Sprite> sprites(int layer) {
		return new HashSet<>(Arrays.asList(battle.stage.spriteGrid[layer]));
	}

	@Test
	public void job10_battleLoadsDrivesFightsAndShowsTheHud() {
		assertEquals("loaded behind the load bar", 100, get(Game.class, "loadProgress"));
		// enemies that have entered are destroyed, making room: the next ones enter in the three lanes
		Set<Sprite> seen = sprites(5);
		Set<Integer> lanes = new HashSet<>();
		// Each poll adds the x of each newly seen enemy to lanes and zeroes the health of every
		// enemy that has entered, which frees room for the next spawns.
		waitFor("enemies in three lanes", () -> {
			for (Sprite enemy : battle.stage.spriteGrid[5]) {
				if (seen.add(enemy)) lanes.add((int) enemy.screenX);
				if (enemy.scratchShorts[0] == 0) enemy.scratchShorts[3] = 0;
			}
			return lanes.size() >= 3;
		});
		assertEquals("left, centre and right", new HashSet<>(Arrays.asList(9, 104, 199)), lanes);

		// Variant 19 at pixel (104, 104) is the barrel at tile (6,6), since 6 * 16 + 8 = 104, the
		// centre of a 16 px tile.
		Sprite barrel = Arrays.stream(battle.stage.spriteGrid[0]).filter(s -> s.variant == 19 && s.screenX == 104 && s.screenY == 104).findFirst().get();
		Game.instance.keyPressed(FIRE);
		waitFor("the barrel up ahead to blow up", () -> !sprites(0).contains(barrel));
		Game.instance.keyReleased(FIRE);
		assertNotEquals("its blast", 0, battle.stage.spriteGrid[9].length);

		hold(LEFT, 20);
		// 4 * 16 + 7 = 71 lies in tile 4 (pixels 64..79), just right of the brick in tile 3.
		assertEquals("stopped by the brick at (3,10)", 4 * 16 + 7, player.screenX);
		press(FIRE);
		frames(3);
		// The first shot sets all four damage bits (0xF) while every quarter of the wall is still
		// present.
		assertEquals("the first shot leaves craters", 0xF, battle.stage.getCellDamage(3, 10));
		assertEquals("on a whole wall", 0xF, battle.stage.getCellQuarters(3, 10));
		frames(3);
		press(FIRE);
		frames(3);
		assertEquals("the second takes its quarters away", 0, battle.stage.getCellQuarters(3, 10));

		hold(UP, 6); // into the hazards' row
		assertTrue("hazards roll", Arrays.stream(battle.stage.spriteGrid[7]).anyMatch(s -> s.variant == 21));
		assertTrue("those that rolled off the map are gone", Arrays.stream(battle.stage.spriteGrid[7])
				.allMatch(s -> s.variant != 21 || s.screenX > -20 && s.screenX < battle.stage.pixelWidth + 20));
		// Invulnerability is lifted only long enough to take one hit, then restored so later steps
		// are not ended by a defeat.
		player.scratchShorts[4] = 0;
		short health = player.scratchShorts[3];
		waitFor("a hit", () -> player.scratchShorts[3] < health);
		player.scratchShorts[4] = SAFE;
		assertTrue("the hit shakes the screen", battle.shakeFrames > 0 || battle.shakeX != 0 || battle.shakeY != 0);
		frames(2);
		// The bar starts at x 48 and is 40 px long at full health. For example, health 75 gives 48
		// + 30 = 78, so x 76 is green and x 80 is the empty track.
		int bar = 48 + player.scratchShorts[3] * 40 / 100;
		assertEquals("the health bar", 0x40D040, pixel(bar - 2, HUD + 20));
		assertEquals("shortened by the hit", 0x34404C, pixel(bar + 2, HUD + 20));
		assertEquals("the companion's bar", 0x4080F0, pixel(86, HUD + 54));
		hudNumber("enemies to come", battle.stage.spawnList.length - battle.spawnIndex, 193, 27, 45);
		hudNumber("ammo", (short) state("ammo"), 153, 17, 37);
	}

	/** A number as the HUD shows it: digits 7 px wide and 1 apart (told apart by colour), centred in a box x..x+w. */
	static void hudNumber(String what, int value, int x, int w, int y) {
		int[] colours = {0x505050, 0x8B4513, 0xE02020, 0xFF8C00, 0xFFE000, 0x20B020, 0x2060FF, 0x9040D0, 0xA0A0A0, 0xFFFFFF};
		String digits = "" + value;
		// Each digit is 7 px wide with a 1 px gap, so n digits span 8n - 1 px, centred by (w - (8n
		// - 1)) / 2. For example, ammo 50 in the box at 153, 17 wide: left = 153 + (18 - 16) / 2 =
		// 154, and the samples are taken at columns 157 and 165.
		for (int i = 0, left = x + (w + 1 - 8 * digits.length()) / 2; i < digits.length(); i++)
			assertEquals(what + " " + value, colours[digits.charAt(i) - '0'], pixel(left + 8 * i + 3, HUD + y));
	}

	@Test
	public void job11_enemiesOutlinedInYellowDropPickupsThatThePlayerCollects() {
		// Set to 100 so the next enemy surely spawns with a pickup; it is set back to 20 once that
		// enemy is found.
		battle.spawnChance = 100; // the game's roll of 20 in 100, made certain
		Set<Sprite> old = sprites(5);
		// Removes one enemy that is not the invulnerable one, so that a new enemy spawns.
		Arrays.stream(battle.stage.spriteGrid[5]).filter(s -> s.scratchShorts[4] != SAFE).findFirst().get().scratchShorts[3] = 0;
		waitFor("the next enemy", () -> !old.containsAll(sprites(5)));
		Sprite carrier = sprites(5).stream().filter(s -> !old.contains(s)).findFirst().get();
		battle.spawnChance = 20;
		assertEquals("it carries a pickup", 1, carrier.scratchBytes[0]);
		assertTrue("outlined in yellow", carrier.outlineEnabled && carrier.outlineR == 255 && carrier.outlineG == 255 && carrier.outlineB == 0);
		waitFor("it to enter", () -> carrier.scratchShorts[0] == 0);
		Sprite item = battle.stage.sprites[27];
		item.setPosition(-1, -1); // off the map till the drop: the player may take it in the frame it lands
		carrier.scratchShorts[3] = 0;
		// The pickup's fixedX moves off -1 only once the carrier drops it.
		waitFor("the pickup", () -> item.fixedX != -1);
		assertTrue("one of the items", item.scratchShorts[0] >= 0 && item.scratchShorts[0] <= 8);
		// The terrain is read at 8 px quarter-tile resolution.
		int ground = battle.stage.getQuarterTerrain(item.screenX / 8, item.screenY / 8);
		assertTrue("on open ground", ground < 4 && ground != 1);

		// Each kind is checked by its effect: 0, 1 and 2 set weapon types 3, 5 and 6; 4 refills
		// ammo to 50; 5 sets health to 100; 8 sets invulnerability to 100.
		collect(0);
		assertEquals("a weapon", (byte) 3, state("weaponType"));
		assertEquals("with 50 shots", (short) 50, state("ammo"));
		collect(1);
		assertEquals((byte) 5, state("weaponType"));
		collect(2);
		assertEquals((byte) 6, state("weaponType"));
		set(battle, "ammo", (short) 3);
		collect(4);
		assertEquals("more shots", (short) 50, state("ammo"));
		player.scratchShorts[3] = 30;
		collect(5);
		assertEquals("health", 100, player.scratchShorts[3]);
		collect(8);
		assertEquals("invulnerability", 100, player.scratchShorts[4]);
		player.scratchShorts[4] = SAFE;
		collect(3);
		set(battle, "energy", (short) 0); // a plain shot, not the charged fire
		battle.chargingShot = false;
		Set<Sprite> before = sprites(4);
		Set<Integer> ways = new HashSet<>();
		Game.instance.keyPressed(FIRE);
		// Counts the distinct rotations of shots that were not in the snapshot; four of them show
		// four-way fire.
		waitFor("four-way fire", () -> {
			for (Sprite shot : battle.stage.spriteGrid[4])
				if (!before.contains(shot)) ways.add((int) shot.rotation);
			return ways.size() == 4;
		});
		Game.instance.keyReleased(FIRE);
		collect(7);
		waitFor("the support ship's bombs", () -> Arrays.stream(battle.stage.spriteGrid[7]).anyMatch(s -> s.variant == 25));
		collect(6);
		assertEquals("a full charge", (short) 100, state("energy"));
	}

	/** The pickup of that kind, dropped where the player stands (again, if a destroyed carrier's drop moves it). */
	static void collect(int kind) {
		Sprite item = battle.stage.sprites[27];
		// Puts the pickup back on layer 2 if an earlier collection removed it. The kind and
		// position are rewritten on every poll, and the pickup counts as collected once layer 2 is
		// empty.
		if (!sprites(2).contains(item)) battle.stage.addSprite(2, item);
		waitFor("pickup " + kind + " collected", () -> {
			item.scratchShorts[0] = (short) kind;
			item.setPosition(player.fixedX, player.fixedY);
			return battle.stage.spriteGrid[2].length == 0;
		});
	}

	@Test
	public void job12_fullChargeMeterFiresRapidSpreadUntilSpent() {
		set(battle, "specialTimer", 0); // no four-way fire left from the pickup
		waitFor("the charge meter to fill", () -> battle.chargingShot);
		frames(2);
		assertEquals("the meter full", 0xF0D020, pixel(135, HUD + 27));
		assertEquals("the charged-fire icon", 0xFF8020, pixel(120, HUD + 34));
		press(FIRE);
		Set<Sprite> shots = new HashSet<>();
		boolean spread = false;
		// Samples the shot layer every 5 ms, for at most 20 s, while the charged fire lasts. A
		// shot with both velocity components nonzero counts as spread.
		for (long end = System.nanoTime() + 20_000_000_000L; battle.chargingShot && System.nanoTime() < end; sleep(5))
			for (Sprite shot : battle.stage.spriteGrid[4])
				if (shots.add(shot)) spread |= shot.velocityX != 0 && shot.velocityY != 0;
		assertFalse("the charge spent", battle.chargingShot);
		assertTrue("rapid fire: " + shots.size() + " shots", shots.size() >= 10);
		assertTrue("spread", spread);
		short energy = (short) state("energy");
		// Energy saved after the charge is spent, so growth over 12 frames shows the meter
		// refilling.
		frames(12);
		assertTrue("the meter fills again", (short) state("energy") > energy);
	}

	@Test
	public void job13_softKey2PausesUnderAnOverlayAndResumes() {
		// The first round resumes with SOFT2, the second by tapping the resume button at (220,
		// 310).
		for (int resume = 0; resume < 2; resume++) {
			press(SOFT2);
			assertTrue(GameUtil.paused);
			// The player's invulnerability count serves as a clock: unchanged over 5 frames means
			// paused, and changed after resuming means running.
			short clock = player.scratchShorts[4];
			frames(5);
			assertEquals("the battle stands still", clock, player.scratchShorts[4]);
			assertEquals("the resume button", 0xC0A030, pixel(220, 310));
			// Any colour other than the plain HUD background at (10, 290) shows the overlay
			// covering the HUD.
			assertNotEquals("the overlay over the HUD", 0x34404C, pixel(10, 290));
			if (resume == 0) press(SOFT2);
			else tap(220, 310);
			assertFalse(GameUtil.paused);
			frames(2);
			assertNotEquals("the battle runs", clock, player.scratchShorts[4]);
		}
	}

	@Test
	public void job14_battleMenuGoesBackStepsVolumeShowsHelpAboutAndQuits() {
		press(SOFT1);
		assertEquals("back to the battle first", 0, item());
		short clock = player.scratchShorts[4];
		frames(5);
		assertEquals("the battle waits", clock, player.scratchShorts[4]);
		press(FIRE);
		assertNull(Game.menuTable);
		tap(20, 309); // the menu button
		assertNotNull(Game.menuTable);
		// Item 6 is the Volume entry; pressing FIRE on it moves to the volume row.
		highlight(6, RIGHT);
		press(FIRE);
		assertEquals("the volume row", 1, row());
		assertEquals("the explosion played", (byte) 0, get(SoundPlayer.class, "currentSound"));
		assertNotNull("in a player of its own", get(SoundPlayer.class, "player"));
		int level = Game.getFlag(0);
		press(FIRE); // the next level on the explosion's player
		// The volume after one step follows from flag 0 before it: 0 gives 33, 1 gives 66, 2 gives
		// 100 and 3 wraps to 0.
		assertEquals("the volume stepped", (byte) new int[] {33, 66, 100, 0}[level], get(SoundPlayer.class, "volume"));
		press(SOFT2);
		assertEquals("back at Volume", 6, item());
		// Item 4 opens help (menu mode 1) and item 5 opens about (mode 2); SOFT2 returns to mode 0
		// each time.
		for (int mode = 1; mode <= 2; mode++) {
			highlight(3 + mode, RIGHT);
			press(FIRE);
			int page = mode;
			waitFor("help, then about", () -> idle() && Game.menuMode == page);
			press(SOFT2);
			waitFor("the menu", () -> idle() && Game.menuMode == 0);
		}
		// Item 1 quits the battle to the cover, which ends the shared battle for any later test.
		highlight(1, LEFT);
		press(FIRE);
		waitFor("the cover", () -> at(CoverScreen.class, 0));
	}

	@Test
	public void job16_defeatShowsTheBannerFireRetriesSoftKey2OpensTheLevelSelect() {
		// A new battle, since job14 left the previous one for the cover.
		battle = toBattle(LEVEL);
		battle.player.scratchShorts[3] = 0; // the player's health runs out
		// The waits treat gameState 3 as defeat and a negative countdown as the banner being
		// shown; gameState 1 is taken as the battle running again.
		waitFor("the defeat", () -> (Integer) state("gameState") == 3);
		waitFor("the banner", () -> (Integer) state("countdown") < 0);
		frames(1);
		assertEquals("the defeat banner", 0xA03030, pixel(120, 160));
		press(FIRE);
		waitFor("the level again", () -> at(BattleScreen.class, 0) && (Integer) state("gameState") == 1);
		assertEquals("at full health", 100, battle.player.scratchShorts[3]);
		battle.companion.scratchShorts[0] = 0; // the companion's health runs out
		waitFor("the defeat", () -> (Integer) state("gameState") == 3);
		waitFor("the banner", () -> (Integer) state("countdown") < 0);
		press(SOFT2);
		waitFor("the level select", () -> at(LevelSelectScreen.class, 0));
	}
}
