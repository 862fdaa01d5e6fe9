/*
 * Checks a fresh start: the settings record holds sound on and then -2 for the saved game, the
 * title shows its hint and plays sound 0, and a touch moves on only once the hint has appeared.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class StartTest
{
  @Test
  public void theTitleWritesTheDefaultSettingsPlaysMusicAndATouchLeavesIt() throws Exception
  {
    Phone.start("game.jad");
    DataInputStream settings = new DataInputStream(new ByteArrayInputStream(RecordStore.openRecordStore("lant3", false).getRecord(1)));
    assertTrue("sound on", settings.readBoolean());
    assertEquals("no saved game", -2, settings.readInt());
    assertEquals("Press any key", Phone.get(GameScreen2.class, "hintLabel").toString());
    assertEquals("the menu music", 0, PauseTest.currentSound());
    Phone.touch(120, 100);
    assertEquals("the hint shows only after 3 s", 1, Phone.state());
    Thread.sleep(3000);
    Phone.touch(120, 100);
    // The second touch comes after the 3 s wait, so it is expected to reach state 11.
    Phone.waitFor(11, 3000);
  }
}
