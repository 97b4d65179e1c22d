/*
 * Wraps one new MicroflowPerformance object. A top-level run, a sub-microflow run and a loop
 * iteration are told apart by IsMain, IsLoop and the two links to the ActionPerformance that led
 * to them. Each link is kept twice, as an ID attribute and as an association holding the same
 * number.
 */
package performancetool.proxies;

import com.mendix.systemwideinterfaces.core.IContext;

import java.util.Date;

/**
 * The entity PerformanceTool.MicroflowPerformance: one sampled microflow run or Client API request.
 */
public class MicroflowPerformance extends EntityProxy {
	public static final String entityName = "PerformanceTool.MicroflowPerformance";

	public MicroflowPerformance(IContext context) {
		super(context, entityName);
		// New rows count as top-level runs that are not loop iterations. SamplingTest expects
		// called microflows and loop iterations to end up with IsMain false.
		setIsLoop(false);
		setIsMain(true);
	}

	public final void setMessage(String message) {
		set("Message", message);
	}

	public final void setName(String name) {
		set("Name", name);
	}

	public final Boolean getIsLoop() {
		// The constructor sets this to false, so it is null only if setIsLoop(null) was called
		// afterwards.
		return (Boolean) getMendixObject().getValue(context, "IsLoop");
	}

	public final void setIsLoop(Boolean isLoop) {
		set("IsLoop", isLoop);
	}

	/**
	 * Callers must pass a value, because name() on null throws NullPointerException.
	 */
	public final void setPerformanceType(PerformanceTypeEnum performanceType) {
		set("PerformanceType", performanceType.name());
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

	public final void setKey(String key) {
		set("Key", key);
	}

	public final void setIsNoStart(Boolean isNoStart) {
		set("IsNoStart", isNoStart);
	}

	public final void setIsNoEnd(Boolean isNoEnd) {
		set("IsNoEnd", isNoEnd);
	}

	public final void setMarker(String marker) {
		set("Marker", marker);
	}

	public final void sethostname(String hostname) {
		set("hostname", hostname);
	}

	public final void setIsMain(Boolean isMain) {
		set("IsMain", isMain);
	}

	public final void setPathIndex(Integer pathIndex) {
		set("PathIndex", pathIndex);
	}

	public final void setIterationByLoopActionID(Long iterationByLoopActionID) {
		set("IterationByLoopActionID", iterationByLoopActionID);
	}

	public final void setCalledByActionID(Long calledByActionID) {
		set("CalledByActionID", calledByActionID);
	}

	public final void setMicroflowPerformanceIteration_LoopAction(ActionPerformance loopAction) {
		setAssociation("PerformanceTool.MicroflowPerformanceIteration_LoopAction", loopAction);
	}

	public final void setMicroflowPerformance_CalledByAction(ActionPerformance calledByAction) {
		setAssociation("PerformanceTool.MicroflowPerformance_CalledByAction", calledByAction);
	}
}
