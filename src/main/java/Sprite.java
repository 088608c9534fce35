/*
 * Builds images from a small binary sprite format and draws them as whole images, single frames of
 * a horizontal strip, clipped source regions or tiles, controlling each draw through the Graphics
 * clip. Kind 0 streams carry ready image bytes; kind 1 streams carry a header, a trailer and one
 * palette chunk per frame, which the constructor joins into one byte array so setFrame can swap
 * the palette bytes and decode a new Image. remapPalette rewrites colors inside encoded image
 * bytes and recomputes the chunk checksum with crc32, which, like toBytes4, returns a static
 * buffer that the next call overwrites. drawTiled, drawRegion and drawAnchored end by setting the
 * clip to the static screenWidth by screenHeight, and draw does the same when clipEnabled is set,
 * so those fields must be set before drawing.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {
    /**
     * CRC-32 lookup table, built by crc32 on first use and kept afterwards.
     */
    private static long[] crcTable;
    public static int screenHeight;
    public static int screenWidth;
    /**
     * Shared 4-byte result of toBytes4 and crc32; each call overwrites it, so callers copy it out
     * before the next call.
     */
    private static byte[] bytesBuffer = new byte[4];
	 /**
	  * Index in data where the current frame's palette chunk begins; set only for kind 1.
	  */
	 private int frameOffset;
    /**
     * Stream format: 0 for plain image bytes, 1 for palette-swapped frames.
     */
    private int kind;
    public int frameWidth;
    public int frameHeight;
    /**
     * Number of frames laid side by side in the image; frameWidth is the image width divided by
     * it.
     */
    public int columns;
    /**
     * Kind 1 frames, each a palette chunk followed by its 4-byte CRC, all of the same length.
     */
    private byte[][] frames;
    private int currentFrame;
    private int clipX;
    private int clipY;
    private int clipW;
    private int clipH;
    /**
     * Caller's clip as recorded by saveClip, for restoreClip.
     */
    private int savedClipX;
    private int savedClipY;
    private int savedClipWidth;
    private int savedClipHeight;
    public Image image;
    /**
     * Assembled encoded image bytes that setFrame patches and decodes again; null after
     * releaseBuffers.
     */
    private byte[] data;
    /**
     * When set, draw clips to one frame and then resets the clip to the screen; when clear, draw
     * leaves the clip alone.
     */
    public boolean clipEnabled;

    /**
     * Computes the CRC-32 of the whole array with the table method: it starts from all ones, folds
     * in each byte through the table and inverts the result at the end, returning it big-endian in
     * the shared bytesBuffer.
     */
    private static final byte[] crc32(final byte[] bytes) {
        if (Sprite.crcTable == null) {
            Sprite.crcTable = new long[256];
            // Each entry is its index shifted right eight times, xoring in the polynomial whenever
            // a 1 bit drops out.
            for (int i = 0; i < 256; ++i) {
                long entry = i;
                for (int j = 0; j < 8; ++j) {
                    if ((entry & 0x1L) == 0x1L) {
                        entry = (0xEDB88320L ^ entry >> 1);
                    } else {
                        entry >>= 1;
                    }
                }
                Sprite.crcTable[i] = entry;
            }
        }
        long crc = 4294967295L;
        for (int i = 0; i < bytes.length; ++i) {
            // Masking with 0xFF drops the sign extension of negative bytes, so the index stays in
            // 0 to 255.
            crc = (Sprite.crcTable[(int)((crc ^ bytes[i]) & 0xFFL)] ^ crc >> 8);
        }
        return Sprite.toBytes4((int)(crc ^ 0xFFFFFFFFL));
    }

    /**
     * Writes value big-endian into the shared buffer: 0x12345678 becomes 0x12, 0x34, 0x56, 0x78.
     */
    private static final byte[] toBytes4(final int value) {
        final int shifted = value >> 8;
        Sprite.bytesBuffer[3] = (byte)((value & 0xFF));
        Sprite.bytesBuffer[2] = (byte)(shifted & 0xFF);
        final int shiftedTwice = shifted >> 8;
        Sprite.bytesBuffer[1] = (byte)(shiftedTwice & 0xFF);
        Sprite.bytesBuffer[0] = (byte)(shiftedTwice >> 8 & 0xFF);
        return Sprite.bytesBuffer;
    }

    /**
     * Recolors the encoded image in png starting at offset. The three bytes at offset+34 give a
     * byte count, and that count divided by 3 is the number of colors. The chunk copied from
     * offset+37 holds 4 leading bytes and then one 3-byte RGB entry per color, and its CRC is
     * rewritten right after it: for 16 colors the chunk is 52 bytes and the CRC lands at
     * offset+89.
     */
    public static final void remapPalette(final byte[] png, final int offset, final int[] fromColors, final int[] toColors) {
        // Any exception, such as an offset past the array end, is swallowed, so the call fails
        // silently.
        try {
            final int colorCount = (((png[offset + 34] & 0xFF) << 16) + ((png[offset + 35] & 0xFF) << 8) + (png[offset + 36] & 0xFF)) / 3;
            final byte[] chunk = new byte[colorCount * 3 + 4];
            System.arraycopy(png, offset + 37, chunk, 0, chunk.length);
            for (int j = 0; j < colorCount; ++j) {
                int found = 0;
                final int base = j * 3;
                int rgb = ((chunk[4 + base] & 0xFF) << 16) + ((chunk[5 + base] & 0xFF) << 8) + (chunk[6 + base] & 0xFF);
                // A color equal to fromColors[l] becomes toColors[l], with the first match
                // winning, and unmatched colors stay. The loop runs to toColors.length, so
                // fromColors needs at least that many entries. With null fromColors every color
                // becomes 0, black.
                if (fromColors != null) {
                    final int length = toColors.length;
						  int l = 0;
                    for (l = 0; l < length; ++l) {
                        if (fromColors[l] == rgb) {
                            found = 1;
                            rgb = toColors[l];
                            break;
                        }
                    }
                }else{
					 found = 1;
                    rgb = 0;
						  
				 }
                if (found != 0) {
                    chunk[4 + base] = (byte)(rgb >> 16 & 0xFF);
                    chunk[5 + base] = (byte)(rgb >> 8 & 0xFF);
                    chunk[6 + base] = (byte)(rgb & 0xFF);
                }
            }
            // The CRC covers the modified copy including its 4 leading bytes, and both are written
            // back only after every color is processed.
            final byte[] crc32 = crc32(chunk);
            System.arraycopy(chunk, 0, png, offset + 37, chunk.length);
            System.arraycopy(crc32, 0, png, offset + 37 + chunk.length, crc32.length);
        }
        catch (Exception ex) {}
    }

    /**
     * Records the current Graphics clip in the saved fields, for restoreClip to put back.
     */
    private final void saveClip(final Graphics graphics) {
        this.savedClipX = graphics.getClipX();
        this.savedClipY = graphics.getClipY();
        this.savedClipWidth = graphics.getClipWidth();
        this.savedClipHeight = graphics.getClipHeight();
    }

    private final void restoreClip(final Graphics graphics) {
        graphics.setClip(this.savedClipX, this.savedClipY, this.savedClipWidth, this.savedClipHeight);
    }

    /**
     * Switches a kind 1 sprite to another palette frame by copying that frame's chunk into data at
     * frameOffset and decoding the whole array again; asking for the current frame does nothing. A
     * failed decode is swallowed, keeping the old image although currentFrame already names the
     * new frame. data and frames must still exist, so this cannot follow releaseBuffers.
     */
    public final void setFrame(final int currentFrame) {
        if (this.currentFrame != currentFrame) {
            this.currentFrame = currentFrame;
            // Every frame has the length of frames[0], so the copy fills exactly the slot between
            // the length field and the trailer.
            System.arraycopy(this.frames[currentFrame], 0, this.data, this.frameOffset, this.frames[0].length);
            try {
                this.image = Image.createImage(this.data, 0, this.data.length);
            }
            catch (Exception ex) {}
        }
    }

    /**
     * Reads a kind byte and a column count, then builds and decodes the encoded image bytes for
     * that kind; columns must be non-zero because frameWidth divides by it.
     */
    public Sprite(final InputStream inputStream) {
        try {
	  	 this.kind = (inputStream.read() & 0xFF);
        this.columns = (inputStream.read() & 0xFF);
        if (kind != 0) {
            if (kind == 1) {
                // every frame holds its own palette chunk with length, type, colors and CRC
                int frame = 0;
                // Both counts are single bytes, and paletteSize is the color count times 3. chunk
                // starts with GameResources.flagBytes and is refilled for each frame, so it is
                // copied into frames[frame], with its CRC appended, before the next read.
                int frameCount = inputStream.read();
                int paletteSize = inputStream.read() * 3;
                byte[] chunk = new byte[GameResources.flagBytes.length + paletteSize];
                System.arraycopy(GameResources.flagBytes, 0, chunk, 0, GameResources.flagBytes.length);
                int frameSize = 4 + GameResources.flagBytes.length + paletteSize;
                // chunkSize adds the 4-byte length field that comes before the frame in data.
                int chunkSize = frameSize + 4;
                this.frames = new byte[frameCount][frameSize];
					 for (; frame < frameCount; frame++) {
                    // DataInputStream.readFully waits for every palette byte and throws at end of
                    // stream instead of returning a short count.
                    new DataInputStream(inputStream).readFully(chunk, GameResources.flagBytes.length, paletteSize);
                    System.arraycopy(chunk, 0, this.frames[frame], 0, chunk.length);
                    System.arraycopy(crc32(chunk), 0, this.frames[frame], chunk.length, 4);
                }
                // Header and trailer lengths are two bytes each, high byte first.
                int headerSize = (inputStream.read() << 8) + inputStream.read();
                byte[] header = new byte[headerSize];
                new DataInputStream(inputStream).readFully(header);
                int trailerSize = (inputStream.read() << 8) + inputStream.read();
                byte[] trailer = new byte[trailerSize];
                new DataInputStream(inputStream).readFully(trailer);
                // data is laid out as GameResources.rawBytes, header, paletteSize as 4 big-endian
                // bytes, the current frame's chunk and CRC, and the trailer; with a 100-byte
                // header, the length field starts 100 bytes after the prefix and frameOffset is 4
                // bytes later.
                this.data = new byte[GameResources.rawBytes.length + headerSize + chunkSize + trailerSize];
                byte[] prefix = GameResources.rawBytes;
                int prefixSize = prefix.length;
                System.arraycopy(prefix, 0, this.data, 0, prefixSize);
                int position = 0 + prefixSize;
                System.arraycopy(header, 0, this.data, position, headerSize);
                position += headerSize;
                System.arraycopy(toBytes4(paletteSize), 0, this.data, position, 4);
                this.frameOffset = (position += 4);
                this.currentFrame = 0;
                int frameLength = this.frames[0].length;
                System.arraycopy(this.frames[this.currentFrame], 0, this.data, this.frameOffset, frameLength);
                System.arraycopy(trailer, 0, this.data, position + frameLength, trailerSize);
            }
        }
        else {
            // Kind 0: a two-byte big-endian length followed by that many image bytes.
            this.data = new byte[(inputStream.read() << 8) | inputStream.read()];
            new DataInputStream(inputStream).readFully(this.data);
        }
        this.image = Image.createImage(this.data, 0, this.data.length);
        this.frameWidth = this.image.getWidth() / this.columns;
        this.frameHeight = this.image.getHeight();
        // Kind 0 never changes frame, so its raw bytes are dropped once decoded; kind 1 keeps them
        // for setFrame.
        if (this.kind == 0) {
            this.releaseBuffers();
        }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }


    /**
     * Copies the metrics and makes a new Image from source.image, while data and frames remain
     * arrays shared with source, so setFrame on either sprite rewrites the same data buffer.
     * clipEnabled starts false.
     */
    public Sprite(final Sprite source) {
        this.frameWidth = source.frameWidth;
        this.frameHeight = source.frameHeight;
        this.columns = source.columns;
        this.kind = source.kind;
        this.image = Image.createImage(source.image);
        this.data = source.data;
        this.frames = source.frames;
        this.frameOffset = source.frameOffset;
        this.currentFrame = source.currentFrame;
    }

    /**
     * Wraps an existing image as a single frame the size of the whole image.
     */
    public Sprite(final Image image) {
        this.columns = 1;
        this.image = image;
        this.frameWidth = this.image.getWidth() / this.columns;
        this.frameHeight = this.image.getHeight();
    }

    /**
     * Drops the encoded bytes and frames so they can be collected; setFrame cannot be used
     * afterwards.
     */
    public final void releaseBuffers() {
        this.data = null;
        this.frames = null;
    }

    /**
     * Builds a background of SolitaireCanvas.width by SolitaireCanvas.height by decoding a sprite
     * from the stream and repeating it. Mode 4 draws it twice, one copy below the other; mode 3
     * repeats it down a column; mode 2 covers the area in both directions; any other mode draws
     * nothing onto the new image.
     */
    public Sprite(final InputStream inputStream, final int mode) {
        System.gc();
        this.image = Image.createImage(SolitaireCanvas.width, SolitaireCanvas.height);
        final Graphics graphics = this.image.getGraphics();
        final Image image = new Sprite(inputStream).image;
            final int width = image.getWidth();
            final int height = image.getHeight();
            switch (mode) {
                case 4:
                    graphics.drawImage(image, 0, 0, 20);
                    graphics.drawImage(image, 0, height, 20);
                    break;
                case 3:
                    // Rows start at the bottom edge and move up until one reaches past the top: a
                    // 300-high screen and a 128-high tile give rows at 172, 44 and -84, so any
                    // partial row is at the top.
                    for (int i = SolitaireCanvas.height - height; i > -height; i -= height) {
                        graphics.drawImage(image, 0, i, 20);
                    }
                    break;
                case 2:
                    for (int j = SolitaireCanvas.height - height; j > -height; j -= height) {
                        // Columns likewise start at the right edge, leaving any partial tile at
                        // the left.
                        for (int k = SolitaireCanvas.width - width; k > -width; k -= width) {
                            graphics.drawImage(image, k, j, 20);
                        }
                    }
                    break;
            }
        
        // The result is one kind 0 frame the size of the canvas.
        this.columns = 1;
        this.kind = 0;
        this.frameWidth = SolitaireCanvas.width;
        this.frameHeight = SolitaireCanvas.height;
    }

    /**
     * Fills the width by height area at x, y with cells of tileWidth by tileHeight, clipping to
     * each cell and drawing the image shifted so that its point srcX, srcY sits at the cell's
     * top-left. Edge cells shrink to what remains: width 50 with tileWidth 20 gives cells 20, 20
     * and 10 wide. Afterwards the clip is left at the full screen, not at the caller's clip.
     */
    public final void drawTiled(final Graphics graphics, final int x, final int y, final int width, final int height, final int srcX, final int srcY, final int tileWidth, final int tileHeight) {
        int intersectClip = 0;
        if (0 != 0) {
            this.saveClip(graphics);
        }
        for (int i = 0; i < height; i += tileHeight) {
            final int rowHeight = Math.min(i + tileHeight, height) - i;
            for (int j = 0; j < width; j += tileWidth) {
                final int columnWidth = Math.min(j + tileWidth, width) - j;
                if (this.clipEnabled || intersectClip == 0) {
                    graphics.setClip(x + j, y + i, columnWidth, rowHeight);
                }
                else {
                    this.clipX = Math.max(x + j, this.savedClipX);
                    this.clipW = Math.min(x + j + columnWidth, this.savedClipX + this.savedClipWidth) - this.clipX;
                    this.clipY = Math.max(y + i, this.savedClipY);
                    this.clipH = Math.min(y + i + rowHeight, this.savedClipY + this.savedClipHeight) - this.clipY;
                    if (this.clipW <= 0 || this.clipH <= 0) {
                        break;
                    }
                    graphics.setClip(this.clipX, this.clipY, this.clipW, this.clipH);
                }
                graphics.drawImage(this.image, x + j - srcX, y + i - srcY, 20);
            }
        }
        if (intersectClip == 0) {
            graphics.setClip(0, 0, Sprite.screenWidth, Sprite.screenHeight);
        }
        else {
            this.restoreClip(graphics);
        }
    }

    /**
     * Shows the width by height part of the image that starts at srcX, srcY at the anchored x, y,
     * by clipping to the target rectangle and offsetting the whole image; the clip is then set to
     * the full screen.
     */
    public final void drawRegion(final Graphics graphics, int x, int y, final int srcX, final int srcY, final int width, int height, final int anchor) {
        // HCENTER (1) shifts left by half the width, so 10 wide moves 5; otherwise RIGHT (8)
        // shifts by the full width. Vertically, VCENTER (2) likewise takes priority over BOTTOM
        // (32) and BASELINE (64).
        if ((anchor & 0x1) != 0x0) {
            x -= width / 2;
        }
        else if ((anchor & 0x8) != 0x0) {
            x -= width;
        }
        if ((anchor & 0x2) != 0x0) {
            y -= height / 2;
        }
        else if ((anchor & 0x20) != 0x0 || (anchor & 0x40) != 0x0) {
            y -= height;
        }
        int intersectClip = 0;
        if (0 != 0) {
            this.saveClip(graphics);
        }
        if (this.clipEnabled || intersectClip == 0) {
            graphics.setClip(x, y, width, height);
        }
        else {
            this.clipX = Math.max(x, this.savedClipX);
            this.clipW = Math.min(x + width, this.savedClipX + this.savedClipWidth) - this.clipX;
            this.clipY = Math.max(y, this.savedClipY);
            this.clipH = Math.min(y + height, this.savedClipY + this.savedClipHeight) - this.clipY;
            if (this.clipW <= 0 || this.clipH <= 0) {
                return;
            }
            graphics.setClip(this.clipX, this.clipY, this.clipW, this.clipH);
        }
        graphics.drawImage(this.image, x - srcX, y - srcY, 20);
        if (intersectClip == 0) {
            graphics.setClip(0, 0, Sprite.screenWidth, Sprite.screenHeight);
        }
        else {
            graphics.setClip(this.savedClipX, this.savedClipY, this.savedClipWidth, this.savedClipHeight);
        }
    }

    /**
     * Draws frame number frame of the horizontal strip: the clip limits drawing to one frameWidth
     * by frameHeight box and the image is shifted left by frame times frameWidth. Frame 2 of
     * 16-pixel frames draws the image at x-32 and shows its pixels 32 to 47. Here RIGHT takes
     * priority over HCENTER, and BOTTOM or BASELINE over VCENTER.
     */
    public final void drawAnchored(final Graphics graphics, int x, int y, int frame, final int anchor) {
        if ((anchor & 0x8) != 0x0) {
            x -= this.frameWidth;
        }
        else if ((anchor & 0x1) != 0x0) {
            x -= this.frameWidth / 2;
        }
        if ((anchor & 0x20) != 0x0 || (anchor & 0x40) != 0x0) {
            y -= this.frameHeight;
        }
        else if ((anchor & 0x2) != 0x0) {
            y -= this.frameHeight / 2;
        }
        // mirrored frame order
        if ((anchor & 0x80) != 0x0) {
            // With 4 columns, frame 0 becomes 3 and frame 3 becomes 0.
            frame = this.columns - frame - 1;
        }
        int intersectClip = 0;
        if (0 != 0) {
            this.saveClip(graphics);
        }
        if (this.clipEnabled || intersectClip == 0) {
            graphics.setClip(x, y, this.frameWidth, this.frameHeight);
        }
        else {
            this.clipX = Math.max(x, this.savedClipX);
            this.clipW = Math.min(x + this.frameWidth, this.savedClipX + this.savedClipWidth) - this.clipX;
            this.clipY = Math.max(y, this.savedClipY);
            this.clipH = Math.min(y + this.frameHeight, this.savedClipY + this.savedClipHeight) - this.clipY;
            if (this.clipW <= 0 || this.clipH <= 0) {
                return;
            }
            graphics.setClip(this.clipX, this.clipY, this.clipW, this.clipH);
        }
        graphics.drawImage(this.image, x - frame * this.frameWidth, y, 20);
        if (intersectClip == 0) {
            graphics.setClip(0, 0, Sprite.screenWidth, Sprite.screenHeight);
        }
        else {
            this.restoreClip(graphics);
        }
    }

    /**
     * Draws the whole image at the anchored position. Only with clipEnabled is it cut to one
     * frameWidth by frameHeight box, which for a multi-frame strip shows just the first frame, and
     * only then is the clip reset to the screen afterwards.
     */
    public final void draw(final Graphics graphics, int x, int y, final int anchor) {
        final int intersectClip = 0;
        if (0 != 0) {
            this.saveClip(graphics);
        }
        if ((anchor & 0x8) != 0x0) {
            x -= this.frameWidth;
        }
        else if ((anchor & 0x1) != 0x0) {
            x -= this.frameWidth / 2;
        }
        if ((anchor & 0x20) != 0x0 || (anchor & 0x40) != 0x0) {
            y -= this.frameHeight;
        }
        else if ((anchor & 0x2) != 0x0) {
            y -= this.frameHeight / 2;
        }
        if (this.clipEnabled) {
            graphics.setClip(x, y, this.frameWidth, this.frameHeight);
        }
        graphics.drawImage(this.image, x, y, 20);
        if (intersectClip == 0) {
            if (this.clipEnabled) {
                graphics.setClip(0, 0, Sprite.screenWidth, Sprite.screenHeight);
            }
        }
        else {
            this.restoreClip(graphics);
        }
    }

    // passes a checked exception on without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
