/*
 * Loads the native library when the class initialises, then runs a Worker on its own thread with a
 * fresh abort flag and joins it after sleeping three seconds.
 */
package com.dormerex.jirck;

import com.dormerex.misc.AbortFlag;

public class JIrCKTest
{
	static {
      // Must run before any IrDACyberKeyComm native method is called.
      System.loadLibrary( "jirck" );
   }

	public static void main(String[] args)
	{
		IrDACyberKeyComm keyComm = new IrDACyberKeyComm();
		AbortFlag abort = new AbortFlag(false);

		System.out.println("Connecting");
		Thread worker = new Thread(  new Worker(keyComm, abort)  );
		worker.start();

		System.out.println("Waiting");
		try
		{
			Thread.sleep(3000);
			worker.join();
		}
		catch(Exception ex)
		{
		}

	}

}
