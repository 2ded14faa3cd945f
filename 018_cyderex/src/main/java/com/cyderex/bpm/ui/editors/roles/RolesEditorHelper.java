/*
 * Declares an empty helper class with no fields or methods.
 */
package com.cyderex.bpm.ui.editors.roles;

public class RolesEditorHelper {

}
