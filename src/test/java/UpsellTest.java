/*
 * Starting from the upsell descriptor adds More games as the second of seven menu rows. Choosing
 * it should leave state 2, with actionDone false and the menu still at seven rows.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class UpsellTest
{
  @Test
  public void moreGamesHandsTheUrlOnAndReturnsToTheMenu() throws Exception
  {
    Phone.start("upsell.jad");
    assertTrue(MainMidlet.upsellEnabled);
    Phone.toMenu();
    String[] rows = MenuTest.labels("menuItemLabels");
    assertEquals(7, rows.length);
    assertEquals("More games", rows[1]);
    assertEquals("Records", rows[2]);
    MenuTest.open(1, 2);
    // Gives the request time to be handled before the state is read.
    Thread.sleep(300);
    assertEquals(2, Phone.state());
    assertFalse("the request went through", GameScreen2.actionDone);
    assertEquals(7, MenuTest.labels("menuItemLabels").length);
  }
}
