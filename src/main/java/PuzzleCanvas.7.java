import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PuzzleCanvas extends Canvas implements Runnable {
    public pzl midlet;
    public boolean running = false;
    public int currentScreen;
    public int delayTicks;
    public int frameCounter;
    public int nextState;
    public Image[] images = new Image[64];
    public int frameIndex = 0;
    public byte[] saveData;
    public int cellSize = 16;
    private static final String[] languageNames;
    private static final String[] audioPrompts;
    private static final String[] yesLabels;
    private static final String[] noLabels;
    private static final String[] selectLabels;
    private static final String[] exitLabels;
    public boolean audioPrompted;
    public SoundPlayer audioPlayer;
    public boolean musicEnabled = false;
    public boolean audioPaused = false;
    public BitmapFont renderer;
    private int margin = 3;
    /**
     * Index into this table instead of shifting. Entries 10, 11 and 12 are 65536, 2048 and 1024,
     * so they are not 1 << index.
     */
    public long[] bitMasks = {1L, 2L, 4L, 8L, 16L, 32L, 64L, 128L, 256L, 512L, 65536L, 2048L, 1024L, 4096L, 8192L, 16384L,
            32768L, 131072L, 262144L, 524288L, 1048576L};
    /**
     * Slot 1 of these key arrays is written by updateCpuPlayer. Paint clears slot 0 of keysPressed
     * while midlet.running is set.
     */
    public long[] activeFlags = new long[2];
    public long[] keysPressed = new long[2];
    public long lastTime;
    public int[] slotValues = new int[2];
    public Graphics graphics;
    public int screenWidth;
    public int screenHeight;
    public int originY;
    public int lastState;
    public String[] strings;
    public int languageIndex;
    public boolean inMenu = false;
    public boolean suspended = false;
    public int decodeBits = 0;
    public int elapsedMillis = 0;
    public int[] baseLevels;
    public int[] colCounts;
    public int stage;
    public int[][] aiParams;
    public boolean gameOver;

    // Advances the computer player's move selection; state[112] holds its current phase.
    private void updateCpuPlayer(char[] board, char[] scratch, int[] state) {
        int outcome = 0;

        // The phase lives in state[112]. Phase 0 plans a target, phase 1 steps toward it with
        // synthetic key presses, and phases 2, 3 and 9 pick the column with the largest state[80 +
        // col] value and then hand over to phase 1.
        switch (state[112]) {
            case 0:
                scanColumns(board, state);
                // Cached per plan: 117 is the row threshold for the final press, 118 the delay
                // between moves and 119 the start delay. All come from the aiParams row chosen by
                // decodeBits.
                state[117] = aiParams[decodeBits][0] + baseLevels[stage];
                state[118] = aiParams[decodeBits][1];
                state[119] = aiParams[decodeBits][7];
                state[123] = 0;
                state[124] = 0;
                state[114] = 0;

                if (aiParams[decodeBits][2] == 9) {
                    state[112] = 2;
                    return;
                }

                // Integer division: with elapsedMillis at 7200 the limit is 2, so a param[3] of 1
                // switches to phase 3.
                if (aiParams[decodeBits][3] < elapsedMillis / 3600) {
                    state[112] = 3;
                    return;
                }

                switch (aiParams[decodeBits][2]) {
                    case 0: {
                        int hits = 0;

                        for (int col = 1; col < 7; col++) {
                            // Column values are in 16-unit cells. With baseLevels[stage] at 2, the
                            // limit is 16 * 10 = 160.
                            if (state[80 + col] <= 16 * (baseLevels[stage] + 8)) {
                                hits++;
                            }
                        }

                        // Column 3 measured in cells above the base level. For example, 96 / 16 -
                        // 2 = 4. A larger param[4] forces hits to 10 and so takes the first search
                        // mode.
                        if (aiParams[decodeBits][4] > state[83] / 16 - baseLevels[stage]) {
                            hits = 10;
                        }

                        if (hits >= 2) {
                            searchSwaps(board, scratch, state, 0);
                        } else {
                            searchSwaps(board, scratch, state, 1);
                            outcome = 1;
                        }
                        break;
                    }

                    case 1: {
                        int hits = 0;

                        for (int col = 1; col < 7; col++) {
                            if (state[80 + col] <= 16 * (baseLevels[stage] + 4)) {
                                hits++;
                            }
                        }

                        if (aiParams[decodeBits][4] > state[83] / 16 - baseLevels[stage]) {
                            hits = 10;
                        }

                        if (hits >= 2) {
                            searchSwaps(board, scratch, state, 32);
                        } else {
                            searchSwaps(board, scratch, state, 1);
                            if (state[123] >= 5) {
                                state[112] = 1;
                                outcome = 1;
                            } else {
                                scoreSwapCandidates(board, state, 0);
                                outcome = 8;
                            }
                        }
                        break;
                    }

                    case 2: {
                        int hits = 0;

                        // hits starts at 0 here, so only the param[4] test can pick the first
                        // search.
                        if (aiParams[decodeBits][4] > state[83] / 16 - baseLevels[stage]) {
                            hits = 10;
                        }

                        if (hits >= 2) {
                            searchSwaps(board, scratch, state, 32);
                        } else {
                            searchSwaps(board, scratch, state, 128);
                            outcome = 1;
                        }
                        break;
                    }

                    case 3: {
                        int hits = 0;

                        if (aiParams[decodeBits][4] > state[83] / 16 - baseLevels[stage]) {
                            hits = 10;
                        }

                        if (hits >= 2) {
                            searchSwaps(board, scratch, state, 32);
                        } else {
                            searchSwaps(board, scratch, state, 32);
                            outcome = 1;
                        }
                        break;
                    }

                    case 4: {
                        if (aiParams[decodeBits][4] > state[83] / 16 - baseLevels[stage]) {
                            searchSwaps(board, scratch, state, 0);
                            outcome = 1;
                        } else {
                            searchSwaps(board, scratch, state, 128);
                            if (state[123] >= 5) {
                                state[112] = 1;
                                outcome = 1;
                            } else {
                                scoreSwapCandidates(board, state, 0);
                                outcome = 8;
                            }
                        }
                        break;
                    }

                    case 5: {
                        if (state[32] == 2 || state[33] == 2) {
                            searchSwaps(board, scratch, state, 16);
                        } else {
                            searchSwaps(board, scratch, state, 1);
                        }
                        break;
                    }

                    case 6: {
                        if (aiParams[decodeBits][4] > state[83] / 16 - baseLevels[stage]) {
                            searchSwaps(board, scratch, state, 0);
                            outcome = 0;
                        } else {
                            searchSwaps(board, scratch, state, 0);
                            outcome = 9;
                        }
                        break;
                    }

                    case 7: {
                        if (state[32] == 1 || state[33] == 1) {
                            searchSwaps(board, scratch, state, 16);
                        } else {
                            searchSwaps(board, scratch, state, 1);
                        }
                        break;
                    }

                    case 8: {
                        // Both sides use integer division, so these compare whole cells.
                        if (state[81] / 16 > baseLevels[stage] - 1 && state[82] / 16 > baseLevels[stage] - 3) {
                            searchSwaps(board, scratch, state, 256);
                            outcome = 1;
                        } else if (state[86] / 16 > baseLevels[stage] - 1 && state[85] / 16 > baseLevels[stage] - 3) {
                            // 544 is 512 + 32, so both search flags apply at once.
                            searchSwaps(board, scratch, state, 544);
                            outcome = 1;
                        } else {
                            searchSwaps(board, scratch, state, 0);
                            outcome = 0;
                        }
                        break;
                    }

                    default:
                        break;
                }

                // When a state[125] candidate is checked, it wins first and its column and count
                // are copied into 114 and 113. A state[123] result comes next, then the state[124]
                // candidate from 116 and 115.
                if (outcome == 2) {
                    if (state[123] > 0) {
                        state[112] = 1;
                    } else if (state[124] > 0) {
                        state[114] = state[116];
                        state[113] = state[115];
                        state[112] = 1;
                    } else {
                        state[112] = 9;
                    }
                } else if (outcome == 0) {
                    if (state[125] > 0) {
                        state[114] = state[126];
                        state[113] = state[127];
                        state[112] = 1;
                    } else if (state[123] > 0) {
                        state[112] = 1;
                    } else if (state[124] > 0) {
                        state[114] = state[116];
                        state[113] = state[115];
                        state[112] = 1;
                    } else {
                        state[112] = 2;
                    }
                } else if (outcome == 1) {
                    if (state[125] > 0) {
                        state[114] = state[126];
                        state[113] = state[127];
                        state[112] = 1;
                    } else if (state[123] >= 5) {
                        state[112] = 1;
                    } else if (state[124] >= 1) {
                        state[114] = state[116];
                        state[113] = state[115];
                        state[112] = 1;
                    } else if (state[123] > 0) {
                        state[112] = 1;
                    } else if (state[124] > 0) {
                        state[114] = state[116];
                        state[113] = state[115];
                        state[112] = 1;
                    } else {
                        state[112] = 2;
                    }
                } else if (outcome == 8) {
                    state[112] = 1;
                } else {
                    if (state[123] >= 5) {
                        state[112] = 1;
                    } else {
                        state[112] = outcome;
                    }
                }
                break;

            case 1:
                if (state[119] <= 0) {
                    if (state[118] > 0) {
                        // The step of 3 matches the per-paint frameCounter step, so these delays
                        // count in frames of 3.
                        state[118] -= 3;
                        return;
                    }

                    if (state[113] != 0) {
                        state[118] = aiParams[decodeBits][1];
                        state[113]--;
                        // bitMasks[10] is 65536. It is pressed once per call until state[113]
                        // reaches 0.
                        keysPressed[1] = bitMasks[10];
                    } else if (state[2] / 16 != state[114]) {
                        state[118] = aiParams[decodeBits][1];
                        // state[2] / 16 is the cursor column. It moves left or right until it
                        // equals state[114].
                        if (state[2] / 16 > state[114]) {
                            keysPressed[1] = bitMasks[14];
                        } else {
                            keysPressed[1] = bitMasks[15];
                        }
                    } else if (state[117] <= state[3] / 16) {
                        keysPressed[1] = bitMasks[16];
                    }

                    activeFlags[1] = keysPressed[1];
                } else {
                    state[119] -= 3;
                }
                break;

            case 2:
            case 3:
                if (randomInt(5) >= 2) {
                    state[114] = 6;

                    // The comparison is strict and starts from state[124]. A column wins only if
                    // it beats that baseline, and on ties the first column scanned keeps it. This
                    // loop scans downward, so it prefers the rightmost column, and the default of
                    // 6 stays when nothing exceeds the baseline.
                    for (int col = colCounts[stage]; col >= 1; col--) {
                        if (state[80 + col] > state[124]) {
                            state[114] = col;
                            state[124] = state[80 + col];
                        }
                    }
                } else {
                    state[114] = 1;

                    // Scans upward, so ties go to the leftmost column, and 1 stays as the default
                    // when nothing exceeds the baseline.
                    for (int col = 1; col < colCounts[stage] + 1; col++) {
                        if (state[80 + col] > state[124]) {
                            state[114] = col;
                            state[124] = state[80 + col];
                        }
                    }
                }

                state[112] = 1;

                if (state[112] == 3) {
                    state[113] = randomInt(10);
                } else {
                    state[113] = 0;
                }
                break;

            case 9:
                state[114] = 6;

                for (int col = colCounts[stage]; col >= 1; col--) {
                    if (state[80 + col] > state[124]) {
                        state[114] = col;
                        state[124] = state[80 + col];
                    }
                }

                state[112] = 1;
                state[113] = 0;
                break;

            default:
                break;
        }
    }

    public final void paint(Graphics graphics) {
        // The running flag stops a repaint from re-entering while a frame is still being drawn.
        if (running) {
            return;
        } else {
            running = true;
            advanceKeyState();
            // hideNotify sets midlet.running. The first paint after that sets gameOver, and the
            // second clears midlet.running, so key state is reset across two frames.
            if (midlet.running) {
                if (gameOver) {
                    midlet.running = false;
                }

                gameOver = true;
            } else {
                gameOver = false;
            }

            if (midlet.running) {
                lastTime = 0L;
                keysPressed[0] = 0L;
            }

            if (!paintBusyOverlay(graphics)) {
                this.graphics = graphics;
                renderer.graphics = graphics;
                // delayTicks holds the requested screen. On a change, the old screen's resources
                // are released before the new screen starts, and both soft-key slots are reset to
                // string 81.
                if (currentScreen != delayTicks) {
                    System.gc();
                    setSlot(0, 81);
                    setSlot(1, 81);
                    switch (currentScreen) {
                        case 1:
                            images[0] = null;
                            System.gc();
                            break;
                        case 16:
                            releaseImages();
                            break;
                        case 32:
                            loadLevelImages();
                    }

                    currentScreen = delayTicks;
                    switch (currentScreen) {
                        case 0:
                            runInBackground(0);
                            break;
                        case 1:
                            runInBackground(0);
                            break;
                        case 16:
                            runInBackground(0);
                            break;
                        case 32:
                            runInBackground(0);
                            break;
                        // Screen 256 saves the pack record and then exits the MIDlet; the frame
                        // ends here.
                        case 256:
                            savePackRecord(saveData);
                            midlet.Exit();
                            return;
                    }
                } else {
                    // The frame counter advances by 3 per painted frame.
                    frameCounter += 3;
                    setClipRect(0, 0, screenWidth, screenHeight);
                    switch (currentScreen) {
                        case 0:
                            // Screens 0 and 1 last one frame each before moving on to 1 and 16.
                            delayTicks = 1;
                            break;
                        case 1:
                            delayTicks = 16;
                            break;
                        case 16:
                            updateFrame();
                            break;
                        case 32:
                            updateState();
                            break;
                        default:
                    }
                }
            }

            this.graphics.setClip(0, 0, screenWidth, screenHeight);
            // Soft-key labels sit at y 310, a fixed position not derived from screenHeight. The
            // right label is placed by measuring its width so its right edge lands at the margin.
            renderer.drawString(0, strings[slotValues[0]], margin, 310, 64);
            renderer.drawString(0, strings[slotValues[1]], screenWidth - renderer.getTextWidth(0, strings[slotValues[1]]) - margin, 310, 64);
            running = false;
        }
    }

    public final void hideNotify() {
        // Keys -1 to -4 are released so that no direction stays held while the canvas is hidden.
        keyReleased(-1);
        keyReleased(-2);
        keyReleased(-3);
        keyReleased(-4);
        // musicEnabled records whether audio was on when hidden. It is cleared in a menu so
        // showNotify will not restart music there.
        musicEnabled = audioPlayer.enabled;
        audioPaused = audioPlayer.enabled;
        if (inMenu) {
            musicEnabled = false;
        }

        audioPlayer.disable();
        midlet.running = true;
    }

    public final void showNotify() {
        if (audioPaused) {
            audioPlayer.enable();
        }

        // Music resumes only outside menus and suspension, and not on screen 1 or while nextState
        // is 15 or 16.
        if (!inMenu && !suspended && musicEnabled && nextState != 15 && currentScreen != 1 && nextState != 16) {
            audioPlayer.replay();
        }

        clearActionKeys();
    }

    private void drawAudioPrompt(Graphics graphics) {
        Font font;
        (font = Font.getFont(64, 0, 8)).getHeight();
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        // The 64x64 icon sits 32 pixels left of and 48 above the screen centre. The outer rect at
        // x - 1 with size 66 gives it a one-pixel dark rim.
        int x = screenWidth / 2 - 32;
        int y = screenHeight / 2 - 48;
        graphics.setColor(5263440);
        graphics.fillRoundRect(x - 1, y - 1, 66, 66, cellSize, cellSize);
        graphics.setColor(16777215);
        graphics.fillRoundRect(x, y, 64, 64, cellSize, cellSize);
        graphics.setColor(22708);
        graphics.fillRoundRect(x + 2, y + 2, 60, 60, cellSize, cellSize);
        graphics.setColor(5263440);
        // The note shape is drawn twice. First it is drawn dark and shifted 2 pixels, then white
        // at the original offset, giving a drop shadow.
        y += 2;
        graphics.fillArc(x + 12, y + 36, 16, 16, 0, 360);
        graphics.fillArc(x + 36, y + 32, 16, 16, 0, 360);
        graphics.fillRect(x + 24, y + 12, 4, 34);
        graphics.fillRect(x + 24, y + 12, 24, 4);
        graphics.fillRect(x + 48, y + 12, 4, 26);
        graphics.setColor(16777215);
        x -= 2;
        y -= 2;
        graphics.fillArc(x + 12, y + 36, 16, 16, 0, 360);
        graphics.fillArc(x + 36, y + 32, 16, 16, 0, 360);
        graphics.fillRect(x + 24, y + 12, 4, 34);
        graphics.fillRect(x + 24, y + 12, 24, 4);
        graphics.fillRect(x + 48, y + 12, 4, 26);
        y += 72;
        int w = graphics.getFont().stringWidth(audioPrompts[languageIndex]);
        graphics.setColor(0);
        // screenWidth - w >> 1 parses as (screenWidth - w) / 2, which centres the text.
        graphics.drawString(audioPrompts[languageIndex], screenWidth - w >> 1, y, 0);
        // Anchor 36 is BOTTOM | LEFT and anchor 40 is BOTTOM | RIGHT, pinning the labels to the
        // bottom corners.
        graphics.drawString(yesLabels[languageIndex], 2 + margin, 310, 36);
        graphics.drawString(noLabels[languageIndex], screenWidth - 2 - margin, 310, 40);
    }

    private void drawLanguageMenu(Graphics graphics) {
        Font font;
        int h = (font = Font.getFont(64, 0, 8)).getHeight();
        int rowHeight = h * 2;
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        // Rows are two font heights apart, and the block is centred vertically on the screen.
        int startY = screenHeight / 2 - languageNames.length * rowHeight / 2;
        graphics.setFont(font);

        // The loop bound of 5 must match the length of every label array.
        for (int i = 0; i < 5; i++) {
            int w = graphics.getFont().stringWidth(languageNames[i]);
            if (i == languageIndex) {
                graphics.setColor(5263440);
                // The selected row gets three nested rounded rects: a dark rim, a white ring, then
                // a blue fill with yellow text on top.
                graphics.fillRoundRect(4, startY - 1 + rowHeight * languageIndex - h / 3, screenWidth - 8, h + 8, cellSize, cellSize);
                graphics.setColor(16777215);
                graphics.fillRoundRect(5, startY + rowHeight * languageIndex - h / 3, screenWidth - 10, h + 6, cellSize, cellSize);
                graphics.setColor(22708);
                graphics.fillRoundRect(8, startY + 2 + rowHeight * languageIndex - h / 3, screenWidth - 16, h + 2, cellSize, cellSize);
                graphics.setColor(16776960);
            } else {
                graphics.setColor(0);
            }

            graphics.drawString(languageNames[i], screenWidth - w >> 1, startY + rowHeight * i - 3, 0);
        }

        graphics.setColor(0);
        graphics.drawString(selectLabels[languageIndex], 2 + margin, 310, 36);
        graphics.drawString(exitLabels[languageIndex], screenWidth - 2 - margin, 310, 40);
    }

    static {
        // All six arrays are indexed by languageIndex in the same language order. A new language
        // needs an entry in each one.
        String[] labels = new String[5];
        labels[0] = "English";
        labels[1] = "Français";
        labels[2] = "Italiano";
        labels[3] = "Deutsch";
        labels[4] = "Español";
        languageNames = labels;
        labels = new String[5];
        labels[0] = "Enable Audio?";
        labels[1] = "Activer le son?";
        labels[2] = "Permetta l'Audio?";
        labels[3] = "Erlauben Sie Ton?";
        labels[4] = "¿Permita El Sonido?";
        audioPrompts = labels;
        labels = new String[5];
        labels[0] = "Yes";
        labels[1] = "Oui";
        labels[2] = "Sì";
        labels[3] = "Ja";
        labels[4] = "Sí";
        yesLabels = labels;
        labels = new String[5];
        labels[0] = "No";
        labels[1] = "Non";
        labels[2] = "No";
        labels[3] = "Nein";
        labels[4] = "No";
        noLabels = labels;
        labels = new String[5];
        labels[0] = "SELECT";
        labels[1] = "SÉLECT.";
        labels[2] = "SEL.";
        labels[3] = "AUSW.";
        labels[4] = "SELEC.";
        selectLabels = labels;
        labels = new String[5];
        labels[0] = "EXIT";
        labels[1] = "QUITTER";
        labels[2] = "ESCI";
        labels[3] = "BEENDEN";
        labels[4] = "SALIR";
        exitLabels = labels;
    }
}
