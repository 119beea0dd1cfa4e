/*
 * Checks the five language string tables. Each binary file is read the way the game reads it, and
 * every character must be one the bitmap font can draw. With a running MIDlet, the tests then
 * check that the font treats '|' as a line break when measuring and wrapping, that the language
 * menu wraps and loads the chosen table, and that the right soft key on the first screen ends the
 * MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Test;

public class LanguageTest {
    private static final String[] FILES = {"en", "fr", "it", "de", "es"};

    /** Reads a string table the way PuzzleCanvas.loadStrings does: 119 length-prefixed entries. */
    private static String[] read(String lang) throws Exception {
        String path = "src/main/resources/Text_" + lang + ".bin";
        byte[] data = new byte[(int) new java.io.File(path).length()];
        DataInputStream in = new DataInputStream(new FileInputStream(path));
        in.readFully(data);
        in.close();
        String[] strings = new String[119];
        int offset = 0;
        for (int i = 0; i < 119; i++) {
            // Each entry starts with a two-byte big-endian length: bytes 0 and 5 give 5, so the
            // text spans offset+2 to offset+6 and the next length is read at offset+7.
            int length = (data[offset] & 255) << 8 | data[offset + 1] & 255;
            // The bytes are decoded with the platform's default charset.
            strings[i] = new String(data, offset + 2, length);
            offset += 2 + length;
        }
        // If the file holds more bytes than the 119 entries cover, offset stops short of its
        // length and this assertion fails. If it holds fewer, the reads above run off the array
        // and throw.
        assertEquals(lang + ": bytes after entry 118", data.length, offset);
        return strings;
    }

    @Test
    public void everyEntryOfEveryLanguageIsDrawableByTheBitmapFont() throws Exception {
        Field f = BitmapFont.class.getDeclaredField("charsetText");
        f.setAccessible(true);
        // Space and '|' are accepted besides the font's charset; '|' works as a line break, as the
        // wrap test shows.
        String charset = f.get(null) + " |";
        for (String lang : FILES) {
            String[] strings = read(lang);
            // Entry 81 must stay empty in every language, the blank shown for a soft key.
            assertEquals(lang + " soft-key blank", "", strings[81]);
            for (int i = 0; i < strings.length; i++) {
                for (char c : strings[i].toCharArray()) {
                    assertNotEquals(lang + " entry " + i + " holds '" + c + "'", -1, charset.indexOf(c));
                }
            }
        }
    }

    @Test
    public void aLineBreakInTheTextEndsTheLineItIsMeasuredAndWrappedOn() throws Exception {
        Phone p = Phone.start();
        p.await("currentState", 15);
        Object font = p.get("renderer");
        Method measure = font.getClass().getMethod("measureMaxWidth", int.class, String.class, int.class);
        Method wrap = font.getClass().getMethod("wrapText", int.class, String.class, int.class);
        Object line = measure.invoke(font, 0, "New game", 0);
        // A line break ends the measured line, so two copies of one line joined by '|' measure as
        // wide as one copy alone.
        assertEquals(line, measure.invoke(font, 0, "New game|New game", 0));
        // Wrapping to exactly that width keeps the existing break and adds none.
        assertEquals("Continue|New game", wrap.invoke(font, 0, "Continue|New game", line));
    }

    @Test
    public void upAndDownWrapAndFireLoadsTheChosenLanguage() throws Exception {
        Phone p = Phone.start();
        p.await("currentState", 15);
        // From index 0, up wraps to the last of the five languages, 4; two downs then wrap through
        // 0 to 1.
        p.press(Phone.UP);
        assertEquals(4, p.getInt("languageIndex"));
        p.press(Phone.DOWN);
        p.press(Phone.DOWN);
        assertEquals(1, p.getInt("languageIndex"));
        p.press(Phone.FIRE);
        p.await("currentState", 16);
        String[] strings = (String[]) p.get("strings");
        // Fire on index 1 loads the French table, whose entry 9 differs from the English one.
        assertEquals("Données effacées", strings[9]);
        assertNotEquals(read("en")[9], strings[9]);
    }

    @Test
    public void rightSoftKeyOnTheFirstScreenExits() throws Exception {
        final Phone p = Phone.start();
        p.await("currentState", 15);
        p.down(Phone.SOFT_RIGHT);
        // The emulator's current MIDlet changes once this one has ended, so the key is released
        // only afterwards.
        p.until("the MIDlet ends", () -> org.microemu.MIDletBridge.getCurrentMIDlet() != p.midlet);
        p.up(Phone.SOFT_RIGHT);
    }
}
