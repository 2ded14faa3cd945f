/*
 * Editor part whose title image can be replaced from outside.
 */
package com.cyderex.commons.mf.ui.editors;

import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.IEditorPart;

public interface IUpdatableTitleEditor extends IEditorPart {
  
  public void updatedTitleImage(Image image);

}
