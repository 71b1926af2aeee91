/*
 * Application entry point: the first startApp builds the canvas, sets GameCanvas.midlet before
 * initGame, starts the canvas thread and shows it. Later startApp and pauseApp calls resume or
 * pause the canvas, and destroyApp drops it and exits.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Midlet extends MIDlet
{
	
	private static Midlet instance = null;
	private static GameCanvas canvas = null;;
	public Midlet()
	{
		instance = this;	
	}
	public void startApp()
	{	
		TraceLog.printTrace("startApp");
		if(canvas == null)
		{
			TraceLog.printTrace("creating game.");
			canvas = new GameCanvas();
			TraceLog.printTrace("init game.");
			GameCanvas.midlet = this;
			GameCanvas.initGame();
			TraceLog.printTrace("game inited.");
			(new Thread(canvas)).start();
			Display.getDisplay(instance).setCurrent(canvas);
		}
		else 
			canvas.showNotify();
	}
	public void pauseApp(){
		if(canvas != null)
			canvas.hideNotify();
	}
	public void destroyApp(boolean unconditional)
	{
		if(canvas != null)
		{
			canvas = null;
		}
		notifyDestroyed();
	}
}
