package com.cyderex.commons.mf.ui.viewers;

import java.util.Map;

import org.eclipse.core.resources.IResource;
import org.eclipse.jface.viewers.ILightweightLabelDecorator;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.widgets.Tree;

/**
 * AbstractLightweightDecorator provides useful methods to decorate images of
 * resources.
 * <p>
 * 
 */
public abstract class AbstractLightweightDecorator extends LabelProvider implements ILightweightLabelDecorator {

  /**
   * Gets the {@link MFDecorationData} associated to the specified resource,
   * which is decorated.
   * <p>
   * 
   * @param resource the resource to decorate
   * @param severity the severity of the markers on the resource
   * @param imageDescriptors the Image Descriptors used to decorate the image of
   *          the resource
   * @param tree the tree
   * @return the {@link MFDecorationData} associated to the specified resource
   */
  public abstract MFDecorationData getMFDecorationData(IResource resource, Integer severity, Map<Tree, Map<IResource, MFDecorationData>> imageDescriptors, Tree tree);

}
