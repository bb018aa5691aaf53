package game;

// Launcher – fixed block that sends out a Trap from its origin every interval ms
final class Launcher extends Sprite {
    byte variant;       // 0 sends traps left, 1 right
    int interval;       // ms between launches
    int originX;        // absolute pixel x of a new trap
    int originY;        // absolute pixel y of a new trap
    long lastLaunchTime = 0L;

    // Called before init, so the origin is absolute, not relative to the block.
    public final void setOrigin(int x, int y) {
        originX = x;
        originY = y;
    }

    public final void update() {
        // lastLaunchTime starts at 0, so the first update launches at once.
        if (System.currentTimeMillis() - lastLaunchTime >= interval) {
            Sprite trap = MoonStationCanvas.spawnActor(9, originX, originY, 0, variant == 0 ? -1 : 1);
            // A null spawn skips setVariant, but the timer still resets, so the next try waits a
            // full interval.
            if (trap != null) {
                ((Trap) trap).setVariant(variant);
            }
            lastLaunchTime = System.currentTimeMillis();
        }
        advanceFrame();
    }

    public final void onMove(int direction) {
    }

    public final void onTap() {
    }

    public final void onAction() {
    }

    public final void die() {
    }

    // A launcher takes no damage.
    public final void onHit(Tickable source, int amount) {
    }
}
