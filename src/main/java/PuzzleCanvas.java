import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;

/**
 * Game canvas driving both boards. Per-player state lives in counters[player][n]. Each board is 16
 * cells wide and 24 rows tall, with cell = column + row * 16 (384 cells). Column 0, columns past
 * colCounts[stage] and row 23 are walls. direction acts as the player count: every per-player loop
 * runs player < direction.
 */
// Game canvas: frame and background drawing, board scanning and the computer player's move search.
public final class PuzzleCanvas extends Canvas implements Runnable {
	/**
	 * Entry i is not always 1 << i. Indices 10 and 12 hold bits 16 and 10. Key code must go
	 * through this table, never through a shift. Index 0 holds the same bit as the literal 1L used
	 * below.
	 */
	/**
	 * Index into this table instead of shifting. Entries 10, 11 and 12 are 65536, 2048 and 1024,
	 * so they are not 1 << index.
	 */
	public long bitMasks[] = {1L, 2L, 4L, 8L, 16L, 32L, 64L, 128L, 256L, 512L, 65536L, 2048L, 1024L, 4096L, 8192L, 16384L, 32768L, 131072L, 262144L, 524288L, 0x100000L};

	public Thread thread;
	public boolean running = false;
	// Resources
	public Image images[] = new Image[64];

	// input
	public long frameKeys;
	public long lastTime;
	public long frameTimes[] = new long[2];
	/**
	 * Slot 1 of these key arrays is written by updateCpuPlayer. Paint clears slot 0 of keysPressed
	 * while midlet.running is set.
	 */
	public long activeFlags[] = new long[2];
	public long keysPressed[] = new long[2];
	public long keyBits = 0L;

	public Graphics g;
	public int originX;
	public int originY;
	public int screenWidth;
	public int screenHeight;
	public Graphics savedGraphics;
	public int savedOriginX;
	public int savedOriginY;
	public static final int sinTable[] = {0, 5, 10, 15, 20, 25, 30, 35, 40, 45, 49, 54, 58, 62, 66, 70, 74, 77, 80,
			83, 86, 89, 91, 93, 95, 96, 97, 98, 99, 99, 100, 99, 99, 98, 97, 96, 95, 93, 91, 89, 86, 
			83, 80, 77, 74, 70, 66, 62, 58, 54, 50, 45, 40, 35, 30, 25, 20, 15, 10, 5, 0, -5, -10, -15, 
			-20, -25, -30, -35, -40, -45, -49, -54, -58, -62, -66, -70, -74, -77, -80, -83, -86, -89, 
			-91, -93, -95, -96, -97, -98, -99, -99, -100, -99, -99, -98, -97, -96, -95, -93, -91, -89, 
			-86, -83, -80, -77, -74, -70, -66, -62, -58, -54, -50, -45, -40, -35, -30, -25, -20, -15, 
			-10, -5
	};

	public int languageIndex;

	public boolean slotUsed[] = {false, false};
	public int frameCounter;
	public int slotValues[] = new int[2];
	public DataInputStream dataStream = null;
	public InputStream resourceStream = null;
	private int lastImageIndex = -1;
	public boolean busy;
	// State
	public pzl midlet;
	public int menuChoice;
	// Recordstore
	public byte saveData[];
	public String[] strings;
	public String[] textFilePaths = {"/Text_en.bin", "/Text_fr.bin", "/Text_it.bin", "/Text_de.bin", "/Text_es.bin"};

	public final void keyReleased(int i) {
		switch(i) {
			case -8: keyBits &= ~1L; return;
			case -7: keyBits &= ~bitMasks[18]; return;
			case -6:
				if(currentScreen == 32
				   && currentState != 8) {
					break;
				}
				keyBits &= ~bitMasks[17];
				return;
			case -5: keyBits &= ~bitMasks[10]; return;
			case -4: keyBits &= ~bitMasks[15]; return;
			case -3: keyBits &= ~bitMasks[14]; return;
			case -2: keyBits &= ~bitMasks[16]; return;
			case -1: keyBits &= ~bitMasks[13]; return;
			case 35:
				if(audioPrompted) {
					keyBits &= ~bitMasks[19];
					return;
				}
				break;
			case 42: keyBits &= ~bitMasks[12]; return;
			case 48:
				if(audioPrompted) {
					keyBits &= ~bitMasks[20];
					return;
				}
				keyBits &= ~1L;
				return;
			case 49: keyBits &= ~1L; return;
			case 50: keyBits &= ~bitMasks[13]; return;
			case 51: keyBits &= ~1L; return;
			case 52: keyBits &= ~bitMasks[14]; return;
			case 53: keyBits &= ~bitMasks[10]; return;
			case 54: keyBits &= ~bitMasks[15]; return;
			case 55: keyBits &= ~1L; return;
			case 56: keyBits &= ~bitMasks[16]; return;
			case 57: keyBits &= ~1L; break;
			default: break;
		}
	}

	public final void keyPressed(int i) {
		switch(i) {
			case -8: keyBits |= 1L; return;
			case -7: keyBits |= bitMasks[18]; return;
			case -6:
				// On screen 32 this soft key is ignored unless the state is 8. keyReleased applies
				// the same test, so both must change together.
				if(currentScreen == 32
				   && currentState != 8) {
					break;
				}
				keyBits |= bitMasks[17];
				return;
			case -5: keyBits |= bitMasks[10]; return;
			case -4: keyBits |= bitMasks[15]; return;
			case -3: keyBits |= bitMasks[14]; return;
			case -2: keyBits |= bitMasks[16]; return;
			case -1: keyBits |= bitMasks[13]; return;
			case 35:
				if(audioPrompted) {
					keyBits |= bitMasks[19];
					return;
				}
				break;
			case 42: keyBits |= bitMasks[12]; return;
			case 48:
				if(audioPrompted) {
					keyBits |= bitMasks[20];
					return;
				}
				keyBits |= 1L;
				return;
			case 49: keyBits |= 1L; return;
			case 50: keyBits |= bitMasks[13]; return;
			case 51: keyBits |= 1L; return;
			case 52: keyBits |= bitMasks[14]; return;
			case 53: keyBits |= bitMasks[10]; return;
			case 54: keyBits |= bitMasks[15]; return;
			case 55: keyBits |= 1L; return;
			case 56: keyBits |= bitMasks[16]; return;
			case 57: keyBits |= 1L; break;
			default: break;
		}
	}

	private void clearActionKeys() {
		keyBits &= ~bitMasks[13];
		keyBits &= ~bitMasks[16];
		keyBits &= ~bitMasks[14];
		keyBits &= ~bitMasks[15];
		keyBits &= ~bitMasks[10];
		keyBits &= ~bitMasks[18];
		keyBits &= ~bitMasks[12];
		keyBits &= ~bitMasks[17];
		keyBits &= ~bitMasks[19];
		keyBits &= ~bitMasks[20];
		keyBits &= ~1L;
	}

	/**
	 * This runs once per frame. keysPressed holds only the bits that are set now and were clear on
	 * the previous sample. Bits 17 and 18 are dropped after sampling, so those soft keys count for
	 * one frame only and never register as held across frames.
	 */
	private void advanceKeyState() {
		frameTimes[0] = activeFlags[0];
		activeFlags[0] = keyBits;
		keysPressed[0] = ~frameTimes[0] & activeFlags[0];
		loadKeyState(0);
		keyBits &= ~(bitMasks[17] | bitMasks[18]);
	}

	private void loadKeyState(int i) {
		frameKeys = activeFlags[i];
		lastTime = keysPressed[i];
	}

	private boolean isKeyHeld(int i) {
		// Index 17 is never reported directly. Its only effect is through index 10.
		if(i == 17) {
			return false;
		}

		// A press of soft key -6, which sets bit 17, also counts as the fire key at index 10.
		if(i == 10
				&& (frameKeys & bitMasks[17]) == bitMasks[17]) {
			return true;
		}

		if((frameKeys & bitMasks[i]) == bitMasks[i]) {
			return true;
		}

		return false;
	}

	private boolean isKeyJustPressed(int i) {
		if(i == 17) {
			return false;
		}

		// Index 1 means any new press. Bit 18 is excluded so that soft key alone does not trigger
		// it. The check then also falls through to the plain bit test for index 1.
		if(i == 1) {
			// any newly pressed key except bit 18 counts
			if((lastTime & bitMasks[18]) != bitMasks[18]
					&& lastTime != 0L) {
				return true;
			}
		} else if(i == 10
				&& (lastTime & bitMasks[17]) == bitMasks[17]) {
			return true;
		}

		if((lastTime & bitMasks[i]) == bitMasks[i]) {
			return true;
		}

		return false;
	}

	public final void run() {
		long timeSinceLastFrame = 0L;
		long nextFrameTime = 0L;
		while(true) {
			long curTime;
			// This paces frames at 50 ms. For example, if 20 ms have passed since nextFrameTime,
			// it sleeps 30 ms. If 50 ms or more have passed, or the clock went backwards, it
			// yields for only 1 ms.
			if((curTime = System.currentTimeMillis()) - nextFrameTime < 50L && curTime - nextFrameTime >= 0L) {
				try {
					Thread.sleep(50L - (curTime - nextFrameTime));
					nextFrameTime = curTime + (50L - (curTime - nextFrameTime));
				} catch (InterruptedException _ex) {}
			} else {
				try {
					Thread.sleep(1L);
					nextFrameTime = curTime + 1L;
				} catch (InterruptedException _ex) {}
			}

			// Repaint requests are issued only while running is false. The loop never exits.
			if(!running) {
				repaint();
			}
		}
	}

	private void setSlot(int slot, int value) {
		slotUsed[slot] = true;
		slotValues[slot] = value;
	}

	/**
	 * There is only one save slot. A second push before flushBuffer overwrites the saved context,
	 * so pushes must not nest.
	 */
	private void pushGraphics(Graphics gr, int x, int y) {
		savedGraphics = graphics;
		savedOriginX = originX;
		savedOriginY = originY;
		graphics = gr;
		originX = x;
		originY = y;
	}

	private void flushBuffer() {
		graphics = savedGraphics;
		originX = savedOriginX;
		originY = savedOriginY;
	}

	private void setColor(int c) {
		graphics.setColor(c);
	}

	private void fillScreenRect(int x, int y, int w, int h) {
		graphics.fillRect(originX + x, originY + y, w, h);
	}

	private void drawScreenRect(int x, int y, int w, int h) {
		graphics.drawRect(originX + x, originY + y, w, h);
	}

	private void setClipRect(int x, int y, int w, int h) {
		graphics.setClip(originX + x, originY + y, w, h);
	}

	private void drawImageCentered(Image img, int x, int y) {
		drawImageAt(img, x - img.getWidth() / 2, y - img.getHeight() / 2);
	}

	private void drawImageAt(Image img, int x, int y) {
		graphics.drawImage(img, originX + x, originY + y, 20);
	}

	private void drawScreenLine(int x0, int y0, int x1, int y1) {
		graphics.drawLine(x0 + originX, y0 + originY, x1 + originX, y1 + originY);
	}

	/**
	 * The table has 120 entries in 3-degree steps, scaled by 100. For example, 90 gives index 30,
	 * which is 100, and 359 gives index 119, which is -5. A negative angle gives a negative index,
	 * so the angle must be at least 0.
	 */
	private static int sinFromTable(int angle) {
		int i = angle % 360;
		return sinTable[i / 3];
	}

	/**
	 * This adds 90 before the lookup, so the angle must be at least -90. For example, 0 gives
	 * index 30, which is 100.
	 */
	private static int cosFromTable(int angle) {
		int i = (angle + 90) % 360;
		return sinTable[i / 3];
	}

	private void vibrate(int duration) {
		Display.getDisplay(midlet).vibrate(duration);
	}

	/**
	 * With a positive modulus the result lies in 0 to modulus-1. A modulus of 0 throws
	 * ArithmeticException. The result is 0 while random is null.
	 */
	private int randomInt(int modulus) {
		return random != null ? Math.abs(random.nextInt() % modulus) : 0;
	}

	private void openResource(String path) {
		resourceStream = getClass().getResourceAsStream(path);
		dataStream = new DataInputStream(resourceStream);
	}

	private void closeDataStream() {
		try {
			dataStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// -1 marks the next read as starting from the beginning of the file, so the next load
		// skips the full offset of its image.
		lastImageIndex = -1;
	}

	private Image loadFrameImage(int i) {
		byte tmpBuf[] = new byte[0];
		int nBytes = ResourceOffsets.mapOffsets[i + 1] - ResourceOffsets.mapOffsets[i];
		if(tmpBuf.length < nBytes) {
			tmpBuf = new byte[nBytes];
		}
		// The stream only moves forward, so calls must come in ascending index order between
		// openResource and closeDataStream. Each call skips from the end of the previous image,
		// for example from mapOffsets[lastImageIndex + 1] to mapOffsets[i].
		try {
			if(lastImageIndex != -1) {
				dataStream.skipBytes(ResourceOffsets.mapOffsets[i] - ResourceOffsets.mapOffsets[lastImageIndex + 1]);
			} else {
				dataStream.skipBytes(ResourceOffsets.mapOffsets[i]);
			}
			dataStream.readFully(tmpBuf, 0, nBytes);
		} catch(Exception e) {
			e.printStackTrace();
		}
		lastImageIndex = i;
		return Image.createImage(tmpBuf, 0, nBytes);
	}

	private Image loadIndexedImage(int i) {
		byte tmpBuf[] = new byte[0];
		images[i] = null;
		int nBytes = ResourceOffsets.tileOffsets[i + 1] - ResourceOffsets.tileOffsets[i];
		if(tmpBuf.length < nBytes) {
			tmpBuf = new byte[nBytes];
		}
		// Same forward-only rule as loadFrameImage: tile indices must rise between openResource
		// and closeDataStream. The index must also be below 64 to fit the images cache.
		try {
			if(lastImageIndex != -1) {
				dataStream.skipBytes(ResourceOffsets.tileOffsets[i] - ResourceOffsets.tileOffsets[lastImageIndex + 1]);
			} else {
				dataStream.skipBytes(ResourceOffsets.tileOffsets[i]);
			}
			dataStream.readFully(tmpBuf, 0, nBytes);
		} catch (Exception e) {
			System.out.println("idx: " + i);
			System.out.println("nImg.lenght: " + images.length);
			e.printStackTrace();
		}
		images[i] = Image.createImage(tmpBuf, 0, nBytes);
		lastImageIndex = i;
		return images[i];
	}

	private Image loadBackgroundImage(int i) {
		byte tmpBuf[] = new byte[0];
		int nBytes = ResourceOffsets.bgOffsets[i + 1] - ResourceOffsets.bgOffsets[i];
		if(tmpBuf.length < nBytes) {
			tmpBuf = new byte[nBytes];
		}

		// This opens its own stream and overwrites dataStream and resourceStream. Calling it
		// during a sequential tile or frame read loses that stream's position, and lastImageIndex
		// is left unchanged.
		try {
			resourceStream = getClass().getResourceAsStream("/RES_BG.bin");
			dataStream = new DataInputStream(resourceStream);
			try {
				dataStream.skipBytes(ResourceOffsets.bgOffsets[i]);
				dataStream.readFully(tmpBuf, 0, nBytes);
			} catch(Exception e) {
				System.out.println("idx: " + i);
				System.out.println("nImg.lenght: " + images.length);
				e.printStackTrace();
			}
			dataStream.close();
		} catch (IOException ioexception) {
			ioexception.printStackTrace();
		}
		return Image.createImage(tmpBuf, 0, nBytes);
	}
	public BitmapFont renderer;
	private int padWidth = 3;
	private String paddedText = "";

// ----------------------- GAME VARIABLES -----------------------------------

	public int menuChoiceState;
	public int stateTimer;
	/**
	 * The current background scene, 0 to 2. It stays -1 until a state with a scene is entered.
	 */
	public int hoverIndex = -1;
	public int rowIndex = 0;
	public int inputDelay = 16;
	public int delayTicks;
	public boolean musicEnabled = false;
	public boolean audioPaused = false;
	public boolean hardMode = false;
	public int[] bonusValues = {40, 20, 0};
	public boolean levelStarted = false;
	public int[][] actionTable = {{0, 1, 0}, {0, 4, 0}, {1, 3, 1}, {2, 1, 1}, {1, 3, 2}, {4, 1, 2}, {1, 2, 0}, {6, 1, 0},
			{-1, 0, -1}, {2, 0, 1}, {4, 0, 2}, {1, 1, -1}, {0, 1, -1}, {6, 1, 0}, {6, 1, -1}, {16, 0, 0}, {0, 0, 0},
			{17, 0, 0}, {18, 0, 0}};
	public int[] itemBuffer = new int[32];
	public int menuIndex = 0;
	public int menuOffset = 0;
	public int selectedItem = -1;
	public int scrollY = 0;
	public int scrollTarget = 0;
	public int animTimer = 0;
	public int animFrame = 0;
	public int[] itemCounts = {8, 8, 12, 10, 5};
	public int cursorX = 0;
	public int cursorRow = -1;
	public int cursorCol = -1;
	public int direction = 1;
	public int[][] boardCells = new int[2][128];
	public char[][] boardChars = new char[2][384];
	public char[][] nextBoardChars = new char[2][384];
	public int[][] cellStates = new int[2][384];
	/**
	 * Cells marked by evaluateMoves. They are drawn as white outlines only in stage 0 at
	 * difficulty 0.
	 */
	public char[] matchMarks = new char[384];
	public char[][] lineChars = new char[2][320];
	public int pendingAction = -1;
	public int[] scoreDigits = new int[8];
	public int comboCount = 0;
	public boolean levelCleared = false;
	public boolean newRecord = false;
	public int score = 0;
	public int lines = 0;
	public int bonus = 0;
	public String[] numberFormats = {"00000000", "000", "000000", "000000"};
	public int[] minMatches = {3, 4, 5, 5, 5};
	public int[] colourCounts;
	public int[][] pendingGarbage;
	public int currentScreen;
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
	// Images
	public Image[] gemImages;
	public char[] randomTable;
	public boolean gemsLoaded;
	public int[] fallSteps;
	/**
	 * Screens request a change by writing nextState. The switch happens at the start of the next
	 * call, so the current state finishes its step first.
	 */
	public int currentState;
	public int[] cellIndices;
	public int[][] levelConfigs;
	public int[][] aiParams;
	public boolean gameOver;
	public SoundPlayer audioPlayer;
	public boolean audioPrompted;
	public Random random;

// ----------------------- CORE FUNCTIONS -----------------------------------

	public PuzzleCanvas(pzl midlet) {
		colourCounts = new int[] { 4, 5, 6, 6, 6 };
		pendingGarbage = new int[2][16];
		horizonY = 60;
		groundY = 90;
		shakeIndex = 0;
		flashIndex = 0;
		flashX = 180;
		flashY = 26;
		rowCounts = new int[] { 13, 0, 13, 12, 0, 12 };
		baseLevels = new int[] { 10, 0, 10, 11, 0, 11 };
		colCounts = new int[] { 6, 0, 6, 6, 0, 6 };
		stage = 0;
		levelLayouts = new int[][][] {{{8, 56, 126, 92}, {0}, {4, 48, 106, 82, 106, 118}, {10, 64, 126, 78}, {0},
				{4, 58, 104, 72}, {0}, {0}},
				{{0}, {0}, {140, 48, 118, 138, 129, 64}, {0}, {0}, {140, 58, 120, 234}, {0}, {0}}};
		gemImages = new Image[ResourceOffsets.mapOffsets.length];
		randomTable = new char[256];
		gemsLoaded = false;
		fallSteps = SpriteData.fallSteps;
		cellIndices = new int[64];
		levelConfigs = new int[][] {{13, 30, 1, 2, 3, 1, 10, 30, 34, 33, 33, 75, 5, 20},
				{11, 25, 1, 2, 3, 1, 9, 0, 40, 20, 40, 75, 5, 20}, {9, 20, 1, 2, 3, 1, 8, 0, 15, 70, 15, 65, 5, 30},
				{7, 15, 1, 2, 3, 1, 7, 0, 20, 30, 50, 50, 20, 30}, {5, 10, 1, 2, 4, 1, 6, 0, 50, 25, 25, 45, 10, 45},
				{3, 7, 1, 3, 4, 1, 5, 20, 15, 70, 15, 35, 5, 60}, {2, 4, 0, 3, 4, 1, 4, 0, 30, 60, 10, 45, 10, 45},
				{2, 3, 0, 4, 4, 1, 3, 0, 34, 33, 33, 34, 33, 33}, {1, 2, 0, 4, 3, 1, 2, 0, 40, 40, 20, 25, 5, 70},
				{1, 1, 0, 4, 3, 1, 1, 1, 5, 90, 5, 5, 5, 90}};
		aiParams = new int[][] {{13, 30, 9, 2, 0, 1, 10, 40}, {8, 10, 8, 2, 1, 1, 0, 0}, {5, 10, 7, 2, 2, 1, 8, 0},
				{-1, -1, 6, 2, 7, 1, 0, 0}, {3, 8, 5, 2, 6, 1, 6, 0}, {2, 6, 4, 3, 6, 1, 5, 10},
				{1, 4, 3, 3, 6, 1, 4, 0}, {0, 2, 2, 4, 7, 1, 3, 0}, {-1, 0, 1, 4, 7, 1, 2, 0},
				{-1, -1, 0, 4, 8, 0, 0, 0}};
		gameOver = false;

		this.midlet = midlet;
		setFullScreenMode(true);
		// Size is read after full-screen mode is set, so it covers the whole display.
		screenWidth = getWidth();
		screenHeight = getHeight();
		originX = 0;
		originY = 0;
		languageIndex = 0;
		loadStrings(textFilePaths[languageIndex]);

		random = new Random();
		currentScreen = -1;
		delayTicks = 0;
		renderer = new BitmapFont(screenWidth, 5);
		audioPlayer = new SoundPlayer(false);
		saveData = new byte[145];
		// If the 145-byte record cannot be read, defaults are written and stored.
		if(!readPackRecord(saveData)) {
			initSaveData();
			savePackRecord(saveData);
		}
		// The thread starts last, so run() sees fully initialised fields.
		thread = new Thread(this);
		thread.start();
	}

	/**
	 * Layout: bytes 0-4 are zero. Four-byte tables start at 5, 25, 75 and 95, and two-byte tables
	 * start at 45, 65, 115 and 135, five entries each. For example, j = 2 writes 8000 at offset
	 * 13. Bytes 55-64 and 125-134 stay zero. The last write ends at byte 144.
	 */
	private void initSaveData() {
		for(int i = 0; i < 145; i++) {
			saveData[i] = 0;
		}
		for(int j = 0; j < 5; j++) {
			writeSaveValue(5 + (j << 2), 10000 - j * 1000, 4);
			writeSaveValue(25 + (j << 2), 500 - j * 100, 4);
			writeSaveValue(45 + (j << 1), 5 - j, 2);
			writeSaveValue(65 + (j << 1), 10 - j, 2);
			writeSaveValue(75 + (j << 2), 10000 - j * 1000, 4);
			writeSaveValue(95 + (j << 2), 100 - j * 10, 4);
			writeSaveValue(115 + (j << 1), 5 - j, 2);
			writeSaveValue(135 + (j << 1), 10 - j, 2);
		}

		savePackRecord(saveData);
	}

	// stores value big-endian in size bytes at offset
	private void writeSaveValue(int offset, int value, int size) {
		// Any size other than 1, 2 or 4 writes nothing.
		switch(size) {
			case 1:
				saveData[offset] = (byte) value;
				break;

			case 2:
				saveData[offset] = (byte) (value >> 8 & 0xff);
				saveData[offset + 1] = (byte) (value & 0xff);
				break;

			case 4:
				saveData[offset] = (byte) (value >> 24 & 0xff);
				saveData[offset + 1] = (byte) (value >> 16 & 0xff);
				saveData[offset + 2] = (byte) (value >> 8 & 0xff);
				saveData[offset + 3] = (byte) (value & 0xff);
				break;
		}
	}
	public int nextState;
	/**
	 * True only on the first tick after nextState differs from currentState. One-time setup for a
	 * state keys off it.
	 */
	public boolean stateChanged;
	public int mode = -1;
	public int frameIndex = 0;

	public int cellSize = 16;
	public boolean loaded = false;
	/**
	 * Per-state cursor: entry n holds the highlighted row of state n, from 0 to actionTable[n][1].
	 */
	public int[] menuRows = new int[32];
	public boolean inMenu = false;

	private void runInBackground(int task)
	{
		busy = true;
		// busy is set before the thread starts so the overlay shows from the next paint until the
		// task finishes.
		new Thread()
		{
			public final void run()
			{
				try
				{
					switch (currentScreen)
					{
						case 16:
							resetBoard();
							break;
						case 32:
							reset();
							break;
						// This case returns without clearing busy, so the overlay stays up until
						// the application exits.
						case 256:
							savePackRecord(saveData);
							midlet.Exit();
							return;
						default:
							break;
					}
					// Skipped when the task throws, but busy is still cleared below so painting
					// resumes.
					frameCounter = 0;
				}
				catch (Exception exception)
				{
					exception.printStackTrace();
				}
				busy = false;
			}
		}.start();
	}

	/**
	 * Returns true while busy, having already drawn the full-screen overlay.
	 */
	private boolean paintBusyOverlay(Graphics g)
	{
		if (busy)
		{
			audioPlayer.stopAll(32);
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.setColor(4210752);
			String busyText = strings[19];
			// draw an outline by offsetting the text in every direction
			for (int dx = -1; dx <= 1; dx++)
			{
				for (int dy = -1; dy <= 1; dy++)
				{
					if (dx != 0 || dy != 0)
					{
						// The text is right-aligned with a margin of screenWidth / 30, e.g. 8
						// pixels on a 240-pixel-wide screen; anchor 20 is TOP | LEFT.
						g.drawString(busyText, dx + screenWidth - Font.getDefaultFont().stringWidth(busyText) - screenWidth / 30, dy + screenHeight - Font.getDefaultFont().getHeight() - 2, 20);
					}
				}
			}
			// Drawn last in white so it sits over the eight offset copies.
			g.setColor(16777215);
			g.drawString(busyText, screenWidth - Font.getDefaultFont().stringWidth(busyText) - screenWidth / 30, screenHeight - Font.getDefaultFont().getHeight() - 2, 20);
			return true;
		}
		return false;
	}

	/**
	 * dst must hold the whole of record 1. Any failure, including a missing record or a short dst,
	 * returns false, and dst may then be partly filled.
	 */
	private static boolean readPackRecord(byte[] dst)
	{
		boolean result = false;
		RecordStore rs = null;
		try
		{
			try
			{
				int i;
				byte[] rec;
				int recSize;
				rs = RecordStore.openRecordStore("PUZZLEPACK", true);
				recSize = (rec = rs.getRecord(1)).length;
				for (i = 0; i < recSize; i++)
				{
					dst[i] = rec[i];
				}
				if (i > 0)
				{
					result = true;
				}
			}
			finally
			{
				if (rs != null)
				{
					rs.closeRecordStore();
				}
			}
		}
		catch (Exception exception)
		{
		}
		return result;
	}

	public static boolean savePackRecord(byte[] dst)
	{
		boolean result = false;
		RecordStore rs = null;
		try
		{
			try
			{
				rs = RecordStore.openRecordStore("PUZZLEPACK", true);
				// The first save adds the record, which in a new store gets id 1; later saves
				// overwrite record 1.
				if (rs.getNumRecords() == 0)
				{
					rs.addRecord(dst, 0, dst.length);
				}
				else
				{
					rs.setRecord(1, dst, 0, dst.length);
				}
				result = true;
			}
			finally
			{
				if (rs != null)
				{
					rs.closeRecordStore();
				}
			}
		}
		catch (Exception exception)
		{
		}
		return result;
	}

	private void loadStrings(String filename)
	{
		byte[] data = readResource(filename);
		strings = new String[119];
		int offset = 0;
		int index = 0;
		try
		{
			// each entry is a big-endian length followed by its bytes
			for (index = 0; index < 119; index++)
			{
				short length = readShort(data, offset);
				offset += 2;
				strings[index] = new String(data, offset, length);
				offset += length;
			}
		}
		catch (Exception exception)
		{
		}
		System.gc();
	}

	private byte[] readResource(String resName)
	{
		// The stream is read twice: once to count its bytes, then again to fill an array of that
		// size.
		int size = getResourceLength(resName);
		byte[] data = new byte[size];
		try
		{
			DataInputStream dis = new DataInputStream(resName.getClass().getResourceAsStream(resName));
			for (int pos = 0; pos < size; pos++)
			{
				data[pos] = dis.readByte();
			}
			dis.close();
		}
		catch (IOException exception)
		{
		}
		return data;
	}

	private static int getResourceLength(String resName)
	{
		int length = 0;
		try
		{
			InputStream stream = resName.getClass().getResourceAsStream(resName);
			while (stream.read() >= 0)
			{
				length++;
			}
			stream.close();
		}
		catch (IOException exception)
		{
		}
		return length;
	}

	private static short readShort(byte[] data, int offset)
	{
		// For bytes 0x01, 0x2C the result is 256 + 44 = 300.
		int value = (data[offset] & 255) << 8;
		value += data[offset + 1] & 255;
		return (short) value;
	}

	public final void resetBoard()
	{
		currentState = -1;
		int boardSize = menuRows.length;
		// Mode -1 also clears every best score.
		if (mode == -1)
		{
			nextState = 15;
			for (int index = 0; index < boardSize; index++)
			{
				menuRows[index] = 0;
			}
		}
		else if (mode == 0)
		{
			nextState = 2;
		}
		else
		{
			nextState = 4;
		}
		inMenu = false;
		stateChanged = false;
		hoverIndex = -1;
		loadAssets();
	}

	private void releaseImages()
	{
		images[3] = null;
		images[5] = null;
		images[6] = null;
		images[7] = null;
		images[8] = null;
		images[9] = null;
	}

	private void loadAssets()
	{
		openResource("/RES_IMG.bin");
		// loaded limits images 0 and 3 to the first call.
		if (!loaded)
		{
			loadIndexedImage(0);
		}
		loadIndexedImage(1);
		if (!loaded)
		{
			loadIndexedImage(3);
			loaded = true;
		}
		loadIndexedImage(12);
		loadIndexedImage(13);
		loadIndexedImage(14);
		loadIndexedImage(15);
		loadIndexedImage(22);
		closeDataStream();
		openResource("/RES_IMG.bin");
		loadIndexedImage(12);
		loadIndexedImage(13);
		loadIndexedImage(14);
		loadIndexedImage(15);
		closeDataStream();
		openResource("/RES_GEM.bin");
		for (int index = 0; index < 5; index++)
		{
			gemImages[index] = loadFrameImage(index);
		}
		for (int index = 0; index < 6; index++)
		{
			gemImages[5 + index] = loadFrameImage(5 + index);
		}
		gemImages[16] = loadFrameImage(16);
		gemImages[11] = loadFrameImage(17);
		closeDataStream();
		renderer.open();
		renderer.loadFont(3, 0, SpriteData.font0Widths, 20);
		renderer.loadFont(0, 2, SpriteData.font2Widths, 14);
		renderer.loadFont(1, 4, SpriteData.font4Widths, 22);
		renderer.close();
		if (midlet.cheats)
		{
			audioPrompted = true;
		}
	}
    /**
     * Rises by 3 each tick and restarts at 0 on every state change. A check such as frame > 120
     * therefore waits 41 ticks (0, 3, ... 123).
     */
    public int frame;
    public Graphics graphics;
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
    /**
     * Pixel offset per cell for the slide animation. 0 means the cell is drawn at rest.
     */
    public int[][] cellShifts = new int[2][384];
    /**
     * Start choice in the range 0-9, displayed as versusStage + 1.
     */
    public int versusStage = 0;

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
                            gemImages[index] = null;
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
                        int length = this.menuRows.length;
                        this.menuRows[0] = 0;

                        for (int index = 2; index < length; ++index) {
                            this.menuRows[index] = 0;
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
                    menuRows[1] = 0;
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
                            gemImages[index] = loadFrameImage(index);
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
                        // menuRows[state] is the highlighted row of that state's menu. Row 0
                        // sets mode 1 and row 1 sets mode 0. mode later selects saveData[3 + mode]
                        // and the mode-specific texts.
                        switch (menuRows[currentState]) {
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
                        if (menuRows[currentState] > 0) {
                            --menuRows[currentState];
                        } else {
                            menuRows[currentState] = actionTable[currentState][1];
                        }

                        stateTimer = 0;
                    }
                } else if (isKeyJustPressed(15)) {
                    if (stateTimer <= 3) {
                        stateTimer = 0;
                        inputDelay = 99999999;
                    } else {
                        if (menuRows[currentState] < actionTable[currentState][1]) {
                            ++menuRows[currentState];
                        } else {
                            menuRows[currentState] = 0;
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
                            switch (menuRows[currentState]) {
                                case 0:
                                    frameIndex = 2;
                                    versusStage = 0;
                                    // A non-zero saved byte unlocks the choice. The value is
                                    // capped at 9 and displayed as versusStage + 1, so a stored 12
                                    // shows as 10.
                                    if (saveData[3] != 0) {
                                        versusStage = saveData[3];
                                        if (versusStage > 9) {
                                            versusStage = 9;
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
                            switch (menuRows[currentState]) {
                                case 0:
                                    versusStage = 0;
                                    delayTicks = 32;
                                    break;
                                case 1:
                                    delayTicks = 32;
                                    break;
                                case 2:
                                    versusStage = 4;
                                    delayTicks = 32;
                            }
                            break;
                        case 4:
                            switch (menuRows[currentState]) {
                                case 0:
                                    frameIndex = 2;
                                    versusStage = 0;
                                    // Same as state 2, but uses saveData[4], the slot that
                                    // saveData[3 + mode] reads when mode is 1.
                                    if (saveData[4] != 0) {
                                        versusStage = saveData[4];
                                        if (versusStage > 9) {
                                            versusStage = 9;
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
                    if (menuRows[currentState] > 0) {
                        --menuRows[currentState];
                    } else {
                        menuRows[currentState] = actionTable[currentState][1];
                    }

                    if (currentState == 1) {
                        stateTimer = 0;
                        inputDelay = 99999999;
                    } else if ((currentState == 3 || currentState == 5) && saveData[3 + mode] == 0) {
                        menuRows[currentState] = 0;
                    }
                } else if (isKeyJustPressed(15)) {
                    if (menuRows[currentState] < actionTable[currentState][1]) {
                        ++menuRows[currentState];
                    } else {
                        menuRows[currentState] = 0;
                    }

                    if (currentState == 1) {
                        stateTimer = 0;
                        inputDelay = 99999999;
                    } else if ((currentState == 3 || currentState == 5) && saveData[3 + mode] == 0) {
                        menuRows[currentState] = 0;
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
                    switch (menuRows[currentState]) {
                        case 0:

                            break;
                        case 1:

                            if (menuRows[currentState] != 1) {
                                break;
                            }

                            // saveData[2] is only ever set to 0 or 1, which keeps
                            // onOffLabels[saveData[2]] in range when drawn. Index 0 shows
                            // strings[21], the same label as enabled sound. vibrate(400) fires
                            // when the flag returns to 0.
                            if (saveData[2] == 0) {
                                saveData[2] = 1;
                            } else {
                                saveData[2] = 0;
                                vibrate(400);
                            }
                            break;
                        case 2:
                            nextState = 7;
                            break;
                    }

                    if (menuRows[currentState] == 0) {
                        if (!audioPlayer.enabled) {
                            audioPlayer.enable();
                            audioPlayer.handleEvent(9, 16);
                        } else {
                            audioPlayer.disable();
                        }
                    }
                } else if (isKeyJustPressed(13)) {
                    if (menuRows[currentState] > 0) {
                        --menuRows[currentState];
                    } else {
                        menuRows[currentState] = actionTable[currentState][1];
                    }
                } else if (isKeyJustPressed(16)) {
                    if (menuRows[currentState] < actionTable[currentState][1]) {
                        ++menuRows[currentState];
                    } else {
                        menuRows[currentState] = 0;
                    }
                } else if (isKeyJustPressed(15)) {
                    // Keys 14 and 15 both toggle the highlighted setting, while 13 and 16 move
                    // between rows.
                    if (menuRows[currentState] == 0) {
                        if (!audioPlayer.enabled) {
                            audioPlayer.enable();
                            audioPlayer.handleEvent(9, 16);
                        } else {
                            audioPlayer.disable();
                        }
                    }

                    if (menuRows[currentState] == 1) {
                        if (saveData[2] == 0) {
                            saveData[2] = 1;
                        } else {
                            saveData[2] = 0;
                            vibrate(400);
                        }
                    }
                } else if (isKeyJustPressed(14)) {
                    if (menuRows[currentState] == 0) {
                        if (audioPlayer.enabled) {
                            audioPlayer.disable();
                        } else {
                            audioPlayer.enable();
                            audioPlayer.handleEvent(9, 16);
                        }
                    }

                    if (menuRows[currentState] == 1) {
                        if (saveData[2] == 0) {
                            saveData[2] = 1;
                        } else {
                            saveData[2] = 0;
                            vibrate(400);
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
                    menuRows[currentState] = 1;
                }

                if (isKeyJustPressed(10)) {
                    if (currentState == 7) {
                        if (menuRows[currentState] == 0) {
                            nextState = 13;
                            break;
                        } else {
                            nextState = actionTable[currentState][0];
                            break;
                        }
                    }

                    if (menuRows[currentState] == 0) {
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
                    if (menuRows[currentState] == 0) {
                        menuRows[currentState] = 1;
                        break;
                    } else {
                        menuRows[currentState] = 0;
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
                            bonusTimer = menuRows[currentState] + 1;
                            levelProgress = 0;
                        } else if (isKeyJustPressed(13)) {
                            if (menuRows[currentState] > 0) {
                                --menuRows[currentState];
                            } else {
                                // Both modes list two topics, so the cursor range is 0-1 either
                                // way.
                                menuRows[currentState] = mode == 0 ? 1 : 1;
                            }
                        } else if (isKeyJustPressed(16)) {
                            if (menuRows[currentState] < (mode == 0 ? 1 : 1)) {
                                ++menuRows[currentState];
                            } else {
                                menuRows[currentState] = 0;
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
                    drawImageAt(gemImages[column % 5], column * spacing - 144 - frame / 3 / 4 % frameCounts[column % 5] * 16, screenHeight - cellShifts[0][column]);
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
                    drawImageAt(gemImages[gem], spriteX - 144 - frame / 3 / 4 % frameCounts[gem % 5] * 16, spriteY + 8);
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
                    drawImageAt(gemImages[column % 5], column * wideSpacing - 144 - frame / 3 / 4 % frameCounts[column % 5] * 16, cellShifts[0][column + 24]);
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
                    int halfWidth = stateTimer * images[5 + menuRows[currentState]].getWidth() / 2 / 10;
                    int halfHeight = stateTimer * images[5 + menuRows[currentState]].getHeight() / 2 / 10;
                    if (halfWidth > images[5 + menuRows[currentState]].getWidth() / 2) {
                        halfWidth = images[5 + menuRows[currentState]].getWidth() / 2;
                    }

                    if (halfHeight > images[5 + menuRows[currentState]].getHeight() / 2) {
                        halfHeight = images[5 + menuRows[currentState]].getHeight() / 2;
                    }

                    setClipRect(0, 0, screenWidth, screenHeight);
                    int font = 0;
                    if (menuRows[currentState] == 0) {
                        font = 1;
                    } else if (menuRows[currentState] == 1) {
                        font = 3;
                    }

                    renderer.drawString(font, strings[28 + menuRows[currentState]], screenWidth / 2, 185, 40);
                    int labelHalfWidth = renderer.getTextWidth(font, strings[28 + menuRows[currentState]]) / 2;
                    // The arrows bob outward by up to 9 pixels, stepping every 4 calls.
                    drawImageCentered(images[10], 120 - labelHalfWidth - images[10].getWidth() - 2 - frame / 3 / 4 % 10, 185);
                    drawImageCentered(images[11], 120 + labelHalfWidth + images[10].getWidth() + 2 + frame / 3 / 4 % 10, 185);
                    drawScrollingLabel(currentState, menuRows[currentState], 240);
                    setColor(0);
                    // The item's area is cleared to black first, so the growing clip window shows
                    // the image over a dark box.
                    fillScreenRect(tileSize, 25, images[5 + menuRows[currentState]].getWidth(), images[5 + menuRows[currentState]].getHeight());
                    setClipRect(tileSize + images[5 + menuRows[currentState]].getWidth() / 2 - halfWidth, 25 + images[5 + menuRows[currentState]].getHeight() / 2 - halfHeight, halfWidth << 1, halfHeight << 1);
                    drawImageAt(images[5 + menuRows[currentState]], tileSize, 25);
                } else {
                    stateTimer = 0;
                }
                break;
            }
            case 2: {
                drawGemSlot(185 - renderer.getGlyphHeight(3) / 2, 0, renderer.getGlyphHeight(3));
                int labelWidth = renderer.measureMaxWidth(3, strings[33 + menuRows[currentState]], 0);
                renderer.drawString(3, strings[33 + menuRows[currentState]], screenWidth / 2, 185, 40);
                drawArrows(screenWidth / 2 - labelWidth / 2 - images[14].getWidth() * 2, screenWidth / 2 + labelWidth / 2 + images[14].getWidth() * 2, 185);
                drawScrollingLabel(currentState, menuRows[currentState], 240);
                break;
            }
            case 3: {
                drawGemSlot(185 - renderer.getGlyphHeight(fontIndex) / 2, 0, renderer.getGlyphHeight(fontIndex));
                int labelWidth;
                if (menuRows[currentState] == 1) {
                    labelWidth = renderer.measureMaxWidth(3, strings[42] + " " + strings[20] + " " + (versusStage + 1), 0);
                    renderer.drawString(fontIndex, strings[42] + " " + strings[20] + " " + (versusStage + 1), screenWidth / 2, 185, 40);
                } else {
                    labelWidth = renderer.measureMaxWidth(3, strings[41], 0);
                    renderer.drawString(fontIndex, strings[41], screenWidth / 2, 185, 40);
                }

                // The arrows are drawn only when saved progress makes the other rows selectable.
                if (saveData[3 + mode] != 0) {
                    drawArrows(120 - labelWidth / 2 - images[14].getWidth() * 2, 120 + labelWidth / 2 + images[14].getWidth() * 2, 185);
                }

                drawScrollingLabel(currentState, menuRows[currentState], 240);
                break;
            }
            case 4: {
                // The wrap width leaves room for an arrow pair on each side of the label.
                int wrapWidth = screenWidth - (14 + 4 * images[14].getWidth());
                renderer.currentWidth = wrapWidth;
                int labelWidth = renderer.measureMaxWidth(1, strings[37 + menuRows[currentState]], 0);
                renderer.drawString(1, strings[37 + menuRows[currentState]], screenWidth / 2, 185, 160);
                drawArrows(120 - labelWidth / 2 - images[14].getWidth() * 2, 120 + labelWidth / 2 + images[14].getWidth() * 2, 185);
                drawScrollingLabel(currentState, menuRows[currentState], 240);
                break;
            }
            case 5: {
                drawGemSlot(185 - renderer.getGlyphHeight(fontIndex) / 2, 0, renderer.getGlyphHeight(fontIndex));
                int labelWidth;
                if (menuRows[currentState] == 1) {
                    labelWidth = renderer.measureMaxWidth(1, strings[42] + " " + strings[20] + " " + (versusStage + 1), 0);
                    renderer.drawString(fontIndex, strings[42] + " " + strings[20] + " " + (versusStage + 1), screenWidth / 2, 185, 40);
                } else {
                    labelWidth = renderer.measureMaxWidth(1, strings[41], 0);
                    renderer.drawString(fontIndex, strings[41], screenWidth / 2, 185, 40);
                }

                if (saveData[3 + mode] != 0) {
                    drawArrows(120 - labelWidth / 2 - images[14].getWidth() * 2, 120 + labelWidth / 2 + images[14].getWidth() * 2, 185);
                }

                drawScrollingLabel(currentState, menuRows[currentState], 240);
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
                drawGemSlot(45, menuRows[currentState], lineHeight);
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
                renderer.drawString(0, soundLabel, 190, 45, 8);
                drawArrows(leftX, rightX, arrowY + 25);
                renderer.drawString(0, strings[50], 40, 70, 0);
                renderer.drawString(0, onOffLabels[saveData[2]], 190, 70, 8);
                drawArrows(leftX, rightX, arrowY + 50);
                renderer.drawString(0, strings[51], 40, 95, 0);
                drawScrollingLabel(currentState, menuRows[currentState], 240);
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

                drawGemSlot(120 - renderer.getGlyphHeight(0) / 2, menuRows[currentState], renderer.getGlyphHeight(0));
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
                            int slotWidth = renderer.countLines(0, renderer.wrapText(0, strings[52 + menuRows[currentState]], textWidth));
                            drawWideGemSlot(screenHeight / 2 - renderer.getGlyphHeight(0) / 2, menuRows[currentState], slotWidth);
                            setColor(16777215);
                        } else {
                            int slotWidth = renderer.countLines(0, renderer.wrapText(0, strings[54 + menuRows[currentState]], textWidth));
                            drawWideGemSlot(screenHeight / 2 - renderer.getGlyphHeight(0) / 2, menuRows[currentState], slotWidth);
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
                        renderer.drawString(0, mode == 0 ? strings[52 + menuRows[currentState]] : strings[54 + menuRows[currentState]], screenWidth / 2, 25, 160);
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

                        int counterWidth = renderer.getTextWidth(fontIndex, "" + (levelProgress + 1) + "/" + pageCount);
                        renderer.drawString(fontIndex, "" + (levelProgress + 1) + " / " + pageCount, screenWidth - (15 + counterWidth), 270, 8);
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
                // If the MIDlet-Version property is absent, the line reads "vnull".
                renderer.drawString(0, "v" + midlet.getAppProperty("MIDlet-Version"), screenWidth / 2, 65 + renderer.getGlyphHeight(0), 8);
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

	private static final int STR_GEMS = 84;

	private static final int STR_MAX_CHAIN = 85;

	private static final int STR_BONUS = 86;

	private static final int STR_SCORE = 87;

	public int normalLevel = -1;

	public int translateX;

	public int keyState;

	public int scrollX = 0;

	/**
	 * Per-player registers, 128 each. Their meaning comes only from use: 0 sub-state, 1 flag bits,
	 * 2 and 3 piece x and y in pixels, 10 score, 12 displayed score, 14 level, 15 mode, 24 tick
	 * count, 32 onward the piece queue.
	 */
	/**
	 * Per-player state slots. 32..34 hold the current piece's cells and 80+col holds each column's
	 * landing offset. 112 is the computer player's state; 113/114 the chosen rotation or direction
	 * and column; 115/116 the alternative choice; 117..119 its row limit and countdowns. 121/122
	 * hold the tallest column; 123/124 the best scores; 125..127 the best type-6 count with its
	 * column and direction.
	 */
	// Players
	public int counters[][] = new int[2][128];

	public int bufferOffset = 0;

	public int loadProgress = 0;

	public int rows[];

	public int cols[];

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
			case 0:
				textIndex = 74;
				break;

			case 1:
				textIndex = 56;
				break;

			case 2:
				textIndex = 61;
				break;

			case 3:
			case 5:
				textIndex = 69;
				break;

			case 4:
				textIndex = 65;
				break;

			case 6:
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
		// Only mode 0 or 1 gives a valid title index, 43 or 44. Mode 1 shows four columns
		// without the strings[48]/valC column. The other mode shows five columns, with headers
		// moved left by half a column.
		renderer.drawString(0, strings[43 + mode], screenWidth / 2, 20, 160);
		setColor(0xffffff);
		int top;
		int startX;
		int col0X;
		int colW;
		if (mode == 0) {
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
		if (mode == 1) {
			renderer.drawString(0, strings[45], startX + colW, top - 20, 4);
			renderer.currentWidth = colW;
			renderer.drawString(0, strings[46], startX + (2 * colW) + 5, top - 20, 4);
			renderer.drawString(0, strings[47], startX + (3 * colW), top - 20, 4);
		} else {
			int headX = startX - (colW / 2);
			renderer.drawString(0, strings[45], headX + colW, top - 20, 4);
			renderer.currentWidth = colW;
			renderer.drawString(0, strings[46], headX + (2 * colW) + 2, top - 20, 4);
			renderer.drawString(0, strings[47], headX + (3 * colW), top - 20, 4);
			renderer.drawString(0, strings[48], headX + (4 * colW), top - 20, 4);
		}
		int dataOffset;
		if (mode == 0)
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
			renderer.drawStringRight(0, "" + (slot + 1), col0X, top + (slot + 1) * lineHeight, 2);
			int divisor = 1;
			int digitsWidth = 0;
			if (mode == 1) {
				// Draw the score digit by digit, right to left
				for (int digit = 0; digit < 8; digit++) {
					if (digit != 0 && score / divisor == 0)
						break;
					renderer.drawStringRight(0, "" + ((score / divisor) % 10), col0X + colW - digitsWidth, top + (slot + 1) * lineHeight, 2);
					divisor *= 10;
					digitsWidth += renderer.getGlyphHeight(0) / 2;
				}

				renderer.drawStringRight(0, "" + count, col0X + 2 * colW, top + (slot + 1) * lineHeight, 2);
				renderer.drawStringRight(0, "" + shortB, col0X + 3 * colW, top + (slot + 1) * lineHeight, 2);
			} else {
				for (int digit = 0; digit < 8; digit++) {
					if (digit != 0 && score / divisor == 0)
						break;
					renderer.drawStringRight(0, "" + ((score / divisor) % 10), col0X + colW - digitsWidth, top + (slot + 1) * lineHeight, 2);
					divisor *= 10;
					digitsWidth += renderer.getGlyphHeight(0) / 2;
				}

				renderer.drawStringRight(0, "" + count, col0X + 2 * colW, top + (slot + 1) * lineHeight, 2);
				renderer.drawStringRight(0, "" + shortB, col0X + 3 * colW, top + (slot + 1) * lineHeight, 2);
				renderer.drawStringRight(0, "" + valC, col0X + 4 * colW, top + (slot + 1) * lineHeight, 2);
			}
		}

	}

	private void fillRandomChars() {
		for (int index = 0; index < 256; index++)
			randomTable[index] = (char) randomInt(127);

	}

	/**
	 * Each row keeps its own position in the shared table at counters[row][19]. The position is
	 * incremented before the read, so after reset() the first value comes from entry 1, and a
	 * row's sequence repeats every 256 calls. bound must not be zero.
	 */
	private int nextRandom(int row, int bound) {
		counters[row][19]++;
		return randomTable[counters[row][19] % 256] % bound;
	}

	/**
	 * Left-pads with zeros, so value 7 at width 3 gives "007". Text already at least width
	 * characters long stays unchanged.
	 */
	private void setPaddedText(int value, int width) {
		paddedText = "" + value;
		if (paddedText.length() >= width)
			return;
		while (paddedText.length() != width)
			paddedText = "0" + paddedText;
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
		bitPos = 0;
		if (mode == 0) {
			// Only frameIndex 0 or 2 changes the mode. Any other value keeps the previous
			// hardMode, stage and direction. The chosen stage picks the rows/cols entry that
			// initScreen uses to size the board image.
			switch (frameIndex) {
				case 0:
					hardMode = true;
					stage = 0;
					direction = 1;
					break;

				case 2:
					hardMode = false;
					stage = 2;
					direction = 2;
					break;
			}
		} else {
			switch (frameIndex) {
				case 0:
					hardMode = true;
					direction = 1;
					stage = 3;
					break;

				case 2:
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
		if (mode == 0) {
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
				gemImages[index] = loadFrameImage(index);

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
		backdropIndex = 0;
	}

	private void drawMenu() {
		// This draws into images[0], so initScreen must already have created it.
		Graphics graphics = images[0].getGraphics();
		renderer.graphics = graphics;
		pushGraphics(graphics, 0, 0);
		if (mode == 0) {
			openResource("/RES_IMG.bin");
			images[18] = loadIndexedImage(23);
			closeDataStream();
			if (direction == 2) {
				drawImageAt(loadBackgroundImage(2), 0, 0);
				setColor(0xffffff);
				renderer.drawString(3, strings[23], 45, 261 + (renderer.getGlyphHeight(3) / 3), 40);
				renderer.drawString(3, strings[24], 190, 261 + (renderer.getGlyphHeight(3) / 3), 40);
				renderer.drawString(3, strings[97] + (versusStage + 1), screenWidth / 2, 261 + (renderer.getGlyphHeight(3) / 3), 40);
			}
		} else {
			if (direction == 2)
				drawImageAt(loadBackgroundImage(0), 0, 0);
			if (direction == 2) {
				renderer.drawString(1, strings[23], 42, 264 + (renderer.getGlyphHeight(1) / 3) - 1, 40);
				renderer.drawString(1, strings[24], 185, 264 + (renderer.getGlyphHeight(1) / 3) - 1, 40);
				renderer.drawString(1, strings[97] + (versusStage + 1), screenWidth / 2, 264 + (renderer.getGlyphHeight(1) / 3) - 1, 40);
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
			gemImages[index] = null;

		for (int index = 0; index < 6; index++)
			gemImages[5 + index] = null;

		images[4] = null;
		images[18] = null;
		images[17] = null;
		images[19] = null;
		gemImages[16] = null;
		gemImages[11] = null;
		gemImages[15] = null;
		if (mode == 0) {
			renderer.unloadFont(1);
			renderer.unloadFont(2);
		} else {
			renderer.unloadFont(3);
		}
		System.gc();
		images[0] = Image.createImage(screenWidth, screenHeight);
		// The board is colCounts[stage] x rowCounts[stage] cells of 16 pixels, so 10 x 12 cells needs a 160
		// x 192 image. direction 2 adds a second image of the same size.
		images[1] = Image.createImage(colCounts[stage] * 16, rowCounts[stage] * 16);
		if (direction == 2)
			images[2] = Image.createImage(colCounts[stage] * 16, rowCounts[stage] * 16);
		openResource("/RES_IMG.bin");
		if (mode == 0) {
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
		if (mode == 1) {
			if (stage == 3) {
				drawImageAt(loadBackgroundImage(1), 0, 0);
				System.gc();
				renderer.drawString(0, strings[STR_GEMS], 124, 152, 2);
				renderer.drawString(0, strings[STR_MAX_CHAIN], 188, 152, 2);
				renderer.drawString(0, strings[STR_BONUS], 124, 190, 2);
				renderer.drawString(0, strings[STR_SCORE], 124, 230, 2);
			}
		} else if (stage == 0) {
			drawImageAt(loadBackgroundImage(3), 0, 0);
			int index = 0;
			// Widest of the three labels, so all their backgrounds share one width
			int maxWidth;
			if ((maxWidth = renderer.getLineWidth(3, strings[92] + " ")) < renderer.getLineWidth(3, strings[93] + " "))
				maxWidth = renderer.getLineWidth(3, strings[93] + " ");
			if (maxWidth < renderer.getLineWidth(3, strings[94] + " "))
				maxWidth = renderer.getLineWidth(3, strings[94] + " ");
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
		if (mode == 0) {
			openResource("/RES_GEM.bin");
			for (int index = 0; index < 11; index++)
				gemImages[index] = loadFrameImage(5 + index);

			gemImages[11] = loadFrameImage(16);
			gemImages[12] = loadFrameImage(24);
			gemImages[15] = loadFrameImage(25);
			closeDataStream();
			renderer.open();
			renderer.loadFont(4, 1, SpriteData.font1Widths, 32);
			renderer.close();
		} else {
			openResource("/RES_GEM.bin");
			for (int index = 0; index < 5; index++)
				gemImages[index] = loadFrameImage(17 + index);

			closeDataStream();
			openResource("/RES_GEM.bin");
			for (int index = 0; index < 5; index++)
				gemImages[index + 6] = loadFrameImage(index);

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
			renderer.loadFont(2, 3, SpriteData.font3Widths, 40);
			renderer.close();
			openResource("/RES_GEM.bin");
			gemImages[14] = loadFrameImage(26);
			closeDataStream();
		}
	}
    public long lastFrameTime;
    public int tickCount;
    /**
     * Taken from counters[player][28]: penalties[2] when a three-cell piece locks in a two-player
     * game, and in applyMatches penalties[1] per cleared cell and penalties[0] per chain step.
     */
    // Constants
    public int[] penalties = {40, 20, 0};
    public int selectedRow = 0;
    /**
     * Two 16-by-24 boards. A cell of 0 is empty and 127 is a wall.
     */
    /**
     * A board has 16 cells per row (24 rows), indexed as column + 16 * row, with play columns
     * running from 1 to colCounts[stage].
     */
    // Grid
    public char[][] boardBuffers = new char[2][384];
    public char[][] cellLinks = new char[2][384];
    /**
     * Pairs of (cell value, cell index minus 16 * baseLevels[stage]) for the cells being cleared.
     * counters[player][22] holds the pair count.
     */
    public char[][] clearedCells = new char[2][320];
    /**
     * Figure animation: [0] animation number, [1] ticks within it (four per frame), [2] horizontal
     * drift, [5] frames completed.
     */
    public int[] animState = new int[8];
    public int bitPos = 0;
    public boolean suspended = false;
    public int elapsedMillis = 0;
    public int backdropIndex = 0;
    /**
     * Cached padded strings for the score panel. They are rebuilt only when the displayed score
     * changes or is 0.
     */
    public String[] panelTexts = {"00000000", "000", "000000", "000000"};
    /**
     * Indexed by difficulty (counters[player][100]). In mode 1 it is the bound passed to
     * nextRandom for each new queue value.
     */
    public int[] pairColourCounts = {3, 4, 5, 5, 5};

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
                    selectedRow = 0;
                    setSlot(0, 79);
                    setSlot(1, 75);
                } else {
                    // In stages 2 and 5 the difficulty follows the level reached
                    if (stage != 5 && stage != 2) {
                        counters[0][100] = 2;
                        counters[1][100] = 2;
                    } else if (versusStage < 2) {
                        counters[0][100] = 0;
                        counters[1][100] = 0;
                    } else if (versusStage < 4) {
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
                            counters[0][32 + link + index3 * 4] = nextRandom(0, colourCounts[counters[0][100]]) + 1;
                        }
                    } else {
                        for (int link = 0; link < 2; ++link) {
                            counters[0][32 + link + index3 * 4] = nextRandom(0, pairColourCounts[counters[0][100]]) + 1;
                        }
                    }
                    if (counters[1][15] == 0) {
                        for (int link = 0; link < 3; ++link) {
                            counters[1][32 + link + index3 * 4] = nextRandom(1, colourCounts[counters[0][100]]) + 1;
                        }
                    } else {
                        for (int link = 0; link < 2; ++link) {
                            counters[1][32 + link + index3 * 4] = nextRandom(1, pairColourCounts[counters[1][100]]) + 1;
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
                    counters[0][100] = selectedRow;
                    setSlot(0, 81);
                    setSlot(1, 81);
                    initScreen();
                    counters[0][14] = selectedRow * 5;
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
                    if (selectedRow > 0) {
                        selectedRow--;
                    } else {
                        selectedRow = 2;
                    }
                } else if (isKeyJustPressed(16)) {
                    if (selectedRow < 2) {
                        selectedRow++;
                    } else {
                        selectedRow = 0;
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
                    selectedRow = 0;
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
                        selectedRow = 0;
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
                        selectedRow++;
                        if (selectedRow > 3) {
                            selectedRow = 0;
                        }
                    } else if (isKeyJustPressed(13)) {
                        selectedRow--;
                        if (selectedRow < 0) {
                            selectedRow = 3;
                        }
                    } else if (isKeyJustPressed(14) || isKeyJustPressed(15) || isKeyJustPressed(10)) {
                        if (selectedRow == 0) {
                            if (!audioPlayer.enabled) {
                                audioPlayer.enable();
                            } else {
                                audioPlayer.disable();
                            }
                        }
                        if (selectedRow == 1) {
                            // saveData[2] == 0 is the value under which vibrate is called
                            // elsewhere. Switching to 0 gives one vibrate(400) as feedback.
                            if (saveData[2] == 0) {
                                saveData[2] = 1;
                            } else {
                                saveData[2] = 0;
                                vibrate(400);
                            }
                        }
                    }
                    if (isKeyJustPressed(10)) {
                        if (selectedRow == 2) {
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
                        if (selectedRow == 3) {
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
                                counters[player][54] = nextRandom(player, colourCounts[counters[0][100]]) + 1;
                                counters[player][53] = nextRandom(player, colourCounts[counters[0][100]]) + 1;
                                counters[player][52] = nextRandom(player, colourCounts[counters[0][100]]) + 1;
                                // Recomputes the marked cells drawn in single player at difficulty
                                // 0.
                                if (direction == 1 && counters[player][100] == 0) {
                                    scanColumns(boardBuffers[player], counters[player]);
                                    evaluateMoves(boardBuffers[player], matchMarks, counters[player]);
                                }
                            } else {
                                for (int slot = 0; slot < 5; ++slot) {
                                    counters[player][32 + slot * 4] = counters[player][32 + (slot + 1) * 4];
                                    counters[player][33 + slot * 4] = counters[player][33 + (slot + 1) * 4];
                                }
                                counters[player][53] = nextRandom(player, pairColourCounts[counters[player][100]]) + 1;
                                counters[player][52] = nextRandom(player, pairColourCounts[counters[player][100]]) + 1;
                            }
                            counters[player][7] = 0;
                            counters[player][8] = 0;
                            counters[player][9] = 0;
                            counters[player][31] = 0;
                            // Fall step comes from fallSteps by level. In stages 2 and 5 the
                            // level is 10 until versusStage reaches 5, then level + 10 +
                            // (versusStage - 5); level 3 with versusStage 6 gives 14. fallSteps
                            // needs an entry for every index produced here.
                            int level = counters[player][14];
                            if (stage == 2 || stage == 5) {
                                if (versusStage >= 5) {
                                    level += 10 + (versusStage - 5);
                                } else {
                                    level = 10;
                                }
                            }
                            if (level >= 30) {
                                level = 30;
                            }
                            counters[player][6] = fallSteps[level];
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
                            if (applyMatches(player, counters[player], boardBuffers[player], clearedCells[player], cellLinks[player])) {
                                if (player == 0 && saveData[2] == 0) {
                                    vibrate(400);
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
                                // pendingGarbage[player][0] and counters[player][64], each floored
                                // at 0. Any excess of 65 over 64 stays in 65: 64 = 4 and 65 = 10
                                // leave 64 = 0 and 65 = 6.
                                if (counters[player][65] != 0) {
                                    if (pendingGarbage[player][0] != 0) {
                                        pendingGarbage[player][0] -= counters[player][65];
                                        if (pendingGarbage[player][0] < 0) {
                                            pendingGarbage[player][0] = 0;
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
                                        // The falling block's cellLinks entry is cleared,
                                        // along with bit 1 of its left neighbour and bit 4 of its
                                        // right neighbour.
                                        cellLinks[player][column + row2] = 0;
                                        cellLinks[player][column + row2 - 1] &= -2;
                                        cellLinks[player][column + row2 + 1] &= -5;
                                        for (row = row2 + 16; row < 384; row += 16) {
                                            if (boardBuffers[player][column + row + 16] != 0) {
                                                // Negative shift equal to the fall distance:
                                                // dropping from row 10 to row 14 gives -64, which
                                                // sub-state 66 winds back to 0.
                                                cellShifts[player][column + row] = -((row - row2) / 16 * 16);
                                                cellShifts[player][column + row2] = 0;
                                                boardBuffers[player][column + row] = boardBuffers[player][column + row2];
                                                boardBuffers[player][column + row2] = 0;
                                                cellLinks[player][column + row] = cellLinks[player][column + row2];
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
                        vibrate(800);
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
                        selectedRow = 0;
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
                        selectedRow = 0;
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
                            switch (selectedRow) {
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
                            if (selectedRow > 0) {
                                selectedRow--;
                            } else {
                                selectedRow = 1;
                            }
                        } else if (isKeyJustPressed(16)) {
                            if (selectedRow < 1) {
                                selectedRow++;
                            } else {
                                selectedRow = 0;
                            }
                        }
                        break;
                    }
                    if (isKeyJustPressed(10)) {
                        delayTicks = 16;
                    }
                } else {
                    if (bitPos == 8) {
                        // Next stage once frame passes 60: versusStage rises by one and is saved to
                        // saveData[3] in mode 0 or saveData[4] in mode 1. From 10 on it is stored
                        // as 9 and play ends in state 96; below that, state 1 keeps the score.
                        if (frame > 60 && isKeyJustPressed(10)) {
                            versusStage++;
                            if (mode == 0) {
                                if (versusStage >= 10) {
                                    saveData[3] = 9;
                                    nextState = 96;
                                } else {
                                    saveData[3] = (byte) versusStage;
                                    nextState = 1;
                                }
                            } else if (versusStage >= 10) {
                                saveData[4] = 9;
                                nextState = 96;
                            } else {
                                saveData[4] = (byte) versusStage;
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
                                    // Stage 0 moves the cells into clearedCells for the clear
                                    // animation and empties them. Other stages fill the row with
                                    // 11.
                                    if (stage == 0) {
                                        if (boardBuffers[player][column + rowBase] >= 1 && boardBuffers[player][column + rowBase] <= 16) {
                                            clearedCells[player][counters[player][22] * 2] = boardBuffers[player][column + rowBase];
                                            clearedCells[player][counters[player][22] * 2 + 1] = (char) (column + rowBase - 16 * baseLevels[stage]);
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
                    selectedRow = 2;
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
                                if (matchMarks[column + row] != 0 && boardBuffers[player][column + row] != 0) {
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
                                // clearedCells keeps cell indices relative to the first visible row.
                                // 35 gives column 3, row 2, drawn at boardX + 32, boardY + 32.
                                int pieceX = boardX + (clearedCells[player][piece * 2 + 1] % 16 - 1) * 16;
                                int pieceY = boardY + clearedCells[player][piece * 2 + 1] / 16 * 16;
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
                                int pieceX = boardX + (clearedCells[player][piece * 2 + 1] % 16 - 1) * 16;
                                int pieceY = boardY + clearedCells[player][piece * 2 + 1] / 16 * 16;
                                if (counters[player][16] / 3 < 3) {
                                    setClipRect(pieceX, pieceY, 16, 16);
                                    drawImageAt(gemImages[clearedCells[player][piece * 2] - 1 + 6], pieceX - (1 + counters[player][16] / 3 % 8) * 16, pieceY);
                                } else if (counters[player][16] / 3 < 7) {
                                    for (int step = 0; step < 4; ++step) {
                                        int stepX;
                                        if (step < 2) {
                                            stepX = boardX + (clearedCells[player][piece * 2 + 1] % 16 - 1) * 16 + (-step * counters[player][16] - 3) / 3 * 2;
                                        } else {
                                            stepX = boardX + (clearedCells[player][piece * 2 + 1] % 16 - 1) * 16 + ((step - 1) * counters[player][16] - 3) / 3 * 2;
                                        }
                                        int stepY = boardY + clearedCells[player][piece * 2 + 1] / 16 * 16 + sinFromTable(counters[player][16] * 90 / 32) / 16;
                                        setClipRect(stepX, stepY, 16, 16);
                                        drawImageAt(gemImages[clearedCells[player][piece * 2] - 1 + 6], stepX + step - (1 + counters[player][16] / 3 % 8) * 16, stepY);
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
                // with cellLinks 0).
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
                    } else if (boardBuffers[player][hintCell] >= 1 && boardBuffers[player][hintCell] <= 5 && cellLinks[player][hintCell] == 0) {
                        counters[player][96] = hintCol;
                        counters[player][97] = hintRow;
                        counters[player][98] = 1;
                    }
                } else {
                    int hintCol = counters[player][96];
                    int hintRow = counters[player][97];
                    int hintCell = hintCol + hintRow * 16;
                    // The sparkle stops once the cell is empty, sliding or 255, or in mode 1 has a
                    // nonzero cellLinks entry.
                    if (boardBuffers[player][hintCell] != 0 && cellShifts[player][hintCell] == 0 && boardBuffers[player][hintCell] != 255 && (mode == 0 || cellLinks[player][hintCell] == 0)) {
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
                            panelTexts[0] = paddedText;
                            setPaddedText(counters[player][14], 3);
                            panelTexts[1] = paddedText;
                            setPaddedText(counters[player][20], 6);
                            panelTexts[2] = paddedText;
                            setPaddedText(counters[player][26], 6);
                            panelTexts[3] = paddedText;
                            counters[player][113] = counters[player][12];
                        }
                        setColor(3087890);
                        // Each field's background is filled before its text is drawn, so a shorter
                        // value leaves nothing behind.
                        fillScreenRect(217 + spaceWidth / 2 - scoreWidth, 169, scoreWidth, renderer.getGlyphHeight(3));
                        renderer.drawString(3, panelTexts[0], 217, 169, 4);
                        setColor(3087890);
                        fillScreenRect(217 + spaceWidth / 2 - scoreWidth, 210, scoreWidth, renderer.getGlyphHeight(3));
                        renderer.drawString(3, panelTexts[1], 217, 210, 4);
                        setColor(3087890);
                        fillScreenRect(217 + spaceWidth / 2 - scoreWidth, 251, scoreWidth, renderer.getGlyphHeight(3));
                        renderer.drawString(3, panelTexts[2], 217, 251, 4);
                        setColor(3087890);
                        fillScreenRect(170 + spaceWidth / 2 - timeWidth + 2 * spaceWidth, 120, timeWidth - 2 * spaceWidth, renderer.getGlyphHeight(3));
                        renderer.drawString(3, panelTexts[3], 170, 120, 4);
                    }
                } else {
                    if (direction == 1) {
                        if (counters[player][113] != counters[player][12] || counters[player][12] == 0) {
                            setPaddedText(counters[player][12], 8);
                            panelTexts[0] = paddedText;
                            setPaddedText(counters[player][26], 6);
                            panelTexts[1] = paddedText;
                            setPaddedText(counters[player][20], 6);
                            panelTexts[2] = paddedText;
                            setPaddedText(counters[player][30], 3);
                            panelTexts[3] = paddedText;
                            counters[player][113] = counters[player][12];
                        }
                        renderer.drawString(0, panelTexts[0], 228, 247, 4);
                        renderer.drawString(0, panelTexts[1], 228, 208, 4);
                        renderer.drawString(0, panelTexts[2], 180, 169, 4);
                        renderer.drawString(0, panelTexts[3], 228, 169, 4);
                    }
                    // The count text shows from 2 up, during play only, and not once bit 32768 is
                    // set.
                    if ((counters[player][1] & 32768) == 0 && counters[player][13] >= 2 && currentState == 48) {
                        renderer.currentWidth = 96;
                        if (direction == 2) {
                            if (player == 0) {
                                renderer.drawString(1, counters[player][13] + " " + strings[88], 52, screenHeight / 2, 160);
                            } else {
                                renderer.drawString(1, counters[player][13] + " " + strings[88], 188, screenHeight / 2, 160);
                            }
                        } else {
                            renderer.drawString(1, counters[player][13] + " " + strings[88], 58, screenHeight / 2, 160);
                        }
                    }
                }
                setClipRect(0, 0, screenWidth, screenHeight);
                if ((counters[player][1] & 32768) != 0 && mode == 1) {
                    if (direction == 2) {
                        renderer.currentWidth = 96;
                        if (player == 0) {
                            renderer.drawString(1, strings[83], 50, screenHeight / 2, 128);
                        } else {
                            renderer.drawString(1, strings[83], 188, screenHeight / 2, 128);
                        }
                    } else {
                        renderer.currentWidth = 96;
                        renderer.drawString(1, strings[83], 60, screenHeight / 2, 128);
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
                                int pieceX = boardX + (clearedCells[player][piece * 2 + 1] % 16 - 1) * 16;
                                int pieceY = boardY + clearedCells[player][piece * 2 + 1] / 16 * 16;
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
                            if (counters[player][106] >= 64) {
                                counters[player][75] = 0;
                            }
                        } else if (counters[player][106] >= 32) {
                            counters[player][75] = 0;
                        }
                        if (counters[player][66] <= 1) {
                            if (counters[player][106] <= 32) {
                                for (int piece = 0; piece < counters[player][22]; piece++) {
                                    int pieceX = boardX + (clearedCells[player][piece * 2 + 1] % 16 - 1) * 16;
                                    int pieceY = boardY + clearedCells[player][piece * 2 + 1] / 16 * 16;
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
                                        int endY = startY + (levelLayouts[player + 1 & 1][stage][1] + cosFromTable(90 * delta / 32) * 2 - startY) * delta / 32;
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
                                int pieceX = boardX + (clearedCells[player][piece * 2 + 1] % 16 - 1) * 16;
                                int pieceY = boardY + clearedCells[player][piece * 2 + 1] / 16 * 16;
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
            if (maxWidth < renderer.getTextWidth(0, strings[49] + " <" + selected + ">")) {
                maxWidth = renderer.getTextWidth(0, strings[49] + " <" + selected + ">");
            }
            if (maxWidth < renderer.getTextWidth(0, strings[50] + " <" + options[saveData[2]] + ">")) {
                maxWidth = renderer.getTextWidth(0, strings[50] + " <" + options[saveData[2]] + ">");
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
            setClipRect(arrowLeftX, boxY + rowHeight / 4 * selectedRow, 16, 16);
            drawImageAt(gemImages[arrowGem], arrowLeftX, boxY + rowHeight / 4 * selectedRow);
            setClipRect(arrowRightX, boxY + rowHeight / 4 * selectedRow, 16, 16);
            drawImageAt(gemImages[arrowGem], arrowRightX, boxY + rowHeight / 4 * selectedRow);
            setClipRect(0, 0, screenWidth, screenHeight);
            setColor(16777215);
            renderer.drawString(0, strings[49] + " <" + selected + ">", screenWidth / 2, boxY + rowHeight / 4 * 0, 8);
            renderer.drawString(0, strings[50] + " <" + options[saveData[2]] + ">", screenWidth / 2, boxY + rowHeight / 4 * 1, 8);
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
                        setColor(0);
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
                            int top = 160 - renderer.getGlyphHeight(0) - 2 - gemImages[5].getHeight() / 2 + selectedRow * 15 + offsetY;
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
                            int topY = 160 - renderer.getGlyphHeight(0) - 2 - gemImages[0].getHeight() / 2 + selectedRow * 15 + offsetY;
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
                        int boxWidth = renderer.getTextWidth(3, strings[45] + " + " + scores[2]);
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
                        setClipRect(boxX + pad, boxY + selectedRow * (rowsHeight / 3) + images[16].getHeight() / 2 - gemImages[5].getHeight() / 2, gemImages[5].getHeight(), gemImages[5].getHeight());
                        drawImageAt(gemImages[5], boxX + pad, boxY + selectedRow * (rowsHeight / 3) + images[16].getHeight() / 2 - gemImages[5].getHeight() / 2);
                        setClipRect(boxX + boxWidth - pad - gemImages[5].getWidth() / 4, boxY + selectedRow * (rowsHeight / 3) + images[16].getHeight() / 2 - gemImages[5].getHeight() / 2, gemImages[5].getHeight(), gemImages[5].getHeight());
                        drawImageAt(gemImages[5], boxX + boxWidth - pad - gemImages[5].getWidth() / 4, boxY + selectedRow * (rowsHeight / 3) + images[16].getHeight() / 2 - gemImages[5].getHeight() / 2);
                        setClipRect(0, 0, screenWidth, screenHeight);
                        renderer.drawString(3, strings[10], screenWidth / 2, boxY + images[16].getHeight() / 2, 40);
                        renderer.drawString(3, strings[11], screenWidth / 2, boxY + rowsHeight / 3 + images[16].getHeight() / 2, 40);
                        renderer.drawString(3, strings[12], screenWidth / 2, boxY + 2 * rowsHeight / 3 + images[16].getHeight() / 2, 40);
                        drawFrame(boxX, boxY + rowsHeight + 16, boxWidth, footerHeight);
                        renderer.drawString(3, strings[45] + " + " + scores[selectedRow], screenWidth / 2, boxY + rowsHeight + 16 + images[16].getHeight() / 2, 40);
                        renderer.drawString(3, strings[48] + " " + bonusValues[selectedRow], screenWidth / 2, boxY + rowsHeight + 16 + images[16].getHeight() / 2 + footerHeight / 2, 40);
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
                    drawImageAt(images[28], boxX + 220 - images[28].getWidth(), boxY + selectedRow * (rowsHeight / 3) + images[28].getHeight() / 2);
                    renderer.drawString(1, strings[13], screenWidth / 2, boxY + images[20].getHeight() / 2, 8);
                    renderer.drawString(1, strings[14], screenWidth / 2, boxY + rowsHeight / 3 + images[20].getHeight() / 2, 8);
                    renderer.drawString(1, strings[15], screenWidth / 2, boxY + 2 * rowsHeight / 3 + images[20].getHeight() / 2, 8);
                    drawFrame(boxX, boxY + rowsHeight + 16, 220, footerHeight);
                    renderer.drawString(1, strings[16] + " " + speeds[selectedRow], screenWidth / 2, boxY + rowsHeight + 16 + footerHeight / 2, 40);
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
                        // The stage is shown counting from 1 (versusStage + 1).
                        renderer.drawString(4, strings[20] + " " + (versusStage + 1), screenWidth / 2, screenHeight / 2, 160);
                        return;
                    }
                    renderer.drawString(2, strings[20] + " " + (versusStage + 1), screenWidth / 2, screenHeight / 2, 160);
                    return;
                case 12:
                    drawScoreTable(menuChoice);
                    return;
            }
        }
    }
  public boolean redraw;
  public boolean hasMoved;
  public int timerCounter = 0;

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
    if (this.mode == 0) stepComputerPlayer(boardBuffers[1], matchMarks, counters[1]); else
      updateCpuPlayer(boardBuffers[1], matchMarks, counters[1]);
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
              marks[(match1 + j)] |= 1 << gemType;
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
              marks[(match2 + j * 16)] |= 1 << gemType;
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
              marks[(match3 + j * 17)] |= 1 << gemType;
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
              marks[(match4 + j * 15)] |= 1 << gemType;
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

      st[117] = (this.levelConfigs[this.versusStage][0] + this.baseLevels[this.stage]);
      st[118] = this.levelConfigs[this.versusStage][1];
      st[119] = this.levelConfigs[this.versusStage][7];

      if (st[32] >= 7) {
        st[112] = 3;

        return; }

      evaluateMoves(cells, marks, st);

      // When the elapsed time in units of 3600 ms passes the level's limit, planning is dropped
      // and state 2 is used.
      if (this.levelConfigs[this.versusStage][3] < this.elapsedMillis / 3600)
      {
        st[112] = 2;

        return; }

      if ((st[123] == 0) && (st[124] == 0)) {
        st[112] = 2;
        return;
      }

      // Settings 0 and 1 use the best line-completing move, or the best neighbour move when none
      // completes a line. Other settings always use the neighbour move.
      switch (this.levelConfigs[this.versusStage][2]) {
      case 0:
      case 1:
        if (st[123] == 0) {
          st[113] = st[115];
          st[114] = st[116];
        }
        if (randomInt(10) >= this.levelConfigs[this.versusStage][6]) {
          st[112] = 1;
        } else {
          st[112] = 2;
        }
        break;
      default:
        if (randomInt(10) >= this.levelConfigs[this.versusStage][6]) {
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
            st[118] = this.levelConfigs[this.versusStage][1];

            if (st[2] / 16 > st[114]) this.keysPressed[1] = this.bitMasks[14]; ////左
            else
              this.keysPressed[1] = this.bitMasks[15]; //右
          }
          else if (st[113] != 0) {
            st[118] = this.levelConfigs[this.versusStage][1];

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
        if (this.aiParams[this.versusStage][4] > st[121] / 16 - this.baseLevels[this.stage]) offset = 3; else
          offset = 0;
        int j = 0;
        int k = 0;
        // pick an action by the weighted chances in the level's configuration
        while ((j < 3) && (randomInt(100) >= this.levelConfigs[this.versusStage][(8 + j + offset)] + k)) {
          k += this.levelConfigs[this.versusStage][(8 + j + offset)];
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
                smallSize += secondSize;
              }
              if (st[125] < count) {
                st[125] = count;
                st[126] = col;
                st[127] = dir;
              }

              if ((bigSize > st[123]) || ((bigSize == st[123]) && (st[(80 + st[114])] / 16 <= st[(80 + col)] / 16)))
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
    private static final String[] languageNames;
    private static final String[] audioPrompts;
    private static final String[] yesLabels;
    private static final String[] noLabels;
    private static final String[] selectLabels;
    private static final String[] exitLabels;
    private int margin = 3;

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
                // versusStage.
                state[117] = aiParams[versusStage][0] + baseLevels[stage];
                state[118] = aiParams[versusStage][1];
                state[119] = aiParams[versusStage][7];
                state[123] = 0;
                state[124] = 0;
                state[114] = 0;

                if (aiParams[versusStage][2] == 9) {
                    state[112] = 2;
                    return;
                }

                // Integer division: with elapsedMillis at 7200 the limit is 2, so a param[3] of 1
                // switches to phase 3.
                if (aiParams[versusStage][3] < elapsedMillis / 3600) {
                    state[112] = 3;
                    return;
                }

                switch (aiParams[versusStage][2]) {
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
                        if (aiParams[versusStage][4] > state[83] / 16 - baseLevels[stage]) {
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

                        if (aiParams[versusStage][4] > state[83] / 16 - baseLevels[stage]) {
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
                        if (aiParams[versusStage][4] > state[83] / 16 - baseLevels[stage]) {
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

                        if (aiParams[versusStage][4] > state[83] / 16 - baseLevels[stage]) {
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
                        if (aiParams[versusStage][4] > state[83] / 16 - baseLevels[stage]) {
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
                        if (aiParams[versusStage][4] > state[83] / 16 - baseLevels[stage]) {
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
                        state[118] = aiParams[versusStage][1];
                        state[113]--;
                        // bitMasks[10] is 65536. It is pressed once per call until state[113]
                        // reaches 0.
                        keysPressed[1] = bitMasks[10];
                    } else if (state[2] / 16 != state[114]) {
                        state[118] = aiParams[versusStage][1];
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

                if (state[112] == 3) {
                    state[113] = randomInt(10);
                } else {
                    state[113] = 0;
                }

                state[112] = 1;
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
                        if (this.boardBuffers[buffer][col + (row + this.baseLevels[this.stage]) * 16] >= '\u0007'
                                && this.boardBuffers[buffer][col + (row + this.baseLevels[this.stage]) * 16] <= '\n') {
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
                                    x - this.cellLinks[buffer][index] * 16, y);
                        } else {
                            drawImageAt(this.gemImages[this.boardBuffers[buffer][index] - 1],
                                    x - this.cellLinks[buffer][index] * 16, y + fall);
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
    private boolean applyMatches(int buffer, int[] params, char[] cells, char[] clearedCells,
            char[] links) {
        boolean matched = false;
        int qcount = 0;
        params[11] = 0;
        if (params[15] == 0) {
            for (int index = this.baseLevels[this.stage] * 16; index < 368; index++) {
                this.matchMarks[index] = '\u0000';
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
                        this.matchMarks[index - 32] = '\u00ff';
                        this.matchMarks[index - 16] = '\u00ff';
                        this.matchMarks[index] = '\u00ff';
                        params[1] |= 16384;
                        params[73] = 0;
                        int count;
                        for (count = 0; count < 3 && cells[353 - count * 16] == '\u000b'; count++) {
                            for (int col = 1; col < 7; col++) {
                                this.matchMarks[col + 352 - count * 16] = '\u00ff';
                            }
                            params[1] |= 128;
                            params[73]++;
                        }
                        if (count == 0) {
                            for (int col = 1; col < this.colCounts[this.stage] + 1; col++) {
                                if (cells[col + 352] != '\u0000') {
                                    this.matchMarks[col + 352] = '\u00ff';
                                }
                            }
                        }
                    } else if (params[32] == 9) {
                        params[1] |= 256;
                        params[1] |= 1024;
                        matched = true;
                        this.matchMarks[index - 32] = '\u00ff';
                        this.matchMarks[index - 16] = '\u00ff';
                        this.matchMarks[index] = '\u00ff';
                        params[1] |= 128;
                        params[73] = 2;
                    } else if (params[32] == 10) {
                        char tval = cells[index + 16];
                        matched = true;
                        params[1] |= 256;
                        params[1] |= 1024;
                        if (tval != '\u00ff' && tval <= '\u0006') {
                            for (int i2 = this.baseLevels[this.stage] * 16; i2 < 368; i2++) {
                                if (cells[i2] == tval) {
                                    this.matchMarks[i2] = '\u00ff';
                                }
                            }
                        } else {
                            qcount = 1;
                            params[10] += 10000;
                        }
                        this.matchMarks[index - 32] = '\u00ff';
                        this.matchMarks[index - 16] = '\u00ff';
                        this.matchMarks[index] = '\u00ff';
                    }
                    if (matched) {
                        if (index < this.baseLevels[this.stage] * 16) {
                            cells[index] = '\u0000';
                            this.matchMarks[index] = '\u0000';
                        }
                        if (index - 32 < this.baseLevels[this.stage] * 16) {
                            cells[index - 32] = '\u0000';
                            this.matchMarks[index - 32] = '\u0000';
                        }
                        if (index - 16 < this.baseLevels[this.stage] * 16) {
                            cells[index - 16] = '\u0000';
                            this.matchMarks[index - 16] = '\u0000';
                        }
                    }
                } else {
                    for (int index = this.baseLevels[this.stage] * 16; index < 368; index++) {
                        if (cells[index] == '\u0007') {
                            char tval = cells[index + 16];
                            this.matchMarks[index] = '\u00ff';
                            matched = true;
                            if (tval == '\u007f' || tval == '\u0007') {
                                if (tval == '\u007f') {
                                    params[11] += 10000;
                                }
                            } else {
                                for (int i2 = this.baseLevels[this.stage] * 16; i2 < 368; i2++) {
                                    if (cells[i2] == tval) {
                                        this.matchMarks[i2] = '\u00ff';
                                    }
                                }
                            }
                        }
                    }
                }
            }
            for (int index = this.baseLevels[this.stage] * 16; index < 368; index++) {
                if (cells[index] < '\u0001' || cells[index] > '\u0007') {
                } else {
                    char tval = cells[index];
                    // HORIZONTAL
                    if ((this.matchMarks[index] & 1) == 0 && tval == cells[index + 1]
                            && tval == cells[index + 2]) {
                        matched = true;
                        this.matchMarks[index] |= 0x81;
                        for (int i2 = 1; i2 < 8 && tval == cells[index + i2]; i2++) {
                            this.matchMarks[index + i2] |= 0x81;
                        }
                    }
                    // VERTICAL
                    if ((this.matchMarks[index] & 2) == 0 && tval == cells[index + 16]
                            && tval == cells[index + 32]) {
                        matched = true;
                        this.matchMarks[index] |= 0x82;
                        for (int i2 = 16; i2 < 272 && tval == cells[index + i2]; i2 += 16) {
                            this.matchMarks[index + i2] |= 0x82;
                        }
                    }
                    // DIAGONAL DOWN-RIGHT
                    if ((this.matchMarks[index] & 4) == 0 && tval == cells[index + 17]
                            && tval == cells[index + 34]) {
                        matched = true;
                        this.matchMarks[index] |= 0x84;
                        for (int i2 = 17; i2 < 272 && tval == cells[index + i2]; i2 += 17) {
                            this.matchMarks[index + i2] |= 0x84;
                        }
                    }
                    // DIAGONAL DOWN-LEFT
                    if ((this.matchMarks[index] & 8) == 0 && tval == cells[index + 15]
                            && tval == cells[index + 30]) {
                        matched = true;
                        this.matchMarks[index] |= 0x88;
                        for (int i2 = 15; i2 < 272 && tval == cells[index + i2]; i2 += 15) {
                            this.matchMarks[index + i2] |= 0x88;
                        }
                    }
                }
            }
        } else {
            for (int index = this.baseLevels[this.stage] * 16; index < 368; index++) {
                this.matchMarks[index] = '\u0000';
                links[index] = '\u0000';
            }
            for (int index = this.baseLevels[this.stage] * 16; index < 368; index++) {
                if (cells[index] < '\u0001' || cells[index] > '\u0005' || this.matchMarks[index] != '\u0000') {
                } else {
                    this.cellIndices[0] = index;
                    int n;
                    if ((n = floodFill(index, cells, this.matchMarks, 1)) >= 4) {
                        for (int i2 = 0; i2 < n; i2++) {
                            links[this.cellIndices[i2]] = this.matchMarks[this.cellIndices[i2]];
                            this.matchMarks[this.cellIndices[i2]] = '\u00ff';
                        }
                        matched = true;
                    } else {
                        for (int i2 = 0; i2 < n; i2++) {
                            links[this.cellIndices[i2]] = this.matchMarks[this.cellIndices[i2]];
                            this.matchMarks[this.cellIndices[i2]] = '\u007f';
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
                    if ((this.matchMarks[index] & 0x80) == 128) {
                        clearedCells[params[22] * 2] = cells[index];
                        clearedCells[params[22] * 2 + 1] = (char) (index - this.baseLevels[this.stage] * 16);
                        cells[index] = '\u0000';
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
                    if ((this.matchMarks[index] & 0x80) == 128) {
                        if (cells[index] <= '\u0006') {
                            tval[cells[index]] += 1;
                        }

                        clearedCells[params[22] * 2] = cells[index];
                        clearedCells[params[22] * 2 + 1] = (char) (index - this.baseLevels[this.stage] * 16);
                        cells[index] = '\u0000';
                        params[22] += 1;
                        if (cells[index - 1] == '\u0006') {
                            clearedCells[params[22] * 2] = '\u0006';
                            clearedCells[params[22] * 2 + 1] = (char) (index - 1 - this.baseLevels[this
                                    .stage] * 16);
                            cells[index - 1] = '\u0000';
                            params[22] += 1;
                        }
                        if (cells[index + 1] == '\u0006') {
                            clearedCells[params[22] * 2] = '\u0006';
                            clearedCells[params[22] * 2 + 1] = (char) (index + 1 - this.baseLevels[this
                                    .stage] * 16);
                            cells[index + 1] = '\u0000';
                            params[22] += 1;
                        }
                        if (cells[index - 16] == '\u0006') {
                            clearedCells[params[22] * 2] = '\u0006';
                            clearedCells[params[22] * 2 + 1] = (char) (index - 16 - this.baseLevels[this.stage] * 16);
                            cells[index - 16] = '\u0000';
                            params[22] += 1;
                        }
                        if (cells[index + 16] == '\u0006') {
                            clearedCells[params[22] * 2] = '\u0006';
                            clearedCells[params[22] * 2 + 1] = (char) (index + 16 - this.baseLevels[this.stage] * 16);
                            cells[index + 16] = '\u0000';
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
    private int floodFill(int index, char[] cells, char[] links, int count) {
        char tval = cells[index];
        if (cells[index + 1] == tval && (links[index + 1] & 4) == 0) {
            this.cellIndices[count++] = index + 1;
            links[index] |= 1;
            links[index + 1] |= 4;
            count = floodFill(index + 1, cells, links, count);
        }
        if (cells[index + 16] == tval && (links[index + 16] & 8) == 0) {
            this.cellIndices[count++] = index + 16;
            links[index + 16] |= 8;
            links[index] |= 2;
            count = floodFill(index + 16, cells, links, count);
        }
        if (cells[index - 1] == tval && (links[index - 1] & 1) == 0) {
            this.cellIndices[count++] = index - 1;
            links[index] |= 4;
            links[index - 1] |= 1;
            count = floodFill(index - 1, cells, links, count);
        }
        if (cells[index - 16] == tval && index - 16 >= 16 * this.baseLevels[this.stage]
                && (links[index - 16] & 2) == 0) {
            this.cellIndices[count++] = index - 16;
            links[index - 16] |= 2;
            links[index] |= 8;
            count = floodFill(index - 16, cells, links, count);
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
        for (index = 0; index < 5 && ((this.saveData[start + index * 4] << 24 & 0xFF000000
                | this.saveData[start + index * 4 + 1] << 16 & 0xFF0000
                | this.saveData[start + index * 4 + 2] << 8 & 0xFF00
                | this.saveData[start + index * 4 + 3] & 0xFF) >= this.counters[0][10]); index++) {
        }
        if (index == 5) {
            return -1;
        }
        for (int entry = 4; entry >= index; entry--) {
            for (int byteIndex = 0; byteIndex < 4; byteIndex++) {
                this.saveData[start + entry * 4 + byteIndex] = this.saveData[start + (entry - 1) * 4
                        + byteIndex];
            }
            this.saveData[start + 20 + entry * 4 + 0] = this.saveData[start + 20 + (entry - 1) * 4
                    + 0];
            this.saveData[start + 20 + entry * 4 + 1] = this.saveData[start + 20 + (entry - 1) * 4
                    + 1];
            this.saveData[start + 20 + entry * 4 + 2] = this.saveData[start + 20 + (entry - 1) * 4
                    + 2];
            this.saveData[start + 20 + entry * 4 + 3] = this.saveData[start + 20 + (entry - 1) * 4
                    + 3];
            this.saveData[start + 20 + 20 + entry * 2 + 0] = this.saveData[start + 20 + 20
                    + (entry - 1) * 2 + 0];
            this.saveData[start + 20 + 20 + entry * 2 + 1] = this.saveData[start + 20 + 20
                    + (entry - 1) * 2 + 1];
            this.saveData[start + 20 + 40 + entry * 2 + 0] = this.saveData[start + 20 + 40
                    + (entry - 1) * 2 + 0];
            this.saveData[start + 20 + 40 + entry * 2 + 1] = this.saveData[start + 20 + 40
                    + (entry - 1) * 2 + 1];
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
