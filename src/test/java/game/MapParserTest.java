/*
 * Loads each shipped map 0 to 8 and checks ground cells, the far layer and the object types found
 * in tileRefs. It also checks that truncated or missing maps throw.
 */
package game;

import static org.junit.Assert.*;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/** loadLevel on the nine shipped maps and on broken ones, while the menu waits. */
public class MapParserTest extends GameHarness {
    /**
     * Builds a type key: triggers by kind, with stop for a disabled non-wave trigger; launchers by
     * variant; all others by state.
     */
    static String key(Sprite s) {
        if (s instanceof Trigger) {
            Trigger t = (Trigger) s;
            return "Trigger" + t.kind + (t.enabled || t.kind == 5 ? "" : "stop");
        }
        if (s instanceof Launcher) {
            return "Launcher" + ((Launcher) s).variant;
        }
        return s.getClass().getSimpleName() + s.getState();
    }

    @Test
    public void everyMapLoadsWithItsGroundAndFarLayerAndAllObjectTypesAppear() throws Exception {
        Set<String> seen = new HashSet<String>();
        for (int n = 0; n <= 8; n++) {
            loadMap(n);
            // Each map column is 64 pixels wide and holds two 32-pixel tileRefs slots.
            assertEquals(MoonStationCanvas.mapColumns * 64, MoonStationCanvas.mapWidth);
            assertEquals(MoonStationCanvas.mapColumns * 2, MoonStationCanvas.tileRefs.length);
            assertSame(actors()[0], MoonStationCanvas.player);
            for (int j = 0; j < MoonStationCanvas.mapColumns; j++) {
                // Ground tiles are numbered from 23, and there are 12 of them. Each column copies
                // its tile's 8 cell heights from cellHeights.
                int tile = MoonStationCanvas.rowTiles[j] - 23;
                assertTrue(tile >= 0 && tile <= 11);
                for (int c = 0; c < 8; c++) {
                    assertEquals(MoonStationCanvas.cellHeights[tile * 8 + c], MoonStationCanvas.mapCells[j * 8 + c]);
                }
            }
            // Every far-layer tile lies in 37..44.
            for (short far : MoonStationCanvas.columnTiles) {
                assertTrue(far >= 37 && far <= 44);
            }
            for (Sprite s : MoonStationCanvas.tileRefs) {
                if (s != null) {
                    seen.add(key(s));
                }
            }
        }
        String[] expected = {"Prop0", "Prop1", "Prop10", "Prop12", "Prop13", "Patroller14", "Patroller15", "Turret3",
                "Launcher0", "Launcher1", "Emitter16", "Emitter17", "Trigger1", "Trigger2", "Trigger3", "Trigger4",
                "Trigger1stop", "Trigger2stop", "Trigger3stop", "Trigger4stop", "Trigger5"};
        for (String type : expected) {
            assertTrue(type + " in " + seen, seen.contains(type));
        }
        loadMap(7);
        // Column 3, pixel 28 of stage 7 is a pit, with height -128.
        assertEquals("a pit in stage 7", -128, MoonStationCanvas.getCellAt(3 * 64 + 28));
    }

    @Test
    public void aTruncatedOrMissingMapFails() throws Exception {
        call(null, "resetLevel");
        try {
            // A truncated map resource must throw instead of loading part of a level.
            call(canvas, "loadLevel", "/truncated-map");
            fail("a truncated map loaded");
        } catch (Exception expected) {
        }
        try {
            call(canvas, "loadLevel", "/ms/Data/Map/9");
            fail("a missing map loaded");
        } catch (Exception expected) {
        }
    }
}
