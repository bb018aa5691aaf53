/*
 * Checks how SoundManager loads clips and keeps a single pending clip, the highest-priority one
 * requested, until playNext consumes it. Private static fields are read and written by reflection.
 * Before each test the list of supported content types is replaced, so MIDI clips are accepted.
 */
package game;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;

public class SoundManagerTest extends GameHarness {
    /**
     * get(null) works only because the field is static.
     */
    static Object sound(String name) throws Exception {
        Field f = SoundManager.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    /** MicroEmulator lists no content types; a device that plays MIDI lists this one. */
    @Before
    public void deviceListsMidi() throws Exception {
        Field f = SoundManager.class.getDeclaredField("supportedTypes");
        f.setAccessible(true);
        f.set(null, new String[] {"audio/midi"});
    }

    @Test
    public void theHighestPriorityClipQueuedIsPlayedNext() throws Exception {
        int step = MoonStationCanvas.engine.loadClip(null, "/ms/Data/Sound/step.mid", 1);
        int boom = MoonStationCanvas.engine.loadClip(null, "/ms/Data/Sound/boom.mid", 5);
        // loadClip returns the index of the new slot, so two loads in a row take consecutive
        // indexes.
        assertTrue(step >= 0 && boom == step + 1);
        MoonStationCanvas.playSound(step);
        MoonStationCanvas.playSound(boom);
        // A later request with priority 1 does not replace the pending boom, which has priority 5.
        MoonStationCanvas.playSound(step);
        assertSame(((SoundClip[]) sound("clips"))[boom], sound("pendingClip"));
        MoonStationCanvas.engine.playNext();
        assertNull(sound("pendingClip"));
    }

    @Test
    public void tiesKeepTheEarlierClipAndBadIndexesAreRefused() throws Exception {
        int fire = MoonStationCanvas.engine.loadClip("/ms/Data/Sound/fire.amr", "/ms/Data/Sound/fire.mid", 4);
        SoundClip[] clips = (SoundClip[]) sound("clips");
        assertEquals("the .amr name falls back to .mid", 2, clips[fire].type);
        // The copy reuses the loaded data rather than loading it again, and it takes the next
        // slot, so copy + 1 is past the last clip.
        int copy = SoundManager.duplicateClip(fire, 4);
        assertSame(clips[fire].data, clips[copy].data);
        SoundManager.queueClip(fire);
        // Both have priority 4, so the clip queued first stays pending.
        SoundManager.queueClip(copy);
        assertSame(clips[fire], sound("pendingClip"));
        assertEquals(-1, SoundManager.queueClip(-1));
        assertEquals(-1, SoundManager.queueClip(copy + 1));
        // A path that cannot be loaded gives -1 instead of a slot.
        assertEquals(-1, MoonStationCanvas.engine.loadClip(null, "/ms/Data/Sound/none.mid", 1));
    }
}
