/*
 * Boots the game as a MIDlet: startApp runs loadResources once, then shows a new DakarCanvas.
 * Loading fills static fields on DakarCanvas in a fixed order: two 168x168 off-screen images with
 * their graphics, the high scores and sound flag from the "HiScore" record store (seeded with
 * defaults when empty), seven tunes read back-to-back from one resource, the palette table, and
 * last two SpriteSheets, which decode against that table. highScores and instance are static and
 * shared with the rest of the game; saveScores writes them back and exitGame tears the MIDlet
 * down.
 */
package dakar;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class MainClass extends MIDlet implements GameConstants {

	public int timer;
	
	private DakarCanvas gameCanvas;
	
	/**
	 * Five scores in record order; slots 0-3 and slot 4 have separate restore methods. Allocated
	 * in the static initializer, so it exists before any instance does.
	 */
	public static int[] highScores;
	
	/**
	 * Set by the constructor and cleared by exitGame.
	 */
	public static MainClass instance;
	public byte state;
	public static RecordStore recordStore;
	public static int count = 0;
	/**
	 * Saved as the sixth int of the score record; set to 1 when no record exists yet.
	 */
	public int soundOn;
	/**
	 * startApp can be called again after a pause; this flag stops resources loading twice and a
	 * second canvas being made.
	 */
	private boolean started = false;

	public MainClass() {
		MainClass.instance = this;
	}

	/**
	 * Switches the backlight off and forces an immediate repaint through DakarCanvas.instance
	 * before dropping the canvas reference.
	 */
	public void destroyApp(boolean unconditional) {
		DeviceControl.setLights(0, 0);
		DakarCanvas.instance.repaint();
		DakarCanvas.instance.serviceRepaints();
		gameCanvas = null;
	}

	// Returns width/height pairs, or per-frame width, height, x and y when several frames are stacked in columns
	static short[] buildLayout(short[] sizes, int frameCount, Image image) {
		short[] result;

		// A first size of -1 means the whole image is one frame, so its real size is used.
		if (sizes[0] == -1) {
			result = new short[2];
			result[0] = (short) image.getWidth();
			result[1] = (short) image.getHeight();
		} else if (frameCount == 1) {
			result = new short[2];
			result[0] = sizes[0];
			result[1] = sizes[1];
		} else {
			// Frames stack downward in a column; when the running y reaches the image height it
			// wraps and the column moves right by the first frame's width. With a 32-high image
			// and three 16x16 frames: (16,16,0,0), (16,16,0,16), then row reaches 32, wraps to 0
			// and col becomes 16, giving (16,16,16,0).
			short[] buffer = new short[frameCount * 4];
			short col = 0;
			short row = 0;

			for (int i = 0; i < frameCount; i++) {
				buffer[i * 4 + 2] = col;
				buffer[i * 4 + 3] = row;
				buffer[i * 4 + 0] = sizes[i * 2];
				buffer[i * 4 + 1] = sizes[i * 2 + 1];

				row += sizes[i * 2 + 1];
				if (row >= image.getHeight()) {
					row -= image.getHeight();
					col += sizes[0];
				}
			}
			return buffer;
		}
		return result;
	}

	public static void restoreLowestScore() {
		highScores[4] = GameConstants.scoreDefaults[4];
	}

	public static void restoreAllScores() {
		restoreTopScores();
		restoreLowestScore();
	}

	public static void restoreTopScores() {
		for (int i = 0; i < 4; i++) {
			highScores[i] = GameConstants.scoreDefaults[i];
		}
	}

	public void pauseApp() {}

	/**
	 * destroyApp runs before notifyDestroyed so the lights and repaint happen while the MIDlet is
	 * still alive; instance is cleared last.
	 */
	public static void exitGame() {
		MainClass.instance.destroyApp(true);
		MainClass.instance.notifyDestroyed();
		MainClass.instance = null;
	}

	// mode 1 adds the first record, anything else overwrites it
	public void saveScores(byte mode) {
		// The record is six big-endian ints, 24 bytes: the five scores then soundOn, the layout
		// loadResources reads back.
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		DataOutputStream output = new DataOutputStream(byteStream);

		try {
			for (int i = 0; i < 5; i++) {
				output.writeInt(highScores[i]);
			}
			output.writeInt(soundOn);
			output.close();

			byte[] data = byteStream.toByteArray();
			recordStore = RecordStore.openRecordStore("HiScore", true);

			// setRecord on id 1 throws if the store is empty, so the first save must use mode 1;
			// any exception leaves the store unchanged, closed, and is otherwise ignored.
			if (mode == 1) {
				recordStore.addRecord(data, 0, data.length);
			} else {
				recordStore.setRecord(1, data, 0, data.length);
			}
			recordStore.closeRecordStore();
		} catch (Exception error) {
			try {
				recordStore.closeRecordStore();
			} catch (Exception closeError) {}
			return;
		}
	}

	public void startApp() {
		if (started) {
			return;
		}
		started = true;
		// Backlight at level 100 while the game runs; destroyApp sets it back to 0.
		DeviceControl.setLights(0, 100);
		System.gc();

		loadResources();

		gameCanvas = new DakarCanvas();
		Display.getDisplay(this).setCurrent(gameCanvas);
	}

	/**
	 * Each resource block has its own catch, so a failure leaves that block's fields unset while
	 * later blocks still run.
	 */
	private void loadResources() {
		DakarCanvas.mapCacheImage = Image.createImage(168, 168);
		DakarCanvas.spareMapImage = Image.createImage(168, 168);

		DakarCanvas.mapGraphics = DakarCanvas.mapCacheImage.getGraphics();
		DakarCanvas.spareGraphics = DakarCanvas.spareMapImage.getGraphics();

		DakarCanvas.mapDirect = DirectUtils.getDirectGraphics(DakarCanvas.mapGraphics);
		DakarCanvas.spareDirect = DirectUtils.getDirectGraphics(DakarCanvas.spareGraphics);

		try {
			recordStore = RecordStore.openRecordStore("HiScore", true);
			// An empty store is seeded with defaults and soundOn 1, and saved with mode 1 so the
			// record created gets id 1. A short or unreadable record leaves whatever was read so
			// far.
			if (recordStore.getNumRecords() != 0) {
				byte[] data = recordStore.getRecord(1);
				DataInputStream input = new DataInputStream(new ByteArrayInputStream(data));
				for (int i = 0; i < 5; i++) {
					highScores[i] = input.readInt();
				}
				soundOn = input.readInt();
				input.close();
				recordStore.closeRecordStore();
			} else {
				restoreAllScores();
				soundOn = 1;
				recordStore.closeRecordStore();
				saveScores((byte) 1);
			}
		} catch (Exception error) {}

		InputStream input;

		try {
			// The tunes are stored back-to-back, so read order fixes each one's offset, 462 bytes
			// in all. Each loop repeats read until its buffer is full because one read may return
			// fewer bytes than asked.
			input = getClass().getResourceAsStream("/dakar/resources/tunes.bin");

			byte[] bgmBuffer = new byte[156];
			for (int i = 0; i < bgmBuffer.length; i += input.read(bgmBuffer, i, bgmBuffer.length - i));
			DakarCanvas.bgmSound = new Sound(bgmBuffer, 1);

			byte[] introBuffer = new byte[114];
			for (int i = 0; i < introBuffer.length; i += input.read(introBuffer, i, introBuffer.length - i));
			DakarCanvas.introSound = new Sound(introBuffer, 1);

			byte[] startBuffer = new byte[18];
			for (int i = 0; i < startBuffer.length; i += input.read(startBuffer, i, startBuffer.length - i));
			DakarCanvas.startSound = new Sound(startBuffer, 1);

			byte[] pickupBuffer = new byte[27];
			for (int i = 0; i < pickupBuffer.length; i += input.read(pickupBuffer, i, pickupBuffer.length - i));
			DakarCanvas.pickupSound = new Sound(pickupBuffer, 1);

			byte[] winBuffer = new byte[53];
			for (int i = 0; i < winBuffer.length; i += input.read(winBuffer, i, winBuffer.length - i));
			DakarCanvas.winSound = new Sound(winBuffer, 1);

			byte[] timeOutBuffer = new byte[43];
			for (int i = 0; i < timeOutBuffer.length; i += input.read(timeOutBuffer, i, timeOutBuffer.length - i));
			DakarCanvas.timeOutSound = new Sound(timeOutBuffer, 1);

			byte[] finalBuffer = new byte[51];
			for (int i = 0; i < finalBuffer.length; i += input.read(finalBuffer, i, finalBuffer.length - i));
			DakarCanvas.finalMusic = new Sound(finalBuffer, 1);

			input.close();
		} catch (IOException e) {}

		DataInputStream reader = null;

		try {
			reader = new DataInputStream(getClass().getResourceAsStream("/dakar/resources/paletas.bin"));
			// 576 entries form 36 palettes of 16 colours, since the sprite code indexes palette *
			// 16 + pixel. It must load before the sprite sheets below.
			DakarCanvas.paletteTable = new short[576];
			for (int i = 0; i < 576; i++) {
				DakarCanvas.paletteTable[i] = reader.readShort();
			}
			reader.close();
			reader = null;
		} catch (Exception e) {}

		// Format 6 sends the title sheet down the image-decoding path, which reads paletteTable
		// during construction; the font sheet's format 8 only keeps packed bytes.
		DakarCanvas.titleSprites = new SpriteSheet(null, "/dakar/resources/topgam_total.bin", (short) 6, (short) 0, GameConstants.topgamPalettes, GameConstants.topgamTransparent, (byte) 6, GameConstants.topgamSizes);
		DakarCanvas.fontSheet = new SpriteSheet(null, "/dakar/resources/typo.bin", (short) 91, (short) 0, GameConstants.typoPalettes, GameConstants.transparentFrames, (byte) 8, GameConstants.typoSizes);
	}

	static {
		System.gc();
		highScores = new int[5];
	}
}
