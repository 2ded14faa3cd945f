package com.cyderex.commons.mf.ui.editors;

/**
 * Empty base for multi-editor helpers; it declares no members of its own.
 */
public abstract class AbstractMFMultiEditorHelper implements IMFMultiEditorHelper {

}
