import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CoverScreen implements Screen {

	public Image background = GameUtil.createImage(Game.width, Game.height);
	public SpriteSet sprites;

	public CoverScreen() {
		GameUtil.loadPak("/cover.pak");
		GameUtil.drawImageRegion(
			background.getGraphics(), GameUtil.loadImage(0), 0, 0, Game.width,
			Game.height, 0, 3);
		sprites = new SpriteSet();
		for (int i = 1; i <= 2; i++) sprites.addImage(GameUtil.loadImage(i));
		GameUtil.parseLines(GameUtil.readChunk(3), '\n');
		GameUtil.clearCache();
		Game.fadeTo(
			0, Game.flashing ? GameUtil.flashColor : 0, 100);
	}

	public final void layout() {
		SoundPlayer.play(1);
	}

	public final void update() {
		switch (Game.screenIndex) {
			case 0: {
				if (Game.wasPressed(-1)) Game.setScreen(1);
				break;
			}
			case 1: {
				switch (Game.pollKey()) {
					case -2: {
						Game.setScreen(0);
						break;
					}
					case 3:
						{
							Game.setMode(0);
							Game.setLevel(1);
							SoundPlayer.release();
							Game.changeScreen(11);
							break;
						}
				}
				break;
			}
		}
	}

	public final void paint(Graphics g) {
		if (Game.screenIndex == 0 ||
			(Game.screenIndex == 1 && (1 << Game.shift & 0x19) != 0)) {
			g.drawImage(background, Game.originX, Game.originY, 20);
			sprites.drawSpriteRegion(
				g, 1, Game.originX, Game.originY, Game.width, Game.height, 0, 33);
		}
		switch (Game.screenIndex) {
			case 0:
				if (GameUtil.frameCount % 10 < 7)
					sprites.drawSpriteRegion(
						g, 0, Game.originX, Game.originY + (Game.height >> 1), Game.width,
						Game.height >> 1, 0, 3);
				break;
			case 1:
				Game.drawOverlay(g);
		}
	}
}
