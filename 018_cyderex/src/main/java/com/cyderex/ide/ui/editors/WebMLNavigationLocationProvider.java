/*
 * Builds the navigation history label for a WebML element: the label of its nearest enclosing
 * content or operation container, then the element's own label, joined by " > ".
 */
package com.cyderex.ide.ui.editors;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.editors.MFNavigationLocationProvider;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class WebMLNavigationLocationProvider
		extends
			MFNavigationLocationProvider {

	protected String computeCandidateLabel(IMFElement model,
			IMFElement graphEditorInputElement) {
		// Null inputs, the project root and non-WebML elements get no label.
		if (model == null || graphEditorInputElement == null) {
			return null;
		}
		if (model instanceof IWebProject) {
			return null;
		}

		if (!(model instanceof IWebMLElement)
				|| !(graphEditorInputElement instanceof IWebMLElement)) {
			return null;
		}
		IWebMLElement webMLElement = (IWebMLElement) model;

		List<String> labels = new ArrayList<String>();

		Set<IWebMLElement> elements = new HashSet<IWebMLElement>();

		IMFElement container = null;
		// The search starts at the model itself, so an element that owns ContentUnits or
		// OperationUnits is its own container.
		IMFElement e = model;
		while (e != null) {
			IMFElement selectSingleElement = e
					.selectSingleElement("ContentUnits");
			if (selectSingleElement != null) {
				container = e;
				break;
			}
			selectSingleElement = e.selectSingleElement("OperationUnits");
			if (selectSingleElement != null) {
				container = e;
				break;
			}
			e = e.getParentElement();
		}

		if (container != null) {
			if (!elements.contains(container)) {
				elements.add((IWebMLElement) container);
				labels.add(WebMLElementLabelProvider.INSTANCE
						.getText(container));
			}
		}
		// Skipped only when the model is the container: a container C alone yields "C", while a
		// unit U inside it yields "C > U".
		if (!elements.contains(webMLElement)) {
			labels.add(WebMLElementLabelProvider.INSTANCE.getText(webMLElement));
		}
		if (labels.isEmpty()) {
			return null;
		}
		return StringUtils.join(labels, " > ");
	}

}
