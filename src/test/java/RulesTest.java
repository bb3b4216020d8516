/*
 * Checks core helper rules by calling static methods on the classes of the running MIDlet: filling
 * string placeholders, looking up entries in a packed resource file, splitting images into frames,
 * the line, box and circle tests used for collisions, and text wrapping. The emulator is started
 * once before every test, so each test reads the same loaded strings, fonts and resources.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the game rests on, called in the running MIDlet's own classes. */
public class RulesTest {
    /**
     * Runs once for the whole class, because the tests below need the MIDlet's strings, resource
     * pack and fonts.
     */
    @BeforeClass
    public static void startGame() throws Exception {
        Emulator.start();
    }

    @Test
    public void formatStringFillsEachPlaceholderInTurn() {
        // Placeholders are filled in order, and arguments without a placeholder are dropped: the
        // extra "ignored" in the next case and the "x" given to a string with no placeholder.
        assertEquals("Level 3", AppMidlet.formatString(69, new String[] { "3" }));
        assertEquals("Music: On", AppMidlet.formatString(17, new String[] { "On", "ignored" }));
        assertEquals("Game over", AppMidlet.formatString(47, new String[] { "x" }));
        // replaceFirst swaps only the first match, so two calls on three placeholders leave the
        // last one as it was.
        assertEquals("a-b-%U", AppMidlet.replaceFirst(AppMidlet.replaceFirst("%U-%U-%U", "%U", "a"), "%U", "b"));
    }

    @Test
    public void thePackReaderFindsEntriesInAnyOrderAndNullForUnknownNames() throws Exception {
        // The index has to be loaded before readResource is called, and the test closes it once
        // its lookups are done.
        GameScreen.loadResourceIndex("/res_2.bin");
        byte[] late = GameScreen.readResource("uiScreenWeapons.png");
        byte[] early = GameScreen.readResource("badGuyAmmo.png");
        // Each entry is checked by decoding it as an image and comparing its width, so a wrong
        // offset or length would show up as a failed decode or a wrong size.
        assertEquals(432, Image.createImage(late, 0, late.length).getWidth());
        assertEquals(320, Image.createImage(early, 0, early.length).getWidth());
        assertNull(GameScreen.readResource("missing.png"));
        GameScreen.closeResource(true);
    }

    @Test
    public void splitCutsWholeFramesAndANamedSheetIsRemappedToEightDirections() {
        PngImage sheet = new PngImage(Image.createImage(100, 40));
        // 100/32 rounds down to 3 columns and 40/20 gives 2 rows, so there are 6 frames and the
        // leftover 4-pixel strip is dropped.
        assertEquals(6, sheet.split(32, 20).length);
        // Loading this named sheet arms a remap for the next split: 64x128 at 16x32 would give 4x4
        // = 16 frames, but the remap yields 32, each still 16 wide.
        new PngImage("beast.png");
        PngImage[] frames = new PngImage(Image.createImage(64, 128)).split(16, 32);
        assertEquals(32, frames.length);
        for (PngImage frame : frames) assertEquals(16, frame.width);
        // A plain 32x16 image split at 16x16 gives 2 frames, which shows the remap was used up by
        // the previous split.
        assertEquals("the map applies to one split only", 2, new PngImage(Image.createImage(32, 16)).split(16, 16).length);
    }

    @Test
    public void segmentBoxAndCircleTestsUsedForCollisions() {
        // The two diagonals cross, while the collinear segments on one line are separated by a gap
        // and do not meet.
        assertTrue(GameScreen.segmentsIntersect(0, 0, 10, 10, 0, 10, 10, 0));
        assertFalse(GameScreen.segmentsIntersect(0, 0, 1, 0, 3, 0, 4, 0));
        assertTrue(GameScreen.rectIntersectsLine(-5, 5, 5, 5, 0, 0, 10, 10));
        assertFalse(GameScreen.rectIntersectsLine(-5, 20, 15, 20, 0, 0, 10, 10));
        // At (13,13) the nearest corner (10,10) is 3 and 3 away, and 9+9 = 18 is below 5² = 25, so
        // it hits. At (13,14) the sum is 9+16 = 25, exactly the radius squared, which counts as a
        // miss.
        assertTrue(GameScreen.circleIntersectsBox(0, 0, 10, 10, 13, 13, 5));
        assertFalse("touching is a miss", GameScreen.circleIntersectsBox(0, 0, 10, 10, 13, 14, 5));
        // Directly above the box, (5,14) is 4 from the edge, inside the radius of 5.
        assertTrue(GameScreen.circleIntersectsBox(0, 0, 10, 10, 5, 14, 5));
        // For a 3-4-5 triangle the approximation gives the exact length.
        assertEquals(5, GameScreen.approxLength(3, 4));
    }

    @Test
    public void wrapTextKeepsLinesInsideTheWidthAndBreaksAtNewlines() {
        // Each wrapped line is measured with the same small font used for wrapping, so the check
        // matches how it was laid out.
        String[] lines = GameScreen.wrapText(AppMidlet.getString(41), 216, BaseCanvas.smallFont);
        assertTrue(lines.length > 1);
        for (String line : lines) assertTrue(line, BaseCanvas.smallFont.stringWidth(line) <= 216);
        // An explicit newline forces a break even though both words would fit on one line.
        assertEquals(2, GameScreen.wrapText("one\ntwo", 216, BaseCanvas.smallFont).length);
    }
}
