/*
 * Shows an attribute holding space-separated element ids, turning each id into a readable label
 * from the compare manager's label provider.
 */
package com.cyderex.commons.mf.ui.compare.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.compare.IMFCompareManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

public class IdRefsPropertyDescriptor extends AttributePropertyDescriptor {

	public IdRefsPropertyDescriptor(String propertyId, String labelText,
			boolean enabled, IMFCompareManager compareManager) {
		super(propertyId, labelText, enabled, null, compareManager);
	}

	protected final String getIdRefs(IMFElement elem, IProject project) {
		// Calls the superclass getContent directly, because this class's getContent returns
		// formatted text rather than the raw ids. An absent attribute gives "" because no default
		// is set.
		return super.getContent(elem, project);
	}

	@Override
	public final String getContent(IMFElement elem, IProject project) {
		String idRefs = getIdRefs(elem, project);
		return getIdRefsContent(elem, project, idRefs, getCompareManager());
	}
	
	// Control's Methods
	@Override
	public void updateControls(Control controls, IMFElement elem, IProject project,
			IMFElement secondaryElem, IProject secondaryProject) {
		List<String> idRefList = new ArrayList<String>();
		// An empty attribute splits into no ids, which leaves the field blank.
		for (String idRef: StringUtils.split(getIdRefs(elem, project), ' ')) {
			String label = getCompareManager().getCompareLabelProvider()
					.getIdRefsValueAsText(
							elem.getRootElement(),
								idRef, 
								project != null ? project.getProject() : null);
			// An id without a label shows "-". For ids "a1 b2" where only a1 has the label "Foo",
			// the text becomes "Foo [a1] | - [b2]".
			label = StringUtils.defaultIfEmpty(label, "-")
					+ " [" + idRef + "]";
			idRefList.add(label);
		}
		((Text) controls).setText(StringUtils.join(idRefList.iterator(), " | "));
	}
	
	@Override
	public final List<String> getLastIdRefsList(IMFElement elem, IProject project) {
		return getLastIdRefsList(getIdRefs(elem, project));
	}
}
