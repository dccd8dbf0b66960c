// Stand-in for Nokia's UI API on MIDP 2.0: plays a sound through MMAPI. Like a phone's Sound,
// it does not throw where the machine has no audio device; it stays silent.
package com.nokia.mid.sound;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class Sound
{
	public static final int FORMAT_WAV = 5;

	private byte[] data;
	private Player player;

	public Sound( byte[] data, int format )
	{
		this.data = data;
	}

	public void play( int loops )
	{
		try
		{
			player = Manager.createPlayer( new ByteArrayInputStream( data ), "audio/x-wav" );
			player.setLoopCount( loops );
			player.start();
		}
		catch (Exception ex)
		{
		}
	}

	public void stop()
	{
		try
		{
			player.stop();
			player.close();
		}
		catch (Exception ex)
		{
		}
	}
}
