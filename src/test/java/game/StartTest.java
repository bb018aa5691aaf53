/*
 * Checks the state after startup: all of the first 155 frames are loaded except 109 and 110, the
 * logo is read, the main menu runs, and label 2 reads "GRAPH HI".
 */
package game;

import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest extends GameHarness {
    @Test
    public void startLoadsFramesAndLogoAndReachesMenu() throws Exception {
        for (int i = 0; i < 155; i++) {
            assertEquals("frame " + i, i == 109 || i == 110, MoonStationCanvas.frames[i] == null);
        }
        assertNotNull(read("logoImage"));
        assertTrue(inLoop("runMainMenu"));
        assertEquals("GRAPH HI", MoonStationCanvas.menuLabels[2]);
    }
}
