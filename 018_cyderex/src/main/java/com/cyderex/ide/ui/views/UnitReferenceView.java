/*
 * An Eclipse view that shows a unit type's reference document in a vertically scrolling ExpandBar,
 * with toolbar actions that expand or collapse every item. update() starts a background thread
 * that builds the UnitReferenceDocument off the UI thread and then queues show() on the UI thread.
 * lastRefreshThread marks the newest request, so a thread that finds a newer one, or finds the
 * view disposed, stops before posting its result.
 */
package com.cyderex.ide.ui.views;

import com.cyderex.commons.mf.ui.MFImages;
import com.cyderex.ide.units.core.IUnitType;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.ExpandBar;
import org.eclipse.swt.widgets.ExpandItem;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;

public class UnitReferenceView extends ViewPart {

	private ExpandBar expandBar;
	private Font titleFont;
	/**
	 * The newest refresh thread; any thread that no longer matches this field quits without
	 * showing its document.
	 */
	private RefreshThread lastRefreshThread;

	@Override
	public void init(IViewSite site) throws PartInitException {
		super.init(site);
		titleFont = JFaceResources.getBannerFont();
	}

	@Override
	public void createPartControl(Composite parent) {
		expandBar = new ExpandBar(parent, SWT.V_SCROLL);
		expandBar.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		IActionBars bars = getViewSite().getActionBars();
		IToolBarManager toolBarManager = bars.getToolBarManager();
		IAction expandAllAction = new Action("Expand All", MFImages.getDescriptor(MFImages.Key.EXPAND_ALL)) {

			@Override
			public void run() {
				for (ExpandItem item : expandBar.getItems()) {
					item.setExpanded(true);
				}
			}
		};
		toolBarManager.add(expandAllAction);
		IAction collapseAllAction = new Action("Collapse All", MFImages.getDescriptor(MFImages.Key.COLLAPSE_ALL)) {

			@Override
			public void run() {
				for (ExpandItem item : expandBar.getItems()) {
					item.setExpanded(false);
				}
			}
		};
		toolBarManager.add(collapseAllAction);
	}

	@Override
	public void setFocus() {
		expandBar.setFocus();
	}

	@Override
	public void dispose() {
		// Clearing the field makes a running thread's identity checks fail, so it posts nothing to
		// a disposed view.
		lastRefreshThread = null;
		super.dispose();
	}

	/**
	 * A null unit type is ignored and the current content stays. Each call replaces
	 * lastRefreshThread before the thread starts, so only the newest request gets through the
	 * checks.
	 */
	public void update(IUnitType unitType) {
		if (unitType == null) {
			return;
		}
		RefreshThread refreshThread = new RefreshThread(unitType);
		lastRefreshThread = refreshThread;
		refreshThread.start();
	}

	private final class RefreshThread extends Thread {
		private IUnitType unitType;

		public RefreshThread(IUnitType unitType) {
			this.unitType = unitType;
		}

		@Override
		public void run() {
			// Checked before and after the document is built: if update() runs twice in quick
			// succession, the first thread sees the mismatch and stops.
			if (lastRefreshThread != this) {
				return;
			}
			final UnitReferenceDocument unitRefDoc = new UnitReferenceDocument(unitType, titleFont);
			if (lastRefreshThread != this) {
				return;
			}
			Display display = PlatformUI.getWorkbench().getDisplay();
			if (display != null && !display.isDisposed()) {
				// Widgets are only touched on the UI thread, so show() is queued there with
				// asyncExec.
				display.asyncExec(new Runnable() {

					@Override
					public void run() {
						// The bar may have been disposed between the runnable being queued and
						// running.
						if (!expandBar.isDisposed()) {
							unitRefDoc.show(expandBar);
						}
					}
				});
			}
		}
	}
}
