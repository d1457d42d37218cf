/*
 * Runs the game as a full-screen canvas whose update() loop reads input, builds and updates the
 * current screen, repaints and sleeps to hold a fixed frame rate. Screen changes are requested
 * through nextScreenId and pendingScreenId and wrapped in an out-then-in effect that paint() draws
 * and advances, so an effect moves one step per painted frame. While loading is true, a second
 * thread eases a load bar toward GameUtil.loadTarget, and paint() ends loading when the bar
 * reaches 100. Settings persist as two typed slot groups, each serialized to one record. A small
 * row-and-column menu is built by openMenu, driven each frame by updateMenu and drawn by drawMenu.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends Canvas implements Screen, Runnable
{
	// -------------------------------------------------------------------
	//      SCREEN SIZE VARIABLES
	// -------------------------------------------------------------------
	public static int viewWidth      =   240;
	public static int viewHeight     =   320;
	
	/**
	 * Offset of the view inside the screen: half of the spare width or height, so the view sits
	 * centred.
	 */
	public static int viewX;
	public static int viewY;
	
	/**
	 * Largest size reported so far. sizeChanged only ever raises these through Math.max.
	 */
	public static int screenWidth;
	public static int screenHeight;
	
	/**
	 * Vertical centre of the view. The load bar is drawn a few pixels around it.
	 */
	public static int midY;

	// -------------------------------------------------------------------
	//      APPLICATION VARIABLES
	// -------------------------------------------------------------------

	public final static byte[] intCounts = 
	{
		// number of integer variables stored in each group
		13,
		4,
	};

	public final static byte[] shortCounts =
	{
		0, 3,
	};

	public final static byte[] byteCounts =
	{
		4, 8,
	};

	public final static byte[] stringCounts =
	{
		12, 0,
	};

	/**
	 * Each group is stored as one record laid out as all ints, then shorts, then bytes, then
	 * strings, with the counts above. Changing a count changes that layout, so records written
	 * before the change would no longer match what loadSlots reads. Group 0 is reached through
	 * getCounter and getFlag, group 1 through getSetting, setShortSlot and getSettingByte.
	 */
	private static int[][] intSlots =
	{
		new int[ intCounts[0] ],
		new int[ intCounts[1] ],
	};
	
	public static short[][] shortSlots =
	{
		new short[ shortCounts[0] ],
		new short[ shortCounts[1] ],
	};

	private static byte[][] byteSlots =
	{
		new byte[ byteCounts[0] ],
		new byte[ byteCounts[1] ],
	};

	public static String[][] stringSlots =
	{
		new String[ stringCounts[0] ],
		new String[ stringCounts[1] ],
	};
	
	/**
	 * Touch presses set this bit. It sits above every bit keyToBit returns, so it never collides
	 * with a key.
	 */
	private final static int KEY_ANY = 1 << 27;

	private final static int KEY_NUM0 = 1 << 0;
	private final static int KEY_NUM1 = 1 << 1;
	private final static int KEY_NUM2 = 1 << 2;
	private final static int KEY_NUM3 = 1 << 3;
	private final static int KEY_NUM4 = 1 << 4;
	private final static int KEY_NUM5 = 1 << 5;
	private final static int KEY_NUM6 = 1 << 6;
	private final static int KEY_NUM7 = 1 << 7;
	private final static int KEY_NUM8 = 1 << 8;
	private final static int KEY_NUM9 = 1 << 9;

	private final static int KEY_POUND = 1 << 10;
	private final static int KEY_STAR  = 1 << 11;
	
	private final static int KEY_UP    = 1 << 12;
	private final static int KEY_DOWN  = 1 << 13;
	private final static int KEY_LEFT  = 1 << 14;
	private final static int KEY_RIGHT = 1 << 15;
	private final static int KEY_SOFT1 = 1 << 16;
	private final static int KEY_SOFT2 = 1 << 17;
	private final static int KEY_FIRE  = 1 << 18;

	/**
	 * Written by the key and pointer callbacks between frames and copied into the frame* snapshot
	 * by saveInput. Pressed bits survive until the next snapshot, so a quick tap that lands
	 * between two frames is not lost.
	 */
	private static int keysHeld;
	private static int keysPressedBits;
	private static int keysReleasedBits;
	
	private static boolean pointerDragging;
	private static int pointerX;
	private static int pointerY;
	
	/**
	 * Per-frame snapshot read by isPressed, isHeld and isTapped. It is stable for a whole update
	 * even if events arrive meanwhile.
	 */
	private static int frameHeld;
	public static  int framePressed;
	public static  int frameX;
	public static  int frameY;

	/**
	 * Set by the constructor. startLoading uses it to start the loader thread and to force a
	 * repaint.
	 */
	public static Game instance;
	
	/**
	 * Built fresh in update() whenever nextScreenId is 0 or more, and set to null while the
	 * previous screen is dropped.
	 */
	private static Screen currentScreen;
	
	private static int nextScreenId       = 1;   // next screen scheduled to be loaded
	private static int pendingScreenId;          // state handed to the current screen on its next update
	
	/**
	 * -1 from the moment a screen is built until the pending state is applied on the same frame.
	 */
	public static int activeScreenId;

	// -------------------------------------------------------------------
	//      SCREEN TRANSITION VARIABLES
	// -------------------------------------------------------------------
	
	public static Image barImage;
	public static Image barFillImage;
	
	public static boolean firstLoad = true;  // set to false after the first resource load pass
	
	/**
	 * Length of each effect, in painted frames, indexed by transitionType. transitionProgress
	 * moves by transitionSpeed per paint, so with speed 1 the fade takes 8 frames out and 8 frames
	 * in.
	 */
	private final static byte[] transitionDurations =
	{
		/* 0 - squares                     */ 8,
		/* 1 - horizontal bars             */ 10,
		/* 2 - vertical bars               */ 10,
		/* 3 - fade                        */ 8,
		/* 4 - circle                      */ 8,
		/* 5 - horizontal strips           */ 16,
		/* 6 - vertical strips             */ 16,
	};
	
	/**
	 * Values of transitionState: no effect, covering effect being removed, or screen being covered
	 * before a switch.
	 */
	private final static int FX_NONE     = 0;
	private final static int FX_LOAD_IN  = 1;
	private final static int FX_SAVE_OUT = 2;
	
	/**
	 * Values of transitionType that are not real effect ids: NONE skips effects entirely, and ANY
	 * asks for a random effect.
	 */
	private final static int FX_TRANSITION_NONE = -1;
	private final static int FX_TRANSITION_ANY  = -2;
	
	public  static int  transitionState      = 0;
	private static int  transitionType       = FX_TRANSITION_ANY;      // transition id to use for next screen transition
	private static boolean   transitionRandom= transitionType == FX_TRANSITION_ANY;  // use a random transition id each time
	private static byte transitionDuration;
	private static byte transitionProgress;
	public  static byte transitionSpeed      = 1;
	/**
	 * Opaque black in ARGB. The fade replaces its alpha byte and keeps its colour bits.
	 */
	public  static int  fillColor            = 0xFF << 24;

	// -------------------------------------------------------------------
	//      LOADER VARIABLES
	// -------------------------------------------------------------------

	private static boolean loading = false;
	/**
	 * Percentage shown by the load bar. The loader thread moves it toward GameUtil.loadTarget, and
	 * it never passes that target.
	 */
	private static int loadProgress = 0;

	// -------------------------------------------------------------------
	//      MENU VARIABLES
	// -------------------------------------------------------------------

	private static byte[] rowOpeners =
	{
		// menu item id that opens each menu row
		// -1 means no item opens that row

		-1,
		6,
		-1,		
	};

	/**
	 * Root row of the open menu. Going back while on this row makes updateMenu return -2.
	 */
	private static byte menuIndex;
	private static SpriteSet menuSprites;
	
	public static String menuText;              // text to display when item in menu is chosen
	private static TextBox  menuLabel = null;          // label to hold menuText
	
	/* using row/column representation of menu items so that we can re arrange while menu is open */
	private static byte menuRow;
	/**
	 * Cursor into menuTable. menuColumn is always wrapped into the current row's length after a
	 * left or right move.
	 */
	private static byte menuColumn;

	/**
	 * Set in openMenu and read nowhere.
	 */
	private static byte savedMenuIndex;
	private static byte savedMenuColumn;
	public static byte menuMode = 0;
	public static byte pendingMenuMode = 0;
	/**
	 * Set when a menu item changes group 0. updateMenu saves group 0 once, when the user backs out
	 * of a row.
	 */
	private static boolean menuDirty = false;

	/**
	 * Drawn over the screen on every paint and hit-tested by hasWidgetOfType. It grows by one
	 * element on each add.
	 */
	public static TextLabel[] widgets = new TextLabel[0];

	public static int menuCenterX;
	public static int menuCenterY;
	
	private static int menuOffset = 0;
	private static int menuOffsetMin = 0xffffe200;
	private static int menuOffsetMax = 0x00002580;

	/**
	 * Half the width of the highlighted item strip. It is recomputed every menu frame and also
	 * moves the left and right tap zones.
	 */
	private static int menuItemWidth;

	/**
	 * One array of item ids per row, indexed like rowOpeners. Rows that initMenuItems does not
	 * fill stay null and cannot be entered.
	 */
	public static byte[][] menuTable;
	
	// -------------------------------------------------------------------
	//      APPLICATION LOGIC METHODS
	// -------------------------------------------------------------------
	
	private static void resetSlots(int group) {
		// Zeroes every slot of the group and sets its strings to "", so saveSlots always has a
		// non-null string to give writeUTF. The switch then applies per-group defaults on top of
		// the zeroes.
		for (int i = 0; i < intCounts[group]; i++) {
			intSlots[group][i] = 0;
		}
		for (int i = 0; i < shortCounts[group]; i++) {
			shortSlots[group][i] = 0;
		}
		for (int i = 0; i < byteCounts[group]; i++) {
			byteSlots[group][i] = 0;
		}
		for (int i = 0; i < stringCounts[group]; i++) {
			stringSlots[group][i] = "";
		}
		switch (group) {
			case 0:
				setFlag(0, 2);
				setFlag(1, 1);
				setByteSlot(0, 3, 1);
				break;
			case 1:
				setSettingByte(2, 0);
				setShortSlot(0, 60);
				setShortSlot(1, 60);
				setShortSlot(2, 60);
				break;
		}
	}

	/**
	 * Returns false when the record is missing or the stream ends early. In the second case, slots
	 * read before the failure keep their new values. For group 1 the record id is offset by a
	 * value computed from flag 2, and saveSlots uses the same expression, so both read and write
	 * the same record.
	 */
	public static boolean loadSlots(int type) {
		int fileId = type;
		if (type == 1)
			fileId += GameUtil.clamp(getFlag(2), 0, 0);
		byte[] data;
		if ((data = GameUtil.loadRecord(fileId)) == null) {
			return false;
		}
		try {
			DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
			for (int i = 0; i < intCounts[type]; i++) {
				intSlots[type][i] = stream.readInt();
			}
			for (int i = 0; i < shortCounts[type]; i++) {
				shortSlots[type][i] = stream.readShort();
			}
			for (int i = 0; i < byteCounts[type]; i++) {
				byteSlots[type][i] = stream.readByte();
			}
			for (int i = 0; i < stringCounts[type]; i++) {
				stringSlots[type][i] = stream.readUTF();
			}
			stream.close();
			return true;
		} catch (IOException ex) {
			return false;
		}
	}

	/**
	 * Writes fields in exactly the order loadSlots reads them. If an IOException occurs,
	 * saveRecord is never reached and the stored record is left as it was.
	 */
	public static void saveSlots(int type) {
		int fileId = type;
		if (type == 1)
			fileId += GameUtil.clamp(getFlag(2), 0, 0);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream stream = new DataOutputStream(out);
		try {
			for (int i = 0; i < intCounts[type]; i++) {
				stream.writeInt(intSlots[type][i]);
			}
			for (int i = 0; i < shortCounts[type]; i++) {
				stream.writeShort(shortSlots[type][i]);
			}
			for (int i = 0; i < byteCounts[type]; i++) {
				stream.writeByte(byteSlots[type][i]);
			}
			for (int i = 0; i < stringCounts[type]; i++) {
				stream.writeUTF(stringSlots[type][i]);
			}			
			// Closing the DataOutputStream flushes it before the bytes are taken from the buffer.
			stream.close();
			byte[] bytes = out.toByteArray();
			out.close();	
			GameUtil.saveRecord(fileId, bytes);
		} catch (IOException ex) {
		}
	}

	/**
	 * On a first run, or when the record cannot be read, writes the defaults back so later loads
	 * of group 0 succeed.
	 */
	private static void initSave() {
		if (!loadSlots(0)) {
			resetSlots(0);
			saveSlots(0);
		}
	}

	private static void saveDefaults() {
		saveSlots(0);
	}

	private static void setByteSlot(int type, int i, int value) {
		byteSlots[type][i] = (byte) value;
	}

	private static int getCounter(int i) {
		return intSlots[0][i];
	}

	private static void setCounter(int i, int value) {
		intSlots[0][i] = value;
	}

	public static byte getFlag(int i) {
		return byteSlots[0][i];
	}

	private static void setFlag(int i, int value) {
		byteSlots[0][i] = (byte) value;
	}

	public static int getSetting(int i) {
		return intSlots[1][i];
	}

	public static void setSetting(int i, int value) {
		intSlots[1][i] = value;
	}

	private static void setShortSlot(int i, int value) {
		shortSlots[1][i] = (short) value;
	}

	public static byte getSettingByte(int i) {
		return byteSlots[1][i];
	}

	public static void setSettingByte(int i, int value) {
		byteSlots[1][i] = (byte) value;
	}

	/**
	 * Accepts both character codes and the Canvas game-action constants. Each key becomes a single
	 * bit, except -8, which sets two bits. An unknown code returns Integer.MIN_VALUE, bit 31,
	 * which no KEY_ constant uses, so such keys are stored but match no query.
	 */
	private static final int keyToBit(int keyCode)
	{
		// convert key codes to bit values
		switch (keyCode)
		{
			case '0':
				return KEY_NUM0;
			case '1':
				return KEY_NUM1;
			case '2':
				return KEY_NUM2;
			case '3':
				return KEY_NUM3;
			case '4':
				return KEY_NUM4;
			case '5':
				return KEY_NUM5;
			case '6':
				return KEY_NUM6;
			case '7':
				return KEY_NUM7;
			case '8':
				return KEY_NUM8;
			case '9':
				return KEY_NUM9;
			case '#':
				return KEY_POUND;
			case '*':
				return KEY_STAR;

			// game keys
			case -1:
			case Canvas.UP:
				return KEY_UP;
			case -2:
			case Canvas.DOWN:
				return KEY_DOWN;
			case -3:
			case Canvas.LEFT:
				return KEY_LEFT;
			case -4:
			case Canvas.RIGHT:
				return KEY_RIGHT;

			// soft keys and select
			case -6:
			case -21:
			case 21:
				return KEY_SOFT1;
			case -7:
			case -22:
			case 22:
				return KEY_SOFT2;
			case -5:
			case -20:
			case 20:
				return KEY_FIRE;

			// other device-specific keys
			case -10:
			case 10:
				return 1 << 19;
			case -11:
				return 1 << 20;
			case -50:
				return 1 << 22;
			case -23:
			case 23:
				return 1 << 23;
			case -12:
				return 1 << 24;
			case -9:
				return 1 << 25;
			case -8:
				return (1 << 26) | (1 << 21);
		}
		return Integer.MIN_VALUE;
	}

	// -------------------------------------------------------------------

	public final void keyPressed(int keyCode)
	{
		// Sets both the pressed bit, reported for one frame, and the held bit, which stays set
		// until release.
		int mask = keyToBit(keyCode);
		keysPressedBits |= mask;
		keysHeld |= mask;
	}

	/**
	 * Clears the held bit. The released bit is recorded, but saveInput only zeroes it and no query
	 * reads it.
	 */
	public final void keyReleased(int keyCode)
	{
		int mask = keyToBit(keyCode);
		keysReleasedBits |= mask;
		keysHeld &= ~mask;
	}
	
	/**
	 * A touch counts as a press of KEY_ANY at this position. A drag that follows only moves the
	 * position.
	 */
	public final void pointerPressed(int x, int y)
	{
		keysPressedBits |= KEY_ANY;
		keysHeld |= KEY_ANY;
		
		pointerDragging = false;
		
		pointerX = x;
		pointerY = y;
	}

	public final void pointerReleased(int x, int y)
	{
		keysReleasedBits |= KEY_ANY;
		keysHeld &= ~KEY_ANY;
		
		pointerDragging = false;
		
		pointerX = x;
		pointerY = y;
	}
	
	public final void pointerDragged(int x, int y)
	{
		pointerDragging = true;
		
		pointerX = x;
		pointerY = y;
	}

	/**
	 * Copies pressed and held bits into the snapshot, then clears only the pressed and released
	 * bits. Held keys carry over to the next frame.
	 */
	private final static void saveInput()
	{
		framePressed  = keysPressedBits;
		frameHeld     = keysHeld;
		
		frameX = pointerX;
		frameY = pointerY;
		
		keysPressedBits = keysReleasedBits = 0;
	}

	/**
	 * Drops held state as well. A key held through a transition or load must be pressed again to
	 * register.
	 */
	private final static void clearInput()
	{
		framePressed = frameHeld = keysHeld = keysPressedBits = keysReleasedBits = 0;
		
		pointerDragging = false;
	}

	/**
	 * key may be a mask. The result is true if any of its bits was pressed, so
	 * isPressed(KEY_FIRE|KEY_SOFT1) matches either key.
	 */
	public final static boolean isPressed(int key)
	{
		return (framePressed & key) != 0;
	}

	public final static boolean isHeld(int key)
	{
		return (frameHeld & key) != 0;
	}
	
	public final static boolean isHeldOrPressed(int key)
	{
		return ((framePressed | frameHeld) & key) != 0;
	}
	
	/**
	 * True only on the frame a touch began, tested against the position captured by saveInput.
	 */
	public final static boolean isTapped(int x, int y, int w, int h)
	{
		return ( isPressed(KEY_ANY) && GameUtil.pointInRect(frameX, frameY, x, y, w, h) );
	}

	// -------------------------------------------------------------------
	//      APPLICATION METHODS
	// -------------------------------------------------------------------

	public Game()
	{
		// Keeps the single canvas reachable from the static loader and menu code.
		instance = this;
	}

	public final void layout()
	{
	}

	/**
	 * Runs its body only on the first non-logo screen load. The bar images are loaded first so the
	 * bar can be drawn, then the loader thread starts and loadTarget rises as each stage finishes.
	 * The bar is removed only when some later caller raises loadTarget to 100, as openMenu does
	 * with its newprog.
	 */
	private static void loadResources()
	{
		if (firstLoad)
		{
			GameUtil.openPack("/load.pak");
			barImage     = GameUtil.loadImage(0);
			barFillImage = GameUtil.loadImage(1);
			GameUtil.closePack();
		
			startLoading();
			
			GameUtil.loadTarget += 2;
			
			initSave();
			
			// Counts the launches that reach this first resource load.
			setCounter(0, getCounter(0) + 1);
			
			// Shifting by 7, clamping to 7..10 and shifting back bounds flag 0 to 0..3. For
			// example, a stored 5 becomes 12, is clamped to 10, and ends as 3.
			setFlag(0, GameUtil.clamp(getFlag(0) + 7, 7, 10) - 7);
			saveSlots(0);
			
			if (!loadSlots(1)) {
				resetSlots(1);
				saveSlots(1);
			}
			
			GameUtil.loadTarget += 2;				
			GameUtil.openPack("/sound.pak");
			
			SoundPlayer.addSound(0, 1);
			SoundPlayer.addSound(1, -1);
			SoundPlayer.addSound(2, 1);
			
			// Flag 0 to 3 gives volume 0, 33, 66 or 100, the same levels applyMenuAction sets.
			SoundPlayer.setVolume(getFlag(0) * 100 / 3);
			
			GameUtil.closePack();
		}
	}

	/**
	 * Worked example: a 360x640 screen gives a 240x320 view at viewX 60, viewY 160, midY 320.
	 */
	public final synchronized void sizeChanged(int w, int h) { // device orientation changes
		screenWidth = Math.max(screenWidth, w);
		screenHeight = Math.max(screenHeight, h);
		
		viewWidth  = Math.min(screenWidth, 240);
		viewHeight = Math.min(screenHeight, 320);
		
		viewX = (screenWidth - viewWidth) >> 1;
		viewY = (screenHeight - viewHeight) >> 1;
		
		midY = viewY + (viewHeight / 2);
	}
	
	/**
	 * value is written to GameUtil.paused, so true pauses. Input is cleared only when resuming,
	 * and a repeated value returns early.
	 */
	public final static void setActive(boolean value) {
		if ( GameUtil.paused == value ) return;

		if ( value == false ) clearInput();

		GameUtil.paused = value;
	}
	
	public final static void fillBackground(Graphics g, int color) {
		g.setColor(color);
		g.fillRect(viewX, viewY, viewWidth, viewHeight);
	}
	
	private static void setClipToView(Graphics g) {
		g.setClip(viewX, viewY, viewWidth, viewHeight);
	}
	
	public final void update() {		
		// Shows this canvas in full-screen mode and takes the resulting size before the loop
		// starts.
		Display.getDisplay(GameUtil.midlet).setCurrent(this);
		setFullScreenMode(true);
		
		sizeChanged(getWidth(), getHeight());
		
		try {

		// Input is sampled only when no effect is running and nothing is loading. Otherwise it is
		// discarded, so screens never react to presses made during an effect. Screen updates are
		// skipped while the screen is being covered or loaded, and they run again during the
		// uncovering effect.
		while ( !GameUtil.quit )
		{

			// -----------------------------------------------------------------------
			// game loop section 1
			// -----------------------------------------------------------------------

			long ticks = System.currentTimeMillis();

			// -----------------------------------------------------------------------
			// input section
			// -----------------------------------------------------------------------

			if (transitionState == FX_NONE && !loading)
				saveInput();
			else
				clearInput();
	
			// -----------------------------------------------------------------------
			// update section
			// -----------------------------------------------------------------------
	
			if ( transitionState == FX_SAVE_OUT || loading )
			{
				// do nothing
			} else {
				// A switch is only acted on after the covering effect has finished, because update
				// is skipped while transitionState is FX_SAVE_OUT.
				if ( nextScreenId >= 0 )
				{
					closeMenu();
					currentScreen = null;
					GameUtil.setFontSize(8);
					// 1000 / 15 gives 66 ms per frame, about 15 frames per second.
					GameUtil.frameDelay = 1000 / 15;
					
					// firstLoad stays true through the logo screen, so the first real screen after
					// it does the one-time load.
					if ( nextScreenId != 1 ) loadResources();  // skip resource load for the logo screen
					
					activeScreenId = -1;
					
					switch ( nextScreenId )
					{
						/* logo */ case 1:
		                               currentScreen = new LogoScreen();
		                               break;
						/* cover */ case 2:
		                               currentScreen = new CoverScreen();
		                               break;
						/* story */ case 4:
		                               currentScreen = new StoryScreen();
		                               break;
		                               /* battle */case 6:
		                               currentScreen = new BattleScreen();
		                               break;
                     /* level select */ case 11:
                                       currentScreen = new LevelSelectScreen();
                                       break;
				      /* any other id exits the game */ default:
						               
						               // Screen id 0, sent by the quit item, lands here. It saves
						               // group 0, sets quit, starts the closing effect and leaves
						               // the loop at once, through the sound release after it.
						               saveDefaults();
										       
						               GameUtil.quit = true;
						               startTransitionOut();

						               continue;   // <-- the loop ends on quit, to catch scheduled exit.
					}
					if ( nextScreenId != 1 ) firstLoad = false;  // first time through the resource loader
					// Clears the request so the next frame does not rebuild the screen.
					nextScreenId = -1;
				}

				// layout runs after construction and before the screen's first update. queueScreen
				// can trigger it again without building a new screen.
				if ( pendingScreenId >= 0 )
				{
					activeScreenId  = pendingScreenId;
					pendingScreenId = -1;
					currentScreen.layout();
				}

				currentScreen.update();
			}
			// -----------------------------------------------------------------------
			// display section
			// -----------------------------------------------------------------------

			repaint();
			// Blocks until paint() has run, so the effect steps that paint advances happen once
			// per loop pass.
			serviceRepaints();

			// -----------------------------------------------------------------------
			// game loop section 2
			// -----------------------------------------------------------------------

			GameUtil.frameCount ++;

			long ticksLeft;
			// Sleeps for the rest of the frame budget. For example, a 20 ms frame with a 66 ms
			// delay sleeps 46 ms, and a slower frame only yields.
			if ( (ticksLeft = ( System.currentTimeMillis() - ticks )) < GameUtil.frameDelay )
			{
			Thread.sleep( GameUtil.frameDelay - ticksLeft );
			}
			else
			{
			Thread.yield();
			}

			// repeats game loop
		}
		
		// Any exception, including one thrown by a screen, leaves the loop silently through the
		// catch below.
		SoundPlayer.clear();
		
		// exit game
		} catch ( Exception ex ) {
		}

	}

	// -------------------------------------------------------------------
	//      SCREEN TRANSITION METHODS
	// -------------------------------------------------------------------

	private static void startTransitionOut()
	{
		// Covers the screen. When the cover finishes, paint() starts the uncovering half by
		// itself.
		beginTransition(FX_SAVE_OUT);
	}
	
	/**
	 * With transitions off, the state goes straight to 0, so the switch and its input happen on
	 * the next frame. In random mode, a new effect id is drawn for each half.
	 */
	private final static void beginTransition(int dir)
	{
		if ( transitionType == FX_TRANSITION_NONE )
		{
			transitionState = FX_NONE;
		}
		else
		{
			transitionState      = dir;                                  // set transition direction (FX_LOAD_IN or FX_SAVE_OUT)
			transitionProgress   = 0;
			if ( transitionRandom ) transitionType = GameUtil.random(0, 6);  // when using random transitions, randomise the next id
			transitionDuration   = transitionDurations[ transitionType ];
		}
	}
	
	/**
	 * Passes pending state 0 to the new screen.
	 */
	public final static void requestScreen(int id)
	{
		switchScreen(id, 0);
	}
	
	/**
	 * The new screen is built when the cover completes and receives pendId as its first pending
	 * state.
	 */
	public final static void switchScreen(int nextId, int pendId)
	{
		setPendingScreen(nextId, pendId);
		startTransitionOut();
	}

	private static void setPendingScreen(int nextId, int pendId)
	{
		nextScreenId = nextId;
		pendingScreenId = pendId;
	}

	/**
	 * Changes the state of the current screen on its next update, with no effect and no rebuild.
	 */
	public final static void queueScreen(int id)
	{
		pendingScreenId = id;
	}
	
	/**
	 * The state is applied once the cover finishes, because updates pause during FX_SAVE_OUT.
	 */
	public final static void queueScreenNow(int id)
	{
		pendingScreenId = id;
		startTransitionOut();
	}

	// -------------------------------------------------------------------
	//      LOADER METHODS
	// -------------------------------------------------------------------

	// Runs simultaneous with screen updates to fill in an on-screen loading bar

	public static void startLoading()
	{
		// Each call starts a new loader thread. The immediate repaint shows the bar even though
		// the caller, the main loop, is blocked inside loading work.
		GameUtil.loadTarget = 0;
		loadProgress = 0;
		loading = true;
		
		new Thread(instance).start();
		
		/* attempt to immediately paint the loading bar */
		instance.repaint();
		instance.serviceRepaints();
	}

	private static void drawLoadBar(Graphics g)
	{
		GameUtil.drawImage(g, barImage    , viewX, midY - 3, viewWidth, barImage.getHeight(), 0x00);
		// Fill width is proportional to progress. For example, 50 percent of a 240 px view gives
		// 120 px.
		GameUtil.drawImage(g, barFillImage, viewX, midY - 2, ((loadProgress * viewWidth) / 100), barFillImage.getHeight(), 0x00);
	}
	
	/**
	 * Eases progress toward the target by a quarter of the gap, at least 1 per tick. From 0 with
	 * target 40, the steps are +10, +7, +5 and so on, then +1 near the end. The loop ends when
	 * paint() clears loading at 100.
	 */
	public final void run()
	{
		long ticks = System.currentTimeMillis();

		while ( loading )
		{
			loadProgress += Math.max(1, (GameUtil.loadTarget - loadProgress) >> 2);
			
			if ( loadProgress > GameUtil.loadTarget ) loadProgress = GameUtil.loadTarget;

			repaint();
			serviceRepaints();

			try
			{
				// ticks now holds the time spent this pass. The thread sleeps the rest of
				// frameDelay, at least 1 ms.
				ticks = System.currentTimeMillis() - ticks;
				Thread.sleep( Math.max(1, GameUtil.frameDelay - ticks) );
			}
			catch ( InterruptedException ex ) {}

			ticks = System.currentTimeMillis();
		}
	}

	// -------------------------------------------------------------------
	//      PAINT METHODS
	// -------------------------------------------------------------------
	
	public final void draw(Graphics g) {
	}
	
	public final void paint(Graphics g) { // graphics update method

// Paints black bars over the area outside the view. Side bars are drawn only when the screen is
// also taller than the view.
if ( viewHeight < screenHeight ) {

	g.setClip(0, 0, screenWidth, screenHeight);
	g.setColor(0xFF000000);
	

	// Example: a screen 400 px tall with a 320 px view gives 40 px bars at the top and bottom.
	final int viewPadding = ( (screenHeight - viewHeight) >> 1 );

	g.fillRect(0, 0, screenWidth, viewPadding);
	g.fillRect(0, (viewHeight + viewPadding) , screenWidth, viewPadding);
	
	if ( viewWidth < screenWidth ) {
	
		final int viewHorizontalPadding = ( (screenWidth - viewWidth) >> 1 );

	g.fillRect(0, viewPadding, viewHorizontalPadding , viewHeight);
	g.fillRect( (viewHorizontalPadding + viewWidth), viewPadding, viewHorizontalPadding , viewHeight);
	
	}
}
	
		// Keeps screens, widgets and effects inside the view.
		setClipToView(g); // for drawing image or in Game world		

		if ( loading ) // is the game loading?
		{
			drawLoadBar(g); // draw simple load bar
			
			// Loading ends here, on the paint side, once the bar is full. While loading, no screen
			// or effect is drawn and transition progress does not advance.
			if ( loadProgress >= 100 ) loading = false; // turn off the loader

			return;

		} else { // no the game isn't loading
		
			if ( currentScreen != null ) currentScreen.paint(g); // draw the current screen if it's running

			drawWidgets(g); // draw widgets over the screen
			
		}
		
		if ( transitionState != FX_NONE ) // screen transitions phase
		{
			// Coverage grows from 0 to full while covering and shrinks from full to 0 while
			// uncovering, so one drawing routine serves both halves.
			final int elapsed   = (transitionState == FX_SAVE_OUT) ? (int) (transitionProgress) : transitionDuration - transitionProgress;
			
			switch ( transitionType )
			{
				case 0:
				 {
				 	// Each 16 px cell gets a centred square. With duration 8 and elapsed 4, the
				 	// square is 8 px, inset by 4. The <= loops add an extra row and column to
				 	// cover partly filled cells.
				 	int rectSize = 16 * elapsed / transitionDuration;
 					 
				 	for ( int py = viewHeight / 16; py >= 0; py -- )
				 	{
						for ( int px = viewWidth / 16; px >= 0; px -- )
				 		{
							GameUtil.fillRect ( g, viewX + px * 16 + (16 - rectSize) / 2, viewY + py * 16 + (16 - rectSize) / 2, rectSize, rectSize, fillColor );
				 		}
				 	}
				 }
				 break;

				case 1:
					 // Two bars grow from the top and bottom. At full coverage each is
					 // (viewHeight+1)/2, so on a 320 px view the two 160 px bars meet in the
					 // middle.
					 int cutTotal = (viewHeight + 1) * elapsed / (transitionDuration << 1);
										
					 GameUtil.fillRect ( g, viewX, viewY                   , viewWidth,               cutTotal, fillColor );
					 GameUtil.fillRect ( g, viewX, viewY + viewHeight - cutTotal, viewWidth,               cutTotal, fillColor );
				 break;
				 
				case 2:
					 int cutTotalx = (viewWidth + 1) * elapsed / (transitionDuration << 1);
					 GameUtil.fillRect ( g, viewX, viewY                   , cutTotalx,               viewHeight, fillColor );
					 GameUtil.fillRect ( g, viewX + viewWidth - cutTotalx, viewY, cutTotalx,               viewHeight, fillColor );
				 break;
				
				case 3:	// screen fade 
				 	// Alpha is 255*elapsed/duration. At 4 of 8 frames this gives 127,
				 	// half-transparent over fillColor's RGB.
				 	GameUtil.fillRect ( g, viewX, viewY, viewWidth, viewHeight, (255 * elapsed / transitionDuration << 24) | (fillColor & 0x00FFFFFF) );
				 break;
				
				case 4:  
					int ellipseWidth, ellipseHeight;
					// The ellipse grows up to 1.5 times the view, so its edge passes the corners.
					// For example, a 240 px view with full progress gives 240*3*8/16 = 360 px.
					if ( transitionState == FX_LOAD_IN )
					{
						ellipseWidth = (viewWidth * 3) * (transitionDuration - transitionProgress) / (transitionDuration << 1);
						ellipseHeight = ((viewHeight) * 3) * (transitionDuration - transitionProgress) / (transitionDuration << 1);
					} else {
						ellipseWidth = (viewWidth * 3) * (transitionProgress) / (transitionDuration << 1);
						ellipseHeight = ((viewHeight) * 3) * transitionProgress / (transitionDuration << 1);
					}
					g.setColor( fillColor );
					g.fillArc(viewX + ((viewWidth - ellipseWidth) >> 1), viewY + ((viewHeight - ellipseHeight) >> 1), ellipseWidth, ellipseHeight, 0, 360);
				break;

				case 5:  // horizontal strips
				
					// Ten strips, plus one when the height does not divide evenly. Each strip
					// starts part frames later than strip 0, and the slide scales over duration
					// minus segments frames. With duration 16 the divisor is 6, so with 32 px
					// strips, strip 2 at progress 8 gives 32*6/6, a full strip.
					int segments = 10 ;
					int sizeY    = viewHeight / segments;
					
					if ( (sizeY * segments) < viewHeight ) segments += 1;

					for ( int part = 0; part <= segments; part += 1 )
					{
						// Unlike the other effects, this uses transitionProgress directly. When
						// uncovering, it trims each strip from its top edge instead of drawing it
						// growing.
						final int slide = sizeY * (transitionProgress - part) / (transitionDuration - segments);
						 
						if ( transitionState == FX_LOAD_IN )
							GameUtil.fillRect ( g, viewX, viewY + slide + part * sizeY , viewWidth, sizeY - slide, fillColor );
						else
							GameUtil.fillRect ( g, viewX, viewY + part * sizeY         , viewWidth, slide, fillColor );
					}
				break;
				
				case 6:  // vertical strips
				
					// Same scheme as the horizontal strips, applied across the width.
					int segments2 = 10 ;
					int sizeX    = viewWidth / segments2;
					
					if ( (sizeX * segments2) < viewWidth ) segments2 += 1;

					for ( int part = 0; part <= segments2; part += 1 )
					{
						final int slide = sizeX * (transitionProgress - part) / (transitionDuration - segments2);
						 
						if ( transitionState == FX_LOAD_IN )
							GameUtil.fillRect ( g, viewX + slide + part * sizeX         , viewY, sizeX - slide, viewHeight, fillColor );
						else
							GameUtil.fillRect ( g, viewX + part * sizeX               , viewY, slide, viewHeight, fillColor );
					}
				
				break;
				
				// Any other id ends the effect immediately.
				default:  // a transition has been declared that doesn't exist, recover by turning off transition
					transitionState = FX_NONE;
			}

			// The frame at full progress is drawn once more before the state changes. A finished
			// cover then starts the uncover half, and a finished uncover ends the effect.
			if ( transitionProgress >= transitionDuration )
			{
				if ( transitionState == FX_SAVE_OUT )
					beginTransition(FX_LOAD_IN);
				else
					transitionState = FX_NONE;
			}
			else
			{
				// Clamped so a speed above 1 still stops exactly at the duration.
				transitionProgress += transitionSpeed;
				
				if ( transitionProgress > transitionDuration ) transitionProgress = transitionDuration;
			}			
		}
	}
	
	/**
	 * Stops sound and sets GameUtil.paused while the canvas is hidden.
	 */
	public final void hideNotify()
	{
        SoundPlayer.stop();

		setActive(true);
	}

	/**
	 * Resumes sound and drops input from before the hide. GameUtil.paused is left as hideNotify
	 * set it.
	 */
	public final void showNotify()
	{
		SoundPlayer.resume();
		
		clearInput();
	}
	
	
	/**
	 * oldprog and newprog are load-bar percentages. When the bar advances, loading starts if
	 * oldprog is 0, and the target steps through 5 percent, 30 percent and 30 percent of the span,
	 * then reaches newprog. From 0 to 100 that gives 5, 35, 65 and then 100, which ends loading.
	 * The menu sits centred horizontally, three quarters of the way down the view.
	 */
	public static void openMenu(int index, int oldprog, int newprog) {
	
		final boolean advancing = newprog > oldprog;
		final int inc = newprog - oldprog;
		
		if (advancing) {
			if (oldprog == 0) startLoading();
			GameUtil.loadTarget += (5 * inc) / 100;
		}
		
		menuCenterX = viewX + (viewWidth >> 1);
		menuCenterY = viewY + ((viewHeight * 3) >> 2);
		
		pendingMenuMode = 0; // show the default menu on the next update
		menuIndex = (byte) index; // the menu, in case of use in values in children menu pages

		menuRow = menuIndex; // saved row position
		menuColumn = 0; // saved column
		
		savedMenuIndex = menuIndex;
		savedMenuColumn = 0;
		
		if (advancing) GameUtil.loadTarget += (30 * inc) / 100;
	
		GameUtil.openPack("/menu.pak"); // load the UI elements
		menuSprites = null;
		menuSprites = new SpriteSet();
		// Images 0 to 15 keep their numbers as sprite indices, and 19 and 20 become 16 and 17.
		// drawMenuBar uses an item id directly as its sprite index.
		for (int i = 0; i <= 15; i ++)
		 	menuSprites.addImage( GameUtil.loadImage(i) );
		menuSprites.addImage( GameUtil.loadImage(19) );
		menuSprites.addImage( GameUtil.loadImage(20) );

		GameUtil.closePack();
		
		if (advancing) GameUtil.loadTarget += (30 * inc) / 100;
		
		// set cleared menu
		menuTable = new byte[rowOpeners.length] [];
		
		// Leaves the rows that initMenuItems does not set as null.
		initMenuItems();
		
		// Setting the target to newprog lets the bar finish even when the staged sums round down.
		if (advancing) GameUtil.loadTarget = newprog;

	}
	
	/**
	 * Called on every screen switch, so a new screen starts with no menu and no widgets.
	 */
	public static void closeMenu() {

		menuSprites = null;
		menuTable = null;		
		
		clearWidgets();
	}
	
	/**
	 * Builds the root row for menuIndex 0 or 2, and always rebuilds row 1. Row 1 shows item 7+flag
	 * 0, which is 7 to 10, then item 0, which acts as back.
	 */
	private static void initMenuItems() {
		
		switch (menuIndex) {
			case 0:
				menuTable[0] = new byte[] { 3, 6, 4, 5, 2 } ;
				break;
			case 2:
				menuTable[2] = new byte[] { 0, 1, 6, 4, 5 } ;
				break;
		}
		// With flag 0 at 0, row 1 shows item 7. Choosing it sets flag 1 and shows 8, then 9, then
		// 10, whose action sets flag 0 back to 0, so repeated presses cycle the volume.
		menuTable[1] = new byte[] { (byte) (7 + getFlag(0)), 0 };
	}
	
	/**
	 * Item ids with no case here, such as 0 and 1, do nothing.
	 */
	private static void applyMenuAction(int i) { // value
		
		switch(i) {
			
			case 6:
				
				return;
			// Each volume item rebuilds row 1 so the highlighted item shows the new level, and
			// marks group 0 to be saved on back.
			case 7: // volume level 1
				setFlag(0, 1);
				SoundPlayer.setVolume(33);
				
				menuDirty = true;
				
				initMenuItems();	
				
				return;
			case 8: // volume level 2
				setFlag(0, 2);
				SoundPlayer.setVolume(66);
				
				menuDirty = true;
				
				initMenuItems();				
				return;
			case 9: // volume level 3
				setFlag(0, 3);
				SoundPlayer.setVolume(66 + 34);		
				
				menuDirty = true;
				
				initMenuItems();
				
				return;
			case 10: // volume off
				setFlag(0, 0);
				SoundPlayer.setVolume(0);
				
				menuDirty = true;
				
				initMenuItems();		
				
				return;
			// Screen 0 has no case in update(), so it saves and exits.
			case 2: // quit yes
				requestScreen(0); // SET NULL SCREEN TO EXIT
				return;
			case 3: // quit no
				return;
			// The text page is swapped in by the next updateMenu call, through pendingMenuMode.
			case 4: // help
				startTransitionOut();
				pendingMenuMode = 1;
				return;
			case 5: // about
				startTransitionOut();
				pendingMenuMode = 2;
				return;
			case 11: // show setting 1
			case 12: // show setting 2
				// 12 - i maps item 11 to 1 and item 12 to 0.
				setFlag(1, 12 - i);
				
				menuDirty = true;
				
				initMenuItems();
				return;
		}		
		
	}
	
	private static void drawMenuBar(Graphics g, int index, int x, int y) {
		menuSprites.drawSpriteRegion(g, index, x, y, 0, 0,    0, 3);
	}
	

	/**
	 * Both widgets take the size of sprite 13. The select widget goes to the bottom left and the
	 * back widget to the bottom right. updateMenu treats a tap on a widget of kind KIND_SELECT as
	 * select and of kind KIND_BACK as back.
	 */
	private final static void addMenuWidgets(boolean selectWidget, boolean backWidget) {
		GameUtil.setFontSize(8);
		
		final int w = menuSprites.imageWidth(13);
		
		final int h = menuSprites.imageHeight(13);
		
		if ( selectWidget ) placeWidget( new TextLabel(TextLabel.KIND_SELECT, menuSprites.images[13]), w, h, viewX, viewY, viewWidth, viewHeight, Graphics.BOTTOM | Graphics.LEFT );
		if ( backWidget ) placeWidget(new TextLabel(TextLabel.KIND_BACK, menuSprites.images[14]), w, h, viewX, viewY, viewWidth, viewHeight, Graphics.BOTTOM | Graphics.RIGHT );		
		
	}
	
	/**
	 * The new widget goes last, so it is painted first and lies under earlier widgets.
	 */
	private static void addWidget(TextLabel widget) { // add a widget to the menu
		
		final int wn = widgets.length;
		
		widgets = TextLabel.resizeArray(widgets, wn, 1);
		
		widgets[wn] = widget;
		
	}
	
	public final static void placeWidget(TextLabel w, int ww, int wh, int mx, int my, int mw, int mh, int align) {
		w.setSize(ww, wh);
		w.alignTo(mx, my, mw, mh, align);
		addWidget(w);
	}
	
	/**
	 * Replaces the array rather than emptying it, so any reference held to the old array still
	 * sees the old widgets.
	 */
	private static void clearWidgets() {
		widgets = new TextLabel[0];
	}
	
	private static boolean isWidgetActive(int index) {
		final TextLabel w = widgets[index];
		
		return isWidgetHit(w);
	}
	
	/**
	 * Hidden widgets never count as tapped.
	 */
	private static boolean isWidgetHit(TextLabel w) {
		return ( w.visible && isTapped(w.posX, w.posY, w.width, w.height) );
	}
	
	/**
	 * True if any visible widget of this kind was tapped on this frame.
	 */
	public final static boolean hasWidgetOfType(int type) {
		for (int i = widgets.length - 1; i >= 0; i --) {
			final TextLabel w = widgets[i];
			
			if (w.kind == type) {
				if ( isWidgetActive(i) ) {
					return true;
				}
			}
		}
		return false;
	}
	
	private final static void drawWidgets(Graphics g) {
		for (int i = widgets.length - 1; i >= 0; i --) { 
			final TextLabel w = widgets[i];
			w.paint(g);
		}	
	}
	
	/**
	 * Returns -1 when nothing was chosen and -2 for back on the root row. Otherwise it returns the
	 * id of the item acted on, after applyMenuAction has already run for it.
	 */
	public static int updateMenu() {
		
		// A mode change rebuilds the widgets and the text box once. The text box height leaves
		// room for widgets[0], the back widget, since these pages add no select widget.
		if ( pendingMenuMode >= 0 )
		{
			menuMode = pendingMenuMode;
			pendingMenuMode = -1;
			menuLabel = null;
			
			clearWidgets();
			
			switch ( menuMode )
			{
				case 0:  // main menu
					addMenuWidgets(true, true);
				break;
				
				case 1:  // open help screen
					addMenuWidgets(false, true);
					menuLabel = new TextBox(0, viewWidth, viewHeight - 1 - widgets[0].height, 0xFFFFFFFF, 0xFF000000, 0,0);
					menuLabel.setText( GameUtil.readText( GameUtil.loadResource("/menu.pak", 34) ), false);
				break;

				case 2:  // about screen
					addMenuWidgets(false, true);
					
					menuLabel = new TextBox(2, viewWidth, viewHeight - 1 - widgets[0].height, 0xFFFFFFFF, 0xFF000000,0,0);
					menuLabel.setText(menuText, false);
					menuLabel.textAnchor = 3;
					
				break;
			}
			
		}
		
		int i = -1;
	
		switch ( menuMode )
		{
			case 0:  // running main menu
			 {
			 	int old = menuColumn;
				
				// The strip width pulses with frameCount around 80 px, and the arrow tap zones
				// move with it.
				menuItemWidth = 80 + (FixedMath.sine(GameUtil.frameCount << 10) >> 4);
				
				// Back is soft key 2, the header widget, or select on item 0.
				if ( isPressed(KEY_SOFT2) || hasWidgetOfType(TextLabel.KIND_BACK) || ( menuTable[ menuRow ] [ menuColumn ] == 0 && ( isPressed(KEY_FIRE|KEY_SOFT1|KEY_NUM5) || hasWidgetOfType(TextLabel.KIND_SELECT) ) ) ) {
					
					if ( menuDirty ) { // save game when leaving volume menu setting
						menuDirty = false;
						
						saveSlots(0);
					}
					
					// Otherwise the cursor returns to where this row's opener sits. For example,
					// in row 1 the opener is 6, found in root row 0 at column 1, so the cursor
					// goes to row 0, column 1.
					if ( menuRow == menuIndex ) {
						i = -2;
					} else  {
						// go back to the row holding the item that opened this one
						
						loop: {
							for (byte j = 0; j < menuTable.length; j ++) {
								
								if ( menuTable[j] == null ) continue;
								for (byte k = 0; k < menuTable [j].length; k ++) {
									if ( menuTable[ j ] [k] == rowOpeners[menuRow] ) {
										
										menuRow = j;
										menuColumn = k;
										break loop;
									}
								}
							}												
						}
					}
					
				} else if ( isPressed(KEY_FIRE|KEY_SOFT1|KEY_NUM5) || hasWidgetOfType(TextLabel.KIND_SELECT) ) {
				
					boolean done = false;
				
					// Enters the row that the highlighted item opens, if that row exists. Openers
					// of -1 never match, because item ids are not negative.
					for (byte j = 0; j < rowOpeners.length; j ++) {
						if ( menuTable[ menuRow ] [ menuColumn ] == rowOpeners[j] && menuTable[j] != null ) {
							
							menuRow = j;
							menuColumn = 0; // reset the hilight (leave index on row)
							done = true;
							break; // main to sub
						}
					}
					
					// An item that opens no row is an action.
					if (!done) {
						i = menuTable[menuRow] [menuColumn]; // dereference data in the matrix the cursor points at	
			
						applyMenuAction(i);
					}
					
				} else if ( isPressed(KEY_RIGHT|KEY_NUM6) || isTapped(menuCenterX + menuItemWidth - 5, menuCenterY - 5, 10, 10) ) { // cursor right
				
					menuColumn += 1;
										
				} else if ( isPressed(KEY_LEFT|KEY_NUM4) || isTapped(menuCenterX - menuItemWidth - 5, menuCenterY - 5, 10, 10) ) { // cursor left
					
					// Adding length-1 and then wrapping moves one step left. In a 5-item row,
					// column 0 becomes 4.
					menuColumn += menuTable[menuRow].length-1;
					
				} 
								
				// A byte column stays small because it is wrapped after every single step.
				if (old != menuColumn) {
					// wrap around the row
					menuColumn %= menuTable[menuRow].length;
				}				
				
			 }
			 break;
			 
			case 1:  // running help screen
			case 2:  // running about screen
			 
				// The text pages close with an effect and return to the main menu.
				menuLabel.update();
				
				if ( isPressed(KEY_SOFT2) || hasWidgetOfType( TextLabel.KIND_BACK) ) // close text screen
				{
					startTransitionOut();               // fade screen out
					pendingMenuMode = 0;                  // back to main menu
				}
			 
			 break;
		}
		
		return i;
	}
	
	/**
	 * Modes 3 and 4 are drawn the same way as the main menu.
	 */
	public static void drawMenu(Graphics g) {
		switch (menuMode) {
			case 0:
			case 3:
			case 4:
				
				// Draws the sprite whose index is the highlighted item id, at the menu centre.
				drawMenuBar(g, menuTable[menuRow] [menuColumn], menuCenterX, menuCenterY);
				
				menuSprites.drawSpriteRegion(g, 15, menuCenterX - menuItemWidth, menuCenterY - 8, menuItemWidth * 2, 16, 0, 6);
				menuSprites.drawSpriteRegion(g, 15, menuCenterX - menuItemWidth, menuCenterY - 8, menuItemWidth * 2, 16, 2, 10);				
				
			break;
			
			case 1:  // running help screen
			case 2:  // running about screen

				// Text pages cover the whole view with black before the text is drawn.
				GameUtil.fillRect(g, viewX, viewY, viewWidth, viewHeight, 0xFF000000 );

				menuLabel.paint(g, viewX, viewY);
				
			break;
			
		}
		
	}
	
  
}
