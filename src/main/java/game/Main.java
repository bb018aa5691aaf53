/*
 * Hosts the game as a MIDlet. The constructor builds the canvas, and the first startApp loads
 * saved data and runs the canvas on a low-priority thread. pauseApp sets a flag that makes the
 * next startApp return early, and destroyApp saves data.
 */
package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet {
	public static Main instance;
	public static Display display=null;
	private boolean paused = false;
	private static MoonStationCanvas canvas=null;
	private static Thread thread=null;

	public static final long freeMemory() {
		return Runtime.getRuntime().freeMemory();
	}

	public static byte getMidpVersion() {
		// With a profile string such as MIDP-2.0, index 5 holds the major digit, giving 2.
		return (byte) (System.getProperty("microedition.profiles").charAt(5) - '0');
	}

	static void sleep(long t) {
		long start = System.currentTimeMillis();
		// busy-wait for the given number of milliseconds
		while (System.currentTimeMillis() - start < t)
			;
	}

	public Main() {
		instance = this;
		display = Display.getDisplay(this);
		canvas = new MoonStationCanvas(display);
	}

	public final void startApp() {
		if (paused) {
			paused = false;
			return;
		}
		if (canvas != null) {
			MoonStationCanvas.loadRecordStore();
			thread = new Thread(canvas);
			thread.setPriority(Thread.MIN_PRIORITY);
			thread.start();
		} else
			exit();
	}

	public final void pauseApp() {
		paused = true;
		if (canvas != null)
			MoonStationCanvas.firstFrame = true;
	}

	public final void destroyApp(boolean unconditional) {
		if (canvas != null)
			MoonStationCanvas.saveRecordStore();
	}

	public static void exit() {
		// Saving goes through destroyApp first, since notifyDestroyed does not call destroyApp
		// itself.
		instance.destroyApp(true);
		instance.notifyDestroyed();
		instance = null;
	}
}
