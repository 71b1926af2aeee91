/**
 * Runs one background job chosen by type: loading save data, writing save data, a polling pass, or
 * a platform request followed by exit. It reports progress in status: 1 while running, 2 on
 * success and 3 on failure. Each pass sleeps 300 ms, and a failed pass increments the static
 * retryCount, which the constructor resets; after four failures status becomes 3.
 */
public final class PurchaseThread extends Thread
	implements LookupTables
{
	private int type;
	public int status;
	private boolean succeeded;
	private static int retryCount = 0;
	static
	{
		(new String[1][])[0] = new String[] { "\u5f00\u542f\u4e0b\u4e00\u5173\uff0c\u53ea\u9700|R2\u5143|/\uff0c\u662f\u5426\u53d1\u9001\u77ed\u4fe1\u6765\u5f00\u542f\u4e0b\u4e00\u5173\u5361?", "2" };
	}
	private int pollCount;
	
	public PurchaseThread(int type)
	{
		this.type = type;
		status = 1;
		retryCount = 0;
	}
	
	public final void run()
	{
		do{
			try
			{
				succeeded = false;
				switch(type)
				{
					case 0: // load save data
						if( GameCanvas.loadSaveData() )
						{
							succeeded = true;
							status = 2;
						}
						else
							succeeded = false;
						break;
						
					case 1: // write save data
						if( GameCanvas.writeSaveData() )
						{
							succeeded = true;
							status = 2;
						}
						else
							succeeded = false;
						break;
					
					case 2:
						// Counts the pass as succeeded so that retries do not build up.
						succeeded = true;
						if (++pollCount == 0) status = 2;
						break;
						
					case 3: // open the web page, then exit
						GameCanvas.midlet.platformRequest("http://shop.example/gamecms/go/jpgd");
						GameCanvas.exitGame();
						break;
				}
			}
			catch (Exception e)
			{
				// Any exception ends the thread with status 3.
				TraceLog.printException(e);
				status = 3;
				return;
			}
			
			// wait a bit before the next try
			try
			{
				Thread.sleep(300L);
			}
			catch(Exception exception)
			{
				return;
			}
			
			if (!succeeded)
			{
				retryCount++;
				if (retryCount > 3)
					status = 3; // something is wrong.
			}
		}while(status != 2 && status != 3);
	}
}
