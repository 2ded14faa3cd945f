/*
 * Resolves a start/stop pair of Measurement elements into the UUIDs and statuses of the two
 * activities whose events bound the measurement. The source activity is found through the element
 * that the start connector points to. The target activity is the element that owns the stop
 * connector. Both are looked up in the Process by project-qualified UUID, and construction fails
 * if either is missing or manually executed. Instances are immutable once built.
 */
package com.cyderex.units.bpm.model;

import com.cyderex.rtx.RTXException;

import org.dom4j.Element;

public class MeasurementVariable {

	public final String name;
	public final String sourceUUID;
	public final String targetUUID;
	public final String sourceStatus;
	public final String targetStatus;

	public MeasurementVariable(Element start, Element stop, Process process) throws RTXException {

		this.name = stop.attributeValue("name", stop.attributeValue("id", ""));
		String startConnectorId = start.attributeValue("connector", "");
		String stopConnectorId = stop.attributeValue("connector", "");

		String projectUUID = process.getProjectUUID();

		// compute source
		Activity sourceActivity = null;
		// The leading // makes the XPath search the whole document rather than only below stop, so
		// a connector id is matched anywhere in the document.
		Element startConnectorElement = (Element) stop.selectSingleNode(new StringBuffer("//FlowConnector[@id = '").append(startConnectorId).append("']")
				.toString());
		if (startConnectorElement != null) {
			Element sourceElement = (Element) stop
					.selectSingleNode(new StringBuffer("//*[@id = '").append(startConnectorElement.valueOf("@to")).append("']").toString());
			if (sourceElement != null) {
				// Activity keys are the project UUID plus the element UUID, so project 'p1' and
				// element 'a7' give 'p1.a7'.
				String uuid = new StringBuffer(String.valueOf(projectUUID)).append(".").append(sourceElement.valueOf("@uuid")).toString();
				sourceActivity = (Activity) process.getByUUID(uuid);
			}
		}
		if (sourceActivity == null || sourceActivity.isManualExecution()) {
			throw new RTXException(new StringBuffer("Unable to compute the measurement element for the start measurement ").append(start
					.valueOf("@name"))
					.append("[").append(start.valueOf("@id")).append("]").toString());
		}

		// compute target
		Activity targetActivity = null;
		Element stopConnectorElement = (Element) stop.selectSingleNode(new StringBuffer("//FlowConnector[@id = '").append(stopConnectorId).append("']")
				.toString());
		if (stopConnectorElement != null) {
			// On this side the target is the element that owns the stop connector, not the
			// connector's 'to' end as on the source side.
			targetActivity = (Activity) process
					.getByUUID(new StringBuffer(String.valueOf(projectUUID)).append(".").append(stopConnectorElement.getParent().valueOf("@uuid")).toString());
		}
		if (targetActivity == null || targetActivity.isManualExecution()) {
			throw new RTXException(new StringBuffer("Unable to compute the measurement element for the stop measurement ").append(stop.valueOf("@name"))
					.append("[")
					.append(stop.valueOf("@id")).append("]").toString());
		}

		// build measurement
		this.sourceUUID = sourceActivity.getUUID();
		this.targetUUID = targetActivity.getUUID();
		// Service-executed sources are always measured from 'active', whatever status the start
		// element gives. Otherwise the start status defaults to 'active' and the stop status to
		// 'completed', and both are lower-cased.
		this.sourceStatus = sourceActivity.isServiceExecution() ? "active" : start.attributeValue("status",
				"active").toLowerCase();
		this.targetStatus = stop.attributeValue("status", "completed").toLowerCase();
	}

	@Override
	public String toString() {
		return new StringBuffer(String.valueOf(name)).append("[start:").append(sourceUUID).append(":").append(sourceStatus).append("][stop:")
				.append(targetUUID).append(":")
				.append(targetStatus).append("]").toString();
	}

}
