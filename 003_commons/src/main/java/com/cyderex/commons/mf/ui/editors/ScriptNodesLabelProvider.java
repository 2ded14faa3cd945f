/*
 * Label provider that overlays problem markers from a compilation unit file onto node images and
 * relabels when those problems change. With a non-null file, the constructor creates the decorator
 * and registers with JDT's problem marker manager. problemsChanged clears the decorator's cache
 * and fires a change event, so viewers ask for labels again. dispose undoes the registration and
 * disposes the decorator. decorateWithProblemTicks is protected and not called here, so images are
 * decorated only where a subclass calls it.
 */
package com.cyderex.commons.mf.ui.editors;

import com.cyderex.commons.mf.ui.viewers.ScriptProblemDecorator;

import org.dom4j.Node;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.jdt.internal.ui.JavaPlugin;
import org.eclipse.jdt.internal.ui.viewsupport.IProblemChangedListener;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.LabelProviderChangedEvent;
import org.eclipse.swt.graphics.Image;

/**
 * 
 * Extension of {@link LabelProvider} that decorates images with
 * compilation problem warnings. Perfect for labels in trees listing the various
 * {@link Node}s that take part of {@link AbstractScript}-based properties. 
 *
 */
public class ScriptNodesLabelProvider extends LabelProvider implements IProblemChangedListener {

	/**
	 * Stays null when the provider is built without a file. The listener is then never registered
	 * and images pass through undecorated.
	 */
	private ScriptProblemDecorator problemDecorator = null;
	
	/**
	 * Constructs a new {@link ScriptNodesLabelProvider} with which decorating
	 * {@link Node} images. 
	 * 
	 * @param file compilation unit file (used for retrieving problems).
	 */
	public ScriptNodesLabelProvider(IFile file) {
		if (file!=null) {
			problemDecorator = new ScriptProblemDecorator(file);
			// Registration happens only together with creating the decorator, so problemsChanged
			// is reached only when problemDecorator is non-null.
			JavaPlugin.getDefault().getProblemMarkerManager().addListener(this);
		}
	}
	
    /*----------------------------------------------------------------------------------------*
     *                                                                                        *
     *                             IProblemChangedListener                                    *
     *                                                                                        *
     *----------------------------------------------------------------------------------------*/
    
    public void problemsChanged(final IResource[] changedResources, final boolean isMarkerChange) {
        // The cache is cleared before the event fires, so the labels recomputed in response see
        // the new markers.
        problemDecorator.invalidateCache();
        // An event built with only a source and no elements tells JFace viewers to refresh the
        // labels of all elements.
        fireLabelProviderChanged(
                new LabelProviderChangedEvent(this));
    }
    
    /*----------------------------------------------------------------------------------------*
     *                                                                                        *
     *                       'Delegate' to super LabelProvider                                *
     *                                                                                        *
     *----------------------------------------------------------------------------------------*/
    
    protected Image decorateWithProblemTicks(Image image, Node scriptNode) {
        // A null image stays null; otherwise it is decorated when a decorator exists and returned
        // unchanged when none does.
        if (image!=null) {
            if (problemDecorator!=null)
                return problemDecorator.decorateImage(image, scriptNode);
            else
                return image;
        } else {
            return null;
        }
    }
    
    /*----------------------------------------------------------------------------------------*
     *                                                                                        *
     *                                   Life-cycle                                           *
     *                                                                                        *
     *----------------------------------------------------------------------------------------*/
    
    public void dispose() {
		// Mirrors the constructor: the listener is removed only when it was added, which is
		// exactly when a decorator exists.
		if (problemDecorator!=null) {
			JavaPlugin.getDefault().getProblemMarkerManager().removeListener(this);
			problemDecorator.dispose();
		}
	    // The superclass dispose runs last, whether or not a decorator existed.
	    super.dispose();
    }
    
}
