/*
 * Adds a database through AbstractAddDatabaseAction with its flag false, whereas
 * AddDatabaseInWebProjectAction passes true.
 */
package com.cyderex.ide.ui.actions;

import org.eclipse.ui.IWorkbenchPart;

/**
 * Add database action.
 */
public class AddDatabaseAction extends AbstractAddDatabaseAction {

  public AddDatabaseAction(final IWorkbenchPart editor) {
    super(editor, false);
  }
}
