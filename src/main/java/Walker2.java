/*
 * Enemy that idles, turns toward the player, and plays an attack that ends the game when the
 * player comes near. update drives a three-state machine. State 0 idles and checks range. State 1
 * attacks and calls gameOver on its third step. State 2 plays a stunned sequence and then
 * deactivates the walker. tryMove shifts it one tile to a free neighbour and enters state 2, or
 * deactivates it at once. draw looks up the current frame's rectangle in the sprite sheet, and
 * readState and writeState use the same field order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class Walker2 extends Entity
{

  /** Sprite image for walker enemies. */
  public static Image image;

  /** Regions of the sprite image for each frame. */
  private static final short[] frameRects =
  {
    0, 0, 33, 24,
    33, 0, 33, 24,
    66, 0, 36, 24,
    0, 24, 36, 24,
    36, 24, 33, 24,
    69, 24, 36, 24,
    105, 0, 26, 19,
    105, 20, 32, 28,
    137, 4, 40, 44,
    137, 0, 21, 4
  };

  /** Horizontal draw offsets for each frame. */
  private static final byte[] frameOffsets =
  {
    3, 3, 4, 4, 3, 4, 0, 2, -6, 0
  };

  /** Animation sequences for each state. */
  private static final short[][] animSequences =
  {
    {0, 0, 0, 1, 1, 1},
    {2, 3, 2, 4, 5, 1, 1, 1},
    {8, 6, 6, 7, 7, 6, 6, 7, 6}
  };

  private int animState = 0;

  private int frameIndex = 0;

  /**
   * Field initializers run in declaration order, so this reads animSequences[0][0] and starts at
   * frame 0.
   */
  private int frame = animSequences[animState][frameIndex];

  private int frameTimer = 0;

  /**
   * Copied from the start position and carried through save data.
   */
  private int prevX;

  private int prevY;

  private boolean active = true;

  private boolean facingLeft = true;

  Walker2(int x, int y)
  {
    // Same 16.16 fixed-point tile-center position as the other entities: tile pixel plus 16,
    // shifted left 16.
    posX = ((x + 16) << 16);
    posY = ((y + 16) << 16);
    prevX = posX;
    prevY = posY;
    frameIndex = 0;
    frameTimer = 0;
    animState = 0;
    type = 2;
  }

  public final void reset()
  {
  }

  public final void draw(Graphics g)
  {
    if ((frame < 0) || (!active))
    {
      return;
    }
    int frameX = (posX >> 16) - TileMap.cameraX;
    int frameY = (posY >> 16) - TileMap.cameraY;
    g.setClip(0, 0, 240, 320);
    // The frame is refreshed from the state and step before its rectangle is read.
    frame = animSequences[animState][frameIndex];
    // Each frame owns four entries in frameRects (x, y, width, height), so frame 3 reads entries
    // 12 to 15: 0, 24, 36, 24.
    int sx = frameRects[(frame << 2) + 0];
    int sy = frameRects[(frame << 2) + 1];
    int w = frameRects[(frame << 2) + 2];
    int h = frameRects[(frame << 2) + 3];
    // Centers the frame on posX after widening it by its offset: frame 0 is 33 wide with offset 3,
    // so x = frameX - 18.
    int x = frameX - ((w + frameOffsets[frame]) >> 1);
    if (facingLeft)
    {
      x -= 2;
    }
    else
    {
      x += 2;
    }
    // The stunned state draws 16 pixels lower than the others.
    if (animState == 2)
    {
      frameY += 16;
    }
    // The sprite's bottom edge rests on the position.
    int y = frameY - h;
    g.clipRect(x, y, w, h);
    g.clipRect(0, 0, 240, 320);
    if (facingLeft)
    {
      // Sheet frames face left, and the sheet is shifted to put (sx, sy) at (x, y). Facing right
      // uses a mirrored region instead.
      g.drawImage(image, x - sx, y - sy, Graphics.TOP | Graphics.LEFT);
    }
    else
    {
      g.drawRegion(image, sx, sy, w, h, Sprite.TRANS_MIRROR, x, y, Graphics.TOP | Graphics.LEFT);
    }
    // Brings y back to the bottom edge used before the stunned drop.
    y += h;
    if (animState == 2)
    {
      y -= 16;
    }

    // Second part of the sprite
    if (frame == 3)
    {
      // Frame 3 has an extra piece, rectangle 9 (21 by 4 at 137,0), drawn beside it on the side it
      // faces.
      g.setClip(0, 0, 240, 320);
      sx = frameRects[9 << 2];
      sy = frameRects[(9 << 2) + 1];
      w = frameRects[(9 << 2) + 2];
      h = frameRects[(9 << 2) + 3];
      if (facingLeft)
      {
        x = x - w;
      }
      else
      {
        // Facing right, the piece starts past the right edge of frame 3, which is 36 wide.
        x = x + frameRects[(3 << 2) + 2];
      }
      // Puts the piece's top 13 pixels above the sprite's bottom edge.
      y -= (24 - 11);
      g.clipRect(x, y, w, h);
      g.clipRect(0, 0, 240, 320);
      if (facingLeft)
      {
        g.drawImage(image, x - sx, y - sy, Graphics.TOP | Graphics.LEFT);
      }
      else
      {
        g.drawRegion(image, sx, sy, w, h, Sprite.TRANS_MIRROR, x, y, Graphics.TOP | Graphics.LEFT);
      }
    }
    g.setClip(0, 0, 240, 320);
  }

  public final void update(int delta)
  {
    if (!active)
    {
      return;
    }
    frameTimer += delta;
    switch (animState)
    {
      case 0:
        // Each step lasts 240 units of delta. The modulo keeps leftover time, so a timer of 250
        // advances one step and keeps 10.
        if (frameTimer >= 240)
        {
          frameTimer %= 240;
          if (++frameIndex >= animSequences[animState].length)
          {
            frameIndex = 0;

            // Facing check
            if ((Player2.instance != null) && (Player2.instance.posX != posX))
            {
              // At the end of each idle loop the walker turns toward the player, unless both have
              // the same x.
              facingLeft = (Player2.instance.posX < posX);
            }
          }
        }

        // Face the player and attack when the player is within range
        int facingDir;
        if ((Player2.isEnding()) || (Player2.instance == null))
        {
          facingDir = 0;
        }
        else
        {
          int deltaY = posY - Player2.instance.posY;
          int deltaX = posX - Player2.instance.posX;
          // The bounds are in 16.16 fixed point: 1835008 is 28 pixels, 1048576 is 16 and 3145728
          // is 48. The player must be within 48 pixels sideways, at most 28 below and at most 16
          // above.
          if ((-1835008 <= deltaY) && (deltaY <= 1048576) && (-3145728 <= deltaX) && (deltaX <= 3145728))
          {
            facingLeft = (deltaX > 0);
            facingDir = facingLeft ? -1 : 1;
          }
          else
          {
            facingDir = 0;
          }
        }
        // Both directions start the same attack. The branch only picks the facing, which was
        // already set above.
        if (facingDir < 0)
        {
          frameTimer = 0;
          frameIndex = 0;
          animState = 1;
        }
        else if (facingDir > 0)
        {
          frameTimer = 0;
          frameIndex = 0;
          animState = 1;
        }
        break;
      case 1:
        if (frameTimer >= 240)
        {
          frameTimer %= 240;
          // Step 2 of the attack sequence (frame 2) ends the game unless the player's ending has
          // begun.
          if ((frameIndex == 2) && (!Player2.isEnding()))
          {
            Player2.instance.gameOver();
          }
          if (++frameIndex >= animSequences[animState].length)
          {
            frameTimer = 0;
            frameIndex = 0;
            animState = 0;
          }
        }
        break;
      case 2:
        if (frameTimer >= 240)
        {
          frameTimer %= 240;
          // After the last stunned frame the walker is deactivated and parked at 0,0.
          if (++frameIndex >= animSequences[animState].length)
          {
            frameTimer = 0;
            frameIndex = 0;
            animState = 0;
            active = false;
            posY = 0;
            posX = 0;
          }
        }
    }
    frame = animSequences[animState][frameIndex];
  }

  /**
   * Moves the walker one tile left or right, or one tile diagonally down,
   * depending on the available empty space. If there is no room, the walker
   * is deactivated.
   */
  public final void tryMove()
  {
    // Tries left first. The target tile must be free on the map and free of entities, and the tile
    // beyond it free of entities. Then it tries right the same way, then down-left and down-right,
    // which check only the target tile.
    int x1 = (posX >> 16) - 32;
    int y1 = posY >> 16;
    if ((TileMap.isFree(x1, y1)) && (entityAt(x1 >> 5, y1 >> 5, this) == null) && (entityAt(x1 - 32 >> 5, y1 >> 5, this) == null))
    {
      facingLeft = true;
      // 2097152 is 32 << 16, one tile in fixed point.
      posX -= 2097152;
      enterStunned();
      return;
    }
    int x2 = (posX >> 16) + 32;
    int y2 = posY >> 16;
    if ((TileMap.isFree(x2, y2)) && (entityAt(x2 >> 5, y2 >> 5, this) == null) && (entityAt(x2 + 32 >> 5, y2 >> 5, this) == null))
    {
      facingLeft = false;
      posX += 2097152;
      enterStunned();
      return;
    }
    int x3 = (posX >> 16) - 32;
    int y3 = (posY >> 16) + 32;
    if ((TileMap.isFree(x3, y3)) && (entityAt(x3 >> 5, y3 >> 5, this) == null))
    {
      facingLeft = true;
      posY += 2097152;
      posX -= 2097152;
      enterStunned();
      return;
    }
    int x4 = (posX >> 16) + 32;
    int y4 = (posY >> 16) + 32;
    if ((TileMap.isFree(x4, y4)) && (entityAt(x4 >> 5, y4 >> 5, this) == null))
    {
      facingLeft = false;
      posY += 2097152;
      posX += 2097152;
      enterStunned();
      return;
    }
    // With no free spot, the walker is removed at once without the stunned animation, using the
    // same sound.
    frameTimer = 0;
    frameIndex = 0;
    animState = 0;
    active = false;
    posY = 0;
    posX = 0;
    SoundManager.play(3);
  }

  /**
   * Starts the third animation, after which the walker is deactivated.
   */
  private void enterStunned()
  {
    frameTimer = 0;
    animState = 2;
    frameIndex = 0;
    // Set now so a draw before the next update shows the first stunned frame.
    frame = animSequences[animState][frameIndex];
    SoundManager.play(3);
  }

  public final void readState(DataInputStream in) throws IOException
  {
    // Reads fields in exactly the order writeState writes them, so any change must be made in both
    // methods.
    posX = in.readInt();
    posY = in.readInt();
    prevX = in.readInt();
    prevY = in.readInt();
    frame = in.readInt();
    frameTimer = in.readInt();
    frameIndex = in.readInt();
    animState = in.readInt();
    active = in.readBoolean();
    facingLeft = in.readBoolean();
  }

  public final void writeState(DataOutputStream out) throws IOException
  {
    out.writeInt(posX);
    out.writeInt(posY);
    out.writeInt(prevX);
    out.writeInt(prevY);
    out.writeInt(frame);
    out.writeInt(frameTimer);
    out.writeInt(frameIndex);
    out.writeInt(animState);
    out.writeBoolean(active);
    out.writeBoolean(facingLeft);
  }
}
