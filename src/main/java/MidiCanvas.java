/*
 * Full-screen canvas that keeps the game's shared audio and input helpers as static state: a table
 * of MIDI resource names, one availability flag per track, and a single Player that is replaced
 * whenever a track starts. checkTrackResources must run first, because playTrack only plays tracks
 * whose flag it set. suspendMusic and resumeMusic work as a pair: the first stops the running
 * track and the second restarts it from pendingTrack with the last loop setting. keyToBits turns a
 * key event into one bit of an input mask.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class MidiCanvas extends Canvas {

    /**
     * Checked by playTrack. Turning it off does not stop a track already playing; it only makes
     * later playTrack calls return early.
     */
    public static boolean musicEnabled = true;
    public static boolean soundEnabled = true;
    public static final int[] scratchBuffer = null;
    public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    public static final Font largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
    public static final int smallFontLineHeight = smallFont.getBaselinePosition() + 2;
    public static final int lineSpacing = smallFontLineHeight + 3;
    /**
     * Positions in this array are the track numbers passed to playTrack, and trackAvailable holds
     * the flag for each entry at the same position.
     */
    public static final String[] trackNames = {"theme0.mid", "shop.mid", "bgw1.mid", "bgw2.mid", "bgw3.mid", "baron.mid"};
    public static boolean[] trackAvailable = new boolean[6];
    public static Player player = null;
    /**
     * -1 means no track. playTrack sets it even when music is disabled or the resource is missing,
     * and every teardown resets it to -1.
     */
    public static int currentTrack = -1;
    public static boolean loopTrack = false;
    public static int pendingTrack = -1;

    static {
        largeFont.getBaselinePosition();
        String[] direction = {"2", "8", "4", "6", "1", "3", "5"};
    }

    public MidiCanvas() {
        setFullScreenMode(true);
    }

    /**
     * Option 0 switches music and option 1 switches sound effects; any other value is ignored.
     */
    public final void setOption(int option, boolean enabled) {
        switch (option) {
            case (0):
                musicEnabled = enabled;
                return;
            case (1):
                soundEnabled = enabled;
                return;
            default:
        }
    }

    /**
     * Probes each track by opening its resource from the jar root and closing it at once. A
     * missing resource or any exception leaves that flag false, and the loop still goes on to the
     * remaining entries.
     */
    public final void checkTrackResources() {
        final int resCount = trackNames.length;
        for (int i = 0; i < resCount; ++i) {
            try {
                trackAvailable[i] = false;
                InputStream res = AppMidlet.instance.getClass().getResourceAsStream("/" + trackNames[i]);
                if (res != null) {
                    trackAvailable[i] = true;
                    res.close();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * index must be a valid track number, or the array access throws and is swallowed after
     * currentTrack has already changed. When the track is unavailable, the previous player keeps
     * running.
     */
    public static final void playTrack(int index, boolean loop) {
        try {
            currentTrack = index;
            if (!musicEnabled) {
                return;
            }
            if (trackAvailable[index]) {
                // The old player is stopped, deallocated and closed before a new one is created,
                // so its resources are freed first.
                if (player != null) {
                    player.stop();
                    player.deallocate();
                    player.close();
                    player = null;
                }
                player = Manager.createPlayer(
                        AppMidlet.instance.getClass().getResourceAsStream(
                        "/" + trackNames[index]),
                        "audio/midi");
                if (loop) {
                    // A loop count of -1 makes the player repeat without end.
                    player.setLoopCount(-1);
                }
                loopTrack = loop;
                player.start();
            }
        } catch (Exception e) {
        }
    }

    public static final void stopPlayer() {
        try {
            if (player != null) {
                player.stop();
                player.deallocate();
                player.close();
                player = null;
                currentTrack = -1;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Acts only on a player in the STARTED state. currentTrack is copied into pendingTrack before
     * releasePlayer runs, because releasing resets currentTrack to -1.
     */
    public static final void suspendMusic() {
        if (player == null || player.getState() != Player.STARTED) {
            return;
        }
        pendingTrack = currentTrack;
        releasePlayer();
    }

    /**
     * Returns true when nothing is pending or when the restart reached STARTED. On false,
     * pendingTrack is kept so a later call can retry. This also happens while music is disabled,
     * because playTrack then returns without creating a player.
     */
    public static final boolean resumeMusic() {
        if (pendingTrack == -1) {
            return true;
        }
        playTrack(pendingTrack, loopTrack);
        if (player == null || player.getState() != Player.STARTED) {
            return false;
        }
        pendingTrack = -1;
        return true;
    }

    public static final void releasePlayer() {
        try {
            if (player != null) {
                player.stop();
                player.deallocate();
                player.close();
                player = null;
                currentTrack = -1;
            }
        } catch (Exception e) {
        }
    }

    public static final boolean isPlaying() {
        return player != null;
    }

    // maps a key code to the game's input bit flags
    public final int keyToBits(final int keyCode) {
        // Each branch sets exactly one bit. An unmatched key or an exception returns 0.
        int i = 0;
        try {
            if (keyCode == KEY_NUM5) {
                i |= 1 << 6;
            } else if (keyCode == KEY_NUM0) {
                i |= 1 << 13;
            } else if (keyCode == 21 || keyCode == -21) {
                i |= 1 << 7;
            } else if (keyCode == 22 || keyCode == -22) {
                i |= 1 << 8;
            } else if (keyCode == KEY_NUM2) {
                i |= 1 << 1;
            } else if (keyCode == KEY_NUM8) {
                i |= 1 << 2;
            } else if (keyCode == KEY_NUM4) {
                i |= 1 << 3;
            } else if (keyCode == KEY_NUM6) {
                i |= 1 << 4;
            } else if (keyCode == KEY_NUM1) {
                i |= 1 << 9;
            } else if (keyCode == KEY_NUM3) {
                i |= 1 << 10;
            } else if (keyCode == KEY_NUM7) {
                i |= 1 << 11;
            } else if (keyCode == KEY_NUM9) {
                i |= 1 << 12;
            } else if (keyCode == KEY_STAR) {
                i |= 1 << 14;
            } else if (keyCode == KEY_POUND) {
                i |= 1 << 15;
            } else {
                // Keys not matched above go through the platform's game-action mapping. UP, DOWN,
                // LEFT, RIGHT and FIRE set the same bits as keypad 2, 8, 4, 6 and 5, and 42 sets
                // the same bit as the star key.
                switch (getGameAction(keyCode)) {
                    case UP:
                        i |= 1 << 1;
                        break;
                    case LEFT:
                        i |= 1 << 3;
                        break;
                    case RIGHT:
                        i |= 1 << 4;
                        break;
                    case DOWN:
                        i |= 1 << 2;
                        break;
                    case FIRE:
                        i |= 1 << 6;
                        break;
                    case 42:
                        i |= 1 << 14;
                        break;
                    default:
                }
            }
        } catch (Exception e) {
        }
        return i;
    }

    public void paint(Graphics g) {
    }

    public static final void setGraphicsColor(Graphics graphics, int color) {
        graphics.setColor(color);
    }
}
