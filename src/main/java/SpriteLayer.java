import com.nokia.mid.ui.DirectGraphics;

public final class SpriteLayer extends AnimatedSprite {

    /**
     * Construct a rider layer.
     * @param images
     * @param width        
     * @param height 
     */
    public SpriteLayer(SpriteImage[] images, int width, int height) {
	super(images, width, height);
    }
    
    /**
     * mirror is passed as the transform mode, not as an image index; frameIndex picks the image.
     * initLayers sets mirror to 0.
     */
    public final void draw(DirectGraphics dg) {
	this.frames[frameIndex].drawDirectTransformed(dg, this.x, this.y, mirror);
    }     
    
}
