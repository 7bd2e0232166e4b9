import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;

/**
 * Static holder for the screen layers. paint draws whatever is bound and skips null layers. The
 * chaser layers come from initLayers and are not null-checked, so initLayers must run before the
 * first paint.
 */
public final class RiderRegistry {

    private static int offsetY;

    private static TileMap backdrop = null;
    public static SplatLayer foreground = null;


    

    

    // screen size available to layers
    
    private static int clipWidth = 0;
    

    private static SpriteLayer[] chaserLayers;
    public static SplatLayer midLayer = null;
    public static SplatLayer hudLayer = null;
    public static SplatLayer menuLayer = null;
    public static SplatLayer pauseLayer = null;
    public static SplatLayer popupLayer = null;
    public static SplatLayer dialogLayer = null;
    public static SplatLayer cursorLayer = null;
    
    private static int offsetX;
    
    private static int clipHeight = 0;
    /**
     * This only records the size. It takes effect on the next paint, which clips all drawing to
     * (0, 0, width, height).
     */
    public static final void setClipSize(int width, int height) {
       
	setClip(0, 0, width, height);
    }

    /** 
     * Create one chaser layer per level, all sharing the given sprite images.
     */
    public static final void initLayers(SpriteImage[] chaserImages, int param3, int param4) {
   	// Indices run from 0 to opponentCount inclusive, so the array holds opponentCount + 1 layers. paint
   	// walks the same range.
   	chaserLayers = new SpriteLayer[GameData.opponentCount+1];
   	for (int i=0; i<=GameData.opponentCount; i++) {
   	    chaserLayers[i] = new SpriteLayer(chaserImages, param3, param4);
           chaserLayers[i].frameIndex = 0;
   	}
    }
    
    public static final SpriteLayer getLayer(int index) {
   	return chaserLayers[index];
    }
    
    /**
     * Bind the given layers ready for display.
     * @param bg      background TileMap
     * @param gm      foreground layer
     */
    public static final void setLayers(TileMap bg, SplatLayer gm, SplatLayer ml, SplatLayer hm, SplatLayer mm, SplatLayer pm, SplatLayer um, SplatLayer dm, SplatLayer cursor) {
        // Any argument may be null, because paint and translate skip null layers. Chaser layers
        // are not bound here.
        backdrop = bg;
        foreground = gm;
        midLayer = ml;
        hudLayer = hm;
        menuLayer = mm;
        pauseLayer = pm;
        popupLayer = um;
        dialogLayer = dm;
        cursorLayer = cursor;
    }
    
   
    public static final TileMap getBackdrop() {
        return backdrop;
    }

    /**
     * Draw the layers in the given order.
     * @param graphics
     */
    public static final void paint(Graphics graphics) {
	// Later draws cover earlier ones, so the popup layer ends up above the cursor and dialog
	// layers, and the chasers end up above every layer.
	DirectGraphics dg = DirectUtils.getDirectGraphics(graphics);
	// set clip for direct graphics tile map painting
	graphics.setClip(0, 0, clipWidth, clipHeight);
	if (backdrop != null) {
	    backdrop.paint(graphics, dg);
	}
	if (foreground != null) {
	    foreground.drawLayer(graphics, dg);
	}          
	if (midLayer != null) {
	    midLayer.drawLayer(graphics, dg);
	}
	if (hudLayer != null) {
	    hudLayer.drawLayer(graphics, dg);
	}
	if (menuLayer != null) {
	    menuLayer.drawLayer(graphics, dg);
	}
	if (pauseLayer != null) {
	    pauseLayer.drawLayer(graphics, dg);
	}        
	if (dialogLayer != null) {
	    dialogLayer.drawLayer(graphics, dg);
	}
	if (cursorLayer != null) {
	    cursorLayer.drawLayer(graphics, dg);
	}        
	if (popupLayer != null) {
	    popupLayer.drawLayer(graphics, dg);
	}
	// Drawn from the highest index down, so chaser 0 is painted last and sits on top.
	for (int i=GameData.opponentCount; i>=0; i--) {
	    chaserLayers[i].draw(dg);
	}
	
	// green marker above the first chaser
	graphics.setColor(0, 228, 0);
	// For a chaser at (100, 50), the 6x6 circle's bounding box starts at (116, 41).
	graphics.fillArc(chaserLayers[0].x + 16, chaserLayers[0].y - 9, 6, 6, 0, 360);
	   
    }
    
    /**
     * Translate all layers by the given offsets.
     * @param offX
     * @param offY
     */
    public static final void translate(int offX, int offY) {
	// Offsets accumulate across calls. Chaser layers are not moved here.
	offsetX += offX;
	offsetY += offY;
        if (backdrop != null) {
            backdrop.move(offX, offY);
        }
	if (foreground != null) {
	    foreground.move(offX, offY);
	}
	if (midLayer != null) {
	    midLayer.move(offX, offY);
	}
	if (hudLayer != null) {
	    hudLayer.move(offX, offY);
	}
	if (menuLayer != null) {
	    menuLayer.move(offX, offY);
	}
	if (pauseLayer != null) {
	    pauseLayer.move(offX, offY);
	}        
	if (popupLayer != null) {
	    popupLayer.move(offX, offY);
	}
	if (dialogLayer != null) {
	    dialogLayer.move(offX, offY);
	}
	if (cursorLayer != null) {
	    cursorLayer.move(offX, offY);
	}     
    }

    private static void setClip(int x, int y, int width, int height) {
	    clipWidth = width;
	    clipHeight = height;
    }
    
}
