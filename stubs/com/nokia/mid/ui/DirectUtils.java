/*
 * Stand-in for the Nokia UI API's DirectUtils, which no package registry serves: only what the game
 * calls, built on MIDP 2.0.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils {

	public static DirectGraphics getDirectGraphics(Graphics graphics) {
		return new DirectGraphics(graphics);
	}

	/**
	 * A mutable image of the given size filled with the colour. The emulator's mutable images are
	 * opaque, so an alpha of 0 cannot stay see-through there.
	 */
	public static Image createImage(int width, int height, int argb) {
		Image image = Image.createImage(width, height);
		Graphics graphics = image.getGraphics();
		graphics.setColor(argb & 0xFFFFFF);
		graphics.fillRect(0, 0, width, height);
		return image;
	}
}
