/*
 * Edits attribute properties: id, name, key flag, type, content type and derivation query.
 * createControls creates the items, and refresh updates them from the selection. Key is disabled
 * when any selected element, or any of its ancestors, has an id in the unchangeable set. Content
 * type is enabled only when the common type of the selection supports it. getCommand builds
 * dedicated commands for type and derivation changes and delegates the rest.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.properties.IBulkSection;
import com.cyderex.commons.mf.ui.properties.IdPropertyItem;
import com.cyderex.commons.mf.ui.properties.NamePropertyItem;
import com.cyderex.commons.mf.ui.properties.NewBooleanPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.MultiFileProjectChecker;
import com.cyderex.ide.ui.commands.SetDerivationQueryCommand;
import com.cyderex.ide.ui.commands.SetTypeCommand;
import com.cyderex.ide.ui.properties.items.ContentTypePropertyItem;
import com.cyderex.ide.ui.properties.items.DerivationPropertyItem;
import com.cyderex.ide.ui.properties.items.TypePropertyItem;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.gef.commands.Command;
import org.eclipse.swt.widgets.Composite;

public class AttributePropertySection
extends AbstractWebMLPropertySection
implements IBulkSection {
    private IdPropertyItem idItem;
    private NamePropertyItem nameItem;
    private NewBooleanPropertyItem keyItem;
    private TypePropertyItem typeItem;
    private ContentTypePropertyItem contentTypeItem;
    private DerivationPropertyItem derivationItem;

    @Override
    public void createControls(Composite parent, TabbedPropertySheetPage tabbedPropertySheetPage) {
        super.createControls(parent, tabbedPropertySheetPage);
        Composite gridComposite = this.getWidgetHelper().createMainGridComposite(parent);
        // Two extra editor columns are used by every item in this section.
        int externalEditorsCount = 2;
        this.idItem = new IdPropertyItem(externalEditorsCount);
        this.idItem.createControls(gridComposite, this);
        this.nameItem = new NamePropertyItem(externalEditorsCount);
        this.nameItem.createControls(gridComposite, this);
        this.keyItem = new NewBooleanPropertyItem("key", "Key", externalEditorsCount);
        this.keyItem.createControls(gridComposite, this);
        // The type item edits two attributes at once, "type" and "subType"; the content type item
        // reads "type" to decide whether it applies.
        this.typeItem = new TypePropertyItem("Type", "type", "subType", externalEditorsCount);
        this.typeItem.createControls(gridComposite, this);
        this.contentTypeItem = new ContentTypePropertyItem("contentType", "type", "Content Type", externalEditorsCount, true);
        this.contentTypeItem.createControls(gridComposite, this);
        this.derivationItem = new DerivationPropertyItem("derivationQuery", "Derivation", externalEditorsCount);
        this.derivationItem.createControls(gridComposite, this);
    }

    protected void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent, boolean isEditableProject, IMFRootElement rootElement, IProject[] referencedProjects) {
        boolean enableContentType;
        this.idItem.refresh(models, model, commonParent, null);
        this.nameItem.refresh(models, model, commonParent, null);
        this.keyItem.refresh(models, model, commonParent, null);
        // the key can't be changed when any selected element lies under a reserved id
        boolean belongToReservedId = false;
        // Walks up from each selected element through its parents until the root (null) or a
        // match. Example: with an attribute whose enclosing entity's id is in the unchangeable
        // set, the walk stops at the entity and key is disabled.
        for (IMFElement m : models) {
            IMFElement elem = m;
            while (elem != null && !belongToReservedId) {
                if (MultiFileProjectChecker.getUnchangeableIds().contains(elem.valueOf("@id"))) {
                    belongToReservedId = true;
                    // The flag is already set, so the while condition ends the walk.
                    continue;
                }
                elem = elem.getParentElement();
            }
            // One match is enough, so the remaining selected elements are not examined.
            if (belongToReservedId) {
                break;
            }
        }
        this.keyItem.setEnabled(!belongToReservedId);
        this.typeItem.refresh(models, model, commonParent, null);
        this.contentTypeItem.refresh(models, model, commonParent, null);
        // The type shared by all selected models decides whether content types apply.
        String type = this.contentTypeItem.getCommonType(models);
        enableContentType = ContentTypePropertyItem.supportContentTypes(type);
        this.contentTypeItem.setEnabled(enableContentType);
        this.derivationItem.refresh(models, model, commonParent, null);
        // Only the null-model case is forced off here; otherwise the item's own refresh decides.
        if (model == null) {
            this.derivationItem.setEnabled(false);
        }
        if (!isEditableProject) {
            this.idItem.setReadOnly(true);
            this.nameItem.setReadOnly(true);
            this.keyItem.setEditable(false);
            this.typeItem.setEditable(false);
            this.contentTypeItem.setEditable(false);
            this.derivationItem.setEditable(false);
        }
        // Hyperlink status is refreshed only when the content type item is enabled.
        if (enableContentType) {
            this.contentTypeItem.updateHyperLinksStatus(rootElement);
        }
    }

    @Override
    public Command getCommand(String propertyId, IMFElement model, Object value, boolean isSingleModel) {
        if (model == null) {
            return null;
        }
        if (TypePropertyItem.ID.equals(propertyId)) {
            // The value carries both attribute names and both new values, so one command updates
            // type and subType together; null is passed where the other commands pass the viewer.
            TypePropertyItem.TypeValue typeValue = (TypePropertyItem.TypeValue)value;
            return new SetTypeCommand(model, typeValue.typeAttrName, typeValue.subTypeAttrName, typeValue.newTypeValue, typeValue.newSubTypeValue, null);
        }
        if ("derivationQuery".equals(propertyId)) {
            // The model must be an IAttribute and the value a DerivationPropertyItem.Info.
            Command cmd = new SetDerivationQueryCommand((IAttribute)model, (DerivationPropertyItem.Info)value, model.getModelId(), this.getEditPartViewer());
            cmd.setLabel("Change Derivation Query");
            return cmd;
        }
        return super.getCommand(propertyId, model, value);
    }
}
