/*
 * A section with no items. It creates the main grid composite and leaves refresh empty, so nothing
 * is shown or editable for the selection.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;

/**
 * This is the section for service data providers properties.
 */
public class ServiceDataProvidersPropertySection extends AbstractWebMLPropertySection {

	@Override
	public void createControls( Composite parent,TabbedPropertySheetPage tabbedPropertySheetPage ) 
	{
		super.createControls( parent,tabbedPropertySheetPage );
		// The composite is not stored and nothing is placed in it.
		getWidgetHelper().createMainGridComposite( parent );
	}
	
	/**
	 * Left empty because the section has no items to update.
	 */
	@Override
	protected void refresh( List<IMFElement> models,IMFElement model,IMFElement commonParent,boolean isEditableProject,
			IMFRootElement rootElement,IProject[] referencedProjects ) {
		
	}
}
