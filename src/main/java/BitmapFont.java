import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Bitmap font implementation for handling text rendering with support for various font properties
 * and text formatting options.
 */
public final class BitmapFont {
    /** Character set supported by the font */
    private static final StringBuffer charset = new StringBuffer("ABCDEFGHIJKLMNOPQRSTUVWXYZ"
            + "abcdefghijklmnopqrstuvwxyz" + "0123456789" + "'\"(){}[]" +
            ".,:;?!~^+-*%/\\>=<_#&@" + "Á" + "À" + "Ä" + "Â" + "Æ" + "Ç" +
            "É" + "È" + "Ë" + "Ê" + "Í" + "Ì" + "Ï" + "Î" + "Ó" + "Ò" + "Ö" +
            "Ô" + "Ú" + "Ù" + "Ü" + "Û" + "á" + "à" + "ä" + "â" + "æ" + "ç" +
            "é" + "è" + "ë" + "ê" + "í" + "ì" + "ï" + "î" + "ó" + "ò" + "ö" +
            "ô" + "ú" + "ù" + "ü" + "û" + "¿" + "ß" + "¡" + "Ñ" + "©");

    /** String representation of the character set */
    private static final String charsetText = charset.toString();

    /** Number of font slots */
    private int glyphCount = 0;

    /** Buffer for text wrapping operations */
    private StringBuffer wrapBuffer = new StringBuffer();

    /** Initial width value for the font */
    private int initialWidth;

    /** Current width value for text positioning */
    public int currentWidth;

    /** Spacing between characters in pixels */
    private int letterSpacing = 0;

    /** Font sheet image of each slot */
    private Image[] fontImages;

    /** Line height of each font slot */
    private int[] glyphHeights;

    /** 2D array storing widths of individual characters */
    private int[][] glyphWidths;

    /** Graphics context for drawing operations */
    public Graphics graphics;

    /** Stream for reading font data */
    private DataInputStream dataStream = null;

    /** Input stream for resource data */
    private InputStream resourceStream = null;

    /** Byte array for storing image data */
    public byte[] imageBytes;

    /** Index of the last image read from the font resource */
    private int loadedIndex = -1;

    /**
     * Creates a new bitmap font instance.
     *
     * @param width The initial width for text operations
     * @param fontCount The number of different fonts to support
     */
    public BitmapFont(int width, int fontCount) {
        currentWidth = width;
        initialWidth = width;
        glyphCount = fontCount;
        fontImages = new Image[fontCount];
        glyphHeights = new int[fontCount];
        // Every slot gets a width per charset character, so a width array passed to loadFont must
        // follow charset order.
        glyphWidths = new int[fontCount][charset.length()];
    }

    /**
     * Opens the font resource file for reading.
     */
    public final void open() {
        resourceStream = this.getClass().getResourceAsStream("/RES_FONT.bin");
        dataStream = new DataInputStream(resourceStream);
    }

    /**
     * Closes the font resource file.
     */
    public final void close() {
        try {
            dataStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        loadedIndex = -1;
    }

    /**
     * Loads a font image from the resource file into a slot.
     *
     * @param slotIndex The index to store the loaded font in
     * @param imageIndex The index of the image in the resource file
     * @param widths Array of character widths for this font
     * @param height Line height of the font in pixels
     * @return false if the slot index is out of range, true otherwise
     */
    public final boolean loadFont(int slotIndex, int imageIndex, int[] widths, int height) {
        if (slotIndex >= glyphCount) {
            return false;
        }

        fontImages[slotIndex] = null;
        // imageOffsets needs one entry past the last image; image 0 spans 5859 - 0 = 5859 bytes.
        int imageSize = ResourceOffsets.imageOffsets[imageIndex + 1] - ResourceOffsets.imageOffsets[imageIndex];
        
        // The buffer only grows, so reloading smaller images reuses it and imageSize, not its
        // length, marks the valid bytes.
        if (imageBytes == null || imageBytes.length < imageSize) {
            imageBytes = new byte[imageSize];
        }

        try {
            // The stream only moves forward: after an image it sits at that image's end, so the
            // skip is the gap to the next start. Images must be loaded in rising index order
            // between open() and close(); a lower index gives a negative skip.
            if (loadedIndex != -1) {
                // Loading image 2 after image 0 skips 13808 - 5859 = 7949 bytes.
                dataStream.skipBytes(ResourceOffsets.imageOffsets[imageIndex] - ResourceOffsets.imageOffsets[loadedIndex + 1]);
            } else {
                dataStream.skipBytes(ResourceOffsets.imageOffsets[imageIndex]);
            }
            dataStream.readFully(imageBytes, 0, imageSize);
        } catch (Exception e) {
            e.printStackTrace();
        }

        loadedIndex = imageIndex;
        // createImage throws if the bytes are not a valid image; the exception is not caught here.
        fontImages[slotIndex] = Image.createImage(imageBytes, 0, imageSize);
        glyphWidths[slotIndex] = widths;
        glyphHeights[slotIndex] = height;
        return true;
    }

    /**
     * Unloads a previously loaded font.
     *
     * @param slotIndex The index of the slot to unload
     * @return true if the slot was unloaded, false if it wasn't loaded
     */
    public final boolean unloadFont(int slotIndex) {
        // Returns false for a slot that was never loaded or is already unloaded; an index past
        // glyphCount throws.
        if (fontImages[slotIndex] != null) {
            fontImages[slotIndex] = null;
            glyphWidths[slotIndex] = null;
            glyphHeights[slotIndex] = 0;
            System.gc();
            return true;
        }
        return false;
    }

    /**
     * Gets the line height of a font slot.
     *
     * @param fontIndex The index of the slot
     * @return The height in pixels
     */
    public final int getGlyphHeight(int fontIndex) {
        return glyphHeights[fontIndex];
    }

    /**
     * Wraps text to fit within a specified width.
     * Handles word wrapping and maintains proper word spacing.
     *
     * @param fontIndex The font to use for calculations
     * @param text The text to wrap
     * @param maxWidth Maximum width in pixels for each line
     * @return The wrapped text with newline markers
     */
    public final String wrapText(int fontIndex, String text, int maxWidth) {
        int currentLineWidth = 0;
        int wordWidth = 0;
        // Spaces are measured with the width of the '_' glyph throughout this class.
        int spaceIndex = indexOfChar('_');
        int textLength = text.length();
        int charWidth = 0;
        String currentWord = new String();
        wrapBuffer.setLength(0);
        // spaceWidth is subtracted below so the trailing space of the line does not count against
        // maxWidth.
        int spaceWidth = glyphWidths[fontIndex][spaceIndex] + letterSpacing;
        int currentChar;
        char charAt;

        for (currentChar = 0; currentChar < textLength; ++currentChar) {
            // '|' is the line break marker, both in the input and in the wrapped output.
            if ((charAt = text.charAt(currentChar)) != '|') {
                int charIndex = (charAt == ' ') ? spaceIndex : indexOfChar(charAt);
                // A character outside the charset gives index -1 and throws
                // ArrayIndexOutOfBoundsException.
                charWidth = glyphWidths[fontIndex][charIndex];
            }

            if (charAt == '|') {
                currentLineWidth = 0;
            } else if (currentLineWidth + wordWidth - spaceWidth > maxWidth && charAt == ' ' && wrapBuffer.length() > 0) {
                currentLineWidth = 0;
                // A trailing space on the line is turned into the break so the next line starts
                // without a blank. A first word too wide for the line stays on it, with no break.
                if (wrapBuffer.charAt(wrapBuffer.length() - 1) == ' ') {
                    wrapBuffer.setCharAt(wrapBuffer.length() - 1, '|');
                } else {
                    wrapBuffer.append('|');
                }
            }

            // The second test is always true once the first holds.
            if (charAt == ' ' && charAt != '|') {
                currentLineWidth += wordWidth + charWidth + letterSpacing;
                wordWidth = 0;
                wrapBuffer.append(currentWord + ' ');
                currentWord = "";
            } else {
                // A '|' ends the line, so the word measured so far stays on it and the marker
                // takes no width.
                wordWidth = (charAt == '|') ? 0 : wordWidth + charWidth + letterSpacing;
                currentWord = currentWord + charAt;
            }
        }

        // After the loop currentChar equals textLength, so the first test always holds and the
        // choice rests on whether the last word fits.
        if (currentChar >= textLength - 2 && currentLineWidth + wordWidth <= maxWidth) {
            wrapBuffer.append(currentWord);
        } else {
            int bufferLength;
            // When the last word does not fit, the last buffered character (the trailing space) is
            // dropped and a break is put before the word.
            if ((bufferLength = wrapBuffer.length()) != 0) {
                wrapBuffer.deleteCharAt(bufferLength - 1);
            }
            if (currentWord.indexOf("|") == -1) {
                wrapBuffer.append("|" + currentWord);
            } else {
                wrapBuffer.append(currentWord);
            }
        }

        return wrapBuffer.toString();
    }

    /**
     * Draws a string of text with the specified font and anchor point.
     *
     * @param fontIndex The font index to use
     * @param text The text to draw
     * @param x X coordinate
     * @param y Y coordinate
     * @param anchor Text anchor point (e.g., left, right, center)
     */
    public final void drawString(int fontIndex, String text, int x, int y, int anchor) {
        drawText(graphics, fontIndex, text, x, y, anchor);
    }

    /**
     * Draws a string of text right-aligned at the specified position.
     *
     * @param fontIndex The font index to use
     * @param text The text to draw
     * @param x X coordinate (right edge)
     * @param y Y coordinate
     * @param anchor Text anchor point
     */
    public final void drawStringRight(int fontIndex, String text, int x, int y, int anchor) {
        int textWidth = getTextWidth(fontIndex, text);
        drawText(graphics, fontIndex, text, x - textWidth, y, anchor);
    }

    /**
     * Internal method to handle text drawing operations.
     * Processes text formatting, line wrapping, and glyph rendering.
     *
     * @param g Graphics context to draw with
     * @param fontIndex Font index to use
     * @param text Text to draw
     * @param x Initial X coordinate
     * @param y Initial Y coordinate
     * @param anchor Text anchor point
     */
    private void drawText(Graphics g, int fontIndex, String text, int x, int y, int anchor) {
        int currentX = x;
        int currentY = y;
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        int totalWidth = 0;

        totalWidth = measureMaxWidth(fontIndex, text, 0);

        // Text alignment and wrapping
        if ((anchor & 8) != 0) {  // Center
            // currentWidth differs from initialWidth only when a caller set the public field; then
            // the measured text width becomes the wrap limit.
            if (currentWidth != initialWidth) {
                currentWidth = totalWidth;
            }
            if ((anchor & 1) == 0) {  // Wrapping not disabled
                text = wrapText(fontIndex, text, currentWidth);
            }
            // Centred text is shifted by half the widest line, so every line starts at the same x.
            currentX -= totalWidth >> 1;
        } else if ((anchor & 128) != 0) {  // Center by first line width
            if (currentWidth != initialWidth) {
                currentWidth = totalWidth;
            }
            if ((anchor & 1) == 0) {  // Wrapping not disabled
                text = wrapText(fontIndex, text, currentWidth);
            }
            currentX -= getLineWidth(fontIndex, text) >> 1;
        } else if ((anchor & 4) != 0) {  // Right
            if (currentWidth != initialWidth) {
                currentWidth = totalWidth;
            } else {
                // For right alignment the room to the left of x is the wrap limit.
                currentWidth = x;
            }
            if ((anchor & 1) == 0) {  // Wrapping not disabled
                text = wrapText(fontIndex, text, currentWidth);
            }
            currentX -= getLineWidth(fontIndex, text);
        } else {  // Left (default)
            if (currentWidth != initialWidth) {
                currentWidth = totalWidth;
            } else {
                // For left alignment the room from x to initialWidth is the wrap limit; resetWidth
                // restores it after drawing.
                currentWidth -= x;
            }
            if ((anchor & 1) == 0) {  // Wrapping not disabled
                text = wrapText(fontIndex, text, currentWidth);
            }
        }

        // Vertical alignment
        if ((anchor & 32) != 0) {  // Vertical center
            // countLines returns pixels, so this lifts the block by half its height.
            currentY -= countLines(fontIndex, text) / 2;
        } else if ((anchor & 64) != 0) {  // Bottom
            currentY -= countLines(fontIndex, text);
        }

        int textLength = text.length();
        for (int i = 0; i < textLength; ++i) {
            char currentChar = text.charAt(i);
            if (currentChar == '|') {  // New line
                // Lines after a '|' are placed only for anchors 8, 128, 4 and 2; with none of
                // these the next line continues on the same row.
                if ((anchor & 8) != 0) {  // Center
                    currentX = x - (totalWidth >> 1);
                    currentY += glyphHeights[fontIndex];
                } else if ((anchor & 128) != 0) {  // Center by line width
                    currentX = x - (measureLine(fontIndex, text, i + 1) >> 1);
                    currentY += glyphHeights[fontIndex];
                } else if ((anchor & 4) != 0) {  // Right
                    currentX = x - measureLine(fontIndex, text, i + 1);
                    currentY += glyphHeights[fontIndex];
                } else if ((anchor & 2) != 0) {  // Left
                    currentX = x;
                    currentY += glyphHeights[fontIndex];
                }
            } else {
                int charIndex;
                boolean isSpace = false;
                if (currentChar == ' ') {
                    charIndex = indexOfChar('_');
                    isSpace = true;
                } else {
                    charIndex = indexOfChar(currentChar);
                }

                int charWidth = glyphWidths[fontIndex][charIndex];
                // A negative width marks a character that is not drawn and takes no space.
                if (charWidth >= 0) {
                    int cropX = getGlyphOffsetX(fontIndex, charIndex);
                    int cropY = getGlyphOffsetY(fontIndex, charIndex);
                    
                    // The clip limits drawing to one glyph cell, so only that glyph of the sheet
                    // shows.
                    g.setClip(currentX, currentY, charWidth, glyphHeights[fontIndex]);
                    if (!isSpace) {  // Don't draw space characters
                        // Anchor 20 is TOP|LEFT.
                        g.drawImage(fontImages[fontIndex], currentX - cropX, currentY - cropY, 20);
                    }
                    currentX += charWidth + letterSpacing;
                }
            }
        }

        resetWidth();
        // The caller's clip is restored because each glyph changed it.
        g.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * Counts the number of lines in a text string.
     *
     * @param fontIndex The font index to use
     * @param text The text to count lines in
     * @return The number of lines multiplied by the line height
     */
    public final int countLines(int fontIndex, String text) {
        int lineCount = 0;
        int searchIndex = 0;
        while (searchIndex != -1) {
            ++lineCount;
            // 124 is '|'; each occurrence adds a line, so text with no '|' counts as one line.
            searchIndex = text.indexOf(124, searchIndex);
            if (searchIndex != -1) {
                ++searchIndex;
            }
        }
        // Three lines at height 10 give 30.
        return lineCount * glyphHeights[fontIndex];
    }

    /**
     * Calculates the total width of a text string.
     *
     * @param fontIndex The font index to use
     * @param text The text to measure
     * @return The total width in pixels
     */
    public final int getTextWidth(int fontIndex, String text) {
        int textLength = text.length();
        char currentChar = 0;
        int charIndex = 0;
        int charWidth = 0;
        int totalWidth = 0;

        for (int i = 0; i < textLength; ++i) {
            currentChar = text.charAt(i);
            // Unlike drawText this does not skip '|' or negative widths; a '|' gives index -1 and
            // throws.
            charIndex = (currentChar == ' ') ? indexOfChar('_') : indexOfChar(currentChar);
            charWidth = glyphWidths[fontIndex][charIndex];
            totalWidth += charWidth + letterSpacing;
        }

        return totalWidth;
    }

    /**
     * Calculates the width of a single line of text.
     * Stops at a line break or once the current width is exceeded.
     *
     * @param fontIndex The font index to use
     * @param text The text to measure
     * @param startIndex Starting index in the text string
     * @return The width of the line in pixels
     */
    private int measureLine(int fontIndex, String text, int startIndex) {
        int totalWidth = 0;
        char currentChar = 0;
        int charIndex = 0;
        int charWidth = 0;
        int textLength = text.length();
        int wordWidth = 0;
        int spaceWidth = glyphWidths[fontIndex][indexOfChar('_')] + letterSpacing;

        for (int i = startIndex; i < textLength; ++i) {
            currentChar = text.charAt(i);
            // Measuring stops at the first '|' or once the measured part passes currentWidth.
            if (currentChar != '|' && totalWidth + wordWidth <= currentWidth) {
                charIndex = (currentChar == ' ') ? indexOfChar('_') : indexOfChar(currentChar);
                charWidth = glyphWidths[fontIndex][charIndex];

                if (currentChar == ' ' && currentChar != '|') {
                    totalWidth += wordWidth;
                    wordWidth = spaceWidth + letterSpacing;
                } else {
                    wordWidth += charWidth + letterSpacing;
                }
            } else {
                break;
            }
        }

        // The word still in progress is included in the result.
        return totalWidth + wordWidth;
    }

    /**
     * Measures the maximum width of a text string.
     * Handles multi-line text and word wrapping.
     *
     * @param fontIndex The font index to use
     * @param text The text to measure
     * @param startIndex Starting index in the text string
     * @return The maximum width in pixels
     */
    public final int measureMaxWidth(int fontIndex, String text, int startIndex) {
        int currentLineWidth = 0;
        char previousChar = 0;
        int charIndex = 0;
        int charWidth = 0;
        int textLength = text.length();
        int maxWidth = 0;
        int spaceWidth = glyphWidths[fontIndex][indexOfChar('_')] + letterSpacing;
        int wordWidth = 0;

        // The loop starts one before startIndex so each pass adds the width of the character read
        // on the previous pass.
        for (int pos = startIndex - 1, start = startIndex - 1; pos < textLength; ++pos) {
            if (start != pos) {
                if (previousChar == ' ' && previousChar != '|') {
                    currentLineWidth += wordWidth;
                    wordWidth = spaceWidth + letterSpacing;
                } else if (previousChar != '|') {
                    wordWidth += charWidth + letterSpacing;
                }
            }

            if (pos + 1 != textLength) {
                previousChar = text.charAt(pos + 1);
                if (previousChar != '|' && currentLineWidth + wordWidth <= currentWidth) {
                    charIndex = (previousChar == ' ') ? indexOfChar('_') : indexOfChar(previousChar);
                    charWidth = glyphWidths[fontIndex][charIndex];
                } else {
                    // At a break the word in progress ends the finished line; at an overflow it
                    // moves on to the next line. The finished line width becomes the maximum if
                    // wider, and the next line starts at 0.
                    if (previousChar == '|') {
                        currentLineWidth += wordWidth;
                        wordWidth = 0;
                    }
                    if (currentLineWidth > maxWidth) {
                        maxWidth = currentLineWidth;
                    }
                    currentLineWidth = 0;
                }
            } else if (currentLineWidth + wordWidth > maxWidth) {
                maxWidth = currentLineWidth + wordWidth;
            }
        }

        // The last line counts only if it fits within currentWidth.
        if (currentLineWidth + wordWidth <= currentWidth) {
            if (currentLineWidth + wordWidth > maxWidth) {
                maxWidth = currentLineWidth + wordWidth;
            }
        }
        return maxWidth;
    }

    /**
     * Gets the width of a single line of text.
     *
     * @param fontIndex The font index to use
     * @param text The text to measure
     * @return The line width in pixels
     */
    public final int getLineWidth(int fontIndex, String text) {
        return measureLine(fontIndex, text, 0);
    }

    /**
     * Gets the index of a character in the charset.
     *
     * @param character The character to find
     * @return The index in the charset
     */
    private static int indexOfChar(char character) {
        return charsetText.indexOf(character);
    }

    /**
     * Calculates the X offset for a glyph in the font image.
     *
     * @param fontIndex The font index to use
     * @param charIndex The character index
     * @return The X offset in pixels
     */
    private int getGlyphOffsetX(int fontIndex, int charIndex) {
        int offsetX = 0;
        // The x offset sums the widths of the earlier characters in the same sheet row, so widths
        // must match the image layout.
        int x = getRowStart(getRowIndex(charIndex));

        for (int i = x; i < charIndex; ++i) {
            offsetX += glyphWidths[fontIndex][i];
        }

        return offsetX;
    }

    /**
     * Calculates the Y offset for a glyph in the font image.
     *
     * @param fontIndex The font index to use
     * @param charIndex The character index
     * @return The Y offset in pixels
     */
    private int getGlyphOffsetY(int fontIndex, int charIndex) {
        // Each sheet row is one line height tall; row 2 at height 10 starts at y 20.
        return glyphHeights[fontIndex] * getRowIndex(charIndex);
    }

    /**
     * Determines the row index for a character in the charset.
     *
     * @param charIndex The character index
     * @return The row index
     */
    private static int getRowIndex(int charIndex) {
        // Rows hold indices 0-14, 15-30, 31-53, 54-80, 81-97, 98-114 and 115-139; anything else
        // maps to row 0. These bounds must match getRowStart.
        int rowIndex = 0;
        if (charIndex <= 14) {
            rowIndex = 0;
        }
        if (charIndex > 14 && charIndex <= 30) {
            rowIndex = 1;
        }
        if (charIndex > 30 && charIndex <= 53) {
            rowIndex = 2;
        }
        if (charIndex > 53 && charIndex <= 80) {
            rowIndex = 3;
        }
        if (charIndex > 80 && charIndex <= 97) {
            rowIndex = 4;
        }
        if (charIndex > 97 && charIndex <= 114) {
            rowIndex = 5;
        }
        if (charIndex > 114 && charIndex <= 139) {
            rowIndex = 6;
        }
        return rowIndex;
    }

    /**
     * Gets the starting index for a row in the charset.
     *
     * @param rowIndex The row index
     * @return The starting character index for the row
     */
    private static int getRowStart(int rowIndex) {
        // Each start is one past the previous row's last index in getRowIndex.
        int rowStart = 0;
        switch (rowIndex) {
            case 0:
                rowStart = 0;
                break;
            case 1:
                rowStart = 15;
                break;
            case 2:
                rowStart = 31;
                break;
            case 3:
                rowStart = 54;
                break;
            case 4:
                rowStart = 81;
                break;
            case 5:
                rowStart = 98;
                break;
            case 6:
                rowStart = 115;
                break;
        }
        return rowStart;
    }

    /**
     * Resets the current width to the initial width value.
     */
    private void resetWidth() {
        currentWidth = initialWidth;
    }
}
