package game;

// Trigger – invisible map marker: starts or stops a spawner, or releases a counted wave,
// once the player reaches its x
final class Trigger extends Sprite {
    byte kind;          // 1 shot, 2 laser, 3 bomb, 4 bullet spawner; 5 counted wave
    int delay;          // speed handed to the spawned enemies
    byte mode;          // spawner side mode
    boolean enabled;    // false for a stop trigger
    int minDelay;       // ms
    int maxDelay;       // ms
    short spawnHeight;  // lowest y of a spawned enemy
    byte count;         // enemies left in a wave
    long lastSpawnTime = 0L;
    long spawnInterval = 0L;

    Trigger() {
        // An empty box: nothing lands on or walks into a trigger.
        minY = Short.MAX_VALUE;
        maxY = Short.MIN_VALUE;
    }

    // The trigger has no frame, so its x alone decides its column in tileRefs.
    public final void setX(int x) {
        super.setX(x);
        minX = (short) x;
        maxX = (short) x;
    }

    public final void update() {
        // The trigger does nothing until the player's x reaches or passes its own x.
        if (MoonStationCanvas.player.getX() < getX()) {
            return;
        }
        switch (kind) {
            case 1:
                // Kinds 1 to 4 hand over their settings once, then fall through to removal.
                MoonStationCanvas.configureShot(minDelay, maxDelay, enabled, mode, spawnHeight, delay);
                break;
            case 2:
                MoonStationCanvas.configureLaser(minDelay, maxDelay, enabled, mode, spawnHeight, delay);
                break;
            case 3:
                MoonStationCanvas.configureBomb(minDelay, maxDelay, enabled, mode, spawnHeight, delay);
                break;
            case 4:
                MoonStationCanvas.configureBullet(minDelay, maxDelay, enabled, mode, spawnHeight, delay);
                break;
            case 5:
                // The first wave enemy comes at once, because lastSpawnTime starts at 0.
                if (System.currentTimeMillis() - lastSpawnTime < spawnInterval) {
                    return;
                }
                // The wave's enemy type is its layer; each comes from a random side.
                MoonStationCanvas.spawnEnemy((MoonStationCanvas.random.nextInt() & 1) == 0 ? 1 : -1, plane, (short) 0);
                // The next gap is random in [minDelay, maxDelay). For 500 and 1500 that is 500 +
                // |r % 1000|, so 500 to 1499 ms. If maxDelay is not above minDelay, the gap is
                // always minDelay.
                spawnInterval = maxDelay > minDelay ? minDelay + Math.abs(MoonStationCanvas.random.nextInt() % (maxDelay - minDelay)) : minDelay;
                lastSpawnTime = System.currentTimeMillis();
                count--;
                // The trigger stays while enemies remain. A count of 1 or less on entry spawns one
                // enemy and then removes it.
                if (count > 0) {
                    return;
                }
                break;
        }
        // Any other kind value is removed on its first run.
        MoonStationCanvas.clearTilesOf(this);
    }

    public final void render() {
    }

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
