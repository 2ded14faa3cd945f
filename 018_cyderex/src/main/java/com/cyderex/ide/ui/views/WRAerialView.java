/*
 * Declares a view that inherits all its behavior from MFAerialView.
 */
package com.cyderex.ide.ui.views;

import com.cyderex.commons.mf.ui.views.MFAerialView;

public class WRAerialView extends MFAerialView {

}
