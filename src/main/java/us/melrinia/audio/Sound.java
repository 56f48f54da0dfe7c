package us.melrinia.audio;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

/**
 * The sound class manages the playing of sound from any variety of files,
 * as all the sound manages itself in a different playing thread. Audio is
 * written out in a standard format (in this case 16-bit signed).
 */
public abstract class Sound extends Audio implements Runnable
{
	//======================================
	// Constants
	//======================================
	
	/** Number of bits per audio sample */
	static final int AUDIO_BITS = 16;
	
	/** 8 bits = 1 byte, yes, this is just a definition constant */
	static final int AUDIO_BYTES = AUDIO_BITS>>3;

	/** Are we dealing with signed data or not? */
	static final boolean AUDIO_SIGN = true;
	
	/** Is the data big endian or not? */
	static final boolean AUDIO_ENDIAN = false;

	/** For converting absolute position from microseconds to seconds in Java */
	static final float MICROSECS = 1000000;
	
	/** This constant specifies the maximum amount of additional seconds over the audio
	 	length*/
	static final float AUDIO_GAP = .25F;

	/** This is the minimum amount of data needed to space to initiate playing of sound
		until the download is complete. Currently set to 5 seconds.*/
	public static final float MIN_DOWNLOAD = 5;

	/** Size of a raw streaming buffer */
	protected static final int BUFFER_SIZE = 8192;

	/** Time (in seconds) added to the current position when resuming */
	static final float AUDIO_DELTA = .20F;

	
	//======================================
	// Fields
	//======================================

	/** Stream holding the audio data */
	protected SmartStream dataStream;

	/** Number of channels for sound (0 is empty) */
	protected int channels = 0;
	
	/** Sampling rate of audio in Hz (0 is unknown) */
	protected int rate = 0;

	/** Signed nature of audio data */
	protected boolean sign = AUDIO_SIGN;
	
	/** Byte order of audio data bits */
	protected boolean endian = AUDIO_ENDIAN;

	/** Buffer to send sound through */
	protected SourceDataLine outputLine = null;

	/** Audio start point for play (in seconds) */
	protected  float startOffset = 0;
	
	/** Microsecond position of the output line when playing was started */
	private  long startPosition;

	/** The playing thread, not null while a sound is playing */
	protected Thread playThread = null;
	
	/** Use this to indicate that thread actions are to be aborted.  That is why it
	 	is here instead of in <b>Audio</b>. This field is set from a different 
	 	thread than any running thread.*/
	protected boolean abort = false;

	/** Current volume level of sound, [0 .. 1] (1 is max. default) */
	private float volume = 1;

	//======================================
	// Buffers
	//======================================

	/** Buffer for file audio data reads */
	protected  byte[] bytes = new byte[BUFFER_SIZE];

	//======================================
	// Methods
	//======================================
	
	/**
	 * Creates a base audio object from an array of bytes.  The values 
	 * default to 16-bit signed, little endian data.  These are likely
	 * to be overridden by the subclasses.  Also, the audio length is not
	 * known after creation but must be obtained in parsing by the subclass
	 * objects.
	 * 
	 * @param data is the array of audio data to stream for the audio
	 * 
	 * @see Audio#Audio()
	  */
	public Sound(byte[] data)
	{
		super();
		// A null array leaves dataStream null; subclasses check for it before parsing.
		if (data != null) dataStream = new SmartStream(data);
		
		//these will be overriden by the audio type if necessary
		//channels must be passed to certify validity
	}

	/**
	 * Creates a base audio object from a stream.
	 * The values default to 16-bit signed, little endian data.
	 * These are likely to be overridden by the subclasses.  Also, the audio
	 * length is not known after creation but must be obtained in parsing by
	 * the subclass objects.
	 * 
	 * @param stream is the SmartStream of audio data to stream for the audio
	 * 
	 * @see Audio#Audio()
	 */
	public Sound(SmartStream stream)
	{
		super();
		dataStream = stream;
	}

	/**
	 * Creates a base audio object for a stream of a known length.
	 * The values default to 16-bit signed, little endian data.
	 * These are likely to be overridden by the subclasses.
	 *  
	 * @param stream is the SmartStream of audio data to stream for the audio
	 * @param length is the length (in seconds) of the audio
	 * 
	 * @see Audio#Audio(float)
	 */
	public Sound(SmartStream stream, float length)
	{
		super(length);
		dataStream = stream;
	}

	/**
	 * Converts time in seconds to bytes based upon defined values 
	 * for the audio object.
	 * 
	 * @param time is the time in seconds to be converted
	 * @return an integer of the bytes that the time represents
	 * @see #Bytes2Time(int)
	 */
	protected int Time2Bytes(float time)
	{
		// Example: 1.5 s of stereo at 44100 Hz is (int)66150 frames, or 264600 bytes.
		return AUDIO_BYTES*channels*(int)(time*rate);
	}

	/**
	 * Converts bytes to time (in seconds) based upon defined values 
	 * for the audio object.
	 * 
	 * @param bytes are the bytes to be converted
	 * @return a float of the time that the bytes represent
	 * @see #Time2Bytes(float)
	 */
	protected float Bytes2Time(int bytes)
	{
		// A zero rate or channel count gives 0 instead of an infinite float. Example: 176400 bytes
		// of stereo at 44100 Hz are 1 s.
		return (rate != 0 && channels != 0)?
			((float)bytes/(rate*AUDIO_BYTES*channels)):0;
	}
	
	/**
	 * Return a reference to the active playing thread, if it exists.
	 * This method can be used by derived audio objects for error
	 * recovery in the event of a sound object hanging.
	 * 
	 * @return a Thread of the current playing thread
	 */
	@Override
    public Thread getThread() {return (isActive())?playThread:null;}

	/**
	 * Validity for sound objects is determined by channels
	 * and rate having values > 0.
	 * @return a boolean indicating if the object is valid
	 *  
	 * @see Audio#isValid()
	 */
	public boolean isValid()
	{	
		// rate and channels start at 0, so the object is invalid until a subclass has parsed its
		// header.
		if (super.isValid() && channels > 0 && rate > 0)
		    return true;
		else
		    return false;
	}

	/**
	 * Initializes the output sound and its associated connection lines
	 * @return always false.
	 */
    protected boolean initOutput() {
        // outputLine stays null if no matching line is supported or it cannot be opened.
        AudioFormat audioFormat = new AudioFormat(rate, AUDIO_BITS,
                channels, sign, endian);

        // make one
        DataLine.Info lineInfo = new DataLine.Info(SourceDataLine.class, audioFormat,
                AudioSystem.NOT_SPECIFIED);

        // does it give us a line?
        if (AudioSystem.isLineSupported(lineInfo)) {
            // An unavailable line leaves outputLine null rather than failing.
            try {
                // get the source line out
                outputLine = (SourceDataLine) AudioSystem.getLine(lineInfo);
                outputLine.open(audioFormat);
            } catch (LineUnavailableException exception) {
                outputLine = null;
            }

        }
        return false;
    }
	
	/**
	 * This method starts the sound playing at a specific offset.
	 * When this method is complete, the <b>isActive()</b> method can be 
	 * used to determine if the sound can still be played or not.
	 * 
	 *  @param offset is the offset from the beginning of the audio in seconds
	 *  @return a boolean indicating if the sound can even be played or not
	 *  
	 * @see #play()
	 */
	public synchronized boolean play(float offset)
	{
		
		// super.play aborts any running thread and clamps the position. False means nothing is
		// left to play, or the object is invalid.
		boolean result = super.play(offset);

		//can we play?
		if (result)
		{
			//create the output buffer
			if (outputLine == null)
				initOutput();
			
			// with no matching line, or a busy one, nothing can play
			if (outputLine == null)
			{
				setActive(false);
				return false;
			}

			//set the start location
			startOffset = offset;
			// Baseline for getCurrent and isActive, which measure elapsed time from here. Needs
			// initOutput to have opened a line.
			startPosition = outputLine.getMicrosecondPosition();
			
			//start the sucker
			playThread = new Thread(this, "Audio Thread");

			//just checkin...
			if (playThread != null)
			{
				// As a daemon the thread does not keep the JVM alive on exit.
				playThread.setPriority(Thread.MAX_PRIORITY);
				playThread.setDaemon(true);
				// Marked active before start, so the thread and callers see a playing state from
				// the start.
				setActive(true);
				playThread.start();    
			}
		}
		
		return result;
	}

	/**
	 * This method starts the sound playing from the beginning.
	 * When this method is complete, the <b>isActive()</b> method can be 
	 * used to determine if the sound can still be played or not.
	 * 
	 * @return a boolean indicating if the sound can even be played or not
	 * 
	 * @see #play(float)
	 * @see Audio#play()
	 */
	public synchronized boolean play()
	{
	    return play(0);
	}

	/**
	 * Overrides the abort method from class <b>Audio</b>. Here we flush and
	 * stop the active sound line, signal the playing thread to stop and
	 * wait for it to end.
	 * 
	 * @see Audio#abort()
	 */

	public void abort()
	{
	    // update the current position before stopping
	    getCurrent();

	    // signal the playing thread to stop
	    Thread thread = playThread;
	    // The flag stops the run and write loops; interrupt wakes a blocked thread.
	    if (thread != null) {
	        abort = true;
	        if (thread.isAlive())
	            thread.interrupt();

	    }

	    // stop all outputLine stuff
	    if (outputLine != null) {
	        // Discards queued data so a later play does not hear the old buffer.
	        outputLine.flush();
	        outputLine.stop();
	    }

	    // wait for playing thread to die
	    while (playThread != null)
	        Thread.yield(); // could easily, in some cases, cause a dead lock

	    // reset me
	    abort = false;
	    // Reached only after run has cleared playThread; every exit path of run must clear it, or
	    // the wait above never ends. Cleared only after the thread has gone, so the next thread
	    // does not start aborted.
	    super.abort();
	}

	/**
	 * Gets the internally interpolated current elapsed time of the audio
	 * from the position of the output line. This function 
	 * will cause the <b>isActive()</b> function to be performed each time
	 * it is called, thus updating that stuff that much more often.
	 * @return a float containing the current time
	 * @see Audio#getCurrent()
	 */

	public float getCurrent()
	{
	    // Example: start offset 2 s and the line advanced 1500000 µs give 3.5 s, clamped to
	    // length.
	    if (isActive() && outputLine != null)
	        setCurrent(startOffset+(outputLine.getMicrosecondPosition()-
	                        startPosition)/MICROSECS); // 10^-6
	    return super.getCurrent();
	}

	/**
	 * This method checks the object's playing state. When the output line
	 * has run dry past the end of the audio, the sound is marked as done.
	 * 
	 *  @return a boolean indicating if the sound is still active
	 */
	public synchronized boolean isActive()
	{
		boolean result = super.isActive();

		if (result && outputLine != null)
		{
			// A running line that is no longer active has drained its data. The 0.25 s gap covers
			// rounding near the end, e.g. length 10 at position 9.8 gives 10.05, which counts as
			// finished.
			if (!outputLine.isActive() && outputLine.isRunning())
			{
			    float position = startOffset+
				(outputLine.getMicrosecondPosition()-
						startPosition)/MICROSECS
						+AUDIO_GAP;

			    if (position > super.getLength())
				{
					// Snapping to the end makes isDone true.
					setCurrent(getLength());
					result = false;
					setActive(false);
				}
			}
		} 
		return result;
	}

	/**
	 * Sounds have their own volume control, so this always returns true.
	 * 
	 * @see Audio#hasVolume()
	 */
	public boolean hasVolume()
	{
		return true;
	}

	/**
	 * Gets the current volume as a float based value between 0 and 1
	 * where 0 is silence, and 1 is full volume. 
	 * 
	 * @see Audio#getVolume()
	 * @see #setVolume(float)
	 */
	public float getVolume()
	{
		return volume;
	}

	/**
	 * Sets the volume as a float based value between 0 and 1,
	 * where 0 is silence, and 1 is full volume.
	 * @return a boolean indicating if the volume has been changed.
	 * @see #getVolume()
	 */
	public boolean setVolume(float aVolume)
	{
		// Clamped to 0..1, e.g. 1.5 becomes 1; true only if the stored value changed.
		boolean result = false;

		//keep volume in bounds
		if (aVolume < 0) aVolume = 0;
		else if (aVolume > 1) aVolume = 1;

		if (volume != aVolume)
		{
			volume = aVolume;
			result = true;
		}

		return result;
	}

	/**
	 * Called in the playing thread to read the audio data and write it
	 * to the output line.
	 */
	public abstract void run();

	/**
	 * Write this buffer out to the output line, scaled to the current volume,
	 * but interrupt the flow when the <b>abort</b> flag is set.
	 * @param length is the amount of audio data in the buffer, in bytes. 
	 */
	protected void write(int length)
	{
		int offset = 0;

		//set word to volume scaled values for 16 bit audio
		if (volume < 1){
			// Reads each byte pair in the sound's byte order (high byte first when endian is
			// true), sign-extends it (0xFFFE becomes -2), then scales it and writes it back in
			// that order. The compound multiply truncates toward zero, e.g. -3 × 0.5 gives -1.
			int high = (endian)?0:1;
			for (int i=0;i<length;i+=2){
				int val = (bytes[i+1-high]&0xff)|(bytes[i+high]&0xff)<<8;
				val = (val>= 0x8000)?val-0x10000:val;
				val *= volume;
				bytes[i+1-high] = (byte)(val&0xff);
				bytes[i+high] = (byte)((val>>8)&0xff);
			}					
		}
		
		// The line is started once it holds data, so that a sound that fits in its buffer
		// plays too; a write of 0 on a started line means it is full: yield and retry. Abort
		// drops the rest of the buffer.
		while (length > 0 && !abort)
		{
			int written = 
				outputLine.write(bytes, offset, length);
		
			if (written > 0)
			{
				offset += written;
				length -= written;
			}
						
			// start the line, now that it holds data
			if (!outputLine.isRunning())
				outputLine.start();

			else if (written == 0)
				Thread.yield();
		}
	}

	/**
	 * Resumes any paused audio.  The current position is advanced by
	 * AUDIO_DELTA before playing again.
	 * 
	 * @see Audio#pause()
	 */
	public void resume()
	{
		// Moves forward 0.2 s before replaying, e.g. paused at 3.0 s resumes at 3.2 s, still
		// clamped to length.
		setCurrent(getCurrent()+AUDIO_DELTA);
		super.resume();
	}
}
