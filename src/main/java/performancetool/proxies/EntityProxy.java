/*
 * Subclasses either create a new object of their entity through Core.instantiate, or wrap one that
 * was already retrieved. Both paths keep the context for later set calls.
 */
package performancetool.proxies;

import com.mendix.core.Core;
import com.mendix.systemwideinterfaces.core.IContext;
import com.mendix.systemwideinterfaces.core.IMendixObject;

/**
 * What the proxies of the PerformanceTool entities share: the object they wrap and the context
 * that their setters and getters use when none is given.
 */
public abstract class EntityProxy {
	private final IMendixObject mendixObject;
	protected final IContext context;

	protected EntityProxy(IContext context, String entityName) {
		this(context, Core.instantiate(context, entityName));
	}

	protected EntityProxy(IContext context, IMendixObject mendixObject) {
		this.context = context;
		this.mendixObject = mendixObject;
	}

	public final IMendixObject getMendixObject() {
		return mendixObject;
	}

	/**
	 * The object's unique number, which the CalledByActionID style attributes store.
	 */
	public final Long getAutoID() {
		// setAssociation writes this same number, so an association and its matching ID attribute
		// hold equal values, as SamplingTest checks.
		return mendixObject.getId();
	}

	protected final void set(IContext context, String attribute, Object value) {
		// No commit happens here; the value changes only on the wrapped object.
		mendixObject.setValue(context, attribute, value);
	}

	protected final void set(String attribute, Object value) {
		set(context, attribute, value);
	}

	/**
	 * Associations store the number of the associated object, or null.
	 */
	protected final void setAssociation(String association, EntityProxy associated) {
		set(association, (associated == null) ? null : associated.getAutoID());
	}
}
