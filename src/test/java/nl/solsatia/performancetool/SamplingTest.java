/*
 * Drives one sampling session per case by feeding MicroflowEngine, JSON and ConnectionBus messages
 * with chosen timestamps. It then stops and processes the session and reads the stored rows back.
 * The cases cover run and action durations, calls and loops, Client API requests and the SQL
 * limit. They also cover the include, exclude and threshold filters, the end conditions,
 * preprocessing, markers, cancel, and waiting for running microflows.
 */
package nl.solsatia.performancetool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mendix.m2ee.log.LogLevel;
import com.mendix.systemwideinterfaces.core.IMendixObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// Each case has keys and names of its own.
class SamplingTest extends SubscriberTestBase {
	@BeforeAll
	static void startTheSubscriber() {
		startSubscriber();
	}

	/**
	 * Samples microflows with no filters, threshold or limits, under the marker "marker"; only
	 * preprocessing varies.
	 */
	static void sample(boolean preProcess) {
		subscriber.startPerformanceMeasurement(true, null, null, false, 0, "marker", 0, 0, 0, preProcess);
	}

	/**
	 * Stop comes first because it waits for running microflows before processing turns the session
	 * into rows.
	 */
	static void process() throws Exception {
		subscriber.stopPerformanceMeasurement(context);
		subscriber.processPerformanceMeasurement(context);
	}

	static List<Object> values(List<IMendixObject> rows, String attribute) {
		List<Object> values = new ArrayList<Object>();
		for (IMendixObject row : rows)
			values.add(value(row, attribute));
		return values;
	}

	@Test
	void microflowRunsAreStoredWithTheirActions() throws Exception {
		sample(false);
		// Two runs under key j4 get PathIndex 1 and 2. Each action lasts until the next message of
		// its run. RetrieveAction runs from 1010 to 1050, which is 40 ms. CommitAction runs from
		// 1050 to the finish at 1200, which is 150 ms. The run takes 1200 - 1000 = 200 ms.
		start("j4", "Shop.Order", 1000);
		activity("j4", "Shop.Order", "RetrieveAction", 1010);
		activity("j4", "Shop.Order", "CommitAction", 1050);
		finish("j4", "Shop.Order", 1200);
		start("j4", "Shop.Order", 2000);
		activity("j4", "Shop.Order", "CommitAction", 2010);
		finish("j4", "Shop.Order", 2100);
		process();
		List<IMendixObject> runs = rows("MicroflowPerformance", "Key", "j4");
		assertEquals(List.of(1, 2), values(runs, "PathIndex"));
		IMendixObject run = runs.get(0);
		assertEquals("Shop.Order", value(run, "Name"));
		assertEquals("[j4] Starting execution of microflow 'Shop.Order'", value(run, "Message"));
		assertEquals(new Date(1000), value(run, "Timestamp"));
		assertEquals(new Date(1200), value(run, "EndTime"));
		assertEquals(200L, value(run, "Duration"));
		assertEquals("marker", value(run, "Marker"));
		assertEquals(List.of(true, false, false), List.of(value(run, "IsMain"), value(run, "IsNoStart"), value(run, "IsNoEnd")));
		List<IMendixObject> actions = actions(run);
		assertEquals(List.of("RetrieveAction", "CommitAction"), values(actions, "Name"));
		// Plain activities get the ActionType "Action Type", and their own type goes to Name.
		assertEquals(List.of("Action Type", "Action Type"), values(actions, "ActionType"));
		assertEquals(List.of(40L, 150L), values(actions, "Duration"));
		assertEquals(List.of(new Date(1010), new Date(1050)), values(actions, "Timestamp"));
		assertEquals(List.of(new Date(1050), new Date(1200)), values(actions, "EndTime"));
	}

	@Test
	void calledMicroflowsAndLoopIterationsAreLinkedToTheirAction() throws Exception {
		sample(true);
		start("j5", "Shop.Main", 1000);
		// A call whose microflowStructure is Shop.Sub becomes an action of Shop.Main. The Shop.Sub
		// run that starts next is linked to that action in both directions.
		call("j5", "Shop.Main", "Shop.Sub", 1010);
		start("j5", "Shop.Sub", 1020);
		finish("j5", "Shop.Sub", 1030);
		// The second call is expected as a loop. Its two iterations, at 1050 and 1070, give the
		// name "Shop.Main.nested.1 (2 iterations)".
		call("j5", "Shop.Main", "Shop.Main.nested.1", 1040);
		for (long timestamp = 1050; timestamp < 1090; timestamp += 20) {
			start("j5", "Shop.Main.nested.1", timestamp);
			finish("j5", "Shop.Main.nested.1", timestamp + 10);
		}
		finish("j5", "Shop.Main", 1100);
		process();
		List<IMendixObject> actions = actions(row("MicroflowPerformance", "Name", "Shop.Main"));
		assertEquals(List.of("Shop.Sub (1 iterations)", "Shop.Main.nested.1 (2 iterations)"), values(actions, "Name"));
		assertEquals(List.of("Microflow Loop", "Microflow Loop"), values(actions, "ActionType"));
		IMendixObject call = actions.get(0);
		IMendixObject sub = row("MicroflowPerformance", "Name", "Shop.Sub");
		assertEquals(false, value(sub, "IsMain"));
		// The ID attribute and the association must both hold the call action's object id.
		assertEquals(call.getId(), value(sub, "CalledByActionID"));
		assertEquals(call.getId(), value(sub, "PerformanceTool.MicroflowPerformance_CalledByAction"));
		assertEquals(true, value(call, "IsMicroflowCall"));
		assertEquals(sub.getId(), value(call, "CallingMicroflowID"));

		IMendixObject loop = actions.get(1);
		List<IMendixObject> iterations = rows("MicroflowPerformance", "Name", "Shop.Main.nested.1");
		assertEquals(List.of(true, true), values(iterations, "IsLoop"));
		assertEquals(List.of(false, false), values(iterations, "IsMain"));
		assertEquals(List.of(loop.getId(), loop.getId()), values(iterations, "IterationByLoopActionID"));
		assertEquals(List.of(loop.getId(), loop.getId()), values(iterations, "PerformanceTool.MicroflowPerformanceIteration_LoopAction"));
		assertEquals(true, value(loop, "IsLoopCall"));
		assertEquals(false, value(loop, "IsMicroflowCall"));
	}

	@Test
	void clientApiRequestsAreBackDatedByTheirDuration() throws Exception {
		sample(true);
		// The duration in parentheses back-dates the start: 10000 - 12 = 9988, 20000 - 30 = 19970
		// and 30000 - 5 = 29995. EndTime stays the message time.
		send("JSON", LogLevel.DEBUG, "{\"action\":\"retrieve_by_xpath\",\"params\":{\"xpath\":\"//Shop.Order[Paid=false()]\"}} (12ms) RESPONSECODE 200", 10000);
		send("JSON", LogLevel.DEBUG, "{\"action\":\"executeaction\",\"params\":{\"actionname\":\"Shop.Save\"}} (30ms) RESPONSECODE 200", 20000);
		send("JSON", LogLevel.DEBUG, "{\"action\":\"get_session_data\"} (5ms) RESPONSECODE 200", 30000);
		// Without a duration and response code, this request is not expected among the Client_API
		// rows.
		send("JSON", LogLevel.DEBUG, "{\"action\":\"logout\"}", 40000);
		process();
		List<IMendixObject> requests = rows("MicroflowPerformance", "PerformanceType", "Client_API");
		// Names join the action with the xpath's entity or the action name; get_session_data has
		// neither.
		assertEquals(List.of("retrieve_by_xpath Shop.Order", "executeaction Shop.Save", "get_session_data"), values(requests, "Name"));
		assertEquals(List.of(new Date(9988), new Date(19970), new Date(29995)), values(requests, "Timestamp"));
		assertEquals(List.of(new Date(10000), new Date(20000), new Date(30000)), values(requests, "EndTime"));
		assertEquals(List.of(12L, 30L, 5L), values(requests, "Duration"));
		assertEquals(List.of("Client API execute-action"), values(actions(requests.get(1)), "Name"));
	}

	@Test
	void sqlStatementsAreStoredUntilMaxSQL() throws Exception {
		// Microflows off, SQL on, and 3 in the ninth argument.
		subscriber.startPerformanceMeasurement(false, null, null, true, 0, null, 0, 0, 3, true);
		send("ConnectionBus_Retrieve", LogLevel.TRACE, "SQL: SELECT * FROM shop$order", 1000);
		send("ConnectionBus_Update", LogLevel.TRACE, "SQL: CREATE INDEX idx ON shop$order", 2000);
		send("ConnectionBus_Update", LogLevel.TRACE, "SQL: UPDATE shop$order SET paid = true", 3000);
		send("ConnectionBus_Update", LogLevel.TRACE, "SQL: DELETE FROM shop$order", 4000);
		process();
		List<IMendixObject> statements = rows("Message", "prefix", "Performance Tool SQL message");
		// Of the four statements, only the SELECT and the UPDATE are expected. The UPDATE keeps
		// its message time of 3000.
		assertEquals(List.of("SQL: SELECT * FROM shop$order", "SQL: UPDATE shop$order SET paid = true"), values(statements, "Message"));
		assertEquals(new Date(3000), value(statements.get(1), "Timestamp"));
	}

	@Test
	void thresholdAndIncludeExcludeSelectTheRuns() throws Exception {
		// Include prefixes are split at the semicolon. The exclude "Shop.Log" drops Shop.Logout
		// but not Shop.Long, and Other.Task matches no include. Threshold 100 drops Shop.Short, at
		// 50 ms, together with its RetrieveAction.
		subscriber.startPerformanceMeasurement(true, "Shop.;Admin.", "Shop.Log", false, 100, null, 0, 0, 0, true);
		start("j8", "Shop.Short", 1000);
		activity("j8", "Shop.Short", "RetrieveAction", 1010);
		finish("j8", "Shop.Short", 1050);
		for (String microflow : new String[] { "Shop.Long", "Shop.Logout", "Admin.Clean", "Other.Task" }) {
			start("j8", microflow, 2000);
			finish("j8", microflow, 2200);
		}
		process();
		assertEquals(List.of("Shop.Long", "Admin.Clean"), values(rows("MicroflowPerformance", "Key", "j8"), "Name"));
		assertEquals(0, rows("ActionPerformance", "Name", "RetrieveAction").size());
	}

	@Test
	void maxActionsAndDurationEndSampling() throws Exception {
		// With 3 in the eighth argument, the start keeps sampling on and the finish ends it.
		subscriber.startPerformanceMeasurement(true, null, null, false, 0, null, 0, 3, 0, true);
		start("max", "Shop.Order", 1000);
		assertTrue(subscriber.performanceMeasurementIsRunning());
		finish("max", "Shop.Order", 1100);
		assertFalse(subscriber.performanceMeasurementIsRunning());

		// With 1 in the seventh argument, the first message after 1.1 s of sleep ends sampling.
		// Cancel then discards the rest of the session.
		subscriber.startPerformanceMeasurement(true, null, null, false, 0, null, 1, 0, 0, true);
		start("duration", "Shop.Order", 1000);
		assertTrue(subscriber.performanceMeasurementIsRunning());
		Thread.sleep(1100);
		finish("duration", "Shop.Order", 1100);
		assertFalse(subscriber.performanceMeasurementIsRunning());
		subscriber.cancelPerformanceMeasurement();
	}

	@Test
	void preProcessOnAndOffStoreTheSameRows() throws Exception {
		// Sends the same messages with preprocessing on and then off, under the keys pretrue and
		// prefalse, so the rows can be compared attribute by attribute.
		for (boolean preProcess : new boolean[] { true, false }) {
			sample(preProcess);
			start("pre" + preProcess, "Shop.Order", 1000);
			activity("pre" + preProcess, "Shop.Order", "RetrieveAction", 1010);
			call("pre" + preProcess, "Shop.Order", "Shop.Sub", 1030);
			start("pre" + preProcess, "Shop.Sub", 1040);
			finish("pre" + preProcess, "Shop.Sub", 1060);
			finish("pre" + preProcess, "Shop.Order", 1100);
			process();
		}
		for (String attribute : new String[] { "Name", "Duration", "IsMain", "PathIndex" })
			assertEquals(values(rows("MicroflowPerformance", "Key", "pretrue"), attribute), values(rows("MicroflowPerformance", "Key", "prefalse"), attribute));
		// Also compares the action durations of the second stored run of each key.
		assertEquals(values(actions(rows("MicroflowPerformance", "Key", "pretrue").get(1)), "Duration"),
				values(actions(rows("MicroflowPerformance", "Key", "prefalse").get(1)), "Duration"));
	}

	@Test
	void markerOpenRunsAndRunsWithoutStart() throws Exception {
		sample(true);
		start("j9", "Shop.First", 1000);
		// The marker applies to runs started from now on, so Shop.First keeps "marker" even though
		// it finishes later.
		subscriber.setMarker("second");
		start("j9", "Shop.Second", 1010);
		finish("j9", "Shop.First", 1100);
		// A finish with no start becomes a row with IsNoStart true.
		finish("j9", "Shop.NoStart", 1200);
		// Processed without a stop, so Shop.Second is still open and is stored with IsNoEnd true.
		subscriber.processPerformanceMeasurement(context);
		assertEquals("marker", value(row("MicroflowPerformance", "Name", "Shop.First"), "Marker"));
		IMendixObject open = row("MicroflowPerformance", "Name", "Shop.Second");
		assertEquals("second", value(open, "Marker"));
		assertEquals(List.of(false, true), List.of(value(open, "IsNoStart"), value(open, "IsNoEnd")));
		assertEquals(true, value(row("MicroflowPerformance", "Name", "Shop.NoStart"), "IsNoStart"));

		sample(true);
		start("cancel", "Shop.Order", 1000);
		finish("cancel", "Shop.Order", 1100);
		// After cancel, processing stores nothing of this session.
		subscriber.cancelPerformanceMeasurement();
		subscriber.processPerformanceMeasurement(context);
		assertEquals(0, rows("MicroflowPerformance", "Key", "cancel").size());
	}

	@Test
	void stopWaitsForRunningMicroflows() throws Exception {
		sample(true);
		// Uses the real clock, since the finish comes from another thread about a second later.
		start("wait", "Shop.Slow", System.currentTimeMillis());
		// Writes one Message row per running microflow, with its count.
		subscriber.showRunningMicroflows();
		assertEquals(1, rows("Message", "Message", "Running microflow Shop.Slow 1 times.").size());
		Thread finisher = new Thread(() -> {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				return;
			}
			finish("wait", "Shop.Slow", System.currentTimeMillis());
		});
		finisher.start();
		long before = System.currentTimeMillis();
		// Blocks until the finisher sends the finish. At least 1000 ms pass, and the run is stored
		// with an end.
		subscriber.stopPerformanceMeasurement(context);
		assertTrue(System.currentTimeMillis() - before >= 1000);
		assertFalse(subscriber.performanceMeasurementIsRunning());
		subscriber.processPerformanceMeasurement(context);
		assertEquals(false, value(row("MicroflowPerformance", "Key", "wait"), "IsNoEnd"));
	}
}
