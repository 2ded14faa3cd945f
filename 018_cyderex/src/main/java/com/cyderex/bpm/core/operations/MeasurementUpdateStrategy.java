/*
 * A shared singleton that joins the updater's delete phase. Whenever an element is about to be
 * deleted, it asks the updater to delete the measurements that depend on it too. A static disabled
 * set exempts chosen measurements; it is guarded by class-level synchronization, and callers must
 * re-enable the same collection once their delete is done.
 */
package com.cyderex.bpm.core.operations;

import com.cyderex.bpm.model.IFlowConnector;
import com.cyderex.bpm.model.IMeasurement;
import com.cyderex.bpm.model.MeasurementConnection;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.operations.IMFUpdateStrategy;
import com.cyderex.commons.mf.operations.MFUpdater;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Keeps the measurements consistent with the sequence flows they measure: a deleted sequence flow
 * takes its measurements with it, and a deleted start measurement the stop measurements that end
 * it. Commands that delete and recreate flows (surround, move) disable this for the measurements
 * they move to the new flows.
 */
public final class MeasurementUpdateStrategy extends IMFUpdateStrategy.Stub<IMFElement> {

	public static final MeasurementUpdateStrategy INSTANCE = new MeasurementUpdateStrategy();

	/**
	 * Measurements exempt from cascading deletion. Entries stay, across all updates, until
	 * enableDelete removes them.
	 */
	private static final Set<IMeasurement> DISABLED = new HashSet<IMeasurement>();

	private MeasurementUpdateStrategy() {
	}

	public static synchronized void disableDelete(Collection<IMeasurement> measurements) {
		DISABLED.addAll(measurements);
	}

	public static synchronized void enableDelete(Collection<IMeasurement> measurements) {
		DISABLED.removeAll(measurements);
	}

	private static synchronized boolean isDeleteDisabled(IMeasurement measurement) {
		return DISABLED.contains(measurement);
	}

	@Override
	public void aboutToDelete(IMFElement elem, MFUpdater updater, MFUpdater.MFUpdaterDebugInfo debugInfo) {
		if (elem instanceof IFlowConnector) {
			// Every measurement on the deleted flow is scheduled, unless it is disabled.
			for (IMeasurement measurement : ((IFlowConnector) elem).getMeasurementList()) {
				delete(measurement, updater, debugInfo);
			}
		} else if (elem instanceof IMeasurement
				&& MeasurementConnection.computeType((IMeasurement) elem) == MeasurementConnection.Type.START) {
			// Deleting a start measurement cascades to each measurement whose start attribute
			// equals its id. Other measurement types cascade nothing.
			String id = elem.valueOf("@id"); //$NON-NLS-1$
			IMFRootElement root = elem.getRootElement();
			// Without an id or a root, nothing can refer to this measurement.
			if (id.length() == 0 || root == null) {
				return;
			}
			for (IMFElement measurement : root.getElementsByQName(IMeasurement.QUALIFIED_NAME)) {
				if (id.equals(measurement.valueOf("@start"))) { //$NON-NLS-1$
					delete((IMeasurement) measurement, updater, debugInfo);
				}
			}
		}
	}

	private static void delete(IMeasurement measurement, MFUpdater updater, MFUpdater.MFUpdaterDebugInfo debugInfo) {
		if (!isDeleteDisabled(measurement)) {
			// The deletion is only prepared here, attributed to this strategy; the updater carries
			// it out.
			updater.prepareToDelete(measurement, MeasurementUpdateStrategy.class, debugInfo);
		}
	}
}
