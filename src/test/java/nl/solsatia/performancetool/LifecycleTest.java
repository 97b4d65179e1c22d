/*
 * Checks the order of calls the subscriber needs. The static level is rejected when null, accepted
 * before getInstance and rejected with IllegalStateException after it, and it becomes each node's
 * subscription level. After stop, neither messages nor microflow runs are stored, even though a
 * measurement was started.
 */
package nl.solsatia.performancetool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.mendix.core.Core;
import com.mendix.m2ee.log.ILogNode;
import com.mendix.m2ee.log.LogLevel;

import org.junit.jupiter.api.Test;

class LifecycleTest extends SubscriberTestBase {
	@Test
	void logLevelIsSetBeforeTheInstanceAndStopEndsAllStoring() throws Exception {
		assertThrows(IllegalArgumentException.class, () -> PerformanceToolLogSubscriber.setLogLevel(null));
		PerformanceToolLogSubscriber.setLogLevel(LogLevel.WARNING);
		subscriber = PerformanceToolLogSubscriber.getInstance();
		Core.registerLogSubscriber(subscriber);
		assertThrows(IllegalStateException.class, () -> PerformanceToolLogSubscriber.setLogLevel(LogLevel.INFO));
		ILogNode application = Core.getLogger("Application");
		assertEquals(LogLevel.WARNING, subscriber.getSubscriptions().get(application));

		application.error("before stop");
		// The measurement is started first, so the run sent after stop tests stop itself rather
		// than the absence of a session.
		subscriber.startPerformanceMeasurement(false, null, null, false, 0, null, 0, 0, 0, true);
		subscriber.stop();
		application.error("after stop");
		start("1", "Shop.Order", 1000);
		finish("1", "Shop.Order", 1100);
		subscriber.processPerformanceMeasurement(context);
		assertEquals(1, rows("Message", "Message", "before stop").size());
		assertEquals(0, rows("Message", "Message", "after stop").size());
		assertEquals(0, rows("MicroflowPerformance", "Key", "1").size());
	}
}
