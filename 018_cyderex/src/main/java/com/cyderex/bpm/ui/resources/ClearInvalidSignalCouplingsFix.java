/*
 * Quick fix that deletes coupling children of signal elements whose signal parameter or local end
 * no longer resolves. Each element's @uuid must name a known signal, otherwise it is skipped. Each
 * coupling's parameter is then looked up by its own UUID, and a lookup failure counts as missing.
 * A coupling is invalid when that parameter or the local target is missing, or when its source is
 * missing and it has no non-blank source value. The nested subclasses fix the direction.
 */
package com.cyderex.bpm.ui.resources;

import com.cyderex.bpm.core.signal.Signal;
import com.cyderex.bpm.core.signal.SignalException;
import com.cyderex.bpm.core.signal.SignalHelper;
import com.cyderex.bpm.core.signal.SignalParameter;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.commands.DeleteCommand;
import com.cyderex.commons.mf.ui.core.resources.MFCommandProblemFix;
import com.cyderex.commons.startup.WRUIStartupPlugin;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.gef.commands.Command;

public abstract class ClearInvalidSignalCouplingsFix extends MFCommandProblemFix<IMFElement> {

	/**
	 * True checks InputCoupling children; false checks OutputCoupling children.
	 */
	private final boolean inputFlag;
	
	public ClearInvalidSignalCouplingsFix(boolean inputFlag) {
		this.inputFlag = inputFlag;
	}

	@Override
	public Command[] getResolveCommands() {
		// Gathers invalid couplings across all elements into one DeleteCommand, or returns an
		// empty array when there are none.
		List<Command> result = new ArrayList<Command>();
		try {
			List<IMFElement> elementsToRemove = new ArrayList<IMFElement>();
			for (IMFElement element : getElements()) {
				Signal signal = SignalHelper.getSignalByUUID(element
						.valueOf("@uuid"));
				// Elements whose @uuid does not name a known signal contribute nothing.
				if (signal != null)
					elementsToRemove.addAll(getInvalidCouplings(element, signal, inputFlag));
			}
			if (!elementsToRemove.isEmpty())
				result.add(new DeleteCommand(elementsToRemove));
		} catch (Throwable t) {
			// Failures are logged; the command is added last, so the returned array is then empty.
			WRUIStartupPlugin.logException(t, "com.cyderex.commons.mf.ui");
		}
		return result.toArray(new Command[result.size()]);
	}

	/**
	 * Returns true if the {@link IMFElement} has invalid input or output
	 * couplings
	 */
	public final static boolean hasInvalidCouplings(IMFElement element,
			Signal signal, boolean inputFlag) {
		// Stops at the first invalid coupling, since only emptiness matters here.
		return !doGetInvalidCouplings(element, signal, inputFlag, true).isEmpty();
	}

	/**
	 * Returns the list of invalid input or output couplings for the given
	 * {@link IMFElement}
	 */
	public final static List<IMFElement> getInvalidCouplings(IMFElement element,
			Signal signal, boolean inputFlag) {
		return doGetInvalidCouplings(element, signal, inputFlag, false);
	}

	private final static List<IMFElement> doGetInvalidCouplings(IMFElement element,
			Signal signal, boolean inputFlag, boolean stopWhenFound) {
		List<IMFElement> invalidCouplings = new ArrayList<IMFElement>();
		if (inputFlag) {
			for (IMFElement coupling : element.selectElements("InputCoupling")) {
				String sourceValue = coupling.valueOf("@sourceValue");
				IMFElement source = element.getElementById(coupling.valueOf("@source"));
				SignalParameter target = null;
				try {
					// A SignalException leaves the target null, so the coupling counts as invalid.
					target = SignalHelper.getSignalParameterByUUID(coupling
							.valueOf("@targetSignalParameter"));
				} catch (SignalException se) {
				}
				// Invalid when the signal parameter is unresolved, or when there is no source
				// element and no literal source value.
				if (target == null
						|| (source == null && StringUtils.isBlank(sourceValue))) {
					invalidCouplings.add(coupling);
					if (stopWhenFound)
						break;
				}
			}
		} else {
			for (IMFElement coupling : element.selectElements("OutputCoupling")) {
				String sourceValue = coupling.valueOf("@sourceValue");
				IMFElement target = element.getElementById(coupling.valueOf("@target"));
				SignalParameter source = null;
				try {
					// For outputs the signal parameter is the source, so the UUID is read from
					// @sourceSignalParameter.
					source = SignalHelper.getSignalParameterByUUID(coupling
							.valueOf("@sourceSignalParameter"));
				} catch (SignalException se) {
				}
				// Invalid when the target element is gone, or when neither a parameter nor a
				// literal source value exists.
				if ((source == null && StringUtils.isBlank(sourceValue)) || target == null) {
					invalidCouplings.add(coupling);
					if (stopWhenFound)
						break;
				}
			}
		}
		return invalidCouplings;
	}

	/**
	 * Fix that deletes invalid input couplings.
	 */
	public final static class ClearInvalidInputCouplingsFix extends ClearInvalidSignalCouplingsFix {

		public ClearInvalidInputCouplingsFix() {
			super(true);
		}
	}

	/**
	 * Fix that deletes invalid output couplings.
	 */
	public final static class ClearInvalidOutputCouplingsFix extends ClearInvalidSignalCouplingsFix {

		public ClearInvalidOutputCouplingsFix() {
			super(false);
		}
	}
}
