/*
 * Edits the storage settings of a BLOB attribute: storage type, BLOB column, upload path, upload
 * and delete policies, and file uploader. refresh resolves an imported attribute to its source and
 * shows that source's values with everything disabled. It then derives a file-type flag that
 * decides which items apply. BLOB column choices come from the mapped database only for non-file,
 * non-derived attributes whose database has been refreshed. A non-editable project locks the items
 * that accept input.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.MFImages;
import com.cyderex.commons.mf.ui.properties.ComboPropertyItem;
import com.cyderex.commons.mf.ui.properties.TextFieldPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.ide.core.DataModelHelper;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.IColumn;
import com.cyderex.ide.model.IDBMetaData;
import com.cyderex.ide.model.IDatabase;
import com.cyderex.ide.ui.properties.items.DBElementPropertyItem;

import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;

public class BLOBAttributePropertySection extends
		AbstractWebMLPropertySection {

	private ComboPropertyItem storageTypeItem;
	private DBElementPropertyItem blobColumnItem;
	private TextFieldPropertyItem uploadPathItem;
	private ComboPropertyItem uploadPolicyItem;
	private ComboPropertyItem deletePolicyItem;
	private TextFieldPropertyItem fileUploader;
	
	/**
	 * The value and label arrays are parallel; the same holds for the delete policy pair below.
	 */
	private static final String[] UPLOAD_POLICIES =
			new String[] {"managed", "overwrite", "failOnOverwrite"};
	private static final String[] UPLOAD_POLICIES_LABELS =
			new String[] {"Managed", "Overwrite", "Fail On Overwrite"};
	
	private static final String[] DELETE_POLICIES =
			new String[] {"none", "delete"};
	private static final String[] DELETE_POLICIES_LABELS =
			new String[] {"None", "Delete"};

	@Override
	public void createControls(Composite parent,
			TabbedPropertySheetPage tabbedPropertySheetPage) {
		super.createControls(parent, tabbedPropertySheetPage);
		Composite gridComposite = getWidgetHelper()
				.createMainGridComposite(parent);
		int externalEditorsCount = 1;

		this.storageTypeItem = new ComboPropertyItem("storageType",
				"Storage Type", externalEditorsCount);
		this.storageTypeItem.createControls(gridComposite, this);
		// Storage types come from DataModelHelper, and "file" is the default.
		this.storageTypeItem.setItems(DataModelHelper.BLOB_STORAGE_TYPES,
				"file", "", "");
		registerDefaultErrorIcons(this.storageTypeItem, "Invalid storage type",
				"");
		// An inherited but empty storage type is flagged with the error overlay and "Invalid
		// type".
		this.storageTypeItem.registerIconImage(ComboPropertyItem.Status.INHERITED_EMPTY, MFImages.get(MFImages.Key.ERROR_OVR));
		this.storageTypeItem.registerIconToolTipText(ComboPropertyItem.Status.INHERITED_EMPTY, "Invalid type");

		this.blobColumnItem = new DBElementPropertyItem("db:blobColumn",
				"BLOB Column", externalEditorsCount) {
			// Overridden to return true, so the column item accepts an error status even when it
			// is not editable.
			protected boolean accectErrorStatusIfNotEditable() {
				return true;
			}
		};
		this.blobColumnItem.createControls(gridComposite, this);
		
		this.uploadPathItem = new TextFieldPropertyItem("uploadPath", "Upload Path",
				false, externalEditorsCount);
		this.uploadPathItem.createControls(gridComposite, this);
		
		this.uploadPolicyItem = new ComboPropertyItem("uploadPolicy",
				"Upload Policy", externalEditorsCount);
		this.uploadPolicyItem.createControls(gridComposite, this);
		this.uploadPolicyItem.setItems(UPLOAD_POLICIES, UPLOAD_POLICIES_LABELS,
				"managed", "", "");
		
		this.deletePolicyItem = new ComboPropertyItem("deletePolicy",
				"Delete Policy", externalEditorsCount);
		this.deletePolicyItem.createControls(gridComposite, this);
		this.deletePolicyItem.setItems(DELETE_POLICIES, DELETE_POLICIES_LABELS,
				"none", "", "");
		
		this.fileUploader = new TextFieldPropertyItem("fileUploader",
				"File Uploader", false, externalEditorsCount);
		this.fileUploader.createControls(gridComposite, this);
	}

	protected void refresh(List<IMFElement> models, IMFElement model,
			IMFElement commonParent, boolean isEditableProject,
			IMFRootElement rootElement, IProject[] referencedProjects) {
		boolean disableAll = false;

		IAttribute attribute = (IAttribute) model;
		// When the attribute is imported from elsewhere, the source attribute's values are shown
		// instead and every item is disabled.
		IAttribute importedAttribute = DataModelHelper.getImportedAttribute(attribute);
		if (importedAttribute != null && importedAttribute != attribute) {
			attribute = importedAttribute;
			disableAll = true;
		}
		
		boolean derived = !StringUtils.isBlank(attribute.valueOf("@derivationQuery"));
		boolean isVolatile = DataModelHelper.isVolatile(attribute);
		// A missing storage type counts as "file". Example: storageType "db" on a non-volatile
		// attribute gives fileType false, so the policies are blanked and disabled and the column
		// list is loaded from the database.
		String storageType = StringUtils.defaultIfEmpty(
				attribute.valueOf("@storageType"),
				"file");
		boolean fileType = "file".equals(storageType) || isVolatile;
		
		// Storage Type: enabled iff not an imported attribute and not a derived one
		if (isVolatile) {
			this.storageTypeItem.setText("file");
			this.storageTypeItem.setEnabled(false);
			this.storageTypeItem.setEditable(false);
			this.blobColumnItem.setEnabled(false);
		} else {
			// Derived attributes also lock the storage type.
			this.storageTypeItem.setEnabled(!disableAll && !derived);
			this.storageTypeItem.setEditable(!disableAll && !derived);
			this.storageTypeItem.setText(storageType);
			
			refreshBLOBColumnItem(attribute, fileType);
		} 
		
		// Applied after refreshBLOBColumnItem, which may have enabled the column item.
		if (disableAll) {
			this.blobColumnItem.setEnabled(false);
		}
		
		this.uploadPathItem.setText(attribute.valueOf("@uploadPath"));
		// Policies apply only to file storage; otherwise they are shown blank rather than with
		// their defaults.
		String uploadPolicy = fileType ? StringUtils.defaultIfEmpty(
				attribute.valueOf("@uploadPolicy"),
				"managed") : "";
		String deletePolicy = fileType ? StringUtils.defaultIfEmpty(
				attribute.valueOf("@deletePolicy"),
				"none") : "";
		this.uploadPolicyItem.setText(uploadPolicy);
		this.deletePolicyItem.setText(deletePolicy);
		// In imported attributes, upload and delete policies are not
		// editable. They are enabled or not depending from file type
		this.uploadPathItem.setEnabled(fileType && !disableAll);
		this.uploadPolicyItem.setEnabled(fileType && !disableAll);
		this.deletePolicyItem.setEnabled(fileType && !disableAll);
		
		this.fileUploader.setEditable(fileType && !disableAll);
		this.fileUploader.setEnabled(fileType && !disableAll);
		if (fileType) {
			this.fileUploader.setText(attribute.valueOf("@fileUploader"));
		}
		
		// Only items that accept input are locked; the BLOB column item is left as refreshed
		// above.
		if (!isEditableProject) {
			this.storageTypeItem.setEditable(false);
			this.uploadPathItem.setReadOnly(true);
			this.uploadPolicyItem.setEditable(false);
			this.deletePolicyItem.setEditable(false);
			this.fileUploader.setEditable(false);
		}
	}

	/**
	 * Offers sorted column names from the current schema and table only when the mapping database
	 * has been refreshed, storage is not file and the attribute is not derived. Otherwise the list
	 * is empty and disabled, but the stored column name is still shown.
	 */
	private final void refreshBLOBColumnItem(IMFElement attribute, boolean isFileType) {
		IDatabase db = DataModelHelper.getMappingDatabase(attribute);
		String colName = attribute.valueOf("@db:blobColumn");
		if (DataModelHelper.isDBRefreshed(db) && !isFileType && attribute.valueOf("@derivationQuery").equals("")) {
			IDBMetaData dbMetaData = db.getDBMetaData();
			String schema = DataModelHelper.getCurrentSchema(attribute);
			String table = DataModelHelper.getCurrentTable(attribute);
			List<IColumn> cols = DataModelHelper.getColumns(dbMetaData, schema,
					table);

			List<String> names = DataModelHelper.getColumnNames(cols, true);
			Collections.sort(names);
			this.blobColumnItem.setItems(names
					.toArray(ArrayUtils.EMPTY_STRING_ARRAY), colName, "", "");
			this.blobColumnItem.setElements(cols, colName);
			this.blobColumnItem.setEnabled(true);
		} else {
			this.blobColumnItem.setItems(ArrayUtils.EMPTY_STRING_ARRAY,
					colName, "", "");
			this.blobColumnItem.setEnabled(false);
		}
	}

}
