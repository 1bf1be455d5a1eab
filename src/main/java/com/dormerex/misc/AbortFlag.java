/*
 * Boolean holder shared between threads; volatile makes each write visible to other threads.
 */
package com.dormerex.misc;

public class AbortFlag
{
	public volatile boolean abort;

	public AbortFlag(boolean initialValue)
	{
		abort = initialValue;
	}
}
