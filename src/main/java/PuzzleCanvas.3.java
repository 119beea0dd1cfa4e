import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PuzzleCanvas extends Canvas implements Runnable {

    public pzl midlet;
    public Thread thread;
    public Random random;
    public boolean running = false;
    public int delayTicks;
    public int frameCounter;
    /**
     * Screens request a change by writing nextState. The switch happens at the start of the next
     * call, so the current state finishes its step first.
     */
    public int currentState;
    public int nextState;
    public int frame;
    public boolean stateChanged;
    public Image[] images = new Image[64];
    public int mode = -1;
    public int frameIndex = 0;
    public byte[] saveData;
    public int cellSize = 16;
    public boolean audioPrompted;
    public SoundPlayer audioPlayer;
    public BitmapFont renderer;
    public long lastTime;
    public Graphics graphics;
    public int screenWidth;
    public int screenHeight;
    public String[] strings;
    public int languageIndex;
    public String[] textFilePaths = {"/Text_en.bin", "/Text_fr.bin", "/Text_it.bin", "/Text_de.bin", "/Text_es.bin"};
    /**
     * Per-state cursor: entry n holds the highlighted row of state n, from 0 to actionTable[n][1].
     */
    public int[] bestScores = new int[32];
    public int rowIndex = 0;
    /**
     * The current background scene, 0 to 2. It stays -1 until a state with a scene is entered.
     */
    public int hoverIndex = -1;
    public int stateTimer = 0;
    public int inputDelay = 0;
    public int bonusTimer = 0;
    public int levelProgress = 0;
    /**
     * Frame count of each of the five gem strips, used as a modulus to loop their animation.
     */
    public int[] frameCounts = {8, 8, 12, 10, 5};
    /**
     * Row 0 holds positions and row 1 holds speeds. Entries 0-35 are the moving gems and entry 36
     * is the flying sprite.
     */
    public int[][] cellShifts = new int[2][384];
    /**
     * Start choice in the range 0-9, displayed as decodeBits + 1.
     */
    public int decodeBits = 0;
    public Image[] gemImages;

    /**
     * Runs one step of the menus and draws it. First it applies a pending state change, reloading
     * the scene images when needed. Then it handles this step's keys for the current state, and
     * finally it draws the scene and the state's screen. Called once per frame.
     */
    private void updateFrame() {
        if (currentState != nextState) {
            // actionTable[state][2] picks the background scene for a state. A value of -1 keeps
            // the current scene, and the reload below runs only when the scene actually changes.
            if (hoverIndex != actionTable[nextState][2] && actionTable[nextState][2] != -1) {
                hoverIndex = actionTable[nextState][2];
                stateTimer = 0;

                // Restarts entries 0-35 below the bottom edge by up to a quarter of the screen
                // height, with speed randomInt(screenHeight / 30) + 1. Entry 36, the flying
                // sprite, is not touched here and keeps its place across scene switches.
                for (int i = 0; i < 36; ++i) {
                    cellShifts[0][i] = screenHeight + randomInt(screenHeight / 4);
                    cellShifts[1][i] = randomInt(screenHeight / 30) + 1;
                }

                switch (hoverIndex) {
                    case 1:
                        audioPlayer.stopAll(32);

                        // The title gem strips and title image are released before this scene's
                        // images load, so both sets are not held together. State 1 reloads them
                        // when it finds images[3] null.
                        for (int index = 0; index < 5; ++index) {
                            gemImages[0 + index] = null;
                        }

                        images[3] = null;
                        // Each openResource is closed by closeDataStream before the next archive
                        // opens. The loads in between read from whichever archive is open.
                        openResource("/RES_IMG.bin");
                        loadIndexedImage(16);
                        loadIndexedImage(17);
                        loadIndexedImage(18);
                        loadIndexedImage(19);
                        closeDataStream();
                        openResource("/RES_GEM.bin");
                        gemImages[17] = loadFrameImage(11);
                        gemImages[18] = loadFrameImage(12);
                        gemImages[19] = loadFrameImage(13);
                        gemImages[20] = loadFrameImage(14);
                        closeDataStream();
                        audioPlayer.handleEvent(1, 16);
                        break;
                    case 2:
                        audioPlayer.stopAll(32);

                        for (int index = 0; index < 6; ++index) {
                            gemImages[5 + index] = null;
                        }

                        gemImages[16] = null;
                        images[3] = null;
                        openResource("/RES_IMG.bin");
                        loadIndexedImage(20);
                        loadIndexedImage(21);
                        loadIndexedImage(22);
                        closeDataStream();
                        openResource("/RES_GEM.bin");
                        gemImages[21] = loadFrameImage(22);
                        closeDataStream();
                        audioPlayer.handleEvent(6, 16);
                        break;
                    case 0: {
                        // Clears every per-state cursor except entry 1, so the top menu keeps its
                        // row while submenus restart at row 0.
                        int length = this.bestScores.length;
                        this.bestScores[0] = 0;

                        for (int index = 2; index < length; ++index) {
                            this.bestScores[index] = 0;
                        }

                        // Mode 2 is neither 0 nor 1. fontIndex therefore stays 1, and every mode
                        // == 0 test takes its other branch.
                        mode = 2;
                        openResource("/RES_IMG.bin");
                        loadIndexedImage(2);
                        loadIndexedImage(4);
                        loadIndexedImage(5);
                        loadIndexedImage(6);
                        loadIndexedImage(7);
                        loadIndexedImage(8);
                        loadIndexedImage(9);
                        loadIndexedImage(10);
                        loadIndexedImage(11);
                        loadIndexedImage(20);
                        closeDataStream();
                        break;
                    }
                }
            }

            currentState = nextState;
            frame = 0;
            stateChanged = true;
        } else {
            stateChanged = false;
            // frame, stateTimer and inputDelay gain 3 per call, so animation code divides frame by
            // 3 to count calls. frame restarts on every state change; the other two restart only
            // where they are set explicitly.
            frame += 3;
            stateTimer += 3;
            inputDelay += 3;
        }

        switch (currentState) {
            case 0:
                if (stateChanged) {
                    setSlot(0, 79);
                    setSlot(1, 76);
                }

                if (isKeyJustPressed(1)) {
                    nextState = 1;
                    inputDelay = 0;
                    bestScores[1] = 0;
                } else if (isKeyJustPressed(18)) {
                    nextState = 12;
                    rowIndex = 1;
                    setSlot(1, 75);
                }
                break;
            case 1:
                if (stateChanged) {
                    // images[3] is null only after a scene switch has released it. The scene-only
                    // images 16-21 are then dropped, and both gem strip sets plus the title image
                    // are reloaded. RES_GEM.bin is opened once per set.
                    if (images[3] == null) {
                        images[16] = null;
                        images[17] = null;
                        images[18] = null;
                        images[19] = null;
                        images[20] = null;
                        images[21] = null;
                        openResource("/RES_IMG.bin");
                        loadIndexedImage(3);
                        closeDataStream();
                        openResource("/RES_GEM.bin");

                        for (int index = 0; index < 6; ++index) {
                            gemImages[5 + index] = loadFrameImage(5 + index);
                        }

                        closeDataStream();
                        openResource("/RES_GEM.bin");

                        for (int index = 0; index < 5; ++index) {
                            gemImages[0 + index] = loadFrameImage(0 + index);
                        }

                        gemImages[16] = loadFrameImage(16);
                        closeDataStream();
                    }

                    setSlot(1, 75);
                }

                if (isKeyJustPressed(10)) {
                    // A press while stateTimer is 3 or less does not act on the menu; it only
                    // skips the tile sweep. stateTimer is held at 0 until the sweep finishes and
                    // gains 3 at the start of each call, so a press during the sweep always lands
                    // here.
                    if (stateTimer <= 3) {
                        stateTimer = 0;
                        // The sweep position is computed as inputDelay * 10 - 160, so 99999999
                        // gives 999999830, which still fits in an int and puts every tile at its
                        // final place at once. Any value above 214748364 would overflow that
                        // multiply.
                        inputDelay = 99999999;
                    } else {
                        // bestScores[state] is the highlighted row of that state's menu. Row 0
                        // sets mode 1 and row 1 sets mode 0. mode later selects saveData[3 + mode]
                        // and the mode-specific texts.
                        switch (bestScores[currentState]) {
                            case 0:
                                mode = 1;
                                nextState = 4;
                                break;
                            case 1:
                                mode = 0;
                                nextState = 2;
                                break;
                            case 2:
                                nextState = 6;
                                break;
                            case 3:
                                nextState = 17;
                                setSlot(0, 81);
                                break;
                            case 4:
                                nextState = 11;
                                rowIndex = 1;
                        }
                    }
                } else if (isKeyJustPressed(14)) {
                    if (stateTimer <= 3) {
                        stateTimer = 0;
                        inputDelay = 99999999;
                    } else {
                        // Rows run from 0 to actionTable[state][1] inclusive and wrap at both
                        // ends.
                        if (bestScores[currentState] > 0) {
                            --bestScores[currentState];
                        } else {
                            bestScores[currentState] = actionTable[currentState][1];
                        }

                        stateTimer = 0;
                    }
                } else if (isKeyJustPressed(15)) {
                    if (stateTimer <= 3) {
                        stateTimer = 0;
                        inputDelay = 99999999;
                    } else {
                        if (bestScores[currentState] < actionTable[currentState][1]) {
                            ++bestScores[currentState];
                        } else {
                            bestScores[currentState] = 0;
                        }

                        stateTimer = 0;
                    }
                } else if (isKeyJustPressed(18)) {
                    nextState = actionTable[currentState][0];
                }
                break;
            case 2:
            case 3:
            case 4:
            case 5:
                if (stateChanged) {
                    setSlot(0, 79);
                    setSlot(1, 75);
                }

                if (isKeyJustPressed(10)) {
                    switch (currentState) {
                        case 2:
                            switch (bestScores[currentState]) {
                                case 0:
                                    frameIndex = 2;
                                    decodeBits = 0;
                                    // A non-zero saved byte unlocks the choice. The value is
                                    // capped at 9 and displayed as decodeBits + 1, so a stored 12
                                    // shows as 10.
                                    if (saveData[3] != 0) {
                                        decodeBits = saveData[3];
                                        if (decodeBits > 9) {
                                            decodeBits = 9;
                                        }
                                    }

                                    nextState = 3;
                                    break;
                                case 1:
                                    frameIndex = 0;
                                    delayTicks = 32;
                                    break;
                                case 2:
                                    setSlot(0, 81);
                                    nextState = 8;
                                    break;
                                case 3:
                                    nextState = 9;
                                    bonusTimer = 0;
                                    break;
                            }
                            break;
                        case 3:
                        case 5:
                            switch (bestScores[currentState]) {
                                case 0:
                                    decodeBits = 0;
                                    delayTicks = 32;
                                    break;
                                case 1:
                                    delayTicks = 32;
                                    break;
                                case 2:
                                    decodeBits = 4;
                                    delayTicks = 32;
                            }
                            break;
                        case 4:
                            switch (bestScores[currentState]) {
                                case 0:
                                    frameIndex = 2;
                                    decodeBits = 0;
                                    // Same as state 2, but uses saveData[4], the slot that
                                    // saveData[3 + mode] reads when mode is 1.
                                    if (saveData[4] != 0) {
                                        decodeBits = saveData[4];
                                        if (decodeBits > 9) {
                                            decodeBits = 9;
                                        }
                                    }

                                    nextState = 5;
                                    break;
                                case 1:
                                    frameIndex = 0;
                                    delayTicks = 32;
                                    break;
                                case 2:
                                    setSlot(0, 81);
                                    nextState = 8;
                                    break;
                                case 3:
                                    nextState = 10;
                                    bonusTimer = 0;
                            }
                    }
                } else if (isKeyJustPressed(14)) {
                    if (bestScores[currentState] > 0) {
                        --bestScores[currentState];
                    } else {
                        bestScores[currentState] = actionTable[currentState][1];
                    }

                    if (currentState == 1) {
                        stateTimer = 0;
                        inputDelay = 99999999;
                    } else if ((currentState == 3 || currentState == 5) && saveData[3 + mode] == 0) {
                        bestScores[currentState] = 0;
                    }
                } else if (isKeyJustPressed(15)) {
                    if (bestScores[currentState] < actionTable[currentState][1]) {
                        ++bestScores[currentState];
                    } else {
                        bestScores[currentState] = 0;
                    }

                    if (currentState == 1) {
                        stateTimer = 0;
                        inputDelay = 99999999;
                    } else if ((currentState == 3 || currentState == 5) && saveData[3 + mode] == 0) {
                        bestScores[currentState] = 0;
                    }
                } else if (isKeyJustPressed(18)) {
                    // Leaving states 3 and 5 re-sends audio event 1 or 6, the events their scenes
                    // start with. All other states send event 9.
                    nextState = actionTable[currentState][0];
                    if (currentState == 3) {
                        audioPlayer.handleEvent(1, 16);
                    } else if (currentState == 5) {
                        audioPlayer.handleEvent(6, 16);
                    } else {
                        audioPlayer.handleEvent(9, 16);
                    }
                }
                break;
            case 6:
                if (stateChanged) {
                    setSlot(0, 79);
                }

                if (isKeyJustPressed(10)) {
                    switch (bestScores[currentState]) {
                        case 0:

                            break;
                        case 1:

                            if (bestScores[currentState] != 1) {
                                break;
                            }

                            // saveData[2] is only ever set to 0 or 1, which keeps
                            // onOffLabels[saveData[2]] in range when drawn. Index 0 shows
                            // strings[21], the same label as enabled sound. vibrate2(400) fires
                            // when the flag returns to 0.
                            if (saveData[2] == 0) {
                                saveData[2] = 1;
                            } else {
                                saveData[2] = 0;
                                vibrate2(400);
                            }
                            break;
                        case 2:
                            nextState = 7;
                            break;
                    }

                    if (bestScores[currentState] == 0) {
                        if (!audioPlayer.enabled) {
                            audioPlayer.enable();
                            audioPlayer.handleEvent(9, 16);
                        } else {
                            audioPlayer.disable();
                        }
                    }
                } else if (isKeyJustPressed(13)) {
                    if (bestScores[currentState] > 0) {
                        --bestScores[currentState];
                    } else {
                        bestScores[currentState] = actionTable[currentState][1];
                    }
                } else if (isKeyJustPressed(16)) {
                    if (bestScores[currentState] < actionTable[currentState][1]) {
                        ++bestScores[currentState];
                    } else {
                        bestScores[currentState] = 0;
                    }
                } else if (isKeyJustPressed(15)) {
                    // Keys 14 and 15 both toggle the highlighted setting, while 13 and 16 move
                    // between rows.
                    if (bestScores[currentState] == 0) {
                        if (!audioPlayer.enabled) {
                            audioPlayer.enable();
                            audioPlayer.handleEvent(9, 16);
                        } else {
                            audioPlayer.disable();
                        }
                    }

                    if (bestScores[currentState] == 1) {
                        if (saveData[2] == 0) {
                            saveData[2] = 1;
                        } else {
                            saveData[2] = 0;
                            vibrate2(400);
                        }
                    }
                } else if (isKeyJustPressed(14)) {
                    if (bestScores[currentState] == 0) {
                        if (audioPlayer.enabled) {
                            audioPlayer.disable();
                        } else {
                            audioPlayer.enable();
                            audioPlayer.handleEvent(9, 16);
                        }
                    }

                    if (bestScores[currentState] == 1) {
                        if (saveData[2] == 0) {
                            saveData[2] = 1;
                        } else {
                            saveData[2] = 0;
                            vibrate2(400);
                        }
                    }
                } else if (isKeyJustPressed(18)) {
                    // The settings are written with savePackRecord before leaving, so sound and
                    // vibration changes persist. No other exit from this screen saves.
                    savePackRecord(saveData);
                    nextState = actionTable[currentState][0];
                }
                break;
            case 7:
            case 13:
                if (stateChanged) {
                    // Every entry resets the cursor to row 1, so acting on row 0 needs a move
                    // first. Row 0 of state 7 leads to state 13. Only row 0 of state 13 calls
                    // initSaveData, re-enables audio and goes to state 14.
                    bestScores[currentState] = 1;
                }

                if (isKeyJustPressed(10)) {
                    if (currentState == 7) {
                        if (bestScores[currentState] == 0) {
                            nextState = 13;
                            break;
                        } else {
                            nextState = actionTable[currentState][0];
                            break;
                        }
                    }

                    if (bestScores[currentState] == 0) {
                        initSaveData();
                        audioPlayer.enable();
                        audioPlayer.handleEvent(9, 16);
                        nextState = 14;
                        break;
                    }

                    nextState = actionTable[currentState][0];
                    break;
                }

                if (isKeyJustPressed(13) || isKeyJustPressed(16)) {
                    if (bestScores[currentState] == 0) {
                        bestScores[currentState] = 1;
                        break;
                    } else {
                        bestScores[currentState] = 0;
                        break;
                    }
                }

                if (isKeyJustPressed(18)) {
                    nextState = actionTable[currentState][0];
                }
                break;
            case 8:

                if (isKeyJustPressed(18)) {
                    if (mode == 0) {
                        nextState = 2;
                    } else {
                        nextState = 4;
                    }
                }
                break;
            case 9:
            case 10:
                // bonusTimer 0 shows the topic list. A value n > 0 means topic n - 1 is open, and
                // levelProgress is its page.
                switch (bonusTimer) {
                    case 0:
                        if (isKeyJustPressed(10)) {
                            bonusTimer = bestScores[currentState] + 1;
                            levelProgress = 0;
                        } else if (isKeyJustPressed(13)) {
                            if (bestScores[currentState] > 0) {
                                --bestScores[currentState];
                            } else {
                                // Both modes list two topics, so the cursor range is 0-1 either
                                // way.
                                bestScores[currentState] = mode == 0 ? 1 : 1;
                            }
                        } else if (isKeyJustPressed(16)) {
                            if (bestScores[currentState] < (mode == 0 ? 1 : 1)) {
                                ++bestScores[currentState];
                            } else {
                                bestScores[currentState] = 0;
                            }
                        } else if (isKeyJustPressed(18)) {
                            if (mode == 0) {
                                nextState = 2;
                            } else {
                                nextState = 4;
                            }
                        }
                        break;
                    default:
                        if (isKeyJustPressed(10)) {
                            int pageCount = 0;
                            // These page counts must match the drawing code. Topic 1 has 3 pages;
                            // topic 2 has 8 pages in mode 0 and 3 otherwise. Selecting on the last
                            // page returns to the list, while key 15 stops at the last page.
                            switch (bonusTimer) {
                                case 1:
                                    if (mode == 0) {
                                        pageCount = 3;
                                    } else {
                                        pageCount = 3;
                                    }
                                    break;
                                case 2:
                                    if (mode == 0) {
                                        pageCount = 8;
                                    } else {
                                        pageCount = 3;
                                    }
                            }

                            if (levelProgress < pageCount - 1) {
                                ++levelProgress;
                            } else {
                                bonusTimer = 0;
                            }
                        } else if (isKeyJustPressed(14)) {
                            if (levelProgress > 0) {
                                --levelProgress;
                            }
                        } else if (isKeyJustPressed(15)) {
                            int pageCount = 0;
                            switch (bonusTimer) {
                                case 1:
                                    if (mode == 0) {
                                        pageCount = 3;
                                    } else {
                                        pageCount = 3;
                                    }
                                    break;
                                case 2:
                                    if (mode == 0) {
                                        pageCount = 8;
                                    } else {
                                        pageCount = 3;
                                    }
                            }

                            if (levelProgress < pageCount - 1) {
                                ++levelProgress;
                            }
                        } else if (isKeyJustPressed(18)) {
                            bonusTimer = 0;
                        }
                }
                break;
            case 11:
            case 12:
                if (stateChanged) {
                    rowIndex = 1;
                }

                if (isKeyJustPressed(10)) {
                    if (rowIndex == 0) {
                        audioPlayer.stopAll(32);
                        delayTicks = 256;
                        break;
                    }

                    nextState = actionTable[currentState][0];
                } else if (isKeyJustPressed(13)) {
                    // (rowIndex + 1) & 1 flips between 0 and 1, so both keys act as the same
                    // toggle.
                    rowIndex = rowIndex + 1 & 1;
                } else if (isKeyJustPressed(16)) {
                    rowIndex = rowIndex + 1 & 1;
                } else if (isKeyJustPressed(18)) {
                    nextState = actionTable[currentState][0];
                    if (currentState == 12) {
                        setSlot(1, 76);
                    } else {
                        setSlot(1, 75);
                    }
                }
                break;
            case 14:
                if (stateChanged) {
                    setSlot(0, 81);
                    setSlot(1, 75);
                }

                if (isKeyJustPressed(18)) {
                    nextState = actionTable[currentState][0];
                }
                break;
            case 15:
                if (isKeyJustPressed(13)) {
                    // languageIndex wraps over 0-4, the five entries of textFilePaths. The strings
                    // load before state 16, so its prompt draws in the chosen language.
                    languageIndex--;
                    if (languageIndex < 0) {
                        languageIndex = 4;
                    }
                } else if (isKeyJustPressed(16)) {
                    languageIndex++;
                    if (languageIndex > 4) {
                        languageIndex = 0;
                    }
                } else if (isKeyJustPressed(10)) {
                    loadStrings(textFilePaths[languageIndex]);
                    nextState = 16;
                } else if (isKeyJustPressed(18)) {
                    delayTicks = 256;
                }
                break;
            case 16:
                if (isKeyJustPressed(10)) {
                    audioPlayer.enable();
                    audioPlayer.handleEvent(9, 16);
                    nextState = 18;
                }

                if (isKeyJustPressed(18)) {
                    audioPlayer.disable();
                    nextState = 18;
                }
                break;
            case 17:
                if (isKeyJustPressed(18)) {
                    setSlot(0, 79);
                    nextState = actionTable[0][1];
                }
                break;
            case 18:
                // frameCounter restarts on entry. The drawing part leaves this splash once it
                // reaches 120, or on key 10 or 18.
                if (stateChanged) {
                    frameCounter = 0;
                }
                break;
        }

        // Text uses font 3 in mode 0 and font 1 otherwise.
        int fontIndex = 1;
        if (mode == 0) {
            fontIndex = 3;
        }

        setClipRect(0, 0, screenWidth, screenHeight);
        // Background scene behind the menus
        switch (hoverIndex) {
            case 0:
                drawImageAt(images[1], 0, 0);
                break;
            case 1: {
                setColor(0);
                fillScreenRect(0, 0, screenWidth, screenHeight);
                int spacing = screenWidth / 24;

                for (int column = 0; column < 24; ++column) {
                    setClipRect(column * spacing, cellShifts[0][column], 16, 16);
                    // Each gem strip has four 16-pixel frames side by side. frame / 3 advances
                    // once per call, so frame 15 gives 5 & 3 = 1, which is the second frame at
                    // offset 16.
                    int frameOffset = (frame / 3 & 3) * 16;
                    drawImageAt(gemImages[5 + column % 6], column * spacing - frameOffset, cellShifts[0][column]);
                    // Three sparks sit 32, 20 and 8 pixels above each gem. Each is a 13x12 window
                    // into a 6-frame vertical strip, 32 pixels into gemImages[16]. They change
                    // frame every 4, 2 and 1 calls, offset by column so neighbours differ.
                    int sparkY = cellShifts[0][column] - 32;
                    int sparkX = column * spacing + 2;
                    setClipRect(sparkX, sparkY, 13, 12);
                    drawImageAt(gemImages[16], sparkX - 32, sparkY - (frame + column * 8) / 3 / 4 % 6 * 12);
                    sparkY = cellShifts[0][column] - 20;
                    setClipRect(sparkX, sparkY, 13, 12);
                    drawImageAt(gemImages[16], sparkX - 32, sparkY - (frame + column) / 3 / 2 % 6 * 12);
                    sparkY = cellShifts[0][column] - 8;
                    setClipRect(sparkX, sparkY, 13, 12);
                    drawImageAt(gemImages[16], sparkX - 32, sparkY - (frame + column * 4) / 3 % 6 * 12);
                    // Gems move down at their own speed. Past the bottom they jump up by
                    // screenHeight + 64; for example, y = screenHeight + 1 becomes -63. They also
                    // get a new speed.
                    cellShifts[0][column] += cellShifts[1][column];
                    if (cellShifts[0][column] > screenHeight) {
                        cellShifts[0][column] -= screenHeight + 64;
                        cellShifts[1][column] = randomInt(screenHeight / 30) + 1;
                    }
                }

                setClipRect(0, 0, screenWidth, screenHeight);
                drawImageAt(images[17], 0, 0);
                drawImageCentered(images[18], screenWidth / 2, 68);
                drawImageCentered(images[4], screenWidth / 2, 288);
                break;
            }
            case 2: {
                setColor(0);
                fillScreenRect(0, 0, screenWidth, screenHeight);
                int spacing = screenWidth / 36;

                for (int column = 0; column < 36; ++column) {
                    setClipRect(column * spacing, screenHeight - cellShifts[0][column], 16, 16);
                    // Here cellShifts[0] is the height above the bottom edge, so subtracting moves
                    // the gem down. Each gem strip starts 144 pixels in and loops
                    // frameCounts[type] frames, one every 4 calls; type 4, for example, cycles 5
                    // frames.
                    drawImageAt(gemImages[0 + column % 5], column * spacing - 144 - frame / 3 / 4 % frameCounts[column % 5] * 16, screenHeight - cellShifts[0][column]);
                    cellShifts[0][column] -= cellShifts[1][column];
                    if (cellShifts[0][column] < 0) {
                        cellShifts[0][column] += screenHeight + 64;
                        cellShifts[1][column] = randomInt(screenHeight / 30) + 1;
                    }
                }

                // Sprite flying across the screen with a trail of gems
                cellShifts[0][36] += 3;
                // cellShifts[0][36] is the distance moved from the right edge, and
                // cellShifts[1][36] is the vertical offset from the centre, taken from
                // randomInt(screenHeight / 2) - screenHeight / 4. Both restart once the distance
                // passes screenHeight + 208.
                int spriteX = screenWidth - cellShifts[0][36];
                if (cellShifts[0][36] > screenHeight + 208) {
                    cellShifts[1][36] = randomInt(screenHeight / 2) - screenHeight / 4;
                    cellShifts[0][36] = 0;
                }

                int spriteY = cellShifts[1][36] + screenHeight / 2;
                setClipRect(spriteX, spriteY, 32, 32);
                // The sprite is a 32x32 window at row 64 of images[22]. It alternates two frames
                // every 4 calls, and five gems trail it at 32-pixel steps.
                drawImageAt(images[22], spriteX - frame / 3 / 4 % 2 * 32, spriteY - 64);
                spriteX += 40;

                for (int gem = 0; gem < 5; ++gem) {
                    setClipRect(spriteX, spriteY + 8, 16, 16);
                    drawImageAt(gemImages[0 + gem], spriteX - 144 - frame / 3 / 4 % frameCounts[gem % 5] * 16, spriteY + 8);
                    spriteX += 32;
                }

                setClipRect(0, 0, screenWidth, screenHeight);
                // The title slides down from 120 pixels above its resting place. stateTimer gains
                // 3 per call, so it lands after 40 calls and is then clamped.
                int titleOffset = -120 + stateTimer;
                if (titleOffset > 0) {
                    titleOffset = 0;
                }

                drawImageCentered(images[21], screenWidth / 2, 68 + titleOffset);
                drawImageCentered(images[4], screenWidth / 2, 288);
                break;
            }
        }

        setClipRect(0, 0, screenWidth, screenHeight);
        switch (currentState) {
            case 0: {
                int spacing = screenWidth / 24;
                int wideSpacing = screenWidth / 12;

                // The title screen uses all 36 entries: 24 narrow columns (0-23) and 12 wide ones
                // (24-35). All of them rise and wrap to below the screen once past -32.
                for (int column = 0; column < 24; ++column) {
                    setClipRect(column * spacing, cellShifts[0][column], 16, 16);
                    int frameOffset = (frame / 3 & 3) * 16;
                    drawImageAt(gemImages[5 + column % 6], column * spacing - frameOffset, cellShifts[0][column]);
                    cellShifts[0][column] -= cellShifts[1][column];
                    if (cellShifts[0][column] < -32) {
                        cellShifts[0][column] += screenHeight + 64;
                        cellShifts[1][column] = randomInt(screenHeight / 30) + 1;
                    }
                }

                for (int column = 0; column < 12; ++column) {
                    setClipRect(column * wideSpacing, cellShifts[0][column + 24], 16, 16);
                    drawImageAt(gemImages[0 + column % 5], column * wideSpacing - 144 - frame / 3 / 4 % frameCounts[column % 5] * 16, cellShifts[0][column + 24]);
                    cellShifts[0][column + 24] -= cellShifts[1][column + 24];
                    if (cellShifts[0][column + 24] < -32) {
                        cellShifts[0][column + 24] += screenHeight + 64;
                        cellShifts[1][column + 24] = randomInt(screenHeight / 30) + 1;
                    }
                }
            }
            // falls through to draw the title screen
            case 1: {
                setClipRect(0, 0, screenWidth, screenHeight);
                drawImageCentered(images[3], screenWidth / 2, 93);
                drawImageCentered(images[4], screenWidth / 2, 288);
                // State 0 ends here. The prompt is shown for 8 calls and hidden for 8, centred
                // between the title's bottom edge and y 288. A 100-pixel title centred at 93 ends
                // at 143, which puts the prompt at 288 - 145 / 2 = 216. stateTimer is held at 0 so
                // state 1 starts fresh.
                if (currentState == 0) {
                    if ((frame / 3 & 8) == 0) {
                        renderer.currentWidth = screenWidth;
                        renderer.drawString(0, strings[26], screenWidth / 2, 288 - (288 - (93 + images[3].getHeight() / 2)) / 2, 160);
                    }

                    stateTimer = 0;
                    return;
                }

                // Tiles sweep in before the selected menu entry is shown
                int reveal = inputDelay * 10 - 160;
                // For a 240x320 screen with 32-pixel tiles: 7 columns become 8 (240 % 7 != 0) and
                // rows stay 10. Both are even, and the grid is squared to 10x10 = 100 tiles.
                int tileSize = images[2].getHeight();
                int columns = screenWidth / tileSize;
                int rows = screenHeight / tileSize;
                if (screenHeight % rows != 0) {
                    ++rows;
                }

                if (screenWidth % columns != 0) {
                    ++columns;
                }

                if (rows % 2 != 0) {
                    ++rows;
                }

                if (columns % 2 != 0) {
                    ++columns;
                }

                if (columns < rows) {
                    columns = rows;
                } else {
                    rows = columns;
                }

                int tileCount = columns * rows;

                for (int tile = 0; tile < tileCount; ++tile) {
                    if (tile % columns == 0) {
                        reveal += 160;
                    }

                    int tileX = tile % columns * tileSize;
                    // Each tile falls from -screenHeight + reveal and stops at its row's resting
                    // y. Rows fill from the bottom up, because the rest position subtracts tile /
                    // rows tile heights.
                    int tileY = -screenHeight + reveal;
                    if (screenHeight - tileSize - tile / rows * tileSize < tileY) {
                        tileY = screenHeight - tileSize - tile / rows * tileSize;
                    }

                    setClipRect(tileX, tileY, tileSize, tileSize);
                    // images[2] holds two tile variants side by side. Cells of odd parity shift
                    // the image left by one tile width to show the second variant, which gives a
                    // checkerboard.
                    if (((tile + tile / columns) & 1) == 0) {
                        try {
                            drawImageAt(images[2], tileX, tileY);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    } else {
                        drawImageAt(images[2], tileX - tileSize, tileY);
                    }

                    reveal -= 60;
                    if (reveal < 0) {
                        break;
                    }
                }

                // The selected item appears only after the sweep has gone well past the last tile.
                // Until then stateTimer stays 0, so the zoom below starts from nothing.
                if (reveal > 240) {
                    // The clip window grows from the centre by stateTimer / 10 of the image size
                    // per side, up to the full image. For example, a 100-pixel-wide image at
                    // stateTimer 6 gives a half width of 6 * 100 / 2 / 10 = 30, so the window is
                    // 60 pixels wide. The clamp is reached at stateTimer 10, four calls after the
                    // sweep ends.
                    int halfWidth = stateTimer * images[5 + bestScores[currentState]].getWidth() / 2 / 10;
                    int halfHeight = stateTimer * images[5 + bestScores[currentState]].getHeight() / 2 / 10;
                    if (halfWidth > images[5 + bestScores[currentState]].getWidth() / 2) {
                        halfWidth = images[5 + bestScores[currentState]].getWidth() / 2;
                    }

                    if (halfHeight > images[5 + bestScores[currentState]].getHeight() / 2) {
                        halfHeight = images[5 + bestScores[currentState]].getHeight() / 2;
                    }

                    setClipRect(0, 0, screenWidth, screenHeight);
                    int font = 0;
                    if (bestScores[currentState] == 0) {
                        font = 1;
                    } else if (bestScores[currentState] == 1) {
                        font = 3;
                    }

                    renderer.drawString(font, strings[28 + bestScores[currentState]], screenWidth / 2, 185, 40);
                    int labelHalfWidth = renderer.getTextWidth(font, strings[28 + bestScores[currentState]]) / 2;
                    // The arrows bob outward by up to 9 pixels, stepping every 4 calls.
                    drawImageCentered(images[10], 120 - labelHalfWidth - images[10].getWidth() - 2 - frame / 3 / 4 % 10, 185);
                    drawImageCentered(images[11], 120 + labelHalfWidth + images[10].getWidth() + 2 + frame / 3 / 4 % 10, 185);
                    drawScrollingLabel(currentState, bestScores[currentState], 240);
                    setColor(0);
                    // The item's area is cleared to black first, so the growing clip window shows
                    // the image over a dark box.
                    fillScreenRect(tileSize, 25, images[5 + bestScores[currentState]].getWidth(), images[5 + bestScores[currentState]].getHeight());
                    setClipRect(tileSize + images[5 + bestScores[currentState]].getWidth() / 2 - halfWidth, 25 + images[5 + bestScores[currentState]].getHeight() / 2 - halfHeight, halfWidth << 1, halfHeight << 1);
                    drawImageAt(images[5 + bestScores[currentState]], tileSize, 25);
                } else {
                    stateTimer = 0;
                }
                break;
            }
            case 2: {
                drawGemSlot(185 - renderer.getGlyphHeight(3) / 2, 0, renderer.getGlyphHeight(3));
                int labelWidth = renderer.measureMaxWidth(3, strings[33 + bestScores[currentState]], 0);
                renderer.drawString(3, strings[33 + bestScores[currentState]], screenWidth / 2, 185, 40);
                drawArrows(screenWidth / 2 - labelWidth / 2 - images[14].getWidth() * 2, screenWidth / 2 + labelWidth / 2 + images[14].getWidth() * 2, 185);
                drawScrollingLabel(currentState, bestScores[currentState], 240);
                break;
            }
            case 3: {
                drawGemSlot(185 - renderer.getGlyphHeight(fontIndex) / 2, 0, renderer.getGlyphHeight(fontIndex));
                int labelWidth;
                if (bestScores[currentState] == 1) {
                    labelWidth = renderer.measureMaxWidth(3, new StringBuffer().append(strings[42]).append(" ").append(strings[20]).append(" ").append(decodeBits + 1).toString(), 0);
                    renderer.drawString(fontIndex, new StringBuffer().append(strings[42]).append(" ").append(strings[20]).append(" ").append(decodeBits + 1).toString(), screenWidth / 2, 185, 40);
                } else {
                    labelWidth = renderer.measureMaxWidth(3, strings[41], 0);
                    renderer.drawString(fontIndex, strings[41], screenWidth / 2, 185, 40);
                }

                // The arrows are drawn only when saved progress makes the other rows selectable.
                if (saveData[3 + mode] != 0) {
                    drawArrows(120 - labelWidth / 2 - images[14].getWidth() * 2, 120 + labelWidth / 2 + images[14].getWidth() * 2, 185);
                }

                drawScrollingLabel(currentState, bestScores[currentState], 240);
                break;
            }
            case 4: {
                // The wrap width leaves room for an arrow pair on each side of the label.
                int wrapWidth = screenWidth - (14 + 4 * images[14].getWidth());
                renderer.currentWidth = wrapWidth;
                int labelWidth = renderer.measureMaxWidth(1, strings[37 + bestScores[currentState]], 0);
                renderer.drawString(1, strings[37 + bestScores[currentState]], screenWidth / 2, 185, 160);
                drawArrows(120 - labelWidth / 2 - images[14].getWidth() * 2, 120 + labelWidth / 2 + images[14].getWidth() * 2, 185);
                drawScrollingLabel(currentState, bestScores[currentState], 240);
                break;
            }
            case 5: {
                drawGemSlot(185 - renderer.getGlyphHeight(fontIndex) / 2, 0, renderer.getGlyphHeight(fontIndex));
                int labelWidth;
                if (bestScores[currentState] == 1) {
                    labelWidth = renderer.measureMaxWidth(1, new StringBuffer().append(strings[42]).append(" ").append(strings[20]).append(" ").append(decodeBits + 1).toString(), 0);
                    renderer.drawString(fontIndex, new StringBuffer().append(strings[42]).append(" ").append(strings[20]).append(" ").append(decodeBits + 1).toString(), screenWidth / 2, 185, 40);
                } else {
                    labelWidth = renderer.measureMaxWidth(1, strings[41], 0);
                    renderer.drawString(fontIndex, strings[41], screenWidth / 2, 185, 40);
                }

                if (saveData[3 + mode] != 0) {
                    drawArrows(120 - labelWidth / 2 - images[14].getWidth() * 2, 120 + labelWidth / 2 + images[14].getWidth() * 2, 185);
                }

                drawScrollingLabel(currentState, bestScores[currentState], 240);
                break;
            }
            case 6: {
                int lineHeight = renderer.getGlyphHeight(0);
                setColor(0);

                // Black lines on every other row darken the scene behind this screen.
                for (int y = 0; y < screenHeight; y += 2) {
                    fillScreenRect(0, y, screenWidth, 1);
                }

                renderer.drawString(0, strings[30], screenWidth / 2, 20, 40);
                drawGemSlot(45, bestScores[currentState], lineHeight);
                String[] onOffLabels = new String[]{strings[21], strings[22]};
                String soundLabel = strings[21];
                if (!audioPlayer.enabled) {
                    soundLabel = strings[22];
                }

                int arrowWidth = images[14].getWidth();
                // Both rows place their arrows from the width of strings[22], so the arrows stay
                // fixed whichever label is shown.
                int labelWidth = renderer.getTextWidth(0, strings[22]);
                int leftX = 190 - (labelWidth >> 1) - (arrowWidth << 1);
                int rightX = 190 + (labelWidth >> 1) + (arrowWidth << 1);
                int arrowY = 20 + (lineHeight >> 1);
                renderer.drawString(0, strings[49], 40, 45, 0);
                renderer.drawString(0, new StringBuffer().append("").append(soundLabel).toString(), 190, 45, 8);
                drawArrows(leftX, rightX, arrowY + 25);
                renderer.drawString(0, strings[50], 40, 70, 0);
                renderer.drawString(0, new StringBuffer().append("").append(onOffLabels[saveData[2]]).toString(), 190, 70, 8);
                drawArrows(leftX, rightX, arrowY + 50);
                renderer.drawString(0, strings[51], 40, 95, 0);
                drawScrollingLabel(currentState, bestScores[currentState], 240);
                break;
            }
            case 7:
            case 13:
                setColor(0);

                for (int y = 0; y < screenHeight; y += 2) {
                    fillScreenRect(0, y, screenWidth, 1);
                }

                if (currentState == 7) {
                    renderer.drawString(0, strings[17], screenWidth / 2, 60, 160);
                } else {
                    renderer.drawString(0, strings[18], screenWidth / 2, 60, 160);
                }

                drawGemSlot(120 - renderer.getGlyphHeight(0) / 2, bestScores[currentState], renderer.getGlyphHeight(0));
                renderer.drawString(0, strings[2], screenWidth / 2, 120, 40);
                renderer.drawString(0, strings[3], screenWidth / 2, 145, 40);
                break;
            case 8:
                drawScoreTable(-1);
                break;
            case 9:
            case 10: {
                int textWidth = screenWidth - 50;
                int bottomMargin = 0;
                renderer.currentWidth = textWidth;
                drawBackground();
                setClipRect(15, 15, screenWidth - 30, screenHeight - 30 - bottomMargin);
                switch (bonusTimer) {
                    case 0: {
                        renderer.drawString(0, strings[6], screenWidth >> 1, 25, 8);
                        if (mode == 0) {
                            int slotWidth = renderer.getGlyphOffsetX(0, renderer.wrapText(0, strings[52 + bestScores[currentState]], textWidth));
                            drawWideGemSlot(screenHeight / 2 - renderer.getGlyphHeight(0) / 2, bestScores[currentState], slotWidth);
                            setColor(16777215);
                        } else {
                            int slotWidth = renderer.getGlyphOffsetX(0, renderer.wrapText(0, strings[54 + bestScores[currentState]], textWidth));
                            drawWideGemSlot(screenHeight / 2 - renderer.getGlyphHeight(0) / 2, bestScores[currentState], slotWidth);
                            setColor(16777215);
                        }

                        for (int topic = 0; topic < 2; ++topic) {
                            if (mode == 0) {
                                renderer.currentWidth = textWidth;
                                renderer.drawString(0, strings[52 + topic], screenWidth >> 1, (screenHeight >> 1) - renderer.getGlyphHeight(0) / 2 + topic * 55, 128);
                            } else {
                                renderer.currentWidth = textWidth;
                                renderer.drawString(0, strings[54 + topic], screenWidth >> 1, (screenHeight >> 1) - renderer.getGlyphHeight(0) / 2 + topic * 55, 128);
                            }
                        }

                        return;
                    }
                    default: {
                        renderer.currentWidth = textWidth;
                        renderer.drawString(0, mode == 0 ? strings[52 + bestScores[currentState]] : strings[54 + bestScores[currentState]], screenWidth / 2, 25, 160);
                        int pageCount = 0;
                        int textBase = 0;
                        // Page text is strings[textBase + levelProgress]. In mode 0, topic 1 reads
                        // 102-104 and topic 2 reads 105-112. In the other modes they read 113-115
                        // and 116-118.
                        switch (bonusTimer) {
                            case 1:
                                if (mode == 0) {
                                    textBase = 102;
                                    pageCount = 3;
                                } else {
                                    textBase = 113;
                                    pageCount = 3;
                                }
                                break;
                            case 2:
                                if (mode == 0) {
                                    textBase = 105;
                                    pageCount = 8;
                                } else {
                                    textBase = 116;
                                    pageCount = 3;
                                }
                        }

                        int counterWidth = renderer.getTextWidth(fontIndex, new StringBuffer().append("").append(levelProgress + 1).append("/").append(pageCount).toString());
                        renderer.drawString(fontIndex, new StringBuffer().append("").append(levelProgress + 1).append(" / ").append(pageCount).toString(), screenWidth - (15 + counterWidth), 270, 8);
                        renderer.currentWidth = textWidth;
                        renderer.drawString(0, strings[textBase + levelProgress], 22, 65, 2);
                        setClipRect(0, 0, screenWidth, screenHeight);
                        // The back and forward arrows appear only when a move that way is
                        // possible, matching the bounds used by the key handling.
                        if (levelProgress != 0) {
                            drawImageAt(images[frame / 3 / 4 % 2 == 1 ? 14 : 15], 12 - images[frame / 3 / 4 % 2 == 1 ? 14 : 15].getWidth() + 10 - frame / 3 % 10, 16);
                        }

                        if (levelProgress + 1 != pageCount) {
                            drawImageAt(images[frame / 3 / 4 % 2 == 1 ? 12 : 13], screenWidth - (22 - frame / 3 % 10), 16);
                        }

                        if (mode == 0) {
                            switch (bonusTimer) {
                                case 2:
                                    switch (levelProgress) {
                                        case 0: {
                                            // A 5-pixel bar grows up to 35 pixels above y 208 and
                                            // restarts every 12 calls. The outer, inner and centre
                                            // columns use three colours.
                                            int imageX = screenWidth / 2 - images[19].getWidth() / 2;
                                            drawImageAt(images[19], imageX, 170);
                                            int barHeight = frame % 36;
                                            setColor(9371648);
                                            fillScreenRect(imageX + 2, 208 - barHeight, 1, barHeight);
                                            fillScreenRect(imageX + 2 + 4, 208 - barHeight, 1, barHeight);
                                            setColor(13565952);
                                            fillScreenRect(imageX + 2 + 1, 208 - barHeight, 1, barHeight);
                                            fillScreenRect(imageX + 2 + 3, 208 - barHeight, 1, barHeight);
                                            setColor(16711680);
                                            fillScreenRect(imageX + 2 + 2, 208 - barHeight, 1, barHeight);
                                            break;
                                        }
                                        case 2:
                                            setClipRect(115, 45, 16, 16);
                                            drawImageAt(gemImages[20], 115 - (frame / 3 & 3) * 16, 45);
                                            break;
                                        case 3:
                                            setClipRect(115, 45, 16, 16);
                                            drawImageAt(gemImages[19], 115 - (frame / 3 & 3) * 16, 45);
                                            break;
                                        case 4:
                                            setClipRect(115, 45, 16, 16);
                                            drawImageAt(gemImages[18], 115 - (frame / 3 & 3) * 16, 45);
                                    }
                            }
                        } else {
                            switch (bonusTimer) {
                                case 2:
                                    switch (levelProgress) {
                                        case 0: {
                                            int gemX = screenWidth / 2 - 8;
                                            setClipRect(gemX, 45, 16, 16);
                                            drawImageAt(gemImages[21], gemX, 45);
                                            break;
                                        }
                                        case 2:
                                            renderer.drawString(0, strings[82], screenWidth / 2, 45, 8);
                                    }
                            }
                        }
                    }
                }

                return;
            }
            case 11:
            case 12:
                drawGemSlot(120 - renderer.getGlyphHeight(0) / 2, rowIndex, renderer.getGlyphHeight(0));
                setColor(16777215);
                renderer.currentWidth = screenWidth;
                renderer.drawString(0, strings[8], screenWidth / 2, 60, 160);
                renderer.drawString(0, strings[2], screenWidth / 2, 120, 40);
                renderer.drawString(0, strings[3], screenWidth / 2, 145, 40);
                break;
            case 14:
                setColor(0);

                for (int y = 0; y < screenHeight; y += 2) {
                    fillScreenRect(0, y, screenWidth, 1);
                }

                renderer.currentWidth = screenWidth - 4;
                renderer.drawString(0, strings[9], screenWidth / 2, 60, 160);
                break;
            case 15:
                drawLanguageMenu(graphics);
                break;
            case 16:
                drawAudioPrompt(graphics);
                break;
            case 17:
                setColor(0);

                for (int y = 0; y < screenHeight; y += 2) {
                    fillScreenRect(0, y, screenWidth, 1);
                }

                renderer.drawString(0, strings[7], screenWidth / 2, 20, 72);
                renderer.drawString(0, "Example Games Puzzle Pack BLUE", screenWidth / 2, 65, 8);
                // If the MIDlet-Version property is absent, StringBuffer appends the text null.
                renderer.drawString(0, new StringBuffer().append("v").append(midlet.getAppProperty("MIDlet-Version")).toString(), screenWidth / 2, 65 + renderer.getGlyphHeight(0), 8);
                renderer.currentWidth = screenWidth;
                renderer.drawString(0, "\u00a9 EXAMPLE GAMES 2007", screenWidth / 2, screenHeight - 65, 72);
                break;
            case 18:
                setColor(16777215);
                fillScreenRect(0, 0, screenWidth, screenHeight);
                drawImageCentered(images[0], screenWidth / 2, screenHeight / 2);
                // Input for the splash is read here, in the drawing part, rather than in the key
                // handling above.
                if (isKeyJustPressed(10) || isKeyJustPressed(18)) {
                    nextState = 0;
                }

                if (frameCounter >= 120) {
                    nextState = 0;
                }
        }

    }
}
