/*
 * Shows a list of GenerationError entries as a flat tree and lets the user go to the model element
 * or template behind each one. setGenerationErrors replaces the viewer input. The content provider
 * turns a List input into top-level rows, and rows have no children. Double-clicking a row opens
 * the project editor at that error's XPath. The context menu always offers Show Details, and
 * offers Jump to Template only when the error has a template marker. The toolbar's Clear Errors,
 * after confirmation, empties the view and clears generation error markers across the workspace.
 */
package com.cyderex.ide.ui.views;

import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.ui.dialogs.ExceptionDialog;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;
import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.editors.WebProjectEditor;
import com.cyderex.ide.ui.resources.GenerationErrorMarker;

import java.util.Collections;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.ArrayUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.part.ViewPart;

public class GenerationErrorsView extends ViewPart {

	private TreeViewer viewer;

	/**
	 * Default constructor
	 */
	public GenerationErrorsView() {
	}

	@Override
	public void createPartControl(Composite parent) {
		// Several rows can be selected, but every action below uses only the first selected
		// element.
		viewer = new TreeViewer(parent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);
		viewer.setContentProvider(new TreeContentProvider());
		viewer.setLabelProvider(new TreeLabelProvider());
		// Starting with an empty List keeps the input a List, which the content provider and Clear
		// Errors expect.
		viewer.setInput(Collections.emptyList()); 
		viewer.addDoubleClickListener(new IDoubleClickListener() {
			public void doubleClick(DoubleClickEvent event) {
				handleDoubleClick();
			}
		});
		
		final IAction jumtpToTemplateAction = new Action("Jump to Template") {
			@Override
			public void run() {
				// The cast holds because the input only holds GenerationError rows; an empty
				// selection gives null, which ends the action.
				GenerationError error = (GenerationError) getSelectedTreeElement();
				if (error == null) {
					return;
				}
				IMarker marker = error.getTemplateMarker();
				if (marker == null) {
					return;
				}
				try {
					// The marker's resource is cast to IFile. The editor opens in the active page,
					// and gotoMarker then moves it to the marker's position; failures are logged.
					IEditorPart editor = IDE.openEditor(WRUIPlugin.getDefault()
							.getWorkbench().getActiveWorkbenchWindow()
							.getActivePage(), (IFile) marker.getResource());
					IDE.gotoMarker(editor, marker);
				} catch (Throwable e) {
					WRUIStartupPlugin.logException(e, "Cannot jump to template",
							"com.cyderex.ide.ui");
				}
			}

		};

		final IAction showDetailsAction = new Action("Show Details") {
			@Override
			public void run() {
				GenerationError error = (GenerationError) getSelectedTreeElement();
				if (error == null) {
					return;
				}
				ExceptionDialog.openException(Workbenches
						.getActiveShell(), "Error Details", error
						.getReason(), "", error.getCause(), true);
			}
		};

		MenuManager popupMenuManager = new MenuManager();
		// Rebuilds the menu for the current selection each time, so Jump to Template is left out
		// when there is no marker.
		IMenuListener listener = new IMenuListener() {
			public void menuAboutToShow(IMenuManager menuMgr) {
				GenerationError error = (GenerationError) getSelectedTreeElement();
				if (error != null && error.getTemplateMarker() != null) {
					menuMgr.add(jumtpToTemplateAction);
				}
				menuMgr.add(showDetailsAction);
			}
		};
		popupMenuManager.addMenuListener(listener);
		// Without this, items from earlier displays would pile up, since the listener adds items
		// each time the menu shows.
		popupMenuManager.setRemoveAllWhenShown(true);
		Menu menu = popupMenuManager.createContextMenu(viewer.getTree());
		viewer.getTree().setMenu(menu);
		
		IActionBars bars = getViewSite().getActionBars();
		IToolBarManager toolBarManager = bars.getToolBarManager();
		ISharedImages sharedImages = PlatformUI.getWorkbench().getSharedImages();
		IAction clearErrorsAction = new Action("Clear Errors", sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_DELETE)) {
			@Override
			public void run() {
				// isEmpty is true for a null or empty input, so nothing is asked or cleared when
				// the view is empty.
				if(!CollectionUtils.isEmpty((List)viewer.getInput())) {
					if(MessageDialog.openQuestion(parent.getShell(), "Confirm Delete",
							"Are you sure you want to delete all logged errors?")) {
						viewer.setInput(Collections.emptyList());
						// Markers are cleared from the workspace root, so those on any project go,
						// not only the shown errors.
						GenerationErrorMarker.clearErrors(ResourcesPlugin.getWorkspace().getRoot());
					}
				}
			}
		};
		toolBarManager.add(clearErrorsAction);
	}

	protected void handleDoubleClick() {
		Object selection = getSelectedTreeElement();
		if(selection instanceof GenerationError) {
			GenerationError error = (GenerationError)selection;
			try {
				// Passes the error's project file, XPath, root XPath and graph editor path, which
				// the constructor has already worked out.
				MFMultiEditor.gotoOpeningEditor(error.getProjectFile(), WebProjectEditor.class.getName(), error.getXPath(), error.getRootXPath(), error.getGraphEditorInputPath(), true);
			} catch (PartInitException e) {
				ExceptionDialog.openException(viewer.getTree().getShell(), "Locate Problems", "Unable to show generation error element", e);
			} catch (CoreException e) {
				ExceptionDialog.openException(viewer.getTree().getShell(), "Locate Problems", "Unable to show generation error element", e);
			}
		}
	}

	@Override
	public void init(IViewSite site) throws PartInitException {
		super.init(site);
	}
	
	@Override
	public void setFocus() {
		viewer.getTree().setFocus();
	}
	
	/**
	 * Needs createPartControl to have run first, because viewer is only assigned there.
	 */
	public void setGenerationErrors(List<GenerationError> errors) {
		viewer.setInput(errors);
	}
	
	private static final class TreeContentProvider implements ITreeContentProvider {
		
		public TreeContentProvider() {
		}
		
		/**
		 * Only a List has children, so the errors are top-level rows with no children, and the
		 * tree is one level deep.
		 */
		public Object[] getChildren(Object parentElement) {
			if(parentElement instanceof List) {
				return ((List)parentElement).toArray(); 
			}
			return ArrayUtils.EMPTY_OBJECT_ARRAY;
		}
		
		/**
		 * In this flat tree, no element has a parent.
		 */
		public Object getParent(Object element) {
			return null;
		}
		
		public boolean hasChildren(Object element) {
			if(getChildren(element).length>0) {
				return true;
			}
			return false;
		}
		
		public Object[] getElements(Object inputElement) {
			return getChildren(inputElement);
		}
		
		public void dispose() {
		}
		
		public void inputChanged(Viewer viewer, Object oldInput,
				Object newInput) {
		}
		
	}
	
	private static final class TreeLabelProvider extends LabelProvider {
		
		protected TreeLabelProvider() {
		}
		
		@Override
		public Image getImage(Object element) {
			// The cast assumes every row is a GenerationError, which holds for inputs set through
			// setGenerationErrors.
			return ((GenerationError) element).getImage();
		}
		
		@Override
		public String getText(Object element) {
			return ((GenerationError) element).getText();
		}
	}

	/**
	 * Returns the first element of a structured selection, or null when nothing is selected or the
	 * selection is not structured.
	 */
	private Object getSelectedTreeElement() {
		ISelection sel = viewer.getSelection(); 
		if(sel instanceof IStructuredSelection) {
			return ((IStructuredSelection)sel).getFirstElement();
		}
		return null; 
	}

}
