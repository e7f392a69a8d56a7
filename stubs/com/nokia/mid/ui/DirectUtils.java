/*
 * Stand-in for com.nokia.mid.ui.DirectUtils of the Nokia UI API, which no registry serves:
 * only the members this program calls, drawing on the emulator's MIDP graphics.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils {

	public static DirectGraphics getDirectGraphics(Graphics g) {
		return new DirectGraphics(g);
	}

	// A mutable image filled with the colour; the emulator's mutable images are opaque.
	public static Image createImage(int width, int height, int argb) {
		Image image = Image.createImage(width, height);
		Graphics g = image.getGraphics();
		g.setColor(argb);
		g.fillRect(0, 0, width, height);
		return image;
	}
}
