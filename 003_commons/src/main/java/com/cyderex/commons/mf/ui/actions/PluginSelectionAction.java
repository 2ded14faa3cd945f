/*
 * Base for selection actions that are built from a plug-in extension. When the extension is
 * instantiated, setInitializationData copies the id, text, tooltip and icon from the configuration
 * element. It also records two placement hints, the id of an action to come before and a menubar
 * path, which the getters expose. Subclasses supply only the model id.
 */
package com.cyderex.commons.mf.ui.actions;

import com.google.common.base.Strings;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExecutableExtension;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.plugin.AbstractUIPlugin;

public abstract class PluginSelectionAction extends LazySelectionAction implements IExecutableExtension {

	/**
	 * Extensions are created through a no-argument constructor, so the action starts with no
	 * workbench part.
	 */
	public PluginSelectionAction() {
		this(null);
	}
	public PluginSelectionAction(IWorkbenchPart part) {
		super(part);
	}

	public PluginSelectionAction(IWorkbenchPart part, int style) {
		super(part, style);
	}
	
	@Override
	public void setWorkbenchPart(IWorkbenchPart part) {
		super.setWorkbenchPart(part);
	}

	public abstract String getModelId();
	
	public void setInitializationData(IConfigurationElement config,
			String propertyName, Object data) throws CoreException {
		setId(config.getAttribute("id"));
		setText(config.getAttribute("label"));
		// The description is filled from the same label attribute as the text.
		setDescription(config.getAttribute("label"));
		setToolTipText(config.getAttribute("tooltip"));
		String iconAttribute = config.getAttribute("icon");
		if (!Strings.isNullOrEmpty(iconAttribute)) {
			// The icon path is resolved against the bundle that declared the extension, not
			// against this plug-in.
			ImageDescriptor image = AbstractUIPlugin.imageDescriptorFromPlugin(config.getNamespaceIdentifier(), iconAttribute);
			setImageDescriptor(image);
		}
		String definitionId = StringUtils.defaultString(config.getAttribute("definitionId"));
		// Only values prefixed "before/" count. For example, "before/delete" gives beforeActionId
		// "delete", since the 7-character prefix is dropped. Any other value, or a missing one
		// (made "" by defaultString), leaves the field unchanged.
		if (definitionId.startsWith("before/")) {
			this.beforeActionId = definitionId.substring(7);
		}
		// A missing or empty menubarPath is stored as null rather than "".
		this.menubarPath = StringUtils.defaultIfEmpty(config.getAttribute("menubarPath"), null); 
	}

	private String beforeActionId;
	private String menubarPath;

	public String getBeforeActionId() {
		return beforeActionId;
	}
	
	public String getMenubarPath() {
	  return menubarPath;
	}
	
}
