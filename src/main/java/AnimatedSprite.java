public abstract class AnimatedSprite extends Layer
{
	public SpriteImage frames[];
	public int frameIndex;
	public int lastFrameIndex;

	public AnimatedSprite(SpriteImage sprites[], int i, int j)
	{
		super(i, j);
		frames = null;
		// Both indexes start at -1, which no array slot uses.
		frameIndex = -1;
		lastFrameIndex = -1;
		frames = sprites;
	}
}
