import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/** Starts the MIDlet in this JVM and drives its canvas as a person would. */
class Phone
{
  static GameScreen2 canvas;

  static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

  static
  {
    // Record stores on disk in a home of this JVM's own, so settings last across restarts here.
    try
    {
      System.setProperty("user.home", java.nio.file.Files.createTempDirectory("phone").toString());
    }
    catch (java.io.IOException e)
    {
      throw new RuntimeException(e);
    }
  }

  /** Starts the game with the given JAD's properties and waits for the title. */
  static GameScreen2 start(String jad) throws Exception
  {
    String path = new java.io.File("src/test/resources/" + jad).getAbsolutePath();
    Headless.main(new String[] {"--rms", "file", "--appclassloader", "system", "--propertiesjad", path, "MainMidlet"});
    waitFor(1, 15000);
    return canvas = (GameScreen2) Display.getDisplay(MainMidlet.instance).getCurrent();
  }

  static Object get(Class type, String name) throws Exception
  {
    Field f = type.getDeclaredField(name);
    f.setAccessible(true);
    return f.get(null);
  }

  /** A field of the game's own object, read as the tests find it. */
  static Object field(Object owner, String name) throws Exception
  {
    Field f = owner.getClass().getDeclaredField(name);
    f.setAccessible(true);
    return f.get(owner);
  }

  static int state() throws Exception
  {
    return ((Integer) get(GameScreen2.class, "screenState")).intValue();
  }

  static void waitFor(int state, long millis) throws Exception
  {
    long end = System.currentTimeMillis() + millis;
    while (state() != state)
    {
      if (System.currentTimeMillis() > end)
      {
        throw new AssertionError("state " + state() + ", waited for " + state);
      }
      Thread.sleep(20);
    }
  }

  /** One press held over a few frames, then released. */
  static void press(int keyCode) throws Exception
  {
    canvas.keyPressed(keyCode);
    Thread.sleep(200);
    canvas.keyReleased(keyCode);
    Thread.sleep(200);
  }

  static void touch(int x, int y) throws Exception
  {
    canvas.pointerPressed(x, y);
    Thread.sleep(200);
    canvas.pointerReleased(x, y);
    Thread.sleep(200);
  }

  /** From the title (any key once the hint blinks) to the main menu, through the first start's language list and sound screen. */
  static void toMenu() throws Exception
  {
    Thread.sleep(3300);
    press(FIRE);
    if (state() == 11)
    {
      press(FIRE);
      waitFor(8, 3000);
      press(SOFT_RIGHT);
    }
    waitFor(2, 5000);
  }
}
