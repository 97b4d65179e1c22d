/*
 * Every helper feeds the subscriber through processMessage with a chosen timestamp, which skips
 * Core's delivery and its level check. Rows are read back by XPath from the in-memory store. The
 * text helpers build the exact MicroflowEngine formats that the sampling cases rely on.
 */
package nl.solsatia.performancetool;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mendix.core.Core;
import com.mendix.core.CoreException;
import com.mendix.m2ee.log.LogLevel;
import com.mendix.m2ee.log.LogMessage;
import com.mendix.systemwideinterfaces.core.IContext;
import com.mendix.systemwideinterfaces.core.IMendixObject;

import java.util.List;

/**
 * Starts the subscriber as the runtime does, and feeds it messages with the timestamps a case
 * needs. Each test class runs in a JVM of its own.
 */
abstract class SubscriberTestBase {
	/**
	 * One system context shared by all helpers and cases of a class.
	 */
	static final IContext context = Core.createSystemContext();
	static PerformanceToolLogSubscriber subscriber;

	static void startSubscriber() {
		// With TRACE, every node's subscription takes all messages, so what gets stored is left to
		// the output levels.
		PerformanceToolLogSubscriber.setLogLevel(LogLevel.TRACE);
		subscriber = PerformanceToolLogSubscriber.getInstance();
		Core.registerLogSubscriber(subscriber);
	}

	static void send(String node, LogLevel level, String text, long timestamp) {
		LogMessage logMessage = new LogMessage(Core.getLogger(node), level, text, null);
		// Overwritten so that durations come out as exact differences of the given numbers.
		logMessage.timestamp = timestamp;
		subscriber.processMessage(logMessage);
	}

	static void start(String key, String microflow, long timestamp) {
		// For example, start("j4", "Shop.Order", 1000) sends "[j4] Starting execution of microflow
		// 'Shop.Order'" at time 1000.
		send("MicroflowEngine", LogLevel.DEBUG, "[" + key + "] Starting execution of microflow '" + microflow + "'", timestamp);
	}

	static void finish(String key, String microflow, long timestamp) {
		send("MicroflowEngine", LogLevel.DEBUG, "[" + key + "] Finished execution of microflow '" + microflow + "'", timestamp);
	}

	static void activity(String key, String microflow, String type, long timestamp) {
		executing(key, microflow, "\"type\":\"" + type + "\"", timestamp);
	}

	static void call(String key, String microflow, String microflowStructure, long timestamp) {
		executing(key, microflow, "\"microflowStructure\":\"" + microflowStructure + "\"", timestamp);
	}

	private static void executing(String key, String microflow, String current, long timestamp) {
		// The activity is a JSON object whose current part holds either a type or a
		// microflowStructure.
		send("MicroflowEngine", LogLevel.TRACE, "[" + key + "] Executing activity: {\"name\":\"" + microflow + "\",\"current\":{" + current + "},\"type\":\"Microflow\"}", timestamp);
	}

	static List<IMendixObject> rows(String entity, String attribute, Object value) throws CoreException {
		// The value goes between single quotes, so a value containing a quote gives an XPath the
		// store rejects with CoreException. Ids compare by their digits.
		return Core.retrieveXPathQuery(context, "//PerformanceTool." + entity + "[" + attribute + "='" + value + "']");
	}

	static IMendixObject row(String entity, String attribute, Object value) throws CoreException {
		List<IMendixObject> rows = rows(entity, attribute, value);
		assertEquals(1, rows.size(), entity + " rows with " + attribute + " " + value);
		return rows.get(0);
	}

	static List<IMendixObject> actions(IMendixObject microflowPerformance) throws CoreException {
		// Finds actions by the association attribute, which holds the run's object id.
		return rows("ActionPerformance", "PerformanceTool.ActionPerformance_MicroflowPerformance", microflowPerformance.getId());
	}

	static Object value(IMendixObject object, String attribute) {
		return object.getValue(context, attribute);
	}
}
