package game;

import static org.junit.Assert.*;

import org.junit.Test;

public class ExitDoorTest extends GameHarness {
    @Test
    public void stageExitDoorLeadsToNextStage() throws Exception {
        MoonStationCanvas.startStage = 1;
        startGame();
        enterStage(1);
        canvas.keyPressed(KEY_6);
        long end = System.currentTimeMillis() + 20000;
        int last = -1;
        while (MoonStationCanvas.player.getX() < 380 && System.currentTimeMillis() < end) {
            if (MoonStationCanvas.player.getX() / 20 != last) {
                last = MoonStationCanvas.player.getX() / 20;
                System.out.println("x " + MoonStationCanvas.player.getX() + " y " + MoonStationCanvas.player.getY() + " action " + MoonStationCanvas.player.action + " hp " + MoonStationCanvas.player.flags + " lives " + MoonStationCanvas.livesLeft);
            }
            Thread.sleep(2);
        }
        canvas.keyReleased(KEY_6);
        hold(KEY_8, 100);
        await("stage 2", () -> MoonStationCanvas.stageIndex == 2 && inLoop("runGame"));
        assertEquals(2, MoonStationCanvas.startStage);
    }
}
