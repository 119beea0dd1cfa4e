import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PuzzleCanvas extends Canvas implements Runnable {

	private static final int STR_LEVEL_1 = 84;

	private static final int STR_LEVEL_2 = 85;

	private static final int STR_LEVEL_3 = 86;

	private static final int STR_LEVEL_ZEN = 87;

	public pzl midlet;

	public Thread thread;

	public boolean running = false;

	public int frameCounter;

	public int currentState;

	public int nextState;

	public int frame;

	public boolean stateChanged;

	public Image images[] = new Image[64];

	public int normalLevel = -1;

	public int frameIndex = 0;

	public byte[] saveData;

	public int cellSize = 16;

	public boolean audioPrompted;

	public BitmapFont renderer;

	private String paddedText = "";

	public long activeFlags[] = new long[2];

	public long lastTime;

	public int screenWidth;

	public int screenHeight;

	public int frameCounter2;

	public int translateX;

	public int keyState;

	public String strings[];

	public int menuIndex;

	public int scrollX = 0;

	public int cursorRow = -1;

	public int cursorCol = -1;

	public int direction = 1;

	public int counters[][] = new int[2][128];

	public int bufferOffset = 0;

	public int languageIndex = 0;

	public int loadProgress = 0;

	public int rows[];

	public int cols[];

	public int stage;

	public Image gemImages[];

	public char decodeTable[];

	public boolean hardMode;

	private void drawScrollingLabel(int kind, int index, int top) {
		if (kind == 0)
			return;
		int lineHeight = renderer.getGlyphHeight(0);
		// The band sits lineHeight + 2 above top. Grey lines run along its top and bottom edges,
		// and white lines lie one pixel outside them.
		int rowY = top - (lineHeight + 2);
		setColor(0);
		fillScreenRect(0, rowY, screenWidth, lineHeight);
		setColor(0xffffff);
		drawScreenLine(0, rowY - 1, screenWidth, rowY - 1);
		drawScreenLine(0, (rowY + lineHeight) + 1, screenWidth, (rowY + lineHeight) + 1);
		setColor(0x808080);
		drawScreenLine(0, rowY, screenWidth, rowY);
		drawScreenLine(0, rowY + lineHeight, screenWidth, rowY + lineHeight);
		int textIndex = 0;
		switch (kind) {
			case 0: // '\0'
				textIndex = 74;
				break;

			case 1: // '\001'
				textIndex = 56;
				break;

			case 2: // '\002'
				textIndex = 61;
				break;

			case 3: // '\003'
			case 5: // '\005'
				textIndex = 69;
				break;

			case 4: // '\004'
				textIndex = 65;
				break;

			case 6: // '\006'
				textIndex = 71;
				break;
		}
		// Keep scrolling the same text; restart from the right edge when the text changes
		if (kind == cursorRow && index == cursorCol) {
			scrollX -= 2;
			if (scrollX < -renderer.getTextWidth(0, strings[textIndex + index]))
				scrollX = screenWidth;
		} else {
			cursorRow = kind;
			cursorCol = index;
			scrollX = screenWidth;
		}
		renderer.drawString(0, strings[textIndex + index], scrollX, rowY + (lineHeight / 2), 33);
	}

	private void drawArrows(int leftX, int rightX, int midY) {
		// frame / 12 drives the animation. Its parity switches between image pairs 14/12 and
		// 15/13, and its value mod 8 pushes both arrows 0..7 pixels outward. Both arrows are
		// centred on midY using the height of image 12 or 13.
		drawImageAt(images[(frame / 3 / 4) % 2 == 1 ? 14 : 15], leftX - ((frame / 3 / 4) % 8), midY - images[(frame / 3 / 4) % 2 == 1 ? 12 : 13].getHeight() / 2);
		drawImageAt(images[(frame / 3 / 4) % 2 == 1 ? 12 : 13], (rightX + ((frame / 3 / 4) % 8)) - images[(frame / 3 / 4) % 2 == 1 ? 12 : 13].getWidth(), midY - images[(frame / 3 / 4) % 2 == 1 ? 12 : 13].getHeight() / 2);
	}

	private void drawGemSlot(int baseX, int slot, int baseY) {
		setColor(0x0404a0);
		fillScreenRect(0, baseX + (slot * 25) - 1, screenWidth + 1, baseY + 3);
		setColor(0xffffff);
		drawScreenRect(-1, baseX + (slot * 25) - 2, screenWidth + 2, baseY + 4);
	}

	private void drawWideGemSlot(int baseX, int slot, int baseY) {
		setColor(0x0404a0);
		fillScreenRect(0, baseX + (slot * 55) - 1, screenWidth + 1, baseY + 3);
		setColor(0xffffff);
		drawScreenRect(-1, baseX + (slot * 55) - 2, screenWidth + 2, baseY + 4);
	}

	private void drawScoreTable(int selected) {
		int width = screenWidth - 15;
		drawBackground();
		renderer.currentWidth = width;
		// Only normalLevel 0 or 1 gives a valid title index, 43 or 44. Level 1 shows four columns
		// without the strings[48]/valC column. The other level shows five columns, with headers
		// moved left by half a column.
		renderer.drawString(0, strings[43 + normalLevel], screenWidth / 2, 20, 160);
		setColor(0xffffff);
		int top;
		int startX;
		int col0X;
		int colW;
		if (normalLevel == 0) {
			top = 70;
			startX = 45;
			col0X = 22;
			colW = 50;
		} else {
			top = 115;
			startX = 30;
			col0X = 30;
			colW = 58;
		}
		int lineHeight = renderer.getGlyphHeight(0);
		if (normalLevel == 1) {
			renderer.drawString(0, strings[45], (startX + colW + 0), top - 20, 4);
			renderer.currentWidth = colW;
			renderer.drawString(0, strings[46], (startX + (2 * colW) + 0) + 5, top - 20, 4);
			renderer.drawString(0, strings[47], startX + (3 * colW), top - 20, 4);
		} else {
			int headX = startX - (colW / 2);
			renderer.drawString(0, strings[45], (headX + colW + 0), top - 20, 4);
			renderer.currentWidth = colW;
			renderer.drawString(0, strings[46], (headX + (2 * colW) + 0) + 2, top - 20, 4);
			renderer.drawString(0, strings[47], (headX + (3 * colW) + 0), top - 20, 4);
			renderer.drawString(0, strings[48], headX + (4 * colW), top - 20, 4);
		}
		int dataOffset;
		if (normalLevel == 0)
			dataOffset = 5;
		else
			dataOffset = 75;
		for (int slot = 0; slot < 5; slot++) {
			if (selected == slot)
				setColor(0xff0000);
			else
				setColor(0xffffff);
			// Each record: five big-endian ints, five big-endian ints, then two groups of five big-endian shorts
			int score = (saveData[dataOffset + (slot << 2)] << 24 & 0xff000000) | (saveData[dataOffset + (slot << 2) + 1] << 16 & 0xff0000) | (saveData[dataOffset + (slot << 2) + 2] << 8 & 0xff00) | (saveData[dataOffset + (slot << 2) + 3] & 0xff);
			// The masks undo sign extension of Java's signed bytes, so a byte such as 0x9C adds
			// 156 instead of a negative value.
			int count = (saveData[dataOffset + 20 + (slot << 2)] << 24 & 0xff000000) | (saveData[(dataOffset + 20) + (slot << 2) + 1] << 16 & 0xff0000) | (saveData[(dataOffset + 20) + (slot << 2) + 2] << 8 & 0xff00) | (saveData[(dataOffset + 20) + (slot << 2) + 3] & 0xff);
			int shortA = ((dataOffset + 20) + 20) + (slot << 1);
			int shortB = (saveData[shortA] << 8 & 0xff00) | (saveData[shortA + 1] & 0xff);
			int valB = ((dataOffset + 20) + 40) + (slot << 1);
			int valC = (saveData[valB] << 8 & 0xff00) | (saveData[valB + 1] & 0xff);
			renderer.drawStringRight(0, (new StringBuffer()).append("").append(slot + 1).toString(), col0X, top + (slot + 1) * lineHeight, 2);
			int divisor = 1;
			int digitsWidth = 0;
			if (normalLevel == 1) {
				// Draw the score digit by digit, right to left
				for (int digit = 0; digit < 8; digit++) {
					if (digit != 0 && score / divisor == 0)
						break;
					renderer.drawStringRight(0, (new StringBuffer()).append("").append((score / divisor) % 10).toString(), ((col0X + colW) - digitsWidth) + 0, top + (slot + 1) * lineHeight, 2);
					divisor *= 10;
					digitsWidth += renderer.getGlyphHeight(0) / 2;
				}

				renderer.drawStringRight(0, (new StringBuffer()).append("").append(count).toString(), ((col0X + 2 * colW) + 0), top + (slot + 1) * lineHeight, 2);
				renderer.drawStringRight(0, (new StringBuffer()).append("").append(shortB).toString(), col0X + 3 * colW, top + (slot + 1) * lineHeight, 2);
			} else {
				for (int digit = 0; digit < 8; digit++) {
					if (digit != 0 && score / divisor == 0)
						break;
					renderer.drawStringRight(0, (new StringBuffer()).append("").append((score / divisor) % 10).toString(), ((col0X + colW) - digitsWidth) + 0, top + (slot + 1) * lineHeight, 2);
					divisor *= 10;
					digitsWidth += renderer.getGlyphHeight(0) / 2;
				}

				renderer.drawStringRight(0, (new StringBuffer()).append("").append(count).toString(), ((col0X + 2 * colW) + 0), top + (slot + 1) * lineHeight, 2);
				renderer.drawStringRight(0, (new StringBuffer()).append("").append(shortB).toString(), col0X + 3 * colW, top + (slot + 1) * lineHeight, 2);
				renderer.drawStringRight(0, (new StringBuffer()).append("").append(valC).toString(), col0X + 4 * colW, top + (slot + 1) * lineHeight, 2);
			}
		}

	}

	private void fillRandomChars() {
		for (int index = 0; index < 256; index++)
			decodeTable[index] = (char) randomInt(127);

	}

	/**
	 * Each row keeps its own position in the shared table at counters[row][19]. The position is
	 * incremented before the read, so after reset() the first value comes from entry 1, and a
	 * row's sequence repeats every 256 calls. bound must not be zero.
	 */
	private int nextRandom(int row, int bound) {
		counters[row][19]++;
		return decodeTable[counters[row][19] % 256] % bound;
	}

	/**
	 * Left-pads with zeros, so value 7 at width 3 gives "007". Text already at least width
	 * characters long stays unchanged.
	 */
	private void setPaddedText(int value, int width) {
		paddedText = (new StringBuffer()).append("").append(value).toString();
		if (paddedText.length() >= width)
			return;
		while (paddedText.length() != width)
			paddedText = (new StringBuffer()).append("0").append(paddedText).toString();
	}

	public final void reset() {
		// Clearing both counter rows also restarts the nextRandom sequences that use index 19.
		int length = counters[0].length;
		for (int index = 0; index < length; index++) {
			counters[0][index] = 0;
			counters[1][index] = 0;
		}

		currentState = 2;
		nextState = 2;
		bufferOffset = 0;
		if (normalLevel == 0) {
			// Only frameIndex 0 or 2 changes the mode. Any other value keeps the previous
			// hardMode, stage and direction. The chosen stage picks the rows/cols entry that
			// initScreen uses to size the board image.
			switch (frameIndex) {
				case 0: // '\0'
					hardMode = true;
					stage = 0;
					direction = 1;
					break;

				case 2: // '\002'
					hardMode = false;
					stage = 2;
					direction = 2;
					break;
			}
		} else {
			switch (frameIndex) {
				case 0: // '\0'
					hardMode = true;
					direction = 1;
					stage = 3;
					break;

				case 2: // '\002'
					hardMode = false;
					direction = 2;
					stage = 5;
					break;
			}
		}
		// The table is refilled before initScreen, so the next board draws from new values.
		fillRandomChars();
		initScreen();
	}

	private void loadLevelImages() {
		// Old images are released and collected before the new ones load, which keeps peak memory
		// down.
		images[0] = null;
		images[1] = null;
		images[16] = null;
		images[26] = null;
		gemImages[11] = null;
		gemImages[15] = null;
		images[22] = null;
		images[28] = null;
		images[30] = null;
		System.gc();
		if (normalLevel == 0) {
			openResource("/RES_IMG.bin");
			loadIndexedImage(4);
			loadIndexedImage(17);
			loadIndexedImage(18);
			loadIndexedImage(19);
			closeDataStream();
		} else {
			for (int index = 6; index < 11; index++)
				gemImages[index] = null;

			openResource("/RES_GEM.bin");
			for (int index = 0; index < 5; index++)
				gemImages[0 + index] = loadFrameImage(0 + index);

			gemImages[16] = loadFrameImage(16);
			closeDataStream();
			openResource("/RES_IMG.bin");
			loadIndexedImage(4);
			loadIndexedImage(21);
			closeDataStream();
		}
		openResource("/RES_IMG.bin");
		loadIndexedImage(1);
		closeDataStream();
		System.gc();
		Thread.yield();
		loadProgress = 0;
	}

	private void drawMenu() {
		// This draws into images[0], so initScreen must already have created it.
		Graphics graphics = images[0].getGraphics();
		renderer.graphics = graphics;
		pushGraphics(graphics, 0, 0);
		if (normalLevel == 0) {
			openResource("/RES_IMG.bin");
			images[18] = loadIndexedImage(23);
			closeDataStream();
			if (direction == 2) {
				drawImageAt(loadBackgroundImage(2), 0, 0);
				setColor(0xffffff);
				renderer.drawString(3, strings[23], 45, 261 + (renderer.getGlyphHeight(3) / 3), 40);
				renderer.drawString(3, strings[24], 190, 261 + (renderer.getGlyphHeight(3) / 3), 40);
				renderer.drawString(3, (new StringBuffer()).append(strings[97]).append(languageIndex + 1).toString(), screenWidth / 2, 261 + (renderer.getGlyphHeight(3) / 3), 40);
			}
		} else {
			if (direction == 2)
				drawImageAt(loadBackgroundImage(0), 0, 0);
			if (direction == 2) {
				renderer.drawString(1, strings[23], 42, 264 + (renderer.getGlyphHeight(1) / 3) - 1, 40);
				renderer.drawString(1, strings[24], 185, 264 + (renderer.getGlyphHeight(1) / 3) - 1, 40);
				renderer.drawString(1, (new StringBuffer()).append(strings[97]).append(languageIndex + 1).toString(), screenWidth / 2, 264 + (renderer.getGlyphHeight(1) / 3) - 1, 40);
			}
		}
		flushBuffer();
		setSlot(0, 81);
		setSlot(1, 81);
	}

	private void initScreen() {
		// All level images and glyphs are released and collected before the screen-size and
		// board-size images are allocated.
		images[4] = null;
		images[21] = null;
		for (int index = 0; index < 5; index++)
			gemImages[0 + index] = null;

		for (int index = 0; index < 6; index++)
			gemImages[5 + index] = null;

		images[4] = null;
		images[18] = null;
		images[17] = null;
		images[19] = null;
		gemImages[16] = null;
		gemImages[11] = null;
		gemImages[15] = null;
		if (normalLevel == 0) {
			renderer.unloadGlyph(1);
			renderer.unloadGlyph(2);
		} else {
			renderer.unloadGlyph(3);
		}
		System.gc();
		images[0] = Image.createImage(screenWidth, screenHeight);
		// The board is cols[stage] x rows[stage] cells of 16 pixels, so 10 x 12 cells needs a 160
		// x 192 image. direction 2 adds a second image of the same size.
		images[1] = Image.createImage(cols[stage] * 16, rows[stage] * 16);
		if (direction == 2)
			images[2] = Image.createImage(cols[stage] * 16, rows[stage] * 16);
		openResource("/RES_IMG.bin");
		if (normalLevel == 0) {
			if (images[16] == null)
				loadIndexedImage(16);
		} else {
			if (images[26] == null)
				loadIndexedImage(20);
			if (direction != 2)
				loadIndexedImage(22);
			loadIndexedImage(28);
		}
		closeDataStream();
		Graphics graphics = images[0].getGraphics();
		renderer.graphics = graphics;
		pushGraphics(graphics, 0, 0);
		if (normalLevel == 1) {
			if (stage == 3) {
				drawImageAt(loadBackgroundImage(1), 0, 0);
				System.gc();
				renderer.drawString(0, strings[STR_LEVEL_1], 124, 152, 2);
				renderer.drawString(0, strings[STR_LEVEL_2], 188, 152, 2);
				renderer.drawString(0, strings[STR_LEVEL_3], 124, 190, 2);
				renderer.drawString(0, strings[STR_LEVEL_ZEN], 124, 230, 2);
			}
		} else if (stage == 0) {
			drawImageAt(loadBackgroundImage(3), 0, 0);
			int index = 0;
			// Widest of the three labels, so all their backgrounds share one width
			int maxWidth;
			if ((maxWidth = renderer.getLineWidth(3, (new StringBuffer()).append(strings[92]).append(" ").toString())) < renderer.getLineWidth(3, (new StringBuffer()).append(strings[93]).append(" ").toString()))
				maxWidth = renderer.getLineWidth(3, (new StringBuffer()).append(strings[93]).append(" ").toString());
			if (maxWidth < renderer.getLineWidth(3, (new StringBuffer()).append(strings[94]).append(" ").toString()))
				maxWidth = renderer.getLineWidth(3, (new StringBuffer()).append(strings[94]).append(" ").toString());
			setColor(0x2F1E12);
			fillScreenRect(123, 151, maxWidth, renderer.getGlyphHeight(3));
			renderer.drawString(3, strings[92], 125, 151, 2);
			setColor(0x2F1E12);
			fillScreenRect(123, 192, maxWidth, renderer.getGlyphHeight(3));
			renderer.drawString(3, strings[93], 125, 192, 2);
			setColor(0x2F1E12);
			fillScreenRect(123, 233, maxWidth, renderer.getGlyphHeight(3));
			renderer.drawString(3, strings[94], 125, 233, 2);
		}
		flushBuffer();
		System.gc();
		// Every openResource is paired with closeDataStream before the next stream is opened.
		if (normalLevel == 0) {
			openResource("/RES_GEM.bin");
			for (int index = 0; index < 11; index++)
				gemImages[index] = loadFrameImage(5 + index);

			gemImages[11] = loadFrameImage(16);
			gemImages[12] = loadFrameImage(24);
			gemImages[15] = loadFrameImage(25);
			closeDataStream();
			renderer.open();
			renderer.loadGlyph(4, 1, SpriteData.originX, 32);
			renderer.close();
		} else {
			openResource("/RES_GEM.bin");
			for (int index = 0; index < 5; index++)
				gemImages[index] = loadFrameImage(17 + index);

			closeDataStream();
			openResource("/RES_GEM.bin");
			for (int index = 0; index < 5; index++)
				gemImages[index + 6] = loadFrameImage(0 + index);

			// gemImages[5] and gemImages[11] both load frame 22.
			gemImages[5] = loadFrameImage(22);
			closeDataStream();
			openResource("/RES_GEM.bin");
			gemImages[11] = loadFrameImage(22);
			gemImages[13] = loadFrameImage(23);
			gemImages[12] = loadFrameImage(24);
			gemImages[15] = loadFrameImage(25);
			closeDataStream();
			renderer.open();
			renderer.loadGlyph(2, 3, SpriteData.boundsX, 40);
			renderer.close();
			openResource("/RES_GEM.bin");
			gemImages[14] = loadFrameImage(26);
			closeDataStream();
		}
	}
}
