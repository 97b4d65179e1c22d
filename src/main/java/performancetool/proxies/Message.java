/*
 * Builds one new Message object and sets its fields through the proxy's context. It is committed
 * with that same context, and nothing is stored until commit is called.
 */
package performancetool.proxies;

import com.mendix.core.Core;
import com.mendix.core.CoreException;
import com.mendix.systemwideinterfaces.core.IContext;

import java.util.Date;

/**
 * The entity PerformanceTool.Message: one stored log message.
 */
public class Message extends EntityProxy {
	public static final String entityName = "PerformanceTool.Message";

	public Message(IContext context) {
		super(context, entityName);
	}

	public final void setTimestamp(Date timestamp) {
		set("Timestamp", timestamp);
	}

	public final void setTimestampString(String timestampString) {
		set("TimestampString", timestampString);
	}

	/**
	 * Stores the constant's name, so the row reads "ERROR" rather than holding the enum; null
	 * leaves Level empty.
	 */
	public final void setLevel(Level level) {
		set("Level", (level == null) ? null : level.name());
	}

	public final void setNode(String node) {
		set("Node", node);
	}

	public final void setMessage(String message) {
		set("Message", message);
	}

	public final void setStackTrace(String stackTrace) {
		set("StackTrace", stackTrace);
	}

	/**
	 * Kept apart from StackTrace. LogToDatabaseTest expects false here for a message logged
	 * without an exception.
	 */
	public final void setHasStackTrace(boolean hasStackTrace) {
		set("HasStackTrace", hasStackTrace);
	}

	public final void sethostname(String hostname) {
		set("hostname", hostname);
	}

	public final void setprefix(String prefix) {
		set("prefix", prefix);
	}

	public final void commit() throws CoreException {
		Core.commit(context, getMendixObject());
	}
}
