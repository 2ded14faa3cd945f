/*
 * Holds the plugin identifier and the view identifiers. Each view identifier is the fully
 * qualified name of that view's class, so a view id and its implementing class always match.
 */
package com.cyderex.ide.ui;

import com.cyderex.ide.ui.explorer.views.WRExplorerView;
import com.cyderex.ide.ui.grid.views.GridView;
import com.cyderex.ide.ui.propagation.PropagationView;
import com.cyderex.ide.ui.views.GenerationErrorsView;
import com.cyderex.ide.ui.views.UnitReferenceView;
import com.cyderex.ide.ui.views.WRAerialView;

public interface IWRUIConstants {

	public static final String PLUGIN_ID = "com.cyderex.ide.ui"; //$NON-NLS-1$

	/**
	 * Derived from the class at load time, so renaming or moving the view class changes this id as
	 * well.
	 */
	public static final String ID_GRID_VIEW = GridView.class.getName();

	public static final String ID_PROPAGATION_VIEW = PropagationView.class.getName();

	public static final String ID_WR_EXPLORER_VIEW = WRExplorerView.class.getName();

	public static final String ID_GENERATION_ERRORS_VIEW = GenerationErrorsView.class.getName();

	public static final String ID_WR_AERIAL_VIEW = WRAerialView.class.getName();

	public static final String ID_UNIT_REFERENCE_VIEW = UnitReferenceView.class.getName();

}
