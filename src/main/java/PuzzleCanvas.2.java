import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class PuzzleCanvas extends Canvas implements Runnable
{
	public pzl midlet;

	public boolean running = false;

	public int currentScreen;
	public int frameCounter;
	public int currentState;
	public int nextState;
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
	public int screenWidth;
	public int screenHeight;
	public boolean busy = false;
	public String[] strings;
	public boolean loaded = false;
	public int[] bestScores = new int[32];
	public int hoverIndex = -1;
	public boolean inMenu = false;
	public Image[] gemImages;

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
		int boardSize = bestScores.length;
		// Mode -1 also clears every best score.
		if (mode == -1)
		{
			nextState = 15;
			for (int index = 0; index < boardSize; index++)
			{
				bestScores[index] = 0;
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
			gemImages[0 + index] = loadFrameImage(0 + index);
		}
		for (int index = 0; index < 6; index++)
		{
			gemImages[5 + index] = loadFrameImage(5 + index);
		}
		gemImages[16] = loadFrameImage(16);
		gemImages[11] = loadFrameImage(17);
		closeDataStream();
		renderer.open();
		renderer.loadGlyph(3, 0, SpriteData.data, 20);
		renderer.loadGlyph(0, 2, SpriteData.offsets, 14);
		renderer.loadGlyph(1, 4, SpriteData.box, 22);
		renderer.close();
		if (midlet.cheats)
		{
			audioPrompted = true;
		}
	}
}
