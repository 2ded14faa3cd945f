/*
 * Runs a two-page workbench wizard that exposes input parameters of a target unit, reached through
 * one of the selected unit's outgoing links, as parameters of the selected unit. A shared
 * string-keyed map carries state between the pages. init stores the unit and the wizard, the unit
 * page adds the chosen link and target unit, and the parameters page adds the checked parameter
 * elements. On finish, each chosen parameter becomes a new InputCollectorParameter sub-unit plus a
 * link parameter that wires the sub-unit's id to the target's parameter name, and the link's
 * automatic coupling is turned off.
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

public class InputCollectorWizard extends Wizard implements IWorkbenchWizard {
    protected IStructuredSelection selection;

    protected IUnit unit;

    /**
     * Shared by reference with both pages, whose constructors read "unit" from it, so init must
     * fill it before addPages builds them.
     */
    private Map<String, Object> wizardContext = new HashMap<String, Object>();

    private InputCollectorWizardUnitPage unitPage;

    private InputCollectorWizardParametersPage parameterPage;

    @Override
    public void addPages() {
        unitPage = new InputCollectorWizardUnitPage(wizardContext);
        parameterPage = new InputCollectorWizardParametersPage(wizardContext);
        addPage(unitPage);
        addPage(parameterPage);
    }

    public void init(IWorkbench workbench, IStructuredSelection selection) {
        setWindowTitle("Input Collector Wizard");
        setNeedsProgressMonitor(false);
        this.selection = selection;
        // The first selected element must be an IUnit; any other type fails this cast.
        unit = (IUnit) selection.getFirstElement();
        wizardContext.put("unit", unit);
        wizardContext.put("wizard", this);
    }

    /* (non-Javadoc)
     * @see org.eclipse.jface.wizard.IWizard#performFinish()
     */
    @SuppressWarnings("unchecked")
    public boolean performFinish() {
        // Written by the parameters page on every check change; when it is null or empty the
        // wizard closes without touching the model.
        List<Element> parameters = (List<Element>) wizardContext
                .get("parameters");
        if (parameters != null && !parameters.isEmpty()) {
            IGenericLink link = (IGenericLink) wizardContext.get("link");
            // Collects the coupling change and the sub-unit and link-parameter additions;
            // attributes on the new elements are set through setAttributeValue instead.
            CompositeMFCommand cmd = new CompositeMFCommand(
                    unit.getRootElement());

            cmd.setAttributeValue(link, "automaticCoupling", "false");

            // Example: a parameter with label "Key" and name "k1" yields a sub-unit named "Key"
            // and a link parameter "Key" whose source is the sub-unit's id as read after
            // addSubUnit and whose target is "k1".
            for (Element param : parameters) {
                IMFElement inputParam = cmd.addSubUnit(
                        UnitHelper.getUnitType(unit).getSubUnitType(
                                "InputCollectorParameter"), unit);
                setAttributeValue(inputParam, "name", param
                        .valueOf("@label"));
                ILinkParameter linkPar = (ILinkParameter) cmd.addElement(
                        ILinkParameter.class, link);
                setAttributeValue(linkPar, "name", param.valueOf("@label"));
                setAttributeValue(linkPar, "source", inputParam
                        .valueOf("@id"));
                setAttributeValue(linkPar, "target", param
                        .valueOf("@name"));
            }
            // The command is executed only when the unit has an edit domain.
            MFEditDomain editDomain = MFUIPlugin.getDefault().getEditDomain(
                    unit);
            if (editDomain != null) {
                editDomain.getCommandStack().execute(cmd);
            }
            return true;
        }
        return true;
    }

    /**
     * Runs a SetAttributeMFOperation immediately against the unit's root element, outside the
     * composite command.
     */
    private void setAttributeValue(IMFElement element, String attributeName,
            String value) {
        new SetAttributeMFOperation(element, attributeName, value, unit
                .getRootElement()).execute();
    }
}
