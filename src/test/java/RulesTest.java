/*
 * Checks the lower-level rules the play tests build on: rectangle transforms, random ranges, bit
 * fields, packs, records, the text box, level loading, blocking and wall damage. Unlike the job
 * classes, these tests do not depend on each other's order. The class brings the game to the cover
 * once beforehand, so records, images and fonts are ready. Private methods are reached through
 * reflection. The help-box test drives the menu with key presses and leaves it back at the menu.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on, with the game idling at the cover (its host gives images, fonts and records). */
public class RulesTest extends GameDriver {

	@BeforeClass
	public static void atTheCover() {
		toCover();
	}

	/** Where each MIDP transform (Sprite.TRANS_* 0-7) takes a point (x, y): x' = a x + b y, y' = c x + d y. */
	static final int[][] TURN = {{1, 0, 0, 1}, {1, 0, 0, -1}, {-1, 0, 0, 1}, {-1, 0, 0, -1},
			{0, 1, 1, 0}, {0, -1, 1, 0}, {0, 1, -1, 0}, {0, -1, -1, 0}};

	@Test
	public void transformRectTurnsARectangleAboutItsPivotByEachOfTheEightTransformsAndBack() {
		// An off-origin rectangle with negative y and a pivot inside it, so every transform moves
		// it.
		int x = 3, y = -5, w = 7, h = 4, px = 2, py = 1;
		for (int t = 0; t < 8; t++) {
			int[] m = TURN[t], xs = new int[4], ys = new int[4];
			for (int c = 0; c < 4; c++) {
				// Bit 0 of c picks the right edge and bit 1 the bottom edge, measured from the
				// pivot; for example, c = 3 gives (1 + 7, -6 + 4) = (8, -2).
				int cx = x - px + (c & 1) * w, cy = y - py + (c >> 1) * h;
				xs[c] = m[0] * cx + m[1] * cy;
				ys[c] = m[2] * cx + m[3] * cy;
			}
			// The turned corners' bounds give the expected rectangle. For transform 3, xs span
			// -8..-1 and ys span 2..6, so the expected result is {2 - 8, 1 + 2, 7, 4} = {-6, 3, 7,
			// 4}.
			int left = Arrays.stream(xs).min().getAsInt(), top = Arrays.stream(ys).min().getAsInt();
			// The last argument true applies the transform, and false at the undo check maps the
			// turned rectangle back to the original.
			int[] turned = GameUtil.transformRect(x, y, w, h, px, py, t, true);
			assertArrayEquals("transform " + t, new int[] {px + left, py + top, Arrays.stream(xs).max().getAsInt() - left,
					Arrays.stream(ys).max().getAsInt() - top}, turned);
			assertArrayEquals("transform " + t + " undone", new int[] {x, y, w, h},
					GameUtil.transformRect(turned[0], turned[1], turned[2], turned[3], px, py, t, false));
		}
	}

	@Test
	public void randomGivesEveryValueBetweenItsBoundsInEitherOrder() {
		Set<Integer> down = new HashSet<>(), up = new HashSet<>();
		// 3000 draws make it very likely that each value is seen; the down set passes its bounds
		// high first.
		for (int i = 0; i < 3000; i++) {
			down.add(GameUtil.random(-24, -36));
			up.add(GameUtil.random(2, 5));
		}
		// Both bounds are included, so -36..-24 holds 13 values.
		assertEquals(13, down.size());
		assertTrue(down.stream().allMatch(v -> v >= -36 && v <= -24));
		assertEquals(new HashSet<>(Arrays.asList(2, 3, 4, 5)), up);
		assertEquals(7, GameUtil.random(7, 7));
	}

	@Test
	public void setBitsAndSetFlagChangeOnlyTheirMask() {
		// Mask 0x380 covers bits 7 to 9. The other bits of -1 stay set, and 5 << 7 = 0x280 fills
		// the field.
		assertEquals("k into bits 7-9", 0xFFFFFC7F | 5 << 7, GameUtil.setBits(-1, 5, 0x380, 7));
		// 15 is too wide for three bits, so only 7 << 7 = 0x380 lands.
		assertEquals("k cut to the mask", 0x380, GameUtil.setBits(0, 15, 0x380, 7));
		// The field reaches the sign bit, and the lower bits 0x0ABC are kept.
		assertEquals("the top nibble", 0xF0000ABC, GameUtil.setBits(0x10000ABC, 15, 0xF0000000, 28));
		assertEquals(0x4010, GameUtil.setFlag(0x10, true, 0x4000));
		assertEquals(0x10, GameUtil.setFlag(0x4010, false, 0x4000));
		// Clearing a flag that is not set changes nothing.
		assertEquals(0x10, GameUtil.setFlag(0x10, false, 0x4000));
		assertTrue(GameUtil.hasFlag(0x4010, 0x4000));
	}

	@Test
	public void packsGiveTheirEntriesByNumber() {
		byte[] file = GameUtil.readBytes("/menu.pak");
		GameUtil.openPack("/menu.pak");
		// The entry count is an unsigned big-endian short, followed by one absolute int offset per
		// entry.
		int n = GameUtil.readShort(file, 0) & 0xFFFF;
		assertEquals(n, GameUtil.entries.length);
		for (int i = 0; i < n; i++) {
			// Each entry ends where the next begins, and the last one runs to the end of the file.
			int start = GameUtil.readInt(file, 2 + 4 * i), end = i + 1 < n ? GameUtil.readInt(file, 6 + 4 * i) : file.length;
			assertEquals(start, GameUtil.pakOffsets[i]);
			assertArrayEquals("entry " + i, Arrays.copyOfRange(file, start, end), GameUtil.readResource(i));
		}
		// In a PNG, the IHDR width sits as a big-endian int at byte 16, after the 8-byte signature
		// and the chunk's length and type.
		assertEquals("an image entry", GameUtil.readInt(GameUtil.readResource(13), 16), GameUtil.loadImage(13).getWidth());
		// The open pack's entry 34 is read first, so loading from the named file must give the
		// same bytes and leave the open pack in place.
		assertArrayEquals("another pack's entry, the open one kept", GameUtil.readResource(34), GameUtil.loadResource("/menu.pak", 34));
		byte[][] logo = GameUtil.readPack("/logo.pak");
		GameUtil.closePack();
		assertNull(GameUtil.entries);
		// Logo.pak's second-to-last entry is the about text, and its bytes must stay valid after
		// closePack.
		assertEquals("kept after closing", Game.menuText, GameUtil.readText(logo[logo.length - 2]));
		// readShort is signed: 0xFF 0xFE gives -2.
		assertEquals(-2, GameUtil.readShort(new byte[] {-1, -2}, 0));
		// Reads big-endian from offset 1: 80 FF 00 01.
		assertEquals(0x80FF0001, GameUtil.readInt(new byte[] {0, (byte) 0x80, -1, 0, 1}, 1));
		// Empty pieces are kept, including the one after the trailing separator.
		assertArrayEquals(new String[] {"a", "", "b", ""}, GameUtil.split("a\n\nb\n", '\n'));
	}

	@Test
	public void slotsComeBackFromTheirRecordsAndStartFromTheirDefaults() throws Exception {
		// Values go into each kind of slot, including a non-ASCII string, so the record round trip
		// covers text encoding.
		Game.setSetting(3, 0x12345678);
		Game.shortSlots[1][2] = -2;
		Game.setSettingByte(7, -3);
		Game.stringSlots[0][11] = "存档";
		Game.saveSlots(0);
		Game.saveSlots(1);
		// resetSlots is private and restores the defaults without reading the records.
		Method reset = Game.class.getDeclaredMethod("resetSlots", int.class);
		reset.setAccessible(true);
		reset.invoke(null, 0);
		reset.invoke(null, 1);
		assertEquals("default volume 66", 2, Game.getFlag(0));
		assertEquals(1, Game.getFlag(1));
		assertEquals("", Game.stringSlots[0][11]);
		assertEquals(0, Game.getSetting(3));
		assertArrayEquals(new short[] {60, 60, 60}, Game.shortSlots[1]);
		// True means the group was read back from its record.
		assertTrue(Game.loadSlots(0));
		assertTrue(Game.loadSlots(1));
		assertEquals(0x12345678, Game.getSetting(3));
		assertEquals(-2, Game.shortSlots[1][2]);
		assertEquals(-3, Game.getSettingByte(7));
		assertEquals("存档", Game.stringSlots[0][11]);
		// Removing rec1 leaves group 1 without a record.
		RecordStore.deleteRecordStore("rec1");
		assertFalse("no record", Game.loadSlots(1));
		// A 5-byte record is too short to hold the group.
		GameUtil.saveRecord(1, new byte[5]);
		assertFalse("a record cut short", Game.loadSlots(1));
		// Saves group 1 again so later tests find a complete record.
		Game.saveSlots(1);
	}

	@Test
	public void textBoxWrapsToItsWidthAndScrollsByLineAndPage() {
		toMenu();
		highlight(4, RIGHT);
		press(FIRE);
		waitFor("the help page", () -> idle() && Game.menuMode == 1);
		// The game's own help box supplies the sizes, colours and flags for a new, longer box.
		TextBox help = (TextBox) get(Game.class, "menuLabel");
		// The 8-character colour mark is cut off again by substring(8) below.
		StringBuilder text = new StringBuilder("`cFFE000"); // coloured from the start
		for (int i = 1; i <= 30; i++) text.append("第").append(i).append("段：驾驶新型坦克，保护身后的友军，消灭全部来犯的帝国军。\n");
		TextBox page = new TextBox(0, Game.viewWidth, help.maxHeight, help.textColor, help.highlightColor, help.backgroundColor, help.flags);
		page.setText(text.toString(), false); // a help text longer than the page
		String[] lines = (String[]) get(page, "lines");
		assertEquals("room left for the scrollbar", Game.viewWidth - 5, page.wrapWidth);
		assertTrue("long lines wrapped", lines.length > 30);
		assertTrue("each within the width", Arrays.stream(lines).allMatch(l -> GameUtil.stringWidth(l) <= page.wrapWidth));
		// Joined lines equal the text without the mark and the newlines, so wrapping only splits
		// the text.
		assertEquals("nothing lost", text.substring(8).replace("\n", ""), String.join("", lines));
		int[][] marks = (int[][]) get(page, "markers");
		assertEquals("the colour mark once, though the wrap started over", 1, marks.length);
		// The mark's colour is stored as opaque ARGB, 0xFF followed by FFE000.
		assertArrayEquals(new int[] {0, 0, 0, 0xFFFFE000, help.highlightColor}, marks[0]);
		set(Game.class, "menuLabel", page);
		int line = (Integer) get(page, "lineHeight"), step = (Integer) get(page, "pageStep");
		// DOWN moves one line and RIGHT one page. UP goes back a line and LEFT a page, and LEFT at
		// the top stays at 0.
		int[] keys = {DOWN, RIGHT, UP, LEFT, LEFT}, offsets = {line, line + step, step, 0, 0};
		for (int k = 0; k < keys.length; k++) {
			press(keys[k]);
			assertEquals("after key " + k, offsets[k], get(page, "scrollOffset"));
		}
		// More page steps than the content holds, to push past the end.
		for (int k = 0; k < lines.length * line / step + 1; k++) press(RIGHT);
		// Scrolling is clamped at contentHeight - visibleHeight.
		assertEquals("to the end, no further", page.contentHeight - page.visibleHeight, get(page, "scrollOffset"));
		press(SOFT2);
		waitFor("the menu", () -> idle() && Game.menuMode == 0);
	}

	@Test
	public void everyGeneratedLevelLoadsWithTheGroundTheBattleAssumes() {
		TileMap map = new TileMap();
		Set<Integer> weather = new HashSet<>();
		boolean hazards = false, canopies = false, objects = false;
		for (int n = 0; n < 42; n++) {
			// The returned rows are the map objects the level places.
			short[][] placed = map.loadLevel(n, 0, 0);
			String level = "level index " + n;
			// 13 tiles of 16 pixels each way.
			assertEquals(level, 13 * 16, map.pixelWidth);
			assertEquals(level, 13 * 16, map.pixelHeight);
			// Each tile (col, row) has 2x2 quarters, and quarter q lies at (2 col + q % 2, 2 row +
			// q / 2). Flags of 0 mean nothing there blocks.
			for (int[] tile : new int[][] {{6, 10}, {6, 12}, {0, 0}, {6, 0}, {12, 0}}) // the player, the companion, the lanes
				for (int q = 0; q < 4; q++)
					assertEquals(level + ": open ground at " + Arrays.toString(tile), 0,
							map.tileInfo.flags[map.getQuarterTerrain(2 * tile[0] + q % 2, 2 * tile[1] + q / 2)]);
			for (byte enemy : map.spawnList) assertTrue(level, enemy >= 1 && enemy <= 6);
			// Every one of the 28 sprite definitions but 21, the hazard, must be loaded.
			for (int id = 0; id < 28; id++) assertTrue(level + ": sprite " + id, id == 21 || map.sprites[id] != null);
			for (short[] object : placed) assertTrue(level, object[0] == 19 || object[0] == 20);
			// Collected across all levels, so each weather and feature must turn up at least once.
			weather.add((int) map.weather);
			hazards |= map.sprites[21] != null;
			canopies |= map.groupSlots != null;
			objects |= placed.length > 0;
		}
		assertEquals("no weather, rain and snow", new HashSet<>(Arrays.asList(0, 1, 2)), weather);
		assertTrue(hazards && canopies && objects);
	}

	@Test
	public void tanksStopAtWallsWaterAndTanksWhileShotsCrossWater() {
		TileMap map = new TileMap();
		map.loadLevel(1, 0, 0); // the river: water at (5..7, 5), a brick at (3, 10)
		// Copies of the player tank (definition 0) and an enemy tank (1).
		Sprite tank = map.sprites[0].copy(), other = map.sprites[1].copy();
		// Positions are given in 1/64 pixel. (104, 168) is the centre of tile (6, 10), the
		// player's start.
		tank.setPosition(104 << 6, 168 << 6);
		drive(map, tank, 0, -256);
		// Water row 5 ends at y = 96, and the tank body's half-height of 7 stops the centre at
		// 103.
		assertEquals("at the water's edge", 6 * 16 + 7, tank.screenY);
		tank.setPosition(104 << 6, 168 << 6);
		drive(map, tank, -256, 0);
		// The brick in column 3 ends at x = 64, so the centre stops at 71.
		assertEquals("at the brick", 4 * 16 + 7, tank.screenX);
		other.setPosition(70 << 6, 104 << 6); // on row 6, open ground
		// Grid layer 5 is the one drive checks for other sprites.
		map.addSprite(5, other);
		tank.setPosition(104 << 6, 104 << 6);
		drive(map, tank, -256, 0);
		// The two bodies of half-width 7 meet 14 pixels apart.
		assertEquals("at the other tank", other.screenX + 14, tank.screenX);
		Sprite shot = map.sprites[8].copy();
		shot.setPosition(104 << 6, 88 << 6);
		// Row 5 at column 6 is water. A shot body stops only at flag 2, which gameconfig does not
		// give water.
		assertFalse("a shot over water", map.collidesWith(shot, 0, -1, true));
		shot.setPosition(56 << 6, 168 << 6);
		assertTrue("a shot at the brick", map.collidesWith(shot, 0, -1, true));
	}

	/** Moves the tank the way the battle steers it, one frame at a time, until it stops. */
	static void drive(TileMap map, Sprite tank, int vx, int vy) {
		// Sixty frames is more than any of these moves needs to reach its stop.
		for (int frame = 0; frame < 60; frame++) {
			tank.velocityX = vx;
			tank.velocityY = vy;
			map.moveSpriteDefault(tank, new int[] {5}, false);
		}
	}

	@Test
	public void wallsWearAwayQuarterByQuarterCratersFirstAsHardAsTheyAre() throws Exception {
		// Constructing the battle gives access to its damage method without playing a level.
		BattleScreen battle = new BattleScreen(); // its damage rules, no level laid out
		TileMap map = battle.stage;
		map.loadLevel(0, 0, 0); // the field: bricks at (4,10) and (8,10), steel at (2,4)
		Method wear = BattleScreen.class.getDeclaredMethod("applyDamageTiles", Sprite.class, int.class, int.class, int.class);
		wear.setAccessible(true);
		Sprite shot = map.sprites[8].copy(); // weapon 1: a blast of 8x8, one quarter of a tile
		int brick = map.getQuarterTerrain(8, 20), ground = map.getQuarterTerrain(0, 0);
		for (int q = 0; q < 4; q++) {
			// The centre of quarter q of tile (4, 10), whose top left is (64, 160).
			shot.setPosition(64 + 8 * (q % 2) + 4 << 6, 160 + 8 * (q / 2) + 4 << 6);
			wear.invoke(battle, shot, 1, 1, 15);
			// Damage marks quarters 0 to q: (2 << q) - 1, for example 7 when q = 2.
			assertEquals("quarter " + q + ": a crater first", (2 << q) - 1, map.getCellDamage(4, 10));
			assertEquals(brick, map.getQuarterTerrain(8 + q % 2, 20 + q / 2));
			wear.invoke(battle, shot, 1, 1, 15);
			// After the second hit, quarter q's bit is gone; at q = 2, 0xF & ~7 leaves 0x8.
			assertEquals("then that quarter gone", 0xF & ~((2 << q) - 1), map.getCellQuarters(4, 10));
			assertEquals(ground, map.getQuarterTerrain(8 + q % 2, 20 + q / 2));
		}
		// Tile (8, 10) starts at x = 128, so x = 140 falls in its upper-right quarter, bit 1, and
		// 0xF without bit 1 is 0xD.
		shot.setPosition(136 + 4 << 6, 160 + 4 << 6);
		wear.invoke(battle, shot, 1, 15, 41);
		assertEquals("a strong blast takes a brick quarter at once", 0xD, map.getCellQuarters(8, 10));
		// The centre of the upper-left quarter of steel tile (2, 4).
		shot.setPosition(32 + 4 << 6, 64 + 4 << 6);
		wear.invoke(battle, shot, 1, 1, 15);
		assertEquals("steel: untouched by a light shot", 0, map.getCellDamage(2, 4));
		wear.invoke(battle, shot, 1, 15, 41);
		assertEquals("cratered by a strong one", 1, map.getCellDamage(2, 4));
		// A cratered steel quarter stays standing.
		assertEquals(0xF, map.getCellQuarters(2, 4));
	}

	@Test
	public void unlockSetsTheLevelsBitInItsWordAndRaisesTheHighest() {
		LevelSelectScreen.unlockBits = new int[3]; // as the level select loads them: none yet
		LevelSelectScreen.maxUnlocked = 0;
		// Word 1 holds levels 0-31, word 2 holds 32-63 and word 3 holds 64 onward, so level 83
		// sets bit 83 - 64 = 19 of word 3.
		for (int level : new int[] {0, 31, 32, 63, 64, 83}) LevelSelectScreen.unlock(level);
		assertEquals(1 | 1 << 31, Game.getSetting(1));
		assertEquals(1 | 1 << 31, Game.getSetting(2));
		assertEquals(1 | 1 << 19, Game.getSetting(3));
		// The highest unlocked level, 83, is stored as 84.
		assertEquals(84, Game.getSettingByte(2));
		LevelSelectScreen.unlock(5);
		assertEquals("never lowered", 84, LevelSelectScreen.maxUnlocked);
		assertEquals(1 | 1 << 5 | 1 << 31, Game.getSetting(1));
	}
}
