/*
 * Wraps selected elements in a new container element and keeps id-based references consistent when
 * the pasted elements receive new ids. Before the surround runs, static builders index which
 * elements refer to which ids through the connector, start and catchLink attributes. After
 * pasting, doFixElements uses the paste's old-to-new id map to queue attribute updates for redo
 * and the reverse updates for undo. Deletion of the indexed measurements is disabled during the
 * inner execution. An embedded subprocess container gets its own creation step, paste target and
 * precondition check.
 */
package com.cyderex.bpm.ui.commands;

import com.cyderex.bpm.core.operations.MeasurementUpdateStrategy;
import com.cyderex.bpm.model.IEmbeddedSubprocess;
import com.cyderex.bpm.model.IFlowConnector;
import com.cyderex.bpm.model.IMeasurement;
import com.cyderex.bpm.model.MeasurementConnection;
import com.cyderex.bpm.ui.viewers.BPMElementLabelProvider;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFIdProvider;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.operations.ClipboardElementSet;
import com.cyderex.commons.mf.operations.PasteOperationInfo;
import com.cyderex.commons.mf.operations.SetAttributeMFOperation;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.commands.AbstractMFSurroundCommand;
import com.cyderex.commons.startup.WRUIStartupPlugin;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.Factory;
import org.apache.commons.collections.map.MultiValueMap;
import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.dialogs.MessageDialog;

public class BPMSurroundCommand extends AbstractMFSurroundCommand {

	/**
	 * This field is created in executionStarted and disposed and nulled in executionFinished.
	 */
	private Set<ElementsByOldRefIdMap> elementsByOldRefIds;

	/**
	 * Indexes an old referenced id to the elements whose attributeName attribute holds that id.
	 * Entries exist only for ids that have at least one referrer.
	 */
	static final class ElementsByOldRefIdMap {
		private Map<String, Set<IMFElement>> elementsByOldRefId = new HashMap<String, Set<IMFElement>>();
		public final String attributeName;

		private ElementsByOldRefIdMap(String attributeName) {
			this.attributeName = attributeName;
		}

		/**
		 * A second call does nothing. After the first call the index field is null, so the map
		 * must not be read again.
		 */
		void dispose() {
			if (elementsByOldRefId != null) {
				elementsByOldRefId.clear();
				elementsByOldRefId = null;
			}
		}
	}

	/**
	 * Measurements gathered by the builders; they are passed to MeasurementUpdateStrategy to
	 * disable and later re-enable their deletion.
	 */
	private Set<IMeasurement> measurementsToFix = new HashSet<IMeasurement>();

	public BPMSurroundCommand(
			Class<? extends IMFElement> publicType, String label, String namePrefix,
			IMFRootElement targetRootElement,
			ClipboardElementSet clipboardElementSet, List<IMFElement> elems,
			IMFElement parentNewElem, String modelId) {
		super(publicType, label, namePrefix, targetRootElement,
				clipboardElementSet, elems, parentNewElem, modelId);
	}

	protected void executionStarted(List<IMFElement> elems) {
		elementsByOldRefIds = new HashSet<ElementsByOldRefIdMap>();
		fillElementsByOldRefIdMaps(elementsByOldRefIds, getTargetRootElement());
	}

	private void fillElementsByOldRefIdMaps(
			Set<ElementsByOldRefIdMap> oldRefIdMaps,
			IMFRootElement targetRootElement) {
		// fix measurement connectors, measurement start/end if has not start
		// and intermediate throwing link catchLink
		elementsByOldRefIds.add(createMeasurementsByOldConnectorId(
				targetRootElement, measurementsToFix));
		elementsByOldRefIds.add(createStopMeasurementsByStartMeasurementId(
				targetRootElement, measurementsToFix));
		elementsByOldRefIds
				.add(createIntermediateThrowingLinksByOldCatchLinkId(targetRootElement));
	}

	/**
	 * Maps each flow connector id to the measurements listed on that connector and adds those
	 * measurements to measurementsToFix. The assertion requires connector ids to be unique.
	 * Connectors without measurements get no entry.
	 */
	static final ElementsByOldRefIdMap createMeasurementsByOldConnectorId(
			IMFRootElement targetRootElement,
			Set<IMeasurement> measurementsToFix) {
		ElementsByOldRefIdMap result = new ElementsByOldRefIdMap("connector");
		Set<IMFElement> connectors = new HashSet<IMFElement>();
		// Copying into a HashSet means a connector returned twice is visited only once.
		connectors.addAll(targetRootElement.getElementsByQName("FlowConnector"));
		for (IMFElement connector : connectors) {
			String connectorId = connector.valueOf("@id");
			Assert.isTrue(result.elementsByOldRefId.get(connectorId) == null);
			List<IMeasurement> measurements = ((IFlowConnector) connector)
					.getMeasurementList();
			if (!measurements.isEmpty()) {
				result.elementsByOldRefId.put(connectorId, new HashSet<IMFElement>(measurements));
				measurementsToFix.addAll(measurements);
			}
		}
		return result;
	}

	/**
	 * Maps the id of each START-type measurement to the other measurements whose start attribute
	 * equals that id. For example, start measurement m1 and measurements m2 and m3 with start="m1"
	 * give the entry m1 -> {m2, m3}, and m2 and m3 join measurementsToFix. The start measurement
	 * itself is not added to that set.
	 */
	static final ElementsByOldRefIdMap createStopMeasurementsByStartMeasurementId(
			IMFRootElement targetRootElement,
			Set<IMeasurement> measurementsToFix) {
		ElementsByOldRefIdMap result = new ElementsByOldRefIdMap("start");
		Set<IMFElement> measurements = new HashSet<IMFElement>();
		measurements.addAll(targetRootElement.getElementsByQName("Measurement"));
		Set<IMeasurement> startMeasurements = new HashSet<IMeasurement>();
		// The HashSet factory makes each key collect its measurements as a set, so two
		// measurements with the same start value are both kept under one key.
		MultiValueMap stopMeasurementsByStartValue = MultiValueMap.decorate(
				new HashMap<String, Set<IMFElement>>(), new Factory() {
					public Object create() {
						return new HashSet<IMFElement>();
					}
				});
		for (IMFElement measurement : measurements) {
			String measurementId = measurement.valueOf("@id");
			Assert.isTrue(result.elementsByOldRefId.get(measurementId) == null);
			if (MeasurementConnection.Type.START == MeasurementConnection.computeType((IMeasurement) measurement)) {
				startMeasurements.add((IMeasurement) measurement);
			} else {
				String startValue = measurement.valueOf("@start");
				stopMeasurementsByStartValue.put(startValue, measurement);
			}
		}
		for (IMeasurement startMeasurement : startMeasurements) {
			String startId = startMeasurement.valueOf("@id");
			Set stopMeasurents = (Set) stopMeasurementsByStartValue.get(startId);
			// A start measurement with no matching measurements gets no entry.
			if (stopMeasurents != null && !stopMeasurents.isEmpty()) {
				result.elementsByOldRefId.put(startId, new HashSet<IMFElement>(stopMeasurents));
				measurementsToFix.addAll(stopMeasurents);
			}
		}
		return result;
	}

	/**
	 * Maps each intermediate catching link id to the throwing links whose catchLink attribute
	 * equals it. This builder adds nothing to measurementsToFix. Every catch link is compared with
	 * every throwing link, so the cost grows with the product of their counts.
	 */
	static final ElementsByOldRefIdMap createIntermediateThrowingLinksByOldCatchLinkId(
			IMFRootElement targetRootElement) {
		ElementsByOldRefIdMap result = new ElementsByOldRefIdMap("catchLink");
		Set<IMFElement> catchLinks = new HashSet<IMFElement>();
		catchLinks
				.addAll(targetRootElement
						.getElementsByQName("IntermediateCatchingLink"));
		Set<IMFElement> throwingLinks = new HashSet<IMFElement>();
		throwingLinks
				.addAll(targetRootElement
						.getElementsByQName("IntermediateThrowingLink"));
		for (IMFElement catchLink : catchLinks) {
			String catchLinkId = catchLink.valueOf("@id");
			Assert.isTrue(result.elementsByOldRefId.get(catchLinkId) == null);
			Set<IMFElement> set = new HashSet<IMFElement>();
			for (IMFElement throwingLink : throwingLinks) {
				if (catchLinkId.equals(throwingLink.valueOf("@catchLink"))) {
					set.add(throwingLink);
				}
			}
			if (!set.isEmpty()) {
				result.elementsByOldRefId.put(catchLinkId, set);
			}
		}
		return result;
	}

	@Override
	protected void executionFinished() {
		super.executionFinished();
		// Each map is disposed separately, so one failure is logged without stopping the release
		// of the others.
		if (elementsByOldRefIds != null) {
			for (ElementsByOldRefIdMap map : elementsByOldRefIds) {
				try {
					map.dispose();
				} catch (Throwable e) {
					WRUIStartupPlugin.logException(e, "com.cyderex.bpm.ui");
				}
			}
			elementsByOldRefIds.clear();
			elementsByOldRefIds = null;
		}
	}

	/**
	 * This call is paired with subExecutionFinished, which re-enables deletion for the same set.
	 */
	protected void subExecutionStarted(List<IMFElement> elems) {
		MeasurementUpdateStrategy.disableDelete(measurementsToFix);
	}

	protected void subExecutionFinished() {
		MeasurementUpdateStrategy.enableDelete(measurementsToFix);
	}

	protected void fixElements(PasteOperationInfo pasteOpInfo,
			SurroundOperations surroundOperations,
			IMFRootElement targetRootElement) {
		doFixElements(pasteOpInfo, surroundOperations, targetRootElement,
				targetRootElement, elementsByOldRefIds);
	}

	/**
	 * For every indexed old id that the paste renamed, queues a redo operation setting the
	 * referrer's attribute to the new id and an undo operation restoring the old id. For example,
	 * if connector c1 became c7, each measurement under c1 gets connector=c7 on redo and
	 * connector=c1 on undo. Ids absent from the map, or mapped to an empty value, keep their old
	 * value and produce no operations. A null index set is ignored. The method is static so that
	 * BPMMoveChangingParentCommand can reuse it.
	 */
	static void doFixElements(PasteOperationInfo pasteOpInfo,
			SurroundOperations surroundOperations,
			IMFRootElement targetRootElement,
			IMFRootElement rootElem,
			Set<ElementsByOldRefIdMap> elementsByOldRefIds) {
		if (elementsByOldRefIds != null) {
			for (ElementsByOldRefIdMap map : elementsByOldRefIds) {
				for (Map.Entry<String, Set<IMFElement>> entry : map.elementsByOldRefId
						.entrySet()) {
					String oldRefId = entry.getKey();
					String newRefId = StringUtils.defaultIfEmpty(pasteOpInfo.oldId2newIdMap.get(oldRefId), oldRefId);
					if (!oldRefId.equals(newRefId)) {
						for (IMFElement elem : entry.getValue()) {
							// Referrers no longer attached to a root are skipped, so no operation
							// targets a detached element.
							if (elem.getRootElement() != null) {
								surroundOperations.redoPasteOp
										.add(new SetAttributeMFOperation(elem,
												map.attributeName, newRefId, rootElem));
								// Inserting at index 0 makes undo run in the reverse order of
								// redo.
								surroundOperations.undoPasteOp.add(0,
										new SetAttributeMFOperation(elem,
												map.attributeName, oldRefId, rootElem));
							}
						}
					}
				}
			}
		}
	}

	@Override
	protected IMFElement createNewElement(Class<? extends IMFElement> publicType,
			String modelId, IMFIdProvider.FirstFreeId id) {
		// A new embedded subprocess gets gr:expanded set to true and is filled by
		// AddEmbeddedSubprocessCommand before it is returned.
		IMFElement newElem = super.createNewElement(publicType, modelId, id);
		if (newElem instanceof IEmbeddedSubprocess) {
			IEmbeddedSubprocess embeddedSubprocess = (IEmbeddedSubprocess) newElem;
			((MFElement) embeddedSubprocess).setAttribute("gr:expanded", "true");
			AddEmbeddedSubprocessCommand.fillEmbeddedSubprocess(embeddedSubprocess, rootElem);
		}
		return newElem;
	}

	@Override
	protected IMFElement getPasteTargetElement(IMFElement newElem) {
		// For an embedded subprocess, surrounded elements are pasted into its embedded process
		// instead of into the subprocess itself; other types use the inherited target.
		if (newElem instanceof IEmbeddedSubprocess) {
			return ((IEmbeddedSubprocess) newElem).getEmbeddedProcess();
		}
		return super.getPasteTargetElement(newElem);
	}

	@Override
	public boolean canExecute() {
		// Only a surround with an embedded subprocess is checked here. If the check fails, an
		// information dialog opens on the active shell and the command reports that it cannot run.
		if (getPublicType() == IEmbeddedSubprocess.class) {
			String errorMsg = getErrorMessage(elems);
			if (errorMsg != null) {
				MessageDialog.openInformation(MFUIPlugin.getActiveWorkbenchShell(),
						getLabel(), errorMsg);
				return false;
			}
		}

		return super.canExecute();
	}
	
	/**
	 * Returns null when the selection is self-contained; otherwise returns a message built from
	 * the command label and the type's generic text. The closed set is the selection plus every
	 * descendant with a non-empty id. For each element, it checks connections found by the
	 * incoming-flow keys and its own FlowConnector and MessageFlow children. A connection fails
	 * the check if the element that contains it, or its to target, lies outside the set. For
	 * example, a selected task with an incoming connector owned by an unselected task fails.
	 */
	private final String getErrorMessage(List<IMFElement> elems) {
		Set<IMFElement> allElements = new HashSet<IMFElement>(elems);
		for (IMFElement elem : elems) {
			allElements.addAll(
					elem.selectElements(".//*[string(@id) != '']"));
		}
		for (IMFElement elem : allElements) {
			String id = elem.valueOf("@id");
			if (StringUtils.isNotBlank(id)) {
				Set<IMFElement> connections = new HashSet<IMFElement>();
				// The id is spliced directly into an XPath string literal for the key lookup.
				connections.addAll(elem.selectElements("key('incomingFlowConnectors','" + id + "')"));
				connections.addAll(elem.selectElements("FlowConnector"));
				connections.addAll(elem.selectElements("key('incomingMessageFlows','" + id + "')"));
				connections.addAll(elem.selectElements("MessageFlow"));
				for (IMFElement connection : connections) {
					if (!allElements.contains(connection.getParentElement())
							|| !allElements.contains(
									connection.getElementById(connection.valueOf("@to")))) {
						return "Cannot " + getLabel() + ": an "
								+ BPMElementLabelProvider.getGenericText(getPublicType())
								+ " cannot contain incoming/outgoing connections to nodes placed externally.";
					}
				}
			}
		}
		return null;
	}

}
