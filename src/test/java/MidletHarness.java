import org.microemu.app.Headless;

/**
 * Starts the MIDlet once per test run in MicroEmulator, headless and in this JVM (system class
 * loader), from its JAD's properties, and waits until it reaches its main menu.
 */
final class MidletHarness {
    private MidletHarness() {
    }

    static synchronized SolitaireCanvas start() throws InterruptedException {
        if (SolitaireCanvas.instance == null) {
            System.setProperty("java.awt.headless", "true");
            Thread emulator = new Thread(new Runnable() {
                public void run() {
                    Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system",
                            "Top12Solitaire", "--propertiesjad", "src/jad/Top12Solitaire.jad" });
                }
            });
            emulator.setDaemon(true);
            emulator.start();
        }
        // loaded: the title menu (1) or the main menu (2) it moves on to, or a later screen
        waitFor(new Condition() {
            public boolean holds() {
                SolitaireCanvas c = SolitaireCanvas.instance;
                return c != null && SolitaireCanvas.screens != null && c.screenId >= SolitaireCanvas.STATE_MAIN_MENU
                        && SolitaireCanvas.pendingAction == -1;
            }
        });
        return SolitaireCanvas.instance;
    }

    /** Presses and releases a key as the phone delivers it, then lets the game loop run a few frames. */
    static void press(int keyCode) throws InterruptedException {
        SolitaireCanvas c = SolitaireCanvas.instance;
        c.keyPressed(keyCode);
        frames(2);
        c.keyReleased(keyCode);
        frames(2);
    }

    /** Counts frames as they pass (starting a game sets the frame counter back to 0). */
    static void frames(int n) throws InterruptedException {
        final int[] left = { n, SolitaireCanvas.frameCount };
        waitFor(new Condition() {
            public boolean holds() {
                int f = SolitaireCanvas.frameCount;
                if (f != left[1]) {
                    left[0]--;
                    left[1] = f;
                }
                return left[0] <= 0;
            }
        });
    }

    interface Condition {
        boolean holds();
    }

    static void waitFor(Condition c) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            Thread.sleep(20);
        }
    }
}
