package com.cyderex.commons.mf.ui.contributors;

import com.cyderex.commons.mf.contributors.IMFExecutableExtension;

import org.eclipse.core.resources.IResource;
import org.eclipse.jface.resource.ImageDescriptor;

/**
 * An {@link IMFLightweightDecoratorContributor} is a generic lightweight decorator
 * 
 */
public interface IMFLightweightDecoratorContributor extends IMFExecutableExtension {

  /**
   * The contributor name
   */
  public static final String CONTRIBUTOR_NAME = "MFLightweightDecoratorContributor";
  
  /**
   * Return a {@link ImageDescriptor} relative to the Eclipse resource or <code>null</code>
   * 
   * @param resource
   * @return the {@link ImageDescriptor} or <code>null</code>
   */
	ImageDescriptor getImageDescriptor(IResource resource);
}
