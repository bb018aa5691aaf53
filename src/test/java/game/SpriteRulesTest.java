/*
 * Checks Sprite landing, collisions with platforms and breakables, and box overlap on maps loaded
 * with loadMap. The player is stepped by hand with update, onMove or updatePhysics. fall() places
 * the player at a height and updates it until it stops falling. A landing from too high, or
 * walking into a breakable, lowers flags by 20.
 */
package game;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** Landing, collisions and the box rules of Sprite, on stage 1 while the menu waits. */
public class SpriteRulesTest extends GameHarness {
    Sprite player;

    @Before
    public void stageOne() throws Exception {
        loadMap(1);
        player = MoonStationCanvas.player;
    }

    void fall(int x, int y) {
        place(x);
        player.setY(y);
        // The i == 0 term forces one update before fallSpeed is checked, since it can still be 0
        // just after placing. The limit of 100 steps ends the loop if the sprite never settles.
        for (int i = 0; i < 100 && (i == 0 || player.fallSpeed != 0); i++) {
            player.update();
        }
    }

    @Test
    public void softLandingSnapsToGroundAndHardLandingHurts() {
        fall(60, 30);
        assertEquals(MoonStationCanvas.getCellAt(60), player.getY());
        // The box's minY follows the landing y.
        assertEquals(player.getY(), player.minY);
        assertEquals(127, player.flags);
        // From y 250 the player lands on the same ground, but flags drops from 127 to 107.
        fall(60, 250);
        assertEquals(MoonStationCanvas.getCellAt(60), player.getY());
        assertEquals(107, player.flags);
        place(60);
        player.setY(30);
        // Only updatePhysics runs here, until onGround. The gap between maxY and y must be the
        // same after landing, so the box moves with the sprite.
        int boxAbove = player.maxY - player.getY();
        for (int i = 0; i < 100 && (i == 0 || !player.onGround); i++) {
            player.updatePhysics();
        }
        assertEquals("the box lands with the sprite", boxAbove, player.maxY - player.getY());
    }

    @Test
    public void landsOnASolidPlatformButWalksUnderIt() {
        Sprite platform = MoonStationCanvas.tileRefs[240 >> 5];
        fall(240, 70);
        // Runs at least 40 steps, then continues until some sprite is hit.
        for (int i = 0; i < 40 || player.hitSprite == null; i++) {
            player.update();
        }
        assertTrue("settles on top", Math.abs(player.getY() - platform.getMaxY()) <= 2);
        assertSame(platform, player.hitSprite);
        // From x 215, walking right under the same platform must carry the player past x 222
        // without the platform stopping it.
        place(215);
        for (int i = 0; i < 10; i++) {
            player.onMove(1);
            player.update();
        }
        assertTrue("passes beneath", player.getX() > 222);
    }

    @Test
    public void walkingIntoABreakableCostsTwentyAndBreaksIt() throws Exception {
        loadMap(2);
        player = MoonStationCanvas.player;
        // 270 >> 5 is column 8, where stage 2 has a breakable Prop; action 4 marks it broken.
        Prop breakable = (Prop) MoonStationCanvas.tileRefs[270 >> 5];
        place(250);
        for (int i = 0; i < 30 && breakable.action != 4; i++) {
            player.onMove(1);
            player.update();
        }
        assertEquals(4, breakable.action);
        assertEquals(107, player.flags);
    }

    @Test
    public void boxesOverlapEdgeInclusive() {
        Sprite box = MoonStationCanvas.tileRefs[240 >> 5];
        // Touching at the corner counts as an overlap; starting one pixel past maxX or maxY does
        // not.
        assertTrue(box.overlaps(box.maxX, box.maxY, box.maxX + 5, box.maxY + 5));
        assertTrue(box.overlaps(box.minX - 5, box.minY - 5, box.maxX + 5, box.maxY + 5));
        assertFalse(box.overlaps(box.maxX + 1, box.minY, box.maxX + 5, box.maxY));
        assertFalse(box.overlaps(box.minX, box.maxY + 1, box.maxX, box.maxY + 5));
    }
}
