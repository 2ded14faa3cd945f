/*
 * Adds a database through AbstractAddDatabaseAction with its flag set to true, unlike
 * AddDatabaseAction, which passes false.
 */
package com.cyderex.ide.ui.actions;

import org.eclipse.ui.IWorkbenchPart;

/**
 * Add database action.
 */
public class AddDatabaseInWebProjectAction extends AbstractAddDatabaseAction {

  public AddDatabaseInWebProjectAction(final IWorkbenchPart editor) {
    super(editor, true);
  }
}
