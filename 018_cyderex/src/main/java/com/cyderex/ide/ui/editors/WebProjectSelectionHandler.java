package com.cyderex.ide.ui.editors;

/**
 * Selection handling for the web project editor (the diagram of the project's views). It keeps the
 * WebML highlighting and zoom levels and, unlike the data model and view editors, fades no figures
 * (no alpha figure manager).
 */
public class WebProjectSelectionHandler extends AbstractWebMLSelectionHandler {
}
