import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Game A alone: main menu row 1, then Single; stage 0. */
public class GameASingleTest {
    /** Gives the falling column three gems of one colour, so it clears itself where it lands. */
    static void sameColour(Phone p, int player) throws Exception {
        int[] c = ((int[][]) p.get("counters"))[player];
        // Keeps the current colour if it lies in 1 to 6, otherwise uses 1, so all three gems
        // match.
        int gem = c[32] >= 1 && c[32] <= 6 ? c[32] : 1;
        c[32] = gem;
        c[33] = gem;
        c[34] = gem;
    }

    @Test
    public void columnMovesCyclesDropsClearsAndTopsOutIntoTheScoreTable() throws Exception {
        final Phone p = Phone.start("--propertiesjad", Phone.cheatJad());
        p.play(false, 1, 1);
        assertEquals(0, p.getInt("stage"));
        assertEquals(0, p.getInt("mode"));
        // Counter 0 is 32 while a column is falling.
        p.until("a falling column", () -> p.counter(0, 0) == 32);

        p.press(Phone.LEFT);
        // Counter 2 is the column's x; one press left leaves it at 32.
        assertEquals(32, p.counter(0, 2));
        int a = p.counter(0, 32), b = p.counter(0, 33), c = p.counter(0, 34);
        p.press(Phone.FIRE);
        // Fire cycles the gems: a, b, c become b, c, a.
        assertEquals(b, p.counter(0, 32));
        assertEquals(c, p.counter(0, 33));
        assertEquals(a, p.counter(0, 34));

        // Holding down drops 15 pixels a tick and adds a point a tick.
        p.down(Phone.DOWN);
        p.frames(3);
        // Counter 3 is the column's y; while down is held it grows by at least 15 in one tick.
        assertTrue(dropStep(p) >= 15);
        p.until("the column lands", () -> p.counter(0, 0) != 32);
        p.up(Phone.DOWN);
        assertTrue(p.counter(0, 10) > 0);

        // Lines of three clear, count gems and raise the level.
        p.until("the level rises", () -> {
            if (p.counter(0, 0) == 32) {
                sameColour(p, 0);
                p.down(Phone.DOWN);
            }
            return p.counter(0, 14) > 0;
        });
        p.up(Phone.DOWN);
        // Counter 20 counts cleared gems, and one line takes at least three.
        assertTrue(p.counter(0, 20) >= 3);

        // The cheat lifts the score past the table; then the stack tops out.
        p.press(Phone.ZERO);
        assertTrue(p.counter(0, 10) > 100000);
        p.topOut();
        int score = p.counter(0, 10);
        // A score that makes the table ends on bitPos 12 and is stored at save offset 5.
        assertEquals(12, p.getInt("bitPos"));
        assertEquals(score, p.saved(5));
    }

    private static int dropStep(Phone p) throws Exception {
        int y = p.counter(0, 3);
        p.frames(1);
        return p.counter(0, 3) - y;
    }
}
