/*
 * Checks saving from the in-game pause prompt and continuing from the main menu. Part of level 1
 * is played with Play's fixed frames, then saved through the canvas's own loop, and the Start list
 * then offers Continue and New game. Continue must bring back the player's position, the clock and
 * the collected stage, also after moving on to level 2. New game must count stages from 0 again.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ContinueTest
{
  /** From play, with the game's own loop running: the pause prompt, then its right soft key. */
  static void saveToMenu() throws Exception
  {
    // Play keeps the canvas loop paused, so it is released for these real presses. The first right
    // soft key opens the prompt, the second saves and leaves, and state 2 is the main menu.
    Phone.canvas.paused = false;
    Phone.press(Phone.SOFT_RIGHT);
    assertTrue(Play.flag("showingPrompt"));
    Phone.press(Phone.SOFT_RIGHT);
    Phone.waitFor(2, 3000);
  }

  @Test
  public void theGameSavedFromThePromptContinuesAsItWasOrStartsAnew() throws Exception
  {
    Play.levelOne();
    LevelsTest.play("R R R R R D D L L L L L");
    Play.frames(20);
    int x = Player2.instance.posX, y = Player2.instance.posY;
    long clock = GameScreen.elapsedMillis;
    saveToMenu();
    assertEquals(0, GameScreen2.savedLevel);
    assertEquals(1, Stage.progress);
    MenuTest.open(0, 3);
    assertArrayEquals(new String[] {"Continue", "New game"}, MenuTest.labels("menuItemLabels"));
    Play.openSelected(); // Continue
    assertEquals(x, Player2.instance.posX);
    assertEquals(y, Player2.instance.posY);
    assertTrue(GameScreen.elapsedMillis >= clock);
    assertEquals(1, Stage.progress);
    // The route ended on tile (3, 3), where the stage was picked up.
    assertNull("the collected stage stays collected", Entity.entityAt(3, 3, Player2.instance));
    LevelsTest.play("L D D pR R R R D D R R D");
    assertTrue(Play.flag("levelFinished"));
    Play.key(Play.SOFT_LEFT);
    Play.key(Play.SOFT_LEFT);
    Play.confirmMessages();
    LevelsTest.play("R R R R");
    assertEquals(1, Stage.progress);
    saveToMenu();
    MenuTest.open(0, 3);
    Play.openSelected(); // Continue
    java.util.Vector entities = (java.util.Vector) Phone.get(Entity.class, "entities");
    for (int i = 0; i < entities.size(); i++)
    {
      Object e = entities.elementAt(i);
      assertFalse("a collected stage or a carried slider is not drawn again", (e instanceof Stage && ((Stage) e).visible || e instanceof Slider && ((Slider) e).active) && ((Entity) e).posX == 0);
    }
    saveToMenu();
    MenuTest.open(0, 3);
    Phone.press(Phone.DOWN);
    Phone.press(Phone.FIRE);
    Phone.waitFor(3, 3000);
    assertArrayEquals(new String[] {"Level 1", "Level 2"}, MenuTest.labels("menuItemLabels"));
    Phone.press(Phone.FIRE);
    Phone.waitFor(10, 3000);
    Thread.sleep(500);
    assertEquals("a new game counts its stages from 0", 0, Stage.progress);
  }
}
