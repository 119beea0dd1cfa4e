import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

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
        // Four laid gems and the pair make six, enough to send garbage; counter 64 of the computer
        // counts it.
        GameBSingleTest.group(p, 0, 4);
        p.down(Phone.DOWN);
        p.until("garbage for the computer", () -> p.counter(1, 64) > 0);
        p.up(Phone.DOWN);

        p.winStage();
        assertEquals(1, p.getInt("versusStage"));
        // Save byte 4 holds the Game B versus stage reached.
        assertEquals(1, ((byte[]) p.get("saveData"))[4]);

        p.await("currentState", 48);
        p.topOut();
        p.until("the result menu", () -> p.getInt("bitPos") == 9);
        assertEquals(1, ((byte[]) p.get("saveData"))[4]);

        // Frame after frame, the menu dims the screen with black stripes, not the last colour set.
        Image shot = Image.createImage(240, 320);
        Graphics g = shot.getGraphics();
        Method paint = p.canvas.getClass().getMethod("paint", Graphics.class);
        for (int i = 0; i < 5; i++) {
            // Paints each frame into the same image, so stripes left in the wrong colour would
            // show.
            paint.invoke(p.canvas, g);
            p.frames(1);
        }
        int[] pixel = new int[1];
        shot.getRGB(pixel, 0, 1, 120, 20, 1, 1);
        // The pixel at (120, 20) must be black; only its RGB bits are compared, alpha is ignored.
        assertEquals(0, pixel[0] & 0xffffff);
    }

    @Test
    public void computerPrefersABiggerClearToASmallerOneLower() throws Exception {
        Phone p = Phone.start();
        p.await("currentState", 15);
        // Stage 0 is set so the search sees the six columns the board below is built for.
        p.canvas.getClass().getField("stage").setInt(p.canvas, 0);
        // Stage 0 has six columns above row 10. Column 1 holds four gems of colour 1 and column 3
        // two, walled off by towers of colour 2; a pair of colour 1 clears six on column 1 and
        // four, two rows lower, on column 3.
        char[] board = new char[384];
        int[] state = new int[128];
        int[] height = {0, 4, 10, 2, 10, 0, 0};
        for (int col = 1; col <= 6; col++) {
            for (int row = 22; row > 22 - height[col]; row--) {
                board[col + row * 16] = (char) (col % 2 == 1 ? 1 : 2);
            }
            // state[80 + col] is the top of each column in pixels: (22 - height) * 16, so four
            // gems give 288.
            state[80 + col] = (22 - height[col]) * 16;
        }
        // The pair to place is two gems of colour 1.
        state[32] = 1;
        state[33] = 1;
        Method search = p.canvas.getClass().getDeclaredMethod("searchSwaps", char[].class, char[].class, int[].class, int.class);
        search.setAccessible(true);
        search.invoke(p.canvas, board, new char[384], state, 0);
        // state[123] must be the six-gem clear and state[114] column 1, not the lower clear of
        // four on column 3.
        assertEquals(6, state[123]);
        assertEquals(1, state[114]);
    }
}
