/*
 * Edits a condition's id and name and its expression, which can be written inline or taken from a
 * workspace script file. The expression item and the file item both refer to the scriptFile
 * attribute. On each refresh the inline text area is enabled only when that attribute is blank.
 * createControls must run before refresh, which also locks name, expression and file for a
 * non-editable project.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.properties.IdPropertyItem;
import com.cyderex.commons.mf.ui.properties.TextFieldPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.ide.ui.properties.items.ConditionExpressionPropertyItem;
import com.cyderex.ide.ui.properties.items.WorkspaceFilePropertyItem;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;

public class ConditionExpressionPropertySection extends AbstractWebMLPropertySection {
    private IdPropertyItem idItem;
    private TextFieldPropertyItem nameItem;
    private ConditionExpressionPropertyItem textAreaItem;
    private WorkspaceFilePropertyItem filePropertyItem;

    @Override
    public void createControls(Composite parent,
                               TabbedPropertySheetPage aTabbedPropertySheetPage) {
        super.createControls(parent, aTabbedPropertySheetPage);

        Composite gridComposite =
            this.getWidgetHelper().createMainGridComposite(parent);

        int externalEditorsCount = 3;

        idItem = new IdPropertyItem(externalEditorsCount);
        idItem.createControls(gridComposite, this);
        nameItem = new TextFieldPropertyItem("name", "Name", false, externalEditorsCount);
        nameItem.createControls(gridComposite, this);
        // The fourth argument names scriptFile, the same attribute the file item below edits,
        // which ties the inline editor to the file choice.
        textAreaItem =
            new ConditionExpressionPropertyItem("Expression", "Edit expression", "Expression:", "scriptFile", externalEditorsCount);
        textAreaItem.createControls(gridComposite, this);
        filePropertyItem =
            new WorkspaceFilePropertyItem("Script File", "scriptFile", null, externalEditorsCount);
        filePropertyItem.createControls(gridComposite, this);
    }

    protected void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent, boolean isEditableProject, IMFRootElement rootElement, IProject[] referencedProjects) {
        idItem.refresh(models, model, commonParent, null);
        nameItem.refresh(models, model, commonParent, null);
        // The file item and text area are loaded before the enable check, which reads the
        // attribute straight from the model.
        filePropertyItem.refresh(models, model, commonParent, null);
        // The check below uses isBlank, so a null, empty or whitespace-only file attribute enables
        // the inline editor, while any file path disables it.
        textAreaItem.refresh(models, model, commonParent, null);
        // the inline expression is only editable when no script file is set
        textAreaItem.setEnabled(StringUtils.isBlank(model.valueOf("@" + filePropertyItem.getAttributeName())));
        // Only name, expression and file are locked; the id item keeps its state.
        if (!isEditableProject) {
            nameItem.setReadOnly(true);
            textAreaItem.setEditable(false);
            filePropertyItem.setEditable(false);
        }
    }
}
