/*
 * Places a fixed flag image in the world. The constructor turns tile-grid pixel coordinates into a
 * 16.16 fixed-point position at the tile's center and loads the image. draw maps that position to
 * the screen through the tile map's camera. update and the save-state methods do nothing.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Flag extends Entity
{

  /***************************************************************************/
  /**************************** Instance fields ******************************/
  /***************************************************************************/

  private boolean visible = true;

  private Image flagImage;

  Flag(int x, int y)
  {
    // Adding 16 moves to the middle of a 32-pixel tile, and the shift stores it as 16.16 fixed
    // point, so x = 64 gives posX = 80 << 16.
    posX = ((x + 16) << 16);
    posY = ((y + 16) << 16);
    System.out.println("new Flag x = " + x + ", y = " + y);
    type = 10;
    if (flagImage == null)
    {
      flagImage = GameScreen2.loadImage(41130, 276, 2);
    }
  }

  /***************************************************************************/
  /**************************** Public methods *******************************/
  /***************************************************************************/

  /**
   * Release the image resources.
   */
  public final void reset()
  {
    flagImage = null;
  }

  public final void draw(Graphics g)
  {
    if (!visible)
    {
      return;
    }
    int frameX = 0 - TileMap.cameraX + (posX >> 16);
    int frameY = 0 - TileMap.cameraY + (posY >> 16);
    g.setClip(0, 0, 240, 320);
    // The anchor puts the image's bottom-center on the flag's position.
    g.drawImage(flagImage, frameX, frameY, Graphics.BOTTOM | Graphics.HCENTER);
  }

  public final void update(int delta)
  {
  }

  public final void readState(DataInputStream in)
  {
  }

  public final void writeState(DataOutputStream out)
  {
  }
}
