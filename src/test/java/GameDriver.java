import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;

/**
 * The game as the tests meet it: GameMIDlet started once per JVM in MicroEmulator's headless
 * host (surefire forks one JVM per test class), keys and taps given through Game's own
 * callbacks, and waits on what the game's loop does. Private state is read by reflection.
 */
abstract class GameDriver {
	static final int SOFT1 = -6, SOFT2 = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

	/** Starts the game on a w x h screen, with an in-memory record store. */
	static synchronized void start(int w, int h) {
		if (Game.instance != null) return;
		String[] args = {"--rms", "memory", "--resizableDevice", "" + w, "" + h, "--appclassloader", "system", "GameMIDlet"};
		new Thread(() -> org.microemu.app.Headless.main(args)).start();
		waitFor("the game loop", () -> GameUtil.frameCount > 0);
	}

	/**
	 * Starts the game if needed and brings it to the cover's prompt as a player would: a key
	 * moves a logo on, back leaves the menu and the level select, the battle menu quits.
	 */
	static void toCover() {
		start(240, 320);
		for (int k = 0; !at(CoverScreen.class, 0); k++) {
			if (k == 10) fail("no way back to the cover from " + screen());
			waitFor("a screen taking input", () -> idle() && !(screen() instanceof StoryScreen));
			if (screen() instanceof BattleScreen) {
				if (Game.menuTable == null) press(SOFT1);
				highlight(1, LEFT);
				press(FIRE);
			} else if (!at(CoverScreen.class, 0)) press(screen() instanceof LogoScreen ? FIRE : SOFT2);
		}
	}

	/** The cover's main menu, opened with a key from the prompt. */
	static void toMenu() {
		if (!at(CoverScreen.class, 1)) {
			toCover();
			press('#');
		} else if (row() != 0) press(SOFT2);
		waitFor("the main menu", () -> at(CoverScreen.class, 1) && Game.menuMode == 0);
	}

	/** The menu's row and highlighted item. */
	static int row() {
		return (Byte) get(Game.class, "menuRow");
	}

	static int item() {
		return Game.menuTable[row()][(Byte) get(Game.class, "menuColumn")];
	}

	/** Steps the menu's row with the key until the item is highlighted. */
	static void highlight(int id, int key) {
		for (int k = 0; item() != id; k++) {
			if (k == 6) fail("no item " + id + " in the menu row");
			press(key);
		}
	}

	/** Start in the main menu: the level select. */
	static void toLevelSelect() {
		toMenu();
		highlight(3, RIGHT);
		press(FIRE);
		waitFor("the level select", () -> at(LevelSelectScreen.class, 0));
	}

	/** From the cover: level n (levels up to n unlocked and saved first), its story, the battle. */
	static BattleScreen toBattle(int n) {
		toCover();
		if (Game.getSettingByte(2) < n) Game.setSettingByte(2, n);
		Game.setSettingByte(3, n);
		Game.saveSlots(1);
		toLevelSelect();
		press(FIRE);
		waitFor("the story", () -> at(StoryScreen.class, 0));
		return pageToBattle();
	}

	/** Fire through the story's pages until the battle runs. */
	static BattleScreen pageToBattle() {
		while (!(screen() instanceof BattleScreen)) {
			press(FIRE);
			waitFor("the next page or the battle", () -> idle() || screen() instanceof BattleScreen);
		}
		waitFor("the battle", () -> at(BattleScreen.class, 0));
		return (BattleScreen) screen();
	}

	static Object screen() {
		return get(Game.class, "currentScreen");
	}

	/** No effect running, nothing loading, no screen change pending: input reaches the screen. */
	static boolean idle() {
		return Game.transitionState == 0 && !(Boolean) get(Game.class, "loading")
				&& (Integer) get(Game.class, "nextScreenId") < 0 && (Integer) get(Game.class, "pendingScreenId") < 0;
	}

	static boolean at(Class<?> screen, int state) {
		return idle() && screen.isInstance(screen()) && Game.activeScreenId == state;
	}

	static void waitFor(String what, BooleanSupplier condition) {
		for (long end = System.nanoTime() + 20_000_000_000L; !condition.getAsBoolean(); sleep(20))
			if (System.nanoTime() > end)
				fail("waited 20 s for " + what + "; screen " + screen() + ", state " + Game.activeScreenId);
	}

	static void frames(int n) {
		int end = GameUtil.frameCount + n;
		waitFor(n + " frames", () -> GameUtil.frameCount >= end);
	}

	/** Holds a key for n frames, once the game takes input. */
	static void hold(int key, int n) {
		waitFor("input", GameDriver::idle);
		Game.instance.keyPressed(key);
		frames(n);
		Game.instance.keyReleased(key);
		frames(1);
	}

	static void press(int key) {
		hold(key, 2);
	}

	static void tap(int x, int y) {
		waitFor("input", GameDriver::idle);
		Game.instance.pointerPressed(x, y);
		frames(2);
		Game.instance.pointerReleased(x, y);
		frames(1);
	}

	/** The colour (0xRRGGBB) of a pixel of the device's display as last painted. */
	static int pixel(int x, int y) {
		Object emulator = org.microemu.MIDletBridge.getMicroEmulator();
		org.microemu.EmulatorContext context = (org.microemu.EmulatorContext) get(emulator, "emulatorContext");
		Image display = (Image) context.getDisplayComponent().getDisplayImage();
		int[] rgb = new int[1];
		display.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}

	/** Int i of the record of slot group g, as the record store holds it. */
	static int savedInt(int g, int i) {
		return ByteBuffer.wrap(GameUtil.loadRecord(g)).getInt(4 * i);
	}

	/** Byte i of the record of slot group g (bytes follow the ints and shorts). */
	static int savedByte(int g, int i) {
		return GameUtil.loadRecord(g)[4 * Game.intCounts[g] + 2 * Game.shortCounts[g] + i];
	}

	/** A field by name, of the object or (given a class) static; private ones too. */
	static Object get(Object owner, String name) {
		try {
			return field(owner, name).get(owner);
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	static void set(Object owner, String name, Object value) {
		try {
			field(owner, name).set(owner, value);
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	private static Field field(Object owner, String name) {
		try {
			Field f = (owner instanceof Class ? (Class<?>) owner : owner.getClass()).getDeclaredField(name);
			f.setAccessible(true);
			return f;
		} catch (NoSuchFieldException e) {
			throw new AssertionError(e);
		}
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}
}
