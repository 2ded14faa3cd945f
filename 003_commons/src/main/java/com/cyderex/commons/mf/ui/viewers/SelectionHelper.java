/*
 * Turns workbench selections into GEF edit parts or model elements, and builds selections from
 * model elements by looking up edit parts in a viewer's edit part registry. The getters unwrap an
 * edit part to its model, while the createNewSelection overloads do the reverse mapping; together
 * they let callers move a selection between a viewer's edit parts and the underlying model.
 * removeDescendants trims a set of model elements to its top-most members. The property tab
 * methods first locate the tabbed property sheet page through retrieveTabbedPropertySheetPage,
 * then read or change its tab list, and most of them return null or do nothing when any step
 * fails.
 */
package com.cyderex.commons.mf.ui.viewers;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.gef.EditParts;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;
import com.cyderex.commons.mf.ui.internal.views.properties.tabbed.view.Tab;
import com.cyderex.commons.mf.ui.internal.views.properties.tabbed.view.TabbedPropertyComposite;
import com.cyderex.commons.mf.ui.internal.views.properties.tabbed.view.TabbedPropertyList;
import com.cyderex.commons.mf.ui.properties.AbstractGEFPropertySection;
import com.cyderex.commons.mf.ui.views.properties.tabbed.ISection;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.views.properties.PropertySheet;

public class SelectionHelper {

	/**
	 * A null or non-structured selection yields an immutable empty list. With
	 * forceEditPartElements false, non-edit-part entries are skipped. With it true, one such entry
	 * makes the whole result null, so callers must then check for null.
	 */
	public static List<EditPart> getEditParts(final ISelection selection,
			final boolean forceEditPartElements) {
		if (selection == null) {
			return Collections.emptyList();
		}
		if (!(selection instanceof IStructuredSelection)) {
			return Collections.emptyList();
		}
		final IStructuredSelection structuredSelection = (IStructuredSelection) selection;
		final List<?> selectedObjects = structuredSelection.toList();
		final List<EditPart> res = new ArrayList<EditPart>(selectedObjects.size());
		for (final Iterator<?> i = selectedObjects.iterator(); i.hasNext();) {
			final Object selectedObject = i.next();
			if (selectedObject instanceof EditPart) {
				res.add((EditPart) selectedObject);
				continue;
			}
			if (forceEditPartElements) {
				return null;
			}
		}
		return res;
	}

	/**
	 * Edit parts are unwrapped to their model, and model elements are taken as they are.
	 * Duplicates are dropped while first-seen order is kept, so two edit parts sharing one model
	 * give one element. With forceModelElements true, any entry that resolves to no IMFElement
	 * returns null instead of a partial list.
	 */
	public static List<IMFElement> getModelElements(final ISelection selection,
			final boolean forceModelElements) {
		if (selection == null) {
			return Collections.emptyList();
		}
		if (!(selection instanceof IStructuredSelection)) {
			return Collections.emptyList();
		}
		final IStructuredSelection structuredSelection = (IStructuredSelection) selection;
		final List<?> selectedObjects = structuredSelection.toList();
		final List<IMFElement> modelElems = new ArrayList<IMFElement>(
			selectedObjects.size());
		for (final Iterator<?> i = selectedObjects.iterator(); i.hasNext();) {
			final Object selectedObject = i.next();
			if (selectedObject instanceof EditPart) {
				final Object modelElem = ((EditPart) selectedObject).getModel();
				if (modelElem instanceof IMFElement) {
					if (!modelElems.contains(modelElem)) {
						modelElems.add((IMFElement) modelElem);
					}
				} else if (forceModelElements) {
					return null;
				}
				continue;
			} else if (selectedObject instanceof IMFElement) {
				if (!modelElems.contains(selectedObject)) {
					modelElems.add((IMFElement) selectedObject);
				}
				continue;
			}
			if (forceModelElements) {
				return null;
			}
		}
		return modelElems;
	}

	public static ISelection createNewSelection(
			final ISelection selection, final EditPartViewer editPartViewer) {
		// Lenient conversion: entries that resolve to no model element are ignored rather than
		// making the result null.
		return createNewSelection(getModelElements(selection, false), editPartViewer);
	}

	public static ISelection createNewSelection(
			final Collection<IMFElement> elems, final EditPartViewer editPartViewer) {
		// The registry maps model objects to their edit parts. Elements with no edit part in this
		// viewer are silently dropped, so the result can be smaller than the input or empty. A
		// null or empty collection, a null viewer or an empty registry gives
		// StructuredSelection.EMPTY.
		if (elems != null && !elems.isEmpty() && editPartViewer != null) {
			@SuppressWarnings("unchecked") final Map<Object, EditPart> reg = EditParts.getEditPartRegistry(editPartViewer);
			if (reg != null && !reg.isEmpty()) {
				final List<EditPart> newEditPartList = Lists
					.newArrayListWithExpectedSize(elems.size());
				for (final IMFElement elem : elems) {
					if (elem == null) {
						Logs.logError("Cannot select a null element");
						continue;
					}
					final EditPart editPart = reg.get(elem);
					if (editPart == null) {
						continue;
					}
					newEditPartList.add(editPart);
				}
				return new StructuredSelection(newEditPartList);
			}
			return StructuredSelection.EMPTY;
		}
		return StructuredSelection.EMPTY;
	}

	/**
	 * Unlike the collection overload, each failure here is logged before the empty selection is
	 * returned.
	 */
	public static ISelection createNewSelection(
			final IMFElement elem, final EditPartViewer editPartViewer) {
		if (elem == null) {
			Logs.logError("Unexpected state");
			return StructuredSelection.EMPTY;
		}
		if (editPartViewer == null) {
			Logs.logError("Unexpected state");
			return StructuredSelection.EMPTY;
		}
		@SuppressWarnings("unchecked") final Map<Object, EditPart> reg = EditParts.getEditPartRegistry(editPartViewer);
		if (reg == null || reg.isEmpty()) {
			Logs.logError(
					"Empty edit part registry for viewer " + editPartViewer);
			return StructuredSelection.EMPTY;
		}
		final EditPart editPart = reg.get(elem);
		if (editPart == null) {
			Logs.logError(
					"Missing edit part for " + elem);
			return StructuredSelection.EMPTY;
		}
		return new StructuredSelection(editPart);
	}

	/**
	 * Mutates the given set in place. Iteration runs over a copy because elements are removed
	 * during the loop.
	 */
	public static void removeDescendants(final Set<IMFElement> modelElems) {
		final Set<IMFElement> modelElemsCopy = Sets.newHashSet(modelElems);
		for (final IMFElement modelElem : modelElemsCopy) {
			// Skips elements that an earlier pass already removed.
			if (!modelElems.contains(modelElem)) {
				continue;
			}
			final Set<IMFElement> ancestorsAndSelf = Sets.newHashSet();
			ancestorsAndSelf.add(modelElem);
			// The walk climbs until it finds the first ancestor still in the set. It then removes
			// the element and the ancestors visited on the way, which are not in the set, so in
			// effect only the element goes. Example: with P, C and G in the set, where G is a
			// child of C and C a child of P, C is removed because P is present. G's walk passes
			// the now-absent C and reaches P, so G goes too, leaving only P, whatever the
			// iteration order.
			for (IMFElement parent = modelElem.getParentElement(); parent != null; parent = parent
					.getParentElement()) {
				if (modelElems.contains(parent)) {
					modelElems.removeAll(ancestorsAndSelf);
					break;
				} else {
					ancestorsAndSelf.add(parent);
				}
			}
		}
	}

	/**
	 * Looks only at the first selected object. forceSingleSelection makes any selection of other
	 * than exactly one object return null.
	 */
	public static IMFElement getModelElement(
			final ISelection selection, final boolean forceSingleSelection) {
		if (selection == null) {
			return null;
		}
		if (!(selection instanceof IStructuredSelection)) {
			return null;
		}
		final List<?> selectedObjects = ((IStructuredSelection) selection).toList();
		if (selectedObjects.isEmpty()) {
			return null;
		}
		if (forceSingleSelection && selectedObjects.size() != 1) {
			return null;
		}
		final Object selectedObject = selectedObjects.get(0);
		if (!(selectedObject instanceof EditPart)) {
			if (selectedObject instanceof IMFElement) {
				return (IMFElement) selectedObject;
			}
			return null;
		}
		final Object modelElem = ((EditPart) selectedObject).getModel();
		return modelElem instanceof IMFElement ? (IMFElement) modelElem : null;
	}

	/**
	 * Returns null when an active multi editor reports it is maximized. Any exception is swallowed
	 * and gives null, including a missing window, page or view, or a current page that is not a
	 * TabbedPropertySheetPage.
	 */
	public static final TabbedPropertySheetPage retrieveTabbedPropertySheetPage(
	      final boolean showing) {
		try {
			final MFMultiEditor multiEditor = MFUIPlugin.getActiveMultiEditor();
			if (multiEditor != null) {
				if (!multiEditor.isNotMaximized()) {
					return null;
				}
			}
			final IWorkbenchWindow window = PlatformUI.getWorkbench()
					.getActiveWorkbenchWindow();
			IWorkbenchPage page = window.getActivePage();
			PropertySheet propertySheet =null;
			// With showing true, the property sheet is opened if needed and made visible with
			// VIEW_VISIBLE. With false, an existing view is only looked up, so a closed view ends
			// in a caught exception and null.
			if(showing) {
				propertySheet = (PropertySheet) page.showView(
						"org.eclipse.ui.views.PropertySheet", null,   //NON-NLS-1$
						IWorkbenchPage.VIEW_VISIBLE);
			} else {
				propertySheet = (PropertySheet) page.findView("org.eclipse.ui.views.PropertySheet");   //NON-NLS-1$
			}
			return (TabbedPropertySheetPage) propertySheet
					.getCurrentPage();
		}
		catch( Throwable e  ) {
			return null;
		}
	}

	public static final TabbedPropertyList.ListElement selectPropertyTab(
			final String label) {
		// An empty or null label selects the first tab (index 0). Otherwise -1 means there is no
		// default and only an id match selects a tab.
		int defaultIndex = -1;
		if( label == null || label.equals("")) {
			defaultIndex = 0;
		}
		try {
			final TabbedPropertySheetPage propertySheetPage = retrieveTabbedPropertySheetPage(true);
			if( propertySheetPage == null ) {
				return null;
			}
			final TabbedPropertyComposite tabbedPropertyComposite = (TabbedPropertyComposite) propertySheetPage.getControl();
			final TabbedPropertyList listComposite = tabbedPropertyComposite.getList();
			final int length = listComposite.getTabList().length;
			if( length <  defaultIndex) {
				return null;
			}
			for( int i = 0; i < length; i++ ) {
				final TabbedPropertyList.ListElement listElement = (TabbedPropertyList.ListElement) listComposite.getElementAt(i);
				if (listElement != null) {
					// Tabs match on their id, not their displayed text. The first match is
					// selected and returned.
					if( i == defaultIndex || label.equals( listElement.getId())) {
						listComposite.select( i, true);
						return listElement;
					}
				}
			}
			// No tab matched, so defaultIndex is passed to select and null is returned.
			listComposite.select( defaultIndex, true);
			return null;
		} catch( Throwable e ) {
			return null;
		}
	}

	public static final String getCurrentPropertyTabId() {
		try {
			final TabbedPropertySheetPage propertySheetPage = retrieveTabbedPropertySheetPage(true);
			if( propertySheetPage == null ) {
				return null;
			}
			final TabbedPropertyComposite tabbedPropertyComposite = (TabbedPropertyComposite) propertySheetPage.getControl();
			final TabbedPropertyList listComposite = tabbedPropertyComposite.getList();
			// Reads the id of the currently selected tab. If there is no selection or no page, the
			// exception is caught and null is returned.
			final int index = listComposite.getSelectionIndex();
			final TabbedPropertyList.ListElement listElement = (TabbedPropertyList.ListElement) listComposite.getElementAt(index);
			return listElement.getId();
		} catch( Throwable e ) { 
			return null;
		}

	}

	/**
	 * Refreshes the property sheet page, opening the view if needed. Failures are ignored.
	 */
	public static final void refreshCurrentPropertyTab() {
		try {
			final TabbedPropertySheetPage tabbedPropertySheetPage = retrieveTabbedPropertySheetPage(true);
			if (tabbedPropertySheetPage != null) {
				tabbedPropertySheetPage.refresh();
			}
		} catch (Throwable e) {
    }
	}

	/**
	 * This method has no catch. It expects the current tab to hold exactly one section, and
	 * checkState throws IllegalStateException otherwise. The cast requires that section to be an
	 * AbstractGEFPropertySection.
	 */
	public static AbstractGEFPropertySection getCurrentPropertySection() {
		TabbedPropertySheetPage propertySheetPage = retrieveTabbedPropertySheetPage(
		      true);
		Tab tab = propertySheetPage.getCurrentTab();
		ISection[] sections = tab.getSections();
		Preconditions.checkState(sections != null && sections.length == 1);
		return (AbstractGEFPropertySection) sections[0];
	}

}
