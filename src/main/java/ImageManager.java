/*
 * Caches game images, fonts, text tables and intro animation frame data in static arrays, so every
 * instance shares one cache. Images come from three packed resource files, each covering a fixed
 * range of indices: 59..84, 18..58 and 2..17. The load and unload calls fill and clear those
 * ranges, and loadImage fetches a single missing image on demand. Fonts and texts are built once
 * by the constructor.
 */
import java.io.InputStream;

public final class ImageManager 
{
  public static final int[] resCounts = {26, 41, 16};
  
  /**
   * Indexed by global image id: 0..84.
   */
  private static PakImage[] images = new PakImage[85];
  private static FontStyle[] fonts = new FontStyle[7];
  private static StringTable[] texts = new StringTable[3];
  
  /**
   * One int[3] per frame, per intro image; null until loadAnimInfo runs.
   */
  private static int[][][] animFrames = (int[][][])null;

  
  /**
   * Returns the cached image, or reads only this one image from its package when the slot is
   * empty.
   */
  public final PakImage loadImage(int imageIndex) {
    if (images[imageIndex] == null)
    {
        new StringBuffer().append("WARNING! Loading single image (id=").append(imageIndex).append(")").toString();
      
      
      InputStream is = null;
      
      int offset = 0;
      try
      {
        // Ids 2 and up live in packages; each package starts with a table of 16-bit little-endian
        // values. For example, id 20 maps to imgMenu.pak with offset 2, so 4 bytes are skipped
        // before the table entry is read.
        if (imageIndex >= 2) {
          if (imageIndex >= 59) {
            is = getClass().getResourceAsStream("/res/imgIntr.pak");
            offset = imageIndex - 59;
          } else if (imageIndex >= 18) {
            is = getClass().getResourceAsStream("/res/imgMenu.pak");
            offset = imageIndex - 18;
          } else if (imageIndex >= 2) {
            is = getClass().getResourceAsStream("/res/imgGame.pak");
            offset = imageIndex - 2;
          }
          new StringBuffer().append("The image wasn't found in any of pakages (id=").append(imageIndex).toString();

          // Reading the two bytes of the entry moves the stream forward, so skipping `start` from
          // there lands on this image's size field. PakImage then reads from the bytes after it.
          is.skip(offset * 2);
            int start = (is.read() & 0xFF) + ((is.read() & 0xFF) << 8);
            new StringBuffer().append("offset=").append(start).toString();

            is.skip(start);
            int size = (is.read() & 0xFF) + ((is.read() & 0xFF) << 8);
            new StringBuffer().append("size=").append(size).toString();
        }
        else {
          is = getClass().getResourceAsStream(new StringBuffer().append("/res/").append(imageIndex).append(".pak").toString());
        }
      } catch (Exception e) {
        new StringBuffer().append("Loading single image (id=").append(imageIndex).append(". ").toString();


      }
      


      // Ids 43..45 share the cache, so only the most recently requested one stays in memory.
      switch (imageIndex) {
      case 43: case 44: case 45: 
        images[43] = null;
        images[44] = null;
        images[45] = null;
      }
      
      
      images[imageIndex] = new PakImage(is);
      
      try
      {
        is.close();
      } catch (Exception exception1) {}
    }
    
    return images[imageIndex];
  }
  
  
  public final FontStyle[] getFonts() { return fonts; }
  public final StringTable[] getTexts() { return texts; }
  
  public ImageManager() {
    initTexts();
    initFonts();
  }
  
  /**
   * Reads every uncached image of one package in file order. Returns true if loading was cancelled
   * or reading failed.
   */
  private final boolean loadPackage(int index) {
    GameContext context = GameContext.instance;
    
    boolean result = false;
    
    InputStream is = null;
    
    int startIndex = 0;
    int endIndex = 0;
    switch (index) {
    case 0: 
      is = getClass().getResourceAsStream("/res/imgIntr.pak");
      startIndex = 59;
      endIndex = 84;
      break;
    case 1: 
      is = getClass().getResourceAsStream("/res/imgMenu.pak");
      startIndex = 18;
      endIndex = 58;
      break;
    case 2: 
      is = getClass().getResourceAsStream("/res/imgGame.pak");
      startIndex = 2;
      endIndex = 17;
      break;
    default: 
      new StringBuffer().append("Wrong packID=").append(index).toString();
    }
    try
    {
      // The first table value gives the table size: a value of 6 yields maxCount 4, and the
      // remaining 6 table bytes are skipped.
      int buf = (is.read() & 0xFF) + ((is.read() & 0xFF) << 8);
      int maxCount = buf / 2 + 1;
      
      new StringBuffer().append("The images count in package and in program constants is not corresponds (pakId=").append(index).append(")").append(" count=").append(maxCount).append(" ResCount=").append(resCounts[index]).toString();

      is.skip((maxCount - 1) * 2);
      

      // Each image is stored as a 16-bit size followed by its data. Cached or unwanted images are
      // skipped by that size, which keeps the stream aligned with the next entry.
      for (int i = startIndex; i <= endIndex; i++) {
        int lastImg = (is.read() & 0xFF) + ((is.read() & 0xFF) << 8);
        if (images[i] == null) {
          // of images 10..12 only the currently selected variant is loaded
          if (((i == 10) || (i == 11) || (i == 12)) && (i != 10 + GameContext.instance.variantIndex))
          {


            is.skip(lastImg);
          } else {
            images[i] = new PakImage(is);
          }
        } else {
          is.skip(lastImg);
        }
        
        // The cancel check runs after each image, so images read before the break stay cached.
        if (context.isLoadingCancelled()) {
          result = true;
          break;
        }
      }
      is.close();
    } catch (Exception e) {
      new StringBuffer().append("Error while reading image package. First image index=").append(startIndex).toString();
      

      result = true;
    }
    

    return result;
  }
  
  

  /**
   * Clears the inclusive slot range killTo..killFrom and then asks the VM to collect garbage.
   */
  private final void unloadPackage(int index)
  {
    int killFrom = 0;
    int killTo = 0;
    
    switch (index) {
    case 0: 
      killFrom = 68;
      killTo = 59;
      break;
    case 1: 
      killFrom = 58;
      killTo = 18;
      break;
    case 2: 
      killFrom = 17;
      killTo = 2;
      break;
    default: 
      new StringBuffer().append("Wrong first image index in the pack : index=").append(0).toString();
    }
    
    




    for (int i = killTo; i <= killFrom; i++)
    {
      images[i] = null;
    }
    System.gc();
  }
  
    
  private final void initFonts()
  {
    // Guarded by fonts[0], so the call from loadIntroPacks does not rebuild fonts that the
    // constructor already made.
    if (fonts[0] == null) {
      fonts[3] = new FontStyle(1, 8, 16777215, 7542284);
      

      fonts[5] = new FontStyle(1, 8, 0, 16777215);
      
      fonts[4] = new FontStyle(1, 8, 12421764, 7542284);
      
      fonts[0] = new FontStyle(0, 8, 16776960, 0);
      fonts[2] = new FontStyle(0, 8, 16777215, 0);
      fonts[1] = new FontStyle(0, 8, 12421764, 7542284);

      fonts[6] = new FontStyle("/res/f_hud.fnt", 0);
      FontStyle.initShared(GameContext.sharedFont, GameContext.sharedOptions);
    }
  }
  
































  private final void initTexts()
  {
    String[] strNames = {"str_main.pak", "str_help.pak", "str_tutorial.pak"};
    


    for (int i = 0; i < 3; i++)
      texts[i] = new StringTable(new StringBuffer().append("/res/").append(strNames[i]).toString());
  }
  
  /**
   * Drops any previous frame data first. A failed read is swallowed and can leave animFrames
   * partly filled.
   */
  public final void loadAnimInfo() { releaseAnimInfo();
    InputStream is = null;
    try {
      is = getClass().getResourceAsStream("/res/intro_anim_info.pak");
      // The header count is little-endian: a value of 4 gives (4+2)/2 = 3 images, and the other 4
      // header bytes are skipped.
      int imagesCount = ((is.read() | is.read() << 8) + 2) / 2;
      animFrames = new int[imagesCount][][];
      is.skip((imagesCount - 1) * 2);
      for (int i = 0; i < imagesCount; i++) {
        is.skip(2L);
        // Per-image lengths and frame values are big-endian. Each frame holds three 16-bit values
        // (6 bytes), so a length of 12 gives 2 frames.
        int framesCount = (is.read() << 8 | is.read()) / 3 / 2;
        animFrames[i] = new int[framesCount][3];
        for (int j = 0; j < framesCount; j++) {
          animFrames[i][j][0] = is.read() << 8 | is.read();
          animFrames[i][j][1] = is.read() << 8 | is.read();
          animFrames[i][j][2] = is.read() << 8 | is.read();
        }
      }
    } catch (Exception e) {
    } finally {
      try {
        if (is != null) is.close();
      } catch (Exception e) {}
    }
  }
  

  public final void releaseAnimInfo()
  {
    animFrames = (int[][][])null;
    System.gc();
  }
  
  /**
   * Returns the stored array itself; it needs loadAnimInfo to have run first.
   */
  public final int[] getAnimFrame(int img, int num) {
    return animFrames[img][num];
  }
  
  public final void loadGamePack(boolean load) {
    if (load) {
      loadPackage(2);
    } else {
      unloadPackage(2);
    }
  }
  
  public final void loadMenuPack(boolean load) {
    if (load) {
      // The flag is cleared before loading; the result of loadPackage is not checked here.
      GameContext.instance.menuPackReady = false;
      loadPackage(1);
    } else {
      unloadPackage(1);
    }
  }
  




  /**
   * Returns true when either package load reports cancellation or an error. The menu package is
   * not attempted if the intro package fails. Unloading releases only the animation data and the
   * intro package.
   */
  public final boolean loadIntroPacks(boolean load)
  {
    if (load) {

      initFonts();
      loadAnimInfo();
      
      if (loadPackage(0)) {
        return true;
      }
      if (loadPackage(1)) {
        return true;
      }
    } else {

      releaseAnimInfo();
      
      unloadPackage(0);
    }
    return false;
  }
}
