/**
 * Base class for a positioned layer.
 *
 */
public abstract class Layer {
	
    /** total width of the layer (pixels) */
    public int width;
    /** total height of the layer (pixels) */
    public int height;
    /** Current x offset */
    public int x;
    /** Current y offset */
    public int y;


    /**
     * @param width
     * @param height
     */
    public Layer(int width, int height) {
	this.width = width;
	this.height = height;
	// Every layer starts at the origin, whatever its size.
	this.x = 0;
	this.y = 0;
    }	
	
    /**
     * Move the layer by the given offsets.
     * @param x
     * @param y
     */
    public final void move(int x, int y) {
	// This is a relative move, and RiderRegistry.translate relies on it so that repeated offsets
	// add up. Use setPosition for an absolute position.
	this.x += x;
	this.y += y;
    }
    /**
     * Set the layer position.
     * @param x
     * @param y
     */
    public final void setPosition(int x, int y) {
	this.x = x;
	this.y = y;
    }        
   
}
