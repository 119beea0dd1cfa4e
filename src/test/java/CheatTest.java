/*
 * Starts the MIDlet with and without a JAD that sets the cheat property, enters Game A single
 * play, and checks that 0 adds 100000 to the score counter and # moves play to state 80 only when
 * the property is set.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The cheat keys # and 0, which only the MIDlet property cheat turns on. */
public class CheatTest {
    @Test
    public void withTheCheatPropertyZeroAddsPointsAndPoundWinsTheStage() throws Exception {
        final Phone p = Phone.start("--propertiesjad", Phone.cheatJad());
        p.play(false, 1, 1);
        int score = p.counter(0, 10);
        p.press(Phone.ZERO);
        assertEquals(score + 100000, p.counter(0, 10));
        p.press(Phone.POUND);
        p.await("currentState", 80);
    }

    @Test
    public void withoutItNeitherKeyDoesAnything() throws Exception {
        final Phone p = Phone.start();
        p.play(false, 1, 1);
        p.press(Phone.ZERO);
        p.press(Phone.POUND);
        p.frames(5);
        // Without the property, play is still in state 48 five frames after both keys, and the
        // score stays under the 100000 that 0 would have added.
        assertEquals(48, p.getInt("currentState"));
        assertTrue(p.counter(0, 10) < 100000);
    }
}
