/*
 * Stand-in for the Mendix runtime (the host, not served by any registry here): a named log node.
 */
package com.mendix.m2ee.log;

public interface ILogNode {
	String name();

	void trace(String message);

	void debug(String message);

	void info(String message);

	void warn(String message);

	void error(String message);
}
