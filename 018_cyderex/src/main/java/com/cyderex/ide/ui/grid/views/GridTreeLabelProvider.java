/*
 * Gives names and icons for the grid tree, mostly by passing to WebMLElementLabelProvider: unit
 * nodes use the wrapped unit, custom-location nodes their name, and model elements themselves.
 * Id-ref nodes show the referenced element, the raw id refs when the reference does not resolve,
 * or the mode label for mode children. Anything else falls back to the LabelProvider defaults. One
 * shared INSTANCE serves all callers.
 */
package com.cyderex.ide.ui.grid.views;

import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

public class GridTreeLabelProvider extends LabelProvider {

    	public static final GridTreeLabelProvider INSTANCE = new GridTreeLabelProvider();

    	/*
    	 * (non-Javadoc)
    	 * 
    	 * @see
    	 * org.eclipse.jface.viewers.LabelProvider#getText(java.lang.Object)
    	 */
    	public String getText(Object element) {
    	    if ( element instanceof GridTreeNodes.ContentUnit ) {
    		    return WebMLElementLabelProvider.INSTANCE
    			    .getText(((GridTreeNodes.ContentUnit) element).getContentUnit());
    		}
    		else if ( element instanceof GridTreeNodes.IdRef ) {
    			GridTreeNodes.IdRef idRefNode = (GridTreeNodes.IdRef) element;
    			// A node with no mode is the attribute, field or link itself; a node with a mode
    			// is one of its LABEL, VALUE or ERROR children and shows only that mode's label.
    			if ( idRefNode.getMode() == null ) {
    				IWebMLElement refElement = idRefNode.getRefElement();
    				if ( refElement != null ) {
    					return WebMLElementLabelProvider.INSTANCE.getText(refElement);
    				}
    				// Unresolved reference: show the raw id refs
    				return WebMLElementLabelProvider.getIdRefsValueAsText(idRefNode
    					.getContentUnit().getRootElement(), idRefNode.getIdRef());
    			}
    			// Mode
    			return idRefNode.getMode().getLabel();
    		}
    		else if ( element instanceof GridTreeNodes.CustomLocation ) {
    			return WebMLElementLabelProvider.INSTANCE
    				.getText(((GridTreeNodes.CustomLocation) element).getName());
    		}
    		else if ( element instanceof IWebMLElement ) {
    			return WebMLElementLabelProvider.INSTANCE.getText(element);
    		}
    	    // LabelProvider's default text is the element's toString, or an empty string for null.
    	    return super.getText(element);
    	}

    	/*
    	 * (non-Javadoc)
    	 * 
    	 * @see
    	 * org.eclipse.jface.viewers.LabelProvider#getImage(java.lang.Object)
    	 */
    	public Image getImage(Object element) {
    	    if ( element instanceof GridTreeNodes.ContentUnit ) {
    		    return WebMLElementLabelProvider.INSTANCE
    			    .getImage(((GridTreeNodes.ContentUnit) element).getContentUnit());
    		}
    		else if ( element instanceof GridTreeNodes.IdRef ) {
    			GridTreeNodes.IdRef idRefNode = (GridTreeNodes.IdRef) element;
    			// Both the parent node and its mode children take their icon from the node itself.
    			return idRefNode.getImage();
    		}
    		else if ( element instanceof GridTreeNodes.CustomLocation ) {
    			// Every custom location shares one fixed icon.
    			return WebMLImages.get(WebMLImages.Key.CUSTOM_LOCATION);
    		}
    		else if ( element instanceof IWebMLElement ) {
    			return WebMLElementLabelProvider.INSTANCE.getImage(element);
    		}
    	    return super.getImage(element);
    	}

}
