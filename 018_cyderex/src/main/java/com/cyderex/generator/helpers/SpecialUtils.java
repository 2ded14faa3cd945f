/*
 * Extracts the names of the input and output parameters declared by transformations and by Groovy
 * scripts. Both transformation entry points first register an XPath namespace prefix on the shared
 * dom4j DocumentFactory and then hand off to one common reader. That reader scans files ending in
 * .template with a regular expression and parses any other file as XML. Scripts, given either as a
 * file or as text, are analyzed by the shared Groovy compiler into a GroovyCompilationInfo, whose
 * input or output name set is returned.
 */
package com.cyderex.generator.helpers;

import com.cyderex.commons.transform.groovy.GroovyCompilationInfo;
import com.cyderex.commons.transform.groovy.GroovyHelper;
import com.cyderex.commons.transform.groovy.IGroovyParameterAdapter;

import groovy.lang.GroovyObject;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;

/**
 * Utility functions for reading the parameters of transformations and scripts.
 */
public class SpecialUtils {
  
	/**
	 * Captures the name of a self-closing tag only: for example, <wr:Input name="src" /> yields
	 * "src", while an Input tag written with a separate closing tag is not matched.
	 */
	private static final Pattern TRANSFORM_INPUT_PATTERN = Pattern.compile("<wr:Input\\s+name=\"([^\"]+)\"\\s*/>");
	private static final Pattern TRANSFORM_OUTPUT_PATTERN = Pattern.compile("<wr:Output\\s+name=\"([^\"]+)\"\\s*/>");
  private static final IGroovyParameterAdapter PARAMETER_ADAPTER = new FakeParameterAdapter();
  
  public static List<String> getTransformationInputs(File file) {
    // The prefix is added to the factory's global namespace map, so it stays registered for every
    // later XPath selection made through that factory.
    Map<String, String> nsURIs = DocumentFactory.getInstance().getXPathNamespaceURIs();
    if(nsURIs == null) {
      nsURIs = new HashMap<String, String>();
    }
    nsURIs.put("xsl", "http://www.w3.org/1999/XSL/Transform");
    DocumentFactory.getInstance().setXPathNamespaceURIs(nsURIs);
    // The XPath is evaluated relative to the root element, so only xsl:param elements that are
    // direct children of the root are found.
    return getTransformationParams(file, "xsl:param", TRANSFORM_INPUT_PATTERN);
  }

  public static List<String> getTransformationOutputs(File file) {
    Map<String, String> nsURIs = DocumentFactory.getInstance().getXPathNamespaceURIs();
    if(nsURIs == null) {
      nsURIs = new HashMap<String, String>();
    }
    nsURIs.put("out", "http://www.webml.org/webservices/output");
    DocumentFactory.getInstance().setXPathNamespaceURIs(nsURIs);
    return getTransformationParams(file, "out:output-param", TRANSFORM_OUTPUT_PATTERN);
  }

  @SuppressWarnings("unchecked")
  private static List<String> getTransformationParams(File file, String xslXPath, Pattern templatePattern) {
    List<String> params = new ArrayList<String>();
    // A missing path or a directory gives an empty list without reading anything.
    if (file.exists() && file.isFile()) {
      // Any failure while reading or parsing is swallowed, so the caller gets whatever names were
      // collected before the failure.
      try {
        String extension = StringUtils.substringAfterLast(file.getName(), ".");
        // Only the text after the last dot counts: "main.page.template" has the extension
        // "template", while "main.template.xsl" does not.
        if ("template".equals(extension)) {
          String templateText = org.apache.commons.io.FileUtils.readFileToString(file);
          Matcher m = templatePattern.matcher(templateText);
          while(m.find()) {
            params.add(m.group(1));
          }
        } else {
          Document styleSheet = XMLUtils.parseXMLFile(file, null);
          for (Object p : styleSheet.getRootElement().selectNodes(xslXPath)) 
            params.add(((Element) p).attributeValue("name"));
        }
      } catch (Throwable e) { }
    }
    return params;
  }
  
  public static Set<String> getScriptInputs(File file) {
    return getScriptInfo(file).inputNames;
  }

  public static Set<String> getScriptInputs(String text) {
    return getScriptInfo(text).inputNames;
  }

  public static Set<String> getScriptOutputs(File file) {
    return getScriptInfo(file).outputNames;
  }

  public static Set<String> getScriptOutputs(String text) {
    return getScriptInfo(text).outputNames;
  }

  /**
   * If the file cannot be opened or read, the returned info is still a fresh object, and the
   * reader is closed whether or not analysis succeeded.
   */
  private static GroovyCompilationInfo getScriptInfo(File file) {
    GroovyCompilationInfo info = new GroovyCompilationInfo();
    Reader reader = null;
    try {
      reader = new FileReader(file);
      // The analysis fills info in place, including the input and output name sets read by the
      // public methods.
      GroovyHelper.COMPILER.analyzeScript(reader, null, PARAMETER_ADAPTER, info);
    } catch (IOException e) {
    } finally {
      IOUtils.closeQuietly(reader);
    }
    return info;
  }

  private static GroovyCompilationInfo getScriptInfo(String text) {
    GroovyCompilationInfo info = new GroovyCompilationInfo();
    try {
      GroovyHelper.COMPILER.analyzeScript(text, null, PARAMETER_ADAPTER, info);
    } catch (IOException e) {
    }
    return info;
  }
  
  /**
   * Every method returns null or does nothing, so the analysis can collect parameter names without
   * supplying real values or types.
   */
  private static class FakeParameterAdapter
    implements IGroovyParameterAdapter
  {
    public Object getOutput(String name, Object result, GroovyObject groovyObject) {
      return null;
    }
    public Map getOutputs(Object result, GroovyObject groovyObject) {
      return null;
    }
    public IType getType(String name) {
      return null;
    }
    public Map getTypes() {
      return null;
    }
    public void setInput(String name, Object value, GroovyObject groovyObject) {
    }
  }
}
