import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainMidlet extends MIDlet
{
  /***************************************************************************/
  /***************************** Static fields *******************************/
  /***************************************************************************/

  /** Application singleton. */
  static MainMidlet instance = null;

  /** GameScreen instance. */
  private static GameScreen2 canvas = null;

  /** Version string from the JAD. */
  public static String version = "0.0.0";

  public static boolean upsellEnabled = false;

  private static String upsellUrl = null;

  /***************************************************************************/
  /***************************** Constructor *********************************/
  /***************************************************************************/

  public MainMidlet()
  {
    super();

    // Get the version string from the properties.
    version = getAppProperty("MIDlet-Version");
    // getAppProperty gives null when the key is absent from the descriptor, so a fallback version
    // is used.
    if (version == null)
    {
      version = "1.0.0";
    }

    String shouldUpsell = getAppProperty("Glu-Upsell-Enabled");
    // Uses indexOf, so any value that contains the text "true" turns the feature on.
    if (shouldUpsell != null && shouldUpsell.indexOf("true") > -1)
    {
      upsellUrl = getAppProperty("Glu-Upsell-URL");
      if (upsellUrl != null && upsellUrl.startsWith("http://"))
      {
        upsellEnabled = true; // enable this puppy.
      }
      else
      {
        upsellEnabled = false;
      }
    }
    else
    {
      upsellEnabled = false;
    }
  }

  /***************************************************************************/
  /******************************** Methods **********************************/
  /***************************************************************************/
  public final void openUpsell()
  {
    if (upsellUrl != null)
    {
      boolean exitingApp = false;

      try
      {
        // platformRequest returns true when the platform needs the MIDlet to exit before it can
        // handle the request. That case destroys the app below.
        exitingApp = this.platformRequest(upsellUrl);
        Thread.sleep(100);
        GameScreen2.actionDone = false;
      }
      catch (Exception e)
      {
        // A thrown request leaves actionDone true, while a sent one clears it.
        GameScreen2.actionDone = true;
      }

      if (exitingApp == true)
      {
        this.destroyApp(true);
      }
    }
  }

  public void startApp()
  {
    // instance stays set after the first start, so resuming after a pause reuses the canvas and
    // does not start a second game thread.
    if (instance == null)
    {
      instance = this;
      canvas = new GameScreen2();
      Display.getDisplay(this).setCurrent(canvas);
      new Thread(canvas).start();
    }
    else
    {
      Display.getDisplay(this).setCurrent(canvas);
      canvas.resume();
    }
  }

  public void pauseApp()
  {
    // Pauses only a canvas that is not already paused.
    if (!canvas.paused)
    {
      canvas.pause();
    }
  }

  public void destroyApp(boolean unconditional)
  {
    // Clears the static references before telling the platform the MIDlet is finished.
    GameScreen2.clearRepaint();
    instance = null;
    canvas = null;
    notifyDestroyed();
  }
}
