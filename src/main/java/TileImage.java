/*
 * Wraps an MIDP image, or a rectangle of one, as a tile drawn with a fixed drawRegion transform. A
 * sprite sheet is loaded through the resource-name constructor, which also picks a frame map from
 * the name's prefix into the static frameMap. split then cuts the sheet into equal tiles and
 * passes them to remap, which uses that pending map to insert mirrored copies and then clears it.
 * Construction and split must therefore follow each other, with no other named load in between.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileImage {
	private Image image;
	public short width;
	public short height;
	/**
	 * Transform constant passed to Graphics.drawRegion; 0 draws the region unchanged.
	 */
	private int transform = 0;
	/**
	 * Pixel offset of this tile's rectangle inside the shared image.
	 */
	private int regionX;
	private int regionY;
	/**
	 * Map left by the last named load and consumed by the next split; shared by all instances.
	 */
	private static byte[] frameMap;
	private static byte[] frameFlags;

	public static final byte[] defaultMap = new byte[]{
			-1, -1, 0, 1, -1, -1, -1, -1,
			-1, -1, -1, -1, -1, -1, -1, -1,
			-1, -1, 16, 17, 12, 13, 14, 15,
			8, 9, 10, 11, 4, 5, 6, 7
	};
	public static final byte[] handMap = new byte[]{
			-1, -1, -1, -1, -1, -1, -1, -1,
			-1, -1, -1, -1, -1, -1, -1, -1,
			-1, -1, -1, -1, 12, 13, 14, 15,
			8, 9, 10, 11, 4, 5, 6, 7
	};
	public static final byte[] frogMap = new byte[]{
			-1, -1, -1, -1, -1, -1, -1, -1,
			-1, -1, -1, -1, -1, -1, -1, -1,
			-1, -1, -1, -1, -1, -1, -1, -1,
			-1, 15, 16, 17, 18, 19, 10, 11,
			12, 13, 14, 5, 6, 7, 8, 9
	};
	public static final byte[] beetleMap = new byte[]{
			-1, -1, -1, -1, -1, -1, -1, -1,
			-1, -1, -1, -1, -1, -1, -1, 9,
			10, 11, 6, 7, 8, 3, 4, 5
	};

	static {
		// Flag tables matching the frame maps; they are built but never used
		byte[] defaultFlags = new byte[]{
				0, 0, 1, 1, 0, 0, 0, 0,
				0, 0, 0, 0, 0, 0, 0, 0,
				0, 0, 1, 1, 1, 1, 1, 1,
				1, 1, 1, 1, 1, 1, 1, 1
		};
		byte[] handFlags = new byte[]{
				0, 0, 0, 0, 0, 0, 0, 0,
				0, 0, 0, 0, 0, 0, 0, 0,
				0, 0, 0, 0, 1, 1, 1, 1,
				1, 1, 1, 1, 1, 1, 1, 1
		};
		byte[] frogFlags = new byte[]{
				0, 0, 0, 0, 0, 0, 0, 0,
				0, 0, 0, 0, 0, 0, 0, 0,
				0, 0, 0, 0, 0, 0, 0, 0,
				0, 1, 1, 1, 1, 1, 1, 1,
				1, 1, 1, 1, 1, 1, 1, 1
		};
	}

	/**
	 * An empty name builds a blank tile with a null image and leaves frameMap untouched, which is
	 * why remap can use it for its copies.
	 */
	public TileImage(String resName){
		if (resName.equals("")){
			return;
		}
		if (resName.startsWith("hand")) {
			frameMap = handMap;
		} else if (resName.startsWith("frog")) {
			frameMap = frogMap;
		} else if (resName.startsWith("beetle")) {
			frameMap = beetleMap;
		} else if (resName.startsWith("beast") || resName.startsWith("halftrack") || resName.startsWith("lizman") || resName.startsWith("misslink") || resName.startsWith("rockman") || resName.startsWith("sewer")) {
			frameMap = defaultMap;
		}

		byte[] imageData = GameScreen.readResource(resName);
		// If decoding fails, image stays null and width and height stay 0.
		try {
			this.image = Image.createImage(imageData, 0, imageData.length);
			this.width = (short) this.image.getWidth();
			this.height = (short) this.image.getHeight();
		} catch (Exception e) {
		}

	}

	public TileImage(byte[] data) {
		try {
			this.image = Image.createImage(data, 0, data.length);
			this.width = (short) this.image.getWidth();
			this.height = (short) this.image.getHeight();
		} catch (Exception e) {
		}
	}

	public TileImage(Image image) {
		try {
			this.image = image;
			this.width = (short) this.image.getWidth();
			this.height = (short) this.image.getHeight();
		} catch (Exception e) {
		}
	}

	/**
	 * x and y are a column and row, scaled by the tile size into a pixel offset from the image
	 * origin; any offset the parent has is not added.
	 */
	public TileImage(TileImage parent, int x, int y, int w, int h) {
		this.width = (short) w;
		this.height = (short) h;
		this.image = parent.image;
		this.regionX = x * w;
		this.regionY = y * h;
	}

	public final TileImage[] split(int tileW, int tileH) {
		// Integer division drops partial tiles; a 100x40 sheet cut at 32x16 gives 3 columns, 2
		// rows and 6 tiles in row-major order.
		int cols = this.width / tileW;
		int rows = this.height / tileH;
		TileImage[] tiles = new TileImage[rows * cols];
		int idx = 0;

		for (int y = 0; y < rows; ++y) {
			for (int x = 0; x < cols; ++x) {
				tiles[idx++] = new TileImage(this, x, y, tileW, tileH);
			}
		}

		return this.remap(tiles);
	}

	// Expands the tiles by the pending frame map: -1 takes the next tile, other
	// entries reuse an earlier tile drawn with a transform. The map is consumed.
	private final TileImage[] remap(TileImage[] tiles) {
		if (frameMap == null) {
			return tiles;
		} else {
			// The tile array must hold at least as many tiles as the map has -1 entries, or
			// tiles[srcIdx++] runs past its end.
			TileImage[] result = new TileImage[frameMap.length];
			int outIdx = 0;
			int srcIdx = 0;
			int i = 0;

			while (i < frameMap.length) {
				byte entry;
				if ((entry = frameMap[i]) == -1) {
					result[outIdx] = tiles[srcIdx++];
				} else if (entry >= 0) {
					result[outIdx] = new TileImage("");
					int mapped = 0;

					// An entry is an output index, and subtracting the reused slots before it
					// gives the source index. With defaultMap, entry 16 has two reused slots
					// before it (indices 2 and 3), so it copies tiles[14], the same tile placed at
					// output 16.
					for (int j = 0; j < entry; ++j) {
						if (frameMap[j] != -1) {
							++mapped;
						}
					}

					result[outIdx].image = tiles[entry - mapped].image;
					result[outIdx].width = tiles[entry - mapped].width;
					result[outIdx].height = tiles[entry - mapped].height;
					result[outIdx].regionX = tiles[entry - mapped].regionX;
					result[outIdx].regionY = tiles[entry - mapped].regionY;
					int trans = 0;
					if (frameFlags == null) {
						// With no flag table, every copy gets 2, the horizontal mirror.
						trans = 2;
					} else {
						byte flags;
						if (((flags = frameFlags[i]) & 1) != 0 && (flags & 2) != 0) {
							trans = 3;
						} else if ((flags & 1) != 0 && (flags & 4) != 0) {
							trans = 7;
						} else if ((flags & 1) != 0 && (flags & 16) != 0) {
							trans = 4;
						} else if ((flags & 1) != 0) {
							trans = 2;
						} else if ((flags & 2) != 0) {
							trans = 1;
						} else if ((flags & 4) != 0) {
							trans = 6;
						} else if ((flags & 8) != 0) {
							trans = 3;
						} else if ((flags & 16) != 0) {
							trans = 5;
						}
					}

					result[outIdx].transform = trans;
				}

				++outIdx;
				++i;
			}

			// Cleared so that the next split of an unnamed image returns its tiles unchanged.
			frameMap = null;
			frameFlags = null;
			return result;
		}
	}

	public final void draw(Graphics g, int x, int y) {
		// Anchor 20 is TOP|LEFT, so x and y give the tile's top-left corner.
		g.drawRegion(this.image, this.regionX, this.regionY, this.width, this.height, this.transform, x, y, 20);
	}
}
