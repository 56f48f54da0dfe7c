/*
 * Checks that the WAV, Sun AU and Ogg Vorbis resources load with their own length and become
 * ready. Corrupted headers must make each reader invalid and leave the player on the duration
 * parameter with no volume. A WAV read over a SmartStream fed by a pipe must be valid from its
 * first bytes but ready only once the whole file has arrived. The static helpers player, resource,
 * file and waitFor are shared by the other tests.
 */
package us.melrinia.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import org.junit.Test;

/**
 * Loading the three formats, and what happens when they don't load.
 */
public class FormatsTest
{
	/** Opens the player in a new window with key=value parameters. */
	static Melrinia player(String... parameters)
	{
		Properties properties = new Properties();
		for (String parameter : parameters)
		{
			String[] pair = parameter.split("=", 2);
			// The limit of 2 keeps any later '=' inside the value. A parameter with no '=' throws
			// ArrayIndexOutOfBoundsException here.
			properties.setProperty(pair[0], pair[1]);
		}
		return Melrinia.create(properties);
	}

	/** Path of a test resource: 1 s, 440 Hz tones at half of full scale, made with sox. */
	static String resource(String name) throws Exception
	{
		return new File(FormatsTest.class.getResource("/" + name).toURI()).getPath();
	}

	/** The bytes of a test resource. */
	static byte[] file(String name) throws Exception
	{
		return Files.readAllBytes(Path.of(resource(name)));
	}

	/** Waits up to 5 s for a condition, and tells if it came. */
	static boolean waitFor(BooleanSupplier condition) throws InterruptedException
	{
		// 250 tries, 20 ms apart, make the 5 s. The condition is checked once more after the loop,
		// so a change during the last sleep still counts.
		for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) Thread.sleep(20);
		return condition.getAsBoolean();
	}

	@Test
	public void loadsEachFormatWithItsLength() throws Exception
	{
		for (String name : new String[] {"tone.wav", "tone.au", "tone.ogg"})
		{
			// duration=7 is given, yet 1 s is expected, so a header that parses outweighs the
			// parameter.
			Melrinia melrinia = player("audio=" + resource(name), "duration=7");
			assertEquals(name, 1.0, melrinia.get_duration(), 0.01);
			assertTrue(name, waitFor(melrinia::is_ready));
		}
		// with decode, the length is that many bytes of 16-bit PCM, and the file is not scanned
		assertEquals(0.5, player("audio=" + resource("tone.ogg"), "decode=22050").get_duration(), 0);
		OggVorbis ogg = new OggVorbis(file("tone.ogg"));
		assertEquals(22050, ogg.getDecode());
		assertEquals(22050, ogg.rate);
	}

	@Test
	public void headersThatDoNotMatchFallBackToSilence() throws Exception
	{
		byte[] wav = file("tone.wav");
		wav[22] = 2; // stereo
		byte[] au = file("tone.au");
		au[15] = 2; // 8-bit linear
		byte[] ogg = file("tone.ogg");
		ogg[3] = 'X';
		assertFalse(new WAV(wav).isValid());
		assertFalse(new SunAU(au).isValid());
		assertFalse(new OggVorbis(ogg).isValid());

		Path bad = Files.createTempFile("bad", ".au");
		Files.write(bad, au);
		// The AU file now fails its header check, so the player takes duration=3 and offers no
		// volume.
		Melrinia melrinia = player("audio=" + bad, "duration=3");
		assertEquals(3, melrinia.get_duration(), 0);
		assertFalse(melrinia.has_volume());
	}

	@Test
	public void streamIsReadyOnlyOnceEnoughHasArrived() throws Exception
	{
		byte[] wav = file("tone.wav");
		PipedOutputStream source = new PipedOutputStream();
		// The pipe's buffer holds the whole file, so the test's writes never block waiting for the
		// reader thread.
		SmartStream stream = new SmartStream(new PipedInputStream(source, wav.length), wav.length);
		// 8000 bytes are enough for the header to parse but not for the sound to be ready.
		source.write(wav, 0, 8000);
		WAV sound = new WAV(stream);
		assertTrue(sound.isValid());
		assertFalse(sound.isReady());

		source.write(wav, 8000, wav.length - 8000);
		// Closing the writer makes the pipe return -1, so receive() marks the stream ended.
		source.close();
		assertTrue(waitFor(sound::isReady));
		assertEquals(wav.length, stream.getCount());
	}
}
