/*
 * Lists the workspace projects that have the nature "com.cyderex.ide.wrprojectnature", sorted by
 * name, and opens a project's Model.wr file in the web project editor on double click. The tree's
 * input is the workspace root; the nested content provider filters the root's children down to
 * those projects and gives projects no children, so the tree is a flat list. A part listener added
 * in init and removed in dispose selects and reveals the matching project whenever a
 * WebProjectEditor becomes active.
 */
package com.cyderex.ide.ui.views;

import com.cyderex.commons.mf.ui.editors.MFMultiEditor;
import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.ide.ui.editors.WebProjectEditor;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.model.WorkbenchContentProvider;
import org.eclipse.ui.model.WorkbenchLabelProvider;
import org.eclipse.ui.part.ViewPart;
import org.eclipse.ui.views.navigator.ResourceSorter;

/**
 * An adapter view to show web projects. The content of this view is only a list
 * of IProject instances having the CydeRex project nature. Double click on a web project
 * opens the web project editor.
 */
public class WebProjectsView extends ViewPart {

	/**
	 * Built in createPartControl; setFocus and PartListener2 both dereference it.
	 */
	private TreeViewer viewer;
	/**
	 * Kept so dispose can remove the same instance that init registered with the window's part
	 * service.
	 */
	private IPartListener2 partListener;

	@Override
	public void createPartControl(Composite parent) {
		viewer = new TreeViewer(parent, SWT.H_SCROLL | SWT.V_SCROLL
				| SWT.MULTI);
		viewer.setContentProvider(new WebProjectsContentProvider());
		viewer.setLabelProvider(new WorkbenchLabelProvider());
		viewer.setSorter(new ResourceSorter(ResourceSorter.NAME));
		viewer.setInput(ResourcesPlugin.getWorkspace().getRoot());
		viewer.addDoubleClickListener(new IDoubleClickListener() {

			public void doubleClick(DoubleClickEvent event) {
				if (!(event.getSelection() instanceof IStructuredSelection)) {
					return;
				}
				// Only the first element is acted on, even though the tree allows multiple
				// selection.
				Object obj = ((IStructuredSelection) event.getSelection())
						.getFirstElement();
				if (obj instanceof IProject) {
					IProject project = (IProject) obj;
					// The editor input is Model.wr at the project root; if that file is not
					// accessible, the user gets an error dialog instead.
					IFile file = project.getFile("Model.wr");
					if (file.isAccessible()) {
						try {
							MFMultiEditor.openMultiEditor(file,
									WebProjectEditor.class.getName());
						} catch (Throwable e) {
							// Any Throwable from opening the editor is logged with the project
							// name and is not thrown out of the listener.
							WRUIStartupPlugin
									.logException(
											e,
											"Unable to open the Web project editor for the project: "
													+ project.getName(),
											"com.cyderex.ide.ui");
						}
					} else {
						MessageDialog.openError(getViewSite().getShell(),
								"Web Project Error",
								"Unable to open the Web project editor: Model.wr does not exist");
					}
				}
			}
		});
	}

	@Override
	public void init(IViewSite site) throws PartInitException {
		super.init(site);
		partListener = new PartListener2();
		getSite().getWorkbenchWindow().getPartService()
				.addPartListener(partListener);
	}

	@Override
	public void setFocus() {
		viewer.getTree().setFocus();
	}

	@Override
	public void dispose() {
		// The listener is removed before super.dispose so later part activations no longer reach
		// this view's viewer.
		getSite().getWorkbenchWindow().getPartService()
				.removePartListener(partListener);
		super.dispose();
	}

	private static final class WebProjectsContentProvider extends
			WorkbenchContentProvider {

		/**
		 * Only the workspace root reports children, so project nodes show no expand arrow and the
		 * tree stays one level deep.
		 */
		public boolean hasChildren(Object element) {
			return element instanceof IWorkspaceRoot;
		}

		public Object[] getChildren(Object parentElement) {
			if (parentElement instanceof IWorkspaceRoot) {
				Object[] children = super.getChildren(parentElement);
				List<Object> webProjects = new ArrayList<Object>(
						children.length);
				for (Object child : children) {
					if (child instanceof IProject) {
						IProject project = (IProject) child;
						// A project whose nature check throws CoreException is left out without
						// notice.
						try {
							if (project.hasNature("com.cyderex.ide.wrprojectnature")) {
								webProjects.add(project);
							}
						} catch (CoreException e) {
						}
					}
				}
				// For example, projects A (with the nature) and B (without) give the array [A].
				return webProjects.toArray();
			} else {
				return super.getChildren(parentElement);
			}
		}
	}

	public class PartListener2 implements IPartListener2 {

		public void partActivated(IWorkbenchPartReference partRef) {
			// With false the part is not restored, so a reference to a part that is not yet
			// created gives null and fails the instanceof test.
			IWorkbenchPart part = partRef.getPart(false);
			if (part instanceof WebProjectEditor) {
				IFile file = ((WebProjectEditor) part).getEditorInput()
						.getAdapter(IFile.class);
				// Editors whose input does not adapt to IFile leave the selection alone; the true
				// flag scrolls the project into view.
				if (file != null) {
					viewer.setSelection(
							new StructuredSelection(file.getProject()), true);
				}
			}
		}

		public void partBroughtToTop(IWorkbenchPartReference partRef) {
		}

		public void partClosed(IWorkbenchPartReference partRef) {
		}

		public void partDeactivated(IWorkbenchPartReference partRef) {
		}

		public void partHidden(IWorkbenchPartReference partRef) {
		}

		public void partInputChanged(IWorkbenchPartReference partRef) {
		}

		public void partOpened(IWorkbenchPartReference partRef) {
		}

		public void partVisible(IWorkbenchPartReference partRef) {
		}
	}
}
