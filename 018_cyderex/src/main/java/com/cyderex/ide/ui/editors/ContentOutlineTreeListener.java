/*
 * Listens to an outline tree and, when an item whose edit part model is a WebML element is
 * expanded, looks up the unit type registered under that element's qualified name in the
 * referenced projects. It collects the element's children that match the type's selector sub-unit
 * types. For each child item showing such an element that is still collapsed, it calls showItem on
 * that item's children. A busy flag makes the listener ignore expansion events that arrive while
 * one is being handled.
 */
package com.cyderex.ide.ui.editors;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.units.core.ISelector;
import com.cyderex.ide.units.core.ISubUnitType;
import com.cyderex.ide.units.core.IUnitPropertyHolder;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.gef.EditPart;
import org.eclipse.swt.events.TreeEvent;
import org.eclipse.swt.events.TreeListener;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

public class ContentOutlineTreeListener
    implements TreeListener {
  private boolean busy = false;

  public synchronized void treeExpanded(TreeEvent e) {
    if( busy ) {
      return;
    }
    try {
      // Set before any early return and cleared in the finally block, so every exit path resets
      // it.
      busy = true;
      Tree tree = getTree(e);
      if( tree == null ) {
        return;
      }
      IWebMLElement element = getWebMLElement(e);
      if (element == null || element.getRootElement() == null) {
        return;
      }
      IProject[] referencedProjects = MFPlugin.getDefault().getReferencedProjects(element.getRootElement());
      IUnitPropertyHolder type = UnitHelper.getTypeByName(element.getQName().getQualifiedName(), referencedProjects);
      if( type == null ) {
        return;
      }
      Set<ISelector> selectorTypes = new HashSet<ISelector>();
      for( ISubUnitType subUnitType : type.getSubUnitTypes() ) {
        if( subUnitType instanceof ISelector ) {
          selectorTypes.add( (ISelector) subUnitType );
        }
      }
      Set<IMFElement> selector = new HashSet<IMFElement>();
      for( ISelector selectorType : selectorTypes ) {
        selector.addAll( element.selectElements(selectorType.getElementName()) );
      }
      // The cast holds because getWebMLElement returns a non-null element only when e.item is a
      // TreeItem.
      for( TreeItem item : ( (TreeItem) e.item ).getItems() ) {
        Object data = item.getData();
        // Item data may be an edit part or a bare model object, so both forms are compared with
        // the selector elements.
        if( data instanceof EditPart ) {
          data = ( (EditPart) data ).getModel();
        }
        if( data == null ) {
          continue;
        }
        if( selector.contains(data) ) {
          if( !item.getExpanded() ) {
            for( TreeItem childItem : item.getItems() ) {
              tree.showItem(childItem);
            }
          }
        }
      }
    }
    finally {
      busy = false;
    }
  }

  public synchronized void treeCollapsed(TreeEvent e) {
  }

  /**
   * Returns null for a null event, a widget that is not a Tree, or a disposed widget.
   */
  private static final Tree getTree(TreeEvent e) {
    if( e == null ) {
      return null;
    }
    if( e.widget instanceof Tree && !e.widget.isDisposed() ) {
      return (Tree) e.widget;
    }
    return null;
  }

  /**
   * Only accepts item data that is an EditPart whose model is an IWebMLElement; a bare model
   * object as item data gives null.
   */
  private static final IWebMLElement getWebMLElement(TreeEvent e) {
    if( e == null ) {
      return null;
    }
    if( e.item instanceof TreeItem ) {
      TreeItem item = (TreeItem) e.item;
      Object data = item.getData();
      if( data instanceof EditPart ) {
        data = ( (EditPart) data ).getModel();
        if( data instanceof IWebMLElement ) {
          return (IWebMLElement) data;
        }
      }
    }
    return null;
  }
}
