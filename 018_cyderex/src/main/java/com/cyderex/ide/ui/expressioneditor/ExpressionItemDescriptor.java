/*
 * Holds the title, a pair of string arrays and a dialog class for one expression item kind. The
 * fields are set only in the constructor, and the getters return the same references that were
 * passed in.
 */
package com.cyderex.ide.ui.expressioneditor;

import com.cyderex.commons.startup.commons.Pair;

public class ExpressionItemDescriptor {

    private String expTitle;

    private Pair<String[], String[]> opValueInfos;

    private Class editItemDialogClass;

    public ExpressionItemDescriptor(String expTitle, Pair<String[], String[]> opValueInfos, Class editItemDialogClass) {
        this.expTitle = expTitle;
        this.opValueInfos = opValueInfos;
        this.editItemDialogClass = editItemDialogClass;
    }

    public Class getEditItemDialogClass() {
        return editItemDialogClass;
    }

    public String getExpTitle() {
        return expTitle;
    }

    public Pair<String[], String[]> getOpValueInfos() {
        return opValueInfos;
    }

}
