/*
 * A full-screen canvas that also holds the program's sound, vibration and key-mapping routines as
 * static state. checkSoundResources records which of six music files exist as resources.
 * playSound, stopSound, pauseSound and resumePausedSound then share currentClip, currentSound,
 * pausedSound and looping to keep at most one clip playing and to restart a paused track later.
 * mapKeyCode turns device key codes into single-bit flags, and the static block builds the fonts
 * and line metrics used for text layout.
 */
import com.samsung.util.AudioClip;

import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class Display2 extends Canvas {
    /**
     * Checked only by playSound; when false, playSound records the request but plays nothing.
     */
    public static boolean soundEnabled = true;
    public static boolean secondOptionEnabled = true;
    public static final int[] unusedTable;
    public static final Font smallFont;
    public static final Font largeFont;
    public static final int textBaseline;
    public static final int lineHeight;
    public static final String[] soundFiles;
    /**
     * Filled by checkSoundResources; until it runs every entry is false, so playSound plays
     * nothing.
     */
    public static boolean[] soundAvailable;
    public static AudioClip currentClip;
    /**
     * Index into soundFiles of the last requested track, or -1 once stopped.
     */
    public static int currentSound = -1;

    public static boolean looping;
    /**
     * Track to restart on resume, or -1 when nothing is paused.
     */
    public static int pausedSound;

    public Display2() {
        this.setFullScreenMode(true);
    }

    /**
     * Option 0 sets sound and option 1 sets the second flag; other values do nothing. Turning
     * sound off does not stop a clip that is already playing.
     */
    public final void setSoundOption(int option, boolean enabled) {
        switch (option) {
            case 0:
                soundEnabled = enabled;
                return;
            case 1:
                secondOptionEnabled = enabled;
                break;
            default:
                break;
        }
    }

    public void paint(Graphics graphics) {
    }



    /**
     * Opens each file from the resource root through Main.instance's class only to test that it
     * exists, then closes it; a missing file or any exception leaves its entry false.
     */
    public final void checkSoundResources() {
        for (int index = 0; index < 6; ++index) {
            try {
                soundAvailable[index] = false;
                Object stream;
                if ((stream = ((Object) Main.instance).getClass().getResourceAsStream("/" + soundFiles[index])) != null) {
                    soundAvailable[index] = true;
                    ((InputStream) stream).close();
                }
            } catch (Exception ignored) {
            }
        }

    }

    /**
     * Records the request even when sound is off, so pause and resume remember it. Any clip
     * already playing is stopped first so that only one plays. An out-of-range index throws inside
     * the try and is ignored.
     */
    public static final void playSound(int sound, boolean loop) {
        try {
            currentSound = sound;
            if (!soundEnabled) {
                return;
            }

            if (soundAvailable[sound]) {
                if (currentClip != null) {
                    currentClip.stop();
                    currentClip = null;
                }

                currentClip = new AudioClip(1, "/" + soundFiles[sound]);
                looping = loop;
                if (currentClip != null) {
                    // A looped request passes 255 instead of 1 as the first play argument.
                    currentClip.play(loop ? 255 : 1, 5);
                }
            }
        } catch (Exception ignored) {
        }

    }

    public static final void stopSound() {
        try {
            if (currentClip != null) {
                currentClip.stop();
                currentClip = null;
                currentSound = -1;
            }
        } catch (Exception ignored) {
        }

    }

    /**
     * Saves currentSound before stopForPause clears it to -1; reversing the two steps would lose
     * the track. Does nothing when no clip is playing, so pausedSound keeps its earlier value.
     */
    public static final void pauseSound() {
        if (currentClip != null) {
            pausedSound = currentSound;
            stopForPause();
        }
    }

    /**
     * Returns true when nothing was paused or the track restarted. Returns false when no clip
     * started, for example because sound is off or the file is missing, and then pausedSound is
     * kept for a later try.
     */
    public static final boolean resumePausedSound() {
        if (pausedSound == -1) {
            return true;
        } else {
            playSound(pausedSound, looping);
            if (currentClip != null) {
                pausedSound = -1;
                return true;
            } else {
                return false;
            }
        }
    }

    public static final void stopForPause() {
        try {
            if (currentClip != null) {
                currentClip.stop();
                currentClip = null;
                currentSound = -1;
            }
        } catch (Exception ignored) {
        }

    }

    public static final boolean isSoundPlaying() {
        return currentClip != null;
    }

    /**
     * Any exception from the display lookup or the vibrate call is ignored.
     */
    public static final void vibrate2(int duration) {
        try {
            Display.getDisplay(Main.instance).vibrate(duration);
        } catch (Exception ignored) {
        }

    }

    /**
     * Returns one bit flag per key, or 0 for unknown keys. Keypad codes are character codes (53 is
     * '5', 42 is '*') and are checked before game actions, so digits take priority: key 5 gives 64
     * directly, while a FIRE key with another code reaches 64 through getGameAction.
     */
    public final int mapKeyCode(int keyCode) {
        try {
            if (keyCode == 53) {
                return 64;
            }

            if (keyCode == 48) {
                return 8192;
            }

            if (keyCode == -6) {
                return 128;
            }

            if (keyCode == -7) {
                return 256;
            }

            if (keyCode == 50) {
                return 2;
            }

            if (keyCode == 56) {
                return 4;
            }

            if (keyCode == 52) {
                return 8;
            }

            if (keyCode == 54) {
                return 16;
            }

            if (keyCode == 49) {
                return 512;
            }

            if (keyCode == 51) {
                return 1024;
            }

            if (keyCode == 55) {
                return 2048;
            }

            if (keyCode == 57) {
                return 4096;
            }

            if (keyCode == 42) {
                return 16384;
            }

            if (keyCode == 35) {
                return 32768;
            }

            // Game actions 1, 6, 2, 5 and 8 are UP, DOWN, LEFT, RIGHT and FIRE, and they map to
            // the same bits as keys 2, 8, 4, 6 and 5.
            switch (getGameAction(keyCode)) {
                case 1:
                    return 2;
                case 2:
                    return 8;
                case 5:
                    return 16;
                case 6:
                    return 4;
                case 8:
                    return 64;
                case 42:
                    return 16384;
                default:
                    break;
            }
        } catch (Exception ignored) {
        }

        return 0;
    }

    public static final void setGraphicsColor(Graphics graphics, int color) {
        graphics.setColor(color);
    }

    static {
        unusedTable = null;
        // System face in bold style, at small and large sizes.
        smallFont = Font.getFont(0, 1, 8);
        largeFont = Font.getFont(0, 1, 16);
        // textBaseline is the small font's baseline plus 2 pixels, and lineHeight adds 3 more, so
        // a baseline of 10 gives 12 and 15.
        textBaseline = smallFont.getBaselinePosition() + 2;
        largeFont.getBaselinePosition();
        lineHeight = textBaseline + 3;
        String[] keyNames = new String[]{"2", "8", "4", "6", "1", "3", "5"};
        soundFiles = new String[]{"theme0.mmf", "shop.mmf", "bgw1.mmf", "bgw2.mmf", "bgw3.mmf", "baron.mmf"};
        soundAvailable = new boolean[6];
        currentSound = -1;
        looping = false;
        pausedSound = -1;
    }
}
