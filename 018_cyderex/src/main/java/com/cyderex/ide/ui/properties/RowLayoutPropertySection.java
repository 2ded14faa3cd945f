/*
 * Shows a single computed item for a row layout element: its number of cells. The count is
 * produced by a query, not read from an attribute, and refresh only updates that item.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.properties.TextFieldPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.generator.helpers.LayoutUtils;

import java.util.List;

import org.eclipse.swt.widgets.Composite;

/**
 * This is the section to edit row layout properties. 
 */
public class RowLayoutPropertySection extends AbstractLayoutPropertySection {

	private TextFieldPropertyItem cellCountItem;

	@Override
	public void createControls( Composite parent,TabbedPropertySheetPage tabbedPropertySheetPage )
	{
		super.createControls( parent,tabbedPropertySheetPage );
		Composite gridComposite = getWidgetHelper()
				.createMainGridComposite( parent );
		// Here the count is 0, while the other sections pass 1 or 2.
		int externalEditorsCount = 0;
		
		cellCountItem = new TextFieldPropertyItem( "cellCount","Nr. of Cells",true,
				externalEditorsCount ) {

			@Override
			public String getModelValue( IMFElement model ) {
				// Returns the count of layout:Cell children as text; for example, a row with three
				// cells shows "3".
				return model.valueOf( "count(layout:Cell)" );
			}
		};
		cellCountItem.createControls( gridComposite,this);
	}

	@Override
	protected void refresh( List<IMFElement> models,IMFElement model,IMFElement commonParent,
			boolean isEditableProject,LayoutUtils layoutHelper ) {
		
		// isEditableProject and layoutHelper are not used here.
		cellCountItem.refresh( models,model,commonParent, null );		
	}
}
