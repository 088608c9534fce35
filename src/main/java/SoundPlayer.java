/*
 * Plays sounds through MIDP Player objects held in a static table and driven by a background
 * thread. play only records the requested index and loop mode. The thread started by the
 * constructor calls update about every 200 ms, which stops the current player and starts the
 * requested one. For looping sounds it requests the same index again once the slot's stored loop
 * length has passed. All state is static and shared by every instance.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class SoundPlayer implements Runnable {
    
	
    private static boolean enabled  = true;
    public 	static SoundPlayer 	instance = null;
    
    /**
     * One prefetched player per loaded slot; the array grows by five when full.
     */
    private static Player[] music;     
    
    private static boolean paused;     
    private static int currentSound;
    private static long startTime;   
    private static boolean running = true;
    // -1 repeats the current sound, 1 plays it once
    private static int loopType;
    /**
     * Loop length in milliseconds per slot, compared with time elapsed since startTime.
     */
    private static int[] loopLength;
    /**
     * Index waiting to be started by the worker thread, or -1 when none is pending.
     */
    private static int toPlay;

    
    public SoundPlayer() {
        instance = this;
        music = new Player[16];
        loopLength = new int[16];
        paused = false;
        currentSound = -1;
        toPlay = -1;
        startTime =  0;
        new Thread(this).start();
       
    }

    /**
     * A record is a type byte, a four-byte loop length and a linked flag. If the flag is set, a
     * short and a UTF resource path follow; otherwise size-6 data bytes follow. The 6 is the
     * header: 1 type byte + 4 length bytes + 1 flag byte. The result is the slot index, or -1 for
     * an unknown type.
     */
    public final Integer loadSound(InputStream stream, int size) throws IOException, MediaException {

    	DataInputStream in = new DataInputStream(stream);

    	int type = in.readByte();
    	int i2;

    	// Finds the first empty slot; i2 equals the length when every slot is taken.
    	for (i2 = 0; i2 < music.length && music[i2] != null; i2++);

    	// With 16 full slots the arrays become 21 long and the new sound goes in slot 16.
    	if (i2 == music.length) {
    		int length = music.length + 5;
    		Player[] temp = new Player[length];
    		int[] tempLength = new int[length];
    		for (int i = music.length; i < length; temp[i++] = null);
    		for (int i = 0; i < music.length; i++) {
    			temp[i] = music[i];
    			tempLength[i] = loopLength[i];
    		}
    		music = temp; temp = null;
    		loopLength = tempLength; tempLength = null;
    	}
    	loopLength[i2] = in.readInt();
    	boolean linked = in.readBoolean();
    	InputStream source;
    	if (linked) {
    		in.readShort();
    		String path = in.readUTF();
    		size -= 6;

    		source = getClass().getResourceAsStream(path);
    	} else {
    		byte[] data = new byte[size-6];
    		in.readFully(data, 0, data.length);
    		source = new ByteArrayInputStream(data);
    	}


    	// Type 1 is MIDI, 3 is AMR and 0 is WAV.
    	if (type == 1) {
    		music[i2] = Manager.createPlayer(source, "audio/midi");
    	} else if (type == 3) {
    		music[i2] = Manager.createPlayer(source, "audio/amr");
    	} else if (type == 0) {
    		music[i2] = Manager.createPlayer(source, "audio/x-wav");
    	} else {
    		return new Integer(-1);
    	}
    	// Realizing and prefetching here leaves less work for start() in update.
    	music[i2].realize();
    	music[i2].prefetch();
    	return new Integer(i2);
    }

    public static synchronized void play(int soundId, boolean loop) {
        toPlay = soundId;
        if (loop)
            loopType = -1;
        else
            loopType = 1;
    }

    private void update() {
        // While disabled or paused, pending requests are thrown away, not held until resume.
        if (!enabled || paused) {
            toPlay = -1;
            return;
        }
        
        if (toPlay != -1) {
            int requested;
            // Reads and clears the request under the same lock play uses, so a request made
            // between the two steps is kept.
            synchronized (SoundPlayer.class) {
                requested = toPlay;
                toPlay = -1;
            }
            if (currentSound != -1 && music[currentSound] != null) {
                try {
                    music[currentSound].stop();
                } catch (Exception ex) {
                }
            }
            try {
                currentSound = requested;
                music[currentSound].start();
                // startTime is taken after this 150 ms sleep, so the loop timer starts 150 ms
                // after start().
                Thread.sleep(150l);
                startTime = System.currentTimeMillis();
            } catch (Exception me) {
                ("Ex in play sound " + currentSound + "  ").toString();
			} 
            
        } else {
            if (currentSound != -1 && loopType == -1) {
                // With a 3000 ms loop length, the sound is requested again once 3000 ms have
                // passed. It restarts on the next update, so the real period is somewhat longer.
                if ((System.currentTimeMillis() - startTime) >= loopLength[currentSound]) {
                    play(currentSound, true);
                }
            }
        }
    }

    public static void stopAll() {
        if (currentSound != -1) {
            try {
                music[currentSound].stop();
                // If stop() throws, currentSound keeps its index.
                currentSound = -1;
            } catch (Exception ex) {
            }
        }
        toPlay = -1;
    }

    public static void pause() {
        paused = true;
        if (currentSound != -1 && music[currentSound].getState() == Player.STARTED) {
            try {
                music[currentSound].stop();
            } catch (Exception ex) {
            }
        }
    }

    public static void resume() {
        paused = false;
        if (currentSound != -1) {
            // Sets elapsed time to the loop length minus 30 ms, so a looping sound is restarted
            // from its beginning on the first update after those 30 ms.
            startTime = System.currentTimeMillis() - loopLength[currentSound] + 30;
        }
    }

    public static boolean isPlaying() 
    {
        // True only while the current player is in the STARTED state.
        if (currentSound != -1 && music[currentSound].getState() == Player.STARTED)
            return true;
        else return false;
    }

    public static int getPlayingIndex() 
    {
        if (currentSound != -1 && music[currentSound].getState() == Player.STARTED)
            return currentSound;
        else return -1;
    }
    
    public final void run() {
        running = true;
        while (running) {
        	// Each update runs while holding the music array's lock; exceptions are swallowed so
        	// the polling loop keeps going.
        	synchronized(music){
        		try {update(); } catch(Exception e) {}
        	}
            Thread.yield();
            try {Thread.sleep(200);} catch (Exception ex) { }
        }
    }
}
