/*
 * Plays stage 8 to test fall damage, a death in the pit, respawn and game over. A second test
 * checks that a kill's score crossing scoreLimit adds a life.
 */
package game;

import static org.junit.Assert.*;

import org.junit.Test;

public class LifeTest extends GameHarness {
    @Test
    public void damageDeathRespawnAndTheLastLife() throws Exception {
        MoonStationCanvas.startStage = 8;
        startGame();
        enterStage(8);
        // Waits for the spawn blink to end, since damage is ignored while invulnerableTicks is
        // above 0.
        await("the spawn blink", () -> ((PlayerActor) MoonStationCanvas.player).invulnerableTicks == 0);
        MoonStationCanvas.player.setX(60);
        // A drop from y 250 costs 20 hp on landing: 127 becomes 107.
        MoonStationCanvas.player.setY(250);
        await("a hard landing", () -> MoonStationCanvas.player.flags == 107);
        // The pit at x 284 kills the player, who comes back with full hp at x 28.
        MoonStationCanvas.player.setX(284);
        await("death and respawn", () -> MoonStationCanvas.livesLeft == 1 && MoonStationCanvas.player.flags == 127);
        assertEquals("respawned behind the pit", 28, MoonStationCanvas.player.getX());
        // With no lives left, one more death sets livesLeft to -1 and returns to the menu.
        MoonStationCanvas.livesLeft = 0;
        MoonStationCanvas.player.setX(284);
        await("the end of the game", () -> inLoop("runMainMenu"));
        assertEquals(-1, MoonStationCanvas.livesLeft);
    }

    @Test
    public void killScoresAndTheScoreLimitGivesALife() throws Exception {
        await("the menu", () -> inLoop("runMainMenu"));
        loadMap(1);
        place(40);
        // 9950 plus the enemy's 100 is 10050, which crosses the 10000 limit: one life is added and
        // the next limit is 20000.
        MoonStationCanvas.scoreValue = 9950;
        MoonStationCanvas.scoreLimit = 10000;
        MoonStationCanvas.livesLeft = 2;
        Sprite enemy = MoonStationCanvas.spawnActor(2, 100, MoonStationCanvas.getCellAt(100), 1, -1);
        // The player's action is the only input; the loop then steps until the enemy is exploding.
        MoonStationCanvas.player.onAction();
        for (int i = 0; i < 20 && enemy.action != 4; i++) {
            step();
        }
        assertEquals(4, enemy.action);
        assertEquals(10050, MoonStationCanvas.scoreValue);
        assertEquals(3, MoonStationCanvas.livesLeft);
        assertEquals(20000, MoonStationCanvas.scoreLimit);
        assertTrue(MoonStationCanvas.drawScoreLabel && MoonStationCanvas.drawLivesLabel);
    }
}
