/*
 * Loads and caches the program's images, fonts, strings and constant tables from resources bundled
 * with the application. Images are numbered 0 to 50: 0 and 1 come from their own resources, and
 * the ranges 2–19, 20–34, 35–43 and 44–50 each live in one pack file. loadImage fetches a single
 * image on demand, loadImageGroup reads a whole pack range, and unloadImages clears a range. The
 * constructor reads the string pack and builds the fonts, so it must run before getString or
 * getFormattedString. loadData reads const.dat in stages, with a progress check on the canvas
 * between stages, and stores the tables in static fields shared with the rest of the program.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class GameResources
{
	/**
	 * Cache indexed by image number, sized 51 by the constructor; a null slot means the image is
	 * not loaded.
	 */
	private static Sprite images[];
	private static BitmapFont fonts[];
	private static String strings[];
	private static StringTable texts[];
	/**
	 * Maps a string id from strings.pak to the position of that string in strings.
	 */
	private static int stringIndex[];
	public static final int levelSizes[] = {
		9, 15, 18, 7
	};
	public static int trackPaths[][];
	public static int xOffsets[];
	public static int rowTable[];
	public static byte byteBlocks[][];
	public static int tileGrid[][];
	public static int itemTypes[];
	public static int constInts02[];
	public static int moveTables[][];
	public static int layouts[][];
	public static int constInts03[];
	public static int constInts04[];
	public static int constInts05[];
	public static int constInts06[];
	public static int constInts07[];
	public static int constInts08[];
	public static int constInts09[];
	public static int constInts10[];
	public static int constInts11[];
	public static int constInts12[];
	public static int constInts13[];
	public static int constInts14[];
	public static int constInts15[];
	public static int constInts16[];
	public static int constInts17[];
	public static int constInts18[];
	public static int constInts19[];
	public static int constInts20[];
	public static int constInts21[];
	public static int constInts22[];
	public static int constInts23[];
	public static int constInts24[];
	public static int constInts25[];
	public static int constInts26[];
	public static int constInts27[];
	public static int constInts28[];
	public static int constInts29[];
	public static int constInts30[];
	public static int constInts31[];
	public static int constInts32[];
	public static int constInts33[];
	public static int constInts34[];
	public static int constInts35[];
	public static int constInts36[];
	public static int patternGrid[][];
	public static int constInts37[];
	public static int constInts38[];
	public static int constInts39[];
	public static short shortValues[];
	public static int constInts40[];
	public static int constInts41[];
	public static byte paletteBytes[];
	public static int constInts42[];
	public static byte constBytes02[];
	public static byte constBytes03[];
	public static byte constBytes04[];
	public static int constGrid04[][];
	public static byte constBytes05[];
	public static final byte flagBytes[] = {
		80, 76, 84, 69
	};
	public static final byte rawBytes[] = {
		-119, 80, 78, 71, 13, 10, 26, 10
	};

	public static final String getFormattedString(int index, Object args[])
	{
		return formatString(getString(index), args);
	}
	/**
	 * Returns the cached image, loading it first if the slot is null. Any load failure is
	 * swallowed and the slot stays null, so callers can get null back. no must lie in 0..50, since
	 * the array is read outside the try.
	 */
	public final Sprite loadImage(int no)
	{
		if(images[no] == null)
			try
			{
				InputStream is = null;
				int spriteIndex = 0, offset = 0;

				// Example: no 25 falls in 20..34, so it is sprite 5 of imgMenu.pak.
				if(no >= 2)
				{
					if(no >= 44)
					{
						is = getClass().getResourceAsStream("/res/svzn.pak");
						spriteIndex = no - 44;
					}
					else if(no < 35)
					{
						if(no < 20)
						{
							if(no >= 2)
							{
								spriteIndex = no - 2;
								is = getClass().getResourceAsStream("/res/imgGame.pak");
							}
						} else
						{
							spriteIndex = no - 20;
							is = getClass().getResourceAsStream("/res/imgMenu.pak");
						}
					} else
					{
						is = getClass().getResourceAsStream("/res/imgIntr.pak");
						spriteIndex = no - 35;
					}
					// look up the image's offset in the pack's table and jump to it
					is.skip(spriteIndex * 2);
					offset = (is.read() & 0xff) + ((is.read() & 0xff) << 8);
					is.skip(offset);
					is.read();
					is.read();
				} else
				{
					is = getClass().getResourceAsStream((new StringBuffer()).append("/res/").append(no).toString());
				}
				// only one of the images 2, 3, 4 and 20 is kept in memory at a time
				switch(no)
				{
				case 2:
				case 3:
				case 4:
					images[2] = null;
					images[3] = null;
					images[4] = null;
					images[20] = null;
					// Images 2–4 use the two-argument Sprite constructor, which also receives the
					// image number.
					images[no] = new Sprite(is, no);
					break;

				// Loading 20 drops 2–4 but keeps itself.
				case 20:
					images[2] = null;
					images[3] = null;
					images[4] = null;
					images[no] = new Sprite(is);
					break;

				// 32, 33 and 34 replace one another in the same way.
				case 32:
				case 33:
				case 34:
					images[32] = null;
					images[33] = null;
					images[34] = null;
					images[no] = new Sprite(is);
					break;

				default:
					images[no] = new Sprite(is);
					break;
				}
				is.close();
			}
			catch(Exception e)
			{ }
		return images[no];
	}

	/**
	 * Reads every image of a pack range: action 0 gives 35–43, 1 gives 20–34, 2 gives 2–19 and 3
	 * gives 44–50. It returns true when advanceProgress stops it early or when any exception
	 * occurs, including the null stream of an unknown action, and false when the whole range was
	 * read.
	 */
	public final boolean loadImageGroup(int action)
	{
		InputStream is = null;
		int startIndex = 0, offset = 2, endIndex = 0;
		SolitaireCanvas canvas = SolitaireCanvas.instance;
		boolean b = false;

		switch (action) {
		case 0:
			is = this.getClass().getResourceAsStream("/res/imgIntr.pak");
			startIndex = 35;
			endIndex = 43;
			break;
		case 2:
			endIndex = 19;
			is = this.getClass().getResourceAsStream("/res/imgGame.pak");
			startIndex = 2;
			break;
		case 3:
			startIndex = 44;
			endIndex = 50;
			is = this.getClass().getResourceAsStream("/res/svzn.pak");
			break;
		case 1:
			endIndex = 34;
			is = this.getClass().getResourceAsStream("/res/imgMenu.pak");
			startIndex = 20;
			break;
		default:
			break;
		}
		try {
			// The first table entry is the offset of the first image. It is rounded down to an
			// even number (37 becomes 36) and skipped as a whole, so the images are then read one
			// after another from that point.
			offset = (is.read() & 0xff) + ((is.read() & 0xff) << 8);
			offset = (offset / 2 + 1 - 1) * 2;
			is.skip(offset);
			while (true) {
				if (startIndex > endIndex) {
					break;
				}
				// Each image is preceded by its 2-byte little-endian length, which is used to skip
				// images that are not loaded.
				int len = (is.read() & 0xff) + ((is.read() & 0xff) << 8);
				// Cached images are skipped. Of 2, 3, 4 and 20 only one is kept. The image at 2 +
				// canvas.drawCount is loaded and drops 20; loading 20 drops 2–4; the other two of
				// 2–4 are skipped. For example, drawCount 1 loads 3 and skips 2 and 4.
				if (images[startIndex] == null) {
					if (startIndex != 2 && startIndex != 3 && startIndex != 4 && startIndex != 20) {
						images[startIndex] = new Sprite(is);
					} else if (startIndex != 2 + canvas.drawCount) {
						if (startIndex == 20) {
							images[2] = null;
							images[3] = null;
							images[4] = null;
							images[startIndex] = new Sprite(is);
						} else {
							is.skip(len);
						}
					} else {
						images[20] = null;
						images[startIndex] = new Sprite(is, startIndex);
					}
				} else {
					is.skip(len);
				}
				// Progress is checked after each image, and a true result ends loading and is
				// passed to the caller.
				if (canvas.advanceProgress()) {
					b = true;
					break;
				}
				startIndex++;
			}
			is.close();
		} catch (Exception e) {
			return true;
		}

		return b;
	}

	public GameResources()
	{
		images = new Sprite[51];
		fonts = new BitmapFont[7];
		try
		{
			InputStream is = getClass().getResourceAsStream("/res/strings.pak");
			DataInputStream dis = new DataInputStream(is);
			// strings.pak starts with the string count and the largest id, each a 16-bit value,
			// followed by pairs of an id and a UTF string. stringIndex gets the largest id + 1
			// slots, so every id up to it can be looked up. A failure here is swallowed and leaves
			// strings unset.
			int n = dis.readShort();
			stringIndex = new int[dis.readShort() + 1];
			strings = new String[n + 1];
			for(int i = 0; i < n; i++)
			{
				int index = dis.readShort();
				strings[i] = dis.readUTF();
				stringIndex[index] = i;
			}

			is.close();
			System.gc();
		}
		catch(Exception ex) { }
		if(fonts[0] == null)
		{
			try
			{
				fonts[3] = new BitmapFont(1, 8, 0xffffff, 0x73160c);
				fonts[5] = new BitmapFont(1, 8, 0x0, 0xffffff);
				fonts[4] = new BitmapFont(1, 8, 0xbd8a84, 0x73160c);
				fonts[0] = new BitmapFont(0, 8, 0xffff00, 0x0);
				fonts[2] = new BitmapFont(0, 8, 0xffffff, 0x0);
				fonts[1] = new BitmapFont(0, 8, 0xbd8a84, 0x73160c);
				fonts[6] = new BitmapFont("/res/f_hud.fnt", 0);
				BitmapFont.setClipWidth(SolitaireCanvas.width, SolitaireCanvas.height);
				System.gc();
			}
			catch(Exception ex1) { }
			BitmapFont.setClipWidth(SolitaireCanvas.width, SolitaireCanvas.height);
		}
	}

	public final boolean isLoading()
	{
		return false;
	}

	/**
	 * The board's three string tables: the main strings, the tips and the tutorial messages.
	 */
	public final StringTable[] getStrings()
	{
		// The tables are built on the first call and the same array is returned by later calls.
		if(texts == null)
			texts = new StringTable[] {
				new StringTable("/res/strings.pak"), new StringTable("/res/str_help.pak"), new StringTable("/res/str_tutorial.pak")
			};
		return texts;
	}

	public final BitmapFont[] getFonts()
	{
		return fonts;
	}

	/**
	 * An id that the pack never listed still holds the default 0, so it returns the first string.
	 */
	public static final String getString(int index)
	{
		return strings[stringIndex[index]];
	}

	/**
	 * Frees 47–50 only; 44–46 of the same pack are freed by releaseSvznImages.
	 */
	public final void releaseEndImages()
	{
		images[47] = null;
		images[48] = null;
		images[49] = null;
		images[50] = null;
		System.gc();
	}

	public final void releaseSvznImages()
	{
		images[44] = null;
		images[45] = null;
		images[46] = null;
		System.gc();
	}

	/**
	 * Loading first clears the canvas's loadingVisible flag, then reads images 20–34; the result
	 * of loadImageGroup is not used.
	 */
	public final void setMenuLoaded(boolean load)
	{
		if(load)
        {
			SolitaireCanvas.instance.loadingVisible = false;
			loadImageGroup(1);
		} else
        {
			unloadImages(1);
		}
		System.gc();
	}

	public final void setGameLoaded(boolean load)
	{
		if(load)
        {
			loadImageGroup(2);
		} else
        {
			unloadImages(2);
		}
		System.gc();
	}

	/**
	 * Clears the slots of a group. Action 0 clears only 35 and 36, and an unknown action leaves
	 * both bounds at 0, which clears image 0.
	 */
	private final void unloadImages(int action)
	{
		int beginIndex = 0;
		int endIndex = 0;
		switch(action)
		{
		case 0:
			beginIndex = 35;
			endIndex = 36;
			break;
		case 2:
			beginIndex = 2;
			endIndex = 19;
			break;
		case 3:
			beginIndex = 44;
			endIndex = 50;
			break;
		case 1:
			beginIndex = 20;
			endIndex = 34;
			break;
		}
		for(int i = beginIndex; i <= endIndex; i++)
			images[i] = null;

		System.gc();
	}

	// Replaces each '%' with the next argument; "%%" gives a single '%'
	public static final String formatString(String s, Object args[])
	{
		String s1 = "";
		int argIndex = 0;
		int start = 0;
		int i = 0;
		int len = s.length();
		while(i < len)
		{
			// Trace of "a%b%%" with args {7}: the first '%' keeps "a" and appends 7; at "%%" "b"
			// is kept and start moves to the second '%', which the final append copies, giving
			// "a7b%". A '%' at the very end also takes an argument, and more '%' than args throws.
			if(s.charAt(i) == '%')
			{
				s1 = (new StringBuffer()).append(s1).append(s.substring(start, i)).toString();
				start = ++i;
				if(i >= len || s.charAt(i) != '%')
				{
					s1 = (new StringBuffer()).append(s1).append(args[argIndex].toString()).toString();
					argIndex++;
				}
			}
			i++;
		}
		return (new StringBuffer()).append(s1).append(s.substring(start)).toString();
	}

	/**
	 * Reads a 32-bit count and then that many bytes, filling the array from the last index down,
	 * so the file holds the elements in reverse order. On an IOException it returns the partly
	 * filled array, or null if the count itself could not be read. A negative count throws,
	 * because only IOException is caught.
	 */
	public static final byte[] readByteArray(DataInputStream dis)
	{
		byte data[] = null;
		try
		{
			int count = dis.readInt();
			byte temp[] = new byte[count];
			while(count-- > 0)
			{
				data = temp;
				temp[count] = dis.readByte();
			}
			data = temp;	
		}
		catch(IOException ex) { }
		return data;
	}

	/**
	 * Same count-then-reverse-fill format as readByteArray, with 32-bit ints.
	 */
	private static final int[] readIntArray(DataInputStream dis)
	{
		int[] data = null;
		try
		{
			int count = dis.readInt();
			int[] temp = new int[count];
			while(count-- > 0)
			{
				data = temp;
				temp[count] = dis.readInt();
			}
			data = temp;
		}
		catch(IOException ex) 
		{ }
		return data;
	}

	/**
	 * Reads a row count, then for each row, from the last row down, its length and its ints, also
	 * stored last first.
	 */
	private static final int[][] readIntArray2D(DataInputStream dis)
	{
		int[][] data = null;
		try
		{
			int count = dis.readInt();
			int[][] temp = new int[count][];
			while(count-- > 0)
			{
				data = temp;
				int len = dis.readInt();
				temp[count] = new int[len];
				while(len-- > 0)
					temp[count][len] = dis.readInt();
			}
			data = temp;
		}
		catch(IOException ex) { }
		return data;
	}

	/**
	 * With true, reads const.dat into the static fields and SolitaireEngine, then loads image
	 * groups 0 and 1. The return value comes only from the image loading: it is true if
	 * loadImageGroup(0), or else loadImageGroup(1), returned true. With false, it only clears
	 * images 35 and 36.
	 */
	public final boolean loadData(boolean b)
	{
		if(b)
        {
			InputStream is = null;
			DataInputStream dis = null;
			SolitaireCanvas sc = SolitaireCanvas.instance;
			try
			{
				is = Top12Solitaire.currentApp.getClass().getResourceAsStream("/res/const.dat");
				dis = new DataInputStream(is);
			}
			catch(Exception ex) { }
			// the tables are read in stages so that loading can be interrupted between them
			if(!sc.advanceProgress())
			{
				// Reads whose result is dropped must still run, because the tables are read in
				// file order and each read moves the stream past its data.
				readIntArray(dis);
				readIntArray(dis);
				readIntArray(dis);
				readIntArray(dis);
				readIntArray(dis);
				readIntArray(dis);
				trackPaths = readIntArray2D(dis);
				// Keys are enabled as soon as trackPaths is read, before the remaining stages.
				SolitaireCanvas.keysEnabled = true;
				xOffsets = readIntArray(dis);
				rowTable = readIntArray(dis);
				readIntArray(dis);
				// Read inline in the readIntArray2D layout, but with bytes: rows and their entries
				// are filled last first.
				byte blocks[][] = null;
				try
				{
					int count = dis.readInt();
					byte temp[][] = new byte[count][];
					while (count-- > 0) {
						blocks = temp;
						int count2 = dis.readInt();
						temp[count] = new byte[count2];
						while (count2-- > 0) {
							temp[count][count2] = dis.readByte();
						}
					}
					blocks = temp;
				} catch(IOException ex) { }
				byteBlocks = blocks;
				tileGrid = readIntArray2D(dis);
				if(!sc.advanceProgress())
				{
					itemTypes = readIntArray(dis);
					constInts02 = readIntArray(dis);
					moveTables = readIntArray2D(dis);
					layouts = readIntArray2D(dis);
					constInts03 = readIntArray(dis);
					constInts04 = readIntArray(dis);
					constInts05 = readIntArray(dis);
					constInts06 = readIntArray(dis);
					constInts07 = readIntArray(dis);
					constInts08 = readIntArray(dis);
					constInts09 = readIntArray(dis);
					constInts10 = readIntArray(dis);
					if(!sc.advanceProgress())
					{
						constInts11 = readIntArray(dis);
						constInts12 = readIntArray(dis);
						constInts13 = readIntArray(dis);
						constInts14 = readIntArray(dis);
						constInts15 = readIntArray(dis);
						constInts16 = readIntArray(dis);
						constInts17 = readIntArray(dis);
						constInts18 = readIntArray(dis);
						constInts19 = readIntArray(dis);
						constInts20 = readIntArray(dis);
						constInts21 = readIntArray(dis);
						constInts22 = readIntArray(dis);
						if(!sc.advanceProgress())
						{
							constInts23 = readIntArray(dis);
							constInts24 = readIntArray(dis);
							constInts25 = readIntArray(dis);
							constInts26 = readIntArray(dis);
							constInts27 = readIntArray(dis);
							constInts28 = readIntArray(dis);
							constInts29 = readIntArray(dis);
							constInts30 = readIntArray(dis);
							constInts31 = readIntArray(dis);
							constInts32 = readIntArray(dis);
							constInts33 = readIntArray(dis);
							constInts34 = readIntArray(dis);
							if(!sc.advanceProgress())
							{
								constInts35 = readIntArray(dis);
								constInts36 = readIntArray(dis);
								readIntArray(dis);
								patternGrid = readIntArray2D(dis);
								constInts37 = readIntArray(dis);
								constInts38 = readIntArray(dis);
								constInts39 = readIntArray(dis);
								// A short array read inline, in the same count-then-reverse-fill
								// format.
								short values[] = null;
								try
								{
									int count = dis.readInt();
									short temp[] = new short[count];
									while (count-- > 0) {
										values = temp;
										temp[count] = dis.readShort();
									}
									values = temp;
								} catch(IOException ex) { }
								shortValues = values;
								constInts40 = readIntArray(dis);
								constInts41 = readIntArray(dis);
								paletteBytes = readByteArray(dis);
								constInts42 = readIntArray(dis);
								if(!sc.advanceProgress())
								{
									constBytes02 = readByteArray(dis);
									constBytes03 = readByteArray(dis);
									constBytes04 = readByteArray(dis);
									constGrid04 = readIntArray2D(dis);
									constBytes05 = readByteArray(dis);
									// SolitaireEngine gets a type, pile and link table for each
									// index from 0 to 11, spread across the last stages.
									SolitaireEngine.typeDefs0 = readByteArray(dis);
									SolitaireEngine.pileDefs0 = readByteArray(dis);
									SolitaireEngine.linkDefs0 = readByteArray(dis);
									SolitaireEngine.typeDefs1 = readByteArray(dis);
									SolitaireEngine.pileDefs1 = readByteArray(dis);
									SolitaireEngine.linkDefs1 = readByteArray(dis);
									SolitaireEngine.typeDefs2 = readByteArray(dis);
									if(!sc.advanceProgress())
									{
										SolitaireEngine.pileDefs2 = readByteArray(dis);
										SolitaireEngine.linkDefs2 = readByteArray(dis);
										SolitaireEngine.typeDefs3 = readByteArray(dis);
										SolitaireEngine.pileDefs3 = readByteArray(dis);
										SolitaireEngine.linkDefs3 = readByteArray(dis);
										SolitaireEngine.typeDefs4 = readByteArray(dis);
										SolitaireEngine.pileDefs4 = readByteArray(dis);
										SolitaireEngine.linkDefs4 = readByteArray(dis);
										SolitaireEngine.typeDefs5 = readByteArray(dis);
										SolitaireEngine.pileDefs5 = readByteArray(dis);
										SolitaireEngine.linkDefs5 = readByteArray(dis);
										SolitaireEngine.typeDefs6 = readByteArray(dis);
										if(!sc.advanceProgress())
										{
											SolitaireEngine.pileDefs6 = readByteArray(dis);
											SolitaireEngine.linkDefs6 = readByteArray(dis);
											SolitaireEngine.typeDefs7 = readByteArray(dis);
											SolitaireEngine.pileDefs7 = readByteArray(dis);
											SolitaireEngine.linkDefs7 = readByteArray(dis);
											SolitaireEngine.typeDefs8 = readByteArray(dis);
											SolitaireEngine.pileDefs8 = readByteArray(dis);
											SolitaireEngine.linkDefs8 = readByteArray(dis);
											SolitaireEngine.typeDefs9 = readByteArray(dis);
											SolitaireEngine.pileDefs9 = readByteArray(dis);
											SolitaireEngine.linkDefs9 = readByteArray(dis);
											SolitaireEngine.typeDefs10 = readByteArray(dis);
											if(!sc.advanceProgress())
											{
												SolitaireEngine.pileDefs10 = readByteArray(dis);
												SolitaireEngine.linkDefs10 = readByteArray(dis);
												SolitaireEngine.typeDefs11 = readByteArray(dis);
												SolitaireEngine.pileDefs11 = readByteArray(dis);
												SolitaireEngine.linkDefs11 = readByteArray(dis);
												try
												{
													// The stream is closed here when every stage has
													// run.
													is.close();
												}
												catch(Exception ex) { }
											}
										}
									}
								}
							}
						}
					}
				}
			}
			// Reached whether or not every stage ran, so a load that stopped early still closes
			// the stream.
			try
			{
				is.close();
			}
			catch(Exception ex) { }
			if(loadImageGroup(0) || loadImageGroup(1))
				return true;
		}
		else
        {
			unloadImages(0);
		}
		return false;
	}


}
