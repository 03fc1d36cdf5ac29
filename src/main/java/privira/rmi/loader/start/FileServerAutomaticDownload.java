/*
 * Prints a fixed success message through RmiLoader.println; run delegates to main, passing null
 * arguments.
 */
package privira.rmi.loader.start;

import privira.rmi.loader.RmiLoader;

public class FileServerAutomaticDownload implements Runnable
{
    public static void main(String[] args)
    {
    	RmiLoader.println("MX files were successfully downloaded...");        
    }

	@Override
	public void run() 
	{
		FileServerAutomaticDownload.main(null);
	}

}
