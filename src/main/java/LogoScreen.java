/*
 * Shows the logo images from the logo pack in turn, one per screen id, each over a background
 * colour. The last two pack entries are the menu text and a palette of three bytes per logo, so
 * logoCount is the entry count minus two.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LogoScreen implements Screen {

	private int logoCount;
	private byte[] palette;
	private Image logo;
	private int bgColor;
	private int timer;

	public LogoScreen() {
		GameUtil.frameDelay = 100;
		GameUtil.openPack("/logo.pak");
		logoCount = GameUtil.pakOffsets.length - 2;
		palette = GameUtil.readResource(logoCount + 1);
	}

	public final void layout() {
		logo = GameUtil.loadImage(Game.activeScreenId);
		int idx = Game.activeScreenId * 3;
		// Logos without a palette entry keep the previous colour. For example, bytes 0x10, 0x20,
		// 0x30 give 0xff102030.
		if (palette.length > idx)
			bgColor =
				0xff000000 | (palette[idx] & 0xff) << 16 |
				(palette[idx + 1] & 0xff) << 8 |
				(palette[idx + 2] & 0xff);
		timer = 0;
	}

	public final void update() {
		// Advances after 20 updates or on a key press. After the last logo it reads the menu text,
		// closes the pack and requests screen 2.
		if (timer >= 20 || Game.isPressed(-1)) {
			if (Game.activeScreenId < logoCount - 1) {
				Game.queueScreen(Game.activeScreenId + 1);
			} else {
				Game.menuText =
					GameUtil.readText(GameUtil.readResource(logoCount));
				GameUtil.closePack();
				Game.requestScreen(2);
			}
		}
		timer++;
	}

	public final void paint(Graphics g) {
		Game.fillBackground(g, bgColor);
		GameUtil.drawImageInRect(
			g, logo, Game.viewX, Game.viewY, Game.viewWidth, Game.viewHeight, 0, 3);
	}
}
