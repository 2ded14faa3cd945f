/*
 * A workbench wizard that wires output parameters of the selected unit to a link. Two pages share
 * one context map that init seeds with the unit and the wizard. On finish, if the context holds a
 * non-empty "parameters" list and a "link", it switches the link's automatic coupling off. Then,
 * for each parameter, it adds an output collector parameter sub-unit and a link parameter that
 * maps the source name to the new sub-unit's id. The command is executed on the unit's edit
 * domain.
 */
package com.cyderex.ide.ui.wizards;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.SetAttributeMFOperation;
import com.cyderex.commons.mf.ui.MFEditDomain;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.model.IGenericLink;
import com.cyderex.ide.model.ILinkParameter;
import com.cyderex.ide.model.IUnit;
import com.cyderex.ide.ui.commands.units.CompositeMFCommand;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchWizard;

public class OutputCollectorWizard extends Wizard implements IWorkbenchWizard {
	protected IStructuredSelection selection;
	protected IUnit unit;
	/**
	 * Shared by both pages and this wizard; init puts "unit" and "wizard", and performFinish reads
	 * "parameters" and "link".
	 */
	private Map<String, Object> wizardContext = new HashMap<String, Object>();
	private OutputCollectorWizardUnitPage unitPage;
	private OutputCollectorWizardParametersPage parameterPage;

	public OutputCollectorWizard() {
		super();
	}

	@Override
	public void addPages() {
		// Both pages hold the same map instance, so entries added later by init or by either page
		// are visible to all.
		unitPage = new OutputCollectorWizardUnitPage(this.wizardContext);
		parameterPage = new OutputCollectorWizardParametersPage(this.wizardContext);

		addPage(this.unitPage);
		addPage(this.parameterPage);
	}

	@Override
	public void init(IWorkbench workbench, IStructuredSelection selection) {
		setWindowTitle("Output Collector Wizard");
		setNeedsProgressMonitor(false);
		this.selection = selection;
		// The first selected element must be an IUnit, otherwise this cast throws.
		this.unit = (IUnit) selection.getFirstElement();

		wizardContext.put("unit", unit);
		wizardContext.put("wizard", this);

	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean performFinish() {
		// The list holds dom4j elements whose "label" and "name" attributes name each parameter. A
		// missing or empty list changes nothing but still closes the wizard.
		List<Element> parameters = (List) wizardContext.get("parameters");
		if (parameters != null && !parameters.isEmpty()) {
			IGenericLink link = (IGenericLink) wizardContext.get("link");
			CompositeMFCommand cmd = new CompositeMFCommand(unit.getRootElement());
			// Coupling is switched off through the composite command, so it is applied when cmd is
			// executed.
			cmd.setAttributeValue(link, "automaticCoupling", "false");
			for (Element param : parameters) {
				// The sub-unit type is looked up from the unit's own type under the name
				// "OutputCollectorParameter".
				IMFElement outputParam = cmd.addSubUnit(UnitHelper.getUnitType(unit)
						.getSubUnitType("OutputCollectorParameter"), unit);
				// This and the following attribute writes go through setAttributeValue, which runs
				// each operation immediately rather than adding it to cmd.
				setAttributeValue(outputParam, "name", param.valueOf("@label"));
				ILinkParameter linkPar = (ILinkParameter) cmd.addElement(ILinkParameter.class, link);
				setAttributeValue(linkPar, "name", param.valueOf("@label"));
				setAttributeValue(linkPar, "source", param.valueOf("@name"));
				// The link parameter's target is the id attribute of the sub-unit just added,
				// tying each link parameter to its own output parameter.
				setAttributeValue(linkPar, "target", outputParam.valueOf("@id"));
			}

			MFEditDomain editDomain = MFUIPlugin.getDefault().getEditDomain(unit);
			// If the unit has no edit domain the command is built but never executed, and the
			// wizard still returns true.
			if (editDomain != null) {
				editDomain.getCommandStack().execute(cmd);
			}
		}
		return true;
	}

	/**
	 * Runs a SetAttributeMFOperation at once against the unit's root element; the result is not
	 * checked.
	 */
	private void setAttributeValue(IMFElement element, String attributeName, String value) {
		new SetAttributeMFOperation(element, attributeName, value, unit.getRootElement()).execute();
	}
}
