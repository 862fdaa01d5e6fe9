/*
 * Runs the game's front end on a full-screen MIDP canvas. run() loops at about 75 ms per pass and
 * advances a screen state machine: splash, title, menus, records, text pages, options, language
 * choice, exit prompt and an offer screen. While screenState is 10 it hands input and drawing to a
 * GameScreen instead. Key events become bit flags in keyState, and press edges are sampled once
 * per pass, either in paint or in the loop. Pointer events set touchX/touchY, which the list
 * helpers map to rows or to bottom corner zones. setState builds each screen's labels before paint
 * draws them from shared static fields. Settings, records and the saved game persist in record
 * store "lant3".
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

public final class GameScreen2 extends GameCanvas implements Runnable
{
  /**
   * Byte length of each resource file "d"+index. loadImage allocates exactly this many bytes and
   * readResource stops when the buffer is full, so only data within this length can be decoded.
   */
  private static final int[] fileSizes =
  {
      54107, 73499, 41406, 53470, 11122, 121
  };

  /**
   * The layout works on a fixed 240x320 area rather than on getWidth/getHeight; all clipping and
   * positions below are derived from these two values.
   */
  private static final int screenWidth = 240;
  private static final int screenHeight = 320;
  /**
   * Key flags that went from up to down at the last sampling, computed as ~prevKeyState &
   * keyState. Screen logic reads this instead of keyState so a held key acts once.
   */
  private static int keysPressed = 0;
  private static int keysReleased = 0;
  /**
   * Flags of the key currently held. keyPressed replaces the whole value rather than OR-ing it in,
   * so only the most recent key counts as held.
   */
  private static int keyState = 0;
  private static int prevKeyState = 0;
  /**
   * Flags of keys released before any sampling saw them held. After the next sampling keyState is
   * zeroed, so a quick tap still yields exactly one press edge.
   */
  private static int pendingKeys = 0;
  /**
   * While positive, keyPressed and keyRepeated drop events; run() lowers it by one per loop pass.
   */
  private static int keyIgnoreTimer = 0;

  /**
   * Current screen. -1 ends the run loop, 10 delegates to level, and the other values pick cases
   * in both run() and paint().
   */
  private static int screenState = 0;
  final static int LOADING = 0;

  /**
   * Sub-step inside a screen: 0 means the screen's first pass is still pending. handleInput also
   * reuses it to carry which main menu entry to highlight after returning.
   */
  private static int stateStep = 0;
  boolean paused = false;
  /**
   * Set whenever shown content changes. run() repaints when it is set at the end of a pass, and
   * otherwise samples key edges itself.
   */
  private static boolean needsRepaint = false;

  private static String titleText = null;
  private static String subtitleText = null;

  private static boolean unusedFlag = false;
  /**
   * Holds the whole resource file that was read last, so several images can be cut from it without
   * rereading; loadedFileId is its index, -1 before the first load.
   */
  private static byte[] fileBuffer;
  private static int loadedFileId = -1;
  private String[] menuItems;
  static Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
  private static int fontHeight = font.getHeight();
  /**
   * Two thirds of the height of font 0. For example, a height of 15 gives 30 / 3 = 10 pixels
   * between rows.
   */
  private static int rowSpacing = (TextLabel.getFontHeight(0) << 1) / 3;
  /**
   * Row pitch of the last drawn list. drawMenuList and drawOptions overwrite it, and
   * getHoveredIndex divides by it, so touch hit-testing uses the geometry of whatever list was
   * drawn last.
   */
  private static int itemHeight = TextLabel.getFontHeight(0) + rowSpacing;
  private static int charWidth = TextLabel.measure('0', 1);
  /**
   * Wrap width for scrolling text: the screen minus four widths of '0' in font 1. For example,
   * 8-pixel digits give 240 - 32 = 208.
   */
  private static int textWidth = screenWidth - 4 * charWidth;
  /**
   * Set when a menu action or back action fires. Only pointerReleased clears it, so one held touch
   * cannot fire again on every pass. Key presses are not blocked by it.
   */
  public static boolean busy = false;

  /**
   * Created on the first game start and then reused, with resetState, for every later start.
   */
  private static GameScreen level;
  private static String[] menuLabels;
  private static String[] menuSubLabels;
  public static final int menuTopY = fontHeight + 2;
  /**
   * Shows the splash during loading and the title picture on the title screen. It is dropped when
   * the menu images load, so its memory can be reclaimed.
   */
  private static Image bgImage = null;
  /**
   * A horizontal strip of four 15-pixel frames. Drawing clips to 15 pixels and shifts the image
   * left by cursorFrame * 15 to show one frame.
   */
  private static Image cursorImage;
  private static Image logoImage;
  private static Image scrollImage;
  /**
   * The up and down arrows, stacked: drawScrollArrows shows the top half for up and the bottom
   * half for down. It is loaded only once.
   */
  static Image scrollMarkImage;
  private int animTimer = 0;
  private static TextLabel titleLabel;
  private static TextLabel subtitleLabel;
  private static int lineHeight = fontHeight + 2;
  /**
   * Cursor animation frame, kept in 0..3 by masking with 3.
   */
  private static int cursorFrame;
  /**
   * Best time per level in seconds, with 10 entries set in the constructor. A zero is shown as
   * "--:--" on the records screen.
   */
  static int[] recordTimes;
  private static String playerName;
  private static String nameKey;
  /**
   * Option labels as optionRows[column][row]. rowXs and rowFlags hold each column's x and anchor.
   * drawOptions takes the row count from column 0, so every column needs at least that many rows.
   */
  private static TextLabel[][] optionRows;
  private static int[] rowXs;
  private static int[] rowFlags;
  /**
   * Rows that fit in the option area as last computed by drawOptions, before clamping to the row
   * count. selectNext and selectPrev use it as the page step.
   */
  private static int visibleCount;
  /**
   * -1 means no saved game. setState(1) sets -2 when the record store is empty. Any value above -1
   * makes the start screen offer continue or new game.
   */
  public static int savedLevel;
  public static long elapsedTime;
  public static byte[] savedState;
  private static String[] languageNames;
  private static int introTimer;
  private static int frameCounter;
  public static boolean actionDone;
  /**
   * Extra space between scroll text rows: an eighth of the height of font 1.
   */
  private static int listGap;
  /**
   * Top and bottom of the area last drawn by drawScrollPanel; handleScrollPage splits touches at
   * their midpoint.
   */
  private static int listTop;
  private static int listBottom;
  static int listPadding;
  /**
   * Index into languageNames, or -1 until one is chosen. It is persisted, and a -1 sends the first
   * start to the language screen.
   */
  private static int language;
  /**
   * First visible row and vertical extent of the last drawn menu or option list, all used by
   * getHoveredIndex and the touch-step code.
   */
  private static int listFirst;
  private static int listStartY;
  private static int listEndY;
  static int touchX;
  static int touchY;
  static int dragX;
  static int dragY;
  private static int pressCount;
  private static int releaseCount;
  private static TextLabel hintLabel;
  /**
   * Highlighted row, shared by the main menu list and the option lists. setListItems and
   * setOptions reset it to 0.
   */
  private static int selectedIndex;
  private static TextLabel[] menuItemLabels;
  /**
   * Wrapped text rows for the text screens. scrollOffset is the first shown row, and
   * visibleItemCount is rows per page, where 0 means drawScrollText recomputes it on the next
   * draw.
   */
  static TextLabel[] scrollItems;
  private static int scrollOffset;
  static int visibleItemCount;

  /**
   * Initial values. listEndY starts at the screen height until a list is drawn, and the touch
   * fields start at -1, meaning no touch.
   */
  static
  {
    int[] offsets =
    {
        0, 35, 95, 153, 206, 250, 294
    };
    cursorFrame = 0;
    playerName = "";
    nameKey = "name";
    // The position in this array is the stored language and is appended to "lng" to choose a
    // string table; for example, index 2 loads "lng2".
    languageNames = new String[]
    {
        "English", "Deutsch", "Fran\u00e7ais", "Espa\u00f1ol", "Italiano"
    };
    String[] languageTitles =
    {
        "Select Language", "Sprache w\u00e4hlen", "Choisir langue", "Elegir idioma", "Scegli lingua"
    };
    introTimer = 0;
    frameCounter = 0;
    actionDone = false;
    listGap = TextLabel.getFontHeight(1) / 8;
    listTop = 0;
    listBottom = 0;
    listPadding = TextLabel.getFontHeight(1) / 2;
    language = -1;
    listFirst = 0;
    listStartY = 0;
    listEndY = 320;
    touchX = -1;
    touchY = -1;
    dragX = -1;
    dragY = -1;
    pressCount = 0;
    releaseCount = 0;
    scrollOffset = 0;
    visibleItemCount = 0;
  }

  /**
   * Loads the default string table "lng" before any saved language is known; a failure is only
   * printed.
   */
  GameScreen2()
  {
    // Passing false to GameCanvas keeps key events flowing to keyPressed, keyRepeated and
    // keyReleased.
    super(false);
    setFullScreenMode(true);
    paused = false;
    recordTimes = new int[10];
    savedLevel = -1;
    elapsedTime = 0;
    try
    {
      Strings.load("lng");
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  protected final void hideNotify()
  {
    pause();
  }

  protected final void showNotify()
  {
    resume();
  }

  /**
   * Requests a repaint only when coming back from a pause. Sound is resumed whenever it is enabled
   * and the screen is past loading and not in gameplay.
   */
  public final void resume()
  {
    if (paused)
    {
      paused = false;
      needsRepaint = true;
    }
    if (SoundManager.isEnabled() && screenState >= 1 && screenState != 10)
    {
      SoundManager.resume();
    }
  }

  /**
   * Runs only once per pause, stopping sound and vibration. In gameplay it also asks the level to
   * show its prompt.
   */
  public final void pause()
  {
    if (!paused)
    {
      SoundManager.stopAll();
      SoundManager.stopVibration();
      paused = true;
      if (screenState == 10 && level != null)
      {
        level.showPrompt();
      }
    }
  }

  public static void clearRepaint()
  {
    needsRepaint = false;
  }

  /**
   * Maps a key code to a single flag bit. The game action is tried first, and an exception from
   * getGameAction is swallowed so the raw code switch still runs. Where the device maps a digit
   * key to a direction, that digit yields the direction bit, which is why callers test up as 1|512
   * and down as 32768|2.
   */
  private int keyCodeToFlag(int keyCode)
  {
    try
    {
      switch (getGameAction(keyCode))
      {
      case Canvas.UP:
        return 1;
      case Canvas.LEFT:
        return 4;
      case Canvas.RIGHT:
        return 8;
      case Canvas.DOWN:
        return 2;
      case FIRE:
        return 128;
      default:
        break;
      }
    }
    catch (Exception e)
    {
    }
    switch (keyCode)
    {
    case -99:
      return 1;
    case -98:
      return 2;
    case -97:
      return 4;
    case -96:
      return 8;
    case -5:
      return 128;
    case -7:
      return 32;
    case -6:
      return 16;
    case KEY_NUM1:
      return 256;
    case KEY_NUM2:
      return 512;
    case KEY_NUM3:
      return 1024;
    case KEY_NUM4:
      return 2048;
    case KEY_NUM5:
      return 4096;
    case KEY_NUM6:
      return 8192;
    case KEY_NUM7:
      return 16384;
    case KEY_NUM8:
      return 32768;
    case KEY_NUM9:
      return 65536;
    case KEY_NUM0:
      return 131072;
    case KEY_STAR:
      return 262144;
    case KEY_POUND:
      return 524288;
    case -11:
    case -666:
      return 32;
    case -10:
      return 64;
    default:
      return 0;
    }
  }

  /**
   * If the new key's bit is 16 or 32 and the last sampling already saw it held, both keysPressed
   * and prevKeyState are cleared. The next sampling then reports a fresh edge; for example,
   * pressing flag 32 again gives keysPressed = 32.
   */
  protected final void keyPressed(int keyCode)
  {
    System.out.println("Нажата клавиша" + keyCode);
    if (keyIgnoreTimer > 0)
    {
      return;
    }
    if (((keyState = keyCodeToFlag(keyCode)) & (prevKeyState & (32 | 16))) != 0)
    {
      keysPressed = prevKeyState = 0;
    }
  }

  /**
   * Repeats only refresh keyState. No new edge appears while prevKeyState already holds the same
   * bit.
   */
  protected final void keyRepeated(int keyCode)
  {
    System.out.println("Нажата клавиша" + keyCode);
    if (keyIgnoreTimer > 0)
    {
      return;
    }
    keyState = keyCodeToFlag(keyCode);
  }

  /**
   * A key already seen held simply loses its bit. A key released before any sampling goes into
   * pendingKeys, so it stays in keyState long enough to produce one press edge.
   */
  protected final void keyReleased(int keyCode)
  {
    if ((prevKeyState & keyCodeToFlag(keyCode)) != 0)
    {
      keyState &= ~keyCodeToFlag(keyCode);
    }
    else
    {
      pendingKeys |= keyCodeToFlag(keyCode);
    }
  }

  /**
   * Main loop: each pass updates the current screen, then either repaints or samples key edges,
   * then sleeps to keep passes near 75 ms. It ends when screenState becomes -1.
   */
  public final void run()
  {
    screenState = LOADING;
    stateStep = 0;
    // deltaMillis is the time since the previous pass started; it is passed to screen logic as the
    // elapsed milliseconds.
    long currentTimeMillis = System.currentTimeMillis(), deltaMillis = 0;
    while (screenState != -1)
    {
      if (keyIgnoreTimer > 0)
      {
        keyIgnoreTimer--;
      }
      deltaMillis = System.currentTimeMillis() - currentTimeMillis;
      currentTimeMillis = System.currentTimeMillis();
      // While paused, nothing is updated or drawn and the loop only yields.
      if (!paused)
        {
          needsRepaint = false;
          int delta = (int) deltaMillis;
          // Gameplay gets the edge flags, the held flags and the elapsed time, and is redrawn on
          // every pass.
          if (screenState == 10)
            {
              level.handleInput(keysPressed, keyState, delta);
              needsRepaint = true;
            }
          else
            {
              switch (screenState)
              {
              case LOADING:
                // The first pass loads the splash from file 0 (bytes 0 to 602) and starts a 1000
                // ms timer. Later passes count it down and leave once at least four counted passes
                // have run and the timer has expired.
                if (bgImage == null)
                {
                  bgImage = loadImage(0, 603, 0);
                  introTimer = 1000;
                  needsRepaint = true;
                  break;
                }
                introTimer -= delta;
                if (++frameCounter > 3 && introTimer <= 0)
                {
                  setState(1);
                }
                break;
              case 1:
                // The title counts real time when its image loaded, and otherwise a fixed 75 per
                // pass, matching the frame period.
                if (bgImage != null)
                {
                  animTimer += delta;
                }
                else
                {
                  animTimer += 75;
                }
                // After 3 seconds the hint starts blinking and the screen waits for any key edge
                // or any touch.
                if (animTimer > 3000)
                {
                  needsRepaint = true;
                  frameCounter++;
                  if (keysPressed == 0 && !(touchX >= 0 && touchY >= 0))
                  {
                    break;
                  }
                  busy = true;
                  // The title image is released and gc is run before loading from file 1, which
                  // also replaces the cached file 0 buffer.
                  bgImage = null;
                  System.gc();
                  System.out.println("==loadImgMenu==");
                  cursorImage = loadImage(0, 679, 1);
                  if ((logoImage = loadImage(679, 344, 1)) == null)
                  {
                    System.out.println("==loadImgMenu == null !!!");
                  }
                  scrollImage = loadImage(1023, 219, 1);
                  // The arrow image survives later reloads, so it is read only once.
                  if (scrollMarkImage == null)
                  {
                    scrollMarkImage = loadImage(1242, 150, 1);
                  }
                  // Set directly rather than through setState, because state 2 builds its own
                  // labels on its first pass while stateStep is 0.
                  screenState = 2;
                  stateStep = 0;
                  setTitle(Strings.texts[4], null);
                  needsRepaint = true;
                  // Until a language is saved, the first start picks one first.
                  if (language < 0)
                  {
                    hintLabel = null;
                    setState(11);
                  }
                }
                break;
              case 2:
              {
                // Main menu labels are rebuilt only when stateStep is 0. handleInput leaves
                // stateStep 0 after the start screen, whose list replaced the menu labels, and a
                // nonzero value after screens that kept them.
                if (stateStep == 0)
                {
                  initMenuLabels();
                  stateStep++;
                }
                // Advances the cursor frame every 120 ms and keeps the remainder, so timing does
                // not drift; for example, 130 becomes 10.
                animTimer += delta;
                if (animTimer > 120)
                {
                  animTimer %= 120;
                  cursorFrame = ++cursorFrame & 3;
                  needsRepaint = true;
                }
                handleListInput();
                boolean touched = false;
                int hovered;
                // Touching a row both selects it and counts as choosing it in the same pass.
                if ((hovered = getHoveredIndex()) >= 0 && hovered < menuItemLabels.length)
                {
                  selectedIndex = hovered;
                  touched = true;
                }
                // 0x1090 is flags 16, 128 (FIRE) and 4096 (KEY_NUM5), and these fire whatever busy
                // is. A touch in the bottom-left corner or on a row fires only while busy is
                // clear.
                if ((keysPressed & 0x1090) == 0 && (!isLeftTouch() && !touched || busy))
                {
                  break;
                }
                busy = true;
                int choice = selectedIndex;
                hintLabel = null;
                // With the offer enabled, entry 1 opens state 12 and every later entry sits one
                // index further on. This order must match initMenuLabels and the reverse mapping
                // in handleInput.
                if (MainMidlet.upsellEnabled)
                {
                  switch (choice)
                  {
                  case 0:
                    setState(3);
                    // The heading uses the chosen entry's own text index. It is assigned after
                    // setState because setScrollText, used by states 6 and 7, clears hintLabel.
                    hintLabel = new TextLabel(Strings.texts[72], 0);
                    break;
                  case 1:
                    setState(12);
                    break;
                  case 2:
                    setState(5);
                    hintLabel = new TextLabel(Strings.texts[73], 0);
                    break;
                  case 3:
                    setState(6);
                    hintLabel = new TextLabel(Strings.texts[74], 0);
                    break;
                  case 4:
                    setState(7);
                    hintLabel = new TextLabel(Strings.texts[75], 0);
                    break;
                  case 5:
                    setState(8);
                    hintLabel = new TextLabel(Strings.texts[76], 0);
                    break;
                  case 6:
                    setState(9);
                    hintLabel = new TextLabel(Strings.texts[77], 0);
                    break;
                  default:
                    break;
                  }
                }
                else
                {
                  switch (choice)
                  {
                  case 0:
                    setState(3);
                    hintLabel = new TextLabel(Strings.texts[72], 0);
                    break;
                  case 1:
                    setState(5);
                    hintLabel = new TextLabel(Strings.texts[73], 0);
                    break;
                  case 2:
                    setState(6);
                    hintLabel = new TextLabel(Strings.texts[74], 0);
                    break;
                  case 3:
                    setState(7);
                    hintLabel = new TextLabel(Strings.texts[75], 0);
                    break;
                  case 4:
                    setState(8);
                    hintLabel = new TextLabel(Strings.texts[76], 0);
                    break;
                  case 5:
                    setState(9);
                    hintLabel = new TextLabel(Strings.texts[77], 0);
                    break;
                  default:
                    break;
                  }
                }
                needsRepaint = true;
                break;
              }
              case 3:
              {
                // With a saved game, setState(3) built a two-row list: row 0 continues and row 1
                // starts anew.
                if (savedLevel > -1)
                {
                  // choice between continuing the saved game and a new one
                  animTimer += delta;
                  if (animTimer > 120)
                  {
                    animTimer %= 120;
                    cursorFrame = ++cursorFrame & 3;
                    needsRepaint = true;
                  }
                  handleListInput();
                  boolean touched = false;
                  int hovered;
                  if ((hovered = getHoveredIndex()) >= 0 && hovered < menuItemLabels.length)
                  {
                    selectedIndex = hovered;
                    touched = true;
                  }
                  // When nothing was chosen, the back key or a bottom-right touch returns to the
                  // main menu.
                  if ((keysPressed & 0x1090) == 0 && (!isLeftTouch() && !touched || busy))
                  {
                    advanceIfPressed();
                    break;
                  }
                  busy = true;
                  if (selectedIndex == 0)
                  {
                    needsRepaint = true;
                    SoundManager.stopAll();
                    if (level != null)
                    {
                      // GameScreen reads these static fields on restart, so they must be set
                      // before resetState() is called.
                      GameScreen.level = savedLevel;
                      GameScreen.elapsedMillis = elapsedTime;
                      level.resetState();
                    }
                    else
                    {
                      level = new GameScreen(savedLevel);
                    }
                    screenState = 10;
                    stateStep = 0;
                    break;
                  }
                  // Starting anew discards the saved game and Stage.progress. setState(3) then
                  // rebuilds the list with level numbers, since savedLevel is now -1.
                  if (selectedIndex == 1)
                  {
                    savedLevel = -1;
                    savedState = null;
                    Stage.progress = 0;
                    setState(3);
                  }
                  break;
                }
                // Level list: the row index is the level number, from 0 up to
                // GameScreen.unlockedLevel.
                animTimer += delta;
                if (animTimer > 120)
                {
                  animTimer %= 120;
                  cursorFrame = ++cursorFrame & 3;
                  needsRepaint = true;
                }
                handleListInput();
                boolean touched = false;
                int hovered;
                if ((hovered = getHoveredIndex()) >= 0 && hovered < menuItemLabels.length)
                {
                  selectedIndex = hovered;
                  touched = true;
                }
                if ((keysPressed & 0x1090) == 0 && (!isLeftTouch() && !touched || busy))
                {
                  advanceIfPressed();
                  break;
                }
                busy = true;
                needsRepaint = true;
                SoundManager.stopAll();
                if (level != null)
                {
                  GameScreen.level = selectedIndex;
                  level.resetState();
                }
                else
                {
                  level = new GameScreen(selectedIndex);
                }
                screenState = 10;
                stateStep = 0;
                break;
              }
              // Records screen: true selects page mode, so up and down move the highlight by
              // visibleCount rows.
              case 5:
                scrollOptions(true, false);
                advanceIfPressed();
                break;
              case 6:
                // Text pages scroll by a whole page of visibleItemCount rows, as computed by
                // drawScrollText.
                handleScroll(scrollItems, visibleItemCount);
                advanceIfPressed();
                break;
              case 7:
                handleScroll(scrollItems, visibleItemCount);
                advanceIfPressed();
                break;
              case 8:
              {
                animTimer += delta;
                if (animTimer > 120)
                {
                  animTimer %= 120;
                  cursorFrame = ++cursorFrame & 3;
                  needsRepaint = true;
                }
                // Option lists step one row with wrap-around, and touches above or below the list
                // move the highlight.
                scrollOptions(false, true);
                boolean touched = false;
                int hovered;
                if ((hovered = getHoveredIndex()) >= 0 && hovered < optionRows[0].length)
                {
                  selectedIndex = hovered;
                  touched = true;
                }
                // Only row 0 exists here, so choosing always means the sound toggle.
                if ((keysPressed & 0x1090) != 0 || (isLeftTouch() || touched) && !busy)
                {
                  busy = true;
                  if (selectedIndex == 0)
                  {
                    // toggle sound on or off
                    int textIdx;
                    // The new sound state is saved at once. The label text switches between texts
                    // 11 and 12, the same choice setState(8) makes.
                    if (SoundManager.isEnabled())
                    {
                      SoundManager.disable();
                      textIdx = 12;
                    }
                    else
                    {
                      SoundManager.enable();
                      SoundManager.play(0);
                      textIdx = 11;
                    }
                    saveParams();
                    // Replacing the label in place keeps the selection and the hint, which a new
                    // setState(8) would rebuild.
                    optionRows[0][0] = new TextLabel(Strings.texts[textIdx], 1);
                    needsRepaint = true;
                  }
                }
                advanceIfPressed();
                break;
              }
              case 9:
                // Back is checked first, so flag 32 or a right touch returns to the menu. Flag 16
                // or a left touch sets -1, after which run() saves and destroys the MIDlet.
                if (!advanceIfPressed() && ((keysPressed & 0x10) != 0 || isLeftTouch()))
                {
                  SoundManager.stopAll();
                  screenState = -1;
                }
                break;
              case 11:
              {
                animTimer += delta;
                if (animTimer > 120)
                {
                  animTimer %= 120;
                  cursorFrame = ++cursorFrame & 3;
                  needsRepaint = true;
                }
                scrollOptions(false, true);
                boolean touched = false;
                int hovered;
                if ((hovered = getHoveredIndex()) >= 0 && hovered < optionRows[0].length)
                {
                  selectedIndex = hovered;
                  touched = true;
                }
                if ((keysPressed & 0x1090) != 0 || (isLeftTouch() || touched) && !busy)
                {
                  busy = true;
                  try
                  {
                    // The selected row indexes languageNames; for example, row 1 loads "lng1". An
                    // IOException is ignored.
                    language = selectedIndex;
                    Strings.load("lng" + language);
                  }
                  catch (IOException e)
                  {
                  }
                  // The choice is persisted and the main menu is rebuilt in the new language
                  // before the options screen opens.
                  saveParams();
                  initMenuLabels();
                  stateStep = 0;
                  setState(8);
                }
                // Back also lands on the options screen. handleInput has already switched to the
                // menu, and setState(8) overrides that.
                if (advanceIfPressed())
                {
                  setState(8);
                }
                break;
              }
              case 12:
                switch (stateStep)
                {
                case 0:
                  // Step 0 runs once: openUpsell is called with sound stopped, and actionDone is
                  // read afterwards.
                  actionDone = false;
                  SoundManager.stopAll();
                  MainMidlet.instance.openUpsell();
                  // If actionDone is still false after openUpsell returns, the screen goes
                  // straight back to the main menu.
                  if (!actionDone)
                  {
                    handleInput(true);
                    break;
                  }
                  // After the action, the result text (texts 108) is shown as a scrolling page.
                  setScrollText(null, Strings.texts[108]);
                  setTitle(null, Strings.texts[5]);
                  stateStep++;
                  needsRepaint = true;
                  break;
                case 1:
                  handleScroll(scrollItems, visibleItemCount);
                  advanceIfPressed();
                  break;
                default:
                  break;
                }
                break;
              default:
                break;
              }
            }
          // serviceRepaints blocks until paint has run. paint samples key edges itself, so the
          // else branch samples only when no repaint happened, giving one sampling per pass.
          if (needsRepaint)
            {
              needsRepaint = false;
              repaint();
              serviceRepaints();
            }
          else
            {
              keysPressed = ~prevKeyState & keyState;
              keysReleased = prevKeyState & ~keyState;
              prevKeyState = keyState;
              // A key tapped and released between samplings has now produced its edge, so every
              // held flag is dropped.
              if (pendingKeys != 0)
                  keyState = 0;
              pendingKeys = 0;
            }
          Thread.yield();
          try
          {
            // Sleeps whatever is left of 75 ms after this pass's work; for example, 20 ms of work
            // gives a 55 ms sleep.
            if ((deltaMillis = System.currentTimeMillis() - currentTimeMillis) < 75)
              {
                Thread.sleep(75 - deltaMillis);
              }
            else
              {
                Thread.yield();
              }
          }
          catch (Exception e)
          {
          }
      }
      else
      {
        Thread.yield();
      }
    }
    // Reached only after screenState becomes -1: settings are written before the MIDlet is
    // destroyed.
    saveParams();
    Thread.yield();
    MainMidlet.instance.destroyApp(true);
  }

  /**
   * Splits text into rows no wider than 204 pixels in the given font. A newline ends a row. A row
   * that overflows breaks at its last space, and the space is dropped. A row with no space lets .
   * , ! ? ) ; : overhang; otherwise it breaks just before the overflowing character. Returns null
   * for null text.
   */
  private static String[] wrapTextByFont(String src, int width, Font font)
  {
    if (src == null)
    {
      return null;
    }
    // Initial capacity is the character count divided by how many 'W' characters fit in a row, a
    // guess at the row count.
    Vector buffer = new Vector(src.length() / (204 / font.charWidth('W')), 10);
    int rowWidth = 0, tokenStart = 0, lastSpace = 0, pos = 0;
    char ch = 0;
    char[] chars = src.toCharArray();
    byte[] charWidths = new byte[chars.length];
    byte[][] widthCache = new byte[256][];
    // Widths are measured up front into charWidths so the wrap loop only sums bytes. A zero byte
    // in the cache marks a slot not yet measured.
    for (int i = 0; i < chars.length; i++)
    {
      // Widths are cached in 256 pages of 256 entries keyed by the high and low byte of the char,
      // so each distinct char is measured once.
      int high = (ch = chars[i]) >> 8;
      int low = ch & 0xff;
      byte[] b;
      if ((b = widthCache[high]) == null)
      {
        b = widthCache[high] = new byte[256];
      }
      if (b[low] == 0)
      {
        b[low] = (byte) font.charWidth(ch);
      }
      charWidths[i] = b[low];
    }
    while (pos < chars.length)
    {
      // A newline emits the row without it, and the next row starts just after it.
      if ((ch = chars[pos]) == '\n')
      {
        buffer.addElement(new String(chars, tokenStart, pos - tokenStart));
        tokenStart = lastSpace = ++pos;
        rowWidth = 0;
      }
      else
      {
        if (ch == ' ')
        {
          lastSpace = pos;
        }
        // Characters are accepted while the running width stays under the limit. Reaching the
        // limit exactly already counts as overflow.
        if ((rowWidth += charWidths[pos]) < 204)
        {
          pos++;
        }
        else
        {
          // Example with 10-pixel chars and a limit of 30: in "ab cd", the space brings the width
          // to 30, so "ab" is emitted and "cd" becomes the next row.
          if (lastSpace != tokenStart)
          {
            buffer.addElement(new String(chars, tokenStart, lastSpace - tokenStart));
            tokenStart = ++lastSpace;
          }
          else
          {
            // An overhanging punctuation char only advances pos. The next ordinary character
            // overflows again, and the row then breaks before it.
            if (pos + 1 < chars.length)
            {
              if (chars[pos] == '.')
              {
                pos++;
                continue;
              }
              if (chars[pos] == ',')
              {
                pos++;
                continue;
              }
              if (chars[pos] == '!')
              {
                pos++;
                continue;
              }
              if (chars[pos] == '?')
              {
                pos++;
                continue;
              }
              if (chars[pos] == ')')
              {
                pos++;
                continue;
              }
              if (chars[pos] == ';')
              {
                pos++;
                continue;
              }
              if (chars[pos] == ':')
              {
                pos++;
                continue;
              }
            }
            // Hard break with no space: in "abcd", with the same limit of 30, "ab" is emitted and
            // "cd" starts the next row.
            buffer.addElement(new String(chars, tokenStart, pos - tokenStart));
            tokenStart = pos;
            lastSpace = pos;
          }
          // The new row's width is recomputed from its start through the current character, which
          // already belongs to it.
          rowWidth = 0;
          for (int ix = tokenStart; ix <= pos; ix++)
          {
            rowWidth += charWidths[ix];
          }
          pos++;
        }
      }
    }
    // The rest after the last break becomes the final row. Text ending in a newline adds no empty
    // last row.
    if (tokenStart < src.length())
    {
      buffer.addElement(new String(chars, tokenStart, chars.length - tokenStart));
    }
    String[] lines = new String[buffer.size()];
    for (int i = 0; i < lines.length; i++)
    {
      lines[i] = (String) buffer.elementAt(i);
    }
    buffer.removeAllElements();
    return lines;
  }

  /**
   * Same wrapping as wrapTextByFont, but the limit is the width argument and characters are
   * measured with TextLabel.measure in font 1.
   */
  public static String[] wrapTextByWidth(String src, int width, int fontId)
  {
    if (src == null)
    {
      return null;
    }
    // Estimates the row count as the character count divided by the number of '0' characters per
    // row; for example, 300 chars, width 208 and 8-pixel digits give 300 / 26 = 11.
    Vector buffer = new Vector(src.length() / (width / TextLabel.measure('0', 1)), 10);
    int rowWidth = 0, tokenStart = 0, lastSpace = 0, pos = 0;
    char ch = 0;
    char[] chars = src.toCharArray();
    byte[] charWidths = new byte[chars.length];
    byte[][] widthCache = new byte[256][];
    for (int i = 0; i < chars.length; i++)
    {
      int high = (ch = chars[i]) >> 8;
      int low = ch & 0xff;
      byte[] b;
      if ((b = widthCache[high]) == null)
      {
        b = widthCache[high] = new byte[256];
      }
      if (b[low] == 0)
      {
        b[low] = (byte) TextLabel.measure(ch, 1);
      }
      charWidths[i] = b[low];
    }
    while (pos < chars.length)
    {
      if ((ch = chars[pos]) == '\n')
      {
        buffer.addElement(new String(chars, tokenStart, pos - tokenStart));
        tokenStart = lastSpace = ++pos;
        rowWidth = 0;
      }
      else
      {
        if (ch == ' ')
        {
          lastSpace = pos;
        }
        if ((rowWidth += charWidths[pos]) < width)
        {
          pos++;
        }
        else
        {
          if (lastSpace != tokenStart)
          {
            buffer.addElement(new String(chars, tokenStart, lastSpace - tokenStart));
            tokenStart = ++lastSpace;
          }
          else
          {
            if (pos + 1 < chars.length)
            {
              if (chars[pos] == '.')
              {
                pos++;
                continue;
              }
              if (chars[pos] == ',')
              {
                pos++;
                continue;
              }
              if (chars[pos] == '!')
              {
                pos++;
                continue;
              }
              if (chars[pos] == '?')
              {
                pos++;
                continue;
              }
              if (chars[pos] == ')')
              {
                pos++;
                continue;
              }
              if (chars[pos] == ';')
              {
                pos++;
                continue;
              }
              if (chars[pos] == ':')
              {
                pos++;
                continue;
              }
            }
            buffer.addElement(new String(chars, tokenStart, pos - tokenStart));
            tokenStart = pos;
            lastSpace = pos;
          }
          rowWidth = 0;
          for (int ix = tokenStart; ix <= pos; ix++)
          {
            rowWidth += charWidths[ix];
          }
          pos++;
        }
      }
    }
    if (tokenStart < src.length())
    {
      buffer.addElement(new String(chars, tokenStart, chars.length - tokenStart));
    }
    String[] lines = new String[buffer.size()];
    for (int i = 0; i < lines.length; i++)
    {
      lines[i] = (String) buffer.elementAt(i);
    }
    buffer.removeAllElements();
    return lines;
  }

  /**
   * Draws the current screen. It samples key edges first, so a repaint started by run() consumes
   * exactly one sampling.
   */
  public final void paint(Graphics g)
  {
    keysPressed = ~prevKeyState & keyState;
    keysReleased = prevKeyState & ~keyState;
    prevKeyState = keyState;
    if (g != null)
    {
      // Clip is reset to the whole screen, since the helpers below leave narrow clips behind after
      // drawing cursor and arrow slices.
      g.setClip(0, 0, screenWidth, screenHeight);
      g.clipRect(0, 0, screenWidth, screenHeight);
      if (!paused)
      {
        if (screenState == 10)
        {
          level.paint(g);
          drawTitles(g);
        }
        else
        {
          switch (screenState)
          {
          case LOADING:
            g.setColor(0xffffff);
            g.fillRect(0, 0, screenWidth, screenHeight);
            if (bgImage != null)
            {
              g.drawImage(bgImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
            }
            break;
          case 1:
            if (bgImage != null)
            {
              g.drawImage(bgImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            }
            // The hint blinks: it is visible on 5 of every 10 frames counted by frameCounter.
            if (animTimer > 3000 && frameCounter % 10 < 5)
            {
              g.setColor(0x000055);
              // Dark band two font-1 lines high behind the hint, starting 2.5 lines above the
              // bottom.
              g.fillRect(0, screenHeight - TextLabel.getFontHeight(1) * 5 / 2, screenWidth,
                  TextLabel.getFontHeight(1) << 1);
              hintLabel.draw(g, screenWidth / 2, screenHeight - 2 * TextLabel.getFontHeight(1),
                  Graphics.TOP | Graphics.HCENTER);
            }
            break;
          case 2:
            // Nothing is drawn until run() has built the labels on the first pass.
            if (stateStep != 0)
            {
              drawBackground(g, -1);
              drawMenuList(g, 0, screenHeight - 2 * lineHeight + 2);
            }
            break;
          case 3:
          {
            drawBackground(g, 3);
            g.setClip(0, 0, screenWidth, screenHeight);
            // The list starts 23 pixels down, pushed lower by the hint's height when a hint is
            // shown.
            int startY = 23;
            if (hintLabel != null)
            {
              startY = 23 + hintLabel.getHeight();
            }
            drawMenuList(g, startY, screenHeight - 2 * lineHeight + 2);
            break;
          }
          case 5:
            drawBackground(g, 4);
            // These bounds are only inputs; drawOptions overwrites listStartY and listEndY with
            // the centered block it actually draws.
            listStartY = 23;
            if (hintLabel != null)
            {
              listStartY += hintLabel.getHeight();
            }
            listEndY = screenHeight - lineHeight;
            drawOptions(g, listStartY, listEndY, false);
            break;
          case 6:
            drawBackground(g, 6);
            // hintLabel must be set here, which run() does right after setState(6) or setState(7).
            drawScrollText(g, screenWidth / 2, 23 + hintLabel.getHeight(), screenHeight - 2 * lineHeight, 1);
            break;
          case 7:
            drawBackground(g, 7);
            drawScrollText(g, screenWidth / 2, 23 + hintLabel.getHeight(), screenHeight - 2 * lineHeight, 1);
            break;
          case 8:
            drawBackground(g, 8);
            listStartY = 23;
            if (hintLabel != null)
            {
              listStartY += hintLabel.getHeight();
            }
            listEndY = screenHeight - 2 * lineHeight;
            drawOptions(g, listStartY, listEndY, true);
            break;
          case 9:
            drawBackground(g, 9);
            drawScrollText(g, screenWidth / 2, 23, screenHeight - lineHeight, 3);
            break;
          case 11:
            drawBackground(g, 8);
            listStartY = 23;
            if (hintLabel != null)
            {
              listStartY += hintLabel.getHeight();
            }
            listEndY = screenHeight - 2 * lineHeight;
            drawOptions(g, listStartY, listEndY, true);
            break;
          case 12:
            drawBackground(g, 7);
            drawScrollText(g, screenWidth / 2, 23, screenHeight - 2 * lineHeight, 1);
            break;
          default:
            break;
          }
        }
      }
    }
    // Same tap handling as in run(): the edge of an unseen tap was just sampled, so keyState is
    // cleared.
    if (pendingKeys != 0)
    {
      keyState = 0;
    }
    pendingKeys = 0;
  }

  /**
   * Serializes all persistent state with writeState and stores it as the only record of "lant3".
   * Failures are printed and otherwise ignored.
   */
  public static final void saveParams()
  {
    ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
    DataOutputStream dataStream = new DataOutputStream(byteStream);
    try
    {
      writeState(dataStream);
      byte[] data = byteStream.toByteArray();
      dataStream.close();
      try
      {
        // The store is deleted first, so in the normal case the record is added to an empty store,
        // where it gets record ID 1, the ID setState(1) reads.
        RecordStore.deleteRecordStore("lant3");
      }
      catch (Exception e)
      {
      }
      RecordStore store;
      if ((store = RecordStore.openRecordStore("lant3", true)) != null)
      {
        if (store.getNumRecords() > 0)
        {
          store.setRecord(1, data, 0, data.length);
        }
        else
        {
          store.addRecord(data, 0, data.length);
        }
        store.closeRecordStore();
      }
    }
    catch (Exception e)
    {
      System.out.println("E:saveParams" + e.getMessage());
    }
  }

  /**
   * Skips the first skip bytes, then reads the rest into buffer. Returns the byte count placed in
   * buffer, or -1 on any exception.
   */
  public static int readResource(byte[] buffer, String resourcePath, int skip)
  {
    try
    {
      // The path gets a leading "/" so it is read from the root of the JAR. A missing resource
      // fails in the catch below and returns -1.
      InputStream in = GameScreen2.class.getResourceAsStream("/" + resourcePath);
      // skip may skip fewer bytes than asked, so it repeats until the whole count is consumed.
      for (; skip > 0; skip -= in.skip(skip))
      {
      }
      int offset = 0;
      int count = 0;
      // read can return fewer bytes than requested, so reading repeats until the buffer is full or
      // the stream ends.
      while (offset < buffer.length && (count = in.read(buffer, offset, buffer.length - offset)) >= 0)
      {
        offset += count;
      }
      in.close();
      return offset;
    }
    catch (Exception e)
    {
      return -1;
    }
  }

  /**
   * offset is the byte offset of the image inside file "d"+file and size its byte count. For
   * example, loadImage(679, 344, 1) decodes bytes 679..1022 of d1. Returns null if decoding fails.
   */
  public static final Image loadImage(int offset, int size, int file)
  {
    // Switching files drops the old buffer before allocating the new one, so both buffers are
    // never held at once.
    if (loadedFileId != file)
    {
      fileBuffer = null;
      fileBuffer = new byte[fileSizes[file]];
      readResource(fileBuffer, "d" + file, 0);
      loadedFileId = file;
    }
    try
    {
      System.out.println("file:" + file + " loadImage2: " + offset + "|" + size + "MEM+FREE:"
          + Runtime.getRuntime().freeMemory());
      // Decodes the image from size bytes starting at offset inside the cached file.
      return Image.createImage(fileBuffer, offset, size);
    }
    catch (Exception e)
    {
      System.out.println("E loadImage2: " + offset + "|" + size + e);
      return null;
    }
  }

  public static int getLineHeight()
  {
    return lineHeight;
  }

  /**
   * Prepares a screen's labels and titles, then switches screenState, resets stateStep and
   * requests a repaint.
   */
  private static void setState(int newState)
  {
    switch (newState)
    {
    case 1:
      bgImage = null;
      // The title picture is bytes 603 to 41641 of file 0, the same file as the splash, so no new
      // file read is needed.
      bgImage = loadImage(603, 41039, 0);
      needsRepaint = true;
      new TileMap();
      System.out.println("loadParams");
      try
      {
        RecordStore store;
        // Loads saved settings from record 1 of "lant3" and reapplies the saved language's
        // strings.
        if ((store = RecordStore.openRecordStore("lant3", true)) != null
            && store.getNumRecords() > 0)
        {
          DataInputStream input = new DataInputStream(new ByteArrayInputStream(store
            .getRecord(1)));
          store.closeRecordStore();
          readState(input);
          input.close();
          if (language > -1)
          {
            Strings.load("lng" + language);
          }
        }
        else
        {
          System.out.println(" empty RecordStore");
          // -2 is below -1, so an empty store also leads to the level list instead of the continue
          // prompt.
          savedLevel = -2;
          store.closeRecordStore();
        }
        // Both paths write the record back, so after the first start the store always holds one
        // record in the current layout.
        saveParams();
      }
      catch (Exception e)
      {
        System.out.println("E:loadParams" + e.getMessage());
      }
      hintLabel = new TextLabel(Strings.texts[85], 1);
      SoundManager.create();
      SoundManager.play(0);
      break;
    case 3:
      scrollOffset = 0;
      menuLabels = null;
      // With a saved game there are two rows: continue (texts 84) and new game (texts 83).
      // Otherwise there is one row per unlocked level; for example, unlockedLevel 2 gives three
      // rows numbered 1 to 3.
      if (savedLevel > -1)
      {
        menuLabels = new String[2];
        menuLabels[0] = Strings.texts[84];
        menuLabels[1] = Strings.texts[83];
      }
      else
      {
        menuLabels = new String[GameScreen.unlockedLevel + 1];
        for (int i = 0; i < GameScreen.unlockedLevel + 1; i++)
        {
          menuLabels[i] = Strings.texts[6] + " " + (i + 1);
        }
      }
      setListItems(menuLabels, 0);
      setTitle(Strings.texts[4], Strings.texts[5]);
      break;
    case 5:
      setTitle(null, Strings.texts[5]);
      scrollOffset = 0;
      menuLabels = null;
      menuSubLabels = null;
      // One row per level plus a final total row; the total uses the hours format.
      menuLabels = new String[recordTimes.length + 1];
      menuSubLabels = new String[recordTimes.length + 1];
      int totalTime = 0;
      for (int k = 0; k < recordTimes.length; k++)
      {
        totalTime += recordTimes[k];
        // Example: times {65, 0, ...} show "01:05" and "--:--". The zero still adds 0, so the
        // total reads "00:01:05".
        if (recordTimes[k] != 0)
        {
          menuLabels[k] = formatTime(recordTimes[k], false);
        }
        else
        {
          menuLabels[k] = "--:--";
        }
        menuSubLabels[k] = Strings.texts[6] + " " + (k + 1);
      }
      menuLabels[recordTimes.length] = formatTime(totalTime, true);
      menuSubLabels[recordTimes.length] = Strings.texts[8];
      // Two columns: level names anchored left at x 26 and times anchored right at x 213.
      setOptions(new String[][]
      { menuSubLabels, menuLabels }, new int[]
      { 26, 213 }, new int[]
      { Graphics.LEFT, Graphics.RIGHT }, 0);
      break;

    case 6:
      scrollOffset = 0;
      menuLabels = null;
      setScrollText(null, Strings.texts[27]);
      setTitle(null, Strings.texts[5]);
      break;
    case 7:
      scrollOffset = 0;
      menuLabels = null;
      String cText = Strings.texts[71] + "\n" + Strings.texts[29] + " "
          + MainMidlet.version + "\n" + Strings.texts[1];
      // setScrollText wraps the same text again at textWidth; those rows are what drawScrollText
      // shows.
      menuLabels = wrapTextByFont(cText, screenWidth - 2 * 18, font);
      setScrollText(null, cText);
      setTitle(null, Strings.texts[5]);
      break;
    case 9:
      setScrollText(null, Strings.texts[30]);
      setTitle(Strings.texts[2], Strings.texts[3]);
      break;
    case 8:
      // A single option row showing the current sound state; the hint repeats the options entry's
      // text.
      int titleIdx = SoundManager.isEnabled() ? 11 : 12;
      setOptions(new String[][]
      { { Strings.texts[titleIdx] } }, new int[]
      { screenWidth / 2 }, new int[]
      { Graphics.HCENTER }, 0);
      hintLabel = new TextLabel(Strings.texts[76], 0);
      setTitle(Strings.texts[9], Strings.texts[5]);
      break;
    case 11:
      // The language names go into one centered column; the row index becomes the language index
      // in run() case 11.
      String[] names = new String[languageNames.length];
      for (int i = 0; i < languageNames.length; i++)
      {
        names[i] = languageNames[i];
      }
      setOptions(new String[][]
      { names }, new int[]
      { screenWidth / 2 }, new int[]
      { Graphics.HCENTER }, 0);
      break;
    default:
      break;
    }
    screenState = newState;
    stateStep = 0;
    needsRepaint = true;
  }

  /**
   * Returns true when the back action fired and the menu is now shown.
   */
  static boolean advanceIfPressed()
  {
    return handleInput(false);
  }

  /**
   * Back action: fires on a flag 32 edge, on a bottom-right touch while not busy, or when forced.
   * It returns to the main menu with the entry that led to the left screen highlighted.
   */
  private static boolean handleInput(boolean force)
  {
    if (force || (keysPressed & 32) != 0 || (isRightTouch() && !busy))
    {
      busy = true;
      // remember which main menu entry to return to
      switch (screenState)
      {
      case 3:
        stateStep = 0;
        break;
      case 5:
        stateStep = 1;
        break;
      case 6:
        stateStep = 2;
        break;
      case 7:
        stateStep = 3;
        break;
      case 8:
        stateStep = 4;
        break;
      case 9:
        stateStep = 5;
        break;
      // Gameplay keeps the current stateStep. Other unlisted screens, such as the language and
      // offer screens, map to entry 0.
      case 10:
        break;
      default:
        stateStep = 0;
        break;
      }
      // With the extra entry, each entry after Start sits one index further on.
      selectedIndex = (MainMidlet.upsellEnabled && stateStep > 0) ? stateStep + 1 : stateStep;
      // Switched directly instead of through setState. State 2 therefore skips rebuilding its
      // labels unless stateStep is 0.
      screenState = 2;
      // Clears the scroll text and the hint, so the menu shows neither.
      clearScrollItems();
      setTitle(Strings.texts[4], null);
      needsRepaint = true;
      SoundManager.play(0);
      // When GameScreen.ignoreKeys is set, the running level number, elapsed time and Entity
      // snapshot become the saved game and are written out at once.
      if (GameScreen.ignoreKeys)
      {
        System.out.println("saving");
        savedLevel = GameScreen.level;
        elapsedTime = GameScreen.elapsedMillis;
        savedState = Entity.snapshot();
        saveParams();
      }
      // With a nonzero GameScreen.difficulty, TileMap.tileImage is reloaded from bytes 1392 to
      // 9045 of file 1.
      if (GameScreen.difficulty != 0)
      {
        TileMap.tileImage = loadImage(1392, 7654, 1);
      }
      return true;
    }
    return false;
  }

  private void initMenuLabels()
  {
    // The array size is fixed on the first call, so MainMidlet.upsellEnabled must not change afterwards.
    // Entries must stay in the order the state 2 switch expects.
    if (menuItems == null)
      if (MainMidlet.upsellEnabled)
        menuItems = new String[7];
      else
    menuItems = new String[6];

    // Entries use the same text indices that run() case 2 shows as headings.
    int idx = 0;
    menuItems[idx++] = Strings.texts[72];
    if (MainMidlet.upsellEnabled)
      menuItems[idx++] = Strings.texts[107];
    menuItems[idx++] = Strings.texts[73];
    menuItems[idx++] = Strings.texts[74];
    menuItems[idx++] = Strings.texts[75];
    menuItems[idx++] = Strings.texts[76];
    menuItems[idx] = Strings.texts[77];
    // setListItems also resets the highlight to entry 0.
    setListItems(menuItems, 0);
  }

  /**
   * Draws the main or level list, centered vertically between startY and endY. It scrolls so the
   * highlight sits near the middle and records listFirst, listStartY and listEndY for touch
   * hit-testing.
   */
  private static void drawMenuList(Graphics g, int startY, int endY)
  {
    if (menuItemLabels == null)
      return;
    itemHeight = menuItemLabels[0].getHeight() + rowSpacing;
    int visibleItems;
    // Rows that fit: with 200 pixels, a pitch of 25 and spacing of 10, (200 + 10) / 25 gives 8,
    // then the count is clamped to the number of rows.
    visibleItems = (endY - startY + rowSpacing) / itemHeight;
    if (visibleItems > menuItemLabels.length)
    {
      visibleItems = menuItemLabels.length;
    }
    // Centers the block, whose last row has no trailing gap; 7 rows take 7 * 25 - 10 = 165 pixels,
    // leaving (200 - 165) / 2 = 17 pixels above.
    int y = startY + ((endY - startY) - (itemHeight * visibleItems - rowSpacing)) / 2;
    // Example: 10 rows, 4 visible, highlight 6 gives first row 4. With 7 rows, all 7 visible and
    // highlight 5, 2 + 7 reaches the end, so the first row becomes 0.
    int firstVisible = Math.max(0, selectedIndex - visibleItems / 2);
    if (firstVisible + visibleItems >= menuItemLabels.length)
    {
      firstVisible = menuItemLabels.length - visibleItems;
    }
    listFirst = firstVisible;
    listStartY = y;
    listEndY = y + itemHeight * visibleItems;
    for (int row = 0; row < visibleItems; row++)
    {
      menuItemLabels[row + firstVisible].draw(g, screenWidth / 2, y, Graphics.TOP | Graphics.HCENTER);
      if (row + firstVisible == selectedIndex && cursorImage != null)
      {
        // The cursor sits 15 pixels left of the centered label; 120 is half the screen width. Its
        // top is 7 pixels above the label's middle.
        int curX = 120 - menuItemLabels[row + firstVisible].getWidth() / 2 - 15;
        int curY = menuItemLabels[row + firstVisible].getHeight() / 2 - 7;
        g.setClip(curX, y + curY, 15, cursorImage.getHeight());
        g.drawImage(cursorImage, curX - cursorFrame * 15, y + curY, Graphics.TOP | Graphics.LEFT);
      }
      y += itemHeight;
    }
    // The up arrow shows when rows are hidden above, the down arrow when rows are hidden below.
    drawScrollArrows(g, firstVisible > 0, firstVisible >= 0 && firstVisible < menuItemLabels.length - visibleItems);
  }

  /**
   * Replaces the option table with new font-1 labels. Each options[i] is one column; positions and
   * alignments give each column's x and anchor and are copied. The highlight is reset to row 0.
   */
  private static void setOptions(String[][] options, int[] positions, int[] alignments, int selected)
  {
    if (optionRows != null)
    {
      for (int i = 0; i < optionRows.length; i++)
      {
        for (int j = 0; j < optionRows[i].length; j++)
        {
          optionRows[i][j] = null;
        }
        optionRows[i] = null;
      }
      optionRows = null;
    }
    optionRows = new TextLabel[options.length][];
    for (int i = 0; i < optionRows.length; i++)
    {
      optionRows[i] = new TextLabel[options[i].length];
      for (int j = 0; j < optionRows[i].length; j++)
      {
        optionRows[i][j] = new TextLabel(options[i][j], 1);
      }
    }
    rowXs = new int[positions.length];
    System.arraycopy(positions, 0, rowXs, 0, positions.length);
    rowFlags = new int[alignments.length];
    System.arraycopy(alignments, 0, rowFlags, 0, alignments.length);
    selectedIndex = 0;
  }

  /**
   * Moves the option highlight by keys or by touches outside the list. Page mode comes from
   * scrollBySelected, and scrollByCount picks whether touches compare against the list edges or
   * its midline.
   */
  private static void scrollOptions(boolean scrollBySelected, boolean scrollByCount)
  {
    if ( optionRows == null || optionRows[0] == null)
    {
      return;
    }
    // A highlight outside the current rows, left over from another list, is reset to 0.
    if (selectedIndex < 0 || selectedIndex >= optionRows[0].length)
    {
      selectedIndex = 0;
    }
    // In page mode the highlight never rests on row 0 at the start; it jumps to the middle of the
    // first page, using visibleCount from the last draw.
    if (selectedIndex <= 0 && scrollBySelected)
    {
      selectedIndex = visibleCount / 2;
    }
    if ((keysPressed & (1 | 512)) != 0)
    {
      selectPrev(scrollBySelected);
    }
    else if ((keysPressed & (32768 | 2)) != 0)
    {
      selectNext(scrollBySelected);
    }
    // The touch is cleared after one step, so a held finger moves the highlight only once.
    if (touchX >= 0 && touchY >= 0)
    {
      // Corner touches are left to the choose and back checks.
      if (isLeftTouch() || isRightTouch())
      {
        return;
      }
      int scrollPoint, startPoint;
      if (scrollByCount)
      {
        startPoint = listStartY;
        scrollPoint = listEndY;
      }
      else
      {
        // Without edge mode, the midline of the list splits the touch area in two.
        scrollPoint = startPoint = (listEndY + listStartY) / 2;
      }
      if (touchY < startPoint)
      {
        selectPrev(scrollBySelected);
        touchX = touchY = -1;
        return;
      }
      if (touchY > scrollPoint)
      {
        selectNext(scrollBySelected);
        touchX = touchY = -1;
      }
    }
  }

  /**
   * Page mode moves down by visibleCount and stops at the last row; for example, 10 rows, 4 per
   * page, 8 becomes 12, which is clamped to 9. Single steps wrap from the last row to row 0.
   */
  private static void selectNext(boolean scrollByCount)
  {
    if (scrollByCount)
    {
      selectedIndex += visibleCount;
      if (selectedIndex > optionRows[0].length - 1)
      {
        selectedIndex = optionRows[0].length - 1;
      }
    }
    else
    {
      selectedIndex++;
      if (selectedIndex > optionRows[0].length - 1)
      {
        selectedIndex = 0;
      }
    }
    needsRepaint = true;
  }

  /**
   * Page mode moves up by visibleCount; going below 0 lands on min(visibleCount / 2, row count),
   * so with 4 per page, row 1 becomes 2. Single steps wrap from row 0 to the last row.
   */
  private static void selectPrev(boolean scrollByCount)
  {
    if (scrollByCount)
    {
      selectedIndex -= visibleCount;
      if (selectedIndex < 0)
      {
        selectedIndex = Math.min(visibleCount / 2, optionRows[0].length);
      }
    }
    else
    {
      selectedIndex--;
      if (selectedIndex < 0)
      {
        selectedIndex = optionRows[0].length - 1;
      }
    }
    needsRepaint = true;
  }

  /**
   * Draws every column of the option table with the same layout maths as drawMenuList. The cursor
   * is drawn only when onlySelected is true, and visibleCount is stored before clamping.
   */
  private static void drawOptions(Graphics g, int startY, int endY, boolean onlySelected)
  {

    TextLabel[][] options = optionRows;
    int[] positions = rowXs;
    int[] alignments = rowFlags;
    int spacing = rowSpacing;

    if (options == null)
      return;
    // Row pitch comes from the first label of column 0, so all rows are assumed to share its
    // height.
    itemHeight = options[0][0].getHeight() + spacing;
    int visibleItems;
    visibleCount = visibleItems = (endY - startY + spacing) / itemHeight;
    if (visibleItems > options[0].length)
    {
      visibleItems = options[0].length;
    }
    int y = startY + ((endY - startY) - (itemHeight * visibleItems - spacing)) / 2;
    int firstVisible = Math.max(0, selectedIndex - visibleItems / 2);
    if (firstVisible + visibleItems >= options[0].length)
    {
      firstVisible = options[0].length - visibleItems;
    }
    listFirst = firstVisible;
    listStartY = y;
    listEndY = y + itemHeight * visibleItems;
    g.setClip(0, 0, screenWidth, screenHeight);
    for (int row = 0; row < visibleItems; row++)
    {
      for (int j = 0; j < options.length; j++)
      {
        options[j][row + firstVisible].draw(g, positions[j], y, Graphics.TOP | alignments[j]);
      }
      if (onlySelected && row + firstVisible == selectedIndex)
      {

        int curX = positions[0] - 15;
        // The cursor sits 15 pixels before the left edge of column 0's text, whatever that
        // column's anchor.
        if ((alignments[0] & Graphics.HCENTER) != 0)
        {
          curX -= options[0][row + firstVisible].getWidth() / 2;
        }
        else if ((alignments[0] & Graphics.RIGHT) != 0)
        {
          curX -= options[0][row + firstVisible].getWidth();
        }
        if (cursorImage != null)
        {
          // Unlike the main list, the cursor's top is a full image height above the label's
          // middle.
          int curY = options[0][row + firstVisible].getHeight() / 2 - cursorImage.getHeight();
          g.setClip(curX, y + curY, 15, cursorImage.getHeight());
          g.drawImage(cursorImage, curX - cursorFrame * 15, y + curY, Graphics.TOP | Graphics.LEFT);
        }
      }
      y += itemHeight;
    }
    // Uses the unclamped visibleCount, so a list shorter than a page shows no down arrow.
    drawScrollArrows(g, firstVisible > 0, firstVisible < optionRows[0].length - visibleCount);
  }

  /**
   * Draws the scroll arrows centered on the screen: the up arrow below the title area and the
   * hint, the down arrow 1.5 lines above the bottom. Returns with a full-screen clip.
   */
  private static void drawScrollArrows(Graphics g, boolean arrowUp, boolean arrowDown)
  {
    g.setClip(0, 0, screenWidth, screenHeight);
    if (!arrowUp && !arrowDown || scrollMarkImage == null)
    {
      return;
    }
    // markHeight is half the image, the height of one arrow.
    int markHeight = scrollMarkImage.getHeight() / 2, markWidth = scrollMarkImage.getWidth();
    if (arrowUp)
    {
      int arrowY = menuTopY + (hintLabel != null ? hintLabel.getHeight() : 0);
      g.setClip(screenWidth / 2 - markWidth / 2, arrowY, markWidth, markHeight);
      g.drawImage(scrollMarkImage, screenWidth / 2 - markWidth / 2, arrowY, Graphics.TOP | Graphics.LEFT);
      g.setClip(0, 0, screenWidth, screenHeight);
    }
    if (arrowDown)
    {
      int arrowY = screenHeight - lineHeight * 3 / 2;
      // The image is anchored by its bottom at arrowY, and the clip keeps only the lowest
      // markHeight rows, showing the lower arrow.
      g.setClip(screenWidth / 2 - markWidth / 2, arrowY - markHeight, markWidth, markHeight);
      g.drawImage(scrollMarkImage, screenWidth / 2 - markWidth / 2, arrowY, Graphics.BOTTOM | Graphics.LEFT);
      g.setClip(0, 0, screenWidth, screenHeight);
    }

  }

  /**
   * Replaces the bottom-left title and bottom-right subtitle. A null text means that corner stays
   * empty. Old labels are disposed first.
   */
  public static void setTitle(String title, String subtitle)
  {
    if (titleLabel != null)
    {
      titleLabel.dispose();
    }
    titleLabel = null;
    if (subtitleLabel != null)
    {
      subtitleLabel.dispose();
    }
    subtitleLabel = null;
    titleText = title;
    subtitleText = subtitle;
    if (titleText != null)
    {
      titleLabel = new TextLabel(titleText, 1);
    }
    if (subtitleText != null)
    {
      subtitleLabel = new TextLabel(subtitleText, 1);
    }
    needsRepaint = true;
  }

  /**
   * Draws the common screen frame over the floor, then the optional hint and the corner titles.
   * Any state of -1 or less hides the hint.
   */
  private static void drawBackground(Graphics g, int state)
  {
    // The floor is painted first; everything below is drawn over it.
    TileMap.paintFloor(g);
    // frame border: vertical sides
    for (int y = 2; y < screenHeight - 2; y += 32)
    {
      g.setClip(10, y, 12, 32);
      g.clipRect(0, 0, screenWidth, screenHeight - 2);
      g.drawImage(scrollImage, 10, y, Graphics.TOP | Graphics.LEFT);
      g.setClip(screenWidth - 22, y, 12, 32);
      g.clipRect(0, 0, screenWidth, screenHeight - 2);
      g.drawImage(scrollImage, screenWidth - 22, y, Graphics.TOP | Graphics.LEFT);
    }
    // frame border: horizontal sides
    for (int x = 2; x < screenWidth - 2; x += 32)
    {
      g.setClip(x, 10, 32, 12);
      g.clipRect(0, 0, screenWidth - 2, screenHeight);
      g.drawRegion(scrollImage, 0, 0, 12, 32, Sprite.TRANS_MIRROR_ROT270, x, 10,
          Graphics.TOP | Graphics.LEFT);
      g.setClip(x, screenHeight - 22, 32, 12);
      g.clipRect(0, 0, screenWidth - 2, screenHeight);
      g.drawRegion(scrollImage, 0, 0, 12, 32, Sprite.TRANS_MIRROR_ROT270, x, screenHeight - 22,
          Graphics.TOP | Graphics.LEFT);
    }
    // The corners show image rows 32 to 42: the image is drawn 21 pixels above an 11-pixel clip,
    // or 53 pixels above the bottom one.
    g.setClip(10, 11, 12, 11);
    g.drawImage(scrollImage, 10, -21, Graphics.TOP | Graphics.LEFT);
    g.setClip(screenWidth - 22, 11, 12, 11);
    g.drawImage(scrollImage, screenWidth - 22, -21, Graphics.TOP | Graphics.LEFT);
    g.setClip(10, screenHeight - 21, 12, 11);
    g.drawImage(scrollImage, 10, screenHeight - 53, Graphics.TOP | Graphics.LEFT);
    g.setClip(screenWidth - 22, screenHeight - 21, 12, 11);
    g.drawImage(scrollImage, screenWidth - 22, screenHeight - 53, Graphics.TOP
        | Graphics.LEFT);
    g.setClip(0, 0, screenWidth, screenHeight);
    if (state > -1 && hintLabel != null)
    {
      hintLabel.draw(g, screenWidth / 2, 2, Graphics.TOP | Graphics.HCENTER);
    }
    drawTitles(g);
    g.setClip(0, 0, screenWidth, screenHeight);
  }

  /**
   * Draws one page of scrollText rows from scrollOffset, centered vertically between startY and
   * endY. The align mask keeps only the horizontal anchor bits (HCENTER 1, LEFT 4, RIGHT 8), so
   * passing 3 becomes HCENTER.
   */
  public static void drawScrollText(Graphics g, int centerX, int startY, int endY, int align)
  {
    if (scrollItems == null || scrollItems[0] == null)
      return;
    int rowHeight = scrollItems[0].getHeight() + listGap;
    // The page size is computed once after setScrollText resets it, and then also serves as the
    // scroll step; for example, 240 pixels with 20-pixel rows and a gap of 2 give (240 + 2) / 20 =
    // 12.
    if (visibleItemCount == 0)
    {
      visibleItemCount = (endY - startY + listGap) / rowHeight;
    }
    int y = startY + (((endY - startY) - visibleItemCount * rowHeight + listGap) >> 1);
    // A text shorter than a page is pushed down by half the empty rows, so it sits in the middle.
    if (scrollItems.length < visibleItemCount)
    {
      y += (visibleItemCount - scrollItems.length) * rowHeight / 2;
    }
    int k = scrollOffset;
    for (int j = 0; k < scrollItems.length && j < visibleItemCount; k++, j++)
    {
      if (scrollItems[k] != null)
      {
        scrollItems[k].draw(g, screenWidth / 2, y, Graphics.TOP | (0xd & align));
      }
      y += rowHeight;
    }
    boolean arrowUp = scrollOffset > 0;
    boolean arrowDown = scrollOffset + visibleItemCount < scrollItems.length;
    drawScrollArrows(g, arrowUp, arrowDown);
  }

  /**
   * Draws a page like drawScrollText, but from the top with padding, and records the area's bounds
   * for handleScrollPage.
   */
  public static void drawScrollPanel(Graphics g, int centerX, int startY, int endY, int align)
  {
    listTop = startY;
    listBottom = endY;
    if (scrollItems == null || scrollItems[0] == null)
      return;
    int rowHeight = scrollItems[0].getHeight() + listGap;
    if (visibleItemCount == 0)
    {
      // Padding is taken off both ends before dividing by the row pitch.
      visibleItemCount = (endY - startY + listGap - 2 * listPadding) / rowHeight;
    }

    int y = startY + listPadding;
    if (scrollItems.length < visibleItemCount)
    {
      y += (visibleItemCount - scrollItems.length) * rowHeight / 2;
    }

    int k = scrollOffset;
    for (int j = 0; k < scrollItems.length && j < visibleItemCount; k++, j++)
    {
      if (scrollItems[k] != null)
      {
        scrollItems[k].draw(g, screenWidth / 2, y, Graphics.TOP | Graphics.HCENTER);
      }
      y += rowHeight;
    }

    boolean arrowUp = scrollOffset > 0;
    boolean arrowDown = scrollOffset + visibleItemCount < scrollItems.length;
    g.setClip(0, 0, screenWidth, screenHeight);
    if ((arrowUp || arrowDown) && scrollMarkImage != null)
    {
      int arrowHeight = scrollMarkImage.getHeight() / 2;
      int arrowWidth = scrollMarkImage.getWidth();
      if (arrowUp)
      {
        g.setClip(screenWidth / 2 - arrowWidth / 2, listTop, arrowWidth, arrowHeight);
        g.drawImage(scrollMarkImage, screenWidth / 2 - arrowWidth / 2, listTop,
            Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, screenWidth, screenHeight);
      }
      if (arrowDown)
      {
        g.setClip(screenWidth / 2 - arrowWidth / 2, listBottom - arrowHeight, arrowWidth, arrowHeight);
        g.drawImage(scrollMarkImage, screenWidth / 2 - arrowWidth / 2, listBottom,
            Graphics.BOTTOM | Graphics.LEFT);
        g.setClip(0, 0, screenWidth, screenHeight);
      }
    }
  }

  /**
   * Treats time as seconds. With showHours, 3725 gives "01:02:05". Without it, minutes are not
   * wrapped: 3725 gives "62:05" and 6000 gives "100:00".
   */
  static String formatTime(int time, boolean showHours)
  {
    String formatted = "";
    if (showHours)
    {
      int sec = time % 60;
      int hours = time / 3600;
      int minutes = time % 3600 / 60;
      // Each field prints as two digits only below 100. 100 hours gives "100" because hours / 10
      // is already 10.
      formatted += hours / 10;
      formatted += hours % 10;
      formatted += ":";
      formatted += minutes / 10;
      formatted += minutes % 10;
      formatted += ":";
      formatted += sec / 10;
      formatted += sec % 10;
    }
    else
    {
      int sec = time % 60;
      int minutes = time / 60;
      formatted += minutes / 10;
      formatted += minutes % 10;
      formatted += ":";
      formatted += sec / 10;
      formatted += sec % 10;
    }
    return formatted;
  }

  /**
   * Draws the title at bottom-left over the logo and the subtitle at bottom-right over a mirrored
   * logo. A label narrower than the logo is centered on it; a wider one is anchored at the screen
   * edge.
   */
  private static void drawTitles(Graphics g)
  {
    int iconW = 0;
    int iconH = 0;
    if (logoImage != null)
    {
      iconW = logoImage.getWidth() / 2;
      // Lifts the text by half the space between the logo height and the font height, so a
      // one-line label sits mid-logo.
      iconH = (logoImage.getHeight() - TextLabel.getFontHeight(1)) / 2;
    }
    else
    {
      // Without a logo, the text is placed 34 pixels in and 6 pixels up.
      iconW = 34;
      iconH = 6;
    }
    g.setClip(0, 0, screenWidth, screenHeight);
    g.setFont(font);
    if (titleText != null && titleLabel != null)
    {
      if (logoImage != null)
      {
        g.drawImage(logoImage, 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
        if (logoImage.getWidth() > titleLabel.getWidth())
        {
          titleLabel.draw(g, iconW + 0, screenHeight - iconH, Graphics.BOTTOM | Graphics.HCENTER);
        }
        else
        {
          titleLabel.draw(g, 0, screenHeight - iconH, Graphics.BOTTOM | Graphics.LEFT);
        }
      }
      else
      {
        titleLabel.draw(g, iconW, screenHeight - iconH, Graphics.BOTTOM | Graphics.LEFT);
      }
    }
    if (subtitleText != null && subtitleLabel != null)
    {
      if (logoImage != null)
      {
        g
            .drawRegion(logoImage, 0, 0, logoImage.getWidth(), logoImage.getHeight(),
                Sprite.TRANS_MIRROR, screenWidth, screenHeight, Graphics.BOTTOM
                    | Graphics.RIGHT);
      }
      if (logoImage != null)
      {
        if (logoImage.getWidth() > subtitleLabel.getWidth())
        {
          subtitleLabel.draw(g, screenWidth - iconW, screenHeight - iconH, Graphics.BOTTOM | Graphics.HCENTER);
        }
        else
        {
          subtitleLabel.draw(g, screenWidth, screenHeight - iconH, Graphics.BOTTOM | Graphics.RIGHT);
        }
      }
      else
      {
        subtitleLabel.draw(g, screenWidth, screenHeight - iconH, Graphics.BOTTOM | Graphics.RIGHT);
      }
    }
  }

  /**
   * Draws white text over a dark green shadow one pixel to the right and down. The text is
   * centered on x 120, and x 121 for the shadow.
   */
  static final void drawShadowText(Graphics g, String s, int x, int y, int align)
  {
    g.setFont(font);
    g.setColor(0x124309);
    g.drawString(s, 121, y, Graphics.TOP | Graphics.HCENTER);
    g.drawString(s, 121, y + 1, Graphics.TOP | Graphics.HCENTER);
    g.setColor(0xffffff);
    g.drawString(s, 120, y, Graphics.TOP | Graphics.HCENTER);
  }

  /**
   * Reads the record in exactly the order writeState writes it. A stored state length of 0 leaves
   * savedState as it was, and all recordTimes entries are read, so the array length must match the
   * writer's.
   */
  private static void readState(DataInputStream input) throws IOException
  {
    if (input.readBoolean())
    {
      SoundManager.enable();
    }
    else
    {
      SoundManager.disable();
    }
    savedLevel = input.readInt();
    elapsedTime = input.readLong();
    int stateLength;
    if ((stateLength = input.readInt()) > 0)
    {
      savedState = null;
      savedState = new byte[stateLength];
      input.readFully(savedState);
    }
    Stage.progress = input.readInt();
    GameScreen.unlockedLevel = input.readInt();
    for (int i = 0; i < recordTimes.length; i++)
    {
      recordTimes[i] = input.readInt();
    }
    playerName = input.readUTF();
    nameKey = input.readUTF();
    language = input.readInt();
    PlaneParts.loadFlags(input);
  }

  /**
   * Field order: sound flag, saved level, elapsed time, saved state length and bytes,
   * Stage.progress, unlocked level, each record time, the two strings, language, and then
   * PlaneParts' own flags.
   */
  private static void writeState(DataOutputStream output) throws IOException
  {
    output.writeBoolean(SoundManager.isEnabled());
    output.writeInt(savedLevel);
    output.writeLong(elapsedTime);
    // A null or empty savedState is written as length 0, which readState skips.
    if (savedState != null && savedState.length > 0)
    {
      output.writeInt(savedState.length);
      output.write(savedState);
    }
    else
    {
      output.writeInt(0);
    }
    output.writeInt(Stage.progress);
    output.writeInt(GameScreen.unlockedLevel);
    for (int i = 0; i < recordTimes.length; i++)
    {
      output.writeInt(recordTimes[i]);
    }
    output.writeUTF(playerName);
    output.writeUTF(nameKey);
    output.writeInt(language);
    PlaneParts.saveFlags(output);
  }

  /**
   * Maps a touch to a row of the last drawn list, or returns -1 outside its bounds. Example: top
   * 100, pitch 25, first row 2, touch at y 160 gives 60 / 25 + 2 = 4. A touch exactly on listEndY
   * yields the row just below the last visible one, and callers check only against the list
   * length.
   */
  private static int getHoveredIndex()
  {
    if (touchX < 0 || touchY < 0)
    {
      return -1;
    }
    if (touchY < listStartY || touchY > listEndY)
    {
      return -1;
    }
    int index = (touchY - listStartY) / itemHeight + listFirst;
    return index;
  }

  /**
   * The touch stays set until release or until a handler clears it, so each loop pass sees it
   * again; busy stops it from firing an action repeatedly.
   */
  protected final void pointerPressed(int x, int y)
  {
    touchX = x;
    touchY = y;
    pressCount++;
  }

  /**
   * Release clears the touch and busy, allowing the next touch to fire an action.
   */
  protected final void pointerReleased(int x, int y)
  {
    releaseCount++;
    touchX = touchY = dragX = dragY = -1;
    busy = false;
  }

  protected final void pointerDragged(int x, int y)
  {
    dragX = x;
    dragY = y;
  }

  /**
   * Bottom-left zone: the left third of the width within two line heights of the bottom; for
   * example, with 14-pixel lines, x below 80 and y above 292.
   */
  static boolean isLeftTouch()
  {
    int inputZone = lineHeight << 1;
    if (touchX >= 0 && touchX < screenWidth / 3 && touchY > screenHeight - inputZone)
    {
      return true;
    }
    return false;
  }

  /**
   * Bottom-right zone: x above 160 within the same bottom band.
   */
  static boolean isRightTouch()
  {
    int inputZone = lineHeight << 1;
    if (touchX <= screenWidth && touchX > screenWidth * 2 / 3
        && touchY > screenHeight - inputZone)
    {
      return true;
    }
    return false;
  }

  /**
   * Rebuilds the main or level list as font-0 labels and highlights row 0.
   */
  private static void setListItems(String[] items, int align)
  {
    if (menuItemLabels != null)
    {
      for (int i = 0; i < menuItemLabels.length; i++)
      {
        menuItemLabels[i] = null;
      }
      menuItemLabels = null;
    }
    menuItemLabels = new TextLabel[items.length];
    for (int i = 0; i < menuItemLabels.length; i++)
    {
      menuItemLabels[i] = new TextLabel(items[i], 0);
    }
    selectedIndex = 0;
  }

  /**
   * Also clears the hint, so callers set a new hint only after calling this.
   */
  private static void clearScrollItems()
  {
    hintLabel = null;
    if (scrollItems != null)
    {
      for (int i = 0; i < scrollItems.length; i++)
      {
        scrollItems[i] = null;
      }
      scrollItems = null;
    }
  }

  /**
   * Wraps text at textWidth into font-1 rows and resets both the scroll position and the page
   * size, so the next draw recomputes the page size.
   */
  public static void setScrollText(String title, String text)
  {
    clearScrollItems();
    String[] lines;
    lines = wrapTextByWidth(text, textWidth, 1);
    scrollItems = new TextLabel[lines.length];
    for (int k = 0; k < scrollItems.length; k++)
    {
      scrollItems[k] = new TextLabel(lines[k], 1);
    }
    scrollOffset = 0;
    visibleItemCount = 0;
  }

  /**
   * Moves the list highlight with wrap-around. Up and down keys step one row. A touch above the
   * list steps up and a touch below it steps down; touches inside the list are left to
   * getHoveredIndex.
   */
  private static void handleListInput()
  {
    if (menuItemLabels == null)
    {
      return;
    }
    if (selectedIndex < 0 || selectedIndex >= menuItemLabels.length)
    {
      selectedIndex = 0;
    }
    if ((keysPressed & (1 | 512)) != 0)
    {
      selectedIndex--;
      if (selectedIndex < 0)
      {
        selectedIndex = menuItemLabels.length - 1;
      }
      needsRepaint = true;
    }
    else if ((keysPressed & (32768 | 2)) != 0)
    {
      selectedIndex++;
      if (selectedIndex > menuItemLabels.length - 1)
      {
        selectedIndex = 0;
      }
      needsRepaint = true;
    }
    // The touch is cleared after a step, so a held finger moves only once.
    if (touchX >= 0 && touchY >= 0)
    {
      if (isLeftTouch() || isRightTouch())
      {
        return;
      }
      if (touchY < listStartY)
      {
        selectedIndex--;
        if (selectedIndex < 0)
        {
          selectedIndex = menuItemLabels.length - 1;
        }
        needsRepaint = true;
        touchX = touchY = -1;
        return;
      }
      if (touchY > listEndY)
      {
        selectedIndex++;
        if (selectedIndex > menuItemLabels.length - 1)
        {
          selectedIndex = 0;
        }
        needsRepaint = true;
        touchX = touchY = -1;
      }
    }
  }

  /**
   * Scrolls items by step rows per up or down key, or per touch on the top or bottom half of the
   * 320-pixel screen. Nothing moves when everything fits on the first page. Downward moves stop
   * when the next page would start past the end; for example, with 25 rows and a step of 10 the
   * offset stops at 20.
   */
  static void handleScroll(TextLabel[] items, int step)
  {
    if (items == null)
      return;
    if (scrollOffset == 0 && scrollOffset + step >= items.length)
    {
      return;
    }
    if ((keysPressed & (1 | 512)) != 0)
    {
      scrollOffset -= step;
      if (scrollOffset < 0)
      {
        scrollOffset = 0;
      }
      needsRepaint = true;
    }
    else if ((keysPressed & (32768 | 2)) != 0   && scrollOffset + step < items.length)
    {
      scrollOffset += step;
      needsRepaint = true;
    }
    if (touchX >= 0 && touchY >= 0)
    {
      if (isLeftTouch() || isRightTouch())
      {
        return;
      }
      // 160 is half the screen height, so the screen is split into top and bottom halves.
      if (touchY < 160)
      {
        scrollOffset -= step;
        if (scrollOffset < 0)
        {
          scrollOffset = 0;
        }
        needsRepaint = true;
        touchX = touchY = -1;
      }
      else if (touchY >= 160)
      {
        if (scrollOffset + step < items.length)
        {
          scrollOffset += step;
        }
        needsRepaint = true;
        touchX = touchY = -1;
      }
      System.out.println("scrollPos = " + scrollOffset);
    }
  }

  /**
   * Same paging as handleScroll, using visibleItemCount as the step and the panel recorded by
   * drawScrollPanel for touch splitting.
   */
  static void handleScrollPage()
  {
    if (scrollItems == null)
      return;
    if (scrollOffset == 0 && scrollOffset + visibleItemCount >= scrollItems.length)
    {
      return;
    }
    if ((keysPressed & (1 | 512)) != 0)
    {
      scrollOffset -= visibleItemCount;
      if (scrollOffset < 0)
      {
        scrollOffset = 0;
      }
      needsRepaint = true;
    }
    else if ((keysPressed & (32768 | 2)) != 0 && scrollOffset + visibleItemCount < scrollItems.length)
    {
      scrollOffset += visibleItemCount;
      needsRepaint = true;
    }
    if (touchX >= 0 && touchY >= 0)
    {
      if (isLeftTouch() || isRightTouch())
      {
        return;
      }
      // Splits at the midline of the last area drawn by drawScrollPanel.
      if (touchY < (listTop + listBottom) / 2)
      {
        scrollOffset -= visibleItemCount;
        if (scrollOffset < 0)
        {
          scrollOffset = 0;
        }
        needsRepaint = true;
        touchX = touchY = -1;
      }
      else if (touchY >= (listTop + listBottom) / 2)
      {
        if (scrollOffset + visibleItemCount < scrollItems.length)
        {
          scrollOffset += visibleItemCount;
        }
        needsRepaint = true;
        touchX = touchY = -1;
      }
    }
  }
}
