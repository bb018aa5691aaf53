/*
 * Before each test, stage 1 is loaded while the menu waits, and two kind-2 enemies are placed 2
 * pixels apart on the ground at x 150. The tests then hit them through hitActors and isActorHit.
 */
package game;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** hitActors and isActorHit, with enemies spawned on stage 1 while the menu waits. */
public class HitRulesTest extends GameHarness {
    Sprite a, b;
    int y;

    @Before
    public void twoEnemies() throws Exception {
        loadMap(1);
        place(40);
        y = MoonStationCanvas.getCellAt(150);
        a = MoonStationCanvas.spawnActor(2, 150, y, 1, -1);
        b = MoonStationCanvas.spawnActor(2, 152, y, 1, -1);
    }

    @Test
    public void hitActorsHitsTheFirstOrAllOnThePlane() {
        assertTrue(MoonStationCanvas.hitActors(150, y + 8, 2, MoonStationCanvas.player, 3, 2, false));
        // The sums imply 9 hp each: hitting only the first takes 18 down to 15, and hitting all
        // takes 15 down to 9.
        assertEquals(15, a.flags + b.flags);
        assertTrue(MoonStationCanvas.hitActors(150, y + 8, 2, MoonStationCanvas.player, 3, 2, true));
        assertEquals(9, a.flags + b.flags);
        assertFalse("another plane", MoonStationCanvas.hitActors(150, y + 8, 2, MoonStationCanvas.player, 3, 3, true));
        assertFalse("nobody there", MoonStationCanvas.hitActors(300, y + 8, 2, MoonStationCanvas.player, 3, 2, true));
    }

    @Test
    public void theSourceAndTheDyingAreNotHit() {
        // Moving b away leaves only a, and a is the source, so it cannot hit itself.
        b.setX(400);
        b.updateBounds();
        assertFalse(MoonStationCanvas.hitActors(150, y + 8, 2, a, 3, 2, true));
        assertTrue(MoonStationCanvas.isActorHit(150, y + 8, 2, 2));
        assertFalse(MoonStationCanvas.isActorHit(150, y + 8, 2, 3));
        // Once a is dying, neither call finds it and its hp stays at 9.
        a.die();
        assertFalse(MoonStationCanvas.hitActors(150, y + 8, 2, MoonStationCanvas.player, 3, 2, true));
        assertFalse(MoonStationCanvas.isActorHit(150, y + 8, 2, 2));
        assertEquals(9, a.flags);
    }
}
