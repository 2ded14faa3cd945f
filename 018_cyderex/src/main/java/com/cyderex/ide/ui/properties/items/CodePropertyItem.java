/*
 * Combo property item carrying one extra boolean, codeRefFlag, which is false until set and is
 * exposed only through its getter and setter.
 */
package com.cyderex.ide.ui.properties.items;

import com.cyderex.commons.mf.ui.properties.ComboPropertyItem;

public class CodePropertyItem extends ComboPropertyItem {

    private boolean codeRefFlag;

    public CodePropertyItem(String id, String labelText,
            int externalEditorsCount) {
        super(id, labelText, externalEditorsCount);
    }
    
    public boolean isCodeRefFlag() {
        return codeRefFlag;
    }
    
    public void setCodeRefFlag(boolean codeRefFlag) {
        this.codeRefFlag = codeRefFlag;
    }

}
