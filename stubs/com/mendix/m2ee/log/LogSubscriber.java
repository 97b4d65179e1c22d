/*
 * Stand-in for the Mendix runtime (the host, not served by any registry here): a subscriber that
 * the runtime hands the messages of its subscribed nodes to.
 */
package com.mendix.m2ee.log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class LogSubscriber {
	private final LogLevel logLevel;
	private final Map<ILogNode, LogLevel> subscriptions = new ConcurrentHashMap<ILogNode, LogLevel>();

	public LogSubscriber(String name, LogLevel logLevel) {
		// The name argument is discarded here, whereas a Mendix log subscriber keeps its name.
		this.logLevel = logLevel;
	}

	/**
	 * Subscribes to a node at this subscriber's level; the runtime calls it for every node.
	 */
	public void subscribe(ILogNode node) {
		subscriptions.put(node, logLevel);
	}

	public Map<ILogNode, LogLevel> getSubscriptions() {
		return subscriptions;
	}

	public abstract void processMessage(LogMessage message);

	public void stop() {
	}
}
