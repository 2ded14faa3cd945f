/*
 * Edits a context parameter's id, name, type, entity and use-URL flag. createControls builds the
 * rows and fills the type combo from GeneralPropertyHelper, giving an invalid or inherited-empty
 * type the same error icon. Refresh reads the type once and uses it both as the combo's text and
 * to enable the entity item only for the type "entity". In a non-editable project every row is
 * locked, the id included.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.MFImages;
import com.cyderex.commons.mf.ui.properties.ComboPropertyItem;
import com.cyderex.commons.mf.ui.properties.IdPropertyItem;
import com.cyderex.commons.mf.ui.properties.NewBooleanPropertyItem;
import com.cyderex.commons.mf.ui.properties.TextFieldPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.ide.ui.properties.items.EntityPropertyItem;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;

public class ContextParameterPropertySection extends AbstractWebMLPropertySection {
    private IdPropertyItem idItem;
    private TextFieldPropertyItem nameItem;
    private ComboPropertyItem typeItem;
    private EntityPropertyItem entityItem;
    private NewBooleanPropertyItem useURLItem;

    @Override
    public void createControls(Composite parent,
                               TabbedPropertySheetPage aTabbedPropertySheetPage) {
        super.createControls(parent, aTabbedPropertySheetPage);

        Composite gridComposite =
                this.getWidgetHelper().createMainGridComposite(parent);

        int externalEditorsCount = 1;

        idItem = new IdPropertyItem(externalEditorsCount);
        idItem.createControls(gridComposite, this);
        nameItem = new TextFieldPropertyItem("name", "Name", false, externalEditorsCount);
        nameItem.createControls(gridComposite, this);
        typeItem = new ComboPropertyItem("type", "Type", externalEditorsCount);
        typeItem.createControls(gridComposite, this);
        typeItem.setItems(GeneralPropertyHelper.getContextParameterTypes(), "string", "", "");
        // Both the default error icons and the INHERITED_EMPTY status get an error icon with the
        // "Invalid type" tooltip, so an inherited empty type is flagged like an invalid one.
        registerDefaultErrorIcons(typeItem, "Invalid type", "");
        typeItem.registerIconImage(ComboPropertyItem.Status.INHERITED_EMPTY, MFImages.get(MFImages.Key.ERROR_OVR));
        typeItem.registerIconToolTipText(ComboPropertyItem.Status.INHERITED_EMPTY, "Invalid type");
        entityItem = new EntityPropertyItem("entity", "Entity", true, false, externalEditorsCount);
        entityItem.createControls(gridComposite, this);
        useURLItem = new NewBooleanPropertyItem("useURL", "Use URL", externalEditorsCount);
        useURLItem.createControls(gridComposite, this);
    }

    protected void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent, boolean isEditableProject, IMFRootElement rootElement, IProject[] referencedProjects) {
        idItem.refresh(models, model, commonParent, null);
        nameItem.refresh(models, model, commonParent, null);
        // The type is read once and drives two rows. Because equals is case-sensitive, "entity"
        // enables the entity item, while "Entity" or "string" disable it.
        String type = model.valueOf("@type");
        typeItem.setText(type);
        entityItem.refresh(models, model, commonParent, null);
        entityItem.setEnabled(type.equals("entity"));
        useURLItem.refresh(models, model, commonParent, null);
        // Unlike the other sections here, the id row is made read-only too when the project is not
        // editable.
        if (!isEditableProject) {
            idItem.setReadOnly(true);
            nameItem.setReadOnly(true);
            typeItem.setEditable(false);
            entityItem.setEditable(false);
            useURLItem.setEditable(false);
        }
    }
}
