package app.game2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
  Class for playing game sounds on a device.
 */

public final class SoundPlayer implements PlayerListener
{
	private boolean			looping = true;
	public int 				currentSound = -1;
	public static int		statusIndex = 1;
	private int				currentIndex = 0;
	private Player 			player;
	private String			sources[] = null;
	private byte[][]		sourceData = null;
	public int				states[];
	private boolean			enabled = true;
	private	int				volume = 100;


/**
 * Read all resources from a JAR.
 *
 * @param sounds the sound resource name
 * @return true if all sources were created, false otherwise
 */

public final synchronized boolean loadSources(String sounds[])
{
	try
	{
		this.sources = new String[sounds.length];

		for (int i = 0; i < sounds.length; i++)
		{
			// Names already starting with '/' are kept, others get one, so "beep" becomes
			// "/beep.mid" and "fx/hit.wav" becomes "/fx/hit.wav".
			if (sounds[i].indexOf('/') == 0)
				this.sources[i] = sounds[i];
			else
				this.sources[i] = "/" + sounds[i];

			// names without a known sound extension are taken as MIDI
			if(needsExtension(sources[i]))
				sources[i] += ".mid";
		}

		// Only the slot at statusIndex is used here: it holds 0 after a release, 400 after a start
		// and 300 at end of media after playOnce.
		states = new int[3];

		boolean created = true;
		sourceData = new byte[sources.length][];
		for(int i = 0; i < sources.length; i++)
			if(null == (sourceData[i] = readDataFromJar(sources[i])))
				created = false;

		return(created);
	}
	catch (Exception e)
	{
		return(false);
	}
}

public final synchronized boolean playerAllocate(int soundNr)
{
	try
	{
		InputStream myInputStream = inputStream(soundNr);
		player = Manager.createPlayer(myInputStream, mimeType(soundNr));
		// Each setup step has its own catch so a device that rejects one still keeps the player;
		// only a createPlayer failure returns false.
		try{player.realize();}catch(Exception e){}
		try{player.prefetch();}catch(Exception e){}
		try{player.addPlayerListener(this);}catch (Exception e){}
		try{myInputStream.close();}catch(Exception e){}
		// A new player does not carry the old level, so the stored volume is applied again.
		setVolume(volume);
		Thread.yield();
		return(true);
	}
	catch (Exception e)
	{
		return(false);
	}
}

private synchronized boolean play(int soundNr, int loopCount)
{
	// With sound disabled this reports success, so callers go on as if it played.
	if(enabled == false)
		return(true);

	stop();

	try
	{
		// Still 400 after stop() means the old player was not released; play is refused rather
		// than starting a second one.
		if (getStatus() == 400)
			return(false);

		if (currentSound != soundNr)
			releasePlayer();

		if (null == player || (400 != getStatus() && 300 != getStatus()))
		{
			if (playerAllocate(soundNr)== false)
				return(false);
		}

		// 1 plays once, -1 loops until stopped.
		player.setLoopCount(loopCount);

		player.start();

		states[statusIndex] = 400;
		// Set only after a successful start, so a failed start keeps the previous number.
		currentSound = soundNr;
		return(true);
	}
	catch(Exception e)
	{
		releasePlayer();
		return(false);
	}
}

public final synchronized void stop()
{
	releasePlayer();
}

public final synchronized void releasePlayer()
{
	try
	{
		if(null != player && null != states)
		{
			if(400 == getStatus())
				try{player.stop();}catch(Exception e){}
			try{player.removePlayerListener(this);}catch(Exception e){}
			try{player.deallocate();}catch(Exception e){}
			try{player.close();}catch(Exception e){}
			player = null;
			states[statusIndex] = 0;
		}
	}
	catch (Exception e)
	{
	}
	finally{}
}

public final int getStatus()
{
	if (null == player)
		return(0);

	return(states[statusIndex]);
}

public final synchronized void setVolume(int volume)
{
	try
	{
		// Stored even without a player for the next playerAllocate; with no player the control
		// lookup fails and is ignored.
		this.volume = volume;
		VolumeControl vc;
		vc = (VolumeControl) ((Controllable) player).getControl("VolumeControl");
		vc.setLevel(volume);
	}
	catch(Exception e){}
}

public final boolean playOnce(int soundNr)
{
	if (soundNr < 0)
		return(false);

	// looping is true only for one-shot sounds, and only then does END_OF_MEDIA record 300.
	looping = true;

	return(play(soundNr, 1));
}

public final boolean playLooped(int soundNr)
{
	if (soundNr < 0)
		return(false);

	currentIndex = soundNr;
	looping = false;

	return(play(currentIndex, -1));
}

public final boolean resume()
{
	// Restarts the last playLooped sound, not the last one-shot.
	return(play(currentIndex, -1));
}

/**
 * Release the player.
 */

public final void release()
{
	releasePlayer();
}

public final int getCurrentStatus()
{
	return(getStatus());
}

/**
 * Process playing state changes.
 *
 * @param player the playing sound player
 * @param event the playing event
 * @param eventData the playing event data
 */

public final void playerUpdate(Player player, String event, Object eventData)
{
	try
	{
		// if the player has stopped, set the status variable
		if (event == PlayerListener.END_OF_MEDIA && looping)
			states[statusIndex] = 300;

		if (event == PlayerListener.DEVICE_UNAVAILABLE)
		{
			try
			{
				releasePlayer();
				// This pause runs on the thread that delivered the event.
				Thread.sleep(1000);
				Thread.yield();
			}
			catch(Exception e){}
		}

	}
	catch(Exception e)
	{}
}


/**
 * Read a binary resource from a JAR, and return it as a byte array.
 *
 * @param fName the resource name
 * @return byte array for a size, null for error
 */

private byte[] readDataFromJar(String fName)
{
	InputStream inputstream = null;
	ByteArrayOutputStream content = null;
	byte[] data = null;

	try
	{
		// Names from loadSources already start with '/', so "/beep.mid" is read as "/c/beep.mid".
		inputstream = this.getClass().getResourceAsStream((fName.startsWith("/") ? "/c" : "/c/") + fName);

		content = new ByteArrayOutputStream();

		int ch = inputstream.read();

		while (ch >= 0)
		{
			content.write(ch);
			ch = inputstream.read();
		}

		data = content.toByteArray();

		inputstream.close();

		System.gc();
	}
	catch (Exception e)
	{
	}
	finally
	{}
	return(data);
}

private InputStream inputStream(int soundNr)
{
	return(new ByteArrayInputStream(sourceData[soundNr]));
}

private String mimeType(int soundNr) throws Exception
{
	String mime = "";
	String name = sources[soundNr];

	if (name.endsWith(".wav"))
		mime = "audio/x-wav";
	else if (name.endsWith(".jts"))
		mime = "audio/x-tone-seq";
	else if (name.endsWith(".mid"))
		mime = "audio/midi";
	else if (name.endsWith(".mp3"))
		mime = "audio/mpeg";
	else
		mime = "audio/midi";

	return(mime);
}

/**
 * Check if a sound name lacks a known sound file extension.
 *
 * @param name the resource name
 * @return true if no known extension was found
 */

private boolean needsExtension(String name)
{
	if (name.endsWith(".wav"))
		return(false);
	if (name.endsWith(".jts"))
		return(false);
	if (name.endsWith(".mid"))
		return(false);
	if (name.endsWith(".mp3"))
		return(false);

	return(true);
}
}
