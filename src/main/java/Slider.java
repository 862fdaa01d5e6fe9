/*
 * A projectile entity that stays idle until launch, then flies straight for up to two seconds. If
 * it touches a Swooper or Walker2, it calls that entity and disappears. Positions are 16.16 fixed
 * point: pixels shifted left by 16 when stored and shifted back for drawing. launch sets state 1
 * and the velocity, update moves it and tests for hits, and readState and writeState keep its
 * fields in one fixed order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Slider extends Entity {
    public static Image image;
    private int elapsed = 0;
    private int frame = 0;
    private int state = 0;
    boolean active = true;
    private static final short[] frameOffsets = { 0, 9, 18, 27, 36, 45, 54 };
    private int velocityX = 0;
    private int velocityY = 0;

    Slider(int x, int y) {
        // The addition binds before the shift, so this stores (x + 16) << 16, that is x plus 16
        // pixels in fixed point.
        posX = x + 16 << 16;
        posY = y + 16 << 16;
        // Picks idle frame 0, 1 or 2 from the spawn x and the clock; launch later adds 3 to reach
        // frames 3 to 5, the last ones frameOffsets can bound.
        frame = (int)((x + System.currentTimeMillis()) % 3L);
        type = 7;
    }

    public final void reset() {
    }

    public final void draw(Graphics g) {
        if (!active) {
            return;
        }
        // Frame width comes from adjacent offsets into the strip; frame 1, for instance, is 18 - 9
        // = 9 px wide.
        int frameWidth = frameOffsets[frame + 1] - frameOffsets[frame];
        int imgHeight = image.getHeight();
        int x = 0 - TileMap.cameraX + (posX >> 16) - (frameWidth >> 1);
        int y = 0 - TileMap.cameraY + (posY >> 16) - (imgHeight >> 1);
        // While in flight the sprite is drawn 25 px above its position.
        if (state == 1) {
            y -= 25;
        }

        g.setClip(0, 0, 240, 320);
        // Clips to the single frame, then draws the whole strip shifted left by the frame's start,
        // so only that frame shows.
        g.clipRect(x, y, frameWidth, imgHeight);
        g.clipRect(0, 0, 240, 320);
        g.drawImage(image, x - frameOffsets[frame], y, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, 240, 320);
    }

    public final void update(int dt) {
        if (!active || state == 0) {
            return;
        }

        if (state == 1) {
            elapsed += dt;
            posX += velocityX * dt;
            posY += velocityY * dt;

            // A velocity of 6990 per ms covers about 213 px within the 2000 ms limit (6990 × 2000
            // / 65536); the bounds end the flight outside 0 to 1024 px on either axis.
            if (elapsed > 2000 || posY < 0 || posY >= 0x4000000 || posX < 0 || posX >= 0x4000000) {
                state = 2;
                active = false;
                return;
            }

            // Shifting by 21 turns fixed point into pixels and divides by 32.
            Entity hit = Entity.entityAt(posX >> 21, posY >> 21, this);
            if (hit != null) {
                // A hit on any other entity type is ignored and the flight goes on.
                if (hit instanceof Swooper) {
                    ((Swooper) hit).die();
                    state = 2;
                    active = false;
                    posY = 0;
                    posX = 0;
                } else if (hit instanceof Walker2) {
                    ((Walker2) hit).tryMove();
                    state = 2;
                    active = false;
                    posY = 0;
                    posX = 0;
                }
            }
        }
    }

    /**
     * Leaves state unchanged; it only hides the slider, moves it to the origin and plays sound 1.
     */
    public final void stop() {
        active = false;
        posY = 0;
        posX = 0;
        SoundManager.play(1);
    }

    public final void launch(int x, int y, int direction) {
        posX = x;
        posY = y;
        active = true;
        state = 1;

        switch (direction) {
            case 0:
                velocityX = 0;
                velocityY = -6990;
                // The start point moves 8 px (0x80000) along the travel direction for vertical
                // shots, or 14 px (917504) for horizontal ones.
                posY -= 0x80000;
                break;
            case 1:
                velocityX = 0;
                velocityY = 6990;
                posY += 0x80000;
                break;
            case 2:
                velocityX = -6990;
                velocityY = 0;
                posX -= 917504;
                break;
            case 3:
                velocityX = 6990;
                velocityY = 0;
                posX += 917504;
        }

        frame += 3;
    }

    /**
     * Draws the current frame with its left edge at x and its top at 4, and leaves that clip set
     * for the caller.
     */
    public final void drawAt(Graphics g, int x, int y) {
        g.setClip(x, 4, frameOffsets[frame + 1] - frameOffsets[frame], image.getHeight());
        g.drawImage(image, x - frameOffsets[frame], 4, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Field order must match writeState; the velocity is not part of the record.
     */
    public final void readState(DataInputStream stream) throws IOException {
        posX = stream.readInt();
        posY = stream.readInt();
        frame = stream.readInt();
        elapsed = stream.readInt();
        state = stream.readInt();
        active = stream.readBoolean();
    }

    public final void writeState(DataOutputStream stream) throws IOException {
        stream.writeInt(posX);
        stream.writeInt(posY);
        stream.writeInt(frame);
        stream.writeInt(elapsed);
        stream.writeInt(state);
        stream.writeBoolean(active);
    }
}
