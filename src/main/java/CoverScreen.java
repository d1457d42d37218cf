/*
 * Runs the cover screen. The constructor opens the cover pack, scales image 0 into a full-view
 * background buffer, loads images 1 and 2 into a sprite set, closes the pack and opens menu 0.
 * State 0 shows a blinking prompt until a key queues state 1. State 1 updates and draws the menu.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CoverScreen implements Screen {

	public Image background = GameUtil.createImage(Game.viewWidth, Game.viewHeight);
	public SpriteSet sprites;

	public CoverScreen() {
		GameUtil.openPack("/cover.pak");
		GameUtil.drawImageInRect(
			background.getGraphics(), GameUtil.loadImage(0), 0, 0, Game.viewWidth,
			Game.viewHeight, 0, 3);
		sprites = new SpriteSet();
		for (int i = 1; i <= 2; i++) sprites.addImage(GameUtil.loadImage(i));
		GameUtil.split(GameUtil.readText(GameUtil.readResource(3)), '\n');
		GameUtil.closePack();
		Game.openMenu(
			0, Game.firstLoad ? GameUtil.loadTarget : 0, 100);
	}

	public final void layout() {
		SoundPlayer.play(1);
	}

	public final void update() {
		switch (Game.activeScreenId) {
			case 0: {
				// Any key press moves from the prompt to the menu state.
				if (Game.isPressed(-1)) Game.queueScreen(1);
				break;
			}
			case 1: {
				switch (Game.updateMenu()) {
					// Menu result -2 goes back to the prompt.
					case -2: {
						Game.queueScreen(0);
						break;
					}
					// Result 3 saves slot 0 and loads slot 1, then releases sound before switching
					// to screen 11.
					case 3:
						{
							Game.saveSlots(0);
							Game.loadSlots(1);
							SoundPlayer.release();
							Game.requestScreen(11);
							break;
						}
				}
				break;
			}
		}
	}

	public final void paint(Graphics g) {
		if (Game.activeScreenId == 0 ||
			(Game.activeScreenId == 1 && (1 << Game.menuMode & 0x19) != 0)) {
			g.drawImage(background, Game.viewX, Game.viewY, 20);
			sprites.drawSpriteRegion(
				g, 1, Game.viewX, Game.viewY, Game.viewWidth, Game.viewHeight, 0, 33);
		}
		switch (Game.activeScreenId) {
			case 0:
				// Shows the lower-half sprite for 7 of every 10 frames, which makes it blink.
				if (GameUtil.frameCount % 10 < 7)
					sprites.drawSpriteRegion(
						g, 0, Game.viewX, Game.viewY + (Game.viewHeight >> 1), Game.viewWidth,
						Game.viewHeight >> 1, 0, 3);
				break;
			case 1:
				Game.drawMenu(g);
		}
	}
}
