/*
 * Builds tree edit parts from a map that links an element's public type to its node configuration.
 * An element whose public type has an entry gets a default tree-node part using that entry. A
 * tree-node wrapper always gets a wrapper part, told whether the wrapped element's type has an
 * entry. Any other model is logged and yields null.
 */
package com.cyderex.commons.mf.ui.editors;

import com.google.common.base.Preconditions;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.viewers.TreeNodeWrapper;

import java.util.Map;

import org.eclipse.gef.EditPart;

public final class MFTreeEditPartFactory extends AbstractMFEditPartFactory {

  private final Map<Class<? extends IMFElement>, IMFTreeNodeConfig> nodeConfigs;

  /**
   * The map must be non-null, or Preconditions throws NullPointerException. The map is kept by
   * reference, so later changes to it change what this factory finds.
   */
  public MFTreeEditPartFactory(Map<Class<? extends IMFElement>, IMFTreeNodeConfig> nodeConfigs) {
    this.nodeConfigs = Preconditions.checkNotNull(nodeConfigs);
  }

  @Override
  public EditPart createMFEditPart(EditPart context, Object model) {
    EditPart editPart = null;
    if (model instanceof IMFElement) {
      IMFElement mfElem = (IMFElement) model;
      Class<? extends IMFElement> publicType = mfElem.getPublicType();
      // Matching uses the exact public type as the key, so a subtype of a configured type has no
      // entry of its own.
      if (this.nodeConfigs.containsKey(publicType)) {
        editPart = new DefaultTreeNodeEditPart(this.nodeConfigs.get(publicType));
      }
    } else if (model instanceof TreeNodeWrapper) {
      boolean hasChild = this.nodeConfigs.containsKey(((TreeNodeWrapper) model).getGraphEditorInputElement().getPublicType());
      editPart = new TreeNodeWrapperEditPart(hasChild);
    }
    if (editPart != null) {
      editPart.setModel(model);
    } else {
      // A model that matches no branch reaches here with editPart null, so the caller gets null.
      // The model must be non-null, because getClass is called on it.
      Logs.logError("Edit part not registered for model of type " + model.getClass() + ": " + model, MFUIPlugin.getDefault().getBundle());
    }
    return editPart;
  }
}
