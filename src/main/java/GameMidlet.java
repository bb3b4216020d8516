/*
 * Starts the game as a MIDlet and serves its text table. The constructor stores itself in instance
 * before loadStrings runs, because loadStrings opens the resource through instance, and it creates
 * the canvas engine last. The table holds a count followed by that many UTF strings, which
 * getString returns by index. pauseApp and destroyApp only set the engine's paused and running
 * flags.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.midlet.MIDlet;

public class GameMidlet
extends MIDlet {
    private ChaosCanvas engine;
    public static GameMidlet instance;
    public static String[] strings;

    public GameMidlet() {
        GameMidlet.instance = this;
        GameMidlet.loadStrings("/lang.dat");
        this.engine = new ChaosCanvas(this);
    }

    public final void startApp() {
    }

    public final void pauseApp() {
        if (this.engine != null) {
            this.engine.paused = true;
        }
    }

    public final void destroyApp(boolean conditionalDestroy) {
        this.engine.running = false;
    }

    public static final void loadStrings(String langFile) {
        DataInputStream dis = null;
        try {
            InputStream in = null;
            dis = new DataInputStream(in = GameMidlet.instance.getClass().getResourceAsStream(langFile));
            // A read failure is swallowed; if it comes after the count, the remaining entries stay
            // null.
            GameMidlet.strings = new String[dis.readInt()];
            int i = 0;
            while (i < GameMidlet.strings.length) {
                GameMidlet.strings[i] = dis.readUTF();
                ++i;
            }
        } catch (Exception e) {
        }
        // The stream is closed on success and on failure; a missing resource leaves nothing open.
        try {
            dis.close();
        } catch (Exception e) {
        }
    }

    public static final String getString(int index) {
        return GameMidlet.strings[index];
    }

    /**
     * Each argument replaces the next remaining %U from the left: "%U of %U" with {"3", "5"} gives
     * "3 of 5", and extra arguments change nothing.
     */
    public static final String getFormattedString(int index, String[] args) {
        String output = new String(GameMidlet.getString(index));
        if (args.length == 1) {
            output = GameMidlet.replacePlaceholder(output, "%U", args[0]);
        } else {
            int i = 0;
            while (i < args.length) {
                output = GameMidlet.replacePlaceholder(output, "%U", args[i]);
                ++i;
            }
        }
        return output;
    }

    /**
     * Only the first occurrence is replaced; without one the input is returned unchanged.
     */
    public static final String replacePlaceholder(String input, String placeholder, String value) {
        String output = null;
        int placeholderIndex = 0;
        if ((placeholderIndex = input.indexOf(placeholder)) != -1) {
            output = String.valueOf(String.valueOf(input.substring(0, placeholderIndex))) + value + input.substring(placeholderIndex + placeholder.length());
        } else {
            output = input;
        }
        return output;
    }
}
