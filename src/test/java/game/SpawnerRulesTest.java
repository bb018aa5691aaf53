/*
 * Exercises the spawners in updateTriggers on stage 4, with the player at x 155. Each configure
 * call takes a minimum and maximum interval, an on flag, a mode byte, a short used as the enemy's
 * base y and a speed. spawn() empties every actor slot from 1 up, runs updateTriggers once by
 * reflection and returns whatever enemies appeared. assertSide then checks that each enemy lies 69
 * to 131 pixels to the chosen side of the player and faces it.
 */
package game;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/** The four spawners of updateTriggers: their sides, intervals and enemies, on stage 4. */
public class SpawnerRulesTest extends GameHarness {
    @Before
    public void stageFour() throws Exception {
        loadMap(4);
        place(155);
    }

    /**
     * Slot 0 is left alone, and the other slots are cleared, so the returned list holds only
     * enemies from this single call.
     */
    static List<Sprite> spawn() throws Exception {
        Sprite[] actors = actors();
        for (int i = 1; i < actors.length; i++) {
            actors[i] = null;
        }
        // Lets some time pass between calls, because the spawners are timed by intervals.
        Thread.sleep(2);
        call(canvas, "updateTriggers");
        List<Sprite> spawned = new ArrayList<Sprite>();
        for (int i = 1; i < actors.length; i++) {
            if (actors[i] != null) {
                spawned.add(actors[i]);
            }
        }
        return spawned;
    }

    static void assertSide(int side, Sprite enemy) {
        // Multiplying by side turns the signed offset into a distance: with the player at 155 and
        // side -1, an enemy at 55 gives 100, and an enemy on the wrong side gives a negative
        // value.
        int distance = (enemy.getX() - MoonStationCanvas.player.getX()) * side;
        assertTrue("distance " + distance, distance >= 69 && distance <= 131);
        // An enemy faces back toward the player, so its direction is the opposite of its side.
        assertEquals("faces the player", -side, enemy.direction);
    }

    @Test
    public void modesChooseTheSide() throws Exception {
        // Mode 1 spawns on the left, mode 0 on the right, and mode 2 on both sides, left one
        // first. Mode 3 alternates sides, starting on the left.
        MoonStationCanvas.configureShot(100, 300, true, (byte) 1, (short) 0, 65536);
        assertSide(-1, spawn().get(0));
        MoonStationCanvas.configureShot(100, 300, true, (byte) 0, (short) 0, 65536);
        assertSide(1, spawn().get(0));
        MoonStationCanvas.configureShot(100, 300, true, (byte) 2, (short) 0, 65536);
        List<Sprite> both = spawn();
        assertEquals(2, both.size());
        assertSide(-1, both.get(0));
        assertSide(1, both.get(1));
        MoonStationCanvas.configureShot(0, 0, true, (byte) 3, (short) 0, 65536);
        assertSide(-1, spawn().get(0));
        assertSide(1, spawn().get(0));
        assertSide(-1, spawn().get(0));
    }

    @Test
    public void theNextSpawnWaitsItsIntervalAndTheEdgeClamps() throws Exception {
        MoonStationCanvas.configureShot(500, 800, true, (byte) 1, (short) 0, 65536);
        assertEquals(1, spawn().size());
        // After a spawn, the next interval is drawn from 500 inclusive to 800 exclusive, so an
        // immediate second call spawns nothing.
        assertTrue(MoonStationCanvas.shotInterval >= 500 && MoonStationCanvas.shotInterval < 800);
        assertEquals(0, spawn().size());
        place(40);
        MoonStationCanvas.configureShot(0, 0, true, (byte) 1, (short) 0, 65536);
        // From x 40, a left spawn 69 to 131 pixels away would be at a negative x, so it is clamped
        // to 20.
        assertEquals(20, spawn().get(0).getX());
    }

    @Test
    public void eachSpawnerSendsItsOwnEnemy() throws Exception {
        MoonStationCanvas.configureLaser(0, 0, true, (byte) 1, (short) 0, 98304);
        // The laser spawner sends state 4, the bomb spawner state 6 and the bullet spawner state
        // 5.
        assertEquals(4, spawn().get(0).getState());
        // Each spawner is switched off once checked, so only the next one can fill the slots.
        MoonStationCanvas.configureLaser(0, 0, false, (byte) 1, (short) 0, 0);
        MoonStationCanvas.configureBomb(0, 0, true, (byte) 1, (short) 0, 131072);
        Sprite frog = spawn().get(0);
        assertEquals(6, frog.getState());
        assertEquals(131072, frog.speed);
        MoonStationCanvas.configureBomb(0, 0, false, (byte) 1, (short) 0, 0);
        MoonStationCanvas.configureBullet(0, 0, true, (byte) 1, (short) 30, 0);
        Sprite wave = spawn().get(0);
        assertEquals(5, wave.getState());
        // The wave's y is its base of 30 plus a quarter of sinTable at x & 63. A table entry of 40
        // gives 30 + 10 = 40.
        assertEquals("minY is the base of its wave", 30 + (MoonStationCanvas.sinTable[wave.getX() & 63] >> 2), wave.getY());
    }

    @Test
    public void theWaveTurnsWhereItsOwnColumnLeavesFivePixelsOrLess() throws Exception {
        loadMap(2);
        // Ground is 9 up to x 151 and 10 from 152; the wave is 16 high at 151 and 15 at 152.
        Sprite wave = MoonStationCanvas.spawnActor(5, 150, 12, 0, 1);
        // At speed 65536 one move advances 1 pixel, from 150 to 151. The second move must not
        // reach 152; the wave stays at 151 and turns.
        wave.onMove(65536);
        assertEquals(151, wave.getX());
        wave.onMove(65536);
        assertEquals(151, wave.getX());
        assertEquals(-1, wave.direction);
    }
}
