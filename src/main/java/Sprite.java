/*
 * Loads an image resource into an array of 16-bit ARGB 4444 pixels, cuts it into equal tiles and
 * draws them through Nokia DirectGraphics. The file-name constructor picks a frame-order table and
 * a flag table by name prefix, from static tables read once from "img.op". split then tiles the
 * image, and remap uses those tables to build the final frame list, where some frames reuse
 * earlier tiles flipped or rotated. The chosen tables sit in static fields shared by every sprite,
 * so split must run on a sprite before another named sprite is constructed; remap clears them
 * afterwards.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {
	
	private short[] pixels;
	public short width, height;
	private int transform;
	private static byte[] order, flags;
	public static byte[][] orderData, flagData;

	public Sprite(String file) {
		// An empty name gives a blank sprite, with no tables or image loaded, whose fields remap
		// fills in directly.
		if (file.equals("")) {
			return;
		}
		if (orderData == null) {
			loadData();
		}
		// A name matching no prefix leaves order and flags as they were.
		if (file.startsWith("explosion")) {
			order = orderData[3];
			flags = flagData[3];
		} else if (file.startsWith("brigand") || file.startsWith("preacher")) {
			order = orderData[5];
			flags = flagData[5];
		} else if (file.startsWith("halftrack")) {
			order = orderData[0];
			flags = flagData[0];
		} else if (file.startsWith("emplgun")) {
			order = orderData[2];
			flags = flagData[2];
		} else if (file.startsWith("energyball")) {
			order = orderData[1];
			flags = flagData[1];
		} else if (file.startsWith("world4")) {
			order = orderData[4];
			flags = flagData[4];
		} else if (file.startsWith("rat")) {
			order = orderData[6];
			flags = flagData[6];
		}
		loadImage(ChaosCanvas.readResource(file));
	}
	
	private final void loadImage(byte[] data) {
		Image image = DirectUtils.createImage(data, 0, data.length);
		width = (short) image.getWidth();
		height = (short) image.getHeight();
		DirectGraphics dg = DirectUtils.getDirectGraphics(
				image.getGraphics());
		pixels = new short[width * height];
		// The scan length equals width, so row r starts at pixels[r * width].
		dg.getPixels(pixels, 0, width, 0, 0, width, height, DirectGraphics.TYPE_USHORT_4444_ARGB);
	}

	public Sprite(Sprite parent, int x, int y, int width, int height) {
		this.width = (short) width;
		this.height = (short) height;
		// x and y arrive as tile indices and become pixel offsets; tile (2,1) of 16x16 tiles
		// starts at pixel (32,16).
		x = (short) (x * width);
		y = (short) (y * height);
		pixels = new short[width * height];
		for (int i = 0; i < height; i++) {
			System.arraycopy(parent.pixels, parent.width * (y + i) + x, pixels, width * i, width);
		}
	}

	public static final void loadData() {
		try {
			DataInputStream in = new DataInputStream(ChaosCanvas.openResourceFile("img.op"));
			// The stream holds a table count, then, for each table, a length byte followed by that
			// many (order, flag) byte pairs.
			orderData = new byte[in.readByte()][0];
			flagData = new byte[orderData.length][0];
			for (int i = 0; i < orderData.length; i++) {
				orderData[i] = new byte[in.readByte()];
				flagData[i] = new byte[orderData[i].length];
				for (int j = 0; j < orderData[i].length; j++) {
					orderData[i][j] = in.readByte();
					flagData[i][j] = in.readByte();
				}
			}
			in.close();
		} catch (Exception e) {
		}
	}

	public final Sprite[] split(int width, int height) {
		int x = 0, y = 0;
		// Integer division drops partial tiles at the right and bottom edges; tiles are numbered
		// row by row.
		Sprite[] sprites = new Sprite[(y = this.height / height) * (x = this.width / width)];
		int index = 0;
		for (int j = 0; j < y; j++) {
			for (int i = 0; i < x; i++) {
				sprites[index++] = new Sprite(this, i, j, width, height);
			}
		}
		return remap(sprites);
	}

	private final Sprite[] remap(Sprite[] old) {
		if (order == null) {
			return old;
		}
		// An entry of -1 takes the next unused tile, an entry n >= 0 repeats frame n with a
		// transform, and any other negative value leaves the slot null.
		Sprite[] remapped = new Sprite[order.length];
		int index = 0;
		int nextSplit = 0;
		for (int i = 0; i < order.length; i++) {
			if (order[i] == -1) {
				remapped[index] = old[nextSplit++];
			} else if (order[i] >= 0) {
				remapped[index] = new Sprite("");
				int earlier = 0;
				// earlier counts copied entries before frame n, so n - earlier is that frame's tile. Example:
				// order {-1, 2, -1} gives earlier = 1, and old[1] is frame 2.
				for (int j = 0; j < order[i]; j++) {
					if (order[j] != -1) {
						earlier++;
					}
				}
				// The pixel array is shared with the source tile.
				remapped[index].pixels = old[order[i] - earlier].pixels;
				remapped[index].width = old[order[i] - earlier].width;
				remapped[index].height = old[order[i] - earlier].height;
				int transform = 0;
				// Flag bit 1 maps to FLIP_HORIZONTAL, bit 2 to FLIP_VERTICAL, and bits 4, 8 and 16
				// to rotations of 90, 180 and 270, where the lowest set rotation bit wins; with no
				// flag table, every repeated frame is flipped horizontally.
				if (flags == null) {
					transform = 0x2000;
				} else {
					if ((flags[i] & 1) != 0) {
						transform = 0x2000;
					}
					if ((flags[i] & 2) != 0) {
						transform|= 0x4000;
					}
					if ((flags[i] & 4) != 0) {
						transform|= 0x5A;
					} else if ((flags[i] & 8) != 0) {
						transform|= 0xB4;
					} else if ((flags[i] & 16) != 0) {
						transform|= 0x10E;
					}
				}
				remapped[index].transform = transform;
			}
			index++;
		}
		// Clearing the tables means a later sprite whose name matches no prefix is split in plain
		// reading order.
		order = null;
		flags = null;
		return remapped;
	}

	public final void draw(Graphics g, int x, int y) {
		DirectGraphics dg = DirectUtils.getDirectGraphics(g);
		// The pixels are drawn with alpha, and transform stays 0 except on frames that remap
		// repeats.
		dg.drawPixels(pixels, true, 0, width, x, y, width, height, transform, DirectGraphics.TYPE_USHORT_4444_ARGB);
	}

}
