/*
 * Checks that the sound toggle in the options menu turns sound off, stops the music and writes the
 * flag to the lant3 store at once. savedSound reads the leading boolean of record 1. The test then
 * quits, turns sound back on in memory and restarts, so the stored value must decide.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SoundTest
{
  static boolean savedSound() throws Exception
  {
    Thread.sleep(300); // saveParams recreates the store on the game's thread
    RecordStore store = RecordStore.openRecordStore("lant3", false);
    // The sound flag is the first field of record 1.
    boolean on = new DataInputStream(new ByteArrayInputStream(store.getRecord(1))).readBoolean();
    store.closeRecordStore();
    return on;
  }

  @Test
  public void theToggleIsSavedAtOnceAndReadBackAtTheNextStart() throws Exception
  {
    Phone.start("game.jad");
    Phone.toMenu();
    assertTrue(SoundManager.isEnabled());
    MenuTest.open(4, 8);
    Phone.press(Phone.FIRE);
    assertFalse(SoundManager.isEnabled());
    assertEquals("the music stops", -1, PauseTest.currentSound());
    assertFalse(savedSound());
    assertEquals("Sound off", ((TextLabel[][]) Phone.get(GameScreen2.class, "optionRows"))[0][0].toString());
    MenuTest.back();
    QuitTest.quit();
    // Re-enabled only in memory, so the check after the restart passes only if the saved false is
    // loaded.
    SoundManager.enable();
    Phone.start("game.jad");
    assertFalse("read back from the settings", SoundManager.isEnabled());
  }
}
