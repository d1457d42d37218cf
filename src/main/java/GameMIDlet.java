/*
 * Starts the game: the constructor publishes the MIDlet to GameUtil, builds the Game and starts a
 * thread that runs game.update, then destroys the app when it returns.
 */
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet implements Runnable {
	public Game game;

	public GameMIDlet() {
		GameUtil.midlet = this;
		game = new Game();
		new Thread(this).start();
	}

	public void startApp() {
		SoundPlayer.resume();
	}

	public void pauseApp() {
		SoundPlayer.stop();
		GameUtil.paused = true;
	}

	public void destroyApp(boolean unconditional) {
		notifyDestroyed();
	}

	public void run() {
		game.update();
		destroyApp(true);
	}
}
