/*
 * Enables and runs an action that shows the unit reference view for the unit type behind the
 * selected model element. calculateEnabled and run resolve the selection the same way. A sub-unit
 * maps to its ancestor unit and a unit to its unit type through UnitHelper. A service data
 * provider maps to the unit type of its provider type. The action is enabled only when this yields
 * a non-null unit type; run repeats the lookup, also needs the type's parent project, then opens
 * the view and passes it the type.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.actions.LazySelectionAction;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.model.IServiceDataProvider;
import com.cyderex.ide.model.ISubUnit;
import com.cyderex.ide.model.IUnit;
import com.cyderex.ide.ui.IWRUIConstants;
import com.cyderex.ide.ui.views.UnitReferenceView;
import com.cyderex.ide.units.core.IServiceDataProviderType;
import com.cyderex.ide.units.core.IUnitProject;
import com.cyderex.ide.units.core.IUnitType;

import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;

public class UnitReferenceAction extends LazySelectionAction {

	public UnitReferenceAction(IWorkbenchPart part) {
		super(part);
	}

	/**
	 * 
	 * Calculate the enabled state of the new action, based on current selection
	 * 
	 * @return True if the selected element has a known unit type, False otherwise
	 */
	@Override
	protected final boolean calculateEnabled() {
		IMFElement meSelected = SelectionHelper.getModelElement(getSelection(),
				true);
		if (meSelected == null)
			return false;
		// Sub-units are tested before units, so an element that is both is resolved through its
		// ancestor unit.
		if (meSelected instanceof ISubUnit) {
			return calculateEnabled(UnitHelper
					.getAncestorUnit((ISubUnit) meSelected));
		} else if (meSelected instanceof IUnit) {
			return calculateEnabled((IUnit) meSelected);
		} else if (meSelected instanceof IServiceDataProvider) {
			IServiceDataProviderType sdpt = UnitHelper
					.getServiceDataProviderType((IServiceDataProvider) meSelected);
			if (sdpt != null) { // SDPT available
				if (sdpt.getUnitType() != null) // unit type available
					return true;
				else
					return false;
			} else
				return false;
		} else
			return false;
	}

	/**
	 * Shared by the unit and sub-unit branches; a sub-unit with no ancestor unit arrives here as
	 * null and disables the action.
	 */
	private boolean calculateEnabled(IUnit unit) {
		if (unit == null)
			return false;
		IUnitType uType = UnitHelper.getUnitType(unit);
		if (uType != null) {
			return true;
		} else {
			return false;
		}

	}

	@Override
	public void run() {

		IMFElement selectedElement = SelectionHelper.getModelElement(
				getSelection(), true);
		if (selectedElement == null)
			return;

		// Stays null unless a branch below resolves it; a null result ends the run without opening
		// the view.
		IUnitType utype = null;
		if (selectedElement instanceof IUnit
				|| selectedElement instanceof ISubUnit) {
			IUnit unit = null;
			if (selectedElement instanceof ISubUnit) {
				unit = UnitHelper.getAncestorUnit((ISubUnit) selectedElement);
			} else if (selectedElement instanceof IUnit) {
				unit = (IUnit) selectedElement;
			}
			if (unit == null)
				return;

			utype = UnitHelper.getUnitType(unit);

		} else if (selectedElement instanceof IServiceDataProvider) {
			IServiceDataProvider sdp = (IServiceDataProvider) selectedElement;
			IServiceDataProviderType sdpt = UnitHelper
					.getServiceDataProviderType(sdp);

			utype = sdpt.getUnitType();

		} else
			return;

		if (utype == null)
			return;

		// The unit type's parent is cast to IUnitProject, and a null parent stops the run before
		// any view is shown.
		IUnitProject uProject = (IUnitProject) utype.getParent();

		if (uProject == null)
			return;

		IWorkbenchPage page = Workbenches.getActivePage();

		if (page != null) {
			IViewPart part;
			try {
				// showView opens or activates the view by id; the result is cast to
				// UnitReferenceView, which is then given the resolved unit type.
				part = page.showView(IWRUIConstants.ID_UNIT_REFERENCE_VIEW);
				((UnitReferenceView) part).update(utype);
			} catch (Throwable t) {
			}
		}

	}
}
