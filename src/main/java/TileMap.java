/*
 * Keeps a grid layer's tile id and flag byte per cell in row-major arrays, indexed row times
 * columns plus column, and paints only the cells that overlap the current clip. The setters ignore
 * indices outside 0 to cellCount - 1, while the getters index the arrays directly. paint reads the
 * clip from Graphics but draws through DirectGraphics, passing each cell's flag to the tile.
 */
import com.nokia.mid.ui.DirectGraphics;

import javax.microedition.lcdui.Graphics;

final public class TileMap
  extends Layer
{
  private SpriteImage[] tiles;
  
  private byte[] tileIds;
  private byte[] tileFlags;

  private int rows;
  public int columns;

  public int cellWidth;
  public int cellHeight;
  
  public int cellCount;

  public int levelId;
  
  /**
   * Rows come before columns here; Layer gets the pixel size, so 10 rows by 8 columns of 16-pixel
   * cells gives 128 by 160 and 80 cells.
   */
  public TileMap(SpriteImage[] tiles, int rows, int cols, int cellWidth, int cellHeight)
  {
    super(cols * cellWidth, rows * cellHeight);
    
    this.tiles = tiles;
    
    cellCount = rows * cols;
    this.tileIds = new byte[cellCount];
    this.tileFlags = new byte[cellCount];
    
    // Every cell starts as id 0, which paint skips as empty.
    for (int i = 0; i < cellCount; i += 1)
    {
      this.tileIds[i] = 0;
      this.tileFlags[i] = 0;
    }
    this.rows = rows;
    this.columns = cols;

    this.cellHeight = cellHeight;
    this.cellWidth = cellWidth;
  }

    final public void setTileId(int tileIndex, byte tileId)
  {
    if ((tileIndex >= 0) && (tileIndex < this.cellCount)) {
      this.tileIds[tileIndex] = tileId;
    }
  }
    final public void setTileFlag(int tileIndex, byte tileFlag)
  {
    if ((tileIndex >= 0) && (tileIndex < this.cellCount)) {
      this.tileFlags[tileIndex] = tileFlag;
    }
  }

  final public byte getTileFlag(int tileIndex)
  {
    return this.tileFlags[tileIndex];
  }

  final public byte getTileId(int tileIndex)
  {
    return this.tileIds[tileIndex];
  }

  final public void paint(Graphics graphics, DirectGraphics directGraphics)
  {
    int clipX = graphics.getClipX();
    int clipY = graphics.getClipY();
    int clipWidth = graphics.getClipWidth();
    int clipHeight = graphics.getClipHeight();
    int originX = this.x;
    int originY = this.y;

    int startCol = 0;
    int startRow = 0;
    int endCol = this.columns;
    int endRow = this.rows;

    // Find the range of cells covered by the clip rectangle
    int col = 0;
    while (((originX + col * this.cellWidth) < clipX) && (col < this.columns))
    {
      col++;
    }
    // With origin 0, 16-pixel cells and clipX 20, col stops at 2, so startCol 1 covers pixels 16
    // to 31, which the clip starts inside.
    startCol = col > 0 ? col - 1 : 0;

    int row;
    for (row = 0; 
      ((originY + row * this.cellHeight) < clipY) && (row < this.rows); row++);
    startRow = row > 0 ? row - 1 : 0;

    for (; 
      ((originX + endCol * this.cellWidth) > clipX + clipWidth) && (endCol > 0); endCol--);
    // endCol is exclusive; adding one keeps the column that is only partly inside the clip, capped
    // at columns.
    endCol = endCol < this.columns ? endCol + 1 : this.columns;

    for (; 
      ((originY + endRow * this.cellHeight) > clipY + clipHeight) && (endRow > 0); endRow--);
    endRow = endRow < this.rows ? endRow + 1 : this.rows;

    for (row = startRow; row < endRow; row++)
    {
      int rowBase = this.columns * row;
      int y = row * this.cellHeight;
      y += originY;
      for (col = startCol; col < endCol; col++)
      {
        int x = col * this.cellWidth;
        int i;
        // Tile id 0 marks an empty cell
        if ((i = this.tileIds[(rowBase + col)] - 1) != -1)
        {
          x += originX;
          // Id k draws tiles[k - 1], with the cell's flag passed as the transform.
          this.tiles[i].drawDirectTransformed(
            directGraphics, x, y, this.tileFlags[(rowBase + col)]); } 
      }
    } 
  }
}
