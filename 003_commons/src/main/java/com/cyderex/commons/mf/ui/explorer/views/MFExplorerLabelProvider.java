/*
 * Supplies the explorer's text and images: text comes from working-set names, the workbench label
 * provider for resources, file names for java.io.File, and toString otherwise. Images are computed
 * per element type and then passed through a problem-marker decorator. The decorator is a JDT
 * package-explorer problems decorator created lazily on an image request, and its change events
 * are forwarded to this provider's listeners so that viewers redraw when markers change. An
 * AdornmentElementsProvider lets an element borrow the markers of other elements, as the default
 * one does for the other-projects group.
 */
package com.cyderex.commons.mf.ui.explorer.views;

import java.io.File;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.jdt.internal.ui.packageview.PackageExplorerProblemsDecorator;
import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider;
import org.eclipse.jface.viewers.ILabelDecorator;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.LabelProviderChangedEvent;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.IWorkingSet;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.model.WorkbenchLabelProvider;

/**
 * The Class MFExplorerLabelProvider.
 */
public class MFExplorerLabelProvider extends LabelProvider implements DelegatingStyledCellLabelProvider.IStyledLabelProvider {

    /** The workbench label provider. */
    private final WorkbenchLabelProvider workbenchLabelProvider = new WorkbenchLabelProvider();

    /**
     * Gets the workbench label provider.
     *
     * @return the workbench label provider
     */
    protected final WorkbenchLabelProvider getWorkbenchLabelProvider() {
        return workbenchLabelProvider;
    }

    /** The decorator. */
    private ILabelDecorator decorator = null;

    /** The adornment elements provider. */
    private final AdornmentElementsProvider adornmentElementsProvider;

    /** The Interface AdornmentElementsProvider. */
    public interface AdornmentElementsProvider {

        /** The Constant DEFAULT. */
        AdornmentElementsProvider DEFAULT = new AdornmentElementsProvider() {
            @Override
            public Object[] getAdornmentElements(Object obj) {
                // The other-projects group is decorated from the projects in no working set, so it
                // shows the worst marker among them; any other element returns null and keeps its
                // own markers.
                if (obj instanceof OtherWorkingSetGroupNode) {
                    return MFExplorerHelper.getOtherProjects().toArray();
                }
                else {
                    return null;
                }
            };
        };

        /**
         * Gets the adornment elements.
         *
         * @param obj the obj
         * @return the adornment elements
         */
        Object[] getAdornmentElements(Object obj);
    }


    /** The decorator listener. */
    private final ILabelProviderListener decoratorListener = new ILabelProviderListener() {
        @Override
        public void labelProviderChanged(LabelProviderChangedEvent event) {
            // Forwarding lets viewers that listen to this provider update their labels when the
            // decorator reports marker changes.
            fireLabelProviderChanged(event);
        }
    };

    /**
     * Instantiates a new mF explorer label provider.
     *
     * @param adornmentElementsProvider the adornment elements provider
     */
    public MFExplorerLabelProvider(AdornmentElementsProvider adornmentElementsProvider) {
        // May be null, in which case every element is decorated from its own markers.
        this.adornmentElementsProvider = adornmentElementsProvider;
    }

    @Override
    public String getText(Object element) {
        if (element instanceof IWorkingSet) {
            return ((IWorkingSet) element).getName();
        }
        if (element instanceof IResource) {
            return getWorkbenchLabelProvider().getText(element);
        }
        if (element instanceof File) {
            return ((File) element).getName();
        }
        return super.getText(element);
    }

    /* (non-Javadoc)
     * @see org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider.IStyledLabelProvider#getStyledText(java.lang.Object)
     */
    @Override
    public StyledString getStyledText(Object element) {
        // No styling is applied; the styled text is just the plain getText result.
        return new StyledString(getText(element));
    }

    /**
     * Decorates the image with the problem markers, creating the decorator lazily.
     *
     * @param image the image
     * @param element the element
     * @return the decorated image
     */
    protected final Image decorateImage(Image image, Object element) {
        // Any failure while creating or registering the decorator is swallowed and the image is
        // returned undecorated; creation is tried again on each later call while the field is
        // still null.
        if (decorator == null) {
            try {
                decorator = image != null ? createPackageExplorerProblemsDecorator() : null;
                decorator.addListener(decoratorListener);
            } catch( Throwable e ) {
                /* ignored */
            }
        }
        if (decorator != null) {
            image = decorator.decorateImage(image, element);
        }
        return image;
    }

    /**
     * Creates the package explorer problems decorator.
     *
     * @return the label decorator
     */
    protected final ILabelDecorator createPackageExplorerProblemsDecorator() {
        return new PackageExplorerProblemsDecorator() {
            @Override
            @SuppressWarnings("restriction")
            protected int computeAdornmentFlags(Object obj) {
                // Each substitute element is checked in turn: an error flag on any of them returns
                // the error value at once, a warning flag records the warning value, and otherwise
                // 0 results. For elements flagged none, warning and error it returns 64 at the
                // third one; for none and warning it returns 32.
                Object[] elements = adornmentElementsProvider != null
                    ? adornmentElementsProvider.getAdornmentElements(obj)
                    : null;
                if (elements != null) {
                    int result = 0;
                    for (int i = 0; i < elements.length; i++) {
                        Object element = elements[i];
                        int flags = super.computeAdornmentFlags(element);
                        if ((flags & 0x40) != 0) {
                            /* error flag set */
                            return 64;
                        }
                        if ((flags & 0x20) != 0) {
                            /* warning flag set */
                            result = 32;
                        }
                    }
                    return result;
                } else {
                    // Without substitute elements the object's own flags are used.
                    return super.computeAdornmentFlags(obj);
                }
            }
        };
    }

    /* (non-Javadoc)
     * @see org.eclipse.jface.viewers.LabelProvider#getImage(java.lang.Object)
     */
    @Override
    public final Image getImage(Object element) {
        // Because getImage is final, every image, including those from a subclass's computeImage,
        // goes through the decorator.
        Image result = computeImage(element);
        return decorateImage(result, element);
    }

    /**
     * Compute image.
     *
     * @param element the element
     * @return the image
     */
    protected Image computeImage(Object element) {
        ISharedImages sharedImages = PlatformUI.getWorkbench().getSharedImages();
        // Projects and other resources take their images from the workbench provider; java.io.File
        // gets the shared folder or file image by isDirectory; anything else falls back to
        // LabelProvider, whose default image is null.
        if (element instanceof IProject) {
            return getWorkbenchLabelProvider().getImage(element);
        }
        if (element instanceof File) {
            File file = (File) element;
            if (file.isDirectory()) {
                return sharedImages.getImage(ISharedImages.IMG_OBJ_FOLDER);
            } else {
                return sharedImages.getImage(ISharedImages.IMG_OBJ_FILE);
            }
        }
        if (element instanceof IResource) {
            return getWorkbenchLabelProvider().getImage(element);
        }
        return super.getImage(element);
    }

    /* (non-Javadoc)
     * @see org.eclipse.jface.viewers.LabelProvider#dispose()
     */
    @Override
    public void dispose() {
        // Removes the forwarding listener before disposing and clears the field, so a later
        // getImage would build a new decorator.
        if (decorator != null) {
            decorator.removeListener(decoratorListener);
            decorator.dispose();
            decorator = null;
        }
        super.dispose();
    }

}
