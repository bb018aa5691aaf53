/*
 * Runs a fixed enemy that, while alive, fires a leftward shot through MoonStationCanvas.spawnShot
 * every tickInterval milliseconds and launches one debris particle per shot from a pool of 20.
 * update moves the live particles under gravity, bouncing them on terrain heights from getCellAt,
 * and render draws the base, flash, particles and body from one computed screen position. onHit
 * lowers health, and die moves to action 4 and plane 3. The finished death animation sets action
 * -1 and clears its tile references. setOrigin adds the current position, so it depends on the
 * turret being placed first.
 */
package game;

import javax.microedition.lcdui.Image;

// Turret actor – fixed emplacement that fires shot projectiles on a timer
final class Turret extends Sprite {

    boolean flashPending = false; // draw muzzle flash on next render
    long lastTickTime = 0L;   // ms timestamp of last fire
    long tickInterval = 0L;   // fire period in ms
    protected int originX = 0;     // world-space debris origin X (16.16 fixed)
    protected int originY = 0;     // world-space debris origin Y (16.16 fixed)
    /**
     * Loops stop at particleCount, which must not exceed the 20 slots allocated in the
     * constructor.
     */
    protected short particleCount = 20; // number of particles in pool
    protected Particle[] particles;
    /**
     * Shared by all turrets as scratch and rewritten on every moveParticle call.
     */
    protected static int floorY;          // resolved world Y of surface beneath particle

    Turret() {
        plane = 2; // collision plane
        state = 3;
        flags = 60; // hp
        killScore = 400;
        particles = new Particle[20];
        tickInterval = 1000L;
        short idx = 0;
        while (idx < 20) {
            particles[idx] = new Particle();
            idx++;
        }
    }

    public final void setInterval(long ms) {
        // Intervals below 200 ms are raised, so 50 becomes 200.
        if (ms < 200L) {
            ms = 200L; // floor fire rate
        }
        tickInterval = ms;
    }

    // set the debris origin relative to the current position
    public final void setOrigin(int x, int y) {
        // Adds to the current fixed-point position, so call it after the turret is placed; x 4
        // becomes 262144 added to this.x.
        originX = this.x + (x << 16);
        originY = this.y + (y << 16);
    }

    // apply gravity and advance one debris particle
    static void moveParticle(Particle p) {
        // Positive y is up, since render subtracts it from screenBottom, so velY loses twice the
        // gravity each tick.
        p.velY -= MoonStationCanvas.gravity << 1;
        p.x += p.velX;
        p.y += p.velY;
        // The floor sits 2 pixels above the ground cell under the particle.
        floorY = (MoonStationCanvas.getCellAt(p.x >> 16) + 2) << 16;
        if (p.y <= floorY) {
            // A landing halves horizontal speed and reflects half the vertical speed, so velY -4.0
            // becomes +2.0; the third landing kills the particle.
            p.velX >>= 1;
            p.y = floorY;
            p.velY = -(p.velY >> 1);
            p.bounceCount++;
            if (p.bounceCount > 2) {
                p.alive = false;
            }
        }
    }

    // spawn a new debris particle at origin with random arc velocity
    private void initParticle(Particle p) {
        p.x = originX;
        p.y = originY;
        // nextInt() % 100 lies between -99 and 99. Shifting by 13 and dividing by 8 scales it by
        // 1024, so 64 gives 65536, 1.0 pixel per tick, and either component may be negative.
        p.velX = (MoonStationCanvas.random.nextInt() % 100 << 13) / 8;
        p.velY = (MoonStationCanvas.random.nextInt() % 100 << 13) / 8;
        p.frame = MoonStationCanvas.frame142[0];
        p.bounceCount = 0;
        p.alive = true;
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
                // onGround asks for the shadow; render ANDs it with needRedraw.
                onGround = true;
                short idx = 0;
                while (idx < particleCount) {
                    if (particles[idx].alive) {
                        moveParticle(particles[idx]);
                    }
                    idx++;
                }
                // lastTickTime starts at 0, so the first live update fires at once.
                if (System.currentTimeMillis() - lastTickTime >= tickInterval) {
                    onAction();
                    lastTickTime = System.currentTimeMillis();
                }
                break;
            // While dying, particles are neither moved nor drawn, and clearTilesOf runs once the
            // animation ends.
            case 4:
                advanceFrame();
                if (animationEnded) {
                    setAction(-1, direction);
                    MoonStationCanvas.clearTilesOf(this);
                }
                onGround = false;
        }
    }

    public final void onMove(int direction) {
    }

    public final void onTap() {
    }

    public final void jump(int unused) {
    }

    // fire a shot and emit one debris particle
    public final void onAction() {
        // Always fires leftward (-1), offset 17 left and 10 in y. The spawnShot result is ignored,
        // so the particle, sound and flash follow even when no shot spawned.
        MoonStationCanvas.spawnShot(getX() - 17, getY() - 10, 2, -1, this);
        short idx = 0;
        // The first free slot gets the particle; with all 20 alive, none is emitted.
        while (idx < particleCount) {
            if (!particles[idx].alive) {
                initParticle(particles[idx]);
                break;
            }
            idx++;
        }
        MoonStationCanvas.playSound(MoonStationCanvas.fireLoopId);
        flashPending = true;
    }

    public final void die() {
        switch (action) {
            case -1:
            case 4:
                break;
            default:
                MoonStationCanvas.playSound(MoonStationCanvas.monsterId);
                setAction(4, -1);
                // Plane 3 no longer matches the player's plane 2, so PlayerActor.moveBy stops
                // reacting to the wreck.
                plane = 3;
        }
    }

    public final void render() {
        // cellX and fallY are reused here as the screen left edge and top.
        cellX = MoonStationCanvas.cameraShift + minX;
        fallY = MoonStationCanvas.screenBottom - maxY;
        onGround &= MoonStationCanvas.needRedraw;
        Image frame;
        int drawX;
        int drawY;
        switch (action) {
            case 1:
            case 2:
            case 3:
            case 5:
            case 6:
            case 7:
                if (onGround && shadowFrame >= 0) {
                    MoonStationCanvas.drawImageAt(MoonStationCanvas.frames[shadowFrame], cellX + xOffset, MoonStationCanvas.screenBottom - minY - yOffset);
                }
                int baseX;
                // While flashing, the base is drawn 4 pixels further left (width minus 7 instead
                // of minus 3), with the flash image to its left; clearing flashPending keeps the
                // flash to one render.
                if (flashPending) {
                    flashPending = false;
                    MoonStationCanvas.drawImageAt(MoonStationCanvas.frames[MoonStationCanvas.flashLeftFrames[0]], cellX - (MoonStationCanvas.frames[MoonStationCanvas.turretFrames[0]].getWidth() + MoonStationCanvas.frames[MoonStationCanvas.flashLeftFrames[0]].getWidth() - 8), fallY + 8);
                    frame = MoonStationCanvas.frames[MoonStationCanvas.turretFrames[0]];
                    baseX = cellX - (MoonStationCanvas.frames[MoonStationCanvas.turretFrames[0]].getWidth() - 7);
                } else {
                    frame = MoonStationCanvas.frames[MoonStationCanvas.turretFrames[0]];
                    baseX = cellX - (MoonStationCanvas.frames[MoonStationCanvas.turretFrames[0]].getWidth() - 3);
                }
                MoonStationCanvas.drawImageAt(frame, baseX, fallY + 9);
                short idx = 0;
                while (idx < particleCount) {
                    if (particles[idx].alive) {
                        // Particle world coordinates convert through viewX and cameraX for x and
                        // by subtraction from screenBottom for y.
                        MoonStationCanvas.drawImageAt(MoonStationCanvas.frames[particles[idx].frame],
                                MoonStationCanvas.viewX + (particles[idx].x >> 16) - MoonStationCanvas.cameraX,
                                MoonStationCanvas.screenBottom - (particles[idx].y >> 16));
                    }
                    idx++;
                }
                frame = MoonStationCanvas.frames[getCurrentFrame()];
                drawX = cellX;
                drawY = fallY;
                break;
            case 4:
                frame = MoonStationCanvas.frames[getCurrentFrame()];
                // Subtraction binds before the shift, so the death frame moves by half the box
                // width and by half of minY minus maxY.
                drawX = cellX + (maxX - minX >> 1);
                drawY = fallY - (minY - maxY >> 1);
                break;
            default:
                return;
        }
        MoonStationCanvas.drawImageAt(frame, drawX, drawY);
    }

    public final void onHit(Tickable source, int amount) {
        // Nothing makes it invulnerable, so every hit counts; 60 health falls to 0 after three
        // hits of 20.
        flags -= amount;
        if (flags <= 0) {
            if (source != null) {
                source.addScore(killScore);
            }
            die();
        }
    }
}
