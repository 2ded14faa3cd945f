/*
 * Builds and refreshes the property sheet of a hybrid module itself: id, name, landmarks, the
 * content page reference and running profiles. createControls creates each item once in one grid.
 * refresh reloads all of them from the selected module and, on a non-editable project, locks name,
 * landmarks and content page. The contentPage item shows the module attribute that
 * HybridModulePagePropertySection writes when a page is checked as content page.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.MFImages;
import com.cyderex.commons.mf.ui.properties.IdPropertyItem;
import com.cyderex.commons.mf.ui.properties.TextFieldPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.properties.items.LandmarksPropertyItem;
import com.cyderex.ide.ui.properties.items.PagePropertyItem;
import com.cyderex.ide.ui.properties.items.RunningProfilesPropertyItem;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;

public class HybridModulePropertySection extends AbstractWebMLPropertySection {
	private IdPropertyItem idItem;
	private TextFieldPropertyItem nameItem;
	private LandmarksPropertyItem landmarksItem;
	private PagePropertyItem contentPageItem;
	private RunningProfilesPropertyItem runningProfilesItem;

	@Override
	public void createControls(Composite parent, TabbedPropertySheetPage aTabbedPropertySheetPage) {
		super.createControls(parent, aTabbedPropertySheetPage);

		Composite gridComposite = getWidgetHelper().createMainGridComposite(parent);	
		int externalEditorsCount=3;
		idItem = new IdPropertyItem(externalEditorsCount);
		idItem.createControls(gridComposite, this);
		
		nameItem = new TextFieldPropertyItem("name", "Name", false, externalEditorsCount);
		nameItem.createControls(gridComposite, this);
		
    landmarksItem = new LandmarksPropertyItem(externalEditorsCount);
		landmarksItem.createControls(gridComposite, this);

		// Configured with the caption Jump to Content Page and the content page icon, next to the
		// module's contentPage value.
		contentPageItem = new PagePropertyItem("contentPage", "Content Page", false, true, true, externalEditorsCount, "Jump to Content Page", WebMLImages.get(WebMLImages.Key.CONTENT_PAGE), MFImages.get(MFImages.Key.BROWSE_DIS));
		contentPageItem.createControls(gridComposite, this);
		
		runningProfilesItem = new RunningProfilesPropertyItem("runningProfiles", "Running Profiles", true, externalEditorsCount);
		runningProfilesItem.createControls(gridComposite, this);
	}


	@Override
	protected void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent,
			boolean isEditableProject, IMFRootElement rootElement, IProject[] referencedProjects) {
		idItem.refresh(models, model, commonParent, null);		
		nameItem.refresh(models, model, commonParent, null);
		landmarksItem.refresh(models, model, commonParent, null);
		contentPageItem.refresh(models, model, commonParent, null);
		// Enabled on every refresh whatever the project state; on a non-editable project it is
		// made non-editable below instead.
		contentPageItem.setEnabled(true);
		
		runningProfilesItem.refresh(models, model, commonParent, null);

		// Id and running profiles are not locked here, unlike the page section, which locks its id
		// as well.
		if (!isEditableProject){
			nameItem.setReadOnly(true);
			landmarksItem.setEditable(false);
			contentPageItem.setEditable(false);
		}
	}
}
