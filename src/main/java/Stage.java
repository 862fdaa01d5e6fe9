/*
 * An entity drawn with one image per level and slot, plus a static progress count shared by all
 * instances and a "progress / total" label. nextStage hides the entity, counts it, refreshes the
 * label and plays sound 1. isLastStage reports when progress equals the level's total from
 * stageCounts. Images load lazily through GameScreen2.loadImage; reset drops them and readState
 * reloads them.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Stage extends Entity {
    private int index = 0;
    boolean visible = true;
    public static final int[] stageCounts = { 3, 4, 4, 4, 4, 5, 3, 4, 3, 3 };
    /**
     * Indexed [level][slot]; each row has stageCounts[level] entries, and imageSizes matches it
     * entry for entry.
     */
    private static final int[][] imageOffsets = {
        { 52672, 53288, 53904 }, { 57308, 58383, 59028, 59455 }, { 59864, 60719, 47477, 48532 }, { 61344, 61973, 49547, 50602 }, { 62376, 63031, 51617, 48532 },
        { 63434, 64032, 64526, 50602, 49547 }, { 65135, 65710, 66390 }, { 67139, 67806, 47477, 48532 }, { 68416, 69148, 69879 }, { 70491, 71321, 72542 }
    };
    private static final int[][] imageSizes = {
        { 616, 616, 3404 }, { 1075, 645, 427, 409 }, { 855, 625, 1055, 1015 }, { 629, 403, 1055, 1015 }, { 655, 403, 1055, 1015 },
        { 598, 494, 609, 1015, 1055 }, { 575, 680, 749 }, { 667, 610, 1055, 1015 }, { 732, 731, 612 }, { 830, 1221, 957 }
    };
    private Image image;
    private static TextLabel label = null;
    public static int progress = 0;
    private int level = 0;

    Stage(int x, int y, int imageIndex) {
        // Same (x + 16) << 16 fixed-point form as the other entities.
        posX = x + 16 << 16;
        posY = y + 16 << 16;
        index = imageIndex;
        type = 9;
        if (label == null) {
            label = new TextLabel(progress + " / " + stageCounts[GameScreen.level], 1);
        }
        // The level is fixed here, so readState reloads images for this level even if
        // GameScreen.level changes later.
        level = GameScreen.level;
        // A negative index skips loading.
        if (index > -1) {
            loadImage(GameScreen.level);
        }
    }

    private void loadImage(int levelIndex) {
        // An index past the level's count is clamped to the last slot; for example, 7 in level 0
        // becomes 2.
        if (index >= stageCounts[levelIndex]) {
            index = stageCounts[levelIndex] - 1;
        }
        if (image == null) {
            image = GameScreen2.loadImage(imageOffsets[levelIndex][index], imageSizes[levelIndex][index], 1);
        }
    }

    public final void reset() {
        image = null;
    }

    public final void draw(Graphics graphics) {
        if (!visible) {
            return;
        }
        int screenX = 0 - TileMap.cameraX + (posX >> 16);
        int screenY = 0 - TileMap.cameraY + (posY >> 16);
        graphics.setClip(0, 0, 240, 320);
        graphics.drawImage(image, screenX, screenY, Graphics.HCENTER | Graphics.VCENTER);
    }

    public final void nextStage() {
        visible = false;
        posY = 0;
        posX = 0;
        ++progress;
        refreshLabel();
        SoundManager.play(1);
    }

    public final void update(int dt) {
    }

    public static void refreshLabel() {
        try {
            // Only the first character of the label's string form is parsed and compared. The
            // label is rebuilt when progress differs from that digit, or when the text does not
            // start with a digit.
            if ((label == null) || progress != Integer.valueOf(label.toString().substring(0, 1)).intValue()) {
                label = new TextLabel(progress + " / " + stageCounts[GameScreen.level], 1);
            }
        } catch (NumberFormatException nfe) {
            label = new TextLabel(progress + " / " + stageCounts[GameScreen.level], 1);
        }
    }

    public static final void drawLabel(Graphics graphics, int x, int y) {
        // Anchored by its top-right corner at the fixed point (230, 15).
        label.draw(graphics, 230, 15, Graphics.TOP | Graphics.RIGHT);
    }

    public static boolean isLastStage() {
        if (progress == stageCounts[GameScreen.level]) {
            return true;
        }
        return false;
    }

    /**
     * Reads the fields in writeState's order, then loads the image again if reset cleared it.
     */
    public final void readState(DataInputStream stream) throws IOException {
        posX = stream.readInt();
        posY = stream.readInt();
        index = stream.readInt();
        visible = stream.readBoolean();
        loadImage(level);
    }

    public final void writeState(DataOutputStream stream) throws IOException {
        stream.writeInt(posX);
        stream.writeInt(posY);
        stream.writeInt(index);
        stream.writeBoolean(visible);
    }
}
