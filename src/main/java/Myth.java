/*
 * MIDlet entry point that publishes itself statically, builds the game canvas at construction, and
 * clears the display before signalling destruction.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Myth extends MIDlet {
	private Display display;
	public static Myth instance = null;
	
	public Myth() {
		// Assigned before the canvas is created, so instance is already non-null while
		// MythGameCanvas's constructor runs.
		instance = this;
		display = Display.getDisplay(this);
		new MythGameCanvas();
	}
	public void startApp() {}
	public void pauseApp() {}
	public void destroyApp(boolean unconditional) {
		display.setCurrent(null);
		notifyDestroyed();
	}
}
