/*
 * Test-only host: open() is what the tests call, and main() drives the same applet from standard
 * input. Script methods are matched by name and argument count, and only int, float and String
 * arguments are converted.
 */
package standin;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Dimension;
import java.awt.Frame;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Properties;

import us.melrinia.audio.Melrinia;

/**
 * Stand-in for a web browser's Java plug-in, which no browser here has. It
 * takes the page's &lt;param&gt; values and its code base as key=value
 * arguments, shows the applet in a Frame, calls init() and start(), then
 * stands in for the page's script: each line of standard input names a
 * public method of the applet and its argument, if any ("set_time 1.5"), and
 * what the method returns is printed. At the end of input it calls stop().
 */
public class BrowserHost implements AppletStub
{
	/** The page's parameters */
	private final Properties parameters = new Properties();

	/** The code base, also the document base: "codebase", else the current folder */
	private final URL codeBase;

	/** Is the applet started? */
	private boolean active = false;

	/**
	 * Takes the arguments.
	 *
	 * @param args are key=value pairs: codebase=URL and the page's parameters
	 */
	BrowserHost(String[] args) throws Exception
	{
		for (String arg : args)
		{
			String[] pair = arg.split("=", 2);
			if (pair.length == 2) parameters.setProperty(pair[0].trim(), pair[1].trim());
		}
		String base = parameters.getProperty("codebase");
		codeBase = (base != null)? new URL(base) : new File(".").toURI().toURL();
	}

	/**
	 * Loads the applet as a page does: sizes it, shows it, calls init() and start().
	 *
	 * @param args are key=value pairs: codebase=URL and the page's parameters
	 * @return the started applet
	 */
	public static Melrinia open(String[] args) throws Exception
	{
		BrowserHost host = new BrowserHost(args);
		Melrinia applet = new Melrinia();
		applet.setStub(host);
		applet.setPreferredSize(new Dimension(applet.getParamInt("width", 200), applet.getParamInt("height", 100)));
		Frame frame = new Frame("Melrinia page");
		frame.add(applet);
		frame.pack();
		frame.setVisible(true);
		applet.init();
		host.active = true;
		applet.start();
		return applet;
	}

	/**
	 * Opens the applet, then calls its methods as standard input asks.
	 *
	 * @param args are key=value pairs: codebase=URL and the page's parameters
	 */
	public static void main(String[] args) throws Exception
	{
		Melrinia applet = open(args);
		BufferedReader script = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = script.readLine()) != null; )
		{
			String[] words = line.trim().split("\\s+");
			Method method = null;
			for (Method candidate : Melrinia.class.getMethods())
				if (candidate.getName().equals(words[0]) && candidate.getParameterCount() == words.length - 1)
					method = candidate;
			if (method == null)
			{
				if (words[0].length() > 0) System.err.println("no such method: " + line);
				continue;
			}
			Object[] arguments = new Object[words.length - 1];
			try
			{
				for (int i = 0; i < arguments.length; i++)
				{
					Class<?> type = method.getParameterTypes()[i];
					arguments[i] = (type == int.class)? (Object)Integer.valueOf(words[i + 1])
							: (type == float.class)? (Object)Float.valueOf(words[i + 1]) : words[i + 1];
				}
				Object result = method.invoke(applet, arguments);
				if (method.getReturnType() != void.class) System.out.println(result);
			}
			catch (Exception e)
			{
				System.err.println(line + ": " + e);
			}
		}
		applet.stop();
		System.exit(0);
	}

	/** Tells if the applet is started. */
	public boolean isActive()
	{
		return active;
	}

	/** Returns the page's address: the code base here. */
	public URL getDocumentBase()
	{
		return codeBase;
	}

	/** Returns the code base. */
	public URL getCodeBase()
	{
		return codeBase;
	}

	/** Returns a &lt;param&gt; value. */
	public String getParameter(String name)
	{
		return parameters.getProperty(name);
	}

	/** Has no browser context. */
	public AppletContext getAppletContext()
	{
		return null;
	}

	/** Keeps the page's size. */
	public void appletResize(int width, int height)
	{
	}
}
