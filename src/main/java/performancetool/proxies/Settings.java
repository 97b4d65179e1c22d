/*
 * Either creates a new Settings object or, through initialize, wraps one that was retrieved, so an
 * existing row can be read and changed. Every accessor here takes its context explicitly.
 */
package performancetool.proxies;

import com.mendix.core.Core;
import com.mendix.core.CoreException;
import com.mendix.systemwideinterfaces.core.IContext;
import com.mendix.systemwideinterfaces.core.IMendixObject;

/**
 * The entity PerformanceTool.Settings: the log level of one log node.
 */
public class Settings extends EntityProxy {
	public static final String entityName = "PerformanceTool.Settings";

	public Settings(IContext context) {
		super(context, entityName);
	}

	private Settings(IContext context, IMendixObject mendixObject) {
		super(context, mendixObject);
	}

	public static Settings initialize(IContext context, IMendixObject mendixObject) {
		return new Settings(context, mendixObject);
	}

	public final String getNode(IContext context) {
		return (String) getMendixObject().getValue(context, "Node");
	}

	public final void setNode(IContext context, String node) {
		set(context, "Node", node);
	}

	public final Level getLevel(IContext context) {
		// valueOf throws IllegalArgumentException for a stored string that is no Level name, and
		// NullPointerException when Level is empty.
		return Level.valueOf((String) getMendixObject().getValue(context, "Level"));
	}

	/**
	 * Stored by name; the change stays on the object until commit is called.
	 */
	public final void setLevel(IContext context, Level level) {
		set(context, "Level", level.name());
	}

	public final void commit(IContext context) throws CoreException {
		Core.commit(context, getMendixObject());
	}
}
