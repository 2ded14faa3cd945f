package com.cyderex.generator.contributors;

import com.cyderex.generator.WRCache;

import org.dom4j.Document;
import org.eclipse.core.runtime.IExecutableExtension;

/**
 * Interface for a contributor that extends a model document
 *
 */
public interface IModelExpander extends IExecutableExtension {

  /**
   * Computes the extensions to the model document
   * 
   * @param webProject
   *           The model document
   * @param wr
   *           The current WR cache
   * @throws Exception 
   */
  public void expand(Document webProject, WRCache wr) throws Exception;

}
