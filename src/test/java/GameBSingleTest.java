import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Game B alone: main menu row 0, then Single; stage 3. */
public class GameBSingleTest {
    /** Gives the falling pair one colour and lays more of it where the pair will land. */
    static void group(Phone p, int player, int below) throws Exception {
        int[] c = ((int[][]) p.get("counters"))[player];
        // Game B colours run 1 to 5, and anything else becomes 1.
        int gem = c[32] >= 1 && c[32] <= 5 ? c[32] : 1;
        c[32] = gem;
        c[33] = gem;
        char[] board = ((char[][]) p.get("boardBuffers"))[player];
        // Boards are 16 cells wide and cells are 16 pixels, so x / 16 is the column; row 22 is the
        // lowest.
        int col = c[2] / 16;
        int row = 22;
        // Walks up from row 22 to the first empty cell of the column.
        while (board[col + row * 16] != 0) {
            row--;
        }
        // The laid gems stack upward from there, so the pair lands on top of them.
        for (int i = 0; i < below; i++) {
            board[col + (row - i) * 16] = (char) gem;
        }
    }

    @Test
    public void pairMovesTurnsKicksDropsChainsAndTopsOutIntoTheScoreTable() throws Exception {
        final Phone p = Phone.start("--propertiesjad", Phone.cheatJad());
        p.play(false, 0, 1);
        assertEquals(3, p.getInt("stage"));
        assertEquals(1, p.getInt("mode"));
        p.until("a falling pair", () -> p.counter(0, 0) == 32);

        int x = p.counter(0, 2);
        p.press(Phone.LEFT);
        assertEquals(x - 16, p.counter(0, 2));
        int turn = p.counter(0, 7);
        p.press(Phone.FIRE);
        // Each fire turns the pair a quarter, and counter 7 cycles 0 to 3.
        assertEquals((turn + 1) % 4, p.counter(0, 7));

        // At the right wall, turning the second gem to the right kicks the pair one column left.
        while (p.counter(0, 7) != 0) {
            p.press(Phone.FIRE);
        }
        p.down(Phone.RIGHT);
        // Holding right for twelve frames is enough to bring the pair to the right wall.
        p.frames(12);
        p.up(Phone.RIGHT);
        int wall = p.counter(0, 2);
        p.press(Phone.FIRE);
        assertEquals(1, p.counter(0, 7));
        assertEquals(wall - 16, p.counter(0, 2));

        // Four of one colour clear, count gems and score.
        p.until("a falling pair", () -> p.counter(0, 0) == 32);
        int score = p.counter(0, 10);
        // Two laid gems and the pair make four of one colour.
        group(p, 0, 2);
        p.down(Phone.DOWN);
        p.until("a clear", () -> p.counter(0, 20) >= 4);
        p.up(Phone.DOWN);
        assertTrue(p.counter(0, 10) > score);

        p.press(Phone.ZERO);
        p.topOut();
        assertEquals(12, p.getInt("bitPos"));
        // The Game B single score is stored at save offset 75.
        assertEquals(p.counter(0, 10), p.saved(75));
    }
}
