package com.pelvitec.Z7.common.util;

/**
 * Thread helpers.
 */
public final class ThreadUtils
{
	private ThreadUtils() { }

	/**
	 * Starts a new thread with the given name running the runnable.
	 */
	public static Thread startThread(Runnable runnable, String name)
	{
		Thread thread = new Thread(runnable, name);
		thread.start();
		return thread;
	}
}
