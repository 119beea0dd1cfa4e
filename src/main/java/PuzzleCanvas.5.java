import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game canvas driving both boards. Per-player state lives in counters[player][n]. Each board is 16
 * cells wide and 24 rows tall, with cell = column + row * 16 (384 cells). Column 0, columns past
 * colCounts[stage] and row 23 are walls. direction acts as the player count: every per-player loop
 * runs player < direction.
 */
public final class PuzzleCanvas extends Canvas implements Runnable {
    public pzl midlet;
    public Thread thread;
    public Random random;
    public int delayTicks;
    public int lastState;
    public int currentState;
    public int nextState;
    /**
     * Rises by 3 each tick and restarts at 0 on every state change. A check such as frame > 120
     * therefore waits 41 ticks (0, 3, ... 123).
     */
    public int frame;
    /**
     * True only on the first tick after nextState differs from currentState. One-time setup for a
     * state keys off it.
     */
    public boolean stateChanged;
    public Image[] images = new Image[64];
    public int mode = -1;
    public byte[] saveData;
    private static final String[] languageNames = {"English", "Fran\u00e7ais", "Italiano", "Deutsch", "Espa\u00f1ol"};
    public boolean audioPrompted;
    public SoundPlayer audioPlayer;
    public BitmapFont renderer;
    private String paddedText = "";
    public long[] frameTimes = new long[2];
    public long lastFrameTime;
    public Graphics graphics;
    public int screenWidth;
    public int screenHeight;
    public int frameCounter;
    public int frameCounter2;
    public int tickCount;
    /**
     * Only penalties[2] is read. It is subtracted from counters[player][28] when a three-cell
     * piece locks in a two-player game.
     */
    public int[] penalties = {40, 20, 0};
    public String[] strings;
    public int languageIndex;
    public int frameCounter3 = 0;
    public int hoverIndex = -1;
    public int direction = 1;
    /**
     * Per-player registers, 128 each. Their meaning comes only from use: 0 sub-state, 1 flag bits,
     * 2 and 3 piece x and y in pixels, 10 score, 12 displayed score, 14 level, 15 mode, 24 tick
     * count, 32 onward the piece queue.
     */
    public int[][] counters = new int[2][128];
    /**
     * Two 16-by-24 boards. A cell of 0 is empty and 127 is a wall.
     */
    public char[][] boardBuffers = new char[2][384];
    public char[][] altTextBuffers = new char[2][384];
    /**
     * Pixel offset per cell for the slide animation. 0 means the cell is drawn at rest.
     */
    public int[][] cellShifts = new int[2][384];
    /**
     * Cells marked by evaluateMoves. They are drawn as white outlines only in stage 0 at
     * difficulty 0.
     */
    public char[] charBuffer = new char[384];
    /**
     * Pairs of (cell value, cell index minus 16 * baseLevels[stage]) for the cells being cleared.
     * counters[player][22] holds the pair count.
     */
    public char[][] pieceCells = new char[2][320];
    public int menuChoice = -1;
    /**
     * Figure animation: [0] animation number, [1] ticks within it (four per frame), [2] horizontal
     * drift, [5] frames completed.
     */
    public int[] animState = new int[8];
    public int bitPos = 0;
    public boolean inMenu = false;
    public boolean suspended = false;
    public int decodeBits = 0;
    public int elapsedMillis = 0;
    public int backdropIndex = 0;
    /**
     * Cached padded strings for the score panel. They are rebuilt only when the displayed score
     * changes or is 0.
     */
    public String[] codeTables = {"00000000", "000", "000000", "000000"};
    /**
     * Indexed by difficulty (counters[player][100]). In mode 1 it is the bound passed to
     * nextRandom for each new queue value.
     */
    public int[] codeLengths = {3, 4, 5, 5, 5};
    public int[] dropTable;
    public int[][] huffmanTables;
    public int horizonY;
    public int groundY;
    public int shakeIndex;
    public int flashIndex;
    public int flashX;
    public int flashY;
    public int[] rowCounts;
    public int[] baseLevels;
    public int[] colCounts;
    public int stage;
    public int[][][] levelLayouts;
    public Image[] gemImages;
    public boolean hardMode;
    public int[] clearDelays;

    // Runs one tick of the state machine, then draws the frame for the resulting state.
    private void updateState() {
        // A new state gets frame 0 and stateChanged true for exactly one tick. The switch below
        // already sees the updated currentState.
        if (currentState != nextState) {
            currentState = nextState;
            frame = 0;
            stateChanged = true;
        } else {
            frame += 3;
            stateChanged = false;
        }
        int index = 0;

        stateSwitch:
        switch (currentState) {
            case 0:
            case 1:
                bitPos = 0;
                System.gc();

                fillRandomChars();
                drawMenu();
                int length = counters[0].length;
                // State 1 restarts while keeping player 0's score. The displayed score is set to
                // the same value so it does not count up again from 0.
                if (currentState == 1) {
                    int savedScore = counters[0][10];
                    for (int slot = 0; slot < length; ++slot) {
                        counters[0][slot] = 0;
                        counters[1][slot] = 0;
                    }
                    counters[0][10] = savedScore;
                    counters[0][12] = counters[0][10];
                } else {
                    for (int cell = 0; cell < length; ++cell) {
                        counters[0][cell] = 0;
                        counters[1][cell] = 0;
                    }
                }
                if (mode == 0) {
                    audioPlayer.handleEvent(0, 16);
                } else {
                    audioPlayer.handleEvent(7, 16);
                }
                // Clears the slide offsets of all 384 cells, walls included.
                for (int cell = 0; cell < 384; ++cell) {
                    cellShifts[0][cell] = 0;
                    cellShifts[1][cell] = 0;
                }
                // hardMode routes through the difficulty selection (state 8) instead of going
                // straight to the intro (state 16).
                if (hardMode) {
                    nextState = 8;
                    frameCounter3 = 0;
                    setSlot(0, 79);
                    setSlot(1, 75);
                } else {
                    // In stages 2 and 5 the difficulty follows the level reached
                    if (stage != 5 && stage != 2) {
                        counters[0][100] = 2;
                        counters[1][100] = 2;
                    } else if (decodeBits < 2) {
                        counters[0][100] = 0;
                        counters[1][100] = 0;
                    } else if (decodeBits < 4) {
                        counters[0][100] = 1;
                        counters[1][100] = 1;
                    } else {
                        counters[0][100] = 2;
                        counters[1][100] = 2;
                    }
                    nextState = 16;
                }
                counters[0][15] = mode;
                counters[1][15] = mode;
                counters[0][24] = 0;
                counters[1][24] = 0;
                counters[0][76] = 0;
                counters[1][76] = 0;
                counters[0][77] = 0;
                counters[1][77] = 0;
                // Starting value of counters[player][28]. A special piece is queued at spawn once
                // it is 0 or less.
                if (stage == 0) {
                    counters[0][28] = 100;
                    counters[1][28] = 100;
                } else {
                    counters[0][28] = 500;
                    counters[1][28] = 500;
                }
                inMenu = false;
                suspended = false;
                // Walls (127) around the playfield and along the bottom row, empty cells inside
                for (int row = 0; row < 24; ++row) {
                    for (int column = 0; column < 16; ++column) {
                        // Example with colCounts[stage] = 6: columns 1 to 6 are open, and columns
                        // 0 and 7 to 15 are walls. Row 23 is all wall, so cell 3 + 23 * 16 = 371
                        // holds 127.
                        if (column == 0 || column >= colCounts[stage] + 1 || row == 23) {
                            boardBuffers[0][column + row * 16] = 127;
                            boardBuffers[1][column + row * 16] = 127;
                        } else {
                            boardBuffers[0][column + row * 16] = 0;
                            boardBuffers[1][column + row * 16] = 0;
                        }
                    }

                }

                counters[0][0] = 0;
                counters[1][0] = 0;
                // Fills six queue slots spaced four ints apart from index 32, so slot 5 sits at 52
                // to 54. Mode 0 slots hold three values and mode 1 slots two, each nextRandom(...)
                // + 1.
                for (int index3 = 0; index3 < 6; ++index3) {
                    if (counters[0][15] == 0) {
                        for (int link = 0; link < 3; ++link) {
                            counters[0][32 + link + index3 * 4] = nextRandom(0, dropTable[counters[0][100]]) + 1;
                        }
                    } else {
                        for (int link = 0; link < 2; ++link) {
                            counters[0][32 + link + index3 * 4] = nextRandom(0, codeLengths[counters[0][100]]) + 1;
                        }
                    }
                    if (counters[1][15] == 0) {
                        for (int link = 0; link < 3; ++link) {
                            counters[1][32 + link + index3 * 4] = nextRandom(1, dropTable[counters[0][100]]) + 1;
                        }
                    } else {
                        for (int link = 0; link < 2; ++link) {
                            counters[1][32 + link + index3 * 4] = nextRandom(1, codeLengths[counters[1][100]]) + 1;
                        }
                    }
                }
                break;

            case 2:
                nextState = 0;
                break;
            case 8:
                bitPos = 5;
                if (isKeyJustPressed(18)) {
                    delayTicks = 16;
                }
                // Confirming sets difficulty to the selected row and the starting level to 5 times
                // it. In stage 0 the starting score becomes 0, 20000 or 50000, matching the labels
                // drawn for this screen (bitPos 5).
                if (isKeyJustPressed(10)) {
                    bitPos = 0;
                    nextState = 16;
                    counters[0][100] = frameCounter3;
                    setSlot(0, 81);
                    setSlot(1, 81);
                    initScreen();
                    counters[0][14] = frameCounter3 * 5;
                    // In stages 2 and 5 player 1 takes player 0's difficulty and level.
                    if (stage == 2 || stage == 5) {
                        counters[1][100] = counters[0][100];
                        counters[1][14] = counters[0][14];
                    }
                    if (stage == 0) {
                        switch (counters[0][100]) {
                            case 1:
                                counters[0][10] = 20000;
                                break;

                            case 2:
                                counters[0][10] = 50000;
                                break;
                        }
                        // The displayed score starts equal to the real one so it does not count
                        // up.
                        counters[0][12] = counters[0][10];
                    }
                    break;
                }
                // The selection wraps across rows 0 to 2 in both directions.
                if (isKeyJustPressed(13)) {
                    if (frameCounter3 > 0) {
                        frameCounter3--;
                    } else {
                        frameCounter3 = 2;
                    }
                } else if (isKeyJustPressed(16)) {
                    if (frameCounter3 < 2) {
                        frameCounter3++;
                    } else {
                        frameCounter3 = 0;
                    }
                }
                break;
            case 10:
                if (stateChanged) {
                    setSlot(1, 80);
                }
                bitPos = 11;
                if (isKeyJustPressed(18)) {
                    delayTicks = 16;
                }
                break;
            case 16:
                frame = 0;
                bitPos = 0;
                nextState = 32;
                // In stages 2 and 5, bitPos 6 shows the stage banner first. State 32 then switches
                // to bitPos 1.
                if (stage == 2 || stage == 5) {
                    bitPos = 6;
                } else {
                    bitPos = 1;
                }
                break;
            case 32:
                // The stage banner lasts until frame passes 120 (41 ticks). Frame is then reset so
                // the timings below start over.
                if (bitPos == 6) {
                    if (frame > 120) {
                        bitPos = 1;
                        frame = 0;
                    }
                    break;
                }
                // Timeline after the banner: bitPos 1 until frame passes 90, then bitPos 2, and
                // play (state 48) once frame passes 180.
                if (frame > 180) {
                    bitPos = 0;
                    nextState = 48;
                    elapsedMillis = 0;
                    inMenu = false;
                    setSlot(1, 77);
                    break;
                }
                if (frame > 90) {
                    bitPos = 2;
                }
                break;
            case 48:
                // Only when audioPrompted is set: key code 19 jumps to state 80, and key code 20
                // adds 100000 to both the score and the displayed score.
                if (audioPrompted && isKeyJustPressed(19)) {
                    nextState = 80;
                }
                if (audioPrompted && isKeyJustPressed(20)) {
                    counters[0][12] += 100000;
                    counters[0][10] += 100000;
                }
                // While midlet.running is set, the game opens the pause menu on its own and stops
                // all sound.
                if (midlet.running && !inMenu) {
                    frameCounter3 = 0;
                    inMenu = true;
                    audioPlayer.stopAll(32);
                    setSlot(1, 78);
                }
                if (isKeyJustPressed(18)) {
                    if (inMenu) {
                        inMenu = false;
                        setSlot(1, 77);
                        if (audioPlayer.enabled) {
                            if (mode == 0) {
                                audioPlayer.handleEvent(0, 16);
                            } else {
                                audioPlayer.handleEvent(7, 16);
                            }
                        }
                    } else {
                        frameCounter3 = 0;
                        inMenu = true;
                        setSlot(1, 78);
                        // The enabled flag is saved and put back around disable(). Pausing thus
                        // silences playback without changing the sound setting.
                        boolean soundWasEnabled = audioPlayer.enabled;
                        audioPlayer.disable();
                        audioPlayer.enabled = soundWasEnabled;
                    }
                }
                // Pause menu rows 0 to 3 wrap. Row 0 toggles sound, row 1 toggles saveData[2], row
                // 2 resumes and row 3 sets delayTicks; rows 2 and 3 react to key code 10 only.
                if (inMenu) {
                    if (isKeyJustPressed(16)) {
                        frameCounter3++;
                        if (frameCounter3 > 3) {
                            frameCounter3 = 0;
                        }
                    } else if (isKeyJustPressed(13)) {
                        frameCounter3--;
                        if (frameCounter3 < 0) {
                            frameCounter3 = 3;
                        }
                    } else if (isKeyJustPressed(14) || isKeyJustPressed(15) || isKeyJustPressed(10)) {
                        if (frameCounter3 == 0) {
                            if (!audioPlayer.enabled) {
                                audioPlayer.enable();
                            } else {
                                audioPlayer.disable();
                            }
                        }
                        if (frameCounter3 == 1) {
                            // saveData[2] == 0 is the value under which vibrate2 is called
                            // elsewhere. Switching to 0 gives one vibrate2(400) as feedback.
                            if (saveData[2] == 0) {
                                saveData[2] = 1;
                            } else {
                                saveData[2] = 0;
                                vibrate2(400);
                            }
                        }
                    }
                    if (isKeyJustPressed(10)) {
                        if (frameCounter3 == 2) {
                            inMenu = false;
                            if (audioPlayer.enabled) {
                                if (mode == 0) {
                                    audioPlayer.handleEvent(0, 16);
                                } else {
                                    audioPlayer.handleEvent(7, 16);
                                }
                            }
                            setSlot(1, 77);
                            break;
                        }
                        if (frameCounter3 == 3) {
                            delayTicks = 16;
                            break;
                        }
                    }
                    // While the menu is open, none of the game logic below runs.
                    break;
                }
                // Capped at 359999, so it never reaches 360000.
                elapsedMillis += 3;
                if (elapsedMillis >= 360000) {
                    elapsedMillis = 359999;
                }
                for (int player = 0; player < direction; ++player) {
                    // counters[player][24] counts ticks until bit 4 (topped out) is set.
                    // counters[player][101] keeps a copy that sub-state 69 compares against.
                    if ((counters[player][1] & 4) == 0) {
                        counters[player][24]++;
                    }
                    counters[player][101] = counters[player][24];
                    switch (counters[player][0]) {
                        case 0:
                            // Toggles between 0 and 1 on each spawn, since (x + 1) & 1 flips the
                            // low bit. Sub-state 70 compares it with counters[0][92].
                            counters[player][91] = counters[player][91] + 1 & 1;
                            // Spawn check: the cell at column 3 on row baseLevels[stage] must be
                            // empty. Otherwise the player tops out (bit 4) and moves to sub-state
                            // 112.
                            if (boardBuffers[player][3 + baseLevels[stage] * 16] != 0) {
                                counters[player][1] |= 4;
                                counters[player][0] = 112;
                                if (player == 0) {
                                    counters[player][89] = counters[player][24];
                                }
                                break;
                            }
                            // Each mask is the complement of one bit, so these clear bits 1024, 32
                            // and then 2.
                            counters[player][1] &= -1025;
                            counters[player][1] &= -33;
                            // A new piece starts at x 48 (column 3), one row above
                            // baseLevels[stage]. y is in pixels, 16 per row.
                            counters[player][2] = 48;
                            counters[player][3] = (baseLevels[stage] - 1) * 16;
                            counters[player][1] &= -3;
                            if (player == 0) {
                                paintCells(0, counters[player][15], true);
                            } else {
                                paintCells(1, counters[player][15], true);
                                counters[player][112] = 0;
                            }
                            counters[player][13] = 0;
                            counters[player][0] = 16;
                            counters[player][5] = 0;
                            counters[player][22] = 0;
                            if (mode == 0) {
                                // The backdrop is reloaded only when the level differs from the
                                // cached counters[player][111]. Example: level 7 at difficulty 1
                                // gives (7 - 5) / 2 % 5 = 1.
                                if (stage == 0 && counters[player][14] != counters[player][111]) {
                                    counters[player][111] = counters[player][14];
                                    backdropIndex = (counters[player][14] - counters[player][100] * 5) / 2 % 5;
                                    openResource("/RES_IMG.bin");
                                    loadIndexedImage(23 + backdropIndex);
                                    closeDataStream();
                                }
                                // counters[player][36] is the first value of the next queue slot,
                                // and 7 or more marks a special piece. Once one comes up the
                                // threshold resets: 500 with two players, otherwise 100 plus 50
                                // per special piece so far (200 after two).
                                if (counters[player][36] >= 7) {
                                    if (direction == 2) {
                                        counters[player][28] = 500;
                                    } else {
                                        counters[player][28] = 100 + counters[player][29] * 50;
                                    }
                                } else {
                                    // Single player at difficulty 0 before any special piece: the
                                    // threshold drops to 0 once two or more of columns 1 to 6 are
                                    // filled on row baseLevels + 4. That queues a special piece on
                                    // this spawn.
                                    if (direction == 1 && counters[0][100] == 0) {
                                        if (counters[player][29] == 0) {
                                            int count = 0;
                                            for (int column = 1; column < 7; ++column) {
                                                if (boardBuffers[player][column + (baseLevels[stage] + 4) * 16] != 0) {
                                                    ++count;
                                                }
                                            }
                                            if (count >= 2) {
                                                counters[player][28] = 0;
                                            } else {
                                                counters[player][28] = 500;
                                            }
                                        } else {
                                            counters[player][28] = 500;
                                        }
                                    }
                                    // The special piece is written to the third slot (40 to 42).
                                    // The shift below moves it into the second slot, so it becomes
                                    // the next piece shown; this order must hold.
                                    if (counters[player][28] <= 0) {
                                        if (direction == 2) {
                                            counters[player][40] = 9;
                                            counters[player][41] = 10;
                                            counters[player][42] = 8;
                                        } else {
                                            counters[player][40] = 7;
                                            counters[player][41] = 7;
                                            counters[player][42] = 7;
                                        }
                                        // Count of special pieces queued, capped at 999.
                                        counters[player][29]++;
                                        if (counters[player][29] > 999) {
                                            counters[player][29] = 999;
                                        }
                                    }
                                }
                                // Shifts the queue up one slot. Slot 0 (32 to 34) becomes the
                                // piece in play, and slot 5 (52 to 54) is refilled.
                                for (int slot = 0; slot < 5; ++slot) {
                                    counters[player][32 + slot * 4] = counters[player][32 + (slot + 1) * 4];
                                    counters[player][33 + slot * 4] = counters[player][33 + (slot + 1) * 4];
                                    counters[player][34 + slot * 4] = counters[player][34 + (slot + 1) * 4];
                                }
                                counters[player][54] = nextRandom(player, dropTable[counters[0][100]]) + 1;
                                counters[player][53] = nextRandom(player, dropTable[counters[0][100]]) + 1;
                                counters[player][52] = nextRandom(player, dropTable[counters[0][100]]) + 1;
                                // Recomputes the marked cells drawn in single player at difficulty
                                // 0.
                                if (direction == 1 && counters[player][100] == 0) {
                                    scanColumns(boardBuffers[player], counters[player]);
                                    evaluateMoves(boardBuffers[player], charBuffer, counters[player]);
                                }
                            } else {
                                for (int slot = 0; slot < 5; ++slot) {
                                    counters[player][32 + slot * 4] = counters[player][32 + (slot + 1) * 4];
                                    counters[player][33 + slot * 4] = counters[player][33 + (slot + 1) * 4];
                                }
                                counters[player][53] = nextRandom(player, codeLengths[counters[player][100]]) + 1;
                                counters[player][52] = nextRandom(player, codeLengths[counters[player][100]]) + 1;
                            }
                            counters[player][7] = 0;
                            counters[player][8] = 0;
                            counters[player][9] = 0;
                            counters[player][31] = 0;
                            // Fall step comes from clearDelays by level. In stages 2 and 5 the
                            // level is 10 until decodeBits reaches 5, then level + 10 +
                            // (decodeBits - 5); level 3 with decodeBits 6 gives 14. clearDelays
                            // needs an entry for every index produced here.
                            int level = counters[player][14];
                            if (stage == 2 || stage == 5) {
                                if (decodeBits >= 5) {
                                    level += 10 + (decodeBits - 5);
                                } else {
                                    level = 10;
                                }
                            }
                            if (counters[player][14] >= 30) {
                                level = 30;
                            }
                            counters[player][6] = clearDelays[level];
                            counters[player][21] = 0;
                            // Bit 1 marks a piece in play. The renderer draws the piece only while
                            // it is set.
                            counters[player][1] |= 1;
                            break;
                        case 16:
                            // Entry pause of 10 ticks (counters[player][5] rises by 3 to 30)
                            // before the piece starts falling.
                            counters[player][5] += 3;
                            if (counters[player][5] >= 30) {
                                counters[player][1] &= -32769;
                                counters[player][0] = 32;
                                counters[player][26] = 0;
                            }
                            break;
                        case 32:
                            // Player 1's input comes through resetSearchState() and
                            // loadKeyState(1), both called before the key checks below.
                            if (player == 1) {
                                resetSearchState();
                                loadKeyState(1);
                            }
                            // dropStep is the number of pixels added to y this tick. Holding key
                            // code 16 raises it to 15 and adds 1 to the score per tick.
                            int dropStep = counters[player][6];
                            if (counters[player][15] == 0) {
                                // Mode 0 rotation cycles the piece's three values. Key code 10
                                // moves 33 into 32, 34 into 33 and the old 32 to the top; key code
                                // 12 goes the other way. counters[player][7] tracks 0 to 2.
                                if (isKeyJustPressed(10)) {
                                    if (counters[player][15] == 0) {
                                        int swap = counters[player][32];
                                        counters[player][32] = counters[player][33];
                                        counters[player][33] = counters[player][34];
                                        counters[player][34] = swap;
                                    }
                                    if (counters[player][7] < 2) {
                                        counters[player][7]++;
                                    } else {
                                        counters[player][7] = 0;
                                    }
                                    counters[player][8] = 0;
                                } else if (isKeyJustPressed(12)) {
                                    if (counters[player][15] == 0) {
                                        int swap = counters[player][32];
                                        counters[player][32] = counters[player][34];
                                        counters[player][34] = counters[player][33];
                                        counters[player][33] = swap;
                                    }
                                    if (counters[player][7] > 0) {
                                        counters[player][7]--;
                                    } else {
                                        counters[player][7] = 2;
                                    }
                                    counters[player][8] = 0;
                                }
                                // Auto-repeat: the first press moves at once and sets
                                // counters[player][18] to 0. Holding adds 3 per tick, and the
                                // piece moves on the fourth held tick (3, 6, 9, 12) and every tick
                                // after.
                                if (isKeyHeld(14)) {
                                    boolean moved = false;
                                    if (isKeyJustPressed(14)) {
                                        moved = true;
                                        counters[player][18] = 0;
                                    } else {
                                        counters[player][18] += 3;
                                        if (counters[player][18] > 10) {
                                            moved = true;
                                        }
                                    }
                                    // The move happens only when isSupported returns false for
                                    // that column offset. x changes by one cell, 16 pixels.
                                    if (moved && !isSupported(player, counters[player], -1)) {
                                        counters[player][2] -= 16;
                                    }
                                } else if (isKeyHeld(15)) {
                                    boolean moved = false;
                                    if (isKeyJustPressed(15)) {
                                        moved = true;
                                        counters[player][18] = 0;
                                    } else {
                                        counters[player][18] += 3;
                                        if (counters[player][18] > 10) {
                                            moved = true;
                                        }
                                    }
                                    if (moved && !isSupported(player, counters[player], 1)) {
                                        counters[player][2] += 16;
                                    }
                                }
                                if (isKeyHeld(16)) {
                                    counters[player][10]++;
                                    dropStep = 15;
                                }
                                counters[player][3] += dropStep;
                            } else {
                                if (counters[player][8] != 0) {
                                    counters[player][8] = 0;
                                }
                                counters[player][23] += 3;
                                // On a rotation tick the fall step is the orientation before
                                // turning (0 to 3). counters[player][8] records the turn direction
                                // (-1 or 1) for one half-turned frame, is 2 after a forced double
                                // turn, and is cleared on the next tick.
                                if (isKeyJustPressed(10)) {
                                    dropStep = counters[player][7];
                                    counters[player][8] = -1;
                                    if (counters[player][7] < 3) {
                                        counters[player][7]++;
                                    } else {
                                        counters[player][7] = 0;
                                    }
                                    // Turning the second cell to the right into a blocked cell
                                    // shifts the piece one column left. If the left is blocked
                                    // too, the turn continues to orientation 2. Turning it to the
                                    // left mirrors this and ends at orientation 0.
                                    if (counters[player][7] == 1) {
                                        if (isSupported(player, counters[player], 1)) {
                                            if (isSupported(player, counters[player], -1)) {
                                                counters[player][8] = 0;
                                                counters[player][7] = 2;
                                            } else {
                                                counters[player][2] -= 16;
                                            }
                                        }
                                    } else if (counters[player][7] == 3 && isSupported(player, counters[player], -1)) {
                                        if (isSupported(player, counters[player], 1)) {
                                            counters[player][8] = 0;
                                            counters[player][7] = 0;
                                        } else {
                                            counters[player][2] += 16;
                                        }
                                    }
                                    counters[player][23] = 0;
                                } else if (isKeyJustPressed(12)) {
                                    dropStep = counters[player][7];
                                    counters[player][8] = 1;
                                    if (counters[player][7] > 0) {
                                        counters[player][7]--;
                                    } else {
                                        counters[player][7] = 3;
                                    }
                                    // Same kick rules in the other direction. With both sides
                                    // blocked the piece jumps to the opposite orientation, and
                                    // counters[player][8] becomes 2.
                                    if (counters[player][7] == 1) {
                                        if (isSupported(player, counters[player], 1)) {
                                            if (isSupported(player, counters[player], -1)) {
                                                counters[player][8] = 2;
                                                counters[player][7] = 0;
                                            } else {
                                                counters[player][2] -= 16;
                                            }
                                        }
                                    } else if (counters[player][7] == 3 && isSupported(player, counters[player], -1)) {
                                        if (isSupported(player, counters[player], 1)) {
                                            counters[player][8] = 2;
                                            counters[player][7] = 2;
                                        } else {
                                            counters[player][2] += 16;
                                        }
                                    }
                                    counters[player][23] = 0;
                                }
                                if (isKeyHeld(14)) {
                                    boolean moved = false;
                                    if (isKeyJustPressed(14)) {
                                        moved = true;
                                        counters[player][18] = 0;
                                    } else {
                                        counters[player][18] += 3;
                                        if (counters[player][18] > 10) {
                                            moved = true;
                                        }
                                    }
                                    if (moved) {
                                        // With the second cell on the left (orientation 3), a left
                                        // move checks two columns out. A right move with the cell
                                        // on the right (orientation 1) does the same.
                                        if (counters[player][7] == 3) {
                                            if (!isSupported(player, counters[player], -2)) {
                                                counters[player][2] -= 16;
                                            }
                                        } else if (!isSupported(player, counters[player], -1)) {
                                            counters[player][2] -= 16;
                                        }
                                    }
                                } else if (isKeyHeld(15)) {
                                    boolean moved = false;
                                    if (isKeyJustPressed(15)) {
                                        moved = true;
                                        counters[player][18] = 0;
                                    } else {
                                        counters[player][18] += 3;
                                        if (counters[player][18] > 10) {
                                            moved = true;
                                        }
                                    }
                                    if (moved) {
                                        if (counters[player][7] == 1) {
                                            if (!isSupported(player, counters[player], 2)) {
                                                counters[player][2] += 16;
                                            }
                                        } else if (!isSupported(player, counters[player], 1)) {
                                            counters[player][2] += 16;
                                        }
                                    }
                                }
                                if (isKeyHeld(16)) {
                                    counters[player][10]++;
                                    dropStep = 15;
                                }
                                counters[player][3] += dropStep;
                            }
                            // On landing, y snaps down to its row; 200 becomes 192, row 12.
                            if (isBlocked(player, counters[player])) {
                                counters[player][3] = counters[player][3] / 16 * 16;
                                // With the second cell below (orientation 2) and the cell under it
                                // occupied, the piece lifts one row so both cells fit.
                                if (counters[player][15] == 1 && counters[player][7] == 2 && boardBuffers[player][counters[player][2] / 16 + (counters[player][3] / 16 + 1) * 16] != 0) {
                                    counters[player][3] -= 16;
                                }
                                // Lock delay: counters[player][4] rises 3 per tick, or 12 with key
                                // code 16 held. The piece locks at 30, after 10 ticks or 3 ticks.
                                if (isKeyHeld(16)) {
                                    counters[player][4] += 12;
                                } else {
                                    counters[player][4] += 3;
                                }
                                // Player 0 locks only on ticks where counters[player][24] is even.
                                // Player 1 locks on any tick.
                                if (counters[player][4] >= 30 && ((counters[player][24] & 1) == 0 || player == 1)) {
                                    if (player == 0) {
                                        counters[player][89] = counters[player][24];
                                    }
                                    counters[player][5] = 0;
                                    counters[player][0] = 48;
                                    // Column is x / 16, and rowBase is the start index of the
                                    // landing row.
                                    int column = counters[player][2] / 16;
                                    int rowBase = counters[player][3] / 16 * 16;
                                    // Mode 0 writes the column bottom to top: value 32 at the
                                    // landing row, 33 one row up, 34 two rows up.
                                    if (counters[player][15] == 0) {
                                        if (direction == 2) {
                                            counters[player][28] -= penalties[2];
                                        }
                                        boardBuffers[player][rowBase + column - 32] = (char) counters[player][34];
                                        boardBuffers[player][rowBase + column - 16] = (char) counters[player][33];
                                        boardBuffers[player][rowBase + column] = (char) counters[player][32];
                                    } else {
                                        // Mode 1 writes the second cell beside the pivot by
                                        // orientation. Both new cells get a shift of 8 for the
                                        // landing animation.
                                        switch (counters[player][7]) {
                                            case 0:
                                                boardBuffers[player][rowBase + column] = (char) counters[player][32];
                                                boardBuffers[player][rowBase + column - 16] = (char) counters[player][33];
                                                cellShifts[player][column + rowBase - 16] = 8;
                                                break;

                                            case 1:
                                                boardBuffers[player][rowBase + column] = (char) counters[player][32];
                                                boardBuffers[player][rowBase + column + 1] = (char) counters[player][33];
                                                cellShifts[player][column + rowBase + 1] = 8;
                                                break;

                                            case 2:
                                                boardBuffers[player][rowBase + column] = (char) counters[player][32];
                                                boardBuffers[player][rowBase + column + 16] = (char) counters[player][33];
                                                cellShifts[player][column + rowBase + 16] = 8;
                                                break;

                                            case 3:
                                                boardBuffers[player][rowBase + column] = (char) counters[player][32];
                                                boardBuffers[player][rowBase + column - 1] = (char) counters[player][33];
                                                cellShifts[player][column + rowBase - 1] = 8;
                                                break;
                                        }
                                        cellShifts[player][column + rowBase] = 8;
                                    }
                                    // The piece leaves play (bit 1 cleared), and bit 2 makes the
                                    // renderer redraw the board through paintCells.
                                    counters[player][1] &= -2;
                                    counters[player][1] |= 2;
                                }
                            } else {
                                // While the piece is off the ground with lock progress,
                                // counters[player][31] counts the ticks. For the first 10 such
                                // ticks the lock timer restarts; after that it carries over.
                                if (counters[player][4] > 0) {
                                    counters[player][31]++;
                                }
                                if (counters[player][31] < 10) {
                                    counters[player][4] = 0;
                                }
                            }
                            break;
                        case 48:
                            // Hands over to gravity (sub-state 106) at once and takes one tick
                            // back from counters[player][24].
                            counters[player][24]--;
                            counters[player][5] = 0;
                            counters[player][0] = 106;
                            break;
                        case 64:
                            // Clear animation: counters[player][16] rises 3 per tick and gravity
                            // follows after 11 ticks, when it reaches 33.
                            if (counters[player][16] == 0) {
                                counters[player][1] |= 2;
                            }
                            counters[player][16] += 3;
                            if (counters[player][16] >= 32) {
                                counters[player][0] = 106;
                            }
                            break;
                        case 66:
                            // Slide animation: every nonzero shift moves toward 0 by
                            // counters[player][17]. That step grows by 1 per tick up to 15, so
                            // falls speed up. Rows 22 to 1 of the open columns are scanned.
                            boolean settled = true;
                            int rowOffset;
                            if (mode == 0) {
                                for (int column = 1; column < colCounts[stage] + 1; column++) {
                                    for (rowOffset = 352; rowOffset > 0; rowOffset -= 16) {
                                        if (cellShifts[player][column + rowOffset] != 0) {
                                            settled = false;
                                            if (cellShifts[player][column + rowOffset] > 0) {
                                                cellShifts[player][column + rowOffset] -= counters[player][17];
                                                if (cellShifts[player][column + rowOffset] < 0) {
                                                    cellShifts[player][column + rowOffset] = 0;
                                                }
                                            } else {
                                                cellShifts[player][column + rowOffset] += counters[player][17];
                                                if (cellShifts[player][column + rowOffset] > 0) {
                                                    cellShifts[player][column + rowOffset] = 0;
                                                }
                                            }
                                        }
                                    }
                                }
                            } else {
                                // In mode 1, positive shifts drop by 1 per tick. A negative shift
                                // that passes 0 is set to 7 and then counts down.
                                for (int column = 1; column < colCounts[stage] + 1; column++) {
                                    for (rowOffset = 352; rowOffset > 0; rowOffset -= 16) {
                                        if (cellShifts[player][column + rowOffset] != 0) {
                                            settled = false;
                                            if (cellShifts[player][column + rowOffset] > 0) {
                                                --cellShifts[player][column + rowOffset];
                                                if (cellShifts[player][column + rowOffset] < 0) {
                                                    cellShifts[player][column + rowOffset] = 0;
                                                }
                                            } else {
                                                cellShifts[player][column + rowOffset] += counters[player][17];
                                                if (cellShifts[player][column + rowOffset] > 0) {
                                                    cellShifts[player][column + rowOffset] = 7;
                                                }
                                            }
                                        }
                                    }
                                }
                            }

                            counters[player][17]++;
                            if (counters[player][17] > 15) {
                                counters[player][17] = 15;
                            }
                            // Once nothing moves, bit 32768 inserts a pause of 21 ticks (sub-state
                            // 104, until counters[player][5] passes 60) before matching.
                            if (settled) {
                                if ((counters[player][1] & 32768) != 0) {
                                    counters[player][5] = 0;
                                    counters[player][0] = 104;
                                    break;
                                }
                                counters[player][0] = 96;
                            }
                            break;
                        case 69:
                            // Waits until player 0's tick count minus 1 reaches the count copied
                            // into counters[1][101].
                            if (counters[0][24] - 1 - counters[1][101] < 0) {
                                break;
                            }
                            counters[player][0] = 106;
                            break;
                        case 70:
                            counters[player][24]--;
                            // Same spawn check as sub-state 0. For player 0 the tick taken back on
                            // entry is restored.
                            if (boardBuffers[player][3 + baseLevels[stage] * 16] != 0) {
                                counters[player][1] |= 4;
                                counters[player][0] = 112;
                                if (player == 0) {
                                    counters[player][89] = counters[player][24] + 1;
                                    counters[player][24]++;
                                }
                                break;
                            }
                            // Returns to spawn only when the low bits of counters[0][92] and
                            // counters[0][91] differ.
                            if ((counters[0][92] & 1) != (counters[0][91] & 1)) {
                                counters[player][0] = 0;
                            }
                            break;
                        case 80:
                            // Fill empty cells with garbage blocks, row by row upwards
                            int cursor = counters[player][67] + 1;
                            // At most 36 cells are visited per pass. Every visited cell, filled or
                            // not, takes one from counters[player][64], and empty cells get value
                            // 6 while it is above 0.
                            int filled = 0;
                            int rowBase3;
                            // Rows run from baseLevels[stage] upward to row 1. At the end of a row
                            // the cursor wraps to column 1 of the next row up.
                            for (rowBase3 = 16 * baseLevels[stage]; rowBase3 > 0; rowBase3 -= 16) {
                                while (cursor < colCounts[stage] + 1 && filled < 36) {
                                    if (boardBuffers[player][cursor + rowBase3] != 0) {
                                        filled++;
                                    } else {
                                        if (counters[player][64] > 0) {
                                            boardBuffers[player][cursor + rowBase3] = 6;
                                            filled++;
                                        } else {
                                            counters[player][64] = 0;
                                            break;
                                        }
                                    }
                                    --counters[player][64];
                                    cursor++;
                                }
                                if (cursor == colCounts[stage] + 1) {
                                    cursor = 1;
                                    continue;
                                }
                                break;
                            }

                            // Stored as cursor - 1 because the next pass starts at
                            // counters[player][67] + 1.
                            counters[player][67] = cursor - 1;
                            counters[player][17] = 0;
                            counters[player][0] = 106;
                            break;
                        case 86:
                            // Raises the board counters[player][74] times. Each raise copies every
                            // occupied cell one row up and writes value 11 across the bottom open
                            // row. Shifts of 16 per raise let the slide animation move the cells
                            // into place.
                            counters[player][1] &= -65;
                            counters[player][17] = 0;
                            counters[player][0] = 66;
                            for (int counter = 0; counter < counters[player][74]; ++counter) {
                                for (int column = 1; column < colCounts[stage] + 1; ++column) {
                                    for (rowOffset = 16; rowOffset < 368; rowOffset += 16) {
                                        if (boardBuffers[player][column + rowOffset] != 0) {
                                            boardBuffers[player][column + rowOffset - 16] = boardBuffers[player][column + rowOffset];
                                            cellShifts[player][column + rowOffset - 16] = 16 * (counter + 1);
                                        }
                                    }

                                    // The inner loop ends with rowOffset at 368, so this writes
                                    // row 22 (index 352), just above the wall row.
                                    boardBuffers[player][column + rowOffset - 16] = 11;
                                    cellShifts[player][column + rowOffset - 16] = 16 * (counter + 1);
                                }
                            }
                            counters[player][74] = 0;
                            break;
                        case 96:
                            counters[player][1] &= -3;
                            paintCells(player, counters[player][15], true);
                            // A true result from applyMatches means cells cleared. Player 0 also
                            // gets a vibration when saveData[2] is 0.
                            if (applyMatches(player, counters[player], boardBuffers[player], pieceCells[player], altTextBuffers[player])) {
                                if (player == 0 && saveData[2] == 0) {
                                    vibrate2(400);
                                }
                                // Bit 256 starts the special effect. Sub-state 122 waits while the
                                // renderer draws it, driven by bit 65536 and counters[player][72].
                                if ((counters[player][1] & 256) != 0) {
                                    counters[player][0] = 122;
                                    counters[player][1] |= 65536;
                                    counters[player][72] = 0;
                                } else {
                                    counters[player][0] = 64;
                                    if (counters[player][65] != 0 || mode == 0) {
                                        counters[player][1] |= 512;
                                    }
                                    counters[player][106] = 0;
                                    // counters[player][66] picks the attack animation. It is 2
                                    // when counters 64 - (65 - 75) is 0 or less, 0 when 64 is
                                    // below 65, and otherwise 1.
                                    if (counters[player][64] - (counters[player][65] - counters[player][75]) > 0) {
                                        if (counters[player][64] - counters[player][65] < 0) {
                                            counters[player][66] = 0;
                                        } else {
                                            counters[player][66] = 1;
                                        }
                                    } else {
                                        counters[player][66] = 2;
                                    }
                                }
                                counters[player][16] = 0;
                            } else {
                                // With no match, counters[player][65] is set against
                                // huffmanTables[player][0] and counters[player][64], each floored
                                // at 0. Any excess of 65 over 64 stays in 65: 64 = 4 and 65 = 10
                                // leave 64 = 0 and 65 = 6.
                                if (counters[player][65] != 0) {
                                    if (huffmanTables[player][0] != 0) {
                                        huffmanTables[player][0] -= counters[player][65];
                                        if (huffmanTables[player][0] < 0) {
                                            huffmanTables[player][0] = 0;
                                        }
                                    }
                                    if (counters[player][64] != 0) {
                                        counters[player][64] -= counters[player][65];
                                        if (counters[player][64] < 0) {
                                            counters[player][65] = 0 - counters[player][64];
                                            counters[player][64] = 0;
                                        } else {
                                            counters[player][65] = 0;
                                        }
                                    }
                                    counters[player][75] = 0;
                                }
                                counters[player][1] |= 2;
                                // Bit 32 allows one garbage fill (sub-state 80) per turn while
                                // counters[player][64] is positive. It is cleared again at spawn.
                                if ((counters[player][1] & 32) == 0 && counters[player][64] + counters[player][64] > 0) {
                                    counters[player][1] |= 32;
                                    counters[player][0] = 80;
                                    break;
                                }
                                // Bit 64 is set by the other player's sub-state 101 and leads to a
                                // board raise.
                                if ((counters[player][1] & 64) != 0) {
                                    counters[player][0] = 86;
                                    break;
                                }
                                counters[player][0] = 101;
                            }
                            break;
                        case 101:
                            // Sends counters[player][65] to the other board, index (player + 1) &
                            // 1. This board's counters[player][64] absorbs it first, and only the
                            // excess goes to the other's 64: 64 = 4 and 65 = 10 leave 0 here and
                            // add 6 there.
                            if (counters[player][65] != 0) {
                                if (counters[player][64] != 0) {
                                    counters[player][64] -= counters[player][65];
                                    if (counters[player][64] < 0) {
                                        counters[player + 1 & 1][64] += 0 - counters[player][64];
                                        counters[player][64] = 0;
                                    }
                                    counters[player][65] = 0;
                                } else {
                                    counters[player + 1 & 1][64] += counters[player][65];
                                    counters[player][65] = 0;
                                }
                                counters[player][75] = 0;
                            }
                            // Bit 128 passes a raise to the other player: its bit 64 is set, with
                            // the count taken from counters[player][73].
                            if ((counters[player][1] & 128) != 0) {
                                counters[player + 1 & 1][1] |= 64;
                                counters[player][1] &= -129;
                                counters[player + 1 & 1][74] = counters[player][73];
                            }
                            counters[player][0] = 0;
                            break;
                        case 104:
                            // Pause of 21 ticks before matching again.
                            counters[player][5] += 3;
                            if (counters[player][5] > 60) {
                                counters[player][0] = 96;
                            }
                            break;
                        case 106:
                            // Let unsupported blocks fall onto the next block below
                            int row;
                            // Scans rows 22 up to 1. A block with an empty cell below drops to the
                            // row just above the first occupied cell. Row 23 is all wall, so the
                            // search stops by row 22 at the latest.
                            for (int column = 1; column < colCounts[stage] + 1; ++column) {
                                for (int row2 = 352; row2 > 0; row2 -= 16) {
                                    if (boardBuffers[player][column + row2 + 16] == 0 && boardBuffers[player][column + row2] != 0) {
                                        // The falling block's altTextBuffers entry is cleared,
                                        // along with bit 1 of its left neighbour and bit 4 of its
                                        // right neighbour.
                                        altTextBuffers[player][column + row2] = 0;
                                        altTextBuffers[player][column + row2 - 1] &= -2;
                                        altTextBuffers[player][column + row2 + 1] &= -5;
                                        for (row = row2 + 16; row < 384; row += 16) {
                                            if (boardBuffers[player][column + row + 16] != 0) {
                                                // Negative shift equal to the fall distance:
                                                // dropping from row 10 to row 14 gives -64, which
                                                // sub-state 66 winds back to 0.
                                                cellShifts[player][column + row] = -((row - row2) / 16 * 16);
                                                cellShifts[player][column + row2] = 0;
                                                boardBuffers[player][column + row] = boardBuffers[player][column + row2];
                                                boardBuffers[player][column + row2] = 0;
                                                altTextBuffers[player][column + row] = altTextBuffers[player][column + row2];
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                            // Mode 1: when row 22 is empty across all open columns, 10000 is added
                            // once (bit 32768) to counters[player][26] and to the score.
                            if (mode == 1) {
                                int column;
                                for (column = 1; column < colCounts[stage] + 1 && boardBuffers[player][column + 352] == 0; ++column) {
                                }
                                if (column == colCounts[stage] + 1 && (counters[player][1] & 32768) == 0) {
                                    counters[player][1] |= 32768;
                                    counters[player][26] += 10000;
                                    counters[player][10] += 10000;
                                }
                            }
                            counters[player][0] = 66;
                            counters[player][17] = 0;
                            break;
                        case 112:
                            nextState = 85;
                            break;
                        case 122:
                            // counters[player][72] grows by 3 per frame in the renderer, so this
                            // waits 21 frames. The rest matches the normal clear, except bit 512
                            // also needs counters[player][32] to be 10.
                            if (counters[player][72] > 60) {
                                counters[player][0] = 64;
                                if (counters[player][32] == 10 && (counters[player][65] != 0 || mode == 0)) {
                                    counters[player][1] |= 512;
                                }
                                counters[player][106] = 0;
                                if (counters[player][64] - (counters[player][65] - counters[player][75]) > 0) {
                                    if (counters[player][64] - counters[player][65] < 0) {
                                        counters[player][66] = 0;
                                    } else {
                                        counters[player][66] = 1;
                                    }
                                } else {
                                    counters[player][66] = 2;
                                }
                            }
                            break;
                    }
                }
                break;
            case 64:
            case 80:
                // One-time setup. High score entry runs only in stages 0 and 3, and a result of -1
                // skips the score table (bitPos 12).
                if (stateChanged) {
                    if (saveData[2] == 0) {
                        vibrate2(800);
                    }
                    menuChoice = -1;
                    if (stage == 0) {
                        menuChoice = insertHighScore(0);
                    } else if (stage == 3) {
                        menuChoice = insertHighScore(2);
                    }
                    if (menuChoice != -1) {
                        bitPos = 12;
                    }
                    counters[0][99] = 0;
                    counters[1][99] = 0;
                    // Mode 1 loads the result banners for the current language: images[11] always,
                    // and images[10] only with two players.
                    if (mode == 1) {
                        int leftIdx = 31;
                        int rightIdx = 35;
                        switch (languageIndex) {
                            case 1:
                                leftIdx = 32;
                                rightIdx = 36;
                                break;
                            case 2:
                                leftIdx = 31;
                                rightIdx = 37;
                                break;
                            case 3:
                                leftIdx = 33;
                                rightIdx = 38;
                                break;
                            case 4:
                                leftIdx = 34;
                                rightIdx = 39;
                                break;
                        }
                        if (direction == 2) {
                            openResource("/RES_IMG.bin");
                            images[11] = loadIndexedImage(leftIdx);
                            images[10] = loadIndexedImage(rightIdx);
                            closeDataStream();
                        } else {
                            openResource("/RES_IMG.bin");
                            images[11] = loadIndexedImage(leftIdx);
                            closeDataStream();
                        }
                    }
                    if (bitPos != 12) {
                        if (currentState == 64) {
                            bitPos = 3;
                        } else {
                            bitPos = 8;
                        }
                        frameCounter3 = 0;
                        if (mode == 0) {
                            audioPlayer.stopAll(32);
                        }
                    }
                }
                if (bitPos == 12) {
                    if (stateChanged) {
                        setSlot(1, 78);
                    }
                    // Key code 18 leaves the score table for the result screen: bitPos 3 in state
                    // 64, bitPos 8 in state 80.
                    if (isKeyJustPressed(18)) {
                        if (currentState == 64) {
                            bitPos = 3;
                        } else {
                            bitPos = 8;
                        }
                        frameCounter3 = 0;
                        if (mode == 0) {
                            audioPlayer.stopAll(32);
                        }
                    }
                    break;
                }
                if (currentState == 64) {
                    // The result shows for 41 ticks, then the two-row menu (bitPos 9) opens. Row 0
                    // returns to state 0 and row 1 goes to state 10.
                    if (bitPos == 3) {
                        if (frame > 120) {
                            bitPos = 9;
                        }
                        break;
                    }
                    if (bitPos == 9) {
                        if (isKeyJustPressed(10)) {
                            bitPos = 0;
                            switch (frameCounter3) {
                                case 0:
                                    nextState = 0;
                                    break stateSwitch;
                                case 1:
                                    bitPos = 11;
                                    nextState = 10;
                                    break stateSwitch;
                            }
                            break;
                        }
                        if (isKeyJustPressed(13)) {
                            if (frameCounter3 > 0) {
                                frameCounter3--;
                            } else {
                                frameCounter3 = 1;
                            }
                        } else if (isKeyJustPressed(16)) {
                            if (frameCounter3 < 1) {
                                frameCounter3++;
                            } else {
                                frameCounter3 = 0;
                            }
                        }
                        break;
                    }
                    if (isKeyJustPressed(10)) {
                        delayTicks = 16;
                    }
                } else {
                    if (bitPos == 8) {
                        // Next stage once frame passes 60: decodeBits rises by one and is saved to
                        // saveData[3] in mode 0 or saveData[4] in mode 1. From 10 on it is stored
                        // as 9 and play ends in state 96; below that, state 1 keeps the score.
                        if (frame > 60 && isKeyJustPressed(10)) {
                            decodeBits++;
                            if (mode == 0) {
                                if (decodeBits >= 10) {
                                    saveData[3] = 9;
                                    nextState = 96;
                                } else {
                                    saveData[3] = (byte) decodeBits;
                                    nextState = 1;
                                }
                            } else if (decodeBits >= 10) {
                                saveData[4] = 9;
                                nextState = 96;
                            } else {
                                saveData[4] = (byte) decodeBits;
                                nextState = 1;
                            }
                            savePackRecord(saveData);
                        }
                    }
                }
                break;

            case 85:
                // First tick: clears bit 32768 for both players. If both topped out, player 1's
                // bit 4 is dropped, so only player 0 counts as topped out.
                if (stateChanged) {
                    setSlot(1, 81);
                    counters[0][1] &= -32769;
                    counters[1][1] &= -32769;
                    if (direction == 2 && (counters[0][1] & 4) != 0 && (counters[1][1] & 4) != 0) {
                        counters[1][1] &= -5;
                    }
                }
                if (mode == 0) {
                    boolean waiting = false;
                    for (int player = 0; player < direction; ++player) {
                        // For each topped-out player, one row per 3 ticks goes from the bottom.
                        // counters[player][16] rises 12 per tick, and a row is taken when it is 0
                        // or has reached 32.
                        if ((counters[player][1] & 4) != 0 && (counters[player][16] == 0 || counters[player][16] >= 32)) {
                            // After rowCounts[stage] + 1 rows the player waits, and the game moves
                            // on to the result state.
                            if (counters[player][99] <= rowCounts[stage]) {
                                counters[player][16] = 0;
                                counters[player][1] |= 2;
                                counters[player][0] = 64;
                                counters[player][22] = 0;
                                // rowBase starts at 23 * 16 = 368, the wall row. In stage 0 only
                                // values 1 to 16 are taken, so wall cells (127) stay.
                                int rowBase = (23 - counters[player][99]) * 16;
                                counters[player][99]++;
                                for (int column = 1; column < colCounts[stage] + 1; ++column) {
                                    // Stage 0 moves the cells into pieceCells for the clear
                                    // animation and empties them. Other stages fill the row with
                                    // 11.
                                    if (stage == 0) {
                                        if (boardBuffers[player][column + rowBase] >= 1 && boardBuffers[player][column + rowBase] <= 16) {
                                            pieceCells[player][counters[player][22] * 2] = boardBuffers[player][column + rowBase];
                                            pieceCells[player][counters[player][22] * 2 + 1] = (char) (column + rowBase - 16 * baseLevels[stage]);
                                            boardBuffers[player][column + rowBase] = 0;
                                            counters[player][22]++;
                                        }
                                    } else {
                                        boardBuffers[player][column + rowBase] = 11;
                                    }
                                }
                                paintCells(player, counters[player][15], true);
                            } else {
                                counters[player][1] &= -3;
                                waiting = true;
                            }
                        }
                        counters[player][16] += 12;
                    }
                    // Stages 2 and 5 go to state 80 unless player 0 topped out. Every other case
                    // goes to state 64.
                    if (mode == 1 || waiting) {
                        if (stage == 2 || stage == 5) {
                            if ((counters[0][1] & 4) == 0) {
                                nextState = 80;
                            } else {
                                nextState = 64;
                            }
                        } else if (direction == 2) {
                            nextState = 64;
                        } else {
                            nextState = 64;
                        }
                    }
                } else if (mode == 1) {
                    if (stage == 2 || stage == 5) {
                        if ((counters[0][1] & 4) == 0) {
                            nextState = 80;
                        } else {
                            nextState = 64;
                        }
                    } else if (direction == 2) {
                        nextState = 64;
                    } else {
                        nextState = 64;
                    }
                }
                break;
            case 96:
                if (stateChanged) {
                    // Ending screen: plays the event, loads the ending image for the mode and
                    // saves once. Key code 18 is accepted after frame passes 60.
                    audioPlayer.handleEvent(9, 16);
                    openResource("/RES_IMG.bin");
                    if (mode == 1) {
                        setSlot(1, 81);
                        loadIndexedImage(29);
                    } else {
                        setSlot(1, 81);
                        loadIndexedImage(30);
                    }
                    closeDataStream();
                    frameCounter3 = 2;
                    savePackRecord(saveData);
                    setSlot(1, 81);
                }
                if (frame > 60) {
                    setSlot(1, 80);
                    if (isKeyJustPressed(18)) {
                        delayTicks = 16;
                    }
                }
                break;
        }
        if (currentState == 2) {
            setColor(0);
            fillScreenRect(0, 0, screenWidth, screenHeight);
            return;
        }
        if (currentState == 96) {
            if (mode == 0) {
                drawImageAt(images[30], 0, 0);
            } else {
                drawImageAt(images[29], 0, 0);
            }
            return;
        }
        drawImageAt(images[0], 0, 0);
        // The play field is drawn from state 48 on while the pause menu is closed.
        if (!inMenu && currentState >= 48) {
            // The displayed score catches up with the real score step by step
            for (int player = 0; player < direction; player++) {
                // The score is capped at 8 digits, the width it is padded to.
                if (counters[player][10] >= 100000000) {
                    counters[player][10] = 99999999;
                }
                if (counters[player][10] > counters[player][12]) {
                    int step;
                    // The displayed score moves by a fifth of the gap per frame, at least 10, and
                    // snaps to the real score instead of passing it. A gap of 1000 gives 200; a
                    // gap of 30 gives 10.
                    if ((step = (counters[player][10] - counters[player][12]) / 5) < 0) {
                        step = 0 - step;
                    }
                    if (step < 10) {
                        step = 10;
                    }
                    counters[player][12] += step;
                    if (counters[player][10] <= counters[player][12]) {
                        counters[player][12] = counters[player][10];
                    }
                }
            }
            for (int player = 0; player < direction; player++) {
                // levelLayouts[player][stage] holds board x, y, next-piece x, y, and bar x, y at
                // indexes 0 to 5.
                int boardX = levelLayouts[player][stage][0];
                int boardY = levelLayouts[player][stage][1];
                // With bit 2 clear, images[1 + player] is drawn as the board. With it set,
                // paintCells redraws the cells.
                if ((counters[player][1] & 2) == 0) {
                    drawImageAt(images[1 + player], boardX, boardY);
                    if (stage == 0 && counters[player][100] == 0) {
                        setColor(16777215);
                        int drawX = boardX;
                        for (int column = 1; column < colCounts[stage] + 1; column++) {
                            int drawY = boardY;
                            // Only rows from baseLevels[stage] to 22 are visible, each drawn 16
                            // pixels below the last from the board origin.
                            for (int row = 16 * baseLevels[stage]; row < 368; row += 16) {
                                if (charBuffer[column + row] != 0 && boardBuffers[player][column + row] != 0) {
                                    drawScreenRect(drawX, drawY, 16, 16);
                                }
                                drawY += 16;
                            }
                            drawX += 16;
                        }
                    }
                } else {
                    paintCells(player, counters[player][15], false);
                    if (counters[player][0] == 64) {
                        if (counters[player][15] == 0) {
                            for (int piece = 0; piece < counters[player][22]; piece++) {
                                // pieceCells keeps cell indices relative to the first visible row.
                                // 35 gives column 3, row 2, drawn at boardX + 32, boardY + 32.
                                int pieceX = boardX + (pieceCells[player][piece * 2 + 1] % 16 - 1) * 16;
                                int pieceY = boardY + pieceCells[player][piece * 2 + 1] / 16 * 16;
                                setClipRect(pieceX, pieceY, 16, 16);
                                if (counters[player][16] / 3 > 2) {
                                    drawImageAt(gemImages[11], pieceX, pieceY - (counters[player][16] / 3 - 2) / 2 * 16);
                                }
                                if (counters[player][16] / 3 < 8) {
                                    drawImageAt(gemImages[11], pieceX - 16, pieceY - counters[player][16] / 3 / 2 * 16);
                                }
                                // Spark count per cell comes from counters[player][13], capped at
                                // 4.
                                int spark = counters[player][13];
                                if (spark > 4) {
                                    spark = 4;
                                }
                                while (spark > 0) {
                                    setClipRect(pieceX + (spark & 1) * 8 - 2, pieceY + (spark - (piece & 1)) * 4 - counters[player][16] / 3, 12, 12);
                                    drawImageAt(gemImages[11], pieceX + (spark & 1) * 8 - 2 - 32, pieceY + (spark - (piece & 1)) * 4 - counters[player][16] / 3 - counters[player][16] / 3 / (spark + 1) % 6 * 12);
                                    --spark;
                                }
                            }
                        } else {
                            for (int piece = 0; piece < counters[player][22]; piece++) {
                                int pieceX = boardX + (pieceCells[player][piece * 2 + 1] % 16 - 1) * 16;
                                int pieceY = boardY + pieceCells[player][piece * 2 + 1] / 16 * 16;
                                if (counters[player][16] / 3 < 3) {
                                    setClipRect(pieceX, pieceY, 16, 16);
                                    drawImageAt(gemImages[pieceCells[player][piece * 2] - 1 + 6], pieceX - (1 + counters[player][16] / 3 % 8) * 16, pieceY);
                                } else if (counters[player][16] / 3 < 7) {
                                    for (int step = 0; step < 4; ++step) {
                                        int stepX;
                                        if (step < 2) {
                                            stepX = boardX + (pieceCells[player][piece * 2 + 1] % 16 - 1) * 16 + (-step * counters[player][16] - 3) / 3 * 2;
                                        } else {
                                            stepX = boardX + (pieceCells[player][piece * 2 + 1] % 16 - 1) * 16 + ((step - 1) * counters[player][16] - 3) / 3 * 2;
                                        }
                                        int stepY = boardY + pieceCells[player][piece * 2 + 1] / 16 * 16 + sinFromTable(counters[player][16] * 90 / 32) / 16;
                                        setClipRect(stepX, stepY, 16, 16);
                                        drawImageAt(gemImages[pieceCells[player][piece * 2] - 1 + 6], stepX + step - (1 + counters[player][16] / 3 % 8) * 16, stepY);
                                    }
                                }
                            }
                        }
                    }
                }
                // Special effect: counters[player][72] grows 3 per frame and the board outline
                // flashes on alternate steps. The shape follows counters[player][32] (8, 9 or 10).
                // Clearing bit 65536 ends it: after 80 for value 8, after 60 for 9 and 10.
                if ((counters[player][1] & 65536) != 0) {
                    counters[player][72] += 3;
                    if ((counters[player][72] / 3 & 1) == 0) {
                        setColor(16711935);
                        drawScreenRect(boardX, boardY, 96, 208);
                    }
                    // The effect centres on the locked piece: x from its column, y relative to the
                    // first visible row.
                    int effectX = counters[player][2] / 16 * 16 + boardX - 16;
                    int effectY = counters[player][3] * 16 / 16 + boardY - baseLevels[stage] * 16;
                    switch (counters[player][32]) {
                        case 8:
                            for (int particle = 0; particle < 12; particle++) {
                                int px;
                                int py;
                                if (counters[player][72] < 40) {
                                    px = effectX + (particle * 8 - effectX + boardX) * counters[player][72] / 40;
                                    py = effectY;
                                } else {
                                    px = effectX + (particle * 8 - effectX + boardX);
                                    py = effectY + (counters[player][72] - 40) * 5;
                                }
                                setClipRect(px, py, 12, 12);
                                drawImageAt(gemImages[11], px - 32, py - frame / 3 % 5 * 12);
                            }
                            if (counters[player][72] > 80) {
                                counters[player][1] &= -65537;
                            }
                            break;

                        case 9:
                            for (int particle = 0; particle < 32; particle++) {
                                // Value 9: 32 particles on a circle (angle step 22) close in over
                                // 60 units. The second 16 run 10 units ahead.
                                int px = effectX + sinFromTable(particle * 22) * 2 * (60 - counters[player][72] - particle / 16 * 10) / 60;
                                int py = effectY + cosFromTable(particle * 22) * 2 * (60 - counters[player][72] - particle / 16 * 10) / 60;
                                setClipRect(px, py, 12, 12);
                                drawImageAt(gemImages[11], px - 32, py - frame / 3 % 5 * 12);
                            }
                            if (counters[player][72] > 60) {
                                counters[player][1] &= -65537;
                            }
                            break;

                        case 10:
                            for (int particle = 0; particle < 32; particle++) {
                                int px;
                                int py;
                                // Value 10: particle n leaves the centre n units late and spreads
                                // outward.
                                if (counters[player][72] - particle >= 0) {
                                    px = effectX + sinFromTable(particle * 22) * 2 * (counters[player][72] - particle) / 60;
                                    py = effectY + cosFromTable(particle * 22) * 2 * (counters[player][72] - particle) / 60;
                                } else {
                                    px = effectX;
                                    py = effectY;
                                }
                                setClipRect(px, py, 12, 12);
                                drawImageAt(gemImages[11], px - 32, py - frame / 3 % 5 * 12);
                            }
                            if (counters[player][72] > 60) {
                                counters[player][1] &= -65537;
                            }
                            break;
                    }
                }
                setClipRect(0, 0, screenWidth, screenHeight);
                // counters[player][98] is 0 while no sparkle runs. Each frame one random visible
                // cell is tried, and it is taken only when it holds a block (mode 1: values 1 to 5
                // with altTextBuffers 0).
                if (counters[player][98] == 0) {
                    // Pick a random cell for the next sparkle animation
                    int hintCol = randomInt(colCounts[stage]) + 1;
                    int hintRow = randomInt(rowCounts[stage]) + baseLevels[stage];
                    int hintCell = hintCol + hintRow * 16;
                    if (mode == 0) {
                        if (boardBuffers[player][hintCell] != 0 && boardBuffers[player][hintCell] != 255) {
                            counters[player][96] = hintCol;
                            counters[player][97] = hintRow;
                            counters[player][98] = 1;
                        }
                    } else if (boardBuffers[player][hintCell] >= 1 && boardBuffers[player][hintCell] <= 5 && altTextBuffers[player][hintCell] == 0) {
                        counters[player][96] = hintCol;
                        counters[player][97] = hintRow;
                        counters[player][98] = 1;
                    }
                } else {
                    int hintCol = counters[player][96];
                    int hintRow = counters[player][97];
                    int hintCell = hintCol + hintRow * 16;
                    // The sparkle stops once the cell is empty, sliding or 255, or in mode 1 has a
                    // nonzero altTextBuffers entry.
                    if (boardBuffers[player][hintCell] != 0 && cellShifts[player][hintCell] == 0 && boardBuffers[player][hintCell] != 255 && (mode == 0 || altTextBuffers[player][hintCell] == 0)) {
                        int dstX = boardX + (hintCol - 1) * 16;
                        int dstY = boardY + (hintRow - baseLevels[stage]) * 16;
                        setClipRect(dstX, dstY, 16, 16);
                        // The background is redrawn under the cell before each sparkle frame.
                        drawImageAt(images[0], 0, 0);
                        if (mode != 0) {
                            drawImageAt(gemImages[boardBuffers[player][hintCell] - 1 + 6], dstX - (144 + counters[player][98] % 5 * 16), dstY);
                            counters[player][98]++;
                            // Sparkle length for mode 1 values 1 to 6; mode 0 always uses 4
                            // frames.
                            int[] frameCounts = {10, 8, 12, 10, 5, 3};
                            if (counters[player][98] >= frameCounts[boardBuffers[player][hintCell] - 1]) {
                                counters[player][98] = 0;
                            }
                        } else {
                            drawImageAt(gemImages[boardBuffers[player][hintCell] - 1], dstX - counters[player][98] % 4 * 16, dstY);
                            counters[player][98]++;
                            if (counters[player][98] >= 4) {
                                counters[player][98] = 0;
                            }
                        }
                    } else {
                        counters[player][98] = 0;
                    }
                }
                if ((counters[player][1] & 1) == 1) {
                    if (counters[player][15] == 0) {
                        // Piece y counts from row 0, so baseLevels[stage] * 16 is subtracted for
                        // the hidden rows.
                        int cellX = counters[player][2] * 16 / 16 + boardX - 16;
                        int cellY = counters[player][3] * 16 / 16 + boardY - baseLevels[stage] * 16;
                        setClipRect(cellX, cellY, 16, 16);
                        drawImageAt(gemImages[counters[player][32] - 1], cellX - frame / 3 % 4 * 16, cellY);
                        setClipRect(cellX, cellY - 16, 16, 16);
                        drawImageAt(gemImages[counters[player][33] - 1], cellX - frame / 3 % 4 * 16, cellY - 16);
                        setClipRect(cellX, cellY - 32, 16, 16);
                        drawImageAt(gemImages[counters[player][34] - 1], cellX - frame / 3 % 4 * 16, cellY - 32);
                        int panelX;
                        int panelY;
                        if (player == 1) {
                            panelX = 140;
                            panelY = 48;
                        } else if (stage == 0) {
                            panelX = 8;
                            panelY = 56;
                        } else {
                            panelX = 4;
                            panelY = 48;
                        }
                        setClipRect(panelX, panelY - 48, 96, 48);
                        drawImageAt(images[0], 0, 0);
                    } else {
                        int cellX = counters[player][2] * 16 / 16 + boardX - 16;
                        int cellY = counters[player][3] * 16 / 16 + boardY - baseLevels[stage] * 16;
                        setClipRect(cellX, cellY, 16, 16);
                        if ((frame / 3 & 2) != 0) {
                            drawImageAt(gemImages[counters[player][32] - 1], cellX, cellY);
                        } else {
                            drawImageAt(gemImages[counters[player][32] - 1 + 6], cellX, cellY);
                        }
                        // The second cell is offset by orientation. For the one frame after a turn
                        // (counters[player][8] nonzero) it is drawn half way, 8 pixels on each
                        // axis.
                        switch (counters[player][7]) {
                            case 0:
                                if (counters[player][8] == 0) {
                                    cellY -= 16;
                                } else if (counters[player][8] > 0) {
                                    cellY -= 8;
                                    cellX += 8;
                                } else {
                                    cellY -= 8;
                                    cellX -= 8;
                                }
                                break;
                            case 1:
                                if (counters[player][8] == 0) {
                                    cellX += 16;
                                } else if (counters[player][8] > 0) {
                                    cellY += 8;
                                    cellX += 8;
                                } else {
                                    cellY -= 8;
                                    cellX += 8;
                                }
                                break;
                            case 2:
                                if (counters[player][8] == 0) {
                                    cellY += 16;
                                } else if (counters[player][8] > 0) {
                                    cellX -= 8;
                                    cellY += 8;
                                } else {
                                    cellX += 8;
                                    cellY += 8;
                                }
                                break;
                            case 3:
                                if (counters[player][8] == 0) {
                                    cellX -= 16;
                                } else if (counters[player][8] > 0) {
                                    cellY -= 8;
                                    cellX -= 8;
                                } else {
                                    cellY += 8;
                                    cellX -= 8;
                                }
                                break;
                        }
                        setClipRect(cellX, cellY, 16, 16);
                        drawImageAt(gemImages[counters[player][33] - 1], cellX, cellY);
                    }
                    setClipRect(0, 0, screenWidth, screenHeight);
                }
                int nextX = levelLayouts[player][stage][2];
                int nextY = levelLayouts[player][stage][3];
                if (counters[player][15] == 0) {
                    // Special pieces (7 or more) in the next slot are animated; others are drawn
                    // still.
                    if (counters[player][36] >= 7) {
                        setClipRect(nextX, nextY, 16, 16);
                        drawImageAt(gemImages[counters[player][36] - 1], nextX - frame / 3 % 4 * 16, nextY);
                        setClipRect(nextX, nextY - 16, 16, 16);
                        drawImageAt(gemImages[counters[player][37] - 1], nextX - frame / 3 % 4 * 16, nextY - 16);
                        setClipRect(nextX, nextY - 32, 16, 16);
                        drawImageAt(gemImages[counters[player][38] - 1], nextX - frame / 3 % 4 * 16, nextY - 32);
                    } else {
                        setClipRect(nextX, nextY, 16, 16);
                        drawImageAt(gemImages[counters[player][36] - 1], nextX, nextY);
                        setClipRect(nextX, nextY - 16, 16, 16);
                        drawImageAt(gemImages[counters[player][37] - 1], nextX, nextY - 16);
                        setClipRect(nextX, nextY - 32, 16, 16);
                        drawImageAt(gemImages[counters[player][38] - 1], nextX, nextY - 32);
                    }
                    if (direction == 2) {
                        setClipRect(0, 0, screenWidth, screenHeight);
                        int barX = levelLayouts[player][stage][4];
                        int barY = levelLayouts[player][stage][5] - 14;
                        int colorHigh = 16711680;
                        int colorMid = 13565952;
                        int colorLow = 9371648;
                        int barLength;
                        // Bar length is (500 - value) * 50 / 500: 500 gives 0, 250 gives 25, 0
                        // gives 50 pixels. With bit 4096 the value is counters[player][108], else
                        // counters[player][28].
                        if ((counters[player][1] & 4096) != 0) {
                            barLength = (500 - counters[player][108]) * 50 / 500;
                        } else {
                            barLength = (500 - counters[player][28]) * 50 / 500;
                        }
                        // Bit 8192 alternates the bar between white and red each frame step while
                        // the attack burst shows.
                        if ((counters[player][1] & 8192) != 0) {
                            if ((frame / 3 & 1) == 0) {
                                setColor(16777215);
                            } else {
                                setColor(colorHigh);
                            }
                            fillScreenRect(barX, barY + 50 - barLength, 5, barLength);
                        } else {
                            setColor(colorLow);
                            fillScreenRect(barX, barY + 50 - barLength, 1, barLength);
                            fillScreenRect(barX + 4, barY + 50 - barLength, 1, barLength);
                            setColor(colorMid);
                            fillScreenRect(barX + 2, barY + 50 - barLength, 1, barLength);
                            fillScreenRect(barX + 3, barY + 50 - barLength, 1, barLength);
                            setColor(colorHigh);
                            fillScreenRect(barX + 1, barY + 50 - barLength, 1, barLength);
                        }
                    }
                } else {
                    if (player == 0) {
                        // The two later slot values (40, 41) are drawn 8 pixels wide: right of the
                        // next piece for player 0, left of it for player 1.
                        setClipRect(nextX + 16, nextY + 8, 8, 16);
                        drawImageAt(gemImages[14], nextX + 16 - (counters[player][40] - 1) * 16, nextY + 8);
                        setClipRect(nextX + 16, nextY + 8 - 16, 8, 16);
                        drawImageAt(gemImages[14], nextX + 16 - (counters[player][41] - 1) * 16, nextY + 8 - 16);
                    } else {
                        setClipRect(nextX - 8, nextY + 8, 8, 16);
                        drawImageAt(gemImages[14], nextX - 16 - (counters[player][40] - 1) * 16, nextY + 8);
                        setClipRect(nextX - 8, nextY + 8 - 16, 8, 16);
                        drawImageAt(gemImages[14], nextX - 16 - (counters[player][41] - 1) * 16, nextY + 8 - 16);
                    }
                    setClipRect(nextX, nextY, 16, 16);
                    drawImageAt(gemImages[14], nextX - (counters[player][36] - 1) * 16, nextY);
                    setClipRect(nextX, nextY - 16, 16, 16);
                    drawImageAt(gemImages[14], nextX - (counters[player][37] - 1) * 16, nextY - 16);
                }
                if (mode == 1) {
                    if (direction == 2) {
                        int iconX = boardX;
                        int iconY = boardY - 16;
                        int shift = 0;
                        if ((counters[player][1] & 512) != 0 && counters[player][106] < 32) {
                            shift = counters[player][75];
                        }
                        int pending;
                        // The opponent's outgoing amount not yet offset by its own incoming is
                        // floored at 0 and shown here as already arriving.
                        if ((pending = counters[player + 1 & 1][65] - counters[player + 1 & 1][75] - (counters[player + 1 & 1][64] + counters[player + 1 & 1][78])) < 0) {
                            pending = 0;
                        }
                        int remaining = counters[player][64] + counters[player][78] - (counters[player][65] - shift) + pending;
                        // Greedy split into at most 6 icons worth 720, 360, 180, 90, 30, 6 or 1.
                        // 800 draws 720, 30, 30, 6, 6, 6 and leaves 2 undrawn.
                        for (int icon = 0; icon < 6 && remaining > 0; icon++) {
                            int iconOffset;
                            if (remaining >= 720) {
                                iconOffset = 96;
                                remaining -= 720;
                            } else if (remaining >= 360) {
                                iconOffset = 80;
                                remaining -= 360;
                            } else if (remaining >= 180) {
                                iconOffset = 64;
                                remaining -= 180;
                            } else if (remaining >= 90) {
                                iconOffset = 48;
                                remaining -= 90;
                            } else if (remaining >= 30) {
                                iconOffset = 32;
                                remaining -= 30;
                            } else if (remaining >= 6) {
                                iconOffset = 16;
                                remaining -= 6;
                            } else {
                                iconOffset = 0;
                                remaining--;
                            }
                            setClipRect(iconX, iconY, 16, 16);
                            drawImageAt(gemImages[13], iconX - iconOffset, iconY);
                            iconX += 16;
                        }
                    } else {
                        int fx = 180 + animState[2];
                        int[][] frameTable;
                        // frameTable[animation] is {frame count, first frame}, and each frame
                        // lasts 4 ticks. The sheet holds 4 frames of 32 pixels per row, so frame 4
                        // is column 0, row 1.
                        int frameIndex = (frameTable = new int[][]{{1, 0}, {2, 1}, {3, 3}, {2, 6}, {2, 8}, {2, 10}})[animState[0]][1] + (animState[1] >> 2);
                        setClipRect(fx, 52, 32, 32);
                        drawImageAt(images[22], fx - (frameIndex & 3) * 32, 52 - (frameIndex >> 2) * 32);
                        animState[1]++;
                        if (frameTable[animState[0]][0] <= animState[1] >> 2) {
                            animState[1] = 0;
                            animState[5]++;
                        }

                        switch (animState[0]) {
                            case 0:
                                // The idle animation can switch after 10 frames, on a tick where
                                // randomInt(10) returns 1, to animation randomInt(6).
                                if (animState[5] >= 10 && randomInt(10) == 1) {
                                    animState[0] = randomInt(6);
                                    animState[1] = 0;
                                    animState[5] = 0;
                                }
                                break;
                            case 1:
                                if (animState[5] > 5) {
                                    animState[0] = 0;
                                }
                                break;
                            case 2:
                                if (animState[5] >= 1) {
                                    animState[0] = 0;
                                }
                                break;
                            case 3:
                                // Animations 3 and 4 drift the figure one pixel per tick, up to 15
                                // either side of x 180.
                                if (animState[2] < 15) {
                                    animState[2]++;
                                }
                                if (animState[5] >= 3 && randomInt(30) == 1) {
                                    animState[0] = 0;
                                }
                                break;
                            case 4:
                                if (animState[2] > -15) {
                                    animState[2]--;
                                }
                                if (animState[5] >= 3 && randomInt(30) == 1) {
                                    animState[0] = 0;
                                }
                                break;
                            case 5:
                                if (animState[5] > 1) {
                                    animState[0] = 0;
                                }
                                break;
                        }
                    }
                } else {
                    if (stage == 0) {
                        setClipRect(0, 0, screenWidth, screenHeight);
                        drawImageAt(images[23 + backdropIndex], 180, 66);
                        // Flashes only on backdrops 0 and 4, using the same formula as
                        // backdropIndex. Each flash runs 6 frames at a random point inside the
                        // backdrop image.
                        if ((counters[player][14] - counters[player][100] * 5) / 2 % 5 == 0 || (counters[player][14] - counters[player][100] * 5) / 2 % 5 == 4) {
                            if (flashIndex >= 6) {
                                flashIndex = 0;
                                flashX = 180 + randomInt(images[23 + backdropIndex].getWidth());
                                flashY = 66 + randomInt(images[23 + backdropIndex].getHeight());
                            } else {
                                int sx = flashX;
                                int sy = flashY;
                                setClipRect(sx, sy, 12, 12);
                                drawImageAt(gemImages[11], sx - 32, sy - flashIndex * 12);
                                ++flashIndex;
                            }
                        }
                    }
                }
                setClipRect(0, 0, screenWidth, screenHeight);
                if (mode == 0) {
                    if (direction == 1) {
                        int scoreWidth = renderer.getLineWidth(3, "00000000 ");
                        int timeWidth = renderer.getLineWidth(3, "00000000 ");
                        int spaceWidth = renderer.getLineWidth(3, " ");
                        // Panel strings are rebuilt only when the displayed score differs from the
                        // one cached in counters[player][113], or is 0.
                        if (counters[player][113] != counters[player][12] || counters[player][12] == 0) {
                            setPaddedText(counters[player][12], 8);
                            codeTables[0] = paddedText;
                            setPaddedText(counters[player][14], 3);
                            codeTables[1] = paddedText;
                            setPaddedText(counters[player][20], 6);
                            codeTables[2] = paddedText;
                            setPaddedText(counters[player][26], 6);
                            codeTables[3] = paddedText;
                            counters[player][113] = counters[player][12];
                        }
                        setColor(3087890);
                        // Each field's background is filled before its text is drawn, so a shorter
                        // value leaves nothing behind.
                        fillScreenRect(217 + spaceWidth / 2 - scoreWidth, 169, scoreWidth, renderer.getGlyphHeight(3));
                        renderer.drawString(3, codeTables[0], 217, 169, 4);
                        setColor(3087890);
                        fillScreenRect(217 + spaceWidth / 2 - scoreWidth, 210, scoreWidth, renderer.getGlyphHeight(3));
                        renderer.drawString(3, codeTables[1], 217, 210, 4);
                        setColor(3087890);
                        fillScreenRect(217 + spaceWidth / 2 - scoreWidth, 251, scoreWidth, renderer.getGlyphHeight(3));
                        renderer.drawString(3, codeTables[2], 217, 251, 4);
                        setColor(3087890);
                        fillScreenRect(170 + spaceWidth / 2 - timeWidth + 2 * spaceWidth, 120, timeWidth - 2 * spaceWidth, renderer.getGlyphHeight(3));
                        renderer.drawString(3, codeTables[3], 170, 120, 4);
                    }
                } else {
                    if (direction == 1) {
                        if (counters[player][113] != counters[player][12] || counters[player][12] == 0) {
                            setPaddedText(counters[player][12], 8);
                            codeTables[0] = paddedText;
                            setPaddedText(counters[player][26], 6);
                            codeTables[1] = paddedText;
                            setPaddedText(counters[player][20], 6);
                            codeTables[2] = paddedText;
                            setPaddedText(counters[player][30], 3);
                            codeTables[3] = paddedText;
                            counters[player][113] = counters[player][12];
                        }
                        renderer.drawString(0, codeTables[0], 228, 247, 4);
                        renderer.drawString(0, codeTables[1], 228, 208, 4);
                        renderer.drawString(0, codeTables[2], 180, 169, 4);
                        renderer.drawString(0, codeTables[3], 228, 169, 4);
                    }
                    // The count text shows from 2 up, during play only, and not once bit 32768 is
                    // set.
                    if ((counters[player][1] & 32768) == 0 && counters[player][13] >= 2 && currentState == 48) {
                        renderer.currentWidth = 96;
                        if (direction == 2) {
                            if (player == 0) {
                                renderer.drawString(1, new StringBuffer().append(counters[player][13]).append(" ").append(strings[88]).toString(), 52, screenHeight / 2, 160);
                            } else {
                                renderer.drawString(1, new StringBuffer().append(counters[player][13]).append(" ").append(strings[88]).toString(), 188, screenHeight / 2, 160);
                            }
                        } else {
                            renderer.drawString(1, new StringBuffer().append(counters[player][13]).append(" ").append(strings[88]).toString(), 58, screenHeight / 2, 160);
                        }
                    }
                }
                setClipRect(0, 0, screenWidth, screenHeight);
                if ((counters[player][1] & 32768) != 0 && mode == 1) {
                    if (direction == 2) {
                        renderer.currentWidth = 96;
                        if (player == 0) {
                            renderer.drawString(1, new StringBuffer().append("").append(strings[83]).toString(), 50, screenHeight / 2, 128);
                        } else {
                            renderer.drawString(1, new StringBuffer().append("").append(strings[83]).toString(), 50, screenHeight / 2, 128);
                        }
                    } else {
                        renderer.currentWidth = 96;
                        renderer.drawString(1, new StringBuffer().append("").append(strings[83]).toString(), 60, screenHeight / 2, 128);
                    }
                }
            }
            // Two-player mode 0 attack: counters[player][106] rises 3 per frame. Up to 32 the
            // cleared cells fly to the bar, up to 53 a burst plays at the bar top, then bits 512
            // and 8192 are cleared.
            if (mode == 0 && direction == 2) {
                for (int player = 0; player < 2; player++) {
                    if ((counters[player][1] & 512) != 0) {
                        int boardX = levelLayouts[player][stage][0];
                        int boardY = levelLayouts[player][stage][1];
                        counters[player][106] += 3;
                        if (counters[player][106] <= 32) {
                            for (int piece = 0; piece < counters[player][22]; piece++) {
                                int pieceX = boardX + (pieceCells[player][piece * 2 + 1] % 16 - 1) * 16;
                                int pieceY = boardY + pieceCells[player][piece * 2 + 1] / 16 * 16;
                                int tx = pieceX + (levelLayouts[player][stage][4] - 16 - pieceX) * counters[player][106] / 32;
                                int ty = pieceY + (levelLayouts[player][stage][5] + cosFromTable(90 * counters[player][106] / 32) - pieceY) * counters[player][106] / 32;
                                setClipRect(tx, ty, 16, 16);
                                drawImageAt(gemImages[15], tx - counters[player][106] / 3 % 5 * 16, ty);
                            }
                        } else if (counters[player][106] <= 53) {
                            counters[player][1] &= -4097;
                            counters[player][1] |= 8192;
                            int barPct;
                            if ((counters[player][1] & 4096) != 0) {
                                barPct = (500 - counters[player][108]) * 50 / 500;
                            } else {
                                barPct = (500 - counters[player][28]) * 50 / 500;
                            }
                            int barX = levelLayouts[player][stage][4] - 12;
                            int barY = levelLayouts[player][stage][5] + 50 - (barPct + 16);
                            setClipRect(barX, barY, 32, 32);
                            drawImageAt(gemImages[12], barX - (counters[player][106] - 32) / 3 * 32, barY);
                        } else {
                            counters[player][1] &= -8193;
                            counters[player][1] &= -513;
                            counters[player][106] = 0;
                        }
                    }
                }
            } else if (mode == 1 && direction == 2) {
                // Two-player mode 1 attack, chosen by counters[player][66]. With 0 the cells fly
                // to this board's marker, burst, then cross to the other board (to 96). With 1 it
                // ends after this board's burst, and with 2 the cells fly straight to the other
                // board.
                for (int player = 0; player < 2; player++) {
                    if ((counters[player][1] & 512) != 0) {
                        int boardX = levelLayouts[player][stage][0];
                        int boardY = levelLayouts[player][stage][1];
                        counters[player][106] += 3;
                        if (counters[player][66] == 0) {
                            if (counters[player][106] == 64) {
                                counters[player][75] = 0;
                            }
                        } else if (counters[player][106] == 32) {
                            counters[player][75] = 0;
                        }
                        if (counters[player][66] <= 1) {
                            if (counters[player][106] <= 32) {
                                for (int piece = 0; piece < counters[player][22]; piece++) {
                                    int pieceX = boardX + (pieceCells[player][piece * 2 + 1] % 16 - 1) * 16;
                                    int pieceY = boardY + pieceCells[player][piece * 2 + 1] / 16 * 16;
                                    int tx = pieceX + (levelLayouts[player][stage][0] + 42 - pieceX) * counters[player][106] / 32;
                                    int ty = pieceY + (levelLayouts[player + 1 & 1][stage][1] + cosFromTable(90 * counters[player][106] / 32) * 2 - pieceY) * counters[player][106] / 32;
                                    setClipRect(tx, ty, 16, 16);
                                    drawImageAt(gemImages[15], tx - counters[player][106] / 3 % 5 * 16, ty);
                                }
                            } else if (counters[player][106] <= 64) {
                                int midX = levelLayouts[player][stage][0] + 42;
                                int midY = levelLayouts[player][stage][1] - 16;
                                setClipRect(midX, midY, 32, 32);
                                drawImageAt(gemImages[12], midX - (counters[player][106] - 32) / 3 * 32, midY);
                                if (counters[player][66] == 0) {
                                    int delta = counters[player][106] - 32;
                                    for (int piece = 0; piece < counters[player][22]; piece++) {
                                        int startX = boardX + 42;
                                        int startY = boardY;
                                        int endX = startX + (levelLayouts[player + 1 & 1][stage][0] + 42 - startX) * delta / 32;
                                        int endY = startY + (levelLayouts[player + 1 & 1][stage][1] + cosFromTable(90 * delta / 32) * 2 - startY) / 32;
                                        setClipRect(endX, endY, 16, 16);
                                        drawImageAt(gemImages[15], endX - counters[player][106] / 3 % 5 * 16, endY);
                                    }
                                }
                                setClipRect(0, 0, screenWidth, screenHeight);
                                renderer.drawString(1, strings[82], screenWidth / 2, boardY + 60, 8);
                            } else if (counters[player][106] <= 96) {
                                if (counters[player][66] == 0) {
                                    int midX = levelLayouts[player + 1 & 1][stage][0] + 42;
                                    int midY = levelLayouts[player + 1 & 1][stage][1] - 16;
                                    setClipRect(midX, midY, 32, 32);
                                    drawImageAt(gemImages[12], midX - (counters[player][106] - 64) / 3 * 32, midY);
                                } else {
                                    counters[player][1] &= -513;
                                    counters[player][106] = 0;
                                }
                            } else {
                                counters[player][1] &= -513;
                                counters[player][106] = 0;
                            }
                        } else if (counters[player][106] <= 32) {
                            for (int piece = 0; piece < counters[player][22]; piece++) {
                                int pieceX = boardX + (pieceCells[player][piece * 2 + 1] % 16 - 1) * 16;
                                int pieceY = boardY + pieceCells[player][piece * 2 + 1] / 16 * 16;
                                int tx = pieceX + (levelLayouts[player + 1 & 1][stage][0] + 42 - pieceX) * counters[player][106] / 32;
                                int ty = pieceY + (levelLayouts[player + 1 & 1][stage][1] + cosFromTable(90 * counters[player][106] / 32) * 2 - pieceY) * counters[player][106] / 32;
                                setClipRect(tx, ty, 16, 16);
                                drawImageAt(gemImages[15], tx - counters[player][106] / 3 % 5 * 16, ty);
                            }
                        } else if (counters[player][106] <= 64) {
                            int midX = levelLayouts[player + 1 & 1][stage][0] + 42;
                            int midY = levelLayouts[player + 1 & 1][stage][1] - 16;
                            setClipRect(midX, midY, 32, 32);
                            drawImageAt(gemImages[12], midX - (counters[player][106] - 32) / 3 * 32, midY);
                        } else {
                            counters[player][1] &= -513;
                            counters[player][106] = 0;
                        }
                    }
                }
            }
        } else if (inMenu) {
            // Pause menu over a dimmed screen
            setColor(0);
            // Pause menu: every other pixel row is blacked out to dim the frame beneath.
            for (int y = 0; y < screenHeight; y += 2) {
                fillScreenRect(0, y, screenWidth, 1);
            }
            int fontId = 2;
            if (mode == 0) {
                fontId = 4;
            }
            int lineWidth = renderer.getTextWidth(fontId, strings[91]);
            int extra = 0;
            int menuTop = 40 + renderer.getGlyphHeight(fontId) + 24 / 2 + 10;
            drawFrame(screenWidth / 2 - lineWidth / 2, 40, lineWidth, renderer.getGlyphHeight(fontId) + 24 / 2);
            Image image;
            Graphics titleGraphics = (image = Image.createImage(renderer.getTextWidth(fontId, strings[91]), renderer.getGlyphHeight(fontId))).getGraphics();
            if (mode == 0) {
                titleGraphics.setColor(4259840);
            } else {
                titleGraphics.setColor(16751686);
            }
            titleGraphics.fillRect(0, 0, lineWidth, renderer.getGlyphHeight(fontId));
            renderer.graphics = titleGraphics;
            renderer.drawString(fontId, strings[91], 0, 0, 2);
            renderer.graphics = graphics;
            // The title is drawn in 14 vertical strips, each shifted by sinFromTable((frame + x) *
            // 3 % 360) / 20.
            for (int x = 0; x < image.getWidth(); x += image.getWidth() / 14) {
                int bob = sinFromTable((frame + x) * 3 % 360) / 20;
                setClipRect(screenWidth / 2 + x - image.getWidth() / 2, 40 + bob + 6 - 2, image.getWidth() / 14, image.getHeight());
                drawImageAt(image, screenWidth / 2 - image.getWidth() / 2, 40 + bob + 6 - 2);
            }
            setClipRect(0, 0, screenWidth, screenHeight);
            String[] options = {strings[21], strings[22]};
            String selected = strings[21];
            if (!audioPlayer.enabled) {
                selected = strings[22];
            }
            // The box width fits the widest of the four rows, using the current sound and
            // saveData[2] labels.
            int maxWidth;
            if ((maxWidth = renderer.getTextWidth(0, strings[5])) < renderer.getTextWidth(0, strings[4])) {
                maxWidth = renderer.getTextWidth(0, strings[4]);
            }
            if (maxWidth < renderer.getTextWidth(0, new StringBuffer().append(strings[49]).append(" <").append(selected).append(">").toString())) {
                maxWidth = renderer.getTextWidth(0, new StringBuffer().append(strings[49]).append(" <").append(selected).append(">").toString());
            }
            if (maxWidth < renderer.getTextWidth(0, new StringBuffer().append(strings[50]).append(" <").append(options[saveData[2]]).append(">").toString())) {
                maxWidth = renderer.getTextWidth(0, new StringBuffer().append(strings[50]).append(" <").append(options[saveData[2]]).append(">").toString());
            }
            int rowHeight = 4 * renderer.getGlyphHeight(0);
            int boxY;
            // The box is centred but kept below the title frame.
            if ((boxY = screenHeight / 2 - rowHeight / 2) < menuTop) {
                boxY = menuTop;
            }
            drawFrame((screenWidth - maxWidth - 48) / 2, boxY, maxWidth + 48, rowHeight);
            int arrowGem = 0;
            if (mode == 0) {
                arrowGem = 5;
            }
            int arrowLeftX = (screenWidth - maxWidth >> 1) - 16 - 2;
            int arrowRightX = (screenWidth + maxWidth >> 1) + 4;
            // Markers sit on the selected row, rows being rowHeight / 4 apart.
            setClipRect(arrowLeftX, boxY + rowHeight / 4 * frameCounter3, 16, 16);
            drawImageAt(gemImages[arrowGem], arrowLeftX, boxY + rowHeight / 4 * frameCounter3);
            setClipRect(arrowRightX, boxY + rowHeight / 4 * frameCounter3, 16, 16);
            drawImageAt(gemImages[arrowGem], arrowRightX, boxY + rowHeight / 4 * frameCounter3);
            setClipRect(0, 0, screenWidth, screenHeight);
            setColor(16777215);
            renderer.drawString(0, new StringBuffer().append(strings[49]).append(" <").append(selected).append(">").toString(), screenWidth / 2, boxY + rowHeight / 4 * 0, 8);
            renderer.drawString(0, new StringBuffer().append(strings[50]).append(" <").append(options[saveData[2]]).append(">").toString(), screenWidth / 2, boxY + rowHeight / 4 * 1, 8);
            renderer.drawString(0, strings[5], screenWidth / 2, boxY + rowHeight / 4 * 2, 8);
            renderer.drawString(0, strings[4], screenWidth / 2, boxY + rowHeight / 4 * 3, 8);
        }
        int fontId = 2;
        // The overlay is chosen by bitPos. Most cases return, so nothing is drawn over them.
        if (bitPos != 0) {
            switch (bitPos) {
                case 1: {
                    if (stage == 0) {
                        renderer.drawString(4, strings[95], levelLayouts[0][stage][0] + 48, screenHeight / 2, 40);
                        return;
                    }
                    if (mode == 0) {
                        setColor(0);
                        int panelHeight = renderer.getGlyphHeight(4) + renderer.getGlyphHeight(4) / 2;
                        fillScreenRect(0, screenHeight / 2 - panelHeight / 2, screenWidth, 1 + panelHeight);
                        setClipRect(0, screenHeight / 2 - panelHeight / 2, screenWidth, 1 + panelHeight);
                        renderer.drawString(4, strings[95], screenWidth / 2, screenHeight / 2, 40);
                        return;
                    }
                    int textX;
                    if (stage == 3) {
                        renderer.currentWidth = 96;
                        textX = 58;
                        fontId = 1;
                    } else {
                        textX = screenWidth / 2;
                    }
                    renderer.drawString(fontId, strings[95], textX, screenHeight / 2, 40);
                    return;
                }
                case 2: {
                    if (stage == 0) {
                        renderer.currentWidth = 96;
                        renderer.drawString(4, strings[96], levelLayouts[0][stage][0] + 48, screenHeight / 2, 160);
                        return;
                    }
                    if (mode == 0) {
                        setColor(0);
                        int panelHeight;
                        // Over the last stretch before frame 180 the panel closes with height (180
                        // - frame) * 2; frame 170 gives 20.
                        if (frame >= 160) {
                            panelHeight = (180 - frame) * 2;
                        } else {
                            panelHeight = renderer.getGlyphHeight(4) + renderer.getGlyphHeight(4) / 2;
                        }
                        fillScreenRect(0, screenHeight / 2 - panelHeight / 2, screenWidth, 1 + panelHeight);
                        setClipRect(0, screenHeight / 2 - panelHeight / 2, screenWidth, 1 + panelHeight);
                        renderer.drawString(4, strings[96], screenWidth / 2, screenHeight / 2, 160);
                        return;
                    }
                    int textX;
                    if (stage == 3) {
                        renderer.currentWidth = 96;
                        textX = 58;
                        fontId = 1;
                    } else {
                        textX = screenWidth / 2;
                    }
                    renderer.drawString(fontId, strings[96], textX, screenHeight / 2, 160);
                    return;
                }
                case 3:
                case 8:
                case 9:
                case 11:
                    // Result banners. In two-player mode 1 a topped-out side slides its banner up
                    // from screenHeight - 80 - frame to y 80. The other side gets a random sparkle
                    // burst every 60 frame units.
                    if (mode == 1) {
                        if (direction == 2) {
                            for (int side = 0; side < 2; side++) {
                                int baseX = levelLayouts[side][stage][0];
                                int bannerY;
                                if ((counters[side][1] & 4) != 0) {
                                    if (currentState == 10) {
                                        bannerY = 80;
                                    } else {
                                        bannerY = screenHeight - 80 - frame;
                                    }
                                    if (bannerY < 80) {
                                        bannerY = 80;
                                    }
                                } else {
                                    bannerY = 80;
                                    if (frame % 60 < 3) {
                                        shakeIndex = randomInt(5);
                                        horizonY = randomInt(90);
                                        groundY = randomInt(120);
                                    }
                                    for (int sparkle = 0; sparkle < 16; sparkle++) {
                                        int sx = baseX + horizonY + sinFromTable(sparkle * 22) * (frame % 60) / 3 / 60;
                                        int sy = 80 + groundY + cosFromTable(sparkle * 22) * (frame % 60) / 3 / 60 - sinFromTable(frame % 60 * 4) / 10;
                                        setClipRect(sx, sy, 16, 16);
                                        drawImageAt(gemImages[6 + (shakeIndex + sparkle) % 5], sx - 96, sy);
                                    }
                                }
                                setClipRect(0, 0, screenWidth, screenHeight);
                                if ((counters[side][1] & 4) != 0) {
                                    drawImageCentered(images[11], baseX + colCounts[stage] * 16 / 2, bannerY);
                                } else {
                                    drawImageCentered(images[10], baseX + colCounts[stage] * 16 / 2, bannerY);
                                }
                            }
                        } else {
                            int bannerY;
                            if (currentState == 10) {
                                bannerY = 80;
                            } else {
                                bannerY = screenHeight - 80 - frame;
                            }
                            if (bannerY < 80) {
                                bannerY = 80;
                            }
                            drawImageCentered(images[11], levelLayouts[0][stage][0] + colCounts[stage] * 16 / 2, bannerY);
                        }
                    } else if (direction == 2) {
                        graphics.setColor(0);
                        graphics.fillRect(levelLayouts[0][stage][0], 113 - renderer.getGlyphHeight(3), colCounts[stage] * 16, renderer.getGlyphHeight(3));
                        graphics.fillRect(levelLayouts[1][stage][0], 113 - renderer.getGlyphHeight(3), colCounts[stage] * 16, renderer.getGlyphHeight(3));
                        // Two-player mode 0 labels: strings[101] goes to player 0's side if it
                        // topped out, otherwise to player 1's.
                        if ((counters[0][1] & 4) != 0) {
                            int nameX = levelLayouts[0][stage][0] + colCounts[stage] * 16 / 2;
                            renderer.drawString(3, strings[101], nameX, 113, 72);
                            int otherX = levelLayouts[1][stage][0] + colCounts[stage] * 16 / 2;
                            renderer.drawString(3, strings[100], otherX, 113, 72);
                        } else {
                            int nameX = levelLayouts[0][stage][0] + colCounts[stage] * 16 / 2;
                            renderer.drawString(3, strings[100], nameX, 113, 72);
                            int otherX = levelLayouts[1][stage][0] + colCounts[stage] * 16 / 2;
                            renderer.drawString(3, strings[101], otherX, 113, 72);
                        }
                    } else if (bitPos != 11 && bitPos != 9) {
                        graphics.setColor(0);
                        graphics.fillRect(56 - renderer.getTextWidth(4, strings[101]) / 2, 113 - renderer.getGlyphHeight(4) / 2, renderer.getTextWidth(4, strings[101]), renderer.getGlyphHeight(4));
                        renderer.drawString(4, strings[101], 56, 113, 160);
                    }
                    setClipRect(0, 0, screenWidth, screenHeight);
                    // bitPos 11 and 9 dim the screen and return; the other result overlays fall
                    // through.
                    if (bitPos == 11) {
                        setColor(0);
                        for (int y = 0; y < screenHeight; y += 2) {
                            fillScreenRect(0, y, screenWidth, 1);
                        }
                        if (mode == 0) {
                            renderer.drawString(4, strings[98], screenWidth / 2, screenHeight / 2, 160);
                            return;
                        }
                        int centerX = screenWidth / 2;
                        renderer.drawString(2, strings[98], centerX, screenHeight / 2, 40);
                        return;
                    } else if (bitPos == 9) {
                        for (int y = 0; y < screenHeight; y += 2) {
                            fillScreenRect(0, y, screenWidth, 1);
                        }
                        renderer.currentWidth = screenWidth;
                        if (mode == 0) {
                            renderer.drawString(4, strings[99], screenWidth / 2, screenHeight / 4, 40);
                        } else {
                            renderer.drawString(2, strings[90], screenWidth / 2, screenHeight / 4, 160);
                        }
                        setClipRect(0, 0, screenWidth, screenHeight);
                        int titleWidth = renderer.getTextWidth(0, strings[25]);
                        int lineHeight = renderer.getGlyphHeight(0);
                        int offsetY = 0;
                        // The menu moves down by a line when the heading is wider than the screen,
                        // and further when the heading would overlap it.
                        if (mode == 0) {
                            if (renderer.getTextWidth(4, strings[99]) > screenWidth) {
                                offsetY = renderer.getGlyphHeight(4);
                            }
                            if (renderer.getGlyphHeight(4) > screenHeight / 4 - lineHeight * 2) {
                                offsetY += -(screenHeight / 4 - lineHeight * 2) + renderer.getGlyphHeight(4);
                            }
                            drawFrame((screenWidth - titleWidth - 64) / 2, screenHeight / 2 - lineHeight * 2 + offsetY, titleWidth + 64, 4 * renderer.getGlyphHeight(0));
                            int left = (screenWidth - titleWidth - 64) / 2;
                            int top = 160 - renderer.getGlyphHeight(0) - 2 - gemImages[5].getHeight() / 2 + frameCounter3 * 15 + offsetY;
                            int right = (screenWidth - titleWidth - 64) / 2 + titleWidth + 64 - gemImages[5].getWidth() / 4;
                            setClipRect(left, top, 16, 16);
                            drawImageAt(gemImages[5], left, top);
                            setClipRect(right, top, 16, 16);
                            drawImageAt(gemImages[5], right, top);
                            setClipRect(0, 0, screenWidth, screenHeight);
                            setColor(16777215);
                            renderer.drawString(0, strings[25], screenWidth / 2, 160 - renderer.getGlyphHeight(0) - 2 + offsetY, 40);
                            renderer.drawString(0, strings[4], screenWidth / 2, 160 + offsetY, 40);
                        } else {
                            int pad = 0;
                            if (renderer.getTextWidth(2, strings[90]) > screenWidth) {
                                offsetY = renderer.getGlyphHeight(2);
                            }
                            drawFrame((screenWidth - titleWidth - 64) / 2, screenHeight / 2 - lineHeight * 2 + offsetY, titleWidth + 64, 4 * renderer.getGlyphHeight(0));
                            int leftX = (screenWidth - titleWidth - 64) / 2;
                            int topY = 160 - renderer.getGlyphHeight(0) - 2 - gemImages[0].getHeight() / 2 + frameCounter3 * 15 + offsetY;
                            int rightX = (screenWidth - titleWidth - 64) / 2 + titleWidth + 48;
                            setClipRect(leftX, topY, 16, 16);
                            drawImageAt(gemImages[0], leftX, topY);
                            setClipRect(rightX, topY, 16, 16);
                            drawImageAt(gemImages[0], rightX, topY);
                            setClipRect(0, 0, screenWidth, screenHeight);
                            setColor(16777215);
                            renderer.drawString(0, strings[25], screenWidth / 2, 160 - renderer.getGlyphHeight(0) - 2 + offsetY, 40);
                            renderer.drawString(0, strings[4], screenWidth / 2, 160 + offsetY, 40);
                        }
                        return;
                    }
                    break;
                case 5:
                    if (mode == 0) {
                        // Difficulty screen. The labels match state 8: starting score 0, 20000 or
                        // 50000, and level 5 times the row.
                        String[] scores = {"0", "20000", "50000"};
                        String[] bonusValues = {"0", "5", "10"};
                        int boxWidth = renderer.getTextWidth(3, new StringBuffer().append(strings[45]).append(" + ").append(scores[2]).toString());
                        int textWidth = renderer.getTextWidth(3, strings[10]);
                        if (renderer.getTextWidth(3, strings[10]) < renderer.getTextWidth(3, strings[11])) {
                            textWidth = renderer.getTextWidth(3, strings[11]);
                        }
                        if (textWidth < renderer.getTextWidth(3, strings[12])) {
                            textWidth = renderer.getTextWidth(3, strings[12]);
                        }
                        // The box is at least 108 wide and leaves room for a marker on each side.
                        // Row and footer heights are at least 122 and 77.
                        if (textWidth + 2 * gemImages[5].getWidth() / 4 > boxWidth) {
                            boxWidth = textWidth + 2 * gemImages[5].getWidth() / 4;
                        }
                        if (108 > boxWidth) {
                            boxWidth = 108;
                        }
                        int pad = (boxWidth / 2 - textWidth / 2 - gemImages[5].getWidth() / 4) / 2;
                        int rowsHeight = 3 * renderer.getGlyphHeight(3) + images[16].getHeight();
                        if (122 > rowsHeight) {
                            rowsHeight = 122;
                        }
                        int footerHeight = renderer.getGlyphHeight(3) * 2 + images[16].getHeight();
                        if (77 > footerHeight) {
                            footerHeight = 77;
                        }
                        int boxX = screenWidth / 2 - boxWidth / 2;
                        int boxY = (screenHeight - (rowsHeight + footerHeight + 16)) / 2;
                        drawFrame(boxX, boxY, boxWidth, rowsHeight);
                        setClipRect(boxX + pad, boxY + frameCounter3 * (rowsHeight / 3) + images[16].getHeight() / 2 - gemImages[5].getHeight() / 2, gemImages[5].getHeight(), gemImages[5].getHeight());
                        drawImageAt(gemImages[5], boxX + pad, boxY + frameCounter3 * (rowsHeight / 3) + images[16].getHeight() / 2 - gemImages[5].getHeight() / 2);
                        setClipRect(boxX + boxWidth - pad - gemImages[5].getWidth() / 4, boxY + frameCounter3 * (rowsHeight / 3) + images[16].getHeight() / 2 - gemImages[5].getHeight() / 2, gemImages[5].getHeight(), gemImages[5].getHeight());
                        drawImageAt(gemImages[5], boxX + boxWidth - pad - gemImages[5].getWidth() / 4, boxY + frameCounter3 * (rowsHeight / 3) + images[16].getHeight() / 2 - gemImages[5].getHeight() / 2);
                        setClipRect(0, 0, screenWidth, screenHeight);
                        renderer.drawString(3, strings[10], screenWidth / 2, boxY + images[16].getHeight() / 2, 40);
                        renderer.drawString(3, strings[11], screenWidth / 2, boxY + rowsHeight / 3 + images[16].getHeight() / 2, 40);
                        renderer.drawString(3, strings[12], screenWidth / 2, boxY + 2 * rowsHeight / 3 + images[16].getHeight() / 2, 40);
                        drawFrame(boxX, boxY + rowsHeight + 16, boxWidth, footerHeight);
                        renderer.drawString(3, new StringBuffer().append(strings[45]).append(" + ").append(scores[frameCounter3]).toString(), screenWidth / 2, boxY + rowsHeight + 16 + images[16].getHeight() / 2, 40);
                        renderer.drawString(3, new StringBuffer().append(strings[48]).append(" ").append(bonusValues[frameCounter3]).toString(), screenWidth / 2, boxY + rowsHeight + 16 + images[16].getHeight() / 2 + footerHeight / 2, 40);
                        return;
                    }
                    String[] speeds = {"3", "4", "5"};
                    int rowsHeight = 3 * renderer.getGlyphHeight(1) + images[20].getHeight();
                    if (170 > rowsHeight) {
                        rowsHeight = 170;
                    }
                    int footerHeight = renderer.getGlyphHeight(1) + images[20].getHeight();
                    if (60 > footerHeight) {
                        footerHeight = 60;
                    }
                    int boxY = (screenHeight - (rowsHeight + footerHeight + 16)) / 2;
                    int boxX = screenWidth / 2 - 110;
                    drawFrame(boxX, boxY, 220, rowsHeight);
                    drawImageAt(images[28], boxX + 220 - images[28].getWidth(), boxY + frameCounter3 * (rowsHeight / 3) + images[28].getHeight() / 2);
                    renderer.drawString(1, strings[13], screenWidth / 2, boxY + images[20].getHeight() / 2, 8);
                    renderer.drawString(1, strings[14], screenWidth / 2, boxY + rowsHeight / 3 + images[20].getHeight() / 2, 8);
                    renderer.drawString(1, strings[15], screenWidth / 2, boxY + 2 * rowsHeight / 3 + images[20].getHeight() / 2, 8);
                    drawFrame(boxX, boxY + rowsHeight + 16, 220, footerHeight);
                    renderer.drawString(1, new StringBuffer().append(strings[16]).append(" ").append(speeds[frameCounter3]).toString(), screenWidth / 2, boxY + rowsHeight + 16 + footerHeight / 2, 40);
                    return;
                case 6:
                    if (mode == 0) {
                        setColor(0);
                        int panelHeight;
                        if (frame < 20) {
                            // The stage banner panel opens over the first 20 frame units with
                            // height frame * 2.
                            panelHeight = frame * 2;
                        } else {
                            panelHeight = renderer.getGlyphHeight(4) + renderer.getGlyphHeight(4) / 2;
                        }
                        fillScreenRect(0, screenHeight / 2 - panelHeight / 2, screenWidth, 1 + panelHeight);
                        setClipRect(0, screenHeight / 2 - panelHeight / 2, screenWidth, 1 + panelHeight);
                        // The stage is shown counting from 1 (decodeBits + 1).
                        renderer.drawString(4, new StringBuffer().append(strings[20]).append(" ").append(decodeBits + 1).toString(), screenWidth / 2, screenHeight / 2, 160);
                        return;
                    }
                    renderer.drawString(2, new StringBuffer().append(strings[20]).append(" ").append(decodeBits + 1).toString(), screenWidth / 2, screenHeight / 2, 160);
                    return;
                case 12:
                    drawScoreTable(menuChoice);
                    return;
            }
        }
    }
}
