/*
 * Adds the connection-filter controls to the web-view editor's top toolbar. When ENABLED_F2987 is
 * on, doAppendCustomButtons creates a button for the active-filter action and a dropdown button
 * for an in/out links action that is given the first action. It registers both actions in the
 * caller's menu action set and ends with a separator, while getAvailableFilters supplies the
 * entries for that dropdown. When the flag is off, no columns are reserved and nothing is added.
 */
package com.cyderex.ide.ui.editors;

import com.cyderex.commons.mf.ui.MFImages;
import com.cyderex.commons.mf.ui.editors.AlphaConnectionFilterManager;
import com.cyderex.commons.mf.ui.editors.AlphaFigureManager;
import com.cyderex.commons.mf.ui.editors.GraphToolBarGenericButton;
import com.cyderex.commons.mf.ui.editors.GraphToolBarSeparator;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.actions.AbstractFilterMenuAction;
import com.cyderex.ide.ui.actions.ActiveConnectionFiltersMenuAction;
import com.cyderex.ide.ui.actions.InOutLinksFilterMenuAction;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class WebViewTopToolBarContributor extends
		AbstractWebMLTopToolBarContributor {

	public WebViewTopToolBarContributor(MFGraphEditor graphEditor) {
		super(graphEditor);
	}

	public int getColumns() {
		if (!AlphaFigureManager.ENABLED_F2987) {
			return 0;
		}
		// One column for each item appended below: two buttons and a separator.
		return 3;
	}

	@Override
	protected void doAppendCustomButtons(Set<AbstractFilterMenuAction> menuActions, Composite toolBar,
			int widthHint, int heightHint) {
		if (!AlphaFigureManager.ENABLED_F2987) {
			return;
		}
		final AbstractFilterMenuAction activeConnectionFiltersMenuAction = new ActiveConnectionFiltersMenuAction(this);
		menuActions.add(activeConnectionFiltersMenuAction);
		// The icon is recomputed from the filter manager each time it is requested, so it follows
		// the current flags.
		GraphToolBarGenericButton actionBtn = new AbstractToolBarFilterButton(
				ActiveConnectionFiltersMenuAction.ID, toolBar,
				activeConnectionFiltersMenuAction, getGraphEditor(), false) {

			/**
			 * 
			 * @see com.cyderex.commons.mf.ui.editors.GraphToolBarGenericButton#getImageDescriptor()
			 */
			@Override
			public ImageDescriptor getImageDescriptor() {
				AlphaConnectionFilterManager filterManager = activeConnectionFiltersMenuAction
						.getFilterManager();
				// A missing manager or an inactive filter shows the all-filters icon, the same as
				// both show flags set; a single flag selects the incoming or outgoing icon, and
				// neither flag selects the no-filters icon.
				if (filterManager == null
						|| !filterManager.isActiveFilter()) {
					return WebMLImages
							.getDescriptor(WebMLImages.Key.CONNECTIONS_ALL_FILTERS);
				}

				boolean incFlag = filterManager.isShowIncomingFilter();
				boolean outFlag = filterManager.isShowOutgoingFilter();

				if (incFlag && outFlag) {
					return WebMLImages
							.getDescriptor(WebMLImages.Key.CONNECTIONS_ALL_FILTERS);
				} else if (incFlag) {
					return WebMLImages
							.getDescriptor(WebMLImages.Key.CONNECTIONS_INC_FILTER);
				} else if (outFlag) {
					return WebMLImages
							.getDescriptor(WebMLImages.Key.CONNECTIONS_OUT_FILTER);
				} else {
					return WebMLImages
							.getDescriptor(WebMLImages.Key.CONNECTIONS_NO_FILTERS);
				}

			}

		};
		// Each button gets its own GridData sized to the caller's hints, and its control is handed
		// to its action through setButtonControl.
		GridData actionGridData = new GridData();
		actionGridData.widthHint = widthHint;
		actionGridData.heightHint = heightHint;
		Control selectButtonCtrl = actionBtn.getControl();
		selectButtonCtrl.setLayoutData(actionGridData);
		activeConnectionFiltersMenuAction.setButtonControl(selectButtonCtrl);

		// The second action receives the first one, which ties the dropdown to the active-filter
		// action.
		AbstractFilterMenuAction action = new InOutLinksFilterMenuAction(this,
				activeConnectionFiltersMenuAction);
		menuActions.add(action);
		GraphToolBarGenericButton actionBtn1 = new AbstractToolBarFilterButton(
				InOutLinksFilterMenuAction.ID, toolBar, action,
				getGraphEditor(), false) {

			/**
			 * @see com.cyderex.commons.mf.ui.editors.GraphToolBarGenericButton#getImageDescriptor()
			 */
			@Override
			public ImageDescriptor getImageDescriptor() {
				// Always the generic dropdown arrow, whatever the filter state.
				return MFImages
						.getDescriptor(MFImages.Key.TOOLBAR_BUTTON_DROPDOWN);
			}

		};
		GridData actionGridData1 = new GridData();
		actionGridData1.widthHint = widthHint;
		actionGridData1.heightHint = heightHint;
		Control selectButtonCtrl1 = actionBtn1.getControl();
		selectButtonCtrl1.setLayoutData(actionGridData1);
		action.setButtonControl(selectButtonCtrl1);

		new GraphToolBarSeparator(toolBar, true, heightHint, 1, 1, false);
	}

	public final List<InOutLinksFilterMenuAction.FilterButtonData> getAvailableFilters() {
		List<InOutLinksFilterMenuAction.FilterButtonData> filters = new ArrayList<InOutLinksFilterMenuAction.FilterButtonData>();

		// Any Throwable raised while building the entries is logged and the list built so far is
		// returned, so callers may get fewer than three entries.
		try {
			filters.add(new InOutLinksFilterMenuAction.FilterButtonData(
					AlphaConnectionFilterManager.Filter.HIDE_TRANSPORT,
					"Show Transport Links", true, false));

			filters.add(new InOutLinksFilterMenuAction.FilterButtonData(
					AlphaConnectionFilterManager.Filter.SHOW_INCOMING,
					"Show Incoming Links", false, true));
			filters.add(new InOutLinksFilterMenuAction.FilterButtonData(
					AlphaConnectionFilterManager.Filter.SHOW_OUTGOING,
					"Show Outgoing Links", false, true));

		} catch (Throwable e) {
			WRUIStartupPlugin.logException(e, "com.cyderex.commons.mf.ui");
		}
		return filters;
	}

}
