/*
 * Builds and refreshes the property sheet section for a message flow. It holds id and name items
 * bound to the flow's attributes, plus source and target text fields whose text is computed rather
 * than read from attributes. createControls must run before refresh, which casts the model to
 * IMessageFlow and fills all four items.
 */
package com.cyderex.bpm.ui.properties;

import com.cyderex.bpm.model.IMessageFlow;
import com.cyderex.bpm.ui.viewers.BPMElementLabelProvider;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.properties.IdPropertyItem;
import com.cyderex.commons.mf.ui.properties.TextFieldPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;

/**
 * BPM message flow property sheet.
 */
public class MessageFlowPropertySection extends AbstractBPMPropertySection {

	/**
	 * Id property item
	 */
	private IdPropertyItem idItem;
	/**
	 * Name property item
	 */
	private TextFieldPropertyItem nameItem;
	/**
	 * Source property item
	 */
	private TextFieldPropertyItem sourceItem;
	/**
	 * Target property item
	 */
	private TextFieldPropertyItem targetItem;

	/* (non-Javadoc)
	 * @see com.cyderex.commons.mf.ui.views.properties.tabbed.ITabbedPropertySection#createControls(org.eclipse.swt.widgets.Composite, com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage)
	 */
	public void createControls(Composite parent,
			TabbedPropertySheetPage aTabbedPropertySheetPage) {
		super.createControls(parent, aTabbedPropertySheetPage);

		final Composite gridComposite = getWidgetHelper().createMainGridComposite(parent);

		// No extra editor links are reserved for any item in this section.
		final int externalEditorsCount = 0;

		idItem = new IdPropertyItem(externalEditorsCount);
		idItem.createControls(gridComposite, this);

		nameItem = new TextFieldPropertyItem("name", "Name",
				false, externalEditorsCount);
		nameItem.createControls(gridComposite, this);

		sourceItem = new TextFieldPropertyItem("source", "Source",
				true, externalEditorsCount);
		sourceItem.createControls(gridComposite, this);

		targetItem = new TextFieldPropertyItem("target", "Target",
				true, externalEditorsCount);
		targetItem.createControls(gridComposite, this);
	}

	protected void refresh(List<IMFElement> allReferenced, IMFElement model,
			IMFElement rootDocument, boolean isEditable, IMFRootElement dummy, IProject[] dummy2) {
		IMessageFlow msgFlow = (IMessageFlow) model;
		idItem.refresh(allReferenced, msgFlow, rootDocument, null);
		nameItem.refresh(allReferenced, msgFlow, rootDocument, null);

		// The source shown is the flow's parent element, while the target comes from getTarget.
		// Both are rendered through the shared element label provider.
		IMFElement source = msgFlow.getParentElement();
		IMFElement target = msgFlow.getTarget();

		sourceItem.setText(BPMElementLabelProvider.INSTANCE.getText(source));
		targetItem.setText(BPMElementLabelProvider.INSTANCE.getText(target));

		// Only the locking direction is applied: id is left as refreshed, and nothing here makes
		// name, source or target writable again.
		if (!isEditable) {
			nameItem.setReadOnly(true);
			sourceItem.setReadOnly(true);
			targetItem.setReadOnly(true);
		}
	}
}
