import com.nokia.mid.ui.DirectGraphics;

import javax.microedition.lcdui.Graphics;

/**
 * Each entry in data takes four ints: x, y, sprite type and flip.
 */
public final class SplatLayer extends Layer {

	
	public SpriteImage [] sprites;
	public int offsetY, offsetX;
	public int [] data;
	
	public boolean cycleFrames, cycleByType, sortByY;
	
	public int frameIndex = 0;
	public int specialFrame = 3, typeZeroFrame = 6;
		
	public SplatLayer(SpriteImage [] sprites, int offsetX, int offsetY, boolean p_sortByY, boolean p_isCompact, int [] p_data, boolean p_cycleFrames, boolean p_cycleByType) {
		super(0, 0);
		
		// There must be at least one entry, because data[0] and data[1] seed the bounds.
		int sprCount = p_data.length / 4;
		
		if(p_cycleFrames) {
			cycleFrames = true;
			frameIndex = 0;
		}
		else
			cycleFrames = false;
		
		cycleByType = p_cycleByType;
		
		this.sprites = sprites;
		this.offsetY = offsetY;
		this.offsetX = offsetX;
		
		data = p_data;
		sortByY = p_sortByY;
		
		// When sorted by y, drawLayer relies on the ascending y order, both to skip entries above
		// the clip and to stop after the first entry below it.
		sortEntries();
		
		int maxW = data[0], maxH = data[1];
		
		for(int i = 1; i < sprCount; i++) {
		
			int index = i*4;
			
			int xPos = data[index + 0];
			int yPos = data[index + 1];
			
			if(xPos > maxW)
				maxW = xPos;
			
			if(yPos > maxH)
				maxH = yPos;
		}
		
		width = maxW + offsetX;
		height = maxH + offsetY;
	}
	
	private final void swapEntries(int aIndex, int bIndex) {
		int aX = data[aIndex + 0];
		int aY = data[aIndex + 1];
		int aT = data[aIndex + 2];
		int aF = data[aIndex + 3];
		
		data[aIndex + 0] = data[bIndex + 0];
		data[aIndex + 1] = data[bIndex + 1];
		data[aIndex + 2] = data[bIndex + 2];
		data[aIndex + 3] = data[bIndex + 3];
			
		data[bIndex + 0] = aX;
		data[bIndex + 1] = aY;
		data[bIndex + 2] = aT;
		data[bIndex + 3] = aF;
	}
	
	/**
	 * Bubble-sorts the entries by Y position, or by X position when sortByY is false.
	 */
	private final void sortEntries() {
		int swap = 0;
		int length = data.length / 4;
		
		for(int j = length; j > 0; j--) {
			for(int k = 0; k < j - 1; k++) {
				int baseIndex = k * 4;
				
				swap = 0;
				
				if(sortByY) {
					if(data[baseIndex + 1] > data[baseIndex + 4 + 1])
						swap = 1;
				}
				else {
					if(data[baseIndex + 0] > data[baseIndex + 4])
						swap = 1;
				}
				
				if(swap == 1) 
					swapEntries(baseIndex, baseIndex + 4);
			}
		}
	}
	
	public final void drawLayer(Graphics g, DirectGraphics dr) {
		int startIndex = 0;
		
		int xClip = g.getClipX();
		int yClip = g.getClipY();
		int wClip = g.getClipWidth();
		int hClip = g.getClipHeight();
		
		// The clip is moved into layer coordinates. For example, a clip at y 100 with height 80
		// and this.y -20 gives a range of 120..200.
		int max_x_clip = (xClip - this.x) + wClip;
		int min_x_clip = xClip - this.x;
		
		int max_y_clip = (yClip - this.y) + hClip;
		int min_y_clip = yClip - this.y;

		// Find first entry where visible.
		
		do {
			int yPos = data[startIndex + 1];
			startIndex += 4;
			
			if(!sortByY || yPos + offsetY >= min_y_clip)
				break;
			
		} while(startIndex < data.length);
		
		startIndex -= 4;
		
		if(startIndex >= data.length)
			return;
		
		// Paint Objects in Span
		g.setColor(0, 0, 0);
		
		int yPos;
		
		do {
			int xPos = data[startIndex + 0];
			yPos = data[startIndex + 1];
			
			int type = data[startIndex + 2];
			int flip = data[startIndex + 3];
			
			int x = xPos;
			int y = yPos;
			
			startIndex += 4;
			
			// Check Position is Visible.
			if((x + offsetX < min_x_clip) || (x > max_x_clip) || (y > max_y_clip))
				continue;
			
			if(cycleFrames)	{
				// frameIndex is shared by every entry and every frame, so the animation advances
				// once per drawn entry.
				frameIndex++;
				
				if(frameIndex > sprites.length - 1)
					frameIndex = 0;
				
				sprites[frameIndex].drawDirectTransformed(dr, x + this.x, y + this.y, 0);
			}
			else if(cycleByType) {
				
				// Type 0 cycles frames 6 to the last, the special type cycles 3 to 5, and every
				// other type cycles 0 to 2. The sprites array therefore needs at least 7 images.
				if(type == 0) {
					typeZeroFrame++;
				
					if(typeZeroFrame > sprites.length - 1)
						typeZeroFrame = 6;
					
					sprites[typeZeroFrame].drawDirectTransformed(dr, x + this.x, y + this.y, 0);
				}
				else if(type == GameData.specialSpriteType) {
					specialFrame++;
					
					if(specialFrame > 5) 
						specialFrame = 3;
					// The frame counters advance even when buoys are hidden, so the animation
					// stays in step.
					if (GameData.buoysOn) {

						sprites[specialFrame]
								.drawDirectTransformed(dr, x + this.x, y + this.y, 0);
					}
				}
				else {  
					frameIndex++;
					
					if(frameIndex > 2)
						frameIndex = 0;
					if (GameData.buoysOn) {

						sprites[frameIndex].drawDirectTransformed(dr, x + this.x, y + this.y, 0);
					}
				}
			} 
			else {
				sprites[type].drawDirectTransformed(dr, x + this.x, y + this.y, flip);
			}
		} while((!sortByY || yPos <= max_y_clip) && (startIndex < data.length));
	}
}
