import static org.junit.Assert.*;

/**
 * Plays a level through GameScreen.handleInput with fixed 75 ms frames, the canvas's own loop held
 * paused so that nothing else drives the game meanwhile.
 */
class Play
{
  static final int UP = 1, DOWN = 2, LEFT = 4, RIGHT = 8, SOFT_LEFT = 16, SOFT_RIGHT = 32, FIRE = 128, MAP = 131072;
  static final int[] DIRECTION_KEYS = {UP, DOWN, LEFT, RIGHT};
  static final int[] DX = {0, 0, -1, 1}, DY = {-1, 1, 0, 0};

  /** From a fresh start through Start to level 1, loaded and playing, its messages confirmed. */
  static void levelOne() throws Exception
  {
    Phone.start("game.jad");
    Phone.toMenu();
    MenuTest.open(0, 3);
    openSelected();
    Thread.sleep(200);
    confirmMessages();
  }

  /** Opens the selected entry of the Start list and waits for its level, the canvas's loop then held paused. */
  static void openSelected() throws Exception
  {
    Phone.press(Phone.FIRE);
    Phone.waitFor(10, 3000);
    while (flag("loading"))
    {
      Thread.sleep(20);
    }
    Phone.canvas.paused = true;
  }

  /** Waits for the level to load, then confirms its intro and start message. */
  static void confirmMessages() throws Exception
  {
    while (flag("loading"))
    {
      Thread.sleep(20);
    }
    frames(1);
    if (flag("showingInfo"))
    {
      key(FIRE);
    }
    frames(1);
    key(FIRE); // the start message
    assertFalse(GameScreen.showingList);
  }

  /** Level n (0-based) anew, as the Start list starts it, its messages confirmed. */
  static void jump(int n) throws Exception
  {
    GameScreen2.savedLevel = -1;
    Stage.progress = 0;
    GameScreen.level = n;
    GameScreen.instance.resetState();
    java.lang.reflect.Field state = GameScreen2.class.getDeclaredField("screenState");
    state.setAccessible(true);
    state.setInt(null, 10);
    confirmMessages();
  }

  static boolean flag(String name) throws Exception
  {
    return ((Boolean) Phone.field(GameScreen.instance, name)).booleanValue();
  }

  static int playerState() throws Exception
  {
    return ((Integer) Phone.get(Player2.class, "state")).intValue();
  }

  static int facing() throws Exception
  {
    return ((Integer) Phone.get(Player2.class, "facing")).intValue();
  }

  static int tileX()
  {
    return Player2.instance.posX >> 21;
  }

  static int tileY()
  {
    return Player2.instance.posY >> 21;
  }

  static void frames(int n)
  {
    for (int i = 0; i < n; i++)
    {
      GameScreen.instance.handleInput(0, 0, 75);
    }
  }

  /** One frame with the key pressed, then frames until the player stands again. */
  static void key(int bits) throws Exception
  {
    GameScreen.instance.handleInput(bits, 0, 75);
    for (int i = 0; i < 100 && (Player2.isInTransit() || playerState() == 6); i++)
    {
      frames(1);
    }
  }

  /** Turns to direction d (0 up, 1 down, 2 left, 3 right) when needed, then steps that way. */
  static void step(int d) throws Exception
  {
    if (facing() != d)
    {
      key(DIRECTION_KEYS[d]);
    }
    int x = Player2.instance.posX, y = Player2.instance.posY;
    for (int i = 0; i < 3 && x == Player2.instance.posX && y == Player2.instance.posY; i++)
    {
      while (GameScreen.showingList) // a hint walker that was faced has spoken
      {
        key(FIRE);
      }
      key(DIRECTION_KEYS[d]);
    }
  }
}
