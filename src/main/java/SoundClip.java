/*
 * Wraps a WAV sound for the platform Sound API and plays it once. The GameScreen's audio field
 * tracks the clip that is playing, so play stops the previous clip before registering this one.
 */
import com.nokia.mid.sound.Sound;

public class SoundClip
{
	protected Sound sound;
	private GameScreen canvas;

	protected SoundClip( GameScreen game, String clip, int index )
	{
		canvas = game;

		ResourceReader chunk = canvas.loadChunk( clip );
		sound = new Sound( chunk.data, Sound.FORMAT_WAV );
	}

	public SoundClip( GameScreen game, byte[] data)
	{
		canvas = game;

		sound = new Sound( data, Sound.FORMAT_WAV );
	}

	public void play()
	{
		if( canvas.audio != null )
			canvas.audio.stop();

		sound.play( 1 );
		canvas.audio = this;
	}

	public void stop()
	{
		sound.stop();
		canvas.audio = null;
	}
}
