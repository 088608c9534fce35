/*
 * Checks that settings and statistics saved to the record store come back unchanged. Known values
 * are set on the canvas and saved by invoking the private accessRecordStore with 1 through
 * reflection. Every field is then changed, the values are loaded back with 0, and each original
 * value is asserted. The whole test holds the canvas's monitor, so no code that synchronizes on
 * the canvas can run between these steps.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;

/** The record store keeps the settings and statistics: SolitaireCanvas.accessRecordStore save, then load. */
public class SettingsStoreTest {
    @Test
    public void settingsAndStatisticsRoundTrip() throws Exception {
        SolitaireCanvas c = MidletHarness.start();
        Method access = SolitaireCanvas.class.getDeclaredMethod("accessRecordStore", int.class);
        access.setAccessible(true);
        synchronized (c) {
            c.soundEnabled = false;
            c.autoSaveOn = false;
            c.drawCount = 2;
            c.winsByType[4] = 7;
            c.playsByType[4] = 9;
            c.recentWins[2] = true;
            c.totalPoints = 1234;
            c.savedState = new byte[] { 5, 6, 7 };
            assertTrue(((Boolean) access.invoke(c, 1)).booleanValue());

            // These differ from the saved values, so the asserts below pass only if loading really
            // replaces each field.
            c.soundEnabled = true;
            c.autoSaveOn = true;
            c.drawCount = 0;
            c.winsByType[4] = 0;
            c.playsByType[4] = 0;
            c.recentWins[2] = false;
            c.totalPoints = 0;
            c.savedState = new byte[] { 0 };
            assertTrue(((Boolean) access.invoke(c, 0)).booleanValue());

            assertFalse(c.soundEnabled);
            assertFalse(c.autoSaveOn);
            assertEquals(2, c.drawCount);
            assertEquals(7, c.winsByType[4]);
            assertEquals(9, c.playsByType[4]);
            assertTrue(c.recentWins[2]);
            assertEquals(1234, c.totalPoints);
            assertArrayEquals(new byte[] { 5, 6, 7 }, c.savedState);
            // Afterwards, these fields are set back to sound on, auto-save on, draw count 1 and a
            // one-byte saved state.
            c.soundEnabled = true;
            c.autoSaveOn = true;
            c.drawCount = 1;
            c.savedState = new byte[] { 0 };
        }
    }
}
