/*
 * Loads a sprite sheet from a ready MIDP Image, from raw encoded image bytes in a stream, or by
 * building a PNG from a stream that carries several palettes. It then draws parts of the sheet
 * through the Graphics clip. The sheet is split into equal columns, and each draw sets a clip
 * rectangle and draws the whole image offset so only the wanted part shows. For palette streams
 * the built bytes stay in data, and setFrame overwrites the palette chunk at frameOffset and
 * decodes again. The static clipEnabled, screenWidth and screenHeight decide whether a draw ends
 * by restoring the caller's clip or by resetting the clip to the full screen.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimatedImage
{
    private int format;
    /**
     * For format 1, the full built PNG bytes, kept so setFrame can swap palettes in place; format
     * 0 clears it once decoded.
     */
    private byte[] data;
    
    public Image image;
    public int frameWidth;
    public int frameHeight;
    public int columns;
    
    /**
     * When true, drawAnchored clips to one frame, and the other draw methods use their own
     * rectangle without intersecting the caller's clip.
     */
    public boolean clipToFrame = false;
    
    /**
     * One row per palette: chunk type, palette bytes and 4-byte CRC, the exact bytes placed at
     * frameOffset in data.
     */
    private byte[][] frames;
    private int frameOffset;
    private int currentFrame;
    
    private int savedClipX, savedClipY, savedClipW, savedClipH;
    private int clipX, clipY, clipW, clipH;
    
    /**
     * Shared by all instances; when false, each clipped draw ends with the clip at
     * 0,0,screenWidth,screenHeight instead of the caller's clip.
     */
    public static boolean clipEnabled = false;
    public static int screenWidth;
    public static int screenHeight;

    /**
     * Shared 4-byte scratch returned by intToBytes and crc32; each call overwrites it, so callers
     * copy it out before the next call.
     */
    private static byte[] intBytes;
    private static long[] crcTable;
    private static  final byte[] paletteChunkType = { 80, 76, 84, 69 };
    private static  final byte[] pngSignature = { -119, 80, 78, 71, 13, 10, 26, 10 };

    public AnimatedImage(final Image image) {
        this.columns = 1;
        this.format = 0;
        this.image = image;
        this.frameWidth = this.image.getWidth() / this.columns;
        this.frameHeight = this.image.getHeight();
    }
    
    /**
     * Any exception while reading is dropped, leaving only the fields set so far; image may stay
     * null.
     */
    public AnimatedImage(final InputStream inputStream) {
        try {
            this.readFrom(inputStream);
        }
        catch (Exception ex) {}
    }
    
    /**
     * data and frames are shared with other, not copied, so setFrame on either instance rewrites
     * bytes both hold, though each keeps its own decoded image.
     */
    public AnimatedImage(final AnimatedImage other) {
        this.frameWidth = other.frameWidth;
        this.frameHeight = other.frameHeight;
        this.columns = other.columns;
        this.format = other.format;
        this.image = Image.createImage(other.image);
        this.data = other.data;
        this.frames = other.frames;
        this.frameOffset = other.frameOffset;
        this.currentFrame = other.currentFrame;
    }
    
    private void readFrom(final InputStream inputStream) throws Exception {
        // Two header bytes: the format, then the number of equal-width columns in the sheet.
        this.format = (inputStream.read() & 0xFF);
        this.columns = (inputStream.read() & 0xFF);
        switch (this.format) {
            case 0: {
                this.readRaw(inputStream);
                break;
            }
            case 1: {
                this.readFrames(inputStream);
                break;
            }
            default: {
                throw new Exception("Unknown format : " + this.format);
            }
        }
        this.image = Image.createImage(this.data, 0, this.data.length);
        this.frameWidth = this.image.getWidth() / this.columns;
        this.frameHeight = this.image.getHeight();
        // Only format 1 needs the encoded bytes again, for setFrame.
        if (this.format == 0) {
            this.data = null;
        }
    }
    
    private void readRaw(final InputStream in) throws Exception {
        // The length is a 16-bit big-endian count, so raw data is at most 65535 bytes.
        int high = in.read();
        this.data = new byte[high << 8 | in.read()];
        // readFully repeats reads until the array is full.
        new DataInputStream(in).readFully(this.data);
    }
    
    /**
     * Builds a PNG from header and trailing data with a PLTE chunk in between;
     * each frame is a separate palette (chunk type, colours and CRC) that can be swapped in.
     */
    private void readFrames(final InputStream in) throws Exception {
        // Palettes are given as colour counts at 3 bytes each, so 16 colours give paletteSize 48.
        final int frameCount = in.read();
        final int paletteSize = in.read() * 3;
        final byte[] plte = new byte[paletteChunkType.length + paletteSize];
        System.arraycopy(paletteChunkType, 0, plte, 0, paletteChunkType.length);
        // Length field, type, data and CRC: with paletteSize 48 this is 4+4+48+4 = 60 bytes.
        final int plteChunkSize = 4 + paletteChunkType.length + paletteSize + 4;
        this.frames = new byte[frameCount][paletteChunkType.length + paletteSize + 4];
        for (int i = 0; i < frameCount; ++i) {
            // The type bytes copied earlier stay in place; only the palette part is refilled
            // before each frame's CRC is taken.
            new DataInputStream(in).readFully(plte, paletteChunkType.length, paletteSize);
            System.arraycopy(plte, 0, this.frames[i], 0, plte.length);
            System.arraycopy(crc32(plte), 0, this.frames[i], plte.length, 4);
        }
        final int headerLength = (in.read() << 8) + in.read();
        final byte[] ihdr = new byte[headerLength];
        new DataInputStream(in).readFully(ihdr);
        final int restLength = (in.read() << 8) + in.read();
        final byte[] rest = new byte[restLength];
        new DataInputStream(in).readFully(rest);
        // Layout: signature, header bytes, palette chunk filled from frame 0, then the rest.
        this.data = new byte[AnimatedImage.pngSignature.length + headerLength + plteChunkSize + restLength];
        int idx = 0;
        System.arraycopy(AnimatedImage.pngSignature, 0, this.data, idx, AnimatedImage.pngSignature.length);
        idx += AnimatedImage.pngSignature.length;
        System.arraycopy(ihdr, 0, this.data, idx, headerLength);
        idx += headerLength;
        // The length field counts only the palette bytes, not the type or the CRC.
        System.arraycopy(intToBytes(paletteSize), 0, this.data, idx, 4);
        this.frameOffset = idx += 4;
        this.currentFrame = 0;
        System.arraycopy(this.frames[this.currentFrame], 0, this.data, this.frameOffset, this.frames[0].length);
        idx += this.frames[0].length;
        System.arraycopy(rest, 0, this.data, idx, restLength);
    }
    
    private void saveClip(final Graphics graphics) {
        this.savedClipX = graphics.getClipX();
        this.savedClipY = graphics.getClipY();
        this.savedClipW = graphics.getClipWidth();
        this.savedClipH = graphics.getClipHeight();
    }
    
    private void restoreClip(final Graphics graphics) {
        graphics.setClip(this.savedClipX, this.savedClipY, this.savedClipW, this.savedClipH);
    }
    
    /**
     * Draws the whole image, anchored by the frame size: with HCENTER (1), frameWidth 30 and x
     * 100, drawing starts at 85. RIGHT (8) wins over HCENTER, and BOTTOM (32) or BASELINE (64)
     * wins over VCENTER (2).
     */
    public final void drawAnchored(final Graphics graphics, int x, int y, final int anchor) {
        if (clipEnabled) this.saveClip(graphics);
        if ((anchor & 0x8) != 0x0) x -= this.frameWidth;
        else if ((anchor & 0x1) != 0x0) x -= this.frameWidth / 2;
        if ((anchor & 0x20) != 0x0 || (anchor & 0x40) != 0x0) y -= this.frameHeight;
        else if ((anchor & 0x2) != 0x0) y -= this.frameHeight / 2;
        if (this.clipToFrame) graphics.setClip(x, y, this.frameWidth, this.frameHeight);
        graphics.drawImage(this.image, x, y, 20);
        if (clipEnabled) this.restoreClip(graphics);
        else if (this.clipToFrame) graphics.setClip(0, 0, AnimatedImage.screenWidth, AnimatedImage.screenHeight);
    }
    /**
     * The clip covers one frame at x,y, and the image is drawn frame*frameWidth further left: with
     * frameWidth 16, x 50 and frame 2 it starts at 18, so sheet pixels 32 to 47 show.
     */
    public final void drawFrame(final Graphics graphics, int x, int y, int frame, int anchor) {
        if ((anchor & 0x8) != 0x0) x -= this.frameWidth;
        else if ((anchor & 0x1) != 0x0) x -= this.frameWidth / 2;
        if ((anchor & 0x20) != 0x0 || (anchor & 0x40) != 0x0) y -= this.frameHeight;
        else if ((anchor & 0x2) != 0x0) y -= this.frameHeight / 2;
        // Bit 0x80 counts columns from the right: with 4 columns, frame 1 becomes 2.
        if ((anchor & 0x80) != 0x0) frame = this.columns - frame - 1;
        if (clipEnabled) this.saveClip(graphics);
        // The frame rectangle is intersected with the caller's saved clip, so drawing stays inside
        // both.
        if (!this.clipToFrame && clipEnabled) {
            // intersect the frame rectangle with the saved clip
            this.clipX = Math.max(x, this.savedClipX);
            this.clipW = Math.min(x + this.frameWidth, this.savedClipX + this.savedClipW) - this.clipX;
            this.clipY = Math.max(y, this.savedClipY);
            this.clipH = Math.min(y + this.frameHeight, this.savedClipY + this.savedClipH) - this.clipY;
            graphics.setClip(this.clipX, this.clipY, this.clipW, this.clipH);
        }
        else graphics.setClip(x, y, this.frameWidth, this.frameHeight);
        graphics.drawImage(this.image, x - frame * this.frameWidth, y, 20);
        if (clipEnabled) this.restoreClip(graphics);
        else graphics.setClip(0, 0, AnimatedImage.screenWidth, AnimatedImage.screenHeight);
    }
    /**
     * Here HCENTER is tested before RIGHT and VCENTER before BOTTOM, the reverse of drawFrame's
     * order when both bits are set.
     */
    public final void drawRegion(final Graphics graphics, int x, int y, int srcX, int srcY, int width, int height, final int anchor) {
        if ((anchor & 1) != 0) x -= width / 2;
        else if ((anchor & 8) != 0) x -= width;
        if ((anchor & 2) != 0) y -= height/2;
        else if ((anchor & 32) != 0 || (anchor & 64) != 0) y -= height;
        if (clipEnabled) this.saveClip(graphics);
        if (!this.clipToFrame && clipEnabled) {
            this.clipX = Math.max(x, this.savedClipX);
            this.clipW = Math.min(x + width, this.savedClipX + this.savedClipW) - this.clipX;
            this.clipY = Math.max(y, this.savedClipY);
            this.clipH = Math.min(y + height, this.savedClipY + this.savedClipH) - this.clipY;
            graphics.setClip(this.clipX, this.clipY, this.clipW, this.clipH);
        }
        else graphics.setClip(x, y, width, height);
        // The offset puts sheet pixel srcX,srcY at x,y inside the clip.
        graphics.drawImage(this.image, x - srcX, y - srcY, 20);
        if (clipEnabled) this.restoreClip(graphics);
        else graphics.setClip(0, 0, AnimatedImage.screenWidth, AnimatedImage.screenHeight);
    }
    /**
     * Repeats the tileWidth×tileHeight source part across width×height and trims the last column
     * and row: width 50 with tileWidth 20 gives cells of 20, 20 and 10.
     */
    public final void drawTiled(final Graphics graphics, int x, final int y, int width, int height, final int srcX, final int srcY, final int tileWidth, final int tileHeight) {
        // The caller's clip is saved once, since every cell replaces the clip.
        if (clipEnabled) this.saveClip(graphics);
        int row = 0;
        while (row < height) {
            int col = 0;
            final int cellHeight = Math.min(row + tileHeight, height) - row;
            while (col < width) {
                final int cellWidth = Math.min(col + tileWidth, width) - col;
                if (!this.clipToFrame && clipEnabled) {
                    this.clipX = Math.max(x + col, this.savedClipX);
                    this.clipW = Math.min(x + col + cellWidth, this.savedClipX + this.savedClipW) - this.clipX;
                    this.clipY = Math.max(y + row, this.savedClipY);
                    this.clipH = Math.min(y + row + cellHeight, this.savedClipY + this.savedClipH) - this.clipY;
                    graphics.setClip(this.clipX, this.clipY, this.clipW, this.clipH);
                }
                else graphics.setClip(x + col, y + row, cellWidth, cellHeight);
                graphics.drawImage(this.image, x + col - srcX, y + row - srcY, 20);
                col += tileWidth;
            }
            row += tileHeight;
        }
        if (clipEnabled) this.restoreClip(graphics);
        else graphics.setClip(0, 0, AnimatedImage.screenWidth, AnimatedImage.screenHeight);
    }
    /**
     * Works only on images built by readFrames; asking for the current frame does nothing, and a
     * failed decode keeps the previous image.
     */
    public final void setFrame(final int f) {
        if (this.currentFrame != f) {
            this.currentFrame = f;
            // The length field stays valid because all frames share one paletteSize.
            System.arraycopy(this.frames[this.currentFrame], 0, this.data, this.frameOffset, this.frames[0].length);
            try {
                this.image = Image.createImage(this.data, 0, this.data.length);
            }
            catch (Exception ex) {}
        }
    }
    
    static {
        AnimatedImage.intBytes = new byte[4];
        AnimatedImage.crcTable = null;
    }
    
    /**
     * Big-endian, as the PNG length and CRC fields need.
     */
    private static byte[] intToBytes(final int i) {
        AnimatedImage.intBytes[3] = (byte)(i & 0xFF);
        AnimatedImage.intBytes[2] = (byte)(i >> 8 & 0xFF);
        AnimatedImage.intBytes[1] = (byte)(i >> 8 >> 8 & 0xFF);
        AnimatedImage.intBytes[0] = (byte)(i >> 8 >> 8 >> 8 & 0xFF);
        return AnimatedImage.intBytes;
    }
    
    /**
     * CRC-32 with an all-ones start and a final inversion, taken over the type and palette bytes.
     */
    private static byte[] crc32(final byte[] bytes) {
        if (AnimatedImage.crcTable == null) initCrcTable();
        long crc = 4294967295L;
        for (final byte b : bytes) {
            // Masking with 255 keeps the low byte, so a negative Java byte still indexes the table
            // correctly.
            crc = AnimatedImage.crcTable[(int)((crc ^ b) & 255L)] ^ crc >> 8;
        }
        return intToBytes((int)(crc ^ 4294967295L));
    }
    
    /**
     * Builds the lookup table once, with one entry per byte value from the reflected polynomial.
     */
    private static void initCrcTable() {
        AnimatedImage.crcTable = new long[256];
        int i = 0;
        while (i < 256) {
            long value = i;
            int bit = 0;
            while (bit < 8) {
                if ((value & 1L) == 1L) value = 0xedb88320L ^ value >> 1;
                else value >>= 1;
                ++bit;
            }
            AnimatedImage.crcTable[i] = value;
            ++i;
        }
    }
}
