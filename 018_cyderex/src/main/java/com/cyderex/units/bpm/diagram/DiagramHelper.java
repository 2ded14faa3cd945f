package com.cyderex.units.bpm.diagram;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.log.LogFactory;
import com.cyderex.units.bpm.core.BPHelper;
import com.cyderex.units.bpm.core.BPManager;
import com.cyderex.units.bpm.core.handlers.ExecutionContext;
import com.cyderex.units.bpm.model.Activity;
import com.cyderex.units.bpm.model.BoundaryEvent;
import com.cyderex.units.bpm.model.FlowConnector;
import com.cyderex.units.bpm.model.Lane;
import com.cyderex.units.bpm.model.Process;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.WordUtils;
import org.apache.commons.logging.Log;
import org.hibernate.Session;
import org.hibernate.SessionFactory;

/**
 * This class provides static helpers to compute all the information related to a process flow diagram, and offers some convenience methods for figure
 * elements.
 * 
 */
public class DiagramHelper {
	
	private final static Log log = LogFactory.getLog(DiagramHelper.class);
	
	/**
	 * One configuration instance is shared by every diagram built here.
	 */
	private final static DiagramConfiguration DIAGRAM_CONFIG = new DiagramConfiguration();

	/**
	 * Creates a ProcessDiagram object for a given process UUID.
	 * 
	 * @param processUUID
	 * @param localContext
	 * @param sessionContext
	 * @param bpManager
	 * @return a ProcessDiagram object.
	 * @throws RTXException
	 */
	public static ProcessDiagram createProcessDiagramByUUID(String processUUID, Map localContext, Map sessionContext, BPManager bpManager) throws RTXException {
		return createProcessDiagram(processUUID, null, null, localContext, sessionContext, bpManager);
	}

	/**
	 * Creates a ProcessDiagram object for a given process OID.
	 * 
	 * @param processOid
	 * @param localContext
	 * @param sessionContext
	 * @param bpManager
	 * @return a ProcessDiagram object.
	 * @throws RTXException
	 */
	public static ProcessDiagram createProcessDiagramByOid(String processOid, Map localContext, Map sessionContext, BPManager bpManager) throws RTXException {
		return createProcessDiagram(null, processOid, null, localContext, sessionContext, bpManager);
	}

	/**
	 * Creates a ProcessDiagram object for a given process instance OID.
	 * 
	 * @param processInstanceOid
	 * @param localContext
	 * @param sessionContext
	 * @param bpManager
	 * @return a ProcessDiagram object.
	 * @throws RTXException
	 */
	public static ProcessDiagram createProcessInstanceDiagram(String processInstanceOid, Map localContext, Map sessionContext, BPManager bpManager)
			throws RTXException {
		return createProcessDiagram(null, null, processInstanceOid, localContext, sessionContext, bpManager);
	}

	/**
	 * Creates a ProcessDiagram object out of a process UUID, a process OID or a process instance OID.
	 * 
	 * @param processUUID
	 * @param processOid
	 * @param processInstanceOid
	 * @param localContext
	 * @param sessionContext
	 * @param bpManager
	 * @return a ProcessDiagram object, or null if no process UUID could be determined.
	 * @throws RTXException
	 */
	private static ProcessDiagram createProcessDiagram(String processUUID, Object processOid, Object processInstanceOid, Map localContext, Map sessionContext, BPManager bpManager)
			throws RTXException {
		BPHelper bpHelper = new BPHelper(bpManager);
		Object processInstance = null;
		Session session = null;
		try {
			SessionFactory hbSessionFactory = bpManager.getHibernateService().getSessionFactory();
			session = hbSessionFactory.openSession();
			// The instance OID takes precedence. When it is given, the UUID always comes from the
			// instance's process, whatever UUID or process OID was passed. A process OID is only
			// used when no UUID was supplied.
			if (!BeanHelper.isNullOrEmptyString(processInstanceOid)) {
				processInstance = bpManager.getProcessInstanceByOid(session, bpHelper.getTypedValue(processInstanceOid, "processInstanceOid"));
				processUUID = BeanHelper.asString(bpHelper.getAttributeValue(bpHelper.getProcessByProcessInstance(processInstance), "processUUID"));
			} else if (StringUtils.isBlank(processUUID) && !BeanHelper.isNullOrEmptyString(processOid)) {
				Object process = bpManager.getProcessByOid(session, bpHelper.getTypedValue(processOid, "processOid"));
				if (process != null) {
					processUUID = BeanHelper.asString(bpHelper.getAttributeValue(process, "processUUID"));
				}
			}
			// Returns null when no UUID could be resolved, for example when the process OID
			// matches no process.
			if (StringUtils.isBlank(processUUID)) {
				return null;
			}
			Process processModel = bpManager.getBPModel().getProcess(processUUID);

			if (log.isDebugEnabled()) {
				log.debug(new StringBuffer("Creating image for: ").append(processModel).append("[processInstanceOid:").append(processInstanceOid).append("]").toString());
			}
			// getDiagramData runs inside this try, so the session given to the context is still
			// open while the instance graph is navigated. It is closed in finally on every exit
			// path.
			ExecutionContext executionCtx = new ExecutionContext(localContext, sessionContext, session, bpManager);
			Map diagramData = getDiagramData(processModel, processInstance, executionCtx);
			return new ProcessDiagram(processModel, diagramData, DiagramHelper.DIAGRAM_CONFIG);
		} catch (Exception e) {
			log.error("Could not compute the process diagram image", e);
			throw new RTXException("Could not compute the process diagram image", e);
		} finally {
			try {
				session.close();
			} catch (Throwable e) {
				log.error("Could not close the Hibernate session", e);
			}
		}
	}

	/**
	 * Builds a Map containing all data needed to compute the process diagram and its elements, by navigating the process model and its running
	 * instances.
	 * 
	 * @param processModel
	 * @param processInstance
	 * @param executionCtx
	 * @return a Map containing all data needed to compute the process diagram and its elements.
	 * @throws RTXException
	 */
	private static Map getDiagramData(Process processModel, Object processInstance, ExecutionContext executionCtx) throws RTXException {
		// Keys are of two kinds: activity UUID strings map to ActivityInfo, and traversed
		// FlowConnector objects map to Boolean.TRUE.
		Map diagramData = new HashMap();
		final BPHelper helper = executionCtx.getHelper();

		// add all activities that are currently in the model
		for (Iterator laneIterator = processModel.getLanes().iterator(); laneIterator.hasNext();) {
			Lane laneModel = (Lane) laneIterator.next();
			for (Iterator activityIterator = laneModel.getActivities().iterator(); activityIterator.hasNext();) {
				Activity activityModel = (Activity) activityIterator.next();
				// Every model activity gets an entry, so without an instance the diagram shows all
				// activities with no instance data.
				diagramData.put(activityModel.getUUID(), new ActivityInfo(activityModel));
			}
		}

		if (processInstance == null) {
			return diagramData;
		}

		List activityInstances = new ArrayList(helper.getConnectedObjects(processInstance, "processInstance2ActivityInstances"));
		// Instances are sorted by ready timestamp, falling back to the active timestamp. Several
		// instances of one activity type share one ActivityInfo, so each receives its instances in
		// chronological order and the last setInstanceData call comes from the latest instance.
		Collections.sort(activityInstances, new Comparator() {
			public int compare(Object o1, Object o2) {
				try {
					Timestamp ts1 = (Timestamp) helper.getAttributeValue(o1, "activityInstanceReadyTimestamp");
					if (ts1 == null) {
						ts1 = (Timestamp) helper.getAttributeValue(o1, "activityInstanceActiveTimestamp");
					}
					Timestamp ts2 = (Timestamp) helper.getAttributeValue(o2, "activityInstanceReadyTimestamp");
					if (ts2 == null) {
						ts2 = (Timestamp) helper.getAttributeValue(o2, "activityInstanceActiveTimestamp");
					}
					// Instances missing both timestamps, or whose attributes cannot be read,
					// compare as equal instead of aborting the sort.
					if (ts1 == null || ts2 == null) {
						return 0;
					}
					return ts1.compareTo(ts2);
				} catch (Exception e) {
					return 0;
				}
			}

		});

		for (Iterator iterator = activityInstances.iterator(); iterator.hasNext();) {
			Object activityInstance = iterator.next();
			final String status = (String) helper.getAttributeValue(activityInstance, "activityInstanceStatus");
			if (StringUtils.isBlank(status)) {
				continue;
			}
			final Object activityType = helper.getActivityType(activityInstance);
			if (activityType == null) {
				continue;
			}
			String uuid = BeanHelper.asString(helper.getAttributeValue(activityType, "activityTypeUUID"));
			ActivityInfo activityInfo = (ActivityInfo) diagramData.get(uuid);
			// Instances whose type is not in the current model are skipped, as are those with a
			// blank status or no type.
			if (activityInfo == null) {
				continue;
			}
			activityInfo.setInstanceData(activityInstance, executionCtx);

			// A user is looked up only when the activity has no event id.
			if (StringUtils.isBlank(activityInfo.getEventId())) {
				Object user = helper.getConnectedObject(activityInstance, "activityInstance2User");
				if (user != null) {
					activityInfo.setUser(user, executionCtx);
				}
			}

			// add all flow connectors that have been traversed
			Collection nextInstances = helper.getConnectedObjects(activityInstance, "previousActivityInstance2NextActivityInstances");
			for (Iterator nextInstanceIterator = nextInstances.iterator(); nextInstanceIterator.hasNext();) {
				Object nextInstance = nextInstanceIterator.next();
				Object nextType = helper.getConnectedObject(nextInstance, "activityInstance2ActivityType");
				String sourceId = activityInfo.getModel().getId();
				String eventId = null;
				// Subprocess sources are matched without an event id; other sources use the
				// instance's event id to choose among connectors.
				if (!"subprocess".equals(activityInfo.getModel().getType())) {
					eventId = BeanHelper.asString(helper.getAttributeValue(activityInstance, "activityInstanceEventId"));
				}
				String targetId = BeanHelper.asString(helper.getAttributeValue(nextType, "activityTypeId"));
				FlowConnector fci = processModel.getFlowConnector(sourceId, eventId, targetId);
				if (fci != null) {
					// A virtual connector is expanded into the connectors actually drawn, and each
					// of those is marked as traversed.
					if (fci.isVirtual()) {
						Collection diagramFcs = processModel.getDiagramFlowConnectors(fci);
						for (Iterator fcIterator = diagramFcs.iterator(); fcIterator.hasNext();) {
							FlowConnector fc = (FlowConnector) fcIterator.next();
							if (fc != null) {
								diagramData.put(fc, Boolean.TRUE);

								// add completed activity info for source activities
								// not yet present in the diagram data
								Activity source = fc.getSource();
								// A boundary event has no entry of its own; the completed marker
								// goes onto the activity it is attached to.
								if (source instanceof BoundaryEvent) {
									source = ((BoundaryEvent) source).getActivity();
								}
								// Only sources that have no entry yet get a synthetic "completed"
								// entry, so data already set from a real instance is never
								// replaced.
								if (!diagramData.containsKey(source.getUUID())) {
									ActivityInfo fakeActivityInfo = new ActivityInfo(source);
									fakeActivityInfo.setStatus("completed");
									diagramData.put(source.getUUID(), fakeActivityInfo);
								}
							}
						}
					} else {
						diagramData.put(fci, Boolean.TRUE);
					}
				}
			}
		}
		return diagramData;
	}

	/**
	 * Computes the width in pixels of the longest row of a wrapped text. Used by process elements.
	 * 
	 * @param string
	 * @param font
	 * @param gr
	 * @return
	 */
	public static int getRowMaxWidthInPixels(String string, Font font, DiagramConfiguration conf, Graphics gr) {
		// The wrap length must match getWrappedHeight so that width and height describe the same
		// rows. Words longer than 25 characters are not broken. A null string yields a width of 0.
		String[] nameRows = StringUtils.split(WordUtils.wrap(string, 25), "\n");
		int width = 0;
		if (!ArrayUtils.isEmpty(nameRows)) {
			for (int i = 0; i < nameRows.length; i++) {
				width = Math.max(width, getWidthInPixels(nameRows[i], font, gr));
			}
		}
		return width;
	}

	/**
	 * Computes the height in pixels of a wrapped text. Used by process elements.
	 * 
	 * @param string
	 * @param font
	 * @param gr
	 * @return
	 */
	public static int getWrappedHeight(String string, Font font, DiagramConfiguration conf, Graphics gr) {
		String[] nameRows = StringUtils.split(WordUtils.wrap(string, 25), "\n");
		// Line height times row count; for example, 15 px per line and 3 rows gives 45 px.
		return nameRows == null ? 0 : gr.getFontMetrics(font).getHeight() * nameRows.length;
	}

	/**
	 * Computes the width in pixels of a text string. Used by process elements.
	 * 
	 * @param string
	 * @param font
	 * @param gr
	 * @return
	 */
	public static int getWidthInPixels(String string, Font font, Graphics gr) {
		if (StringUtils.isBlank(string)) {
			return 0;
		}
		FontMetrics metrics = gr.getFontMetrics(font);
		int width = 0;
		for (int i = 0; i < string.length(); i++) {
			// The result is the sum of per-character advances. Blank or whitespace-only strings
			// measure 0.
			width += metrics.charWidth(string.charAt(i));
		}
		return width;
	}

	/**
	 * Computes the height in pixels of a line of text in the given font. Used by process elements.
	 * 
	 * @param font
	 * @param gr
	 * @return
	 */
	public static int getHeightInPixels(Font font, Graphics gr) {
		return gr.getFontMetrics(font).getHeight();
	}

	/**
	 * Returns the status text string of an Activity, to be displayed by the status figure of a process diagram element.
	 * 
	 * @param activityInfo
	 * @return
	 */
	public static String getStatusString(ActivityInfo activityInfo) {
		if (activityInfo == null) {
			return null;
		}
		String status = activityInfo.getStatus();
		Timestamp ts = activityInfo.getTimestamp();
		// Returns null unless both a status and a timestamp are set. Start and end events override
		// the status wording, and an unlisted status yields an empty string.
		if (!StringUtils.isBlank(status) && ts != null) {
			StringBuffer buf = new StringBuffer();
			Activity activityModel = activityInfo.getModel();
			if (activityModel.isStartEvent()) {
				buf.append("started at");
			} else if (activityModel.isEndEvent()) {
				buf.append("ended at");
			} else if ("completed".equals(status) || "aborted".equals(status) || "cancelled".equals(status)) {
				buf.append(new StringBuffer(String.valueOf(status)).append(" at").toString());
			} else if ("active".equals(status) || "ready".equals(status)) {
				buf.append(new StringBuffer(String.valueOf(status)).append(" since").toString());
			}
			return buf.toString();
		}
		return null;
	}

	/**
	 * Returns a formatted representation of the timestamp of the Activity instance status, to be displayed by the status figure of a process diagram
	 * element.
	 * 
	 * @param activityInfo
	 * @return
	 */
	public static String getTimestamp(ActivityInfo activityInfo) {
		if (activityInfo.getTimestamp() != null) {
			// Timestamp.toString ends with ".fffffffff"; cutting at the last dot drops fractional
			// seconds, so "hh:mm:ss.0" becomes "hh:mm:ss".
			return StringUtils.substringBeforeLast(activityInfo.getTimestamp().toString(), ".");
		}
		return null;
	}

	/**
	 * Returns the user name that executed the Activity instance, to be displayed by the status figure of a process diagram element.
	 * 
	 * @param activityInfo
	 * @return
	 */
	public static String getUserString(ActivityInfo activityInfo) {
		if (activityInfo == null) {
			return null;
		}
		if (StringUtils.isBlank(activityInfo.getUserName())) {
			return null;
		}
		// Service executions never show a user, even when a name is recorded.
		if (activityInfo.getModel().isServiceExecution()) {
			return null;
		}
		return new StringBuffer("by ").append(activityInfo.getUserName()).toString();
	}

}
