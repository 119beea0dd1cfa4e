import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Game B against the computer: main menu row 0, then Versus CPU, New game; stage 5. */
public class GameBVersusTest {
    @Test
    public void computerPlaysGarbageCrossesAndStagesAreWonAndLost() throws Exception {
        final Phone p = Phone.start("--propertiesjad", Phone.cheatJad());
        p.play(false, 0, 0);
        assertEquals(5, p.getInt("stage"));
        assertEquals(2, p.getInt("direction"));

        // The computer's pair moves by itself and lands.
        final int start = 48;
        p.until("the computer moves", () -> p.counter(1, 0) == 32 && p.counter(1, 2) != start);
        p.until("the computer's pair lands", () -> p.counter(1, 0) != 32);

        // Six of one colour send garbage to the computer.
        p.until("a falling pair", () -> p.counter(0, 0) == 32);
        GameBSingleTest.group(p, 0, 4);
        p.down(Phone.DOWN);
        p.until("garbage for the computer", () -> p.counter(1, 64) > 0);
        p.up(Phone.DOWN);

        p.winStage();
        assertEquals(1, p.getInt("decodeBits"));
        assertEquals(1, ((byte[]) p.get("saveData"))[4]);

        p.await("currentState", 48);
        p.topOut();
        p.until("the result menu", () -> p.getInt("bitPos") == 9);
        assertEquals(1, ((byte[]) p.get("saveData"))[4]);
    }
}
