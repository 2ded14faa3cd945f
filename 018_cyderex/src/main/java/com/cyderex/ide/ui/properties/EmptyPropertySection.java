/*
 * A property section with no items whose refresh does nothing. The refresh is final, so subclasses
 * cannot add refresh behaviour.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;

import java.util.List;

import org.eclipse.core.resources.IProject;

public class EmptyPropertySection extends AbstractWebMLPropertySection {

	@Override
	protected final void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent,
			boolean isEditableProject, IMFRootElement rootElement, IProject[] referencedProjects) {
	}

}
