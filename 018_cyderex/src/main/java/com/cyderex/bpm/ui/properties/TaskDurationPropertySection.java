/*
 * Shows a task's processing time and wait time as separate day, hour, minute and second fields. If
 * the element names a global task through a non-blank @globalTask, all eight fields show that
 * global task's values, loaded through GTsResourceCache, and are disabled. Otherwise each field
 * refreshes from the element's own attribute and stays enabled. createControls must run before
 * refresh, because refresh uses every field it assigns.
 */
package com.cyderex.bpm.ui.properties;

import com.cyderex.bpm.core.GTsResourceCache;
import com.cyderex.bpm.core.gt.GTRoot;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.properties.SeparatorPropertyItem;
import com.cyderex.commons.mf.ui.properties.TextFieldPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;

public class TaskDurationPropertySection extends AbstractBPMNodePropertySection {

	private TextFieldPropertyItem processingTimeDays;
	private TextFieldPropertyItem processingTimeHours;
	private TextFieldPropertyItem processingTimeMinutes;
	private TextFieldPropertyItem processingTimeSeconds;
	
	private TextFieldPropertyItem waitTimeDays;
	private TextFieldPropertyItem waitTimeHours;
	private TextFieldPropertyItem waitTimeMinutes;
	private TextFieldPropertyItem waitTimeSeconds;
	

	/**
	 * @see com.cyderex.bpm.ui.properties.AbstractBPMNodePropertySection#createControls(org.eclipse.swt.widgets.Composite,
	 *      com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage)
	 */
	@Override
	public void createControls(Composite parent,
			TabbedPropertySheetPage aTabbedPropertySheetPage) {
		super.createControls(parent, aTabbedPropertySheetPage);
		
		Composite gridComposite = getWidgetHelper().createMainGridComposite(parent);
		// Every row here is created with no external editors; the same zero is passed to
		// appendShowCommentItem.
		final int externalEditorsCount = 0;
		
		// The separators group the rows visually and are not kept in fields, since refresh never
		// needs them.
		new SeparatorPropertyItem("Processing Time").createControls(gridComposite, this);
		
		processingTimeDays = new TextFieldPropertyItem("processingTimeDays", "Days", false, externalEditorsCount);
		processingTimeDays.createControls(gridComposite, this);
		
		processingTimeHours = new TextFieldPropertyItem("processingTimeHours", "Hours", false, externalEditorsCount);
		processingTimeHours.createControls(gridComposite, this);
		
		processingTimeMinutes = new TextFieldPropertyItem("processingTimeMinutes", "Minutes", false, externalEditorsCount);
		processingTimeMinutes.createControls(gridComposite, this);
		
		processingTimeSeconds = new TextFieldPropertyItem("processingTimeSeconds", "Seconds", false, externalEditorsCount);
		processingTimeSeconds.createControls(gridComposite, this);
		
		new SeparatorPropertyItem("Wait Time").createControls(gridComposite, this);
		
		waitTimeDays = new TextFieldPropertyItem("waitTimeDays", "Days", false, externalEditorsCount);
		waitTimeDays.createControls(gridComposite, this);
		
		waitTimeHours = new TextFieldPropertyItem("waitTimeHours", "Hours", false, externalEditorsCount);
		waitTimeHours.createControls(gridComposite, this);
		
		waitTimeMinutes = new TextFieldPropertyItem("waitTimeMinutes", "Minutes", false, externalEditorsCount);
		waitTimeMinutes.createControls(gridComposite, this);
		
		waitTimeSeconds = new TextFieldPropertyItem("waitTimeSeconds", "Seconds", false, externalEditorsCount);
		waitTimeSeconds.createControls(gridComposite, this);
		
		appendShowCommentItem(gridComposite, externalEditorsCount);
	}

	protected void refresh(List<IMFElement> models,
			IMFElement model,
			IMFElement commonParent,
			boolean isEditableProject,
			IMFRootElement rootElement,
			IProject[] referencedProjects) {
		super.refresh(models, model, null);
		
		// model is read without a null check, so refresh expects a selected element.
		String refGlobalTask = model.valueOf("@globalTask");
		// isNotBlank counts whitespace as absent, so "  " takes the element's own attribute path.
		boolean hasRefGlobalTask = StringUtils.isNotBlank(refGlobalTask);
		if(hasRefGlobalTask){
			// gtRoot stays null unless the lookup and getModel both finish without throwing.
			GTRoot gtRoot = null;
			try {
				GTsResourceCache.GTCachedResource cachedResource = GTsResourceCache.INSTANCE.getCachedResourceById(refGlobalTask, true);
				gtRoot = cachedResource.getModel();
			}
			catch (Throwable e) {}
			
			// setText is used here instead of refresh, so the fields show the global task's values
			// rather than the element's own attributes.
			processingTimeDays.setText(gtRoot != null ? gtRoot.getProcessingTimeDays() : "");
			processingTimeHours.setText(gtRoot != null ? gtRoot.getProcessingTimeHours() : "");
			processingTimeMinutes.setText(gtRoot != null ? gtRoot.getProcessingTimeMinutes() : "");
			processingTimeSeconds.setText(gtRoot != null ? gtRoot.getProcessingTimeSeconds() : "");
			
			waitTimeDays.setText(gtRoot != null ? gtRoot.getWaitTimeDays() : "");
			waitTimeHours.setText(gtRoot != null ? gtRoot.getWaitTimeHours() : "");
			waitTimeMinutes.setText(gtRoot != null ? gtRoot.getWaitTimeMinutes() : "");
			waitTimeSeconds.setText(gtRoot != null ? gtRoot.getWaitTimeSeconds() : "");
		} else {
			// Without a global task, each field reloads from the element attribute named in its
			// constructor, such as processingTimeDays.
			processingTimeDays.refresh(models, model, commonParent, null);
			processingTimeHours.refresh(models, model, commonParent, null);
			processingTimeMinutes.refresh(models, model, commonParent, null);
			processingTimeSeconds.refresh(models, model, commonParent, null);
			
			waitTimeDays.refresh(models, model, commonParent, null);
			waitTimeHours.refresh(models, model, commonParent, null);
			waitTimeMinutes.refresh(models, model, commonParent, null);
			waitTimeSeconds.refresh(models, model, commonParent, null);
		}
		// Enabling depends only on hasRefGlobalTask, so a linked task disables every field even
		// when the lookup failed and the fields are empty.
		processingTimeDays.setEnabled(!hasRefGlobalTask);
		processingTimeHours.setEnabled(!hasRefGlobalTask);
		processingTimeMinutes.setEnabled(!hasRefGlobalTask);
		processingTimeSeconds.setEnabled(!hasRefGlobalTask);
		waitTimeDays.setEnabled(!hasRefGlobalTask);
		waitTimeHours.setEnabled(!hasRefGlobalTask);
		waitTimeMinutes.setEnabled(!hasRefGlobalTask);
		waitTimeSeconds.setEnabled(!hasRefGlobalTask);
		
		// Read-only is only ever switched on here; an editable project leaves each field's earlier
		// read-only state unchanged.
		if(!isEditableProject){
			processingTimeDays.setReadOnly(true);
			processingTimeHours.setReadOnly(true);
			processingTimeMinutes.setReadOnly(true);
			processingTimeSeconds.setReadOnly(true);
			waitTimeDays.setReadOnly(true);
			waitTimeHours.setReadOnly(true);
			waitTimeMinutes.setReadOnly(true);
			waitTimeSeconds.setReadOnly(true);
		}
	}
}
