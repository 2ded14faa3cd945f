/*
 * Shows a scrollable thumbnail of the active MFMultiEditor's graphical viewer and is its own
 * selection provider, passing on that viewer's selection. A part listener drives it. When this
 * view opens it registers itself with every loaded MFMultiEditor through setAerialView and starts
 * the overview for the active one; activating an MFMultiEditor does the same for that editor.
 * Closing one disconnects the editors on its page and restarts the overview for whichever
 * MFMultiEditor is then active. showOverview rebuilds the thumbnail only when the viewer changes.
 */
package com.cyderex.commons.mf.ui.views;

import com.cyderex.commons.mf.ui.borders.BorderProvider;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;
import com.cyderex.commons.mf.ui.editors.MFScrollingGraphicalViewer;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.draw2d.LightweightSystem;
import org.eclipse.draw2d.Viewport;
import org.eclipse.draw2d.parts.ScrollableThumbnail;
import org.eclipse.draw2d.parts.Thumbnail;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.RootEditPart;
import org.eclipse.gef.editparts.ScalableFreeformRootEditPart;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.IContributedContentsView;
import org.eclipse.ui.part.ViewPart;

public class MFAerialView extends ViewPart implements ISelectionProvider {

	/**
	 * Built together with the overview canvas in activateThumbnail and dropped together with it in
	 * disposeThumbnail.
	 */
	private Thumbnail thumbnail;

	private Canvas overview;

	/**
	 * Viewer the thumbnail currently shows; set only once a thumbnail is built, and compared by
	 * identity in showOverview.
	 */
	private EditPartViewer editPartViewer;

	/**
	 * Last editor passed to startOverview, reported by getAdapter as the contributing part.
	 */
	private MFMultiEditor editor;

	private IPartListener2 partListener;

	private static final boolean DEBUG = false;
	
	/**
	 * Grid container from createPartControl that hosts the overview canvas; it must exist before
	 * any thumbnail is built.
	 */
	private Composite mainComp;

	public MFAerialView() {
		super();
	}

	@Override
	public void init(IViewSite site) throws PartInitException {
		super.init(site);
		partListener = new IPartListener2() {

			private final void printoutDebugInfo(IWorkbenchPartReference partRef) {
			}

			public void partActivated(IWorkbenchPartReference partRef) {
				IWorkbenchPart part = partRef.getPart(false);
				if (part instanceof MFMultiEditor) {
					MFMultiEditor multiEditor = (MFMultiEditor) part;
					connectAerialViewToEditor(multiEditor);
					startOverview(multiEditor);
				} else {
					// Activating a view or another editor keeps the thumbnail while the page's
					// active editor is still an MFMultiEditor, so focusing this view does not
					// clear it.
					IWorkbenchPage workbenchPage = partRef.getPage();
					IEditorPart editorPart = workbenchPage.getActiveEditor();
					if (!(editorPart instanceof MFMultiEditor)) {
						stopOverview();
					}
				}
			}

			public void partBroughtToTop(IWorkbenchPartReference partRef) {
			}

			public void partClosed(IWorkbenchPartReference partRef) {
				IWorkbenchPart part = partRef.getPart(false);
				if (part instanceof MFMultiEditor) {
					// Disconnects this view from every loaded MFMultiEditor on the page, then
					// starts the overview for the active editor if it is one; any null step on the
					// way leaves the overview stopped.
					disconnectAerialView(partRef.getPage());
					stopOverview();
					IWorkbench workbench = PlatformUI.getWorkbench();
					if (workbench == null) {
						return;
					}
					IWorkbenchWindow workbenchWindow = workbench.getActiveWorkbenchWindow();
					if (workbenchWindow == null) {
						return;
					}
					IWorkbenchPage workbenchPage = workbenchWindow.getActivePage();
					if (workbenchPage == null) {
						return;
					}
					IEditorPart activeEditor = workbenchPage.getActiveEditor();
					if (activeEditor instanceof MFMultiEditor) {
						MFMultiEditor multiEditor = (MFMultiEditor) activeEditor;
						startOverview(multiEditor);
					}
				} else {
					// Closing this view itself detaches it from the page's editors and drops the
					// thumbnail.
					if (part == MFAerialView.this) {
						disconnectAerialView(partRef.getPage());
						stopOverview();
					}
				}
			}

			public void partDeactivated(IWorkbenchPartReference partRef) {
			}

			public void partHidden(IWorkbenchPartReference partRef) {
			}

			public void partInputChanged(IWorkbenchPartReference partRef) {
			}

			public void partOpened(IWorkbenchPartReference partRef) {
				IWorkbenchPart part = partRef.getPart(false);
				// Only the opening of this view connects it to the page's editors; editors opened
				// later are connected when first activated.
				if (part == MFAerialView.this) {
					IWorkbenchPage workbenchPage = partRef.getPage();
					connectAerialView(workbenchPage);
					IEditorPart editorPart = workbenchPage.getActiveEditor();
					if (editorPart instanceof MFMultiEditor) {
						MFMultiEditor multiEditor = (MFMultiEditor) editorPart;
						startOverview(multiEditor);
					}
				}
			}

			public void partVisible(IWorkbenchPartReference partRef) {
			}
		};
		getSite().getWorkbenchWindow().getPartService().addPartListener(partListener);
		getSite().setSelectionProvider(this);
	}

	/**
	 * getEditor(false) does not restore editors, so only instantiated MFMultiEditors are returned;
	 * a null page or reference array gives an empty list.
	 */
	private List<MFMultiEditor> retrieveMFMultiEditors(IWorkbenchPage workbenchPage) {
		List<MFMultiEditor> multiEditors = new ArrayList<MFMultiEditor>();
		if (workbenchPage == null) {
			return multiEditors;
		}
		IEditorReference[] refs = workbenchPage.getEditorReferences();
		if (refs == null) {
			return multiEditors;
		}
		for (IEditorReference ref : refs) {
			IEditorPart editor = ref.getEditor(false);
			if (editor instanceof MFMultiEditor) {
				multiEditors.add((MFMultiEditor) editor);
			}
		}
		return multiEditors;
	}

	private void connectAerialView(IWorkbenchPage workbenchPage) {
		List<MFMultiEditor> editors = retrieveMFMultiEditors(workbenchPage);
		for (MFMultiEditor editor : editors) {
			connectAerialViewToEditor(editor);
		}
	}

	private void disconnectAerialView(IWorkbenchPage workbenchPage) {
		List<MFMultiEditor> editors = retrieveMFMultiEditors(workbenchPage);
		for (MFMultiEditor editor : editors) {
			disconnectAerialViewToEditor(editor);
		}
	}

	private void connectAerialViewToEditor(MFMultiEditor multiEditor) {
		if(multiEditor == null){
			return;
		}
		// Hands this view to the editor; disconnectAerialViewToEditor passes null instead.
		multiEditor.setAerialView(this);
	}

	private void disconnectAerialViewToEditor(MFMultiEditor multiEditor) {
		if(multiEditor == null){
			return;
		}
		multiEditor.setAerialView(null);
	}
	
	@Override
	public Object getAdapter(Class adapter) {
		if (adapter == IContributedContentsView.class) {
			return new IContributedContentsView() {
				public IWorkbenchPart getContributingPart() {
					return editor;
				}
			};
		}
		return super.getAdapter(adapter);
	}

	public void setFocus() {
	}

	public void dispose() {
		// The listener is removed first so no part event restarts the overview during disposal.
		getSite().getWorkbenchWindow().getPartService().removePartListener(partListener);
		editPartViewer = null;
		editor = null;
		disposeThumbnail();
		super.dispose();
	}

	private void disposeThumbnail() {
		if (overview != null) {
			overview.dispose();
			overview = null;
		}
		if (thumbnail != null) {
			// Hidden and deactivated before being dropped so it stops following the editor's
			// viewport.
			thumbnail.setVisible(false);
			thumbnail.deactivate();
			thumbnail = null;
		}
	}

	/**
	 * Always drops the old thumbnail. A new one is built only for an MFScrollingGraphicalViewer
	 * whose root is a ScalableFreeformRootEditPart. Only then is the viewer recorded; an
	 * unsupported viewer leaves editPartViewer cleared.
	 */
	private void activateThumbnail(EditPartViewer editPartViewer) {
		disposeThumbnail();
		this.editPartViewer = null;
		if (!(editPartViewer instanceof MFScrollingGraphicalViewer)) {
			return;
		}
		RootEditPart rep = editPartViewer.getRootEditPart();
		if (rep instanceof ScalableFreeformRootEditPart) {
			// The canvas fills its cell in mainComp, and the lightweight system draws the
			// thumbnail into it.
			overview = new Canvas(mainComp, SWT.NONE);
			GridData gd = new GridData(GridData.FILL_BOTH);
			overview.setLayoutData(gd);
			LightweightSystem lws = new LightweightSystem(overview);
			ScalableFreeformRootEditPart root = (ScalableFreeformRootEditPart) rep;
			// The thumbnail follows the root's viewport, so its selector tracks the editor's
			// scroll position.
			thumbnail = new ScrollableThumbnail((Viewport) root.getFigure());
			thumbnail.setBorder(BorderProvider.getMarginBorder(3));
			String aerialViewLayer = ((MFScrollingGraphicalViewer) editPartViewer).getAerialViewLayer();
			// When the viewer names no layer, no source is set here.
			if (aerialViewLayer != null) {
				thumbnail.setSource(root.getLayer(aerialViewLayer));
			}
			lws.setContents(thumbnail);
			this.editPartViewer = editPartViewer;
			// Lays out mainComp so the newly added canvas gets its size.
			mainComp.layout();
		}
	}

	public void createPartControl(Composite parent) {
		this.mainComp = new Composite(parent, SWT.NONE);
		
		mainComp.setFont(parent.getFont());
		// Single-column grid with no margins or spacing, so the canvas fills the whole view.
		GridLayout gl = new GridLayout(1, true);
		gl.horizontalSpacing = 0;
		gl.verticalSpacing = 0;
		gl.marginHeight = 0;
		gl.marginWidth = 0;
		mainComp.setLayout(gl);
	}

	public void showOverview(EditPartViewer editPartViewer) {
		// The same viewer only makes the existing thumbnail visible again; a different viewer
		// rebuilds it, and null just clears it.
		if (this.editPartViewer != editPartViewer) {
			activateThumbnail(editPartViewer);
		}
		if (thumbnail != null) {
			thumbnail.setVisible(true);
		}
	}

	private void startOverview(MFMultiEditor multiEditor) {
		// Stored before the null check, so a null editor also clears the contributing part.
		editor = multiEditor;
		if(multiEditor == null){
			return;
		}
		// The viewer comes from the editor's adapter; a null or unsupported result leaves no
		// thumbnail.
		EditPartViewer editPartViewer = ((EditPartViewer) multiEditor.getAdapter(EditPartViewer.class));
		showOverview(editPartViewer);
	}

	private void stopOverview() {
		disposeThumbnail();
		editPartViewer = null;
		editor = null;
	}

	public void addSelectionChangedListener(ISelectionChangedListener listener) {
	}

	public ISelection getSelection() {
		// Listeners are ignored and setSelection does nothing; only this method passes on the
		// shown viewer's selection, or null when none is shown.
		return editPartViewer != null ? editPartViewer.getSelection() : null;
	}

	public void removeSelectionChangedListener(ISelectionChangedListener listener) {
	}

	public void setSelection(ISelection selection) {
	}
}
