/*
 * Builds the blackjack screen on the first startApp only, starts the game on every start or
 * resume, and stops it on destroy.
 */
import javax.microedition.midlet.MIDlet;

public class start extends MIDlet
{
	private BlackjackScreen game;

	protected void startApp()
	{
		if( game == null )
		{
			game = new BlackjackScreen();
			game.init( this );
			game.onStart( this );
		}

		game.startGame();
	}

	protected void pauseApp()
	{
	}

	protected void destroyApp( boolean unconditional )
	{
		game.stopGame();
	}
}
