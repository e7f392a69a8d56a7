/*
 * Stand-in for com.nokia.mid.ui.DirectGraphics of the Nokia UI API, which no registry serves:
 * only the members this program calls, drawing on the emulator's MIDP graphics. Manipulations
 * are the flips (FLIP_HORIZONTAL, FLIP_VERTICAL) applied first, then a counter-clockwise
 * rotation of 90, 180 or 270 degrees.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectGraphics {

	public static final int FLIP_HORIZONTAL = 8192;
	public static final int FLIP_VERTICAL = 16384;

	private final Graphics g;

	DirectGraphics(Graphics g) {
		this.g = g;
	}

	// ARGB 4444 pixels; without transparency every pixel is drawn opaque.
	public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x,
			int y, int width, int height, int manipulation, int format) {
		// The format argument is never read, so the shorts are always taken as ARGB 4444, where
		// the Nokia API reads them by the format passed.
		int[] argb = new int[width * height];
		for (int row = 0; row < height; row++) {
			for (int col = 0; col < width; col++) {
				int p = pixels[offset + row * scanlength + col];
				int alpha = transparency ? (p >> 12 & 0xF) * 0x11 : 0xFF;
				argb[row * width + col] = alpha << 24 | (p >> 8 & 0xF) * 0x110000
						| (p >> 4 & 0xF) * 0x1100 | (p & 0xF) * 0x11;
			}
		}
		drawManipulated(argb, width, height, x, y, manipulation);
	}

	public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
		if (manipulation == 0) {
			// The anchor is ignored here and below, so x and y are always the top-left corner,
			// whereas the Nokia API places the image by its anchor.
			g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
			return;
		}
		int width = image.getWidth();
		int height = image.getHeight();
		int[] argb = new int[width * height];
		image.getRGB(argb, 0, width, 0, 0, width, height);
		drawManipulated(argb, width, height, x, y, manipulation);
	}

	// Fills the polygon, blending the ARGB colour over what is drawn (even-odd rule, pixel centres).
	public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints,
			int argbColor) {
		int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE;
		for (int i = 0; i < nPoints; i++) {
			minX = Math.min(minX, xPoints[xOffset + i]);
			maxX = Math.max(maxX, xPoints[xOffset + i]);
			minY = Math.min(minY, yPoints[yOffset + i]);
			maxY = Math.max(maxY, yPoints[yOffset + i]);
		}
		int width = maxX - minX;
		int height = maxY - minY;
		if (width <= 0 || height <= 0) {
			return;
		}
		int[] argb = new int[width * height];
		for (int row = 0; row < height; row++) {
			double py = minY + row + 0.5;
			for (int col = 0; col < width; col++) {
				double px = minX + col + 0.5;
				boolean inside = false;
				for (int i = 0, j = nPoints - 1; i < nPoints; j = i++) {
					double xi = xPoints[xOffset + i], yi = yPoints[yOffset + i];
					double xj = xPoints[xOffset + j], yj = yPoints[yOffset + j];
					if ((yi > py) != (yj > py) && px < (xj - xi) * (py - yi) / (yj - yi) + xi) {
						inside = !inside;
					}
				}
				if (inside) {
					argb[row * width + col] = argbColor;
				}
			}
		}
		draw(argb, width, height, minX, minY);
	}

	private void drawManipulated(int[] argb, int width, int height, int x, int y, int manipulation) {
		if (manipulation == 0) {
			draw(argb, width, height, x, y);
			return;
		}
		int rotation = manipulation & ~(FLIP_HORIZONTAL | FLIP_VERTICAL);
		boolean flipX = (manipulation & FLIP_HORIZONTAL) != 0;
		boolean flipY = (manipulation & FLIP_VERTICAL) != 0;
		boolean turned = rotation == 90 || rotation == 270;
		int outWidth = turned ? height : width;
		int outHeight = turned ? width : height;
		int[] out = new int[argb.length];
		for (int row = 0; row < height; row++) {
			for (int col = 0; col < width; col++) {
				int sx = flipX ? width - 1 - col : col;
				int sy = flipY ? height - 1 - row : row;
				int dx, dy;
				if (rotation == 90) {
					dx = sy;
					dy = width - 1 - sx;
				} else if (rotation == 180) {
					dx = width - 1 - sx;
					dy = height - 1 - sy;
				} else if (rotation == 270) {
					dx = height - 1 - sy;
					dy = sx;
				} else {
					dx = sx;
					dy = sy;
				}
				out[dy * outWidth + dx] = argb[row * width + col];
			}
		}
		draw(out, outWidth, outHeight, x, y);
	}

	// Through an image, so that the clip, the translation and the alpha of the Graphics apply.
	private void draw(int[] argb, int width, int height, int x, int y) {
		g.drawImage(Image.createRGBImage(argb, width, height, true), x, y, Graphics.TOP | Graphics.LEFT);
	}
}
