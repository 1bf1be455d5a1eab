/*
 * Runs one test exchange on a separate thread: connect as server and print the returned long, send
 * a fixed byte array, then connect as client and print the received bytes in hex. Any exception
 * stops the sequence and its text goes to standard error, and "Done" is printed either way. The
 * abort flag comes from the creating thread, so both threads share it.
 */
package com.dormerex.jirck;

import com.dormerex.misc.AbortFlag;

//this class is for testing purposes
class Worker implements Runnable {

	IrDACyberKeyComm keyComm;
	/**
	 * This initial flag is always replaced by the constructor argument.
	 */
	AbortFlag abort = new AbortFlag(false);

	public Worker(IrDACyberKeyComm keyComm, AbortFlag abort)
	{
		this.keyComm = keyComm;
		this.abort = abort;
	}

   public void run() {
      try
		{
			long keyID = keyComm.connectToKeyServer( 10000, abort );
			System.out.println("the key ID long is: "+keyID);

			// Fixed payload passed unchanged to sendFile.
			byte[] toKey = new byte[] {0x33, 0x01, 0x01, 0x00, 0x00, 0x2e, 0x33, 0x2e, 0x33, 0x01, (byte) 0xff, 0x33, 0x01, 0x2e, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, 0x2e, 0x33, 0x01, (byte) 0xff, 0x33, 0x01, 0x2e, (byte) 0xff, 0x33, 0x01, 0x01, 0x00, 0x00, 0x2e, 0x33, 0x2e, 0x33, 0x01, (byte) 0xff, 0x33, 0x01, 0x2e, (byte) 0xff, (byte) 0xff, 0x71, (byte) 0xaa};
			keyComm.sendFile(toKey);

			keyComm.connectToKeyClient( 0, abort );
			byte [] result = keyComm.receiveFile();
			for(int i=0; i<result.length; i++)
			{
				// Negative bytes are sign-extended, so 0xff prints as ffffffff, and values below
				// 0x10 print as one digit, so the output cannot be split back into bytes.
				System.out.print(Integer.toHexString(result[i]));
			}
			System.out.println();
		}
		catch(Exception ex)
		{
			System.err.println(ex.toString());
		}
		System.out.println("Done");
	}

}
