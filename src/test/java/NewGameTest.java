/*
 * Checks a first start: the Start list offers only Level 1, which loads to a loadProgress of 100
 * and shows an intro beginning with the first 20 characters of Strings.texts[101]. Fire then shows
 * a start message asking to collect 3 stages, which the next fire closes.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class NewGameTest
{
  @Test
  public void startListsTheUnlockedLevelsAndLevelOneShowsItsIntroThenItsStartMessage() throws Exception
  {
    Phone.start("game.jad");
    Phone.toMenu();
    MenuTest.open(0, 3);
    assertArrayEquals(new String[] {"Level 1"}, MenuTest.labels("menuItemLabels"));
    Phone.press(Phone.FIRE);
    Phone.waitFor(10, 3000);
    while (Play.flag("loading"))
    {
      Thread.sleep(20);
    }
    assertEquals(100, ((Integer) Phone.get(GameScreen.class, "loadProgress")).intValue());
    assertTrue(Play.flag("showingInfo"));
    assertEquals(Strings.texts[101].substring(0, 20), GameScreen2.scrollItems[0].toString().substring(0, 20));
    Phone.press(Phone.FIRE);
    Thread.sleep(300);
    assertTrue(GameScreen.showingList);
    assertTrue(PlayTest.scrollText(), PlayTest.scrollText().indexOf("collect 3 stages") > 0);
    Phone.press(Phone.FIRE);
    assertFalse(GameScreen.showingList);
  }
}
