/*
 * Checks the stage exit doors: leaving stage 1 loads stage 2 and unlocks it, and leaving stage 8
 * ends the game at the main menu.
 */
package game;

import static org.junit.Assert.*;

import org.junit.Test;

public class ExitDoorTest extends GameHarness {
    @Test
    public void stageExitDoorLeadsToTheNextStage() throws Exception {
        MoonStationCanvas.startStage = 1;
        startGame();
        enterStage(1);
        canvas.keyPressed(KEY_6);
        // Walking right with key 6 brings the player to the exit door at x 385.
        await("the exit door", () -> MoonStationCanvas.player.getX() >= 385);
        canvas.keyReleased(KEY_6);
        hold(KEY_8, 100);
        // Key 8 at the door loads stage 2, and startStage records it as unlocked.
        await("stage 2", () -> MoonStationCanvas.stageIndex == 2 && inLoop("runGame"));
        assertEquals(2, MoonStationCanvas.startStage);
        quitToMenu();
    }

    @Test
    public void theGameEndsAfterStageEight() throws Exception {
        MoonStationCanvas.startStage = 8;
        startGame();
        enterStage(8);
        MoonStationCanvas.player.setX(590);
        hold(KEY_8, 100);
        // After the last stage, stageIndex goes to 9 and control returns to the menu; startStage
        // stays at 8.
        await("the menu after the last stage", () -> MoonStationCanvas.stageIndex == 9 && inLoop("runMainMenu"));
        assertEquals(8, MoonStationCanvas.startStage);
    }
}
