/*
 * Shared base for these property sections, supplying the description provider and the help context
 * id, plus static helpers over the current selection. The helpers reduce the selected model
 * elements to one answer. That answer is a public type shared by all, a common attribute value,
 * whether all lie inside a given kind of module, or whether the selected edit part's element
 * belongs to the page shown in the viewer. The collection helpers return null or false for a null
 * or empty collection.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.properties.MFPropertyItemDescriptionProvider;
import com.cyderex.commons.mf.ui.properties.MFPropertySection;
import com.cyderex.ide.model.IContentModule;
import com.cyderex.ide.model.IGenericModule;
import com.cyderex.ide.model.IHybridModule;
import com.cyderex.ide.model.IOperationModule;
import com.cyderex.ide.model.IPage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.jface.viewers.IStructuredSelection;

public abstract class AbstractWebMLPropertySection extends MFPropertySection {
	protected final MFPropertyItemDescriptionProvider getPropertyItemDescriptionProvider() {
		return WRPropertyDescriptionHelper.getDefault();
	}

	/**
	 * For example, AlternativePropertySection gets
	 * "com.cyderex.ide.ui.AlternativePropertySection".
	 */
	protected String getHelpContextId(IMFElement model) {
		return new StringBuilder("com.cyderex.ide.ui.")
				.append(this.getClass().getSimpleName()).toString();
	}

	/**
	 * Returns a type only when every element reports the same non-null public type, compared by
	 * identity. A single null type or mismatch gives null. For example, types A and A give A,
	 * while A and B give null.
	 */
	static final Class<? extends IMFElement> getCommonPublicType(List<IMFElement> models) {
		if (models != null && !models.isEmpty()) {
			Class<? extends IMFElement> commonPublicType = null;
			Iterator<IMFElement> iterator = models.iterator();

			while (iterator.hasNext()) {
				IMFElement model = iterator.next();
				Class<? extends IMFElement> publicType = model.getPublicType();
				if (publicType == null) {
					return null;
				}

				if (commonPublicType == null) {
					commonPublicType = publicType;
				} else if (commonPublicType != publicType) {
					return null;
				}
			}

			return commonPublicType;
		} else {
			return null;
		}
	}

	/**
	 * Returns false only in one case. The first selected object must be an edit part whose model
	 * is an IMFElement, the viewer's contents model must be an IPage, and that element must be
	 * neither the page nor one of its descendants. Every other case, including a non-edit-part
	 * selection or a missing viewer, returns true.
	 */
	static final boolean belongToViewerModel(MFPropertySection propertySection) {
		IStructuredSelection sel = (IStructuredSelection) propertySection.getSelection();
		Object obj = sel.getFirstElement();
		if (!(obj instanceof EditPart)) {
			return true;
		} else {
			EditPart editPart = (EditPart) sel.getFirstElement();
			Object model = editPart.getModel();
			IMFElement elem = model instanceof IMFElement ? (IMFElement) model : null;
			EditPartViewer editPartViewer = propertySection.getEditPartViewer();
			if (elem != null && editPartViewer != null) {
				EditPart viewerEditPart = editPartViewer.getContents();
				Object viewerModel = viewerEditPart != null ? viewerEditPart.getModel() : null;
				if (viewerModel instanceof IPage) {
					IMFElement viewerElem = (IMFElement) viewerModel;
					List<IMFElement> availableElements = new ArrayList<>(viewerElem.selectElements(".//*"));
					availableElements.add(viewerElem);
					return availableElements.contains(elem);
				}
			}

			return true;
		}
	}

	protected final boolean belongToViewerModel() {
		return belongToViewerModel(this);
	}

	/**
	 * True only when the collection is non-empty and every element belongs to the module kind. The
	 * do-while returns true once the iterator is exhausted and false at the first element that
	 * fails.
	 */
	public static final boolean belongToModule(Collection<IMFElement> models, Class<? extends IGenericModule> moduleClass) {
		if (models != null && !models.isEmpty() && moduleClass != null) {
			Iterator<IMFElement> iterator = models.iterator();

			IMFElement model;
			do {
				if (!iterator.hasNext()) {
					return true;
				}

				model = iterator.next();
			} while (belongToModule(model, moduleClass));

			return false;
		} else {
			return false;
		}
	}

	/**
	 * Each of the three module interfaces maps to an ancestor XPath test on ContentModule,
	 * OperationModule or HybridModule. Any other class passed in throws a RuntimeException. A null
	 * model or class gives false.
	 */
	public static final boolean belongToModule(IMFElement model, Class<? extends IGenericModule> moduleClass) {
		if (model != null && moduleClass != null) {
			if (moduleClass == IContentModule.class) {
				if (model.selectSingleElement("ancestor::ContentModule") != null) {
					return true;
				}
			} else {
				if (moduleClass != IOperationModule.class) {
					if (moduleClass == IHybridModule.class) {
						if (model.selectSingleElement("ancestor::HybridModule") != null) {
							return true;
						} else {
							return false;
						}
					}

					throw new RuntimeException(new StringBuilder("Unexpected state (").append(moduleClass).append(")").toString());
				}

				if (model.selectSingleElement("ancestor::OperationModule") != null) {
					return true;
				}
			}

			return false;
		} else {
			return false;
		}
	}

	/**
	 * Reads "@" + attrName from each element and returns it when all values are equal, or null at
	 * the first difference. For example, "a","a" gives "a" and "a","b" gives null. The loop's
	 * update step reassigns commonValue to a value it already equals.
	 */
	public static final String getCommonValue(Collection<IMFElement> models, String attrName) {
		if (models != null && !models.isEmpty()) {
			String commonValue = null;

			String value;
			for (Iterator<IMFElement> iterator = models.iterator(); iterator.hasNext(); commonValue = value) {
				IMFElement model = iterator.next();
				value = model.valueOf(new StringBuilder(String.valueOf('@')).append(attrName).toString());
				if (commonValue == null) {
					commonValue = value;
				} else if (!commonValue.equals(value)) {
					return null;
				}
			}

			return commonValue;
		} else {
			return null;
		}
	}
}
