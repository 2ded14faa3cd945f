/*
 * Builds and refreshes the notification property section: a message-template field and three
 * on/off items labelled Web, Mail and Custom, each bound to its own model attribute.
 * createControls creates every item in one grid composite and keeps it in a field. refresh then
 * pushes the selected elements into each item. Because refresh dereferences those fields,
 * createControls must have run before the first refresh.
 */
package com.cyderex.bpm.ui.properties;

import com.cyderex.bpm.ui.properties.items.CompositeMessagePropertyItem;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.properties.NewBooleanPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;

public class NotificationPropertySection extends AbstractBPMPropertySection {
	
	/**
	 * Default text for the message item. The ${activityName} and ${processInstanceName}
	 * placeholders are plain text in this class and are not resolved here.
	 */
	public static final String DEFAULT_NOTIFICATION_MESSAGE="New queued activity: ${activityName} in process ${processInstanceName}";
	private CompositeMessagePropertyItem notificationMessageItem;
	private NewBooleanPropertyItem embeddedItem;
	private NewBooleanPropertyItem mailItem;
	private NewBooleanPropertyItem customItem;
	

	@Override
	public void createControls(Composite parent, TabbedPropertySheetPage aTabbedPropertySheetPage) {
		super.createControls(parent, aTabbedPropertySheetPage);
		Composite gridComposite = getWidgetHelper().createMainGridComposite(parent);
		int externalEditorsCount = 1;
		
		
		notificationMessageItem = new CompositeMessagePropertyItem("notificationMessage", "Message", true, "com.cyderex.bpm.ui.NotificationMessageDialog",externalEditorsCount);
		notificationMessageItem.createControls(gridComposite, this);
		notificationMessageItem.setDefaultValue(DEFAULT_NOTIFICATION_MESSAGE);
		// Two proposal names are registered on the message item after its default value is set.
		notificationMessageItem.addProposal("activityInstanceName");
		notificationMessageItem.addProposal("processInstanceName");
		
		// Web
		embeddedItem = new NewBooleanPropertyItem("embeddedNotification", "Web",externalEditorsCount); 
		embeddedItem.createControls(gridComposite, this);

		// Mail
		mailItem = new NewBooleanPropertyItem("mailNotification", "Mail",externalEditorsCount); 
		mailItem.createControls(gridComposite, this);

		// Custom	
		customItem = new NewBooleanPropertyItem("customNotification", "Custom",externalEditorsCount); 
		customItem.createControls(gridComposite, this);
	}

	protected void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent, boolean isEditableProject,
			IMFRootElement rootElement, IProject[] referencedProjects) {
		
		// isEditableProject, rootElement and referencedProjects are unused, so unlike the other
		// sections these items are not locked for a non-editable project.
		notificationMessageItem.refresh(models, model, commonParent, null);
		embeddedItem.refresh(models, model, commonParent, null);
		mailItem.refresh(models, model, commonParent, null);
		customItem.refresh(models, model, commonParent, null);
	}	
}
