/*
 * Abstract node below an i18n root node, tied to a parent and a model element, with a display name
 * and an icon. Subclasses supply its children and the key and message pairs it contributes.
 */
package com.cyderex.ide.ui.i18n.model;

import com.cyderex.commons.startup.commons.Pair;

import java.util.List;
import java.util.Set;

import org.eclipse.swt.graphics.Image;

public abstract class I18NObjectInfo {

	public final I18NRootNodeInfo rootNode;
	public final Object parent;
	public final Object element;
	public final String name;
	public final Image image;
	
	public I18NObjectInfo(I18NRootNodeInfo rootNode, Object parent, Object element, String name, Image icon) {
		super();
		this.rootNode = rootNode;
		this.parent = parent;
		this.element = element;
		this.name = name;
		this.image = icon;
	}

	public abstract List<I18NObjectInfo> getChildren();
	
	public abstract Set<Pair<String, String>> getEntries();
	
	/**
	 * Equal objects share a name and a project instance, so their hashes match, as equals
	 * requires.
	 */
	@Override
	public int hashCode() {
		return name.hashCode() & rootNode.webProject.hashCode();
	}
	
	@Override
	public boolean equals(Object obj) {
		// Parent, element and image play no part in equality.
		if (obj instanceof I18NObjectInfo) {
			I18NObjectInfo o2 = (I18NObjectInfo) obj;
			if (name.equals(o2.name) && rootNode.webProject == o2.rootNode.webProject) {
				return true;
			} else {
				return false;
			}
		}
		return false;
	}
	
	@Override
	public String toString() {
		return name;
	}
}
