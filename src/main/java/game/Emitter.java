/*
 * Each emitter owns a fixed pool of 20 particles and uses only the first particleCount of them.
 * setEmitPoint sets the spawn point and that count, so it must run before update and render have
 * anything to do. Each update moves live particles through Turret.moveParticle and reuses dead
 * ones at the emit point only when interval ms have passed. render turns each live particle's
 * 16.16 position into screen pixels.
 */
package game;

// Emitter – scenery that throws particles: kind 17 a burst every interval ms from its emit
// point, kind 16 a steady stream across its 64-pixel width
final class Emitter extends Sprite {
    protected int emitX;            // 16.16
    protected int emitY;            // 16.16
    protected short particleCount;  // particles in play, at most 20
    protected Particle[] particles;
    long interval = 0L;
    long lastEmitTime = 0L;

    Emitter() {
        // The pool is filled once here and its particles are reused for the emitter's whole life;
        // entries at or past particleCount stay idle.
        particles = new Particle[20];
        for (short idx = 0; idx < 20; idx++) {
            particles[idx] = new Particle();
        }
    }

    public final void setInterval(long ms) {
        interval = ms;
    }

    // The box is w by h with its bottom-left corner at x, y; it decides the columns held.
    public final void init(int x, int y, int w, int h) {
        setX(x);
        setY(y);
        minX = (short) x;
        maxX = (short) (x + w);
        maxY = (short) y;
        minY = (short) (y - h);
    }

    public final void setEmitPoint(int x, int y, int count) {
        // Pixels become 16.16 fixed point, so pixel 100 is stored as 100 << 16 = 6553600.
        emitX = x << 16;
        emitY = y << 16;
        // The count is clamped to the pool size so the loops in update and render stay inside the
        // array: 25 becomes 20 and -3 becomes 0.
        particleCount = (short) (count > 20 ? 20 : count < 0 ? 0 : count);
    }

    private void emit(Particle p) {
        p.x = emitX;
        if (state == 16) {
            // nextInt() % 64 lies in -63..63, and abs maps it to 0..63, so stream particles start
            // anywhere in the 64 pixels right of emitX.
            p.x += Math.abs(MoonStationCanvas.random.nextInt() % 64) << 16;
        }
        p.y = emitY;
        // The sideways speed is signed: % 100 gives -99..99, and 99 << 13 / 8 = 101376, about 1.55
        // pixels per tick either way.
        p.velX = (MoonStationCanvas.random.nextInt() % 100 << 13) / 8;
        // abs keeps the start speed at zero or upward, since y grows upward; the largest, 99 << 14
        // / 8 = 202752, is about 3.09 pixels per tick.
        p.velY = (Math.abs(MoonStationCanvas.random.nextInt() % 100) << 14) / 8;
        p.frame = MoonStationCanvas.frame142[0];
        // A reused particle must have its ground contacts reset, or it would carry over the
        // previous life's count.
        p.bounceCount = 0;
        p.alive = true;
    }

    public final void update() {
        // This is decided once, before the loop, so every dead particle in this call is refilled
        // together. With interval 0 every call counts as a burst, and because lastEmitTime starts
        // at 0 the first call always bursts.
        boolean burst = System.currentTimeMillis() - lastEmitTime >= interval;
        for (short idx = 0; idx < particleCount; idx++) {
            // A live particle is only moved, never re-emitted; a dead one waits for the next
            // burst.
            if (particles[idx].alive) {
                Turret.moveParticle(particles[idx]);
            } else if (burst) {
                emit(particles[idx]);
            }
        }
        if (burst) {
            // The timestamp is taken after the loop, so the next burst is measured from the end of
            // this one.
            lastEmitTime = System.currentTimeMillis();
        }
    }

    public final void render() {
        for (short idx = 0; idx < particleCount; idx++) {
            if (particles[idx].alive) {
                // Screen y is screenBottom minus the pixel y because particle y grows upward; >>
                // 16 drops the fraction, so 0x00648000 draws at pixel 100.
                MoonStationCanvas.drawImageAt(MoonStationCanvas.frames[particles[idx].frame],
                        MoonStationCanvas.viewX + (particles[idx].x >> 16) - MoonStationCanvas.cameraX,
                        MoonStationCanvas.screenBottom - (particles[idx].y >> 16));
            }
        }
    }

    /**
     * An emitter is scenery, so it ignores input, damage and death.
     */
    public final void onMove(int direction) {
    }

    public final void onTap() {
    }

    public final void onAction() {
    }

    public final void die() {
    }

    public final void onHit(Tickable source, int amount) {
    }
}
