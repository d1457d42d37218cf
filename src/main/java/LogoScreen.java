import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LogoScreen implements Screen {

	private int logoCount;
	private byte[] palette;
	private Image logo;
	private int bgColor;
	private int timer;

	public LogoScreen() {
		GameUtil.delayMs = 100;
		GameUtil.loadPak("/logo.pak");
		logoCount = GameUtil.pakOffsets.length - 2;
		palette = GameUtil.readPakEntry(logoCount + 1);
	}

	public final void layout() {
		logo = GameUtil.loadImage(Game.screenIndex);
		int idx = Game.screenIndex * 3;
		if (palette.length > idx)
			bgColor =
				0xff000000 | (palette[idx] & 0xff) << 16 |
				(palette[idx + 1] & 0xff) << 8 |
				(palette[idx + 2] & 0xff);
		timer = 0;
	}

	public final void update() {
		if (timer >= 20 || Game.wasPressed(-1)) {
			if (Game.screenIndex < logoCount - 1) {
				Game.setScreen(Game.screenIndex + 1);
			} else {
				Game.nextScreen =
					GameUtil.loadScreen(GameUtil.readPakEntry(logoCount));
				GameUtil.clearCache();
				Game.changeScreen(2);
			}
		}
		timer++;
	}

	public final void paint(Graphics g) {
		Game.fillBackground(g, bgColor);
		GameUtil.drawImageRegion(
			g, logo, Game.originX, Game.originY, Game.width, Game.height, 0, 3);
	}
}
