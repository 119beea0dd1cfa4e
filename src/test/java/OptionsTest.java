/*
 * Walks the options menu, state 6, through sound, vibration and the two-step reset of the saved
 * data, and then the exit prompt. The audio player's enabled flag and bytes of saveData are read
 * by reflection to check each step.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Options: sound, vibration and resetting the saved data; and leaving the game. */
public class OptionsTest {
    @Test
    public void soundAndVibrationToggleAndBackSavesThem() throws Exception {
        final Phone p = Phone.start();
        p.toMainMenu(false);
        p.pick(1, 2);
        p.await("currentState", 6);
        // Fire on the sound row switches sound on, and left switches it back off.
        p.press(Phone.FIRE);
        assertTrue(p.soundOn());
        p.press(Phone.LEFT);
        assertTrue(!p.soundOn());
        p.press(Phone.DOWN);
        p.press(Phone.RIGHT);
        byte[] save = (byte[]) p.get("saveData");
        // Right on the vibration row sets byte 2 to 1 at once.
        assertEquals(1, save[2]);
        p.press(Phone.SOFT_RIGHT);
        p.await("currentState", 1);
    }

    @Test
    public void resetAsksTwiceFromNoThenWritesTheDefaults() throws Exception {
        final Phone p = Phone.start();
        p.toMainMenu(false);
        byte[] save = (byte[]) p.get("saveData");
        // Byte 3 (the Game A versus stage) and byte 2 get nonzero values, so the reset has
        // something to clear.
        save[3] = 5;
        save[2] = 1;
        p.pick(1, 2);
        p.await("currentState", 6);
        p.press(Phone.DOWN);
        p.press(Phone.DOWN);
        p.press(Phone.FIRE);
        p.await("currentState", 7);
        // The cursor starts on No: fire now goes back.
        assertEquals(1, p.row(7));
        p.press(Phone.FIRE);
        p.await("currentState", 6);
        p.press(Phone.FIRE);
        p.await("currentState", 7);
        p.press(Phone.UP);
        p.press(Phone.FIRE);
        p.await("currentState", 13);
        // The second prompt, state 13, also opens on No, so up is needed again before fire.
        assertEquals(1, p.row(13));
        p.press(Phone.UP);
        p.press(Phone.FIRE);
        p.await("currentState", 14);
        assertEquals(0, save[3]);
        assertEquals(0, save[2]);
        // The four-byte score at offset 5 returns to its default of 10000.
        assertEquals(10000, p.saved(5));
    }

    @Test
    public void exitAsksFromNoThenYesSavesAndEndsTheMidlet() throws Exception {
        final Phone p = Phone.start();
        p.toMainMenu(false);
        p.pick(1, 4);
        p.await("currentState", 11);
        // The exit prompt opens on row 1, where fire returns to the main menu; up then fire ends
        // the MIDlet.
        assertEquals(1, p.getInt("rowIndex"));
        p.press(Phone.FIRE);
        p.await("currentState", 1);
        p.pick(1, 4);
        p.await("currentState", 11);
        p.press(Phone.UP);
        p.down(Phone.FIRE);
        p.until("the MIDlet ends", () -> org.microemu.MIDletBridge.getCurrentMIDlet() != p.midlet);
        p.up(Phone.FIRE);
    }
}
