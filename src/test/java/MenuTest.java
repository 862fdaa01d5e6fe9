/*
 * Drives the main menu of one started game with real key presses and taps, reading GameScreen2's
 * private fields by reflection. It covers wrap-around, number keys, touch selection, the records
 * table, help paging and the about text. open and back keep every test starting and ending on row
 * 0, as open only counts down from there.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The main menu and the screens it opens; each test starts and ends on the main menu. */
public class MenuTest
{
  @BeforeClass
  public static void startToMenu() throws Exception
  {
    Phone.start("game.jad");
    Phone.toMenu();
  }

  static int selected() throws Exception
  {
    return ((Integer) Phone.get(GameScreen2.class, "selectedIndex")).intValue();
  }

  static String[] labels(String field) throws Exception
  {
    // String.valueOf gives each label's own text and "null" for an empty slot.
    Object[] items = (Object[]) Phone.get(GameScreen2.class, field);
    String[] texts = new String[items.length];
    for (int i = 0; i < items.length; i++)
    {
      texts[i] = String.valueOf(items[i]);
    }
    return texts;
  }

  /** Moves the cursor to row from row 0 with the down key and opens it with fire. */
  static void open(int row, int state) throws Exception
  {
    // Only down is pressed, so row must be a row of the list or the loop never ends.
    while (selected() != row)
    {
      Phone.press(Phone.DOWN);
    }
    Phone.press(Phone.FIRE);
    Phone.waitFor(state, 3000);
  }

  static void back() throws Exception
  {
    Phone.press(Phone.SOFT_RIGHT);
    Phone.waitFor(2, 3000);
    // Up brings the cursor back to row 0 for the next test's open.
    while (selected() != 0)
    {
      Phone.press(Phone.UP);
    }
  }

  @Test
  public void menuWrapsAroundAndOpensByKeyOrTouch() throws Exception
  {
    assertEquals(6, labels("menuItemLabels").length);
    Phone.press(Phone.UP);
    assertEquals("up from the first row wraps to Quit", 5, selected());
    // With six rows, '8' acts as down and '2' as up, both wrapping at the ends.
    Phone.press(56); // '8'
    assertEquals("down from the last row wraps to Start", 0, selected());
    Phone.press(50); // '2'
    assertEquals(5, selected());
    Phone.press(Phone.DOWN);
    Phone.press(53); // '5' opens Start
    Phone.waitFor(3, 3000);
    assertEquals("Level 1", labels("menuItemLabels")[0]);
    back();
    // After a key, the first touch on a row moves the cursor there, the next opens it.
    int top = ((Integer) Phone.get(GameScreen2.class, "listStartY")).intValue();
    int height = ((Integer) Phone.get(GameScreen2.class, "itemHeight")).intValue();
    // The tap goes to the middle of row 2, listStartY + 2 * itemHeight + itemHeight / 2, at x 120,
    // the middle of the 240-pixel-wide screen. It only selects, so the state stays 2.
    Phone.touch(120, top + 2 * height + height / 2);
    assertEquals(2, selected());
    assertEquals(2, Phone.state());
    Phone.touch(120, top + 2 * height + height / 2);
    Phone.waitFor(6, 3000);
    Phone.touch(230, 315); // the right soft key returns too
    Phone.waitFor(2, 3000);
    back();
  }

  @Test
  public void recordsShowNoTimeAndTheTotal() throws Exception
  {
    open(1, 5);
    TextLabel[][] rows = (TextLabel[][]) Phone.get(GameScreen2.class, "optionRows");
    // rows[0] holds the names and rows[1] the times: ten levels and a total, 11 entries each.
    assertEquals(11, rows[1].length);
    assertEquals("Level 10", rows[0][9].toString());
    assertEquals("--:--", rows[1][9].toString());
    assertEquals("Total", rows[0][10].toString());
    assertEquals("00:00:00", rows[1][10].toString());
    back();
  }

  @Test
  public void helpIsPagedWithUpAndDown() throws Exception
  {
    open(2, 6);
    Thread.sleep(200);
    int page = GameScreen2.visibleItemCount;
    assertTrue(page > 0 && GameScreen2.scrollItems.length > page);
    Phone.press(Phone.DOWN);
    // One down moves scrollOffset by exactly the visible page, and up goes back to 0.
    assertEquals(page, ((Integer) Phone.get(GameScreen2.class, "scrollOffset")).intValue());
    Phone.press(Phone.UP);
    assertEquals(0, ((Integer) Phone.get(GameScreen2.class, "scrollOffset")).intValue());
    back();
  }

  @Test
  public void aboutShowsTheVersionFromTheJad() throws Exception
  {
    open(3, 7);
    String text = "";
    for (int i = 0; i < GameScreen2.scrollItems.length; i++)
    {
      text += GameScreen2.scrollItems[i] + "\n";
    }
    assertTrue(text, text.indexOf("Version 1.0.0") >= 0);
    back();
  }
}
