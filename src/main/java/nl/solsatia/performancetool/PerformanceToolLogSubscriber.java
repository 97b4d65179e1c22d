/*
 * Receives every platform log message, stores those that pass a per-node level filter as Message
 * records, and, while a measurement runs, turns MicroflowEngine, JSON and SQL trace messages into
 * timed MicroflowPerformance and ActionPerformance records. The single instance comes from
 * getInstance, and setLogLevel has to run before that first call. startPerformanceMeasurement arms
 * sampling, then processMessage hands each message to checkPerformanceMessage, which either parses
 * it at once (preProcess) or queues it. stopPerformanceMeasurement gives running microflows time
 * to end, and processPerformanceMeasurement replays any queued messages, writes the results and
 * resets the shared state. The parsing state lives in static concurrent maps and queues that the
 * logging threads share.
 */
package nl.solsatia.performancetool;

import com.mendix.core.Core;
import com.mendix.core.CoreException;
import com.mendix.m2ee.log.ILogNode;
import com.mendix.m2ee.log.LogLevel;
import com.mendix.m2ee.log.LogMessage;
import com.mendix.m2ee.log.LogSubscriber;
import com.mendix.systemwideinterfaces.core.IContext;
import com.mendix.systemwideinterfaces.core.IMendixObject;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import performancetool.proxies.ActionPerformance;
import performancetool.proxies.Level;
import performancetool.proxies.Message;
import performancetool.proxies.MicroflowPerformance;
import performancetool.proxies.PerformanceTypeEnum;
import performancetool.proxies.Settings;

/**
 * this class is a subscriber, it stores log messages and sampled performance data in the database
 */

public class PerformanceToolLogSubscriber extends LogSubscriber {
	// Singleton
	private static PerformanceToolLogSubscriber instance = null;

	// Context used to create a new Message object in the database, per log message
	private IContext context = Core.createSystemContext();

	// Date format, one per thread as messages are stored from several threads at once
	private static final ThreadLocal<DateFormat> dateFormat = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS"));

	// Loglevel is used as a default for this subscriber
	private static LogLevel logLevel = LogLevel.INFO;

	// Stopped used to suppress any log messages.
	private volatile boolean stopped = false;

	// filteredNodes is a local store of log levels and lognodes used for message suppression.
	private static Map<ILogNode, LogLevel> filteredNodes = new ConcurrentHashMap<ILogNode, LogLevel>();
	/**
	 * False until setOutputLevels has completed once; processMessage checks it so the node filter
	 * is built lazily when the first message arrives.
	 */
	private static boolean outputLevelsSet = false;

	// Level to use as default when occouring in the filter
	private static LogLevel defaultLogLevel = LogLevel.INFO;
	
	// Report/performance
	private volatile boolean measurePerformance = false;
	/**
	 * When true, MicroflowEngine TRACE messages are sampled as well as DEBUG ones, which is what
	 * yields per-activity records; otherwise only DEBUG messages are sampled.
	 */
	private volatile boolean measureActions = false;
	/**
	 * Semicolon-split include list; each non-empty entry is matched as a plain substring of the
	 * whole message text in checkIncludeExcludePerformanceMessage.
	 */
	private volatile String[] includeMicroflowArray;
	/**
	 * Tells whether the include list is active; when false every message passes the include step.
	 */
	private volatile boolean includeMicroflows = false;
	/**
	 * Semicolon-split exclude list; a substring hit here drops a message even after it passed the
	 * include step.
	 */
	private volatile String[] excludeMicroflowArray;
	private volatile boolean excludeMicroflows = false;
	/**
	 * Gates SQL sampling on its own, so reaching maxSQL clears only this flag while microflow
	 * sampling continues.
	 */
	private volatile boolean traceSQL = false;
	/**
	 * Computed once in the constructor, at most 200 characters, and written onto every stored
	 * Message and MicroflowPerformance.
	 */
	private static String hostname;
	
	/**
	 * Keyed by bracket key plus called microflow name; each stack holds call-microflow actions
	 * waiting for that microflow to start, so a start can be attached to the action that called
	 * it.
	 */
	private static Map<String, Stack<ActionPerformanceNodeInfo>> callMicroflowActions = new ConcurrentHashMap<String, Stack<ActionPerformanceNodeInfo>>();
	/**
	 * Keyed by bracket key plus microflow name; each stack holds runs that started but have not
	 * ended. A nested run of the same name under the same key pushes on top, and an end pops the
	 * most recent run.
	 */
	private static Map<String, Stack<MicroflowPerformanceLink>> stackedRunningMicroflowList = new ConcurrentHashMap<String, Stack<MicroflowPerformanceLink>>();
	/**
	 * Runs that ended and met the threshold, plus unfinished runs drained at save time;
	 * savePerformanceNodes turns each into database records.
	 */
	private static Queue<MicroflowPerformanceLink> finishedMicroflowList = new ConcurrentLinkedQueue<MicroflowPerformanceLink>();
	// Note that the order of the patterns is important!!
	private static List<NamedPattern> actionPatterns = new ArrayList<NamedPattern>();
	/**
	 * Tried in order and the first match wins, so the forms with an action name or an xpath come
	 * before the generic duration and action-only forms.
	 */
	private static List<NamedPattern> jsonPatterns = new ArrayList<NamedPattern>();
	/**
	 * SQL trace messages gathered while traceSQL is on; saved later as Message records with their
	 * own prefix.
	 */
	private	static Queue<LogMessage> otherPerformanceNodes = new ConcurrentLinkedQueue<LogMessage>();

	// Temporary queue for filling when sampling
	private static Queue<LogMessage> recordedPerformanceNodes = new ConcurrentLinkedQueue<LogMessage>();
	
	/**
	 * True parses each message as it arrives; false only queues it in recordedPerformanceNodes and
	 * parses the queue during processPerformanceMeasurement.
	 */
	private static boolean preProcess = false;
	/**
	 * Sample counters start at 1 and are reset to 1 by initPerformanceMeasurement; they are
	 * compared against maxActions and maxSQL.
	 */
	private static int microflowSampleSize = 1;
	private static int sqlSampleSize = 1;
	/**
	 * Minimum run length in milliseconds for a result to be kept; showRunningMicroflows uses it
	 * too.
	 */
	private static long threshold = 0;
	/**
	 * Copied into each MicroflowPerformanceLink when it is created, so a later setMarker changes
	 * only runs created afterwards.
	 */
	private static String marker;
	/**
	 * Minimum gap in milliseconds between action messages for an action to be kept; it is not
	 * reassigned in this class, so it stays 0 and only negative gaps would be dropped.
	 */
	private static long actionThreshold = 0;
	/**
	 * Maximum sampling time in seconds; 0 means no time limit.
	 */
	private static long duration = 0;
	/**
	 * Maximum number of sampled engine and JSON messages; 0 means no limit.
	 */
	private static long maxActions = 0;
	/**
	 * Maximum number of sampled SQL statements; 0 means no limit.
	 */
	private static long maxSQL = 0;
	/**
	 * Set by startPerformanceMeasurement and measured against duration in checkPerformanceMessage.
	 */
	private static Date measurementStart;
	
	// Constants
	private static final int MICROFLOW_START = 1;
	/**
	 * These codes both tag the entries of actionPatterns and index actionTypeNames when an
	 * action's type text is chosen.
	 */
	private static final int MICROFLOW_END = 2;
	private static final int ACTION_MICROFLOW_CALL = 3;
	private static final int ACTION_MICROFLOW_LOOP = 4;
	private static final int ACTION_WITH_CAPTION = 5;
	private static final int ACTION_START_NODE = 6;
	private static final int ACTION_START_MF = 7;
	private static final int ACTION_FINISHED_MF = 8;
	private static final int ACTION_WITH_TYPE = 9;
	private static final int ACTION_OTHER= 10;
	/**
	 * Looked up by pattern code, so code 3 (ACTION_MICROFLOW_CALL) yields "Microflow Loop", code 6
	 * yields "Start" and code 10 yields "Other"; savePerformanceNodes adds an iteration count to
	 * names of the "Microflow Loop" type.
	 */
	private static final String[] actionTypeNames = {
		"None", "Microflow Start", "Microflow End","Microflow Loop","Call Microflow","Action","Start","Start nested","Stop nested", "Action Type", "Other"
	};
	/**
	 * Codes for jsonPatterns, which decide which regex groups supply the duration and the name.
	 */
	private static final int JSON_XPATH = 1;
	private static final int JSON_ACTION = 2;
	private static final int JSON_DURATION = 3;
	private static final int JSON_OTHER = 4;
	
	/**
	 * A regex with a plain substring that indexOf checks first, so the regex only runs on messages
	 * that contain that text.
	 */
	private class NamedPattern { 
		public int type;
		public Pattern pattern; 
		public String search1st;

		public NamedPattern(int type, String search1st, Pattern pattern) {
			this.type = type; 
			this.pattern = pattern; 
			this.search1st = search1st;
		}
	}

	/**
	 * One executed activity. start, stop and duration are filled in when its run ends, from the
	 * gap to the next activity. iterations counts how many times a called microflow started from
	 * this action. actionPerformance is set once the database object exists, so called runs can be
	 * linked to it.
	 */
	private class ActionPerformanceNodeInfo  {
		public LogMessage message;
		public String name;
		public String type;
		public long start;
		public long stop;
		public long duration;
		public long iterations = 0;
		public ActionPerformance actionPerformance = null;
		
		public ActionPerformanceNodeInfo(LogMessage message, String name, String type) {
			this.message = message;
			this.name = name;
			this.type = type;
		}
	}

	/**
	 * One run of a microflow or one JSON request, together with its ordered activities and, when
	 * known, the action that called it.
	 */
	private class MicroflowPerformanceLink {
		public int type;
		/**
		 * isNoStart marks virtual runs made when an action or end arrives with no matching start;
		 * isNoEnd is set at save time for runs that never got a finished message.
		 */
		public boolean isNoStart = false;
		public boolean isNoEnd = false;
		public long start;
		public long stop;
		public LogMessage startMessage;
		public LogMessage finishedMessage;
		public String microflowName;
		public String key;
		public String marker;
		public List<ActionPerformanceNodeInfo> actionList = new LinkedList<ActionPerformanceNodeInfo>();
		/**
		 * The topmost waiting call action found when this run started, or null for a run nobody
		 * was seen calling.
		 */
		public ActionPerformanceNodeInfo calledByMicroflowAction = null;
		public MicroflowPerformance microflowPerformance = null;
		/**
		 * Set after this run executes a call-microflow action. At the run's next action or its end
		 * the matching call action is popped from callMicroflowActions and this is cleared, which
		 * marks that the call has returned.
		 */
		public String pendingCallKey = null;

		public MicroflowPerformanceLink(LogMessage startMessage, String name, String key) {
			this.startMessage = startMessage;
			// start and stop both begin at the start message's time; stop moves forward with every
			// action and is set again at the end.
			start = startMessage.timestamp;
			stop = startMessage.timestamp;
			microflowName = name;
			this.key = key;
			marker = PerformanceToolLogSubscriber.marker;
		}
	}

	
	/**
	 * Private singleton constructor
	 *
	 * @param logLevel the {@link LogLevel} of this subscriber
	 */
	private PerformanceToolLogSubscriber(LogLevel logLevel) {
		// Registers with the logging framework under this class name and the level chosen through
		// setLogLevel.
		super(PerformanceToolLogSubscriber.class.getName(), logLevel);
		String postfix = Core.getConfiguration().getApplicationRootUrl();
		try {
			InetAddress localMachine = InetAddress.getLocalHost();
			// The host name is lowercased and, when a root URL is configured, followed by a comma
			// and the lowercased URL; a host APP01 with root URL R gives "app01, r".
			hostname = localMachine.getHostName().toLowerCase() + ((postfix!=null)?", "+postfix.toLowerCase():"");
		} catch (UnknownHostException uhe) {
			Core.getLogger("InitLogger").error("UnknownHostException " + uhe.getMessage());
			// Falls back to "localhost" plus the same URL postfix when the local host name cannot
			// be resolved.
			hostname = "localhost" + ((postfix!=null)?", "+postfix.toLowerCase():"");
		}
		// Kept to 200 characters before it is written onto records.
		if (hostname.length() > 200)
			hostname = hostname.substring(0, 200);
		// The pattern lists are static and appended to here, so getInstance building only one
		// instance keeps a single copy of each. Nested start and finish come before the general
		// ones, which would also match nested names. Activity patterns run from the most specific
		// (call structure, caption, start node, type) to ACTION_OTHER. In each pattern group 1 is
		// the bracket text used as the run key and group 2 the name the code treats as the
		// microflow name.
		actionPatterns.add(new NamedPattern(ACTION_START_MF, "nested", Pattern.compile("^\\[(.*)\\] Starting execution of microflow '([^\"]*\\.nested\\..*)'$")));
		actionPatterns.add(new NamedPattern(ACTION_FINISHED_MF, "nested", Pattern.compile("^\\[(.*)\\] Finished execution of microflow '([^\"]*\\.nested\\..*)'$")));
		actionPatterns.add(new NamedPattern(ACTION_MICROFLOW_CALL, "microflowStructure", Pattern.compile("^\\[(.*)\\] Executing activity:.*[\\{,]\\\"name\\\":\\\"([^\"]*)\\\",.*\\\"microflowStructure\\\":\\\"([^\"]*)\\\".*$")));
		actionPatterns.add(new NamedPattern(ACTION_WITH_CAPTION, "caption", Pattern.compile("^\\[(.*)\\] Executing activity:.*[\\{,]\\\"name\\\":\\\"([^\"]*)\\\",.*[\\{,]\\\"caption\\\":\\\"([^\"]+)\\\".*,\\\"type\\\":\\\"Microflow\\\"[\\},].*$")));
		actionPatterns.add(new NamedPattern(ACTION_START_NODE, "Executing activity", Pattern.compile("^\\[(.*)\\] Executing activity:.*[\\{,]\\\"name\\\":\\\"([^\"]*)\\\",.*\\\"type\\\":\\\"Start\\\".*,\\\"type\\\":\\\"Microflow\\\"[\\},].*$")));
		actionPatterns.add(new NamedPattern(ACTION_WITH_TYPE, "Executing activity", Pattern.compile("^\\[(.*)\\] Executing activity:.*[\\{,]\\\"name\\\":\\\"([^\"]*)\\\",.*[\\{,]\\\"type\\\":\\\"([^\"]+)\\\".*,\\\"type\\\":\\\"Microflow\\\"[\\},].*$")));
		actionPatterns.add(new NamedPattern(ACTION_OTHER, "Executing activity", Pattern.compile("^\\[(.*)\\] Executing activity:.*[\\{,]\\\"name\\\":\\\"([^\"]*)\\\",.*,\\\"type\\\":\\\"Microflow\\\"[\\},].*$")));
		actionPatterns.add(new NamedPattern(MICROFLOW_START, "Starting execution", Pattern.compile("^\\[(.*)\\] Starting execution of microflow '([^\"]*)'$")));
		actionPatterns.add(new NamedPattern(MICROFLOW_END, "Finished execution", Pattern.compile("^\\[(.*)\\] Finished execution of microflow '([^\"]*)'$")));
		// JSON patterns take the action from group 1 and, where present, read the milliseconds in
		// parentheses before RESPONSECODE; the action-name and xpath forms add that name or the
		// entity after "//" as a second part.
		jsonPatterns.add(new NamedPattern(JSON_ACTION, "actionname", Pattern.compile("^.*\\\"action\\\":\\\"([a-zA-Z_]+)\\\".*\\\"actionname\\\":\\\"([^\"]*)\\\".*\\(([0-9]+)ms\\).{0,1}RESPONSECODE.*$")));
		jsonPatterns.add(new NamedPattern(JSON_XPATH, "xpath", Pattern.compile("^.*\\\"action\\\":\\\"([a-zA-Z_]+)\\\".*\\\"xpath\\\":\\\"\\/\\/([^\\[^\\\"]*)[\\[\\\"].*\\(([0-9]+)ms\\).{0,1}RESPONSECODE.*$")));
		jsonPatterns.add(new NamedPattern(JSON_DURATION, "action",Pattern.compile("^.*\\\"action\\\":\\\"([a-zA-Z_]+)\\\".*\\(([0-9]+)ms\\).{0,1}RESPONSECODE.*$")));
		jsonPatterns.add(new NamedPattern(JSON_OTHER, "action", Pattern.compile("^.*\\\"action\\\":\\\"([a-zA-Z_]+)\\\".*$")));
	}
	

	/**
	 * Returns the singleton instance.
	 *
	 * @return a {@link PerformanceToolLogSubscriber} instance
	 */
	public static synchronized PerformanceToolLogSubscriber getInstance() {
		// Created lazily under the class lock, so the constructor, and with it the pattern setup,
		// runs once.
		if (instance == null) {
			instance = new PerformanceToolLogSubscriber(logLevel);
		}
		return instance;
}
	
	/**
	 * Sets and stores the loglevels and lognodes using the defaults.
	 *
	 * @param defaultLogLevel the default {@link LogLevel}
	 */
	public synchronized void setOutputLevels(LogLevel defaultLogLevel) throws CoreException {
		Core.getLogger("InitLogger").trace("setOutputLevels, entry");
		// The current subscriptions supply the nodes that settings rows are matched against.
		Map<ILogNode, LogLevel> map = this.getSubscriptions();
		// Cleared first, so nodes that lost their settings row fall back to the default added
		// below.
		PerformanceToolLogSubscriber.filteredNodes.clear();
		// Build logLevel filter from database settings
		List<IMendixObject> settings = Core.retrieveXPathQuery(this.context, "//PerformanceTool.Settings");
		if ((settings != null) && (settings.size() > 0)) {
			for (IMendixObject iMendixObject : settings) {
				Settings setting = performancetool.proxies.Settings.initialize(this.context, iMendixObject);
				// Only settings whose node name matches a currently subscribed node are used;
				// other rows are skipped.
				ILogNode iLogNode = this.getLogNodeFromMap(setting.getNode(this.context));
				if (iLogNode != null) {
					// The stored level is converted by name, and LogLevel.valueOf throws
					// IllegalArgumentException for a name it does not know.
					PerformanceToolLogSubscriber.filteredNodes.put(iLogNode, LogLevel.valueOf(setting.getLevel(this.context).toString()));
				}
			}
		}
		Core.getLogger("InitLogger").trace("setOutputLevels, halfway");
		// Find new log nodes defined in code that are not yet in the settings table and add them at the default output level.
		if (map != null) {
			// Subscribed nodes with no settings row get the default level passed in.
			for (ILogNode iLogNode : map.keySet()) {
				if (!PerformanceToolLogSubscriber.filteredNodes.containsKey(iLogNode)) {
					PerformanceToolLogSubscriber.filteredNodes.put(iLogNode, defaultLogLevel);
					Core.getLogger("InitLogger").trace("setOutputLevels, new message " + iLogNode.name());
				}
			}
		}
		// The flag is set last, after the filter and default are complete.
		PerformanceToolLogSubscriber.defaultLogLevel = defaultLogLevel;
		PerformanceToolLogSubscriber.outputLevelsSet = true;
		Core.getLogger("InitLogger").trace("setOutputLevels, exit");
	}

	/**
	 * Scans the existing settings and adds LogNodes and levels that are not yet in the database.
	 * Must be called after setOutputLevels or just after the class was initialized (the default leveld will be used).
	 */
	public synchronized void dumpLogNodes() throws CoreException {
		// Gives every subscribed node a Settings row at the current default level, without
		// touching rows that already exist.
		Map<ILogNode, LogLevel> map = this.getSubscriptions();
		if (map != null) {
			for (ILogNode iLogNode : map.keySet()) {
				// One query per subscribed node, matched on the exact node name.
				List<IMendixObject> settings = Core.retrieveXPathQuery (this.context, "//PerformanceTool.Settings[Node='" + iLogNode.name() + "']");		
				if ((settings == null) || (settings.size() == 0)) {
					Settings setting = new Settings(this.context);
					setting.setNode(this.context, iLogNode.name());
					setting.setLevel(this.context, Level.valueOf(defaultLogLevel.toString()));
					setting.commit(this.context);					
				}
			}
		}
	}

	/**
	 * Sets a nodeLogLevel for a specific node (used to initialize the filter).
	 *
	 * @param logNode ILogNode to be filtered on
	 * @param nodeLogLevel LogLevel to be filtered on
	 */
	public synchronized void setOutputLevel(ILogNode logNode, LogLevel nodeLogLevel) {
		// Replaces any previous level for the node; processMessage uses this for nodes not seen
		// before.
		if (PerformanceToolLogSubscriber.filteredNodes.containsKey(logNode))
			PerformanceToolLogSubscriber.filteredNodes.remove(logNode);
		PerformanceToolLogSubscriber.filteredNodes.put(logNode, nodeLogLevel);
	}
	/**
	 * Finds a {@link ILogNode} object to use as key in the node-level output filter map.
	 *
	 * @param logNodeName the name of the {@link ILogNode} that needs to be seached for in the filter
	 * @return a null-value if not found or an {@link ILogNode} object if found
	 */
	public synchronized ILogNode getLogNodeFromFilter(String logNodeName) {
		// Find in the existing structure
		for (ILogNode iLogNode : PerformanceToolLogSubscriber.filteredNodes.keySet()) {
			// Nodes without a name are skipped, and the first node whose name equals the argument
			// is returned.
			if (iLogNode.name() != null)
				if (iLogNode.name().equals(logNodeName))
					return iLogNode;
		}
		return null;
	}

	/**
	 * Finds a {@link ILogNode} object to use as key in the node-level subscribers map.
	 *
	 * @param logNodeName the name of the {@link ILogNode} that needs to be seached for in the subscriptions
	 * @return a null-value if not found or an {@link ILogNode} object if found
	 */
	public synchronized ILogNode getLogNodeFromMap(String logNodeName) {
		// Find in the existing structure
		Map<ILogNode, LogLevel> map = this.getSubscriptions();
		// Same lookup as getLogNodeFromFilter but over the subscriptions; setOutputLevels uses it
		// to turn settings rows into nodes.
		for (ILogNode iLogNode : map.keySet()) {
			if (iLogNode.name() != null)
				if (iLogNode.name().equals(logNodeName))
					return iLogNode;
		}
		return null;
	}
	
	/**
	 * Shows the current state of the node-level loglevel filter
	 */
	public void printFilteredNodes()
	{
		// Logs one line per filtered node with its level.
		for (ILogNode iLogNode : PerformanceToolLogSubscriber.filteredNodes.keySet()) {
			Core.getLogger("ExpertDesk").info("LogNode " + iLogNode.name() + " with level " + PerformanceToolLogSubscriber.filteredNodes.get(iLogNode).toString());
		}
	}
	
	/**
	 * Sets the default logLevel for all log nodes (not valid after the class was initialized!)
	 *
	 * @param logLevel the {@link LogLevel} to be set (can not be <code>null</code>)
	 *
	 * @throws IllegalArgumentException if <code>logLevel</code> is <code>null</code>.
	 *
	 * @throws IllegalStateException if the singleton instance was already initialized
	 */
	public static synchronized void setLogLevel(LogLevel logLevel) {
		// The level reaches the logging framework only through the constructor, so changing it
		// after getInstance would have no effect; this is refused outright.
		if (PerformanceToolLogSubscriber.instance != null) {
			throw new IllegalStateException("Log level cannot be set, because this class is already intitialized. Make sure to set the log level before the first call to getInstance().");
		}
		if (logLevel == null) {
			throw new IllegalArgumentException("Parameter 'logLevel' must not be null.");
		}
		PerformanceToolLogSubscriber.logLevel = logLevel;
	}

	/**
	 * Initializes everything required if the sampling is to be started.
	 */
	private void initPerformanceMeasurement() {
		// Empties every sampling queue and map and resets both counters to 1; called at start,
		// after processing and on cancel, so each run begins empty.
		PerformanceToolLogSubscriber.otherPerformanceNodes.clear();
		PerformanceToolLogSubscriber.recordedPerformanceNodes.clear();
		PerformanceToolLogSubscriber.callMicroflowActions.clear();
		PerformanceToolLogSubscriber.stackedRunningMicroflowList.clear();
		PerformanceToolLogSubscriber.finishedMicroflowList.clear();
		PerformanceToolLogSubscriber.microflowSampleSize = 1;
		PerformanceToolLogSubscriber.sqlSampleSize = 1;
	}
	
	/**
	 * Starts measuring performance. Actual activation is done in the processMessage method.
	 *
	 */
	public synchronized void startPerformanceMeasurement(
			boolean measureActions,
			String includeMicroflows,
			String excludeMicroflows,
			boolean traceSQL,
			long threshold,
			String marker,
			long duration,
			long maxActions,
			long maxSQL,
			boolean preProcess) {
		// The log line states whether activity-level detail is being sampled.
		Core.getLogger("Performance").info("Starting performance trace " + (measureActions?" for microflows with actions.": " for microflows only."));
		
		this.traceSQL = traceSQL;
		
		// Example: "Order;;Invoice" splits to "Order", "" and "Invoice"; the empty entry is
		// skipped during matching.
		if (includeMicroflows != null && includeMicroflows.length() > 0) {
			this.includeMicroflows = true;
			this.includeMicroflowArray = includeMicroflows.split(";");
		} else {
			this.includeMicroflowArray = null;
			this.includeMicroflows = false;
		}
		
		// Same split for the exclude list; null or empty turns exclusion off.
		if (excludeMicroflows != null && excludeMicroflows.length() > 0) {
			this.excludeMicroflows = true;
			this.excludeMicroflowArray = excludeMicroflows.split(";");
		} else {
			this.excludeMicroflowArray = null;
			this.excludeMicroflows = false;
		}
		// measurePerformance is the switch processMessage checks before handing messages to
		// checkPerformanceMessage.
		this.measurePerformance = true;
		this.measureActions = measureActions;
		PerformanceToolLogSubscriber.threshold = threshold;
		PerformanceToolLogSubscriber.marker = marker;
		PerformanceToolLogSubscriber.duration = duration;
		PerformanceToolLogSubscriber.maxActions = maxActions;
		PerformanceToolLogSubscriber.maxSQL = maxSQL;
		
		PerformanceToolLogSubscriber.preProcess = preProcess;
		
		// The duration limit counts from this moment.
		PerformanceToolLogSubscriber.measurementStart = new Date();
		
		// Clears state left from any earlier run so old runs are not mixed into this one.
		initPerformanceMeasurement();
	}
	
	/**
	 * Sets marker during a sampling run to differentiate in the results
	 */
	public synchronized void setMarker(String marker) {
		// Only runs started after this call carry the new marker; running ones keep the marker
		// they were created with.
		PerformanceToolLogSubscriber.marker = marker;
	}
	
	/**
	 * Stops measuring performance.
	 *
	 */
		public void stopPerformanceMeasurement(IContext context) throws CoreException {
			Core.getLogger("Performance").info("Stopping measuring performance trace, " + 
					PerformanceToolLogSubscriber.microflowSampleSize + " samples collected, " + 
					PerformanceToolLogSubscriber.finishedMicroflowList.size() + " finished microflows" + 
					((PerformanceToolLogSubscriber.threshold > 0)?" of duration > "+PerformanceToolLogSubscriber.threshold + "ms.":"."));

			// A live key view: ends remove emptied stacks, so each poll sees the current set.
			// Stacks are filled only while parsing, so with preProcess off this set is empty and
			// no wait happens.
			Set<String> keys = PerformanceToolLogSubscriber.stackedRunningMicroflowList.keySet();
			if (keys != null && keys.size() > 0) {
				Core.getLogger("Performance").info("Waiting max 1 minute for " + keys.size() + " unfinished microflows...");
				for (String key: keys) {
					Core.getLogger("Performance").debug("Microflow " + key + " is still running");
				}
				// Up to 61 one-second sleeps, stopping early once every key's stack is gone or
				// empty; measurePerformance stays true meanwhile so end messages keep closing
				// runs.
				int j = 0;
				while (j++ <= 60) {
					try {
						Thread.sleep(1000);
						boolean finished = true;
						for (String key: keys) {
							Stack<MicroflowPerformanceLink> stack = stackedRunningMicroflowList.get(key);
							if (stack != null && !stack.isEmpty()) {
								Core.getLogger("Performance").trace("" + j + ": Microflow " + key + " is still running");
								finished = false;
							}
						}
						if (finished) {
							Core.getLogger("Performance").info("All unfinished microflows are finished now");
							break;
						}
					} catch (InterruptedException e) {
						Core.getLogger("Performance").info("InterruptedException " + e.getMessage() + ":" + getStackTrace(e));
					}
				}
				if (j > 60) {
					Core.getLogger("Performance").info("No longer waiting for unfinshed microflows");					
				}
			}
			
			// Sampling is turned off only after the wait, so the ends of runs still in progress
			// were recorded.
			this.measurePerformance = false;
			this.traceSQL = false;
			Core.getLogger("Performance").info("Stopped measuring performance trace, " + 
					PerformanceToolLogSubscriber.microflowSampleSize + " samples collected, " + 
					PerformanceToolLogSubscriber.finishedMicroflowList.size() + " finished microflows" + 
					((PerformanceToolLogSubscriber.threshold > 0)?" of duration > "+PerformanceToolLogSubscriber.threshold + "ms.":"."));
	}

	/**
	 * Processes measured performance.
	 *
	 */
	public synchronized void processPerformanceMeasurement(IContext context) throws CoreException {
		// Sampling is turned off first so no new messages change the shared lists while they are
		// read.
		this.measurePerformance = false;
		this.traceSQL = false;
		Core.getLogger("Performance").info("Processing performance trace, " + 
			PerformanceToolLogSubscriber.microflowSampleSize + " samples collected, " + 
			PerformanceToolLogSubscriber.finishedMicroflowList.size() + " finished microflows" + 
			((PerformanceToolLogSubscriber.threshold > 0)?" of duration > "+PerformanceToolLogSubscriber.threshold + "ms.":"."));

		try {
			// Without preProcess the queued messages are parsed now; this has to run before
			// savePerformanceNodes, which reads the lists the parsing fills.
			if (!preProcess)
				PerformanceToolLogSubscriber.processLogNodes(context);
			
			savePerformanceNodes(context);
			
		} catch (Exception e) {
			StackTraceElement[] stes = e.getStackTrace();
			String stackTrace = "\n";
			for (StackTraceElement ste : stes) {
				stackTrace += "\n  " + ste.getClassName() + "." + ste.getMethodName() + " (" + ste.getFileName() + ":" + ste.getLineNumber() + ")";
			}
			Core.getLogger("Performance").error("Performance caught a " + e.getClass() + ((e.getMessage() == null) ? "" : (" with message: " + e.getMessage())) + "\n" + stackTrace);
		}
		
		// Frees the parsed data and queues once they are saved.
		initPerformanceMeasurement();
	}

	/**
	 * Cancels measuring performance.
	 *
	 */
	public synchronized void cancelPerformanceMeasurement() {
		// Stops sampling and throws away everything gathered, without writing results.
		this.measurePerformance = false;
		this.traceSQL = false;
		Core.getLogger("Performance").info("Cancelling performance trace.");
		initPerformanceMeasurement();
	}
	
	/**
	 * Returns if performance are now being measured.
	 *
	 */
	public boolean performanceMeasurementIsRunning() {
		return this.measurePerformance;
	}

	/**
	 * See {@link com.mendix.m2ee.log.LogSubscriber#stop()}
	 *
	 */
	@Override
	public void stop() {
		// Once set, processMessage ignores every message, both for storage and for sampling.
		this.stopped = true;
	}

	/**
	 * Write the messages to the output
	 *
	 * @param logMessage a {@link LogMessage} object to be written to the output
	 */
	@Override
	public void processMessage(LogMessage logMessage) {
		if (!this.stopped) {
			// Create a context if not available
			if (this.context == null)
				this.context = Core.createSystemContext();
			// Filter log levels
			if (!PerformanceToolLogSubscriber.outputLevelsSet)
				try {
					setOutputLevels(LogLevel.INFO);
				} catch (CoreException e) {
					Core.getLogger("ExpertDesk").warn("Error setting output levels, stopping database logger. " + e.getMessage());
					this.stopped = true;
				}
			// The logNode should be in FilteredNodes
			if (!PerformanceToolLogSubscriber.filteredNodes.containsKey(logMessage.node)) {
				setOutputLevel(logMessage.node, PerformanceToolLogSubscriber.defaultLogLevel);
			}
			// Write to the object store if required
			if (PerformanceToolLogSubscriber.filteredNodes.getOrDefault(logMessage.node, PerformanceToolLogSubscriber.defaultLogLevel).compareTo(logMessage.level) <= 0) {
	    		Message message = null;
				try {
	    			// Each stored message is created and committed at once in the subscriber's own
	    			// system context; exceptions from that are not rethrown to the logging caller.
	    			message = createLoggingMessage(context, logMessage, new Date(logMessage.timestamp), "Log");
	    		}
				catch (Exception ex1) {
	    			if (message != null) {
	                    try {
	                    	Core.rollback(this.context, message.getMendixObject());
	                    }
	                    catch (Exception ex2) {
	        				Core.getLogger("ExpertDesk").warn("Ignoring exception in database logger " + ex2.getClass().getCanonicalName() + " " + ex2.getMessage() + "\n" + getStackTrace(ex2));
	                    }
	                }
	    		}
			}
			// Use a separate storage structure for performance sampled data
			if (measurePerformance)
				checkPerformanceMessage(logMessage);
		}
	}

	/**
	 * Example: include "Order" and exclude "Order_Delete" keep a message naming
	 * Module.Order_Create and drop one naming Module.Order_Delete; with no include list every
	 * message passes the include step.
	 */
	private boolean checkIncludeExcludePerformanceMessage(LogMessage logMessage) {
		boolean log = false;
		if (this.includeMicroflows && this.includeMicroflowArray != null && this.includeMicroflowArray.length != 0) {
			for (String includeMicroflow: this.includeMicroflowArray) {
				if (!"".equals(includeMicroflow)) {
					if (this.convertMessage(logMessage, 0).contains(includeMicroflow)) {
						log = true;
						break;
					}
				}
			}
		} else {
			log = true;
		}
		if (log && this.excludeMicroflows && this.excludeMicroflowArray != null && this.excludeMicroflowArray.length != 0) {
			for (String excludeMicroflow: this.excludeMicroflowArray) {
				if (!"".equals(excludeMicroflow)) {
					if (this.convertMessage(logMessage, 0).contains(excludeMicroflow)) {
						log = false;
						break;
					}
				}
			}
		}
		return log;
	}
	
	/**
	 * Sorts a message into engine, JSON or SQL sampling, applying the time and count limits, and
	 * either parses it at once or queues it.
	 */
	private synchronized void checkPerformanceMessage(LogMessage logMessage) {
		try {
		// Stop sampling after maxDuration has passed
		Date now = new Date();
		// Example: duration 300 stops sampling on the first message that arrives more than 300000
		// ms after the start.
		if (PerformanceToolLogSubscriber.duration > 0 && now.getTime() - PerformanceToolLogSubscriber.measurementStart.getTime() > duration*1000) {
			Core.getLogger("Performance").info("Performance: Sampling stopped at max duration of " + PerformanceToolLogSubscriber.duration + " seconds.");
			this.measurePerformance = false;
			this.traceSQL = false;
			return;
		}
		
		if (logMessage.node.name().equals("MicroflowEngine")) {
			// DEBUG engine messages always count, and TRACE ones only when measureActions is on;
			// every other level is ignored and not counted.
			if (!logMessage.level.equals(LogLevel.DEBUG) && !(this.measureActions && logMessage.level.equals(LogLevel.TRACE))) {
				return;
			}
			// The counter rises before the limit check and starts at 1, so with maxActions 100 the
			// 99th qualifying message stops sampling and only 98 are handled.
			PerformanceToolLogSubscriber.microflowSampleSize++;
			// Stop sampling at max nr of messages
			if (PerformanceToolLogSubscriber.maxActions > 0 && PerformanceToolLogSubscriber.microflowSampleSize >= PerformanceToolLogSubscriber.maxActions) {
				Core.getLogger("Performance").info("Performance: Sampling stopped at " + PerformanceToolLogSubscriber.maxActions + " messages" + (PerformanceToolLogSubscriber.preProcess?(", collected " + PerformanceToolLogSubscriber.finishedMicroflowList.size() + " microflows" + ((PerformanceToolLogSubscriber.threshold > 0)?" of duration > "+PerformanceToolLogSubscriber.threshold + "ms, " : ", ")):".")); 
				this.measurePerformance = false;
				this.traceSQL = false;
				return;
			}
			// The counter also rises for messages that the include and exclude lists then reject.
			if (this.checkIncludeExcludePerformanceMessage(logMessage)) {
				if (PerformanceToolLogSubscriber.preProcess) {
					processPerformanceNode(context, logMessage);
				} else {
					PerformanceToolLogSubscriber.recordedPerformanceNodes.add(logMessage);
				}
				// A progress line every 100000 counted messages.
				if (PerformanceToolLogSubscriber.microflowSampleSize % 100000 == 0) {
					Core.getLogger("Performance").info("Performance: Sampled " + PerformanceToolLogSubscriber.microflowSampleSize + (PerformanceToolLogSubscriber.preProcess?(" messages, collected " + PerformanceToolLogSubscriber.finishedMicroflowList.size() + " microflows" + ((PerformanceToolLogSubscriber.threshold > 0)?" of duration > "+PerformanceToolLogSubscriber.threshold + "ms, " : ", ")):".")); 
				}
			}
		} else if (logMessage.node.name().equals("JSON")) {
			// JSON messages count only at DEBUG level and share the engine counter and limit.
			if (!logMessage.level.equals(LogLevel.DEBUG)) {
				return;
			}
			PerformanceToolLogSubscriber.microflowSampleSize++;
			// Stop sampling at max nr of messages
			if (PerformanceToolLogSubscriber.maxActions > 0 && PerformanceToolLogSubscriber.microflowSampleSize >= PerformanceToolLogSubscriber.maxActions) {
				Core.getLogger("Performance").info("Performance: Sampling stopped at " + PerformanceToolLogSubscriber.maxActions + " messages" + (PerformanceToolLogSubscriber.preProcess?(", collected " + PerformanceToolLogSubscriber.finishedMicroflowList.size() + " microflows" + ((PerformanceToolLogSubscriber.threshold > 0)?" of duration > "+PerformanceToolLogSubscriber.threshold + "ms, " : ", ")):"")); 
				this.measurePerformance = false;
				this.traceSQL = false;
				return;
			}
			if (this.checkIncludeExcludePerformanceMessage(logMessage)) {
				if (PerformanceToolLogSubscriber.preProcess) {
					processPerformanceNodeJSON(context, logMessage);
				} else {
					PerformanceToolLogSubscriber.recordedPerformanceNodes.add(logMessage);
				}
				if (PerformanceToolLogSubscriber.microflowSampleSize % 100000 == 0) {
					Core.getLogger("Performance").info("Performance: Sampled " + PerformanceToolLogSubscriber.microflowSampleSize + (PerformanceToolLogSubscriber.preProcess?(" messages, collected " + PerformanceToolLogSubscriber.finishedMicroflowList.size() + " microflows" + ((PerformanceToolLogSubscriber.threshold > 0)?" of duration > "+PerformanceToolLogSubscriber.threshold + "ms, " : ", ")):"")); 
				}
			}
		} else {
			// SQL statements are sampled only while traceSQL is on and only from TRACE messages of
			// the two ConnectionBus nodes.
			if (this.traceSQL && logMessage.node.name().equals("ConnectionBus_Retrieve") && logMessage.level.equals(LogLevel.TRACE)) {
				// Only log SQL-Retrieves
				if (this.convertMessage(logMessage, 0).startsWith("SQL: SELECT ")) {
					PerformanceToolLogSubscriber.otherPerformanceNodes.add(logMessage);
					// Each statement is queued before the limit check, so with maxSQL 10 the 9th
					// kept statement is stored and then SQL sampling stops.
					PerformanceToolLogSubscriber.sqlSampleSize++;
					// Stop sampling at max nr of messages
					if (PerformanceToolLogSubscriber.maxSQL > 0 && PerformanceToolLogSubscriber.sqlSampleSize >= PerformanceToolLogSubscriber.maxSQL) {
						Core.getLogger("Performance").info("Performance: Sampling SQL stopped at " + PerformanceToolLogSubscriber.maxSQL + " Sample counter " + PerformanceToolLogSubscriber.sqlSampleSize + " SQL statements ");
						this.traceSQL = false;
						return;
					}
					if (PerformanceToolLogSubscriber.sqlSampleSize % 100000 == 0) {
						Core.getLogger("Performance").info("Performance: Sampled " + PerformanceToolLogSubscriber.sqlSampleSize + " SQL statements."); 
					}
				}
			} else if (this.traceSQL && logMessage.node.name().equals("ConnectionBus_Update") && logMessage.level.equals(LogLevel.TRACE)) {
				// Log SQL-Updates, Inserts and Deletes
				if (this.convertMessage(logMessage, 0).startsWith("SQL: UPDATE") || this.convertMessage(logMessage, 0).startsWith("SQL: INSERT") || this.convertMessage(logMessage, 0).startsWith("SQL: DELETE")) {
					PerformanceToolLogSubscriber.otherPerformanceNodes.add(logMessage);
					PerformanceToolLogSubscriber.sqlSampleSize++;
					// Stop sampling at max nr of messages
					if (PerformanceToolLogSubscriber.maxSQL > 0 && PerformanceToolLogSubscriber.sqlSampleSize >= PerformanceToolLogSubscriber.maxSQL) {
						Core.getLogger("Performance").info("Performance: Sampling SQL stopped at " + PerformanceToolLogSubscriber.maxSQL + " Sample counter " + PerformanceToolLogSubscriber.sqlSampleSize + " SQL statements ");
						this.traceSQL = false;
						return;
					}
					if (PerformanceToolLogSubscriber.sqlSampleSize % 100000 == 0) {
						Core.getLogger("Performance").info("Performance: Sampled " + PerformanceToolLogSubscriber.sqlSampleSize + " SQL statements."); 
					}
				}
			}
		} 
		} catch (Exception ex1) {
			Core.getLogger("ExpertDesk").warn("Ignoring exception in performance tool " + ex1.getClass().getCanonicalName() + " " + ex1.getMessage() + "\n" + getStackTrace(ex1));
		}
	}
	/**
	 * Converts a log message into an object <code>Message</code>
	 *
	 * @param context the {@link IContext} in which the message object is created
	 * @param logMessage the log message that is converted to a <code>Message</code> object 
	 * @param timestamp the {@link Date} for this log message
	 * @param prefix the prefix stored with this message
	 * @throws CoreException if creating the {@link Message} failed
	 *
	 */
    private static Message createLoggingMessage(IContext context, LogMessage logMessage, Date timestamp, String prefix) throws CoreException {
        // Builds one Message record from a log message and commits it right away.
        Message message = new Message(context);
        message.setTimestamp(timestamp);
        // Each thread gets its own formatter from the ThreadLocal, since SimpleDateFormat
        // instances hold mutable parsing state.
        message.setTimestampString(dateFormat.get().format(timestamp));
        message.setLevel(convertLevel(logMessage.level));
        message.setNode(convertNode(logMessage.node));
        // Passing 0 keeps the full text.
        message.setMessage(convertMessage(logMessage, 0));       
        message.setStackTrace(convertCause(logMessage.cause));
        message.setHasStackTrace(logMessage.cause != null);
		message.sethostname(hostname);
		message.setprefix(prefix);
        message.commit();
        return message;
    }
   
	/**
	 * Maps by constant name and gives null when the name has no Level constant.
	 */
	private static Level convertLevel(LogLevel level) {
		if (level == null) {
			return null;
		}
		try {
			return Level.valueOf(level.name());
		}
		catch (Exception ex) {
			return null;
		}
	}
 
	/**
	 * Node names are cut to 128 characters.
	 */
	private static String convertNode(ILogNode node) {
		if (node == null) {
			return null;
		}
		
		String nodeName = node.name();
		if (nodeName != null && nodeName.length() > 128) {
			return nodeName.substring(0, 128);
		}
		
		return nodeName;
	}

	/**
	 * maxSize 0 means no limit; with maxSize 4000 a 5000-character message keeps its first 4000
	 * characters, and a null log message gives an empty string.
	 */
	private static String convertMessage(LogMessage logMessage, int maxSize) {
		// Store all messages
		if (logMessage == null) {
			return "";
		}
		else {
			String result = logMessage.message.toString();
			if (maxSize == 0)
				return result;
			return (result.length() > maxSize) ? result.substring(0, maxSize) : result;
		}
	}
   
    /**
     * The full printed stack trace of the cause, or null when there is none.
     */
    private static String convertCause(Throwable cause) {
    	if (cause == null) {
			return null;
	    }
		Writer stringWriter = new StringWriter();
        cause.printStackTrace(new PrintWriter(stringWriter));
        return stringWriter.toString();
    }

    /**
     * Turns one JSON request log line into a finished run whose start is moved back by the
     * reported duration.
     */
    private synchronized static void processPerformanceNodeJSON(IContext context, LogMessage logMessage) throws Exception {
		boolean foundMatch = false;
		String messageStr = logMessage.message.toString();
		Core.getLogger("Performance").trace("JSON message " + logMessage.node.name() + " with message " + messageStr);
		// The first pattern whose search text appears and whose regex matches decides the
		// handling; later patterns are not tried.
		for (NamedPattern np: jsonPatterns) {
			int patternType = np.type;
			if (messageStr.indexOf(np.search1st) >= 0) {
				Matcher matcher = np.pattern.matcher(messageStr);
				if (matcher.find()) {
					Core.getLogger("Performance").debug("Match JSON pattern " + patternType + " for message " + logMessage.message);
					MatchResult match = matcher.toMatchResult();
					String key = match.group(1);
					String microflowName = "";
					String durationStr = "-1";
					// JSON_DURATION names the record by its action only; JSON_XPATH and
					// JSON_ACTION add the entity or action name after a space; JSON_OTHER has no
					// duration and keeps "-1".
					if (patternType == JSON_DURATION) {
						durationStr = match.group(2);
						microflowName = key;
					} else if (patternType == JSON_OTHER) {
						microflowName = key;
					} else if (patternType == JSON_XPATH) {
						durationStr = match.group(3);
						microflowName =  key + " " + match.group(2);
					} else if (patternType == JSON_ACTION) {
						durationStr = match.group(3);
						microflowName = key + " " + match.group(2);
					}
					// Each matching request becomes its own run, with the name doubling as the
					// key.
					MicroflowPerformanceLink microflowPerformanceLink = getInstance().new MicroflowPerformanceLink(logMessage, microflowName, microflowName);
					// A request with an action name gets one action entry inside its run.
					if (patternType == JSON_ACTION) {
						ActionPerformanceNodeInfo actionPerformanceNodeInfo = getInstance().new ActionPerformanceNodeInfo(logMessage, "Client API execute-action", "Client API execute-action");
						microflowPerformanceLink.actionList.add(actionPerformanceNodeInfo);
					}
					// Setting MICROFLOW_START here marks the record as Client API when it is
					// saved.
					microflowPerformanceLink.type = MICROFLOW_START;
					// Example: a message at 5000 ms reporting "(120ms)" gets start 4880 while stop
					// stays 5000, so the saved duration is 120.
					if (patternType != JSON_OTHER)
						microflowPerformanceLink.start -= Long.valueOf(durationStr);
					microflowPerformanceLink.startMessage = logMessage;
					// JSON_OTHER carries -1 here, so with a threshold of 0 or more those requests
					// are never kept.
					if (Long.valueOf(durationStr) >= threshold)
						finishedMicroflowList.add(microflowPerformanceLink);
					foundMatch = true;
				}
			}
			if (foundMatch)
				break;
		}
		if (!foundMatch)
			Core.getLogger("Performance").warn("Unmatched JSON " + messageStr);
    }

    /**
	 * Converts performance log nodes into objects <code>MicroflowPerformance</code> and <code>ActionPerformance</code>.
	 *
	 * @param context the {@link IContext} in which the objects are created
	 * @param logMessage the MicroflowEngine log message to be converted to <code>MicroflowPerformance</code> and <code>ActionPerformance</code>objects
	 * @throws Exception if creating the {@link MicroflowPerformance} or the {@link ActionPerformance} failed
	 *
	 */
	private synchronized static void processPerformanceNode(IContext context, LogMessage logMessage) throws Exception {
		// Parses one MicroflowEngine message and updates the running stacks, the call-action
		// stacks and the finished list.
		Core.getLogger("Performance").trace("Processing performance message record.");
		boolean foundMatch = false;
		String message = logMessage.message.toString();
		// The first pattern that matches and completes handling ends the loop, which is why nested
		// and more specific patterns come first.
		for (NamedPattern np: actionPatterns) {
			int patternType = np.type;
			if (message.indexOf(np.search1st) >= 0) { 
				Matcher matcher = np.pattern.matcher(message);
				if (matcher.find()) {
					Core.getLogger("Performance").debug("Match pattern " + patternType + " for message " + logMessage.message);
					MatchResult match = matcher.toMatchResult();
					// The bracket text from group 1, joined with the microflow name, keys both
					// maps.
					String key = match.group(1);
					// A start, nested or plain, pushes a new run onto the stack for key plus name,
					// creating the stack if needed.
					if (patternType == MICROFLOW_START || patternType == ACTION_START_MF) {
						// Get current microflow on the stackTrace or create a new one
						String microflowName =  match.group(2);
						if (stackedRunningMicroflowList.containsKey(key + microflowName)) {
							Core.getLogger("Performance").trace("Adding microflow to existing stackedMicroflowList: '" + key + microflowName + "'");
							Stack<MicroflowPerformanceLink> stack = stackedRunningMicroflowList.get(key + microflowName);
							MicroflowPerformanceLink microflowPerformanceLink = getInstance().new MicroflowPerformanceLink(logMessage, microflowName, key);					
							stack.push(microflowPerformanceLink);
						} else {
							Core.getLogger("Performance").trace("Adding microflow to new stackedMicroflowList: '" + key + microflowName + "'");
							MicroflowPerformanceLink microflowPerformanceLink = getInstance().new MicroflowPerformanceLink(logMessage, microflowName, key);					
							Stack<MicroflowPerformanceLink> stack = new Stack<MicroflowPerformanceLink>();
							stack.push(microflowPerformanceLink);
							stackedRunningMicroflowList.put(key + microflowName, stack);
						}
						// When a call action is waiting for this microflow under this key, the new
						// run is linked to the topmost one and that action's iteration count goes
						// up.
						if (callMicroflowActions.containsKey(key + microflowName)) {
							Stack<ActionPerformanceNodeInfo> aStack = callMicroflowActions.get(key + microflowName);
							Core.getLogger("Performance").trace("On start: Finding calling microflow '" + key + microflowName + "' with stack of size " + aStack.size());
							MicroflowPerformanceLink microflowPerformanceLink = stackedRunningMicroflowList.get(key + microflowName).peek();
							microflowPerformanceLink.calledByMicroflowAction = aStack.peek();
							if (microflowPerformanceLink.calledByMicroflowAction != null)
								microflowPerformanceLink.calledByMicroflowAction.iterations++;
						}
						foundMatch = true;
					} else {
						// Activities and ends both apply to the most recent run of the named
						// microflow under this key.
						String microflowName = match.group(2);
						if (stackedRunningMicroflowList.containsKey(key + microflowName)) {
							// Get most recent microflow on the stack
							Stack<MicroflowPerformanceLink> stackOfRunningThisMicroflow = stackedRunningMicroflowList.get(key + microflowName);
							// Stopped without start?
							if (stackOfRunningThisMicroflow.size() == 0) {
								// Stopped without start; add an empty record to the stackedMicroflowList
								Core.getLogger("Performance").trace("Microflow without start");
								MicroflowPerformanceLink microflowPerformanceLink = getInstance().new MicroflowPerformanceLink(new LogMessage(Core.getLogger("Performance"), LogLevel.INFO, "Virtual Start record", null), microflowName, key);					
								microflowPerformanceLink.isNoStart = true;
								microflowPerformanceLink.start = logMessage.timestamp;
								stackOfRunningThisMicroflow.push(microflowPerformanceLink);
							}
							// An end pops the most recent run, removes the stack when it becomes
							// empty, and stamps the stop time.
							if (patternType == MICROFLOW_END || patternType == ACTION_FINISHED_MF) {
								MicroflowPerformanceLink microflowPerformanceLink = stackOfRunningThisMicroflow.pop();
								// Dropping emptied stacks lets stopPerformanceMeasurement and
								// savePerformanceNodes see only runs still in progress.
								if (stackOfRunningThisMicroflow.isEmpty()) {
									stackedRunningMicroflowList.remove(key + microflowName);
								}
								microflowPerformanceLink.stop = logMessage.timestamp;
								microflowPerformanceLink.finishedMessage = logMessage;
								// A call made as this run's last action has returned by the time
								// the run ends, so its waiting call action is popped here.
								if (microflowPerformanceLink.pendingCallKey != null) {
									if (callMicroflowActions.containsKey(microflowPerformanceLink.pendingCallKey)) {
										Stack<ActionPerformanceNodeInfo> stackOfCallMicroflowActions = callMicroflowActions.get(microflowPerformanceLink.pendingCallKey);
										Core.getLogger("Performance").trace("On end: Removing calling microflow '" + microflowPerformanceLink.pendingCallKey + "' with stack of size " + stackOfCallMicroflowActions.size());
										if (stackOfCallMicroflowActions.size() > 0)
											stackOfCallMicroflowActions.pop();
										if (stackOfCallMicroflowActions.size() == 0)
											callMicroflowActions.remove(microflowPerformanceLink.pendingCallKey);
										
									}
									microflowPerformanceLink.pendingCallKey = null;
								}
								// Runs shorter than threshold are dropped along with their
								// actions; with threshold 500 a run from 1000 to 1400 ms is not
								// kept.
								if (microflowPerformanceLink.stop - microflowPerformanceLink.start >= threshold) {
									finishedMicroflowList.add(microflowPerformanceLink);
									// Remove actions that are shorter than actionThreshold
									if (microflowPerformanceLink.actionList.size() > 0) {
										// Each action lasts from its own message to the next
										// one's, and the last one to the run's stop. Example:
										// start 1000, actions at 1000, 1050 and 1300, stop 1400
										// give 50, 250 and 100 ms; the first action's provisional
										// value from the run start is overwritten on the next
										// pass.
										ActionPerformanceNodeInfo previousActionPerformanceNodeInfo = null;
										ActionPerformanceNodeInfo lastActionPerformanceNodeInfo = null;
										boolean initial = true;
										List<ActionPerformanceNodeInfo> removeActionList = new LinkedList<ActionPerformanceNodeInfo>();
										for (ActionPerformanceNodeInfo actionPerformanceNodeInfo : microflowPerformanceLink.actionList) {
											if (!initial) {
												if (actionPerformanceNodeInfo.message.timestamp - previousActionPerformanceNodeInfo.message.timestamp < actionThreshold)  {
													removeActionList.add(previousActionPerformanceNodeInfo);
												} else {
													previousActionPerformanceNodeInfo.start = previousActionPerformanceNodeInfo.message.timestamp;
													previousActionPerformanceNodeInfo.stop = actionPerformanceNodeInfo.message.timestamp;
													previousActionPerformanceNodeInfo.duration = actionPerformanceNodeInfo.message.timestamp - previousActionPerformanceNodeInfo.message.timestamp;
												}
											} else {
												if (actionPerformanceNodeInfo.message.timestamp - microflowPerformanceLink.start < actionThreshold)  {
													removeActionList.add(actionPerformanceNodeInfo);
												} else {
													actionPerformanceNodeInfo.start = microflowPerformanceLink.start;
													actionPerformanceNodeInfo.stop = actionPerformanceNodeInfo.message.timestamp;
													actionPerformanceNodeInfo.duration = actionPerformanceNodeInfo.message.timestamp - microflowPerformanceLink.start;
												}
											}
											previousActionPerformanceNodeInfo = actionPerformanceNodeInfo;
											lastActionPerformanceNodeInfo = actionPerformanceNodeInfo;
											initial = false;
										}
										// The final action
										if (microflowPerformanceLink.stop - lastActionPerformanceNodeInfo.message.timestamp < actionThreshold)  {
											removeActionList.add(lastActionPerformanceNodeInfo);
										} else {
											lastActionPerformanceNodeInfo.start = lastActionPerformanceNodeInfo.message.timestamp;
											lastActionPerformanceNodeInfo.stop = microflowPerformanceLink.stop;
											lastActionPerformanceNodeInfo.duration = microflowPerformanceLink.stop - lastActionPerformanceNodeInfo.message.timestamp;
										}
										// Actions shorter than actionThreshold are removed
										// together after the loop so the list is not changed while
										// it is iterated.
										microflowPerformanceLink.actionList.removeAll(removeActionList);
									}
								}
							} else {
								// The type text comes from actionTypeNames, and for caption, call,
								// type and nested-finish matches the name comes from regex group
								// 3.
								String actionValue = actionTypeNames[patternType];
								if (patternType == ACTION_WITH_CAPTION 
										|| patternType == ACTION_MICROFLOW_CALL 
										|| patternType == ACTION_FINISHED_MF
										|| patternType == ACTION_WITH_TYPE) {
									actionValue = match.group(3);
								}
								// Actions belong to the innermost running instance of the
								// microflow.
								MicroflowPerformanceLink lastMicroflowPerformanceLink = stackOfRunningThisMicroflow.peek();
								// Any new action in the caller means a call made by its previous
								// action has returned, so that call action stops waiting for a
								// start.
								if (lastMicroflowPerformanceLink.pendingCallKey != null) {
									if (callMicroflowActions.containsKey(lastMicroflowPerformanceLink.pendingCallKey)) {
										Stack<ActionPerformanceNodeInfo> stackOfCallMicroflowActions = callMicroflowActions.get(lastMicroflowPerformanceLink.pendingCallKey);
										Core.getLogger("Performance").trace("In action after: Removing calling microflow '" + lastMicroflowPerformanceLink.pendingCallKey + "' with stack of size " + stackOfCallMicroflowActions.size());
										if (stackOfCallMicroflowActions.size() > 0)
											stackOfCallMicroflowActions.pop();
										if (stackOfCallMicroflowActions.size() == 0)
											callMicroflowActions.remove(lastMicroflowPerformanceLink.pendingCallKey);
									}
									lastMicroflowPerformanceLink.pendingCallKey = null;
								}
								// Moving stop forward keeps a run that never ends timed up to its
								// last seen action.
								lastMicroflowPerformanceLink.stop = logMessage.timestamp;	
								// Action names are cut to 200 characters.
								ActionPerformanceNodeInfo actionPerformanceNodeInfo = getInstance().new ActionPerformanceNodeInfo(logMessage, (actionValue.length() > 200)?actionValue.substring(0, 200):actionValue, actionTypeNames[patternType]);
								lastMicroflowPerformanceLink.actionList.add(actionPerformanceNodeInfo);
								Core.getLogger("Performance").trace("Adding to action list of size " + lastMicroflowPerformanceLink.actionList.size());

								// A call-microflow action is stored under key plus called name, so
								// the called microflow's start can find it; the caller remembers
								// that key as pendingCallKey.
								if (patternType == ACTION_MICROFLOW_CALL) {
									String subMicroflowName = actionValue;
									if (callMicroflowActions.containsKey(key + subMicroflowName)) {
										Core.getLogger("Performance").trace("Adding to existing callingMicroflowActions '" + key + subMicroflowName + "'");
										callMicroflowActions.get(key + subMicroflowName).push(actionPerformanceNodeInfo);
									} else {
										Core.getLogger("Performance").trace("Adding calling new callingMicroflowActions '" + key + subMicroflowName + "'");
										Stack<ActionPerformanceNodeInfo> actionStack = new Stack<ActionPerformanceNodeInfo>();
										actionStack.push(actionPerformanceNodeInfo);
										callMicroflowActions.put(key + subMicroflowName, actionStack);
									}
									lastMicroflowPerformanceLink.pendingCallKey = key + subMicroflowName;
								}
							}
							foundMatch = true;
						} else {
							Core.getLogger("Performance").debug("Key '" + key + microflowName + "' not found in stackedMicroflowList.");
							// Stopped without start; add an empty record to the stackedMicroflowList
							Core.getLogger("Performance").trace("Microflow without start (2)");
							MicroflowPerformanceLink microflowPerformanceLink = getInstance().new MicroflowPerformanceLink(new LogMessage(Core.getLogger("Performance"), LogLevel.INFO, "Virtual Start record", null), microflowName, key);					
							microflowPerformanceLink.isNoStart = true;
							microflowPerformanceLink.start = logMessage.timestamp;
							Stack<MicroflowPerformanceLink> stack = new Stack<MicroflowPerformanceLink>();
							stack.push(microflowPerformanceLink);
							stackedRunningMicroflowList.put(key + microflowName, stack);
						}
					}
				}	
			}
			if (foundMatch)
				break;
		}
		// Messages that no pattern handled are logged as warnings.
		if (!foundMatch)
			Core.getLogger("Performance").warn("Unmatched microflow action " + logMessage.message.toString());
    }
    
	/**
	 * For each running key and name, logs the innermost run when it has been running at least
	 * threshold ms, with how many runs are stacked.
	 */
	public synchronized void showRunningMicroflows() throws Exception {
		for (Stack<MicroflowPerformanceLink> stack: stackedRunningMicroflowList.values()) {
			MicroflowPerformanceLink microflowPerformanceLink = stack.peek(); 
			Date now = new Date();
			if (now.getTime() - microflowPerformanceLink.start >= threshold) {
				Core.getLogger("Performance").info("Running microflow " + microflowPerformanceLink.microflowName + " " + stack.size() + " times.");
			}
		}
	}

	/**
	 * Writes the finished runs and their actions, links called runs to their calling actions, then
	 * stores the gathered SQL messages.
	 */
	private synchronized void savePerformanceNodes(IContext context) throws Exception {
		int i = 0;
		// Create MicroflowPerformanceLinks from unfinished microflows
		for (Stack<MicroflowPerformanceLink> stack: stackedRunningMicroflowList.values()) {
			while (!stack.isEmpty()) {
				i++;
				if (i % 1000 == 0)
					Core.getLogger("Performance").info("Getting " + i + " unfinished microflows...");
				finishedMicroflowList.add(stack.pop());
			}
		} 
		Core.getLogger("Performance").info("Got " + i + " unfinished microflows.");
		stackedRunningMicroflowList.clear();
		// Maps each microflow name to its distinct action paths, so every run gets the 1-based
		// index of the path it followed.
		Map<String, List<MicroflowPerformanceLink>> statMap = new HashMap<String, List<MicroflowPerformanceLink>>();
		List<IMendixObject> commitList = new LinkedList<IMendixObject>();
		i = 0;
		// Create in the database
		for (MicroflowPerformanceLink microflowPerformanceLink: finishedMicroflowList) {
			i++;
			if (i % 1000 == 0)
				Core.getLogger("Performance").info("Stored " + i + " of " + finishedMicroflowList.size() + " results.");
			MicroflowPerformance microflowPerformance = new MicroflowPerformance(context);
			microflowPerformance.setMessage(convertMessage(microflowPerformanceLink.startMessage, 4000));
			// No finished message means the run was drained from the running stacks.
			if (microflowPerformanceLink.finishedMessage == null)
				microflowPerformanceLink.isNoEnd = true;
			microflowPerformance.setName((microflowPerformanceLink.microflowName.length() > 200)?microflowPerformanceLink.microflowName.substring(0, 200):microflowPerformanceLink.microflowName);
			// Microflows whose names contain ".nested." are stored as loop runs.
			if (microflowPerformanceLink.microflowName.contains(".nested.")) {
				microflowPerformance.setIsLoop(true);
			}
			// Only JSON runs get this type, because only processPerformanceNodeJSON sets
			// MICROFLOW_START on a link.
			if (microflowPerformanceLink.type == MICROFLOW_START) {
				microflowPerformance.setPerformanceType(PerformanceTypeEnum.Client_API);
			}
			microflowPerformance.setTimestamp(new Date(microflowPerformanceLink.start));
			microflowPerformance.setEndTime(new Date(microflowPerformanceLink.stop));
			microflowPerformance.setDuration(microflowPerformanceLink.stop - microflowPerformanceLink.start);	
			microflowPerformance.setKey((microflowPerformanceLink.key.length() > 200) ? microflowPerformanceLink.key.substring(0, 200) : microflowPerformanceLink.key);
			microflowPerformance.setIsNoStart(microflowPerformanceLink.isNoStart);
			microflowPerformance.setIsNoEnd(microflowPerformanceLink.isNoEnd);
			microflowPerformance.setMarker(microflowPerformanceLink.marker);
			microflowPerformance.sethostname(hostname);
			// Runs started from a call action are not main runs.
			if (microflowPerformanceLink.calledByMicroflowAction != null)
				microflowPerformance.setIsMain(false);
			if (statMap.containsKey(microflowPerformanceLink.microflowName)) {
				List<MicroflowPerformanceLink> microflowList = statMap.get(microflowPerformanceLink.microflowName);
				int k = 0;
				boolean foundMicroflow = false;
				// Two runs follow the same path when their actions match one by one on name and
				// type; runs with a different number of actions never match.
				for (MicroflowPerformanceLink storedMicroflowPerformanceLink : microflowList) {
					if (storedMicroflowPerformanceLink.actionList != null && microflowPerformanceLink.actionList != null) {
						if (storedMicroflowPerformanceLink.actionList.size() == microflowPerformanceLink.actionList.size()) {
							int j = 0;
							boolean differentAction = false;
							for (ActionPerformanceNodeInfo actionPerformanceNodeInfo : microflowPerformanceLink.actionList) {
								ActionPerformanceNodeInfo storedActionPerformanceNodeInfo = storedMicroflowPerformanceLink.actionList.get(j);
								if (!storedActionPerformanceNodeInfo.name.equals(actionPerformanceNodeInfo.name) ||
									!storedActionPerformanceNodeInfo.type.equals(actionPerformanceNodeInfo.type)) {
									differentAction = true;
									break;
								}
								j++;
							}
							if (!differentAction) {
								foundMicroflow = true;
								break;
							}	
						}
					}
					k++;
				}
				if (!foundMicroflow)
					microflowList.add(microflowPerformanceLink);
				// k stops at the matching path, or equals the old list size when a new path was
				// added; with two known paths and no match k is 2, so the run gets path 3.
				microflowPerformance.setPathIndex(k+1);
			} else {
				List<MicroflowPerformanceLink> microflowList = new LinkedList<MicroflowPerformanceLink>();
				microflowList.add(microflowPerformanceLink);
				statMap.put(microflowPerformanceLink.microflowName, microflowList);
				microflowPerformance.setPathIndex(1);					
			}
			// Runs and actions are gathered so they can be committed in one batch.
			commitList.add(microflowPerformance.getMendixObject());
			microflowPerformanceLink.microflowPerformance = microflowPerformance;
			// Store action performance
			for (ActionPerformanceNodeInfo actionPerformanceNodeInfo : microflowPerformanceLink.actionList) {
				ActionPerformance actionPerformance = new ActionPerformance(context);
				actionPerformance.setDuration(actionPerformanceNodeInfo.duration);
				actionPerformance.setActionPerformance_MicroflowPerformance(microflowPerformance);
				// Actions whose type is "Microflow Loop" get their iteration count added to the
				// name, for example "X (3 iterations)".
				actionPerformance.setName(actionPerformanceNodeInfo.name + (("Microflow Loop".equals(actionPerformanceNodeInfo.type)) ? (" (" + actionPerformanceNodeInfo.iterations + " iterations)") : ""));
				actionPerformance.setTimestamp(new Date(actionPerformanceNodeInfo.start));
				actionPerformance.setEndTime(new Date(actionPerformanceNodeInfo.stop));
				actionPerformance.setActionType(actionPerformanceNodeInfo.type);
				actionPerformance.setMessage(convertMessage(actionPerformanceNodeInfo.message, 4000));
				commitList.add(actionPerformance.getMendixObject());
				actionPerformanceNodeInfo.actionPerformance = actionPerformance;
			}
		}
		Core.getLogger("Performance").info("Committing microflows and actions, " + commitList.size() + " records.");
		// The first commit runs before linking, so both sides of each link are already stored when
		// associations and IDs are set.
		Core.commit(context, commitList);
		Core.getLogger("Performance").info("Now linking actions to the microflows they call.");
		i = 0;
		for (MicroflowPerformanceLink microflowPerformanceLink: finishedMicroflowList) {
			i++;
			if (i % 1000 == 0)
				Core.getLogger("Performance").info("Linking actions to the microflow they call: " + i + " of " + finishedMicroflowList.size() + " results.");
			if (microflowPerformanceLink.calledByMicroflowAction != null) {
				MicroflowPerformance microflowPerformance = microflowPerformanceLink.microflowPerformance;

				ActionPerformance actionPerformance = microflowPerformanceLink.calledByMicroflowAction.actionPerformance;
				microflowPerformance.setIsMain(false);
				// Loop runs are linked to their action as iterations, other called runs as calls,
				// and the action is flagged as a loop call or a microflow call to match.
				if (microflowPerformance.getIsLoop()) {
					microflowPerformance.setMicroflowPerformanceIteration_LoopAction(actionPerformance);
					if (actionPerformance != null) {
						microflowPerformance.setIterationByLoopActionID(actionPerformance.getAutoID());
						actionPerformance.setIsLoopCall(true);
					}
				} else {
					microflowPerformance.setMicroflowPerformance_CalledByAction(actionPerformance);
					if (actionPerformance != null) {
						microflowPerformance.setCalledByActionID(actionPerformance.getAutoID());
						actionPerformance.setIsMicroflowCall(true);
						actionPerformance.setCallingMicroflowID(microflowPerformance.getAutoID());
					}
				}
			}
		}
		Core.getLogger("Performance").info("Committing again microflows and actions, " + commitList.size() + " records.");
		// The same batch is committed again to store the links and IDs set above.
		Core.commit(context, commitList);
		if (otherPerformanceNodes.size() > 0)
			Core.getLogger("Performance").info("Logging SQL statements to disk");
		i = 0;
		// Each SQL message becomes a Message record of its own, so one failure is logged and
		// skipped without stopping the rest.
		for (LogMessage logMessage: otherPerformanceNodes) {
			i++;
			if (i % 1000 == 0)
				Core.getLogger("Performance").info("SQL statements: " + i + " of " + otherPerformanceNodes.size() + '.');
	    		Message message = null;
			try {
	    			message = createLoggingMessage(context, logMessage, new Date(logMessage.timestamp), "Performance Tool SQL message");
	    		}
			catch (Exception ex1) {
				Core.getLogger("ExpertDesk").warn("Ignoring exception in performance tool " + ex1.getClass().getCanonicalName() + " " + ex1.getMessage() + "\n" + getStackTrace(ex1));
	    			if (message != null) {
	                    try {
	                    	Core.rollback(context, message.getMendixObject());
	                    }
	                    catch (Exception ex2) {
	                    	// Ignored
	                    }
	                }
	    	}
		}
		Core.getLogger("Performance").info("Finished processing performance info.");
	}
	
	/**
	 * Replays queued messages through the same parsers used during sampling, in arrival order, as
	 * processPerformanceMeasurement needs when preProcess is off.
	 */
	private static void processLogNodes(IContext context) throws Exception {
		Core.getLogger("Performance").info("Pre-processing recorded log nodes");
		int i = 0;
		for (LogMessage logMessage: PerformanceToolLogSubscriber.recordedPerformanceNodes) {
			i++;
			if (i % 10000 == 0)
				Core.getLogger("Performance").info("Processed " + i + " of " + PerformanceToolLogSubscriber.recordedPerformanceNodes.size() + " recorded nodes.");
			if (logMessage.node.name().equals("MicroflowEngine"))
				processPerformanceNode(context, logMessage);
			else if (logMessage.node.name().equals("JSON") && logMessage.level.equals(LogLevel.DEBUG))
				processPerformanceNodeJSON(context, logMessage);
		}
	}

	/**
	 * The exception message followed by one line per stack frame, used in warning and error logs.
	 */
	private static String getStackTrace(Exception e) {
		StackTraceElement[] stes = e.getStackTrace();
		String stackTrace = "\n\n";
		if (stes != null) {
			for (StackTraceElement ste : stes) {
				stackTrace += "\n  " + ste.getClassName() + "." + ste.getMethodName() + " (" + ste.getFileName() + ":" + ste.getLineNumber() + ")";
			}
		}
		return e.getMessage() + stackTrace;		
	}

	
}
