/*
 * Changes the ordering in the Team Synchronize view so that files named Properties.wr come first,
 * then folders, then other files. setActivated starts a background thread that runs activeNow,
 * which keeps switching to the UI thread until an active workbench window exists and the static
 * part listener is registered. The static activated and initializing flags stop repeat
 * registration. Whenever a synchronize view is activated, the listener wraps its tree viewer's
 * comparator in one that offsets the original category.
 */
package com.cyderex.ide.ui.viewers;

import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.ui.PartAdapter2;
import com.cyderex.commons.startup.WRUIStartupPlugin;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.widgets.Display;
import org.eclipse.team.internal.ui.Utils;
import org.eclipse.team.ui.synchronize.ISynchronizePage;
import org.eclipse.team.ui.synchronize.ISynchronizeView;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.part.IPage;
import org.eclipse.ui.part.PageBookView;

class WRSynchronizeViewerComparator extends ViewerComparator {
	private static final IPartListener2 partListener = new PartAdapter2() {
		@Override
		public void partActivated(IWorkbenchPartReference partRef) {
			final IWorkbenchPart editorPart = partRef.getPart(false);
			try{
				if(!(editorPart instanceof ISynchronizeView)){
					return;
				}
				if(!(editorPart instanceof PageBookView)){
					return;
				}
				PageBookView pageBookView = (PageBookView) editorPart;
				IPage currentSyncPage = pageBookView.getCurrentPage();
				if(!(currentSyncPage instanceof ISynchronizePage)){
					return;
				}
				final Viewer viewer = ((ISynchronizePage) currentSyncPage).getViewer();
				if(!(viewer instanceof TreeViewer)){
					return;
				}
				final TreeViewer treeViewer = (TreeViewer) viewer;
				final ViewerComparator baseViewerComparator = treeViewer.getComparator();
				// A viewer with no comparator is left unsorted, and one already wrapped is skipped
				// so that repeated activations do not stack wrappers.
				if(baseViewerComparator==null 
				|| baseViewerComparator instanceof WRSynchronizeViewerComparator){
					return;
				}
				// Only category is overridden; ViewerComparator's own compare sorts by category
				// before label, so the offsets decide the group order.
				treeViewer.setComparator(new WRSynchronizeViewerComparator() {
					public int category(Object element) {
						return computeCategory(element);
					}
					// Properties.wr first, then folders, then the other files
					private int computeCategory(Object element) {
						// The offsets sit on top of the base category: with base 0, Properties.wr
						// gets 100, a folder 200 and any other file 300. Elements that are neither
						// file nor folder, or that throw, keep the bare base value.
						final int c = baseViewerComparator.category(element);
						try{
							final IResource resource = Utils.getResource(element);
							if(resource instanceof IFile){
								if("Properties.wr".equals(resource.getName())){
									return 100+c;
								}
								return 300+c;
							}
							if(resource instanceof IFolder){
								return 200+c;
							}
						}catch(Throwable e){
							logException(e);
						}
						return c;
					}
				});
			}catch(Throwable e){
				logException(e);
			}
		}
	};
	private static boolean activated = false;
	private static boolean initializing = false;
	
	
	public static void setActivated() {
		try {
			// Returns at once when registration is done or running; the retry loop runs on a new
			// thread so the caller is not blocked.
			if (activated || initializing) {
				return;
			}
			new Thread(new Runnable() {
				public void run() {
					try {
						WRSynchronizeViewerComparator.activeNow();
					} catch (Throwable t) {
						logException(t);
					}
				}
			}).start();
		} catch (Throwable t) {
			logException(t);
		}
	}

	// Retries until a workbench window is available to register the part listener
	private static void activeNow() {
		// The loop ends only through the return at its top, once activated or initializing is set;
		// failures are logged and the loop retries.
		while (true) {
			try {
				if (activated || initializing) {
					return;
				}
				Display display = Display.getDefault();
				if(display != null && !display.isDisposed()){
					display.syncExec(new Runnable() {
						public void run() {
							if (initializing) {
								return;
							}
							try {
								initializing = true;
								// Without an active window nothing is registered and activated
								// stays false, so the outer loop sleeps 2000 ms and tries again.
								if (Workbenches.getActiveWindow() != null) {
									Workbenches.getActiveWindow().getPartService().addPartListener(partListener);
									activated = true;
								}
							} catch (Throwable t) {
								logException(t);
								return;
							} finally {
								initializing = false;
							}
						}
					});
					// syncExec returns after the block has run, and the block's finally clears
					// initializing, so in the usual case this wait ends without sleeping.
					while (initializing) {
						Thread.sleep(300);
					}
				}
				if (!activated) {
					Thread.sleep(2000);
				}
				continue;
			} catch (Throwable t) {
				logException(t);
			}
		}
	}

	/**
	 * The single place where this class reports errors, always under the com.cyderex.ide.ui
	 * identifier.
	 */
	static void logException(Throwable exception) {
		WRUIStartupPlugin.logException(exception, "com.cyderex.ide.ui");
	}
		
}
