/*
 * Declares an empty class with no fields or methods.
 */
package com.cyderex.ide.ui.dialogs;

public class WorkspaceFileSelectionCompositeProvider {}
