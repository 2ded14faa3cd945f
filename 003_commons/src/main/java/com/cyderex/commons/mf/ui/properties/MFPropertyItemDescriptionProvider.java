/*
 * Loads the help texts for model element properties from XML config files under the bundle's
 * "Elements" folder and returns them by element, category, property key and optional nature id.
 * reInit clears every cache and then loads in a set order: common buttons first, then common
 * properties and the SubElements file, then each element file found in a subfolder. The order
 * matters because property texts expand button placeholders from commonButtons, and PropertyRef
 * entries read the common-property maps. Each text is flattened from mixed XML content, gets
 * simple HTML-like formatting, has its spaces collapsed and is wrapped to 52 columns. Subclasses
 * build the keys; a lookup tries the nature-specific key, then the nature-less key, then the
 * common properties, and caches any hit.
 */
package com.cyderex.commons.mf.ui.properties;

import com.google.common.base.Charsets;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.io.Files;
import com.cyderex.commons.dom4j.Documents;
import com.cyderex.commons.dom4j.FastDocumentFactory;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.startup.commons.MFDebugHelper;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.CharSetUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.WordUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.Text;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.FileLocator;
import org.osgi.framework.Bundle;

public abstract class MFPropertyItemDescriptionProvider {
  
  //property to set reinitialization of provider everytime a descr is asked
  private static boolean REINIT_ALWAYS = "true".equalsIgnoreCase(System.getProperty("propertyItemDescriptionProvider.reInitAlways"));
  private static final boolean LOG_INFO = false;
  private static final boolean LOG_DELTA_TIME = false;
  /**
   * Shared throwable passed to warning logs; the static block below empties its stack trace, so
   * only the message is recorded.
   */
  private static final Exception EMPTY_EXCEPTION  = new Exception();
  private static long deltaTime = 0;
  /**
   * Shared formatter used by getPreLog to timestamp console messages.
   */
  private static final DateFormat DF = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss");
  
  static {
    //warnings are logged without a stack trace
    EMPTY_EXCEPTION.setStackTrace(new StackTraceElement[0]);
  }
  
  private static final String CATEGORY_TAG = "PropertyCategory";
	private static final String PROPERTY_TAG = "Property";
  private static final String PROPERTY_GROUP_TAG = "PropertyGroup";
	private static final String PROPERTY_REF_TAG = "PropertyRef";
	private static final String SUBELEMENT_TAG = "SubElement";
	private static final String BUTTON_TAG = "Button";
	
	/**
	 * Column width used by wrap for every stored description.
	 */
	private static final int WRAP_LENGHT = 52;
	
  /**
   * Final description texts. Key equality ignores the two ref-text fields, so those fields only
   * feed placeholder replacement.
   */
  private final Map<PropertyItemDescriptionKey, String> descriptionMap;
  /**
   * Element names whose loading or lookup threw; getPropertyDescriptionAsString returns null for
   * any key with one of these element names.
   */
  private final Set<String> invalidElementKey;
  /**
   * Nature id (empty string when none) mapped to upper-cased common-property label mapped to
   * description.
   */
  private final Map<String, Map<String,String>> allCommonProperties;
  
  /**
   * Button name mapped to description, filled from Buttons.config.xml and used to expand button
   * placeholders in property texts.
   */
  private final Map<String, String> commonButtons;

  /**
   * Lookups in these categories return an empty string without any search or warning.
   */
  private static final String[] DISABLED_CATEGORIES = new String[]{"STATISTICS"};

  /**
   * Marker text that getDescription puts in place of ElementRef, ElementRefs and Button children.
   * A Button named Save becomes BUTTON_REF_TEXT_A + "Save" + BUTTON_REF_TEXT_B, and
   * retrieveDescription swaps that for the button's description.
   */
  private static final String ELEMENT_REF_TEXT = "{$ELEMENT_REF_TEXT$}";
  private static final String ELEMENT_REFS_TEXT = "{$ELEMENT_REFS_TEXT$}";
  private static final String BUTTON_REF_TEXT_A = "{$BUTTON_REF_TEXT_A_";
  private static final String BUTTON_REF_TEXT_B = "_BUTTON_REF_TEXT_B$}";
  private final Bundle bundle;
  
  /**
   * The maps must exist before reInit, which clears and fills them. reInit runs inside this super
   * constructor, so the subclass's aboutToReInit and createKey2 overrides run before the
   * subclass's own fields are initialised.
   */
  protected MFPropertyItemDescriptionProvider(Bundle bundle) {
    this.bundle = bundle;
    descriptionMap = Maps.newHashMap();
    invalidElementKey = Sets.newHashSet();
    allCommonProperties = Maps.newHashMap();
    commonButtons = Maps.newHashMap();
    reInit();
  }

	/**
	 * A null nature becomes "", and a missing inner map is created and stored, so this never
	 * returns null. Read-only lookups therefore also add empty entries.
	 */
	private final Map<String, String> getCommonProperties(String natureId) {
		natureId = Strings.nullToEmpty(natureId);
		Map<String, String> commonProperties = allCommonProperties.get(natureId);
		if(commonProperties==null) {
			allCommonProperties.put(natureId, commonProperties = Maps.newHashMap());
		}
		return Preconditions.checkNotNull(commonProperties);
	}

  /**
   * Each load phase has its own catch, so one failure is logged and the later phases still run. If
   * the buttons file is missing, commonButtons stays empty and every button placeholder later
   * expands to "".
   */
  public final void reInit() {
  	
    aboutToReInit();
    descriptionMap.clear();
    invalidElementKey.clear();
    allCommonProperties.clear();
    commonButtons.clear();

    try {
      fillCommonButtonMap();
    } catch (Throwable e) {
      logException(new Exception("Cannot load common buttons descriptions", e));
    }

    try {
      fillCommonPropertyMap();
    }catch(Throwable e) {
      logException(new Exception("Cannot load common properties descriptions", e));
    }

    
    try {

      // Files directly inside Elements, such as the buttons, properties and sub-elements configs,
      // are loaded by the fill methods. The loop below only loads the *.config.xml files found
      // deeper in the tree.
      File elementsFolder = new File(FileLocator.toFileURL(bundle.getEntry("Elements")).getFile());

      for (Enumeration en = bundle.findEntries("Elements", "*.config.xml", true); 
          en!=null && en.hasMoreElements();) {
        URL url = (URL) en.nextElement();
        // A per-file catch so that one bad element file does not stop the others from loading.
        try {
          url = FileLocator.resolve(url);
          File file = new File(url.getFile());
            if(!file.getParentFile().equals(elementsFolder)) {
              loadPropertiesFiles(file);
            }
        } catch (Throwable e) {
          logException(new Exception("Cannot load properties descriptions for " + url, e));
        }
      }

    } catch (Throwable e) {
      logException(new Exception("Cannot load properties descriptions", e));
    }

  }

  /**
   * Hook called before the caches are cleared; it does nothing unless a subclass overrides it.
   */
  protected void aboutToReInit() {
  }

	/**
	 * Returns "" when models is null or empty; models is otherwise only checked for emptiness. The
	 * nature-specific key is tried first, and the nature-less key is tried when that gives null or
	 * "". The result is null when neither matches.
	 */
	final String getPropertyDescription(IMFElement model, List<IMFElement> models, String propertyCategory, String propertyKey) {
		if (models==null || models.isEmpty()) {
			return "";
		}
  	
  	if(REINIT_ALWAYS) {
  		System.err.println("MFPropertyItemDescriptionProvider.getPropertyDescription: reinit!");
  		reInit();
  	}
  	
  	System.currentTimeMillis();
  	PropertyItemDescriptionKey key = createKey1(model, propertyCategory, propertyKey);
  	String descr = getPropertyDescriptionAsString(key);
  	if(Strings.isNullOrEmpty(descr)) {
  		descr = getPropertyDescriptionAsString(key.getWithoutNatureField());
  	}

  	// A warning is logged only when the result is still null, the key names an element and the
  	// model's qualified name does not start with "temp:".
  	if(descr==null && key.elementKey!=null && !model.getQualifiedName().startsWith("temp:") ) {
  		
  		logWarning("Description not found for " + key);
  		
  	}
  	
  	return descr;
  }

	
  /**
   * The checks run in order. A disabled category returns "" even when the key is blank, and an
   * element marked invalid returns null. On a cache miss the common properties for the key's
   * nature are searched by propertyKey. Their labels were upper-cased on load, so a hit needs the
   * key in that form. A hit is stored under this key with its element ref texts filled in, so the
   * next call finds it in descriptionMap.
   */
  private final String getPropertyDescriptionAsString(PropertyItemDescriptionKey key) {
  	String descr;
  	if(ArrayUtils.contains(DISABLED_CATEGORIES, key.propertyCategory)) {
  		return "";
  	} else if(StringUtils.isBlank(key.propertyKey)) {
  		logException(new Exception("Invalid blank property"));
  		return null;
  	} else if(invalidElementKey.contains(key.elementKey)) {
  		return null;
  	} else {
  		descr = descriptionMap.get(key);
  		if(descr==null && key.elementKey!=null) {
  			try {
  				descr = getCommonProperties(key.onlyForNatureId).get(key.propertyKey);
  				if(descr!=null) {
  					descr = storeDescription(key, descr, null, descriptionMap);
  				}
  			} catch (Throwable e) {
  				logException(e);
  				// A failure here blocks every later lookup for the whole element, not just this
  				// property.
  				invalidElementKey.add(key.elementKey);
  			}
  		}
  		return descr;
  	}
  }

  /**
   * Assert throws when the file is missing; reInit catches the throw and logs it.
   */
  private final void fillCommonButtonMap() throws Throwable {

    File file = new File(FileLocator.toFileURL(bundle.getEntry("Elements/Buttons.config.xml")).getFile());
    Assert.isTrue(file!=null && file.isFile(), "Common buttons file not found");
    Element root = parseXMLFile(file).getRootElement();   

    loadCommonButtonFile(root, file, commonButtons);

  }
  
  /**
   * A duplicate button name fails the Assert, which stops loading the rest of the file. Buttons
   * already put stay in the map.
   */
  private static final void loadCommonButtonFile(Element root, File file, Map<String, String> commonButtons) {

    //load common buttons
    for(Object node : root.selectNodes(BUTTON_TAG)) {

      Element btn = (Element) node;

      String btnName = btn.valueOf("@name");
      String btnDescr = getDescription(btn);

      String oldDescr = commonButtons.get(btnName);
      Assert.isTrue(oldDescr==null, "Common button already registered with name '" + btnName + "'");

      commonButtons.put(btnName, btnDescr);

      logInfo("Stored common button file='" + file + "' label='" + btnName + "' descr='" + btnDescr + "'");
    }

  }

  /**
   * The SubElements file goes through loadPropertiesFiles, so its entries land in descriptionMap
   * under element keys, not in the common maps.
   */
  private final void fillCommonPropertyMap() throws Throwable {

    File file = new File(FileLocator.toFileURL(bundle.getEntry("Elements/Properties.config.xml")).getFile());
    Assert.isTrue(file!=null && file.isFile(), "Common properties file not found");
    Element root = parseXMLFile(file).getRootElement();   

    loadCommonPropertiedFile(root, file);

    
    //load sub elements
    file = new File(FileLocator.toFileURL(bundle.getEntry("Elements/SubElements.config.xml")).getFile());
     loadPropertiesFiles(file);
        
  }

  /**
   * Property and PropertyGroup nodes are handled alike, and labels are upper-cased so later
   * matching ignores case. Each nature id has its own map, so the same label may appear once per
   * nature. A repeat within one nature fails the Assert and stops the rest of this load.
   */
  private final void loadCommonPropertiedFile(Element root, File file) {

    //load common properties and property groups
    List nodes = new ArrayList(root.selectNodes(PROPERTY_TAG));
    nodes.addAll(root.selectNodes(PROPERTY_GROUP_TAG));
    for(Object node : nodes) {
    	Element property = (Element) node;
    	DescriptionInfo p = retrieveDescription(property, file, null, commonButtons);
      String label = p.label.toUpperCase();

      String descr = p.description;
      String onlyForNatureId = p.onlyForNatureId;
    	Map<String, String> commonProperties = getCommonProperties(onlyForNatureId);
      String oldDescr = commonProperties.get(label);
      Assert.isTrue(oldDescr==null, "Common property already registered with label '" + label + "'");

      commonProperties.put(label, descr);

      logInfo("Stored common property file='" + file + "' label='" + label + "' descr='" + descr + "'");
    }
    
    //load sub elements recursively
    for (Object node : root.selectNodes(SUBELEMENT_TAG)) {
      // Nested SubElement nodes add to the same common maps; nesting does not create a scope.
      loadCommonPropertiedFile((Element) node, file);
    }

  }


  /**
   * For a root named Element, missing names get defaults that are written into the parsed tree,
   * where loadProperties reads them. Example: name "Page" gives lowerName "page" and
   * pluralLowerName "pages".
   */
  private final void loadPropertiesFiles(File file) throws Throwable {
    Assert.isTrue(file!=null && file.isFile(), "Properties file not found " + file);
    Element root = parseXMLFile(file).getRootElement();
    if("Element".equals(root.getName())) {
    	if(root.valueOf("@lowerName").equals("")) {
    		root.addAttribute("lowerName", root.valueOf("@name").toLowerCase());
    	}
    	if(root.valueOf("@pluralLowerName").equals("")) {
    		root.addAttribute("pluralLowerName", root.valueOf("@lowerName") + "s");
    	}
    }
    loadProperties(file, root);
  }

  /**
   * The element name and labels come from the node passed in. When recursing into a SubElement
   * they come from that node's own attributes, and the defaulting in loadPropertiesFiles does not
   * apply there. A throw while reading categories marks the element invalid, but entries already
   * stored stay, and sub elements are still loaded.
   */
  private final void loadProperties(File file, Element root) {

    //load properties
    String elementKey = root.valueOf("@name");
    String elementLabel = root.valueOf("@lowerName");
    String pluralElementLabel = root.valueOf("@pluralLowerName");

    try {

      for(Object obj : root.selectNodes(CATEGORY_TAG)) {
    	Element category = (Element) obj;
        String propertyCategory = category.valueOf("@name");
        List nodes = new ArrayList(category.selectNodes(PROPERTY_TAG));
        nodes.addAll(category.selectNodes(PROPERTY_GROUP_TAG));
        for(Object obj2 : nodes) {
        	Element property = (Element) obj2;
        	DescriptionInfo p = retrieveDescription(property, file, propertyCategory, commonButtons);
          String propertyKey = p.label;
          String onlyForNatureId = p.onlyForNatureId;
          String descr = p.description;
          descr = storeDescription(createKey0(elementKey, elementLabel, pluralElementLabel, propertyCategory, propertyKey, onlyForNatureId), descr, file, descriptionMap);
        }

        //load property references
        for(Object obj2 : category.selectNodes(PROPERTY_REF_TAG)) {
        	Element property = (Element) obj2;
        
        	String onlyForNatureId = property.valueOf("@onlyForNatureId");
          String propertyKey = property.valueOf("@label");
          // The name attribute picks the common property, and the label becomes the stored key.
          // With no name, the label serves as both. A ref that matches nothing is logged and
          // skipped.
          String propertyRefKey = StringUtils.defaultIfEmpty(property.valueOf("@name"), propertyKey);
          String descr = getCommonProperties(onlyForNatureId).get(propertyRefKey.toUpperCase());
          if(descr==null) {
            logException(new Exception("Common property not found label='" + propertyRefKey + "' required by " + file));
          }else {
            descr = storeDescription(createKey0(elementKey, elementLabel, pluralElementLabel, propertyCategory, propertyKey, onlyForNatureId), descr, file, descriptionMap);
          }

        }
      }

    } catch (Throwable e) {
      logException(e);
      invalidElementKey.add(elementKey);
    }

    //load sub elements recursively
    for (Object obj : root.selectNodes(SUBELEMENT_TAG)) {
      loadProperties(file, (Element) obj);
    }

  }

  /**
   * Ref placeholders are replaced with the key's texts first. If the key is already stored, the
   * map keeps the first text and the new text is only returned, so the first file loaded wins.
   * Otherwise a blank text is warned about, and a null text fails the Assert, which throws to the
   * caller.
   */
  private static final String storeDescription(PropertyItemDescriptionKey key, 
  		String descr, 
  		File file, 
  		Map<PropertyItemDescriptionKey, String> descriptionMap) throws Throwable {
  	
  	descr = StringUtils.replace(descr, ELEMENT_REFS_TEXT, key.elementRefsText);
  	descr = StringUtils.replace(descr, ELEMENT_REF_TEXT, key.elementRefText);

  	String oldDescr = descriptionMap.get(key);
  	if (oldDescr!=null) {
  		final boolean diff = !StringUtils.equals(descr, oldDescr); 
  		if(diff && "".equals("xx")) {
  			System.err.println(getPreLog() + " WARNING: " + "Description already stored with "+ " file=" + file + " key: " + key );
  		}
  		return descr;
  	} else {

  		if(StringUtils.isBlank(descr)) {
  			logWarning("Blank description for the following key " + key);
  		}
  		Assert.isNotNull(descr, "Cannot store null description for the following key " + key + " file=" + file);

  		descriptionMap.put(key, descr);
      logInfo("Stored common property file='" + file + "' key: " + key + " descr='" + descr + "'");

  		return descr;
  	}
  }

  /**
   * Label, flattened text and nature id parsed from one Property node. The constructor rejects
   * nulls; a missing onlyForNatureId attribute reads as an empty string through valueOf.
   */
  private static final class DescriptionInfo{
  	
  	private final String label;
  	private final String description;
  	private final String onlyForNatureId;
  	
  	private  DescriptionInfo(String label, String description, String onlyForNatureId) {
			super();
			this.label = Preconditions.checkNotNull(label);
			this.description = Preconditions.checkNotNull(description);
			this.onlyForNatureId = Preconditions.checkNotNull(onlyForNatureId);
		}

		@Override
		public boolean equals(Object obj) {
			if(obj==this) {
				return true;
			} else if(obj instanceof DescriptionInfo){
				DescriptionInfo other = (DescriptionInfo)obj;
				if (Objects.equal(this.label,other.label) && 
						Objects.equal(this.description,other.description) &&
						Objects.equal(this.onlyForNatureId,other.onlyForNatureId)
						){
					return true;
				}
				return false;
			} else {
				return false;
			}
		}
		
		@Override
		public int hashCode() {
			// Leaves out the nature id, which stays consistent with equals because equal objects
			// still get equal hashes.
			return Objects.hashCode(label, description);
		}
  }

  /**
   * A blank label fails the Assert. Each pass replaces the first button marker with that button's
   * description, or with "" when the name is unknown, and then searches again from the start.
   */
  private static final DescriptionInfo retrieveDescription(Element property, File file, String propertyCategory,
      Map<String, String> commonButtons) {
    String label = property.valueOf("@label");
    Assert.isTrue(!StringUtils.isBlank(label), "Invalid blank label");
    
    String onlyForNatureId = property.valueOf("@onlyForNatureId");

    String descr = getDescription(property);

    int indexStart = descr.indexOf(BUTTON_REF_TEXT_A);
    while(indexStart>=0) {
      try {
        // The end marker is searched for from the start of the text. If it is absent or comes
        // before the start marker, substring throws, the whole description becomes "" and the loop
        // ends.
        int indexEnd = descr.indexOf(BUTTON_REF_TEXT_B);
        String textToRemove = descr.substring(indexStart, indexEnd+BUTTON_REF_TEXT_B.length());
        String btnName = descr.substring(indexStart +BUTTON_REF_TEXT_A.length(), indexEnd);
        String btnDescr = StringUtils.defaultString(commonButtons.get(btnName));
        descr = StringUtils.replace(descr, textToRemove, btnDescr);
        indexStart = descr.indexOf(BUTTON_REF_TEXT_A);
      }catch(Throwable exception) {
        logException(exception);
        indexStart = -1;
        descr = "";
      }
    }

    if(StringUtils.isBlank(descr)) {
      logWarning("Blank description "+file+(propertyCategory!=null ? " propertyCategory='"+propertyCategory+"'" : "")+" label='"+label+"'");

    }

    if(descr!=null)
      descr = wrap(descr);
    
    return new DescriptionInfo(label, descr, onlyForNatureId);

  }

  /**
   * StringUtils.split drops empty tokens, so blank lines disappear. Each remaining line is wrapped
   * at 52 columns with long words broken, then everything is joined by newlines and trimmed.
   * Example: an 80-character word becomes lines of 52 and 28 characters.
   */
  protected static final String wrap(String input) {

    input = StringUtils.defaultString(input);

    StringBuffer sb = new StringBuffer();
    for(String line : StringUtils.split(input, '\n')) {
      String newLines = WordUtils.wrap(line, WRAP_LENGHT, "\n", true);
      sb.append(newLines+'\n');
    }

    return sb.toString().trim();
  }

  /**
   * This changes the parsed tree: ElementRef, ElementRefs and Button child elements are swapped in
   * place for text nodes that hold the markers.
   */
  @SuppressWarnings("unchecked")
  private static final String getDescription(Element node) {

    StringBuffer sb = new StringBuffer();
    
    //replace ElementRef, ElementRefs and Button children with placeholder text
    List content =  node.content();    
    for(int i=0; i< content.size(); i++){
      Node child = (Node) content.get(i);
      
      String qName = child instanceof Element ? ((Element) child).getQualifiedName() : null; 
      String newQName = null;
      if("ElementRef".equals(qName)) {
      	newQName = ELEMENT_REF_TEXT;
      }else if("ElementRefs".equals(qName)) {
      	newQName = ELEMENT_REFS_TEXT;
      }else if("Button".equals(qName)) {
      	newQName = BUTTON_REF_TEXT_A + child.valueOf("@name") + BUTTON_REF_TEXT_B;
      }
      if(newQName!=null) {
        content.remove(i);
        Text text = DocumentHelper.createText(newQName);
        content.add(i, text);
      }
      
    }
    
    // string(.) flattens every child element to its text, so the HTML-like handling in
    // processDescription only affects markup that is present as text, such as escaped or CDATA
    // content.
    String data = node.valueOf("string(.)");
    processDescription(data, sb);
    
    String txt = sb.toString().trim();
    
    // Empty "()" pairs are dropped, then double spaces are collapsed until nothing changes.
    // Example: "a    b" becomes "a  b", then "a b". The cap of 1000 passes only guards the loop,
    // and reaching it is logged.
    txt = StringUtils.replace(txt, "()", "");
    
    String txtBK;
    int loopCount = 1000;
    
    while(loopCount>0) {
    	txtBK = txt;
    	txt = StringUtils.replace(txt, "  ", " ");
    	if(txtBK.equals(txt))return txt;
    	loopCount--;
    }
    
    logException(new Exception("Unexpected case"));
    
    return txt;
    
  }

  protected static final void processDescription(String input, StringBuffer output) {
    processDescription(parseText(input), output);
  }
  
  /**
   * The text is wrapped in a doc element so fragments with several top-level nodes parse. Input
   * that is not well formed, such as "a < b", becomes a single text node holding the raw text.
   */
  protected static final Element parseText(String text) {
    try {
      // Try to parse the text as an XML fragment
      Document doc = DocumentHelper.parseText(new StringBuilder("<doc>").append(text).append("</doc>").toString());
      doc.normalize();
      return doc.getRootElement();
    } catch (DocumentException e) {
      // It is a plain text - Let it be ;-)
      Document doc = DocumentHelper.createDocument();
      Element elem = doc.addElement("doc");
      elem.setText(text);
      doc.normalize();
      return doc.getRootElement();
    }
  }
  
  /**
   * Runs of whitespace become single spaces, and one leading or trailing space is kept if the
   * input had one, so neighbouring nodes do not run together. Example: "  foo \n bar " becomes "
   * foo bar ". Input that is all whitespace returns "".
   */
  private static final String getNormalizedText(String text) {
    String[] words = StringUtils.split(text);
    StringBuffer buffer = new StringBuffer();
    if(words.length>0 && text.length() > 0 && Character.isWhitespace(text.charAt(0))) {
      buffer.append(' ');
    }
    buffer.append(StringUtils.join(words, ' '));
    if(words.length>0 && text.length() > 0 && Character.isWhitespace(text.charAt(text.length() - 1))) {
      buffer.append(' ');
    }
    return buffer.toString();
  }

  /**
   * Walks only the direct children. Elements other than a, ul, br and p add just their own direct
   * text, so text nested deeper inside them is dropped. Node types other than text and element,
   * such as comments, are skipped.
   */
  protected static final void processDescription(Element elem, StringBuffer sb) {
    for(Iterator<?> i=elem.nodeIterator(); i.hasNext();) {
      Node node = (Node)i.next();
      switch(node.getNodeType()) {
        case Node.TEXT_NODE: {
          addNormalText(getNormalizedText(node.getText()), sb);
          break;
        }
        case Node.ELEMENT_NODE: {
          if ("a".equalsIgnoreCase(node.getName())) {
            addAnchor((Element) node, sb);
          } else if("ul".equalsIgnoreCase(node.getName())) {
            addBulletList((Element) node, sb);
          } else if("br".equalsIgnoreCase(node.getName())) {
            addNewLine(sb);
          } else if("p".equalsIgnoreCase(node.getName())) {
            addParagraph((Element) node, sb);
          } else {
            addNormalText(getNormalizedText(node.getText()), sb);
          }
          break;
        }
      }
    }
  }
  
  /**
   * Links under /Reference, /Concepts or /Tasks become their link text, or the last path segment
   * when that is blank, split at capitals. Example: an empty link to "/Reference/PageUnit" gives
   * "Page Unit". Other anchors keep their content and lose the href.
   */
  private static final void addAnchor(Element node, StringBuffer sb) {
    String href = node.valueOf("@href");
    if(href.startsWith("/Reference") ||
        href.startsWith("/Concepts") ||
        href.startsWith("/Tasks")) {
      String txt = node.valueOf("string(.)");
      if(StringUtils.isBlank(txt)) {
        txt = StringUtils.substringAfterLast(href, "/");
      }
      sb.append(getSplittedByUpperChars(txt));
    } else {
      processDescription(node, sb);
    }
  }
  /**
   * Each li child starts a new line with "* ", and the list ends with a newline. Children other
   * than li are ignored.
   */
  private static final void addBulletList(Element ul, StringBuffer sb) {
    for(Iterator<?> i=ul.elementIterator("li"); i.hasNext();) {
      Element item = (Element)i.next();
      addNewLine(sb);
      sb.append("* ");
      processDescription(item, sb);
    }
    addNewLine(sb);
  }
  private static final void addParagraph(Element paragraph, StringBuffer sb) {
    processDescription(paragraph, sb);
    addNewLine(sb);
  }
  private static final void addNewLine(StringBuffer sb) {
    sb.append("\n");
  }
  private static final void addNormalText(String normalizedText, StringBuffer sb) {
    sb.append(normalizedText);
  }

  /**
   * A space goes before every occurrence of each distinct capital letter. Known acronyms broken up
   * by that step are then joined again, and some lowercase forms are upper-cased anywhere they
   * appear. Example: "XMLFile" becomes " X M L File", then " XML File", then "XML File" after the
   * trim.
   */
  protected static final String getSplittedByUpperChars(String input) {

    String s2 = input;

    Set<Character> upperChars = new HashSet<Character>();
    for(char c : CharSetUtils.keep(input,"A-Z").toCharArray()) {
      upperChars.add(c);
    }

    for(Character c : upperChars) {
      s2 = StringUtils.replace(s2, c + "", " " + c);
    }

    s2 = StringUtils.replace(s2, "Web Ratio", "CydeRex");

    s2 = StringUtils.replace(s2, "xsl", "XSL");
    s2 = StringUtils.replace(s2, "xml", "XML");
    s2 = StringUtils.replace(s2, "url", "URL");
    s2 = StringUtils.replace(s2, "uri", "URI");

    s2 = StringUtils.replace(s2, "X M L", "XML");
    s2 = StringUtils.replace(s2, "X S L", "XSL");

    s2 = StringUtils.replace(s2, "U R L", "URL");
    s2 = StringUtils.replace(s2, "U R I", "URI");
    s2 = StringUtils.replace(s2, "N S", "NS");

    s2 = StringUtils.replace(s2, "O K", "OK");
    s2 = StringUtils.replace(s2, "K O", "KO");

    s2 = StringUtils.replace(s2, "S M T P", "SMTP");
    s2 = StringUtils.replace(s2, "W S D L", "WSDL");
    s2 = StringUtils.replace(s2, "W R", "WR");
    s2 = StringUtils.replace(s2, "B P M", "BPM");
    s2 = StringUtils.replace(s2, "B A M", "BAM");

    return s2.trim();
  }

  /**
   * Prefix of the class name and current time for console output.
   */
  private static final String getPreLog() {
  	return MFPropertyItemDescriptionProvider.class.getSimpleName() + " " + DF.format(new Date());
  }

  /**
   * The body is empty, so the info messages built by callers are discarded.
   */
  private static final void logInfo(String message) {
  }

  /**
   * Ensures the notice below is logged only once per JVM.
   */
  private static boolean LOG_WARNING_REPORT_DONE = false;
  /**
   * Does nothing unless MFDebugHelper.ENABLED is set. For one specific user.name, messages are
   * appended to a local file instead of the platform log. Otherwise they are logged as warnings
   * with the stackless exception. A failure while logging is itself logged as an error.
   */
  private static final void logWarning(String message) {
  	if(!MFDebugHelper.ENABLED)return;
    try {
    	if("devuser".equalsIgnoreCase(System.getProperty("user.name"))) {
    		if(!LOG_WARNING_REPORT_DONE) {
    			LOG_WARNING_REPORT_DONE = true;
    			Logs.logError("Disable: " + MFPropertyItemDescriptionProvider.class.getSimpleName() + ".logWarning()", MFUIPlugin.getDefault().getBundle());
    		}
        File f = new File("C:/Temp/WarningDescriptions.log");
        if(!f.exists()) {
          f.getParentFile().mkdirs();
          f.createNewFile();
        }
    		Files.append(message + "\n", f, Charsets.UTF_8) ;
    		return;
    	}
    	if("".equals("")) {
    		Logs.logWarning(EMPTY_EXCEPTION, message, MFUIPlugin.getDefault().getBundle());
    	}
    } catch (Exception exception) {
      Logs.logError(exception, MFUIPlugin.getDefault().getBundle());
    }

  }

  /**
   * Prints the prefixed full stack trace to standard error and also records the throwable in the
   * plug-in's log.
   */
  private static final void logException(Throwable exception) {
    String preLog = getPreLog();
    if("".equals("")) {
      System.err.println(preLog + " ERROR: \n" + ExceptionUtils.getFullStackTrace(exception));
    }
    Logs.logError(exception, MFUIPlugin.getDefault().getBundle());

  }
  
  /**
   * Gets a key from the subclass's createKey2, then uses the XML lowerName as the singular ref
   * text when it is non-empty. The plural ref text from createKey2 is kept.
   */
  private final PropertyItemDescriptionKey createKey0(String elementKey, String elementLabel,
      String pluralElementLabel, String propertyCategory, 
      String propertyKey, String onlyForNatureId) {
    PropertyItemDescriptionKey propertyItem = createKey2(elementKey, pluralElementLabel, propertyCategory, propertyKey, onlyForNatureId);
    String elementRefText = Strings.isNullOrEmpty(elementLabel) ?
        propertyItem.elementRefText : elementLabel; 
    return new PropertyItemDescriptionKey(elementRefText, propertyItem.elementRefsText,
        propertyItem.elementKey, propertyItem.propertyCategory, propertyItem.propertyKey, onlyForNatureId);
  }

  /**
   * The keys built here for lookup must equal the stored keys on element name, category, property
   * key and nature, or every lookup misses.
   */
  public abstract PropertyItemDescriptionKey createKey1(IMFElement model, String propertyCategory, String propertyKey);
  public abstract PropertyItemDescriptionKey createKey2(String elementKey, String pluralElementLabel, String propertyCategory, String propertyKey, String onlyForNatureId);
  
  /**
   * Identity is element name, category, property key and nature id; the two ref texts are only
   * carried along for placeholder replacement. A null nature becomes "", so nature-less lookups
   * match entries loaded without an onlyForNatureId attribute.
   */
  protected static final class PropertyItemDescriptionKey {
    
  	final String elementRefText;
    final String elementRefsText;
    
    final String elementKey;
    final String propertyCategory;
    final String propertyKey;
    final String onlyForNatureId;
    
    public PropertyItemDescriptionKey(String elementRefText, String elementRefsText, 
        String elementKey, String propertyCategory, String propertyKey, String onlyForNatureId) {
      super();
      this.elementRefText = elementRefText;
      this.elementRefsText = elementRefsText;
      this.elementKey = elementKey;
      this.propertyCategory = propertyCategory;
      this.propertyKey = propertyKey;
      this.onlyForNatureId = Strings.nullToEmpty(onlyForNatureId);
    }
    
    /**
     * The same key with an empty nature, used as the second lookup in getPropertyDescription.
     */
    public PropertyItemDescriptionKey getWithoutNatureField() {
    	return new PropertyItemDescriptionKey(elementRefText, elementRefsText, 
    			elementKey, propertyCategory, propertyKey, null);
    }
    
    @Override
    public int hashCode() {
      // Uses only category and property key, which equal keys share. A null in either throws
      // NullPointerException, so keys must carry both.
      return propertyCategory.hashCode()^propertyKey.hashCode();
    }
    @Override
    public boolean equals(Object obj) {
      if(obj instanceof PropertyItemDescriptionKey) {
        PropertyItemDescriptionKey other = (PropertyItemDescriptionKey)obj;
        if(!ObjectUtils.equals(this.elementKey, other.elementKey))return false;
        if(!ObjectUtils.equals(this.propertyCategory, other.propertyCategory))return false;
        if(!ObjectUtils.equals(this.propertyKey, other.propertyKey))return false;
        if(!ObjectUtils.equals(this.onlyForNatureId, other.onlyForNatureId))return false;
        return true;
      }else {
        return false;
      }
    }
    @Override
    public String toString() {
      return "elementRefText='" + elementRefText + "' elementKey='" + elementKey + "' propertyCategory='" + propertyCategory + "' propertyKey='" + propertyKey + "' onlyForNatureId='" + onlyForNatureId + "'";
    }
    
  }

  /**
   * Reads the file's bytes and parses them with the Documents helper and a FastDocumentFactory;
   * callers use only the root element.
   */
  private static Document parseXMLFile(File file) throws IOException, DocumentException {
    return Documents.parse(Files.asByteSource(file), new FastDocumentFactory.Builder().build());
  }

}
