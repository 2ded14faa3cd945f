/*
 * Offers one item showing the current running profile. It is built once in createControls and
 * refreshed from the selection on each refresh, with no handling for projects that cannot be
 * edited.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.ide.ui.properties.items.RunningProfilesPropertyItem;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;

/**
 * This is the section for running profiles properties.
 */
public class RunningProfilesPropertySection
		extends AbstractWebMLPropertySection {

	private RunningProfilesPropertyItem currentRunningProfileItem;

	@Override
	public void createControls(Composite parent,TabbedPropertySheetPage tabbedPropertySheetPage)
	{
		super.createControls(parent, tabbedPropertySheetPage);
		Composite gridComposite = getWidgetHelper().createMainGridComposite(parent);
		int externalEditorsCount = 1;

		// Property id "current"; the item's own class decides how the value is read and edited.
		currentRunningProfileItem = new RunningProfilesPropertyItem( "current","Current Running Profile",false,
				externalEditorsCount );
		currentRunningProfileItem.createControls( gridComposite,this );
	}

	@Override
	protected void refresh( List<IMFElement> models,IMFElement model,IMFElement commonParent,boolean isEditableProject,
			IMFRootElement rootElement,IProject[] referencedProjects ) {
		// isEditableProject, rootElement and referencedProjects are not used here.
		currentRunningProfileItem.refresh( models,model,commonParent, null );
	}
}
