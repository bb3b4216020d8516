/*
 * Wraps an MIDP image, or a rectangular region of one, together with a transform, so sprite sheets
 * can be cut into frames and drawn with drawRegion. Loading a file whose name starts with a known
 * prefix sets a static frame map. The next split call consumes that map to build an animation list
 * in which some entries reuse earlier frames with a transform. Because the map is static and
 * cleared after use, a named sheet must be split before any other sheet is loaded or split.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PngImage {

	private Image image;

	public short width, height;
	private int transform = 0;
	/**
	 * Top-left corner of this frame inside the shared image; zero for a whole image.
	 */
	private int srcX, srcY;

	public PngImage(String filename) {
		// An empty name builds a blank holder for remapFrames to fill in, and it leaves frameOrder
		// untouched.
		if (filename.equals("")) {
			return;
		}
		if (filename.startsWith("hand")) {
			frameOrder = animMapHand;
		} else if (filename.startsWith("frog")) {
			frameOrder = animMapFrog;
		} else if (filename.startsWith("beetle")) {
			frameOrder = animMapBeetle;
		} else if (filename.startsWith("beast") || filename.startsWith("halftrack") || filename.startsWith("lizman")
				|| filename.startsWith("misslink") || filename.startsWith("rockman") || filename.startsWith("sewer")) {
			frameOrder = animMapBeast;
		}

		// If loading or decoding fails, the exception is swallowed, leaving image null and width
		// and height at 0.
		byte data[] = GameScreen.readResource(filename);
		try {
			image = Image.createImage(data, 0, data.length);

			width = (short) image.getWidth();
			height = (short) image.getHeight();
		}
		catch (Exception e) {
		}
	}
	/**
	 * Shared across instances: set by the filename constructor and cleared by remapFrames.
	 */
	private static byte frameOrder[], frameFlags[];


	public PngImage(byte data[]) {
		try {
			image = Image.createImage(data, 0, data.length);
			width = (short) image.getWidth();
			height = (short) image.getHeight();
		}
		catch (Exception e) {
		}
	}

	public PngImage(Image img) {
		try {

			image = img;
			width = (short) image.getWidth();
			height = (short) image.getHeight();
		}
		catch (Exception e) {
		}
	}

	/**
	 * Shares the source image instead of copying pixels; only the offset and size differ.
	 */
	public PngImage(PngImage png, int col, int row, int w, int h) {
		width = (short) w;
		height = (short) h;

		image = png.image;
		srcX = col * w;
		srcY = row * h;
	}

	public final PngImage[] split(int frameWidth, int frameHeight) {
		// Integer division drops partial cells: a 100x40 sheet cut into 32x20 frames gives 3
		// columns and 2 rows, so 6 frames in row-major order.
		int cols = width / frameWidth, rows = height / frameHeight, count = 0;
		PngImage[] frames = new PngImage[rows * cols];

		for (int i = 0; i < rows; i++) {
			for (int j = 0; j < cols; j++) {
				frames[(count++)] = new PngImage(this, j, i, frameWidth, frameHeight);
			}
		}

		return remapFrames(frames);
	}

	// -1 takes the next split frame; other values reuse an earlier frame with a transform
	private final PngImage[] remapFrames(PngImage png[]) {
		// A non-negative entry is an index into frameOrder itself. Subtracting earlier, the count of non
		// -1 entries before that index, turns it into a split-frame index. In animMapBeast, entry
		// 18 holds 16; entries 2 and 3 come before it as non -1, so earlier is 2 and png[14] is reused.
		if (frameOrder == null) {
			return png;
		}
		PngImage animationFrames[] = new PngImage[frameOrder.length];
		int nextSplit = 0;
		byte entry;
		int out = 0;
		for (int index = 0; index < frameOrder.length; index++) {
			if ((entry = frameOrder[index]) == -1) {
				animationFrames[out] = png[(nextSplit++)];
			} else if (entry >= 0) {
				animationFrames[out] = new PngImage("");
				int earlier = 0;
				for (int before = 0; before < entry; before++) {
					if (frameOrder[before] != -1) {
						earlier++;
					}
				}
				animationFrames[out].image = png[(entry - earlier)].image;
				animationFrames[out].width = png[(entry - earlier)].width;
				animationFrames[out].height = png[(entry - earlier)].height;
				animationFrames[out].srcX = png[(entry - earlier)].srcX;
				animationFrames[out].srcY = png[(entry - earlier)].srcY;
				int transform = 0;
				// frameFlags is never given a table in this class, so reused frames always get
				// transform 2, the MIDP mirror transform.
				if (frameFlags == null) {
					transform = 2;
				} else {
					byte flags;
					if(((flags = frameFlags[index]) & 1) != 0 && (flags & 2) != 0)
						transform = 3;
					else if ((flags & 1) != 0 && (flags & 4) != 0)
						transform = 7;
					else if ((flags & 1) != 0 && (flags & 0x10) != 0)
						transform = 4;
					else if ((flags & 1) != 0)
						transform = 2;
					else if ((flags & 2) != 0)
						transform = 1;
					else if ((flags & 4) != 0)
						transform = 6;
					else if ((flags & 8) != 0)
						transform = 3;
					else if ((flags & 0x10) != 0)
						transform = 5;
				}
				animationFrames[out].transform = transform;
			}
			out++;
		}

		// Cleared so the map applies to one split only; later sheets come out unmapped unless a
		// named file is loaded again.
		frameOrder = null;
		frameFlags = null;

		return animationFrames;
	}


	/**
	 * Each map has one entry per output frame, and its -1 entries each consume one split frame.
	 * This map has 16 of them, so the sheet must split into at least 16 frames or remapFrames
	 * indexes past the array.
	 */
	public static final byte animMapBeast[] = {
			-1, -1, 0, 1,
			-1, -1, -1, -1,
			-1, -1, -1, -1,
			-1, -1, -1, -1,
			-1, -1, 16, 17,
			12, 13, 14, 15,
			8, 9, 10, 11,
			4, 5, 6, 7
	};

	public static final byte animMapHand[] = {
			-1, -1, -1, -1,
			-1, -1, -1, -1,
			-1, -1, -1, -1,
			-1, -1, -1, -1,
			-1, -1, -1, -1,
			12, 13, 14, 15,
			8, 9, 10, 11,
			4, 5, 6, 7
	};


	public static final byte animMapFrog[] = {
			-1, -1, -1, -1,
			-1, -1, -1, -1,
			-1, -1, -1, -1,
			-1, -1, -1, -1,
			-1, -1, -1, -1,
			-1, -1, -1, -1,
			-1, 15, 16, 17,
			18, 19, 10, 11,
			12, 13, 14, 5,
			6, 7, 8, 9
	};

	public static final byte animMapBeetle[] = {
			-1, -1, -1, -1,
			-1, -1, -1, -1,
			-1, -1, -1, -1,
			-1, -1, -1, 9,
			10, 11, 6, 7,
			8, 3, 4, 5
	};

	// per-frame flag tables matching the maps above; not referenced anywhere
	static {
		byte[] beastFlags = {0, 0, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
		byte[] handFlags = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
		byte[] frogFlags = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1,
				1, 1, 1, 1, 1, 1, 1};
	}


	public final void draw(Graphics g, int x, int y) {
		// Draws only this frame's region, anchored at its top-left corner after the transform.
		g.drawRegion(image, srcX, srcY, width, height, transform, x, y, Graphics.TOP | Graphics.LEFT);
	}
}
