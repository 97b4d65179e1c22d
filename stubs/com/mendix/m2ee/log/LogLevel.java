/*
 * Stand-in for the Mendix runtime (the host, not served by any registry here): log levels, from
 * the most to the least verbose.
 */
package com.mendix.m2ee.log;

public enum LogLevel {
	TRACE, DEBUG, INFO, WARNING, ERROR
}
