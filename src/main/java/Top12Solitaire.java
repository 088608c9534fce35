/*
 * Entry point of the MIDlet: startApp creates and shows the canvas only when currentApp is unset,
 * and exitApp and destroyApp clear it again.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Top12Solitaire extends MIDlet
{
	public static Display display;
    public static Top12Solitaire currentApp;
	public SolitaireCanvas gameCanvas = null;

	public Top12Solitaire()
	{
		display = Display.getDisplay(this);
	}

	public final void startApp()
	{
        if(currentApp == null) 
		{
			currentApp = this;
			gameCanvas = new SolitaireCanvas(this);
			display.setCurrent(gameCanvas);
		}
	}

	public final void exitApp()
	{
		currentApp.notifyDestroyed();
        currentApp = null;
	}

	public final void pauseApp()
	{
		notifyPaused();
	}

	public final void destroyApp(boolean unconditional)
	{
		// Stops the game on the canvas that startApp created.
		gameCanvas.stopGame();
        currentApp = null;
	}
}
