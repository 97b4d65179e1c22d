/*
 * Stand-in for the Mendix runtime (the host, not served by any registry here): log nodes and the
 * delivery of their messages to registered subscribers, and an object store in memory that
 * answers the two XPath forms //Module.Entity and //Module.Entity[Attribute='value'].
 */
package com.mendix.core;

import com.mendix.m2ee.log.ILogNode;
import com.mendix.m2ee.log.LogLevel;
import com.mendix.m2ee.log.LogMessage;
import com.mendix.m2ee.log.LogSubscriber;
import com.mendix.systemwideinterfaces.core.IContext;
import com.mendix.systemwideinterfaces.core.IMendixObject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Core {
	private static final Map<String, ILogNode> logNodes = new ConcurrentHashMap<String, ILogNode>();
	private static final List<LogSubscriber> subscribers = new CopyOnWriteArrayList<LogSubscriber>();
	// Messages logged on this thread while it delivers another one wait here for their turn.
	private static final ThreadLocal<Queue<LogMessage>> undelivered = new ThreadLocal<Queue<LogMessage>>();
	private static final Set<IMendixObject> committed = new LinkedHashSet<IMendixObject>();
	private static final AtomicLong lastId = new AtomicLong();
	private static final Pattern xpathPattern = Pattern.compile("^//([\\w.]+)(?:\\[([\\w.]+)='([^']*)'\\])?$");

	private Core() {
	}

	public static class Configuration {
		/**
		 * Read from the system property mendix.ApplicationRootUrl; null when it is not set.
		 */
		public String getApplicationRootUrl() {
			return System.getProperty("mendix.ApplicationRootUrl");
		}
	}

	public static Configuration getConfiguration() {
		return new Configuration();
	}

	public static IContext createSystemContext() {
		return new IContext() {
		};
	}

	public static synchronized ILogNode getLogger(String name) {
		ILogNode node = logNodes.get(name);
		if (node == null) {
			node = new LogNode(name);
			logNodes.put(name, node);
			for (LogSubscriber subscriber : subscribers)
				subscriber.subscribe(node);
		}
		return node;
	}

	public static synchronized void registerLogSubscriber(LogSubscriber subscriber) {
		subscribers.add(subscriber);
		for (ILogNode node : logNodes.values())
			subscriber.subscribe(node);
	}

	private static void log(ILogNode node, LogLevel level, String text) {
		LogMessage logMessage = new LogMessage(node, level, text, null);
		Queue<LogMessage> queue = undelivered.get();
		if (queue != null) {
			queue.add(logMessage);
			return;
		}
		queue = new LinkedList<LogMessage>();
		queue.add(logMessage);
		undelivered.set(queue);
		try {
			while ((logMessage = queue.poll()) != null) {
				for (LogSubscriber subscriber : subscribers) {
					LogLevel subscribedLevel = subscriber.getSubscriptions().get(logMessage.node);
					if (subscribedLevel != null && subscribedLevel.compareTo(logMessage.level) <= 0)
						subscriber.processMessage(logMessage);
				}
			}
		} finally {
			undelivered.remove();
		}
	}

	private static class LogNode implements ILogNode {
		private final String name;

		LogNode(String name) {
			this.name = name;
		}

		public String name() {
			return name;
		}

		public void trace(String message) {
			log(this, LogLevel.TRACE, message);
		}

		public void debug(String message) {
			log(this, LogLevel.DEBUG, message);
		}

		public void info(String message) {
			log(this, LogLevel.INFO, message);
		}

		public void warn(String message) {
			log(this, LogLevel.WARNING, message);
		}

		public void error(String message) {
			log(this, LogLevel.ERROR, message);
		}
	}

	public static IMendixObject instantiate(IContext context, String entityName) {
		return new IMendixObject(entityName, lastId.incrementAndGet());
	}

	/**
	 * Commit here only adds the object to a set in memory, unlike Mendix, which writes it to the
	 * database and runs the entity's commit event handlers.
	 */
	public static synchronized void commit(IContext context, IMendixObject object) throws CoreException {
		committed.add(object);
	}

	public static synchronized void commit(IContext context, List<IMendixObject> objects) throws CoreException {
		committed.addAll(objects);
	}

	public static synchronized void rollback(IContext context, IMendixObject object) throws CoreException {
		committed.remove(object);
	}

	/**
	 * Values are matched as String.valueOf text, and anything beyond the two forms throws
	 * CoreException. This differs from Mendix, which evaluates general XPath constraints against
	 * the database.
	 */
	public static synchronized List<IMendixObject> retrieveXPathQuery(IContext context, String xpath) throws CoreException {
		Matcher matcher = xpathPattern.matcher(xpath);
		if (!matcher.matches())
			throw new CoreException("Unsupported XPath " + xpath);
		List<IMendixObject> result = new ArrayList<IMendixObject>();
		for (IMendixObject object : committed) {
			if (object.getType().equals(matcher.group(1))
					&& (matcher.group(2) == null || matcher.group(3).equals(String.valueOf(object.getValue(context, matcher.group(2))))))
				result.add(object);
		}
		return result;
	}
}
