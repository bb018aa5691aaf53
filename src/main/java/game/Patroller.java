package game;

// Patroller – patrolling enemy that moves vertically between minBound and maxBound
final class Patroller extends Sprite {

    int minBound;  // lower patrol limit of y (16.16)
    int maxBound;  // upper patrol limit of y (16.16)
    byte patrolDirection; // 1 = toward maxBound, -1 = toward minBound
    byte contactDamage;   // dealt to the player on overlap

    /**
     * Bounds stay 0 until set, and init then adds the spawn y to them.
     */
    Patroller() {
        minBound = 0;
        maxBound = 0;
        patrolDirection = 0;
        // Plane 2, the same layer the other movers use.
        plane = 2;
    }

    // set the monster type
    public final void setType(int state) {
        // Only state 15 gets hp, contact damage and score; 14 leaves them unchanged.
        this.state = (byte) state;
        switch (this.state) {
            case 14:
                return;
            case 15:
                contactDamage = 10; // contact damage per tick
                flags = 100; // hp
                killScore = 500;
                return;
        }
    }

    // store the lower patrol bound in fixed-point format
    public final void setMinBound(int minBound) {
        // e.g. 10 -> 655360. This is an offset until init adds the spawn y, so set bounds
        // first.
        this.minBound = minBound << 16;
    }

    // store the upper patrol bound in fixed-point format
    public final void setMaxBound(int maxBound) {
        // Same rule as setMinBound: this is an offset until init.
        this.maxBound = maxBound << 16;
    }

    // apply contact damage when the player overlaps
    private final void checkHit() {
        switch (state) {
            case 15:
                // Hits within a 2 px margin around the monster's bounds.
                if (MoonStationCanvas.player.overlaps(minX - 2, minY - 2, maxX + 2, maxY + 2)) {
                    // Applied every overlapping tick; the player's invulnerability frames are the
                    // only limit.
                    MoonStationCanvas.player.onHit(this, contactDamage);
                    break;
                }
                break;
        }
    }

    public final void update() {
        switch (action) {
            // State 14 patrols without contact damage, 15 checks contact then patrols, and any
            // other state only animates.
            default:
                switch (state) {
                    case 14:
                        break;
                    case 15:
                        checkHit();
                        break;
                    default:
                        advanceFrame();
                        return;
                }
                // patrolDirection starts at 0 and takes the else branch, so patrol heads toward
                // minBound first.
                if (patrolDirection > 0) {
                    // speed is added straight to the 16.16 y, so it is a fixed-point step per
                    // tick.
                    y += speed;
                    if (y >= maxBound) {
                        // Clamped to the bound before reversing, so y never passes it.
                        y = maxBound;
                        patrolDirection = -1;
                    }
                } else {
                    y -= speed;
                    if (y <= minBound) {
                        y = minBound;
                        patrolDirection = 1;
                    }
                }
                advanceFrame();
                return;
            case 4:
                switch (state) {
                    case 14:
                        advanceFrame();
                        return;
                    case 15:
                        // State 15 clears its tiles only once the dying animation ends. Action -1
                        // then makes die() return at once.
                        if (animationEnded) {
                            setAction(-1, -1);
                            MoonStationCanvas.clearTilesOf(this);
                        }
                        advanceFrame();
                        return;
                    default:
                        advanceFrame();
                }
        }
    }

    // place the monster and offset its patrol bounds by its y
    public final void init(int x, int y, int action, int direction) {
        // frameTime restarts so the animation begins fresh at spawn.
        frameTime = 0;
        setX(x);
        setY(y);
        // Adds the new y on each call, so a second init shifts the bounds again.
        maxBound += this.y;
        minBound += this.y;
        setAction(action, direction);
    }

    // transition the monster to its dying animation
    public final void die() {
        switch (action) {
            case -1:
            case 4:
                return;
            default:
                switch (state) {
                    // Only state 15 can die or lose hp; other states ignore both.
                    case 15:
                        MoonStationCanvas.playSound(MoonStationCanvas.monsterId);
                        setAction(4, -1);
                }
        }
    }

    // apply incoming damage from a Tickable source.
    public final void onHit(Tickable source, int amount) {
        switch (state) {
            case 15:
                flags -= amount;
                if (flags <= 0) {
                    // A null source still kills but credits no score.
                    if (source != null) {
                        source.addScore(killScore);
                    }
                    die();
                    return;
                }
        }
    }

    public final void onMove(int inputX) {
    }

    public final void onTap() {
    }

    public final void jump(int intensity) {
    }

    public final void onAction() {
    }
}
