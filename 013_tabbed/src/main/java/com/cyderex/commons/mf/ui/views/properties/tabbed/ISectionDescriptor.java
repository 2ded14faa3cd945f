/*
 * Declares a section for the registry: the tab it joins, a factory for new instances, and the
 * selections it applies to, judged by input type names, an enablement count and an optional
 * filter. The page builds its tab cache keys from the tab id and these ids, so equal ids mean
 * reused controls.
 */
package com.cyderex.commons.mf.ui.views.properties.tabbed;

import java.util.List;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchPart;

/**
 * The declaration of a section: its tab, its class, the input types and filter that say which
 * selections it applies to.
 */
public interface ISectionDescriptor {

	/** Enablement for any number of selected objects. */
	int ENABLES_FOR_ANY = -1;

	String getId();

	/**
	 * @return the id of the tab the section belongs to
	 */
	String getTargetTab();

	/**
	 * @return a new instance of the section
	 */
	ISection getSectionClass();

	/**
	 * @return the names of the classes or interfaces a selected object must be of
	 */
	List getInputTypes();

	/**
	 * @return {@code true} if the section applies to the selection of the part
	 */
	boolean appliesTo(IWorkbenchPart part, ISelection selection);
}
