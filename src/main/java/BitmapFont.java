import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/************************************* Bitmap font cut from a sheet of equally sized glyphs. **************************************/
public final class BitmapFont {
	
	/** Images that make up the font. */
	public static Image [] glyphs;
	
	public BitmapFont(String [] index, String name, byte fontWidth, byte fontHeight) {
		loadGlyphs(index, name, fontWidth, fontHeight);
	}
	
	private static void loadGlyphs(String [] index, String name, byte fontWidth, byte fontHeight) {
		
		Image initialSet = null;
		
		//at runtime load the big image that contains all the
		// digit like frames
		try {
			initialSet = SpriteImage.loadBinImage(index, name);
		} catch (Exception e) { //catching any image
								// loading failure
			System.out.println("CavemanFont >> CcreateImages >> !Exception! ");
			e.printStackTrace();
		}
		
		// Glyphs are cut in rows from left to right. For example, a 120×16 sheet with 12×16 cells
		// gives 10 glyphs.
		int sheetYFrames = initialSet.getHeight() / fontHeight;
		int sheetXFrames = initialSet.getWidth() / fontWidth;
		
		// glyphs is static, so each new font replaces the glyphs used by every drawText call.
		glyphs = new Image[sheetYFrames * sheetXFrames];
		
		//chopping up the big image to smaller pieces and
		// adding them to the arrays
		for (int y = 0; y < sheetYFrames; y++) {
			for (int x = 0; x < sheetXFrames; x++) {
				Image glyph = Image.createImage(fontWidth, fontHeight);
				// The negative offset moves the wanted cell to 0,0 on the small image.
				glyph.getGraphics().drawImage(initialSet, -(fontWidth * x), -(fontHeight * y), Graphics.TOP | Graphics.LEFT);
				
				glyphs[(y * sheetXFrames) + x] = glyph;
			}
		}
		
		System.gc();
	}
	
	public static void drawText(String text, Graphics g, int x, int y, int anchor, int firstChar) {
		int frameOffset = 0;
		
		int curX = x;
		
		// Characters are drawn from the last one leftwards at a fixed 4 px step, so x is where the
		// last character goes.
		int len = text.length() - 1;

		int xOff = 0;
		//loop through the string from its end, map each character to its glyph and draw it 
		for(int i = len; i >= 0; i--) {
			// Subtracting firstChar maps characters to glyph numbers; with '0' as firstChar, digits
			// become 0 to 9. '/' and ':' are fixed at glyphs 11 and 10.
			int current = text.charAt(i) - firstChar;
			
			if(text.charAt(i) == '/')
				current = 11;
			else if(text.charAt(i) ==':')
				current = 10;
			
			g.drawImage(glyphs[current], curX - (xOff * 4), y, anchor);
			xOff++;
		}
	}
}
