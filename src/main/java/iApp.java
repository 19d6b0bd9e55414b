/*
 * Starts the game as a MIDlet. The constructor records the single instance, creates the
 * GameScreen, sets the shared view, map and tile dimensions to 128 and fetches the Display, and
 * startApp then makes the screen current. exit runs destroyApp to stop the music before notifying
 * the platform.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class iApp extends MIDlet
{
	public static GameScreen screen;
	
	public static Display display;
	
	public static int viewWidth;
	public static int mapWidth;
	public static int tileSize;
	public static int viewHeight;
	
	public static iApp instance;

	public iApp() {
		instance = this;
		screen = new GameScreen();
		
		mapWidth = 128;
		viewWidth = 128;
		tileSize = 128;
		viewHeight = 128;
		
		display = Display.getDisplay(this);
	}
	
	public static void showAlert(String title, String message, Image img,
			AlertType type) {
		Alert alert = new Alert(title, message, img, type);
		// The alert replaces whatever is on screen, including the game screen.
		display.setCurrent(alert);
	}
	
	public void destroyApp(boolean unconditional)
	{
		GameScreen.stopBgm();
	}
	
	public static void exit() {
		instance.destroyApp(true);
		instance.notifyDestroyed();
		instance = null;
	}
	
	public void pauseApp()
	{
	}
	
	public void startApp()
	throws MIDletStateChangeException
	{
		display.setCurrent(screen);
	}
}
