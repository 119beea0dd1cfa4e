import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/** The saved record, RecordStore PUZZLEPACK, kept in a file between two starts of the emulator. */
public class RecordTest {
    private static File home;

    @BeforeClass
    public static void emptyHome() throws Exception {
        // The emulator keeps its file record stores under user.home: use a fresh one.
        home = Files.createTempDirectory("phone").toFile();
        // Set before any start in this class, so both starts in the test use the same directory.
        System.setProperty("user.home", home.getPath());
    }

    private static File store(File dir) {
        for (File f : dir.listFiles()) {
            // The store file can lie in subfolders, so the search recurses into every folder.
            File found = f.isDirectory() ? store(f) : f.getName().equals("PUZZLEPACK.rs") ? f : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void defaultsScoreStageAndOptionsSurviveARestart() throws Exception {
        final Phone p = Phone.start("--rms", "file", "--propertiesjad", Phone.cheatJad());
        byte[] save = (byte[]) p.get("saveData");
        // A fresh record is 145 bytes, with stage 0 and a top score of 10000.
        assertEquals(145, save.length);
        assertEquals(10000, p.saved(5));
        assertEquals(0, save[3]);
        p.toMainMenu(false);
        // The record file exists by the time the main menu shows.
        assertTrue(store(home) != null);

        // Vibration off, saved by Back.
        p.pick(1, 2);
        p.await("currentState", 6);
        p.press(Phone.DOWN);
        p.press(Phone.FIRE);
        p.press(Phone.SOFT_RIGHT);
        p.await("currentState", 1);

        // A won versus stage.
        p.startGame(1, 0);
        p.winStage();

        // Quit from the pause menu, then a Game A single high score.
        p.await("currentState", 48);
        p.press(Phone.SOFT_RIGHT);
        p.press(Phone.UP);
        p.press(Phone.FIRE);
        p.await("currentState", 2);
        p.pick(2, 1);
        p.untilPlay();
        p.press(Phone.ZERO);
        p.topOut();
        int score = p.counter(0, 10);
        assertEquals(score, p.saved(5));

        // The second start, without the cheat, reads the same file.
        final Phone q = Phone.start("--rms", "file");
        byte[] again = (byte[]) q.get("saveData");
        // Vibration off, the won stage and the new score all came back from the file.
        assertEquals(1, again[2]);
        assertEquals(1, again[3]);
        assertEquals(score, q.saved(5));
    }
}
