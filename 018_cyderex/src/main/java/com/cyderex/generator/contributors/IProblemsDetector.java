package com.cyderex.generator.contributors;

import com.cyderex.generator.WRCache;

import java.util.List;

import org.dom4j.Element;
import org.eclipse.core.runtime.IExecutableExtension;

/**
 * Interface for a contributor that detects model problems
 *
 */
public interface IProblemsDetector extends IExecutableExtension {

  /**
   * Gets the name for the procedure task
   * 
   * @return the name for the procedure task
   */
  public String getTaskName();

  /**
   * Detects problems risen during the generation process
   * 
   * @param webProject
   *           The model document
   * @param wr
   *           The current WR cache
   */
  public List<Warning> detect(Element webProject, WRCache wr);

}
