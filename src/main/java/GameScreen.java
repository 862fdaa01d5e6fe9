/*
 * Runs one level of the game on a 240x320 screen. resetState clears the per-level flags, picks a
 * difficulty from the level number and starts run() on a new thread. run() loads that difficulty's
 * images, builds or restores the map and raises loadProgress to 100 before clearing loading; until
 * then paint shows only the percentage and handleInput returns at once. After loading, handleInput
 * walks a fixed chain of modal states (pause, finished, info text, start wait, prompt), and only
 * in the last case does it advance the clock, map and entities. finishLevel and pauseGame end a
 * level, save progress through GameScreen2 and hand control back to that chain.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen implements Runnable
{
    private static TileMap renderer = null;
    private static Player2 player = null;
    /**
     * True while a wrapped message list is on screen; showLevelMessage sets it and a confirm in
     * scrollList clears it.
     */
    static boolean showingList = false;
    /**
     * Lines of the current message after wrapping to 228 px; listEntries holds one TextLabel per
     * line in the same order.
     */
    private static String[] listItems = null;
    private static TextLabel[] listEntries = null;
    /**
     * Grows by each frame's delta in scrollList and goes back to 0 whenever showLevelMessage opens
     * a new message.
     */
    private static int scrollOffset = 0;
    /**
     * finishLevel raises this to level + 1, never above 9.
     */
    static int unlockedLevel = 0;
    static int level = 0;
    /**
     * 0 to 3, set by resetState from the level; run() reads it to choose which image set to load,
     * so it must be set before the thread starts.
     */
    static int difficulty = 0;
    /**
     * Raised only for the duration of the advanceIfPressed call made while the prompt is open.
     */
    static boolean ignoreKeys;
    private boolean pauseShown = false;
    private boolean levelFinished = false;
    private boolean levelWon = false;
    private boolean showingInfo = false;
    /**
     * Set by the level start message and cleared when that message is confirmed; while it holds,
     * handleInput only scrolls the list and paint skips the prompt overlay.
     */
    private static boolean waitingForStart = false;
    /**
     * Queues the start message; the gameplay branch of handleInput consumes it, so the message
     * opens only after loading has ended.
     */
    private boolean pendingStart = false;
    private boolean showingPrompt = false;
    private boolean promptDismissed = false;
    private String[] pendingStrings;
    /**
     * While true, run() is still loading: paint draws the progress screen and handleInput ignores
     * all input.
     */
    private boolean loading = false;
    private static Image digitSheet;
    private static Image backgroundImage;
    private static Image altBackground;
    public boolean cursorOnMap;
    private static TextLabel messageBox;
    private static TextLabel pauseOverlay;
    private static TextLabel levelMessage;
    private int levelIndex;
    /**
     * Index into Strings.texts of the current level's name, used by the start message and by the
     * win text.
     */
    private static int messageIndex;
    private static PlaneParts levelStats;
    /**
     * Left edges of the glyphs in digitSheet: glyph i spans digitOffsets[i] up to
     * digitOffsets[i+1], so the 13 entries give glyphs 0 to 11. Glyph 3, for example, runs from 18
     * to 24 and is 6 px wide.
     */
    private static byte[] digitOffsets = new byte[]{ 0, 6, 11, 18, 24, 31, 38, 44, 51, 57, 63, 67, 78 };
    /**
     * Level time in milliseconds; paint shows it in whole seconds and finishLevel turns it into
     * the record time.
     */
    static long elapsedMillis;
    private static String levelTimeText;
    static GameScreen instance;
    /**
     * 0 while the camera follows the player, 1 while the map is dragged or panned by hand.
     */
    public static int viewMode = 0;
    /**
     * Bounds of the touch button tested by isCursorInside; run() moves it to x 2 below the digit
     * row and sizes it from backgroundImage, keeping 30 by 30 if that image is missing.
     */
    private int imageX = 0;
    private int imageY = 0;
    private int imageWidth = 30;
    private int imageHeight = 30;
    /**
     * Percentage shown on the loading screen; only run() writes it.
     */
    private static int loadProgress;
    /**
     * Last touch point of a map drag, or -1 when no finger is down; mapDragged marks that a drag
     * began outside the button.
     */
    private int lastMapX = -1;
    private int lastMapY = -1;
    private boolean mapDragged = false;

    public GameScreen(int level)
    {
        // The static instance and renderer are set before resetState, because that call already
        // starts the loading thread.
        this.instance = this;
        this.renderer = TileMap.instance;
        this.level = level;
        this.ignoreKeys = false;
        this.cursorOnMap = true;
        this.resetState();
    }

    public final void run()
    {
        // Drops the previous level's message box, player and entities before the new images are
        // loaded; clearing messageBox also makes pauseGame and finishLevel build a fresh label for
        // this run.
        loadProgress = 0;
        this.messageBox = null;
        GameScreen.player = null;
        Entity.clearEntities();
        System.gc();
        for(int i = 0; i < 10; ++i) Thread.yield();
        loadProgress = 1;
        // Images guarded by a null check are loaded once and kept across levels, while the ones
        // chosen by difficulty below are loaded again on every run.
        if(Slider.image == null) Slider.image = GameScreen2.loadImage(42569, 560, 1);
        if(this.digitSheet == null)
        {
            this.digitSheet = GameScreen2.loadImage(42235, 334, 1);
        }
        if(this.digitSheet != null)
        {
            // The touch button sits just below the digit row, at x 2.
            this.imageX = 2;
            this.imageY = this.digitSheet.getHeight();
        }
        if(this.backgroundImage == null) this.backgroundImage = GameScreen2.loadImage(43129, 540, 1);
        if(this.altBackground == null) this.altBackground = GameScreen2.loadImage(43669, 3808, 1);
        if(this.backgroundImage != null)
        {
            this.imageWidth = this.backgroundImage.getWidth();
            this.imageHeight = this.backgroundImage.getHeight();
        }
        loadProgress = 10;
        if(Player2.walkImage == null) Player2.walkImage = GameScreen2.loadImage(0, 5660, 2);
        // The switches below pick the image for difficulty 0 to 3; where a default exists, it
        // loads the difficulty 0 image.
        switch(GameScreen.difficulty)
        {
            case 0:
            Player2.carryImage = GameScreen2.loadImage(5660, 2027, 2);
            break;
            case 1:
            Player2.carryImage = GameScreen2.loadImage(7687, 2241, 2);
            break;
            case 2:
            Player2.carryImage = GameScreen2.loadImage(9928, 2216, 2);
            break;
            case 3:
            Player2.carryImage = GameScreen2.loadImage(12144, 2205, 2);
            break;
            default:
            Player2.carryImage = GameScreen2.loadImage(5660, 2027, 2);
        }
        switch(GameScreen.difficulty)
        {
            case 0:
            renderer.tileImage = GameScreen2.loadImage(1392, 7654, 1);
            renderer.labelImage = GameScreen2.loadImage(37939, 995, 1);
            break;
            case 1:
            renderer.tileImage = GameScreen2.loadImage(9046, 9141, 1);
            renderer.labelImage = GameScreen2.loadImage(38934, 1111, 1);
            break;
            case 2:
            renderer.tileImage = GameScreen2.loadImage(18187, 9350, 1);
            renderer.labelImage = GameScreen2.loadImage(40045, 1079, 1);
            break;
            case 3:
            renderer.tileImage = GameScreen2.loadImage(27537, 9137, 1);
            renderer.labelImage = GameScreen2.loadImage(41124, 1111, 1);
        }
        loadProgress = 20;
        switch(GameScreen.difficulty)
        {
            case 0:
            Patroller.image = GameScreen2.loadImage(14349, 776, 2);
            break;
            case 1:
            Patroller.image = GameScreen2.loadImage(15125, 1197, 2);
            break;
            case 2:
            Patroller.image = GameScreen2.loadImage(16322, 1221, 2);
            break;
            case 3:
            Patroller.image = GameScreen2.loadImage(17543, 1196, 2);
            break;
            default:
            Patroller.image = GameScreen2.loadImage(14349, 776, 2);
        }
        loadProgress = 30;
        switch(GameScreen.difficulty)
        {
            case 0:
            Burrower.image = GameScreen2.loadImage(18739, 872, 2);
            break;
            case 1:
            Burrower.image = GameScreen2.loadImage(19611, 999, 2);
            break;
            case 2:
            Burrower.image = GameScreen2.loadImage(20610, 1005, 2);
            break;
            case 3:
            Burrower.image = GameScreen2.loadImage(21615, 980, 2);
            break;
            default:
            Burrower.image = GameScreen2.loadImage(18739, 872, 2);
        }
        loadProgress = 40;
        switch(GameScreen.difficulty)
        {
            case 0:
            Patroller2.image = GameScreen2.loadImage(22595, 1244, 2);
            break;
            case 1:
            Patroller2.image = GameScreen2.loadImage(23839, 1693, 2);
            break;
            case 2:
            Patroller2.image = GameScreen2.loadImage(25532, 1751, 2);
            break;
            case 3:
            Patroller2.image = GameScreen2.loadImage(27283, 1741, 2);
            break;
            default:
            Patroller2.image = GameScreen2.loadImage(22595, 1244, 2);
        }
        loadProgress = 50;
        if(Swooper.image == null) Swooper.image = GameScreen2.loadImage(29024, 1516, 2);
        loadProgress = 60;
        switch(GameScreen.difficulty)
        {
            case 0:
            Walker2.image = GameScreen2.loadImage(30540, 1619, 2);
            break;
            case 1:
            Walker2.image = GameScreen2.loadImage(32159, 1930, 2);
            break;
            case 2:
            Walker2.image = GameScreen2.loadImage(34089, 1930, 2);
            break;
            case 3:
            Walker2.image = GameScreen2.loadImage(36019, 2092, 2);
            break;
            default:
            Walker2.image = GameScreen2.loadImage(30540, 1619, 2);
        }
        loadProgress = 70;
        switch(GameScreen.difficulty)
        {
            case 0:
            Hopper.image = GameScreen2.loadImage(38111, 379, 2);
            break;
            case 1:
            Hopper.image = GameScreen2.loadImage(38490, 574, 2);
            break;
            case 2:
            Hopper.image = GameScreen2.loadImage(39064, 623, 2);
            break;
            case 3:
            Hopper.image = GameScreen2.loadImage(39687, 597, 2);
            break;
            default:
            Hopper.image = GameScreen2.loadImage(38111, 379, 2);
        }
        loadProgress = 80;
        if(Walker.sheetImage == null) Walker.sheetImage = GameScreen2.loadImage(40284, 552, 2);
        if(Walker.glowImage == null) Walker.glowImage = GameScreen2.loadImage(40836, 294, 2);
        if(this.pauseOverlay == null) this.pauseOverlay = new TextLabel(Strings.texts[17], 0);
        loadProgress = 90;
        // A saved game, with savedLevel above -1, is restored together with its stored time;
        // otherwise the level is built fresh and the clock keeps the 0 set in resetState.
        if(GameScreen2.savedLevel > -1) { TileMap.loadLevel(GameScreen.level); GameScreen.elapsedMillis = GameScreen2.elapsedTime; } else TileMap.buildLevel(GameScreen.level);
        // Player2.instance is read only after the level has been loaded or built.
        GameScreen.player = Player2.instance;
        // The flag's tile coordinates are scaled by 32 (a shift of 5) to pixels.
        new Flag(Player2.flagX << 5, Player2.flagY << 5);
        loadProgress = 100;
        // An open prompt sets its own title, so the default title is set only when no prompt is
        // showing.
        if(!this.showingPrompt) GameScreen2.setTitle(null, Strings.texts[17]);
        // Clearing loading last is what lets paint and handleInput start using the loaded images
        // and player.
        this.loading = false;
    }

    /**
     * Restarts the current level: clears the flags, marks loading, sets difficulty from level,
     * starts the loader thread, then queues the intro. Retrying after pause and entering the next
     * level also come through here.
     */
    public final void resetState()
    {
        // Loading is marked before the thread starts, so paint draws the progress screen from the
        // first frame.
        this.loading = true;
        this.showingList = false;
        this.pauseShown = false;
        this.levelFinished = false;
        this.levelWon = false;
        this.showingPrompt = false;
        Player2.finished = false;
        this.elapsedMillis = 0;
        this.promptDismissed = false;
        this.pendingStrings = null;
        GameScreen2.setTitle(null, null);
        Stage.refreshLabel();
        // For example, levels 0, 1, 8 and 9 use difficulty 0, and levels 6 and 7 use 3.
        switch(this.level)
        {
            case 0:
            case 1:
            case 8:
            case 9:
            this.difficulty = 0;
            break;
            case 2:
            case 3:
            this.difficulty = 1;
            break;
            case 4:
            case 5:
            this.difficulty = 2;
            break;
            case 6:
            case 7:
            this.difficulty = 3;
            break;
            default:
            this.difficulty = 0;
        }
        // difficulty is already set at this point, because run() reads it on the new thread.
        new Thread(this).start();
        this.viewMode = 0;
        // The intro is queued only for a fresh start; a restored save goes straight to play.
        if(GameScreen2.savedLevel < 0)
        {
            // Level 0 first shows the info text; pendingStart stays false until handleInput
            // dismisses that text.
            if(this.level == 0)
            {
                String header = Strings.texts[101];
                GameScreen2.setScrollText(null, header);
                this.showingInfo = true;
                GameScreen2.setTitle(Strings.texts[21], null);
                return;
            }
            this.pendingStart = true;
        }
    }

    public final void paint(Graphics g)
    {
        // The win screen replaces every other layer and returns before any of them is drawn.
        if(this.levelWon) { TileMap.paintPlain(g); GameScreen2.drawScrollText(g, 120, 0, 80, 1); PlaneParts.draw(g, 31, 80); return; }
        // While loading, the else branch draws only the floor, the level number counted from 1 and
        // loadProgress as a percentage.
        if(this.loading == false)
        {
            TileMap.paintWorld(g);
            if(this.digitSheet != null)
            {
                // viewMode 0 shows altBackground, and the map view shows backgroundImage.
                if(this.cursorOnMap) { if(this.viewMode == 0) g.drawImage(this.altBackground, this.imageX, this.imageY, Graphics.TOP | Graphics.LEFT); else g.drawImage(this.backgroundImage, this.imageX, this.imageY, Graphics.TOP | Graphics.LEFT); }
                // One glyph 11, 11 px wide, is drawn per life, left to right from x 2.
                int x = 2;
                for(int life = 0; life < Player2.lives; life++) { x += this.drawDigit(g, x, 2, 11); }
                // elapsed time as mm:ss, glyph 10 is the separator
                x = 240 / 2 - (this.digitOffsets[1] - this.digitOffsets[0] << 1);
                // Example: 125000 ms gives 125 s, so seconds is 5 and minutes is 2, drawn as
                // 02:05.
                int minutes = (int)(this.elapsedMillis / 1000);
                int seconds = minutes % 60;
                minutes /= 60;
                x += this.drawDigit(g, x, 2, minutes / 10);
                x += this.drawDigit(g, x, 2, minutes % 10);
                x += this.drawDigit(g, x, 2, 10);
                x += this.drawDigit(g, x, 2, seconds / 10);
                this.drawDigit(g, x, 2, seconds % 10);
                // Three captive slots sit at x 195, 210 and 225, each 13 px wide with a 15 px
                // step; a captive is drawn 2 px inside its slot only when it is both counted and
                // non-null.
                int slotX = 195;
                g.setColor(0xefefef);
                for(int slot = 0; slot < 3; slot++) { g.setClip(0, 0, 240, 320); g.fillRoundRect(slotX, 2, 13, 13, 4, 4); if(slot < Player2.captiveCount && Player2.captives[slot] != null) Player2.captives[slot].drawAt(g, slotX + 2, 4); slotX += 15; }
                Stage.drawLabel(g, 230, 15);
            }
            // drawDigit leaves the clip narrowed to one glyph, so the full screen clip is restored
            // before the overlays.
            g.setClip(0, 0, 240, 320);
            // The info box fills the screen from y 4 down to the soft key line. The list panel is
            // three font lines plus the optional scroll mark and padding, placed 10 px above that
            // line.
            if(this.showingInfo) { int height = 316 - GameScreen2.getLineHeight(); g.setColor(0x0008ff); g.fillRoundRect(4, 4, 232, height, 8, 8); g.setColor(0xffffff); g.drawRoundRect(4, 4, 232, height, 8, 8); GameScreen2.drawScrollText(g, 240 / 2, 4 + TextLabel.getFontHeight(1), 320 - 2 * GameScreen2.getLineHeight() - TextLabel.getFontHeight(1), 1); } else if(this.showingList) {
                int height = TextLabel.getFontHeight(1) * 3; if(GameScreen2.scrollMarkImage != null) height += GameScreen2.scrollMarkImage.getHeight(); height += 2 * GameScreen2.listPadding; int top = 320 - GameScreen2.getLineHeight() - height - 10; g.setColor(0x0008ff); g.fillRoundRect(4, top, 232, height, 8, 8); g.setColor(0xffffff); g.drawRoundRect(4, top, 232, height, 8, 8); GameScreen2.drawScrollPanel(g, 240 / 2, top + 1, top + height - 1, 1);
            }
            if(this.pauseShown || this.levelFinished)
            {
                g.setClip(0, 0, 240, 320);
                if(this.messageBox != null) this.messageBox.draw(g, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
                // The finished view returns here, so the prompt overlay is not drawn over it; the
                // time label sits 2 px below the box's lower edge.
                if(this.levelFinished) { if(this.levelMessage != null) this.levelMessage.draw(g, 120, 160 + this.messageBox.getHeight() / 2 + 2, Graphics.TOP | Graphics.HCENTER); return; }
            } else if(this.showingPrompt && this.showingInfo == false && GameScreen.waitingForStart == false)
            { g.setClip(0, 0, 240, 320); this.pauseOverlay.draw(g, 120, 160, Graphics.HCENTER | Graphics.VCENTER); return; }
        } else { TileMap.paintFloor(g); g.setFont(GameScreen2.font); GameScreen2.drawShadowText(g, "" + Strings.texts[26] + " " + (level + 1) + " ...", 120, 160, Graphics.TOP | Graphics.HCENTER); GameScreen2.drawShadowText(g, "" + loadProgress + "%", 120, 160 + GameScreen2.menuTopY, Graphics.TOP | Graphics.HCENTER); }
    }

    /**
     * key bits trigger one-off actions and repeat bits drive camera moves; delta is added to the
     * level clock and to the scroll offset. The first state that matches in the chain below takes
     * the whole frame.
     */
    public final void handleInput(int key, int repeat, int delta)
    {
        if(this.loading) return;
        if(this.pauseShown)
        {
            if(this.showingList) scrollList(key, delta);
            GameScreen2.setTitle(Strings.texts[20], Strings.texts[13]);
            if((key & 16) != 0 || (GameScreen2.isLeftTouch() && !GameScreen2.busy) == true)
            {
                // busy is set before acting; touch tests paired with !busy then ignore the same
                // touch, so one touch triggers only one action.
                GameScreen2.busy = true;
                // Confirming the pause restarts the same level, and resetState starts a new
                // loading thread.
                resetState();
            } else GameScreen2.advanceIfPressed();
        } else if(this.levelFinished)
        {
            if(this.levelWon == true)
            {
                // Level 9 has no next level, so its title has no left label and a confirm cannot
                // advance.
                if(this.level == 9) GameScreen2.setTitle(null, Strings.texts[13]); else GameScreen2.setTitle(Strings.texts[21], Strings.texts[13]);
                if(this.level < 9 && ((key & 16) != 0 || (GameScreen2.isLeftTouch() && !GameScreen2.busy) == true))
                {
                    GameScreen2.busy = true;
                    this.levelWon = false;
                    // level is incremented before resetState, so the difficulty and images follow
                    // the new level.
                    ++level;
                    this.resetState();
                } else if(GameScreen2.advanceIfPressed()) this.levelWon = false;
            } else
            {
                GameScreen2.setTitle(Strings.texts[21], null);
                if((key & 16) != 0 || (GameScreen2.isLeftTouch() && !GameScreen2.busy) == true)
                {
                    GameScreen2.busy = true;
                    // Confirming the finished message switches to the win screen, whose text names
                    // the level through messageIndex; level 9 adds string 100.
                    this.levelWon = true;
                    if(this.level == 9) GameScreen2.setScrollText(null, "" + Strings.texts[99] + " " + Strings.texts[messageIndex] + "!\n" + Strings.texts[100]);
                    else GameScreen2.setScrollText(null, "" + Strings.texts[99] + " " + Strings.texts[messageIndex] + "!");
                }
            }
        } else if(this.showingInfo)
        {
            GameScreen2.setTitle(Strings.texts[21], null);
            GameScreen2.handleScroll(GameScreen2.scrollItems, GameScreen2.visibleItemCount);
            // Mask 4240 is also the confirm that scrollList accepts.
            if((key & 4240) != 0 || (GameScreen2.isLeftTouch() && !GameScreen2.busy) == true)
            {
                GameScreen2.busy = true;
                this.showingInfo = false;
                // Dismissing the info text queues the start message for the next gameplay frame.
                this.pendingStart = true;
            }
        } else if(this.waitingForStart)
        {
            // The start wait only scrolls the list; the confirm in scrollList clears both the list
            // and waitingForStart.
            scrollList(key, delta);
            GameScreen2.setTitle(Strings.texts[21], null);
        } else if(this.showingPrompt)
        {
            if((key & 16) != 0 || (GameScreen2.isLeftTouch() && !GameScreen2.busy) == true)
            {
                GameScreen2.busy = true;
                this.showingPrompt = false;
                // The title after closing the prompt depends on whether a list is open or captives
                // are held.
                if(this.showingList) { GameScreen2.setTitle(Strings.texts[21], Strings.texts[17]); } else if(Player2.captiveCount > 0) { GameScreen2.setTitle(Strings.texts[82], Strings.texts[17]); } else GameScreen2.setTitle(null, Strings.texts[17]);
            } else
            {
                GameScreen.ignoreKeys = true;
                GameScreen2.advanceIfPressed();
                GameScreen.ignoreKeys = false;
                waitingForStart = false;
            }
        } else
        {
            // The upper 16 bits of posX and posY are passed to TileMap.isBlocking as the map cell;
            // the map view can open only while this result is true.
            if(TileMap.isBlocking(Player2.instance.posX >> 16, Player2.instance.posY >> 16)) this.cursorOnMap = true;
            else this.cursorOnMap = false;
            // delta is the frame time in milliseconds. The clock, map and entities advance only
            // in this branch, so pause, prompts, info text and the start message add no level
            // time.
            this.elapsedMillis += delta;
            this.renderer.advance(delta);
            Entity.updateAll(delta);
            // An open list takes the input, so the player does not move.
            if(this.showingList) { this.cursorOnMap = false; scrollList(key, delta); }
            else if(this.viewMode == 1)
            {
                // In map view, the same key bit or a touch on the button returns to the follow
                // camera.
                if(((key & 131072) != 0) || (isCursorInside() && !GameScreen2.busy) == true) { GameScreen2.busy = true; this.viewMode = 0; }
            } else if(((key & 131072) == 0 && (isCursorInside() == false || GameScreen2.busy)) || Player2.isInTransit() || this.cursorOnMap == false)
            {
                // The player moves unless the map view is requested. That needs the key bit or a
                // non-busy touch on the button, with the player not in transit and cursorOnMap
                // true; in that case the else branch switches to view mode 1.
                player.update(key, repeat, delta);
                if(Player2.captiveCount > 0) { GameScreen2.setTitle(Strings.texts[82], Strings.texts[17]); } else GameScreen2.setTitle(null, Strings.texts[17]);
            } else { GameScreen2.busy = true; this.viewMode = 1; }
            // Outside view mode 1, the else at the end re-centers the camera on every frame.
            if(this.viewMode == 1)
            {
                GameScreen2.setTitle(null, Strings.texts[17]);
                // A drag starts only from a touch outside the button and off the left and right
                // touch zones; its start point becomes the anchor.
                if(GameScreen2.touchX > -1 && GameScreen2.touchY > -1 && GameScreen2.isLeftTouch() == false && GameScreen2.isRightTouch() == false && isCursorInside() == false && this.mapDragged == false)
                {
                    this.lastMapX = GameScreen2.touchX;
                    this.lastMapY = GameScreen2.touchY;
                    this.mapDragged = true;
                }
                // Lifting the finger clears the anchor and allows a new drag.
                if(GameScreen2.touchX == -1 || GameScreen2.touchY == -1) { this.lastMapX = -1; this.lastMapY = -1; this.mapDragged = false; }
                if(this.lastMapX > -1 && this.lastMapY > -1 && GameScreen2.dragX > -1 && GameScreen2.dragY > -1)
                {
                    // The camera moves by anchor minus current point, and then the anchor follows
                    // the finger, so each frame applies only the new movement. For example, a drag
                    // from x 100 to 90 moves cameraX by +10.
                    TileMap.setCamera(TileMap.cameraX + (this.lastMapX - GameScreen2.dragX), TileMap.cameraY + (this.lastMapY - GameScreen2.dragY));
                    this.lastMapX = GameScreen2.dragX;
                    this.lastMapY = GameScreen2.dragY;
                }
                // Held direction bits pan the map; only the first matching group is used in a
                // frame.
                if((repeat & 2052) != 0) TileMap.instance.startMove(2);
                else if((repeat & 8200) != 0) TileMap.instance.startMove(3);
                else if((repeat & 513) != 0) TileMap.instance.startMove(0);
                else if((repeat & 32770) != 0) TileMap.instance.startMove(1);
            } else TileMap.centerCamera();
            Entity.postUpdate();
            // A map drag blocks the right touch, so ending a drag there does not open the prompt.
            if((key & 32) != 0 || GameScreen2.isRightTouch() && !GameScreen2.busy && !this.mapDragged)
            {
                GameScreen2.busy = true;
                this.showPrompt();
            }
            // Runs after the frame's update, so the start message opens at the end of the first
            // gameplay frame.
            if(this.pendingStart) { this.pendingStart = false; showLevelMessage(-10); }
        }
    }

    public final boolean isCursorInside()
    {
        // The comparisons are strict, so edges are excluded: with imageX 2 and width 30, only
        // touchX 3 to 31 counts.
        return GameScreen2.touchX > this.imageX && GameScreen2.touchX < this.imageX + this.imageWidth &&
            GameScreen2.touchY > this.imageY && GameScreen2.touchY < this.imageY + this.imageHeight;
    }

    public final void showPrompt()
    {
        // Calls made while the prompt is already open change nothing; a confirm in handleInput
        // clears showingPrompt.
        if(!this.showingPrompt)
        {
            GameScreen2.setTitle(Strings.texts[19], Strings.texts[13]);
            this.showingPrompt = true;
            this.promptDismissed = false;
        }
    }

    /**
     * message -10 shows the level start message and sets waitingForStart, and -11 shows the
     * finished message. Any other value selects string 31 + 4*level + message; for example, level
     * 2 with 1 gives 40. Text wraps to 228 px, leaving 6 px margins.
     */
    static void showLevelMessage(int message)
    {
        // Computed for every call but used only by the last branch; for example, level 0 with
        // message 2 gives 33.
        int index = 31 + 4 * level + message;
        String text = null;
        if(message == -10)
        {
            // Level names are not in level order: level 2 uses 93 and level 3 uses 91. A level
            // outside 0 to 9 keeps the previous messageIndex.
            switch(level)
            {
                case 0:
                messageIndex = 89;
                break;
                case 1:
                messageIndex = 90;
                break;
                case 2:
                messageIndex = 93;
                break;
                case 3:
                messageIndex = 91;
                break;
                case 4:
                messageIndex = 92;
                break;
                case 5:
                messageIndex = 94;
                break;
                case 6:
                messageIndex = 95;
                break;
                case 7:
                messageIndex = 96;
                break;
                case 8:
                messageIndex = 97;
                break;
                case 9:
                messageIndex = 98;
            }
            // The same sentence goes to listItems wrapped and to the scroll text unwrapped.
            GameScreen.listItems = GameScreen2.wrapTextByWidth("" + Strings.texts[86] + " " + Strings.texts[messageIndex] + " " + Strings.texts[87] + " " + Stage.stageCounts[level] + " " + Strings.texts[88] + ".", 240 - 2 * 6, 1);
            text = "" + Strings.texts[86] + " " + Strings.texts[messageIndex] + " " + Strings.texts[87] + " " + Stage.stageCounts[level] + " " + Strings.texts[88] + ".";
            GameScreen.waitingForStart = true;
        } else if(message == -11) { GameScreen.listItems = GameScreen2.wrapTextByWidth(Strings.texts[102], 240 - 2 * 6, 1); text = Strings.texts[102]; } else
        {
            GameScreen.listItems = GameScreen2.wrapTextByWidth(Strings.texts[index], 240 - 2 * 6, 1);
            text = Strings.texts[index];
            // For index 33, the scroll text uses string 105 while listItems keeps the wrapped
            // string 33.
            if(index == 33) text = Strings.texts[105];
        }
        GameScreen2.setScrollText(null, text);
        // One TextLabel per wrapped line, rebuilt on every call.
        GameScreen.listEntries = new TextLabel[GameScreen.listItems.length];
        for(int i = 0; i < GameScreen.listItems.length; i++) GameScreen.listEntries[i] = new TextLabel(GameScreen.listItems[i], 1);
        scrollOffset = 0;
        GameScreen.showingList = true;
        GameScreen2.setTitle(Strings.texts[21], Strings.texts[17]);
    }

    /**
     * delta is the frame time added to scrollOffset. A confirm closes the list and ends the start
     * wait together.
     */
    private static void scrollList(int key, int delta)
    {
        scrollOffset += delta;
        GameScreen2.setTitle(Strings.texts[21], Strings.texts[17]);
        if((key & 4240) != 0 || GameScreen2.isLeftTouch() && !GameScreen2.busy)
        {
            GameScreen2.busy = true;
            GameScreen.showingList = false;
            waitingForStart = false;
            // Once the list is closed, the left title shows string 82 only while captives are
            // held.
            if(Player2.captiveCount > 0) GameScreen2.setTitle(Strings.texts[82], Strings.texts[17]);
            else GameScreen2.setTitle(null, Strings.texts[17]);
        } else GameScreen2.handleScrollPage();
    }

    private static int drawDigit(Graphics g, int x, int y, int glyph)
    {
        // The clip is one glyph wide at x, and the whole sheet is drawn shifted left by the
        // glyph's start, so only that glyph shows. The returned width advances the caller's x;
        // glyph 10, the separator, spans 63 to 67 and returns 4.
        g.setClip(x, 2, digitOffsets[glyph + 1] - digitOffsets[glyph], digitSheet.getHeight());
        int sourceX = digitOffsets[glyph];
        g.drawImage(digitSheet, x - sourceX, 2, Graphics.TOP | Graphics.LEFT);
        return digitOffsets[glyph + 1] - digitOffsets[glyph];
    }

    final void pauseGame()
    {
        // run() clears messageBox on each load, so this label is built once per level run.
        if(messageBox == null) messageBox = new TextLabel(Strings.texts[78], 0);
        // When Player2.finished is set, the -11 message list opens as well.
        if(Player2.finished) showLevelMessage(-11);
        // With pauseShown set, handleInput offers only a restart of the level.
        this.pauseShown = true;
        GameScreen2.setTitle(Strings.texts[20], Strings.texts[13]);
        SoundManager.play(5);
        Stage.progress = 0;
        // savedLevel and savedState are cleared before saveParams, so the next run() builds the
        // level fresh instead of restoring it.
        GameScreen2.savedLevel = -1;
        GameScreen2.savedState = null;
        GameScreen2.saveParams();
    }

    final void finishLevel()
    {
        // The message box is built once per load; level 9 gets string 79 and no left title.
        if(this.messageBox == null)
            if(level == 9)
            {
                this.messageBox = new TextLabel(Strings.texts[79], 0);
                GameScreen2.setTitle(null, Strings.texts[13]);
            } else
            {
                this.messageBox = new TextLabel(Strings.texts[80], 0);
                GameScreen2.setTitle(Strings.texts[21], Strings.texts[13]);
            }
        SoundManager.play(4);
        // Only a first win of the highest unlocked level moves the unlock forward.
        if(level < 9 && unlockedLevel <= level) unlockedLevel = level + 1;
        // A stored record of 0 counts as none. Example: a record of 95 s with 90500 ms elapsed
        // gives 90 s; 95 is not at most 90, so 90 becomes the record and string 22 heads the text.
        // A time equal to the record keeps the record and uses string 23.
        if(GameScreen2.recordTimes[level] != 0 && GameScreen2.recordTimes[level] <= this.elapsedMillis / 1000)
            levelTimeText = "" + Strings.texts[23] + " " + GameScreen2.formatTime(GameScreen2.recordTimes[level], false);
        else
        {
            GameScreen2.recordTimes[level] = (int)(this.elapsedMillis / 1000);
            levelTimeText = "" + Strings.texts[22] + " " + GameScreen2.formatTime(GameScreen2.recordTimes[level], false);
        }
        this.levelMessage = new TextLabel(levelTimeText, 1);
        this.levelFinished = true;
        GameScreen2.savedLevel = -1;
        GameScreen2.savedState = null;
        this.levelStats = new PlaneParts();
        // levelIndex equals level for 0 to 9, and messageIndex matches the mapping in
        // showLevelMessage.
        switch(this.level)
        {
            case 0:
            this.levelIndex = 0;
            this.messageIndex = 89;
            break;
            case 1:
            this.levelIndex = 1;
            this.messageIndex = 90;
            break;
            case 2:
            this.levelIndex = 2;
            this.messageIndex = 93;
            break;
            case 3:
            this.levelIndex = 3;
            this.messageIndex = 91;
            break;
            case 4:
            this.levelIndex = 4;
            this.messageIndex = 92;
            break;
            case 5:
            this.levelIndex = 5;
            this.messageIndex = 94;
            break;
            case 6:
            this.levelIndex = 6;
            this.messageIndex = 95;
            break;
            case 7:
            this.levelIndex = 7;
            this.messageIndex = 96;
            break;
            case 8:
            this.levelIndex = 8;
            this.messageIndex = 97;
            break;
            case 9:
            this.levelIndex = 9;
            this.messageIndex = 98;
        }
        // Flags 0 through levelIndex are set and the rest of the 10 cleared; level 3, for example,
        // sets 0 to 3 and clears 4 to 9.
        for(int key = 0; key <= this.levelIndex; ++key) PlaneParts.partFlags[key] = true;
        for(int key = this.levelIndex + 1; key < 10; ++key) PlaneParts.partFlags[key] = false;
        // Progress is reset and saved as in pauseGame, with the saved level already cleared above.
        Stage.progress = 0;
        GameScreen2.saveParams();
    }
}
