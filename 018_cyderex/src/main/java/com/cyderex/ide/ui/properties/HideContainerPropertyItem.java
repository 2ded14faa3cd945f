/*
 * A boolean property item labelled "Show" and keyed to "gr:hide". Its checked state comes from the
 * active graph editor's AlphaFigureManager, not from the attribute. isNegative returns true, so
 * getSingleState inverts the computed flag. computeEnableState decides whether the item can be
 * used for a selection, and it returns false when no manager is available or when any selected
 * element's parent is in some hidden state.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.editors.AlphaFigureManager;
import com.cyderex.commons.mf.ui.properties.NewBooleanPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetWidgetFactory;
import com.cyderex.commons.startup.WRUIStartupPlugin;

import java.util.List;

public final class HideContainerPropertyItem extends NewBooleanPropertyItem {

	public HideContainerPropertyItem(int externalEditorsCount) {
		super("gr:hide", "Show", externalEditorsCount);
	}

	protected boolean isNegative() {
		return true;
	}

	static final boolean computeEnableState(List<IMFElement> models, IMFElement model, IMFElement commonParent) {

		AlphaFigureManager alphaFigureManager = null;
		// Any Throwable, including one caused by a missing active graph editor, is swallowed and
		// leaves the manager null.
		try {
			alphaFigureManager = MFUIPlugin.getActiveGraphEditor().getAlphaFigureManager();
		} catch(Throwable t) {
			//do nothing
		}
		if (alphaFigureManager == null) {
			return false;
		}
		// If a lookup fails partway through the loop, the error is logged and the method falls
		// through to return true.
		try {
			for (IMFElement elem : models) {
				AlphaFigureManager.HiddenState parentHiddenState = mustBeHidden(alphaFigureManager, elem.getParentElement());
				if (parentHiddenState != AlphaFigureManager.HiddenState.NO_HIDDEN) {
					return false;
				}
			}
		} catch (Throwable t) {
			WRUIStartupPlugin.logException(t, "com.cyderex.ide.ui");
		}
		return true;
	}

	private static final boolean computeSelectFlag(IMFElement model) {

		AlphaFigureManager alphaFigureManager = null;
		try {
			alphaFigureManager = MFUIPlugin.getActiveGraphEditor().getAlphaFigureManager();
		} catch(Throwable t) {
			//do nothing
		}
		if (alphaFigureManager == null) {
			return false;

		}
		boolean selected = false;
		try {
			// True only when the element is in the NO_HIDDEN state; a missing manager or a failure
			// gives false.
			AlphaFigureManager.HiddenState hiddenState = mustBeHidden(alphaFigureManager, model);
			selected = hiddenState == AlphaFigureManager.HiddenState.NO_HIDDEN;
		} catch (Throwable t) {
			WRUIStartupPlugin.logException(t, "com.cyderex.ide.ui");
			selected = false;
		}
		return selected;
	}

	@Override
	protected TabbedPropertySheetWidgetFactory.PropertyBoolean3StateHyperlink.State getSingleState(IMFElement model, Object data) {
		boolean selected = computeSelectFlag(model);
		// Because of the inversion, an element in NO_HIDDEN shows UNCHECKED, while a hidden
		// element, or a case with no manager available, shows CHECKED.
		if (isNegative()) {
			selected = !selected;
		}
		if (selected) {
			return TabbedPropertySheetWidgetFactory.PropertyBoolean3StateHyperlink.State.CHECKED;
		} else {
			return TabbedPropertySheetWidgetFactory.PropertyBoolean3StateHyperlink.State.UNCHECKED;
		}
	}

	/**
	 * The manager tracks hidden state by element id, so the element is first mapped to its id.
	 */
	private static final AlphaFigureManager.HiddenState mustBeHidden(AlphaFigureManager alphaFigureManager, IMFElement element) {
		String elementId = alphaFigureManager.getElementId(element);
		return alphaFigureManager.mustBeHidden(elementId);
	}

}
