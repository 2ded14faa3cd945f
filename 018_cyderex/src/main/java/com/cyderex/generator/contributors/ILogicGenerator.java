package com.cyderex.generator.contributors;

import com.cyderex.generator.WRCache;

import org.eclipse.core.runtime.IExecutableExtension;

/**
 * Interface for a contributor that generates logic
 *
 */
public interface ILogicGenerator extends IExecutableExtension {

  /**
   * Generates the logic info
   * 
   * @param wr
   *           The current WR cache
   * @throws Exception 
   */
  public void generate(WRCache wr) throws Exception;

}
