package com.cyderex.commons.mf.ui.editors.script.assistant;

import org.eclipse.swt.graphics.Image;

/**
 * Proposal relative to a package.
 */
public class PackageProposal extends AbstractJavaProposal {

    /**
     * Selects the icon only; the replacement is always the package name.
     */
    private boolean isEmptyPackage;

    /**
     * Creates a new instance.
     * 
     * @param packageName - the name of the package
     * @param isEmpty - the flag that determines if the package is empty
     *        or is just a namespace
     */
    public PackageProposal(String packageName, boolean isEmpty) {
        displayString = packageName;
        isEmptyPackage = isEmpty;
        setReplacementPattern(packageName);
    }

    public Image getImage() {
        return isEmptyPackage ? EMPTY_PACKAGE_IMAGE : PACKAGE_IMAGE;
    }
}
