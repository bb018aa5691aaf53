/*
 * In the hub, a door is found through tileRefs at x >> 5, the 32-pixel column its x falls in.
 */
package game;

import static org.junit.Assert.*;

import org.junit.Test;

public class HubTest extends GameHarness {
    static Prop door(int x) {
        return (Prop) MoonStationCanvas.tileRefs[x >> 5];
    }

    @Test
    public void doorsLightUpToTheUnlockedStageAndOnlyThoseOpen() throws Exception {
        MoonStationCanvas.startStage = 3;
        startGame();
        assertTrue("exit door", door(40).highlighted);
        for (int stage = 1; stage <= 8; stage++) {
            assertEquals("door " + stage, stage <= 3, door(110 + 70 * (stage - 1)).highlighted);
        }
        // With startStage 3 the player starts at door 3: 110 + 70 * 2 = 250.
        assertEquals("the player starts at the furthest open door", 250, MoonStationCanvas.player.getX());
        // x 320 is door 4 (110 + 70 * 3), which is locked: it only switches to action 1 and no
        // stage loads.
        MoonStationCanvas.player.setX(320);
        hold(KEY_8, 100);
        Thread.sleep(300);
        assertEquals(1, door(320).action);
        assertEquals(0, MoonStationCanvas.stageIndex);
        quitToMenu();
    }

    @Test
    public void enteringADoorLoadsItsStage() throws Exception {
        MoonStationCanvas.startStage = 8;
        startGame();
        enterStage(4);
        // Stage 4's map is 10 columns of 64 pixels, with a turret near x 300.
        assertEquals(10 * 64, MoonStationCanvas.mapWidth);
        assertTrue(MoonStationCanvas.tileRefs[300 >> 5] instanceof Turret);
        quitToMenu();
    }
}
