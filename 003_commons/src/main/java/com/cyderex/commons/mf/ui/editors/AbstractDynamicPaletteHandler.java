package com.cyderex.commons.mf.ui.editors;

import com.google.common.base.Preconditions;

/**
 * This base class implements a basic {@link IMFDynamicPaletteHandler}.
 * Subclasses may provide content and behavior for a dynamic palette.
 *
 */
public abstract class AbstractDynamicPaletteHandler implements IMFDynamicPaletteHandler {
	
	private final MFGraphEditor editor;

	/**
	 * Creates the handler.
	 * @param editor the editor associated with this dynamic palette handler.
	 */
	public AbstractDynamicPaletteHandler(MFGraphEditor editor) {
		// Fails fast with a NullPointerException on a null editor, so getEditor() never returns
		// null.
		this.editor = Preconditions.checkNotNull(editor);
	}
	
	/**
	 * @return the {@link MFGraphEditor} associated to the current dynamic palette
	 *         handler.
	 */
	protected final MFGraphEditor getEditor() {
		return editor;
	}
	
	@Override
	public String getCategoryLabel(String category) {
		// By default the category key itself is shown as its label.
		return category;
	}

}
