package us.melrinia.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static us.melrinia.audio.FormatsTest.file;
import static us.melrinia.audio.FormatsTest.player;
import static us.melrinia.audio.FormatsTest.resource;
import static us.melrinia.audio.FormatsTest.waitFor;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.Test;

/**
 * Playing through the stand-in sound device, which records what its lines are given.
 */
public class PlaybackTest
{
	/** Plays from the current position to the end and returns what the line was given. */
	static byte[] playToEnd(Melrinia melrinia) throws Exception
	{
		Path record = Files.createTempFile("line", ".raw");
		System.setProperty("standin.sound.file", record.toString());
		assertTrue(waitFor(melrinia::is_ready));
		float start = melrinia.get_time();
		melrinia.play();
		assertTrue(melrinia.is_playing());
		assertTrue(waitFor(() -> melrinia.get_time() > start));
		assertTrue(waitFor(() -> !melrinia.is_playing()));
		// The time must end exactly at the duration, with no tolerance.
		assertEquals(melrinia.get_duration(), melrinia.get_time(), 0);
		return Files.readAllBytes(record);
	}

	/** 16-bit samples from an offset on. */
	static short[] samples(byte[] data, int offset, boolean bigEndian)
	{
		ShortBuffer buffer = ByteBuffer.wrap(data, offset, data.length - offset)
				.order((bigEndian)? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN).asShortBuffer();
		short[] samples = new short[buffer.remaining()];
		buffer.get(samples);
		return samples;
	}

	/** Frequency in Hz, from the upward zero crossings. */
	static double frequency(short[] samples, int rate)
	{
		int crossings = 0;
		for (int i = 1; i < samples.length; i++)
			if (samples[i - 1] < 0 && samples[i] >= 0) crossings++;
		// The result is crossings per sample times the rate. For example, 440 upward crossings in
		// 8000 samples at 8000 Hz gives 440 Hz.
		return crossings*(double)rate/samples.length;
	}

	@Test
	public void eachFormatPlaysToItsEndAndTheLineGetsItsAudio() throws Exception
	{
		for (String name : new String[] {"tone.wav", "tone.au"})
		{
			byte[] data = file(name);
			// Both resources carry 44 header bytes, so the rest is the PCM the line must receive
			// unchanged.
			assertArrayEquals(name, Arrays.copyOfRange(data, 44, data.length),
					playToEnd(player("audio=" + resource(name))));
		}
		short[] ogg = samples(playToEnd(player("audio=" + resource("tone.ogg"))), 0, false);
		// One second of mono Ogg at 22050 Hz decodes to 22050 samples.
		assertEquals(22050, ogg.length);
		assertEquals(440, frequency(ogg, 22050), 3);
	}

	@Test
	public void pauseAndStopKeepThePositionAndPlayContinues() throws Exception
	{
		Melrinia melrinia = player("audio=" + resource("tone.au"));
		assertTrue(waitFor(melrinia::is_ready));
		melrinia.play();
		Thread.sleep(300);
		melrinia.pause();
		float paused = melrinia.get_time();
		assertFalse(melrinia.is_playing());
		// After 300 ms of playing, the position must lie between 0.1 and 0.9 s, a range wide
		// enough for scheduling delays.
		assertTrue(paused > 0.1 && paused < 0.9);
		Thread.sleep(200);
		assertEquals(paused, melrinia.get_time(), 0);

		melrinia.play();
		assertTrue(waitFor(() -> melrinia.get_time() > paused + 0.1));
		melrinia.stop();
		float stopped = melrinia.get_time();
		assertFalse(melrinia.is_playing());
		Thread.sleep(200);
		assertEquals(stopped, melrinia.get_time(), 0);
	}

	@Test
	public void setTimeThenPlayStartsThereAndTheRestFitsInTheBuffer() throws Exception
	{
		Melrinia melrinia = player("audio=" + resource("tone.ogg"));
		melrinia.set_time(0.6f);
		short[] rest = samples(playToEnd(melrinia), 0, false);
		// Starting 0.6 s into a 1 s file leaves 0.4 × 22050 = 8820 samples, which must match
		// within 2.
		assertEquals(0.4*22050, rest.length, 2);
		assertEquals(440, frequency(rest, 22050), 5);
	}

	@Test
	public void aStereoSoundIsTimedAndPositionedByWholeFrames() throws Exception
	{
		byte[] au = file("tone.au");
		au[23] = 2; // stereo: the same data lasts 0.5 s
		Path stereo = Files.createTempFile("stereo", ".au");
		Files.write(stereo, au);
		Melrinia melrinia = player("audio=" + stereo);
		assertEquals(0.5, melrinia.get_duration(), 0);
		melrinia.set_time(0.25f);
		// 0.25 s of 16-bit stereo at 8000 Hz is 0.25 × 8000 × 4 = 8000 bytes, so the line must get
		// everything from 8000 bytes past the header.
		assertArrayEquals(Arrays.copyOfRange(au, 44 + 8000, au.length), playToEnd(melrinia));
	}

	@Test
	public void playAnswersFalseWhenTheDeviceGivesNoLine() throws Exception
	{
		Sound sound = new SunAU(file("tone.au"))
		{
			// as when no matching line is supported, or it is busy
			protected boolean initOutput()
			{
				return false;
			}
		};
		// When initOutput() fails, play() must report false and leave the sound inactive.
		assertFalse(sound.play());
		assertFalse(sound.isActive());
	}

	@Test
	public void aClipShorterThanTheBufferPlaysToItsEnd() throws Exception
	{
		byte[] data = file("short.wav");
		assertArrayEquals(Arrays.copyOfRange(data, 44, data.length),
				playToEnd(player("audio=" + resource("short.wav"))));
	}

	@Test
	public void halfVolumeHalvesTheAmplitudeInEitherByteOrder() throws Exception
	{
		for (String name : new String[] {"tone.wav", "tone.au"})
		{
			Melrinia melrinia = player("audio=" + resource(name));
			melrinia.set_volume(50);
			assertEquals(50, melrinia.get_volume());
			short[] played = samples(playToEnd(melrinia), 0, name.endsWith(".au"));
			short[] original = samples(file(name), 44, name.endsWith(".au"));
			for (int i = 0; i < original.length; i++)
				assertEquals(name, original[i]/2, played[i], 1);
			assertEquals(name, 440, frequency(played, 8000), 3);
		}
	}

	@Test
	public void silenceAnswersNotPlayingOnceItsLengthHasPassed() throws Exception
	{
		// missing.wav does not load, so the player falls back to 1 s by the duration parameter.
		Melrinia melrinia = player("audio=missing.wav", "duration=1");
		melrinia.play();
		assertTrue(melrinia.is_playing());
		Thread.sleep(1200);
		assertFalse(melrinia.is_playing());
		// The time must stop exactly at the duration.
		assertEquals(1, melrinia.get_time(), 0);
	}
}
