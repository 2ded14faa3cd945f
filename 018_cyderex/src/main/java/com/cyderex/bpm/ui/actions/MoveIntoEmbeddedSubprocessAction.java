/*
 * Moves a set of sibling BPM nodes into a new embedded subprocess. calculateEnabled stores the
 * selected elements, their common parent, its root and a clipboard copy of the selection in
 * fields, and run relies on them. run must therefore follow an enablement check on the same
 * selection. run refuses when any message flow crosses the boundary of the moved set. It then
 * collects the flow connectors that cross it, computes the area the nodes and their graphical
 * comments cover, and copies each crossing connector without bendpoints. Finally it executes a
 * MoveIntoEmbeddedSubprocessCommand on the part's command stack.
 */
package com.cyderex.bpm.ui.actions;

import com.cyderex.bpm.core.BPMCommentProvider;
import com.cyderex.bpm.model.IEmbeddedProcess;
import com.cyderex.bpm.model.IEmbeddedSubprocess;
import com.cyderex.bpm.ui.commands.MoveIntoEmbeddedSubprocessCommand;
import com.cyderex.bpm.ui.viewers.BPMElementLabelProvider;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.operations.AbstractMFClipboardHandler;
import com.cyderex.commons.mf.operations.ClipboardElement;
import com.cyderex.commons.mf.operations.CopyInfo;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.actions.ClipboardManager;
import com.cyderex.commons.mf.ui.actions.LazySelectionAction;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.IWorkbenchPart;

public class MoveIntoEmbeddedSubprocessAction extends LazySelectionAction {
    /**
     * Root element of the common parent, set during the enablement check.
     */
    private IMFRootElement targetRootElement;
    /**
     * Top-level selected model elements, as computed by BPMSurroundWithElementAction.
     */
    private Set<? extends IMFElement> elems;
    /**
     * Common parent of all selected elements, which receives the new embedded subprocess; null
     * when the selection does not qualify.
     */
    private IMFElement parentNewElem = null;
    /**
     * Clipboard copy of the selection, built only when the parent accepts embedded subprocesses
     * and handed to the command unchanged.
     */
    private CopyInfo copyInfo;

    public MoveIntoEmbeddedSubprocessAction(IWorkbenchPart part) {
        super(part);
    }

    /**
     * All derived fields are reset first so a failed check leaves no stale state. The action is
     * enabled only when every element shares one parent and that parent's clipboard handler lists
     * IEmbeddedSubprocess as a public type. The copy info built from the selection must also be
     * non-empty.
     */
    protected boolean calculateEnabled() {
        this.parentNewElem = null;
        this.targetRootElement = null;
        this.copyInfo = null;
        this.elems = BPMSurroundWithElementAction.computeModelElements(this.getSelection());
        if (elems != null && !elems.isEmpty()) {
            this.parentNewElem = computeParentNewElement(this.elems);
            if (this.parentNewElem == null) {
                return false;
            }

            this.targetRootElement = this.parentNewElem.getRootElement();
            if (this.targetRootElement == null) {
                return false;
            }

            AbstractMFClipboardHandler clipboardHandler = (AbstractMFClipboardHandler) this.parentNewElem.getClipboardHandler();
            if (clipboardHandler != null && clipboardHandler.getPublicTypes().contains(IEmbeddedSubprocess.class)) {
                this.copyInfo = ClipboardManager.createCopyInfo(this.elems);
                if (copyInfo != null && !copyInfo.clipboardElems.isEmpty()) {
                    return true;
                }

                return false;
            }
            return false;
        }
        return false;
    }

    /**
     * The allowed public types come from the first element's clipboard handler for
     * IEmbeddedProcess. Every element needs a non-null parent, the same object each time, and a
     * public type in that list, or null is returned. Two tasks in one lane give that lane; one
     * task from another lane gives null. The set must not be empty, which calculateEnabled checks
     * first.
     */
    protected static final IMFElement computeParentNewElement(Set<? extends IMFElement> selectedElements) {
        final IMFElement firstElem = (IMFElement) selectedElements.iterator().next();
        final AbstractMFClipboardHandler clipboardHandler = (AbstractMFClipboardHandler) firstElem.getClipboardHandler(IEmbeddedProcess.class);
        final Set<Class<? extends IMFElement>> publicTypes = clipboardHandler.getPublicTypes();
        IMFElement parentNewElem = null;
        Iterator iterator = selectedElements.iterator();

        IMFElement elem;
        do {
            if (!iterator.hasNext()) {
                return parentNewElem;
            }

            elem = (IMFElement) iterator.next();
            IMFElement p = elem.getParentElement();
            if (p == null) {
                return null;
            }

            if (parentNewElem == null) {
                parentNewElem = p;
            } else if (p != parentNewElem) {
                return null;
            }
        } while (publicTypes.contains(elem.getPublicType()));

        return null;
    }

    public void run() {
        if (this.elems != null && !this.elems.isEmpty()) {
            // Adds every descendant with a non-empty id, so nodes nested in the moved elements
            // count as inside the moved set.
            final Set<IMFElement> allElements = new HashSet<IMFElement>(this.elems);
            Iterator i = elems.iterator();

            while (i.hasNext()) {
                IMFElement elem = (IMFElement) i.next();
                allElements.addAll(elem.selectElements(".//*[string(@id) != '']"));
            }

            i = allElements.iterator();

            while (i.hasNext()) {
                IMFElement elem = (IMFElement) i.next();
                // A message flow is examined when it enters the element (found through the id key)
                // or is one of its own MessageFlow children. It counts as internal only when both
                // its parent and its @to target are in the moved set.
                String id = elem.valueOf("@id");
                if (StringUtils.isNotBlank(id)) {
                    Set<IMFElement> connections = new HashSet<IMFElement>();
                    connections.addAll(elem.selectElements("key('incomingMessageFlows','" + id + "')"));
                    connections.addAll(elem.selectElements("MessageFlow"));
                    Iterator i2 = connections.iterator();

                    while (i2.hasNext()) {
                        IMFElement connection = (IMFElement) i2.next();
                        if (allElements.contains(connection.getParentElement()) && allElements.contains(connection.getElementById(connection.valueOf("@to")))) {
                            continue;
                        }

                        // The first crossing message flow aborts the whole move with a message,
                        // before anything is changed.
                        String errorMsg = "Cannot " + this.getText() + ": an " + BPMElementLabelProvider.getGenericText(IEmbeddedSubprocess.class) + " cannot contain incoming/outgoing message flows to nodes placed externally.";
                        MessageDialog.openInformation(MFUIPlugin.getActiveWorkbenchShell(), this.getText(), errorMsg);
                        return;
                    }
                }
            }

            Rectangle bounds = null;
            Rectangle topBounds = null;
            // The edit part registry maps model elements to their edit parts and is used to read
            // figure bounds.
            GraphicalViewer graphicalViewer = (GraphicalViewer) this.getWorkbenchPart().getAdapter(EditPartViewer.class);
            Map editPartRegistry = graphicalViewer.getEditPartRegistry();
            Set<IMFElement> incomings = new HashSet<IMFElement>();
            Set<IMFElement> outgoings = new HashSet<IMFElement>();
            i = this.elems.iterator();

            while (true) {
                while (i.hasNext()) {
                    IMFElement elem = (IMFElement) i.next();
                    String id = elem.valueOf("@id");
                    if (StringUtils.isNotBlank(id)) {
                        // Only top-level elements are scanned here. Incoming connectors come from
                        // the id key and outgoing ones are the element's FlowConnector children; a
                        // connector goes into a set only if its parent or its @to target lies
                        // outside the moved set.
                        Iterator iter = elem.selectElements("key('incomingFlowConnectors','" + id + "')").iterator();

                        while (iter.hasNext()) {
                            IMFElement connector = (IMFElement) iter.next();
                            if (!allElements.contains(connector.getParentElement()) || !allElements.contains(connector.getElementById(connector.valueOf("@to")))) {
                                incomings.add(connector);
                            }
                        }

                        iter = elem.selectElements("FlowConnector").iterator();

                        while (iter.hasNext()) {
                            IMFElement connector = (IMFElement) iter.next();
                            if (!allElements.contains(connector.getParentElement()) || !allElements.contains(connector.getElementById(connector.valueOf("@to")))) {
                                outgoings.add(connector);
                            }
                        }
                    }

                    Object editPart = editPartRegistry.get(elem);
                    if (editPart instanceof GraphicalEditPart) {
                        IFigure figure = ((GraphicalEditPart) editPart).getFigure();
                        if (figure != null) {
                            // bounds grows with both the figures and their graphical comments,
                            // while topBounds covers the node figures alone.
                            Rectangle figureBounds = figure.getBounds().getCopy();
                            if (bounds == null) {
                                bounds = figureBounds.getCopy();
                            } else {
                                bounds.union(figureBounds);
                            }

                            if (topBounds == null) {
                                topBounds = figureBounds.getCopy();
                            } else {
                                topBounds.union(figureBounds);
                            }

                            // Looks up the element's graphical comment through the comment
                            // provider's XPath, and its figure through the same registry.
                            String xpath = BPMCommentProvider.INSTANCE.getGraphicalCommentXPath(elem.getRootElement());
                            IMFElement comment = elem.selectSingleElement(xpath);
                            Object commentEditPart = comment != null ? editPartRegistry.get(comment) : null;
                            if (commentEditPart instanceof GraphicalEditPart) {
                                IFigure commentFigure = ((GraphicalEditPart) commentEditPart).getFigure();
                                if (commentFigure != null) {
                                    // the element's graphical comment is part of the moved area
                                    Rectangle copy = commentFigure.getBounds().getCopy();
                                    bounds.union(copy);
                                }
                            }
                        }
                    }
                }

                // x is reset to 0 and y becomes the distance from the top of the whole area down
                // to the first node figure. For a comment at y=40 above nodes starting at y=100, y
                // is 60; with no comment above, it is 0. The width and height stay those of the
                // combined area.
                bounds.x = 0;
                bounds.y = Math.max(topBounds.y - bounds.y, 0);
                Map<IMFElement, CopyInfo> incomingConnectors = new HashMap<IMFElement, CopyInfo>();
                Iterator connectorIter = incomings.iterator();

                CopyInfo connCopyInfo;
                while (connectorIter.hasNext()) {
                    IMFElement connector = (IMFElement) connectorIter.next();
                    // Each crossing connector is copied on its own, and gr:bendpoints is cleared
                    // on every copied element. The recreated connectors therefore carry none of
                    // the old routing points.
                    connCopyInfo = ClipboardManager.createCopyInfo(Collections.singleton(connector));
                    Iterator clipboardIter = connCopyInfo.clipboardElems.iterator();

                    while (clipboardIter.hasNext()) {
                        ClipboardElement clipboardElement = (ClipboardElement) clipboardIter.next();
                        MFPlugin.setAttribute(clipboardElement.copy, "gr:bendpoints", null, this.parentNewElem.getModelId());
                    }

                    incomingConnectors.put(connector, connCopyInfo);
                }

                Map<IMFElement, CopyInfo> outgoingConnectors = new HashMap<IMFElement, CopyInfo>();
                connectorIter = outgoings.iterator();

                while (connectorIter.hasNext()) {
                    IMFElement connector = (IMFElement) connectorIter.next();
                    connCopyInfo = ClipboardManager.createCopyInfo(Collections.singleton(connector));
                    Iterator clipboardIter = connCopyInfo.clipboardElems.iterator();

                    while (clipboardIter.hasNext()) {
                        ClipboardElement clipboardElement = (ClipboardElement) clipboardIter.next();
                        MFPlugin.setAttribute(clipboardElement.copy, "gr:bendpoints", null, this.parentNewElem.getModelId());
                    }

                    outgoingConnectors.put(connector, connCopyInfo);
                }

                // The command receives the copy info from calculateEnabled, the common parent,
                // both connector maps and the computed area. It runs only if canExecute agrees,
                // and the part is cast to MFGraphEditor for it.
                MoveIntoEmbeddedSubprocessCommand cmd = new MoveIntoEmbeddedSubprocessCommand(this.elems, this.copyInfo, this.parentNewElem, incomingConnectors, outgoingConnectors, bounds);
                if (cmd.canExecute()) {
                    cmd.setEditor((MFGraphEditor) this.getWorkbenchPart());
                    cmd.setEditPartViewer(graphicalViewer);
                    this.getWorkbenchPart().getAdapter(CommandStack.class).execute(cmd);
                }

                // The surrounding loop always runs exactly one pass and ends here.
                return;
            }
        }
    }
}
