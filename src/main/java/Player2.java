/*
 * Runs the player as a tile-by-tile state machine. Input picks one of four directions, and a move
 * then turns, bumps, hops to the next tile centre, slides two states' worth at half speed, or
 * mounts a Hopper or Patroller2 standing there. Most state is static (state, facing, lives,
 * checkpoint, captive stack), so other code reads it through isInTransit, isEnding and canStep,
 * while instance and linked point at the live objects. update(keys, held, dt) decides moves and
 * steps animations, and update(dt) keeps a mounted player on its mount. Landing runs
 * collectCaptive, activateSwitch and checkFloorTile. Positions are 16.16 fixed point, and
 * readState must read exactly what writeState writes.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Player2
extends Entity {
	public static Image walkImage;
	public static Image carryImage;
	/**
	 * Per facing, x start of each cell in walkImage; a cell's width is the gap to the next entry,
	 * so frame + 1 must stay inside the row.
	 */
	private static final short[][] frameOffsets;
	/**
	 * Per facing and cell, how many pixels left of posX the cell's left edge sits.
	 */
	private static final short[][] anchorOffsets;
	/**
	 * Indexed [facing >> 1][state][frameIndex]: facings 0–1 share the first set and 2–3 the
	 * second. Values are cells for frameOffsets, or carryImage columns in state 7.
	 */
	private static final byte[][][] animations;
	/**
	 * Y of each facing's 35-pixel row in walkImage.
	 */
	private static final int[] rowOffsets;
	private int aimMode;
	private int targetX;
	private int targetY;
	public static int playerX;
	public static int playerY;
	private int frameIndex;
	private int frame;
	/**
	 * One-tile (32 px) steps per facing: 0 moves y up, 1 down, 2 x left, 3 right.
	 */
	private static final int[] dirDx;
	private static final int[] dirDy;
	private int stateTimer;
	private int holdTime;
	private int deathTimer;
	/**
	 * Per-millisecond move in 16.16 toward targetX/targetY.
	 */
	private int stepX;
	private int stepY;
	/**
	 * Extra y added to the sprite, taken from the mount being left.
	 */
	private int mountOffset;
	/**
	 * Entity currently ridden; its position is copied into the player while state is 0, 1 or 6.
	 */
	public static Entity linked;
	public static Player2 instance;
	/**
	 * Stack of carried Slider entities; captiveCount is the number in use and the next free slot.
	 */
	static Slider[] captives;
	static int captiveCount;
	static int flagX;
	static int flagY;
	private static int checkpointX;
	private static int checkpointY;
	/**
	 * 0 idle, 1 one-shot animation (after 3 s idle or a blocked move), 2 take-off, 3 flight, 4
	 * landing, 5 slide, 6 throw, 7 drop animation, 8 hidden and waiting to respawn.
	 */
	private static int state;
	private static int facing;
	static int lives;
	static boolean finished;
	private int latchedX;
	private int latchedY;
	
	public static boolean isInTransit() {
		return Player2.state == 5 || Player2.state == 2 || Player2.state == 3 || Player2.state == 4;
	}
	
	public static boolean isEnding() {
		return Player2.state >= 7;
	}
	
	/**
	 * True only in states 0–1, with facing 3 when left is true or facing 2 when it is false.
	 */
	static boolean canStep( final boolean left ) {
		return Player2.state <= 1 && ( ( left && Player2.facing == 3 ) || ( !left && Player2.facing == 2 ) );
	}
	
	public Player2( final int tx, final int ty ) {
		this.mountOffset = 0;
		this.frameIndex = 0;
		this.frame = 0;
		Player2.instance = this;
		// Tile coordinates become the tile's centre pixel, e.g. tx 2 gives 64 + 16 = 80, stored as
		// 16.16. This is also the first checkpoint.
		Player2.checkpointX = ( this.posX = ( tx << 5 ) + 16 << 16 );
		Player2.checkpointY = ( this.posY = ( ty << 5 ) + 16 << 16 );
		Player2.state = 0;
		Player2.lives = 3;
		this.aimMode = 1;
		this.type = 8;
	}
	
	/**
	 * Clears the static links and empties the captive stack.
	 */
	public final void reset() {
		Player2.linked = null;
		Player2.instance = null;
		for ( int i = 0; i < Player2.captives.length; ++i ) {
			Player2.captives[ i ] = null;
		}
		Player2.captiveCount = 0;
	}
	
	public final void draw( final Graphics g ) {
		if ( Player2.state == 8 ) {
			return;
		}
		if ( Player2.state != 7 ) {
			// The cell is placed so posX sits anchorOffsets pixels into it. Its 35-pixel height
			// ends at posY's row and is shifted down by mountOffset.
			final int x = 0 + ( this.posX >> 16 ) - TileMap.cameraX - Player2.anchorOffsets[ Player2.facing ][ this.frame ];
			int y = 0 + ( this.posY >> 16 ) - TileMap.cameraY - 35 + this.mountOffset;
			// && binds first: the mount height applies when linked in states 0–1, and in state 4
			// whenever linked is a Hopper or Patroller2.
			if ( Player2.linked != null && Player2.state <= 1 || Player2.state == 4 ) {
				if ( Player2.linked instanceof Hopper ) {
					y += ( (Hopper)Player2.linked ).getFrameOffset();
				}
				if ( Player2.linked instanceof Patroller2 ) {
					y += ( (Patroller2)Player2.linked ).getOffset();
				}
			}
			final short[] offsets = Player2.frameOffsets[ Player2.facing ];
			g.setClip( 0, 0, 240, 320 );
			g.clipRect( x, y, offsets[ this.frame + 1 ] - offsets[ this.frame ], 35 );
			g.clipRect( 0, 0, 240, 320 );
			// Shift the strip so the clipped cell of this facing's row lands at (x, y).
			g.drawImage( Player2.walkImage, x - offsets[ this.frame ], y - Player2.rowOffsets[ Player2.facing ], Graphics.TOP | Graphics.LEFT );
			g.setClip( 0, 0, 240, 320 );
			return;
		}
		// For the first 200 ms of state 7 (stateTimer starts at -200), the second 32-px tile of
		// TileMap.tileImage is drawn over the player's tile instead of the sprite.
		if ( this.stateTimer < 0 ) {
			final int x = 0 - TileMap.cameraX + ( this.posX >> 16 & ~0x1f );
			final int y = 0 - TileMap.cameraY + ( this.posY >> 16 & ~0x1f );
			g.setClip( 0, 0, 240, 320 );
			g.clipRect( x, y, 32, 32 );
			g.clipRect( 0, 0, 240, 320 );
			g.drawImage( TileMap.tileImage, x - 32, y, Graphics.TOP | Graphics.LEFT );
			g.setClip( 0, 0, 240, 320 );
			return;
		}
		final int x = 0 - TileMap.cameraX + ( this.posX >> 16 & ~0x1f );
		// Bottom-aligns the taller carryImage with the tile by raising its top by height - 32.
		final int y = 0 - TileMap.cameraY + ( this.posY >> 16 & ~0x1f ) - ( Player2.carryImage.getHeight() - 32 );
		g.setClip( 0, 0, 240, 320 );
		g.clipRect( x, y, 32, Player2.carryImage.getHeight() );
		g.clipRect( 0, 0, 240, 320 );
		// Two 32-px columns per facing; frame is 0 or 1 from the state 7 animation.
		final int column = this.frame + 2 * Player2.facing;
		g.drawImage( Player2.carryImage, x - ( column << 5 ), y, Graphics.TOP | Graphics.LEFT );
		g.setClip( 0, 0, 240, 320 );
	}
	
	public final void update( final int dt ) {
		if ( Player2.state == 8 ) {
			return;
		}
		if ( Player2.linked != null && ( Player2.state <= 1 || Player2.state == 6 ) ) {
			this.posX = Player2.linked.posX;
			this.posY = Player2.linked.posY;
		}
	}
	
	/**
	 * Returns 0–3 as in dirDx/dirDy, or -1 for none. A touch outside the side areas and cursor
	 * comes first; otherwise drags or keys decide.
	 */
	private int chooseDirection( final int keys ) {
		if ( !GameScreen2.isLeftTouch() && !GameScreen2.isRightTouch() && !GameScreen.instance.isCursorInside() && GameScreen2.touchX > -1 && GameScreen2.touchY > -1 ) {
			if ( this.aimMode != 0 ) {
				final int x = 0 - TileMap.cameraX + ( this.posX >> 16 & ~0x1f );
				final int y = 0 - TileMap.cameraY + ( this.posY >> 16 & ~0x1f );
				// the two diagonals through the player's tile split the screen into four directions
				if ( GameScreen2.touchY < -GameScreen2.touchX + x + y ) {
					// Above both diagonals means up; e.g. tile corner (100,100) and touch (100,50)
					// give 50 < 100 and 50 < 100, so 0.
					if ( GameScreen2.touchY < GameScreen2.touchX - x + y ) {
						return 0;
					}
					return 2;
				} else {
					if ( GameScreen2.touchY < GameScreen2.touchX - x + y ) {
						return 3;
					}
					return 1;
				}
			} else {
				// aimMode 0 records where the touch began, so later drags are measured from that
				// point.
				this.latchedX = GameScreen2.touchX;
				this.latchedY = GameScreen2.touchY;
			}
		}
		if ( this.aimMode == 0 && ( GameScreen2.dragX > -1 || GameScreen2.dragY > -1 ) ) {
			// The larger drag axis wins; a tie falls to the vertical branch.
			if ( Math.abs( GameScreen2.dragX - this.latchedX ) > Math.abs( GameScreen2.dragY - this.latchedY ) ) {
				if ( GameScreen2.dragX - this.latchedX > 0 ) {
					return 3;
				}
				return 2;
			} else {
				if ( GameScreen2.dragY - this.latchedY > 0 ) {
					return 1;
				}
				return 0;
			}
		} else {
			// No bit of 0xAA0F means no direction. Bits in 0x280C choose horizontal (3 if any of
			// 0x2008, else 2); otherwise 0 if any of 0x201, else 1.
			if ( ( keys & 0xAA0F ) == 0x0 ) {
				return -1;
			}
			if ( ( keys & 0x280C ) != 0x0 ) {
				if ( ( keys & 0x2008 ) != 0x0 ) {
					return 3;
				}
				return 2;
			} else {
				if ( ( keys & 0x201 ) != 0x0 ) {
					return 0;
				}
				return 1;
			}
		}
	}
	
	public final void gameOver() {
		// stateTimer is left at -200 by dropAtTile, so case 8 waits about 1400 ms before respawn.
		this.dropAtTile( 0, 0 );
		Player2.state = 8;
	}
	
	public final void dropAt( final int targetX, final int targetY ) {
		this.posX = targetX;
		this.posY = targetY;
		Player2.state = 7;
		this.frameIndex = 0;
		this.stateTimer = -200;
		// Leaving a Hopper starts its close sequence.
		if ( Player2.linked != null && Player2.linked instanceof Hopper ) {
			( (Hopper)Player2.linked ).beginClose();
		}
		Player2.linked = null;
		SoundManager.play( 2 );
	}
	
	public final void dropAtTile( final int tx, final int ty ) {
		// Snap to the current tile's centre, then offset by tx, ty pixels; e.g. x 70 px becomes 64
		// + 16 = 80, plus tx.
		this.posX = ( this.posX >> 16 & ~0x1f ) + 16 << 16;
		this.posY = ( this.posY >> 16 & ~0x1f ) + 16 << 16;
		this.posX += tx << 16;
		this.posY += ty << 16;
		Player2.state = 7;
		this.frameIndex = 0;
		this.stateTimer = -200;
		if ( Player2.linked != null && Player2.linked instanceof Hopper ) {
			( (Hopper)Player2.linked ).beginClose();
		}
		Player2.linked = null;
		SoundManager.play( 2 );
	}
	
	public final void update( final int keys, final int held, final int dt ) {
		if ( held != 0 ) {
			// holdTime counts how long held stays non-zero. After 200 ms, held is used when keys gives
			// no direction.
			this.holdTime += dt;
		} else {
			this.holdTime = 0;
		}
		if ( Player2.state <= 1 ) {
			// Unmounted on a tile that is not landable: drop in place.
			if ( Player2.linked == null && !TileMap.isLandable( this.posX >> 16, this.posY >> 16 ) ) {
				this.dropAtTile( 0, 0 );
				return;
			}
			// Any of these key bits, or a left touch while not busy, sends control to the else
			// branch, which starts a throw instead of a move.
			if ( ( keys & 0x1080 ) == 0x0 && ( !GameScreen2.isLeftTouch() || GameScreen2.busy ) && ( keys & 0x1090 ) == 0x0 ) {
				int dir;
				if ( ( dir = this.chooseDirection( keys ) ) < 0 && this.holdTime > 200 ) {
					dir = this.chooseDirection( held );
				}
				if ( dir >= 0 ) {
					// A press in a new direction only turns; returning also skips the animation
					// step for this tick.
					if ( dir != Player2.facing ) {
						Player2.facing = dir;
						this.stateTimer = 0;
						return;
					}
					this.mountOffset = 0;
					this.targetX = this.posX + ( Player2.dirDx[ Player2.facing ] << 16 );
					this.targetY = this.posY + ( Player2.dirDy[ Player2.facing ] << 16 );
					this.frameIndex = 0;
					this.stateTimer = 0;
					final Entity other = Entity.entityAt( this.targetX >> 16 >> 5, this.targetY >> 16 >> 5, this );
					// A move is allowed onto landable ground that is empty, the current mount, or
					// a Slider, Stage or Flag.
					if ( TileMap.isLandable( this.targetX >> 16, this.targetY >> 16 ) && ( other == null || other == Player2.linked || other instanceof Slider || other instanceof Stage || other instanceof Flag ) ) {
						this.targetX = ( this.targetX >> 16 & ~0x1f ) + 16 << 16;
						this.targetY = ( this.targetY >> 16 & ~0x1f ) + 16 << 16;
						// One tile is 2097152 in 16.16, so stepX is 6990 per ms over 300 ms. The
						// 152 lost to the division is fixed by the snap that ends state 3.
						this.stepX = ( this.targetX - this.posX ) / 300;
						this.stepY = ( this.targetY - this.posY ) / 300;
						Player2.state = 2;
						if ( Player2.linked != null ) {
							if ( Player2.linked instanceof Hopper ) {
								( (Hopper)Player2.linked ).beginClose();
								this.mountOffset = ( (Hopper)Player2.linked ).getFrameOffset();
							}
							if ( Player2.linked instanceof Patroller2 ) {
								( (Patroller2)Player2.linked ).stun();
								this.mountOffset = ( (Patroller2)Player2.linked ).getOffset();
								// 2097152 is 32 px in 16.16.
								this.zOffset = 2097152;
							}
						} else {
							byte tile;
							byte targetTile;
							// When both the current and target tiles are in 17..25 but not 22 or
							// 23, the move slides (state 5) instead of hopping.
							if ( ( tile = TileMap.tileAt( this.posX >> 16, this.posY >> 16 ) ) <= 25 && tile >= 17 && tile != 22 && tile != 23
									&& ( targetTile = TileMap.tileAt( this.targetX >> 16, this.targetY >> 16 ) ) <= 25 && targetTile >= 17 && targetTile != 22 && targetTile != 23 ) {
								Player2.state = 5;
							}
						}
						Player2.linked = null;
					} else if ( other == null || other == Player2.linked ) {
						// Blocked by terrain alone: play the state 1 animation in place.
						Player2.state = 1;
					} else if ( other instanceof Hopper || other instanceof Patroller2 ) {
						// Moving from a Patroller2 onto another mount makes the old one attack.
						if ( Player2.linked != null && Player2.linked instanceof Patroller2 ) {
							( (Patroller2)Player2.linked ).startAttack();
						}
						Player2.linked = other;
						this.targetX = other.posX;
						// The target is taken from the mount's own position, so the flight ends on
						// it, and stepX and stepY are derived over 300 ms as above.
						this.targetY = other.posY + 1;
						this.stepX = ( this.targetX - this.posX ) / 300;
						this.stepY = ( this.targetY - this.posY ) / 300;
						Player2.state = 2;
						if ( Player2.linked instanceof Patroller2 ) {
							( (Patroller2)Player2.linked ).stun();
						}
					} else {
						Player2.state = 1;
					}
				}
			} else {
				// busy is set on the screen; with no captives the throw falls back to state 1.
				GameScreen2.busy = true;
				Player2.state = 6;
				this.frameIndex = 0;
				this.stateTimer = 0;
				if ( Player2.captiveCount <= 0 ) {
					Player2.state = 1;
				}
			}
		}
		switch ( Player2.state ) {
			case 0: {
				this.stateTimer += dt;
				// After 3 s idle the state 1 animation plays once, then returns to 0.
				if ( this.stateTimer > 3000 ) {
					Player2.state = 1;
					this.frameIndex = 0;
					this.stateTimer = 0;
				}
				break;
			}
			case 1: {
				this.stateTimer += dt;
				if ( this.stateTimer > 120 ) {
					this.stateTimer %= 120;
					if ( ++this.frameIndex >= Player2.animations[ Player2.facing >> 1 ][ Player2.state ].length ) {
						Player2.state = 0;
						this.frameIndex = 0;
						this.stateTimer = 0;
					}
				}
				break;
			}
			case 2: {
				this.stateTimer += dt;
				// Take-off: each step lasts 100 ms, then flight starts with mountOffset cleared.
				if ( this.stateTimer > 100 ) {
					this.stateTimer %= 100;
					if ( ++this.frameIndex >= Player2.animations[ Player2.facing >> 1 ][ Player2.state ].length ) {
						this.mountOffset = 0;
						Player2.state = 3;
						this.frameIndex = 0;
						this.stateTimer = 0;
					}
				}
				break;
			}
			case 3: {
				this.stateTimer += dt;
				this.posX += this.stepX * dt;
				this.posY += this.stepY * dt;
				if ( this.stateTimer >= 300 ) {
					Player2.state = 4;
					// Snap to the exact target, removing rounding from the /300 step.
					this.posX = this.targetX;
					this.posY = this.targetY;
					this.frameIndex = 0;
					this.stateTimer = 0;
				}
				break;
			}
			case 4: {
				this.stateTimer += dt;
				if ( this.stateTimer > 120 ) {
					this.stateTimer %= 120;
					// On the first landing step a ridden Hopper is told to open.
					if ( this.frameIndex == 0 && Player2.linked != null && Player2.linked instanceof Hopper ) {
						( (Hopper)Player2.linked ).beginOpen();
					}
					if ( ++this.frameIndex >= Player2.animations[ Player2.facing >> 1 ][ Player2.state ].length ) {
						this.zOffset = 0;
						Player2.state = 0;
						this.frameIndex = 0;
						this.stateTimer = 0;
						// Landed: pick up a captive, trigger a visible Stage, then check the floor
						// overlay.
						this.collectCaptive();
						this.activateSwitch();
						this.checkFloorTile();
					}
				}
				break;
			}
			case 5: {
				this.stateTimer += dt;
				// Half speed for 600 ms covers the same distance as a 300 ms hop.
				this.posX += ( this.stepX * dt >> 1 );
				this.posY += ( this.stepY * dt >> 1 );
				// Slide frames advance every tick, not on a timer.
				if ( ++this.frameIndex >= Player2.animations[ Player2.facing >> 1 ][ Player2.state ].length ) {
					this.frameIndex = 0;
				}
				if ( this.stateTimer >= 600 ) {
					Player2.state = 0;
					this.posX = this.targetX;
					this.posY = this.targetY;
					this.frameIndex = 0;
					this.stateTimer = 0;
					this.collectCaptive();
					this.activateSwitch();
					this.checkFloorTile();
				}
				break;
			}
			case 6: {
				this.stateTimer += dt;
				if ( this.stateTimer > 120 ) {
					this.stateTimer %= 120;
					if ( ++this.frameIndex >= Player2.animations[ Player2.facing >> 1 ][ Player2.state ].length ) {
						Player2.state = 0;
						this.frameIndex = 0;
						this.stateTimer = 0;
						this.collectCaptive();
					}
					// Step 3 of the throw launches the top captive from the player's position in
					// the facing direction and pops it. The wrap check above runs first.
					if ( this.frameIndex == 3 ) {
						Player2.captives[ --Player2.captiveCount ].launch( this.posX, this.posY, Player2.facing );
						Player2.captives[ Player2.captiveCount ] = null;
					}
				}
				break;
			}
			case 7: {
				this.stateTimer += dt;
				this.deathTimer += dt;
				if ( this.stateTimer > 180 ) {
					this.stateTimer %= 180;
					// Each step lasts 180 ms; after the last one the player is hidden in state 8.
					if ( ++this.frameIndex >= Player2.animations[ Player2.facing >> 1 ][ Player2.state ].length ) {
						this.frameIndex = 0;
						this.stateTimer = 0;
						Player2.state = 8;
					}
				}
				break;
			}
			case 8: {
				this.stateTimer += dt;
				if ( this.stateTimer > 1200 ) {
					this.deathTimer = 0;
					// Losing the last life pauses the game. Otherwise the player respawns at the
					// checkpoint.
					if ( --Player2.lives < 0 ) {
						GameScreen.instance.pauseGame();
						break;
					}
					this.posX = Player2.checkpointX;
					this.posY = Player2.checkpointY;
					Player2.state = 0;
				}
				break;
			}
		}
		// Every transition above resets frameIndex, so it stays inside the new state's animation.
		this.frame = Player2.animations[ Player2.facing >> 1 ][ Player2.state ][ this.frameIndex ];
		// In state 7 playerX/playerY keep the last position before the drop.
		if ( Player2.state != 7 ) {
			Player2.playerX = this.posX >> 16;
			Player2.playerY = this.posY >> 16;
		}
	}
	
	private void collectCaptive() {
		// Only with room in the stack; an active Slider on this tile is stopped and pushed.
		if ( Player2.captiveCount < Player2.captives.length ) {
			final Entity ent = Entity.entityAt( this.posX >> 16 >> 5, this.posY >> 16 >> 5, this );
			if ( ent != null && ent instanceof Slider && ((Slider)ent).active ) {
				((Slider)ent).stop();
				Player2.captives[ Player2.captiveCount ] = (Slider)ent;
				++Player2.captiveCount;
			}
		}
	}
	
	private void activateSwitch() {
		final Entity e;
		if ( ( e = Entity.entityAt( this.posX >> 16 >> 5, this.posY >> 16 >> 5, this ) ) != null && e instanceof Stage && ((Stage)e).visible ) {
			((Stage)e).nextStage();
		}
	}
	
	private void checkFloorTile() {
		final byte tile;
		// Overlay 9 finishes the level on the last stage and otherwise sets finished and pauses.
		// Overlay 19 moves the checkpoint here.
		if ( ( tile = TileMap.overlayTileAt( this.posX >> 16, this.posY >> 16 ) ) == 9 ) {
			if ( Stage.isLastStage() ) {
				GameScreen.instance.finishLevel();
			} else {
				Player2.finished = true;
				GameScreen.instance.pauseGame();
			}
		} else if ( tile == 19 ) {
			Player2.checkpointX = this.posX;
			Player2.checkpointY = this.posY;
		}
	}
	
	public final void readState( final DataInputStream ds ) throws IOException {
		this.posX = ds.readInt();
		this.posY = ds.readInt();
		Player2.checkpointX = ds.readInt();
		Player2.checkpointY = ds.readInt();
		Player2.state = ds.readInt();
		System.out.println( "loading state: state = " + Player2.state );
		Player2.lives = ds.readInt();
		this.aimMode = ds.readInt();
		this.targetX = ds.readInt();
		this.targetY = ds.readInt();
		Player2.playerX = ds.readInt();
		Player2.playerY = ds.readInt();
		this.frameIndex = ds.readInt();
		this.frame = ds.readInt();
		this.stateTimer = ds.readInt();
		this.holdTime = ds.readInt();
		this.deathTimer = ds.readInt();
		this.stepX = ds.readInt();
		this.stepY = ds.readInt();
		this.mountOffset = ds.readInt();
		Player2.captiveCount = ds.readInt();
		// Each saved captive is rebuilt as a new Slider filled from the stream; slots at or above
		// captiveCount keep their old contents.
		for ( int i = 0; i < Player2.captiveCount; ++i ) {
			Player2.captives[ i ] = new Slider( 0, 0 );
			Player2.captives[ i ].readState( ds );
		}
		Player2.flagX = ds.readInt();
		Player2.flagY = ds.readInt();
		Player2.facing = ds.readInt();
	}
	
	public final void writeState( final DataOutputStream ds ) throws IOException {
		ds.writeInt( this.posX );
		ds.writeInt( this.posY );
		ds.writeInt( Player2.checkpointX );
		ds.writeInt( Player2.checkpointY );
		System.out.println( "saving state: state = " + Player2.state );
		ds.writeInt( Player2.state );
		ds.writeInt( Player2.lives );
		ds.writeInt( this.aimMode );
		ds.writeInt( this.targetX );
		ds.writeInt( this.targetY );
		ds.writeInt( Player2.playerX );
		ds.writeInt( Player2.playerY );
		ds.writeInt( this.frameIndex );
		ds.writeInt( this.frame );
		ds.writeInt( this.stateTimer );
		ds.writeInt( this.holdTime );
		ds.writeInt( this.deathTimer );
		ds.writeInt( this.stepX );
		ds.writeInt( this.stepY );
		ds.writeInt( this.mountOffset );
		ds.writeInt( Player2.captiveCount );
		// Captives are written inline right after their count, the layout readState expects.
		for ( int i = 0; i < Player2.captiveCount; ++i ) {
			Player2.captives[ i ].writeState( ds );
		}
		ds.writeInt( Player2.flagX );
		ds.writeInt( Player2.flagY );
		ds.writeInt( Player2.facing );
	}
	
	static {
		// Vertical facings bound 17 cells and horizontal ones 15, covering the largest values in
		// animations (16 and 14).
		frameOffsets = new short[][] { { 0, 20, 32, 44, 57, 69, 82, 94, 115, 135, 153, 171, 190, 208, 226, 240, 254, 268 }, { 0, 20, 32, 44, 57, 69, 82, 94, 115, 135, 153, 171, 193, 211, 229, 244, 258, 272 }, { 0, 15, 32, 49, 66, 85, 98, 113, 131, 148, 165, 181, 197, 214, 230, 247 }, { 0, 15, 31, 48, 65, 84, 97, 111, 129, 145, 162, 178, 194, 212, 227, 244 } };
		anchorOffsets = new short[][] { { 7, 5, 5, 5, 5, 5, 5, 10, 11, 6, 6, 7, 7, 7, 7, 7, 7 }, { 13, 7, 7, 8, 7, 8, 7, 11, 9, 12, 12, 11, 11, 11, 7, 7, 7 }, { 6, 8, 8, 8, 10, 5, 6, 10, 7, 8, 7, 7, 9, 9, 9 }, { 9, 9, 8, 8, 9, 8, 8, 9, 9, 9, 9, 9, 9, 9, 8 } };
		animations = new byte[][][] { { { 0 }, { 11, 12, 13, 12, 13, 12, 13 }, { 0, 1, 2 }, { 3 }, { 6, 2, 1 }, { 14, 15, 16, 15 }, { 7, 7, 8, 9, 9, 10, 0, 0, 0 }, { 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1 }, { 0 } }, { { 0 }, { 9, 10, 11, 10, 11, 10, 11 }, { 0, 1, 2 }, { 3 }, { 4, 2, 1 }, { 12, 13, 14, 13 }, { 5, 5, 6, 7, 7, 8, 0, 0, 0 }, { 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1 }, { 0 } } };
		rowOffsets = new int[] { 0, 35, 70, 105 };
		dirDx = new int[] { 0, 0, -32, 32 };
		dirDy = new int[] { -32, 32, 0, 0 };
		// The captive stack holds at most three; collectCaptive stops adding when it is full.
		Player2.captives = new Slider[] { null, null, null };
		Player2.captiveCount = 0;
		Player2.state = 0;
		Player2.facing = 3;
		Player2.lives = 3;
		Player2.finished = false;
	}
}
