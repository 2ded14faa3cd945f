/*
 * Base label provider for one model id that registers itself with MFUIRegistry when constructed.
 * Stub answers null for the generic text, image and id-refs value. Wrapper forwards every label
 * call to another provider under an id of its own. getLabelProvider returns the instance itself,
 * and decorate does nothing unless it is overridden.
 */
package com.cyderex.commons.mf.ui.viewers;

import com.google.common.base.Preconditions;
import com.cyderex.commons.mf.ui.MFUIRegistry;

import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.graphics.Image;

public abstract class AbstractMFElementLabelProvider extends LabelProvider
    implements IMFElementLabelProvider {
  
  public static class Stub extends AbstractMFElementLabelProvider {
    public Stub(String modelId) {
      super(modelId);
    }
    
    @Override
    public String getGenericText(Object object) {
      return null;
    }
    
    @Override
    public Image getGenericImage(Object object) {
      return null;
    }
    
    @Override
    public String getIdRefsValue(Object element) {
      return null;
    }
  }

  public static class Wrapper extends AbstractMFElementLabelProvider {
    private IMFElementLabelProvider fProvider;
    
    public Wrapper(IMFElementLabelProvider provider) {
      // The id is the wrapped provider's id plus ".wrapper." and a random number, so the wrapper
      // is registered under a different id from the provider it wraps.
      super(provider.getModelId() + ".wrapper." + Math.abs(Math.random()));
      fProvider = provider;
    }
    
    @Override
    public void dispose() {
      super.dispose();
      // After dispose, any forwarding call throws a NullPointerException because the wrapped
      // provider has been cleared.
      fProvider = null;
    }
    
    @Override
    public String getText(Object element) {
      return fProvider.getText(element);
    }
    
    @Override
    public Image getImage(Object element) {
      return fProvider.getImage(element);
    }
    
    @Override
    public String getGenericText(Object object) {
      return fProvider.getGenericText(object);
    }
    
    @Override
    public Image getGenericImage(Object object) {
      return fProvider.getGenericImage(object);
    }
    
    @Override
    public String getIdRefsValue(Object element) {
      return fProvider.getIdRefsValue(element);
    }
    
    @Override
    public void decorate(StyledString text, Object element) {
      fProvider.decorate(text, element);
    }
  }

  private final String modelId;

  public AbstractMFElementLabelProvider(String modelId) {
    this.modelId = modelId;
    Preconditions.checkNotNull(this.modelId);
    // Registration happens inside this constructor, before any subclass constructor has run, so
    // subclass fields are still unset when the registry receives the instance.
    MFUIRegistry.registerElementLabelProvider(this);
  }
  
  @Override
  public final String getModelId() {
    return modelId;
  }

  @Override
  public final ILabelProvider getLabelProvider() {
    return this;
  }

  @Override
  public void decorate(StyledString text, Object element) {
    // empty method to be overridden
  }
}
