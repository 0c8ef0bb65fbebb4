/*
 * Static checks that, when a condition is false, log an error through the shared console logger
 * and throw a CloverRuntimeException carrying either the caller's message or a fixed one.
 */
package com.norralio.tools.clover;

public class Assertions
{
	private static final ConsoleLog logger = ConsoleLog.getInstance();

	/**
	 * prevent instantiation
	 */
	private Assertions()
	{
	}

	/**
	 * Logs before throwing, so the failure is recorded even if a caller catches the exception.
	 */
	private static void fail(String message)
	{
		CloverRuntimeException exception = new CloverRuntimeException(message);
		logger.error(exception.getMessage(), exception);
		throw exception;
	}

	public static void assertTrue(boolean condition,String message)
	{
		if (!condition)
		{
			fail("Assertion failed: " + message);
		}
	}

	public static void requirePrecondition(boolean condition)
	{
		if (!condition)
		{
			fail("Precondition failed");
		}
	}

	public static void ensurePostcondition(boolean condition)
	{
		if (!condition)
		{
			fail("Postcondition failed");
		}
	}

}
