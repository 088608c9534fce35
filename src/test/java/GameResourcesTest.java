import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/**
 * GameResources reads res/const.dat and res/strings.pak as the build writes them from src/res:
 * arrays stored last index first, 2-D arrays last row first.
 */
public class GameResourcesTest {
    @Test
    public void constDatAndStringsReadInTheirSourceOrder() throws Exception {
        MidletHarness.start();
        // the first row of the key map in const.txt: up = up arrow or 2
        int[] up = GameResources.trackPaths[0];
        assertEquals(1000, up[0]);
        assertEquals(15, up[1]);
        assertEquals(2, up[2]);
        // the first and the last engine tables: 4 pile types of 3 bytes, 8 links of 7 bytes
        assertEquals(4 * 3, SolitaireEngine.typeDefs0.length);
        assertEquals(8 * 7, SolitaireEngine.linkDefs11.length);
        assertEquals("Klondike", GameResources.getString(12));
    }

    /** Every image of the packs and loose files loads through the program's own loader. */
    @Test
    public void everyImageLoads() throws Exception {
        MidletHarness.start();
        GameResources assets = SolitaireCanvas.getAssets();
        for (int no = 0; no <= 50; no++)
            assertNotNull("image " + no, assets.loadImage(no));
        // the frame of the third table colour, which the board draws its panels with
        assets.loadImage(38).setFrame(2);
    }
}
