import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PuzzleCanvas extends Canvas implements Runnable {
	/**
	 * Entry i is not always 1 << i. Indices 10 and 12 hold bits 16 and 10. Key code must go
	 * through this table, never through a shift. Index 0 holds the same bit as the literal 1L used
	 * below.
	 */
	public long bitMasks[] = {1L, 2L, 4L, 8L, 16L, 32L, 64L, 128L, 256L, 512L, 65536L, 2048L, 1024L, 4096L, 8192L, 16384L, 32768L, 131072L, 262144L, 524288L, 0x100000L};

	public Thread thread;
	public boolean running = false;
	public Image images[] = new Image[64];

	// input
	public long frameKeys;
	public long lastTime;
	public long frameTimes[] = new long[2];
	public long activeFlags[] = new long[2];
	public long keysPressed[] = new long[2];
	public long keyBits = 0L;

	public Graphics g;
	public int originX;
	public int originY;
	public int screenWidth;
	public int screenHeight;
	public Graphics savedGraphics;
	public int frameCounter2; // saved originX
	public int lastState;	   // saved originY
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
	private int lastImageIndex = 0;
	public boolean busy;
	public pzl midlet;
	public int menuChoice;
	public byte saveData[];
	public String[] strings;
	public String[] textFilePaths = {"/Text_en.bin", "/Text_fr.bin", "/Text_it.bin", "/Text_de.bin", "/Text_es.bin"};

	private static final String[] languageNames = {
		"English",
		"Fran\u00e7ais",
		"Italiano",
		"Deutsch",
		"Espa\u00f1ol"
	};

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
		savedGraphics = g;
		frameCounter2 = originX;
		lastState = originY;
		g = gr;
		originX = x;
		originY = y;
	}

	private void flushBuffer() {
		g = savedGraphics;
		originX = frameCounter2;
		originY = lastState;
	}

	private void setColor(int c) {
		g.setColor(c);
	}

	private void fillScreenRect(int x, int y, int w, int h) {
		g.fillRect(originX + x, originY + y, w, h);
	}

	private void drawScreenRect(int x, int y, int w, int h) {
		g.drawRect(originX + x, originY + y, w, h);
	}

	private void setClipRect(int x, int y, int w, int h) {
		g.setClip(originX + x, originY + y, w, h);
	}

	private void drawImageCentered(Image img, int x, int y) {
		drawImageAt(img, x - img.getWidth() / 2, y - img.getHeight() / 2);
	}

	private void drawImageAt(Image img, int x, int y) {
		g.drawImage(img, originX + x, originY + y, 20);
	}

	private void drawScreenLine(int x0, int y0, int x1, int y1) {
		g.drawLine(x0 + originX, y0 + originY, x1 + originX, y1 + originY);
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

	private void vibrate2(int duration) {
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
			dataStream.read(tmpBuf, 0, nBytes);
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
			dataStream.read(tmpBuf, 0, nBytes);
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
				dataStream.read(tmpBuf, 0, nBytes);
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

// ----------------------- Constant Strings -----------------------------------

	private static final String[] audioPrompts = { "Enable Audio?", "Activer le son?", "Permetta l'Audio?", "Erlauben Sie Ton?", "\u00bfPermita El Sonido?" };
	private static final String[] yesLabels = { "Yes", "Oui", "S\u00ec", "Ja", "S\u00ed" };
	private static final String[] noLabels = { "No", "Non", "No", "Nein", "No" };
	private static final String[] selectLabels = { "SELECT", "S\u00c9LECT.", "SEL.", "AUSW.", "SELEC." };
	private static final String[] exitLabels = { "EXIT", "QUITTER", "ESCI", "BEENDEN", "SALIR" };
	public BitmapFont renderer;
	private int padWidth = 3;
	private String paddedText = "";

// ----------------------- GAME VARIABLES -----------------------------------

	public int menuChoiceState;
	public int stateTimer;
	public int hoverIndex = -1;
	public int rowIndex = 0;
	public int inputDelay = 16;
	public int delayTicks;
	public boolean musicEnabled = false;
	public boolean audioPaused = false;
	public boolean hardMode = false;
	public int[] bonusValues = {40, 20, 0};
	public boolean levelStarted = false;
	public int[][] menuItems = {{0, 1, 0}, {0, 4, 0}, {1, 3, 1}, {2, 1, 1}, {1, 3, 2}, {4, 1, 2}, {1, 2, 0}, {6, 1, 0},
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
	public char[] charBuffer = new char[384];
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
	public int[] dropTable;
	public int[][] huffmanTables;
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
	public Image[] gemImages;
	public char[] decodeTable;
	public boolean gemsLoaded;
	public int[] clearDelays;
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
		int[] unusedLevels = {3, 4, 4, 4, 5};
		dropTable = new int[] { 4, 5, 6, 6, 6 };
		huffmanTables = new int[2][16];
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
		decodeTable = new char[256];
		gemsLoaded = false;
		clearDelays = GameTables.clearDelays;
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
}
