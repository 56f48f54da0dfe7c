/*
 * read() pulls pages through nextPage() and packets through nextPacket(), which feeds them to the
 * decoder, and it drops decoded samples below the target that pcm_seek sets. Every seek goes back
 * through input.reset() and decodes from there, so the stream given must support reset().
 */
package com.jcraft.jorbis;

import java.io.IOException;
import java.io.InputStream;

import com.jcraft.jogg.Packet;
import com.jcraft.jogg.Page;
import com.jcraft.jogg.StreamState;
import com.jcraft.jogg.SyncState;

/**
 * Stand-in, not part of any published JOrbis: the Ogg Vorbis reader that
 * the player's OggVorbis class calls, over any InputStream. It reads the
 * headers, finds the total length and decodes PCM with JOrbis's own Ogg
 * and Vorbis classes.
 */
public class OVFile
{
	/** Size of a read from the stream */
	private static final int CHUNK = 4096;

	/** True when the Vorbis headers parsed */
	public boolean valid = false;

	/** The stream being decoded; reset() goes back to its mark */
	private InputStream input;

	/** Ogg page sync, stream and their page and packet */
	private SyncState sync = new SyncState();
	private StreamState stream = new StreamState();
	private Page page = new Page();
	private Packet packet = new Packet();

	/** Vorbis decoder state */
	private Info info = new Info();
	private DspState dsp = new DspState();
	private Block block = new Block(dsp);

	/** Total samples per channel, -1 if unknown */
	private long total = -1;

	/** Samples per channel taken from the decoder since the start */
	private long position = 0;

	/** Sample per channel where output starts, set by pcm_seek */
	private long target = 0;

	/** Decoded PCM handed out by the decoder: [channel][sample] at index[channel] */
	private float[][][] pcm = new float[1][][];
	private int[] index;

	/**
	 * Reads the headers, then scans the stream for its total length and
	 * goes back to the start.
	 *
	 * @param in is the Ogg Vorbis stream, at its start
	 */
	public OVFile(InputStream in)
	{
		this(in, 0);
		if (valid)
		{
			while (nextPage())
				if (page.granulepos() >= 0) total = page.granulepos();
			raw_seek(0);
		}
	}

	/**
	 * Reads the headers of a stream whose total length is given.
	 *
	 * @param in is the Ogg Vorbis stream, at its start
	 * @param samples is the total 16-bit samples of all channels, if above 0
	 */
	public OVFile(InputStream in, int samples)
	{
		input = in;

		Comment comment = new Comment();
		info.init();
		comment.init();
		sync.init();
		for (int headers = 0; headers < 3; headers++)
		{
			if (!nextPacket(headers == 0) || info.synthesis_headerin(comment, packet) < 0)
				return;
		}
		dsp.synthesis_init(info);
		block.init(dsp);
		index = new int[info.channels];
		if (samples > 0) total = samples/info.channels;
		valid = true;
	}

	/**
	 * Returns the stream's information: rate and channels.
	 *
	 * @param link is the logical stream, ignored: only the first is read
	 */
	public Info getInfo(int link)
	{
		return info;
	}

	/**
	 * Returns the total samples per channel.
	 *
	 * @param link is the logical stream, -1 for the whole stream
	 */
	public long pcm_total(int link)
	{
		return total;
	}

	/**
	 * Restarts decoding from a byte of the stream, counted from its mark.
	 *
	 * @param bytePosition is the byte to restart from
	 * @return 0, or -1 if the stream could not go back
	 */
	public int raw_seek(int bytePosition)
	{
		try
		{
			input.reset();
			input.skip(bytePosition);
		}
		catch (IOException e)
		{
			return -1;
		}
		sync.reset();
		stream.reset();
		dsp.synthesis_init(info);
		block.init(dsp);
		position = target = 0;
		return 0;
	}

	/**
	 * Makes the next read start at a sample, decoding from the start up to it.
	 *
	 * @param sample is the sample per channel to start at
	 * @return 0, or -1 if the stream could not go back
	 */
	public int pcm_seek(long sample)
	{
		int result = raw_seek(0);
		target = sample;
		return result;
	}

	/**
	 * Decodes PCM into a buffer, interleaved by channel.
	 *
	 * @param buffer receives the samples
	 * @param length is the most bytes to give
	 * @param bigendianp is 1 for big endian samples
	 * @param word is the bytes per sample, 1 or 2
	 * @param sgned is 1 for signed samples
	 * @param bitstream is unused
	 * @return the number of bytes given, 0 at the end
	 */
	public int read(byte[] buffer, int length, int bigendianp, int word, int sgned, int[] bitstream)
	{
		int scale = 1 << (8*word - 1);
		int frame = word*info.channels;
		while (true)
		{
			int samples = dsp.synthesis_pcmout(pcm, index);
			if (samples <= 0)
			{
				if (!nextPacket(false)) return 0;
				continue;
			}

			int n = samples;
			int bytes = 0;
			if (position < target)
				n = (int)Math.min(n, target - position);
			else
			{
				if (total >= 0) n = (int)Math.min(n, total - position);
				n = Math.min(n, length/frame);
				if (n <= 0) return 0;
				for (int i = 0; i < n; i++)
					for (int c = 0; c < info.channels; c++)
					{
						int value = Math.round(pcm[0][c][index[c] + i]*scale);
						value = Math.max(-scale, Math.min(scale - 1, value)) + ((sgned == 1)? 0 : scale);
						for (int b = 0; b < word; b++)
							buffer[bytes++] = (byte)(value >> 8*((bigendianp == 1)? word - 1 - b : b));
					}
			}
			dsp.synthesis_read(n);
			position += n;
			if (bytes > 0) return bytes;
		}
	}

	/**
	 * Takes the next packet of the stream and, unless it is a header,
	 * hands it to the decoder.
	 *
	 * @param header is true for the first header, whose page starts the stream
	 * @return false at the end of the stream
	 */
	private boolean nextPacket(boolean header)
	{
		while (stream.packetout(packet) != 1)
		{
			if (!nextPage()) return false;
			if (header) stream.init(page.serialno());
			stream.pagein(page);
		}
		if (!header && valid && block.synthesis(packet) == 0) dsp.synthesis_blockin(block);
		return true;
	}

	/**
	 * Reads the stream until the next whole Ogg page.
	 *
	 * @return false at the end of the stream
	 */
	private boolean nextPage()
	{
		int result;
		while ((result = sync.pageout(page)) != 1)
		{
			if (result == 0)
			{
				int offset = sync.buffer(CHUNK);
				int read;
				try
				{
					read = input.read(sync.data, offset, CHUNK);
				}
				catch (IOException e)
				{
					read = -1;
				}
				if (read <= 0) return false;
				sync.wrote(read);
			}
		}
		return true;
	}
}
