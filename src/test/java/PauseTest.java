import static org.junit.Assert.*;

import org.junit.Test;

public class PauseTest
{
  @Test
  public void hidingTheCanvasPausesAndShowingItResumes() throws Exception
  {
    GameScreen2 canvas = Phone.start("game.jad");
    Phone.toMenu();
    canvas.hideNotify();
    assertTrue(canvas.paused);
    Phone.press(Phone.DOWN);
    assertEquals("no input while paused", 0, MenuTest.selected());
    canvas.showNotify();
    assertFalse(canvas.paused);
    Phone.press(Phone.DOWN);
    assertEquals(1, MenuTest.selected());
  }
}
