/*
 * Reads a packed resource into equal byte rows and stores the row count in rowCount; a read error
 * is printed and the grid comes back as far as it was filled, or null if it was never allocated.
 */
import java.io.DataInputStream;

public final class GridLoader
{
	public int rowCount = 0;
	public DataInputStream stream = null;

	public final byte[][] loadGrid(String path, int width, int height, int totalBytes)
	{
		stream = new DataInputStream(getClass().getResourceAsStream(path));
		byte grid[][] = null;
		try
		{
			// 20 by 10 cells need 26 bytes, so 260 bytes give 10 rows of 26.
			int bytesPerGrid = (width * height) / 8 + 1;
			int rows = totalBytes / bytesPerGrid;
			int rowLength = totalBytes / rows;
			rowCount = rows;
			grid = new byte[rowCount][rowLength];
			for(int row = 0; row < rowCount; row++)
			{
				for(int col = 0; col < rowLength; col++)
					grid[row][col] = stream.readByte();

			}

		}
		catch(Exception exception)
		{
			exception.printStackTrace();
		}
		finally
		{
			// A missing resource leaves the stream on null, whose close throws.
			try
			{
				stream.close();
			}
			catch(Exception exception)
			{
			}
		}
		return grid;
	}
}
