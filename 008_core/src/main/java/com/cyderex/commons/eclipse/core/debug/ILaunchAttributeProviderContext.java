package com.cyderex.commons.eclipse.core.debug;

import javax.annotation.Nonnull;

/**
 * The context in which a {@link ILaunchAttributeProvider} works.
 * It can be used to provide alternative implementations of <code>ILaunchAttributeProvider</code>.
 * <p> 
 * For instance, it can be used to provide ad-hoc launch attribute keys for running tests 
 * that require multiple instances of the same configuration.</p> 
 * 
 */
public interface ILaunchAttributeProviderContext {
  
  /**
   * Returns a {@link ILaunchAttributeProvider} that should be used in place of
   * the specified provider, to retrieve the launch configuration attribute.
   * 
   * 
   * @param provider
   *          the attribute provider, including a default attribute key which
   *          shouldn't be used.
   * @return a {@link ILaunchAttributeProvider} that should be used in place of
   *         the specified provider.
   */
  ILaunchAttributeProvider getAttribute(@Nonnull ILaunchAttributeProvider provider);
}
