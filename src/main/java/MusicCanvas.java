/*
 * Holds the shared sound and input state: music and sound switches, a table of MIDI tracks kept in
 * the "/res_0.bin" pack, and one MIDI Player at a time. loadTracks marks which tracks can be read
 * from the pack, and playTrack plays only marked tracks, closing any earlier player first.
 * suspendMusic and resumeMusic save the playing track and start it again after an interruption.
 * keyToFlag turns key codes into single-bit input flags.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class MusicCanvas extends FullCanvas {
	public static int softKeyY = 140;
	public static boolean musicOn = true;
	public static boolean soundOn = true;
	public static final int[] menuTracks = {0, 5};
	public static final Font font = Font.getFont(0, 1, Font.SIZE_SMALL);
	public static final int textBaseline = font.getBaselinePosition() + 2;
	public static final int textLineY = textBaseline + 2;
	public static final String[] trackNames = {"theme0.mid", "shop.mid", "bgw1.mid", "bgw2.mid", "bgw3.mid", "baron.mid"};
	public static boolean[] trackLoaded = new boolean[6];
	public static Player player;
	public static int currentTrack = -1;
	public static boolean currentLoop = false;
	public static int pendingTrack = -1;

	/**
	 * Replaces the static softKeyY default: 140 when the platform property contains "7600",
	 * otherwise 125.
	 */
	public MusicCanvas() {
		String platform = System.getProperty("microedition.platform");
		if (platform != null && platform.indexOf("7600") != -1) {
			softKeyY = 140;
		} else {
			softKeyY = 125;
		}

	}

	/**
	 * Option 0 sets music and option 1 sets sound; other values are ignored, and turning music off
	 * here does not stop a player already running.
	 */
	public final void setOption(int option, boolean value) {
		switch(option) {
			case 0:
				musicOn = value;
				break;
			case 1:
				soundOn = value;
				break;
		}

	}

	public final void loadTracks() {
		GameCanvas.openPack("/res_0.bin");

		for(int i = 0; i < 6; ++i) {
			try {
				// a track counts as available only if it can be read from the pack
				new ByteArrayInputStream(GameCanvas.readResource(trackNames[i]));
				trackLoaded[i] = true;
			} catch (Exception ex) {
			}
		}

		GameCanvas.closePack(true);
	}

	public static final void playTrack(int idx, boolean shouldLoop) {
		try {
			// The requested track is recorded before the musicOn check, so it is set even when
			// music is off or the track is not loaded.
			currentTrack = idx;
			if (!musicOn) {
				return;
			}

			if (trackLoaded[idx]) {
				if (player != null) {
					player.deallocate();
					player.stop();
					player.close();
					player = null;
				}

				GameCanvas.openPack("/res_0.bin");
				// The whole track is read into a byte array, so the pack can be closed once
				// playback has started.
				InputStream is = new ByteArrayInputStream(GameCanvas.readResource(trackNames[idx]));
				player = Manager.createPlayer(is, "audio/midi");
				if (shouldLoop) {
					// A loop count of -1 makes the Player repeat the track with no end.
					player.setLoopCount(-1);
				}

				currentLoop = shouldLoop;
				player.prefetch();
				player.start();
				GameCanvas.closePack(true);
			}
		} catch (Exception ex) {
			// A player that fails to start still releases the pack.
			GameCanvas.closePack(true);
		}

	}

	public static final void clearPlayer() {
		try {
			if (player != null) {
				player.deallocate();
				player.stop();
				player = null;
				currentTrack = -1;
			}
		} catch (Exception ex) {
		}

	}

	public static final void suspendMusic() {
		if (isPlaying()) {
			pendingTrack = currentTrack;
			stopMusic();
		}
	}

	public static final boolean resumeMusic() {
		if (pendingTrack == -1) {
			return true;
		} else {
			playTrack(pendingTrack, currentLoop);
			// State 400 is Player.STARTED. The saved track is cleared only when playback has
			// really started; otherwise false is returned and a later call tries again.
			if (player != null && player.getState() == 400) {
				pendingTrack = -1;
				return true;
			} else {
				return false;
			}
		}
	}

	public static final void stopMusic() {
		try {
			if (player != null) {
				player.deallocate();
				player.stop();
				player = null;
				currentTrack = -1;
			}
		} catch (Exception ex) {
		}

	}

	public static final boolean isPlaying() {
		return player != null && player.getState() == 400;
	}

	/**
	 * Each known key maps to one bit, for example code 53 ('5') gives 64 and the soft keys -6 and
	 * -7 give 128 and 256. Other codes go through getGameAction, and anything unmatched or failing
	 * gives 0.
	 */
	public final int keyToFlag(int code) {
		try {
			if (code == 53) {
				return 64;
			}

			if (code == 48) {
				return 8192;
			}

			if (code == -6) {
				return 128;
			}

			if (code == -7) {
				return 256;
			}

			if (code == 50) {
				return 2;
			}

			if (code == 56) {
				return 4;
			}

			if (code == 52) {
				return 8;
			}

			if (code == 54) {
				return 16;
			}

			if (code == 49) {
				return 512;
			}

			if (code == 51) {
				return 1024;
			}

			if (code == 55) {
				return 2048;
			}

			if (code == 57) {
				return 4096;
			}

			if (code == 42) {
				return 16384;
			}

			if (code == 35) {
				return 32768;
			}

			switch(getGameAction(code)) {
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
					return 0;
			}
		} catch (Exception ex) {
			return 0;
		}
	}

	public void paint(Graphics g) {
	}

	public static final void setColor(Graphics g, int c) {
		g.setColor(c);
	 }
}
