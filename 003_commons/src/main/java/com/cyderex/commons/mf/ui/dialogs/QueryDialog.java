/*
 * A script dialog whose editor is a query viewer, swapped in through the getScriptViewer factory
 * while every other dialog behaviour is inherited.
 */
package com.cyderex.commons.mf.ui.dialogs;

import com.cyderex.commons.mf.ui.viewers.AbstractScriptViewer;
import com.cyderex.commons.mf.ui.viewers.QueryViewer;

import org.eclipse.swt.widgets.Shell;

public class QueryDialog extends ScriptDialog {

  public QueryDialog(Shell parentShell, String dialogTitle, String dialogMessage, String initialScript) {
    super(parentShell, dialogTitle, dialogMessage, initialScript);
  }
  
  @Override
  protected AbstractScriptViewer getScriptViewer() {
    return new QueryViewer(true);
  }

}
