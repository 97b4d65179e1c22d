/*
 * Checks what a stored Message row holds. That is the message time as a Date and as a formatted
 * string, the level name, the node name cut to 128 characters, and the stack trace. It also holds
 * a hostname made of the local host and the root URL. Only messages at or above their node's
 * output level are stored.
 */
package nl.solsatia.performancetool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mendix.core.Core;
import com.mendix.m2ee.log.ILogNode;
import com.mendix.m2ee.log.LogLevel;
import com.mendix.m2ee.log.LogMessage;
import com.mendix.systemwideinterfaces.core.IMendixObject;

import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class LogToDatabaseTest extends SubscriberTestBase {
	@BeforeAll
	static void startWithRootUrl() {
		System.setProperty("mendix.ApplicationRootUrl", "HTTP://Shop.Example/");
		startSubscriber();
	}

	@Test
	void messagesAtOrAboveTheirNodeLevelBecomeMessageRows() throws Exception {
		ILogNode application = Core.getLogger("Application");
		ILogNode longNode = Core.getLogger("L".repeat(130));
		subscriber.setOutputLevels(LogLevel.WARNING);

		// Passed to processMessage directly, since the log nodes take no exception. The timestamp
		// 1000000 is then expected back unchanged.
		LogMessage failure = new LogMessage(application, LogLevel.ERROR, "Order failed", new IllegalStateException("stock is negative"));
		failure.timestamp = 1000000;
		subscriber.processMessage(failure);
		IMendixObject message = row("Message", "Message", "Order failed");
		assertEquals(new Date(1000000), value(message, "Timestamp"));
		// Formatted in the JVM's default time zone on both sides, so the expectation holds
		// wherever the test runs.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(1000000)), value(message, "TimestampString"));
		assertEquals("ERROR", value(message, "Level"));
		assertEquals("Application", value(message, "Node"));
		assertTrue(((String) value(message, "StackTrace")).startsWith("java.lang.IllegalStateException: stock is negative"));
		assertEquals(true, value(message, "HasStackTrace"));
		assertEquals(InetAddress.getLocalHost().getHostName().toLowerCase() + ", http://shop.example/", value(message, "hostname"));
		assertEquals("Log", value(message, "prefix"));

		application.info("below the level");
		application.warn("at the level");
		longNode.warn("long node");
		assertEquals(0, rows("Message", "Message", "below the level").size());
		assertEquals(false, value(row("Message", "Message", "at the level"), "HasStackTrace"));
		// A 130-character node name is stored as its first 128 characters.
		assertEquals("L".repeat(128), value(row("Message", "Message", "long node"), "Node"));

		// A node first seen after setOutputLevels joins the filter at its default level.
		ILogNode later = Core.getLogger("Later");
		later.info("later info");
		later.warn("later warning");
		assertEquals(0, rows("Message", "Message", "later info").size());
		assertEquals(1, rows("Message", "Message", "later warning").size());
		assertEquals(later, subscriber.getLogNodeFromFilter("Later"));
	}
}
