import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet
{
	public static Main instance;
	public static String[] strings;

	private GameCanvas game;

	 public Main() { instance = this; loadStrings("/lang.dat"); game = new GameCanvas(this); }

	 public final void startApp() { }

	 public final void pauseApp() { if (game != null) { game.paused = true; if (MusicCanvas.softKeyY == 96) game.hideNotify(); } }

	 /**
	  * Only the flag is cleared, so the canvas stops on its own; nothing here waits for it.
	  */
	 public final void destroyApp(boolean paramBoolean) { game.running = false; }

	// Reads the string table: a count followed by that many UTF strings
	 public static final void loadStrings(String resPath) {
		DataInputStream dis = null;
		try {
			InputStream is = instance.getClass().getResourceAsStream(resPath);
			dis = new DataInputStream(is);
			// The stream starts with the string count. On a missing or short resource the
			// exception is swallowed, leaving the table null or partly filled for getString.
			strings = new String[dis.readInt()];

			for (int i = 0; i < strings.length; ++i) {
				strings[i] = dis.readUTF();
			}

			return;
		}
		catch (Exception ex) {
			return;
		}
		finally {
			// The stream is closed on success and on failure; a missing resource leaves nothing open.
			try {
				dis.close();
			}
			catch (Exception ex) {
			}
		}
	}

	 public static final String getString(int idx) { return strings[idx]; }

	 public static final String getFormattedString(int idx, String[] values) {
		// Each "%U" is replaced in turn by the next value, leftmost first, so values must be in
		// placeholder order.
		String text = new String(getString(idx));
		if (values.length == 1) {
			text = replaceFirst(text, "%U", values[0]);
		} else {
			for (int i = 0; i < values.length; ++i) {
				text = replaceFirst(text, "%U", values[i]);
			}
		}

		return text;
	}

	// Replaces the first occurrence of target in text, or returns text unchanged if target is absent
	 public static final String replaceFirst(String text, String target, String replacement) {
		String result;
		int targetIdx;
		if ((targetIdx = text.indexOf(target)) != -1) {
			int targetEnd = targetIdx + target.length();
			result = text.substring(0, targetIdx) + replacement + text.substring(targetEnd);
		} else {
			result = text;
		}

		return result;
	}
}
