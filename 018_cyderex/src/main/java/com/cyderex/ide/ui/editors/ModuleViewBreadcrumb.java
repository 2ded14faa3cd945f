/*
 * Breadcrumb whose drop-down shows a tree of module packages and modules below the given element.
 * computeControlInput returns an anonymous tree input rooted at that element. isEmpty and size
 * both come from getChildren of the root, and getParent follows model parent links but stops at
 * the root. Only module views and module packages have children: their package, content, operation
 * and hybrid module lists are merged into one list and sorted.
 */
package com.cyderex.ide.ui.editors;

import com.google.common.collect.Lists;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.swt.AbstractCustomDropDown;
import com.cyderex.commons.mf.ui.swt.TreeCustomDropDown;
import com.cyderex.ide.model.IModulePackage;
import com.cyderex.ide.model.IModuleView;
import com.cyderex.ide.ui.viewers.WebMLTreeChildrenComparator;

import java.util.Collections;
import java.util.List;

/**
 * Specialization of a {@link WebMLBreadcrumb} to render specific the {@link IModuleView} package model.
 */
public final class ModuleViewBreadcrumb extends WebMLBreadcrumb {

  /**
   * @param graphEditor the controlled editor
   */
  public ModuleViewBreadcrumb(final MFGraphEditor graphEditor) {
    super(graphEditor);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected AbstractCustomDropDown.ICustomDropDownInput computeControlInput(final IMFElement element) {
    // The input captures the element, so each call builds a new tree rooted there.
    final TreeCustomDropDown.ITreeCustomDropDownInput input = new TreeCustomDropDown.ITreeCustomDropDownInput() {

      /**
       * {@inheritDoc}
       */
      @Override
      public boolean isEmpty() {
        // Empty exactly when the root has no children, for example a module package with none of
        // the four lists filled.
        return size() > 0 ? false : true;
      }

      /**
       * {@inheritDoc}
       */
      @Override
      public int size() {
        // The children list is built and sorted again on every call; a view with 2 packages and 3
        // content modules gives 5.
        final Object[] children = getChildren(getRoot());
        return children == null ? 0 : children.length;
      }

      /**
       * {@inheritDoc}
       */
      @Override
      public Object getRoot() {
        return element;
      }

      /**
       * {@inheritDoc}
       */
      @Override
      public Object[] getChildren(final Object parentElement) {
        // A new list is built on each call, so sorting it never changes the model's own lists.
        final List<IMFElement> children = Lists.newArrayList();
        if (parentElement instanceof IModuleView) {
          children.addAll(((IModuleView) parentElement).getModulePackageList());
          children.addAll(((IModuleView) parentElement).getContentModuleList());
          children.addAll(((IModuleView) parentElement).getOperationModuleList());
          children.addAll(((IModuleView) parentElement).getHybridModuleList());
 
        } else if (parentElement instanceof IModulePackage) {
          children.addAll(((IModulePackage) parentElement).getModulePackageList());
          children.addAll(((IModulePackage) parentElement).getContentModuleList());
          children.addAll(((IModulePackage) parentElement).getOperationModuleList());
          children.addAll(((IModulePackage) parentElement).getHybridModuleList());
        } else {
          // Any other element, modules included, is a leaf with no children.
          return new Object[0];
        }

        // The final order comes from WebMLTreeChildrenComparator and not from the order in which
        // the four lists were added.
        Collections.sort(children, WebMLTreeChildrenComparator.INSTANCE);
        return children.toArray();
      }

      /**
       * {@inheritDoc}
       */
      @Override
      public Object getParent(final Object element) {
        // Returning null for the root ends upward navigation at the breadcrumb element, even
        // though it has a parent in the model; a non-IMFElement also gives null.
        return element == getRoot() ? null : (element instanceof IMFElement ? ((IMFElement) element).getParentElement() : null);
      }
    };

    return input;
  }
}
