/*
 * Plays the routes of all levels one after another from a single start at level 1, passing between
 * levels through the summary and the next level's messages. play runs one route move by move with
 * Play's fixed frames and fails on any life lost. waitUntil and nearestMoleJustHid supply the
 * waits of the p, b, x and h moves.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Every level can be finished from its start. A route is a list of moves: U D L R steps, t and a
 * direction turns, T throws, w waits 3 s, p and a direction waits until the platform there comes
 * up, b boards the mount that comes there, x waits until the mount reaches land that way and steps
 * off, h waits until the nearest mole has just gone down.
 */
public class LevelsTest
{
  /**
   * Route n is for level n + 1 and starts where that level's messages leave the player.
   */
  static final String[] ROUTES =
  {
    "R R R R R D D L L L L L L D D pR R R R D D R R D",
    "R R R R D D D D D R R R R R tU T w U L R R D D",
    "R R R bR xR R R R D D D L L R R bR xR R L D D",
    "R R R R R R R D D D R T w R R R R D D bD xR R R L D R D D",
    "R R R bR xR R R R R D D D R bD xD R R D",
    "R R R R h R D D h D R R R R R D D R R R h R D D",
    "R R R R R R R pD D tL T w D D L L L L L D D R R",
    "R R R R R R R D D D T w D D L L L R R R D bD xR R R R D",
    "R R R pR R h R D D bD xD R R R R D",
    "R R R R R R T w R R R R D D bD xR R R h R D D D",
  };

  static int direction(char c)
  {
    return "UDLR".indexOf(c);
  }

  static void play(String route) throws Exception
  {
    String[] moves = route.split(" ");
    int lives = Player2.lives;
    for (int i = 0; i < moves.length; i++)
    {
      String m = moves[i];
      char c = m.charAt(0);
      // tx, ty is the tile next to the player in the move's direction, or the player's own tile
      // when there is no direction; at (3, 1), pR gives (4, 1).
      int d = m.length() > 1 ? direction(m.charAt(1)) : -1;
      int tx = Play.tileX() + (d < 0 ? 0 : Play.DX[d]), ty = Play.tileY() + (d < 0 ? 0 : Play.DY[d]);
      if (c == 't')
      {
        if (Play.facing() != d) Play.key(Play.DIRECTION_KEYS[d]);
      }
      else if (c == 'T')
      {
        Play.key(Play.FIRE);
      }
      else if (c == 'w')
      {
        Play.frames(40);
      }
      else if (c == 'p')
      {
        // Waiting for the tile to go and then come back makes the step land as a platform rises.
        // Tile numbers become pixels by << 5, 32 pixels a tile.
        waitUntil(m, () -> !TileMap.isLandable(tx << 5, ty << 5));
        waitUntil(m, () -> TileMap.isLandable(tx << 5, ty << 5));
        Play.step(d);
      }
      else if (c == 'b')
      {
        if (Play.facing() != d) Play.key(Play.DIRECTION_KEYS[d]);
        waitUntil(m, () -> { Entity e = Entity.entityAt(tx, ty, Player2.instance); return e instanceof Hopper || e instanceof Patroller2; });
        Play.key(Play.DIRECTION_KEYS[d]);
        assertNotNull(m, Player2.linked);
      }
      else if (c == 'x')
      {
        // The target is one tile ahead of the player's current pixel, since riding the mount has
        // moved the player away from tx, ty.
        waitUntil(m, () -> TileMap.isLandable(((Player2.instance.posX >> 16) + 32 * Play.DX[d]), ((Player2.instance.posY >> 16) + 32 * Play.DY[d])));
        Play.step(d);
      }
      else if (c == 'h')
      {
        waitUntil(m, () -> nearestMoleJustHid());
      }
      else
      {
        Play.step(direction(c));
      }
      // Messages opened by a move are closed with fire, but not once Player2.finished is set, so a
      // caller can still read that list.
      while (GameScreen.showingList && !Player2.finished)
      {
        Play.key(Play.FIRE);
      }
      assertTrue("move " + i + " " + m + " at " + Play.tileX() + "," + Play.tileY() + " lives " + Player2.lives, Player2.lives == lives && !Player2.isEnding());
    }
  }

  interface Condition
  {
    boolean holds() throws Exception;
  }

  static void waitUntil(String what, Condition c) throws Exception
  {
    // Fails after 2000 frames, 150 s of game time.
    for (int i = 0; !c.holds(); i++)
    {
      assertTrue(what, i < 2000);
      Play.frames(1);
    }
  }

  static boolean nearestMoleJustHid() throws Exception
  {
    for (int x = Play.tileX() - 2; x <= Play.tileX() + 2; x++)
    {
      for (int y = Play.tileY() - 2; y <= Play.tileY() + 2; y++)
      {
        Entity e = Entity.entityAt(x, y, Player2.instance);
        if (e instanceof Burrower)
        {
          // Only the first Burrower in the 5 by 5 tiles around the player is judged, and it has
          // just hidden when in state 0 with stateTimer under 100; with none near, the wait ends
          // at once.
          return ((Integer) Phone.field(e, "state")).intValue() == 0 && ((Integer) Phone.field(e, "stateTimer")).intValue() < 100;
        }
      }
    }
    return true;
  }

  @Test
  public void everyLevelCanBeFinished() throws Exception
  {
    Play.levelOne();
    for (int n = 0; n < ROUTES.length; n++)
    {
      play(ROUTES[n]);
      assertTrue("level " + (n + 1) + " at " + Play.tileX() + "," + Play.tileY() + " stages " + Stage.progress + " early " + Player2.finished, Play.flag("levelFinished"));
      if (n < ROUTES.length - 1)
      {
        Play.key(Play.SOFT_LEFT); // the plane-parts summary
        Play.key(Play.SOFT_LEFT); // the next level
        assertEquals(n + 1, GameScreen.level);
        Play.confirmMessages();
      }
    }
  }
}
