package us.melrinia.audio;

import java.util.Date;

/**
 * The Silence class just passes dead air for a specified
 * amount of time, which can be used to break up two real
 * sounds in a sequence, etc...
 */

public class Silence extends Audio
{
	//======================================
	// Constants 
	//======================================

	/** Conversion factor for time mod */
	static final int MILLIPERSECOND = 1000;

	//======================================
	// Fields
	//======================================

	/** Position (in seconds) at which playing was started */
	private float timeOffset;

	/** System time (in milliseconds) at which playing was started */
	private long timeStarted;

	//======================================
	// Methods
	//======================================

	/**
	 * A Silence object is ready immediately and is contructed
	 * with a specified length of time for the noiseless gap.
	 * 
	 * @param aLength is the length of time in seconds.
	 * 
	 * @see Audio#Audio(float)
	 */
	public Silence(float aLength)
	{
		// Silence is always valid, since the base isValid returns true.
		super(aLength);	
	}

	/**
	 * When played, the starting position is determined. When this 
	 * call completes, the <b>isActive() </b> method can be used to track
	 * the state of the Silence object.
	 * 
	 * @see Audio#play(float)
	 */
	public boolean play(float offset)
	{
		// Saved so isActive can derive the position from wall-clock time.
		timeOffset = offset;
		timeStarted = (new Date()).getTime();
		// super.play clamps the offset and sets active if time remains.
		return super.play(offset);
	}

	/**
	 * Checks if the Silence is "playing", updating the current position
	 * from the elapsed time.
	 * 
	 * @return a boolean indicating if the Silence is still active.
	 * 
	 * @see Audio#isActive()
	 */
	public synchronized boolean isActive()
	{
		boolean result = super.isActive();

		// Position is offset plus elapsed seconds, e.g. offset 2 and 1500 ms elapsed give 3.5,
		// clamped to length. Reaching the end clears active, and this call already returns false.
		if (result)
		{
			//update the position from the elapsed time
			setCurrent(timeOffset + ((new Date()).getTime()-timeStarted)/(float)MILLIPERSECOND);

			//we can only die once
			if (super.getCurrent() >= super.getLength()) setActive(false);
		}

		return super.isActive();
	}

	/**
	 * Returns the time location of the tracker in the Silence.
	 * 
	 * @see Audio#getCurrent()
	 */

	public float getCurrent()
	{
		// isActive refreshes the position. It reads super.getCurrent, so this does not recurse.
		isActive(); //make sure we're current...
		return super.getCurrent();
	}
}
