import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    // Words
    private static final String[] languageNames = {"English", "Fran\u00e7ais", "Italiano", "Deutsch", "Espa\u00f1ol"};

    // Constants
    public int[] penalties = {40, 20, 0};
    public int direction = 1;

    // State
    public pzl midlet;
    public int frameCounter;
    public int frame;

    // Resources
    public Image[] images = new Image[64];
    public int mode = -1;

    // Recordstore
    public byte[] saveData;
    // Players
    public int[][] counters = new int[2][128];
    // Grid
    public char[][] boardBuffers = new char[2][384];
    public char[][] altTextBuffers = new char[2][384];
    public int[][] cellShifts = new int[2][384];
    public char[] charBuffer = new char[384];
    public int[] rowCounts;
    public int[] baseLevels;
    public int[] colCounts;
    public int stage;
    public int[][][] levelLayouts;
    // Images
    public Image[] gemImages;
    public int[] cellIndices;


    /* Paints the board cells */
    private void paintCells(int buffer, int pass, boolean drawSides) {
        int startX;
        int startY;
        if (drawSides) {
            startX = 0;
            startY = 0;
            pushGraphics(this.images[1 + buffer].getGraphics(), 0, 0);
            drawImageAt(this.images[0], -this.levelLayouts[buffer][this.stage][0],
                    -this.levelLayouts[buffer][this.stage][1]);
        } else {
            startX = this.levelLayouts[buffer][this.stage][0];
            startY = this.levelLayouts[buffer][this.stage][1];
        }

        int x = startX;
        if (pass == 0) {
            for (int col = 1; col < 7; col++) {
                int y = startY;
                for (int row = 0; row < this.rowCounts[this.stage]; row++) {
                    if (this.boardBuffers[buffer][col + (row + this.baseLevels[this.stage]) * 16] != '\u0000') {
                        if (this.boardBuffers[buffer][col + row] >= '\u0007'
                                && this.boardBuffers[buffer][col + row] <= '\n') {
                            setClipRect(x, y + this.cellShifts[buffer][col + (row +
                                    this.baseLevels[this.stage]) * 16], 16, 16);
                            drawImageAt(this.gemImages[
                                    this.boardBuffers[buffer][col + (row + this.baseLevels[this.stage]) * 16] - 1],
                                    x - (this.frame / 3 % 4) * 16, y + this.cellShifts[buffer][col + (row +
                                            this.baseLevels[this.stage]) * 16]);
                        } else {
                            setClipRect(x, y + this.cellShifts[buffer][col + (row +
                                    this.baseLevels[this.stage]) * 16], 16, 16);
                            drawImageAt(this.gemImages[
                                    this.boardBuffers[buffer][col + (row + this.baseLevels[this.stage]) * 16] - 1],
                                    x, y + this.cellShifts[buffer][col + (row +
                                            this.baseLevels[this.stage]) * 16]);
                        }
                    }
                    y += 16;
                }
                x += 16;
            }
        } else {
            int rotate = 1;
            if (this.counters[buffer][0] == 48 || this.counters[buffer][0] == 69
                    || this.counters[buffer][0] == 49) {
                rotate = 0;
            }
            for (int col = 1; col < this.colCounts[this.stage] + 1; col++) {
                int y = startY;
                int index = col + this.baseLevels[this.stage] * 16;
                for (int row = 0; row < this.rowCounts[this.stage]; row++) {
                    if (this.boardBuffers[buffer][index] != '\u0000') {
                        int fall = this.cellShifts[buffer][index] * 16 / 16;
                        setClipRect(x, y + fall, 16, 16);
                        if (this.cellShifts[buffer][index] != 0 && rotate != 0) {

                            if (this.cellShifts[buffer][index] < 0) {
                                drawImageAt(this.gemImages[this.boardBuffers[buffer][index] - 1], x, y + fall);
                            } else {
                                int portion = 16 / this.cellShifts[buffer][index] - 1;
                                int start = 16 - portion;
                                int step = 0;
                                for (int count = 0; count < this.cellShifts[buffer][index]; count++) {
                                    setClipRect(x, y + start, 16, portion);
                                    drawImageAt(this.gemImages[this.boardBuffers[buffer][index] - 1], x, y + step);
                                    start -= portion;
                                    step++;
                                }
                            }

                        } else if (rotate == 0) {
                            setClipRect(x, y, 16, 16);
                            drawImageAt(this.gemImages[this.boardBuffers[buffer][index] - 1],
                                    x - this.altTextBuffers[buffer][index] * 16, y);
                        } else {
                            drawImageAt(this.gemImages[this.boardBuffers[buffer][index] - 1],
                                    x - this.altTextBuffers[buffer][index] * 16, y + fall);
                        }
                    }
                    y += 16;
                    index += 16;
                }
                x += 16;
            }
        }
        if (drawSides) {
            flushBuffer();
        }
    }

    /* Returns whether the cell below the piece is occupied */
    private boolean isBlocked(int buffer, int[] params) {
        int col = params[2] / 16;
        int row = params[3] / 16 + 1;
        if (params[15] == 0) {
            if (this.boardBuffers[buffer][row * 16 + col] != '\u0000') {
                return true;
            }
        } else if (params[7] == 2) {
            if (row >= 23) {
                return true;
            }
            if (this.boardBuffers[buffer][row * 16 + col + 16] != '\u0000') {
                return true;
            }
        } else {
            if (this.boardBuffers[buffer][row * 16 + col] != '\u0000') {
                return true;
            }
            if (params[7] == 1 && this.boardBuffers[buffer][row * 16 + col + 1] != '\u0000') {
                return true;
            }
            if (params[7] == 3 && this.boardBuffers[buffer][row * 16 + col - 1] != '\u0000') {
                return true;
            }
        }
        return false;
    }

    /* Returns whether the cell beside the piece, shifted by the given columns, is occupied */
    private boolean isSupported(int buffer, int[] params, int col) {
        int c = params[2] / 16 + col;
        int row = (params[3] + 16 - 1) / 16;
        if (this.boardBuffers[buffer][row * 16 + c] != '\u0000') {
            return true;
        }
        return false;
    }

    /* Marks and removes matched cells, updating chain and score counters; returns whether anything matched */
    private boolean applyMatches(int buffer, int[] params, char[] bombMap, char[] keep2,
            char[] keep1) {
        boolean matched = false;
        int qcount = 0;
        params[11] = 0;
        if (params[15] == 0) {
            for (int index = this.baseLevels[this.stage] * 16; index < 368; index++) {
                this.charBuffer[index] = '\u0000';
            }
            params[1] &= -257;
            params[1] &= -16385;
            if (params[13] == 0) { // first drop
                if (this.direction == 2) {
                    int index = params[2] / 16 + params[3] / 16 * 16;
                    if (params[32] == 8) {
                        params[1] |= 256;
                        params[1] |= 1024;
                        matched = true;
                        this.charBuffer[index - 32] = '\u00ff';
                        this.charBuffer[index - 16] = '\u00ff';
                        this.charBuffer[index] = '\u00ff';
                        params[1] |= 16384;
                        params[73] = 0;
                        int count;
                        for (count = 0; count < 3 && bombMap[353 - count * 16] == '\u000b'; count++) {
                            for (int col = 1; col < 7; col++) {
                                this.charBuffer[col + 352 - count * 16] = '\u00ff';
                            }
                            params[1] |= 128;
                            params[73]++;
                        }
                        if (count == 0) {
                            for (int col = 1; col < this.colCounts[this.stage] + 1; col++) {
                                if (bombMap[col + 352] != '\u0000') {
                                    this.charBuffer[col + 352] = '\u00ff';
                                }
                            }
                        }
                    } else if (params[32] == 9) {
                        params[1] |= 256;
                        params[1] |= 1024;
                        matched = true;
                        this.charBuffer[index - 32] = '\u00ff';
                        this.charBuffer[index - 16] = '\u00ff';
                        this.charBuffer[index] = '\u00ff';
                        params[1] |= 128;
                        params[73] = 2;
                    } else if (params[32] == 10) {
                        char tval = bombMap[index + 16];
                        matched = true;
                        params[1] |= 256;
                        params[1] |= 1024;
                        if (tval != '\u00ff' && tval <= '\u0006') {
                            for (int i2 = this.baseLevels[this.stage] * 16; i2 < 368; i2++) {
                                if (bombMap[i2] == tval) {
                                    this.charBuffer[i2] = '\u00ff';
                                }
                            }
                        } else {
                            qcount = 1;
                            params[10] += 10000;
                        }
                        this.charBuffer[index - 32] = '\u00ff';
                        this.charBuffer[index - 16] = '\u00ff';
                        this.charBuffer[index] = '\u00ff';
                    }
                    if (matched) {
                        if (index < this.baseLevels[this.stage] * 16) {
                            bombMap[index] = '\u0000';
                            this.charBuffer[index] = '\u0000';
                        }
                        if (index - 32 < this.baseLevels[this.stage] * 16) {
                            bombMap[index - 32] = '\u0000';
                            this.charBuffer[index - 32] = '\u0000';
                        }
                        if (index - 16 < this.baseLevels[this.stage] * 16) {
                            bombMap[index - 16] = '\u0000';
                            this.charBuffer[index - 16] = '\u0000';
                        }
                    }
                } else {
                    for (int index = this.baseLevels[this.stage] * 16; index < 368; index++) {
                        if (bombMap[index] == '\u0007') {
                            char tval = bombMap[index + 16];
                            this.charBuffer[index] = '\u00ff';
                            matched = true;
                            if (tval == '\u007f' || tval == '\u0007') {
                                if (tval == '\u007f') {
                                    params[11] += 10000;
                                }
                            } else {
                                for (int i2 = this.baseLevels[this.stage] * 16; i2 < 368; i2++) {
                                    if (bombMap[i2] == tval) {
                                        this.charBuffer[i2] = '\u00ff';
                                    }
                                }
                            }
                        }
                    }
                }
            }
            for (int index = this.baseLevels[this.stage] * 16; index < 368; index++) {
                if (bombMap[index] < '\u0001' || bombMap[index] > '\u0007') {
                } else {
                    char tval = bombMap[index];
                    // HORIZONTAL
                    if ((this.charBuffer[index] & 1) == 0 && tval == bombMap[index + 1]
                            && tval == bombMap[index + 2]) {
                        matched = true;
                        this.charBuffer[index] |= 0x81;
                        for (int i2 = 1; i2 < 8 && tval == bombMap[index + i2]; i2++) {
                            this.charBuffer[index + i2] |= 0x81;
                        }
                    }
                    // VERTICAL
                    if ((this.charBuffer[index] & 2) == 0 && tval == bombMap[index + 16]
                            && tval == bombMap[index + 32]) {
                        matched = true;
                        this.charBuffer[index] |= 0x82;
                        for (int i2 = 16; i2 < 272 && tval == bombMap[index + i2]; i2 += 16) {
                            this.charBuffer[index + i2] |= 0x82;
                        }
                    }
                    // DIAGONAL DOWN-RIGHT
                    if ((this.charBuffer[index] & 4) == 0 && tval == bombMap[index + 17]
                            && tval == bombMap[index + 34]) {
                        matched = true;
                        this.charBuffer[index] |= 0x84;
                        for (int i2 = 17; i2 < 272 && tval == bombMap[index + i2]; i2 += 17) {
                            this.charBuffer[index + i2] |= 0x84;
                        }
                    }
                    // DIAGONAL DOWN-LEFT
                    if ((this.charBuffer[index] & 8) == 0 && tval == bombMap[index + 15]
                            && tval == bombMap[index + 30]) {
                        matched = true;
                        this.charBuffer[index] |= 0x88;
                        for (int i2 = 15; i2 < 272 && tval == bombMap[index + i2]; i2 += 15) {
                            this.charBuffer[index + i2] |= 0x88;
                        }
                    }
                }
            }
        } else {
            for (int index = this.baseLevels[this.stage] * 16; index < 368; index++) {
                this.charBuffer[index] = '\u0000';
                keep1[index] = '\u0000';
            }
            for (int index = this.baseLevels[this.stage] * 16; index < 368; index++) {
                if (bombMap[index] < '\u0001' || bombMap[index] > '\u0005' || this.charBuffer[index] != '\u0000') {
                } else {
                    this.cellIndices[0] = index;
                    int n;
                    if ((n = floodFill(index, bombMap, this.charBuffer, 1)) >= 4) {
                        for (int i2 = 0; i2 < n; i2++) {
                            keep1[this.cellIndices[i2]] = this.charBuffer[this.cellIndices[i2]];
                            this.charBuffer[this.cellIndices[i2]] = '\u00ff';
                        }
                        matched = true;
                    } else {
                        for (int i2 = 0; i2 < n; i2++) {
                            keep1[this.cellIndices[i2]] = this.charBuffer[this.cellIndices[i2]];
                            this.charBuffer[this.cellIndices[i2]] = '\u007f';
                        }
                    }
                }
            }
        }

        if (matched) {
            params[13] += 1;
            params[22] = 0;
            if (params[30] < params[13]) {
                params[30] = params[13];
            }
            if (this.mode == 0) {
                for (int index = this.baseLevels[this.stage] * 16; index < 368; index++) {
                    if ((this.charBuffer[index] & 0x80) == 128) {
                        keep2[params[22] * 2] = bombMap[index];
                        keep2[params[22] * 2 + 1] = (char) (index - this.baseLevels[this.stage] * 16);
                        bombMap[index] = '\u0000';
                        params[22]++;
                    }
                }
                params[20] += params[22];
                if (params[20] > 9999999) {
                    params[20] = 9999999;
                }
                if (this.stage != 0) {
                    params[14] = 0 + params[20] / 50;
                } else {
                    params[14] = 0 + params[20] / 50 + params[100] * 5;
                }
                if (params[14] > 999) {
                    params[14] = 999;
                }

                if (this.stage == 0) {
                    params[28] -= params[22];
                } else {
                    params[108] = params[28];
                    if (qcount != 0) {
                        params[1] |= 4096;
                        params[28] -= 250;
                    }
                    if ((params[1] & 1024) == 0) {
                        params[1] |= 4096;
                        params[28] -= params[22] * this.penalties[1] + params[13]
                                * this.penalties[0];
                    } else if (params[32] == 10) {
                        params[28] -= (params[22] - 3) * this.penalties[1] + params[13]
                                * this.penalties[0];
                        if (params[22] > 3) {
                            params[1] |= 4096;
                        }
                    }
                }
                if (params[28] < 0) {
                    params[28] = 0;
                }
                int tval;
                if (params[22] == 3) {
                    tval = 1;
                } else {
                    tval = 2;
                }
                params[11] += 30 * (params[14] + 1) * (params[13] * tval);
                params[10] += params[11];
            } else {
                int[] tval = {0, 0, 0, 0, 0, 0, 0};
                for (int index = this.baseLevels[this.stage] * 16; index < 368; index++) {
                    if ((this.charBuffer[index] & 0x80) == 128) {
                        if (bombMap[index] <= '\u0006') {
                            tval[bombMap[index]] += 1;
                        }

                        keep2[params[22] * 2] = bombMap[index];
                        keep2[params[22] * 2 + 1] = (char) (index - this.baseLevels[this.stage] * 16);
                        bombMap[index] = '\u0000';
                        params[22] += 1;
                        if (bombMap[index - 1] == '\u0006') {
                            keep2[params[22] * 2] = '\u0006';
                            keep2[params[22] * 2 + 1] = (char) (index - 1 - this.baseLevels[this
                                    .stage] * 16);
                            bombMap[index - 1] = '\u0000';
                            params[22] += 1;
                        }
                        if (bombMap[index + 1] == '\u0006') {
                            keep2[params[22] * 2] = '\u0006';
                            keep2[params[22] * 2 + 1] = (char) (index + 1 - this.baseLevels[this
                                    .stage] * 16);
                            bombMap[index + 1] = '\u0000';
                            params[22] += 1;
                        }
                        if (bombMap[index - 16] == '\u0006') {
                            keep2[params[22] * 2] = '\u0006';
                            keep2[params[22] * 2 + 1] = (char) (index - 16 - this.baseLevels[this.stage] * 16);
                            bombMap[index - 16] = '\u0000';
                            params[22] += 1;
                        }
                        if (bombMap[index + 16] == '\u0006') {
                            keep2[params[22] * 2] = '\u0006';
                            keep2[params[22] * 2 + 1] = (char) (index + 16 - this.baseLevels[this.stage] * 16);
                            bombMap[index + 16] = '\u0000';
                            params[22] += 1;
                        }
                    }
                }
                params[107] = 0;
                for (int kind = 1; kind < 7; kind++) {
                    if (tval[kind] > params[107]) {
                        params[107] = tval[kind];
                    }
                }
                params[20] += params[22];
                if (params[20] > 9999999) {
                    params[20] = 9999999;
                }
                params[14] = 0 + params[20] / 50;
                if (params[14] > 999) {
                    params[14] = 999;
                }
                params[11] += params[22] * ((params[22] - 3) * 10);
                params[11] += (params[13] - 1) * 300;
                params[10] += params[11];
                if (this.direction == 2) {
                    int score = params[22] - 3 + (params[13] - 1) * 4;
                    if (buffer == 0) {
                        score = score * 9 / 10;
                    }
                    params[65] += score;
                    params[68] += score;
                    params[75] = score;
                }
            }
            params[26] = params[11];
        }
        return matched;
    }

    /* Flood fill over neighbouring cells of the same kind */
    private int floodFill(int index, char[] bombMap, char[] myMap, int count) {
        char tval = bombMap[index];
        if (bombMap[index + 1] == tval && (myMap[index + 1] & 4) == 0) {
            this.cellIndices[count++] = index + 1;
            myMap[index] |= 1;
            myMap[index + 1] |= 4;
            count = floodFill(index + 1, bombMap, myMap, count);
        }
        if (bombMap[index + 16] == tval && (myMap[index + 16] & 8) == 0) {
            this.cellIndices[count++] = index + 16;
            myMap[index + 16] |= 8;
            myMap[index] |= 2;
            count = floodFill(index + 16, bombMap, myMap, count);
        }
        if (bombMap[index - 1] == tval && (myMap[index - 1] & 1) == 0) {
            this.cellIndices[count++] = index - 1;
            myMap[index] |= 4;
            myMap[index - 1] |= 1;
            count = floodFill(index - 1, bombMap, myMap, count);
        }
        if (bombMap[index - 16] == tval && index - 16 >= 16 * this.baseLevels[this.stage]
                && (myMap[index - 16] & 2) == 0) {
            this.cellIndices[count++] = index - 16;
            myMap[index - 16] |= 2;
            myMap[index] |= 8;
            count = floodFill(index - 16, bombMap, myMap, count);
        }
        return count;
    }

    /* Insert a new Highscore */
    private int insertHighScore(int slot) {
        int start = 0;
        switch (slot) {
            case 0:
                start = 5;
                break;
            case 2:
                start = 75;
                break;
            default:
                return -1;
        }
        int index;
        int id2;
        for (index = 0; index < 5 && ((id2 = (this.saveData[start + index * 4] << 24 & 0xFF000000
                | this.saveData[start + index * 4 + 1] << 16 & 0xFF0000
                | this.saveData[start + index * 4 + 2] << 8 & 0xFF00
                | this.saveData[start + index * 4 + 3] & 0xFF)) >= this.counters[0][10]); index++) {
        }
        if (index == 5) {
            return -1;
        }
        for (int iitk = 4; iitk >= index; iitk--) {
            for (int jitk = 0; jitk < 4; jitk++) {
                this.saveData[start + iitk * 4 + jitk] = this.saveData[start + (iitk - 1) * 4
                        + jitk];
            }
            this.saveData[start + 20 + iitk * 4 + 0] = this.saveData[start + 20 + (iitk - 1) * 4
                    + 0];
            this.saveData[start + 20 + iitk * 4 + 1] = this.saveData[start + 20 + (iitk - 1) * 4
                    + 1];
            this.saveData[start + 20 + iitk * 4 + 2] = this.saveData[start + 20 + (iitk - 1) * 4
                    + 2];
            this.saveData[start + 20 + iitk * 4 + 3] = this.saveData[start + 20 + (iitk - 1) * 4
                    + 3];
            this.saveData[start + 20 + 20 + iitk * 2 + 0] = this.saveData[start + 20 + 20
                    + (iitk - 1) * 2 + 0];
            this.saveData[start + 20 + 20 + iitk * 2 + 1] = this.saveData[start + 20 + 20
                    + (iitk - 1) * 2 + 1];
            this.saveData[start + 20 + 40 + iitk * 2 + 0] = this.saveData[start + 20 + 40
                    + (iitk - 1) * 2 + 0];
            this.saveData[start + 20 + 40 + iitk * 2 + 1] = this.saveData[start + 20 + 40
                    + (iitk - 1) * 2 + 1];
        }
        this.saveData[start + index * 4 + 0] = (byte) (this.counters[0][10] >> 24 & 0xFF);
        this.saveData[start + index * 4 + 1] = (byte) (this.counters[0][10] >> 16 & 0xFF);
        this.saveData[start + index * 4 + 2] = (byte) (this.counters[0][10] >> 8 & 0xFF);
        this.saveData[start + index * 4 + 3] = (byte) (this.counters[0][10] & 0xFF);
        this.saveData[start + 20 + index * 4 + 0] = (byte) (this.counters[0][20] >> 24 & 0xFF);
        this.saveData[start + 20 + index * 4 + 1] = (byte) (this.counters[0][20] >> 16 & 0xFF);
        this.saveData[start + 20 + index * 4 + 2] = (byte) (this.counters[0][20] >> 8 & 0xFF);
        this.saveData[start + 20 + index * 4 + 3] = (byte) (this.counters[0][20] & 0xFF);
        this.saveData[start + 20 + 20 + index * 2 + 0] = (byte) (this.counters[0][30] >> 8 & 0xFF);
        this.saveData[start + 20 + 20 + index * 2 + 1] = (byte) (this.counters[0][30] & 0xFF);
        this.saveData[start + 20 + 40 + index * 2 + 0] = (byte) (this.counters[0][14] >> 8 & 0xFF);
        this.saveData[start + 20 + 40 + index * 2 + 1] = (byte) (this.counters[0][14] & 0xFF);

        savePackRecord(this.saveData);
        return index;
    }

}
