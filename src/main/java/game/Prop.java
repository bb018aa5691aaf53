/*
 * Runs level objects by kind. Kind 1 sits on plane 2 and can be destroyed, kind 10 is a door
 * operated through onAction while highlighted, and kinds 12 and 13 are pickups applied when die is
 * called. A door goes from action 1 to 5 on onAction; update then slides its panel open into
 * action 6 and shut into action 7, and action 7 writes value into engineState. render draws the
 * frame stacked repeat times with a shadow under the stack, plus the door's panel and label.
 */
package game;

final class Prop extends Sprite {
	public boolean highlighted;
	private byte repeat;
	/**
	 * Door label: 0 draws the text exit, and any other value is drawn as a number and later copied
	 * into engineState.
	 */
	private byte value;
	/**
	 * Door panel offset in pixels, from 0 up to the height of frame146[0], changing by 2 per tick.
	 */
	private short slide;

	Prop() {
		slide = 0;
		highlighted = false;
		repeat = 1;
	}

	public final void setValue(int val) {
		if ((value < 0) || (value > 4))
			return;
		value = (byte) val;
	}

	public final void setType(int s) {
		state = (byte) s;
		switch (state) {
			case 1:
				killScore = 10;
				plane = 2;
				break;
		}
	}

	public final void init(int ix, int iy, int act, int dir) {
		setX(ix);
		setY(iy);
		setAction(act, dir);
		switch (state) {
			case 1:
				break;
			default:
				// Kinds other than 1 count as on the ground and get yOffset, half the shadow
				// frame's height, which render uses to place the shadow.
				onGround = true;
				if (shadowFrame > -1) {
					yOffset = (byte) (MoonStationCanvas.frames[shadowFrame].getHeight() >> 1);
				}
				break;
		}
	}

	public final void setRepeat(int count) {
		repeat = (byte) count;
	}

	public final void update() {
		switch (state) {
			case 1:
				switch (action) {
					case 4:
						if (animationEnded) {
							MoonStationCanvas.removeMover(this);
							// Death must finish animating before the prop leaves both the mover
							// list and its tiles.
							MoonStationCanvas.clearTilesOf(this);
						}
						break;
				}
				break;
			case 10:
				if (highlighted) {
					switch (action) {
						case 1:
							slide = 0;
							break;
						case 5: {
							// door slides open
							slide += 2;
							MoonStationCanvas.playSound(MoonStationCanvas.teleportId);
							int h = MoonStationCanvas.frames[MoonStationCanvas.frame146[0]].getHeight();
							if (slide >= h) {
								slide = (short) h;
								action = 6;
								// Opening ends by setting the player's action to -1; with a height
								// of 30, opening takes 15 ticks.
								MoonStationCanvas.getPlayerActor().setAction(-1, -1);
							}
						}
						break;
						case 6: {
							// door slides closed
							slide -= 2;
							MoonStationCanvas.playSound(MoonStationCanvas.teleportId);
							if (slide <= 0) {
								slide = 0;
								action = 7;
							}
						}
						break;
						case 7:
							// Runs on every tick while the door stays highlighted in action 7.
							MoonStationCanvas.engineState = value;
							break;
					}
				}
				break;
		}
		advanceFrame();
		if (repeat > 1) {
			// Raises the box top so it spans all copies: repeat 3 with a 16-pixel frame adds 32.
			maxY += (repeat - 1) * MoonStationCanvas.frames[getCurrentFrame()].getHeight();
		}
	}

	public final void render() {
		int i = 0;
		// cellX and fallY are reused as screen coordinates; y grows upward, so the top edge is
		// screenBottom minus maxY.
		cellX = MoonStationCanvas.cameraShift + minX;
		fallY = MoonStationCanvas.screenBottom - maxY;
		// The shadow goes under the bottom copy, lifted by yOffset, and only when needRedraw is
		// set.
		if (shadowFrame >= 0 && MoonStationCanvas.needRedraw)
			MoonStationCanvas.drawImageAt(MoonStationCanvas.frames[shadowFrame], cellX + xOffset, fallY + repeat * MoonStationCanvas.frames[getCurrentFrame()].getHeight() - yOffset);
		// the frame is stacked vertically repeat times
		for (short k = 0; k < repeat; k++) {
			MoonStationCanvas.drawImageAt(MoonStationCanvas.frames[getCurrentFrame()], cellX, fallY);
			if (k + 1 < repeat)
				fallY += MoonStationCanvas.frames[getCurrentFrame()].getHeight();
			else
				break;
		}
		switch (state) {
			case 10:
				// The door panel is inset 7 pixels from the prop's corner.
				cellX += 7;
				fallY += 7;
				switch (action) {
					case 1:
					case 7:
						MoonStationCanvas.drawImageAt(MoonStationCanvas.frames[MoonStationCanvas.frame130[0]], cellX, fallY + slide);
						break;
					case 5:
						MoonStationCanvas.fillRectLocal(cellX, fallY, MoonStationCanvas.frames[MoonStationCanvas.frame130[0]].getWidth(), MoonStationCanvas.frames[MoonStationCanvas.frame130[0]].getHeight());
						MoonStationCanvas.drawImageAt(MoonStationCanvas.frames[MoonStationCanvas.frame130[0]], cellX, fallY + slide);
						MoonStationCanvas.setViewClip();
						break;
					case 6: {
						MoonStationCanvas.fillRectLocal(cellX, fallY, MoonStationCanvas.frames[MoonStationCanvas.frame130[0]].getWidth(), MoonStationCanvas.frames[MoonStationCanvas.frame130[0]].getHeight());
						MoonStationCanvas.drawImageAt(MoonStationCanvas.frames[11], cellX - 1, fallY);
						MoonStationCanvas.drawImageAt(MoonStationCanvas.frames[MoonStationCanvas.frame130[0]], cellX, fallY + slide);
						MoonStationCanvas.setViewClip();
						break;
					}
				}
				// yellow when highlighted, gray otherwise
				i = highlighted ? 255 : 128;
				switch (value) {
					case 0:
						MoonStationCanvas.setColorLocal(i, i, highlighted ? 0 : 128);
						MoonStationCanvas.drawText("exit", cellX - 1, fallY - 9, true);
						break;
					default:
						MoonStationCanvas.setColorLocal(i, i, highlighted ? 0 : 128);
						MoonStationCanvas.drawNumber(cellX + 4, fallY - 9, value, 2, true);
						break;
				}
				break;
		}
	}

	public final void die() {
		switch (state) {
			case 1:
				switch (action) {
					case -1:
					case 4:
						break;
					default:
						setAction(4, -1);
						setY(getY() + 10);
						// Moving to plane 3 takes the dying object out of same-plane collision
						// checks, and the action test makes later calls do nothing.
						plane = 3;
						return;
				}
				return;
			case 12:
				MoonStationCanvas.playSound(MoonStationCanvas.take1Id);
				// A coin adds 30 to ammo and a power-up adds 5 to grenades, each capped at
				// 99.
				MoonStationCanvas.ammo += 30;
				if (MoonStationCanvas.ammo > 99)
					MoonStationCanvas.ammo = 99;
				MoonStationCanvas.drawAmmoLabel = true;
				break;
			case 13:
				MoonStationCanvas.playSound(MoonStationCanvas.take2Id);
				MoonStationCanvas.grenades += 5;
				if (MoonStationCanvas.grenades > 99)
					MoonStationCanvas.grenades = 99;
				MoonStationCanvas.drawGrenadeLabel = true;
				break;
			default:
				return;
		}
		// Action -1 and clearTilesOf take a collected pickup out of play at once, with no death
		// animation.
		setAction(-1, -1);
		MoonStationCanvas.clearTilesOf(this);
	}

	public final void onHit(Tickable other, int dmg) {
		switch (state) {
			case 1:
				die();
				break;
		}
	}

	public final void onMove(int spd) {}

	public final void onTap() {}

	public final void setFallSpeed(int t) {}

	public final void onAction() {
		switch (state) {
			case 10:
				if (!highlighted)
					return;
				// Only a closed door (action 1) starts opening. The player is sent onTap and its
				// enabled flag is cleared, and the cast needs player to be a PlayerActor.
				if (action == 1) {
					action = 5;
					MoonStationCanvas.player.onTap();
					((PlayerActor) MoonStationCanvas.player).enabled = false;
				}
				break;
		}
	}
}
