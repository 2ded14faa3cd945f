package com.cyderex.ide.ui.figures;

/**
 * Root figure of an operation module; its behaviour comes from AbstractModuleRootFigure.
 */
public final class OperationModuleRootFigure extends AbstractModuleRootFigure {

}
