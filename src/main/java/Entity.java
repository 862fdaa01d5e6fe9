import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Base of every actor on the map. Each entity adds itself to one list when constructed; the list
 * is updated every frame, kept in draw order and drawn row by row by TileMap.paintWorld.
 */
public abstract class Entity
{
  /** Every live entity, in creation order until postUpdate sorts it into draw order. */
  private static Vector entities = new Vector();

  /** Position in 16.16 fixed-point map pixels. */
  public int posX;
  public int posY;

  /** Type id, as TileMap.loadLevel reads it back from a snapshot. */
  public int type;

  /** Added to posY when ordering and placing the entity in a draw row. */
  public int zOffset;

  Entity()
  {
    entities.addElement(this);
  }

  public abstract void draw(Graphics g);

  public abstract void update(int dt);

  public abstract void readState(DataInputStream in) throws IOException;

  public abstract void writeState(DataOutputStream out) throws IOException;

  /** Clears what outlives the instance. */
  public abstract void reset();

  static void clearEntities()
  {
    for (int i = 0; i < entities.size(); i++)
    {
      ((Entity) entities.elementAt(i)).reset();
    }
    entities.removeAllElements();
  }

  static void updateAll(int dt)
  {
    for (int i = 0; i < entities.size(); i++)
    {
      ((Entity) entities.elementAt(i)).update(dt);
    }
  }

  /** Sorts the list by posY + zOffset, keeping the order of equal keys. */
  static void postUpdate()
  {
    for (int i = 1; i < entities.size(); i++)
    {
      Entity e = (Entity) entities.elementAt(i);
      int j = i;
      while (j > 0 && ((Entity) entities.elementAt(j - 1)).posY + ((Entity) entities.elementAt(j - 1)).zOffset > e.posY + e.zOffset)
      {
        entities.setElementAt(entities.elementAt(j - 1), j);
        j--;
      }
      entities.setElementAt(e, j);
    }
  }

  /** Draws the entities whose posY + zOffset lies in the given tile row. */
  static void paintRow(Graphics g, int row)
  {
    for (int i = 0; i < entities.size(); i++)
    {
      Entity e = (Entity) entities.elementAt(i);
      if ((e.posY + e.zOffset) >> 21 == row)
      {
        e.draw(g);
      }
    }
  }

  /** The first entity other than except on tile (tx, ty), or null. */
  static Entity entityAt(int tx, int ty, Entity except)
  {
    for (int i = 0; i < entities.size(); i++)
    {
      Entity e = (Entity) entities.elementAt(i);
      if (e != except && e.posX >> 21 == tx && e.posY >> 21 == ty)
      {
        return e;
      }
    }
    return null;
  }

  /** Each entity's type id and state, then -55: the form TileMap.loadLevel reads. */
  static byte[] snapshot()
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    try
    {
      for (int i = 0; i < entities.size(); i++)
      {
        Entity e = (Entity) entities.elementAt(i);
        out.writeInt(e.type);
        e.writeState(out);
      }
      out.writeInt(-55);
      out.close();
    }
    catch (IOException e)
    {
    }
    return bytes.toByteArray();
  }
}
