/*
 * Provides a full-screen canvas base that holds the game's shared sound settings, fonts and layout
 * metrics, one static MIDI player, and the mapping from key codes to input bit masks.
 * checkMidiFiles must run first to mark which tunes exist as resources. playMidi then replaces any
 * current player with a new one that either loops or plays once. suspendMusic and resumeMusic save
 * and restore the track across interruptions. All music state is static, so every canvas instance
 * shares the same player.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class BaseCanvas extends Canvas {

	// when false, no music is started
	public static boolean musicEnabled = true;

	/**
	 * Set through setSoundOption with source 1.
	 */
	public static boolean sfxEnabled = true;

	public static final int gameActionMap[] = null;
	public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL), largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
	/**
	 * The small font's baseline plus 2 pixels of padding; lineSpacing adds 3 more on top of this.
	 */
	public static final int fontBaseline = smallFont.getBaselinePosition() + 2;

	static {
		largeFont.getBaselinePosition();
	}

	public static final int lineSpacing = fontBaseline + 3;

	static {
		String[] keyLabels = {"2", "8", "4", "6", "1", "3", "5"};
	}

	public BaseCanvas() {
		// Full-screen mode lets the game draw over the whole display.
		setFullScreenMode(true);
	}

	/**
	 * Source 0 controls music and source 1 sound effects; any other value is ignored. Turning
	 * music off only blocks later playMidi calls and does not stop a tune that is already playing.
	 */
	public final void setSoundOption(int pSource, boolean on) {
		switch (pSource) {
			case 0:
				musicEnabled = on;
				break;
			case 1:
				sfxEnabled = on;
				break;
		}
	}

	public void paint(Graphics g) {
	}

	public static final void setGraphicsColor(Graphics pGraphics, int pColor) {
		pGraphics.setColor(pColor);
	}

	//....................start midi stuff............................

	public final static String[] midiFiles = new String[]{
		"theme0.mid",
		"shop.mid",
		"bgw1.mid",
		"bgw2.mid",
		"bgw3.mid",
		"baron.mid",
		"shoot.mid",
		"special_weapon.mid",
		"player_die.mid",
		"level_complete.mid",
		"node_activated.mid",
	};
	/**
	 * Filled by checkMidiFiles; until then every entry is false and playMidi plays nothing.
	 */
	public static boolean[] midiAvailable = new boolean[midiFiles.length];
	public static Player player;
	/**
	 * Index into midiFiles of the last requested track, or -1 after the player is released.
	 */
	public static int currentTrack = -1;
	public static boolean loopTrack = false;
	private static VolumeControl volumeControl;
	/**
	 * Track remembered by suspendMusic for resumeMusic, or -1 when nothing is pending.
	 */
	public static int savedTrack = -1;

	public final void checkMidiFiles() {
		for (int i = 0; i < midiFiles.length; i++) {

			try {
				midiAvailable[i] = false;
				// Only checks that the resource opens; the stream is closed at once and its data
				// is not read.
				InputStream in = AppMidlet.instance.getClass().getResourceAsStream("/" + midiFiles[i]);
				if (in != null) {
					midiAvailable[i] = true;
					in.close();
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Starts the track, then spins until the player reports STARTED, calling playMidi again each
	 * time a second passes without success. It returns at once when playMidi leaves player null,
	 * as happens when music is disabled, the file is missing or the player fails to start.
	 */
	public static final void playMidiBlocking(int track, boolean loop) {
		playMidi(track, loop);
		long time = System.currentTimeMillis();
		while ((player != null) && (player.getState() != Player.STARTED)) {
			if (System.currentTimeMillis() - time > 1000) {
				// try to start player 
				playMidi(track, loop);
				time = System.currentTimeMillis();
			}

		}
	}

	public static final void playMidi(int track, boolean loop) {

		// Any failure is swallowed; a player that was created but failed to start is closed and
		// dropped, so player is left null.
		try {
			// Recorded before the musicEnabled check, so the requested track is known even while
			// music is off.
			currentTrack = track;
			if (!musicEnabled) return;

			// Only one player exists, so the old one is fully released before the next is created.
			if (player != null) {
				player.stop();
				player.deallocate();
				player.close();
				player = null;
			}
			// Returns with player null, so isMusicPlaying reports false.
			if (midiAvailable[track] == false) return;
			AppMidlet app = AppMidlet.instance;
			InputStream in = app.getClass().getResourceAsStream("/" + midiFiles[track]);
			player = Manager.createPlayer(in, "audio/midi");
			player.prefetch();
			volumeControl = (VolumeControl) ((Controllable) player).getControl("VolumeControl");
			// VolumeControl levels run from 0 to 100, so 10 is a low volume.
			volumeControl.setLevel(10);
			// A loop count of -1 repeats the tune until it is stopped.
			if (loop) player.setLoopCount(-1);
			loopTrack = loop;
			player.start();
		} catch (Exception e) {
			if (player != null) player.close();
			player = null;
		}
	}

	/**
	 * Skips stop and deallocate on a player that is already closed, where MMAPI would throw, then
	 * clears the shared references and the track.
	 */
	public static final void stopAndClose() {
		try {
			if (player != null) {
				if (player.getState() != Player.CLOSED) {
					player.stop();
					player.deallocate();
				}
				player.close();
				player = null;
				volumeControl = null;
				currentTrack = -1;
			}
		} catch (Exception ex) {

		}
	}

	public static final void suspendMusic() {
		if (player != null) {
			// Saved before releasePlayer runs, because releasePlayer resets currentTrack to -1.
			savedTrack = currentTrack;
			releasePlayer();
		}
	}

	/**
	 * Returns true when nothing was suspended or when the saved track restarted. savedTrack is
	 * cleared only on success, so a false result lets the caller retry. The loop flag comes from
	 * the last playMidi call.
	 */
	public static final boolean resumeMusic() {
		if (savedTrack != -1) {
			playMidiBlocking(savedTrack, loopTrack);
			if ((player != null) && (player.getState() == Player.STARTED)) {
				savedTrack = -1;
				return true;
			} else return false;
		} else return true;
	}

	public static final void releasePlayer() {
		try {
			if (player != null) {
				if (player.getState() != Player.CLOSED) {
					player.stop();
					player.deallocate();
				}
				player.close();
				player = null;
				volumeControl = null;
				currentTrack = -1;
			}
		} catch (Exception ex) {

		}
	}

	public static final boolean isMusicPlaying() {
		// True whenever a player object exists, even if it is stopped or never started.
		return player != null;
	}

	//...............end midi stuff.................

	// maps a key code to the game's input bit mask
	public final int keyToActionBits(int key) {
		// The explicit key codes are checked first; only keys that match none of them fall back to
		// getGameAction.
		if (key == KEY_NUM5) {
			return 64;
		}
		if (key == KEY_POUND) {
			return 32768;
		}
		if (key == KEY_STAR) {
			return 16384;
		}
		if (key == KEY_NUM0) {
			return 0x2000;
		}
		if (key == -6) {
			return 128;
		}
		if (key == -7) {
			return 256;
		}
		if (key == KEY_NUM2) {
			return 2;
		}
		if (key == KEY_NUM4) {
			return 8;
		}
		if (key == KEY_NUM6) {
			return 16;
		}
		if (key == KEY_NUM8) {
			return 4;
		}
		if (key == KEY_NUM1) {
			return 512;
		}
		if (key == KEY_NUM3) {
			return 1024;
		}
		if (key == KEY_NUM7) {
			return 2048;
		}
		if (key == KEY_NUM9) {
			return 4096;
		}
		// Directions reuse the bits of the number keys: UP 2, DOWN 4, LEFT 8, RIGHT 16, and FIRE
		// 64 like KEY_NUM5. A key that matches nothing yields 0.
		switch (getGameAction(key)) {

			case UP:
				return 2;

			case LEFT:
				return 8;

			case RIGHT:
				return 16;

			case DOWN:
				return 4;

			case FIRE:
				return 64;

			case KEY_STAR:
				return 16384;
		}
		return 0;
	}
}
