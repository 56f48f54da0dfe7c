package us.melrinia.audio;

import java.applet.Applet;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.AccessControlException;
import java.util.Enumeration;
import java.util.Properties;

import javax.swing.JDesktopPane;
import javax.swing.JInternalFrame;
import javax.swing.Timer;

/**
 * This is the main class to initialize the applet to its proper size
 * and create the audio object used by the applet. Only one sound is
 * handled at a time; it can be played, paused, positioned and have its
 * volume changed through the public methods.
 */
public class Melrinia extends Applet implements ActionListener
{
	//======================================
	// Fields
	//======================================
	
	/** Default size for declaration purposes. Also used in other audio methods. */
	static final Dimension DEFAULT_SIZE = new Dimension(200, 100);
	static final long serialVersionUID = -1;
	/** Default Timer Delay. is set to ~ 1/15th of a seconds. */
	static final int TIMER_DELAY = 67;
	/** Does it automatically start playing the sound if it is ready at start up? */
	static final boolean AUTO_START = false;
	
	/** Parameters added when not running as an applet */
	private Properties inits = null;
	
	//======================================
	// Objects
	//======================================

	/** This flag is used to determine of the "Melrinia" in running as an applet or not */
	protected static boolean isApplet = true;
	
	/** This holds the audio object that will "autoplay" */
	private Audio audio;
	
	/** Timer used to implement a delay for auto-playing */
	private Timer timer;
	
	//======================================
	// Methods
	//======================================

	public static Melrinia create(Container container, Properties properties)
	{
		//create base object
        Melrinia melrinia = new Melrinia();
		// The flag is static, so it affects every instance: parameters then come only from the
		// added properties, not applet tags.
		isApplet = false;
        // Must come before width and height are read, since getParamInt looks them up here.
        melrinia.addIni(properties);

        Dimension size = new Dimension(
        							melrinia.getParamInt("width", DEFAULT_SIZE.width),
									melrinia.getParamInt("height", DEFAULT_SIZE.height));
        
        // A null layout lets the size and location set below take effect unchanged.
        if (container == null)
        {
			container = new Frame("Melrinia Window");
			container.setLayout(null);
        }
        else if (container instanceof JDesktopPane)
        {
            // Not resizable, closable, not maximizable, iconifiable.
            JInternalFrame iframe = new JInternalFrame("Melrinia", false, true, false, true );
            container.add(iframe);
        	// Grow the frame by the gap between requested and content size, e.g. frame 210x150
        	// with content 200x120 and 200x100 requested gives 210x130.
        	Dimension contentSize = iframe.getContentPane().getSize();
        	iframe.setSize(iframe.getWidth()+size.width-contentSize.width, 
        				   iframe.getHeight()+size.height-contentSize.height);
            iframe.getContentPane().add(melrinia);
            container = iframe;
        }
        // Shown before insets are read; insets are only known once the container is displayable.
        container.setVisible(true);

		// The internal frame already holds the applet; other containers are grown by their insets.
		if (!(container instanceof JInternalFrame))
		{
			Insets insets = container.getInsets();
			container.setSize(size.width + (insets.left + insets.right),
								size.height + (insets.top + insets.bottom));
			melrinia.setLocation(insets.left, insets.top);
		    container.add(melrinia);
		}
		// Closing the window ends the whole JVM.
		if (container instanceof Window)
			((Window)container).addWindowListener(new WindowAdapter()
			{
				public void windowClosing(WindowEvent e) {System.exit(0);}
			});

		// Sizes the applet and loads the audio.
		melrinia.go();
        return melrinia;
	}

	public static Melrinia create(Properties properties)
	{
		return create(null, properties);
	}

	/**
	 * Creates and initializes the player in its own window, and then
	 * creates the audio object to be played.
	 * 
	 * @param arg is an array of String object arguments from the program invocation,
	 * each of the form <i>key=value</i>, used as parameters such as "audio",
	 * "width" and "height".
	 */
	public static void main(String[] arg)
	{
        Melrinia melrinia = new Melrinia();
        // Set before any parameter lookup, which happens while sizing below.
        isApplet = false;

        //add arguments to run in stand alone mode
        if (arg != null) for (int i=0;i<arg.length;i++) melrinia.addIni(arg[i]);

		Frame frame = new Frame("Melrinia Window");
		frame.setLayout(null);
        // Shown first so getInsets reports the real border sizes.
        frame.setVisible(true);
        
        Dimension size = new Dimension(
									melrinia.getParamInt("width",DEFAULT_SIZE.width),
									melrinia.getParamInt("height",DEFAULT_SIZE.height));

		Insets insets = frame.getInsets();
		frame.setSize(size.width + (insets.left + insets.right),
								size.height + (insets.top + insets.bottom));
			
		frame.addWindowListener(new WindowAdapter()
			{
				@Override
                public void windowClosing(WindowEvent e) {System.exit(0);}
			});
		
		frame.add(melrinia);
		melrinia.setLocation(insets.left, insets.top);
		
		melrinia.go();
	}

	/**
	 * Sizes this component from its parameters, makes it visible
	 * and starts it.
	 */
	public void go()
	{
		// Missing or non-numeric values fall back to 200x100.
		Dimension size = new Dimension(getParamInt("width", DEFAULT_SIZE.width),
				getParamInt("height", DEFAULT_SIZE.height));
		setSize(size);
		setVisible(true);
		
		// Loads the audio; nothing starts playing here.
		start();
	}

	// ======================
	// Base Class
	// ======================
	
	/**
	 * Opens the stream named by the "audio" parameter and creates the matching
	 * audio object from its file extension. If no valid audio results, a
	 * Silence of the "duration" parameter (at least 1 second) is used instead.
	 */
	public void start()
	{
		//set up sound
		String audioName = getParamString("audio");
		// With no "audio" parameter the audio stays null, and the accessors below return false or
		// 0.
		if (audioName != null && audioName.length()>0)
		{
			// As an applet the name is tried as a URL relative to the code base first, then as a
			// file; standalone only as a file.
			SmartStream audioStream = 
					(isApplet)? getURLStream(audioName):null;
					
			if (audioStream == null)
				audioStream = getFileStream(audioName);

			// An unknown extension or no stream leaves audio unset, so Silence is used.
			if (audioStream != null) 

				if (audioName.toLowerCase().endsWith(".ogg"))
					audio = new OggVorbis(audioStream,
							getParamInt("decode",0));

				else if (audioName.toLowerCase().endsWith(".au"))
					audio = new SunAU(audioStream);

				else if (audioName.toLowerCase().endsWith(".wav"))
				    audio = new WAV(audioStream);

			//blank out invalid audio
			if (audio == null || !audio.isValid())
				audio = new Silence(Math.max(1,getParamInt("duration",1)));
        }

		// With auto-play the timer polls until the audio is ready; actionPerformed then plays it.
		if (AUTO_START)
		{
			timer = new Timer(TIMER_DELAY, this);
			timer.start();
		}
	}

	public void stop()
	{
		// Stops playback but keeps the position.
		if (audio != null) audio.abort();
	}
	
	public boolean is_ready()
	{
		return (audio != null)?audio.isReady():false;
	}

	public float get_duration()
	{
		return (audio != null)?audio.getLength():0;
	}

	public boolean is_playing()
	{
		return (audio != null)?audio.isActive():false;
	}

	public void play()
	{
		// Continues from the current position rather than restarting.
		if (audio != null) audio.play(audio.getCurrent());
	}
	
	public void pause()
	{
    	if (audio != null) audio.pause();
	}

	public float get_time()
	{
		return (audio != null)?audio.getCurrent():0;
	}
	
	public void set_time(float aTime)
	{
		if (audio != null) audio.setCurrent(aTime);
	}

	public boolean has_volume()
	{
		return (audio != null)?audio.hasVolume():false;		
	}
	
	public int get_volume()
	{
		// Maps 0..1 to a percentage, e.g. 0.5 gives 50.
		return (audio != null)?Math.round(100*audio.getVolume()):0;
	}
	
	public void set_volume(int aVolume)
	{
		// 75 becomes 0.75; Sound clamps out-of-range values, the base Audio ignores them.
		if (audio != null) audio.setVolume(aVolume/100f);
	}
	
	/**
	 * This method is called by the Timer object that is controlling this class.
	 * When the audio is ready it is played and the timer is stopped.
	 * 
	 * @param e is the Timer class' ActionEvent
	 */
	public void actionPerformed(ActionEvent e)
	{
		// Only timer events count, and only once the audio is ready. It then plays from the start
		// and stops the timer so this happens once.
		Object source = e.getSource();
		
		//are we doing the timer?
		if (source != null && source.equals(timer) 
				&& audio != null && audio.isReady())
		{
			//play the audio again
			audio.play();
			
			//stop the timer
			if (timer != null && timer.isRunning())
				timer.stop();
		}
	}

	// ======================
	//  Parameter Stuff
	// ======================
	
	/**
	 * Gets a string value from the known parameters. As an applet the
	 * &lt;param&gt; tags are checked first, then any added parameters.
	 * 
	 * @param name is the string name corresponding to the parameter value.
	 * @param dflt is the default value.
	 * 
	 * @return String value of said parameter, or the default if it doesn't exist.
	 */
	public String getParamString(String name, String dflt)
	{	
		// Applet tags take precedence over added properties.
		String param = (isApplet)?
				getParameter(name):null;

		if (param == null && inits != null)
			param = inits.getProperty(name);

		return (param != null)?param:dflt;
	}
	
	public String getParamString(String name)
  {
    return getParamString(name, null);
  }

	/**
	 * Gets an integer value from the known parameters.
	 * 
	 * @param name is the string name corresponding the parameter value
	 * @param dflt is the integer default value.
	 * 
	 * @return An integer value, which is the default if not specified
	 * or the parameter doesn't hold an integer value.
	 */
	public int getParamInt(String name, int dflt)
	{
		// Non-numeric text such as "abc" keeps the default.
		String param = getParamString(name);
		if (param != null)
			try {dflt = Integer.parseInt(param);}
				catch (NumberFormatException e){}
	
		return dflt;
	}

	/**
	 * This is a factory to create an audio stream from a network URL. 
	 * @param aURL is the url to be downloaded as a string.
	 * @return A stream of this URL's data, else <i>null</i> if 
	 * there is no data there or it is invalid.
	 */
	public SmartStream getURLStream(String aURL)
	{
		SmartStream result = null;

		//filter for bad urls
		if (aURL != null && aURL.length()>0)
		{
			try
			{
				// A relative name resolves against the applet's code base.
				URL url = new URL(getCodeBase(),aURL);
				URLConnection urlc = url.openConnection();
				InputStream urls = urlc.getInputStream();
				// May be -1 when the server gives no length; it is passed on as is.
				int urlLength = urlc.getContentLength();
				result = new SmartStream(urls, urlLength);
			}

			catch (MalformedURLException e){result = null;}
			catch (FileNotFoundException e){result = null;}
			catch (IOException e){result = null;}      
		}
		return result;
	}

	private SmartStream getFileStream(String name)
	{
		SmartStream result = null;

		if (name != null)
			try
			{
				File file = new File(name);
				// An unreadable or missing file gives null. The long length is cast to int.
				if (file.canRead())
					result = new SmartStream(new FileInputStream(file),(int)file.length());
			}
			catch (FileNotFoundException | AccessControlException e){}

		return result;
	}

	public void addIni(String key, String value)
	{
		// Empty keys or values are dropped, so such a parameter reads as its default.
		if (key != null && key.length()>0 && value != null && value.length()>0)
		{
			if (inits == null) inits = new Properties();
			inits.setProperty(key,value);
		}
	}
	
	public void addIni(String line)
	{
		if (line != null)
		{
			// Splits at the first '=', e.g. "audio=a=b.ogg" gives key "audio" and value "a=b.ogg".
			// A line with no '=', or one starting with it, is ignored.
			int equals = line.indexOf('=');
			if (equals>0)
				addIni(line.substring(0, equals).trim(), line.substring(equals+1).trim());
				
		}
	}
	
	public void addIni(Properties properties)
	{
		if (properties != null)
		{
			Enumeration e = properties.keys();
			if (e != null)
			{
				while (e.hasMoreElements())
					{
						String key = (String)e.nextElement();
						// getProperty returns null for non-String values, which addIni drops.
						addIni(key,properties.getProperty(key));
					}
			}
		}
	}
}
