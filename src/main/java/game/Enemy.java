/*
 * Runs enemy sprites that walk the terrain, follow a sine wave or fly under gravity, and hurt the
 * player on contact. setType sets the kind with its score, hit points and damage, and must run
 * before init, which reads the kind when placing the sprite. Each tick, update steps a state
 * machine on action. Action 2 moves through onMove, which picks a walk routine by kind, a blocked
 * step reverses direction via action 3, and action 8 flies in integrate until it lands. die starts
 * action 4, and update removes the enemy when that animation ends.
 */
package game;

final class Enemy extends Sprite {
	private byte damage;
	public int velX = 0;
	public int velY = 0;
	short tileIndex;
	short groundY;
	short baseY;

	Enemy() {
		plane = 2;
		fallSpeed = 0;
		shadowFrame = -1;
	}

	public final void init(int ix, int iy, int act, int dir) {
		setX(ix);
		switch (state) {
			// Kind 5 starts on its wave: with ix 70, 70 & 63 = 6, so y is baseY plus sinTable[6]
			// >> 2, the same height walkWave computes.
			case 5:
				baseY = (short) iy;
				setY(baseY + (MoonStationCanvas.sinTable[ix & 63] >> 2));
				break;
			default:
				setY(iy);
				break;
		}
		if (shadowFrame > -1)
			yOffset = (byte) (MoonStationCanvas.frames[shadowFrame].getHeight() >> 1);
		setAction(act, dir);
		setFrameStep(1);
	}

	public final void setType(int s) {
		state = (byte) s;
		switch (state) {
			case 2:
				// killScore is the score awarded to whatever kills this mover, flags are its hit
				// points, and damage is what it deals to the player.
				killScore = 100;
				flags = 9;
				damage = 2;
				break;
			case 4:
				killScore = 200;
				flags = 19;
				damage = 2;
				break;
			case 5:
				killScore = 200;
				flags = 5;
				damage = 4;
				break;
			case 6:
				flags = 19;
				killScore = 300;
				damage = 3;
				break;
		}
	}

	/**
	 * The player's box test is narrowed by 4 pixels at top and bottom, and a kind 5 enemy is used
	 * up by a single touch.
	 */
	private void hitPlayer() {
		if (MoonStationCanvas.player.overlaps(minX, minY + 4, maxX, maxY - 4)) {
			MoonStationCanvas.player.onHit(this, damage);
			if (state == 5)
				die();
		}
	}

	public final void setVelocity(int vx, int vy) {
		velX = vx;
		velY = vy;
	}

	/**
	 * y grows upward, so subtracting gravity bends the path down. Once y is at most 16 above the
	 * ground height at its column, the enemy dies inside the 20-pixel map margins or over a
	 * plane-2 object in that column's tile entry, and otherwise lands.
	 */
	private final void integrate() {
		velY -= MoonStationCanvas.gravity;
		x += velX;
		y += velY;
		if (MoonStationCanvas.player.overlaps(minX, minY, maxX, maxY))
			MoonStationCanvas.player.onHit(this, damage);
		cellX = (short) getX();
		if (getY() <= MoonStationCanvas.getCellAt(cellX) + 16) {
			if (cellX < 20 || cellX >= MoonStationCanvas.mapWidth - 20) {
				die();
				return;
			}
			// tileRefs has one entry per 32-pixel column, so column 100 reads entry 3.
			Tickable collider = MoonStationCanvas.tileRefs[cellX >> 5];
			if (collider != null && collider.getPlane() == 2) {
				die();
				return;
			}
			// landed: snap to the ground and start walking
			x = cellX << 16;
			y = MoonStationCanvas.getCellAt(cellX) << 16;
			setAction(0, velX >= 0 ? 1 : -1);
		}
	}

	public final void update() {
		// Kind 5 skips physics, because walkWave alone sets its height.
		if (state != 5)
			updatePhysics();
		switch (action) {
			case 0:
				hitPlayer();
				if (animationEnded)
					setAction(2, direction);
				break;
			case 1:
				hitPlayer();
				// 327680 is 5 << 16, the shift between raw positions and pixels, so this fires
				// once the downward speed passes 5 pixels per tick.
				if (fallSpeed < -327680)
					setAction(6, direction);
				break;
			case 2:
				hitPlayer();
				switch (state) {
					case 5:
						onMove(direction > 0 ? speed : -speed);
						break;
					default:
						if (fallSpeed < -327680) {
							setAction(6, direction);
							break;
						}
						onMove(direction > 0 ? speed : -speed);
						break;
				}
				break;
			case 3:
				hitPlayer();
				if (animationEnded)
					setAction(2, direction);
				break;
			case 4:
				advanceFrame();
				onGround = false;
				if (animationEnded) {
					setAction(-1, direction);
					MoonStationCanvas.removeActor(this);
				}
				return;
			// While airborne, a fall speed of zero returns to action 2 and a negative one goes to
			// action 6. Kinds 2 and 6 keep drifting sideways, kind 6 at half speed, while kind 4
			// drops straight.
			case 5:
				hitPlayer();
				switch (state) {
					case 2:
						if (fallSpeed == 0) {
							setAction(2, direction);
							break;
						}
						if (fallSpeed < 0)
							setAction(6, direction);
						probeMove(direction > 0 ? speed : -speed);
						break;
					case 4:
						if (fallSpeed == 0)
							setAction(2, direction);
						else if (fallSpeed < 0)
							setAction(6, direction);
						break;
					case 6:
						if (fallSpeed == 0)
							setAction(2, direction);
						else if (fallSpeed < 0)
							setAction(6, direction);
						probeMove(direction > 0 ? (speed >> 1) : -(speed >> 1));
						break;
				}
				break;
			case 6:
				hitPlayer();
				switch (state) {
					case 2:
						if (fallSpeed == 0)
							setAction(2, direction);
						else
							probeMove(direction > 0 ? speed : -speed);
						break;
					case 4:
						if (fallSpeed == 0)
							setAction(2, direction);
						break;
					case 6:
						if (fallSpeed == 0)
							setAction(2, direction);
						probeMove(direction > 0 ? (speed >> 1) : -(speed >> 1));
						break;
				}
				break;
			case 7:
				hitPlayer();
				if (fallSpeed < -327680)
					setAction(6, direction);
				break;
			case 8:
				hitPlayer();
				integrate();
				break;
		}
		advanceFrame();
		if (maxY < 0)
			die();
		// too far from the camera
		if (Math.abs(MoonStationCanvas.cameraLeft - getX()) >= 256) {
			// This removal skips die, so no death animation or sound plays.
			MoonStationCanvas.removeActor(this);
		}
	}

	/**
	 * Kind 4's step. It stays put while airborne. It turns back at the 20-pixel map margins, at an
	 * overlapping same-plane object whose top is more than 4 pixels from y, or where the ground at
	 * the new column differs from y by more than 5.
	 */
	private void walkFlat(int spd) {
		moveX = x + spd;
		cellX = (short) (moveX >> 16);
		int dx = cellX - getX();
		fallY = getY();
		if (fallSpeed != 0)
			return;
		if (cellX < 20 || cellX >= MoonStationCanvas.mapWidth - 20) {
			setAction(3, -direction);
			return;
		}
		target = MoonStationCanvas.tileRefs[cellX >> 5];
		// An overlapping object in state 1 is destroyed and deals 20 hit points to this enemy,
		// credited to that object if the hit kills the enemy; the enemy does not move that tick.
		if (target != null && target.getPlane() == plane && target.overlaps(minX + dx, minY, maxX + dx, maxY)) {
			switch (target.getState()) {
				default:
					if (Math.abs(target.getMaxY() - fallY) <= 4) {
						setY(target.getMaxY());
						x = moveX;
						minX += dx;
						maxX += dx;
						return;
					}
					setAction(3, -direction);
					return;
				case 1:
					onHit(target, 20);
					target.die();
					return;
			}
		}
		// On hitSprite the step is allowed only while the box stays strictly inside that sprite's
		// horizontal extent.
		if (hitSprite != null) {
			if (minX > hitSprite.getMinX() && maxX < hitSprite.getMaxX()) {
			} else {
				setAction(3, -direction);
				return;
			}
		} else if (Math.abs(fallY - MoonStationCanvas.getCellAt(cellX)) > 5) {
			setAction(3, -direction);
			return;
		}
		x = moveX;
		minX += dx;
		maxX += dx;
	}

	/**
	 * Kind 2's step. It also moves while airborne, and off hitSprite it accepts any drop but rises
	 * of at most 5: with y at 40, ground at 44 passes, 50 turns back and 10 passes.
	 */
	private void walkDown(int spd) {
		moveX = x + spd;
		cellX = (short) (moveX >> 16);
		int dx = cellX - getX();
		fallY = getY();
		if (cellX < 20 || cellX >= MoonStationCanvas.mapWidth - 20) {
			setAction(3, -direction);
			return;
		}
		target = MoonStationCanvas.tileRefs[cellX >> 5];
		if (target != null && target.getPlane() == plane && target.overlaps(minX + dx, minY, maxX + dx, maxY)) {
			switch (target.getState()) {
				default:
					if (Math.abs(target.getMaxY() - fallY) <= 4) {
						setY(target.getMaxY());
						x = moveX;
						minX += dx;
						maxX += dx;
						return;
					}
					setAction(3, -direction);
					return;
				case 1:
					onHit(target, 20);
					target.die();
					return;
			}
		}
		groundY = MoonStationCanvas.getCellAt(cellX);
		if (hitSprite != null) {
			if ((minX < hitSprite.getMinX() || maxX > hitSprite.getMaxX()) && groundY < 0
					&& !MoonStationCanvas.isTileClear(cellX, dx > 0 ? 1 : -1, 3)) {
				setAction(3, -direction);
				return;
			}
		} else {
			if (groundY < 0) {
				if (MoonStationCanvas.isTileClear(cellX, dx > 0 ? 1 : -1, 3))
					jump(20);
				else {
					setAction(3, -direction);
					return;
				}
			}
			groundY -= fallY;
			if (groundY > 5) {
				setAction(3, -direction);
				return;
			}
		}
		x = moveX;
		minX += dx;
		maxX += dx;
	}

	/**
	 * Kind 6's step. An overlapping object not within 4 of y is jumped with jump(50) when its top
	 * minus y is under 20, and so are ground rises of 6 to 19. Rises above 20 turn it back, and
	 * drops of any depth pass.
	 */
	private void walkUp(int spd) {
		moveX = x + spd;
		cellX = (short) (moveX >> 16);
		int dx = cellX - getX();
		fallY = getY();
		if (cellX < 20 || cellX >= MoonStationCanvas.mapWidth - 20) {
			setAction(3, -direction);
			return;
		}
		target = MoonStationCanvas.tileRefs[cellX >> 5];
		if (target != null && target.getPlane() == plane && target.overlaps(minX + dx, minY, maxX + dx, maxY)) {
			switch (target.getState()) {
				default:
					if (Math.abs(target.getMaxY() - fallY) <= 4) {
						setY(target.getMaxY());
						x = moveX;
						minX += dx;
						maxX += dx;
						return;
					}
					if (target.getMaxY() - fallY < 20) {
						jump(50);
						return;
					}
					setAction(3, -direction);
					return;
				case 1:
					onHit(target, 20);
					target.die();
					return;
			}
		}
		groundY = MoonStationCanvas.getCellAt(cellX);
		if (hitSprite != null) {
			if (minX < hitSprite.getMinX() || maxX > hitSprite.getMaxX()) {
				if (MoonStationCanvas.probeClimb(cellX, fallY, dx > 0 ? 1 : -1, 4, plane)) {
					jump(50);
				} else if (groundY < 0) {
					if (MoonStationCanvas.isTileClear(cellX, dx > 0 ? 1 : -1, 6))
						jump(50);
					else {
						setAction(3, -direction);
						return;
					}
				}
			}
		} else if (groundY < 0) {
			if (MoonStationCanvas.probeClimb(cellX, fallY, dx > 0 ? 1 : -1, 4, plane))
				jump(50);
			else if (MoonStationCanvas.isTileClear(cellX, dx > 0 ? 1 : -1, 6))
				jump(50);
			else {
				setAction(3, -direction);
				return;
			}
		} else {
			groundY -= fallY;
			if (groundY > 5 && groundY < 20)
				jump(50);
			else if (groundY > 20) {
				setAction(3, -direction);
				return;
			}
		}
		x = moveX;
		minX += dx;
		maxX += dx;
	}

	/**
	 * Kind 5's step sets y outright from the wave. The step is refused when the shifted box would
	 * overlap a same-plane object or would sit 5 or fewer pixels above the ground.
	 */
	private void walkWave(int spd) {
		moveX = x + spd;
		cellX = (short) (moveX >> 16);
		// height follows a sine wave around the base line
		fallY = baseY + (MoonStationCanvas.sinTable[cellX & 63] >> 2);
		if (cellX < 20 || cellX >= MoonStationCanvas.mapWidth - 20) {
			setAction(3, -direction);
			return;
		}
		tileIndex = (short) (cellX >> 5);
		target = MoonStationCanvas.tileRefs[tileIndex];
		// velX and velY are reused as the pixel displacement for the box test and the box shift
		// below.
		velX = cellX - getX();
		velY = fallY - getY();
		if (target != null && target.getPlane() == plane && target.overlaps(minX + velX, minY + velY, maxX + velX, maxY + velY)) {
			setAction(3, -direction);
			return;
		}
		groundY = (short) (fallY - MoonStationCanvas.getCellAt(cellX));
		if (groundY <= 5) {
			setAction(3, -direction);
			return;
		}
		x = moveX;
		minX += velX;
		maxX += velX;
		maxY += velY;
		minY += velY;
		setY(fallY);
	}

	public final void onTap() {}

	public final void onAction() {}

	public final void onMove(int spd) {
		switch (state) {
			case 2:
				walkDown(spd);
				return;
			case 4:
				walkFlat(spd);
				return;
			case 5:
				walkWave(spd);
				return;
			case 6:
				walkUp(spd);
				return;
		}
	}

	/**
	 * Ignored during the death animation or after removal, so the sound plays once.
	 */
	public final void die() {
		switch (action) {
			case -1:
			case 4:
				return;
		}
		setAction(4, -1);
		switch (state) {
			case 2:
				MoonStationCanvas.playSound(MoonStationCanvas.alienId);
				break;
			case 4:
				MoonStationCanvas.playSound(MoonStationCanvas.beeId);
				break;
			case 5:
				MoonStationCanvas.playSound(MoonStationCanvas.beeId);
				break;
			case 6:
				MoonStationCanvas.playSound(MoonStationCanvas.alienId);
				break;
		}
	}

	/**
	 * A thrown enemy (action 8) dies from any hit, whatever the damage, and awards killScore.
	 */
	public final void onHit(Tickable other, int dmg) {
		switch (action) {
			case 8:
				if (other != null) {
					other.addScore(killScore);
				}
				die();
				break;
			default:
				// flags serve as hit points. At zero or below, the hitter is credited killScore
				// points.
				flags -= dmg;
				if (flags <= 0) {
					if (other != null) {
						other.addScore(killScore);
					}
					die();
				}
				break;
		}
	}
}
