/*
 * Module figure built with the content-module image key.
 */
package com.cyderex.ide.ui.figures;

import com.cyderex.ide.ui.WebMLImages;

public final class ContentModuleFigure extends AbstractModuleFigure {
	public ContentModuleFigure() {		
		super(WebMLImages.Key.CONTENT_MODULE);
	}
}
