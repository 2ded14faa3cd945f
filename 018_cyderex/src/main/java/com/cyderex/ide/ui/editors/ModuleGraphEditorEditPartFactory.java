/*
 * Edit part factory that differs from its parent only for generic modules. Inside a diagram whose
 * model has qualified name ModuleView they are not root public types. Anywhere else, or when there
 * is no context or model, they are, and every other element is decided by the parent class.
 */
package com.cyderex.ide.ui.editors;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.editors.IMFFigureBuilderContext;
import com.cyderex.ide.model.IGenericModule;

import java.util.Map;
import java.util.Set;

public class ModuleGraphEditorEditPartFactory extends WebMLGraphEditorEditPartFactory {

  public ModuleGraphEditorEditPartFactory(final Set<Class<? extends IMFElement>> insideApplicationTypes, final Map replacements, final Map contIdReplacements) {
    super(insideApplicationTypes, replacements, contIdReplacements);
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  protected boolean isRootPublicType(final IMFFigureBuilderContext ctx, final IMFElement mfElem) {
    // Inside the ModuleView diagram, generic modules are not root public types
    if(mfElem instanceof IGenericModule){
      final IMFElement ed = ctx != null ? ctx.getGraphEditorModel() : null;
      // For example, a generic module drawn in a diagram whose model name is ModuleView gives
      // false, and the same module with a null context gives true.
      return ed != null && ed.getQName().getQualifiedName().equals("ModuleView") ? false : true;
    }
    return super.isRootPublicType(ctx, mfElem);
  }
  
}
