package us.melrinia.audio;

import com.jcraft.jorbis.Info;
import com.jcraft.jorbis.OVFile;

/**
 * This class implements the Ogg Vorbis audio file type in pure Java.<br/>
 * <br/>
 * Uses the JOrbis Ogg Vorbis decoder library.
 */

public class OggVorbis extends Sound 
{
	//======================================
	// Fields
	//======================================

	/** An estimated average compression ration of 15:1 */
	private static final int EST_COMPRESSION = 15;

	/** OggVorbis file from libraries */
	private OVFile ovFile = null;

	/** Amount of decode data to pre-process, in bytes. */
	private int decodeLength = 0;

	//======================================
	// Methods
	//======================================

	/**
	 * Creates a OggVorbis object from a data buffer. The decode length is 0,
	 * so this is considered a streaming audio object (from a persistent data 
	 * source).
	 * 
	 * @param data is the array of data to parse for an audio file.
	 * 
	 * @see #OggVorbis(SmartStream,int)
	 */
	public OggVorbis(byte[] data)
	{
		// A null array leaves dataStream null, and checkData then does nothing, so the object
		// stays invalid.
		super(data);
		checkData();
	}

	/**
	 * Creates a OggVorbis object from a SmartStream. 
	 * 
	 * @param stream a SmartStream containing a data buffer to parse for an 
	 * audio file.
	 * @param aDecodeLength specifies the amount of data to decode (in bytes). 
	 * If greater than 0 it also determines the length of the audio; if 0, the
	 * length is taken from the decoded data.
	 */
	public OggVorbis(SmartStream stream, int aDecodeLength)
	{
		super(stream);
		decodeLength = aDecodeLength;
		checkData();
	}

	/**
	 * Checks the data for the Ogg Vorbis header.  If it is valid it parses it
	 * to decode audio data into an internal buffer.  It it is not valid then
	 * streaming is cancelled.
	 */
	private void checkData()
	{
		// only look at anything if there is anything
		if (dataStream != null)
		{	
			// Mark before peeking so reset can rewind; the decoder must read the stream from its
			// first byte.
			dataStream.mark();

			// mark the beginning of the file
			byte[] codeBuff = new byte[4];
			// Fewer than 4 bytes leaves ovFile null and rate and channels 0, so isValid is false.
			if (dataStream.read(codeBuff, 0, codeBuff.length) == codeBuff.length) 
			{
				// make sure the first part... that's enough
				String codeVal = new String(codeBuff);
				// Only the Ogg capture pattern is accepted. The decoder is then built over the
				// rewound stream, with a positive decode length halved from bytes to 16-bit
				// samples.
				if (codeVal.equals("OggS"))
				{ 
					// go back to the beginning since code was okay
					dataStream.reset();

					// use library to decode the data
					ovFile = (decodeLength > 0)?
						new OVFile(dataStream, decodeLength/AUDIO_BYTES):
						new OVFile(dataStream);

						// get essential values
						if (ovFile != null && ovFile.valid)
						{
							// Setting rate and channels is what makes Sound.isValid true. Length
							// comes from decodeLength bytes if positive, else total samples per
							// channel times 2 bytes a channel, e.g. 441000 mono samples at 44100 Hz
							// give 882000 bytes, or 10 s.
							Info info = ovFile.getInfo(0);
							rate = info.rate;
							channels = info.channels;

							// set length of audio (need to decode for zero-length data)
							setLength(Bytes2Time((decodeLength > 0)?
									decodeLength:AUDIO_BYTES*channels*(int)ovFile.pcm_total(-1)));
						}
				} // end of Ogg Vorbis Stuff
			} // end of minimum check
		} // end of no data
	}

	/**
	 * Checks if the audio is ready for playing. It is a refined version
	 * of the synchronous method in that it allows for the required delay to
	 * get data from the network.
	 * For the Ogg Vorbis object a good guesstimate is that each downloaded byte
	 * yields 15 bytes of decoded audio, and MIN_DOWNLOAD seconds beyond the
	 * offset must be available.
	 * 
	 * @param offset the time offset still required for download.
	 * @return a boolean indicating if the audio is ready.
	 * 
	 * @see #isReady()
	 */
	public boolean isReady(float offset)
	{
		// Assumes 15 decoded bytes per downloaded byte, e.g. 30000 bytes at 44100 Hz give
		// 450000/88200, about 5.1 s, which must reach offset + 5 s. A finished download is always
		// ready.
		return (dataStream.getProgress() < 1)?
				(Bytes2Time(EST_COMPRESSION*dataStream.getCount()) >= (offset+MIN_DOWNLOAD))
						:true;
	}

	/**
	 * Returns the total number of PCM samples reported by the decoder.
	 * 
	 * @return an integer containing the decode amount.
	 * 
	 * @see #OggVorbis(SmartStream,int)
	 */
	public int getDecode()
	{
		// Only usable after checkData has built a decoder.
		return (int)ovFile.pcm_total(-1);
	}

	/**
	 * The running thread reads audio data from the OVFile class
	 * and sends it out until there's nothing left, although all this
	 * is interruptible by setting the <b>abort</b> flag.
	 */
	public void run()
	{
		// if we set the start time using the position - so we can stream it
		int offset = Time2Bytes(startOffset);
		// The byte offset over 2 bytes a channel is the sample position. Otherwise rewind to the
		// start so a replay does not continue where the last run ended.
		if (offset > 0) ovFile.pcm_seek(offset/(AUDIO_BYTES*channels)); 
		else ovFile.raw_seek(0);

		// keep looping through entire bundle of body data
		int bytesRead = 1;
		// Starts at 1 to enter the loop; ends at end of data (0), a negative read or abort.
		// Afterwards playThread is cleared, which Sound.abort waits for.
		while (bytesRead > 0 && !abort)
		{
			// Decodes into the shared buffer as 16-bit samples in the line's byte order and sign.
			bytesRead = ovFile.read(bytes,
					BUFFER_SIZE,
					(endian)?1:0,
							AUDIO_BYTES,  		// force to 16 bit
							(sign)?1:0,			// and sign
							null);
			// A zero or negative count writes nothing.
			write(bytesRead);
		}

		// end the playback
		playThread = null;
	}

}
