package com.cyderex.generator.contributors;

import com.cyderex.generator.WRCache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;

/**
 * Finds contributors registered on one extension point. The configuration element name selects the
 * contributor kind, and each list is returned in priority order.
 */
public final class GeneratorContributorHelper {
  private static final String GENERATION_EXTENSION_POINT = "com.cyderex.generator.contributor";
  private static final String MODEL_EXPANDER = "ModelExpander";
  private static final String LOGIC_GENERATOR = "LogicGenerator";
	private static final String PARAMETER_PROVIDER = "ParameterProvider";
  private static final String MODEL_PROBLEMS_DETECTOR = "ModelProblemsDetector";
  /**
   * Priorities are compared as strings, ignoring case, not as numbers: "10" sorts before "9". A
   * missing or empty priority counts as "0". Collections.sort is stable, so equal priorities keep
   * registry order.
   */
  private static final Comparator<IConfigurationElement> EXTENSION_COMPARATOR = new Comparator<IConfigurationElement>() {
    public int compare(IConfigurationElement o1, IConfigurationElement o2) {
      String p1 = StringUtils.defaultIfEmpty(o1.getAttribute("priority"), "0");
      String p2 = StringUtils.defaultIfEmpty(o2.getAttribute("priority"), "0");
      return p1.compareToIgnoreCase(p2);
    }
  };
  
  /**
   * Holds only static lookups and is never instantiated.
   */
  private GeneratorContributorHelper() {
  }

  /**
   * Gets all the model expansion generator contributors
   * 
   * @return all the model expansion generator contributors
   */
  public static List<IModelExpander> getExpanderContributors() {
    List<IModelExpander> generators = new ArrayList<IModelExpander>();
    // A contributor whose class fails to instantiate is skipped after its stack trace is printed.
    // The others are still returned.
    for (IConfigurationElement element : getConfElements(MODEL_EXPANDER)) {
      try {
        generators.add((IModelExpander) element.createExecutableExtension("class"));
      } catch (CoreException e) {
        e.printStackTrace();
      }
    }
    return generators;
  }

  /**
   * Gets all the logic generator contributors
   * 
   * @return all the logic generator contributors
   */
  public static List<ILogicGenerator> getLogicContributors() {
    List<ILogicGenerator> generators = new ArrayList<ILogicGenerator>();
    for (IConfigurationElement element : getConfElements(LOGIC_GENERATOR)) {
      try {
        generators.add((ILogicGenerator) element.createExecutableExtension("class"));
      } catch (CoreException e) {
        e.printStackTrace();
      }
    }
    return generators;
  }

  /**
   * Gets all the input parameters of a logic descriptor
   * 
   * @param element
   *          the element contributed by a {@link ILogicGenerator} contributor
   * @param wr
   *          the current {@link WRCache}
   * @return all the input parameters of a logic descriptor
   */
  public static List<Parameter> getInputParameters(Element element, WRCache wr) {
    List<Parameter> parameters = new ArrayList<Parameter>();
    // A new provider instance is created on every call. Results from all providers are
    // concatenated in priority order. Exceptions other than CoreException thrown by a provider
    // propagate to the caller.
    for (IConfigurationElement confElement : getConfElements("ParameterProvider")) {
			try {
				IParameterProvider parameterProvider = ((IParameterProvider) confElement.createExecutableExtension("class"));
				parameters.addAll(parameterProvider.getInputParameters(element, wr));
			} catch (CoreException e) {
        e.printStackTrace();
      }
    }
    return parameters;
  }

  /**
   * Gets all the output parameters of a logic descriptor
   * 
   * @param element
   *          the element contributed by a {@link ILogicGenerator} contributor
   * @param wr
   *          the current {@link WRCache}
   * @return all the output parameters of a logic descriptor
   */
  public static List<Parameter> getOutputParameters(Element element, WRCache wr) {
    List<Parameter> parameters = new ArrayList<Parameter>();
    // Same lookup as getInputParameters, but collects output parameters instead.
    for (IConfigurationElement confElement : getConfElements(PARAMETER_PROVIDER)) {
		try {
			IParameterProvider parameterProvider = ((IParameterProvider) confElement.createExecutableExtension("class"));
			parameters.addAll(parameterProvider.getOutputParameters(element, wr));
		} catch (CoreException e) {
        e.printStackTrace();
      }
    }
    return parameters;
  }

  /**
   * Gets all the model problems detectors
   * 
   * @return all the model problems detectors
   */
  public static List<IProblemsDetector> getModelProblemsDetectors() {
    List<IProblemsDetector> detectors = new ArrayList<IProblemsDetector>();
    for (IConfigurationElement element : getConfElements(MODEL_PROBLEMS_DETECTOR)) {
      try {
        detectors.add((IProblemsDetector) element.createExecutableExtension("class"));
      } catch (CoreException e) {
        e.printStackTrace();
      }
    }
    return detectors;
  }

  /**
   * Returns an empty mutable list when the extension point is not registered or has no elements.
   * Element names must match exactly, including case.
   */
  private static List<IConfigurationElement> getConfElements(String name) {
    IExtensionRegistry registry = Platform.getExtensionRegistry();
    IExtensionPoint extensionPoint = registry.getExtensionPoint(GENERATION_EXTENSION_POINT);
    List<IConfigurationElement> elements = new ArrayList<IConfigurationElement>();
    if (extensionPoint == null) {
      return elements;
    }
    IConfigurationElement[] confElements = extensionPoint.getConfigurationElements();
    if (ArrayUtils.isEmpty(confElements)) {
      return elements;
    }
    for (IConfigurationElement elem : confElements) {
      if (name.equals(elem.getName())) {
        elements.add(elem);
      }
    }
    Collections.sort(elements, EXTENSION_COMPARATOR);
    return elements;
  }
}
