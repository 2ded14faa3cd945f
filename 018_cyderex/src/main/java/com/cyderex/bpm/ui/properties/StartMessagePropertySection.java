/*
 * Builds and fills the property sheet for a message start node. The shared id, code, name,
 * instance name, custom module and rollback items are followed by a separated Invocation Style
 * group holding REST and SOAP flags. createControls creates and stores every item except the
 * separator, and refresh later reads each stored field, so createControls must run first. When the
 * project is not editable, only code, name and rollback policy are locked, and the instance name
 * item is disabled.
 */
package com.cyderex.bpm.ui.properties;

import com.cyderex.bpm.core.BPMHelper;
import com.cyderex.bpm.ui.properties.items.InstanceNamePropertyItem;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.properties.ComboPropertyItem;
import com.cyderex.commons.mf.ui.properties.IdPropertyItem;
import com.cyderex.commons.mf.ui.properties.NewBooleanPropertyItem;
import com.cyderex.commons.mf.ui.properties.SeparatorPropertyItem;
import com.cyderex.commons.mf.ui.properties.TextFieldPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;

public class StartMessagePropertySection extends AbstractBPMNodePropertySection {

	private IdPropertyItem idItem;

	private TextFieldPropertyItem codeItem;

	private TextFieldPropertyItem nameItem;

	private NewBooleanPropertyItem customModuleItem;

	private InstanceNamePropertyItem instanceNameItem;

	/**
	 * REST and SOAP are two separate boolean items bound to restInvocation and soapInvocation.
	 * This section adds no rule linking their values.
	 */
	private NewBooleanPropertyItem restInvocationStyleItem;

	private NewBooleanPropertyItem soapInvocationStyleItem;

	private ComboPropertyItem rollbackPolicyItem; // NOSONAR

	@Override
	public void createControls(final Composite parent, final TabbedPropertySheetPage tabbedPropertySheetPage) {
		super.createControls(parent, tabbedPropertySheetPage);
		final Composite gridComposite = getWidgetHelper().createMainGridComposite(parent);
		// One shared count of 1 is passed to every item, including the show-comment item at the
		// end.
		int externalEditorsCount = 1;

		idItem = new IdPropertyItem(externalEditorsCount);
		idItem.createControls(gridComposite, this);

		codeItem = new TextFieldPropertyItem("code", "Code", false, externalEditorsCount); //$NON-NLS-1$
		codeItem.createControls(gridComposite, this);

		nameItem = new TextFieldPropertyItem("name", "Name", false, externalEditorsCount); //$NON-NLS-1$
		nameItem.createControls(gridComposite, this);

		instanceNameItem = new InstanceNamePropertyItem(externalEditorsCount);
		instanceNameItem.createControls(gridComposite, this);
		instanceNameItem.setDefaultValue("${activityName}");

		customModuleItem = new NewBooleanPropertyItem("customModule",
				"Custom Module", externalEditorsCount);
		customModuleItem.createControls(gridComposite, this);

		rollbackPolicyItem = new ComboPropertyItem("rollbackPolicy",
				"Rollback Policy", externalEditorsCount, false); //$NON-NLS-1$

		rollbackPolicyItem.createControls(gridComposite, this);
		rollbackPolicyItem.setItems(ROLLBACK_POLICY_VALUES, ROLLBACK_POLICY_LABELS, "", "", ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

		// The separator is not kept in a field and refresh never updates it. Its only role is to
		// head the REST and SOAP rows created after it, so those two must stay below this line to
		// appear under the heading.
		new SeparatorPropertyItem("Invocation Style").createControls(gridComposite, this);

		restInvocationStyleItem = new NewBooleanPropertyItem("restInvocation",
				"REST", externalEditorsCount);
		restInvocationStyleItem.createControls(gridComposite, this);

		soapInvocationStyleItem = new NewBooleanPropertyItem("soapInvocation",
				"SOAP", externalEditorsCount);
		soapInvocationStyleItem.createControls(gridComposite, this);

		appendShowCommentItem(gridComposite, externalEditorsCount);

	}

	protected void refresh(final List<IMFElement> models, final IMFElement model, final IMFElement commonParent, final boolean isEditableProject,
			final IMFRootElement rootElement, IProject[] referencedProjects) {
		// The base refresh gets only models, model and null. The remaining parameters are not
		// passed on.
		super.refresh(models, model, null);
		idItem.refresh(models, model, commonParent, null);
		codeItem.refresh(models, model, commonParent, null);
		nameItem.refresh(models, model, commonParent, null);
		instanceNameItem.refresh(models, model, commonParent, null);
		instanceNameItem.setEnabled(isEditableProject);
		customModuleItem.refresh(models, model, commonParent, null);

		// Both invocation flags are refreshed from the same selected element as the other items,
		// independently of each other.
		restInvocationStyleItem.refresh(models, model, commonParent, null);
		soapInvocationStyleItem.refresh(models, model, commonParent, null);
		// The inherited policy is taken from the parent element with "" as its default argument.
		// The node's own @rollbackPolicy, that value and the label None then go to setText
		// together.
		String rollbackPolicy = BPMHelper.getInheritedAttributeValue(model.getParentElement(), "rollbackPolicy", "");
		rollbackPolicyItem.setText(model.valueOf("@rollbackPolicy"), rollbackPolicy, "None");

		// Only code, name and rollback policy are locked here. Custom module and the two
		// invocation flags keep whatever state refresh left them in, and the instance name item
		// follows setEnabled above.
		if (!isEditableProject) {
			codeItem.setReadOnly(true);
			nameItem.setReadOnly(true);
			rollbackPolicyItem.setEditable(false);
		}

	}

}
