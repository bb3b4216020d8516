/*
 * Wraps an image as one drawable frame, made of a source rectangle (an offset and a size) plus a
 * Sprite transform applied when drawing. Loading a sheet by filename records its base name and
 * picks a static frame map from the filename prefix. loadFrames then either cuts the image into
 * equal cells or loads numbered per-frame files, and remapFrames expands that list into the final
 * frame order, adding mirrored copies. Because baseName and the frame map are static, loadFrames
 * must be called on a sheet right after it is loaded by name, before any other sheet is loaded
 * that way.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class SpriteSheet {

    private Image image;
    public static String baseName;
    /**
     * Frame size in pixels; for a sub-sheet this is the cell size, not the whole image.
     */
    public short width, height;
    private int transform = 0;
    /**
     * Pixel origin of this frame's rectangle inside the image, which may be shared with other
     * sheets.
     */
    private int offsetX, offsetY;
    /**
     * Set by the filename constructor and cleared by remapFrames after one use; entries in flipMap
     * pair with entries in frameMap by position.
     */
    private static byte[] frameMap, flipMap;
    // frame remapping tables: -1 takes the next loaded frame, any other value reuses the frame at that position, flipped
    public static final byte[] defaultFrameMap = new byte[]{-1, -1, +0, +1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 16, 17, 12, 13, 14, 15, 8, 9, 10, 11, 4, 5, 6, 7};
    public static final byte[] handFrameMap = new byte[]{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 12, 13, 14, 15, 8, 9, 10, 11, 4, 5, 6, 7};
    public static final byte[] frogFrameMap = new byte[]{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 15, 16, 17, 18, 19, 10, 11, 12, 13, 14, 5, 6, 7, 8, 9};
    public static final byte[] beetleFrameMap = new byte[]{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 9, 10, 11, 6, 7, 8, 3, 4, 5};

    static {
        byte[] defaultFlips = {0, 0, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
        byte[] handFlips = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
        byte[] frogFlips = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1,
                1, 1, 1, 1, 1, 1, 1};
    }

    /**
     * Load a sprite.
     */
    public SpriteSheet(String filename) {
        System.gc();
        // An empty name yields a sheet with no image; remapFrames builds such blank sheets and
        // then fills them in.
        if (filename.equals("")) {
            return;
        }
        // The name must contain a dot, since indexOf otherwise returns -1 and substring throws.
        // Example: "hand.png" gives "hand".
        baseName = filename.substring(0, filename.indexOf("."));
        // Names with any other prefix leave frameMap as it was.
        if (filename.startsWith("hand")) {
            frameMap = handFrameMap;
        } else if (filename.startsWith("frog")) {
            frameMap = frogFrameMap;
        } else if (filename.startsWith("beetle")) {
            frameMap = beetleFrameMap;
        } else if (filename.startsWith("beast") || filename.startsWith("halftrack") || filename.startsWith("lizman") || filename.startsWith("misslink") || filename.startsWith("rockman") || filename.startsWith("sewer")) {
            frameMap = defaultFrameMap;
        }
        byte[] data = GameScreen.readResource(filename);
        try {
            // If decoding fails, image stays null and width and height stay 0.
            image = Image.createImage(data, 0, data.length);
            width = (short) image.getWidth();
            height = (short) image.getHeight();
        } catch (Exception e) {
        }
    }

    /**
     * Load a sprite.
     */
    public SpriteSheet(int muslim, String filename) {
        // Leaves baseName and frameMap untouched, so loadFrames can load each numbered file this
        // way without disturbing the state of the sheet being split.
        System.gc();
        if (filename.equals("")) {
            return;
        }
        byte[] data = GameScreen.readResource(filename);
        try {
            image = Image.createImage(data, 0, data.length);
            width = (short) image.getWidth();
            height = (short) image.getHeight();
        } catch (Exception e) {
        }
    }

    /**
     * Create new sprite - no animation.
     */
    public SpriteSheet(Image image) {
        System.gc();
        try {
            this.image = image;
            width = (short) this.image.getWidth();
            height = (short) this.image.getHeight();
        } catch (Exception e) {
        }
    }

    /**
     * Create new sprite - being a part of another sheet.
     */
    public SpriteSheet(SpriteSheet image, int xpos, int ypos, int frameW, int frameH) {
        System.gc();
        width = (short) frameW;
        height = (short) frameH;
        this.image = image.image;
        // xpos and ypos are cell indexes, not pixels: cell 2 with 16-pixel frames starts at x 32.
        offsetX = xpos * frameW;
        offsetY = ypos * frameH;
    }

    /**
     * Get array of sprites, assuming the sprite sheet is a sequence of the
     * frames in equal sized blocks.
     */
    public final SpriteSheet[] loadFrames(int frameW, int frameH) {
        System.gc();
        String sheetName = baseName;
        // Known base names are stored as separate files, base.png and then base_1.png up to
        // base_(count-1).png. Any other name is cut from this sheet's own image.
        int imageCount = -1;
        if (sheetName.equals("beast")) {
            imageCount = 16;
        } else if (sheetName.equals("halftrack") || sheetName.equals("lizman") || sheetName.equals("sewer") || sheetName.equals("misslink") || sheetName.equals("rockman")) {
            imageCount = 16;
        } else if (sheetName.equals("hand")) {
            imageCount = 20;
        } else if (sheetName.equals("frogger")) {
            imageCount = 25;
        } else if (sheetName.equals("world1") || sheetName.equals("world3") || sheetName.equals("world4")) {
            imageCount = 50;
        }
        if (imageCount == -1) {
            // Integer division drops partial cells. Example: a 70 by 32 image with 16 by 16 frames
            // gives 4 columns and 2 rows, which is 8 frames in row-major order.
            int cols = width / frameW;
            int rows = height / frameH;
            SpriteSheet[] frames = new SpriteSheet[cols * rows];
            int count = 0;
            for (int row = 0; row < rows; row++) {
                for (int col = 0; col < cols; col++) {
                    frames[count++] = new SpriteSheet(this, col, row, frameW, frameH);
                }
            }
            return remapFrames(frames);
        } else {
            SpriteSheet[] frames = new SpriteSheet[imageCount];
            frames[0] = new SpriteSheet(1, sheetName + ".png");
            for (int part = 1; part < imageCount; part++) {
                frames[part] = new SpriteSheet(1, sheetName + "_" + part + ".png");
            }
            return remapFrames(frames);
        }
    }

    /**
     * Reorder the frames by the current frame map: -1 takes the next loaded
     * frame, other values reuse the frame at that position with a flip.
     * Returns the frames unchanged when no map is set.
     */
    private final SpriteSheet[] remapFrames(SpriteSheet[] frames) {
        System.gc();
        if (frameMap == null) {
            return frames;
        }
        // The result has one slot per map entry, so frames must hold at least as many entries as
        // the map has -1 values. Map values below -1 leave their slot null.
        SpriteSheet[] ret = new SpriteSheet[frameMap.length];
        int nIndex = 0;
        int srcIndex = 0;
        for (int i = 0; i < frameMap.length; i++) {
            int entry;
            if ((entry = frameMap[i]) == -1) {
                ret[nIndex] = frames[srcIndex++];
            } else if (entry >= 0) {
                ret[nIndex] = new SpriteSheet("");
                // skip the reused entries before this entry to find its loaded frame
                int removed = 0;
                // Example: with map -1, 0, -1, 2, entry 3 refers to position 2. One reused entry
                // comes before position 2, so entry 3 copies frames[1], the second loaded frame.
                for (int before = 0; before < entry; before++) {
                    if (frameMap[before] != -1) {
                        removed++;
                    }
                }
                ret[nIndex].image = frames[entry - removed].image;
                ret[nIndex].width = frames[entry - removed].width;
                ret[nIndex].height = frames[entry - removed].height;
                ret[nIndex].offsetX = frames[entry - removed].offsetX;
                ret[nIndex].offsetY = frames[entry - removed].offsetY;
                int trn = Sprite.TRANS_NONE;
                // With no flip table, every reused frame is drawn mirrored.
                if (flipMap == null) {
                    trn = Sprite.TRANS_MIRROR;
                } else {
                    int fl = flipMap[i];
                    // Bit 0 combined with bit 1, 2 or 4 is tested before bit 0 alone, so the
                    // combined cases take precedence.
                    if ((fl & 1 << 0) != 0 && (fl & 1 << 1) != 0) {
                        trn = Sprite.TRANS_ROT180;
                    } else if ((fl & 1 << 0) != 0 && (fl & 1 << 2) != 0) {
                        trn = Sprite.TRANS_MIRROR_ROT90;
                    } else if ((fl & 1 << 0) != 0 && (fl & 1 << 4) != 0) {
                        trn = Sprite.TRANS_MIRROR_ROT270;
                    } else if ((fl & 1 << 0) != 0) {
                        trn = Sprite.TRANS_MIRROR;
                    } else if ((fl & 1 << 1) != 0) {
                        trn = Sprite.TRANS_MIRROR_ROT180;
                    } else if ((fl & 1 << 2) != 0) {
                        trn = Sprite.TRANS_ROT270;
                    } else if ((fl & 1 << 3) != 0) {
                        trn = Sprite.TRANS_ROT180;
                    } else if ((fl & 1 << 4) != 0) {
                        trn = Sprite.TRANS_ROT90;
                    }
                }
                ret[nIndex].transform = trn;
            }
            nIndex++;
        }
        // Clearing the static maps stops the next sheet loaded by name from inheriting this
        // remapping.
        frameMap = null;
        flipMap = null;
        return ret;
    }

    /**
     * Render current sequence onto specified position.
     */
    public final void draw(Graphics g, int left, int top) {
        // Copies only this frame's rectangle, applies its transform, and places the result's
        // top-left corner at left, top.
        g.drawRegion(image, offsetX, offsetY, width, height, transform, left, top, Graphics.LEFT | Graphics.TOP);
    }

}
