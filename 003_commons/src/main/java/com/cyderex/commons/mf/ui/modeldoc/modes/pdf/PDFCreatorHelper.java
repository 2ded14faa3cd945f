/*
 * Static entry points that drive PDF generation. createPDF creates the requested PDFCreator
 * subclass by reflection, passes it the comment data types, lets it rewrite the collected XML tree
 * and then has it render the PDF, always in that order. The other helpers set document metadata,
 * append name=value chunks from primary-property Div blocks, and pretty-print XML given either as
 * a string or as a dom4j node.
 */
package com.cyderex.commons.mf.ui.modeldoc.modes.pdf;

import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.Font;
import com.lowagie.text.Phrase;
import com.cyderex.commons.mf.modeldoc.model.Item;
import com.cyderex.commons.mf.modeldoc.modes.GenerationDocInfo;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Constructor;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.eclipse.core.runtime.IProgressMonitor;
import org.xml.sax.EntityResolver;

public class PDFCreatorHelper {

	/**
	 * Global switch: when true, createPDF writes the tree before and after modifyRootElement to
	 * output/ under the input folder.
	 */
	public static boolean WRITE_TEMP_XML_FILE=false;
	
	
  public static final void createPDF(
		  File inputFolder,
		  File outputFile,
		  Element rootElement,
	      String diagramExtension,
	      String title,
	      String projectVersion,
	      String creationDate,
	      String companyName,
	      GenerationDocInfo generationDocInfo,
	      String creatorValue,
	      String modelId,
	      String modelDocXMLFolderName,
	      String modelDocStyleFolderName,
	      Map<String, Item.ItemCommentDataType> commentDataTypesMap,
	      IProgressMonitor monitor,
          Writer log,
          Class<? extends PDFCreator> creatorClass
		  ) throws Exception {
	  PDFCreator creator;
	  
	  {
		  Constructor<? extends PDFCreator> constructor;

		  // The creator class needs a public constructor that takes a Writer; otherwise
		  // getConstructor throws and no PDF is attempted.
		  constructor=creatorClass.getConstructor(Writer.class);
		  creator=constructor.newInstance(log);

	  }
	  
	  
	  if (WRITE_TEMP_XML_FILE){
			  try {
				  File tempFile;
				  
				  tempFile=new File(inputFolder, "output/RootElementOriginal.xml");
				  tempFile.getParentFile().mkdirs();
				  // Dump failures are only printed, so a debug write can never stop generation.
				  FileUtils.writeStringToFile(tempFile, serializeXML(rootElement, true, null));
			  } catch (Throwable e) {
				  e.printStackTrace();
			  }
	  }
	  creator.setCommentDataTypesMap(commentDataTypesMap);
	  // Runs before rendering, so the creator renders the rewritten tree, and the second dump
	  // shows exactly what it receives.
	  creator.modifyRootElement(rootElement);
	  if (WRITE_TEMP_XML_FILE){
			  try {
				  File tempFile;
				  
				  tempFile=new File(inputFolder, "output/RootElement.xml");
				  tempFile.getParentFile().mkdirs();
				  FileUtils.writeStringToFile(tempFile, serializeXML(rootElement, true, null));
			  } catch (Throwable e) {
				  e.printStackTrace();
			  }
	  }
	  creator.createPDF(
			  inputFolder,
			  outputFile,
			  rootElement,
		      diagramExtension,
		      title,
		      projectVersion,
		      creationDate,
		      companyName,
		      generationDocInfo,
		      creatorValue,
		      modelId,
		      modelDocXMLFolderName,
		      modelDocStyleFolderName,
		      monitor
  		  );
	  
  }
	
  public static final void addCreationInfo(
  		Document document,
      	String title,
      	GenerationDocInfo generationDocInfo,
    	String creatorValue
      	){
          
          document.addCreationDate();
          document.addCreator(creatorValue);
          document.addTitle(title);
      	
          // A null author becomes an empty string; the creation date is the current time, not the
          // run's creationDate string.
          document.addAuthor(StringUtils.defaultString(generationDocInfo.getAuthor()));
      }

  
	
  
  @SuppressWarnings("unchecked")
	public static boolean appendElementPrimaryProperties(Phrase paragraph, Element element, Font font){
	  boolean res=false;
	  String className;
	  
	  if (element==null){
		  return false;
	  }
      
      // Only direct Div children are scanned, and the class match is a substring test, so a class
      // such as "xprimaryPropertiesY" also qualifies.
      for (Element el : (List<Element>)element.selectNodes("Div")){
    	  className=el.valueOf("@className");
    	  if (className.indexOf("primaryProperties")>=0){
    		  String name=null;
    		  String value=null;
    		  String attrClassName;
    		  // Stops at the first name and value found; the name test comes first, so a Div whose
    		  // class contains both words counts as the name.
    		  for (Iterator<Element> it=el.selectNodes("Div").iterator(); it.hasNext() && (name==null || value==null); ){
    			  Element attrEl=it.next();
    			  attrClassName=attrEl.valueOf("@className");
    			  if (attrClassName.indexOf("name")>=0){
    				  // valueOf gives a non-null string even when no Item label exists, so finding
    				  // the matching Div alone fills in name or value.
    				  name=attrEl.valueOf("Item/@label");  
    			  }else if (attrClassName.indexOf("value")>=0){
    				  value=attrEl.valueOf("Item/@label");
    			  }
    		  }
    		  if (name!=null && value!=null){
    			  // Each qualifying block adds its own chunk, three spaces then name=value, and
    			  // the method returns true if at least one chunk was added.
    			  paragraph.add(new Chunk("   " + name + "=" + value, font));
    			  res=true;
    		  }
    	  }
      }

  
      
      return res;
  }
  
  public static final String serializeXML(
		  Object xml,
		  boolean trimText,
		  EntityResolver entityResolver
		  ) throws IOException, Exception {
  	Node node=null;
  	
  	// A string is parsed first; anything else must already be a dom4j Node, or the cast throws
  	// ClassCastException.
  	if (xml instanceof String){
  		SAXReader xmlReader=new SAXReader(); 
  		if(entityResolver!=null){
  			xmlReader.setEntityResolver(entityResolver);
  		}else{
  			// without a resolver, external entities are not expanded
  			xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
  			xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
  		}
  		StringReader sr=new StringReader((String)xml); 
  		node=(Node)xmlReader.read(sr); 
  	}else{
  		node=(Node)xml;
  	}

  	StringWriter sw=new StringWriter();
  	OutputFormat of=new OutputFormat();
  	of.setIndent(true);
  	of.setNewlines(true);
  	of.setTrimText(trimText);
  	of.setEncoding("UTF-8");
  	of.setNewLineAfterDeclaration(true);
  	XMLWriter xw=new XMLWriter(sw,of);
  	// Characters above 0x7F are written as character references, so the output text is pure ASCII
  	// even though it is declared as UTF-8.
  	xw.setMaximumAllowedCharacter(0X7F);
  	xw.write(node); 
  	xw.flush();
  	xw.close();
  	return sw.toString();
  }
  
  
}
