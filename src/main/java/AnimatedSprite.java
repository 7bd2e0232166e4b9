public abstract class AnimatedSprite extends Layer
{
	public SpriteImage frames[];
	public int mirror;
	public int frameIndex;

	public AnimatedSprite(SpriteImage sprites[], int width, int height)
	{
		super(width, height);
		frames = null;
		// Both start at -1, which no array slot uses.
		mirror = -1;
		frameIndex = -1;
		frames = sprites;
	}
}
