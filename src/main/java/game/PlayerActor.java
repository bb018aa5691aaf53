/*
 * Drives the player sprite. Input calls such as onMove, jump, onAction, chargeShot and onTap only
 * switch the action state or start moves and shots. Each tick, update runs physics, advances that
 * state from fallSpeed and animation end, and sets the screenTop and screenBottom values that
 * render and the Turret read from MoonStationCanvas. Walking checks the tile reference under the
 * new column and the terrain height before it commits the move. Ammo, grenades, score, lives and
 * the label redraw flags are MoonStationCanvas statics. Damage arrives through onHit, and die
 * moves to action 4, whose finished animation leaves action -1, which is never drawn.
 */
package game;

import javax.microedition.lcdui.Image;

// Player character – movement, shooting, and state machine
final class PlayerActor extends Sprite {

    long lastShotTime = 0L;      // ms timestamp of last bullet shot
    long lastBombTime = 0L;      // ms timestamp of last grenade throw
    boolean flashPending = false; // muzzle flash draw this frame
    int screenX = 0;              // screen X of the current frame
    int screenY = 0;              // screen Y of the current frame
    short tileIndex;              // tile array index for wall collision
    public boolean enabled;          // accepts input and damage while true
    short invulnerableTicks;      // flicker frames after spawn
    byte chargeTicks;            // tick counter in state 2; sound every fourth tick

    /**
     * Health here is 108, but init resets it to 127, so the value seen in play comes from init.
     */
    PlayerActor() {
        state = 7;
        plane = 2;
        flags = 108;  // health
        fallSpeed = 0;
        killScore = 100;
        enabled = true;
        invulnerableTicks = 0;
        chargeTicks = 0;
    }

    // full spawn/reset
    public final void init(int x, int y, int action, int direction) {
        setX(x);
        setY(y);
        setAction(action, direction);
        setFrameStep(1);
        flags = 127; // hp
        fallSpeed = 0;
        enabled = true;
        // Gives 31 update ticks of invulnerability; odd counts also hide the sprite in render, so
        // the player flickers while they run down.
        invulnerableTicks = 31;
        // Lifts the shadow by half its frame height; render subtracts yOffset when it places the
        // shadow.
        yOffset = (byte) (MoonStationCanvas.frames[shadowFrame].getHeight() >> 1);
    }

    // fire a bullet, switching to the shooting stance first
    public final void onAction() {
        if (!enabled) {
            return;
        }
        // Actions 1, 2, 5 and 6 first switch to the shooting action 7 and fall through to fire in
        // the same call; any other action, such as turning or dying, ignores the request.
        switch (action) {
            case 1:
            case 2:
            case 5:
            case 6:
                setAction(7, direction);
            case 7:
                fireBullet();
                break;
        }
    }

    // throw a grenade with the given power
    public final void chargeShot(int power) {
        if (!enabled) {
            return;
        }
        // Unlike onAction, grenades are thrown from the current action without switching to action
        // 7.
        switch (action) {
            case 1:
            case 2:
            case 5:
            case 6:
            case 7:
                fireBomb(power);
                break;
        }
    }

    // fire a bullet; rate-limited 0.3s and limited by ammo
    private final void fireBullet() {
        // The 300 ms cooldown and the ammo count are both checked before spawning, so a second
        // press 250 ms after a shot does nothing.
        if (System.currentTimeMillis() - lastShotTime >= 300L && MoonStationCanvas.ammo > 0) {
            // The shot starts 12 pixels toward the facing side and 15 off getY(). If spawnShot
            // refuses, no ammo is spent and lastShotTime is unchanged, so the next press can retry
            // at once.
            if (!MoonStationCanvas.spawnShot(getX() + (direction == -1 ? -12 : 12), getY() + 15, 2, direction, this)) {
                return;
            }
            MoonStationCanvas.ammo--;
            MoonStationCanvas.playSound(MoonStationCanvas.fireId);
            MoonStationCanvas.drawAmmoLabel = true;
            flashPending = true;
            lastShotTime = System.currentTimeMillis();
        }
    }

    // throw a grenade; rate-limited 1s and limited by grenades
    private final void fireBomb(int charge) {
        if (System.currentTimeMillis() - lastBombTime >= 1000L && MoonStationCanvas.grenades > 0) {
            // Works like fireBullet, with a 10 pixel forward offset and 40 in y, and the charge
            // power is passed on to the spawned shot; a refused spawn spends no grenade.
            if (!MoonStationCanvas.spawnShotWithDelay(getX() + (direction == -1 ? -10 : 10), getY() + 40, 2, direction, this, charge)) {
                return;
            }
            MoonStationCanvas.grenades--;
            MoonStationCanvas.drawGrenadeLabel = true;
            lastBombTime = System.currentTimeMillis();
        }
    }

    // leave state 2 for state 1
    public final void onTap() {
        if (!enabled) {
            return;
        }
        // Only walking action 2 reacts, returning to standing action 1; every other action breaks
        // without change.
        switch (action) {
            case 1:
                break;
            case 2:
                setAction(1, direction);
            default:
                break;
        }
    }

    // attempt to move foot by dx pixels
    private void moveBy(int dx) {
        // cellX holds the candidate x in 16.16 fixed point, and offset is the pixel change used to
        // slide the bounding box along with it.
        cellX = x + dx;
        int offset = (cellX >> 16) - getX();
        // cellX >> 21 is the pixel column divided by 32, so pixel 100 gives tile 3; a column
        // outside the tile array refuses the move.
        tileIndex = (short) (cellX >> 21);
        if (tileIndex < 0 || tileIndex >= MoonStationCanvas.tileCount) {
            return;
        }
        target = MoonStationCanvas.tileRefs[tileIndex];
        // Only a tile sprite on the player's plane whose box overlaps the shifted box reacts or
        // blocks.
        if (target != null && target.getPlane() == plane && target.overlaps(minX + offset, minY, maxX + offset, maxY)) {
            switch (target.getState()) {
                // State 1 hurts the player for 20 and is destroyed, then the walk continues to the
                // terrain test below.
                case 1:
                    onHit(target, 20);
                    target.die();
                    break;
                // States 12 and 13 are destroyed on contact without damage, and the walk
                // continues.
                case 12:
                case 13:
                    target.die();
                    break;
                default:
                    // Any other state acts as a platform. The player steps onto it only if its y
                    // is within 4 of the player's (3 higher, for example), snapping y to it.
                    // Either way the terrain test below is skipped.
                    fallY = target.getY();
                    if (Math.abs(fallY - getY()) <= 4) {
                        setY(fallY);
                        x = cellX;
                        minX += offset;
                        maxX += offset;
                    }
                    return;
            }
        }
        // Terrain more than 4 above the player's y at the new column blocks the step; y 10 against
        // ground 16 gives -6, which is refused.
        if (getY() - MoonStationCanvas.getCellAt(cellX >> 16) < -4) {
            return;
        }
        x = cellX;
        minX += offset;
        maxX += offset;
    }

    // handle direction input based on current action state
    public final void onMove(int direction) {

        if (!enabled) {
            return;
        }

        // A direction opposite to the facing starts turning action 3 in every handled action;
        // update ends the turn when its animation finishes.
        switch (action) {
            case 7:
                if (direction != this.direction) {
                    setAction(3, direction);
                } else
                {
                    // In the shooting stance the player only moves while airborne; on the ground a
                    // press switches to walking action 2, and later calls do the moving.
                    if (fallSpeed != 0) {
                        moveBy(direction > 0 ? speed : -speed);
                    } else {
                        setAction(2, direction);
                    }
                }
                return;
            case 1:
                // Standing ignores input in the air, and on the ground it only starts walking or
                // turning, so the first press doesn't move the player.
                if (fallSpeed != 0) {
                    return;
                }
                if (direction != this.direction) {
                    setAction(3, direction);
                } else {
                    setAction(2, direction);
                }

                return;
            case 2:
                if (direction != this.direction) {
                    setAction(3, direction);
                } else {
                    moveBy(direction > 0 ? speed : -speed);
                }

                return;
            // Jumping and falling actions 5 and 6 can steer in the air.
            case 5:
            case 6:
                if (direction != this.direction) {
                    setAction(3, direction);
                } else {
                    moveBy(direction > 0 ? speed : -speed);
                }

                return;
            // Dying clears onGround, which hides the shadow, then falls into case 3, where turning
            // ignores input.
            case 4:
                onGround = false;
            case 3:
        }
    }

    // start the death animation unless already dying or removed
    public final void die() {
        // Actions -1 and 4 are already dead or dying, so repeated calls neither replay the sound
        // nor restart the animation.
        switch (action) {
            case -1:
            case 4:
                break;
            default:
                flags = 0;
                MoonStationCanvas.playSound(MoonStationCanvas.deathId);
                frameStep = 52428;
                setAction(4, -1);

        }
    }

    // per-tick update
    public final void update() {
        // Physics runs first, so the checks below see this tick's fallSpeed.
        updatePhysics();
        switch (action) {
            // Positive fallSpeed means rising. Once it reaches 0 the jump lands in action 1, and
            // once it turns negative it becomes falling action 6.
            case 5:
                if (fallSpeed == 0) {
                    setAction(1, direction);
                } else if (fallSpeed < 0) {
                    setAction(6, direction);
                }
                break;
            case 6:
                if (fallSpeed == 0) {
                    setAction(1, direction);
                }
                break;
            // Standing, shooting and walking switch to falling only when dropping faster than 5.0,
            // so small drops keep the current action.
            case 1:
                if (fallSpeed < -327680) { // -5.0
                    setAction(6, direction);
                }
                break;
            case 7:
                if (fallSpeed < -327680) {
                    setAction(6, direction);
                }
                break;
            case 2:
                if (fallSpeed < -327680) { // -5.0
                    setAction(6, direction);
                }
                if ((chargeTicks & 3) == 3) { // every fourth tick
                    MoonStationCanvas.playSound(MoonStationCanvas.stepId);
                }
                // chargeTicks is a byte and wraps from 127 to -128, whose low two bits continue
                // the 3-then-0 cycle, so the step cadence survives overflow.
                chargeTicks++;
                break;
            case 3:
                if (animationEnded) {
                    setAction(1, direction);
                }
                break;
            // The dying branch returns early, skipping the camera bounds, the fall check and the
            // invulnerability countdown; once the animation ends, action -1 hides the sprite.
            case 4:
                advanceFrame();
                this.onGround = false;
                if (animationEnded) {
                    setAction(-1, direction);
                }
                return;
            default:
                break;
        }

        advanceFrame();
        // screenTop is the larger of the player's top and the view height, so maxY 150 with view
        // 120 gives 150. screenBottom adds viewY and is the base for every world-to-screen y
        // conversion.
        MoonStationCanvas.screenTop = maxY > MoonStationCanvas.viewHeight ? (int) maxY : MoonStationCanvas.viewHeight;
        MoonStationCanvas.screenBottom = MoonStationCanvas.viewY + MoonStationCanvas.screenTop;
        // A player whose top drops below world y 0 has fallen out and dies.
        if (maxY < 0) {
            die();
        }
        // Reaching 0 ends the flicker and lets onHit apply damage again.
        if (invulnerableTicks != 0) {
            invulnerableTicks--;
        }
    }

    // draw player sprite; invulnerable flicker on odd ticks
    public final void render() {
        // Odd counts hide the sprite, so from 31 it is hidden on every other frame.
        if ((invulnerableTicks & 1) == 1 || action == -1) {
            return;
        }
        int i = getCurrentFrame();
        screenX = MoonStationCanvas.viewX + MoonStationCanvas.columnOffset - MoonStationCanvas.frameOffsetX[i];
        screenY = MoonStationCanvas.screenBottom - maxY;
        // The shadow is drawn only when onGround and needRedraw are both true.
        onGround &= MoonStationCanvas.needRedraw;
        // fallY now holds the pit clip height; setViewClipHeight and setViewClip run under the same
        // fallY > 0 test.
        fallY = getPitClipHeight();
        if (fallY > 0) { // hazard overlay
            MoonStationCanvas.setViewClipHeight(fallY);
        }
        if (onGround && shadowFrame >= 0) {
            MoonStationCanvas.drawImageAt(MoonStationCanvas.frames[shadowFrame], screenX + xOffset, MoonStationCanvas.screenBottom - minY - yOffset);
        }
        MoonStationCanvas.drawImageAt(MoonStationCanvas.frames[i], screenX, screenY);
        if (flashPending) { // muzzle flash sprite
            Image image;
            int drawX, drawY;
            // The left flash is placed ending at the sprite's left edge, and the right flash
            // starts at the player frame's width; both sit 13 below the top. flashPending is
            // cleared whatever the direction, so a flash shows for one render at most.
            switch (direction) {
                case -1:
                    image = MoonStationCanvas.frames[MoonStationCanvas.flashLeftFrames[0]];
                    drawX = screenX - MoonStationCanvas.frames[MoonStationCanvas.flashLeftFrames[0]].getWidth();
                    drawY = screenY + 13;
                    MoonStationCanvas.drawImageAt(image, drawX, drawY);
                    break;
                case 1:
                    image = MoonStationCanvas.frames[MoonStationCanvas.flashRightFrames[0]];
                    drawX = screenX + MoonStationCanvas.frames[i].getWidth();
                    drawY = screenY + 13;
                    MoonStationCanvas.drawImageAt(image, drawX, drawY);
                    break;
            }
            flashPending = false;
        }
        if (fallY > 0) {
            MoonStationCanvas.setViewClip();
        }
    }

    // take damage from a source
    public final void onHit(Tickable source, int amount) {
        // Damage is dropped while disabled or invulnerable; otherwise drawEnergyLabel is set even on a
        // killing hit.
        if (!enabled || invulnerableTicks != 0) {
            return;
        }

        // flags holds health, so 127 minus two hits of 20 leaves 87.
        flags -= amount;

        if (flags <= 0) {
            if (source != null) {
                source.addScore(killScore);
            }
            die();
        }

        MoonStationCanvas.drawEnergyLabel = true;
    }

    // start a jump with the given strength
    public final void jump(int intensity) {
        if (!enabled) {
            return;
        }
        // Action 7 jumps only from the ground and then falls through; standing and walking always
        // jump.
        switch (action) {
            case 7:
                if (fallSpeed != 0) {
                    return;
                }
            case 1:
            case 2:
                // Converts strength to 16.16 and divides by 8, so intensity 40 gives 327680, that
                // is 5.0 upward.
                fallSpeed = ((intensity << 16) / 8);
                setAction(5, direction);
                break;
        }
    }

    // accumulate kill score and grant a bonus life when scoreLimit is reached
    public final void addScore(int value) {
        MoonStationCanvas.scoreValue += value;
        // Grants only one life per call even if a large value crosses several thresholds, since
        // scoreLimit rises by 10000 once. For example, limit 10000 with score 9800 plus 500 gives
        // a life and a new limit of 20000.
        if (MoonStationCanvas.scoreValue >= MoonStationCanvas.scoreLimit) {
            MoonStationCanvas.livesLeft++;
            // At the cap no sound plays, but drawLivesLabel is still set.
            if (MoonStationCanvas.livesLeft > 99) { // lives cap
                MoonStationCanvas.livesLeft = 99;
            } else {
                MoonStationCanvas.playSound(MoonStationCanvas.bubbleId);
            }
            MoonStationCanvas.scoreLimit += 10000; // next bonus life threshold
            MoonStationCanvas.drawLivesLabel = true;
        }
        MoonStationCanvas.drawScoreLabel = true;
    }
}
