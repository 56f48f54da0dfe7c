/*
 * Buffers an audio source in memory as it arrives. The stream constructor starts a daemon thread
 * that runs receive(), which appends chunks under the instance lock and wakes any waiting reader.
 * read(), skip(), seek() and reset() all move one shared position over the bytes that have
 * arrived. Every field is guarded by the instance monitor, and a reader blocks in waitForData()
 * only while the position is at or past the count and the source has not ended. The byte-array
 * constructor starts no thread, because count, length and ended are final from the start.
 */
package us.melrinia.audio;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * A SmartStream holds audio data in memory while it arrives from its
 * source in a background thread. The sounds ask it how much has arrived
 * so that they play only once enough is there, and move about in it freely.
 */
public class SmartStream extends InputStream
{
	//======================================
	// Fields
	//======================================

	/** The data received so far; it may be longer than the count */
	private byte[] buffer;

	/** Number of bytes received so far */
	private int count = 0;

	/** Length the source announced, in bytes (-1 is unknown) */
	private int length;

	/** Has the source ended? */
	private boolean ended = false;

	/** Current read position */
	private int position = 0;

	/** Position remembered by mark() */
	private int marked = 0;

	//======================================
	// Methods
	//======================================

	/**
	 * Creates a stream over data that is all there.
	 *
	 * @param data is the array of audio data
	 */
	public SmartStream(byte[] data)
	{
		buffer = data;
		count = length = data.length;
		ended = true;
	}

	/**
	 * Creates a stream that receives its data from another stream in a
	 * background thread.
	 *
	 * @param in is the source of the data
	 * @param aLength is the length of the source in bytes, -1 if unknown
	 */
	public SmartStream(final InputStream in, int aLength)
	{
		length = aLength;
		// A known length sizes the buffer once. An unknown or zero length starts at
		// Sound.BUFFER_SIZE, and receive() grows the buffer as needed.
		buffer = new byte[(aLength > 0)? aLength : Sound.BUFFER_SIZE];

		Thread thread = new Thread("SmartStream")
		{
			public void run()
			{
				receive(in);
			}
		};
		// As a daemon, the reader thread does not keep the JVM running when a source never ends.
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * Copies the source into the buffer as it arrives, until it ends.
	 *
	 * @param in is the source of the data
	 */
	private void receive(InputStream in)
	{
		byte[] chunk = new byte[Sound.BUFFER_SIZE];
		try
		{
			// The read from the source happens outside the lock, so readers and getters are not
			// held up while the source is slow.
			for (int read; (read = in.read(chunk)) >= 0; )
				synchronized (this)
				{
					// The buffer grows by doubling, or to exactly the size needed if that is
					// larger. For example, a 4096-byte buffer holding 4000 bytes that is given 200
					// more becomes max(8192, 4200) = 8192 bytes.
					if (count + read > buffer.length)
						buffer = Arrays.copyOf(buffer, Math.max(2*buffer.length, count + read));
					System.arraycopy(chunk, 0, buffer, count, read);
					count += read;
					// This wakes readers blocked in waitForData() so they can take the new bytes.
					notifyAll();
				}
			in.close();
		}
		catch (IOException e) {}

		// This runs whether the source ended or threw. Waiting readers are woken, and they then
		// get -1 at the count instead of waiting forever.
		synchronized (this)
		{
			ended = true;
			notifyAll();
		}
	}

	/**
	 * Waits until the byte at the position has arrived or the source has ended.
	 *
	 * @return a boolean indicating if there is a byte to read
	 */
	private synchronized boolean waitForData()
	{
		try
		{
			while (position >= count && !ended) wait();
		}
		catch (InterruptedException e)
		{
			// an aborted sound stops reading
			Thread.currentThread().interrupt();
		}
		// After an interrupt, this can be false while data is still arriving, so the read that
		// asked reports the end.
		return position < count;
	}

	/**
	 * Returns the number of bytes received so far.
	 */
	public synchronized int getCount()
	{
		return count;
	}

	/**
	 * Returns the length of the data in bytes: the announced length, or the
	 * count when it is unknown.
	 */
	public synchronized int getLength()
	{
		return (length >= 0)? length : count;
	}

	/**
	 * Returns the share of the data received so far, [0 .. 1], where 1
	 * means that the source has ended.
	 */
	public synchronized float getProgress()
	{
		return (ended)? 1 : (float)count/length;
	}

	/**
	 * Reads one byte, waiting for it to arrive.
	 *
	 * @return the byte, or -1 at the end
	 */
	public synchronized int read()
	{
		// The mask turns the signed byte into 0..255, which keeps -1 free to mean the end.
		return (waitForData())? buffer[position++] & 0xff : -1;
	}

	/**
	 * Reads up to len bytes of what has arrived, waiting for at least one.
	 *
	 * @return the number of bytes read, or -1 at the end
	 */
	public synchronized int read(byte[] b, int off, int len)
	{
		if (len == 0) return 0;
		if (!waitForData()) return -1;

		// Only what has already arrived is copied; the method never waits for the rest. With 100
		// bytes past the position and len 4096, it returns 100.
		len = Math.min(len, count - position);
		System.arraycopy(buffer, position, b, off, len);
		position += len;
		return len;
	}

	/**
	 * Moves the position forward.
	 *
	 * @param n is the number of bytes to skip
	 * @return the number of bytes skipped
	 */
	public synchronized long skip(long n)
	{
		n = Math.max(0, n);
		// The position may move past the count. A later read then waits until data reaches it, or
		// returns -1 if the source ends short of it.
		position += n;
		return n;
	}

	/**
	 * Returns the number of bytes left from the position: up to the length
	 * while data is still arriving, up to the count once the source has ended.
	 */
	public synchronized int available()
	{
		// While data is still arriving, this counts bytes not yet received, up to the announced
		// length. For example, with length 1000, count 200 and position 100, it gives 900 before
		// the end and 100 once the source has ended.
		return Math.max(0, ((ended)? count : getLength()) - position);
	}

	/**
	 * Remembers the current position for reset().
	 */
	public synchronized void mark()
	{
		// The buffer keeps every byte, so a marked position stays reachable however far reading
		// goes.
		marked = position;
	}

	/**
	 * Goes back to the position remembered by mark(), or to 0.
	 */
	public synchronized void reset()
	{
		// Unlike InputStream's default reset(), which throws IOException, this one never fails.
		position = marked;
	}

	/**
	 * Moves to an absolute position.
	 *
	 * @param aPosition is the new position in bytes
	 */
	public synchronized void seek(int aPosition)
	{
		position = aPosition;
	}

	/**
	 * Returns the current position in bytes.
	 */
	public synchronized int tell()
	{
		return position;
	}
}
