/*
 * Builds and refreshes the property sheet section for an intermediate throwing multiple node.
 * createControls lays out id, code, name, instance name and show-comment items in one grid, and
 * refresh loads the selected model into each item and applies the editable flag. createControls
 * must run first, because refresh uses the item fields it assigns.
 */
package com.cyderex.bpm.ui.properties;

import com.cyderex.bpm.ui.properties.items.InstanceNamePropertyItem;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.properties.IdPropertyItem;
import com.cyderex.commons.mf.ui.properties.TextFieldPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;

public class IntermediateThrowingMultiplePropertySection extends AbstractBPMNodePropertySection {

	/**
	 * Id property item
	 */
	private IdPropertyItem idItem;
	/**
	 * Code property item
	 */
	private TextFieldPropertyItem codeItem;
	/**
	 * Name property item
	 */
	private TextFieldPropertyItem nameItem;
	/**
	 * Instance name property item
	 */
	private InstanceNamePropertyItem instanceNameItem;

	/* (non-Javadoc)
	 * @see com.cyderex.commons.mf.ui.properties.MFPropertySection#createControls(org.eclipse.swt.widgets.Composite, com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage)
	 */
	public void createControls(Composite parent,
			TabbedPropertySheetPage aTabbedPropertySheetPage) {
		super.createControls(parent, aTabbedPropertySheetPage);

		Composite gridComposite = getWidgetHelper().createMainGridComposite(parent);

		// One shared count is handed to every item below and to the comment item, so every row is
		// built with the same number of extra editor links.
		final int externalEditorsCount = 1;

		idItem = new IdPropertyItem(externalEditorsCount);
		idItem.createControls(gridComposite, this);

		codeItem = new TextFieldPropertyItem("code", "Code",
				false, externalEditorsCount);
		codeItem.createControls(gridComposite, this);

		nameItem = new TextFieldPropertyItem("name", "Name",
				false, externalEditorsCount);
		nameItem.createControls(gridComposite, this);

		instanceNameItem = new InstanceNamePropertyItem(
				externalEditorsCount);
		instanceNameItem.createControls(gridComposite, this);
		// The default is the literal template text shown, and it is set only after the item's
		// controls exist.
		instanceNameItem.setDefaultValue("${activityName}");

		appendShowCommentItem(gridComposite, externalEditorsCount);
	}

	protected void refresh(List<IMFElement> allReferenced, IMFElement model,
			IMFElement rootDocument, boolean isEditable, IMFRootElement dummy, IProject[] dummy2) {

		super.refresh(allReferenced, model, null);
		idItem.refresh(allReferenced, model, rootDocument, null);
		codeItem.refresh(allReferenced, model, rootDocument, null);
		nameItem.refresh(allReferenced, model, rootDocument, null);
		instanceNameItem.refresh(allReferenced, model, rootDocument,
				null);

		// Instance name follows isEditable in both directions on every refresh, unlike code and
		// name below.
		instanceNameItem.setEnabled(isEditable);

		// Code and name are only ever switched to read-only here, so an editable node leaves them
		// in whatever state they already had.
		if (!isEditable) {
			codeItem.setReadOnly(true);
			nameItem.setReadOnly(true);
		}
	}
}
