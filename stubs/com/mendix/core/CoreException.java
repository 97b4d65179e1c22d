/*
 * Stand-in for the Mendix runtime (the host, not served by any registry here): the exception its
 * calls throw.
 */
package com.mendix.core;

public class CoreException extends Exception {
	public CoreException(String message) {
		super(message);
	}
}
