/*
 * Shows how Settings rows feed the filter. dumpLogNodes writes one row per node, and an edited row
 * overrides the level passed to setOutputLevels. Nodes without a row take that passed level. A
 * second case checks that rebuilding the filter while other threads create and log to nodes throws
 * nothing.
 */
package nl.solsatia.performancetool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mendix.core.Core;
import com.mendix.m2ee.log.ILogNode;
import com.mendix.m2ee.log.LogLevel;

import java.util.concurrent.ConcurrentLinkedQueue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import performancetool.proxies.Level;
import performancetool.proxies.Settings;

class LogLevelSettingsTest extends SubscriberTestBase {
	@BeforeAll
	static void startTheSubscriber() {
		startSubscriber();
	}

	@Test
	void settingsRowsAreDumpedOnceAndDriveTheFilter() throws Exception {
		ILogNode orders = Core.getLogger("Orders");
		ILogNode mail = Core.getLogger("Mail");
		Core.getLogger("ExpertDesk");
		subscriber.setOutputLevels(LogLevel.INFO);
		subscriber.dumpLogNodes();
		// The second call must not add rows, because row below asserts exactly one per node.
		subscriber.dumpLogNodes();
		for (ILogNode node : subscriber.getSubscriptions().keySet())
			assertEquals("INFO", value(row("Settings", "Node", node.name()), "Level"));

		// The row is changed in place and not committed. The in-memory store returns this same
		// object, so setOutputLevels reads ERROR for Orders.
		Settings.initialize(context, row("Settings", "Node", "Orders")).setLevel(context, Level.ERROR);
		ILogNode audit = Core.getLogger("Audit");
		// Orders keeps ERROR from its row and Mail keeps its INFO row. Audit was created after the
		// dump, has no row and gets WARNING.
		subscriber.setOutputLevels(LogLevel.WARNING);
		orders.warn("orders warning");
		orders.error("orders error");
		mail.info("mail info");
		audit.info("audit info");
		audit.warn("audit warning");
		assertEquals(0, rows("Message", "Message", "orders warning").size());
		assertEquals(1, rows("Message", "Message", "orders error").size());
		assertEquals(1, rows("Message", "Message", "mail info").size());
		assertEquals(0, rows("Message", "Message", "audit info").size());
		assertEquals(1, rows("Message", "Message", "audit warning").size());

		subscriber.setOutputLevel(subscriber.getLogNodeFromFilter("Orders"), LogLevel.DEBUG);
		orders.debug("orders debug");
		assertEquals(1, rows("Message", "Message", "orders debug").size());
		assertEquals(orders, subscriber.getLogNodeFromMap("Orders"));
		assertNull(subscriber.getLogNodeFromFilter("Unknown"));
		assertNull(subscriber.getLogNodeFromMap("Unknown"));
		// The listing is expected as Message rows carrying the node name ExpertDesk.
		subscriber.printFilteredNodes();
		assertEquals("ExpertDesk", value(row("Message", "Message", "LogNode Orders with level DEBUG"), "Node"));
	}

	@Test
	void messagesLoggedWhileTheFilterIsRebuiltAreAllHandled() throws Exception {
		ConcurrentLinkedQueue<Throwable> failures = new ConcurrentLinkedQueue<Throwable>();
		long end = System.currentTimeMillis() + 300;
		Thread[] threads = new Thread[4];
		for (int t = 0; t < threads.length; t++) {
			String node = "Worker" + t;
			// Each worker's first getLogger creates and subscribes its node while the main thread
			// keeps rebuilding the filter in the loop below.
			threads[t] = new Thread(() -> {
				try {
					while (System.currentTimeMillis() < end)
						Core.getLogger(node).debug("working");
				} catch (Throwable e) {
					failures.add(e);
				}
			});
			threads[t].start();
		}
		while (System.currentTimeMillis() < end)
			subscriber.setOutputLevels(LogLevel.INFO);
		for (Thread thread : threads)
			thread.join();
		assertTrue(failures.isEmpty(), failures.toString());
	}
}
