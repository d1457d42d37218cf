/*
 * Starts the game on a 360x640 screen and checks that the 240x320 view is centred between black
 * bars. The view's origin is ((360 - 240) / 2, (640 - 320) / 2) = (60, 160). Both drawing and taps
 * are shifted by that origin.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 19, on a 360x640 screen. */
public class ScreenSizeTest extends GameDriver {

	@Test
	public void job19_onALargerScreenTheViewSitsCentredBetweenBlackBars() {
		start(360, 640);
		toCover();
		assertEquals("centred: 60 px each side", 60, Game.viewX);
		assertEquals("80 px above and below", 160, Game.viewY);
		frames(1);
		int[][] bars = {{30, 320}, {330, 320}, {180, 80}, {180, 560}};
		for (int[] p : bars) assertEquals("black at " + p[0] + "," + p[1], 0, pixel(p[0], p[1]));
		assertEquals("the cover in the view", 0x2A3A2A, pixel(61, 161));
		toLevelSelect();
		frames(1);
		assertEquals("the level panel at the view's centre", 0x203050, pixel(180, 160 + 100));
		tap(60 + 20, 160 + 310); // the OK button, at the view's bottom left
		waitFor("the story", () -> at(StoryScreen.class, 0));
	}
}
