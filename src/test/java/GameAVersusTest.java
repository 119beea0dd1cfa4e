import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Game A against the computer: main menu row 1, then Versus CPU, New game; stage 2. */
public class GameAVersusTest {
    @Test
    public void computerPlaysAttacksCrossAndStagesAreWonAndLost() throws Exception {
        final Phone p = Phone.start("--propertiesjad", Phone.cheatJad());
        p.play(false, 1, 0);
        assertEquals(2, p.getInt("stage"));
        assertEquals(2, p.getInt("direction"));

        // Our clears fill the gauge; its special column raises rows of gems on the computer's board.
        final char[] theirs = ((char[][]) p.get("boardBuffers"))[1];
        p.until("an attack", () -> {
            if (p.counter(0, 0) == 32) {
                // A gem above 6 marks the special column; it is dropped as it is so that it
                // attacks.
                if (p.counter(0, 32) <= 6) {
                    GameASingleTest.sameColour(p, 0);
                }
                p.down(Phone.DOWN);
            }
            for (int i = 0; i < theirs.length; i++) {
                // Gem 11 on the computer's board is a row raised by the attack.
                if (theirs[i] == 11) {
                    return true;
                }
            }
            return false;
        });
        p.up(Phone.DOWN);

        // The computer's column moves sideways by itself and lands.
        p.until("the computer moves", () -> p.counter(1, 0) == 32 && p.counter(1, 2) != 48);
        p.until("the computer's column lands", () -> p.counter(1, 0) != 32);

        // Winning the stage raises the reached stage and saves it.
        p.winStage();
        assertEquals(1, p.getInt("versusStage"));
        // Save byte 3 holds the Game A versus stage reached.
        assertEquals(1, ((byte[]) p.get("saveData"))[3]);

        // Topping out loses: the match ends on the result menu, the saved stage kept.
        p.await("currentState", 48);
        p.topOut();
        p.until("the result menu", () -> p.getInt("bitPos") == 9);
        // Losing the match keeps the stage reached, 1, in the save.
        assertEquals(1, ((byte[]) p.get("saveData"))[3]);
    }
}
