/*
 * Wraps a ClassHelper: the type's name, package and kind set the display string, icon and inserted
 * text once in the constructor, and constructors, methods and Javadoc are fetched from the helper
 * or the type when asked.
 */
package com.cyderex.commons.mf.ui.editors.script.assistant;

import com.cyderex.commons.mf.ui.editors.script.helpers.ClassHelper;

import java.util.List;

import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.ui.ISharedImages;
import org.eclipse.jdt.ui.JavaUI;

/**
 * Proposal of a class or interface: inserts its simple name, shows it with its package, and
 * gives access to its constructors and members.
 */
public class ClassProposal extends AbstractJavaProposal {

    private final ClassHelper classHelper;

    private final String packageName;

    public ClassProposal(ClassHelper classHelper) {
        this.classHelper = classHelper;
        IType type = classHelper.getType();
        this.packageName = type.getPackageFragment().getElementName();
        String simpleName = type.getElementName();
        // The default package has an empty name, so "List - java.util" shows its package but a
        // class in the default package shows only its name.
        displayString = packageName.length() > 0 ? simpleName + " - " + packageName : simpleName;
        image = JavaUI.getSharedImages().getImage(
            classHelper.isInterface() ? ISharedImages.IMG_OBJS_INTERFACE : ISharedImages.IMG_OBJS_CLASS);
        // No markers, so the text has no fields and the caret ends after the name.
        setReplacementPattern(simpleName);
    }

    public String getPackage() {
        return packageName;
    }

    public List<MethodProposal> getConstructors() {
        return classHelper.getConstructors();
    }

    public List<MethodProposal> getMethodProposals() throws JavaModelException {
        return classHelper.getMethodProposals();
    }

    @Override
    protected String doGetAdditionalProposalInfo() {
        return getJavaDoc(classHelper.getType());
    }
}
