/*
 * Abstract tree node for a localizable object beneath an I18NRootNodeInfo; subclasses supply its
 * children and its string pairs, optionally gathered recursively from those children.
 */
package com.cyderex.commons.mf.ui.i18n;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.startup.commons.Pair;

import java.util.List;
import java.util.Set;

import org.eclipse.swt.graphics.Image;

public abstract class I18NObjectInfo {

    public final I18NRootNodeInfo rootNode;
    public final Object parent;
    public final Object element;
    public final String name;
    public final Image image;
    public final String type;

    public I18NObjectInfo(I18NRootNodeInfo rootNode, Object parent,
                          Object element, String name, Image icon) {
        super();
        this.rootNode = rootNode;
        this.parent = parent;
        this.element = element;
        this.name = name;
        this.image = icon;
        // Element must be non-null: a model element yields the local part of its qualified name,
        // anything else its toString text.
        this.type = element instanceof IMFElement ? ((IMFElement) element).getQName().getName() : element.toString();
    }

    public abstract Set<Pair<String, String>> getEntries(boolean recursive);

    public abstract List<I18NObjectInfo> getChildren();

    /**
     * Equality and hashing use only the name and the identity of the root node's root element, so
     * nodes with the same name under the same root element are equal whatever their parent or
     * element.
     */
    @Override
    public int hashCode() {

        return 31 * name.hashCode() + System.identityHashCode(rootNode.rootElement);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof I18NObjectInfo) {
            I18NObjectInfo info = (I18NObjectInfo) obj;
            if (!(name.equals(info.name) && rootNode.rootElement == info.rootNode.rootElement)) {

                return false;
            }
            return true;
        }
        return false;
    }

    @Override
    public String toString() {
        return name;
    }

}
