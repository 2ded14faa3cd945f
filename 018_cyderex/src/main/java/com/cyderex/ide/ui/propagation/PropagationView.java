/*
 * Keeps one page per WebProjectEditor and a message page for every other part, showing the page of
 * the active important part. The view listens to the window's selection service and passes
 * structured selections to the current page when it is a propagation page. A newly created page is
 * also seeded with its editor's current selection, so it shows data before the next selection
 * change. The listener is added in initPage and removed in dispose.
 */
package com.cyderex.ide.ui.propagation;

import com.cyderex.ide.ui.editors.WebProjectEditor;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.part.IPage;
import org.eclipse.ui.part.IPageBookViewPage;
import org.eclipse.ui.part.MessagePage;
import org.eclipse.ui.part.PageBook;
import org.eclipse.ui.part.PageBookView;

/**
 * View of the propagation data: one {@link PropagationViewPage} per web project editor, fed with
 * the workbench selection.
 */
public class PropagationView extends PageBookView implements ISelectionListener {

	protected void initPage(IPageBookViewPage page) {
		super.initPage(page);
		// Runs for every page initialized, the default message page included.
		getSite().getWorkbenchWindow().getSelectionService().addSelectionListener(this);
	}

	protected IPage createDefaultPage(PageBook book) {
		MessagePage page = new MessagePage();
		initPage(page);
		page.createControl(book);
		page.setMessage("Propagation is not available."); //$NON-NLS-1$
		return page;
	}

	protected PageRec doCreatePage(IWorkbenchPart part) {
		if (part instanceof WebProjectEditor) {
			PropagationViewPage page = new PropagationViewPage((WebProjectEditor) part);
			initPage(page);
			page.createControl(getPageBook());
			ISelection selection = part.getSite().getSelectionProvider() != null
					? part.getSite().getSelectionProvider().getSelection() : null;
			if (selection instanceof IStructuredSelection) {
				page.updateSelectedElements((IStructuredSelection) selection);
			}
			return new PageRec(part, page);
		}
		// Null means no page for this part, so the default message page is shown.
		return null;
	}

	protected void doDestroyPage(IWorkbenchPart part, PageRec rec) {
		// The page is disposed before its record.
		rec.page.dispose();
		rec.dispose();
	}

	protected IWorkbenchPart getBootstrapPart() {
		IWorkbenchPage page = getSite().getPage();
		return page != null ? page.getActiveEditor() : null;
	}

	protected boolean isImportant(IWorkbenchPart part) {
		return part instanceof WebProjectEditor;
	}

	public void selectionChanged(IWorkbenchPart part, ISelection selection) {
		// Selections published by this view itself are ignored.
		if (part != this && getCurrentPage() instanceof PropagationViewPage && selection instanceof IStructuredSelection) {
			((PropagationViewPage) getCurrentPage()).updateSelectedElements((IStructuredSelection) selection);
		}
	}

	@Override
	public void dispose() {
		getSite().getWorkbenchWindow().getSelectionService().removeSelectionListener(this);
		super.dispose();
	}
}
