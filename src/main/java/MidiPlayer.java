/*
 * Plays a MIDI resource through the Mobile Media API, keeping its bytes so that each start or
 * restart builds a new Player from them. The GameScreen's music field holds the tune that is
 * playing: start stops the previous tune and registers this one, and stop clears the field.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public class MidiPlayer
{
	protected Player player;
	private GameScreen canvas;
	private ResourceReader resource;
	private int loopCount;

	protected MidiPlayer( GameScreen game, String file_name )
	{
		canvas = game;
		resource = canvas.loadChunk( file_name );
	}

	public void start( int count )
	{
		try
		{
			loopCount = count;
			
			if( canvas.music != null )
				canvas.music.stop();

			// A new Player is built from the stored bytes on each call. The loop count is applied
			// after realize and before prefetch.
			player = Manager.createPlayer( new ByteArrayInputStream( resource.data, 0, resource.getLength() ), "audio/midi" );

				player.realize();
			player.setLoopCount( loopCount );
				player.prefetch();
				player.start();

				canvas.music = this;
			}
		catch (Exception ex)
			{
		}
	}
	/**
	 * Rebuilds the player using the loop count saved by the last start, without stopping the tune
	 * currently registered.
	 */
	public void restart()
	{
		try
		{
			player = Manager.createPlayer( new ByteArrayInputStream( resource.data, 0, resource.getLength() ), "audio/midi" );

				player.realize();
			player.setLoopCount( loopCount );
				player.prefetch();
				player.start();

				canvas.music = this;
		}
		catch (Exception ex)
		{
			}
		}
	/**
	 * Unlike stop, this leaves canvas.music pointing at this instance.
	 */
	public void close()
	{
		try
		{
			player.stop();
			player.close();
			player = null;
	}
	catch (MediaException ex)
	{
	}
}
	public void stop()
		{
		try
			{
			player.stop();
			player.close();
			canvas.music = null;
			player = null;
			}
		catch (MediaException ex)
{
}
	}

}
