/*
 * Stand-in for the Mendix runtime (the host, not served by any registry here): an object in
 * memory, with its entity name, its attribute values and a number unique to it.
 */
package com.mendix.systemwideinterfaces.core;

import java.util.LinkedHashMap;
import java.util.Map;

public class IMendixObject {
	private final String type;
	private final long id;
	private final Map<String, Object> values = new LinkedHashMap<String, Object>();

	public IMendixObject(String type, long id) {
		this.type = type;
		this.id = id;
	}

	public String getType() {
		return type;
	}

	public long getId() {
		return id;
	}

	public synchronized Object getValue(IContext context, String attribute) {
		return values.get(attribute);
	}

	/**
	 * Any attribute name and value type is stored here, unlike Mendix, which rejects unknown
	 * members.
	 */
	public synchronized void setValue(IContext context, String attribute, Object value) {
		values.put(attribute, value);
	}

	@Override
	public synchronized String toString() {
		return type + " " + id + " " + values;
	}
}
