/*
 * Builds one activity of an XPDL process from its XML element and classifies it into a Type. The
 * constructor reads bounds through the active XPDL version, then id, name, documentation and
 * description. It then picks the type by testing child elements in a fixed order, logging a
 * warning through the project's logger when none matches. If the element is a block activity whose
 * activity set the project can find, it passes itself to XPDLLane as the container. As an
 * IXPDLActivitySets it collects nested activities and artifacts through addActivity and
 * addArtifact.
 */
package com.cyderex.bpm.ui.xpdl;

import com.cyderex.bpm.ui.wizards.XPDLWizardHelper;
import com.cyderex.bpm.ui.wizards.XPDLWizardHelper.XPDLWizardLogger.MessageCode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;

public class XPDLActivity implements IXPDLActivitySets {
	/**
	 * Constants are grouped by kind; the constructor's type mapping only ever yields one of these
	 * or null.
	 */
	public enum Type {
		USER_TASK,
		SERVICE_TASK,
		MANUAL_TASK,

		SUBPROCESS,
		EMBEDDED_SUBPROCESS,

		EXCLUSIVE_DATA_GATEWAY,
		EXCLUSIVE_EVENT_GATEWAY,
		INCLUSIVE_GATEWAY,
		PARALLEL_GATEWAY,
		COMPLEX_GATEWAY,

		START_EVENT_DEFAULT,
		START_EVENT_MESSAGE,
		START_EVENT_TIMER,
		START_EVENT_CONDITIONAL,
		START_EVENT_SIGNAL,
		START_EVENT_MULTIPLE,

		INTERMEDIATE_EVENT_DEFAULT,
		INTERMEDIATE_EVENT_MESSAGE,
		INTERMEDIATE_EVENT_THROW_MESSAGE,
		INTERMEDIATE_EVENT_TIMER,
		INTERMEDIATE_EVENT_ERROR,
		INTERMEDIATE_EVENT_CANCEL,
		INTERMEDIATE_EVENT_CONDITIONAL,
		INTERMEDIATE_EVENT_LINK,
		INTERMEDIATE_EVENT_SIGNAL,
		INTERMEDIATE_EVENT_THROW_SIGNAL,
		INTERMEDIATE_EVENT_COMPENSATION,
		INTERMEDIATE_EVENT_MULTIPLE,
		INTERMEDIATE_EVENT_THROW_MULTIPLE,

		END_EVENT,
		END_EVENT_MESSAGE,
		END_EVENT_ERROR,
		END_EVENT_CANCEL,
		END_EVENT_COMPENSATION,
		END_EVENT_SIGNAL,
		END_EVENT_TERMINATE,
		END_EVENT_MULTIPLE
	}

	/**
	 * Nine of the intermediate event types; the three THROW variants and
	 * INTERMEDIATE_EVENT_DEFAULT are left out. The set is wrapped as unmodifiable, so callers can
	 * only test membership.
	 */
	public static final Set<Type> associateEventTypes;

	static {
		Set<Type> tempSet = new HashSet<Type>();
		
		tempSet.add(Type.INTERMEDIATE_EVENT_SIGNAL);
		tempSet.add(Type.INTERMEDIATE_EVENT_MESSAGE);
		tempSet.add(Type.INTERMEDIATE_EVENT_TIMER);
		tempSet.add(Type.INTERMEDIATE_EVENT_CONDITIONAL);
		tempSet.add(Type.INTERMEDIATE_EVENT_COMPENSATION);
		tempSet.add(Type.INTERMEDIATE_EVENT_LINK);
		tempSet.add(Type.INTERMEDIATE_EVENT_MULTIPLE);
		tempSet.add(Type.INTERMEDIATE_EVENT_ERROR);
		tempSet.add(Type.INTERMEDIATE_EVENT_CANCEL);

		associateEventTypes = Collections.unmodifiableSet(tempSet);
	}
	
	private final XPDLProject project;
	private final String id;
	private final String name;
	private final String documentation;
	private final String description;
	private final Type type;
	private final Point coordinates;
	private final IXPDLActivitySets xActivitySets;
	private final List<XPDLActivity> activities = new ArrayList<XPDLActivity>();
	private final List<XPDLArtifact> artifacts = new ArrayList<XPDLArtifact>();

	/**
	 * A copy of the read bounds, or null when none were found; the field is public and final, but
	 * the Rectangle itself stays mutable.
	 */
	public final Rectangle bounds;

	/**
	 * Requires non-null element and xActivitySets, since both are dereferenced. coordinates
	 * becomes this activity's position and anchors any nested activity set.
	 */
	public XPDLActivity(final Element element, final IXPDLActivitySets xActivitySets, final Point coordinates, final Point offset) {
		Rectangle boundsTemp = XPDLWizardHelper.readBounds(element, offset);
		this.bounds = boundsTemp != null ? boundsTemp.getCopy() : null;
		this.project = xActivitySets.getProject();
		this.xActivitySets = xActivitySets;

		this.id = XPDLElementFactory.readId(element);
		this.name = element.valueOf("@Name");
		this.documentation = element.valueOf("string(XPDL_NS:Documentation)");
		this.description = element.valueOf("string(XPDL_NS:Description)");

		this.coordinates = coordinates;

		Element noImplementation = (Element) element.selectSingleNode("XPDL_NS:Implementation/XPDL_NS:No");
		Element task = (Element) element.selectSingleNode("XPDL_NS:Implementation/XPDL_NS:Task");
		Element route = (Element) element.selectSingleNode("XPDL_NS:Route");
		Element event = (Element) element.selectSingleNode("XPDL_NS:Event");

		// Order decides ties. An Implementation/Task wins over everything else, followed by No,
		// SubFlow or Reference, BlockActivity, Route and finally Event. A Task with no recognized
		// child still counts as USER_TASK.
		if (task != null) {
			if (task.selectSingleNode("XPDL_NS:TaskService") != null) {
				this.type = Type.SERVICE_TASK;
			} else if (task.selectSingleNode("XPDL_NS:TaskManual") != null) {
				this.type = Type.MANUAL_TASK;
			} else if (task.selectSingleNode("XPDL_NS:TaskUser") != null) {
				this.type = Type.USER_TASK;
			} else {
				this.type = Type.USER_TASK;
			}
		} else if (noImplementation != null) {
			this.type = Type.USER_TASK;
		} else if (element.selectSingleNode("XPDL_NS:Implementation/XPDL_NS:SubFlow") != null
				|| element.selectSingleNode("XPDL_NS:Implementation/XPDL_NS:Reference") != null) {
			this.type = Type.SUBPROCESS;
		} else if (element.selectSingleNode("XPDL_NS:BlockActivity") != null) {
			this.type = Type.EMBEDDED_SUBPROCESS;
		} else if (route != null) {
			// An absent or empty GatewayType means Exclusive, and the exclusive kind comes from
			// XORType, else ExclusiveType, else Data. For example, GatewayType XOR with
			// ExclusiveType Event gives EXCLUSIVE_EVENT_GATEWAY, while a bare Route gives
			// EXCLUSIVE_DATA_GATEWAY.
			String gatewayType = StringUtils.defaultIfEmpty(route.valueOf("@GatewayType"), "Exclusive");
			String xorType = StringUtils.defaultIfEmpty(route.valueOf("@XORType"), StringUtils.defaultIfEmpty(route.valueOf("@ExclusiveType"), "Data"));
			if ("Complex".equals(gatewayType)) {
				this.type = Type.COMPLEX_GATEWAY;
			} else if ("Inclusive".equals(gatewayType) || "OR".equals(gatewayType)) {
				this.type = Type.INCLUSIVE_GATEWAY;
			} else if ("Parallel".equals(gatewayType) || "AND".equals(gatewayType)) {
				this.type = Type.PARALLEL_GATEWAY;
			} else if ("EventBasedXOR".equals(gatewayType)) {
				this.type = Type.EXCLUSIVE_EVENT_GATEWAY;
			} else if ("Exclusive".equals(gatewayType) || "XOR".equals(gatewayType)) {
				if ("Event".equals(xorType)) {
					this.type = Type.EXCLUSIVE_EVENT_GATEWAY;
				} else {
					this.type = Type.EXCLUSIVE_DATA_GATEWAY;
				}
			} else {
				// Unrecognized gateway types fall back to a data gateway rather than null.
				this.type = Type.EXCLUSIVE_DATA_GATEWAY;
			}
		} else if (event != null) {
			Element startEvent = (Element) event.selectSingleNode("XPDL_NS:StartEvent");
			Element endEvent = (Element) event.selectSingleNode("XPDL_NS:EndEvent");
			Element intermediateEvent = (Element) event.selectSingleNode("XPDL_NS:IntermediateEvent");

			if (startEvent != null) {
				// Trigger values must match exactly, case included; a missing or unlisted trigger
				// yields START_EVENT_DEFAULT.
				String trigger = startEvent.valueOf("@Trigger");
				if ("Message".equals(trigger)) {
					this.type = Type.START_EVENT_MESSAGE;
				} else if ("Timer".equals(trigger)) {
					this.type = Type.START_EVENT_TIMER;
				} else if ("Conditional".equals(trigger)) {
					this.type = Type.START_EVENT_CONDITIONAL;
				} else if ("Signal".equals(trigger)) {
					this.type = Type.START_EVENT_SIGNAL;
				} else if ("Multiple".equals(trigger)) {
					this.type = Type.START_EVENT_MULTIPLE;
				} else {
					this.type = Type.START_EVENT_DEFAULT;
				}
			} else if (endEvent != null) {
				// Result is matched the same exact way; anything else, including a missing
				// attribute, gives plain END_EVENT.
				String result = endEvent.valueOf("@Result");
				if ("Message".equals(result)) {
					this.type = Type.END_EVENT_MESSAGE;
				} else if ("Error".equals(result)) {
					this.type = Type.END_EVENT_ERROR;
				} else if ("Cancel".equals(result)) {
					this.type = Type.END_EVENT_CANCEL;
				} else if ("Compensation".equals(result)) {
					this.type = Type.END_EVENT_COMPENSATION;
				} else if ("Signal".equals(result)) {
					this.type = Type.END_EVENT_SIGNAL;
				} else if ("Terminate".equals(result)) {
					this.type = Type.END_EVENT_TERMINATE;
				} else if ("Multiple".equals(result)) {
					this.type = Type.END_EVENT_MULTIPLE;
				} else {
					this.type = Type.END_EVENT;
				}
			} else if (intermediateEvent != null) {
				// A missing trigger is read as None; Rule and Conditional map to the same type.
				String trigger = StringUtils.defaultIfEmpty(intermediateEvent.valueOf("@Trigger"), "None");
				if ("None".equals(trigger)) {
					this.type = Type.INTERMEDIATE_EVENT_DEFAULT;
				} else if ("Message".equals(trigger)) {
					// Catch or throw is read from the nested TriggerResultMessage, defaulting to
					// CATCH, and THROW is matched ignoring case.
					String catchThrow = StringUtils.defaultIfEmpty(intermediateEvent.valueOf("XPDL_NS:TriggerResultMessage/@CatchThrow"), "CATCH");
					if ("THROW".equalsIgnoreCase(catchThrow)) {
						this.type = Type.INTERMEDIATE_EVENT_THROW_MESSAGE;
					} else {
						this.type = Type.INTERMEDIATE_EVENT_MESSAGE;
					}
				} else if ("Timer".equals(trigger)) {
					this.type = Type.INTERMEDIATE_EVENT_TIMER;
				} else if ("Compensation".equals(trigger)) {
					this.type = Type.INTERMEDIATE_EVENT_COMPENSATION;
				} else if ("Rule".equals(trigger) || "Conditional".equals(trigger)) {
					this.type = Type.INTERMEDIATE_EVENT_CONDITIONAL;
				} else if ("Link".equals(trigger)) {
					this.type = Type.INTERMEDIATE_EVENT_LINK;
				} else if ("Signal".equals(trigger)) {
					String catchThrow = StringUtils.defaultIfEmpty(intermediateEvent.valueOf("XPDL_NS:TriggerResultSignal/@CatchThrow"), "CATCH");
					if ("THROW".equalsIgnoreCase(catchThrow)) {
						this.type =  Type.INTERMEDIATE_EVENT_THROW_SIGNAL;
					} else {
						this.type = Type.INTERMEDIATE_EVENT_SIGNAL;
					}
				} else if ("Cancel".equals(trigger)) {
					this.type = Type.INTERMEDIATE_EVENT_CANCEL;
				} else if ("Error".equals(trigger)) {
					this.type = Type.INTERMEDIATE_EVENT_ERROR;
				} else if ("Multiple".equals(trigger)) {
					// Multiple uses a boolean IsThrow attribute instead of CatchThrow; only a
					// case-insensitive true marks a throw.
					String catchThrow = StringUtils.defaultIfEmpty(intermediateEvent.valueOf("XPDL_NS:TriggerIntermediateMultiple/@IsThrow"), "");
					if ("true".equalsIgnoreCase(catchThrow)) {
						this.type = Type.INTERMEDIATE_EVENT_THROW_MULTIPLE;
					} else {
						this.type = Type.INTERMEDIATE_EVENT_MULTIPLE;
					}
				} else {
					this.type = Type.INTERMEDIATE_EVENT_DEFAULT;
				}
			} else {
				// An Event with no start, end or intermediate child leaves type null, like an
				// element with none of the tested children.
				this.type = null;
			}
		} else {
			this.type = null;
		}

		// A null type does not stop construction. It is logged as a warning with
		// UNKNOWN_ACTIVITY_TYPE and the element's XML is printed to stderr, and getType keeps
		// returning null.
		if (this.getType() == null) {
			getProject().logger.logWarning(
				"Unknown type for activity '" + this.getId() + "'",
				MessageCode.UNKNOWN_ACTIVITY_TYPE
			);
			System.err.println(
				"Unknown type for activity '" + this.getId() + "'" + ":\n" +
				(element != null ? element.asXML() : "null")
			);
		}

		// Runs last, after every field is set, because this object is handed to XPDLLane and its
		// coordinates are read.
		String activitySetId = element.valueOf("XPDL_NS:BlockActivity/@ActivitySetId");

		final Element activitySetElement = getProject().getActivitySetElementById( activitySetId );
		if (activitySetElement != null) {
			final XPDLElementFactory factory = getProject().factory;
			// A 1x1 rectangle at this activity's coordinates serves as the area passed for the
			// nested set.
			final Rectangle bounds = new Rectangle(getCoordinates(), new Dimension(1, 1));
			XPDLLane.fillActivities(activitySetElement, factory, bounds, this);
			XPDLLane.fillArtifacts(activitySetElement, factory, bounds, this);
		}
	}

	public XPDLProject getProject() {
		return this.project;
	}

	public String getId() {
		// Null fields read back as empty strings in these getters.
		return StringUtils.defaultString(this.id);
	}

	public String getName() {
		return StringUtils.defaultString(this.name);
	}

	public String getDocumentation() {
		return StringUtils.defaultString(this.documentation);
	}

	public String getDescription() {
		return StringUtils.defaultString(this.description);
	}

	public IXPDLActivitySets getXPDLActivitySets() {
		return this.xActivitySets;
	}

	/**
	 * May return null when the constructor found no matching type.
	 */
	public Type getType() {
		return this.type;
	}

	public void addActivity(final XPDLActivity activity) {
		this.activities.add(activity);
	}

	/**
	 * Live list; additions through addActivity show up here in call order.
	 */
	public List<XPDLActivity> getActivities() {
		return this.activities;
	}

	public void addArtifact(final XPDLArtifact artifact) {
		this.artifacts.add(artifact);
	}

	public List<XPDLArtifact> getArtifacts() {
		return this.artifacts;
	}

	public Point getCoordinates() {
		return this.coordinates;
	}

	
}
