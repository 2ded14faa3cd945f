/*
 * Shows the id and name of a running profile. createControls builds both items into one grid.
 * refresh loads them from the selected element and locks the name when the project cannot be
 * edited.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.properties.IdPropertyItem;
import com.cyderex.commons.mf.ui.properties.TextFieldPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;

/**
 * This is the section for running profile properties.
 */
public class RunningProfilePropertySection
		extends AbstractWebMLPropertySection {

	/**
	 * The item for editing the id.
	 */
	private IdPropertyItem idItem;

	/**
	 * The item for editing the running profile name.
	 */
	private TextFieldPropertyItem nameItem;

	@Override
	public void createControls(Composite parent,TabbedPropertySheetPage tabbedPropertySheetPage)
	{
		super.createControls(parent, tabbedPropertySheetPage);
		Composite gridComposite = getWidgetHelper().createMainGridComposite(parent);
		// Both items of this section get this count.
		int externalEditorsCount = 1;

		idItem = new IdPropertyItem( externalEditorsCount );
		idItem.createControls( gridComposite,this );

		nameItem = new TextFieldPropertyItem( "name","Name",false,
				externalEditorsCount );
		nameItem.createControls( gridComposite,this );
	}

	@Override
	protected void refresh( List<IMFElement> models,IMFElement model,IMFElement commonParent,boolean isEditableProject,
			IMFRootElement rootElement,IProject[] referencedProjects ) {
		// Both items are refreshed with the selection and common parent, with null as the last
		// argument.
		idItem.refresh( models,model,commonParent, null );
		nameItem.refresh( models,model,commonParent, null );
		
		// Only the name is locked; the id item gets no read-only call.
		if( !isEditableProject ) {
			nameItem.setReadOnly( true );
		}
	}
}
