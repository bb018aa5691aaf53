/*
 * Loads real maps while the game thread waits in the menu and advances the world with step. The
 * tests check triggers, waves, patrollers, turrets, launchers and emitters through the canvas's
 * statics.
 */
package game;

import static org.junit.Assert.*;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/** Level objects from the real maps, run by runGame's own update calls while the menu waits. */
public class LevelObjectsTest extends GameHarness {
    /**
     * Counts actors of a type that are in a given state.
     */
    static int count(Class<?> type, int state) throws Exception {
        int n = 0;
        for (Sprite s : actors()) {
            if (s != null && type.isInstance(s) && s.getState() == state) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void triggerStartsThenStopsASpawner() throws Exception {
        loadMap(2);
        place(130);
        // At x 130 the player has not yet reached the trigger, so the spawner stays off.
        step();
        assertFalse(MoonStationCanvas.shotActive);
        place(150);
        step();
        assertTrue(MoonStationCanvas.shotActive);
        // Once a trigger has fired it clears its own column, so it cannot fire again.
        assertNull("the trigger leaves the map", MoonStationCanvas.tileRefs[140 >> 5]);
        assertEquals(1, count(Enemy.class, 2));
        place(410);
        step();
        // A later stop trigger at x 400 switches the shot spawner off again.
        assertFalse(MoonStationCanvas.shotActive);
        assertNull(MoonStationCanvas.tileRefs[400 >> 5]);
    }

    @Test
    public void countWaveSpawnsItsCountThenLeaves() throws Exception {
        loadMap(6);
        place(160);
        Set<Sprite> seen = new HashSet<Sprite>();
        long end = System.currentTimeMillis() + 10000;
        // Stepping goes on until the wave trigger clears itself or 10 seconds pass; the 20 ms
        // sleep lets the wave's spawn interval elapse between spawns.
        while (MoonStationCanvas.tileRefs[150 >> 5] != null && System.currentTimeMillis() < end) {
            step();
            for (Sprite s : actors()) {
                if (s instanceof Enemy) {
                    seen.add(s);
                }
            }
            Thread.sleep(20);
        }
        assertNull(MoonStationCanvas.tileRefs[150 >> 5]);
        // Four distinct enemies were seen, one for each count of the wave.
        assertEquals(4, seen.size());
    }

    @Test
    public void patrolMonstersMoveBetweenTheirBoundsAndTheSecondHurts() throws Exception {
        loadMap(3);
        place(100);
        Patroller platform = (Patroller) MoonStationCanvas.tileRefs[200 >> 5];
        int low = 1000, high = -1000;
        for (int i = 0; i < 80; i++) {
            step();
            low = Math.min(low, platform.getY());
            high = Math.max(high, platform.getY());
        }
        // Over 80 steps the platform swings between y 15 and y 45.
        assertEquals(15, low);
        assertEquals(45, high);
        place(312);
        step();
        // Touching the second patroller takes the player from 127 to 117 hp.
        assertEquals(117, MoonStationCanvas.player.flags);
    }

    @Test
    public void turretShootsThePlayer() throws Exception {
        loadMap(4);
        place(250);
        Turret turret = (Turret) MoonStationCanvas.tileRefs[300 >> 5];
        step();
        Projectile shot = (Projectile) ((Sprite[]) read("shotSlots"))[0];
        assertSame(turret, shot.owner);
        // Steps until the turret's shot has hit, at most 10 times.
        for (int i = 0; i < 10 && MoonStationCanvas.player.flags == 127; i++) {
            step();
        }
        assertEquals(117, MoonStationCanvas.player.flags);
    }

    @Test
    public void launcherSendsATrapThatHurtsAndExplodes() throws Exception {
        loadMap(5);
        place(240);
        step();
        Trap trap = null;
        for (Sprite s : actors()) {
            // Picks the trap spawned to the right of the player, which flies left toward it.
            if (s instanceof Trap && s.getX() > 240) {
                trap = (Trap) s;
            }
        }
        assertNotNull(trap);
        assertEquals(0, trap.variant);
        int x = trap.getX();
        for (int i = 0; i < 100 && trap.action != 4; i++) {
            step();
        }
        assertTrue("flew left", trap.getX() < x);
        assertEquals(4, trap.action);
        assertTrue(MoonStationCanvas.player.flags < 127);
        // The explosion animation ends with the trap removed from the actor array.
        for (int i = 0; i < 20 && trap.action != -1; i++) {
            step();
        }
        for (Sprite s : actors()) {
            assertNotSame(trap, s);
        }
    }

    /**
     * Counts the live particles in the whole pool.
     */
    static int alive(Emitter emitter) {
        int n = 0;
        for (Particle p : emitter.particles) {
            n += p.alive ? 1 : 0;
        }
        return n;
    }

    @Test
    public void emittersThrowParticles() throws Exception {
        loadMap(6);
        place(290);
        Emitter burst = (Emitter) MoonStationCanvas.tileRefs[250 >> 5];
        Emitter stream = (Emitter) MoonStationCanvas.tileRefs[340 >> 5];
        // The stream spans pixels 330 to 393, so it is registered in each column from 340 >> 5 =
        // 10 to 393 >> 5 = 12.
        assertSame(stream, MoonStationCanvas.tileRefs[(330 + 63) >> 5]);
        step();
        assertEquals(10, alive(burst));
        assertEquals(12, alive(stream));
        for (Particle p : stream.particles) {
            assertTrue(!p.alive || (p.x >> 16) >= 330 && (p.x >> 16) < 394);
        }
        // At most 400 steps let every burst particle die out before the next interval.
        for (int i = 0; i < 400 && alive(burst) > 0; i++) {
            step();
        }
        assertEquals("the burst ends until its interval comes round", 0, alive(burst));
        assertTrue("the stream keeps going", alive(stream) > 6);
    }
}
