/*
 * Edits the database mapping of a key attribute: schema, table, column, boolean true and false
 * values, fixed char length, Hibernate type, ID generator and sequence name. refresh resolves the
 * current schema and the mapping database from the parent element, then lets the inherited helpers
 * refill the schema, table and column items. It then enables each remaining item according to the
 * attribute's type, whether the parent has a composite key and whether the database is refreshed.
 * A custom Hibernate type disables the type-specific fields, and a composite key pins the
 * generator to ASSIGNED.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.properties.ComboPropertyItem;
import com.cyderex.commons.mf.ui.properties.TextFieldPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.ide.core.DataModelHelper;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.IDatabase;
import com.cyderex.ide.ui.properties.items.DBElementPropertyItem;

import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;

public class KeyAttributeMappingPropertySection extends AbstractMappingPropertySection {

	private ComboPropertyItem schemaItem;
	private DBElementPropertyItem tableItem;
	private DBElementPropertyItem columnItem;
	private TextFieldPropertyItem trueValueItem;
	private TextFieldPropertyItem falseValueItem;
	private TextFieldPropertyItem charLengthItem;
	private TextFieldPropertyItem hibernateTypeItem;
	private ComboPropertyItem idGeneratorItem;
	private ComboPropertyItem sequenceItem;
	
	
	@Override
	public void createControls(Composite parent,
			TabbedPropertySheetPage aTabbedPropertySheetPage) {	
		
		super.createControls(parent, aTabbedPropertySheetPage);
		
		Composite gridComposite = getWidgetHelper().createMainGridComposite(parent);
		int externalEditorsCount=1;
		
		schemaItem = new ComboPropertyItem("db:schema", "Schema", externalEditorsCount);
		schemaItem.createControls(gridComposite, this);
		registerDefaultErrorIcons(schemaItem, "Schema not found", "Inherited schema not found");
		
		// Both DB element items override accectErrorStatusIfNotEditable to return true; the schema
		// combo does not.
		tableItem = new DBElementPropertyItem("db:table", "Table", externalEditorsCount) {
			@Override
			protected boolean accectErrorStatusIfNotEditable() {
				return true;
			}
		};
		tableItem.createControls(gridComposite, this);
		registerDefaultErrorIcons(tableItem, "Table not found", "Inherited table not found");
		
		columnItem = new DBElementPropertyItem("db:column", "Column", externalEditorsCount){
			
			@Override
			protected boolean accectErrorStatusIfNotEditable() {
				return true;
			}
		};
		columnItem.createControls(gridComposite, this);
		registerDefaultErrorIcons(columnItem, "Column not found", "");

		trueValueItem = new TextFieldPropertyItem("db:trueValue", "True Value", false, externalEditorsCount);
		trueValueItem.createControls(gridComposite, this);
		
		falseValueItem = new TextFieldPropertyItem("db:falseValue", "False Value", false, externalEditorsCount);
		falseValueItem.createControls(gridComposite, this);
		
		charLengthItem = new TextFieldPropertyItem("db:charLength", "Fixed Char Length", false, externalEditorsCount);
		charLengthItem.createControls(gridComposite, this);
		
		hibernateTypeItem = new TextFieldPropertyItem("db:hibernateType", "Hibernate Type", false, externalEditorsCount);
		hibernateTypeItem.createControls(gridComposite, this );
		
		idGeneratorItem = new ComboPropertyItem("db:idGenerator", "ID Generator", externalEditorsCount);
		idGeneratorItem.createControls(gridComposite, this);
		
		sequenceItem = new ComboPropertyItem("db:sequenceName", "Sequence Name", externalEditorsCount);
		sequenceItem.createControls(gridComposite, this);
	}	

	@Override
	@SuppressWarnings("unchecked")
	protected void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent,
			boolean isEditableProject, IMFRootElement rootElement, IProject[] referencedProjects) {
		
		// Schema and table are resolved for this attribute, while the database comes from the
		// parent element and may be null, which the column check below allows.
		String currentSchema = DataModelHelper.getCurrentSchema(model);
		IDatabase database	 = DataModelHelper.getRefreshedMappingDatabase(model.getParentElement());
		// refresh schema
		refreshSchemaItem(model, database, "@db:schema" , schemaItem, isEditableProject);
		// refresh table
		refreshTableItem(model, currentSchema, database, tableItem, isEditableProject);
		// refresh column
		String currentTable = DataModelHelper.getCurrentTable(model);
		refreshColumnItem(model, currentTable, currentSchema, database, columnItem, isEditableProject);
		// The column is enabled only with a database, no derivationQuery and a resolved table; an
		// empty current table leaves it disabled even when the database exists.
		columnItem.setEnabled((database != null) && model.valueOf("@derivationQuery").equals("") && !currentTable.equals(""));
	
		// refresh True Value, False Value, Char Length and Hibernate Type		
    boolean dbRefreshed = DataModelHelper.isDBRefreshed(database);
  	// A key is composite when the parent holds more than one Attribute with key='true'; two key
  	// attributes give size 2, so compositeKey is true.
  	boolean compositeKey = model.getParentElement().selectElements("Attribute[@key = 'true']").size() > 1;  	
  	// Mapped means @db:column holds non-blank text; whitespace alone does not count.
  	boolean isMapped = !StringUtils.isBlank(model.valueOf("@db:column"));
	  boolean isBoolean = model.valueOf("@type").equals(DataModelHelper.AttributeType.BOOLEAN.getName());
		boolean isString =  model.valueOf("@type").equals(DataModelHelper.AttributeType.STRING.getName());
		boolean isPassword = model.valueOf("@type").equals(DataModelHelper.AttributeType.PASSWORD.getName());	
		boolean isBLOB = model.valueOf("@type").equals(DataModelHelper.AttributeType.BLOB.getName());
		boolean isURL = model.valueOf("@type").equals(DataModelHelper.AttributeType.URL.getName());
		boolean hasCustomType = !model.valueOf("@db:hibernateType").equals("");
		
		// Text is reloaded only for the fields this type uses; the others keep their previous text
		// and are disabled just below.
		if (isBoolean) {
			trueValueItem.setText(model.valueOf("@db:trueValue"));
			falseValueItem.setText(model.valueOf("@db:falseValue"));
		} else if (isString || isPassword || isURL || isBLOB) {
			charLengthItem.setText(model.valueOf("@db:charLength"));
		}		
		hibernateTypeItem.setText(model.valueOf("@db:hibernateType"));
		// A non-empty Hibernate type disables the true, false and char length fields whatever the
		// attribute type.
		trueValueItem.setEnabled(!hasCustomType && isBoolean);
		falseValueItem.setEnabled(!hasCustomType && isBoolean);
		charLengthItem.setEnabled(!hasCustomType && (isString || isPassword || isURL || isBLOB));
		
		// refresh ID Generator and Sequence Name
		String currentGenerator = model.valueOf("@db:idGenerator");				
		String currentSequence = model.valueOf("@db:sequenceName");
		String defaultIDGen = DataModelHelper.IDGenerator.INCREMENT.value;
		
		// INCREMENT stays the default only for a single INTEGER key; a STRING key, or any
		// attribute in a composite key, defaults to ASSIGNED.
		if (compositeKey || !model.valueOf("@type").equals(DataModelHelper.AttributeType.INTEGER.getName())) {
			defaultIDGen = DataModelHelper.IDGenerator.ASSIGNED.value;
		}
		
		if (!compositeKey) {
			// add ID generators to combo idGeneratorItem
			DataModelHelper.IDGenerator[] generators = DataModelHelper.getIDGenerators((IAttribute)model);						
			// The arrays are one longer than the generator list, so index 0 holds the blank entry;
			// with three generators both arrays have four slots and generator i goes to slot i+1.
			String[] labels = new String[generators.length + 1];
			String[] values = new String[generators.length + 1];
			labels[0] = "";
			values[0] = "";
			
			for (int i=0;i<generators.length;i++) {										
				labels[i+1] = generators[i].label;
				values[i+1] = generators[i].value;
			}
			idGeneratorItem.setItems(values, labels, currentGenerator, defaultIDGen, "");
			idGeneratorItem.setEnabled(true);
		
			// refresh sequence
			if (dbRefreshed) {
				// Sequences are listed only when the database is refreshed and the stored
				// generator is SEQUENCE, with a blank entry prepended by ArrayUtils.add; otherwise
				// the combo is disabled and its items are not reloaded.
				boolean isSequence = currentGenerator.equals(DataModelHelper.IDGenerator.SEQUENCE.value);
				String[] sequences = DataModelHelper.getSequences(database, currentSchema);	
				if (isSequence) {
					sequenceItem.setEnabled(true);
					sequenceItem.setItems((String[])ArrayUtils.add(sequences, 0, ""), currentSequence, "", "");
				}
				sequenceItem.setEnabled(isSequence);
			} else {
				sequenceItem.setEnabled(false);
			}
			// The stored sequence name is written even when the combo is disabled, so it stays
			// visible.
			sequenceItem.setText(currentSequence);
			
		} else {
			// With a composite key only ASSIGNED is offered, preselected as both current and
			// default value, and the combo is disabled.
			String[] labels = new String[] {DataModelHelper.IDGenerator.ASSIGNED.label};
			String[] values = new String[] {DataModelHelper.IDGenerator.ASSIGNED.value};
			idGeneratorItem.setItems(values, labels, values[0], values[0], "");
			idGeneratorItem.setEnabled(false);
		}	
		
		// A mapped attribute whose database is not refreshed gets its generator locked, overriding
		// the enabling above.
		if (isMapped && !dbRefreshed) {
			idGeneratorItem.setEnabled(false);
		}

		// Schema, table and column received isEditableProject through their refresh helpers; this
		// block locks the remaining fields.
		if (!isEditableProject){
			trueValueItem.setReadOnly(true);
			falseValueItem.setReadOnly(true);
			charLengthItem.setReadOnly(true);
			hibernateTypeItem.setReadOnly(true);
			idGeneratorItem.setEditable(false);
			sequenceItem.setEditable(false);		
		}
	}
}
