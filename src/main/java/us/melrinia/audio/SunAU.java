package us.melrinia.audio;

import java.io.IOException;

/**
 * This class decodes SUN Audio (.AU format) data from a stream.  
 * Currently only 16-bit linear encoding is handled.
 */
public class SunAU extends Sound
{
	//======================================
	// constants
	//======================================
	
	/** This integer value serves as the "magic number" for SUN audio files. */
	static final int AU_MAGIC = 0x2e736e64;
	
	/** Encoding value for 16-bit linear audio data. */	
	static final int AU_ENCODE16 = 3;

	//======================================
	// Fields
	//======================================

	/** Offset in the data stream where the audio data begins */
	private int dataOffset = -1;

	//======================================
	// Methods
	//======================================
	
	/**
	 * Creates a SUN AU object from a data buffer.
	 * 
	 * @param data is the array of data to parse for an audio file.
	 * 
	 * @see #SunAU(SmartStream)
	 */
	public SunAU(byte[] data)
	{
		// AU data is big endian, so this is set before the header is parsed and the line opened.
		super(data);
		
		//unless contradicted, big endian
		endian = true;

		checkHeader();
	}
	
	/**
	 * Creates a SunAU object from a SmartStream 
	 * 
	 * @param stream a SmartStream holding the data to parse for an 
	 * audio file.
	 * 
	 * @see #SunAU(byte[])
	 */
	public SunAU(SmartStream stream)
	{
		super(stream);
		
		//unless contradicted, big endian
		endian = true;

		checkHeader();
	}

	/**
	 * Checks the header for the format-specific magic code.  If it is valid it parses it
	 * to extract the channels, rates, etc. It the keyword is not valid then
	 * streaming is cancelled.
	 */
	private void checkHeader()
	{
		//only parse if exists
		if (dataStream != null)
		{
			//try to read the AU header
			try{
				//header 
				int magic = readField();
				// Six 4-byte big-endian fields in order: magic, header size, data length,
				// encoding, rate, channels, 24 bytes in all; the rest of the header is skipped
				// below.
				int hdr_size = readField();
				int dataLength = readField();
				int encoding = readField();
				rate = readField();
				channels = readField();

				// rate and channels are kept even on a mismatch, but dataOffset stays -1, so
				// isValid is false.
				if (magic == AU_MAGIC && encoding == AU_ENCODE16)
				{
					//move over the rest of the header
					dataStream.skip(hdr_size-24);
					
					//set length & data offset
					setLength(Bytes2Time(dataLength));
					// Audio data starts right after the header; run seeks from here.
					dataOffset = hdr_size;
				}
			} //couldn't read
			catch (IOException e){}
		}
	}

	/**
	 * Checks the validity of the SunAU object. In addition to 
	 * the parent valid rules, the data offset is made sure to
	 * be >= 0.
	 * @return a boolean indicating if the object is valid
	 *  
	 * @see Sound#isValid()
	 */

	@Override
    public boolean isValid()
	{
		// dataOffset is set only when magic and encoding match.
		if (super.isValid() && dataOffset >= 0)
			return true;
		else return false;
	}

	/**
	 * Checks if the audio is ready for playing. It is a refined version
	 * of the synchronous method in that it allows for the required delay to
	 * get data from the network.
	 * For the SunAU object, MIN_DOWNLOAD seconds beyond len must be preloaded.
	 * 
	 * @param len the length of time still required for download.
	 * @return a boolean indicating if the audio is ready.
	 * 
	 * @see #isReady()
	 */
	@Override
    public boolean isReady(float len)
	{
		// Counted bytes include the header. At 8000 Hz, 16000 bytes are 1 s, and len + 5 s must be
		// loaded unless the download is done.
		return (dataStream.getProgress() < 1)?
				(Bytes2Time(dataStream.getCount()) >= (len+MIN_DOWNLOAD))
						:true;
	}

	/**
	 * The running thread reads audio data from the apropos
	 * input stream and sends it out until there's nothing left, although all this
	 * is interruptible by setting the <b>abort</b> flag.
	 * 
	 * @see Sound#run()
	 */
	@Override
    public void run()
	{
		try
		{
			//if we set the start time....
			int offset = Time2Bytes(startOffset);

			//make sure we don't go past the end of the data
			if ((dataOffset+offset) < dataStream.getLength())
			{
				// Example: a 24-byte header and start at 1 s at 8000 Hz seek to byte 16024.
				dataStream.seek(dataOffset+offset);
				
				//Loop through playing bundle of bodied data
				while (dataStream.available() > 0 && !abort)
				{
					int read = dataStream.read(bytes);
					// A non-positive count writes nothing.
					write(read);
				}
			}

		}
		catch (IOException exception)
		{
			//if it's gone then it's gone
			setActive(false);
		}

		// Cleared on every path, including after an IOException, so abort's wait can end.
		playThread = null;
	}

	/**
	 * This method reads a big endian integer field from the input stream
	 * @return an integer containing the field value
	 * @throws IOException
	 */
	private int readField() throws IOException
	{ 
		// input bytes form an unsigned int
		byte lg0 = (byte)dataStream.read(); 
		byte lg1 = (byte)dataStream.read();
		byte lg2 = (byte)dataStream.read(); 
		byte lg3 = (byte)dataStream.read();

		// Example: bytes 00 00 1F 40 give 8000.
		return (lg0 & 0xff) << 24 | (lg1 & 0xff) << 16 |  
		(lg2 & 0xff) << 8 | lg3 & 0xff;
	}
}
