package com.cyderex.commons.eclipse.core.debug;

/**
 * 
 * {@link ILaunchConfiguration} attribute names provider.
 * 
 */
public interface ILaunchAttributeProvider {
  /**
   * Returns the name of the {@link ILaunchConfiguration} attribute.
   * 
   * @return the name of the {@link ILaunchConfiguration} attribute;
   */
  public String getKey();
}
