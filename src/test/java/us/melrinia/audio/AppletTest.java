/*
 * Serves a 10-second WAV from a local HTTP server in three bursts, gated by a semaphore, and loads
 * the applet through BrowserHost with a code base pointing at that server. It checks that
 * readiness follows what has arrived: the applet is not ready with 2 s received, is ready once 6 s
 * have come, and its playback time passes 0.2 s after the rest is released.
 */
package us.melrinia.audio;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static us.melrinia.audio.FormatsTest.waitFor;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.Semaphore;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import standin.BrowserHost;

/**
 * The applet as a page loads it, through the browser-host stand-in.
 */
public class AppletTest
{
	@Test
	public void streamedAudioIsReadyOnceFiveSecondsBeyondTheStartHaveArrived() throws Exception
	{
		// 10 s of mono 16-bit silence at 8000 Hz: 16000 bytes a second
		int size = 10*16000;
		// The result is a 44-byte header followed by size zero bytes. 36 + size is the RIFF chunk
		// length, and 8000 Hz × 2 bytes per frame gives the byte rate of 16000 and the block align
		// of 2.
		byte[] wav = ByteBuffer.allocate(44 + size).order(ByteOrder.LITTLE_ENDIAN)
				.putInt(0x46464952).putInt(36 + size).putInt(0x45564157).putInt(0x20746d66)
				.putInt(16).putShort((short)1).putShort((short)1).putInt(8000).putInt(16000)
				.putShort((short)2).putShort((short)16).putInt(0x61746164).putInt(size).array();

		// sends 2 s, then 6 s, then all, each when the test says so
		Semaphore more = new Semaphore(0);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange ->
		{
			exchange.sendResponseHeaders(200, wav.length);
			OutputStream out = exchange.getResponseBody();
			int sent = 0;
			for (int end : new int[] {44 + 2*16000, 44 + 6*16000, wav.length})
			{
				// The first burst goes out at once, because acquiring 0 permits never blocks. Each
				// later burst waits for one release from the test.
				more.acquireUninterruptibly(sent > 0? 1 : 0);
				out.write(wav, sent, end - sent);
				out.flush();
				sent = end;
			}
			out.close();
		});
		server.start();
		try
		{
			// The context at "/" answers every path, so whatever URL the applet builds from the
			// code base and long.wav receives this file.
			Melrinia applet = BrowserHost.open(new String[] {"audio=long.wav",
					"codebase=http://127.0.0.1:" + server.getAddress().getPort() + "/pages/"});
			// This gives the 2 s burst time to arrive before the test checks that it is not yet
			// enough.
			Thread.sleep(300);
			assertFalse(applet.is_ready());

			more.release();
			assertTrue(waitFor(applet::is_ready));
			applet.play();
			assertTrue(applet.is_playing());
			more.release();
			assertTrue(waitFor(() -> applet.get_time() > 0.2));
			applet.stop();
		}
		finally
		{
			// Two permits let the handler finish writing wherever the test stopped, so server.stop
			// is not left waiting on a blocked exchange.
			more.release(2);
			server.stop(0);
		}
	}
}
