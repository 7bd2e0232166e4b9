/*
 * Loads images packed into one binary resource through a text index, slices sprite sheets into
 * tiles and draws them through MIDP Graphics or Nokia DirectGraphics. readIndex must run first:
 * its array, holding the list name, a count, then names each followed by an offset, is what
 * loadBinImage, lookupImage and loadTiles search. The transform value -128 stands for a horizontal
 * flip.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteImage
{
	public byte tileWidth;
	public byte tileHeight;
	private Image image;
	/**
	 * Shared by all instances; set it before any drawDirectTransformed call with transform 0.
	 */
	public static Graphics screenGraphics;

	private SpriteImage(Image nImg, byte widthIn, byte heightIn)
	{
		this.tileWidth = widthIn;
		this.tileHeight = heightIn;
		this.image = nImg;
	}

	/**
	 * Call no draw method afterwards, since Graphics.drawImage rejects a null image.
	 */
	public final void dispose()
	{
		image = null;
		System.gc();
	}

	public final void draw(Graphics g, int x, int y)
	{
		g.drawImage(image, x, y, 0);
	}

	public final void drawAnchored(Graphics g, int x, int y, int anchor)
	{
		g.drawImage(image, x, y, anchor);
	}

	public final void drawDirect(Graphics g, int x, int y, int transform)
	{
		DirectGraphics dg = DirectUtils.getDirectGraphics(g);
		// -128 marks a horizontally flipped sprite
		if(transform == -128)
			transform = DirectGraphics.FLIP_HORIZONTAL;
		dg.drawImage(image, x, y, 0, transform);
	}

	public final void drawDirectTransformed(DirectGraphics dg, int x, int y, int transform)
	{
		if(transform == 0)
		{
			screenGraphics.drawImage(image, x, y, 0);
			return;
		}
		// Values other than 0 and -128 lose their transform and draw unflipped, unlike drawDirect,
		// which passes them through.
		if(transform == -128)
			transform = DirectGraphics.FLIP_HORIZONTAL;
		else
			transform = 0;
		dg.drawImage(image, x, y, 0, transform);
	}

	private static SpriteImage[] sliceTiles(Image sheetImg, int tileWidth, int tileHeight)
	{
		int srcHeight = sheetImg.getHeight();
		int srcWidth = sheetImg.getWidth();
		// Rows and columns round down, so partial tiles at the right and bottom edges are dropped;
		// a 64 by 32 sheet with 16 by 16 tiles gives 8 tiles.
		int tileRows = srcHeight / tileHeight;
		int tileCols = srcWidth / tileWidth;
		SpriteImage images[] = new SpriteImage[tileRows * tileCols];
		Image img;
		for(int y = 0; y < tileRows; y++)
		{
			for(int x = 0; x < tileCols; x++)
			{
                System.gc();
				img = DirectUtils.createImage(tileWidth, tileHeight, 0);
				Graphics g = img.getGraphics();
				g.drawImage(sheetImg, -x * tileWidth, -y * tileHeight, Graphics.TOP | Graphics.LEFT);
				// Tiles are stored row by row: tile 5 of that 4-column sheet is row 1, column 1,
				// copied from pixel (16, 16). The byte casts turn sizes above 127 into negative
				// field values.
				images[y * tileCols + x] = new SpriteImage(img, (byte)tileWidth, (byte)tileHeight);
			}

		}
		System.gc();
		return images;
	}

	public static final SpriteImage[] loadTiles(String index[], String name, int tileWidth, int tileHeight, boolean unusedFlag)
	{
		SpriteImage tiles[] = null;
		Image img;
		img = loadBinImage(index, name);
		tiles = sliceTiles(img, tileWidth, tileHeight);
		return tiles;
	}

	public static final Image lookupImage(String index[], String name)
	{
		return loadBinImage(index, name);
	}

	public static String[] readIndex(String listName)
	{
		int start = 0;
		int end = 0;
		int count = 0;
		String entries[] = new String[200];
		try
		{
			StringBuffer buffer = new StringBuffer();
			InputStream in = SpriteImage.class.getResourceAsStream(
								new StringBuffer().append("/").append(listName).append(".lst").toString());
			int ch;
			for(; (ch = in.read()) != -1; buffer.append((char)ch));
			String text = new String(buffer.toString());
			in.close();
			do
			{
				if(end == -1)
					break;
				// every fourth field ends a line, the others are tab separated
				if((count + 1) % 4 == 0)
					end = text.indexOf("\n", start);
				else
					end = text.indexOf("\t", start);
				// A terminator at position 0 or none at all ends parsing, so a last field with no
				// tab or newline after it is not stored.
				if(end <= 0 || end >= text.length())
					break;
				entries[count] = new String(text.substring(start, end));
				count++;
				start = end + 1;
			} while(true);
		}
		catch(Exception exception)
		{
			System.out.println(new StringBuffer().append("CavemanImage >> setupBin >> ! ").append(exception).toString());
		}
		// Slot 1 holds half the field count as text; with 12 fields the array has 8 slots, slots 2
		// to 5 get fields 4, 6, 8 and 10, and slots 6 and 7 stay null. A missing list gives count
		// 0 and a two-slot array.
		String index[] = new String[count / 2 + 2];
		index[0] = listName;
		index[1] = Integer.toString(count / 2);
		for(int i = 2; i < count / 2; i++)
			index[i] = entries[i * 2];

		return index;
	}

	public static Image loadBinImage(String index[], String name)
	{
		byte data[] = null;
		long offset = -1L;
		Image image = Image.createImage(2, 2);
        // Only slots below the count in slot 1 are searched, stepping by two so a name at i has
        // its offset at i + 1.
        for(int i = 2; i < Integer.parseInt(index[1]); i += 2)
			if(index[i].compareTo(name) == 0)
			{
				offset = Integer.parseInt(index[i + 1]);
				break;
			}
		if(offset == -1L)
			System.out.println("CavemanImage >> readBinImage >> ! Image not found in data heap");
		try
		{
			InputStream inputstream = image.getClass().getResourceAsStream(
								new StringBuffer().append("/").append(index[0]).append(".bin").toString());
			inputstream.skip(offset);
			// big-endian length prefix of the image data
			long length = (inputstream.read() & 255L) << 24;
			length |= (inputstream.read() & 255L) << 16;
			length |= (inputstream.read() & 255L) << 8;
			length |= inputstream.read() & 255L;
			data = new byte[(int)length];
			int total = 0;
			// read may return fewer bytes than asked, so this repeats until the buffer is full or
			// the stream ends.
			do
			{
				int read = inputstream.read(data, total, data.length - total);
				total += read;
				if(read == -1 || total >= data.length)
					break;
			} while(true);
			inputstream.close();
			inputstream = null;
			System.gc();
		}
		catch(Exception exception)
		{
			System.out.println(new StringBuffer().append("CavemanImage >> readBinImage >> !Exception! ").append(exception).toString());
			exception.printStackTrace();
			System.gc();
			// Any read failure gives null rather than the 2 by 2 placeholder.
			return null;
		}
		return Image.createImage(data, 0, data.length);
    }
}
