/*
 * Runs an entity the player can ride. It sits at a tile centre and, once opened, moves right until
 * blocked, then closes again. Position is 16.16 fixed point. beginOpen and beginClose, called from
 * Player2, switch a small state machine (0 idle, 1 opening, 2 moving, 3 closing) that update
 * advances with elapsed milliseconds. readState and writeState must keep the same six-int order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Hopper
extends Entity {
	public static Image image;
	/**
	 * X start of each cell in image; a cell's width is the gap to the next entry, so four entries
	 * bound three cells and frame must stay 0..2 when drawn.
	 */
	private static final short[] frameOffsets = { 0, 27, 53, 78 };
	private int frame;
	private int timer;
	private int state = 0;
	private int remaining = 0;

	/**
	 * + binds before <<, so the point (tx + 16, ty + 16) is stored as 16.16 fixed point.
	 */
	public Hopper(final int tx, final int ty) {
		this.posX = tx + 16 << 16;
		this.posY = ty + 16 << 16;
		this.type = 6;
	}

	public final void reset() {
	}

	public final void draw(final Graphics g) {
		final int w = Hopper.frameOffsets[this.frame + 1] - Hopper.frameOffsets[this.frame];
		final int h = Hopper.image.getHeight();
		final int x = 0 - TileMap.cameraX + (this.posX >> 16) - (w >> 1);
		final int y = 0 - TileMap.cameraY + (this.posY >> 16) - (h >> 1);
		g.setClip(0, 0, 240, 320);
		g.clipRect(x, y, w, h);
		g.clipRect(0, 0, 240, 320);
		// Shifting the whole strip left by the cell's start, under the clip set above, shows only
		// the current cell.
		g.drawImage(Hopper.image, x - Hopper.frameOffsets[this.frame], y, Graphics.TOP | Graphics.LEFT);
		g.setClip(0, 0, 240, 320);
	}

	public final void beginOpen() {
		this.frame = 0;
		this.timer = 0;
		this.state = 1;
	}

	public final void beginClose() {
		this.frame = 2;
		// The negative start delays the first close step by 300 ms, so it lands after 800 ms.
		this.timer = -300;
		this.state = 3;
		this.remaining = 300;
	}

	public final int getFrameOffset() {
		// Frames 0..2 give 0, 3 or 6 pixels, which Player2 adds to the rider's y.
		return this.frame * 3;
	}

	public final void update(final int dt) {
		if (this.state == 0) {
			return;
		}
		this.timer += dt;
		switch (this.state) {
			case 1: {
				// Reaching frame 3, one past the last cell, is turned straight into frame 1 and
				// state 2, so draw never indexes past the table.
				if (this.timer > 120 && ++this.frame >= Hopper.frameOffsets.length - 1) {
					this.timer %= 120;
					this.frame = 1;
					this.state = 2;
					return;
				}
				break;
			}
			case 2: {
				// 1048 per ms in 16.16 is about 16 pixels per second; e.g. dt 50 moves 52400,
				// roughly 0.8 px.
				if (!this.tryMove(dt * 1048) && this.frame == 0) {
					return;
				}
				if (this.timer > 500) {
					this.timer %= 500;
					this.frame = 1 - this.frame;
					break;
				}
				break;
			}
			case 3: {
				this.remaining -= dt;
				// Goes idle only once the 300 ms countdown has run out, the move is blocked and
				// the frame is back at 0.
				if (this.remaining < 0 && !this.tryMove(dt * 1048) && this.frame == 0) {
					this.state = 0;
				}
				if (this.timer > 500) {
					this.timer %= 500;
					if (--this.frame <= 0) {
						this.frame = 0;
					}
					break;
				}
				break;
			}
		}
	}

	private boolean tryMove(final int dx) {
		final int px = this.posX + dx >> 16;
		if (TileMap.isFree(px + 16, this.posY >> 16)) {
			this.posX += dx;
			return true;
		}
		// Blocked: snap to the centre of the tile holding the attempted x, e.g. px 100 gives 96 +
		// 16 = 112.
		this.posX = (px & -32) + 16 << 16;
		return false;
	}

	public final void readState(final DataInputStream is) throws IOException {
		this.posX = is.readInt();
		this.posY = is.readInt();
		this.frame = is.readInt();
		this.timer = is.readInt();
		this.state = is.readInt();
		this.remaining = is.readInt();
	}

	public final void writeState(final DataOutputStream os) throws IOException {
		os.writeInt(this.posX);
		os.writeInt(this.posY);
		os.writeInt(this.frame);
		os.writeInt(this.timer);
		os.writeInt(this.state);
		os.writeInt(this.remaining);
	}
}
