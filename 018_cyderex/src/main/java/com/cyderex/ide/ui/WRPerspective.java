/*
 * Builds the perspective's initial page layout by splitting folders off the editor area and off
 * each other. The folders hold views, or placeholders that only fix where a view opens later. It
 * then registers Show View shortcuts and hands the finished layout to PerspectiveContributorHelper
 * last.
 */
package com.cyderex.ide.ui;

import com.cyderex.commons.mf.ui.contributors.PerspectiveContributorHelper;
import com.cyderex.commons.mf.ui.views.AbstractMFPerspectiveFactory;

import org.eclipse.ui.IFolderLayout;
import org.eclipse.ui.IPageLayout;

/**
 * The web modelling perspective (id com.cyderex.ide.ui.WRPerspective): the explorer, properties
 * and aerial view left of the editors, grid and propagation views right, problems, generation
 * errors and the log below. The view ids are the view class names ({@link IWRUIConstants}).
 */
public class WRPerspective extends AbstractMFPerspectiveFactory {

	public static final String PERSPECTIVE_ID = WRPerspective.class.getName();

	private static final String EXPLORER_VIEW = IWRUIConstants.ID_WR_EXPLORER_VIEW;
	private static final String AERIAL_VIEW = IWRUIConstants.ID_WR_AERIAL_VIEW;
	private static final String GRID_VIEW = IWRUIConstants.ID_GRID_VIEW;
	private static final String PROPAGATION_VIEW = IWRUIConstants.ID_PROPAGATION_VIEW;
	private static final String GENERATION_ERRORS_VIEW = IWRUIConstants.ID_GENERATION_ERRORS_VIEW;
	private static final String LOG_VIEW = "com.cyderex.ide.ui.views.WRLogView"; //$NON-NLS-1$
	private static final String SEARCH_VIEW = "org.eclipse.search.ui.views.SearchView"; //$NON-NLS-1$

	@Override
	protected void doCreateInitialLayout(IPageLayout layout) {
		String editorArea = layout.getEditorArea();

		// The ratio is the share kept by the left or top side of the reference part, so this
		// folder takes 22% of the window width.
		IFolderLayout left = layout.createFolder("left", IPageLayout.LEFT, 0.22f, editorArea); //$NON-NLS-1$
		left.addView(EXPLORER_VIEW);
		left.addPlaceholder(IPageLayout.ID_PROJECT_EXPLORER);

		// This folder is split off "left", so it must be created after it. "left" keeps the top
		// 45% of the column and this folder gets the lower 55%.
		IFolderLayout leftBottom = layout.createFolder("leftBottom", IPageLayout.BOTTOM, 0.45f, "left"); //$NON-NLS-1$ //$NON-NLS-2$
		leftBottom.addView(IPageLayout.ID_PROP_SHEET);

		// At 0.6, the properties folder keeps 60% of its 55% share, about 33% of the column, and
		// the aerial view gets about 22%.
		IFolderLayout leftBottom2 = layout.createFolder("leftBottom2", IPageLayout.BOTTOM, 0.6f, "leftBottom"); //$NON-NLS-1$ //$NON-NLS-2$
		leftBottom2.addView(AERIAL_VIEW);

		// The editor keeps the left 78% of its current space, so this folder gets 22%.
		IFolderLayout right = layout.createFolder("right", IPageLayout.RIGHT, 0.78f, editorArea); //$NON-NLS-1$
		right.addView(GRID_VIEW);
		right.addView(PROPAGATION_VIEW);

		// This folder is split after the right folder, so it spans only the editor's width. The
		// editor keeps the top 78%.
		IFolderLayout bottom = layout.createFolder("bottom", IPageLayout.BOTTOM, 0.78f, editorArea); //$NON-NLS-1$
		bottom.addView(IPageLayout.ID_PROBLEM_VIEW);
		bottom.addView(GENERATION_ERRORS_VIEW);
		// Placeholders show nothing at first. The log, search and progress views open into this
		// folder when they are shown.
		bottom.addPlaceholder(LOG_VIEW);
		bottom.addPlaceholder(SEARCH_VIEW);
		bottom.addPlaceholder(IPageLayout.ID_PROGRESS_VIEW);

		layout.addShowViewShortcut(EXPLORER_VIEW);
		layout.addShowViewShortcut(IPageLayout.ID_PROP_SHEET);
		layout.addShowViewShortcut(AERIAL_VIEW);
		layout.addShowViewShortcut(GRID_VIEW);
		layout.addShowViewShortcut(PROPAGATION_VIEW);
		layout.addShowViewShortcut(GENERATION_ERRORS_VIEW);
		layout.addShowViewShortcut(LOG_VIEW);
		layout.addShowViewShortcut(IPageLayout.ID_PROBLEM_VIEW);
		layout.addShowViewShortcut(SEARCH_VIEW);
		PerspectiveContributorHelper.createInitialLayout(layout);
	}
}
