/*
 * An entity that waits near its spawn point until the player stands just in front of it. It then
 * plays an opening sequence and calls GameScreen.showLevelMessage with its group id. It loops
 * while GameScreen.showingList is set, then plays a closing sequence and rests. Each phase selects
 * a row of sequences; update steps through it every 200 ms and sets frame from it. draw renders a
 * glow image under one frame of the sprite strip, mirrored when the walker watches to its left.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class Walker extends Entity {
    public static Image sheetImage;
    public static Image glowImage;
    private static final short[] frameOffsets = { 0, 28, 58, 91, 124 };
    private static final byte[][] sequences = {
        { 0 },
        { 0, 1, 2 },
        { 2, 3, 2, 2, 3, 3, 3, 2, 3, 2, 2, 3, 2, 3, 2 },
        { 2, 1, 0 }
    };
    private int phase = 0;
    private int sequenceIndex = 0;
    private int frame = sequences[phase][sequenceIndex];
    private int timer = 0;
    private int groupId = 0;
    private boolean mirrored = false;

    Walker(int x, int y, int group) {
        posX = x + 16 << 16;
        posY = y + 16 << 16;
        groupId = group;
        // Mirrored when the spot 32 px to the right is free; a mirrored walker then looks for the
        // player on its left.
        if (TileMap.isFree(x + 32, y)) {
            mirrored = true;
        }
        type = 0;
    }

    public final void reset() {
    }

    public final void draw(Graphics g) {
        int x = 0 + (posX >> 16) - TileMap.cameraX - (glowImage.getWidth() >> 1);
        int y = 0 + (posY >> 16) - TileMap.cameraY + 16;
        g.setClip(0, 0, 240, 320);
        if (mirrored) {
            // The glow's bottom edge sits 16 px below the position.
            g.drawRegion(glowImage, 0, 0, glowImage.getWidth(), glowImage.getHeight(), Sprite.TRANS_MIRROR, x, y, Graphics.BOTTOM | Graphics.LEFT);
        } else {
            g.drawImage(glowImage, x, y, Graphics.BOTTOM | Graphics.LEFT);
        }

        x++;
        if (mirrored) {
            // A mirrored frame shifts left by its extra width over frame 0's 28 px, so frame 2 (33
            // px) moves 5 px.
            x -= frameOffsets[frame + 1] - frameOffsets[frame] - frameOffsets[1];
        }
        // The sprite's top sits 58 px above the glow's bottom edge.
        y -= 58;

        g.clipRect(x, y, frameOffsets[frame + 1] - frameOffsets[frame], sheetImage.getHeight());
        g.clipRect(0, 0, 240, 320);
        // Mirrored drawing copies just the frame's region from the strip; unmirrored drawing
        // shifts the whole strip and relies on the clip.
        if (mirrored) {
            g.drawRegion(sheetImage, frameOffsets[frame], 0, frameOffsets[frame + 1] - frameOffsets[frame], sheetImage.getHeight(), Sprite.TRANS_MIRROR, x, y, Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawImage(sheetImage, x - frameOffsets[frame], y, Graphics.TOP | Graphics.LEFT);
        }
    }

    public final void update(int dt) {
        timer += dt;
        if (phase == 0) {
            // Checked about once a second: the player must be within 16 px vertically and 16 to 48
            // px in front.
            if (timer > 1000) {
                timer = 0;
                int dy = Math.abs(Player2.playerY - (posY >> 16));
                int dx = mirrored ? (posX >> 16) - Player2.playerX : Player2.playerX - (posX >> 16);
                if (dy <= 16 && dx >= 16 && dx <= 48) {
                    // canStep receives the facing, and the message starts only when viewMode is 0.
                    if (Player2.canStep(mirrored) && GameScreen.viewMode == 0) {
                        phase = 1;
                        GameScreen.showLevelMessage(groupId);
                    }
                }
            }
            return;
        } else if (timer >= 200) {
            timer %= 200;

            switch (phase) {
                case 1:
                    sequenceIndex++;
                    if (sequenceIndex >= sequences[phase].length) {
                        sequenceIndex = 0;
                        timer = 0;
                        phase = 2;
                    }
                    break;
                case 2:
                    sequenceIndex++;
                    if (sequenceIndex >= sequences[phase].length) {
                        sequenceIndex = 0;
                    }
                    // Phase 2 lasts only while the list is shown; once it closes, the next 200 ms
                    // step starts the closing sequence.
                    if (!GameScreen.showingList) {
                        sequenceIndex = 0;
                        timer = 0;
                        phase = 3;
                    }
                    break;
                case 3:
                    sequenceIndex++;
                    if (sequenceIndex >= sequences[phase].length) {
                        sequenceIndex = 0;
                        // A timer of -4000 delays the next check until more than 5000 ms after
                        // closing.
                        timer = -4000;
                        phase = 0;
                    }
            }
            frame = sequences[phase][sequenceIndex];
        }
    }

    /**
     * Reads the fields in writeState's order.
     */
    public final void readState(DataInputStream stream) throws IOException {
        posX = stream.readInt();
        posY = stream.readInt();
        frame = stream.readInt();
        timer = stream.readInt();
        sequenceIndex = stream.readInt();
        phase = stream.readInt();
        groupId = stream.readInt();
        mirrored = stream.readBoolean();
    }

    public final void writeState(DataOutputStream stream) throws IOException {
        stream.writeInt(posX);
        stream.writeInt(posY);
        stream.writeInt(frame);
        stream.writeInt(timer);
        stream.writeInt(sequenceIndex);
        stream.writeInt(phase);
        stream.writeInt(groupId);
        stream.writeBoolean(mirrored);
    }
}
