/*
 * Lines hold no audio, only a count of buffered bytes. advance() drains that count by the
 * System.nanoTime() that has passed, at the frame rate, so positions, available() and blocking
 * writes all follow real time.
 */
package standin;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Stand-in for a sound card, for machines that have none: a Java Sound
 * mixer whose lines play signed 16-bit PCM silently, by the clock. When the
 * system property "standin.sound.file" names a file, each line appends to it
 * every byte it is given. Registered in META-INF/services; it is on the
 * classpath of the tests and of the exec:exec runs only.
 */
public class SoundDevice extends MixerProvider
{
	/** The lines this device gives: signed 16-bit PCM, any rate and channels, either byte order */
	static final DataLine.Info LINE_INFO = new DataLine.Info(SourceDataLine.class, new AudioFormat[] {
			new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, AudioSystem.NOT_SPECIFIED, 16,
					AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, false),
			new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, AudioSystem.NOT_SPECIFIED, 16,
					AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, true)},
			AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED);

	/** The one mixer */
	static final DeviceMixer MIXER = new DeviceMixer();

	/** Lists the one mixer. */
	public Mixer.Info[] getMixerInfo()
	{
		return new Mixer.Info[] {MIXER.info};
	}

	/** Returns the one mixer for its info. */
	public Mixer getMixer(Mixer.Info info)
	{
		if (info == null || info == MIXER.info) return MIXER;
		throw new IllegalArgumentException("not this device's mixer: " + info);
	}

	/** What lines and mixers have in common here: no controls, no listeners. */
	abstract static class Part implements Line
	{
		/** Is it open? */
		boolean open = false;

		/** Opens it. */
		public void open()
		{
			// On a DeviceLine, open() with no format leaves the format null, whereas a Java Sound
			// data line opens with a default format.
			open = true;
		}

		/** Closes it. */
		public void close()
		{
			open = false;
		}

		/** Tells if it is open. */
		public boolean isOpen()
		{
			return open;
		}

		/** Returns no controls. */
		public Control[] getControls()
		{
			return new Control[0];
		}

		/** Has no controls. */
		public boolean isControlSupported(Control.Type control)
		{
			return false;
		}

		/** Has no controls. */
		public Control getControl(Control.Type control)
		{
			throw new IllegalArgumentException("no controls");
		}

		/** Sends no events. */
		public void addLineListener(LineListener listener)
		{
		}

		/** Sends no events. */
		public void removeLineListener(LineListener listener)
		{
		}
	}

	/** The mixer: gives any number of output lines. */
	static class DeviceMixer extends Part implements Mixer
	{
		/** Its description */
		final Mixer.Info info = new Mixer.Info("Stand-in device", "melrinia stubs",
				"Plays silently by the clock", "1") {};

		/** Returns its description. */
		public Mixer.Info getMixerInfo()
		{
			return info;
		}

		/** Describes it as a line. */
		public Line.Info getLineInfo()
		{
			return new Line.Info(Mixer.class);
		}

		/** Lists its output lines. */
		public Line.Info[] getSourceLineInfo()
		{
			return new Line.Info[] {LINE_INFO};
		}

		/** Has no input lines. */
		public Line.Info[] getTargetLineInfo()
		{
			return new Line.Info[0];
		}

		/** Lists its output lines that match. */
		public Line.Info[] getSourceLineInfo(Line.Info info)
		{
			return (isLineSupported(info))? getSourceLineInfo() : new Line.Info[0];
		}

		/** Has no input lines. */
		public Line.Info[] getTargetLineInfo(Line.Info info)
		{
			return new Line.Info[0];
		}

		/** Supports output lines of signed 16-bit PCM. */
		public boolean isLineSupported(Line.Info info)
		{
			return info.matches(LINE_INFO);
		}

		/** Gives a new output line. */
		public Line getLine(Line.Info info)
		{
			if (!isLineSupported(info)) throw new IllegalArgumentException("not supported: " + info);
			return new DeviceLine();
		}

		/** Gives any number of lines. */
		public int getMaxLines(Line.Info info)
		{
			return (isLineSupported(info))? AudioSystem.NOT_SPECIFIED : 0;
		}

		/** Does not list the lines it gave. */
		public Line[] getSourceLines()
		{
			return new Line[0];
		}

		/** Has no input lines. */
		public Line[] getTargetLines()
		{
			return new Line[0];
		}

		/** Does not synchronize lines. */
		public void synchronize(Line[] lines, boolean maintainSync)
		{
			throw new IllegalArgumentException("no synchronization");
		}

		/** Does not synchronize lines. */
		public void unsynchronize(Line[] lines)
		{
			throw new IllegalArgumentException("no synchronization");
		}

		/** Does not synchronize lines. */
		public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync)
		{
			return false;
		}
	}

	/** An output line: a buffer that empties at the format's frame rate while the line runs. */
	static class DeviceLine extends Part implements SourceDataLine
	{
		/** Format of the data */
		private AudioFormat format;

		/** Size of the buffer, in bytes */
		private int bufferSize;

		/** Bytes held and not played yet */
		private int buffered = 0;

		/** Frames played since the line was opened */
		private long frames = 0;

		/** Has start() been called, and not stop()? */
		private boolean running = false;

		/** System.nanoTime() up to which the buffer has been played out */
		private long clock;

		/** Counts flushes, so that a waiting write sees one */
		private int flushes = 0;

		/** Where every byte given is appended, if anywhere */
		private OutputStream record;

		/** Opens the line with half a second of buffer. */
		public void open(AudioFormat aFormat)
		{
			open(aFormat, aFormat.getFrameSize()*(int)(aFormat.getFrameRate()/2));
		}

		/** Opens the line with a buffer of the given size. */
		public synchronized void open(AudioFormat aFormat, int size)
		{
			if (!LINE_INFO.isFormatSupported(aFormat)) throw new IllegalArgumentException("not supported: " + aFormat);
			format = aFormat;
			bufferSize = size - size%format.getFrameSize();
			String file = System.getProperty("standin.sound.file");
			try
			{
				record = (file != null)? new FileOutputStream(file, true) : null;
			}
			catch (IOException e)
			{
				throw new IllegalStateException(e);
			}
			open();
		}

		/** Describes the line. */
		public Line.Info getLineInfo()
		{
			return LINE_INFO;
		}

		/** Returns the format it was opened with. */
		public AudioFormat getFormat()
		{
			return format;
		}

		/** Returns the size of its buffer. */
		public int getBufferSize()
		{
			return bufferSize;
		}

		/** Plays out what the time since the last call allows. */
		private void advance()
		{
			long now = System.nanoTime();
			if (running)
			{
				long due = (long)((now - clock)*(double)format.getFrameRate()/1e9);
				long played = Math.min(due, buffered/format.getFrameSize());
				buffered -= played*format.getFrameSize();
				frames += played;
				clock += (long)(due*1e9/format.getFrameRate());
			}
		}

		/** Returns the bytes that can be written without waiting. */
		public synchronized int available()
		{
			advance();
			return bufferSize - buffered;
		}

		/**
		 * Writes whole frames: on a stopped line what fits, on a running one
		 * all of them, waiting for room, unless it is stopped or flushed.
		 */
		public synchronized int write(byte[] b, int off, int len)
		{
			int written = 0;
			int flush = flushes;
			// A length that is not whole frames is cut down here, whereas Java Sound's
			// SourceDataLine.write throws IllegalArgumentException for it.
			len -= len%format.getFrameSize();
			while (true)
			{
				int n = Math.min(len - written, available());
				n -= n%format.getFrameSize();
				try
				{
					if (record != null) record.write(b, off + written, n);
				}
				catch (IOException e)
				{
					throw new IllegalStateException(e);
				}
				buffered += n;
				written += n;
				// A stopped line returns after what fits. Otherwise, if a flush happens while the
				// write waits, the write returns what it has written so far.
				if (written == len || !running || flush != flushes) return written;
				try
				{
					wait(5);
				}
				catch (InterruptedException e)
				{
					Thread.currentThread().interrupt();
					return written;
				}
			}
		}

		/** Starts playing out the buffer. */
		public synchronized void start()
		{
			if (!running) clock = System.nanoTime();
			running = true;
		}

		/** Stops playing, keeping what is buffered. */
		public synchronized void stop()
		{
			advance();
			running = false;
			notifyAll();
		}

		/** Drops what is buffered. */
		public synchronized void flush()
		{
			advance();
			buffered = 0;
			flushes++;
			notifyAll();
		}

		/** Waits until the buffer is played out, or the line stops. */
		public synchronized void drain()
		{
			while (available() < bufferSize && running)
				try
				{
					wait(5);
				}
				catch (InterruptedException e)
				{
					Thread.currentThread().interrupt();
					return;
				}
		}

		/** Tells if start() has been called, and not stop(). */
		public synchronized boolean isRunning()
		{
			return running;
		}

		/** Tells if it is running and has data to play. */
		public synchronized boolean isActive()
		{
			return available() < bufferSize && running;
		}

		/** Returns the frames played. */
		public synchronized long getLongFramePosition()
		{
			advance();
			return frames;
		}

		/** Returns the frames played. */
		public int getFramePosition()
		{
			return (int)getLongFramePosition();
		}

		/** Returns the time played, in microseconds. */
		public long getMicrosecondPosition()
		{
			return (long)(getLongFramePosition()*1e6/format.getFrameRate());
		}

		/** Plays silently. */
		public float getLevel()
		{
			return 0;
		}

		/** Stops and closes the line. */
		public synchronized void close()
		{
			stop();
			super.close();
		}
	}
}
