/*
 * Maps XML elements to model objects for one model id. The constructor builds lookup tables that
 * lead from QNames, public interface types and filters to implementation constructors taking
 * (Element, String). It also checks that public types and qualified names pair up one to one.
 * bindDocument wraps a parsed document's root and registers ids, QNames and keys under it, and
 * unbindDocument undoes that. createElement picks a constructor by exact QName, then by the first
 * accepting filter, then by a single accepting custom constructor, and stores the new object as
 * the DOM element's data; type queries are answered from the same tables.
 */
package com.cyderex.commons.internal.mf;

import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.cyderex.commons.dom4j.FastDocumentFactory;
import com.cyderex.commons.mf.IMFCustomConstructor;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFFactoryFilter;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFElementHelper;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.startup.commons.MFDebugHelper;

import java.lang.reflect.Constructor;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.QName;
import org.dom4j.io.SAXContentHandler;

public final class MFFactory {
	/**
	 * In this class it is used only to create the standalone document for a new root element;
	 * elements themselves come from the registry's factory for the model id.
	 */
	public static final DocumentFactory DOC_FACTORY = new FastDocumentFactory.Builder().build();
  private static final Log log = LogFactory.getLog(MFFactory.class);
  /**
   * Every implementation class needs a public constructor with exactly these parameters; it is
   * invoked with the DOM element and the model id.
   */
  private static final Class<?>[] CONSTRUCTOR_ARGS = new Class[] { Element.class,
      String.class };

  private final Map<QName, Constructor<? extends IMFElement>> constructorsByQName;
  /**
   * Read only by bindDocument, so a document root is first matched against root classes rather
   * than ordinary element classes.
   */
  private final Map<QName, Constructor<? extends IMFElement>> rootConstructorsByQName;
  private final List<String> fRootConstructorQualifiedNames;
  private final Set<String> fLeafRootConstructorQualifiedNames;
  private final List<Class<? extends IMFRootElement>> fRootPublicTypes;
  private Map<Class<? extends IMFElement>, Constructor<? extends IMFElement>> constructorsByType;
  private Map<Class<? extends IMFElement>, QName> qNamesByType;
  private Map<String, Class<? extends IMFElement>> typesByQualifiedName;
  private Map<Class<? extends IMFElement>, String> typesByQualifiedNameInv;
  /**
   * A LinkedHashMap, so filters are tried in the order the caller's map yielded them, and the
   * first one that accepts decides.
   */
  private Map<IMFFactoryFilter, Constructor<? extends IMFElement>> constructorsByFilters;
  private Collection<IMFCustomConstructor> fCustomConstructors;
  /**
   * Lazily filled cache for getImplementationsOf, with one entry per public type asked about.
   */
  private final Map<Class<? extends IMFElement>, Map<Class<? extends IMFElement>, String>> fImplementationsMap = Maps.newHashMap();

  private final Class<? extends IMFRootElement> rootTypeClass;
  private final String fRootTypeClassQualifiedName;
  private final String modelId;
  private final String internalPackageName;
  
  /**
   * A factory without custom constructors; the class maps may be given with raw Class values, as
   * the model initializers build them.
   */
  @SuppressWarnings({ "unchecked", "rawtypes" })
  public MFFactory(
      Class<? extends IMFRootElement> rootTypeClass,
      Map<QName, ? extends Class> classesByQName,
      Map<QName, Class<? extends IMFRootElement>> rootClassesByQName,
      Map<QName, Class<? extends IMFRootElement>> leafRootClassesByQName,
      List<Class<? extends IMFRootElement>> rootPublicTypes,
      Map<? extends Class, ? extends Class> classesByInterfaces,
      Map<? extends Class, QName> qNamesByInterfaces,
      Map<IMFFactoryFilter, ? extends Class> classesByFilters,
      String internalPackageName, String modelId) {
    // The raw casts let loosely typed maps through; the full constructor then runs with an empty
    // list of custom constructors.
    this(rootTypeClass, (Map) classesByQName, rootClassesByQName, leafRootClassesByQName, rootPublicTypes,
        (Map) classesByInterfaces, (Map) qNamesByInterfaces, (Map) classesByFilters,
        Collections.<IMFCustomConstructor>emptyList(), internalPackageName, modelId);
  }

  public MFFactory(
      Class<? extends IMFRootElement> rootTypeClass,
      Map<QName, Class<? extends MFElement>> classesByQName,
      Map<QName, Class<? extends IMFRootElement>> rootClassesByQName,
      Map<QName, Class<? extends IMFRootElement>> leafRootClassesByQName,
      List<Class<? extends IMFRootElement>> rootPublicTypes,
      Map<Class<? extends IMFElement>, Class<? extends MFElement>> classesByInterfaces,
      Map<Class<? extends IMFElement>, QName> qNamesByInterfaces,
      Map<IMFFactoryFilter, Class<? extends MFElement>> classesByFilters,
      Collection<IMFCustomConstructor> customConstructors, String internalPackageName,
      String modelId) {
    this.modelId = modelId;
    this.rootTypeClass = Preconditions.checkNotNull(rootTypeClass);
    this.internalPackageName = internalPackageName;
    constructorsByQName = Maps.newHashMap();
    rootConstructorsByQName = Maps.newHashMap();
    List<String> rootConstructorQualifiedNames = Lists.newArrayList();
    Set<String> leafRootConstructorQualifiedNames = Sets.newHashSet();
    constructorsByType = Maps.newHashMap();
    constructorsByFilters = new LinkedHashMap<IMFFactoryFilter, Constructor<? extends IMFElement>>();
    // Copied into a set, so a custom constructor passed twice counts once when checking for more
    // than one match.
    fCustomConstructors = Sets.newHashSet(customConstructors);
    qNamesByType = Maps.newHashMap();
    typesByQualifiedName = Maps.newHashMap();
    typesByQualifiedNameInv = Maps.newHashMap();
    for (Map.Entry<QName, Class<? extends MFElement>> entry : classesByQName.entrySet())
      registerConstructor(entry.getKey(), entry.getValue());
    for (Map.Entry<QName, Class<? extends IMFRootElement>> entry : rootClassesByQName.entrySet()) {
      QName qName = entry.getKey();
      registerRootConstructor(qName, entry.getValue());
      String qualifiedName = qName.getQualifiedName();
      rootConstructorQualifiedNames.add(qualifiedName);
      // A root QName counts as a leaf only if leafRootClassesByQName maps it to a non-null class;
      // leaf entries missing from rootClassesByQName are never looked at.
      if (leafRootClassesByQName.get(qName) != null)
        leafRootConstructorQualifiedNames.add(qualifiedName);
    }
    // This is a read-only view of the caller's list, not a copy.
    fRootPublicTypes = Collections.unmodifiableList(rootPublicTypes);
    // Sorted alphabetically before being frozen, so getRootConstructorQualifiedNames returns a
    // stable order.
    Collections.sort(rootConstructorQualifiedNames);
    fRootConstructorQualifiedNames = Collections.unmodifiableList(rootConstructorQualifiedNames);
    fLeafRootConstructorQualifiedNames = Collections.unmodifiableSet(leafRootConstructorQualifiedNames);
    String rootTypeClassQualifiedNameTemp = null;
    for (Map.Entry<Class<? extends IMFElement>, QName> entry : qNamesByInterfaces.entrySet()) {
      try {
        Class<? extends IMFElement> clazz = entry.getKey();
        QName qName = entry.getValue();
        registerQName(clazz, qName);
        // The root type's qualified name is captured here; if qNamesByInterfaces has no entry for
        // rootTypeClass, the checkNotNull at the end fails the constructor.
        if (clazz == rootTypeClass) {
          Preconditions.checkState(rootTypeClassQualifiedNameTemp == null);
          rootTypeClassQualifiedNameTemp = qName.getQualifiedName();
        }
      } catch (Throwable exception) {
        if (MFDebugHelper.ENABLED) {
          exception.printStackTrace();
          System.exit(-1);
        }
        // Outside debug mode any failure, such as a duplicate rejected by registerQName, is
        // rethrown unchecked and aborts construction.
        Throwables.propagate(exception);
      }
    }    
    for (Map.Entry<Class<? extends IMFElement>, Class<? extends MFElement>> entry : classesByInterfaces.entrySet())
      registerConstructor(entry.getKey(), entry.getValue());
    for (Map.Entry<IMFFactoryFilter, Class<? extends MFElement>> entry : classesByFilters.entrySet())
      registerConstructor(entry.getKey(), entry.getValue());
    // Cross-checks each registered public type: the qualified name it was registered under must
    // equal the one MFElementHelper reads from the type itself, otherwise construction fails and
    // the message names the type.
    for (Map.Entry<String, Class<? extends IMFElement>> entry : getPublicTypesByQualifiedName().entrySet()) {
      String qualifiedName = entry.getKey();
      Class<? extends IMFElement> publicType = entry.getValue();
      try {
        String qualifiedName2 = MFElementHelper.readQualifiedName(publicType);
        Preconditions.checkState(qualifiedName.equals(qualifiedName2),
            "Wrong qualified name %s vs %s", qualifiedName, qualifiedName2);
      } catch (Throwable exception) {
        Throwables.propagate(new Exception("Error: " + publicType, exception));
      }
    }   
    fRootTypeClassQualifiedName = Preconditions.checkNotNull(rootTypeClassQualifiedNameTemp);
  }
  
  public Class<? extends IMFRootElement> getRootTypeClass() {
    return rootTypeClass;
  }
  public String getRootTypeClassQualifiedName() {
    return fRootTypeClassQualifiedName;
  }
  public String getRootTypeFullClassName() {
    // Plain concatenation: with internalPackageName "p.q" and root qualified name "Root", the
    // result is "p.q.Root".
    return internalPackageName + '.' + fRootTypeClassQualifiedName;
  }
  public SAXContentHandler createSAXContentHandler() {
	  // Uses the registry's document factory for this model id, the same factory that
	  // createElement(Class) and createGenericElement create elements with.
	  return new SAXContentHandler(MFRegistry.getDocumentFactory(modelId));
  }
  public IMFRootElement bindDocument(Document doc) throws DocumentException {
    // When no root QName matches, filters and custom constructors are still tried, so the result
    // may be a non-root model object; the instanceof check below rejects that case.
    Object rootObj = createElement(doc.getRootElement(), rootConstructorsByQName);
    if (rootObj == null)
      throw new DocumentException("Unrecognized XML root element: <" + doc.getRootElement().getQualifiedName() + ">");
    if (! (rootObj instanceof IMFRootElement))
      throw new DocumentException("Invalid XML root element");
    MFElement root = (MFElement) rootObj;
    doc.getRootElement().setData(root);
    // Ids, QNames and keys are registered starting from the DOM root; unbindDocument clears the
    // data and unregisters them in the same order.
    root.registerIds(doc.getRootElement());
    root.registerQNames(doc.getRootElement());
    root.registerKeys(doc.getRootElement());
    return (IMFRootElement) root;
  }
  public Document unbindDocument(IMFRootElement element) throws DocumentException {
    MFElement root = (MFElement) element;
    Document doc = root.getDOMDocument();
    Element rootElement = doc.getRootElement();
    // The model object is detached from the DOM root first; the document itself is returned, so it
    // can be used without the model.
    MFElementHelper.setNullData(rootElement);  
    root.unregisterIds(rootElement);
    root.unregisterQNames(rootElement);
    root.unregisterKeys(rootElement);
    return doc;
  }
  /**
   * A class without the (Element, String) constructor is logged and skipped, so elements with that
   * QName fall through to filters and custom constructors.
   */
  private void registerConstructor(QName qName, Class<? extends MFElement> clazz) {
    try {
      constructorsByQName.put(qName, clazz.getConstructor(CONSTRUCTOR_ARGS));
    } catch (NoSuchMethodException e) {
      log.error("Could not register constructor for QName = " + qName + ", Class = " + clazz, e);
    }
  }
  /**
   * A root class without the constructor is logged and skipped; bindDocument then reports such a
   * root as unrecognized unless a filter or custom constructor builds it.
   */
  private void registerRootConstructor(QName qName, Class<? extends IMFRootElement> clazz) {
    try {
      rootConstructorsByQName.put(qName, clazz.getConstructor(CONSTRUCTOR_ARGS));
    } catch (NoSuchMethodException e) {
      log.error("Could not register root-constructor for QName = " + qName + ", Class = " + clazz, e);
    }
  }
  /**
   * Fills the table read only by createGenericElement.
   */
  private void registerConstructor(Class<? extends IMFElement> publicType, Class<? extends MFElement> clazz) {
    try {
      constructorsByType.put(publicType, clazz.getConstructor(CONSTRUCTOR_ARGS));
    } catch (NoSuchMethodException e) {
      log.error("Could not register constructor for public type = " + publicType + ", class = " + clazz, e);
    }
  }
  private void registerConstructor(IMFFactoryFilter filter, Class<? extends MFElement> clazz) {
    try {
      constructorsByFilters.put(filter, clazz.getConstructor(CONSTRUCTOR_ARGS));
    } catch (NoSuchMethodException e) {
      log.error("Could not register constructor for factory filter = " + filter.getClass() + ", Class = " + clazz, e);
    }
  }
  /**
   * Keeps qNamesByType, typesByQualifiedName and its inverse one to one. A type registered twice,
   * a qualified name claimed by two types, or a type already present as a value fails with
   * IllegalStateException before any map is changed.
   */
  private void registerQName(Class<? extends IMFElement> type, QName qName) {
    String qualifiedName = qName.getQualifiedName();
    if ("".equals("xxx")) System.err.println("registerQName: " + type + " with " + qualifiedName);
    Preconditions.checkState(!qNamesByType.containsKey(type),
        "QName already registered by type %s: %s vs %s ",
        type, qNamesByType.get(type), qName);
    Preconditions.checkState(!typesByQualifiedName.containsKey(qualifiedName),
        "Type already registered by qualified name %s: %s vs %s ",
        qualifiedName, typesByQualifiedName.get(qualifiedName), type);
    Preconditions.checkState(!typesByQualifiedNameInv.containsKey(type),
        "Qualified name already registered by type %s : %s vs %s ",
        type, typesByQualifiedNameInv.get(type), qualifiedName);
    Preconditions.checkState(!typesByQualifiedName.containsValue(type));
    
    qNamesByType.put(type, qName);
    typesByQualifiedName.put(qualifiedName, type);
    typesByQualifiedNameInv.put(type, qualifiedName);
  }
  public IMFElement createElement(Element elem) {
    return createElement(elem, constructorsByQName);
  }
  /**
   * Tries three sources in turn. It returns null when none yields an object or when construction
   * throws, and such errors are logged, not rethrown.
   */
  private IMFElement createElement(Element elem,
      Map<QName, Constructor<? extends IMFElement>> map) {
    // An exact QName match wins, whatever the filters would say.
    Constructor<? extends IMFElement> constr = map.get(elem.getQName());
    if (constr != null) {
      try {
        IMFElement modelElem = constr.newInstance(elem, modelId);
        elem.setData(modelElem);
        return modelElem;
      } catch (Throwable e) {
        log.error("Could not create a model object for element " + elem, e);
        return null;
      }
    }
    if (!constructorsByFilters.isEmpty()) {
      for (Map.Entry<IMFFactoryFilter, Constructor<? extends IMFElement>> entry : constructorsByFilters
          .entrySet()) {
        IMFFactoryFilter filter = entry.getKey();
        if (!filter.accept(elem)) {
          continue;
        }

        constr = entry.getValue();
        try {
          IMFElement modelElem = constr.newInstance(elem, modelId);
          elem.setData(modelElem);
          return modelElem;
        } catch (Throwable e) {
          log.error("Could not create a model object for element " + elem, e);
          return null;
        }
      }
    }

    // Custom constructors are consulted only after every filter has rejected the element. Exactly
    // one must accept: none gives null, and more than one raises an exception that the catch below
    // logs, which also gives null.
    if (!fCustomConstructors.isEmpty()) {
      try {
        IMFCustomConstructor customConstructor = retrieveCustomConstructorFor(elem);
        if (customConstructor == null) {
          return null;
        }

        IMFElement modelElem = customConstructor.build(elem, modelId);
        elem.setData(modelElem);
        return modelElem;
      } catch (Exception e) {
        log.error("Could not create a model object for element " + elem, e);
        return null;
      }
    }

    return null;
  }

  /**
   * Checks every custom constructor instead of stopping at the first match, so that an element
   * claimed by two of them is detected.
   */
  private IMFCustomConstructor retrieveCustomConstructorFor(Element elem) {
    IMFCustomConstructor customConstructor = null;
    for (IMFCustomConstructor cc : fCustomConstructors) {
      if (!cc.accept(elem)) {
        continue;
      }

      if (customConstructor != null) {
        throw new RuntimeException("Too many custom constructors for element "
            + elem);
      }

      customConstructor = cc;
    }

    return customConstructor;
  }

  /**
   * Creates a fresh DOM element for the type's registered QName and builds the model object
   * through createElement(Element). The result is null if the type has no QName or no constructor,
   * filter or custom constructor matches.
   */
  public final IMFElement createElement(Class<? extends IMFElement> type) {
    QName qName = qNamesByType.get(type);
    if (qName != null) {
      Element elem = MFRegistry.getDocumentFactory(modelId).createElement(qName);
      if (elem != null) {
        // A root type gets a new document around its element, so the element becomes that
        // document's root.
        if (IMFRootElement.class.isAssignableFrom(type))
          elem.setDocument(MFFactory.DOC_FACTORY.createDocument(elem));
        return createElement(elem);
      }
    } else {
      log.error("Could not create a model object for type " + type);
    }
    return null;
  }  
  
  /**
   * Skips the QName lookup: the element is simply named elemName, and the implementation comes
   * from constructorsByType. A type with no registered constructor, or a constructor that throws,
   * yields null after logging.
   */
  public final IMFElement createGenericElement(Class<? extends IMFElement> publicType,
      String elemName) {
    Element elem = MFRegistry.getDocumentFactory(modelId).createElement(elemName);
    Constructor<? extends IMFElement> genericConstr = constructorsByType.get(publicType);
    try {
      IMFElement modelElem = genericConstr.newInstance(elem, modelId);
      elem.setData(modelElem);
      return modelElem;
    } catch (Throwable e) {
      log.error("Could not create a model object for element " + elem, e);
      return null;
    }
  }

  public List<String> getRootConstructorQualifiedNames() {
    return fRootConstructorQualifiedNames;
  }
  public Set<String> getLeafRootConstructorQualifiedNames() {
    return fLeafRootConstructorQualifiedNames;
  }
  public List<Class<? extends IMFRootElement>> getRootPublicTypes() {
    return fRootPublicTypes;
  }
  public Class<? extends IMFElement> getPublicTypeByQualifiedName(
      String qualifiedName) {
    // A null name returns null without consulting the map.
    if (qualifiedName == null)
      return null;
    return typesByQualifiedName.get(qualifiedName);
  }
  public final Map<String, Class<? extends IMFElement>> getPublicTypesByQualifiedName() {
    return Collections.unmodifiableMap(typesByQualifiedName);
  }
  public String getQualifiedNameByPublicType(Class<? extends IMFElement> publicType) {
    if (publicType == null)
      return null;
    return typesByQualifiedNameInv.get(publicType);
  }  
  public final Map<Class<? extends IMFElement>, String> getQualifiedNameByPublicTypes() {
    return Collections.unmodifiableMap(typesByQualifiedNameInv);
  }
  /**
   * Results are cached per public type. The tables they come from are filled only during
   * construction, so a cached map never goes stale.
   */
  public final Map<Class<? extends IMFElement>, String> getImplementationsOf(@Nonnull Class<? extends IMFElement> publicType) {
    Map<Class<? extends IMFElement>, String> map = fImplementationsMap.get(publicType);
    if (map != null) {
      return map;
    }
    
    map = computeImplementationsOf(publicType);
    Preconditions.checkNotNull(map);
    fImplementationsMap.put(publicType, map);
    
    return map;
  }
  /**
   * Collects every registered public type assignable to publicType, with its qualified name,
   * including publicType itself when registered. Example: with IA registered as "a" and IB extends
   * IA as "b", asking for IA gives {IA=a, IB=b}, while asking for IB gives {IB=b}.
   */
  private Map<Class<? extends IMFElement>, String> computeImplementationsOf(
      Class<? extends IMFElement> publicType) {
    Preconditions.checkNotNull(publicType);
    Map<Class<? extends IMFElement>, String> map = Maps.newHashMap();
    for (Map.Entry<Class<? extends IMFElement>, String> entry : typesByQualifiedNameInv.entrySet()) {
      Class<? extends IMFElement> clazz = entry.getKey();
      
      if (publicType.isAssignableFrom(clazz)) {
        Preconditions.checkState(! map.containsKey(clazz));
        map.put(clazz, entry.getValue());
      }
    }
    return Collections.unmodifiableMap(map);
  }
}
