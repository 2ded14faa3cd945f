/*
 * Undoable command that sets the text of a child element selected by textElemName under a model
 * element, or of the element itself when the name is ".". The first canExecute or execute call
 * computes whether anything would change and records the old text. execute then runs redo, and
 * undo and redo both go through changeText, with the old or the new text. Both do nothing when
 * nothing changed.
 */
package com.cyderex.commons.mf.ui.commands;

import com.cyderex.commons.mf.IMFElement;

import org.apache.commons.lang.StringUtils;

public class UpdateTextPropertyCommand extends AbstractMFCommand {

    protected final IMFElement elem;

    private final String textElemName;

    protected final String newText;

    private String oldText;

    private IMFElement textNode;

    private final Class<? extends IMFElement> publicType;

    private boolean computed;

    protected boolean changed;

    protected final boolean manageOnlyTextValue;

    protected final boolean leaveEmptyNode;

    public UpdateTextPropertyCommand(IMFElement elem, String newText, String textElemName,
            Class<? extends IMFElement> publicType, boolean leaveEmptyNode) {
        super(elem);
        this.elem = elem;
        this.textElemName = textElemName;
        // Null is turned into an empty string, so the equals checks below never see null.
        this.newText = StringUtils.defaultIfEmpty(newText, "");
        this.publicType = publicType;
        // "." means the text of elem itself: changeText then only sets text and never adds or
        // deletes a node.
        this.manageOnlyTextValue = ".".equals(textElemName);
        this.leaveEmptyNode = leaveEmptyNode;
    }

    @Override
    public final boolean canExecute() {
        if (!computed) {
            compute();
        }
        return changed;
    }

    private final void compute() {
        doCompute();
        computed = true;
    }

    /**
     * Example: an existing node with text "a" and newText "" gives changed true, because the text
     * is blank and the node exists; newText "a" gives false.
     */
    protected void doCompute() {

        textNode = elem.selectSingleElement(textElemName);

        changed = StringUtils.isBlank(newText) && textNode != null;

        // a missing text element is created detached, and added only when needed
        if (textNode == null) {
            // The new element stays detached; changeText attaches it only when a non-blank text,
            // or an empty node that must be kept, is written.
            textNode = createGenericElement(publicType, textElemName, getModelId());
            changed |= leaveEmptyNode;
        }

        setOldText(textNode.getText());

        changed |= !newText.equals(getOldText());
    }

    protected final void setOldText(String oldText) {
        this.oldText = oldText;
    }

    protected final String getOldText() {
        return oldText;
    }

    @Override
    public final void execute() {
        if (!computed) {
            compute();
        }
        redo();
    }

    protected void changeText(String text) {
        if (!manageOnlyTextValue) {

            // Example: old text "a", new text "", leaveEmptyNode false; redo deletes the node, and
            // undo re-attaches it with addChild and sets "a" again.
            if (StringUtils.isBlank(text) && !leaveEmptyNode) {
                if (textNode.getParentElement() != null) {
                    delete(textNode);
                }
            } else {

                if (textNode.getParentElement() == null) {
                    addChild(textNode, elem, null);
                }

                setText(textNode, text);
            }
        } else {

            setText(textNode, text);
        }

        endOperationSession();
    }

    protected final void undoChangeText() {
        changeText(getOldText());
    }

    protected final void redoChangeText() {
        changeText(this.newText);
    }

    @Override
    public void undo() {
        if (!changed) {
            return;
        }

        undoChangeText();
    }

    @Override
    public void redo() {
        if (!changed) {
            return;
        }

        redoChangeText();
    }
}
