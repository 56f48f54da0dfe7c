package us.melrinia.audio;

/**
 * The Audio class is the foundation for dealing with any sounds. It tracks
 * the length, the current position and the playing state of the audio.
 */
public abstract class Audio 
{
	//======================================
	// Fields
	//======================================

	/** Length of the audio being tracked, in seconds. */
	private float length = 0;

	/** Where with in the audio at the "current" time. */
	private float current = 0;

	/** Is the audio currently playing? */
	private boolean active = false;

	//======================================
	// Methods
	//======================================

	/**
	 * An abstract audio is instantiated with a length.
	 * 
	 *  @param aLength the duration of the audio, in seconds.
	 */
	public Audio(float aLength)
	{
		// The length is stored as given; only setCurrent clamps positions against it.
		length = aLength;
	}

	/**
	 * An empty audio has no length.
	 * 
	 * @see #Audio(float)
	 */

	public Audio()
	{
	}

	/**
	 * Returns the length of the audio, in seconds.
	 * 
	 * @return a float containing the duration of the audio.
	 */
	public float getLength()
	{
		return length;
	}

	/**
	 * Sets the length of the audio, in seconds. 
	 * 
	 * @param aLength is the length of the audio tracker for this object. a float
	 */
	protected void setLength(float aLength)
	{
		length = aLength;
	}

	/**
	 * Returns the time location of the tracker in the audio.
	 * 
	 * @return a float value containing the current point of playback 
	 * in the audio, in seconds. 
	 * 
	 * @see #setCurrent(float)
	 */
	public float getCurrent()
	{
		return current;
	}

	/**
	 * Sets the "current" time for the tracker in the audio. The value is
	 * clamped to the range 0 &lt;= <i>time</i> &lt;= getLength()
	 * 
	 * @param aCurrent the location in the audio to move the tracker.
	 */

	public void setCurrent(float aCurrent)
	{
		// Clamps to 0..length, e.g. with length 10, -2 becomes 0 and 12 becomes 10. NaN fails the
		// first comparison and becomes 0.
		current = (aCurrent > 0)?((aCurrent<length)? aCurrent:length):0;
	}

	/**
	 * Sets the activity state for the tracker. 
	 * 
	 * @param anActive is a boolean value indicating if the audio is active.
	 * A True value indicates that it is, a False value indicates that it is not.  
	 */
	protected void setActive(boolean anActive)
	{
		active = anActive;
	}

	/**
	 *  Tests if audio data allows volume levels.
	 * 
	 *  @return boolean indicating if volume levels are allowed, True if they are, False if not.
	 */
	public boolean hasVolume()
	{
		// The base audio has no volume control; Sound overrides this and the volume methods.
		return false;
	}

	/**
	 * Returns the current volume level as a float value [0 .. 1].
	 * 
	 * @return a float containing the current volume. 
	 * 
	 * @see #setVolume(float)
	 */
	public float getVolume()
	{
		return 0f;
	}

	/**
	 * Sets the volume level as a float value [0 .. 1].
	 * 
	 * @param volume the float value of the desired volume level.
	 * The allowed range is (0 <= volume <= 1), where 0 is silence and 1 is 
	 * maximum volume.
	 * @return a boolean indicating if the volume was changed; always false here.
	 * 
	 */
	public boolean setVolume(float volume)
	{
		return false;
	}

	/**
	 * For audio objects that stream data from external sources, returns
	 * the streaming progress (0 <= progress <= 1) of that streaming. 
	 * 
	 * @return the progress of the streaming.
	 * When the download has finished, this returns 1, an indicates that 
	 * the <b>isReady()</b> method will become valid.
	 * 
	 * @see #isReady()
	 */
	public float getProgress()
	{
		return 1;
	}

	/**
	 * Tests if the audio data is valid.
	 * 
	 * @return Returns in a boolean indicating if object is a valid audio object.
	 */
	public boolean isValid()
	{
		return true;
	}

	/**
	 * Checks if the audio is ready for playing. It is a refined version
	 * of the synchronous method in that it allows for the required delay to
	 * get data from the network.
	 * 
	 * @param offset the time offset still required for download.
	 * @return a boolean indicating if the audio is ready.
	 * 
	 * @see #isReady()
	 */
	public boolean isReady(float offset)
	{
		return true;
	}

	/**
	 * Checks if the audio is ready for playing. It is a synchronous
	 * method in that that value is returned in the thread.
 	 * 
	 * @return a boolean indicating if the audio is ready.
	 * 
	 * @see #isReady(float)
	 */
	public boolean isReady()
	{
		// The synchronous check is the refined check with no extra download needed.
		return isReady(0);
	}

	/**
	 * Checks if the audio is actively playing.
	 * 
	 * @return a boolean indicating if the audio is active.
	 */
	public synchronized boolean isActive()
	{
		return active;
	}

	/**
	 * Checks if the audio is done playing.
	 * 
	 * @return a boolean indicating if the audio is done.
	 */
	public boolean isDone()
	{
		// Goes through the getters so subclasses that update the position on read are current.
		if (getCurrent() >= getLength()) return true;
		return false;
	}

	/**
	 * Aborts any current audio action and resets the elapsed time to 0.
	 * 
	 * @see #abort()
	 */
	public void reset()
	{
		// Abort first so subclass overrides stop playback before the position is zeroed directly,
		// bypassing setCurrent.
		abort();
		current = 0;
		active = false;
	}

	/**
	 * Plays audio from a known point in the audio's elapsed time so you
	 * can restart audio from a previous point. When the method returns, 
	 * the <b>isActive()</b> method can be used to determine the status of the
	 * audio play operation. 
	 * 
	 * @param offset is the location where to start playing in the audio.
	 * 
	 * @return a boolean indicating if the audio can be started or continued.
	 * 
	 * @see #play()
	 */
	public boolean play(float offset)
	{
		// Abort first so any running playback stops; subclass abort also waits for its thread.
		abort(); //we may already be playing
		if (isValid()) 
		{ //we must be valid to play
			// Only the upper end is clamped here. Active only if audio remains, e.g. with length
			// 10, offset 12 gives current 10 and returns false.
			current = (offset<length)?offset:length;
			active = current < length;
		}
		return active;
	}

	/**
	 * Plays audio from the beginning.
	 * @return a boolean indicating if the audio can be started or continued.
	 * 
	 * @see #play(float)
	 */

	public boolean play()
	{
		return play(0);
	}

	/**
	 * Stops any audio action.
	 */
	public void abort()
	{
		active = false;
	}

	/**
	 *  Pauses any currently playing audio.
	 *  
	 *  @see #resume()
	 */
	public void pause()
	{
		// The position is left alone so resume continues from it.
		if (isActive()) abort();
	}

	/**
	 * Resumes any paused audio.
	 * 
	 * @see #pause()
	 */
	public void resume()
	{
		// Goes through play(float) so subclass overrides start their own playback.
		play(getCurrent());
	}

	/**
	 * Returns the sound thread object (if any).
	 * The thread object accesses the independent playback thread
	 * for the sound. This base implementation has none and returns null.
	 */
	public Thread getThread()
	{
		return null;
	}
}
