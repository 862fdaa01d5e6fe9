/*
 * Tests single rules of play on one started game, each test first calling Play.jump so it begins a
 * level from its start rather than where the last test stopped. Moves run through LevelsTest.play
 * and Play with fixed 75 ms frames and the canvas loop paused. Outcomes are read from static
 * fields or by reflection.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The jobs of a level, each played from a level's start with fixed frame times. */
public class PlayTest
{
  @BeforeClass
  public static void startLevel() throws Exception
  {
    Play.levelOne();
  }

  static String scrollText()
  {
    String text = "";
    for (int i = 0; i < GameScreen2.scrollItems.length; i++)
    {
      text += GameScreen2.scrollItems[i] + " ";
    }
    return text;
  }

  /** Frames until the player has lost a life and stands again. */
  static void dieAndRespawn(int lives) throws Exception
  {
    // Up to 400 frames, 30 s of game time, for the life to be lost; two more frames let the player
    // stand again.
    for (int i = 0; i < 400 && Player2.lives != lives - 1; i++)
    {
      Play.frames(1);
    }
    assertEquals(lives - 1, Player2.lives);
    Play.frames(2);
  }

  @Test
  public void aDirectionTurnsAndTheNextPressStepsOrSlides() throws Exception
  {
    Play.jump(0);
    // From (3, 1) the first down only turns, the second is refused by the water below, and two
    // rights turn and then step to x 4.
    Play.key(Play.DOWN);
    assertEquals("a new direction only turns", 1, Play.facing());
    Play.key(Play.DOWN);
    assertEquals("water below: no step", 1, Play.tileY());
    Play.key(Play.RIGHT);
    Play.key(Play.RIGHT);
    assertEquals(4, Play.tileX());
    LevelsTest.play("R R R R D D L");
    // The route ends at (7, 3) on ice. One frame with left starts a slide, state 5, and key(0)
    // runs frames until the player stands at x 6.
    GameScreen.instance.handleInput(Play.LEFT, 0, 75);
    assertEquals("from ice onto ice the step becomes a slide", 5, Play.playerState());
    Play.key(0);
    assertEquals(6, Play.tileX());
    assertEquals("the camera follows", Player2.playerX - 120, TileMap.cameraX);
  }

  @Test
  public void aHintWalkerFacedFromNearTalks() throws Exception
  {
    Play.jump(0);
    Play.step(2);
    assertEquals(2, Play.tileX());
    java.lang.reflect.Field state = Player2.class.getDeclaredField("state");
    state.setAccessible(true);
    // Player2's state is set to 3 by reflection only to check canStep, then put back to 0 before
    // frames run.
    state.setInt(null, 3);
    assertFalse("not while the player is mid-move", Player2.canStep(false));
    state.setInt(null, 0);
    for (int i = 0; i < 20 && !GameScreen.showingList; i++)
    {
      Play.frames(1);
    }
    assertEquals(Strings.texts[31], scrollText().trim());
    Play.key(Play.FIRE);
    assertFalse(GameScreen.showingList);
  }

  @Test
  public void slidersAreCarriedAndAThrowKillsASwooperOrPushesAGuardAside() throws Exception
  {
    Play.jump(1);
    LevelsTest.play("R R");
    // Each of the two route parts picks up one slider; then, facing up, fire throws the last one
    // carried.
    assertEquals(1, Player2.captiveCount);
    LevelsTest.play("R R D D D D D R R R R R tU");
    assertEquals(2, Player2.captiveCount);
    Entity swooper = Entity.entityAt(12, 4, Player2.instance);
    Play.key(Play.FIRE);
    assertEquals("the last one carried is thrown", 1, Player2.captiveCount);
    Play.frames(10);
    assertTrue("dying or dead", ((Integer) Phone.field(swooper, "state")).intValue() >= 5);
    Play.jump(3);
    LevelsTest.play("R R R R R R R D D D R");
    Entity guard = Entity.entityAt(13, 4, Player2.instance);
    Play.key(Play.FIRE);
    Play.frames(50);
    assertEquals(Boolean.FALSE, Phone.field(guard, "active"));
    LevelsTest.play("R R R");
    assertEquals("the way is free", 14, Play.tileX());
  }

  @Test
  public void hoppersAndRaftsCarryThePlayerAndAPatrollerBlocks() throws Exception
  {
    Play.jump(3);
    LevelsTest.play("R R R R R R R D D D R T w R R R R D D tD");
    // The route leaves the player at (15, 6) facing down. This loop waits, at most 2000 frames,
    // for the Patroller to stand below at (15, 7) before down is pressed.
    for (int i = 0; i < 2000 && !(Entity.entityAt(15, 7, Player2.instance) instanceof Patroller); i++)
    {
      Play.frames(1);
    }
    Play.key(Play.DOWN);
    assertNull("the patroller is in the way", Player2.linked);
    assertEquals(6, Play.tileY());
    LevelsTest.play("bD xR");
    assertEquals("carried over the water", 21, Play.tileX());
    Play.jump(4);
    LevelsTest.play("R R R bR");
    assertTrue(Player2.linked instanceof Patroller2);
    LevelsTest.play("xR");
    assertEquals(14, Play.tileX());
  }

  @Test
  public void aGuardStrikeASwooperDiveAndAMoleStrikeEachCostALife() throws Exception
  {
    Play.jump(3);
    LevelsTest.play("R R R R R R R D D D R");
    // From (11, 4) a step right into the guard costs one of 3 lives, and the player comes back at
    // x 3.
    Play.step(3);
    dieAndRespawn(3);
    assertEquals("back at the start", 3, Play.tileX());
    Play.jump(1);
    LevelsTest.play("R R R R D D D D D R R R R R U");
    Entity swooper = Entity.entityAt(12, 4, Player2.instance);
    Play.step(2); // diagonally below the swooper
    // Up to 100 frames for the swooper's state to reach 3, then one more; the assert requires that
    // state before the life loss is awaited.
    for (int i = 0; i < 100 && ((Integer) Phone.field(swooper, "state")).intValue() < 3; i++)
    {
      Play.frames(1);
    }
    Play.frames(1);
    assertTrue("the dive takes its time", ((Integer) Phone.field(swooper, "state")).intValue() >= 3);
    dieAndRespawn(3);
    Play.jump(5);
    LevelsTest.play("R R R R");
    Play.step(3);
    dieAndRespawn(3);
  }

  @Test
  public void stagesAreCollectedAndACheckpointIsWhereThePlayerComesBack() throws Exception
  {
    Play.jump(0);
    LevelsTest.play("R R R R R D D L L L L L");
    assertEquals(1, Stage.progress);
    assertEquals("1 / 3", Phone.get(Stage.class, "label").toString());
    LevelsTest.play("L D D pR R R");
    // After riding the platform the player is at (5, 5). Stepping left and onto the platform at
    // (3, 5) costs a life when it sinks, and the player comes back to (5, 5), not to the level
    // start.
    assertEquals(5, Play.tileX());
    LevelsTest.play("L pL"); // and stays on the platform until it goes down
    dieAndRespawn(3);
    assertEquals(5, Play.tileX());
    assertEquals(5, Play.tileY());
  }

  @Test
  public void withNoLivesLeftTheGameIsOverAndRetryStartsTheLevelAgain() throws Exception
  {
    Play.jump(3);
    // With lives at 0 the guard strike ends the game; the loop allows up to 400 frames for
    // pauseShown, whose message must be Strings.texts[78].
    Player2.lives = 0;
    LevelsTest.play("R R R R R R R D D D R");
    Play.step(3);
    for (int i = 0; i < 400 && !Play.flag("pauseShown"); i++)
    {
      Play.frames(1);
    }
    assertEquals(Strings.texts[78], Phone.get(GameScreen.class, "messageBox").toString());
    Play.key(Play.SOFT_LEFT);
    Play.confirmMessages();
    assertEquals(3, Player2.lives);
    assertEquals(3, Play.tileX());
    assertEquals(3, GameScreen.level);
    Player2.lives = 0;
    LevelsTest.play("R R R R R R R D D D R");
    Play.step(3);
    for (int i = 0; i < 400 && !Play.flag("pauseShown"); i++)
    {
      Play.frames(1);
    }
    Phone.canvas.paused = false; // the right soft key, through the game's own loop
    Phone.press(Phone.SOFT_RIGHT);
    Phone.waitFor(2, 3000);
    Phone.canvas.paused = true;
    assertEquals("the game over ended the saved game", -1, GameScreen2.savedLevel);
  }

  @Test
  public void theExitFinishesTheLevelKeepsOrBeatsTheRecordAndLeadsOn() throws Exception
  {
    // A 1-second record cannot be beaten, so it stays, and the time text shows Strings.texts[23]
    // with 00:01.
    GameScreen2.recordTimes[0] = 1;
    Play.jump(0);
    LevelsTest.play(LevelsTest.ROUTES[0]);
    assertTrue(Play.flag("levelFinished"));
    assertEquals("a shorter record stays", 1, GameScreen2.recordTimes[0]);
    assertEquals(Strings.texts[23] + " 00:01", Phone.get(GameScreen.class, "levelTimeText"));
    assertTrue(GameScreen.unlockedLevel >= 1);
    // A record of 0 counts as none, so the run's whole seconds become the record and the text uses
    // Strings.texts[22] with formatTime.
    GameScreen2.recordTimes[0] = 0;
    Play.jump(0);
    LevelsTest.play(LevelsTest.ROUTES[0]);
    int seconds = (int) (GameScreen.elapsedMillis / 1000);
    assertTrue(seconds > 1);
    assertEquals("no record: this time is one", seconds, GameScreen2.recordTimes[0]);
    assertEquals(Strings.texts[22] + " " + GameScreen2.formatTime(seconds, false), Phone.get(GameScreen.class, "levelTimeText"));
    // The first left soft key shows the summary with part 0 earned and part 1 not; the second goes
    // on to level index 1.
    Play.key(Play.SOFT_LEFT);
    assertTrue("the plane-parts summary", Play.flag("levelWon"));
    assertTrue(PlaneParts.partFlags[0]);
    assertFalse(PlaneParts.partFlags[1]);
    Play.key(Play.SOFT_LEFT);
    assertEquals(1, GameScreen.level);
    Play.confirmMessages();
  }

  @Test
  public void theExitReachedBeforeEveryStageEndsTheRun() throws Exception
  {
    Play.jump(1);
    // This route reaches the exit before all stages are collected. play leaves the resulting list
    // open, so its text, Strings.texts[102], can be read.
    LevelsTest.play("R R R R D D D D D R R R R R R D");
    assertTrue(Player2.finished);
    assertTrue(Play.flag("pauseShown"));
    assertEquals(Strings.texts[102], scrollText().trim());
  }

  @Test
  public void theMapViewPansWithKeysOrADragAndReturns() throws Exception
  {
    Play.jump(0);
    // MAP switches viewMode from 0 to 1. Ten frames with RIGHT as handleInput's second argument
    // pan the camera, and leaving the map puts cameraX back to 0, on the player.
    Play.key(Play.MAP);
    assertEquals(1, GameScreen.viewMode);
    for (int i = 0; i < 10; i++)
    {
      GameScreen.instance.handleInput(0, Play.RIGHT, 75);
    }
    assertTrue(TileMap.cameraX > 0);
    Play.key(Play.MAP);
    assertEquals(0, GameScreen.viewMode);
    assertEquals("back on the player", 0, TileMap.cameraX);
    // After a key the first tap on the map button only ends that key's hold; the next one acts.
    for (int i = 0; i < 2; i++)
    {
      Phone.canvas.pointerPressed(10, 20);
      Play.frames(1);
      Phone.canvas.pointerReleased(10, 20);
    }
    assertEquals(1, GameScreen.viewMode);
    Play.frames(40); // the key's pan comes to its end
    int x = TileMap.cameraX;
    Phone.canvas.pointerPressed(150, 150);
    Play.frames(1);
    Phone.canvas.pointerDragged(120, 150);
    Play.frames(1);
    Phone.canvas.pointerReleased(120, 150);
    // A 30-pixel drag to the left over one frame moves the camera 30 pixels right.
    assertEquals("a drag to the left pans right", x + 30, TileMap.cameraX);
    Phone.canvas.pointerPressed(10, 20);
    Play.frames(1);
    Phone.canvas.pointerReleased(10, 20);
    assertEquals(0, GameScreen.viewMode);
  }

  @Test
  public void thePausePromptResumesAndOpensWhenTheCanvasIsHidden() throws Exception
  {
    Play.jump(0);
    Play.key(Play.SOFT_RIGHT);
    assertTrue(Play.flag("showingPrompt"));
    Play.key(Play.RIGHT);
    assertEquals("no play under the prompt", 3, Play.tileX());
    Play.key(Play.SOFT_LEFT);
    assertFalse(Play.flag("showingPrompt"));
    Phone.canvas.paused = false;
    // hideNotify is called with paused cleared, as in normal play, and must open the prompt by
    // itself; paused is set again before Play drives frames.
    Phone.canvas.hideNotify();
    assertTrue(Play.flag("showingPrompt"));
    Phone.canvas.showNotify();
    Phone.canvas.paused = true;
    Play.key(Play.SOFT_LEFT);
    assertFalse(Play.flag("showingPrompt"));
  }

  @Test
  public void tilesTellWhereOneMayStandAndWhatMayFloat() throws Exception
  {
    Play.jump(0);
    int[][] cases =
    { // id, landable, free, blocking
      {0, 0, 1, 0}, {13, 1, 0, 1}, {17, 1, 0, 1}, {22, 0, 1, 1}, {23, 0, 1, 1}, {-1, 0, 0, 0}, {-3, 0, 0, 0}
    };
    // Each case sets tile (0, 0) to an id and compares the three predicates. Ids 22 and 23 are
    // free yet blocking, and negative ids are none of the three.
    for (int i = 0; i < cases.length; i++)
    {
      TileMap.setTile(0, 0, (byte) cases[i][0]);
      assertEquals("landable " + cases[i][0], cases[i][1] == 1, TileMap.isLandable(0, 0));
      assertEquals("free " + cases[i][0], cases[i][2] == 1, TileMap.isFree(0, 0));
      assertEquals("blocking " + cases[i][0], cases[i][3] == 1, TileMap.isBlocking(0, 0));
    }
    assertTrue("outside the map", TileMap.isLandable(-1, 0) && TileMap.isFree(2000, 0) && TileMap.isBlocking(0, -5));
    TileMap.setTile(0, 0, (byte) 2);
    boolean up = false, down = false;
    for (int i = 0; i < 40; i++)
    {
      // Tile 2 changes with time: over 40 calls of advance(221) it must be seen both landable and
      // not.
      TileMap.instance.advance(221);
      up |= TileMap.isLandable(0, 0);
      down |= !TileMap.isLandable(0, 0);
    }
    assertTrue("a platform comes and goes", up && down);
  }
}
