/*
 * Takes the first screen to the title with the audio prompt answered yes or no, and checks the
 * audio player's enabled flag and its private lastIndex, both read by reflection. The last test
 * walks the title's exit prompt, then the main menu's wrapping rows and its scrolling ticker.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/** The audio prompt, the title and the main menu. */
public class TitleTest {
    private static Object lastSound(Phone p) throws Exception {
        Object player = p.get("audioPlayer");
        Field f = player.getClass().getDeclaredField("lastIndex");
        f.setAccessible(true);
        return f.get(player);
    }

    @Test
    public void yesEnablesSoundAndStartsTheMenuMusic() throws Exception {
        Phone p = Phone.start();
        p.toTitle(true);
        assertTrue(p.soundOn());
        // Answering yes leaves lastIndex at 9, the menu music; answering no leaves it at 0.
        assertEquals(9, lastSound(p));
    }

    @Test
    public void noLeavesSoundOff() throws Exception {
        Phone p = Phone.start();
        p.toTitle(false);
        assertFalse(p.soundOn());
        assertEquals(0, lastSound(p));
    }

    @Test
    public void titleAsksToExitAndAnyKeyOpensTheMenuWhoseRowsWrapUnderTheTicker() throws Exception {
        final Phone p = Phone.start();
        p.toTitle(false);
        // The right soft key on the title opens the exit prompt, state 12, and a second one
        // returns to the title; star then opens the main menu.
        p.press(Phone.SOFT_RIGHT);
        p.await("currentState", 12);
        p.press(Phone.SOFT_RIGHT);
        p.await("currentState", 0);
        p.press(Phone.STAR);
        p.await("currentState", 1);
        p.until("the menu sweep", () -> p.getInt("stateTimer") > 3);
        p.press(Phone.LEFT);
        // Left from row 0 wraps to the last row, 4, and two rights wrap through 0 to 1.
        assertEquals(4, p.row(1));
        p.press(Phone.RIGHT);
        p.press(Phone.RIGHT);
        assertEquals(1, p.row(1));
        // The ticker scrolls the description of state 1's row 1.
        p.frames(2);
        assertEquals(1, p.getInt("cursorRow"));
        assertEquals(1, p.getInt("cursorCol"));
        int x = p.getInt("scrollX");
        p.frames(2);
        // scrollX shrinks between frames, so the ticker moves left.
        assertTrue(p.getInt("scrollX") < x);
    }
}
