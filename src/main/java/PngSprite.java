/*
 * Loads sprite images packed in a small container around PNG bytes and draws them with MIDP
 * Graphics, using anchor-style alignment and optional clipping. readFrom decodes either one stored
 * PNG, or one image body with several palettes. For the palette case it rewrites the PNG's palette
 * chunk and its CRC per frame, so each palette becomes its own Image in frames. Every draw method
 * renders frames[currentFrame]. They share the static clipSaved flag and the per-sprite
 * clipToBounds flag, which decide whether the caller's clip is saved, intersected and restored, or
 * reset to the whole screen. paintShaded separately renders a tiled 4-bit pattern row by row into
 * targetGraphics through rowBuffer and a lazily built shade table.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class PngSprite
{
/**
 * One Image per palette for format 1, or a single image otherwise; entries whose decode failed
 * stay null.
 */
public Image[] frames;
/**
 * Width of one column: the decoded image width divided by columns, so a 64-pixel-wide image with
 * columns 4 gives 16.
 */
public int frameWidth;
public int frameHeight;
/**
 * Number of equal-width columns the image is split into; read from the stream and used as the
 * divisor for frameWidth, so it must not be zero.
 */
public int columns;

/**
 * Copied from Top12Game at class load; draw methods reset the clip to this full-screen rectangle
 * when clipSaved is false.
 */
public static final int screenWidth;
public static final int screenHeight;

/**
 * True only while the negative-mode branch of paintShaded is running.
 */
public static boolean fading;
/**
 * Global switch for every draw method: when true the caller's clip is saved before drawing,
 * intersected with the draw area where applicable, and restored afterwards; when false the clip is
 * reset to the full screen instead.
 */
public static boolean clipSaved;

/**
 * When true the draw methods clip exactly to the drawn rectangle without intersecting it with a
 * saved clip.
 */
public boolean clipToBounds;

/**
 * 0 for a single stored PNG, 1 for a shared image body with one palette per frame; other values
 * make readFrom throw.
 */
private int format;
private byte[] pngData;
/**
 * Lazily built 256-entry CRC lookup table, filled by initCrcTable on first use from crcOf or
 * recolorPalette.
 */
private static long[] crcTable;
private static final byte[] paletteChunkType;
private static final byte[] pngSignature;

/**
 * One palette chunk per frame, each holding the chunk type, the palette entries and their 4-byte
 * CRC, ready to be copied over the palette region of pngData.
 */
private byte[][] frameChunks;
/**
 * Index in pngData where the replaceable palette chunk type starts, just after its 4-byte length
 * field.
 */
private int frameDataOffset;
/**
 * Index into frames used by every draw method; readFrom resets it to 0.
 */
public int currentFrame;

/**
 * Caller's clip captured by saveClip; one set per sprite, overwritten by each draw call.
 */
private int savedClipX;
private int savedClipY;
private int savedClipWidth;
private int savedClipHeight;
/**
 * Scratch rectangle for the intersection of the draw area with the saved clip.
 */
private int intersectX;
private int intersectY;
private int intersectWidth;
private int intersectHeight;

/**
 * Image used by the two-argument constructor for any mode other than -2, instead of reading the
 * stream.
 */
public static Image defaultImage;
/**
 * One scanline of RGB pixels for paintShaded, sized to the screen width, so frameWidth must not
 * exceed it.
 */
public static int[] rowBuffer;
/**
 * Destination that paintShaded writes its rows into; it must be set before paintShaded is called.
 */
public static Graphics targetGraphics;

/**
 * Blend lookup indexed by (base << 8) + overlay value, each from 0 to 255.
 */
public static byte[] shadeTable;
/**
 * True while the shade table still needs building: set at class load and left set if a build is
 * cancelled; buildShadeTable clears it only after filling all 256 rows.
 */
public static boolean shadeTableReady;

/**
 * Reusable 4-byte result of crcToBytes; each caller copies it out before the next call overwrites
 * it.
 */
private static byte[] crcBytes;

/**
 * Any exception while reading is swallowed, so a bad stream leaves a sprite whose frames may be
 * null or only partly filled.
 */
public PngSprite(InputStream stream)
{
    try
    {
        this.readFrom(stream);
    }
    catch (Exception ex)
    {
    }
}

/**
 * Fills the 256x256 overlay-style blend table. Returns true if the build was
 * interrupted by a cancel request.
 */
private static boolean buildShadeTable()
{
    int row;
    int col;
    int blend;

    // The first call allocates the 64 KiB table and forces a build.
    if (shadeTable == null)
    {
        shadeTableReady = true;
        shadeTable = new byte[256 * 256];
    }

    // The table was completed on an earlier call, so there is nothing to do.
    if (!shadeTableReady)
    {
        return false;
    }

    for (row = 0; row < 256; row++)
    {
        for (col = 0; col < 256; col++)
        {
            // Overlay curve: below 128 the base multiplies, from 128 up it screens; row 200, col
            // 100 gives 255 - ((55 * 155) >> 7) = 255 - 66 = 189.
            blend = (row < 128) ? (row * col) >> 7 : 255 - (((255 - row) * (255 - col)) >> 7);
            // Mixes 30% of the blend with 70% of the base row, so row 200, col 100 stores (189 *
            // 30 + 200 * 70) / 100 = 196.
            int shadeIndex = (blend * 30 + row * (100 - 30)) / 100;
            shadeTable[(row << 8) + col] = (byte) shadeIndex;
        }

        // Polls for cancellation every 16 rows; returning here keeps shadeTableReady set, so the
        // next call restarts the build from row 0.
        if ((row & 0xF) == 0 && Top12Game.instance.checkCancelled())
        {
            return true;
        }
    }

    // Marks the table complete so later calls return at once.
    shadeTableReady = false;
    return false;
}

/**
 * Mode -2 reads the stream and then replaces frame 0 with a thickened copy; any other mode ignores
 * the stream and wraps defaultImage at screen size. Exceptions are swallowed as in the
 * single-argument constructor.
 */
public PngSprite(InputStream stream, int mode)
{
    try
    {
        if (mode == -2)
        {
            this.readFrom(stream);
            // The buffer is 2 pixels wider and 4 taller so that the shifted copies fit.
            Image buffer = Image.createImage(this.frameWidth + 2, this.frameHeight + 4);
            Graphics graphics = buffer.getGraphics();
            // Top half is (frameHeight + 4) >> 1 rows, for example 12 of 24 for a 20-pixel frame;
            // drawing the image at x 0 and again at x 2 overlaps the copies into a 2-pixel smear.
            graphics.setClip(0, 0, this.frameWidth + 2, this.frameHeight + 4 >> 1);
            graphics.drawImage(this.frames[0], 0, 0, 0);
            graphics.drawImage(this.frames[0], 2, 0, 0);
            // The bottom half starts where the top ended and rounds up, so an odd total such as 25
            // splits as 12 and 13 rows; here both copies are also shifted down 4.
            graphics.setClip(0, this.frameHeight + 4 >> 1, this.frameWidth + 2, this.frameHeight + 4 + 1 >> 1);
            graphics.drawImage(this.frames[0], 0, 4, 0);
            graphics.drawImage(this.frames[0], 2, 4, 0);
            // The sizes grow to match the buffer, so frameWidth and frameHeight describe the new
            // frame 0.
            this.frameWidth += 2;
            this.frameHeight += 4;
            this.frames[0] = buffer;
        }
        else
        {
            this.frames = new Image[1];
            this.frames[0] = defaultImage;
            this.frameWidth = Top12Game.screenWidth;
            this.frameHeight = Top12Game.screenHeight;
            this.format = 0;
            this.columns = 1;
        }
    }
    catch (Exception ex)
    {
    }
}

/**
 * Renders a tiled 4-bit paletted pattern row by row into the target graphics.
 * A non-negative mode selects the colour channel and uses the shade table;
 * a negative mode draws a red scanline fade. Returns true when cancelled.
 */
public final boolean paintShaded(byte[] imageData, int mode)
{
    // imageData layout: width, height and palette-size bytes, then one RGB triple per palette
    // entry, then two skipped bytes, then pixels packed two per byte.
    int dataOffset = 0;
    int imageWidth = imageData[dataOffset++] & 0xFF;
    int imageHeight = imageData[dataOffset++] & 0xFF;
    int paletteSize = imageData[dataOffset++] & 0xFF;
    int[] redChannel = new int[paletteSize];
    int[] greenChannel = new int[paletteSize];
    int[] blueChannel = new int[paletteSize];
    int i;

    for (i = 0; i < paletteSize; i++)
    {
        redChannel[i] = imageData[dataOffset++] & 0xFF;
        greenChannel[i] = imageData[dataOffset++] & 0xFF;
        blueChannel[i] = imageData[dataOffset++] & 0xFF;
    }

    // Total pattern pixel count; currentPixel wraps to 0 here, so the pattern repeats vertically.
    int pixelsPerRow = imageWidth * imageHeight;
    dataOffset++;
    dataOffset++;
    System.gc();
    int currentPixel = 0;
    // Only one palette channel is read and treated as a grey level; it is red unless the mode
    // selects another.
    int[] targetColor = redChannel;
    int shiftAmount = 16;
    // Shift applied to a packed byte: 4 takes the high nibble and 0 the low one; it flips after
    // every pixel.
    int nibble = 4;

    if (mode >= 0)
    {
        // Building the table can itself be cancelled, which aborts the paint before any row is
        // drawn.
        if (buildShadeTable())
        {
            return true;
        }

        // Mode 0 reads and writes green, mode 2 blue, and any other non-negative mode red.
        if (mode == 0)
        {
            targetColor = greenChannel;
            shiftAmount = 8;
        }
        else if (mode == 2)
        {
            targetColor = blueChannel;
            shiftAmount = 0;
        }

        // The vertical level rises in 1/16 units and reaches 255 about a third of the way from the
        // bottom; frameHeight 320 gives 4080 / (320 - 106 - 25) = 21. The divisor must be
        // positive, so frameHeight - frameHeight / 3 must exceed 25.
        int verticalStep = 4080 / (this.frameHeight - this.frameHeight / 3 - 25);
        int verticalOffset = 0;

        for (int y = 0; y < this.frameHeight; y++)
        {
            int horizontalOffset = 0;
            // The horizontal level climbs to 255 by mid-row and then falls back; frameWidth 240
            // gives 4080 / 120 = 34 per pixel. frameWidth must be at least 2.
            int horizontalStep = 4080 / (this.frameWidth >> 1);
            int bufferIndex = 0;
            int sourceOffset = currentPixel;
            // Levels are kept in 1/16 units, and >> 4 maps 0..4080 to 0..255.
            int colIndex = verticalOffset >> 4;

            for (int x = 0; x < this.frameWidth; x++)
            {
                int sourceColor = (imageData[dataOffset + (sourceOffset >> 1)] >> nibble) & 0xF;
                nibble = 4 - nibble;
                sourceColor = targetColor[sourceColor];
                // Each pixel is shaded twice: first against the row's vertical level, then against
                // its own horizontal level.
                sourceColor = shadeTable[(sourceColor << 8) + colIndex];
                sourceColor = shadeTable[((sourceColor & 0xFF) << 8) + (horizontalOffset >> 4)];
                sourceColor &= 0xFF;
                // Alpha stays 0, but drawRGB is called without alpha processing, so the row is
                // drawn opaque.
                rowBuffer[bufferIndex] = sourceColor << shiftAmount;

                if (mode == 2)
                {
                    // Blue mode also writes half the value into green.
                    rowBuffer[bufferIndex] |= (sourceColor >> 1) << 8;
                }

                horizontalOffset += horizontalStep;

                // At 4080 the level stops at 255 and the step reverses, so it falls for the rest
                // of the row.
                if (horizontalOffset >= 256 * 16)
                {
                    horizontalOffset = 256 * 16 - 16;
                    horizontalStep = -horizontalStep;
                }

                bufferIndex++;
                sourceOffset++;

                // Wraps within the pattern row, so a narrow pattern tiles across the full frame
                // width.
                if (sourceOffset >= currentPixel + imageWidth)
                {
                    sourceOffset = currentPixel;
                }
            }

            currentPixel += imageWidth;

            if (currentPixel >= pixelsPerRow)
            {
                currentPixel = 0;
            }

            targetGraphics.drawRGB(rowBuffer, 0, this.frameWidth, 0, y, this.frameWidth, 1, false);

            // The first 26 rows keep vertical level 0.
            if (y > 25)
            {
                verticalOffset += verticalStep;
            }

            if (verticalOffset >= 256 * 16)
            {
                verticalOffset = 256 * 16 - 16;
                verticalStep = -verticalStep;
            }

            // Cancellation stops the paint after the current row, leaving the rows above it drawn.
            if (((y & 0xF) == 0) && Top12Game.instance.checkCancelled())
            {
                return true;
            }
        }
    }
    else
    {
        // Negative mode uses the red channel only, with a fade that rises over the first rows,
        // holds at full level, and falls over the last 70.
        fading = true;

        if (!Top12Game.instance.loading)
        {
            // The loading indicator is shown only if one is not already up; loading is cleared
            // unconditionally when the fade ends.
            Top12Game.instance.showLoading(16, false, -1);
        }

        int rowOffset = 0;
        // The fade advances 58 / 16, about 3.6 levels per row, so row 70 reaches 4060 >> 4 = 253.
        int fadeStep = 58;
        int fadeOffset = 0;

        for (int y = 0; y < this.frameHeight; y++)
        {
            int horizontalOffset = 0;
            int sourceOffset = currentPixel;
            int fadeLevel = fadeOffset >> 4;
            // Starting the 3-column darkening cycle at rowOffset shifts it one column per row, so
            // the darkened pixels form diagonals.
            int colorIndex = rowOffset;

            for (int x = 0; x < this.frameWidth; x++)
            {
                int sourceColor = (imageData[dataOffset + (sourceOffset >> 1)] >> nibble) & 0xF;
                nibble = 4 - nibble;
                sourceColor = targetColor[sourceColor];
                int blended;

                // Same overlay curve as the shade table, with the row's fade level as the overlay
                // value.
                if (sourceColor < 128)
                {
                    blended = (sourceColor * fadeLevel) >> 7;
                }
                else
                {
                    blended = 255 - (((255 - sourceColor) * (255 - fadeLevel)) >> 7);
                }

                // Keeps 90% of the blend and 10% of the source; source 200 at fade level 255 gives
                // blend 255 and (2295 + 200) / 10 = 249.
                int blendedColor = (blended * 9 + sourceColor) / 10;

                // every third column is darkened to give a scanline look
                if (colorIndex == 0)
                {
                    blendedColor >>= 1;
                }

                rowBuffer[horizontalOffset] = blendedColor << 16;
                horizontalOffset++;
                sourceOffset++;

                if (sourceOffset >= currentPixel + imageWidth)
                {
                    sourceOffset = currentPixel;
                }

                colorIndex++;

                if (colorIndex >= 3)
                {
                    colorIndex = 0;
                }
            }

            rowOffset++;

            if (rowOffset >= 3)
            {
                rowOffset = 0;
            }

            currentPixel += imageWidth;

            if (currentPixel >= pixelsPerRow)
            {
                currentPixel = 0;
            }

            targetGraphics.drawRGB(rowBuffer, 0, this.frameWidth, 0, y, this.frameWidth, 1, false);

            fadeOffset += fadeStep;

            if (y == 70)
            {
                // Holds the fade at its maximum of 4080 (level 255) until the fade-out begins near
                // frameHeight - 70.
                fadeStep = 0;
                fadeOffset = 256 * 16 - 16;
            }
            else if (y == this.frameHeight - 70)
            {
                // From here the level drops 58 per row and stays positive through the last row.
                fadeStep = -58;
            }

            if ((y & 0xF) == 0)
            {
                // The result is ignored here, so this branch always draws every row and returns
                // false.
                Top12Game.instance.checkCancelled();
            }
        }

        fading = false;
        Top12Game.instance.loading = false;
    }

    System.gc();
    return false;
}

/**
 * Shares rather than copies the frames array and the other arrays, so both sprites draw the same
 * images; the clip fields and clipToBounds start at their defaults.
 */
public PngSprite(PngSprite other)
{
    this.frameWidth = other.frameWidth;
    this.frameHeight = other.frameHeight;
    this.columns = other.columns;
    this.frames = other.frames;
    this.format = other.format;
    this.pngData = other.pngData;
    this.frameChunks = other.frameChunks;
    this.frameDataOffset = other.frameDataOffset;
    this.currentFrame = other.currentFrame;
}

/**
 * Wraps an existing Image as a single one-column frame.
 */
public PngSprite(Image image)
{
    this.columns = 1;
    this.format = 0;
    this.frames = new Image[1];
    this.frames[0] = image;
    this.frameWidth = this.frames[0].getWidth() / this.columns;
    this.frameHeight = this.frames[0].getHeight();
}

/**
 * Stream header: a format byte and a column-count byte, then the format-specific body. End of
 * stream reads as 255 after masking, which falls into the Unknown format exception.
 */
private void readFrom(InputStream stream) throws Exception
{
    int i;

    this.format = stream.read() & 0xFF;
    this.columns = stream.read() & 0xFF;

    switch (this.format)
    {
    case 0:
        this.readRawFrame(stream);
        this.frames = new Image[1];
        break;
    case 1:
        this.readMultiFrame(stream);
        this.frames = new Image[this.frameChunks.length];
        break;
    default:
        throw new Exception(new StringBuffer().append("Unknown format : ").append(this.format).toString());
    }

    this.currentFrame = 0;
    // Frame 0 decodes pngData as assembled, which for format 1 already holds the first palette.
    this.frames[0] = Image.createImage(this.pngData, 0, this.pngData.length);
    this.frameWidth = this.frames[0].getWidth() / this.columns;
    this.frameHeight = this.frames[0].getHeight();

    if (this.format == 1)
    {
        // swap each frame's palette chunk into the shared PNG and decode it
        for (i = 1; i < this.frameChunks.length; i++)
        {
            // Overwrites the palette chunk's type, entries and CRC in place and leaves the length
            // field before it unchanged; this works because every entry of frameChunks has the
            // same size.
            System.arraycopy(this.frameChunks[i], 0, this.pngData, this.frameDataOffset, this.frameChunks[0].length);

            try
            {
                // A palette whose image fails to decode leaves a null entry in frames instead of
                // aborting the load.
                this.frames[i] = Image.createImage(this.pngData, 0, this.pngData.length);
            }
            catch (Exception ex)
            {
            }
        }

        // Palettes and PNG bytes are dropped once decoded, to free memory.
        this.frameChunks = (byte[][]) null;
    }

    this.pngData = null;
    System.gc();
}

private void readRawFrame(InputStream stream) throws Exception
{
    // A two-byte big-endian length, then that many PNG bytes; readFully throws if the stream ends
    // early.
    this.pngData = new byte[stream.read() << 8 | stream.read()];
    new DataInputStream(stream).readFully(this.pngData);
}

/**
 * Reads several palettes sharing one image body and assembles a PNG whose
 * PLTE chunk (type, entries and CRC) can be replaced per frame.
 */
private void readMultiFrame(InputStream stream) throws Exception
{
    int i;

    // A frame-count byte, then a palette entry-count byte; the chunk data is 3 bytes per entry, so
    // 16 entries give 48. At least one frame is needed, because frameChunks[0] sizes the copies
    // below.
    int frameCount = stream.read();
    int paletteChunkLength = stream.read() * 3;
    byte[] paletteChunk = new byte[paletteChunkType.length + paletteChunkLength];
    System.arraycopy(paletteChunkType, 0, paletteChunk, 0, paletteChunkType.length);

    // Full chunk size is a 4-byte length, a 4-byte type, the data and a 4-byte CRC; 16 entries
    // give 60.
    int headerSize = 4 + paletteChunkType.length + paletteChunkLength + 4;
    this.frameChunks = new byte[frameCount][paletteChunkType.length + paletteChunkLength + 4];

    for (i = 0; i < frameCount; i++)
    {
        // paletteChunk is reused for every frame, so each read is copied into frameChunks[i]
        // before the next read overwrites it.
        new DataInputStream(stream).readFully(paletteChunk, paletteChunkType.length, paletteChunkLength);
        System.arraycopy(paletteChunk, 0, this.frameChunks[i], 0, paletteChunk.length);
        // The CRC covers the chunk type and data but not the length, as PNG requires.
        System.arraycopy(crcOf(paletteChunk), 0, this.frameChunks[i], paletteChunk.length, 4);
    }

    // Bytes placed between the signature and the palette chunk, prefixed by a two-byte big-endian
    // length.
    byte[] unknownChunk = new byte[(stream.read() << 8) + stream.read()];
    new DataInputStream(stream).readFully(unknownChunk);

    // Everything after the palette chunk, with the same kind of length prefix.
    byte[] trailer = new byte[(stream.read() << 8) + stream.read()];
    new DataInputStream(stream).readFully(trailer);

    this.pngData = new byte[pngSignature.length + unknownChunk.length + headerSize + trailer.length];
    int dataOffset = 0;
    System.arraycopy(pngSignature, 0, this.pngData, dataOffset, pngSignature.length);
    dataOffset += pngSignature.length;

    System.arraycopy(unknownChunk, 0, this.pngData, dataOffset, unknownChunk.length);
    dataOffset += unknownChunk.length;

    // Writes the palette data length as the chunk's 4-byte big-endian length field; 48 becomes 0,
    // 0, 0, 48.
    System.arraycopy(crcToBytes(paletteChunkLength), 0, this.pngData, dataOffset, 4);
    dataOffset += 4;
    // Remembered so that readFrom can overwrite just this chunk for later frames.
    this.frameDataOffset = dataOffset;

    this.currentFrame = 0;
    System.arraycopy(this.frameChunks[this.currentFrame], 0, this.pngData, dataOffset, this.frameChunks[0].length);
    dataOffset += this.frameChunks[0].length;

    System.arraycopy(trailer, 0, this.pngData, dataOffset, trailer.length);
}

/**
 * Records the caller's clip so the draw methods can intersect with it and put it back afterwards.
 */
private void saveClip(Graphics graphics)
{
    this.savedClipX = graphics.getClipX();
    this.savedClipY = graphics.getClipY();
    this.savedClipWidth = graphics.getClipWidth();
    this.savedClipHeight = graphics.getClipHeight();
}

private void restoreClip(Graphics graphics)
{
    graphics.setClip(this.savedClipX, this.savedClipY, this.savedClipWidth, this.savedClipHeight);
}

/**
 * Draws the top-left frame-sized region of the current image, transformed. flipped true uses
 * TRANS_MIRROR (left-right); false uses TRANS_MIRROR_ROT180, which turns the region upside down.
 * Alignment uses MIDP anchor values: RIGHT 8, HCENTER 1, BOTTOM 32, BASELINE 64 and VCENTER 2.
 */
public final void drawMirrored(Graphics graphics, int x, int y, int alignment, boolean flipped)
{
    if (clipSaved)
    {
        this.saveClip(graphics);
    }

    // RIGHT is checked before HCENTER, so the frame is right-aligned if both bits are set; x 100
    // with frameWidth 16 and RIGHT draws from 84.
    if ((alignment & 8) != 0)
    {
        x -= this.frameWidth;
    }
    else if ((alignment & 1) != 0)
    {
        x -= this.frameWidth / 2;
    }

    if ((alignment & 32) != 0 || (alignment & 64) != 0)
    {
        y -= this.frameHeight;
    }
    else if ((alignment & 2) != 0)
    {
        y -= this.frameHeight / 2;
    }

    if (this.clipToBounds)
    {
        graphics.setClip(x, y, this.frameWidth, this.frameHeight);
    }

    graphics.drawRegion(this.frames[this.currentFrame], 0, 0, this.frameWidth, this.frameHeight, flipped ? Sprite.TRANS_MIRROR : Sprite.TRANS_MIRROR_ROT180, x, y, Graphics.TOP | Graphics.LEFT);

    // With no saved clip, the clip is reset to the full screen only if clipToBounds changed it.
    if (clipSaved)
    {
        this.restoreClip(graphics);
    }
    else if (this.clipToBounds)
    {
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }
}

/**
 * Same alignment and clip handling as drawMirrored, but draws the whole current image
 * untransformed at the adjusted position.
 */
public final void drawImageAt(Graphics graphics, int x, int y, int alignment)
{
    if (clipSaved)
    {
        this.saveClip(graphics);
    }

    if ((alignment & 8) != 0)
    {
        x -= this.frameWidth;
    }
    else if ((alignment & 1) != 0)
    {
        x -= this.frameWidth / 2;
    }

    if ((alignment & 32) != 0 || (alignment & 64) != 0)
    {
        y -= this.frameHeight;
    }
    else if ((alignment & 2) != 0)
    {
        y -= this.frameHeight / 2;
    }

    if (this.clipToBounds)
    {
        graphics.setClip(x, y, this.frameWidth, this.frameHeight);
    }

    graphics.drawImage(this.frames[this.currentFrame], x, y, Graphics.TOP | Graphics.LEFT);

    if (clipSaved)
    {
        this.restoreClip(graphics);
    }
    else if (this.clipToBounds)
    {
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }
}

/**
 * Draws one frameWidth-wide column of the current image by clipping to the frame rectangle and
 * shifting the image left by columnIndex columns.
 */
public final void drawColumn(Graphics graphics, int x, int y, int columnIndex, int alignment)
{
    if ((alignment & 8) != 0)
    {
        x -= this.frameWidth;
    }
    else if ((alignment & 1) != 0)
    {
        x -= this.frameWidth / 2;
    }

    if ((alignment & 32) != 0 || (alignment & 64) != 0)
    {
        y -= this.frameHeight;
    }
    else if ((alignment & 2) != 0)
    {
        y -= this.frameHeight / 2;
    }

    // bit 0x80 counts columns from the right
    if ((alignment & 128) != 0)
    {
        // With columns 4, index 1 becomes 4 - 1 - 1 = 2.
        columnIndex = this.columns - columnIndex - 1;
    }

    if (clipSaved)
    {
        this.saveClip(graphics);
    }

    // Intersects the column rectangle with the caller's clip, so drawing stays inside it.
    if (!this.clipToBounds && clipSaved)
    {
        this.intersectX = Math.max(x, this.savedClipX);
        this.intersectWidth = Math.min(x + this.frameWidth, this.savedClipX + this.savedClipWidth) - this.intersectX;
        this.intersectY = Math.max(y, this.savedClipY);
        this.intersectHeight = Math.min(y + this.frameHeight, this.savedClipY + this.savedClipHeight) - this.intersectY;

        if (this.intersectWidth < 0 || this.intersectHeight < 0)
        {
            // Nothing is visible; returning here is harmless because the clip has not been changed
            // yet. A zero width or height still passes and draws nothing.
            return;
        }

        graphics.setClip(this.intersectX, this.intersectY, this.intersectWidth, this.intersectHeight);
    }
    else
    {
        graphics.setClip(x, y, this.frameWidth, this.frameHeight);
    }

    // With frameWidth 16 and column 2 at x 100, the image is drawn at 68, so the clip over
    // 100..115 shows source pixels 32..47.
    graphics.drawImage(this.frames[this.currentFrame], x - columnIndex * this.frameWidth, y, Graphics.TOP | Graphics.LEFT);

    if (clipSaved)
    {
        this.restoreClip(graphics);
    }
    else
    {
        // Unlike drawImageAt, this method always changes the clip, so it always resets it when no
        // caller clip was saved.
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }
}

/**
 * Draws a width by height area of the current image, starting at sourceX, sourceY, at position x,
 * y; it uses clip plus offset rather than drawRegion, so no transform is applied.
 */
public final void drawClippedRegion(Graphics graphics, int x, int y, int sourceX, int sourceY, int width, int height, int alignment)
{
    // HCENTER is tested before RIGHT and VCENTER before BOTTOM here, the reverse of the other draw
    // methods, which matters only when both bits are set.
    if ((alignment & 1) != 0)
    {
        x -= width / 2;
    }
    else if ((alignment & 8) != 0)
    {
        x -= width;
    }

    if ((alignment & 2) != 0)
    {
        y -= height / 2;
    }
    else if ((alignment & 32) != 0 || (alignment & 64) != 0)
    {
        y -= height;
    }

    if (clipSaved)
    {
        this.saveClip(graphics);
    }

    if (!this.clipToBounds && clipSaved)
    {
        this.intersectX = Math.max(x, this.savedClipX);
        this.intersectWidth = Math.min(x + width, this.savedClipX + this.savedClipWidth) - this.intersectX;
        this.intersectY = Math.max(y, this.savedClipY);
        this.intersectHeight = Math.min(y + height, this.savedClipY + this.savedClipHeight) - this.intersectY;

        if (this.intersectWidth < 0 || this.intersectHeight < 0)
        {
            return;
        }

        graphics.setClip(this.intersectX, this.intersectY, this.intersectWidth, this.intersectHeight);
    }
    else
    {
        graphics.setClip(x, y, width, height);
    }

    // Offsetting by the source corner puts pixel sourceX, sourceY at x, y; source 32, 0 drawn at
    // 10, 10 places the image at -22, 10.
    graphics.drawImage(this.frames[this.currentFrame], x - sourceX, y - sourceY, Graphics.TOP | Graphics.LEFT);

    if (clipSaved)
    {
        graphics.setClip(this.savedClipX, this.savedClipY, this.savedClipWidth, this.savedClipHeight);
    }
    else
    {
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }
}

/**
 * Fills a width by height rectangle at x, y with cells of tileWidth by tileHeight. Each cell draws
 * the whole current image shifted up and left by offsetX and offsetY and clipped to that cell.
 * tileWidth and tileHeight must be positive or the loops never end.
 */
public final void drawTiled(Graphics graphics, int x, int y, int width, int height, int offsetX, int offsetY, int tileWidth, int tileHeight)
{
    int tileY = 0;

    if (clipSaved)
    {
        this.saveClip(graphics);
    }

    for (; tileY < height; tileY += tileHeight)
    {
        // The last row and column of cells are cut to fit: width 50 with tileWidth 16 gives cells
        // 16, 16, 16 and 2 wide.
        int currentTileHeight = Math.min(tileY + tileHeight, height) - tileY;
        int tileX = 0;

        while (tileX < width)
        {
            int currentTileWidth = Math.min(tileX + tileWidth, width) - tileX;

            // Without a saved clip, or with clipToBounds set, each cell is clipped to itself only.
            if (this.clipToBounds || !clipSaved)
            {
                graphics.setClip(x + tileX, y + tileY, currentTileWidth, currentTileHeight);
            }
            else
            {
                this.intersectX = Math.max(x + tileX, this.savedClipX);
                this.intersectWidth = Math.min(x + tileX + currentTileWidth, this.savedClipX + this.savedClipWidth) - this.intersectX;
                this.intersectY = Math.max(y + tileY, this.savedClipY);
                this.intersectHeight = Math.min(y + tileY + currentTileHeight, this.savedClipY + this.savedClipHeight) - this.intersectY;

                if (this.intersectWidth < 0 || this.intersectHeight < 0)
                {
                    // Skips only this tile; later tiles and rows are still tried.
                    tileX += tileWidth;
                    continue;
                }

                graphics.setClip(this.intersectX, this.intersectY, this.intersectWidth, this.intersectHeight);
            }

            graphics.drawImage(this.frames[this.currentFrame], x + tileX - offsetX, y + tileY - offsetY, Graphics.TOP | Graphics.LEFT);

            tileX += tileWidth;
        }
    }

    if (clipSaved)
    {
        this.restoreClip(graphics);
    }
    else
    {
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }
}

/**
 * Replaces palette entries of the PLTE chunk at a fixed offset in PNG data
 * and recomputes the chunk CRC. A null oldColors blacks out every entry.
 */
public static void recolorPalette(byte[] pngData, int chunkOffset, int[] oldColors, int[] newColors)
{
    // Exceptions are swallowed; entries already rewritten stay changed, and the CRC is then not
    // updated.
    try
    {
        // Reads the low 24 bits of the chunk length from chunkOffset + 34..36; the chunk type
        // follows at +37 and the entries at +41, 3 bytes each.
        int chunkLength = (pngData[chunkOffset + 34] & 0xFF) << 16 | (pngData[chunkOffset + 35] & 0xFF) << 8 | pngData[chunkOffset + 36] & 0xFF;
        int colorCount = chunkLength / 3;

        for (int i = 0; i < colorCount; i++)
        {
            int color = (pngData[chunkOffset + 41 + i * 3] & 0xFF) << 16 | (pngData[chunkOffset + 42 + i * 3] & 0xFF) << 8 | pngData[chunkOffset + 43 + i * 3] & 0xFF;
            boolean found = false;

            if (oldColors != null)
            {
                // Loops up to newColors.length, so oldColors must be at least that long; the first
                // matching old colour wins. Entry 0xFF0000 with old {0x00FF00, 0xFF0000} and new
                // {0x0000FF, 0x808080} becomes 0x808080, and unmatched entries stay as they are.
                for (int j = 0, length = newColors.length; j < length; j++)
                {
                    if (oldColors[j] == color)
                    {
                        color = newColors[j];
                        found = true;
                        break;
                    }
                }
            }
            else
            {
                color = 0;
                found = true;
            }

            if (found)
            {
                pngData[chunkOffset + 41 + i * 3] = (byte) ((color >> 16) & 0xFF);
                pngData[chunkOffset + 42 + i * 3] = (byte) ((color >> 8) & 0xFF);
                pngData[chunkOffset + 43 + i * 3] = (byte) (color & 0xFF);
            }
        }

        // The CRC spans the 4 type bytes and the 3 * colorCount data bytes, and it is written
        // right after the data.
        int crcDataLength = (colorCount * 3) + 4;
        // crcTable is built here if crcOf has not run yet.
        if (crcTable == null)
        {
            initCrcTable();
        }

        long crc = 0xFFFFFFFFL;
        int j = 0;

        while (j < crcDataLength)
        {
            // Masking after the xor discards the byte's sign extension, so only its 8 bits affect
            // the table index.
            crc = crcTable[(int) ((crc ^ pngData[chunkOffset + 37 + j]) & 0xFF)] ^ (crc >> 8);
            j++;
        }

        crc ^= 0xFFFFFFFFL;
        pngData[chunkOffset + 37 + crcDataLength] = (byte) ((crc >> 24) & 0xFF);
        pngData[chunkOffset + 38 + crcDataLength] = (byte) ((crc >> 16) & 0xFF);
        pngData[chunkOffset + 39 + crcDataLength] = (byte) ((crc >> 8) & 0xFF);
        pngData[chunkOffset + 40 + crcDataLength] = (byte) (crc & 0xFF);
    }
    catch (Exception ex)
    {
    }
}

/** Writes the value big-endian into a shared 4-byte buffer. */
private static byte[] crcToBytes(int crcValue)
{
    crcBytes[3] = (byte) (crcValue & 0xFF);
    crcValue >>= 8;
    crcBytes[2] = (byte) (crcValue & 0xFF);
    crcValue >>= 8;
    crcBytes[1] = (byte) (crcValue & 0xFF);
    // After the two earlier 8-bit shifts, one more shift here leaves the top byte, so 0x12345678
    // yields 0x12, 0x34, 0x56, 0x78.
    crcBytes[0] = (byte) ((crcValue >> 8) & 0xFF);
    return crcBytes;
}

/**
 * Computes the table-driven CRC over all of data, with an initial value and final xor of
 * 0xFFFFFFFF, and returns it big-endian in the shared crcBytes buffer.
 */
private static byte[] crcOf(byte[] data)
{
    if (crcTable == null)
    {
        initCrcTable();
    }

    long crc = 0xFFFFFFFFL;

    for (byte b : data)
    {
        crc = crcTable[(int) ((crc ^ b) & 0xFF)] ^ (crc >> 8);
    }

    crc ^= 0xFFFFFFFFL;
    return crcToBytes((int) crc);
}

/**
 * Builds the byte-wise lookup table for the reflected CRC-32 polynomial 0xEDB88320, the CRC that
 * PNG chunks use; each entry is the CRC state after shifting its index through 8 bits.
 */
private static void initCrcTable()
{
    crcTable = new long[256];

    for (int n = 0; n < 256; n++)
    {
        long c = n;

        for (int k = 0; k < 8; k++)
        {
            if ((c & 1L) == 1L)
            {
                c = 0xEDB88320L ^ (c >> 1);
            }
            else
            {
                c >>= 1;
            }
        }

        crcTable[n] = c;
    }
}

/**
 * Runs when the class loads, so Top12Game's screen size must already be set by then; rowBuffer and
 * the clip-reset size come from it.
 */
static
{
    fading = false;
    clipSaved = false;
    screenWidth = Top12Game.screenWidth;
    screenHeight = Top12Game.screenHeight;
    rowBuffer = new int[Top12Game.screenWidth];
    paletteChunkType = new byte[] {80, 76, 84, 69};
    pngSignature = new byte[] {-119, 80, 78, 71, 13, 10, 26, 10};
    shadeTable = null;
    // Starts true, so the first paintShaded call with a non-negative mode builds the table.
    shadeTableReady = true;
    crcBytes = new byte[4];
}
}
