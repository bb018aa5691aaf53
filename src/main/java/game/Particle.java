package game;

// Particle – one piece of scenery debris, moved by Turret.moveParticle
final class Particle {
    int x;              // 16.16
    int y;              // 16.16, grows upward
    int velX;           // 16.16 per tick
    int velY;           // 16.16 per tick
    short frame;        // frame index into MoonStationCanvas.frames
    byte bounceCount;   // ground contacts so far
    /**
     * Emitter.update moves live particles and refills dead ones on the next burst.
     */
    boolean alive;
}
