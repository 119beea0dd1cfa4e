import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Game canvas: frame and background drawing, board scanning and the computer player's move search.
public final class PuzzleCanvas extends Canvas
  implements Runnable
{
  public pzl midlet;
  public int frameCounter;
  public boolean redraw;
  public Image[] images = new Image[64];
  public int mode = -1;
  public int cellSize = 16;
  public boolean hasMoved;
  public long[] bitMasks = { 1L, 2L, 4L, 8L, 16L, 32L, 64L, 128L, 256L, 512L, 65536L, 2048L, 1024L, 4096L, 8192L, 16384L, 32768L, 131072L, 262144L, 524288L, 1048576L };

  public long[] activeFlags = new long[2];
  public long[] keysPressed = new long[2];
  public Graphics graphics;
  public int screenWidth;
  public int screenHeight;
  public int languageIndex;
  public int timerCounter = 0;
  /**
   * Per-player state slots. 32..34 hold the current piece's cells and 80+col holds each column's
   * landing offset. 112 is the computer player's state; 113/114 the chosen rotation or direction
   * and column; 115/116 the alternative choice; 117..119 its row limit and countdowns. 121/122
   * hold the tallest column; 123/124 the best scores; 125..127 the best type-6 count with its
   * column and direction.
   */
  public int[][] counters = new int[2][128];

  /**
   * A board has 16 cells per row (24 rows), indexed as column + 16 * row, with play columns
   * running from 1 to colCounts[stage].
   */
  public char[][] boardBuffers = new char[2][384];

  public char[] charBuffer = new char[384];

  public int decodeBits = 0;
  public int elapsedMillis = 0;
  public int[] baseLevels;
  public int[] colCounts;
  public int stage;
  public int[] cellIndices;
  public int[][] levelConfigs;
  public int[][] aiParams;

  /**
   * Builds a border from one tile image cut into a 3x3 grid: each clip shows just one ninth, and
   * the image is shifted so the right ninth falls inside it. With a 24 px tile each piece is 8 px.
   * The tile must be at least 3 px wide and high, or the edge loops step by 0 and never end.
   */
  private void drawFrame(int x, int y, int width, int height)
  {
    int tile = 20;
    if (this.mode == 0) {
      tile = 16;
    }
    int tileWidth = this.images[tile].getWidth();
    int tileHeight = this.images[tile].getHeight();
    // The inside height is rounded down to a multiple of 8, e.g. 53 -> 48, and the bottom edge
    // sits there.
    int innerHeight = height / 8 * 8;
    for (int offset = 0; offset < width; offset += tileWidth / 3)
    {
      setClipRect(x + offset, y - tileWidth / 3, tileWidth / 3, tileWidth / 3);
      drawImageAt(this.images[tile], x + offset - tileWidth / 3, y - tileWidth / 3);
      setClipRect(x + offset, y + innerHeight, tileWidth / 3, tileWidth / 3);
      drawImageAt(this.images[tile], x + offset - tileWidth / 3, y + innerHeight - tileWidth / 3 * 2);
    }
    for (int offset = 0; offset < innerHeight; offset += tileHeight / 3)
    {
      setClipRect(x - tileHeight / 3, y + offset, tileHeight / 3, tileHeight / 3);
      drawImageAt(this.images[tile], x - tileHeight / 3, y + offset - tileHeight / 3);
      setClipRect(x + width, y + offset, tileHeight / 3, tileHeight / 3);
      drawImageAt(this.images[tile], x + width - tileWidth / 3 * 2, y + offset - tileHeight / 3);
    }
    setClipRect(x - tileWidth / 3, y - tileWidth / 3, tileWidth / 3, tileWidth / 3);
    drawImageAt(this.images[tile], x - tileWidth / 3, y - tileWidth / 3);
    setClipRect(x + width, y - tileWidth / 3, tileWidth / 3, tileWidth / 3);
    drawImageAt(this.images[tile], x + width - tileWidth / 3 * 2, y - tileWidth / 3);
    setClipRect(x - tileWidth / 3, y + innerHeight, tileWidth / 3, tileWidth / 3);
    drawImageAt(this.images[tile], x - tileWidth / 3, y + innerHeight - tileWidth / 3 * 2);
    setClipRect(x + width, y + innerHeight, tileWidth / 3, tileWidth / 3);
    drawImageAt(this.images[tile], x + width - tileWidth / 3 * 2, y + innerHeight - tileWidth / 3 * 2);
    // The clip is reset to the full screen before the fill, or the fill would be cut to the last
    // corner piece.
    setClipRect(0, 0, this.screenWidth, this.screenHeight);
    if (this.mode == 0) {
      setColor(4259840);
    }
    else {
      setColor(16751686);
    }
    // The fill colours match drawBackground for the same mode.
    fillScreenRect(x, y, width, innerHeight);
  }

  private void drawBackground() {
    if (this.mode == 0) {
      setColor(4259840);
    } else {
      setColor(16751686);
    }
    this.graphics.fillRoundRect(0, 0, this.screenWidth - 0, this.screenHeight - 0, 16, 16);

    if (this.mode == 0) {
      setColor(15705344);
    } else {
      setColor(16767113);
    }
    // In MIDP an outline covers one pixel more than its width and height, so 1 is taken off to
    // keep the border on screen.
    this.graphics.drawRoundRect(0, 0, this.screenWidth - 1 - 0, this.screenHeight - 1 - 0, 16, 16);
  }

  private void resetSearchState()
  {
    // Player 1's keys are cleared every step, so a key set by the search is held for just one
    // step.
    this.activeFlags[1] = 0L;
    this.keysPressed[1] = 0L;
    if (this.mode == 0) stepComputerPlayer(boardBuffers[1], charBuffer, counters[1]); else
      updateState(boardBuffers[1], charBuffer, counters[1]);
  }

  // Stores in st[80 + col] the offset just above the top filled cell of each column.
  private void scanColumns(char[] cells, int[] st)
  {
    // 384 is past any offset, so the first filled cell found always replaces it; st[122] stays 0
    // if every column is empty.
    st[121] = 384;
    st[122] = 0;
    for (int col = 1; col < this.colCounts[this.stage] + 1; col++) {
      int row = 16 * this.baseLevels[this.stage];
      while (row < 368) {
        if (cells[(col + row)] == 0) {
          row += 16;
        }
        else {
          if (st[121] > row) {
            st[121] = row;
            st[122] = col;
          }
          break;
        }
      }
      // An empty column ends at 368, giving 352. A column filled up to the base row gives an
      // offset above the base, which the callers treat as full.
      st[(80 + col)] = (char)(row - 16);
    }
  }

  /**
   * Tries a three-cell vertical piece on top of each column in its three rotations. For each of
   * the three cells it counts equal runs across (±1), down (±16) and on both diagonals (±17, ±15).
   * Runs of 3 or more score and are flagged in marks with bit 1 << rotation.
   */
  private void evaluateMoves(char[] cells, char[] marks, int[] st) {
    st[123] = 0;
    st[124] = 0;
    int offset1 = 0;
    int offset2 = 0;
    st[113] = 0;
    st[114] = 0;

    for (int col = 1; col < this.colCounts[this.stage] + 1; col++) {
      // A full column is skipped, since it has no room for the piece.
      if (st[(80 + col)] < 16 * this.baseLevels[this.stage]) {
        continue;
      }

      for (int gemType = 0; gemType < 3; gemType++) {
        // score of the completed lines
        int matchScore = 0;
        // sum of all equal neighbours in every direction
        int neighbourScore = 0;

        // Rotation r puts st[32 + r % 3] at the bottom, e.g. r = 1 gives 33, 34, 32 from bottom to
        // top.
        cells[(col + st[(80 + col)])] = (char)st[(32 + gemType % 3)];
        cells[(col + st[(80 + col)] - 16)] = (char)st[(32 + (gemType + 1) % 3)];
        cells[(col + st[(80 + col)] - 32)] = (char)st[(32 + (gemType + 2) % 3)];

        for (int row = 0; row < 3; row++) {
          int rowMatched = 0;
          int pos = col + st[(80 + col)] - row * 16;
          char gem = cells[pos];

          int len1 = 1;
          int match1 = pos;
          for (int d = 1; d < 16; d++) {
            if (gem == cells[(pos + d)]) {
              len1++;
            }
            else break;
          }
          for (int d = 1; d < 16; d++) {
            if (gem == cells[(pos - d)]) {
              match1 = pos - d;
              len1++;
            }
            else break;
          }

          neighbourScore += len1 - 1;

          if (len1 >= 3) {
            matchScore += len1 - 1;
            rowMatched = 1;
            for (int j = 0; j < len1; j++) {
              marks[(match1 + j)] |= (char)(1 << gemType);
            }
          }

          int len2 = 1;
          int match2 = pos;
          for (int d = 16; d < 272; d += 16) {
            if (gem == cells[(pos + d)]) {
              len2++;
            }
            else break;
          }
          // Runs going upward stop at the base row, so they never read above the play area.
          for (int d = 16; (d < 272) && (pos - d >= 16 * this.baseLevels[this.stage]); d += 16) {
            if (gem == cells[(pos - d)]) {
              match2 = pos - d;
              len2++;
            }
            else break;
          }

          neighbourScore += len2 - 1;

          if (len2 >= 3) {
            matchScore += len2 - 1;
            rowMatched = 1;
            for (int j = 0; j < len2; j++) {
              marks[(match2 + j * 16)] |= (char)(1 << gemType);
            }
          }

          int len3 = 1;
          int match3 = pos;
          for (int d = 17; d < 272; d += 17) {
            if (gem == cells[(pos + d)]) {
              len3++;
            }
            else break;
          }
          for (int d = 17; (d < 272) && (pos - d >= 16 * this.baseLevels[this.stage]); d += 17) {
            if (gem == cells[(pos - d)]) {
              match3 = pos - d;
              len3++;
            }
            else break;
          }

          neighbourScore += len3 - 1;

          if (len3 >= 3) {
            matchScore += len3 - 1;
            rowMatched = 1;
            for (int j = 0; j < len3; j++) {
              marks[(match3 + j * 17)] |= (char)(1 << gemType);
            }
          }

          int len4 = 1;
          int match4 = pos;
          for (int d = 15; d < 272; d += 15) {
            if (gem == cells[(pos + d)]) {
              len4++;
            }
            else break;
          }
          for (int d = 15; (d < 272) && (pos - d >= 16 * this.baseLevels[this.stage]); d += 15) {
            if (gem == cells[(pos - d)]) {
              match4 = pos - d;
              len4++;
            }
            else break;
          }

          neighbourScore += len4 - 1;

          if (len4 >= 3) {
            matchScore += len4 - 1;
            rowMatched = 1;
            for (int j = 0; j < len4; j++) {
              marks[(match4 + j * 15)] |= (char)(1 << gemType);
            }
          }

          if (rowMatched != 0) {
            matchScore++;
          }
        }

        // Ties go to the column whose landing cell is lower, i.e. the one with the larger offset.
        if ((neighbourScore >= st[124]) && 
          ((neighbourScore > st[124]) || (st[(80 + st[116])] < st[(80 + col)])))
        {
          st[124] = neighbourScore;
          st[115] = gemType;
          st[116] = col;
        }

        if ((matchScore >= st[123]) && 
          ((matchScore > st[123]) || (st[(80 + st[114])] < st[(80 + col)])))
        {
          st[123] = matchScore;
          st[113] = gemType;
          st[114] = col;
        }
      }

      // The trial cells are cleared only after all three rotations, because each rotation
      // overwrites the same three cells.
      cells[(col + st[(80 + col)])] = 0;
      cells[(col + st[(80 + col)] - 16)] = 0;
      cells[(col + st[(80 + col)] - 32)] = 0;
    }
  }

  /**
   * State machine kept in st[112]: 0 plans a move, 1 plays it by key presses, 2 falls back to the
   * lowest column, and 3 handles a piece whose first cell is 7 or more.
   */
  private void stepComputerPlayer(char[] cells, char[] marks, int[] st) {
    switch (st[112])
    {
    case 0:
      scanColumns(cells, st);

      st[117] = (this.levelConfigs[this.decodeBits][0] + this.baseLevels[this.stage]);
      st[118] = this.levelConfigs[this.decodeBits][1];
      st[119] = this.levelConfigs[this.decodeBits][7];

      if (st[32] >= 7) {
        st[112] = 3;

        return; }

      evaluateMoves(cells, marks, st);

      // When the elapsed time in units of 3600 ms passes the level's limit, planning is dropped
      // and state 2 is used.
      if (this.levelConfigs[this.decodeBits][3] < this.elapsedMillis / 3600)
      {
        st[112] = 2;

        return; }

      if ((st[123] == 0) && (st[124] == 0)) {
        st[112] = 2;
        return;
      }

      // Settings 0 and 1 use the best line-completing move, or the best neighbour move when none
      // completes a line. Other settings always use the neighbour move.
      switch (this.levelConfigs[this.decodeBits][2]) {
      case 0:
      case 1:
        if (st[123] == 0) {
          st[113] = st[115];
          st[114] = st[116];
        }
        if (randomInt(10) >= this.levelConfigs[this.decodeBits][6]) {
          st[112] = 1;
        } else {
          st[112] = 2;
        }
        break;
      default:
        if (randomInt(10) >= this.levelConfigs[this.decodeBits][6]) {
          st[112] = 1;

          st[113] = st[115];
          st[114] = st[116];
        }
        else {
          st[112] = 2;
        }break; }
      break;
    case 1:
      // Both countdowns fall by 3 per step: first the start delay, then the pause between key
      // presses.
      if (st[119] <= 0) {
        if (st[118] > 0) {
          st[118] -= 3;
        } else {
          // st[2] / 16 is compared as a column with the target column. The piece is moved sideways
          // first, then rotated st[113] times, then bitMasks[16] is sent once the row from st[3]
          // reaches the row limit.
          if (st[2] / 16 != st[114]) {
            st[118] = this.levelConfigs[this.decodeBits][1];

            if (st[2] / 16 > st[114]) this.keysPressed[1] = this.bitMasks[14]; ////左
            else
              this.keysPressed[1] = this.bitMasks[15]; //右
          }
          else if (st[113] != 0) {
            st[118] = this.levelConfigs[this.decodeBits][1];

            st[113] -= 1;

            this.keysPressed[1] = this.bitMasks[10];
          } else if (st[117] <= st[3] / 16) {
            this.keysPressed[1] = this.bitMasks[16];
          }
          this.activeFlags[1] = this.keysPressed[1];
        }
      }
      else st[119] -= 3;
      break;
    case 2:
      // Picks the column with the largest landing offset, i.e. the lowest stack; with >= a tie
      // goes to the rightmost.
      for (int j = 1; j < this.colCounts[this.stage] + 1; j++) {
        if (st[(80 + j)] >= st[124]) {
          st[123] = j;
          st[124] = st[(80 + j)];
        }
      }
      st[112] = 1;

      st[113] = randomInt(10);
      st[114] = st[123];
      break;
    case 3:
      {
        int i = 0;
        int offset;
        // The second set of chances (config 11..13) is used when the tallest stack's top is within
        // aiParams[4] rows of the base row.
        if (this.aiParams[this.decodeBits][4] > st[121] / 16 - this.baseLevels[this.stage]) offset = 3; else
          offset = 0;
        int j = 0;
        int k = 0;
        // pick an action by the weighted chances in the level's configuration
        while ((j < 3) && (randomInt(100) >= this.levelConfigs[this.decodeBits][(8 + j + offset)] + k)) {
          k += this.levelConfigs[this.decodeBits][(8 + j + offset)];
          j++;
        }

        // Every step draws a new number against the running total, so the chances are not exact
        // shares. When all three draws miss, the action is picked at random.
        if (j == 3) { j = randomInt(3);
        }
        switch (j) {
        case 0:
          st[113] = 1;
          st[114] = (st[2] / 16);

          for (int m = 1; m < this.colCounts[this.stage] + 1; m++) {
            if (st[(80 + m)] >= st[124]) {
              st[123] = m;
              st[124] = st[(80 + m)];
            }
          }
          st[114] = st[123];
          break;
        case 1:
          st[113] = 0;
          st[114] = (st[2] / 16);
          break;
        case 2:
          st[113] = 2;
          st[114] = (st[2] / 16);
        }

        st[112] = 1;
      }
    }
  }

  /**
   * Tries the two-cell piece in each column and direction, with st[32] in the column and st[33]
   * above it (0), on top of the right column (1), swapped above (2) or on the left column (3).
   * Groups are measured by flood fill, and each trial is undone afterwards.
   */
  private void searchSwaps(char[] cells, char[] marks, int[] st, int flags)
  {
    st[123] = 0;
    st[124] = 0;
    st[125] = 0;
    st[93] = 0;

    for (int i = this.baseLevels[this.stage] * 16; i < 368; i++) {
      marks[i] = 0;
    }

    st[113] = 0;
    int bestSmall = 0;

    int col;
    int end;
    int step;
    // flag 0x20 scans the columns from right to left
    if ((flags & 0x20) != 0)
    {
      col = this.colCounts[this.stage];
      end = 0;
      step = -1;
    }
    else {
      col = 1;
      end = this.colCounts[this.stage] + 1;
      step = 1;
    }
    st[114] = col;
    int smallSize;
    int bigSize;
    int idx;
    while (col != end)
    {
      // Each set flag bit leaves out a range of columns, e.g. 0x1 skips columns 1..4 and 0x40
      // keeps only 3..4.
      if (((flags & 0x1) != 0) && (col <= 4))
      {
        col += step;
      }
      else
      {
        if (((flags & 0x200) != 0) && (col <= 5)) {
          col += step;
        } else if (((flags & 0x80) != 0) && (col >= 5))
        {
          col += step;
        }
        else if (((flags & 0x10) != 0) && (col >= 3))
        {
          col += step;
        }
        else if (((flags & 0x100) != 0) && (col >= 2))
        {
          col += step;
        }
        else if (((flags & 0x40) != 0) && ((col <= 2) || (col >= 5)))
        {
          col += step;
        }
        else if (((flags & 0x80) != 0) && ((col <= 1) || (col >= 6)))
        {
          col += step;
        }
        else if (st[(80 + col)] <= 16 * this.baseLevels[this.stage])
        {
          col += step;
        }
        else
        {
          for (int dir = 0; dir < 4; dir++)
          {
            if (((flags & 0x2) != 0) && (dir != 0))
            {
              continue;
            }
            // Directions 1 and 3 are skipped at the board edges, so the second cell stays within
            // columns 1..colCounts.
            if ((dir == 1) && (col >= this.colCounts[this.stage]))
            {
              continue;
            }
            if ((dir == 3) && (col <= 1))
            {
              continue;
            }

            switch (dir) {
            case 0:
              cells[(col + st[(80 + col)] - 16)] = (char)st[33];
              cells[(col + st[(80 + col)])] = (char)st[32];

              this.cellIndices[0] = (col + st[(80 + col)] - 16);

              break;
            case 1:
              cells[(col + 1 + st[(80 + col + 1)])] = (char)st[33];
              cells[(col + st[(80 + col)])] = (char)st[32];

              this.cellIndices[0] = (col + 1 + st[(80 + col + 1)]);

              break;
            case 2:
              cells[(col + st[(80 + col)] - 16)] = (char)st[32];
              cells[(col + st[(80 + col)])] = (char)st[33];

              this.cellIndices[0] = (col + st[(80 + col)] - 16);

              break;
            case 3:
              cells[(col - 1 + st[(80 + col - 1)])] = (char)st[33];
              cells[(col + st[(80 + col)])] = (char)st[32];

              this.cellIndices[0] = (col - 1 + st[(80 + col - 1)]);

              break;
            }

            // The second fill appends its cells to cellIndices after the first group, and its
            // result is the combined count.
            int firstSize = floodFill(this.cellIndices[0], cells, marks, 1);
            this.cellIndices[firstSize] = (col + st[(80 + col)]);
            int count;
            int secondSize = (count = floodFill(col + st[(80 + col)], cells, marks, firstSize + 1)) - firstSize;
            // Marks are cleared for the cells just filled, so the next trial starts with none set.
            for (int n = 0; n < firstSize + secondSize; n++)
              marks[this.cellIndices[n]] = 0;
            int groupSize = firstSize + secondSize;

            if ((firstSize >= 4) || (secondSize >= 4)) {
              // number of cells of type 6 next to the cleared groups
              count = 0;

              smallSize = 0;
              bigSize = 0;

              if (firstSize >= 4) {
                bigSize += firstSize;

                for (idx = 0; idx < firstSize; idx++) {
                  // A type-6 cell next to two group cells is counted twice.
                  if (cells[(this.cellIndices[idx] - 1)] == '\006') count++;
                  if (cells[(this.cellIndices[idx] + 1)] == '\006') count++;
                  if (cells[(this.cellIndices[idx] + 16)] == '\006') count++;
                  if (cells[(this.cellIndices[idx] - 16)] == '\006'){count++;}
                }
              } else {
                smallSize += firstSize;
              }
              if (secondSize >= 4) {
                bigSize += secondSize;

                for (idx = firstSize; idx < firstSize + secondSize; idx++) {
                  if (cells[(this.cellIndices[idx] - 1)] == '\006') count++;
                  if (cells[(this.cellIndices[idx] + 1)] == '\006') count++;
                  if (cells[(this.cellIndices[idx] + 16)] == '\006') count++;
                  if (cells[(this.cellIndices[idx] - 16)] == '\006'){count++;}
                }
              } else {
                smallSize += firstSize;
              }
              if (st[125] < count) {
                st[125] = count;
                st[126] = col;
                st[127] = dir;
              }

              if ((bigSize > st[123]) || (st[(80 + st[114])] / 16 <= st[(80 + col)] / 16))
              {
                st[123] = bigSize;
                st[114] = col;
                st[113] = dir;
                bestSmall = smallSize;
              }
              else if ((bigSize == st[123]) && (smallSize > bestSmall))
              {
                bestSmall = smallSize;
                st[123] = bigSize;
                st[114] = col;
                st[113] = dir;
              }

            }
            else if (groupSize >= st[124]) {
              // Among moves that clear nothing, the largest group wins. On a tie, different
              // colours prefer a sideways placement and equal colours a stacked one; otherwise the
              // lower or equal column wins.
              if (groupSize > st[124]) {
                st[124] = groupSize;
                st[116] = col;
                st[115] = dir;
              } else if ((st[33] != st[32]) && ((st[115] & 0x1) == 0) && ((dir & 0x1) == 1))
              {
                st[124] = groupSize;
                st[116] = col;
                st[115] = dir;
              } else if ((st[33] == st[32]) && ((st[115] & 0x1) == 1) && ((dir & 0x1) == 0))
              {
                st[124] = groupSize;
                st[116] = col;
                st[115] = dir;
              } else if (st[(80 + st[116])] <= st[(80 + col)])
              {
                st[124] = groupSize;
                st[116] = col;
                st[115] = dir;
              }
            }

            // The trial cells are cleared only after both fills and the scoring, since all of them
            // read the placed cells.
            switch (dir) {
            case 0:
              cells[(col + st[(80 + col)] - 16)] = 0;

              break;
            case 1:
              cells[(col + 1 + st[(80 + col + 1)])] = 0;

              break;
            case 2:
              cells[(col + st[(80 + col)] - 16)] = 0;

              break;
            case 3:
              cells[(col - 1 + st[(80 + col - 1)])] = 0;
            }

            cells[(col + st[(80 + col)])] = 0;
          }

          col += step;
        }
      }
    }
  }

  /**
   * Scores each landing by how many cells directly below match the piece, up to 3 per column. The
   * directions are tried in the order 3, 0, 1, 2.
   */
  private void scoreSwapCandidates(char[] cells, int[] st, int flags)
  {
    int step = 0;
    int end = 0;
    int col = 0;

    if ((flags & 0x20) != 0)
    {
      col = this.colCounts[this.stage];
      end = 0;
      step = -1;
    }
    else {
      col = 1;
      end = this.colCounts[this.stage] + 1;
      step = 1;
    }

    st[123] = 0;

    st[113] = 0;
    st[114] = col;

    while (col != end)
    {
      if (((flags & 0x1) != 0) && (col <= 4))
      {
        col += step;
      }
      else if (((flags & 0x80) != 0) && (col >= 5))
      {
        col += step;
      }
      else if (((flags & 0x10) != 0) && (col >= 3))
      {
        col += step;
      }
      else if (((flags & 0x40) != 0) && ((col <= 2) || (col >= 5)))
      {
        col += step;
      }
      else if (((flags & 0x80) != 0) && ((col <= 1) || (col >= 6)))
      {
        col += step;
      }
      else if (st[(80 + col)] <= 16 * this.baseLevels[this.stage])
      {
        col += step;
      }
      else
      {
        for (int turn = 0; turn < 4; turn++) {
          int direction = turn + 3 & 0x3;

          if (((direction == 1) && (col >= this.colCounts[this.stage])) || ((direction == 3) && (col <= 1)))
            continue;
          int count = 0;

          // For example, st[32] = 2 with 2, 2, 5 below gives 2.
          for (int d = 1; d < 4; d++) {
            if (cells[(col + st[(80 + col)] + 16 * d)] != (char)st[32]) break;
            count++;
          }

          switch (direction) {
          case 0:
          case 2:
            // When the piece is stacked, an equal second cell adds one more match.
            if (st[32] == st[33]) count++;
            break;
          case 1:
            for (int d = 1; d < 4; d++) {
              if (cells[(col + 1 + st[(80 + col + 1)] + 16 * d)] != (char)st[33]) break;
              count++;
            }
            break;
          case 3:
            for (int d = 1; d < 4; d++) {
              if (cells[(col - 1 + st[(80 + col - 1)] + 16 * d)] != (char)st[33]) break;
              count++;
            }
          }

          // Ties go to the column whose landing row is lower.
          if ((count >= st[123]) && ((st[(80 + st[114])] / 16 < st[(80 + col)] / 16) || (count > st[123])))
          {
            st[123] = count;
            st[114] = col;
            st[113] = direction;
          }
        }

        col += step;
      }
    }
  }
}
