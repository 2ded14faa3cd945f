package com.cyderex.commons.mf.ui.actions;

import com.google.common.base.Preconditions;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.tools.MFConnectionCreationTool;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;

import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.EditDomain;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.Tool;
import org.eclipse.gef.editparts.AbstractTreeEditPart;
import org.eclipse.gef.palette.ConnectionCreationToolEntry;
import org.eclipse.gef.ui.palette.PaletteViewer;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.widgets.Event;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Starts a connection by activating a palette tool and simulating clicks on the source figure and,
 * optionally, the target figure.
 */
public abstract class AbstractConnectionAction extends LazySelectionAction {

	/**
	 * Constructor
	 * 
	 * @param part
	 *            a part
	 */
	public AbstractConnectionAction(IWorkbenchPart part) {
		super(part);
	}

	/**
	 * @return the label of the palette's connection tool this action starts
	 */
	protected abstract String getToolName();

	protected boolean calculateEnabled() {
		ISelection selection = getSelection();
		// Only a structured selection whose first element is not a tree edit part enables the
		// action.
		if (!(selection instanceof IStructuredSelection) || selection == null) {
			return false;
		}
		if (((IStructuredSelection) selection).getFirstElement() instanceof AbstractTreeEditPart) {
			return false;
		}
		return true;
	}

	protected final ConnectionCreationToolEntry getToolEntry(String label) {
		MFGraphEditor editor = (MFGraphEditor) getWorkbenchPart();
		return editor.getConnectionCreationToolEntry(label);
	}

	protected IMFElement retrieveSelectedSourceElement() {
		return SelectionHelper.getModelElement(getSelection(), true);
	}

	@Override
	public void run() {
		runTool();
	}

	protected final void runTool() {
		runToolWithTarget(null);
	}

	public final void runToolWithTarget(IMFElement targetElement) {
		IMFElement elem = retrieveSelectedSourceElement();
		runTool(elem, targetElement);
	}

	/**
	 * The source element needs an edit domain, and the palette must hold an entry named by the
	 * tool name, otherwise checkNotNull throws.
	 */
	final void runTool(IMFElement sourceElement,
			IMFElement targetElement) {
		EditDomain editDomain = MFUIPlugin.getDefault().getEditDomain(
				sourceElement);
		MFGraphEditor editor = (MFGraphEditor) getWorkbenchPart();
		PaletteViewer paletteViewer = editor.getPaletteViewer();
		EditPartViewer editPartViewer = editor.getGraphicalViewer();
		String toolName = getToolName();
		ConnectionCreationToolEntry entry = getToolEntry(toolName);
		Preconditions.checkNotNull(entry, "%s entry not found", toolName);
		paletteViewer.setActiveTool(entry);
		// Read after the palette switch, so the clicks go to the connection tool.
		Tool tool = editDomain.getActiveTool();

		moveAndClick(tool, sourceElement, targetElement, editDomain,
				editPartViewer);
	}

	public static void moveAndClick(Tool tool, IMFElement sourceElement,
			IMFElement targetElement, EditDomain editDomain,
			EditPartViewer editPartViewer) {
		moveAndClick(tool, sourceElement, editDomain, editPartViewer);
		// With no target only the source is clicked, leaving the tool waiting for the user to pick
		// the target.
		if (targetElement != null) {
			moveAndClick(tool, targetElement, editDomain, editPartViewer);
		}
	}

	private static void moveAndClick(Tool tool, IMFElement elem,
			EditDomain editDomain, EditPartViewer editPartViewer) {
		// The element must be registered in this viewer as a GraphicalEditPart.
		GraphicalEditPart editPart = (GraphicalEditPart) editPartViewer
				.getEditPartRegistry().get(
						elem);
		// Clicks 5 pixels inside the figure's top-left corner; bounds at (40, 20) give (45, 25)
		// before conversion to absolute coordinates.
		Point p = editPart.getFigure().getBounds().getTopLeft()
				.translate(5, 5);
		editPart.getFigure().translateToAbsolute(p);
		Event e = new Event();
		e.display = MFUIPlugin.getDefault().getWorkbench().getDisplay();
		e.button = 0;
		e.stateMask = 0;
		e.time = 0;
		e.x = p.x;
		e.y = p.y;
		e.widget = editPartViewer.getControl();
		editPart.refresh();
		try {
			// Set before the move, whose target the press takes: the element's part, not a figure over it.
			if (tool instanceof MFConnectionCreationTool) {
				((MFConnectionCreationTool) tool)
						.setPreferredEditPart(editPart);
			}
			editDomain.mouseMove(new MouseEvent(e), editPartViewer);
			editPart.refresh();
			// Press at time 100 and release at time 200 with BUTTON1 in the state mask, mimicking
			// a real click.
			e.button = 1;
			e.time += 100;
			editDomain.mouseDown(new MouseEvent(e), editPartViewer);
			e.stateMask = SWT.BUTTON1;
			e.time += 100;
			editPart.refresh();
			editDomain.mouseUp(new MouseEvent(e), editPartViewer);
		} finally {
			// Reset even on failure so later real mouse use is not pinned to this part.
			if (tool instanceof MFConnectionCreationTool) {
				((MFConnectionCreationTool) tool).setPreferredEditPart(null);
			}
		}
	}

	/**
	 * Checks whether the two elements can be joined by a connection
	 * 
	 * @param sourceElement
	 *            source element
	 * @param targetElement
	 *            target element
	 * @return true if the connection is allowed
	 */
	public abstract boolean canJoin(IMFElement sourceElement,
			IMFElement targetElement);

}
