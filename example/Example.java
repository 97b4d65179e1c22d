/*
 * The order of calls matters here. setLogLevel must come before getInstance, because LifecycleTest
 * shows it throws IllegalStateException afterwards. stopPerformanceMeasurement must come before
 * processPerformanceMeasurement, because it waits for running microflows to finish. Then their
 * rows are complete when they are written.
 */
import com.mendix.core.Core;
import com.mendix.m2ee.log.ILogNode;
import com.mendix.m2ee.log.LogLevel;
import com.mendix.m2ee.log.LogMessage;
import com.mendix.systemwideinterfaces.core.IContext;
import com.mendix.systemwideinterfaces.core.IMendixObject;

import nl.solsatia.performancetool.PerformanceToolLogSubscriber;

/**
 * Does the Mendix runtime's part, with the stand-in in stubs/: starts the subscriber, logs a few
 * application messages, samples a microflow that calls a sub-microflow, a Client API request and
 * an SQL statement, then prints every stored row.
 */
public class Example {
	public static void main(String[] args) throws Exception {
		PerformanceToolLogSubscriber.setLogLevel(LogLevel.TRACE);
		PerformanceToolLogSubscriber subscriber = PerformanceToolLogSubscriber.getInstance();
		// Registering subscribes the nodes that already exist. The two loggers below are created
		// afterwards and are subscribed as they are created.
		Core.registerLogSubscriber(subscriber);
		ILogNode application = Core.getLogger("Application");
		ILogNode microflowEngine = Core.getLogger("MicroflowEngine");
		// Every node gets INFO, and dumpLogNodes then stores one Settings row per node with that
		// level.
		subscriber.setOutputLevels(LogLevel.INFO);
		subscriber.dumpLogNodes();

		application.info("Order 42 saved");
		application.debug("Order 42 validated, below the node's level: not stored");
		// This is called directly because the log nodes take only text. It is the way a message
		// with a stack trace reaches a Message row.
		subscriber.processMessage(new LogMessage(application, LogLevel.ERROR, "Order 43 failed", new IllegalStateException("stock is negative")));

		IContext context = Core.createSystemContext();
		// Samples microflows with SQL on and the marker "example". The last argument is the
		// preprocessing flag, which SamplingTest shows gives the same rows either way.
		subscriber.startPerformanceMeasurement(true, null, null, true, 0, "example", 0, 0, 0, true);
		microflowEngine.debug("[1] Starting execution of microflow 'Shop.ProcessOrder'");
		Thread.sleep(20);
		microflowEngine.trace("[1] Executing activity: {\"name\":\"Shop.ProcessOrder\",\"current\":{\"type\":\"RetrieveAction\"},\"type\":\"Microflow\"}");
		// The sleeps give real durations. The RetrieveAction lasts from its trace until the call
		// to Shop.SendMail, about 30 ms.
		Thread.sleep(30);
		microflowEngine.trace("[1] Executing activity: {\"name\":\"Shop.ProcessOrder\",\"current\":{\"microflowStructure\":\"Shop.SendMail\"},\"type\":\"Microflow\"}");
		microflowEngine.debug("[1] Starting execution of microflow 'Shop.SendMail'");
		Thread.sleep(40);
		microflowEngine.debug("[1] Finished execution of microflow 'Shop.SendMail'");
		microflowEngine.debug("[1] Finished execution of microflow 'Shop.ProcessOrder'");
		// This is stored as a Client_API run whose Timestamp is set 12 ms before the message's
		// time.
		Core.getLogger("JSON").debug("{\"action\":\"retrieve_by_xpath\",\"params\":{\"xpath\":\"//Shop.Order[Paid=false()]\"}} (12ms) RESPONSECODE 200");
		Core.getLogger("ConnectionBus_Retrieve").trace("SQL: SELECT * FROM shop$order");
		subscriber.stopPerformanceMeasurement(context);
		subscriber.processPerformanceMeasurement(context);

		for (String entity : new String[] { "Settings", "Message", "MicroflowPerformance", "ActionPerformance" }) {
			for (IMendixObject object : Core.retrieveXPathQuery(context, "//PerformanceTool." + entity))
				System.out.println(object);
		}
	}
}
