/*
 * Base for GEF commands that change an MF model: it runs model operations (create, set attribute
 * or text, add, reorder, delete) against one root element, then drives the UI to select, reveal or
 * direct-edit the affected elements. The model id picks the operation manager whose session
 * endOperationSession ends. The root element is set by the element constructor or by
 * setRootElement and is passed to every operation, so it must be set before the operation helpers
 * are called. UI helpers use an explicitly set edit part viewer first, then the editor's graphical
 * viewer, then the viewer adapted from the editor's outline page.
 */
package com.cyderex.commons.mf.ui.commands;

import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.operations.AddChildMFOperation;
import com.cyderex.commons.mf.operations.CreateGenericMFOperation;
import com.cyderex.commons.mf.operations.CreateMFOperation;
import com.cyderex.commons.mf.operations.DeleteMFOperation;
import com.cyderex.commons.mf.operations.IMFOperation;
import com.cyderex.commons.mf.operations.ReorderMFOperation;
import com.cyderex.commons.mf.operations.SetAttributeMFOperation;
import com.cyderex.commons.mf.operations.SetTextMFOperation;
import com.cyderex.commons.mf.ui.MFUIRegistry;
import com.cyderex.commons.mf.ui.editors.DefaultGraphicalConnectionEditPart;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;
import com.cyderex.commons.mf.ui.editors.MFScrollingGraphicalViewer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.requests.DirectEditRequest;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.part.PageBookView;
import org.eclipse.ui.views.contentoutline.IContentOutlinePage;

public abstract class AbstractMFCommand extends Command {
	/**
	 * Used here only to find the operation manager whose session endOperationSession ends.
	 */
	private final String modelId;
	private MFGraphEditor editor;
	private EditPartViewer editPartViewer;

	/**
	 * Root passed to every operation helper; with the model-id constructor it stays null until
	 * setRootElement is called.
	 */
	@Deprecated
	protected IMFRootElement rootElem;

	public AbstractMFCommand(String modelId) {
		this.modelId = modelId;
	}

	public AbstractMFCommand(IMFElement refElem) {
		setRootElement(refElem);
		modelId = refElem.getModelId();
	}

	public final String getModelId() {
		return modelId;
	}

	public final MFGraphEditor getEditor() {
		return editor;
	}

	public void setEditor(MFGraphEditor editor) {
		this.editor = editor;
	}

	public final void setEditPartViewer(EditPartViewer editPartViewer) {
		this.editPartViewer = editPartViewer;
	}

	public final EditPartViewer getEditPartViewer() {
		return editPartViewer;
	}

	/**
	 * Returns the set viewer when it is a scrolling MF viewer, otherwise the editor's graphical
	 * viewer, or null when neither is available.
	 */
	public final MFScrollingGraphicalViewer getMFScrollingGraphicalViewer() {
		MFScrollingGraphicalViewer viewer = null;

		EditPartViewer editPartViewer = getEditPartViewer();
		if (editPartViewer instanceof MFScrollingGraphicalViewer) {
			viewer = (MFScrollingGraphicalViewer) editPartViewer;
		}

		if (viewer == null && getEditor() != null) {
			return getEditor().getGraphicalViewer();
		}

		return viewer;
	}

	/** A new element of the type, as the kind the caller takes. */
	@SuppressWarnings("unchecked")
	protected static final <T extends IMFElement> T createElement(
			Class<? extends IMFElement> publicType, String modelId) {
		IMFOperation op = new CreateMFOperation(publicType, modelId);
		// The cast is unchecked, so a T that does not match the created type fails with a
		// ClassCastException where the caller stores the result.
		return (T) op.execute();
	}

	@SuppressWarnings("unchecked")
	protected static final <T extends IMFElement> T createGenericElement(
			Class<? extends IMFElement> publicType, String elemName,
			String modelId) {
		IMFOperation op = new CreateGenericMFOperation(publicType, elemName,
				modelId);
		return (T) op.execute();
	}

	protected final void setAttribute(IMFElement elem, String name, String value) {
		IMFOperation op = new SetAttributeMFOperation(elem, name, value,
				getRootElement());
		op.execute();
	}

	protected final void setText(IMFElement elem, String text) {
		// Sets xml:space to preserve for non-empty text and passes null for empty or null text,
		// before the text itself is written.
		setAttribute(elem, "xml:space", !StringUtils.isEmpty(text) ? "preserve"
				: null);
		IMFOperation op = new SetTextMFOperation(elem, text, getRootElement());
		op.execute();
	}

	protected final void translateAttribute(IMFElement elem, String name,
			int delta) {
		// A missing or non-numeric value falls back to 0, so the result is just delta: "12" with
		// delta -5 becomes "7", while no attribute with delta 5 becomes "5".
		int value = 0;
		try {
			value = elem.numberValueOf("@" + name)
					.intValue();
		} catch (RuntimeException e) {
		}
		IMFOperation op = new SetAttributeMFOperation(elem, name, String
				.valueOf(value + delta), getRootElement());
		op.execute();
	}

	protected final void addChild(IMFElement elem, IMFElement parent,
			IMFElement sibling) {
		IMFOperation op = new AddChildMFOperation(elem, parent, sibling,
				getRootElement());
		op.execute();
	}

	protected final void reorder(IMFElement elem, IMFElement newParent,
			IMFElement sibling) {
		IMFOperation op = new ReorderMFOperation(elem, newParent, sibling,
				getRootElement());
		op.execute();
	}

	protected final void delete(IMFElement elem) {
		IMFOperation op = new DeleteMFOperation(elem, getRootElement());
		op.execute();
	}

	protected final IMFRootElement setRootElement(IMFElement elem) {
		rootElem = elem.getRootElement();
		return rootElem;
	}

	public final IMFRootElement getRootElement() {
		return rootElem;
	}

	/**
	 * Runs each operation in list order; a null list does nothing.
	 */
	public final void executeOperations(List<IMFOperation> operations) {
		if (operations == null)
			return;
		for (IMFOperation op : operations)
			op.execute();
	}

	protected final void endOperationSession() {
		MFRegistry.getOperationManager(modelId).endSession();
	}

	@SuppressWarnings("restriction")
	protected final void activate(MFGraphEditor graphEditor) {
		if (graphEditor == null)
			return;

		MFMultiEditor multiEditor = getEditor().getMultiEditor();
		if (multiEditor != null) {
			multiEditor.activateEditor(graphEditor);
		}
	}

	protected void directEdit(IMFElement elem) {
		selectReveal(elem, true, true);
	}

	protected final void select(Object elem) {
		// A collection is selected as a whole without activating an editor; anything else is
		// selected and revealed without direct edit.
		if(elem instanceof Collection) {
			select((Collection) elem, false);
		} else {
			selectReveal(elem, true, false);			
		}
	}

	protected final void reveal(IMFElement elem) {
		selectReveal(elem, false, false);
	}

	protected final void selectReveal(Object elem, boolean select,
			boolean directEdit) {
		// An explicit viewer is tried alone; with only an editor, its graphical viewer is tried
		// first and the outline page is the fallback when the element has no edit part there.
		if (getEditPartViewer() != null) {
			selectReveal(elem, getEditPartViewer(), select, directEdit);
		} else if (getEditor() != null) {
			boolean selected = selectReveal(elem, getEditor()
					.getGraphicalViewer(), select, directEdit);
			if (!selected) {
				IContentOutlinePage page = getEditor().getOutlinePage();
				if (page != null && page instanceof IAdaptable
						&& page.getControl() != null) {
					try {
						// The outline view is shown and the page focused before its viewer is
						// searched; any failure in this fallback is swallowed.
						IWorkbenchPage workbenchPage = Workbenches.getActivePage();
						if(workbenchPage != null) {
							workbenchPage.showView(IPageLayout.ID_OUTLINE);
						}
						page.setFocus();
						selected = selectReveal(elem,
								((IAdaptable) page)
										.getAdapter(EditPartViewer.class),
								select, directEdit);
					} catch (Throwable e) {
					}
				}
			}
		}
	}

	@SuppressWarnings("unchecked")
	private boolean selectReveal(Object elem, EditPartViewer viewer,
			boolean select, boolean directEdit) {
		if (elem == null || viewer == null)
			return false;

		// The viewer's registry maps model elements to edit parts; an element without one gives
		// false so the caller can try another viewer.
		EditPart editPart = (EditPart) viewer.getEditPartRegistry().get(elem);
		if (editPart == null)
			return false;

		// flush applies pending viewer updates before selecting and revealing.
		viewer.flush();
		if (select) {
			IEditorPart editor = Workbenches.getActiveEditor();
			// For a plain select in a multi editor, the graph editor holding the element's current
			// root, found through the root XPath provider, is activated first.
			if (!directEdit && editor instanceof MFMultiEditor
					&& elem instanceof IMFElement) {
				MFMultiEditor multiEditor = (MFMultiEditor) editor;
				IMFElement element = (IMFElement) elem;
				IMFElement rootElem = element.selectSingleElement(MFUIRegistry
						.getRootXPathProvider(element.getModelId())
						.computeCurrentRootXPath(element));
				if (rootElem != null) {
					MFGraphEditor graphEditor = multiEditor.getEditor(rootElem);
					if(graphEditor!=null) {
						IWorkbenchPage page = graphEditor.getSite().getPage();
						IWorkbenchPart activePart = page!=null?page.getActivePart():null;
						// Activation is skipped when the active part is a page-book view whose id
						// is in the multi editor's disable list.
						if(activePart instanceof PageBookView) {
							IWorkbenchPartReference partReference = page.getReference(activePart);
							if(partReference!=null && multiEditor.getDisableSelectRevealPartIds().contains(partReference.getId())) {
								graphEditor = null;
							}
						}
					}
					if(graphEditor!=null) {
						multiEditor.activateEditor(graphEditor);
					}
				}
			}
			viewer.select(editPart);
		}
		viewer.reveal(editPart);
		// Direct edit sends a DirectEditRequest; a connection part without a direct edit manager
		// reports false.
		if (directEdit) {
			DirectEditRequest req = new DirectEditRequest();
			editPart.performRequest(req);
			if (editPart instanceof DefaultGraphicalConnectionEditPart
					&& !((DefaultGraphicalConnectionEditPart) editPart)
							.isAvailableDirectEditManager())
				return false;
		}
		return true;
	}
	
	protected void select(Collection<IMFElement> elems) {
		select(elems, false);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	protected void select(Collection<IMFElement> elems, boolean activateEditor) {
		// Null or empty input changes nothing and keeps the existing selection.
		if (elems == null || elems.isEmpty()) {
			return;
		}
		EditPartViewer viewer = getEditPartViewer();
		if (viewer == null && getEditor() != null) {
			IContentOutlinePage outlinePage = getEditor().getOutlinePage();
			if (outlinePage == null) {
				return;
			}
			// Without an explicit viewer, the outline page's adapted viewer is used; no outline
			// page means nothing is selected.
			viewer = ((IAdaptable) outlinePage)
					.getAdapter(EditPartViewer.class);
		}
		if (viewer == null) {
			return;
		}
		IEditorPart editor = Workbenches.getActiveEditor();
		MFMultiEditor multiEditor = null;
		if (activateEditor && editor instanceof MFMultiEditor) {
			multiEditor = (MFMultiEditor) editor;
		}
		IMFElement rootElem = null;
		Map<?, ?> editPartRegs = viewer.getEditPartRegistry();
		viewer.flush();
		List<EditPart> editParts = new ArrayList<EditPart>();
		for(IMFElement elem:elems) {
			EditPart editPart = (EditPart) editPartRegs
					.get(elem);
			if (editPart != null) {
				editParts.add(editPart);
				// Only the first element that has an edit part decides the root whose graph editor
				// is activated, and only when activateEditor is true and the active editor is a
				// multi editor.
				if(multiEditor!=null && rootElem==null) {
					rootElem = elem.selectSingleElement("ancestor::*[parent::WebModel]");
				}
			}
		}
		if(rootElem!=null) {
			MFGraphEditor graphEditor = multiEditor.getEditor(rootElem);
			if(graphEditor!=null) {
				multiEditor.activateEditor(graphEditor);
			}
		}
		// Elements without an edit part in this viewer are left out; the new selection replaces
		// the old one.
		StructuredSelection sel = new StructuredSelection(editParts);
		viewer.setSelection(sel);
	}
	
	protected void deselectAll() {
		EditPartViewer viewer = getEditPartViewer();
		if (viewer == null && getEditor() != null) {
			IContentOutlinePage outlinePage = getEditor().getOutlinePage();
			if (outlinePage == null) {
				return;
			}
			viewer = ((IAdaptable) outlinePage)
					.getAdapter(EditPartViewer.class);
		}
		if (viewer == null) {
			return;
		}
		viewer.flush();
		viewer.deselectAll();
	}
	
	/**
	 * Acts only when the active editor is a multi editor: it takes focus first, then clears the
	 * selection through deselectAll.
	 */
	protected void deselectAllGainingFocus() {
		IEditorPart editorPart = Workbenches.getActiveEditor();
		if(editorPart instanceof MFMultiEditor) {
			((MFMultiEditor)editorPart).setFocus();
			deselectAll();
		}
	}
}
