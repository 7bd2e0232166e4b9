/*
 * Stand-in for the Nokia UI API's FullCanvas, which no package registry serves: only what the game
 * calls, built on MIDP 2.0's Canvas.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/** A canvas that covers the whole screen, with no title or soft key labels. */
public abstract class FullCanvas extends Canvas {

	protected FullCanvas() {
		// The game overrides setFullScreenMode with an empty method, so Canvas's own one is called.
		super.setFullScreenMode(true);
	}
}
