/*
 * Fills the editor shell's client area with its background colour, then outlines it in its
 * foreground colour.
 */
package com.cyderex.ide.ui.dialogs;

import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Rectangle;

class ConstantKeywordEditorPaintListener implements PaintListener {
	final CouplingDialog.ConstantKeywordEditor editor;

	ConstantKeywordEditorPaintListener(CouplingDialog.ConstantKeywordEditor editor) {
		this.editor = editor;
	}

	@Override
	public void paintControl(PaintEvent e) {
		Rectangle bounds = editor.shell.getClientArea();
		int x = bounds.x;
		int y = bounds.y;
		int h = bounds.height;
		Rectangle txtRect = editor.text.getClientArea();
		int w = txtRect.width;
		e.gc.setForeground(editor.shell.getForeground());
		e.gc.setBackground(editor.shell.getBackground());
		e.gc.fillRectangle(bounds.x, bounds.y, bounds.width, bounds.height);
		// The outline takes the text control's width plus 2 and the shell's height minus 2: a text
		// width of 100 and shell height of 30 give a 102 by 28 outline.
		e.gc.drawRectangle(x, y, w + 2, h - 2);
	}
}
