/*
 * Checks that the player takes its size from the width and height parameters, both in its own
 * Frame, which grows by its insets, and inside a JDesktopPane. It also checks that main() takes
 * key=value arguments and passes over ones it cannot use.
 */
package us.melrinia.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static us.melrinia.audio.FormatsTest.waitFor;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Insets;
import java.util.Properties;

import javax.swing.JDesktopPane;

import org.junit.Test;

/**
 * The player's window, and the parameters that it is given.
 */
public class MelriniaTest
{
	@Test
	public void sizesThePlayerInAFrameAndInADesktopPane() throws Exception
	{
		Melrinia melrinia = FormatsTest.player("width=300", "height=150");
		assertEquals(new Dimension(300, 150), melrinia.getSize());
		Frame frame = (Frame)melrinia.getParent();
		Insets insets = frame.getInsets();
		// the X server may report the frame's first, 1x1 size a moment after it was set
		Dimension size = new Dimension(300 + insets.left + insets.right, 150 + insets.top + insets.bottom);
		// The frame is polled for up to 5 s, and its actual size is put in the failure message.
		assertTrue(frame.getSize().toString(), waitFor(() -> size.equals(frame.getSize())));

		Properties properties = new Properties();
		properties.setProperty("width", "240");
		properties.setProperty("height", "120");
		melrinia = Melrinia.create(new JDesktopPane(), properties);
		assertEquals(new Dimension(240, 120), melrinia.getSize());
	}

	@Test
	public void takesKeyValueArguments()
	{
		// "height 400" has no '=', duration=abc is not a number and missing.wav does not load. The
		// asserts expect a height of 100 and a duration of 1 in their place.
		Melrinia.main(new String[] {"width=320", "height 400", "duration=abc", "audio=missing.wav"});
		Frame[] frames = Frame.getFrames();
		// main() returns nothing, so the player is taken as the first component of the last frame
		// listed.
		Melrinia melrinia = (Melrinia)frames[frames.length - 1].getComponent(0);
		assertEquals(new Dimension(320, 100), melrinia.getSize());
		assertEquals(1, melrinia.get_duration(), 0);
	}
}
