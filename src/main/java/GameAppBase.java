import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameAppBase extends MIDlet {
	
	
	public GameCanvas gameCanvas;
	public GameAppBase () {
		gameCanvas = new GameCanvas(this);
		
		gameCanvas.ready = true;
	}
	protected void destroyApp(boolean unconditional) {
		gameCanvas = null;
	}
	protected void pauseApp() {
		notifyPaused();
		gameCanvas.hideNotify();
	}
	/**
	 * After destroyApp has cleared the canvas, a new one is built here. Each call starts another
	 * game-loop thread.
	 */
	protected void startApp() {
		if (gameCanvas == null) {
			gameCanvas = new GameCanvas(this);
		}

		Display display = Display.getDisplay(this);

		// On resume the canvas is still current: setting it again would queue its hideNotify after its showNotify.
		if (display.getCurrent() == gameCanvas) {
			gameCanvas.showNotify();
		} else {
			display.setCurrent(gameCanvas);
		}
		gameCanvas.startThread();
	}

}
