/*
 * A timed state machine for a creature that stays hidden, surfaces, and then throws the player
 * sideways if the player comes close. update moves it from hidden (state 0) to idle (state 1). If
 * the player is within range after 1600 ms, it enters a facing attack (state 2 or 3), which ends
 * in Player2.dropAt and a marked tile. It then waits in state 4 while that tile's value steps
 * toward 0, and finally returns to state 0. draw shows nothing in states 0 and 4. The save methods
 * keep all six fields in one fixed order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class Burrower extends Entity {
	public static Image image;
	/**
	 * Four shorts per frame: source x, source y, width, height. Frames 0-3 are idle, 4-5 are the
	 * attack, and 6 is only drawn next to frame 5.
	 */
	private static final short frameRects[] = {
		0, 8, 6, 12, 0, 8, 18, 12, 18, 8, 26, 12, 13, 8, 16, 12, 41, 0, 34, 26, 
		75, 0, 31, 26, 106, 6, 21, 20
	};
	private int frameIndex;
	private int stateTimer;
	private int age;
	private int state;

	public Burrower(int posX, int posY) {
		frameIndex = 0;
		stateTimer = 0;
		age = 0;
		state = 0;
		// positions are stored as 16.16 fixed point
		this.posX = posX + 16 << 16;
		this.posY = posY + 16 << 16;
		type = 3;
	}

	public final void reset() {
	}

	public final void draw(Graphics g) {
		if(state != 0 && state != 4) {
			int step = frameIndex << 2;
			int sx = frameRects[step];
			int sy = frameRects[step + 1];
			int width = frameRects[step + 2];
			int height = frameRects[step + 3];
			// Centres the frame on the 16.16 position converted to whole pixels, relative to the
			// camera.
			int cx = (0 - TileMap.cameraX + (posX >> 16)) - (width >> 1);
			int cy = (0 - TileMap.cameraY + (posY >> 16)) - (height >> 1);
			// The clip is narrowed to the frame rectangle inside the 240x320 screen. drawImage
			// then places the whole sheet offset by (sx, sy), so only this frame shows.
			g.setClip(0, 0, 240, 320);
			g.clipRect(cx, cy, width, height);
			g.clipRect(0, 0, 240, 320);
			if(state == 3)
				g.drawRegion(image, sx, sy, width, height, Sprite.TRANS_MIRROR, cx, cy, Graphics.TOP | Graphics.LEFT);
			else
				g.drawImage(image, cx - sx, cy - sy, Graphics.TOP | Graphics.LEFT);
			if(frameIndex == 5) {
				if(state != 3)
					cx += width;
				// Frame 5 adds frame 6 beside it. Facing right with cx=100 and width 16, the extra
				// piece starts at 116-4=112. Its bottom sits 2 px below the main frame's top.
				step = frameIndex + 1 << 2;
				sx = frameRects[step];
				sy = frameRects[step + 1];
				int tmpWidth = frameRects[step + 2];
				int tmpHeight = frameRects[step + 3];
				if(state == 3)
					cx += 4 - tmpWidth;
				else
					cx -= 4;
				cy += 2 - tmpHeight;
				g.setClip(0, 0, 240, 320);
				g.clipRect(cx, cy, tmpWidth, tmpHeight);
				g.clipRect(0, 0, 240, 320);
				if(state == 3)
					g.drawRegion(image, sx, sy, tmpWidth, tmpHeight, Sprite.TRANS_MIRROR, cx, cy, Graphics.TOP | Graphics.LEFT);
				else
					g.drawImage(image, cx - sx, cy - sy, Graphics.TOP | Graphics.LEFT);
			}
			g.setClip(0, 0, 240, 320);
		}
	}

	public final void update(int t) {
		stateTimer += t;
		age += t;
		// The flag is cleared on every update while the player stays inside the 48x16 px box.
		if(isNearPlayer()) 
			GameScreen.instance.cursorOnMap = false;
		switch(state) {
		case 0: 
			if(stateTimer > 2500) {
				state = 1;
				age = 0;
				stateTimer = 0;
			}
			break;
		case 1: 
			if(age > 5000) {
				state = 0;
				age = 0;
				stateTimer = 0;
			}
			// The attack check runs after the 5000 ms check, so on a late tick it can override the
			// fall back to state 0.
			if(age > 1600 && !Player2.isEnding() && isNearPlayer()) {
				if(posX < Player2.instance.posX) {
					state = 2;
					frameIndex = 4;
					stateTimer = 0;
				} else {
					state = 3;
					frameIndex = 4;
					stateTimer = 0;
				}
				break;
			}
			if(stateTimer > 800) {
				frameIndex++;
				// An odd stateTimer adds a second step. With stateTimer 801 and frameIndex 3, the
				// index reaches 5 and then wraps to 0 rather than 1.
				frameIndex += stateTimer & 1;
				stateTimer %= 800;
				if(frameIndex >= 4)
					frameIndex = 0;
			}
			break;

		case 2:
		case 3:{
			if(stateTimer > 200) {
				stateTimer %= 200;
				frameIndex++;
				if(frameIndex >= 6) {
					if(state == 2)
						Player2.instance.dropAt(posX + 64 * 64 * 1024, posY);
					else
						Player2.instance.dropAt(posX - 64 * 64 * 1024, posY);
					state = 4;
					age = 0;
					stateTimer = 0;
					frameIndex = 0;
					TileMap.setTile(posX >> 16, posY >> 16, (byte)-1);
					break;
				}
			}
			break;
		}
		case 4:
			if(stateTimer > 200) {
				stateTimer %= 200;
				byte tileId = TileMap.tileAt(posX >> 16, posY >> 16);
				if(tileId < 0) {
					// A negative tile steps down once per 200 ms: -1, -2, -3. A fourth step would
					// give -4, so the tile is set to 0 instead, and the countdown stops.
					if((tileId = (byte)(tileId - 1)) >= -3)
						TileMap.setTile(posX >> 16, posY >> 16, tileId);
					else
						TileMap.setTile(posX >> 16, posY >> 16, (byte)0);
				}
			}
			if(age > 5000) {
				state = 0;
				age = 0;
				stateTimer = 0;
				frameIndex = 0;
				TileMap.setTile(posX >> 16, posY >> 16, (byte)0);
			}
			break;
		}
	}

	private boolean isNearPlayer() {
		// Offsets are 16.16 values: within 16 px vertically and 48 px horizontally.
		return Math.abs(posY - Player2.instance.posY) < 16 * 64 * 1024 && Math.abs(posX - Player2.instance.posX) < 48 * 64 * 1024;
	}

	/**
	 * Fields must be read in the exact order writeState writes them.
	 */
	public final void readState(DataInputStream dis) throws IOException {
		posX = dis.readInt();
		posY = dis.readInt();
		frameIndex = dis.readInt();
		stateTimer = dis.readInt();
		age = dis.readInt();
		state = dis.readInt();
	}

	public final void writeState(DataOutputStream dos) throws IOException {
		dos.writeInt(posX);
		dos.writeInt(posY);
		dos.writeInt(frameIndex);
		dos.writeInt(stateTimer);
		dos.writeInt(age);
		dos.writeInt(state);
	}
}
