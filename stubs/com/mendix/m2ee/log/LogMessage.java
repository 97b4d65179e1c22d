/*
 * Stand-in for the Mendix runtime (the host, not served by any registry here): one log message,
 * stamped with the time it was made.
 */
package com.mendix.m2ee.log;

public class LogMessage {
	public final ILogNode node;
	public final LogLevel level;
	public final String message;
	public final Throwable cause;
	public long timestamp = System.currentTimeMillis();

	public LogMessage(ILogNode node, LogLevel level, String message, Throwable cause) {
		this.node = node;
		this.level = level;
		this.message = message;
		this.cause = cause;
	}
}
