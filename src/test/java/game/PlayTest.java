/*
 * Drives a running stage-one game with simulated key presses and checks walking, jumping, firing,
 * grenades, pickups and the pause menu against the canvas's static state. A stage is started only
 * when none is running, so each test carries on from the position, ammo and lives the previous
 * test left. Tests wait on conditions through await rather than counting ticks.
 */
package game;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class PlayTest extends GameHarness {
    @Before
    public void inStageOne() throws Exception {
        // If a stage is already running, the game is not restarted, so tests share one game.
        if (!inLoop("runGame")) {
            startGame();
            enterStage(1);
        }
    }

    /**
     * Returns the first non-null shot slot whose state equals type, or null if none does; the
     * tests look for 8 after firing and 11 after a grenade.
     */
    static Projectile shot(int type) throws Exception {
        for (Sprite s : (Sprite[]) read("shotSlots")) {
            if (s != null && s.getState() == type) {
                return (Projectile) s;
            }
        }
        return null;
    }

    @Test
    public void walkingMovesBothWays() throws Exception {
        PlayerActor player = (PlayerActor) MoonStationCanvas.player;
        await("a standing player", () -> player.action == 1);
        player.setX(200);
        // chargeTicks is a byte, so the 0xFF mask below still counts correctly when it wraps past
        // 127.
        byte ticks = player.chargeTicks;
        hold(KEY_6, 200);
        await("the stop", () -> player.action == 1);
        // The walk stance counts its frames; the first frame only starts it, the last only ends it.
        int frames = ((player.chargeTicks - ticks) & 0xFF) - 1;
        int x = player.getX();
        assertTrue(frames > 0);
        // Each moving frame adds 2 pixels: a count of 11 ticks gives 10 frames and x 220.
        assertEquals(200 + 2 * frames, x);
        hold(KEY_4, 300);
        assertTrue(MoonStationCanvas.player.getX() < x);
    }

    @Test
    public void jumpingRisesAndLands() throws Exception {
        hold(KEY_2, 30);
        await("the jump", () -> MoonStationCanvas.player.action == 5 || MoonStationCanvas.player.action == 6);
        // A y above the ground cell at the player's x means airborne, so y grows upward here.
        assertTrue(MoonStationCanvas.player.getY() > MoonStationCanvas.getCellAt(MoonStationCanvas.player.getX()));
        await("the landing", () -> MoonStationCanvas.player.action == 1);
    }

    @Test
    public void firingUsesAmmo() throws Exception {
        Thread.sleep(350);
        short ammo = MoonStationCanvas.ammo;
        hold(KEY_5, 60);
        await("the shot", () -> shot(8) != null);
        // One shot costs exactly one ammo and belongs to the player.
        assertEquals(ammo - 1, MoonStationCanvas.ammo);
        assertSame(MoonStationCanvas.player, shot(8).owner);
    }

    @Test
    public void grenadeIsThrownOnRelease() throws Exception {
        Thread.sleep(1000);
        short grenades = MoonStationCanvas.grenades;
        hold(KEY_3, 600);
        await("the grenade", () -> shot(11) != null);
        assertEquals(grenades - 1, MoonStationCanvas.grenades);
    }

    @Test
    public void pickupsOfEachKind() throws Exception {
        // Walking right from x 50 to past 135 collects both pickups: 30 ammo (50 to 80) and 5
        // grenades (9 to 14).
        MoonStationCanvas.ammo = 50;
        MoonStationCanvas.grenades = 9;
        MoonStationCanvas.player.setX(50);
        canvas.keyPressed(KEY_6);
        await("both pickups", () -> MoonStationCanvas.player.getX() > 135);
        canvas.keyReleased(KEY_6);
        assertEquals("ammo", 80, MoonStationCanvas.ammo);
        assertEquals("grenades", 14, MoonStationCanvas.grenades);
        // tileRefs is indexed by x >> 5, so 70 and 120 are columns 2 and 3, and a collected pickup
        // leaves its entry null.
        assertNull(MoonStationCanvas.tileRefs[70 >> 5]);
        assertNull(MoonStationCanvas.tileRefs[120 >> 5]);
    }

    @Test
    public void pauseContinuesAndExitEndsTheGame() throws Exception {
        // The key stays down until the pause loop is seen, then KEY_5 resumes the stage.
        canvas.keyPressed(KEY_1);
        await("the pause menu", () -> inLoop("runPauseMenu"));
        canvas.keyReleased(KEY_1);
        press(KEY_5);
        await("the stage again", () -> inLoop("runGame") && !inLoop("runPauseMenu"));
        quitToMenu();
        // Quitting to the menu leaves livesLeft at -1.
        assertEquals(-1, MoonStationCanvas.livesLeft);
    }
}
