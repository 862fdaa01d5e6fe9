/*
 * Tests of the quit confirmation reached from the main menu. The right soft key declines and
 * returns to the menu, and the left soft key ends the MIDlet. The test sets the unlocked level,
 * quits, clears the level and restarts, so the stored value must be what comes back.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class QuitTest
{
  /** From the main menu: Quit, then yes on the left soft key. */
  static void quit() throws Exception
  {
    MenuTest.open(5, 9);
    Phone.press(Phone.SOFT_LEFT);
    // Polls up to 50 times at 100 ms each, so it waits about 5 s at most for the instance to
    // clear.
    for (int i = 0; i < 50 && MainMidlet.instance != null; i++)
    {
      Thread.sleep(100);
    }
    assertNull("the MIDlet is destroyed", MainMidlet.instance);
  }

  @Test
  public void noReturnsToTheMenuAndYesSavesAndEnds() throws Exception
  {
    Phone.start("game.jad");
    Phone.toMenu();
    MenuTest.open(5, 9);
    assertEquals("Do you really want to quit?", GameScreen2.scrollItems[0].toString());
    Phone.press(Phone.SOFT_RIGHT);
    Phone.waitFor(2, 3000);
    MenuTest.back();
    // Set just before quitting, so only the save made on the way out can bring back 4.
    GameScreen.unlockedLevel = 4;
    quit();
    assertEquals(-1, Phone.state());
    GameScreen.unlockedLevel = 0;
    Phone.start("game.jad");
    assertEquals("the settings were saved on the way out", 4, GameScreen.unlockedLevel);
  }
}
