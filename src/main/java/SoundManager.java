/*
 * Static front end to SoundPlayer: pause, resume, stop and the playing queries are passed straight
 * through, and play requests are dropped when the id equals currentSoundId or the canvas has sound
 * turned off. loadSounds creates the SoundPlayer, which starts its worker thread, then reads the
 * sound pack. The pack is a count byte and a second byte, then for each entry an id byte, a
 * two-byte size and the sound record handed to loadSound.
 */
import java.io.InputStream;

public final class SoundManager {

    public static int currentSoundId = -1;
    
    public static int currentSound() {
        return SoundPlayer.getPlayingIndex();
    }
    public static boolean isPlaying() {
       // Any exception from the query is reported as not playing.
       try 
       { 
           return SoundPlayer.isPlaying(); 
       } 
       catch (Exception e) 
       {
           return false; 
       }
    }
    
    public static void clearState() {
    }
   
    public static void pauseSounds() {
        SoundPlayer.pause();
    }
    public static void resumeSounds() {
        SoundPlayer.resume();
    }
    
    public static void stopSounds() {
        SoundPlayer.stopAll();
    }
    
    public static void playSound(int id) {
        // currentSoundId starts at -1, so while it is unchanged every non-negative id passes the
        // first test.
        if(id != currentSoundId && SolitaireCanvas.instance.soundEnabled){
           SoundPlayer.play(id, false);
        }
    }
    
    /**
     * Only time -1 makes the sound loop; any other value plays it once.
     */
    public static void playSoundWithLoop(int id, int time) {
        if( id != currentSoundId &&  SolitaireCanvas.instance.soundEnabled)
           SoundPlayer.play(id, time == -1 );
    }
    
    
    public static SoundPlayer soundPlayer = null;
    
    public final boolean loadSounds() 
    {
        InputStream is = null;
    	try 
        {
            soundPlayer = new SoundPlayer();
            is = getClass().getResourceAsStream("/sounds.pak");
            
      	    int resCount   = is.read();
		    int resFirst   = is.read();
			("resCount=" + resCount + "  resFirst" + resFirst).toString();
			
    	    for (int i=0;  i<resCount; i++)
	        {
		       int resourceId = is.read();
		       // The size is big-endian: bytes 0x01 and 0x2C give 256 + 44 = 300.
		       int resourceSize  = (is.read() << 8 | is.read());
               Integer index = soundPlayer.loadSound(is, resourceSize);
               ("%% add sound=" + index.toString()).toString();
            }
            is.close();
		} 
        catch (Exception e) 
        {
            if (is != null) {
                try { is.close(); } catch (Exception ignored) { }
            }
			return false;
		}
        return false;
    }
}
