/*
 * Wraps one new ActionPerformance object and sets its attributes by name on the proxy's context;
 * nothing here commits it. The association setter stores the owning run's object number, which is
 * what SubscriberTestBase.actions filters on.
 */
package performancetool.proxies;

import com.mendix.systemwideinterfaces.core.IContext;

import java.util.Date;

/**
 * The entity PerformanceTool.ActionPerformance: one sampled activity of a microflow run.
 */
public class ActionPerformance extends EntityProxy {
	public static final String entityName = "PerformanceTool.ActionPerformance";

	public ActionPerformance(IContext context) {
		super(context, entityName);
		// Both flags start false, so rows for plain activities never leave them empty. Call and
		// loop actions set one of them to true.
		setIsLoopCall(false);
		setIsMicroflowCall(false);
	}

	public final void setName(String name) {
		set("Name", name);
	}

	public final void setActionType(String actionType) {
		set("ActionType", actionType);
	}

	public final void setMessage(String message) {
		set("Message", message);
	}

	public final void setTimestamp(Date timestamp) {
		set("Timestamp", timestamp);
	}

	public final void setEndTime(Date endTime) {
		set("EndTime", endTime);
	}

	public final void setDuration(Long duration) {
		set("Duration", duration);
	}

	public final void setIsLoopCall(Boolean isLoopCall) {
		set("IsLoopCall", isLoopCall);
	}

	public final void setIsMicroflowCall(Boolean isMicroflowCall) {
		set("IsMicroflowCall", isMicroflowCall);
	}

	public final void setCallingMicroflowID(Long callingMicroflowID) {
		set("CallingMicroflowID", callingMicroflowID);
	}

	public final void setActionPerformance_MicroflowPerformance(MicroflowPerformance microflowPerformance) {
		setAssociation("PerformanceTool.ActionPerformance_MicroflowPerformance", microflowPerformance);
	}
}
