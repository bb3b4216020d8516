/*
 * Serves as the application entry point. It publishes itself as a static instance, loads the
 * string table and creates the game screen, then passes pause and destroy events on to that screen
 * as flags. Strings are read once into a static array, fetched by index, and formatString fills
 * their %U placeholders in order.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.midlet.MIDlet;

public class AppMidlet extends MIDlet {
	public static AppMidlet instance;
	private GameScreen gameThread;
	public static String strings[];

	public AppMidlet() {
		// Set before loadStrings, which reaches resources through AppMidlet.instance.
		instance = this;
		loadStrings("/lang.dat");

		gameThread = new GameScreen(this);
	}

	public final void startApp() {
	}

	public final void pauseApp() {
		if (gameThread != null) {
			gameThread.paused = true;
		}
	}

	public final void destroyApp(boolean unconditional) {
		gameThread.running = false;
	}

	/**
	 * Expects an int count followed by that many UTF strings. Any failure is swallowed, leaving
	 * strings null or with trailing null entries.
	 */
	public static final void loadStrings(String name) {
		DataInputStream dis = null;
		try {
			int count = 0;

			InputStream in = AppMidlet.instance.getClass().getResourceAsStream(name);
			dis = new DataInputStream(in);

			count = dis.readInt();
			strings = new String[count];

			for (int i = 0; i < strings.length; i++) {
				strings[i] = dis.readUTF();
			}
		} catch (Exception e) {
		}
		// The stream is closed on success and on failure; a missing resource leaves nothing open.
		try {
			dis.close();
		} catch (Exception e) {
		}
	}

	public static final String getString(int id) {
		return strings[id];
	}

	/**
	 * Each parameter replaces the next remaining %U, so "Level %U of %U" with {"2","5"} gives
	 * "Level 2 of 5". Extra parameters with no %U left change nothing, and both branches do the
	 * same replacement.
	 */
	public static final String formatString(int formatID, String[] params) {
		String string = new String(getString(formatID));
		if (params.length == 1) {
			string = replaceFirst(string, "%U", params[0]);
		} else {
			for (int j = 0; j < params.length; j++) {
				string = replaceFirst(string, "%U", params[j]);
			}
		}
		return string;
	}

	/**
	 * Uses a literal match, not a regex, and returns the input unchanged when find is absent.
	 */
	public static final String replaceFirst(String string, String find, String replace) {
		String result = null;
		int index = 0;

		if ((index = string.indexOf(find)) != -1) {
			result = string.substring(0, index) + replace + string.substring(index + find.length());
		} else {
			result = string;
		}

		return result;
	}

}
