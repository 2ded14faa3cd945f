/*
 * Creates a scenario under a BPM project through the shared add-element command and, when a
 * preferred name was set beforehand, writes it over the generated one during fillNewElement.
 */
package com.cyderex.bpm.ui.commands;

import com.cyderex.bpm.model.IBPMProject;
import com.cyderex.bpm.model.IScenario;
import com.cyderex.commons.mf.IMFElement;

import org.apache.commons.lang.StringUtils;

/**
 * Adds a scenario to the selected BPM project. The scenarios dialog gives the name the user typed
 * (setPreferredName); without it the scenario keeps the generated "Scenario n".
 */
public class AddScenarioCommand extends AbstractAddBPMElementCommand {

	/**
	 * Null until setPreferredName is called, which must happen before execution for the name to be
	 * used.
	 */
	private String preferredName;

	public AddScenarioCommand(String modelId) {
		super(IScenario.class, modelId);
	}

	public final void setPreferredName(String preferredName) {
		this.preferredName = preferredName;
	}

	@Override
	public final boolean canExecute() {
		// Enabled only when computeParent yields the project itself; a process or any other parent
		// disables the command.
		return computeParent() instanceof IBPMProject;
	}

	@Override
	protected void fillNewElement(IMFElement newElement, IMFElement parent) {
		super.fillNewElement(newElement, parent);
		// isNotBlank rejects null, empty and whitespace-only values such as "  ", so in those
		// cases the generated name stays.
		if (StringUtils.isNotBlank(preferredName)) {
			setAttribute(newElement, "name", preferredName);
		}
	}

	/**
	 * The name was given in the dialog, so the new scenario opens no name editor.
	 */
	@Override
	protected void directEdit(IMFElement elem) {
		// nothing to edit
	}
}
