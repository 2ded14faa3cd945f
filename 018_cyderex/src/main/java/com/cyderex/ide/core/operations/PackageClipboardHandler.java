/*
 * Binds the clipboard handling of the container base class to the package type. It also exposes a
 * public constant about diagrams, which is not read within this class.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;
import com.cyderex.ide.model.IPackage;

import java.util.Map;

/**
 * Clipboard handler of the packages of the data model.
 */
public class PackageClipboardHandler extends AbstractContainerClipboardHandler {

	/**
	 * Packages stand on their own in diagrams: a relationship between entities of two packages
	 * is drawn between the packages.
	 */
	public static final boolean ENABLE_STANDALONE = true;

	public PackageClipboardHandler(Map<Class<? extends IMFElement>, IMFClipboardHandler> handlers) {
		// The handler map is passed on unchanged, and the base class receives the package
		// interface as the type it handles.
		super(handlers, IPackage.class);
	}
}
