/*
 * Moves elements to a new parent while keeping id-based references valid: measurements pointing at
 * connectors, stop measurements pointing at start measurements, and throwing links pointing at
 * catch links. executionStarted indexes these references in the root before anything changes. The
 * sub-execution hooks disable and then re-enable deletion for the affected measurements.
 * fixElements hands the index to BPMSurroundCommand.doFixElements, which queues attribute updates
 * for renamed ids, and executionFinished disposes the index. The index builders are the static
 * ones shared with BPMSurroundCommand.
 */
package com.cyderex.bpm.ui.commands;

import com.cyderex.bpm.core.operations.MeasurementUpdateStrategy;
import com.cyderex.bpm.model.IMeasurement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.operations.PasteOperationInfo;
import com.cyderex.commons.mf.ui.commands.MFSurroundCommand;
import com.cyderex.commons.mf.ui.commands.MoveChangingParentCommand;
import com.cyderex.commons.startup.WRUIStartupPlugin;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BPMMoveChangingParentCommand extends MoveChangingParentCommand {

	/**
	 * This field is null outside an execution; if it is null, doFixElements queues nothing.
	 */
	private Set<BPMSurroundCommand.ElementsByOldRefIdMap> elementsByOldRefIds;
	/**
	 * The static builders add to this set every measurement whose referenced id may change.
	 */
	private Set<IMeasurement> measurementsToFix = new HashSet<IMeasurement>();

	public BPMMoveChangingParentCommand(List<Info> infoList, IMFElement newParent) {
		super(infoList, newParent);
	}

	protected void executionStarted(List<IMFElement> elems) {
		elementsByOldRefIds = new HashSet<BPMSurroundCommand.ElementsByOldRefIdMap>();
		fillElementsByOldRefIdMaps(elementsByOldRefIds, rootElem);
	}

	private void fillElementsByOldRefIdMaps(
			Set<BPMSurroundCommand.ElementsByOldRefIdMap> oldRefIdMaps,
			IMFRootElement targetRootElement) {
		// fix measurement connectors, measurement start/end if has not start and intermediate throwing link catchLink
		elementsByOldRefIds.add(BPMSurroundCommand
				.createMeasurementsByOldConnectorId(targetRootElement,
						measurementsToFix));
		elementsByOldRefIds.add(BPMSurroundCommand
				.createStopMeasurementsByStartMeasurementId(targetRootElement,
						measurementsToFix));
		elementsByOldRefIds
				.add(BPMSurroundCommand
						.createIntermediateThrowingLinksByOldCatchLinkId(targetRootElement));
	}

	@Override
	protected void executionFinished() {
		super.executionFinished();
		// Each map is disposed in its own try block, so a failure is logged and the remaining maps
		// are still released.
		if (elementsByOldRefIds != null) {
			for (BPMSurroundCommand.ElementsByOldRefIdMap map : elementsByOldRefIds) {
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

	protected void subExecutionStarted(List<IMFElement> elems) {
		// Deletion stays disabled for the collected measurements until subExecutionFinished
		// re-enables the same set.
		MeasurementUpdateStrategy.disableDelete(measurementsToFix);
	}

	protected void subExecutionFinished() {
		MeasurementUpdateStrategy.enableDelete(measurementsToFix);
	}

	/**
	 * This method delegates to the shared static fixer, passing rootElem as both root arguments.
	 */
	protected void fixElements(PasteOperationInfo pasteOpInfo,
			MFSurroundCommand.SurroundOperations surroundOperations,
			IMFRootElement targetRootElement) {
		BPMSurroundCommand.doFixElements(pasteOpInfo, surroundOperations,
				targetRootElement, targetRootElement, elementsByOldRefIds);
	}

}
