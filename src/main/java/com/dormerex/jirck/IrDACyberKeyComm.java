/*
 * Declares native methods with no Java bodies; the shown test loads the "jirck" library first,
 * connects with a timeout and a shared AbortFlag, then sends or receives a file as a byte array.
 */
package com.dormerex.jirck;

import com.dormerex.misc.AbortFlag;

import java.util.concurrent.TimeoutException;

public class IrDACyberKeyComm
{
	public native long connectToKeyServer(int timeout, AbortFlag abort) throws JIrCKSocketException, TimeoutException, InterruptedException;
	public native long connectToKeyClient( int timeout, AbortFlag abort ) throws JIrCKSocketException, TimeoutException, InterruptedException;
	public native void sendFile(byte[] file) throws JIrCKSocketException;
	public native byte[] receiveFile() throws JIrCKSocketException;
}
