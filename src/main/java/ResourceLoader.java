/*
 * Loads the game's shared resources into static fields and runs a background thread that plays
 * MIDI sounds. The constructor builds the fonts, reads the string table from /str.pak, then reads
 * a fixed sequence of length-prefixed arrays from /arrays.bin. loadSprites and loadSounds read
 * /img.pak and /sounds.pak; each has a two-byte header followed by entries that each carry a
 * two-byte little-endian length. Sprites 4, 5, 6 and 33 are kept only as raw bytes, and getSprite
 * decodes them on demand into one shared sprite. playSound only posts a request; the thread
 * started by loadSounds picks it up in run and drives the Player objects.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Extends Thread so the loader itself can be the sound thread: loadSounds calls start() at its end
 * and run() is the polling loop.
 */
public final class ResourceLoader extends Thread
{
    /**
     * Indexed by entry position in /img.pak, which has 45 entries. A null slot means the entry is
     * not loaded, or, for 4, 5, 6 and 33, not currently decoded.
     */
    public static PngSprite[] sprites = new PngSprite[45];
    public static BitmapFont[] fonts = new BitmapFont[7];
    /**
     * Raw bytes of the on-demand sprites. Slot 0 holds sprite 33 and slots 1 to 3 hold sprites 4
     * to 6, at index spriteId - 4 + 1.
     */
    public static byte[][] spriteData = new byte[4][];

    /** Shared sprite instance that holds whichever of the sprites 4, 5, 6 or 33 is currently loaded. */
    public static PngSprite placeholderSprite = null;

    /** Returns sprites[index]; sprites 4, 5, 6 and 33 are loaded on demand into the shared sprite, releasing the others. */
    public static PngSprite getSprite(int spriteId)
    {
        PngSprite existing = sprites[spriteId];
        if (existing == null)
        {
            if (spriteId == 33)
            {
                // Clearing the other slots leaves only one id pointing at the shared sprite, so a
                // later request for any of the others reloads it.
                sprites[4] = null;
                sprites[5] = null;
                sprites[6] = null;
                sprites[spriteId] = placeholderSprite;
                placeholderSprite.load(spriteData[0], -1);
            }
            else if (spriteId == 4 || spriteId == 5 || spriteId == 6)
            {
                sprites[4] = null;
                sprites[5] = null;
                sprites[6] = null;
                sprites[33] = null;
                sprites[spriteId] = placeholderSprite;
                // For sprite 5 this loads spriteData[2] with a second argument of 1; sprite 33
                // above passes -1 instead.
                placeholderSprite.load(spriteData[spriteId - 4 + 1], spriteId - 4);
            }
        }
        // Only a null slot triggers loading, and only for the four shared ids; any other id with a
        // null slot is returned as null.
        return sprites[spriteId];
    }

    /**
     * The constructor fills the tables below from /arrays.bin in an order that differs from their
     * declaration order.
     */
    public static int[] int1Table;
    public static int[] int2Table;

    public static byte[][] byteTable;

    public static int[][] intMatrixA;
    public static int[][] intMatrixB;

    public static int[] int3Table;
    public static int[] int4Table;

    public static int[][] intMatrixC;
    public static int[][] intMatrixD;

    public static char[] charTableA;
    public static char[] charTableB;
    public static char[] charTableC;
    public static char[] charTableD;
    public static char[] charTableE;
    public static char[] charTableF;

    public static char[] charTableG;
    public static char[] charTableH;
    public static char[] charTableI;
    public static char[] charTableJ;
    public static char[] charTableK;

    public static char[] charTableL;
    public static char[] charTableM;
    public static char[] charTableN;
    public static char[] charTableO;

    public static char[] charTableP;
    public static char[] charTableQ;
    public static char[] charTableR;
    public static char[] charTableS;
    public static char[] charTableT;

    public static char[] charTableU;
    public static char[] charTableV;
    public static char[] charTableW;
    public static char[] charTableX;

    public static char[] charTableY;
    public static char[] charTableZ;
    public static char[] charTableAa;
    public static char[] charTableAb;

    public static char[] charTableAc;
    public static char[] charTableAd;
    public static char[] charTableAe;
    public static char[] charTableAf;

    public static char[] charTableAg;
    public static int[] int5Table;

    // 2D char array table
    public static char[][] charTable2D;

    public static char[] charTableAh;
    public static char[] charTableAi;
    public static char[] charTableAj;

    public static int[] int6Table;

    /**
     * Filled by loadStrings: strings holds stringCount entries, and stringIndex maps each id from
     * 0 to maxStringId to its slot in strings.
     */
    public static int stringCount;
    public static int maxStringId;
    public static String[] strings;
    public static int[] stringIndex;

    /**
     * Returned by getCurrentSoundIndex while no sound is playing.
     */
    public static int lastSoundIndex = -1;
    /**
     * A value of -1 means no request is waiting. run() sets it back to -1 when it takes the
     * request.
     */
    static private int pendingSound = -1;

    /**
     * Loop count of the latest request. Unlike pendingSound, it is not reset when run takes the
     * request.
     */
    static private int pendingLoopCount = -1;
    /**
     * Holds one realized MIDI player per entry of /sounds.pak. The array is also the lock held
     * around each start, stop and deallocate.
     */
    static private Player[] players = new Player[6];
    static private Player currentPlayer;
    static private int currentSoundIndex = -1;

    /**
     * Cleared by stopSoundLoop. run checks it once per pass, so the thread ends after at most
     * about one more 200 ms sleep.
     */
    static private boolean running = true;

    public ResourceLoader()
    {
        try
        {
            // The shared sprite starts empty; getSprite fills it later through load.
            placeholderSprite = new PngSprite(null, -1);
            fonts[3] = new BitmapFont(1, 8, 0x00ffffff, 0x0073160c);
            fonts[5] = new BitmapFont(1, 8, 0, 0x00ffffff);
            fonts[4] = new BitmapFont(1, 8, 0x00bd8a84, 0x0073160c);
            fonts[0] = new BitmapFont(0, 8, 0x00ffff00, 0);
            fonts[2] = new BitmapFont(0, 8, 0x00ffffff, 0);
            fonts[1] = new BitmapFont(0, 8, 0x00bd8a84, 0x0073160c);
            fonts[6] = new BitmapFont("/f_hud.fnt", 0);

            BitmapFont.setClipWidth(Top12Game.screenWidth, Top12Game.screenHeight);

            // The strings are read first. If /str.pak is missing, the null stream causes a
            // NullPointerException that loadStrings does not catch. It lands in the catch below,
            // so /arrays.bin is not read either.
            loadStrings();

            java.io.InputStream inputStream = getClass().getResourceAsStream("/arrays.bin");
            DataInputStream stream = new DataInputStream(inputStream);

            // Each read consumes a length prefix and its elements, so these calls must follow the
            // file's layout exactly. Reading one out of order shifts every later array.
            int6Table = readIntArray(stream);
            charTableAj = readCharArray(stream);
            charTableAi = readCharArray(stream);
            charTableAh = readCharArray(stream);
            charTable2D = readCharArrays(stream);
            // This result is not stored, but the array must still be read to advance the stream
            // past it.
            readIntArray(stream);
            int5Table = readIntArray(stream);
            charTableAg = readCharArray(stream);
            charTableAf = readCharArray(stream);
            charTableAe = readCharArray(stream);
            charTableAd = readCharArray(stream);
            charTableAc = readCharArray(stream);
            charTableAb = readCharArray(stream);
            charTableAa = readCharArray(stream);
            charTableZ = readCharArray(stream);
            charTableY = readCharArray(stream);
            charTableX = readCharArray(stream);
            charTableW = readCharArray(stream);
            charTableV = readCharArray(stream);
            charTableU = readCharArray(stream);
            charTableT = readCharArray(stream);
            charTableS = readCharArray(stream);
            charTableR = readCharArray(stream);
            charTableQ = readCharArray(stream);
            charTableP = readCharArray(stream);
            charTableO = readCharArray(stream);
            charTableN = readCharArray(stream);
            charTableM = readCharArray(stream);
            charTableL = readCharArray(stream);
            charTableK = readCharArray(stream);
            charTableJ = readCharArray(stream);
            charTableI = readCharArray(stream);
            charTableH = readCharArray(stream);
            charTableG = readCharArray(stream);
            charTableF = readCharArray(stream);
            charTableE = readCharArray(stream);
            charTableD = readCharArray(stream);
            charTableC = readCharArray(stream);
            charTableB = readCharArray(stream);
            charTableA = readCharArray(stream);
            intMatrixD = readIntArrays(stream);
            intMatrixC = readIntArrays(stream);
            int4Table = readIntArray(stream);
            int3Table = readIntArray(stream);
            intMatrixB = readIntArrays(stream);
            intMatrixA = readIntArrays(stream);
            readIntArray(stream);
            readIntArray(stream);
            readIntArray(stream);
            readIntArray(stream);
            readIntArray(stream);
            readIntArray(stream);
            byteTable = readByteArrays(stream);
            readIntArray(stream);
            int2Table = readIntArray(stream);
            int1Table = readIntArray(stream);
            // The end of the file fills static fields of other classes.
            SolitaireState.layoutData = readIntArray(stream);
            MenuScreen.layoutData = readByteArray(stream);
            InputController.keyCodes = readShortArray(stream);
            InputController.keyLabels = readCharArray(stream);
            InputController.keyRepeats = readShortArray(stream);
            InputController.keyNames = readCharArray(stream);

            // If any read throws, the stream is left open, and every field after the failing read
            // keeps its previous value, which is null for fields never set.
            stream.close();
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Each array is stored as a big-endian int length followed by that many elements. A negative
     * length throws NegativeArraySizeException.
     */
    private static int[] readIntArray(DataInputStream stream) throws IOException
    {
        int length = stream.readInt();
        int[] result = new int[length];
        for (int i = 0; i < length; ++i)
        {
            result[i] = stream.readInt();
        }
        return result;
    }

    private static byte[] readByteArray(DataInputStream stream) throws IOException
    {
        int length = stream.readInt();
        byte[] result = new byte[length];
        for (int i = 0; i < length; ++i)
        {
            result[i] = stream.readByte();
        }
        return result;
    }

    private static short[] readShortArray(DataInputStream stream) throws IOException
    {
        int length = stream.readInt();
        short[] result = new short[length];
        for (int i = 0; i < length; ++i)
        {
            result[i] = stream.readShort();
        }
        return result;
    }

    private static char[] readCharArray(DataInputStream stream) throws IOException
    {
        int length = stream.readInt();
        char[] result = new char[length];
        for (int i = 0; i < length; ++i)
        {
            result[i] = stream.readChar();
        }
        return result;
    }

    /**
     * A nested array stores an outer count, then each row with its own length prefix, so rows may
     * differ in length.
     */
    private static char[][] readCharArrays(DataInputStream stream) throws IOException
    {
        int count = stream.readInt();
        char[][] result = new char[count][];
        for (int i = 0; i < count; ++i)
        {
            int length = stream.readInt();
            result[i] = new char[length];
            for (int j = 0; j < length; ++j)
            {
                result[i][j] = stream.readChar();
            }
        }
        return result;
    }

    private static int[][] readIntArrays(DataInputStream stream) throws IOException
    {
        int count = stream.readInt();
        int[][] result = new int[count][];
        for (int i = 0; i < count; ++i)
        {
            int length = stream.readInt();
            result[i] = new int[length];
            for (int j = 0; j < length; ++j)
            {
                result[i][j] = stream.readInt();
            }
        }
        return result;
    }

    private static byte[][] readByteArrays(DataInputStream stream) throws IOException
    {
        int count = stream.readInt();
        byte[][] result = new byte[count][];
        for (int i = 0; i < count; ++i)
        {
            int length = stream.readInt();
            result[i] = new byte[length];
            for (int j = 0; j < length; ++j)
            {
                result[i][j] = stream.readByte();
            }
        }
        return result;
    }

    /**
     * Returns true when loading stopped early, either because checkCancelled reported a cancel or
     * because a read threw.
     */
    public final boolean loadSprites()
    {
        Top12Game game = Top12Game.instance;
        boolean cancelled = false;
        InputStream stream = getClass().getResourceAsStream("/img.pak");

        try
        {
            // The header size is a little-endian 16-bit value, and the skip rounds it down to
            // even. For example, 7 gives (7 / 2) * 2 = 6 bytes.
            int skipBytes = (stream.read() & 0xff) + ((stream.read() & 0xff) << 8);
            int skipTarget = (skipBytes / 2 + 1 - 1) * 2;

            stream.skip(skipTarget);

            for (int i = 0; i < 45; ++i)
            {
                // The loading screen is shown once, just before entry 3.
                if (i == 3)
                {
                    Top12Game.instance.showLoading(69, false, 0);
                }

                // Every entry carries its own length, which lets entries that are already loaded
                // be skipped.
                int length = (stream.read() & 0xff) + ((stream.read() & 0xff) << 8);

                if (sprites[i] == null)
                {
                    // These four entries are only kept as bytes. Their slots stay null, so
                    // getSprite decodes them into the shared sprite when first asked.
                    if (i == 4 || i == 5 || i == 6)
                    {
                        spriteData[i - 4 + 1] = new byte[length];

                        new DataInputStream(stream).readFully(spriteData[i - 4 + 1]);
                        sprites[i] = null;
                    }
                    else if (i == 33)
                    {
                        spriteData[0] = new byte[length];

                        new DataInputStream(stream).readFully(spriteData[0]);
                        sprites[i] = null;
                    }
                    else if (i == 34 || i == 32)
                    {
                        sprites[i] = new PngSprite(stream, -2);
                    }
                    else
                    {
                        sprites[i] = new PngSprite(stream);
                    }
                }
                else
                {
                    stream.skip(length);
                }

                // Cancellation is checked after each entry. Sprites read before a cancel stay in
                // their slots, and a later call skips them by length.
                if (game.checkCancelled())
                {
                    cancelled = true;
                    break;
                }
            }

            stream.close();
        }
        catch (Exception e)
        {
            cancelled = true;
        }

        return cancelled;
    }

    /**
     * Dropping the reference before System.gc() lets the sprite's memory be reclaimed if nothing
     * else holds it. A later getSprite for an ordinary id then returns null until loadSprites runs
     * again.
     */
    public static void releaseSprite(int spriteId)
    {
        sprites[spriteId] = null;
        System.gc();
    }

    static private void loadStrings()
    {
        try
        {
            InputStream stream = "".getClass().getResourceAsStream("/str.pak");
            DataInputStream dataStream = new DataInputStream(stream);

            // Counts and ids are read as signed shorts, so any value above 32767 comes out
            // negative.
            stringCount = dataStream.readShort();
            maxStringId = dataStream.readShort();
            stringIndex = new int[maxStringId + 1];
            strings = new String[stringCount];

            for (int i = 0; i < stringCount; ++i)
            {
                int stringId = dataStream.readShort();
                strings[i] = dataStream.readUTF();
                // Ids may arrive in any order. For example, records for id 5 then id 2 give
                // stringIndex[5] = 0 and stringIndex[2] = 1. Ids absent from the file keep index 0
                // and so resolve to the first string.
                stringIndex[stringId] = i;
            }

            stream.close();
        }
        catch (IOException e)
        {
        }
    }

    public static String getString(int stringId)
    {
        // An id above maxStringId throws ArrayIndexOutOfBoundsException.
        return strings[stringIndex[stringId]];
    }

    /**
     * Replaces each %d or %s with the toString() of the next element of args. Before any other
     * character, the '%' is dropped and that character is kept.
     */
    public static String formatString(String format, Object[] args)
    {
        String result = "";
        int length = format.length();
        int formatPos = 0;
        int args_counter = 0;

        for (int i = 0; i < length; ++i)
        {
            if (format.charAt(i) != '%')
            {
                continue;
            }

            // A '%' as the last character makes charAt throw.
            char param = format.charAt(++i);
            result = result + format.substring(formatPos, i - 1);
            if (param != 'd' && param != 's')
            {
                // The character after '%' is kept as text. For example, "50%%" gives "50" plus
                // substring(3), which is "50%".
                formatPos = i++;
            }
            else
            {
                // Trace of "a%db" with {5}: at i = 1, "a" is appended, formatPos becomes 3, "5" is
                // appended, and the final substring adds "b", giving "a5b".
                formatPos = ++i;
                result = result + args[args_counter++].toString();
            }
        }

        result = result + format.substring(formatPos);

        return result;
    }

    public final boolean loadSounds()
    {
        try
        {
            InputStream stream = Top12Solitaire.instance.getClass().getResourceAsStream("/sounds.pak");
            // The header skip works like this: a stored value of 10 gives ((10 + 2) / 2 - 1) * 2 =
            // 10 bytes, and 7 gives (9 / 2 - 1) * 2 = 6.
            long skipBytes = (stream.read() | stream.read() << 8) + 2;
            skipBytes = (skipBytes / 2 - 1) * 2;
            stream.skip(skipBytes);

            // The six entries fill players in order, so sound id n plays the n-th entry.
            for (int i = 0; i < 6; ++i)
            {
                int length = (stream.read() & 0xff) + ((stream.read() & 0xff) << 8);
                byte[] data = new byte[length];

                new DataInputStream(stream).readFully(data);
                players[i] = Manager.createPlayer(new ByteArrayInputStream(data), "audio/midi");
                // Each player is realized now, so run only has to prefetch and start it.
                players[i].realize();

                // On cancel the method returns true without starting the sound thread.
                if (Top12Game.instance.checkCancelled())
                {
                    stream.close();
                    return true;
                }
            }

            stream.close();
        }
        catch (Exception ex)
        {
        }

        // This is reached after success and after a swallowed exception, so the thread starts even
        // if some players are null. run then swallows the failure when such a sound is requested.
        currentPlayer = null;
        running = true;
        // Thread.start may be called only once per instance, so loadSounds must not reach this
        // point twice on the same loader.
        start();

        return false;
    }

    public static void stopSoundLoop()
    {
        running = false;
    }

    public static void playSound(int sndId, int loop)
    {
        // Requests are dropped while hasSaved is false.
        if (sndId >= 6 || !Top12Game.instance.hasSaved)
        {
            return;
        }

        synchronized (ResourceLoader.class)
        {
            // A newer request overwrites one that run has not yet taken, so only the latest of
            // several calls within one polling pass plays.
            pendingLoopCount = loop;
            pendingSound = sndId;
        }
    }

    public static void stopSound()
    {
        // Locking players keeps this from interleaving with run switching players.
        synchronized (players)
        {
            if (currentPlayer != null)
            {
                try
                {
                    currentPlayer.stop();
                    currentPlayer.deallocate();
                    currentPlayer = null;
                }
                catch (Exception ex)
                {
                }
            }
        }
    }

    public static boolean isSoundPlaying()
    {
        // The field is read once, so a concurrent stopSound setting it to null cannot cause a
        // NullPointerException between the check and getState. A state of 400 counts as playing.
        Player player = currentPlayer;
        if (player == null)
        {
            return false;
        }
        else
        {
            return player.getState() == 400;
        }
    }

    public static int getCurrentSoundIndex()
    {
        return isSoundPlaying() ? currentSoundIndex : lastSoundIndex;
    }

    public final void run()
    {
        while (running)
        {
            int sound;
            int loopCount;
            // The request is taken and cleared under the same lock playSound uses, so the sound
            // and loop count are always read as a pair.
            synchronized (ResourceLoader.class)
            {
                sound = pendingSound;
                loopCount = pendingLoopCount;
                pendingSound = -1;
            }

            synchronized (players)
            {
                try
                {
                    if (sound != -1)
                    {
                        // The previous player is stopped and deallocated before the new one
                        // starts, so at most one sound plays at a time. Players are reused, and
                        // prefetch prepares a deallocated player again.
                        if (currentPlayer != null)
                        {
                            currentPlayer.stop();
                            currentPlayer.deallocate();
                            currentPlayer = null;
                        }

                        currentPlayer = players[sound];
                        currentPlayer.prefetch();
                        currentPlayer.setLoopCount(loopCount);
                        currentPlayer.start();
                        currentSoundIndex = sound;
                    }
                }
                catch (Exception ex)
                {
                }
            }

            Thread.yield();

            try
            {
                // Requests are polled every 200 ms, so a sound may start up to that long after
                // playSound is called.
                Thread.sleep(200);
            }
            catch (Exception ex)
            {
            }
        }
    }
}
