/*
 * Property section that lets a project pick a publish style from the style projects found in the
 * workspace, plus a show-comment option. refresh rebuilds the combo list from the workspace every
 * time it runs, so newly added style projects appear without recreating the controls. The selected
 * entry comes from the model's publishStyle attribute.
 */
package com.cyderex.bpm.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.properties.ComboPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.swt.widgets.Composite;

public class BPMProjectPublishPropertySection extends AbstractBPMNodePropertySection {
	private ComboPropertyItem styleItem;
	
	@Override
	public void createControls(Composite parent,
			TabbedPropertySheetPage aTabbedPropertySheetPage) {
		super.createControls(parent, aTabbedPropertySheetPage);
		
		Composite gridComposite = getWidgetHelper().createMainGridComposite(parent);
		int externalEditorsCount = 0;

		// Style
		styleItem = new ComboPropertyItem("publishStyle", "Publish Style", externalEditorsCount, false);
		styleItem.createControls(gridComposite, this);
		
		// Show comment
		appendShowCommentItem(gridComposite, externalEditorsCount);
	}
	
	protected void refresh(List<IMFElement> models, IMFElement model,
			IMFElement commonParent, boolean isEditableProject, IMFRootElement rootElement,
			IProject[] referencedProjects) {
		super.refresh(models, model, null);
		styleItem.setItems(getWorkspaceStyles(), model.valueOf("@publishStyle"), "", "");
		if (!isEditableProject) {
			styleItem.setEditable(false);
		}
	}
	
	private String[] getWorkspaceStyles(){
		List<String> styles = new ArrayList<String>();
		
		for(final IProject project : ResourcesPlugin.getWorkspace().getRoot().getProjects()){
			// A project whose nature cannot be read is skipped silently, so one failing project
			// does not stop the scan of the rest.
			try{
				if(project != null && project.hasNature("com.cyderex.ide.styles.wrstylenature")){
					styles.add(project.getName());
				}
			}catch(Throwable t){
				// Ignore
			}
		}
		Collections.sort(styles);
		// The empty entry is inserted after sorting so that it stays at index 0; for style
		// projects named beta and alpha the result is empty, alpha, beta.
		styles.add(0, "");
		
		return styles.toArray(ArrayUtils.EMPTY_STRING_ARRAY);
	}
}
