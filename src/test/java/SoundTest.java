/*
 * Checks that SoundManager.playSound obeys the canvas's sound flag by reading SoundPlayer's
 * private static fields through reflection. After start-up, the first two entries of music must be
 * loaded. With sound off, a request leaves toPlay at -1. With sound on, the test waits until
 * currentSound becomes 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.lang.reflect.Field;

import javax.microedition.media.Player;

import org.junit.Test;

/** The sounds load from /sounds.pak while the loading bar runs; a request plays with sound on and is dropped with it off. */
public class SoundTest {
    @Test
    public void soundPlaysOnlyWhenSoundIsOn() throws Exception {
        SolitaireCanvas c = MidletHarness.start();
        Player[] music = (Player[]) get("music");
        assertNotNull("first sound of sounds.pak", music[0]);
        assertNotNull("second sound of sounds.pak", music[1]);

        c.soundEnabled = false;
        SoundManager.playSound(1);
        assertEquals(-1, ((Integer) get("toPlay")).intValue());

        c.soundEnabled = true;
        SoundManager.playSound(1);
        MidletHarness.waitFor(new MidletHarness.Condition() {
            public boolean holds() {
                try {
                    return ((Integer) get("currentSound")).intValue() == 1;
                } catch (Exception ex) {
                    throw new AssertionError(ex);
                }
            }
        });
    }

    /**
     * Reads a static field of SoundPlayer by name, which is why the owner is null; callers cast
     * the result.
     */
    private static Object get(String name) throws Exception {
        Field f = SoundPlayer.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }
}
