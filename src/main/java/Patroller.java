/*
 * Animates an entity that walks left and right along its row, reversing at a wall or outside x 0
 * to 1024 pixels. Position is 16.16 fixed point. update cycles six cells every 120 ms and moves
 * about 40 pixels per second in the facing direction. draw cuts the current cell from a horizontal
 * strip and mirrors it when flipped. readState and writeState share one order: x, y, flipped,
 * timer, frame.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class Patroller
extends Entity {
	public static Image image;
	/**
	 * Seven cell starts bound six cells, so update wraps frame back to 0 once it reaches 6.
	 */
	private static final short[] frameOffsets = { 0, 33, 66, 98, 130, 162, 194 };
	private int frame;
	private boolean flipped;
	private int timer;

	public Patroller(final int tx, final int ty) {
		this.frame = 0;
		this.flipped = false;
		this.timer = 0;
		this.posX = tx + 16 << 16;
		this.posY = ty + 16 << 16;
		this.type = 4;
	}

	public final void reset() {
	}

	public final void draw(final Graphics g) {
		// Cell width is the gap between this cell's start and the next; the sprite is centred on
		// the position in screen space.
		final int w = Patroller.frameOffsets[this.frame + 1] - Patroller.frameOffsets[this.frame];
		final int h = Patroller.image.getHeight();
		final int x = 0 - TileMap.cameraX + (this.posX >> 16) - (w >> 1);
		final int y = 0 - TileMap.cameraY + (this.posY >> 16) - (h >> 1);
		g.setClip(0, 0, 240, 320);
		g.clipRect(x, y, w, h);
		g.clipRect(0, 0, 240, 320);
		if (this.flipped) {
			// The mirrored region picks the source cell directly instead of shifting the whole
			// strip.
			g.drawRegion(Patroller.image, Patroller.frameOffsets[this.frame], 0, w, h, Sprite.TRANS_MIRROR, x, y, Graphics.TOP | Graphics.LEFT);
		} else {
			// Unmirrored: shift the strip so the clipped cell lands at x.
			g.drawImage(Patroller.image, x - Patroller.frameOffsets[this.frame], y, Graphics.TOP | Graphics.LEFT);
		}
		g.setClip(0, 0, 240, 320);
	}

	public final void update(final int dt) {
		this.timer += dt;
		if (this.timer >= 120) {
			this.timer %= 120;
			++this.frame;
			if (this.frame >= Patroller.frameOffsets.length - 1) {
				this.frame = 0;
			}
		}
		if (this.flipped) {
			if (this.posX < 0) {
				this.flipped = false;
			}
		} else if (this.posX > 67108864) {
			this.flipped = true;
		}
		// 2621 per ms in 16.16 is about 0.04 px per ms; e.g. dt 50 moves 131050, roughly 2 px.
		int dx = dt * 2621;
		if (this.flipped) {
			dx = -dx;
		}
		final int px = this.posX + dx >> 16;
		final int py = this.posY >> 16;
		// Probes 16 px ahead of the centre on the leading side; a blocked probe reverses direction
		// instead of moving this tick.
		if (TileMap.isFree(px + (this.flipped ? -16 : 16), py)) {
			this.posX += dx;
		} else {
			this.flipped = !this.flipped;
		}
	}

	public final void readState(final DataInputStream is) throws IOException {
		this.posX = is.readInt();
		this.posY = is.readInt();
		this.flipped = is.readBoolean();
		this.timer = is.readInt();
		this.frame = is.readInt();
	}

	public final void writeState(final DataOutputStream os) throws IOException {
		os.writeInt(this.posX);
		os.writeInt(this.posY);
		os.writeBoolean(this.flipped);
		os.writeInt(this.timer);
		os.writeInt(this.frame);
	}
}
