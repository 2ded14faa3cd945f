/*
 * A bookmark layer that also reports a custom layer id and applies graph editor changes.
 */
package com.cyderex.commons.mf.ui.editors;

public abstract class AbstractMFCustomBookmarkLayer extends AbstractMFBookmarkLayer {

    public abstract String getCustomLayerId();

    public abstract void applyGraphEditorChanges();

}
