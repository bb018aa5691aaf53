/*
 * Reads frames that loadFrames decoded at start-up and checks their sizes, anchors and palette
 * colours against the raw pack bytes. It also checks that a missing pack throws.
 */
package game;

import static org.junit.Assert.*;

import java.io.InputStream;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** What loadFrames made of the shipped frame pack at start-up. */
public class FramePackTest extends GameHarness {
    /**
     * Reads one ARGB pixel from an image through a one-element buffer.
     */
    static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0];
    }

    @Test
    public void framesCarrySizeAnchorsAndTheirGroupsPalette() throws Exception {
        assertEquals(14, MoonStationCanvas.frames[0].getWidth());
        assertEquals(28, MoonStationCanvas.frames[0].getHeight());
        assertEquals("x anchor", 7, MoonStationCanvas.frameOffsetX[0]);
        assertEquals("y anchor", 28, MoonStationCanvas.frameOffsetY[0]);
        assertEquals("the second group starts after the gap", 3, MoonStationCanvas.frames[111].getWidth());
        byte[] palette = new byte[93];
        InputStream in = getClass().getResourceAsStream("/ms/Data/Graphics/0");
        assertEquals(93, in.read(palette));
        in.close();
        // Builds the fully opaque ARGB value of the first palette entry from its first three
        // bytes, to compare with a decoded pixel.
        int colour1 = 0xff000000 | (palette[0] & 255) << 16 | (palette[1] & 255) << 8 | (palette[2] & 255);
        assertEquals(colour1, pixel(MoonStationCanvas.frames[0], 3, 3));
        Image pitTile = MoonStationCanvas.frames[23 + 4];
        // >>> 24 keeps only the alpha byte: 0 means transparent and 255 means opaque.
        assertEquals("pit: colour 0 is transparent", 0, pixel(pitTile, 28, 5) >>> 24);
        assertEquals(255, pixel(pitTile, 4, 10) >>> 24);
    }

    @Test
    public void aMissingPackFails() throws Exception {
        try {
            // call rethrows the method's own exception, so the failed load surfaces here.
            call(canvas, "loadFrames", "/ms/Data/Graphics/none");
            fail("a missing pack loaded");
        } catch (Exception expected) {
        }
    }
}
