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
    Object frame = Phone.get(GameScreen2.class, "cursorFrame");
    Thread.sleep(500);
    assertEquals("the cursor stands still while paused", frame, Phone.get(GameScreen2.class, "cursorFrame"));
    canvas.showNotify();
    assertFalse(canvas.paused);
    Phone.press(Phone.DOWN);
    assertEquals(1, MenuTest.selected());
  }
}
