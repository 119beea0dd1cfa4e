/*
 * Starts Game A single with sound on and opens the pause menu with the right soft key. Its rows
 * are checked by key presses, and hideNotify and showNotify are then called by reflection,
 * checking the sound flag and the pause flag inMenu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The pause menu in a game, and hiding the MIDlet. */
public class PauseTest {
    private static boolean paused(Phone p) throws Exception {
        return ((Boolean) p.get("inMenu")).booleanValue();
    }

    private static void call(Phone p, String method) throws Exception {
        p.canvas.getClass().getMethod(method, new Class[0]).invoke(p.canvas, new Object[0]);
    }

    @Test
    public void softKeyPausesAndItsRowsToggleResumeAndQuit() throws Exception {
        final Phone p = Phone.start();
        p.play(true, 1, 1);

        // In the pause menu, row 0 toggles sound, row 1 sets vibration in saveData byte 2, and row
        // 2 resumes.
        p.press(Phone.SOFT_RIGHT);
        assertTrue(paused(p));
        assertTrue(p.soundOn());
        p.press(Phone.FIRE);
        assertFalse(p.soundOn());
        p.press(Phone.DOWN);
        p.press(Phone.RIGHT);
        assertEquals(1, ((byte[]) p.get("saveData"))[2]);
        p.press(Phone.DOWN);
        p.press(Phone.FIRE);
        assertFalse(paused(p));

        // Hiding the MIDlet silences it and pauses the game; showing it brings the sound back.
        p.press(Phone.SOFT_RIGHT);
        p.press(Phone.FIRE);
        assertTrue(p.soundOn());
        p.press(Phone.DOWN);
        p.press(Phone.DOWN);
        p.press(Phone.FIRE);
        assertFalse(paused(p));
        // hideNotify turns sound off at once, while the pause flag is waited for rather than
        // asserted straight away.
        call(p, "hideNotify");
        assertFalse(p.soundOn());
        p.until("the pause menu", () -> paused(p));
        call(p, "showNotify");
        assertTrue(p.soundOn());

        // Up then fire in the reopened pause menu quits the game, to screen 16.
        p.press(Phone.UP);
        p.press(Phone.FIRE);
        p.await("currentScreen", 16);
    }
}
