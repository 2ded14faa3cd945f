package com.cyderex.commons.mf.ui.editors;

import org.eclipse.draw2d.ConnectionLayer;

/**
 * A marker subclass of {@link ConnectionLayer}, used to recognize the
 * connection layer of the editor.
 */
public final class MFConnectionLayer extends ConnectionLayer {
}
