/*
 * Adds field sub-units to a content unit, one for each data-model attribute or relationship role
 * the user chose. init takes the unit from the selection and stores it, with the wizard itself, in
 * a map that both pages share, so it must run before addPages because the page constructors read
 * "unit" from that map. performFinish reads the chosen elements from the map and builds one
 * composite command with a Field for each attribute and a selection field for each role. It then
 * appends the new ids to the unit's fieldOrder and executes the command on the unit's edit-domain
 * command stack.
 */
package com.cyderex.ide.ui.wizards;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.operations.SetAttributeMFOperation;
import com.cyderex.commons.mf.ui.MFEditDomain;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.ide.core.DataModelHelper;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.IContentUnit;
import com.cyderex.ide.model.IRelationshipRole;
import com.cyderex.ide.ui.commands.units.CompositeMFCommand;
import com.cyderex.ide.units.core.ISubUnitType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchWizard;

public class FieldWizard extends Wizard implements IWorkbenchWizard {
    protected IStructuredSelection selection;
    /**
     * The content unit that receives the new fields; it is taken from the first selected element
     * in init.
     */
    protected IContentUnit unit;

    private FieldWizardEntityPage entityPage;
    private FieldWizardFieldsPage fieldsPage;

    /**
     * Holds the keys "unit", "wizard", "enableMultipleCardFields", "entity", "elements" and
     * "preloadFields", shared by this wizard and its pages.
     */
    private Map<String, Object> wizardContext = new HashMap<String, Object>();

    /*
     * (non-Javadoc)
     *
     * @see org.eclipse.jface.wizard.Wizard#addPages()
     */
    @Override
    public void addPages() {
        entityPage = new FieldWizardEntityPage(wizardContext);
        fieldsPage = new FieldWizardFieldsPage(wizardContext);

        // The order added here is the page order, and the entity page's double-click relies on
        // getNextPage returning the fields page.
        addPage(entityPage);
        addPage(fieldsPage);
    }

    /*
     * (non-Javadoc)
     *
     * @see org.eclipse.ui.IWorkbenchWizard#init(org.eclipse.ui.IWorkbench,
     * org.eclipse.jface.viewers.IStructuredSelection)
     */
    public void init(IWorkbench workbench, IStructuredSelection selection) {
        setWindowTitle("Field Wizard");
        setNeedsProgressMonitor(false);
        this.selection = selection;
        // The cast assumes the first selected element is a content unit.
        unit = (IContentUnit) selection.getFirstElement();
        wizardContext.put("unit", unit);
        wizardContext.put("wizard", this);
        // True only when the unit's local name is exactly "EntryUnit"; for a "MultiEntryUnit" it
        // is false.
        boolean enableMultipleCardFields = unit.getQName().getName()
                .equals("EntryUnit");
        wizardContext.put("enableMultipleCardFields",
                enableMultipleCardFields);
    }

    /*
     * (non-Javadoc)
     *
     * @see org.eclipse.jface.wizard.Wizard#performFinish()
     */
    @Override
    public boolean performFinish() {
        @SuppressWarnings("unchecked")
        List<IMFElement> elements = (List<IMFElement>) wizardContext
                .get("elements");

        // With nothing chosen, Finish closes the wizard and the model is left unchanged.
        if (elements.isEmpty()) {
            return true;
        }

        // Every field addition and the fieldOrder update are collected here and executed together
        // once at the end.
        CompositeMFCommand cmd = new CompositeMFCommand(unit.getRootElement());

        List<String> newIds = new ArrayList<String>();
        // Elements that are neither attributes nor roles are skipped and contribute no id.
        for (IMFElement element : elements) {
            if (element instanceof IAttribute) {
                newIds.add(createAttributeField(cmd, (IAttribute) element));
            } else if (element instanceof IRelationshipRole) {
                newIds.add(createRoleField(cmd, (IRelationshipRole) element));
            }
        }
        String fieldOrder = unit.valueOf("@fieldOrder");
        // fieldOrder is extended only if it already has a value. For example, "f1 f2" with new ids
        // f3 and f4 becomes "f1 f2 f3 f4", while a blank value stays unset.
        if (!StringUtils.isBlank(fieldOrder)) {
            fieldOrder += " " + StringUtils.join(newIds, " ");
            cmd.setAttributeValue(unit, "fieldOrder", fieldOrder);
        }

        MFEditDomain editDomain = MFUIPlugin.getDefault().getEditDomain(unit);
        // Without an edit domain the command is never executed, yet the method still returns true
        // and the wizard closes.
        if (editDomain != null) {
            editDomain.getCommandStack().execute(cmd);
        }
        return true;
    }

    /**
     * @param cmd
     * @param attribute
     * @return new element id
     */
    private String createAttributeField(CompositeMFCommand cmd,
            IAttribute attribute) {
        Boolean preloadFields = (Boolean) wizardContext.get("preloadFields");
        IMFRootElement rootElement = unit.getRootElement();
        // The sub-unit is added through cmd, but the attribute operations below execute directly
        // on the returned element instead of being queued in cmd.
        IMFElement field = cmd.addSubUnit(getSubUnitType("Field"), unit);
        new SetAttributeMFOperation(field, "name", getName(attribute),
                rootElement).execute();
        new SetAttributeMFOperation(field, "type", attribute.valueOf("@type"),
                rootElement).execute();
        String subType = attribute.valueOf("@subType");
        // subType and contentType are copied from the attribute only when they are non-blank.
        if (!StringUtils.isBlank(subType)) {
            new SetAttributeMFOperation(field, "subType", subType, rootElement)
                    .execute();
        }
        String contentType = attribute.valueOf("@contentType");
        if (!StringUtils.isBlank(contentType)) {
            new SetAttributeMFOperation(field, "contentType", contentType,
                    rootElement).execute();
        }
        new SetAttributeMFOperation(field, "modifiable", "true", rootElement)
                .execute();
        // preloadFields is read from the shared map as a Boolean and unboxed here.
        if (preloadFields) {
            new SetAttributeMFOperation(field, "preloaded", "true", rootElement)
                    .execute();
        }
        // The new field's id is what performFinish appends to fieldOrder.
        return field.valueOf("@id");
    }

    /**
     * @param cmd
     * @param role
     * @return new element id
     */
    private String createRoleField(CompositeMFCommand cmd,
            IRelationshipRole role) {
        IMFRootElement rootElement = unit.getRootElement();
        IMFElement field = null;
        // A role whose maxCard is not "1" gets a MultiSelectionField, except in a MultiEntryUnit.
        // For example, maxCard "N" in an EntryUnit gives MultiSelectionField, while maxCard "1",
        // or any role in a MultiEntryUnit, gives SelectionField.
        if (!role.valueOf("@maxCard").equals("1")
                && !unit.getQName().getName().equals("MultiEntryUnit")) {
            field = cmd.addSubUnit(getSubUnitType("MultiSelectionField"), unit);
        } else {
            field = cmd.addSubUnit(getSubUnitType("SelectionField"), unit);
        }
        new SetAttributeMFOperation(field, "name", getName(role), rootElement)
                .execute();
        // A selection field always gets the string type, whatever the role's target.
        new SetAttributeMFOperation(field, "type",
                DataModelHelper.AttributeType.STRING.getName(), rootElement)
                .execute();
        return field.valueOf("@id");
    }

    private ISubUnitType getSubUnitType(String name) {
        // Sub-unit types are resolved from the unit's own type, so the names passed in must be
        // defined for it.
        return UnitHelper.getUnitType(unit).getSubUnitType(name);
    }

    private String getName(IMFElement element) {
        String name = "";
        // A role's field is named after the role's target entity, and any other element uses its
        // own @name.
        if (element instanceof IRelationshipRole) {
            name = DataModelHelper.getTargetEntity((IRelationshipRole) element)
                    .valueOf("@name");
        } else {
            name = element.valueOf("@name");
        }
        return name;
    }

}
