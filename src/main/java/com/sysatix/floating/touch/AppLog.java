/*
 * Logging calls for each level; every method body is empty, so each call discards its tag and
 * message.
 */
package com.sysatix.floating.touch;

public class AppLog
{
	public static void verbose(String tag, String msg)
	{
	}
	public static void debug(String tag, String msg)
	{
	}
	public static void info(String tag, String msg)
	{
	}
	public static void warn(String tag, String msg)
	{
	}
	public static void error(String tag, String msg)
	{
	}
	public static void fine(String tag, String msg)
	{
	}
}
