/*
 * Base for game objects that animate, fall and collide on a scrolling ground line. Positions,
 * speeds and the frame clock are 16.16 fixed point, with y growing upward. Each of nine action
 * slots holds a right-facing and a left-facing frame list; setAction picks one, restarts the clock
 * and rebuilds the bounding box from the MoonStationCanvas frame tables. updatePhysics applies
 * gravity and lands the sprite either on the ground height or on the sprite registered for its
 * 32-pixel column, and probeMove checks horizontal moves the same way. render culls against the
 * camera, then draws the shadow and the frame. The static cellX and fallY are scratch values
 * shared by every sprite.
 */
package game;

abstract class Sprite implements Tickable
{
	/**
	 * Places the sprite at whole-pixel pixelX,pixelY, starts actionIndex for dir and sets the
	 * frame step back to one frame per tick.
	 */
	public void init(final int pixelX, final int pixelY, final int actionIndex, final int dir)
	{
		setX(pixelX);
		setY(pixelY);
		setAction(actionIndex, dir);
		setFrameStep(1);
		// yOffset is half the shadow frame's height, which render uses to center the shadow
		// vertically on the sprite's bottom edge; a 10-pixel-high shadow gives 5.
		if (shadowFrame > -1)
		{
			yOffset = (byte)(MoonStationCanvas.frames[(int)shadowFrame].getHeight() >> 1);
		}
	}

	/**
	 * Copies animation, position, bounds and shadow state into other. The frame arrays are shared,
	 * not cloned, and target, moveX, onGround, the offsets and killScore are left as they were.
	 */
	public final void copyAnimationsTo(final Sprite other)
	{
		other.frames = frames;
		other.frameTime = frameTime;
		other.loopAnimation = loopAnimation;
		other.animationEnded = animationEnded;
		other.direction = direction;
		other.action0RightFrames = action0RightFrames;
		other.action0RightLoop = action0RightLoop;
		other.action0LeftFrames = action0LeftFrames;
		other.action0LeftLoop = action0LeftLoop;
		other.action1RightFrames = action1RightFrames;
		other.action1RightLoop = action1RightLoop;
		other.action1LeftFrames = action1LeftFrames;
		other.action1LeftLoop = action1LeftLoop;
		other.action2RightFrames = action2RightFrames;
		other.action2RightLoop = action2RightLoop;
		other.action2LeftFrames = action2LeftFrames;
		other.action2LeftLoop = action2LeftLoop;
		other.action3RightFrames = action3RightFrames;
		other.action3RightLoop = action3RightLoop;
		other.action3LeftFrames = action3LeftFrames;
		other.action3LeftLoop = action3LeftLoop;
		other.action4RightFrames = action4RightFrames;
		other.action4RightLoop = action4RightLoop;
		other.action4LeftFrames = action4LeftFrames;
		other.action4LeftLoop = action4LeftLoop;
		other.action5RightFrames = action5RightFrames;
		other.action5RightLoop = action5RightLoop;
		other.action5LeftFrames = action5LeftFrames;
		other.action5LeftLoop = action5LeftLoop;
		other.action6RightFrames = action6RightFrames;
		other.action6RightLoop = action6RightLoop;
		other.action6LeftFrames = action6LeftFrames;
		other.action6LeftLoop = action6LeftLoop;
		other.action7RightFrames = action7RightFrames;
		other.action7RightLoop = action7RightLoop;
		other.action7LeftFrames = action7LeftFrames;
		other.action7LeftLoop = action7LeftLoop;
		other.action8RightFrames = action8RightFrames;
		other.action8RightLoop = action8RightLoop;
		other.action8LeftFrames = action8LeftFrames;
		other.action8LeftLoop = action8LeftLoop;
		other.action = action;
		other.frameStep = frameStep;
		other.state = state;
		other.hitSprite = hitSprite;
		other.y = y;
		other.x = x;
		other.fallSpeed = fallSpeed;
		other.speed = speed;
		other.plane = plane;
		other.minX = minX;
		other.maxY = maxY;
		other.maxX = maxX;
		other.minY = minY;
		other.flags = flags;
		other.firstColumn = firstColumn;
		other.lastColumn = lastColumn;
		other.shadowFrame = shadowFrame;
	}

	/**
	 * Stores whole pixels per tick as 16.16, so setSpeed(3) stores 196608.
	 */
	public final void setSpeed(final int value)
	{
		speed = value << 16;
	}

	/**
	 * This is the plane that getPlane returns and that collisions compare.
	 */
	public final void setLayer(final int value)
	{
		plane = (byte)value;
	}

	public final int getPlane()
	{
		return plane;
	}

	public void setX(final int value)
	{
		x = value << 16;
	}

	public final void setY(final int value)
	{
		y = value << 16;
	}

	/**
	 * The arithmetic shift rounds toward negative infinity, so an x of -0.5 pixels reads as -1.
	 */
	public final int getX()
	{
		return x >> 16;
	}

	public final int getY()
	{
		return y >> 16;
	}

	public final int getMaxY()
	{
		return maxY;
	}

	public final int getMinX()
	{
		return minX;
	}

	public final int getMaxX()
	{
		return maxX;
	}

	public final int getWidth()
	{
		return maxX - minX;
	}

	public final short getFirstColumn()
	{
		return firstColumn;
	}

	public final short getLastColumn()
	{
		return lastColumn;
	}

	public final void setFirstColumn(final int value)
	{
		firstColumn = (short)value;
	}

	public final void setLastColumn(final int value)
	{
		lastColumn = (short)value;
	}

	/**
	 * Edges are inclusive: a box from 0 to 10 contains both px 0 and px 10.
	 */
	public final boolean containsPoint(final int px, final int py)
	{
		if (px < minX || px > maxX)
		{
			return false;
		}
		if (py < minY || py > maxY)
		{
			return false;
		}
		return true;
	}

	/**
	 * Each axis passes if x1 lies inside [minX, maxX] or minX lies inside [x1, x2], which detects
	 * overlap whichever range starts first; x1 <= x2 and y1 <= y2 are required. Example: a box
	 * 10..20 against the probe 5..12 passes because 10 lies in 5..12, while the probe 21..30
	 * fails.
	 */
	public final boolean overlaps(final int x1, final int y1, final int x2, final int y2)
	{
		if ((x1 < minX || x1 > maxX) && (minX < x1 || minX > x2))
		{
			return false;
		}
		if ((y1 < minY || y1 > maxY) && (minY < y1 || minY > y2))
		{
			return false;
		}
		return true;
	}

	/**
	 * Writes state, the value that getState returns and that updatePhysics of other sprites
	 * switches on.
	 */
	public void setType(final int value)
	{
		state = (byte)value;
	}

	public final int getState()
	{
		return state;
	}

	/**
	 * Frames per tick in 16.16; setFrameStep(1) advances one frame on each advanceFrame call.
	 */
	public final void setFrameStep(final int value)
	{
		frameStep = value << 16;
	}

	/**
	 * The whole part of frameTime indexes the current list; with no list set, frame id 0 is
	 * returned.
	 */
	public final int getCurrentFrame()
	{
		if (frames != null)
		{
			return frames[frameTime >> 16];
		}
		return 0;
	}

	protected final void updateBounds()
	{
		final short frame = (short)getCurrentFrame();
		// The box is built from the sprite's bottom-left anchor: minX = x - frameOffsetX[f] and
		// maxY = y + frameOffsetY[f].
		minX = (short)(getX() - MoonStationCanvas.frameOffsetX[(int)frame]);
		maxY = (short)(getY() + MoonStationCanvas.frameOffsetY[(int)frame]);
		// maxX briefly holds the frame width, so xOffset, half the width difference, is taken
		// before minX is added. It centers the shadow under the frame: a 30-wide frame with a
		// 10-wide shadow gives 10.
		maxX = (short)MoonStationCanvas.frames[(int)frame].getWidth();
		if (shadowFrame > -1)
		{
			xOffset = (byte)(maxX - MoonStationCanvas.frames[(int)shadowFrame].getWidth() >> 1);
		}
		maxX += minX;
		// minY is the bottom edge, one frame height below the top edge maxY, because y grows
		// upward.
		minY = (short)(maxY - MoonStationCanvas.frames[(int)frame].getHeight());
	}

	/**
	 * Any positive dir stores the right-facing list, and zero or a negative dir stores the left
	 * one. An actionIndex outside 0..8 is ignored, and the list is stored by reference.
	 */
	public final void addAnimation(final int dir, final int actionIndex, final short[] frameList, final boolean loop)
	{
		switch (actionIndex)
		{
			case 0:
			{
				if (dir > 0)
				{
					action0RightFrames = frameList;
					action0RightLoop = loop;
					break;
				}
				action0LeftFrames = frameList;
				action0LeftLoop = loop;
				break;
			}
			case 1:
			{
				if (dir > 0)
				{
					action1RightFrames = frameList;
					action1RightLoop = loop;
					break;
				}
				action1LeftFrames = frameList;
				action1LeftLoop = loop;
				break;
			}
			case 2:
			{
				if (dir > 0)
				{
					action2RightFrames = frameList;
					action2RightLoop = loop;
					break;
				}
				action2LeftFrames = frameList;
				action2LeftLoop = loop;
				break;
			}
			case 3:
			{
				if (dir > 0)
				{
					action3RightFrames = frameList;
					action3RightLoop = loop;
					break;
				}
				action3LeftFrames = frameList;
				action3LeftLoop = loop;
				break;
			}
			case 4:
			{
				if (dir > 0)
				{
					action4RightFrames = frameList;
					action4RightLoop = loop;
					break;
				}
				action4LeftFrames = frameList;
				action4LeftLoop = loop;
				break;
			}
			case 5:
			{
				if (dir > 0)
				{
					action5RightFrames = frameList;
					action5RightLoop = loop;
					break;
				}
				action5LeftFrames = frameList;
				action5LeftLoop = loop;
				break;
			}
			case 6:
			{
				if (dir > 0)
				{
					action6RightFrames = frameList;
					action6RightLoop = loop;
					break;
				}
				action6LeftFrames = frameList;
				action6LeftLoop = loop;
				break;
			}
			case 7:
			{
				if (dir > 0)
				{
					action7RightFrames = frameList;
					action7RightLoop = loop;
					break;
				}
				action7LeftFrames = frameList;
				action7LeftLoop = loop;
				break;
			}
			case 8:
			{
				if (dir > 0)
				{
					action8RightFrames = frameList;
					action8RightLoop = loop;
					break;
				}
				action8LeftFrames = frameList;
				action8LeftLoop = loop;
				break;
			}
		}
	}

	/**
	 * Only a dir of exactly 1 selects the right-facing list, unlike addAnimation, which accepts
	 * any positive dir. The animation restarts at frame 0 and the bounds are rebuilt even for an
	 * unknown index.
	 */
	public final void setAction(final int actionIndex, final int dir)
	{
		switch (actionIndex)
		{
			case 0:
			{
				if (dir == 1)
				{
					frames = action0RightFrames;
					loopAnimation = action0RightLoop;
				}
				else
				{
					frames = action0LeftFrames;
					loopAnimation = action0LeftLoop;
				}
				direction = dir;
				break;
			}
			case 1:
			{
				if (dir == 1)
				{
					frames = action1RightFrames;
					loopAnimation = action1RightLoop;
				}
				else
				{
					frames = action1LeftFrames;
					loopAnimation = action1LeftLoop;
				}
				direction = dir;
				break;
			}
			case 2:
			{
				if (dir == 1)
				{
					frames = action2RightFrames;
					loopAnimation = action2RightLoop;
				}
				else
				{
					frames = action2LeftFrames;
					loopAnimation = action2LeftLoop;
				}
				direction = dir;
				break;
			}
			case 3:
			{
				if (dir == 1)
				{
					frames = action3RightFrames;
					loopAnimation = action3RightLoop;
				}
				else
				{
					frames = action3LeftFrames;
					loopAnimation = action3LeftLoop;
				}
				direction = dir;
				break;
			}
			case 4:
			{
				if (dir == 1)
				{
					frames = action4RightFrames;
					loopAnimation = action4RightLoop;
				}
				else
				{
					frames = action4LeftFrames;
					loopAnimation = action4LeftLoop;
				}
				direction = dir;
				break;
			}
			case 5:
			{
				if (dir == 1)
				{
					frames = action5RightFrames;
					loopAnimation = action5RightLoop;
				}
				else
				{
					frames = action5LeftFrames;
					loopAnimation = action5LeftLoop;
				}
				direction = dir;
				break;
			}
			case 6:
			{
				if (dir == 1)
				{
					frames = action6RightFrames;
					loopAnimation = action6RightLoop;
				}
				else
				{
					frames = action6LeftFrames;
					loopAnimation = action6LeftLoop;
				}
				direction = dir;
				break;
			}
			case 7:
			{
				if (dir == 1)
				{
					frames = action7RightFrames;
					loopAnimation = action7RightLoop;
				}
				else
				{
					frames = action7LeftFrames;
					loopAnimation = action7LeftLoop;
				}
				direction = dir;
				break;
			}
			case 8:
			{
				if (dir == 1)
				{
					frames = action8RightFrames;
					loopAnimation = action8RightLoop;
				}
				else
				{
					frames = action8LeftFrames;
					loopAnimation = action8LeftLoop;
				}
				direction = dir;
				break;
			}
		}
		// Resetting the clock before updateBounds makes the box match the first frame of the new
		// list.
		frameTime = 0;
		action = (byte)actionIndex;
		animationEnded = false;
		updateBounds();
	}

	/**
	 * A looping list wraps to frame 0 once the whole part reaches the length; any other list
	 * clamps to its last frame and sets animationEnded. With 4 frames and step 1, a looping clock
	 * shows 1, 2, 3, 0, while a non-looping one stops at 3. The box is rebuilt each tick because
	 * frame sizes can differ.
	 */
	protected final void advanceFrame()
	{
		if (frames != null)
		{
			frameTime += frameStep;
			if (loopAnimation)
			{
				if (frameTime >> 16 >= frames.length)
				{
					frameTime = 0;
				}
			}
			else if (frameTime >> 16 >= frames.length)
			{
				frameTime = frames.length - 1 << 16;
				animationEnded = true;
			}
			updateBounds();
		}
	}

	protected void updatePhysics()
	{
		hitSprite = null;
		onGround = false;
		// fallY is the proposed next y; fallSpeed is added before gravity is subtracted, so this
		// tick's gravity first takes effect on the next tick.
		Sprite.fallY = y + fallSpeed;
		Sprite.cellX = getX();
		final int nextY = Sprite.fallY >> 16;
		fallSpeed -= MoonStationCanvas.gravity;
		// The vertical move in whole pixels, used below to shift the box rather than rebuilding
		// it.
		int deltaY = (short)(nextY - getY());
		// tileRefs has one entry per 32-pixel column; only the sprite registered for this sprite's
		// column is tested, and only when it is on the same plane.
		target = MoonStationCanvas.tileRefs[Sprite.cellX >> 5];
		if (target != null && target.getPlane() == plane && target.overlaps(minX, minY + deltaY, maxX, maxY + deltaY))
		{
			// A fall faster than 10 pixels per tick (-655360 in 16.16) reports 20 through onHit
			// before the target's state is examined.
			if (fallSpeed < -655360)
			{
				onHit(null, 20);
			}
			// States 12 and 13 stop the fall without moving y or the box, and call target.die()
			// when this sprite's state is 7. State 1 makes both sprites report hits and also stops
			// the fall.
			switch (target.getState())
			{
				case 12:
				case 13:
				{
					if (state == 7)
					{
						target.die();
					}
					fallSpeed = 0;
					return;
				}
				case 1:
				{
					onHit(target, 20);
					target.onHit(this, 100);
					fallSpeed = 0;
					return;
				}
				default:
				{
					int landDelta;
					// When the target's top edge is within 8 pixels of the new y, y and the box
					// shift by that difference, hitSprite records the target and the fall stops.
					// Example: top 100 and nextY 95 give landDelta 5, so y rises 5 pixels from its
					// current value.
					if (Math.abs(landDelta = target.getMaxY() - nextY) <= 8)
					{
						maxY += landDelta;
						minY += landDelta;
						y += landDelta << 16;
						hitSprite = target;
						fallSpeed = 0;
						return;
					}
					// Otherwise the sprite is forced downward at 2 pixels per tick (-131072) and
					// continues to the ground test with that move.
					fallSpeed = -131072;
					Sprite.fallY = y + fallSpeed;
					deltaY = fallSpeed >> 16;
					break;
				}
			}
		}
		// cellX is reused for the ground height at the sprite's x. Reaching or passing it snaps y
		// to the ground, zeroes the fall and sets onGround; for example, ground 40 and nextY 38
		// give 2, which is at least 0, so y becomes 40.
		Sprite.cellX = MoonStationCanvas.getCellAt(Sprite.cellX);
		if (Sprite.cellX - nextY >= 0)
		{
			if (fallSpeed < -655360)
			{
				onHit(null, 20);
			}
			fallSpeed = 0;
			onGround = true;
			deltaY = Sprite.cellX - getY();
			setY(Sprite.cellX);
		}
		else
		{
			y = Sprite.fallY;
		}
		maxY += deltaY;
		minY += deltaY;
	}

	/**
	 * Moves x by dx (16.16) only if the new whole-pixel x stays at least 20 pixels inside both map
	 * ends, no same-plane sprite in the destination column overlaps the shifted box, and the
	 * ground there is at most 5 pixels above the current y. Outside those margins the sprite turns
	 * around through action 3 with the opposite direction; a blocked move inside them leaves x as
	 * it was. The box is not shifted here.
	 */
	protected final void probeMove(final int dx)
	{
		moveX = x + dx;
		cellX = (short)(moveX >> 16);
		if (cellX >= 20 && cellX < MoonStationCanvas.mapWidth - 20)
		{
			target = MoonStationCanvas.tileRefs[cellX >> 5];
			final int shift = cellX - getX();
			if (target != null && target.getPlane() == plane && target.overlaps(minX + shift, minY, maxX + shift, maxY))
			{
				return;
			}
			if (MoonStationCanvas.getCellAt(cellX) - getY() > 5)
			{
				return;
			}
			x = moveX;
			return;
		}
		setAction(3, -direction);
	}

	/**
	 * Applies only where the ground height under the sprite is negative. The tile in the 64-pixel
	 * column rowTiles[x >> 6] then picks the clip height: 27 gives viewHeight - 10, and 30 or 31
	 * give viewHeight - 3. Every other case returns 0, meaning no clip.
	 */
	protected final int getPitClipHeight()
	{
		final int posX = getX();
		if (MoonStationCanvas.getCellAt(posX) < 0)
		{
			switch (MoonStationCanvas.rowTiles[posX >> 6])
			{
				case 27:
				{
					return MoonStationCanvas.viewHeight - 10;
				}
				case 30:
				case 31:
				{
					return MoonStationCanvas.viewHeight - 3;
				}
			}
		}
		return 0;
	}

	public void render()
	{
		// Skipped when the box lies wholly left of cameraX or wholly right of cameraRight.
		if ((minX < MoonStationCanvas.cameraX && maxX < MoonStationCanvas.cameraX) || (minX > MoonStationCanvas.cameraRight && maxX > MoonStationCanvas.cameraRight))
		{
			return;
		}
		// The shadow draws only when the last updatePhysics grounded the sprite and the canvas
		// needs a redraw; otherwise the flag is cleared until updatePhysics sets it again.
		onGround &= MoonStationCanvas.needRedraw;
		// cellX and fallY are reused here as the screen x and the clip height.
		Sprite.cellX = MoonStationCanvas.cameraShift + minX;
		Sprite.fallY = getPitClipHeight();
		if (Sprite.fallY > 0)
		{
			MoonStationCanvas.setViewClipHeight(Sprite.fallY);
		}
		if (onGround && shadowFrame >= 0)
		{
			MoonStationCanvas.drawImageAt(MoonStationCanvas.frames[(int)shadowFrame], Sprite.cellX + xOffset, MoonStationCanvas.screenBottom - minY - yOffset);
		}
		// Because y grows upward, screenBottom - maxY is the screen row of the top edge.
		MoonStationCanvas.drawImageAt(MoonStationCanvas.frames[getCurrentFrame()], Sprite.cellX, MoonStationCanvas.screenBottom - maxY);
		// setViewClip restores the clip that the pit height narrowed for this draw.
		if (Sprite.fallY > 0)
		{
			MoonStationCanvas.setViewClip();
		}
	}

	public void jump(final int strength)
	{
		switch (action)
		{
			case 1:
			case 2:
			case 7:
			{
				if (fallSpeed == 0)
				{
					// The jump speed is strength/8 pixels per tick in 16.16; for example,
					// strength 16 gives 131072, which is 2 pixels. It applies only while fallSpeed
					// is 0 and the action is 1, 2 or 7.
					fallSpeed = (strength << 16) / 8;
					setAction(5, direction);
					return;
				}
				break;
			}
		}
	}

	/**
	 * Empty by default; subclasses can override it.
	 */
	public void addScore(final int value)
	{
	}

	public final void setShadowFrame(final int frame)
	{
		shadowFrame = (short)frame;
	}

	/**
	 * Frame step and speed both start at one pixel per tick (65536), and shadowFrame -1 means no
	 * shadow is sized or drawn.
	 */
	public Sprite()
	{
		moveX = 0;
		onGround = false;
		shadowFrame = -1;
		frames = null;
		loopAnimation = false;
		animationEnded = false;
		direction = 0;
		action0RightFrames = null;
		action0RightLoop = false;
		action0LeftFrames = null;
		action0LeftLoop = false;
		action1RightFrames = null;
		action1RightLoop = false;
		action1LeftFrames = null;
		action1LeftLoop = false;
		action2RightFrames = null;
		action2RightLoop = false;
		action2LeftFrames = null;
		action2LeftLoop = false;
		action3RightFrames = null;
		action3RightLoop = false;
		action3LeftFrames = null;
		action3LeftLoop = false;
		action4RightFrames = null;
		action4RightLoop = false;
		action4LeftFrames = null;
		action4LeftLoop = false;
		action5RightFrames = null;
		action5RightLoop = false;
		action5LeftLoop = false;
		action6RightFrames = null;
		action6RightLoop = false;
		action6LeftFrames = null;
		action6LeftLoop = false;
		action7RightFrames = null;
		action7RightLoop = false;
		action7LeftFrames = null;
		action7LeftLoop = false;
		action8RightFrames = null;
		action8RightLoop = false;
		action8LeftFrames = null;
		action8LeftLoop = false;
		action = 0;
		frameStep = 0;
		hitSprite = null;
		x = 0;
		y = 0;
		fallSpeed = 0;
		speed = 0;
		plane = 0;
		minX = 0;
		maxY = 0;
		maxX = 0;
		minY = 0;
		flags = 0;
		frameTime = 0;
		setFrameStep(1);
		setSpeed(1);
	}

	/**
	 * Column sprite last examined by updatePhysics or probeMove.
	 */
	protected Sprite target;
	/**
	 * Proposed 16.16 x from the last probeMove, whether or not it was accepted.
	 */
	int moveX;
	protected byte xOffset;
	protected byte yOffset;
	protected boolean onGround;
	protected short shadowFrame;

	public short killScore;

	/**
	 * Static scratch shared by all sprites; its value means nothing between calls.
	 */
	protected static int cellX;
	protected static int fallY;

	protected short[] frames;
	/**
	 * Frame clock in 16.16; its whole part indexes frames.
	 */
	protected int frameTime;
	protected boolean loopAnimation;
	protected boolean animationEnded;
	/**
	 * setAction treats only 1 as right-facing; any other value selects the left list.
	 */
	protected int direction;

	private short[] action0RightFrames;
	private boolean action0RightLoop;
	private short[] action0LeftFrames;
	private boolean action0LeftLoop;
	private short[] action1RightFrames;
	private boolean action1RightLoop;
	private short[] action1LeftFrames;
	private boolean action1LeftLoop;
	private short[] action2RightFrames;
	private boolean action2RightLoop;
	private short[] action2LeftFrames;
	private boolean action2LeftLoop;
	private short[] action3RightFrames;
	private boolean action3RightLoop;
	private short[] action3LeftFrames;
	private boolean action3LeftLoop;
	private short[] action4RightFrames;
	private boolean action4RightLoop;
	private short[] action4LeftFrames;
	private boolean action4LeftLoop;
	private short[] action5RightFrames;
	private boolean action5RightLoop;
	private short[] action5LeftFrames;
	private boolean action5LeftLoop;
	private short[] action6RightFrames;
	private boolean action6RightLoop;
	private short[] action6LeftFrames;
	private boolean action6LeftLoop;
	private short[] action7RightFrames;
	private boolean action7RightLoop;
	private short[] action7LeftFrames;
	private boolean action7LeftLoop;
	private short[] action8RightFrames;
	private boolean action8RightLoop;
	private short[] action8LeftFrames;
	private boolean action8LeftLoop;

	public byte action;
	public int frameStep;

	/**
	 * Type code that other sprites' physics read; 1, 12 and 13 get special landing handling.
	 */
	protected byte state;
	/**
	 * The sprite stood on after the last updatePhysics, or null.
	 */
	protected Sprite hitSprite;

	// 16.16 fixed point
	protected int x;
	/**
	 * Grows upward: gravity lowers it, and maxY is the top edge.
	 */
	protected int y;
	/**
	 * Vertical speed in 16.16; positive values move the sprite up, and gravity is subtracted each
	 * physics tick.
	 */
	protected int fallSpeed;

	public int speed;
	/**
	 * Sprites collide only with sprites that have the same plane.
	 */
	public byte plane;

	/**
	 * Bounding box in whole world pixels, with inclusive edges; it is rebuilt by updateBounds and
	 * shifted by updatePhysics.
	 */
	public short minX;
	public short maxY;
	public short maxX;
	public short minY;

	public byte flags;

	public short firstColumn;
	public short lastColumn;
}
