package com.cyderex.generator.contributors;

import com.cyderex.generator.WRCache;
import com.cyderex.generator.io.DescriptorFile;

import java.io.StringWriter;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;

/**
 * Abstract class that implements a service descriptor writer.
 *
 */
public abstract class AbstractLogicDescriptorGenerator implements ILogicGenerator {

	/**
	 * Gets the service id
	 * 
	 * @return the service id
	 */
	public abstract String getServiceId();

	/**
	 * Computes the service descriptor.
	 *
	 * @param webProject
	 *           The web project root element
	 * @param wr
	 *           The current WR cache
	 * @return the service descriptor
	 * @throws Exception
	 */
	public abstract Document computeDescriptor(Element webProject, WRCache wr) throws Exception;

  /* (non-Javadoc)
   * @see org.eclipse.core.runtime.IExecutableExtension#setInitializationData(org.eclipse.core.runtime.IConfigurationElement, java.lang.String, java.lang.Object)
   */
  public void setInitializationData(IConfigurationElement config, String propertyName, Object data) throws CoreException {
	}

  /* (non-Javadoc)
   * @see com.cyderex.generator.contributors.ILogicGenerator#generate(com.cyderex.generator.WRCache)
   */
  public void generate(WRCache wr) throws Exception {
    Element webProject = (Element) wr.getRequired("project");
    Document descr = computeDescriptor(webProject, wr);
    if (descr != null) {
      // Builds the path relative to outputPath, e.g. service id "orders" gives
      // "WEB-INF/descr/orders.descr". A null descriptor writes no file.
      serializeDocument(descr, new StringBuilder("WEB-INF/descr/").append(getServiceId()).append(".descr").toString(), wr);
    }
  }

  /**
   * Writes a document as a descriptor file
   * 
   * @param node
   *           the Node to serialize
   * @param relativePath
   *           path relative to the outputPath configured in the cache
   * @param wr
   *           the current WR cache
   * @throws Exception 
   */
  protected void serializeDocument(Node node, String relativePath, WRCache wr) throws Exception {
    if (node == null) {// no content to write
      return;
    }
    // Joined with a single "/", so relativePath should not start with one, e.g. "out" gives
    // "out/WEB-INF/descr/orders.descr".
    String outPath = ((String) wr.getRequired("outputPath")) + "/" + relativePath;
    try {
      DescriptorFile outputFile = new DescriptorFile(outPath);
      StringWriter stringWriter = new StringWriter();
      OutputFormat outFormat = new OutputFormat();
      outFormat.setIndent(true);
      outFormat.setNewlines(true);
      outFormat.setTrimText(false);
      outFormat.setEncoding("UTF-8");
      outFormat.setNewLineAfterDeclaration(true);
      XMLWriter xmlWriter = new XMLWriter(stringWriter, outFormat);
      // Characters above 127 are written as numeric character references, so the file is
      // ASCII-only even though it declares UTF-8.
      xmlWriter.setMaximumAllowedCharacter(127);
      xmlWriter.write(node);
      xmlWriter.flush();
      xmlWriter.close();
      // The whole document is rendered into memory first, so the file is written only after
      // serialization has succeeded.
      outputFile.write(stringWriter.toString());
    } catch (Exception e) {
      // Every failure, including a failed file write, is rethrown with the target path attached.
      throw new Exception("Error serializing XML '" + outPath + "'", e);
    }
  }

}
