package com.cyderex.ide.ui.figures;

import com.cyderex.ide.ui.WebMLImages;

/**
 * Differs from AbstractModuleFigure only by the operation module icon key.
 */
public final class OperationModuleFigure extends AbstractModuleFigure {

	public OperationModuleFigure() {
		super(WebMLImages.Key.OPERATION_MODULE);
	}

}
