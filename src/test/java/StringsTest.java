import static org.junit.Assert.*;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;

public class StringsTest
{
  @Test
  public void aMissingFileOrAWrongCountThrowsAndKeepsTheStrings() throws Exception
  {
    Strings.load("lng");
    File dir = new File(StringsTest.class.getProtectionDomain().getCodeSource().getLocation().toURI());
    DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(dir, "twoTexts")));
    out.writeUTF("ab");
    out.writeUTF("\u0001\u0001");
    out.close();
    String[] names = {"missing", "twoTexts"};
    for (int i = 0; i < names.length; i++)
    {
      try
      {
        Strings.load(names[i]);
        fail(names[i]);
      }
      catch (IOException e)
      {
        assertEquals("Start", Strings.texts[72]);
      }
    }
  }
}
