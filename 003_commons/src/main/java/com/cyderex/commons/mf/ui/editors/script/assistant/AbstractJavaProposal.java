/*
 * Supplies Java-element proposals with JDT's shared icons, chosen by visibility from the IProposal
 * style bits, and reads a member's Javadoc as HTML for subclasses to return as their description.
 */
package com.cyderex.commons.mf.ui.editors.script.assistant;

import java.io.Reader;

import org.apache.commons.io.IOUtils;
import org.eclipse.jdt.core.IMember;
import org.eclipse.jdt.ui.ISharedImages;
import org.eclipse.jdt.ui.JavaUI;
import org.eclipse.jdt.ui.JavadocContentAccess;
import org.eclipse.swt.graphics.Image;

/**
 * Base of the proposals of Java elements (packages, classes, methods, fields): their JDT images
 * and their Javadoc as the description.
 */
public abstract class AbstractJavaProposal extends AbstractProposal {

    /**
     * Shared JDT images are owned by the workbench; they are fetched once at class load and never
     * disposed here.
     */
    protected static final Image PACKAGE_IMAGE = JavaUI.getSharedImages().getImage(ISharedImages.IMG_OBJS_PACKAGE);

    protected static final Image EMPTY_PACKAGE_IMAGE =
        JavaUI.getSharedImages().getImage(ISharedImages.IMG_OBJS_EMPTY_PACKAGE);

    /**
     * Image of a method or constructor of the given {@link IProposal} style bits.
     */
    protected Image getMethodImage(int style) {
        // Only the PRIVATE bit counts: any style without it shows the public icon.
        return JavaUI.getSharedImages().getImage(
            (style & PRIVATE) != 0 ? ISharedImages.IMG_OBJS_PRIVATE : ISharedImages.IMG_OBJS_PUBLIC);
    }

    /**
     * Image of a field of the given {@link IProposal} style bits.
     */
    protected Image getFieldImage(int style) {
        return JavaUI.getSharedImages().getImage(
            (style & PRIVATE) != 0 ? ISharedImages.IMG_FIELD_PRIVATE : ISharedImages.IMG_FIELD_PUBLIC);
    }

    /**
     * The member's own Javadoc as HTML, or null when it has none or it cannot be read.
     */
    public String getJavaDoc(IMember member) {
        try {
            // The flags take only the member's own comment, not one inherited from a supertype,
            // but allow Javadoc attached to a binary member.
            Reader reader = JavadocContentAccess.getHTMLContentReader(member, false, true);
            if (reader == null) {
                return null;
            }
            try {
                return IOUtils.toString(reader);
            } finally {
                // Closed even when reading fails; the outer catch then turns that failure into
                // null.
                reader.close();
            }
        } catch (Exception e) {
            return null;
        }
    }
}
