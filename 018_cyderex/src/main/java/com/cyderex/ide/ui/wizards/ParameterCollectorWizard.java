/*
 * Adds parameters to a collector unit and wires them to their source units. init stores the first
 * selected element as the collector unit in the shared context, and the single parameters page
 * fills "outputParameters" in that context. On finish, each chosen output becomes a
 * CollectorParameter sub-unit of the collector. A link from the output's unit to the collector is
 * reused or created, and a link parameter is added that maps the output's name to the new
 * sub-unit's id. Parameter names get the unit name as a prefix when the plain label would clash.
 */
package com.cyderex.ide.ui.wizards;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.SetAttributeMFOperation;
import com.cyderex.commons.mf.ui.MFEditDomain;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.model.ILink;
import com.cyderex.ide.model.ILinkParameter;
import com.cyderex.ide.model.IUnit;
import com.cyderex.ide.ui.commands.units.CompositeMFCommand;
import com.cyderex.ide.units.core.IUnitType;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchWizard;

public class ParameterCollectorWizard extends Wizard implements IWorkbenchWizard {

	protected IStructuredSelection selection;
	protected IUnit collectorUnit;
	
    /**
     * Entries in the context are "sourcePage" (set by the constructor), "unit" and "wizard" (set
     * by init), and "outputParameters", which is read at finish.
     */
    private Map<String, Object> wizardContext = new HashMap<String, Object>();
	private ParameterCollectorWizardParametersPage parameterPage;
	
	@SuppressWarnings("synthetic-access")
	public ParameterCollectorWizard(IMFElement page) {
		wizardContext.put("sourcePage", page);
	}
	
	@Override
	public void addPages() {
		parameterPage = new ParameterCollectorWizardParametersPage(wizardContext);
		addPage(parameterPage);						
	}
	
	public void init(IWorkbench workbench, IStructuredSelection selection) {
		setWindowTitle("Parameter Collector Wizard");
		setNeedsProgressMonitor(false);
		this.selection = selection;
		this.collectorUnit = (IUnit) selection.getFirstElement();
		wizardContext.put("unit", collectorUnit);
		wizardContext.put("wizard", this);		
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public boolean performFinish() {
		List<ParameterCollectorWizardParametersPage.OutputParameter> parameters = (List<ParameterCollectorWizardParametersPage.OutputParameter>) wizardContext.get("outputParameters");
        // If nothing was chosen, the wizard closes without changing the model.
        if (parameters == null || parameters.isEmpty() ) {
            return true;
        }
        CompositeMFCommand cmd = new CompositeMFCommand(collectorUnit.getRootElement());
        IUnitType lcuType = UnitHelper.getUnitType(collectorUnit);
        
        // Labels that occur more than once in this selection are collected here. For example,
        // labels a, b, a give labels {a, b} and conflictingLabels {a}.
        Set<String> conflictingLabels = new HashSet<String>();
        Set<String> labels = new HashSet<String>();
        for (ParameterCollectorWizardParametersPage.OutputParameter param : parameters) {
        	String label = param.label;
        	if (labels.contains(label)) {
        		conflictingLabels.add(label);
        	} else {
        		labels.add(label);
        	}
        }
        
        // Keeps the transport link created for each source unit during this finish, so several
        // outputs from one unit share a single new link.
        Map<IUnit, ILink> newLinks = new HashMap<IUnit, ILink>();
        for (ParameterCollectorWizardParametersPage.OutputParameter param : parameters) {
        	String label = param.label;
        	String unitName = param.unit.valueOf("@name");
        	boolean isConflicting =  conflictingLabels.contains(label); 
        	if (!isConflicting && hasCollectorParameter(param.label)) {
        		isConflicting = true;
        	}
        	// A clashing label gets the unit name as a prefix. For example, label "a" from unit
        	// "Orders" becomes "Orders.a". Label "b" stays "b" unless the collector already has a
        	// CollectorParameter named "b".
        	String paramName = (isConflicting ? unitName + "." : "") + param.label;
            IMFElement inputParam = cmd.addSubUnit(lcuType.getSubUnitType("CollectorParameter"), collectorUnit);
            setAttributeValue(inputParam, "name",  paramName);
            ILink link = newLinks.containsKey(param.unit) ? newLinks.get(param.unit) : getLink(param.unit);
            if (link == null) {
            	link = (ILink) cmd.addElement(ILink.class, param.unit);
                setAttributeValue(link, "name", unitName + " Transport Link");
                setAttributeValue(link, "type", "transport");                
                setAttributeValue(link, "automaticCoupling", "false");
                setAttributeValue(link, "to", collectorUnit.valueOf("@id"));
                newLinks.put(param.unit, link);
            } else if (link.valueOf("@automaticCoupling").equals("true")) {
            	cmd.setAttributeValue(link, "automaticCoupling", "false");
            }
            ILinkParameter linkPar = (ILinkParameter) cmd.addElement(ILinkParameter.class, link);
            setAttributeValue(linkPar, "name", paramName);
            setAttributeValue(linkPar, "source", param.name);
            setAttributeValue(linkPar, "target", inputParam.valueOf("@id"));
        }
              
        // If the collector has no edit domain, cmd is never executed, but the wizard still returns
        // true and closes.
        MFEditDomain editDomain = MFUIPlugin.getDefault().getEditDomain(collectorUnit);
        if (editDomain != null) {
            editDomain.getCommandStack().execute(cmd);  
        }
        return true;
	}

	// compares names directly instead of building an XPath from the label
	private boolean hasCollectorParameter(String name) {
		for (IMFElement existing : collectorUnit.selectElements("CollectorParameter")) {
			if (existing.valueOf("@name").equals(name)) {
				return true;
			}
		}
		return false;
	}
	
    private ILink getLink(IUnit sourceUnit) {
        List<ILink> links = sourceUnit.selectElements("Link");
        for (ILink link : links) {
            // The target is compared by identity with the collector unit. Only the first matching
            // Link is returned.
            if (link.getTargetElement() == this.collectorUnit) {
                return link;
            }
        }
        return null;
    }
    
	private void setAttributeValue(IMFElement element, String attributeName, String value) {
		// Each operation runs as soon as it is built rather than being added to cmd.
		new SetAttributeMFOperation(element, attributeName, value, collectorUnit.getRootElement())
			.execute();
	}

}
