/*
 * Presents a database's metadata as eight text fields in one grid: product name and version,
 * driver name and its versions, identifier quote string and transaction level. createControls
 * builds them in row order and must run before refresh, which uses the fields it assigns. refresh
 * reloads each field from the selection and makes all of them read-only when the project is not
 * editable.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.properties.TextFieldPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;

public class DBMetaDataMappingPropertySection extends AbstractWebMLPropertySection {
	
	/**
	 * Each item binds the attribute named by the first argument of its constructor and shows the
	 * second argument as its label.
	 */
	private TextFieldPropertyItem productNameItem;
	private TextFieldPropertyItem productVersionItem;
	private TextFieldPropertyItem driverNameItem;
	private TextFieldPropertyItem driverVersionItem;
	private TextFieldPropertyItem driverMajorVersionItem;
	private TextFieldPropertyItem driverMinorVersionItem;
	private TextFieldPropertyItem identifierQuoteStringItem;
	private TextFieldPropertyItem transactionLevelItem;

	@Override
	public void createControls(Composite parent, TabbedPropertySheetPage aTabbedPropertySheetPage) {
		super.createControls(parent, aTabbedPropertySheetPage);
		
		Composite gridComposite = getWidgetHelper().createMainGridComposite(parent);
		// The same zero count is passed to all eight items.
		int externalEditorsCount = 0;
		productNameItem = new TextFieldPropertyItem("productName", "Product Name", true, externalEditorsCount);
		productNameItem.createControls(gridComposite, this);
		productVersionItem = new TextFieldPropertyItem("productVersion", "Product Version", true, externalEditorsCount);
		productVersionItem.createControls(gridComposite, this);
		driverNameItem = new TextFieldPropertyItem("driverName", "Driver Name", true, externalEditorsCount);
		driverNameItem.createControls(gridComposite, this);
		driverVersionItem = new TextFieldPropertyItem("driverVersion", "Driver Version", true, externalEditorsCount);
		driverVersionItem.createControls(gridComposite, this);
		driverMajorVersionItem = new TextFieldPropertyItem("driverMajorVersion", "Driver Major Version", true, externalEditorsCount);
		driverMajorVersionItem.createControls(gridComposite, this);
		driverMinorVersionItem = new TextFieldPropertyItem("driverMinorVersion", "Driver Minor Version", true, externalEditorsCount);
		driverMinorVersionItem.createControls(gridComposite, this);
		identifierQuoteStringItem = new TextFieldPropertyItem("identifierQuoteString", "Identifier Quote", true, externalEditorsCount);
		identifierQuoteStringItem.createControls(gridComposite, this);
		transactionLevelItem = new TextFieldPropertyItem("transactionLevel", "Transaction Level", true, externalEditorsCount);
		transactionLevelItem.createControls(gridComposite, this);
	}

	protected void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent, 
			boolean isEditableProject, IMFRootElement rootElement, IProject[] referencedProjects) {
		// Every item is refreshed with the whole selection, the primary model and their common
		// parent, with null as the last argument.
		productNameItem.refresh(models, model, commonParent, null);	
		productVersionItem.refresh(models, model, commonParent, null);		
		driverNameItem.refresh(models, model, commonParent, null);
		driverVersionItem.refresh(models, model, commonParent, null);
		driverMajorVersionItem.refresh(models, model, commonParent, null);
		driverMinorVersionItem.refresh(models, model, commonParent, null);
		identifierQuoteStringItem.refresh(models, model, commonParent, null);
		transactionLevelItem.refresh(models, model, commonParent, null);
		// Read-only is applied only when the project is not editable, and only after all fields
		// have loaded their values.
		if (!isEditableProject) {
			productNameItem.setReadOnly(true);
			productVersionItem.setReadOnly(true);
			driverNameItem.setReadOnly(true);
			driverVersionItem.setReadOnly(true);
			driverMajorVersionItem.setReadOnly(true);
			driverMinorVersionItem.setReadOnly(true);
			identifierQuoteStringItem.setReadOnly(true);
			transactionLevelItem.setReadOnly(true);
		}
	}
	
}
