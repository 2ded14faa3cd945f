/*
 * Shows a property section with one parameter-ordering editor and a comment item for the selected
 * node. createControls builds the editor and keeps it in a field. refresh then loads the current
 * selection into that editor, so createControls must have run first or refresh fails on the null
 * field.
 */
package com.cyderex.bpm.ui.properties;

import com.cyderex.bpm.ui.properties.items.OrderingPropertyItem;
import com.cyderex.bpm.ui.properties.items.ParametersOrderingPropertyItem;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;

public class EmbeddedProcessPropertySection extends AbstractBPMNodePropertySection {
    private OrderingPropertyItem parameterOrderingItem;

	@Override
	public void createControls(Composite parent, TabbedPropertySheetPage tabbedPropertySheetPage) {
		super.createControls(parent, tabbedPropertySheetPage);
		Composite composite = getWidgetHelper().createMainGridComposite(parent);

		// Passed unchanged both to the ordering editor and to the comment item.
		int externalEditorsCount = 1;
		
		this.parameterOrderingItem = new ParametersOrderingPropertyItem(externalEditorsCount);
		this.parameterOrderingItem.createControls(composite, this);
		
		appendShowCommentItem(composite, externalEditorsCount);
	}
	
    @Override
    protected void refresh(List<IMFElement> models, IMFElement model,
			IMFElement commonParent, boolean isEditableProject,
			IMFRootElement rootElement, IProject[] referencedProjects) {
		super.refresh(models, model, null);
		this.parameterOrderingItem.refresh(models, model, commonParent, null);
		// A project that cannot be edited locks the ordering editor. An editable project leaves
		// its state as it was.
		if (!isEditableProject) {
			this.parameterOrderingItem.setEditable(false);
		}
    }
    
}
