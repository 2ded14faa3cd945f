/*
 * Edits the settings that put keywords into generated URLs: a master switch, which site view, area
 * and page keywords to include, and the separator between them. createControls builds the items
 * once in a grid, and refresh reloads each one from the element and enables the sub-options only
 * while the master switch is on. getCommand limits editing to a single selected element.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.properties.NewBooleanPropertyItem;
import com.cyderex.commons.mf.ui.properties.TextFieldPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.gef.commands.Command;
import org.eclipse.swt.widgets.Composite;

public class DefaultURLKeywordsPropertySection extends AbstractWebMLPropertySection{

	private NewBooleanPropertyItem enableURLKeywordsItem;
	private NewBooleanPropertyItem includeSiteViewKeywordsItem;
	private NewBooleanPropertyItem includeAreaKeywordsItem;
	private NewBooleanPropertyItem firstLevelAreaKeywordsItem;
	private NewBooleanPropertyItem includePageKeywordsItem;
	private TextFieldPropertyItem keywordSeparatorItem;
	
	@Override
	public void createControls(Composite parent,
			TabbedPropertySheetPage aTabbedPropertySheetPage) {
		super.createControls(parent, aTabbedPropertySheetPage);
		Composite gridComposite = getWidgetHelper().createMainGridComposite(parent);
		int externalEditorsCount = 0;
		enableURLKeywordsItem = new NewBooleanPropertyItem("enableURLKeywords", "Enable URL Keywords",
				externalEditorsCount);
		enableURLKeywordsItem.createControls(gridComposite, this);
		
		includeSiteViewKeywordsItem = new NewBooleanPropertyItem("includeSiteViewKeywords", "Site View Keywords",
				externalEditorsCount);
		includeSiteViewKeywordsItem.createControls(gridComposite, this);
		
		includeAreaKeywordsItem = new NewBooleanPropertyItem("includeAreaKeywords", "Area Keywords",
				externalEditorsCount);
		includeAreaKeywordsItem.createControls(gridComposite, this);
		
		firstLevelAreaKeywordsItem = new NewBooleanPropertyItem("firstLevelAreaKeywords", "Level 1 Area Keywords Only",
				externalEditorsCount);
		firstLevelAreaKeywordsItem.createControls(gridComposite, this);
		
		
		includePageKeywordsItem = new NewBooleanPropertyItem("includePageKeywords", "Page/Operation Keywords",
				externalEditorsCount);
		includePageKeywordsItem.createControls(gridComposite, this);
		
		keywordSeparatorItem = new TextFieldPropertyItem("keywordSeparator", "Keyword Separator", false,
				externalEditorsCount);
		keywordSeparatorItem.createControls(gridComposite, this);
		
	}

	/**
	 * Each item reloads its own attribute through refresh, and its enabled state is derived from
	 * attributes read directly with valueOf, where only the exact text "true" counts as set.
	 */
	protected void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent, boolean isEditableProject, IMFRootElement rootElement, IProject[] referencedProjects) {
		
		enableURLKeywordsItem.refresh(models, model, commonParent, null);
		boolean enableURLKeywordsValue = "true".equals(model.valueOf("@enableURLKeywords"));
		
		includeSiteViewKeywordsItem.refresh(models, model, commonParent, null);
		includeSiteViewKeywordsItem.setEnabled(enableURLKeywordsValue);
		
		includeAreaKeywordsItem.refresh(models, model, commonParent, null);
		includeAreaKeywordsItem.setEnabled(enableURLKeywordsValue);
		// The level-1 restriction only makes sense when area keywords are included, so it needs
		// both the master switch and includeAreaKeywords to be "true".
		boolean includeAreaKeywordsValue = "true".equals(model.valueOf("@includeAreaKeywords"));
		
		firstLevelAreaKeywordsItem.refresh(models, model, commonParent, null);
		firstLevelAreaKeywordsItem.setEnabled(enableURLKeywordsValue && includeAreaKeywordsValue);
		
		// Unlike the items above, these two are enabled or disabled before they are refreshed.
		includePageKeywordsItem.setEnabled(enableURLKeywordsValue);
		includePageKeywordsItem.refresh(models, model, commonParent, null);
		
		keywordSeparatorItem.setEnabled(enableURLKeywordsValue);
		keywordSeparatorItem.refresh(models, model, commonParent, null);
		
		// For non-editable projects the boolean items are made non-editable and the separator text
		// field read-only.
		if (!isEditableProject) {
			
			enableURLKeywordsItem.setEditable(false);
			includeSiteViewKeywordsItem.setEditable(false);
			includeAreaKeywordsItem.setEditable(false);
			firstLevelAreaKeywordsItem.setEditable(false);
			includePageKeywordsItem.setEditable(false);
			keywordSeparatorItem.setReadOnly(true);
		}
	}

	/**
	 * Produces an edit command only when exactly one non-null element is targeted, delegating to
	 * the three-argument parent method; with a multiple selection or a null model it returns null
	 * instead.
	 */
	@Override
	public Command getCommand(String propertyId, IMFElement model,
			Object value, boolean isSingleModel){
		if (model != null && isSingleModel){
			return super.getCommand(propertyId, model, value);
		}else{
			return null;
		}
	}
}
