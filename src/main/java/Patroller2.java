/*
 * Moves an enemy back and forth along one axis at 1613 fixed-point units per ms. When it hits a
 * blocked tile or the map bounds, it undoes the step, reverses and pauses for 1200 ms. The
 * constructor picks the first free axis by probing tiles 32 px right, left, up, then down. A
 * negative stunTimer pauses update while it counts up to zero. startAttack uses a longer pause and
 * sets attacking, and during that pause draw also paints the player over the enemy. The walk frame
 * advances every 200 ms, and currentFrame is looked up from the direction row of frameTable.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class Patroller2 extends Entity {
	/**
	 * Four shorts per frame: source x, source y, width, height. Frames 0-1 are horizontal, 2-3 up,
	 * 4-5 down.
	 */
	private static final short frameRects[] = {
		0, 0, 46, 20, 46, 0, 52, 20
		, 0, 20, 22, 38, 22, 20, 22, 38
		, 44, 20, 23, 38, 67, 20, 23, 38
 	};
	/**
	 * Indexed by direction, where 0 is left, 1 right, 2 up and 3 down, as update moves the
	 * position. Each row lists two frame numbers.
	 */
	private static final short frameTable[][] = {
		{0, 1}, {0, 1}, {2, 3}, {4, 5}
	};
	/**
	 * Horizontal nudge per frame, pushed away from the facing side. Frame 1 moves 3 px right when
	 * facing left and 3 px left otherwise.
	 */
	private static final byte offsets[] = {0, -3, 0, 0, 0, 0};
	public static Image image;
	private int direction;
	private int frameIndex;
	private int currentFrame;
	private int frameTime;
	/**
	 * Negative while paused; update adds elapsed time until it is no longer below zero.
	 */
	private int stunTimer;
	private boolean attacking;

	Patroller2(int posX, int posY) {
		direction = 2;
		frameIndex = 0;
		currentFrame = frameTable[direction][frameIndex];
		frameTime = 0;
		stunTimer = 0;
		attacking = false;
		// positions are stored as 16.16 fixed point
		this.posX = posX + 16 << 16;
		this.posY = posY + 16 << 16;
		// Probes run in order, so when right is free it wins over every other direction. If no
		// probe is free, direction keeps its starting value of 2.
		if(TileMap.isFree((this.posX >> 16) + 32, this.posY >> 16))
			direction = 1;
		else
		if(TileMap.isFree((this.posX >> 16) - 32, this.posY >> 16))
			direction = 0;
		else
		if(TileMap.isFree(this.posX >> 16, (this.posY >> 16) - 32))
			direction = 2;
		else
		if(TileMap.isFree(this.posX >> 16, (this.posY >> 16) + 32))
			direction = 3;
		type = 5;
	}

	public final void reset() {
	}

	public final void draw(Graphics graphics) {
		int destX = 0 + (posX >> 16) - TileMap.cameraX;
		int destY = 0 + (posY >> 16) - TileMap.cameraY;
		if(direction == 0)
			destX -= offsets[currentFrame];
		else
			destX += offsets[currentFrame];
		if(currentFrame < 0)
			return;
		graphics.setClip(0, 0, 240, 320);
		int sourceX = frameRects[currentFrame << 2];
		int sourceY = frameRects[(currentFrame << 2) + 1];
		int width = frameRects[(currentFrame << 2) + 2];
		int height = frameRects[(currentFrame << 2) + 3];
		destX -= width >> 1;
		destY -= height >> 1;
		if(direction == 2) {
			destY += 3;
			// zOffset is set to half the frame height in 16.16 form, but only for vertical
			// movement. In other directions it keeps its previous value.
			zOffset = height >> 1 << 16;
		} else
		if(direction == 3) {
			destY -= 4;
			zOffset = height >> 1 << 16;
		}
		graphics.clipRect(destX, destY, width, height);
		graphics.clipRect(0, 0, 240, 320);
		// Left-facing frames are the right-facing ones mirrored. Otherwise the whole
		// sheet is drawn shifted so the clip shows only this frame.
		if(direction == 0) 
			graphics.drawRegion(image, sourceX, sourceY, width, height, Sprite.TRANS_MIRROR, destX, destY, Graphics.TOP | Graphics.LEFT);
		else
			graphics.drawImage(image, destX - sourceX, destY - sourceY, Graphics.TOP | Graphics.LEFT);
		graphics.setClip(0, 0, 240, 320);
		// The player is drawn after the enemy so it appears on top when linked or during an attack
		// pause.
		if(Player2.linked == this)
			Player2.instance.draw(graphics);
		if(attacking && stunTimer < 0)
			Player2.instance.draw(graphics);
	}

	public final void update(int t) {
		if(stunTimer < 0) {
			stunTimer += t;
			return;
		}
		// attacking is cleared only once the pause ends, so the extra player draw lasts exactly as
		// long as the startAttack pause.
		attacking = false;
		frameTime += t;
		if(frameTime >= 200) {
			frameTime %= 200;
			frameIndex++;
			if(frameIndex >= frameTable[direction].length)
				frameIndex = 0;
		}
		switch(direction) {
		case 0: 
			posX -= 1613 * t;
			// The probe reaches 18 px ahead horizontally, 8 px above, or 16 px below. The step is
			// undone, so the enemy stays at its last free position.
			if(posX < 0 || !TileMap.isFree((posX >> 16) - 18, posY >> 16)) {
				posX += 1613 * t;
				direction = 1;
				stun();
			}
			break;
		case 1:
			posX += 1613 * t;
			// 0x4000000 equals 1024<<16, giving a 1024 px upper bound on each axis.
			if(posX > 0x4000000 || !TileMap.isFree((posX >> 16) + 18, posY >> 16)) {
				posX -= 1613 * t;
				direction = 0;
				stun();
			}
			break;
		case 2:
			posY -= 1613 * t;
			if(posY < 0 || !TileMap.isFree(posX >> 16, (posY >> 16) - 8)) {
				posY += 1613 * t;
				direction = 3;
				stun();
			}
			break;
		case 3:
			posY += 1613 * t;
			if(posY > 0x4000000 || !TileMap.isFree(posX >> 16, (posY >> 16) + 16)) {
				posY -= 1613 * t;
				direction = 2;
				stun();
			}
			break;
		}
		// Every frameTable row has two entries, so frameIndex remains valid after a direction
		// change.
		currentFrame = frameTable[direction][frameIndex];
	}

	public final void stun() {
		stunTimer = -1200;
	}

	public final void startAttack() {
		stunTimer = -4800;
		attacking = true;
	}

	public final int getOffset() {
		// A per-frame value distinct from the draw offsets field, indexed by the current frame.
		int offsets[] = {-3, -2, 0, 0, 0, 0};
		return offsets[currentFrame];
	}

	/**
	 * Seven fields, read in the exact order writeState writes them.
	 */
	public final void readState(DataInputStream dis) throws IOException {
		posX = dis.readInt();
		posY = dis.readInt();
		currentFrame = dis.readInt();
		frameTime = dis.readInt();
		frameIndex = dis.readInt();
		direction = dis.readInt();
		stunTimer = dis.readInt();
	}

	public final void writeState(DataOutputStream dos) throws IOException {
		dos.writeInt(posX);
		dos.writeInt(posY);
		dos.writeInt(currentFrame);
		dos.writeInt(frameTime);
		dos.writeInt(frameIndex);
		dos.writeInt(direction);
		dos.writeInt(stunTimer);
	}

}
