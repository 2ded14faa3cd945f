/*
 * Shows a database column mapping as nine text rows: name, type, SQL type, primary key,
 * auto-increment, size, decimal digits, indexed and nullability. Some rows load through their
 * item's refresh. Others are filled directly with setText from the model's attributes, converting
 * the value on the way: the numeric SQL type becomes a type name, the two boolean flags are
 * normalized and notNull is inverted. createControls must run before refresh, which locks every
 * row when the project is not editable.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.db.utils.DBUtils;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.properties.TextFieldPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;

public class ColumnMappingPropertySection extends AbstractWebMLPropertySection {
    private TextFieldPropertyItem nameItem;
    private TextFieldPropertyItem typeItem;
    private TextFieldPropertyItem sqlTypeIdItem;
    private TextFieldPropertyItem primaryKeyItem;
    private TextFieldPropertyItem autoIncrementItem;
    private TextFieldPropertyItem sizeItem;
    private TextFieldPropertyItem decimalDigitsItem;
    private TextFieldPropertyItem indexedItem;
    private TextFieldPropertyItem notNullItem;

    @Override
    public void createControls(Composite parent,
                               TabbedPropertySheetPage aTabbedPropertySheetPage) {
        super.createControls(parent, aTabbedPropertySheetPage);

        Composite gridComposite =
            this.getWidgetHelper().createMainGridComposite(parent);

        // No row reserves external editors in this section.
        int externalEditorsCount = 0;

        nameItem = new TextFieldPropertyItem("name", "Name", true, externalEditorsCount);
        nameItem.createControls(gridComposite, this);
        typeItem = new TextFieldPropertyItem("type", "Type", true, externalEditorsCount);
        typeItem.createControls(gridComposite, this);
        sqlTypeIdItem = new TextFieldPropertyItem("sqlTypeId", "SQL Type", true, externalEditorsCount);
        sqlTypeIdItem.createControls(gridComposite, this);
        primaryKeyItem = new TextFieldPropertyItem("primaryKey", "Primary Key", true, externalEditorsCount);
        primaryKeyItem.createControls(gridComposite, this);
        autoIncrementItem = new TextFieldPropertyItem("autoIncrement", "Auto-Increment", true, externalEditorsCount);
        autoIncrementItem.createControls(gridComposite, this);
        sizeItem = new TextFieldPropertyItem("size", "Size", true, externalEditorsCount);
        sizeItem.createControls(gridComposite, this);
        decimalDigitsItem = new TextFieldPropertyItem("decimalDigits", "Decimal Digits", true, externalEditorsCount);
        decimalDigitsItem.createControls(gridComposite, this);
        indexedItem = new TextFieldPropertyItem("indexed", "Indexed", true, externalEditorsCount);
        indexedItem.createControls(gridComposite, this);
        // The item is bound to the notNull attribute but labelled Nullable; refresh writes the
        // inverted value into it.
        notNullItem = new TextFieldPropertyItem("notNull", "Nullable", true, externalEditorsCount);
        notNullItem.createControls(gridComposite, this);
    }

    protected void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent, boolean isEditableProject, IMFRootElement rootElement, IProject[] referencedProjects) {
        nameItem.refresh(models, model, commonParent, null);
        typeItem.refresh(models, model, commonParent, null);
        // The attribute is parsed as an int and turned into a name by DBUtils. A non-numeric or
        // missing value such as "abc" makes parseInt throw NumberFormatException, and the row then
        // shows "UNKNOWN".
        try {
            sqlTypeIdItem.setText(DBUtils.getSQLTypeName(Integer.parseInt(model.valueOf("@sqlTypeId"))));
        } catch (NumberFormatException e) {
            sqlTypeIdItem.setText("UNKNOWN");
        }
        // Boolean.valueOf is true only for "true" in any case, so "TRUE" shows "true" while "yes",
        // "" or a missing attribute all show "false".
        primaryKeyItem.setText(Boolean.valueOf(model.valueOf("@primaryKey")).toString());
        autoIncrementItem.setText(Boolean.valueOf(model.valueOf("@autoIncrement")).toString());
        sizeItem.refresh(models, model, commonParent, null);
        decimalDigitsItem.refresh(models, model, commonParent, null);
        // The indexed value is shown raw, without normalization. The inversion on the next line
        // compares exactly against "true", so "TRUE" or an empty value both display Nullable as
        // "true".
        indexedItem.setText(model.valueOf("@indexed"));
        // the model stores "notNull", the field shows the inverse
        notNullItem.setText("true".equals(model.valueOf("@notNull")) ? "false" : "true");

        // Read-only is only ever set here, never cleared, so the rows are unlocked only by the
        // items themselves.
        if (!isEditableProject) {
            nameItem.setReadOnly(true);
            typeItem.setReadOnly(true);
            sqlTypeIdItem.setReadOnly(true);
            primaryKeyItem.setReadOnly(true);
            autoIncrementItem.setReadOnly(true);
            sizeItem.setReadOnly(true);
            decimalDigitsItem.setReadOnly(true);
            indexedItem.setReadOnly(true);
            notNullItem.setReadOnly(true);
        }
    }
}
