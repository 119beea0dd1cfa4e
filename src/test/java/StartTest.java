/*
 * Checks that a first start shows the language menu (screen 16, state 15) on index 0, that down
 * selects 1, and that fire reaches the audio prompt.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    @Test
    public void firstRunShowsLanguageMenuThenAudioPrompt() throws Exception {
        Phone p = Phone.start();
        p.await("currentScreen", 16);
        p.await("currentState", 15);
        assertEquals(0, p.getInt("languageIndex"));
        p.press(Phone.DOWN);
        assertEquals(1, p.getInt("languageIndex"));
        p.press(Phone.UP);
        p.press(Phone.FIRE);
        p.await("currentState", 16);
    }
}
