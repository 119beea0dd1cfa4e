/*
 * Drives the Game A and Game B menus, help and about through key presses. Each test goes from the
 * first screen to the main menu and picks rows with left and right. It then checks which state the
 * canvas reaches, the highlighted row kept per state in menuRows, and that the right soft key
 * leads back one level.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The game menus, high scores, help and about. */
public class MenusTest {
    @Test
    public void gameMenuRowsWrapContinueNeedsASavedStageAndBackReturns() throws Exception {
        final Phone p = Phone.start();
        p.toMainMenu(false);
        p.pick(1, 1);
        p.await("currentState", 2);
        p.press(Phone.LEFT);
        // Left from the first row wraps to row 3; right brings the cursor back to row 0 before
        // fire opens the level choice, state 3.
        assertEquals(3, p.row(2));
        p.press(Phone.RIGHT);
        p.press(Phone.FIRE);
        p.await("currentState", 3);
        // With no saved stage the level choice stays on New game.
        p.press(Phone.RIGHT);
        assertEquals(0, p.row(3));
        p.press(Phone.SOFT_RIGHT);
        p.await("currentState", 2);

        ((byte[]) p.get("saveData"))[3] = 4;
        p.press(Phone.FIRE);
        p.await("currentState", 3);
        p.press(Phone.RIGHT);
        assertEquals(1, p.row(3));
        p.press(Phone.FIRE);
        p.await("currentScreen", 32);
        // Continue starts Game A versus (stage 2) at the saved stage, 4.
        assertEquals(2, p.getInt("stage"));
        assertEquals(4, p.getInt("versusStage"));
    }

    @Test
    public void gameBMenuShowsItsHighScoresAndBackReturnsToTheMainMenu() throws Exception {
        final Phone p = Phone.start();
        p.toMainMenu(false);
        p.pick(1, 0);
        p.await("currentState", 4);
        // Row 2 of the Game B menu, state 4, opens the high-score screen, state 8.
        p.pick(4, 2);
        p.await("currentState", 8);
        p.frames(5);
        p.press(Phone.SOFT_RIGHT);
        p.await("currentState", 4);
        p.press(Phone.SOFT_RIGHT);
        p.await("currentState", 1);
    }

    @Test
    public void helpTopicsTurnTheirPagesAndBackReturnsToTheList() throws Exception {
        final Phone p = Phone.start();
        p.toMainMenu(false);
        p.pick(1, 1);
        p.await("currentState", 2);
        p.pick(2, 3);
        p.await("currentState", 9);
        p.press(Phone.DOWN);
        p.press(Phone.FIRE);
        // Down then fire in the help list sets bonusTimer to 2; closing a topic brings it back to
        // 0.
        assertEquals(2, p.getInt("bonusTimer"));
        for (int i = 0; i < 9; i++) {
            p.press(Phone.RIGHT);
        }
        // After nine presses of right, levelProgress is 7; left then steps it back by one.
        assertEquals(7, p.getInt("levelProgress"));
        p.press(Phone.LEFT);
        assertEquals(6, p.getInt("levelProgress"));
        p.press(Phone.FIRE);
        p.press(Phone.FIRE);
        // Two fires have closed the topic; up and fire then open topic 1.
        assertEquals(0, p.getInt("bonusTimer"));
        p.press(Phone.UP);
        p.press(Phone.FIRE);
        assertEquals(1, p.getInt("bonusTimer"));
        p.press(Phone.FIRE);
        p.press(Phone.SOFT_RIGHT);
        // The right soft key also closes a topic, and a second one leaves help for the Game A
        // menu.
        assertEquals(0, p.getInt("bonusTimer"));
        p.press(Phone.SOFT_RIGHT);
        p.await("currentState", 2);
    }

    @Test
    public void aboutShowsAndBackReturnsToTheMainMenu() throws Exception {
        final Phone p = Phone.start();
        p.toMainMenu(false);
        p.pick(1, 3);
        p.await("currentState", 17);
        p.frames(5);
        p.press(Phone.SOFT_RIGHT);
        p.await("currentState", 1);
    }
}
