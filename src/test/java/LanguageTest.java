/*
 * Checks the language choice on a first start: fire on the title opens the language list, state
 * 11, and its second row, Deutsch, is picked, after which the sound screen and menu show German
 * texts. After quitting and reloading the strings as a new process would, a new start skips the
 * list and keeps German.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class LanguageTest
{
  @Test
  public void theFirstStartAsksAndLaterStartsUseTheChoice() throws Exception
  {
    GameScreen2 canvas = Phone.start("game.jad");
    Thread.sleep(3300);
    Phone.press(Phone.FIRE);
    Phone.waitFor(11, 3000);
    assertEquals("Deutsch", ((TextLabel[][]) Phone.get(GameScreen2.class, "optionRows"))[0][1].toString());
    Phone.press(Phone.DOWN);
    Phone.press(Phone.FIRE);
    Phone.waitFor(8, 3000);
    assertEquals("Ton", Strings.texts[76]);
    Phone.press(Phone.SOFT_RIGHT);
    Phone.waitFor(2, 3000);
    assertEquals("Rekorde", MenuTest.labels("menuItemLabels")[1]);
    QuitTest.quit();
    Strings.load("lng"); // as a new process finds them
    PlaneParts.partFlags = null;
    Phone.start("game.jad");
    assertEquals("Drück eine Taste", Strings.texts[85]);
    Thread.sleep(3300);
    Phone.press(Phone.FIRE);
    Phone.waitFor(2, 3000);
    assertEquals("Rekorde", MenuTest.labels("menuItemLabels")[1]);
  }
}
