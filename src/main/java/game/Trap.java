/*
 * A trap is a flying mine with 9 hp. It moves through action 0 (appearing), then 1 (flying level
 * toward its variant's side), then 4 (exploding), then -1 once it is gone. update drives those
 * stages, and die switches to the explosion and plays its sound. onHit spends hp, credits the
 * source with killScore on the fatal hit, and then calls die.
 */
package game;

// Trap – flying mine: appears (action 0), flies level (action 1), explodes (action 4)
final class Trap extends Sprite {
    byte variant;       // 0 flies left, 1 flies right
    byte damage;        // dealt to the player on contact

    Trap() {
        plane = 2;
        flags = 9;      // hp
        killScore = 200;
        damage = 4;
    }

    public final void setVariant(int value) {
        variant = (byte) value;
    }

    public final void update() {
        switch (action) {
            case 0:
                if (animationEnded) {
                    setAction(1, direction);
                }
                break;
            case 1:
                // Speed is added each tick, with its sign set by the variant: variant 0 subtracts
                // and flies left.
                x += variant == 0 ? -speed : speed;
                // Coming within 20 pixels of either map edge blows the trap up, so it never flies
                // off the map.
                if (getX() < 20 || getX() >= MoonStationCanvas.mapWidth - 20) {
                    die();
                    return;
                }
                // On contact the player takes damage once and the trap explodes, so one trap hurts
                // at most once.
                if (MoonStationCanvas.player.overlaps(minX, minY, maxX, maxY)) {
                    MoonStationCanvas.player.onHit(this, damage);
                    die();
                    return;
                }
                break;
            case 4:
                if (animationEnded) {
                    // Action -1 marks the trap as removed, and die ignores both -1 and 4, so the
                    // boom cannot play twice.
                    setAction(-1, direction);
                    MoonStationCanvas.removeActor(this);
                    return;
                }
                break;
        }
        // The return paths above skip this, so a trap that has just died or been removed does not
        // advance its frame.
        advanceFrame();
    }

    public final void die() {
        switch (action) {
            case -1:
            case 4:
                return;
        }
        setAction(4, direction);
        MoonStationCanvas.playSound(MoonStationCanvas.boomId);
    }

    public final void onHit(Tickable source, int amount) {
        // flags holds the hp: with hits of 3, it goes 9, 6, 3, 0, and the third hit kills.
        flags -= amount;
        if (flags <= 0) {
            if (source != null) {
                source.addScore(killScore);
            }
            die();
        }
    }

    public final void onMove(int direction) {
    }

    public final void onTap() {
    }

    public final void onAction() {
    }
}
