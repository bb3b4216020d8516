/*
 * Starts a new game and finds the rock pole and the door by type in the object list. Shots from
 * beside the pole break it in three hits and free its tile, and walking the leader to 440,120 ends
 * the door, whose group parts, first drawn 32 pixels to each side, die with it.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class MapObjectsTest {
    static StatTrack find(int type) {
        for (StatTrack t = StatTrack.head; t != null; t = t.next) if (t.type == type) return t;
        return null;
    }

    @Test
    public void shotsBreakTheRockPoleAndTheSwitchOpensTheDoor() throws Exception {
        GameScreen screen = Emulator.start();
        Emulator.toMainMenu();
        LevelScreen level = Emulator.newGame();
        StatTrack pole = find(62), door = find(43);
        StatTrack[] parts = door.group;
        assertEquals(3, pole.hp);
        // The tile column is pixelX / 32 and the row (pixelY + 16) / 32; a pole at 100,400 gives
        // tileIds[3][13], and bit 0x1000 set marks it blocked.
        assertTrue("the pole's tile is blocked", (level.tileIds[pole.pixelX / 32][(pole.pixelY + 16) / 32] & 0x1000) != 0);
        Emulator.waitFor("the door's parts at its ends", () -> parts[0].pixelX == door.pixelX - 32 && parts[1].pixelX == door.pixelX + 32, 2);
        Emulator.walkTo(120, 400);
        Emulator.hold('4', 40);
        for (int i = 0; i < 30 && find(62) != null; i++) Emulator.press('5');
        assertNull("three hits break the pole", find(62));
        assertEquals(3, level.leftUnit.successes);
        assertEquals(0, level.tileIds[pole.pixelX / 32][(pole.pixelY + 16) / 32] & 0x1000);
        assertFalse(door.dead);
        Emulator.walkTo(440, 120, () -> door.dead);
        assertTrue(parts[0].dead && parts[1].dead);
    }
}
