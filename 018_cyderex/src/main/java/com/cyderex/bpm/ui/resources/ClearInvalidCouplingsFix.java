/*
 * Quick fix that deletes coupling children whose ends no longer resolve. The affected elements
 * link to an external process. For an input coupling, the source is local (looked up by id) and
 * the target is in the external process (looked up by UUID); output couplings reverse this. A
 * coupling is invalid when its external end is missing, or when its source is missing and it has
 * no non-blank source value. The nested subclasses fix the direction.
 */
package com.cyderex.bpm.ui.resources;

import com.cyderex.bpm.core.BPMHelper;
import com.cyderex.bpm.model.IProcess;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.commands.DeleteCommand;
import com.cyderex.commons.mf.ui.core.resources.MFCommandProblemFix;
import com.cyderex.commons.startup.WRUIStartupPlugin;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.gef.commands.Command;

public abstract class ClearInvalidCouplingsFix extends MFCommandProblemFix<IMFElement> {

	/**
	 * True checks InputCoupling children; false checks OutputCoupling children.
	 */
	private final boolean inputFlag;
	
	public ClearInvalidCouplingsFix(boolean inputFlag) {
		this.inputFlag = inputFlag;
	}

	@Override
	public Command[] getResolveCommands() {
		// Collects invalid couplings from every element so that one DeleteCommand removes them all
		// at once.
		List<Command> result = new ArrayList<Command>();
		try {
			List<IMFElement> elementsToRemove = new ArrayList<IMFElement>();
			for (IMFElement element : getElements()) {
				BPMHelper.TargetEventInfo externalSignalInInfo = BPMHelper
						.getTargetEventInfo(element);
				// Elements with no target event info or no external pool are skipped.
				if (externalSignalInInfo != null && externalSignalInInfo.extPool != null)
					elementsToRemove.addAll(getInvalidCouplings(element,
							externalSignalInInfo.extPool, inputFlag));
			}
			// When nothing is invalid, an empty array is returned.
			if (!elementsToRemove.isEmpty())
				result.add(new DeleteCommand(elementsToRemove));
		} catch (Throwable t) {
			// Failures are logged. Because the command is added last, the returned array is then
			// empty.
			WRUIStartupPlugin.logException(t, "com.cyderex.commons.mf.ui");
		}
		return result.toArray(new Command[result.size()]);
	}

	/**
	 * Returns true if the {@link IMFElement} has invalid input or output
	 * couplings
	 */
	public final static boolean hasInvalidCouplings(IMFElement element,
			IProcess extProcess, boolean inputFlag) {
		// Stops at the first invalid coupling, since only emptiness matters here.
		return !doGetInvalidCouplings(element, extProcess, inputFlag, true).isEmpty();
	}

	/**
	 * Returns the list of invalid input or output couplings for the given
	 * {@link IMFElement}
	 */
	public final static List<IMFElement> getInvalidCouplings(IMFElement element,
			IProcess extProcess, boolean inputFlag) {
		return doGetInvalidCouplings(element, extProcess, inputFlag, false);
	}

	private final static List<IMFElement> doGetInvalidCouplings(IMFElement element,
			IProcess extProcess, boolean inputFlag, boolean stopWhenFound) {
		List<IMFElement> invalidCouplings = new ArrayList<IMFElement>();
		if (inputFlag) {
			for (IMFElement coupling : element.selectElements("InputCoupling")) {
				String sourceValue = coupling.valueOf("@sourceValue");
				IMFElement source = element.getElementById(coupling.valueOf("@source"));
				// The UUID is the part after the first ".", for example "P.U1" gives "U1".
				String uuidRef = StringUtils.substringAfter(coupling.valueOf("@target"), ".");
				// Looks up the external process element through the elementsByUUID key.
				IMFElement target = extProcess.selectSingleElement("key('elementsByUUID','"
						+ uuidRef + "')");
				// Invalid when the target is gone, or when there is no source element and no
				// literal source value.
				if (target == null || (source == null && StringUtils.isBlank(sourceValue))) {
					invalidCouplings.add(coupling);
					// When only a yes/no answer is needed, scanning ends at the first hit.
					if (stopWhenFound)
						break;
				}
			}
		} else {
			for (IMFElement coupling : element.selectElements("OutputCoupling")) {
				String sourceValue = coupling.valueOf("@sourceValue");
				// For outputs the external process supplies the source, so the UUID is taken from
				// @source.
				String uuidRef = StringUtils.substringAfter(coupling.valueOf("@source"), ".");
				IMFElement source = extProcess.selectSingleElement("key('elementsByUUID','"
						+ uuidRef + "')");
				IMFElement target = element.getElementById(coupling.valueOf("@target"));
				// Same rule with the ends swapped.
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
	public final static class ClearInvalidInputCouplingsFix extends ClearInvalidCouplingsFix {

		public ClearInvalidInputCouplingsFix() {
			super(true);
		}
	}

	/**
	 * Fix that deletes invalid output couplings.
	 */
	public final static class ClearInvalidOutputCouplingsFix extends ClearInvalidCouplingsFix {

		public ClearInvalidOutputCouplingsFix() {
			super(false);
		}
	}
}
