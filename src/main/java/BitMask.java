/**
 * Packs a grid of cells one bit each, high bit first, filled by setPixel and tested by collides,
 * which walks byte pairs down successive rows and reports a hit when a run leaves the grid or
 * covers a set bit.
 */
public final class BitMask
{
	public int width = 0;
	public int height = 0;
	public byte[] bits = null;

	public BitMask(byte[] bytes, int width, int height)
	{
		this.width = width;
		this.height = height;
		bits = bytes;
	}

	public BitMask(int pixelWidth, int pixelHeight)
	{
		// Each cell spans two pixels per axis: 100 by 60 pixels give 50 by 30 cells and 188 bytes.
		width = pixelWidth / 2;
		height = pixelHeight / 2;
		bits = new byte[(width * height) / 8 + 1];
		for(int idx = 0; idx < bits.length; idx++)
			bits[idx] = 0;

	}

	public final void setPixel(int x, int y)
	{
		int bitIndex = y * width + x;
		// Cell 10 sits in byte 1 under mask 0x20.
		byte mask = (byte)(1 << 7 - bitIndex % 8);
		int byteIndex = bitIndex / 8;
		bits[byteIndex] |= mask;
	}

	public final boolean collides(byte collideFootpoints[], int xBoundingBox, int yBoundingBox)
	{
		// Each pair is an x offset and a run length; y grows by one per pair, even when a zero
		// length skips the test.
		for(int i = 0; i < collideFootpoints.length - 1; i += 2)
        {
            if(collideFootpoints[i + 1] != 0 && (xBoundingBox + collideFootpoints[i] > width || 
				xBoundingBox + collideFootpoints[i] < 0 || yBoundingBox + 
				collideFootpoints[i + 1] > height || yBoundingBox <= 0 || 
				anyBitSet(xBoundingBox + collideFootpoints[i], yBoundingBox, 
				collideFootpoints[i + 1], 1)))
                return true;
            yBoundingBox++;
        }

		return false;
	}

	private boolean anyBitSet(int x, int y, int bitCount, int rows)
	{
		int mask = (1 << bitCount) - 1;
		for(int row = 0; row < rows; row++)
		{
			int rowStart = (y + row) * width;
			int bitIndex = rowStart + x;
			int firstByte = bitIndex / 8;
			int lastByte = (bitIndex + bitCount - 1) / 8;
			int bitShift = 7 - bitIndex % 8;
			if(firstByte == lastByte)
			{
				int hit = bits[firstByte] & mask << (bitShift - bitCount) + 1;
				if(hit != 0)
					return true;
				continue;
			}
			// the run spans two bytes
			int shift = (bitShift - bitCount) + 1;
			int hitFirst = bits[firstByte] & mask >>> -shift;
			if(hitFirst != 0)
				return true;
			int hitLast = bits[lastByte] & mask << 8 + shift;
			if(hitLast != 0)
				return true;
		}

		return false;
	}
}
