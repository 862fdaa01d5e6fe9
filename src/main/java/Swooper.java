/*
 * An enemy entity run by a state machine: 0 idles, 1 watches, 3 and 4 dive right and left, 2
 * drifts back toward home, 5 plays the death animation and 6 is gone. update adds the frame time
 * to two clocks, steps the current sequence every 120 ms and takes the frame from
 * animations[state][frameIndex]. It reads Player2.instance to decide when to dive and calls
 * dropAtTile on the player when a dive ends. die is called from outside to start the death
 * sequence.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Swooper extends Entity {
    public static Image image;
    /**
     * Frame n spans frameOffsets[n] to frameOffsets[n + 1] in the strip, giving eleven frames.
     */
    private static final short[] frameOffsets = { 0, 21, 38, 53, 84, 115, 142, 169, 185, 209, 237, 265 };
    private static final byte[][] animations = {
        { 0, 1, 2, 2, 2, 2, 1 },
        { 3, 4, 3, 4, 3, 4 },
        { 3, 4, 3, 4, 3, 4 },
        { 3, 3, 3, 3 },
        { 5, 5, 5, 5 },
        { 7, 7, 8, 9, 10 },
        { 0 } // dead
    };
    private int state = 0;
    private int timer = 0;
    private int totalTime = 0;
    private int frameIndex = 0;
    /**
     * Starts as animations[0][0]; the constructor's frameIndex change shows only after the first
     * update.
     */
    private int frame = animations[state][frameIndex];
    private int homeX;
    private int homeY;

    public Swooper(int x, int y) {
        posX = x + 16 << 16;
        posY = y + 16 << 16;
        homeX = posX;
        homeY = posY;
        // Spawn x divided by 32, modulo the idle length 7, staggers neighbours; x = 96 gives index
        // 3.
        frameIndex = x / 32 % animations[state].length;
        type = 1;
    }

    public final void reset() {
    }

    public final void draw(Graphics g) {
        if (state == 6) {
            return;
        }
        int x = 0 + (posX >> 16) - TileMap.cameraX ;
        int y = 0 + (posY >> 16) - TileMap.cameraY;
        // The sprite is anchored at its bottom to the position and centred horizontally on the
        // frame width.
        y -= image.getHeight();
        x -= (frameOffsets[frame + 1] - frameOffsets[frame]) >> 1;
        g.setClip(0, 0, 240, 320);
        g.clipRect(x, y, frameOffsets[frame + 1] - frameOffsets[frame], image.getHeight());
        g.clipRect(0, 0, 240, 320);
        g.drawImage(image, x - frameOffsets[frame], y, Graphics.TOP | Graphics.LEFT);
    }

    private boolean canSeePlayer() {
        if (Player2.isEnding()) {
            return false;
        } else {
            // True when the player is within 48 px either side (3145728 = 48 << 16) and is level
            // with the swooper or up to 80 px below it.
            int dx = posX - Player2.instance.posX;
            int dy = posY - Player2.instance.posY;
            return dx > -3145728 && dx < 3145728 && dy <= 0 && dy > -5242880;
        }
    }

    public final void die() {
        totalTime = 0;
        timer = 0;
        frameIndex = 0;
        state = 5;
        frame = animations[state][frameIndex];
        SoundManager.play(3);
    }

    public final void update(int dt) {
        timer += dt;
        totalTime += dt;
        switch (state) {
            case 0:
                // The sight check runs only on a frame step once more than 600 ms have gathered.
                if (timer > 120) {
                    timer %= 120;
                    frameIndex++;
                    if (frameIndex >= animations[0].length) {
                        frameIndex = 0;
                    }
                    if (totalTime > 600) {
                        totalTime = 0;
                        if (canSeePlayer()) {
                            state = 1;
                            frameIndex = 0;
                            timer = 0;
                        }
                    }
                }
                break;
            case 1:
            case 2:
                if (timer > 120) {
                    timer %= 120;
                    frameIndex++;
                    if (frameIndex >= animations[1].length) {
                        frameIndex = 0;
                        if (canSeePlayer()) {
                            int dx = 0;
                            if (!Player2.isEnding()) {
                                int dist = Math.abs(posX - Player2.instance.posX);
                                // A dive needs the player 16 to 48 px away on both axes (1048576 =
                                // 16 << 16) and below; dx takes the player's side.
                                if (dist > 1048576 && dist < 3145728) {
                                    dist = -(posY - Player2.instance.posY);
                                    if (dist > 1048576 && dist < 3145728) {
                                        dx = posX < Player2.instance.posX ? 1 : -1;
                                    }
                                }
                            }
                            if (dx < 0) {
                                state = 4;
                                totalTime = 0;
                            }
                            if (dx > 0) {
                                state = 3;
                                totalTime = 0;
                            }
                        }
                    }
                    // After 8000 ms, on the step to the second frame, state 2 snaps home and
                    // idles, while state 1 idles only if the player is out of sight.
                    if (totalTime > 8000 && frameIndex == 1) {
                        totalTime = 0;
                        timer = 0;
                        frameIndex = 0;
                        if (state == 2) {
                            posX = homeX;
                            posY = homeY;
                            state = 0;
                        } else if (!canSeePlayer()) {
                            state = 0;
                        }
                    }
                }
                // Drifting at 1048 per ms covers about 32 px in the 2000 ms before the timeout
                // (1048 × 2000 / 65536).
                if (state == 2) {
                    if (posX < homeX) {
                        posX += dt * 1048;
                    } else {
                        posX -= dt * 1048;
                    }
                    posY -= dt * 1048;
                }
                break;
            case 3:
                // Diving at 4194 per ms covers about 32 px on each axis in 500 ms; then the
                // position is set exactly 32 px (2097152) off home.
                posX += dt * 4194;
                posY += dt * 4194;
                if (totalTime > 500) {
                    // Setting the clock to 6000 leaves 2000 ms of return before the 8000 check.
                    totalTime = 6000;
                    timer = 0;
                    posX = homeX + 2097152;
                    posY = homeY + 2097152;
                    state = 2;
                    Player2.instance.dropAtTile(32, 32);
                }
                break;
            case 4:
                posX -= dt * 4194;
                posY += dt * 4194;
                if (totalTime > 500) {
                    totalTime = 6000;
                    timer = 0;
                    posX = homeX - 2097152;
                    posY = homeY + 2097152;
                    state = 2;
                    Player2.instance.dropAtTile(-32, 32);
                }
                break;
            case 5:
                if (timer > 120) {
                    timer %= 120;
                    frameIndex++;
                    if (frameIndex >= animations[5].length) {
                        totalTime = 0;
                        timer = 0;
                        frameIndex = 0;
                        state = 6;
                    }
                }
                break;
            case 6:
                // The dead swooper is parked at the origin and draw skips it.
                totalTime = 0;
                timer = 0;
                posY = 0;
                posX = 0;
        }

        // Transitions happen only with frameIndex at 0, so this lookup stays inside the new
        // state's row.
        frame = animations[state][frameIndex];
    }

    /**
     * Reads the fields in writeState's order.
     */
    public final void readState(DataInputStream stream) throws IOException {
        posX = stream.readInt();
        posY = stream.readInt();
        homeX = stream.readInt();
        homeY = stream.readInt();
        frame = stream.readInt();
        timer = stream.readInt();
        totalTime = stream.readInt();
        frameIndex = stream.readInt();
        state = stream.readInt();
    }

    public final void writeState(DataOutputStream stream) throws IOException {
        stream.writeInt(posX);
        stream.writeInt(posY);
        stream.writeInt(homeX);
        stream.writeInt(homeY);
        stream.writeInt(frame);
        stream.writeInt(timer);
        stream.writeInt(totalTime);
        stream.writeInt(frameIndex);
        stream.writeInt(state);
    }
}
