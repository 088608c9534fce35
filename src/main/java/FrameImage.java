/*
 * Loads images from a byte stream and draws them with anchor and clip handling: whole, as one cell
 * of a horizontal strip, as a sub-region, or repeated in tiles. Format 0 streams hold plain
 * encoded image bytes. Format 1 streams hold several palettes plus template pieces, which are
 * joined into one encoded buffer whose palette chunk, with its CRC-32, setFrame swaps to recolor
 * the image. Draw methods share the static useClip switch: when set, they save the caller's clip,
 * intersect it with the target area and put it back; otherwise they leave the clip at screenWidth
 * by screenHeight.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FrameImage {
    /**
     * Width of one strip cell, that is the image width divided by frameCount, used by every anchor
     * calculation.
     */
    public int width;

    public int height;

    /**
     * Number of cells laid side by side in the image, read from the second stream byte; not the
     * palette count of format 1.
     */
    public int frameCount;

    /**
     * 0 for plain image bytes, 1 for palette-swappable data; only format 1 keeps data and frames
     * after loading.
     */
    private int format;

    private byte[] data;

    private Image image;

    /**
     * Index of the palette currently copied into data; setFrame skips the work when asked for this
     * same index.
     */
    private int currentFrame;

    /**
     * One entry per palette, each holding chunk header, colours and CRC, all of equal length so
     * any one fits the same slot in data.
     */
    private byte[][] frames;

    /**
     * Position in data where the swappable palette entry starts, just after its 4-byte length.
     */
    private int frameDataOffset;

    private static long[] crcTable;

    /**
     * Screen-sized canvas shared by every instance built with the tiling constructor, so a later
     * tiling build redraws the image earlier instances still point at.
     */
    private static Image tileImage;

    /**
     * When true, draw methods clip to this image's own rectangle instead of intersecting with a
     * saved clip.
     */
    public boolean clipToRegion;

    /**
     * When true, draw methods restore the caller's clip afterwards; when false they reset the clip
     * to the full screen.
     */
    public static boolean useClip;

    /**
     * Caller's clip saved by saveClip and put back by restoreClip.
     */
    private int clipX;

    private int clipY;

    private int clipWidth;

    private int clipHeight;

    /**
     * Scratch intersection of the target rectangle with the saved clip.
     */
    private int boundX;

    private int boundY;

    private int boundWidth;

    private int boundHeight;

    /**
     * Shared 4-byte result of intToBytes and crcOf; callers copy it at once because the next call
     * overwrites it.
     */
    private static byte[] crcBuffer = new byte[4];

    public static int screenWidth;

    public static int screenHeight;

    /**
     * Builds a screen-sized image by repeating a decoded source image on the shared canvas; mode 2
     * tiles both ways, mode 3 stacks one column at x 0, mode 4 draws two copies at y 0 and y sh,
     * and any other mode draws nothing. The canvas is not cleared first.
     */
    public FrameImage(InputStream stream, int mode) throws Exception {
        clipToRegion = false;

        System.gc();
        if (tileImage == null) {
            tileImage = Image.createImage(Screen.width, Screen.height);
        }
        Graphics tileG = tileImage.getGraphics();
        // The source is loaded only to get its Image, so its buffers are released straight away.
        FrameImage src = new FrameImage(stream);
        src.discardBuffers();
        Image srcImg = src.image;
        int sw = srcImg.getWidth();
        int sh = srcImg.getHeight();
        int y;
        int x0;

        switch (mode) {
            case 2:
                // Tiles run upward from the bottom edge while y stays above -sh; with height 320
                // and sh 100, y takes 220, 120, 20 and -80, so the top row is partly off the
                // canvas.
                for (y = Screen.height; (y -= sh) > -sh; ) {
                    for (x0 = Screen.width; (x0 -= sw) > -sw; ) {
                        tileG.drawImage(srcImg, x0, y, Graphics.LEFT | Graphics.TOP);
                    }
                }
                break;

            case 3:
                for (y = Screen.height; (y -= sh) > -sh; ) {
                    tileG.drawImage(srcImg, 0, y, Graphics.LEFT | Graphics.TOP);
                }
                break;

            case 4:
                tileG.drawImage(srcImg, 0, 0, Graphics.LEFT | Graphics.TOP);
                tileG.drawImage(srcImg, 0, sh, Graphics.LEFT | Graphics.TOP);
                break;
        }

        // The result is always a single plain frame the size of the screen, with no palette data
        // to swap.
        frameCount = 1;
        format = 0;
        width = Screen.width;
        height = Screen.height;
        image = tileImage;
    }

    public FrameImage(InputStream stream) throws Exception {
        clipToRegion = false;
        load(stream);
    }

    /**
     * Copies the image but shares the data and frames arrays by reference, so setFrame on a copy
     * writes into the same data buffer as the source.
     */
    public FrameImage(FrameImage src) {
        clipToRegion = false;
        width = src.width;
        height = src.height;
        frameCount = src.frameCount;
        format = src.format;
        image = Image.createImage(src.image);
        data = src.data;
        frames = src.frames;
        frameDataOffset = src.frameDataOffset;
        currentFrame = src.currentFrame;
    }

    public FrameImage(Image srcImage) {
        clipToRegion = false;
        frameCount = 1;
        format = 0;
        this.image = srcImage;
        // frameCount is 1 here, so width is the full image width.
        width = image.getWidth() / frameCount;
        height = image.getHeight();
    }

    private void load(InputStream stream) throws Exception {
        // Header is a format byte then the cell count; any format other than 0 or 1 leaves data
        // null, so data.length below throws a NullPointerException.
        format = stream.read() & 255;
        frameCount = stream.read() & 255;

        switch (format) {
            case 0:
                readPlainData(stream);
                break;

            case 1:
                readFrames(stream);
                break;
        }

        image = Image.createImage(data, 0, data.length);
        width = image.getWidth() / frameCount;
        height = image.getHeight();
        // Plain images need no rebuild, so their bytes are dropped; format 1 keeps them for
        // setFrame.
        if (format == 0) {
            discardBuffers();
        }
    }

    /**
     * After this, setFrame cannot be used because it needs both data and frames.
     */
    public final void discardBuffers() {
        data = null;
        frames = null;
    }

    private void readPlainData(InputStream stream) throws Exception {
        // Length is a 2-byte big-endian count, so at most 65535 bytes; readFully throws if the
        // stream ends early.
        data = new byte[(stream.read() << 8) | stream.read()];
        new DataInputStream(stream).readFully(data);
    }

    private void readFrames(InputStream stream) throws Exception {
        // Local count of palettes, separate from the cell count kept in the field.
        int frameCount = stream.read();
        // Second byte is a colour count; each colour takes 3 bytes.
        int paletteLen = stream.read() * 3;
        // Scratch buffer reused for every palette: the fixed header table followed by this
        // palette's colour bytes.
        byte[] paletteHeader = new byte[ResourceLoader.byteTableC.length + paletteLen];
        System.arraycopy(ResourceLoader.byteTableC, 0, paletteHeader, 0, ResourceLoader.byteTableC.length);
        // Space of the palette chunk inside the image data
        // Format: [Chunk Length] + [Palette Header] + [Palette Data] + [CRC of Palette]
        int frameLen = 4 + ResourceLoader.byteTableC.length + paletteLen + 4;
        // Each entry is the header plus colours plus a 4-byte CRC, one entry shorter than frameLen
        // by the leading 4-byte length.
        frames = new byte[frameCount][ResourceLoader.byteTableC.length + paletteLen + 4];

        for (int i = 0; i < frameCount; i++) {
            new DataInputStream(stream).readFully(paletteHeader, ResourceLoader.byteTableC.length, paletteLen);
            System.arraycopy(paletteHeader, 0, frames[i], 0, paletteHeader.length);
            // The CRC covers the header table and colours together, matching how remapPalette
            // recomputes it.
            System.arraycopy(crcOf(paletteHeader), 0, frames[i], paletteHeader.length, 4);
        }

        // Each piece is preceded by a 2-byte big-endian length.
        byte[] separatorA = new byte[(stream.read() << 8) + stream.read()];
        new DataInputStream(stream).readFully(separatorA);
        byte[] separatorB = new byte[(stream.read() << 8) + stream.read()];
        new DataInputStream(stream).readFully(separatorB);
        // byte[] data -> [byteTableD] -> [separatorA] -> [palette length] -> [frame] -> [separatorB]
        this.data = new byte[ResourceLoader.byteTableD.length + separatorA.length + frameLen + separatorB.length];
        // byteTableD
        int byteTableDLength = ResourceLoader.byteTableD.length;
        int dataOffset = 0;
        System.arraycopy(ResourceLoader.byteTableD, 0, this.data, dataOffset, byteTableDLength);
        dataOffset += byteTableDLength;
        // separatorA
        int separatorALength = separatorA.length;
        System.arraycopy(separatorA, 0, this.data, dataOffset, separatorALength);
        dataOffset += separatorALength;
        // Palette data length (4 bytes, big-endian)
        byte[] separatorC = intToBytes(paletteLen);
        System.arraycopy(separatorC, 0, this.data, dataOffset, 4);
        dataOffset += 4;
        // Palette chunk of the current/default frame
        frameDataOffset = dataOffset;
        // The buffer starts with palette 0, matching currentFrame so setFrame(0) does nothing.
        currentFrame = 0;
        System.arraycopy(frames[currentFrame], 0, this.data, dataOffset, frames[0].length);
        dataOffset += frames[0].length;
        // separatorB
        System.arraycopy(separatorB, 0, this.data, dataOffset, separatorB.length);
    }

    /**
     * Must run before any clip change in a draw method, since restoreClip puts back exactly these
     * values.
     */
    private void saveClip(Graphics g) {
        clipX = g.getClipX();
        clipY = g.getClipY();
        clipWidth = g.getClipWidth();
        clipHeight = g.getClipHeight();
    }

    private void restoreClip(Graphics g) {
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Draws the whole image, but anchors using one cell's width, so for a strip RIGHT and HCENTER
     * shift by the cell size, not the full image. Clipping happens only when clipToRegion is set.
     */
    public final void drawAnchored(Graphics g, int x, int y, int anchor) {
        if (useClip) {
            saveClip(g);
        }

        if ((anchor & Graphics.RIGHT) != 0) {
            x -= width;
        } else if ((anchor & Graphics.HCENTER) != 0) {
            x -= width / 2;
        }

        if (((anchor & Graphics.BOTTOM) != 0) || ((anchor & Graphics.BASELINE) != 0)) {
            y -= height;
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y -= height / 2;
        }

        if (clipToRegion) {
            g.setClip(x, y, width, height);
        }

        g.drawImage(image, x, y, Graphics.LEFT | Graphics.TOP);

        // Without useClip the caller's clip is not kept, only reset to full screen, and only if it
        // was changed.
        if (useClip) {
            restoreClip(g);
        } else if (clipToRegion) {
            g.setClip(0, 0, screenWidth, screenHeight);
        }
    }

    /**
     * Shows one cell of the strip by clipping to the cell rectangle and shifting the image left;
     * with frameCount 4 and a 64-pixel image, width is 16 and frame 2 is drawn at x-32, so image
     * columns 32 to 47 show through.
     */
    public final void drawFrame(Graphics g, int x, int y, int frame, int anchor) {
        if ((anchor & Graphics.RIGHT) != 0) {
            x -= width;
        } else if ((anchor & Graphics.HCENTER) != 0) {
            x -= width / 2;
        }

        if (((anchor & Graphics.BOTTOM) != 0) || ((anchor & Graphics.BASELINE) != 0)) {
            y -= height;
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y -= height / 2;
        }

        // Flag 0x80 counts frames from the last one
        if ((anchor & 0x80) != 0) {
            // With frameCount 4, frame 0 becomes 3 and frame 3 becomes 0.
            frame = (frameCount - frame) - 1;
        }

        if (useClip) {
            saveClip(g);
        }

        if (!clipToRegion && useClip) {
            boundX = Math.max(x, clipX);
            boundY = Math.max(y, clipY);
            boundWidth = Math.min(x + width, clipX + clipWidth) - boundX;
            boundHeight = Math.min(y + height, clipY + clipHeight) - boundY;

            // Returning here is fine because the clip has not been changed yet.
            if ((boundWidth <= 0) || (boundHeight <= 0)) {
                return;
            }

            g.setClip(boundX, boundY, boundWidth, boundHeight);
        } else {
            g.setClip(x, y, width, height);
        }

        g.drawImage(image, x - (frame * width), y, Graphics.LEFT | Graphics.TOP);

        if (useClip) {
            restoreClip(g);
        } else {
            g.setClip(0, 0, screenWidth, screenHeight);
        }
    }

    /**
     * Shows the w by h area at srcX, srcY of the image at x, y; unlike the other methods, HCENTER
     * and VCENTER are tested before RIGHT and BOTTOM.
     */
    public final void drawRegion(Graphics g, int x, int y, int srcX, int srcY, int w, int h, int anchor) {
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= w / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= w;
        }

        if ((anchor & Graphics.VCENTER) != 0) {
            y -= h / 2;
        } else if (((anchor & Graphics.BOTTOM) != 0) || ((anchor & Graphics.BASELINE) != 0)) {
            y -= h;
        }

        if (useClip) {
            saveClip(g);
        }

        if (!clipToRegion && useClip) {
            boundX = Math.max(x, clipX);
            boundY = Math.max(y, clipY);
            boundWidth = Math.min(x + w, clipX + clipWidth) - boundX;
            boundHeight = Math.min(y + h, clipY + clipHeight) - boundY;

            if (boundWidth <= 0 || boundHeight <= 0) {
                return;
            }

            g.setClip(boundX, boundY, boundWidth, boundHeight);
        } else {
            g.setClip(x, y, w, h);
        }

        g.drawImage(image, x - srcX, y - srcY, Graphics.LEFT | Graphics.TOP);

        if (useClip) {
            restoreClip(g);
        } else {
            g.setClip(0, 0, screenWidth, screenHeight);
        }
    }

    /**
     * Fills a width by height area with cells of at most tileWidth by tileHeight, each showing the
     * image area starting at u, v; tileWidth and tileHeight must be positive or the loops never
     * end.
     */
    public final void drawTiled(Graphics g, int x, int y, int width, int height, int u, int v, int tileWidth, int tileHeight) {
        if (useClip) {
            saveClip(g);
        }

        for (int sy = 0; sy < height; sy += tileHeight) {
            // The last row is cut short: with height 50 and tileHeight 20, rows start at 0, 20 and
            // 40 with heights 20, 20 and 10.
            int h = Math.min(sy + tileHeight, height) - sy;

            for (int sx = 0; sx < width; sx += tileWidth) {
                int w = Math.min(sx + tileWidth, width) - sx;

                if (!clipToRegion && useClip) {
                    boundX = Math.max(x + sx, clipX);
                    boundY = Math.max(y + sy, clipY);
                    boundWidth = Math.min(x + sx + w, clipX + clipWidth) - boundX;
                    boundHeight = Math.min(y + sy + h, clipY + clipHeight) - boundY;

                    if (boundWidth <= 0 || boundHeight <= 0) {
                        // This skips only the current tile. Later tiles are still tried.
                        continue;
                    }

                    g.setClip(boundX, boundY, boundWidth, boundHeight);
                } else {
                    g.setClip(x + sx, y + sy, w, h);
                }

                // Shifting by u and v makes every cell show the same source area, clipped to the
                // cell.
                g.drawImage(image, (x + sx) - u, (y + sy) - v, Graphics.LEFT | Graphics.TOP);
            }
        }

        if (useClip) {
            restoreClip(g);
        } else {
            g.setClip(0, 0, screenWidth, screenHeight);
        }
    }

    /**
     * Needs a format 1 image whose buffers were kept; copies the chosen palette entry over the
     * slot in data and decodes again.
     */
    public final void setFrame(int index) {
        if (currentFrame != index) {
            currentFrame = index;
            System.arraycopy(frames[currentFrame], 0, data, frameDataOffset, frames[0].length);
            try {
                // If decoding fails the previous image stays while currentFrame already points at
                // the new index.
                image = Image.createImage(data, 0, data.length);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Recolours an encoded buffer in place: reads a 3-byte chunk length at offset+34 to 36 and
     * treats the bytes from offset+37 as a 4-byte chunk header followed by 3-byte colours, then
     * rewrites the CRC after them.
     */
    public static void remapPalette(byte[] data, int offset, int[] fromPalette, int[] toPalette) {
        try {
            int chunkLen = ((data[offset + 34] & 0xFF) << 16) + ((data[offset + 35] & 0xFF) << 8) + (data[offset + 36] & 0xFF);
            int numColors = chunkLen / 3;
            // With chunkLen 6 there are 2 colours and palData is 10 bytes: the header at 0 to 3,
            // colours at 4 to 6 and 7 to 9.
            byte[] palData = new byte[(numColors * 3) + 4];
            System.arraycopy(data, offset + 37, palData, 0, palData.length);

            for (int i = 0; i < numColors; i++) {
                int currentColor = ((palData[4 + (i * 3)] & 0xFF) << 16) + ((palData[5 + (i * 3)] & 0xFF) << 8) + (palData[6 + (i * 3)] & 0xFF);
                int newColor = 0;
                boolean replace = false;

                if (fromPalette != null) {
                    // Only the first toPalette.length entries of fromPalette are searched, and the
                    // first match wins.
                    for (int j = 0; j < toPalette.length; j++) {
                        if (fromPalette[j] == currentColor) {
                            newColor = toPalette[j];
                            replace = true;
                            break;
                        }
                    }
                } else {
                    // With no source palette every colour is set to 0, that is black.
                    replace = true;
                }

                if (replace) {
                    palData[4 + (i * 3)] = (byte) ((newColor >> 16) & 0xFF);
                    palData[5 + (i * 3)] = (byte) ((newColor >> 8) & 0xFF);
                    palData[6 + (i * 3)] = (byte) (newColor & 0xFF);
                }
            }

            // Nothing is written to data until here, so an exception earlier leaves the buffer
            // unchanged.
            byte[] crc = crcOf(palData);
            System.arraycopy(palData, 0, data, offset + 37, palData.length);
            System.arraycopy(crc, 0, data, (offset + 37) + palData.length, crc.length);
        } catch (Exception ignored) {
        }
    }

    /**
     * Writes val big-endian into the shared buffer; 0x01020304 gives bytes 01, 02, 03, 04.
     */
    private static byte[] intToBytes(int val) {
        crcBuffer[3] = (byte) (val & 0xFF);
        val >>= 8;
        crcBuffer[2] = (byte) (val & 0xFF);
        val >>= 8;
        crcBuffer[1] = (byte) (val & 0xFF);
        crcBuffer[0] = (byte) ((val >> 8) & 0xFF);
        return crcBuffer;
    }

    /**
     * Standard CRC-32: start at all ones, process each byte through the table, invert at the end,
     * and return it big-endian in the shared buffer.
     */
    private static byte[] crcOf(byte[] data) {
        if (crcTable == null) {
            initCrcTable();
        }

        long crc = 0xFFFFFFFFL;

        for (int i = 0; i < data.length; i++) {
            // The mask keeps the index in 0 to 255 even though the byte is sign-extended; the long
            // never turns negative, so shifting right brings in zeros.
            crc = crcTable[(int) ((crc ^ data[i]) & 0xFFL)] ^ (crc >> 8);
        }

        crc ^= 0xFFFFFFFFL;
        return intToBytes((int) crc);

    }

    /**
     * Builds the 256-entry table for the reflected CRC-32 polynomial, processing eight bits per
     * entry.
     */
    private static void initCrcTable() {
        crcTable = new long[256];
        for (int i = 0; i < 256; i++) {
            long val = i;
            for (int k = 0; k < 8; k++) {
                val = (val & 1) == 1 ? 0xEDB88320L ^ (val >> 1) : val >> 1;
            }
            crcTable[i] = val;
        }
    }
}
