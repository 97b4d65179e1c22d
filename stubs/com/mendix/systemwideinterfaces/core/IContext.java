/*
 * Stand-in for the Mendix runtime (the host, not served by any registry here): the context that
 * every call on the object store names.
 */
package com.mendix.systemwideinterfaces.core;

public interface IContext {
}
