import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Three 32x32 tile layers. Pixel coordinates are tile * 32, so the map is 1024x1024 on a 240x320
 * screen.
 */
public final class TileMap
{

  /***************************************************************************/
  /*************************** Static members ********************************/
  /***************************************************************************/

  /** Horizontal offsets of the labels in the label image. */
  private static int[] labelOffsets =
  {
    0, 9, 20, 33, 50, 73, 98, 127, 145, 168
  };

  public static int cameraX = 0;

  public static int cameraY = 0;

  /** The tiles!*/
  public static Image tileImage;

  /** The overlay tiles!*/
  private static Image overlayImage;

  /** The labels. */
  public static Image labelImage;

  /***************************************************************************/
  /********************************* Fields **********************************/
  /***************************************************************************/

  /**
   * Tile map data. Each layer of the map is 1024 bytes; 32x32.
   * Index is: row * 32 + col.
   * The values are the tile IDs plus one.
   */
  private static byte[] tileMap = new byte[3 * 32 * 32];

  /**
   * Overlay image columns for base tile columns 10..14, which are tile ids 19..23.
   */
  private static int[] overlayFrames =
  {
    2, 3, 4, 5, 0
  };

  /** Animation tile numbers are mapped to images by index. */
  private static final int[] animFrameMap =
  {
    0, 0, 0,
    1, 1,
    2, 2,
    3, 3,
    4, 4, 4,
    5, 5, 5,
    6, 6, 6,
    7, 7, 7, 6, 6, 7, 7, 6, 6, 7, 7, 6, 7, 6, 7,
    10, 11, 12, 12
  };

  /**
   * Current position in animFrameMap for each animated tile id 0..12. Even ids advance on timer A,
   * odd ids on timer B. Each entry wraps at animFrameMap.length, 37.
   */
  private static int[] animIndex =
  {
    0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12
  };

  private static int animTimerA = 0;

  private static int animTimerB = 0;

  private static int periodA = 220;

  private static int periodB = 290;

  public static TileMap instance;

  private int targetX;

  private int targetY;

  private boolean scrolling = false;

  private static int frameDelta;

  /***************************************************************************/
  /**************************** Constructor **********************************/
  /***************************************************************************/

  TileMap()
  {
    // The images are static and loaded once, even if TileMap is constructed again.
    instance = this;
    if (tileImage == null)
    {
      tileImage = GameScreen2.loadImage(1392, 7654, 1);
    }
    if (overlayImage == null)
    {
      overlayImage = GameScreen2.loadImage(36674, 1265, 1);
    }
    if (labelImage == null)
    {
      labelImage = GameScreen2.loadImage(37939, 995, 1);
    }
    targetY = 0;
    targetX = 0;
  }

  /***************************************************************************/
  /**************************** Public methods ***********************************/
  /***************************************************************************/

  /**
   * Generates a new instance of the given level.
   *
   * @param level the level index
   */
  static void buildLevel(int level)
  {
    // Each level is 3072 bytes in the resource; level n starts at 3072 * n.
    GameScreen2.readResource(tileMap, "lvl", tileMap.length * level);

    // Create actor objects matching the index of whatever is on that tile
    int k = 1024;
    // Second layer, from index 1024: entity spawns. Cells hold id + 1, so 0 means empty.
    for (int y = 0; y < 32; y++)
    {
      for (int x = 0; x < 32; x++)
      {
        if (tileMap[k] != 0)
        {
          int idx = tileMap[k] - 1;
          // Pixel coordinates of the tile corner.
          int ex = x << 5;
          int ey = y << 5;
          switch (idx)
          {
            case 10:
            case 11:
            case 12:
              // Ids 10..12 become Walker variants 1..3; id 0 is variant 0.
              new Walker(ex, ey, idx - 9);
              break;
            case 0:
              new Walker(ex, ey, 0);
              break;
            case 1:
              new Swooper(ex, ey);
              break;
            case 2:
              new Walker2(ex, ey);
              break;
            case 3:
              new Burrower(ex, ey);
              break;
            case 4:
              new Patroller(ex, ey);
              break;
            case 5:
              new Patroller2(ex, ey);
              break;
            case 6:
              new Hopper(ex, ey);
              break;
            case 7:
              new Slider(ex, ey);
              break;
            case 9:
              // Id 9 stores tile coordinates, not pixels. Player2 is also given tile coordinates.
              Player2.flagX = x;
              Player2.flagY = y;
              break;
            case 8:
              new Player2(x, y);
          }
        }
        k++;
      }
    }
    // Third layer: Stage objects for ids 0..5. Other ids are ignored.
    k = 2048; // Advance to the next layer
    for (int y = 0; y < 32; y++)
    {
      for (int x = 0; x < 32; x++)
      {
        if (tileMap[k] != 0)
        {
          int idx = tileMap[k] - 1;
          int ex = x << 5;
          int ey = y << 5;
          switch (idx)
          {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
              new Stage(ex, ey, idx);
          }
        }
        k++;
      }
    }
  }

  /**
   * Loads the tiles of the given level and, if a saved state exists,
   * recreates the actors from it.
   *
   * @param level the level index
   */
  static void loadLevel(int level)
  {
    // Actors come from savedState, not the spawn layer. Each record is an int type id followed by
    // that entity's readState data; -55 ends the list.
    GameScreen2.readResource(tileMap, "lvl", tileMap.length * level);

    // If a saved state exists, create actor objects from the buffer
    if ((GameScreen2.savedLevel > -1) && (GameScreen2.savedState != null))
    {
      ByteArrayInputStream bais = new ByteArrayInputStream(GameScreen2.savedState);
      DataInputStream in = new DataInputStream(bais);
      // Any read error ends the restore quietly. Actors created so far are kept.
      try
      {
        int idx = 0;
        while ((idx = in.readInt()) != -55)
        {
          Entity actor = null;
          switch (idx)
          {
            case 0:
              actor = new Walker(0, 0, 0);
              break;
            case 1:
              actor = new Swooper(0, 0);
              break;
            case 2:
              actor = new Walker2(0, 0);
              break;
            case 3:
              actor = new Burrower(0, 0);
              break;
            case 4:
              actor = new Patroller(0, 0);
              break;
            case 5:
              actor = new Patroller2(0, 0);
              break;
            case 6:
              actor = new Hopper(0, 0);
              break;
            case 7:
              actor = new Slider(0, 0);
              break;
            case 8:
              actor = new Player2(0, 0);
              break;
            case 9:
              // Index -1 is a placeholder until readState fills the state in.
              actor = new Stage(0, 0, -1);
          }
          if (actor != null)
          {
            actor.readState(in);
          }
        }
        in.close();
        bais.close();
      }
      catch (Exception e)
      {
      }
    }
  }

  /**
   * Check if the tile at the specified point is passable.
   * Points are in unscaled pixel coordinates (x32 from tile coordinates).
   *
   * @param x pixel x coordinate
   * @param y pixel y coordinate
   * @return boolean value; true if the tile ID is blank or overlapable, or
   *         the point is outside the map
   */
  public static boolean isFree(int x, int y)
  {
    int xi = x >> 5;
    int yi = y >> 5;
    // Points outside the map count as free.
    if ((xi < 0) || (xi >= 32) || (yi < 0) || (yi >= 32))
    {
      return true;
    }
    // Stored values are id + 1, so an empty cell gives id -1, which is not free.
    byte id = (byte) (tileMap[(yi << 5) + xi] - 1);
    if ((id == 0) || (id == 22) || (id == 23))
    {
      return true;
    }
    return false;
  }

  /**
   * Check if the tile at the specified point is landable.
   * Points are in unscaled pixel coordinates (x32 from tile coordinates).
   *
   * @param x pixel x coordinate
   * @param y pixel y coordinate
   * @return boolean value; true if the tile can be landed on, or the point
   *         is outside the map
   */
  public static boolean isLandable(int x, int y)
  {
    int xi = x >> 5;
    int yi = y >> 5;
    if ((xi < 0) || (xi >= 32) || (yi < 0) || (yi >= 32))
    {
      return true;
    }
    byte id = (byte) (tileMap[(yi << 5) + xi] - 1);
    // Water, ids 22 and 23, and the pits a Burrower leaves (ids -1 to -3) are not landable.
    if ((id <= 0) || (id == 22) || (id == 23))
    {
      return false;
    }
    // Ids above 12 are always landable. Ids 1..12 are animated and landable only while their
    // current frame maps to 1..7.
    if (id > 12)
    {
      return true;
    }
    id = (byte) animFrameMap[animIndex[id]];
    if ((id <= 0) || (id > 7))
    {
      return false;
    }
    return true;
  }

  /**
   * Check if the tile at the specified point is blocking.
   * Points are in unscaled pixel coordinates (x32 from tile coordinates).
   *
   * @param x pixel x coordinate
   * @param y pixel y coordinate
   * @return boolean value; true if the tile ID is above 12, or the point is
   *         outside the map
   */
  public static boolean isBlocking(int x, int y)
  {
    int xi = x >> 5;
    int yi = y >> 5;
    if ((xi < 0) || (xi >= 32) || (yi < 0) || (yi >= 32))
    {
      return true;
    }
    byte id = (byte) (tileMap[(yi << 5) + xi] - 1);
    // An empty cell (id -1) and animated ids never block.
    if (id > 12)
    {
      return true;
    }
    return false;
  }

  /**
   * Returns the tile ID for the bg tile under the actor.
   * The passed in points are pixel coordinates (x32 from tile coordinates).
   *
   * @param x pixel x coordinate
   * @param y pixel y coordinate
   * @return byte - the tile ID of the given tile
   */
  public static byte tileAt(int x, int y)
  {
    // No bounds check; x and y must lie within 0..1023.
    return (byte) (tileMap[((y >> 5) << 5) + (x >> 5)] - 1);
  }

//--------------------------------------------------------------------------

  /**
   * Returns the tile ID for overlay layer at the point specified.
   * The passed in points are pixel coordinates (x32 from tile coordinates).
   *
   * @param x pixel x coordinate
   * @param y pixel y coordinate
   * @return byte - the tile ID of the given tile
   */
  public static byte overlayTileAt(int x, int y)
  {
    return (byte) (tileMap[1024 + ((y >> 5) << 5) + (x >> 5)] - 1);
  }

//--------------------------------------------------------------------------

  /**
   * Sets the tile ID for the tile at the point specified.
   * The passed in points are pixel coordinates (x32 from tile coordinates).
   *
   * @param x pixel x coordinate
   * @param y pixel y coordinate
   * @param id the new tile ID
   */
  public static void setTile(int x, int y, byte id)
  {
    // Stores id + 1 to keep the encoding tileAt undoes.
    tileMap[((y >> 5) << 5) + (x >> 5)] = (byte) (id + 1);
  }

//--------------------------------------------------------------------------

  /**
   * Centers the display on the player, accounting for the map edges.
   */
  public static void centerCamera()
  {
    // Half the screen (120, 160), with 17 more pixels of view above the player. The limits are
    // 1024 - 240 = 784 and 1024 - 320 = 704.
    cameraX = Player2.playerX - 120;
    cameraY = Player2.playerY - 160 - 17;
    if (cameraX < 0)
    {
      cameraX = 0;
    }
    if (cameraY < 0)
    {
      cameraY = 0;
    }
    if (cameraX > 784)
    {
      cameraX = 784;
    }
    if (cameraY > 704)
    {
      cameraY = 704;
    }
  }

  /**
   * Set the display in the given location, accounting for the map edges.
   * @param x new cameraX value
   * @param y new cameraY value
   */
  public static void setCamera(int x, int y)
  {
    cameraX = x;
    cameraY = y;
    if (cameraX < 0)
    {
      cameraX = 0;
    }
    if (cameraY < 0)
    {
      cameraY = 0;
    }
    if (cameraX > 784)
    {
      cameraX = 784;
    }
    if (cameraY > 704)
    {
      cameraY = 704;
    }
  }

  /**
   * Move the camera one tile in the given direction.
   *
   * @param dir direction to move
   */
  public final void startMove(int dir)
  {
    // Requests are ignored while a scroll is running. Any dir outside 0..3 keeps the previous
    // target.
    if (scrolling)
    {
      return;
    }
    scrolling = true;
    switch (dir)
    {
      case 0: // UP
        targetX = cameraX;
        targetY = cameraY - 32;
        break;
      case 1: // DOWN
        targetX = cameraX;
        targetY = cameraY + 32;
        break;
      case 2: // LEFT
        targetX = cameraX - 32;
        targetY = cameraY;
        break;
      case 3: // RIGHT
        targetX = cameraX + 32;
        targetY = cameraY;
        break;
    }
    if (targetX < 0)
    {
      targetX = 0;
    }
    if (targetY < 0)
    {
      targetY = 0;
    }
    if (targetX > 784)
    {
      targetX = 784;
    }
    if (targetY > 704)
    {
      targetY = 704;
    }
  }

//--------------------------------------------------------------------------

  /**
   * Paints the floor for the level.
   *
   * @param g graphics context
   */
  public static void paintFloor(Graphics g)
  {
    byte[] floor = new byte[]
    {
      0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 7, 0, 0, 15, 0, 0, 0, 0, 0, 0, 0,
      16, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 7,
      0, 0, 0, 0, 0, 18, 17, 18, 17, 18, 17, 18, 17
    };
    int k = 0, col = 0, x = 0, y = 0;

    // Start so that the last rows of the pattern line up with the bottom
    //   of the screen
    col = (((((floor.length / 8) << 5) - 320) / 32) << 3);
    if (col < 0)
    {
      col = 0;
    }
    for (y = 0; y < 320; y += 32)
    {
      for (x = -8; x < 240; x += 32)
      {
        g.setClip(x, y, 32, 32);
        g.clipRect(0, 0, 240, 320);
        // k is a 32-pixel column in tileImage. The pattern wraps when exhausted.
        k = floor[col++];
        if (col >= floor.length)
        {
          col = 0;
        }
        g.drawImage(tileImage, x - (k << 5), y, Graphics.TOP | Graphics.LEFT);
      }
    }
    g.setClip(0, 0, 240, 320);
  }

  /**
   * Paints the plain tile.
   *
   * @param g graphics context
   */
  public static void paintPlain(Graphics g)
  {
    for (int y = 0; y < 320; y += 32)
    {
      for (int x = -8; x < 240; x += 32)
      {
        g.setClip(x, y, 32, 32);
        g.clipRect(0, 0, 240, 320);
        g.drawImage(tileImage, x, y, Graphics.TOP | Graphics.LEFT);
      }
    }
    g.setClip(0, 0, 240, 320);
  }

  /**
   * Paints the currently defined tile map.
   * Label graphics are drawn on label tiles, and entities are drawn
   * row by row, from top to bottom as they occur in the tile grid.
   *
   * @param g graphics context
   */
  public static void paintWorld(Graphics g)
  {
    int col = (cameraX >> 5);
    int row = (cameraY >> 5);
    int x0 = cameraX & 31;
    int y0 = 0 - (cameraY & 31);
    int k = 0, x = 0, y = 0;
    for (y = y0, row = (cameraY >> 5); y < 320; y += 32, row++)
    {
      for (x = 0 - x0, col = (cameraX >> 5); x < 240; x += 32, col++)
      {
        // First layer:
        g.setClip(0, 0, 240, 320);
        g.clipRect(x, y, 32, 32);
        k = tileMap[(row << 5) + col] - 1;

        // First layer: base tile layer
        if (k < 0)
        {
          // Negative values draw column -k, so an empty cell (k = -1) draws column 1.
          g.drawImage(tileImage, x - (-k << 5), y, Graphics.TOP | Graphics.LEFT);
        }
        else if (k <= 12)
        {
          if (k != 0)
          {
            // Ids 1..12 draw whatever frame they are currently on.
            k = animFrameMap[animIndex[k]];
          }
          if (k <= 9)
          {
            // Draw the base tile and the label image
            g.drawImage(tileImage, x, y, Graphics.TOP | Graphics.LEFT);
            // Frames 1..9 put label k - 1 on the base tile. Its width is the gap between
            // neighbouring labelOffsets.
            if (k > 0)
            {
              // Draw the image centered horizontally, 5 pixels from the top
              int off = k - 1;
              int cx0 = x + (32 - (labelOffsets[off + 1] - labelOffsets[off]) >> 1);
              int cy0 = y + 5;
              g.clipRect(cx0, cy0, labelOffsets[off + 1] - labelOffsets[off], 21);
              g.drawImage(labelImage, cx0 - labelOffsets[off], cy0, Graphics.TOP | Graphics.LEFT);
            }
          }
          else
          {
            // Frames 10..12 draw columns 1..3.
            k -= 9; // base tile!
            g.drawImage(tileImage, x - (k << 5), y, Graphics.TOP | Graphics.LEFT);
          }
        }
        else
        {
          // Ids above 12 draw column id - 9; for example, id 13 uses column 4.
          k -= 9; /// base tile
          g.drawImage(tileImage, x - (k << 5), y, Graphics.TOP | Graphics.LEFT);

          // Second layer: overlays
          if ((k >= 10) && (k <= 14))
          {
            // the overlay reaches into the tile above, or higher
            k = overlayFrames[k - 10];
            int y1 = y - 32; // paint the overlay for this tile
            g.setClip(0, 0, 240, 320);
            g.clipRect(x, y1, 32, 32);
            g.drawImage(overlayImage, x - (k << 5), y1, Graphics.TOP | Graphics.LEFT);
            // Overlay column 5 (tile id 22) reaches two tiles up, its upper half being overlay
            // column 1.
            if (k == 5)
            {
              y1 -= 32; // one more tile above
              g.setClip(0, 0, 240, 320);
              g.clipRect(x, y1, 32, 32);
              g.drawImage(overlayImage, x - 32, y1, Graphics.TOP | Graphics.LEFT);
            }
          }
        }
      }

      // Draw actors in the level, matching current row
      Entity.paintRow(g, row);
    }
    // Actors in the first row below the screen can still reach up into view.
    if (row < 32)
    {
      Entity.paintRow(g, row);
    }
    // Overlays of the rows below the screen that reach up into it
    for (; (y < 992) && (y < 384); y += 32, row++)
    {
      for (x = 0 - x0, col = (cameraX >> 5); x < 240; x += 32, col++)
      {
        // Two extra rows (y < 384) are scanned, since overlays reach at most two tiles up.
        g.setClip(0, 0, 240, 320);
        g.clipRect(x, y, 32, 32);
        k = tileMap[(row << 5) + col] - 1;
        if (k > 12)
        {
          k -= 9; // base tile
          if ((k >= 10) && (k <= 14))
          {
            // the overlay reaches into the tile above, or higher
            k = overlayFrames[k - 10];
            int y1 = y - 32; // paint the overlay for this tile
            g.setClip(0, 0, 240, 320);
            g.clipRect(x, y1, 32, 32);
            g.drawImage(overlayImage, x - (k << 5), y1, Graphics.TOP | Graphics.LEFT);
            if (k == 5)
            {
              y1 -= 32; // one more tile above
              g.setClip(0, 0, 240, 320);
              g.clipRect(x, y1, 32, 32);
              g.drawImage(overlayImage, x - 32, y1, Graphics.TOP | Graphics.LEFT);
            }
          }
        }
      }
    }
    g.setClip(0, 0, 240, 320);
  }

  /**
   * Advances time of animation tiles.
   */
  final void advance(int delta)
  {
    frameDelta = delta;
    animTimerA += frameDelta;
    // Strictly greater: a timer only advances after exceeding its period.
    if (animTimerA > periodA)
    {
      animTimerA %= periodA;
      for (int i = 0; i < animIndex.length; i += 2)
      {
        animIndex[i]++;
        if (animIndex[i] >= animFrameMap.length)
        {
          animIndex[i] = 0;
        }
      }
    }
    animTimerB += frameDelta;
    if (animTimerB > periodB)
    {
      animTimerB %= periodB;
      for (int i = 1; i < animIndex.length; i += 2)
      {
        animIndex[i]++;
        if (animIndex[i] >= animFrameMap.length)
        {
          animIndex[i] = 0;
        }
      }
    }
    if (scrolling)
    {
      if (targetX > cameraX)
      {
        // One tile per 300 units of delta. For example, delta 50 moves 32 * 50 / 300 = 5 pixels. A
        // delta under 10 moves nothing.
        cameraX = Math.min(targetX, cameraX + ((delta * 32) / 300));
      }
      else if (targetX < cameraX)
      {
        cameraX = Math.max(targetX, cameraX - ((delta * 32) / 300));
      }
      if (targetY > cameraY)
      {
        cameraY = Math.min(targetY, cameraY + ((delta * 32) / 300));
      }
      else if (targetY < cameraY)
      {
        cameraY = Math.max(targetY, cameraY - ((delta * 32) / 300));
      }

      // If the camera matches the destination, then we're out of the scroll.
      if ((cameraX == targetX) && (cameraY == targetY))
      {
        scrolling = false;
      }
    }
  }
}
