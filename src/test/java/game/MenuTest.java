package game;

import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest extends GameHarness {
    @Test
    public void a_modeTogglesDifficulty() throws Exception {
        selectMenu(1);
        // Starting from HARD, one select flips the mode to EASY and difficulty to 0.
        await("EASY", () -> "MODE: EASY".equals(MoonStationCanvas.menuLabels[1]));
        assertEquals(0, MoonStationCanvas.difficulty);
        selectMenu(1);
        await("HARD", () -> "MODE: HARD".equals(MoonStationCanvas.menuLabels[1]));
    }

    @Test
    public void b_graphTogglesBackground() throws Exception {
        selectMenu(2);
        await("GRAPH LOW", () -> "GRAPH LOW".equals(MoonStationCanvas.menuLabels[2]));
        assertEquals(0, MoonStationCanvas.graphicsMode);
        // Low graphics leaves needRedraw false; going back to HI loads backgroundImage.
        assertFalse(MoonStationCanvas.needRedraw);
        selectMenu(2);
        await("GRAPH HI", () -> "GRAPH HI".equals(MoonStationCanvas.menuLabels[2]));
        assertEquals(1, MoonStationCanvas.graphicsMode);
        assertNotNull(read("backgroundImage"));
    }

    @Test
    public void c_soundCyclesModes() throws Exception {
        // One select from the previous mode gives SOUND LOW, which is mode 1.
        selectMenu(3);
        await("SOUND LOW", () -> "SOUND LOW".equals(MoonStationCanvas.menuLabels[3]));
        assertEquals(1, MoonStationCanvas.soundMode);
        selectMenu(3);
        await("SOUND HI", () -> "SOUND HI".equals(MoonStationCanvas.menuLabels[3]));
    }

    @Test
    public void d_missingStoreOrRecordLeavesSettings() throws Exception {
        MoonStationCanvas.startStage = 4;
        // With no store, loading changes nothing; an empty store with no record also leaves
        // startStage at 4.
        MoonStationCanvas.loadRecordStore();
        assertEquals(4, MoonStationCanvas.startStage);
        RecordStore.openRecordStore("Ms", true).closeRecordStore();
        MoonStationCanvas.loadRecordStore();
        assertEquals(4, MoonStationCanvas.startStage);
        RecordStore.deleteRecordStore("Ms");
    }

    @Test
    public void e_exitEndsTheMidletAndSavesSettingsThatReadBack() throws Exception {
        MoonStationCanvas.startStage = 5;
        selectMenu(4);
        // EXIT clears Main.instance and stops the game thread's run.
        await("the MIDlet to end", () -> Main.instance == null && !inLoop("run"));
        RecordStore store = RecordStore.openRecordStore("Ms", false);
        // As the asserts below confirm, the saved record holds startStage first and soundMode
        // second.
        assertArrayEquals(new byte[] {5, 2, 1, 1}, store.getRecord(1));
        store.closeRecordStore();
        // The settings are overwritten so that reloading must bring back the saved values.
        MoonStationCanvas.startStage = 1;
        MoonStationCanvas.soundMode = 0;
        MoonStationCanvas.loadRecordStore();
        assertEquals(5, MoonStationCanvas.startStage);
        assertEquals(2, MoonStationCanvas.soundMode);
    }
}
