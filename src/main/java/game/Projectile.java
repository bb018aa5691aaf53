/*
 * Moves shots. Kind 8 flies straight with a 128-pixel range; kind 11 arcs under gravity, bounces
 * up to twice and explodes over an area when it dies. Each tick, update moves a live shot and
 * checks the objects in the target's 32-pixel column and the actors for hits. die then plays
 * action 4, and update drops the shot via removeShot when that animation ends.
 */
package game;

final class Projectile extends Sprite {
	public byte damage;
	private int targetX;
	private int travelled;
	private short tileIndex;
	private short tx;
	private byte bounceCount;
	/**
	 * The shooter: tile and actor hits in flight are credited to it, and straight shots skip its
	 * own tile entry.
	 */
	public Sprite owner;

	Projectile() {
		targetX = 0;
		tileIndex = 0;
		travelled = 0;
		tx = 0;
		bounceCount = 0;
		plane=2;
		travelled=0;
	}

	public final void setType(int s) {
		state = (byte) s;
		switch (state) {
			case 8:
				setSpeed(8);
				damage=10;
				break;
			case 11:
				damage = 30;
				frameStep=16384;
				break;
		}
	}

	protected final void updatePhysics() {
		// x >> 21 is the 32-pixel column index of the raw x, the same as (x >> 16) >> 5.
		tileIndex = (short) (x >> 21);
		fallY = y;
		y += fallSpeed;
		fallSpeed -= MoonStationCanvas.gravity;
		short ty = MoonStationCanvas.getCellAt(getX());
		if (getY() - ty > 0) {
			if (tileIndex >= 0 && tileIndex < MoonStationCanvas.tileCount
					&& MoonStationCanvas.tileRefs[tileIndex] != null
					&& MoonStationCanvas.tileRefs[tileIndex].getPlane() == plane
					&& MoonStationCanvas.tileRefs[tileIndex].overlaps(minX, minY + fallY, maxX, maxY + fallY)) {
				MoonStationCanvas.tileRefs[tileIndex].onHit(this, damage);
				die();
			}
		} else {
			// bounce off the ground, losing half the speed
			setY(ty);
			// A contact at fall speed -8 << 16 sends it back up at 4 << 16; the third contact
			// kills it instead of bouncing.
			fallSpeed = -(fallSpeed >> 1);
			bounceCount++;
			if (bounceCount >= 3)
				die();
			else
				MoonStationCanvas.playSound(MoonStationCanvas.bulletId);
		}
	}

	public final void update() {
		switch (action) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 5:
			case 6:
			case 7:
				switch (state) {
					case 8:
						flyForward(direction);
						advanceFrame();
						return;
					case 11:
						updatePhysics();
						if (y < 0) {
							die();
							return;
						}
						flyForwardChecked(direction);
						advanceFrame();
						return;
				}
				advanceFrame();
				return;
			case 4:
				if (animationEnded) {
					setAction(-1, direction);
					MoonStationCanvas.removeShot(this);
				}
				break;
		}
		advanceFrame();
	}

	private void flyForward(int dir) {
		targetX = x + (dir > 0 ? speed : -speed);
		tx = (short) (targetX >> 16);
		// out of the map or past the maximum range
		if (tx < 0 || tx >= MoonStationCanvas.mapWidth || travelled > (128 << 16)) {
			die();
			return;
		}
		tileIndex = (short) (tx >> 5);
		int dx = (targetX - x) >> 16;
		if (tileIndex >= 0 && tileIndex < MoonStationCanvas.tileCount
				&& MoonStationCanvas.tileRefs[tileIndex] != null
				&& MoonStationCanvas.tileRefs[tileIndex].getPlane() == plane
				&& MoonStationCanvas.tileRefs[tileIndex] != owner
				&& MoonStationCanvas.tileRefs[tileIndex].overlaps(minX + dx, minY, maxX + dx, maxY)) {
			MoonStationCanvas.tileRefs[tileIndex].onHit(owner, damage);
			die();
			return;
		}
		if (MoonStationCanvas.hitActors(getX(), getY(), 2, owner, damage, plane, false)) {
			die();
			return;
		}
		x = targetX;
		// travelled counts in the same raw units as x, which is why the range test compares
		// against 128 << 16.
		travelled += speed;
	}

	/**
	 * Kind 11's horizontal step has no range cap and no owner exclusion. It moves onto the hit
	 * column before dying, so the blast in die starts from tx.
	 */
	private void flyForwardChecked(int dir) {
		targetX = x + (dir > 0 ? speed : -speed);
		tx = (short) (targetX >> 16);
		if (tx < 0 || tx >= MoonStationCanvas.mapWidth) {
			die();
			return;
		}
		tileIndex = (short) (tx >> 5);
		int dx = (targetX - x) >> 16;
		if (tileIndex >= 0 && tileIndex < MoonStationCanvas.tileCount
				&& MoonStationCanvas.tileRefs[tileIndex] != null
				&& MoonStationCanvas.tileRefs[tileIndex].getPlane() == plane
				&& MoonStationCanvas.tileRefs[tileIndex].overlaps(minX + dx, minY, maxX + dx, maxY)) {
			x = targetX;
			MoonStationCanvas.tileRefs[tileIndex].onHit(owner, damage);
			die();
			return;
		}
		if (MoonStationCanvas.isActorHit(tx - 4, getY() + 4, 9, plane)) {
			x = targetX;
			die();
			return;
		}
		x = targetX;
	}

	public final void onTap() {}

	public final void setFallSpeed(int spd) {
		fallSpeed = spd;
	}

	public final void onAction() {}

	public final void onMove(int spd) {}

	/**
	 * Ignored while already dying or removed, so a shot explodes and sounds only once.
	 */
	public final void die() {
		switch (action) {
			case -1:
			case 4:
				return;
		}
		switch (state) {
			case 8:
				MoonStationCanvas.playSound(MoonStationCanvas.bulletId);
				break;
			case 11:
				// explosion damages everything around the impact point
				MoonStationCanvas.hitActors(tx - 20, getY() + 20, 40, owner, damage, plane, true);
				MoonStationCanvas.playSound(MoonStationCanvas.boomId);
				break;
		}
		setAction(4, -1);
	}

	public final void onHit(Tickable other, int dmg) {
		die();
	}
}
