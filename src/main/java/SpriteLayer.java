import com.nokia.mid.ui.DirectGraphics;

public final class SpriteLayer extends AnimatedSprite {

    /**
     * Construct a rider layer.
     * @param images
     * @param x        
     * @param y 
     */
    public SpriteLayer(SpriteImage[] images, int x, int y) {
	super(images, x, y);
    }
    
    /**
     * frameIndex is passed as the transform mode, not as an image index; lastFrameIndex picks the
     * image. initLayers sets frameIndex to 0.
     */
    public final void draw(DirectGraphics dg) {
	int mode = frameIndex;     
	int x = this.x;
	int y = this.y;
        SpriteImage[] images;
	(images = this.frames)[lastFrameIndex].drawDirectTransformed(dg, x, y, mode);
    }     
    
}
