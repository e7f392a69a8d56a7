/*
 * Loads a run of palette-indexed frames from a resource stream and turns them into 4444 pixel
 * arrays or Images. The constructor first skips unwanted leading frames, then bits 2-4 of format
 * pick a path: 8 keeps each frame's packed bytes in frameData for buildFrames and fillPixels to
 * decode later, 16 decodes rows into framePixels, and other values decode rows into mutable
 * Images. The low two bits set pixel depth: 0 is 2 bits, 1 is 3 bits, otherwise 4 bits. sizes
 * holds one width/height pair for all frames or a pair per frame; paletteIndex and transparent
 * likewise hold one shared entry or one per frame.
 */
package dakar;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class SpriteSheet implements GameConstants {

	/**
	 * Raw packed bytes per loaded frame, filled only on the format-8 path.
	 */
	public byte[][] frameData;
	public short[] sizes;
	public Image[] images;
	public byte[] paletteIndex;
	public boolean[] transparent;
	/**
	 * Decoded pixels per frame in row-major order, from the format-16 path or buildFrames.
	 */
	public short[][] framePixels;
	public byte format;
	/**
	 * True only when the constructor read every frame without an exception.
	 */
	public boolean loaded;

	public SpriteSheet(InputStream input, String resource, short frameCount, short skipFrames,
			byte[] paletteData, boolean[] transparencyData, byte formatType, short[] sizeData) {
		sizes = sizeData;
		format = formatType;
		paletteIndex = paletteData;
		transparent = transparencyData;
		// With no stream passed, the constructor opens the resource and closes it itself; a
		// caller's stream is left open, positioned after the frames read.
		boolean opened = input == null;

		try {
			if (opened) {
				input = getClass().getResourceAsStream(resource);
			}

			skipFrames(input, skipFrames);

			// bits 2-4 of the format select how frames are stored
			if ((format & 0x1c) == 8) {
				readPackedData(input, frameCount, skipFrames);
			} else if ((format & 0x1c) == 16) {
				readPixelRows(input, frameCount, skipFrames);
			} else {
				readImages(input, frameCount, skipFrames);
			}

			// The readers index per-frame tables by i + skipFrames, so only after reading are
			// sizes and paletteIndex rebased so slot 0 is the first loaded frame. A one-entry
			// palette table has its entry copied to every frame.
			if (sizes.length > 2 && skipFrames != 0) {
				sizes = new short[frameCount * 2];
				paletteIndex = new byte[frameCount];
				for (int i = 0; i < frameCount; i++) {
					sizes[i * 2] = sizeData[(i + skipFrames) * 2];
					sizes[i * 2 + 1] = sizeData[(i + skipFrames) * 2 + 1];
					paletteIndex[i] = paletteData[paletteData.length > 1 ? i + skipFrames : 0];
				}
			}
			if (opened) {
				input.close();
				input = null;
			}
			loaded = true;
		} catch (Exception error) {
			try {
				if (opened) {
					input.close();
				}
			} catch (Exception closeError) {}
		}
	}

	// Decodes packed 2-, 3- or 4-bit palette indices into 4444 colours
	public void unpackPixels(byte[] source, short[] dest, int palette, int width,
			int sourcePos, int destPos) {
		// sourcePos is a pixel position turned into a byte offset per depth: divided by 4 at 2
		// bits, by 8 then times 3 at 3 bits, by 2 at 4 bits. Pixels decode in whole groups of 4, 8
		// or 2, so dest needs room for width rounded up to that group.
		int paletteOffset = palette * 16;
		int i;

		if ((format & 3) == 0) {
			sourcePos >>= 2;
			i = 0;

			// The leftmost pixel sits in the top two bits of each byte, so the group fills from
			// its right end.
			for (int j = 0; i < width; j++) {
				int pixel = source[sourcePos + j] & 0xff;
				dest[destPos + i + 3] = DakarCanvas.paletteTable[paletteOffset + (pixel & 3)];
				pixel >>= 2;
				dest[destPos + i + 2] = DakarCanvas.paletteTable[paletteOffset + (pixel & 3)];
				pixel >>= 2;
				dest[destPos + i + 1] = DakarCanvas.paletteTable[paletteOffset + (pixel & 3)];
				pixel >>= 2;
				dest[destPos + i] = DakarCanvas.paletteTable[paletteOffset + (pixel & 3)];
				i += 4;
			}
		} else if ((format & 3) == 1) {
			// three bytes hold eight 3-bit pixels
			sourcePos = (sourcePos >> 3) * 3;
			i = 0;

			for (int j = 0; i < width; j += 3) {
				int byte1 = source[sourcePos + j] & 0xff;
				int byte2 = source[sourcePos + j + 1] & 0xff;
				int byte3 = source[sourcePos + j + 2] & 0xff;

				dest[destPos + i + 7] = DakarCanvas.paletteTable[paletteOffset + (byte3 & 7)];
				byte3 >>= 3;
				dest[destPos + i + 6] = DakarCanvas.paletteTable[paletteOffset + (byte3 & 7)];
				byte3 >>= 3;

				// Pixel 5 straddles two bytes: bit 0 of the second byte becomes its high bit,
				// joined to the top two bits of the third byte.
				byte3 = (byte2 << 2 & 4) | (byte3 & 3);
				dest[destPos + i + 5] = DakarCanvas.paletteTable[paletteOffset + byte3];

				byte2 >>= 1;
				dest[destPos + i + 4] = DakarCanvas.paletteTable[paletteOffset + (byte2 & 7)];
				byte2 >>= 3;
				dest[destPos + i + 3] = DakarCanvas.paletteTable[paletteOffset + (byte2 & 7)];
				byte2 >>= 3;

				// Pixel 2 also straddles: the low two bits of the first byte form its top, and bit
				// 7 of the second byte, reached after seven shifts, its low bit.
				byte2 = (byte1 << 1 & 6) | (byte2 & 1);
				dest[destPos + i + 2] = DakarCanvas.paletteTable[paletteOffset + byte2];

				byte1 >>= 2;
				dest[destPos + i + 1] = DakarCanvas.paletteTable[paletteOffset + (byte1 & 7)];
				byte1 >>= 3;
				dest[destPos + i] = DakarCanvas.paletteTable[paletteOffset + (byte1 & 7)];
				i += 8;
			}
		} else {
			sourcePos >>= 1;
			i = 0;
			for (int j = 0; i < width; j++) {
				int pixel = source[sourcePos + j] & 0xff;
				dest[destPos + i] = DakarCanvas.paletteTable[paletteOffset + (pixel >> 4 & 0xff)];
				dest[destPos + i + 1] = DakarCanvas.paletteTable[paletteOffset + (pixel & 0xf)];
				i += 2;
			}
		}
	}

	/**
	 * Same decoding as unpackPixels, but over one whole stored frame from byte 0, with size and
	 * palette chosen per frame. Bytes stay signed here; each index keeps only low bits after the
	 * shifts, and the 4-bit path masks to 0xff before shifting.
	 */
	public void fillPixels(short[] dest, byte frameIndex) {
		int size = sizes[0] * sizes[1];
		if (sizes.length > 2) {
			size = sizes[frameIndex * 2] * sizes[frameIndex * 2 + 1];
		}

		int paletteOffset = paletteIndex[0] * 16;
		if (paletteIndex.length > 1) {
			paletteOffset = paletteIndex[frameIndex] * 16;
		}

		int i;

		if ((format & 3) == 0) {
			i = 0;

			for (int j = 0; i < size; j++) {
				byte pixelByte = frameData[frameIndex][j];
				dest[i + 3] = DakarCanvas.paletteTable[paletteOffset + (pixelByte & 3)];
				pixelByte >>= 2;
				dest[i + 2] = DakarCanvas.paletteTable[paletteOffset + (pixelByte & 3)];
				pixelByte >>= 2;
				dest[i + 1] = DakarCanvas.paletteTable[paletteOffset + (pixelByte & 3)];
				pixelByte >>= 2;
				dest[i] = DakarCanvas.paletteTable[paletteOffset + (pixelByte & 3)];
				i += 4;
			}
		} else if ((format & 3) == 1) {
			i = 0;

			for (int j = 0; i < size; j += 3) {
				byte byte1 = frameData[frameIndex][j];
				byte byte2 = frameData[frameIndex][j + 1];
				byte byte3 = frameData[frameIndex][j + 2];

				dest[i + 7] = DakarCanvas.paletteTable[paletteOffset + (byte3 & 7)];
				byte3 >>= 3;
				dest[i + 6] = DakarCanvas.paletteTable[paletteOffset + (byte3 & 7)];
				byte3 >>= 3;

				byte3 = (byte) ((byte2 << 2 & 4) | (byte3 & 3));

				dest[i + 5] = DakarCanvas.paletteTable[paletteOffset + byte3];

				byte2 >>= 1;
				dest[i + 4] = DakarCanvas.paletteTable[paletteOffset + (byte2 & 7)];
				byte2 >>= 3;
				dest[i + 3] = DakarCanvas.paletteTable[paletteOffset + (byte2 & 7)];
				byte2 >>= 3;

				byte2 = (byte) ((byte1 << 1 & 6) | (byte2 & 1));
				dest[i + 2] = DakarCanvas.paletteTable[paletteOffset + byte2];

				byte1 >>= 2;
				dest[i + 1] = DakarCanvas.paletteTable[paletteOffset + (byte1 & 7)];
				byte1 >>= 3;
				dest[i] = DakarCanvas.paletteTable[paletteOffset + (byte1 & 7)];
				i += 8;
			}
		} else {
			i = 0;
			for (int j = 0; i < size; j++) {
				byte pixelByte = frameData[frameIndex][j];
				dest[i] = DakarCanvas.paletteTable[paletteOffset + ((pixelByte & 0xff) >> 4
						& 0xff)];
				dest[i + 1] = DakarCanvas.paletteTable[paletteOffset + (pixelByte & 0xf)];
				i += 2;
			}
		}
	}

	/**
	 * With no target image, a new image filled with ARGB 0 is made per frame; with a target, every
	 * frame draws at 0,0 into that one image, so later frames cover earlier ones. A source buffer,
	 * when given, is drawn for every frame instead of framePixels.
	 */
	public void drawFrames(byte startFrame, byte frameCount, Image image, short[] source) {
		if (image == null) {
			images = new Image[frameCount];
		}

		for (int i = 0; i < frameCount; i++) {
			short imgWidth = sizes[0];
			short imgHeight = sizes[1];

			if (sizes.length > 2) {
				imgWidth = sizes[(i + startFrame) * 2];
				imgHeight = sizes[(i + startFrame) * 2 + 1];
			}

			byte palIndex = paletteIndex[0];
			if (paletteIndex.length > 1) {
				palIndex = paletteIndex[i + startFrame];
			}

			boolean trans = transparent[0];
			if (transparent.length > 1) {
				trans = transparent[i + startFrame];
			}

			DirectGraphics graphics = null;
			if (image == null) {
				images[i] = DirectUtils.createImage(imgWidth, imgHeight, 0);
				graphics = DirectUtils.getDirectGraphics(images[i].getGraphics());
			} else {
				graphics = DirectUtils.getDirectGraphics(image.getGraphics());
			}

			if (source == null) {
				// framePixels is read at i + startFrame, while buildFrames stores frame startFrame
				// + i at slot i; the two agree when frames were built from 0.
				short[] pixels = framePixels[i + startFrame];
				graphics.drawPixels(pixels, trans, 0, imgWidth, 0, 0, imgWidth, imgHeight, 0, 4444);
			} else {
				graphics.drawPixels(source, trans, 0, imgWidth, 0, 0, imgWidth, imgHeight, 0, 4444);
			}
		}
	}

	/**
	 * Needs frameData from the format-8 path; replaces framePixels with frameCount new arrays
	 * sized per frame.
	 */
	public void buildFrames(byte startFrame, byte frameCount) {
		framePixels = new short[frameCount][];
		for (int i = 0; i < frameCount; i++) {
			int imageSize = sizes[0] * sizes[1];
			if (sizes.length > 2) {
				imageSize = sizes[(i + startFrame) * 2] * sizes[(i + startFrame) * 2 + 1];
			}
			framePixels[i] = new short[imageSize];
			fillPixels(framePixels[i], (byte) (i + startFrame));
		}
	}

	private void readPackedData(InputStream input, short frameCount, short startFrame)
			throws Exception {

		frameData = new byte[frameCount][];

		// Bytes per frame are (pixels >> shiftA) * shiftB: a 16x16 frame of 256 pixels takes 64
		// bytes at 2 bits, 96 at 3 bits and 128 at 4 bits.
		int shiftA = 1;
		int shiftB = 1;
		if ((format & 3) == 1) {
			shiftA = 3;
			shiftB = 3;
		} else if ((format & 3) == 0) {
			shiftA = 2;
			shiftB = 1;
		}

		for (int i = 0; i < frameCount; i++) {
			int pixelCount = sizes[0] * sizes[1];
			if (sizes.length > 2) {
				pixelCount = sizes[(i + startFrame) * 2] * sizes[(i + startFrame) * 2 + 1];
			}

			frameData[i] = new byte[(pixelCount >> shiftA) * shiftB];
			for (int j = 0; j < frameData[i].length; j += input.read(frameData[i], j, frameData[i].length - j));
		}
	}

	private void readImages(InputStream input, short frameCount, short startFrame)
			throws Exception {

		images = new Image[frameCount];

		int shiftA = 1;
		int shiftB = 1;
		if ((format & 3) == 1) {
			shiftA = 3;
			shiftB = 3;
		} else if ((format & 3) == 0) {
			shiftA = 2;
			shiftB = 1;
		}

		for (int i = 0; i < frameCount; i++) {
			short imgWidth = sizes[0];
			short imgHeight = sizes[1];
			if (sizes.length > 2) {
				imgWidth = sizes[(i + startFrame) * 2];
				imgHeight = sizes[(i + startFrame) * 2 + 1];
			}
			// Image.createImage with a size gives a mutable image, so its graphics can be drawn
			// into.
			images[i] = Image.createImage(imgWidth, imgHeight);

			DirectGraphics graphics = DirectUtils.getDirectGraphics(images[i].getGraphics());

			byte palIndex = paletteIndex[0];
			if (paletteIndex.length > 1) {
				palIndex = paletteIndex[i + startFrame];
			}

			boolean trans = transparent[0];
			if (transparent.length > 1) {
				trans = transparent[i + startFrame];
			}

			// Rows are read one at a time, decoded into lineBuffer and drawn at y = j with
			// transparency off; a 24-pixel row at 3 bits is (24 >> 3) * 3 = 9 bytes.
			int rowBytes = imgWidth >> shiftA;
			byte[] rowData = new byte[(rowBytes) * shiftB];

			short[] lineBuffer = new short[imgWidth];
			for (int j = 0; j < imgHeight; j++) {
				for (int k = 0; k < rowData.length; k += input.read(rowData, k, rowData.length - k));
				unpackPixels(rowData, lineBuffer, palIndex, imgWidth, 0, 0);
				graphics.drawPixels(lineBuffer, false, 0, imgWidth, 0, j, imgWidth, 1, 0, 4444);
			}
		}
	}

	private void readPixelRows(InputStream input, short frameCount, short startFrame)
			throws Exception {

		framePixels = new short[frameCount][];

		int shiftA = 1;
		int shiftB = 1;
		if ((format & 3) == 1) {
			shiftA = 3;
			shiftB = 3;
		} else if ((format & 3) == 0) {
			shiftA = 2;
			shiftB = 1;
		}

		for (int i = 0; i < frameCount; i++) {
			short imgWidth = sizes[0];
			short imgHeight = sizes[1];
			if (sizes.length > 2) {
				imgWidth = sizes[(i + startFrame) * 2];
				imgHeight = sizes[(i + startFrame) * 2 + 1];
			}
			framePixels[i] = new short[imgWidth * imgHeight];

			byte palIndex = paletteIndex[0];
			if (paletteIndex.length > 1) {
				palIndex = paletteIndex[i + startFrame];
			}

			int rowBytes = imgWidth >> shiftA;
			byte[] rowData = new byte[(rowBytes) * shiftB];

			for (int j = 0; j < imgHeight; j++) {
				for (int k = 0; k < rowData.length; k += input.read(rowData, k, rowData.length - k));
				// Each row buffer decodes from offset 0 and lands at imgWidth * j, building the
				// frame row-major.
				unpackPixels(rowData, framePixels[i], palIndex, imgWidth, 0, imgWidth * j);
			}
		}
	}

	/**
	 * Counts bytes with the same formula as the readers, using sizes from slot 0 since the tables
	 * are not yet rebased.
	 */
	private void skipFrames(InputStream input, short frameCount) throws Exception {
		int shiftA = 1;
		int shiftB = 1;
		if ((format & 3) == 1) {
			shiftA = 3;
			shiftB = 3;
		} else if ((format & 3) == 0) {
			shiftA = 2;
			shiftB = 1;
		}

		for (int i = 0; i < frameCount; i++) {
			int imageSize = sizes[0] * sizes[1];
			if (sizes.length > 2) {
				imageSize = sizes[i * 2] * sizes[i * 2 + 1];
			}

			// skip may pass fewer bytes than asked, so it loops until the whole frame is passed.
			for (int j = 0; j < (imageSize >> shiftA) * shiftB; j += (int) input
					.skip(((imageSize >> shiftA) * shiftB) - j));
		}
	}
}
