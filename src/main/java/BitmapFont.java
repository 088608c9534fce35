/*
 * Renders text either from a strip of glyph images described by per-character metric tables, or,
 * when built from a style and size, with a device font drawn in a shadow color around a main
 * color. The resource constructor reads the glyph metrics, optional little-endian palettes and the
 * image bytes, puts pngSignature in front of the bytes and wraps the decoded image in a Sprite
 * whose drawRegion cuts out one glyph per call. textWidth, drawText, drawAlignedText and wrapText
 * find glyphs by character code minus firstChar, so every character they measure or draw must fall
 * inside the range the font file covers. A static clip width, set through setClipWidth and shared
 * by all instances, bounds drawText in bitmap mode.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
	
	/**
	 * Right edge, shared by every BitmapFont, past which bitmap drawText stops drawing and trims
	 * the glyph that crosses it; set only through setClipWidth.
	 */
	private static int clipWidth;
	// PNG signature followed by the length and type of the IHDR chunk, which the font files leave out
	private static byte pngSignature[] = { -119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82 };
	/**
	 * 1 when the font was loaded from a resource and draws from sheet; 0 (the default) for the
	 * device font built by the style and size constructor.
	 */
	private int bitmapMode;
	private Font font;
	/**
	 * Main color and outline color, used only in device-font mode.
	 */
	private int color;
	private int shadowColor;
	/**
	 * Character code of glyph 0; every per-glyph array is indexed by character minus this value.
	 */
	private int firstChar;
	private int glyphCount;
	/**
	 * Per-glyph metrics read from the font file as signed bytes: draw offsets from the pen
	 * position, pen advance and glyph height.
	 */
	private byte[] xOffsets;
	private byte[] yOffsets;
	private byte[] advances;
	private byte[] glyphHeights;
	/**
	 * Left edge of each glyph in the sheet, equal to the sum of the advances before it, because
	 * the glyphs sit side by side starting at x 0.
	 */
	private short[] glyphX;
	/**
	 * Distance from the highest glyph top to the lowest glyph bottom in bitmap mode, or the font
	 * height in device-font mode; drawAlignedText centers and bottom-aligns by it.
	 */
	public int textHeight;
	private Sprite sheet;
	
	/**
	 * Sums the advance of each character, last to first, in bitmap mode, or asks the device font;
	 * three glyphs with advances 4, 6 and 5 give 15. Offsets are not counted, and an empty string
	 * gives 0.
	 */
	public final int textWidth(String text) {
			int i;
			int width;
			int sum;
		sum = 0;
		if (this.bitmapMode != 1) {
			width = 0 + this.font.stringWidth(text);
		} else {
			i = text.length();
			while (true) {
				 i--;
				if (i < 0) {
					break;
				}
				sum += this.advances[text.charAt(i) - this.firstChar] + 0;
			}
			width = sum;
		}
		return width;
	}
	
	/**
	 * Draws text with its top-left at x, y. In bitmap mode each glyph goes at the pen plus its
	 * offsets and the pen then moves by the advance; in device-font mode an empty string draws
	 * nothing.
	 */
	public final void drawText (Graphics graphics, String text, int x, int y) {
			int width;
			int glyph;
			int length;
		y += 0;
		length = text.length();
		if (this.bitmapMode == 1) {
				int index = 0;
			for (; index < length; index++) {
				glyph = text.charAt(index) - this.firstChar;
				// Once the pen is past clipWidth no later glyph can show, so the rest of the
				// string is skipped.
				if (x > clipWidth) {
					return;
				}
				width = this.advances[glyph];
				// Trims the glyph that crosses clipWidth: with clipWidth 100, x 95, offset 1 and
				// advance 8, the sum reaches 104, so only 100 - 95 - 1 = 4 columns are drawn.
				if (width + x + this.xOffsets[glyph] >= clipWidth) {
					width = clipWidth - x - this.xOffsets[glyph];
				}
				// Anchor 20 is Graphics.TOP | Graphics.LEFT, so drawRegion does not shift the
				// position; source y is 0 because every glyph starts at the top of the sheet.
				this.sheet.drawRegion(graphics, x + this.xOffsets[glyph], y + this.yOffsets[glyph], this.glyphX[glyph], 0, width, this.glyphHeights[glyph], 20);
				x += this.advances[glyph] + 0;
			}
		} else if (length > 0) {
			graphics.setFont(this.font);
			// Four copies, shifted one pixel left, right, up and down in the shadow color, form an
			// outline, and the main color is drawn last so it stays on top.
			graphics.setColor(this.shadowColor);
			graphics.drawString(text, x - 1, y, 20);
			graphics.drawString(text, x + 1, y, 20);
			graphics.drawString(text, x, y - 1, 20);
			graphics.drawString(text, x, y + 1, 20);
			graphics.setColor(this.color);
			graphics.drawString(text, x, y, 20);
		}
	}
	
	/**
	 * Works like drawText, but first shifts the origin by the text's size according to the
	 * Graphics anchor bits; in bitmap mode it draws every glyph at its full advance and ignores
	 * clipWidth.
	 */
	public final void drawAlignedText (Graphics graphics, String text, int x, int y, int anchor) {
			int dx;
			int dy;
			int length;
			int index;
		dx = 0;
		dy = 0;
		// RIGHT (8) shifts left by the whole width; otherwise HCENTER (1) shifts by half, so width
		// 50 gives dx -25; LEFT needs no shift.
		if ((anchor & 0x8) == 0) {
			dx = 0;
			if ((anchor & 0x1) != 0) {
				dx = -(textWidth(text) >> 1);
			}
		}else {
			dx =  -textWidth(text);
		}
		dy = 0;
		// VCENTER (2) and BASELINE (64) both center on textHeight, BOTTOM (32) moves up by the
		// full height, and TOP leaves dy at 0.
		if ((anchor & 0x40) == 0 && (anchor & 0x2) == 0)
		{
			dy = 0;
			if ((anchor & 0x20) != 0) {
				dy = -this.textHeight;
			}
		}else {
			dy = -(this.textHeight >> 1);
		}
		y += 0;
		if (this.bitmapMode == 1) {
			length = text.length();
			index = 0;
			for (;index < length;index++) {
				int glyph = text.charAt(index) - this.firstChar;
				this.sheet.drawRegion(graphics, x + this.xOffsets[glyph] + dx, y + this.yOffsets[glyph] + dy, this.glyphX[glyph], 0, this.advances[glyph], this.glyphHeights[glyph], 20);
				x += this.advances[glyph] + 0;
			}
		} else {
			graphics.setFont(this.font);
			graphics.setColor(this.shadowColor);
			graphics.drawString(text, x + dx - 1, y + dy, 20);
			graphics.drawString(text, x + dx + 1, y + dy, 20);
			graphics.drawString(text, x + dx, y + dy - 1, 20);
			graphics.drawString(text, x + dx, y + dy + 1, 20);
			graphics.setColor(this.color);
			graphics.drawString(text, x + dx, y + dy, 20);
		}
	}
	
	/**
	 * Splits text into lines no wider than maxWidth, breaking at spaces and at every newline, and
	 * returns them without the break characters; lineBounds has room for 200 lines. Widths come
	 * from glyph advances in bitmap mode and from the device font otherwise; both loops follow the
	 * same steps.
	 */
	public final String[] wrapText(String text, int maxWidth) {
		int nextStart = 0;
		int lineStart = 0;
		int lineEnd = 0;
		int wordWidth = 0;
		int lineWidth = 0;
		int i;
		// start and end index of each line, two entries per line
		short[] lineBounds = new short[400];
		int length = text.length();
		int pos = 0;
		int charIndex = 0;
		int count = 0;
		char ch;
		// wordWidth is the pending word's width including the space before it, lineWidth the width
		// already committed to the line, lineEnd the exclusive end of the committed words and
		// nextStart where a following line would begin.
		if (this.bitmapMode == 1) {
			for (;;) {
				charIndex = pos;
				if (charIndex >= length) {
					break;
				}
				pos++;
				ch = text.charAt(charIndex);
				// A space or newline commits the pending word, so the line may now end before this
				// character; a space also starts the next word's width with its own advance.
				if ((ch == ' ') || (ch == '\n')) {
					lineWidth += wordWidth;
					wordWidth = 0;
					lineEnd = pos - 1;
					if (ch == ' ') {
						wordWidth = this.advances[(ch - this.firstChar)];
						nextStart = pos - 1;
					} else {
						nextStart = pos;
					}
				} else {
					wordWidth += this.advances[(ch - this.firstChar)];
				}
				// Emits a line when the pending word no longer fits, or on a newline. Tracing "ab
				// cd" with every advance 5 and maxWidth 15: at 'c' the line is 10 wide and the
				// word " c" is 10, so "ab" (0 to 2) is emitted. The skip loop drops the space,
				// leaving the word 5 wide, and at the end "cd" (3 to 5) follows.
				if ((lineWidth + wordWidth > maxWidth) || (ch == '\n')) {
					lineBounds[(count++)] = (short) lineStart;
					lineBounds[(count++)] = (short) lineEnd;
					// skip the spaces after the break
					for (;;) {
						lineStart = nextStart;
						if (lineStart >= text.length() || text.charAt(lineStart) != ' ') {
							break;
						}
						nextStart = lineStart + 1;
						// The space that led the pending word now begins no line, so its width is
						// taken back out of wordWidth.
						wordWidth -= this.advances[(32 - this.firstChar)];
					}
					lineWidth = 0;
					lineEnd = lineStart;
					nextStart = lineStart;
				}
			}
		} else {
			// Same steps as the bitmap loop, with widths from the device font.
			for (;;) {
				charIndex = pos;
				if (charIndex >= length) {
					break;
				}
				ch = text.charAt(charIndex);
				pos++;
				if ((ch == ' ') || (ch == '\n')) {
					lineEnd = pos - 1;
					lineWidth += wordWidth;
					wordWidth = 0;
					if (ch != ' ') {
						nextStart = pos;
					} else {
						nextStart = pos - 1;
						wordWidth = this.font.charWidth(ch);
					}
				} else {
					wordWidth += this.font.charWidth(ch);
				}
				if ((lineWidth + wordWidth > maxWidth) || (ch == '\n')) {
					lineBounds[(count++)] = (short) lineStart;
					lineBounds[(count++)] = (short) lineEnd;
					// skip the spaces after the break
					for (;;) {
						lineStart = nextStart;
						if (lineStart >= text.length() || text.charAt(lineStart) != ' ') {
							break;
						}
						wordWidth -= this.font.charWidth(' ');
						nextStart = lineStart + 1;
					}
					lineWidth = 0;
					nextStart = lineStart;
					lineEnd = lineStart;
				}
			}
		}
		// The final, unterminated word or line is kept only when it has width; charIndex equals
		// the text length here because the loop ended on that value.
		if (wordWidth != 0) {
			lineBounds[(count++)] = (short) lineStart;
			lineBounds[(count++)] = (short) charIndex;
		}
		int lineCount = count >> 1;
		String lines[] = new String[lineCount];

		for (i = 0; i < lineCount; i++) {
			lines[i] = text.substring(lineBounds[(i << 1)],
					lineBounds[((i << 1) + 1)]);
		}
		System.gc();
		return lines;
	}
	
	/**
	 * Reads a font resource. It starts with a version byte of at most 2. Version 2 adds a palette
	 * flag and, when that is set, a palette count, a color count and each color as four
	 * little-endian bytes. Then come firstChar, glyphCount, the four per-glyph tables and a
	 * two-byte little-endian image length with the image bytes. paletteIndex picks the palette
	 * that replaces palette 0; 0, or an index outside the file's palettes, keeps the stored
	 * colors.
	 */
	public BitmapFont(String path, int paletteIndex) {
		InputStream resourceAsStream = null;
		try {
			this.bitmapMode = 1;
			resourceAsStream = this.getClass().getResourceAsStream(path);
			int version = resourceAsStream.read();
			if (version <= 2) {
				int hasPalettes = 0;
				int paletteCount = 0;
				int[][] palettes = null;
				if (version > 1) {
					if (resourceAsStream.read() != 0) {
						hasPalettes = 1;
					} else {
						hasPalettes = 0;
					}
					if (hasPalettes != 0) {
						paletteCount = resourceAsStream.read();
						final int colorCount = resourceAsStream.read();
						palettes = new int[paletteCount][colorCount];
						for (int j = 0; j < paletteCount; ++j) {
							for (int k = 0; k < colorCount; ++k) {
								// Little-endian: bytes 01 02 03 04 give 0x04030201.
								palettes[j][k] = (resourceAsStream.read() | resourceAsStream.read() << 8 | resourceAsStream.read() << 16 | resourceAsStream.read() << 24);
							}
						}
					}
				}
				this.firstChar = resourceAsStream.read();
				this.glyphCount = resourceAsStream.read();
				this.xOffsets = new byte[this.glyphCount];
				this.yOffsets = new byte[this.glyphCount];
				this.advances = new byte[this.glyphCount];
				this.glyphHeights = new byte[this.glyphCount];
				this.glyphX = new short[this.glyphCount];
				readFully(resourceAsStream, this.xOffsets, 0, this.glyphCount);
				readFully(resourceAsStream, this.yOffsets, 0, this.glyphCount);
				readFully(resourceAsStream, this.advances, 0, this.glyphCount);
				readFully(resourceAsStream, this.glyphHeights, 0, this.glyphCount);
				// Each glyph's sheet x is the running sum of the advances before it: advances 4, 6
				// and 5 give x 0, 4 and 10. The height spans from the smallest y offset to the
				// largest offset plus height, so offsets 2 and 0 with heights 8 and 9 give 10 - 0
				// = 10.
				int x = 0;
				int minY = Integer.MAX_VALUE;
				int maxY = Integer.MIN_VALUE;
				for (int l = 0; l < this.glyphCount; ++l) {
					this.glyphX[l] = (short)x;
					x += this.advances[l];
					minY = Math.min(this.yOffsets[l], minY);
					maxY = Math.max(this.yOffsets[l] + this.glyphHeights[l], maxY);
				}
				this.textHeight = maxY - minY;
				// narrow a wide space glyph
				if (this.firstChar <= 32 && this.advances[32 - this.firstChar] > 5) {
					final byte[] advances = this.advances;
					final int spaceIndex = 32 - this.firstChar;
					advances[spaceIndex] -= 2;
				}
				// Read into a short, so the stored length must stay below 32768 to remain
				// positive.
				final short imageSize = (short) (resourceAsStream.read() | resourceAsStream.read() << 8);
				// png holds pngSignature followed directly by the file's image bytes, so the
				// stored length does not count the prefix.
				final byte[] png = new byte[imageSize + BitmapFont.pngSignature.length];
				System.arraycopy(BitmapFont.pngSignature, 0, png, 0, BitmapFont.pngSignature.length);
				readFully(resourceAsStream, png, BitmapFont.pngSignature.length, imageSize);
				// Colors equal to palette 0 entries are replaced by the matching entries of the
				// chosen palette.
				if (hasPalettes != 0 && paletteIndex > 0 && paletteIndex < paletteCount) {
					Sprite.remapPalette(png, 0, palettes[0], palettes[paletteIndex]);
				}
				this.sheet = new Sprite(Image.createImage(png, 0, png.length));
				this.sheet.clipEnabled = true;
				resourceAsStream.close();
				System.gc();
				return;
			}
			new StringBuffer().append("UNKNOWN FONT VERSION: ").append(path).toString();
		} catch (Throwable thrown) {
			// A missing resource surfaces as the NullPointerException from reading a null stream;
			// every throwable is rethrown unchanged.
			throw rethrow(thrown);
		} finally {
			// Closes the stream on every exit, failures included.
			if (resourceAsStream != null) {
				try {
					resourceAsStream.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Loops because InputStream.read may return fewer bytes than asked for; at end of stream it
	 * returns quietly and leaves the rest of the buffer as it was.
	 */
	private static void readFully(InputStream in, byte[] buffer, int offset, int length) throws IOException {
		while (length > 0) {
			int count = in.read(buffer, offset, length);
			if (count < 0) {
				return;
			}
			offset += count;
			length -= count;
		}
	}
	
	/**
	 * Device-font mode: bitmapMode stays 0, so all drawing goes through a system-face Font of this
	 * style and size, and textHeight is that font's height.
	 */
	public BitmapFont(final int style, final int size, final int color, final int shadowColor) {
		this.font = Font.getFont(0, style, size);
		this.color = color;
		this.shadowColor = shadowColor;
		this.textHeight = this.font.getHeight();
	}

	/**
	 * Sets the right edge, shared by every BitmapFont, for bitmap drawText; only the first
	 * argument is stored.
	 */
	public static final void setClipWidth(final int clipWidth, final int unused) {
		BitmapFont.clipWidth = clipWidth;
	}

	// passes a checked exception on without declaring it
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
