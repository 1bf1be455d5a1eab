/*
 * Socket exception built from one comma-separated string, split into a numeric code and a name
 * that toString prints.
 */
package com.dormerex.jirck;

import java.net.SocketException;

public class JIrCKSocketException extends SocketException
{
	public int errorCode;
	public String errorName;

	//expects a string formatted "errorCode,errorName"
	public JIrCKSocketException(String valueStr)
	{
		// "42,Timeout" gives code 42 and name Timeout; with no comma, values[1] throws, and a
		// non-numeric code throws NumberFormatException.
		String[] values = valueStr.split(",");
		errorCode = Integer.parseInt(values[0]);
		errorName = values[1];
	}

	public String toString()
	{
		return "JIrCKSocketException("+errorCode+"): " + errorName;
	}

}
