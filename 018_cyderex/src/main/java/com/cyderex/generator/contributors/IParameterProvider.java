package com.cyderex.generator.contributors;

import com.cyderex.generator.WRCache;

import java.util.List;

import org.dom4j.Element;

/**
 * Registered under "ParameterProvider" and instantiated again on each lookup, so state is not kept
 * between calls. It does not extend IExecutableExtension, so it receives no initialization data.
 */
public interface IParameterProvider {

  /**
   * Gets all the input parameters of a logic descriptor
   * 
   * @param element
   *          the element contributed by a {@link ILogicGenerator} contributor
   * @param wr
   *          the current {@link WRCache}
   * @return all the input parameters of a logic descriptor
   */
  public List<Parameter> getInputParameters(Element element, WRCache wr);

  /**
   * Gets all the output parameters of a logic descriptor
   * 
   * @param element
   *          the element contributed by a {@link ILogicGenerator} contributor
   * @param wr
   *          the current {@link WRCache}
   * @return all the output parameters of a logic descriptor
   */
	public List<Parameter> getOutputParameters(Element element, WRCache wr);

}
