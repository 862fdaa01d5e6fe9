/*
 * Checks that hideNotify on the menu pauses the canvas, stops the music, which currentSound then
 * reports as -1, and freezes the cursor animation, and that showNotify resumes both. currentSound
 * reads the field of the SoundManager instance by reflection.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class PauseTest
{
  static int currentSound() throws Exception
  {
    return ((Integer) Phone.field(Phone.get(SoundManager.class, "instance"), "currentSound")).intValue();
  }

  @Test
  public void hidingTheCanvasPausesAndShowingItResumes() throws Exception
  {
    GameScreen2 canvas = Phone.start("game.jad");
    Phone.toMenu();
    assertEquals("the menu music plays", 0, currentSound());
    canvas.hideNotify();
    assertTrue(canvas.paused);
    assertEquals("and stops", -1, currentSound());
    Object frame = Phone.get(GameScreen2.class, "cursorFrame");
    Thread.sleep(500);
    assertEquals("the cursor stands still while paused", frame, Phone.get(GameScreen2.class, "cursorFrame"));
    canvas.showNotify();
    assertFalse(canvas.paused);
    assertEquals("and starts again", 0, currentSound());
    Phone.press(Phone.DOWN);
    assertEquals("one down from Sound, the screen left last", 5, MenuTest.selected());
  }
}
