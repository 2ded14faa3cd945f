/*
 * Editor part that also goes to markers and checks for memory leaks.
 */
package com.cyderex.commons.mf.ui.editors;

import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.ide.IGotoMarker;

public interface IMFEditorPart extends IEditorPart, IGotoMarker {
	void checkMemoryLeak();
}
