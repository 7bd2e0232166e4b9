import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;

/**
 * Static holder for the screen layers. paint draws whatever is bound and skips null layers. The
 * rider layers come from initLayers and are not null-checked, so initLayers must run before the
 * first paint.
 */
public final class RiderRegistry {

    private static int offsetY;

    private static TileMap backdrop = null;
    public static SplatLayer rockLayer = null;


    

    

    // screen size available to layers
    
    private static int clipWidth = 0;
    

    private static SpriteLayer[] riderLayers;
    public static SplatLayer rampLayer = null;
    public static SplatLayer jettyLayer = null;
    public static SplatLayer smallAdLayer = null;
    public static SplatLayer largeAdLayer = null;
    public static SplatLayer buoyLayer = null;
    public static SplatLayer reedLayer = null;
    public static SplatLayer officialLayer = null;
    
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
     * Create one rider layer per rider, all sharing the given sprite images.
     */
    public static final void initLayers(SpriteImage[] riderImages, int width, int height) {
   	// Indices run from 0 to opponentCount inclusive, so the array holds opponentCount + 1 layers.
   	// paint walks the same range.
   	riderLayers = new SpriteLayer[GameData.opponentCount+1];
   	for (int i=0; i<=GameData.opponentCount; i++) {
   	    riderLayers[i] = new SpriteLayer(riderImages, width, height);
           riderLayers[i].mirror = 0;
   	}
    }
    
    public static final SpriteLayer getLayer(int index) {
   	return riderLayers[index];
    }
    
    /**
     * Bind the given layers ready for display.
     * @param tileMap background TileMap
     * @param rocks   rock layer
     */
    public static final void setLayers(TileMap tileMap, SplatLayer rocks, SplatLayer ramps, SplatLayer jetty, SplatLayer smallAds, SplatLayer largeAds, SplatLayer buoys, SplatLayer reeds, SplatLayer officials) {
        // Any argument may be null, because paint and translate skip null layers. Rider layers
        // are not bound here.
        backdrop = tileMap;
        rockLayer = rocks;
        rampLayer = ramps;
        jettyLayer = jetty;
        smallAdLayer = smallAds;
        largeAdLayer = largeAds;
        buoyLayer = buoys;
        reedLayer = reeds;
        officialLayer = officials;
    }
    
   
    public static final TileMap getBackdrop() {
        return backdrop;
    }

    /**
     * Draw the layers in the given order.
     * @param graphics
     */
    public static final void paint(Graphics graphics) {
	// Later draws cover earlier ones, so the buoy layer ends up above the official and reed
	// layers, and the riders end up above every layer.
	DirectGraphics dg = DirectUtils.getDirectGraphics(graphics);
	// set clip for direct graphics tile map painting
	graphics.setClip(0, 0, clipWidth, clipHeight);
	if (backdrop != null) {
	    backdrop.paint(graphics, dg);
	}
	if (rockLayer != null) {
	    rockLayer.drawLayer(graphics, dg);
	}          
	if (rampLayer != null) {
	    rampLayer.drawLayer(graphics, dg);
	}
	if (jettyLayer != null) {
	    jettyLayer.drawLayer(graphics, dg);
	}
	if (smallAdLayer != null) {
	    smallAdLayer.drawLayer(graphics, dg);
	}
	if (largeAdLayer != null) {
	    largeAdLayer.drawLayer(graphics, dg);
	}        
	if (reedLayer != null) {
	    reedLayer.drawLayer(graphics, dg);
	}
	if (officialLayer != null) {
	    officialLayer.drawLayer(graphics, dg);
	}        
	if (buoyLayer != null) {
	    buoyLayer.drawLayer(graphics, dg);
	}
	// Drawn from the highest index down, so rider 0 is painted last and sits on top.
	for (int i=GameData.opponentCount; i>=0; i--) {
	    riderLayers[i].draw(dg);
	}
	
	// green marker above the first rider
	graphics.setColor(0, 228, 0);
	// For a rider at (100, 50), the 6x6 circle's bounding box starts at (116, 41).
	graphics.fillArc(riderLayers[0].x + 16, riderLayers[0].y - 9, 6, 6, 0, 360);
	   
    }
    
    /**
     * Translate all layers by the given offsets.
     * @param offX
     * @param offY
     */
    public static final void translate(int offX, int offY) {
	// Offsets accumulate across calls. Rider layers are not moved here.
	offsetX += offX;
	offsetY += offY;
        if (backdrop != null) {
            backdrop.move(offX, offY);
        }
	if (rockLayer != null) {
	    rockLayer.move(offX, offY);
	}
	if (rampLayer != null) {
	    rampLayer.move(offX, offY);
	}
	if (jettyLayer != null) {
	    jettyLayer.move(offX, offY);
	}
	if (smallAdLayer != null) {
	    smallAdLayer.move(offX, offY);
	}
	if (largeAdLayer != null) {
	    largeAdLayer.move(offX, offY);
	}        
	if (buoyLayer != null) {
	    buoyLayer.move(offX, offY);
	}
	if (reedLayer != null) {
	    reedLayer.move(offX, offY);
	}
	if (officialLayer != null) {
	    officialLayer.move(offX, offY);
	}     
    }

    private static void setClip(int x, int y, int width, int height) {
	    clipWidth = width;
	    clipHeight = height;
    }
    
}
