package com.cyderex.bpm.bo.ui.viewers;

import com.cyderex.bpm.bo.model.IAnalystNote;
import com.cyderex.bpm.bo.model.IAnalystNotes;
import com.cyderex.bpm.bo.model.IBO;
import com.cyderex.bpm.bo.model.IBPMBOElement;
import com.cyderex.bpm.bo.model.ICaseValue;
import com.cyderex.bpm.bo.model.IDocumentation;
import com.cyderex.bpm.bo.model.IProjectDocumentation;
import com.cyderex.bpm.bo.model.IProperty;
import com.cyderex.bpm.ui.BPMImages;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.ui.viewers.AbstractMFElementLabelProvider;
import com.cyderex.commons.mf.ui.viewers.IMFElementLabelProvider;
import com.cyderex.commons.startup.commons.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.swt.graphics.Image;

/**
 * Specialized {@link ILabelProvider} that carries out generating labels (text
 * and images) to BPM Business Object model elements.
 */
public class BPMBOElementLabelProvider extends AbstractMFElementLabelProvider {

  /** Singleton instance. */
  public static final BPMBOElementLabelProvider INSTANCE = new BPMBOElementLabelProvider();

  public BPMBOElementLabelProvider() {
    super("bpmbo");
  }

  /** Custom label providers map, using public type as key. */
  private static final Map<Class<? extends IBPMBOElement>, CustomLabelProvider> CUSTOM_PROVIDERS = new HashMap<Class<? extends IBPMBOElement>, CustomLabelProvider>();

  /** Register of {@link Image}s, using element public type as key. */
  private static final Map<Class<? extends IBPMBOElement>, Image> IMAGES = new HashMap<Class<? extends IBPMBOElement>, Image>();

  /** Register of {@link ImageDescriptor}s, using element public type as key. */
  private static final Map<Class<? extends IBPMBOElement>, ImageDescriptor> IMAGE_DESCRIPTORS = new HashMap<Class<? extends IBPMBOElement>, ImageDescriptor>();

  /**
   * Register of public element types whose labels must be generated using
   * 'name' and 'id' attributes of the handled element.
   */
  private static final Set<Class<? extends IBPMBOElement>> NAME_ID_TYPES = new HashSet<Class<? extends IBPMBOElement>>();

  /** Map of static labels to set for the handled element, if necessary. */
  private static final Map<Class<? extends IBPMBOElement>, String> STATIC_TEXTS = new HashMap<Class<? extends IBPMBOElement>, String>();

  /**
   * Reference attributes to use for the handled element label, if necessary.
   */
  private static final Map<Class<? extends IBPMBOElement>, String[]> IDREFS_TYPES = new HashMap<Class<? extends IBPMBOElement>, String[]>();

  static {

    // Every map and set below must be filled before the root-type loop. That loop copies only what
    // has already been registered.
    NAME_ID_TYPES.add(IProperty.class);
    NAME_ID_TYPES.add(ICaseValue.class);

    STATIC_TEXTS.put(IBO.class, "BO");

    STATIC_TEXTS.put(IAnalystNotes.class, "Analyst Notes");

    STATIC_TEXTS.put(IAnalystNote.class, "Analyst Note");

    STATIC_TEXTS.put(IProjectDocumentation.class, "Project Documentation");
    STATIC_TEXTS.put(IDocumentation.class, "Documentation");

    // images registration
    registerImage(IBO.class, BPMImages.Key.BUSINESS_OBJECT);
    registerImage(IProperty.class, BPMImages.Key.BUSINESS_OBJECT_PROPERTY);
    registerImage(ICaseValue.class, BPMImages.Key.CASEVALUE);
    registerImage(IAnalystNotes.class, BPMImages.Key.ANALYST_NOTES);
    registerImage(IAnalystNote.class, BPMImages.Key.ANALYST_NOTE);
    registerImage(IProjectDocumentation.class, BPMImages.Key.PROJECT_DOCUMENTATIONS);
    registerImage(IDocumentation.class, BPMImages.Key.PROJECT_DOCUMENTATION);

    // root types inherit the registrations of the interfaces they implement
    for (Class<? extends IMFRootElement> rootType : MFRegistry.getModelFactory(
        "bpmbo").getRootPublicTypes()) {
      // The cast relies on every root public type of the "bpmbo" model being a BPMBO element.
      Class<? extends IBPMBOElement> publicType = (Class<? extends IBPMBOElement>) rootType;
      // Only directly implemented interfaces are checked. A registration on an interface inherited
      // through another interface is not copied.
      for (Class interfaceType : rootType.getInterfaces()) {
        // The generic root marker interface is skipped because registrations are keyed by model
        // types only.
        if (interfaceType == IMFRootElement.class) {
          continue;
        }
        Image img = IMAGES.get(interfaceType);
        if (img != null) {
          IMAGES.put(publicType, img);
        }
        ImageDescriptor imgDescr = IMAGE_DESCRIPTORS.get(interfaceType);
        if (imgDescr != null) {
          IMAGE_DESCRIPTORS.put(publicType, imgDescr);
        }
        String txt = STATIC_TEXTS.get(interfaceType);
        if (txt != null) {
          STATIC_TEXTS.put(publicType, txt);
        }
        String[] types = IDREFS_TYPES.get(interfaceType);
        if (types != null) {
          IDREFS_TYPES.put(publicType, types);
        }
        if (NAME_ID_TYPES.contains(interfaceType)) {
          NAME_ID_TYPES.add(publicType);
        }
        CustomLabelProvider provider = CUSTOM_PROVIDERS.get(interfaceType);
        if (provider != null) {
          CUSTOM_PROVIDERS.put(publicType, provider);
        }
      }
    }

  }

  private static final void registerImage(
      Class<? extends IBPMBOElement> publicType, BPMImages.Key imgKey) {
    // The image and its descriptor are registered together, so both lookups stay in step for a
    // type.
    IMAGES.put(publicType, BPMImages.get(imgKey));
    IMAGE_DESCRIPTORS.put(publicType, BPMImages.getDescriptor(imgKey));
  }

  /**
   * Retrieves the values pointed by idRefs attribute. The obtained values are
   * directly returned, i.e, no analysis is done in order to obtain the related
   * elements effectively.
   * 
   * @param element
   *          model element whose reference field has to be obtained
   * @return elements ids, separated by space
   */
  public String getIdRefsValue(Object element) {
    // Objects outside the BPMBO model have no reference attributes, so they yield an empty string
    // rather than an id.
    if (!(element instanceof IBPMBOElement)) {
      return "";
    }
    IBPMBOElement modelElem = (IBPMBOElement) element;
    Class<? extends IMFElement> type = modelElem.getPublicType();
    // For types with registered reference attributes, the non-empty values are joined by single
    // spaces. For example, attributes holding "a1", "" and "b2" give "a1 b2".
    if (IDREFS_TYPES.containsKey(type)) {
      String[] idRefs = IDREFS_TYPES.get(type);
      String res = "";
      for (String idRef : idRefs) {
        String id = modelElem.valueOf('@' + idRef);
        if (!id.equals("")) {
          res += id + ' ';
        }
      }
      return res.trim();
    }
    // Types without registered reference attributes fall back to their own id.
    return modelElem.valueOf("@id");
  }

  /** @see IMFElementLabelProvider#getText(java.lang.Object) */
  public String getText(Object element) {
    return getText(element, null);
  }

  /** @see IMFElementLabelProvider#getText(java.lang.Object) */
  public String getText(Object element, IProject project) {
    // Elements that no rule here handles, and non-BPMBO objects, fall through to the generic
    // superclass label.
    if (element instanceof IBPMBOElement) {
      IBPMBOElement modelElem = (IBPMBOElement) element;
      String txt = getBPMElementText(modelElem, project);
      if (txt != null) {
        return txt;
      }
    }
    return super.getText(element);
  }

  /**
   * @param modelElem
   * @return Text for the given model element, null if the handled element type
   *         is not supported by this label provider.
   */
  private String getBPMElementText(IBPMBOElement modelElem, IProject project) {
    // Rule order is custom provider, then name/id, then static text. A custom provider returning
    // null lets the later rules apply.
    Class<? extends IMFElement> type = modelElem.getPublicType();
    if (CUSTOM_PROVIDERS.containsKey(type)) {
      String text = CUSTOM_PROVIDERS.get(type).getBPMElementText(modelElem,
          project);
      if (text != null) {
        return text;
      }
    }
    // An empty name falls back to the final id, so these elements never get a blank label.
    if (NAME_ID_TYPES.contains(type)) {
      String name = modelElem.valueOf("@name");
      if (!name.equals("")) {
        return name;
      }
      return modelElem.getFinalId();
    }
    String staticText = STATIC_TEXTS.get(type);
    if (staticText != null) {
      return staticText;
    }
    return null;
  }

  /**
   * Retrieve the text of an element attribute that hold id's-style references.
   * The attribute value displayed will be a text representation of it, i.e. no
   * reference is directly returned.
   * 
   * @param elem
   *          model element whose reference field should be obtained
   * @param attrName
   *          field attribute name to obtain the label for
   * @return the text to show for the requested field
   * @see IMFElementLabelProvider#PROPERTY_ABBREVIATE_WIDTH
   */
  public static String getIdRefsAttributeAsStaticText(IMFElement elem,
      String attrName) {
    // A missing or blank attribute name yields an empty string, not a lookup of an attribute named
    // "@".
    if ((elem == null) || (attrName == null) || attrName.trim().equals("")) {
      return "";
    }
    // No project is passed, so only the element's own root resolves the references.
    return getIdRefsValueAsText(elem.getRootElement(), elem.valueOf('@'
        + attrName), null);
  }

  /**
   * Retrieves labels and/or references for a set of element ids. Accepts only
   * whitespace-separated sets. A given id could also be a dot-separated list of
   * ids, so that it would be interpreted as a composition of idrefs related to
   * nested elements.
   * 
   * @param rootElement
   *          the element that directs references. Useful for id's to real
   *          element objects mapping. If it's null no element is resolved, so
   *          only separators are returned.
   * @param value
   *          the whitespace-separated sequence (with values separated by dots)
   *          of id-refs for the given rootElement
   * @param invalidIdRefChar
   *          a character meant to replace invalid references; currently unused,
   *          since ids that cannot be resolved are skipped
   * @return a list of pairs: each element is a pair of a String and an
   *         (optional) IMFElement; each pair could hold a label or a reference
   *         to an element
   */
  public static List<Pair<String, IMFElement>> getIdRefs(
      IMFRootElement rootElement, String value, String invalidIdRefChar,
      IProject project) {
    return getIdRefs(rootElement, value, invalidIdRefChar, project, INSTANCE);
  }

  /**
   * Retrieves labels and/or references for a set of element ids. Accepts only
   * whitespace-separated sets. A given id could also be a dot-separated list of
   * ids, so that it would be interpreted as a composition of idrefs related to
   * nested elements.
   * 
   * @param rootElement
   *          the element that directs references. Useful for id's to real
   *          element objects mapping. If it's null no element is resolved, so
   *          only separators are returned.
   * @param value
   *          the whitespace-separated sequence (with values separated by dots)
   *          of id-refs for the given rootElement
   * @param invalidIdRefChar
   *          a character meant to replace invalid references; currently unused,
   *          since ids that cannot be resolved are skipped
   * @param labelProvider
   *          the label provider to use for element labels
   * @return a list of pairs: each element is a pair of a String and an
   *         (optional) IMFElement; each pair could hold a label or a reference
   *         to an element
   */
  public static List<Pair<String, IMFElement>> getIdRefs(
      IMFRootElement rootElement, String value, String invalidIdRefChar,
      IProject project, ILabelProvider labelProvider) {
    List<Pair<String, IMFElement>> res = new ArrayList<Pair<String, IMFElement>>();

    // split tokens by space
    String[] splittedRefs = StringUtils.split(value, ' ');
    int size = splittedRefs.length;
    for (int j = 0; j < size; j++) {
      String mainIdRef = splittedRefs[j];
      // split tokens by dot
      String[] idRefs = StringUtils.split(mainIdRef, '.');

      for (int i = 0; i < idRefs.length; i++) {
        // A "." goes before every dot-separated part after the first, even when that part does not
        // resolve. For example, "x.b" with x unknown gives ".", label(b).
        if (i > 0) {
          res.add(new Pair<String, IMFElement>(".", null));
        }
        String idRef = idRefs[i];
        IMFElement elem = (rootElement != null) ? rootElement
            .getElementById(idRef) : null;
        // Ids that do not resolve, or any id when the root is null, add nothing. Only the
        // separators remain.
        if (elem != null) {
          res.add(new Pair<String, IMFElement>(labelProvider.getText(elem), elem));
        }
      }
      // "|" separates space-separated tokens, never trailing. For example, "a.b c" gives label(a),
      // ".", label(b), "|", label(c).
      if (j < (size - 1)) {
        res.add(new Pair<String, IMFElement>("|", null));
      }
    }
    return res;
  }

  /**
   * Retrieves a text representation for a set of element ids. Accepts only
   * whitespace-separated sets. A given id could also be a dot-separated list of
   * ids, so that it would be interpreted as a composition of idrefs related to
   * nested elements.
   * 
   * @param rootElem
   *          the element that directs references. Useful for id's to real
   *          element objects mapping. If it's null, no labels will be returned.
   * @param value
   *          the whitespace-separated sequence (with values separated by dots)
   *          of id-refs for the given rootElement
   * @return a string representing the given value
   */
  public static String getIdRefsValueAsText(IMFRootElement rootElem,
      String value) {
    return getIdRefsValueAsText(rootElem, value, null);
  }

  /**
   * Retrieves a text representation for a set of element ids. Accepts only
   * whitespace-separated sets. A given id could also be a dot-separated list of
   * ids, so that it would be interpreted as a composition of idrefs related to
   * nested elements.
   * 
   * @param rootElem
   *          the element that directs references. Useful for id's to real
   *          element objects mapping. If it's null, no labels will be returned.
   * @param value
   *          the whitespace-separated sequence (with values separated by dots)
   *          of id-refs for the given rootElement
   * @return a string representing the given value
   */
  public static String getIdRefsValueAsText(IMFRootElement rootElem,
      String value, IProject project) {
    // With a project but no root, the call goes ahead and returns only separators, since nothing
    // can be resolved.
    if (((rootElem == null) && (project == null)) || (value == null)
        || value.trim().equals("")) {
      return "";
    }
    StringBuffer sb = new StringBuffer();
    // The output is the plain concatenation of the pair labels, with no spaces added around "." or
    // "|".
    List<Pair<String, IMFElement>> idRefs = getIdRefs(rootElem, value, "?",
        project);
    for (Pair<String, IMFElement> p : idRefs) {
      sb.append(p.first);
    }
    String str = sb.toString();
    // Abbreviation applies only when the shared width is positive; otherwise the full text is
    // returned.
    if (IMFElementLabelProvider.PROPERTY_ABBREVIATE_WIDTH > 0) {
      str = StringUtils.abbreviate(str, IMFElementLabelProvider.PROPERTY_ABBREVIATE_WIDTH);
    }
    return str;
  }

  /**
   * This method is much the same as
   * {@link #getIdRefsValueAsText(IMFRootElement, String)} except that it does
   * not abbreviated showed labels, so you have the whole text representation of
   * the attribute value in output.
   * 
   * @param rootElem
   *          the element that directs references. Useful for id's to real
   *          element objects mapping. If it's null, no labels will be returned.
   * @param value
   *          the whitespace-separated sequence (with values separated by dots)
   *          of id-refs for the given rootElement
   * @return a string representing the given value
   */
  public static String getIdRefsValueAsFullText(IMFRootElement rootElem,
      String value) {
    return getIdRefsValueAsFullText(rootElem, value, null);
  }

  /**
   * This method is much the same as
   * {@link #getIdRefsValueAsText(IMFRootElement, String)} except that it does
   * not abbreviated showed labels, so you have the whole text representation of
   * the attribute value in output.
   * 
   * @param rootElem
   *          the element that directs references. Useful for id's to real
   *          element objects mapping. If it's null, no labels will be returned.
   * @param value
   *          the whitespace-separated sequence (with values separated by dots)
   *          of id-refs for the given rootElement
   * @return a string representing the given value
   */
  public static String getIdRefsValueAsFullText(IMFRootElement rootElem,
      String value, IProject project) {
    // Same as the abbreviated variant but without shortening, so long reference lists are kept
    // whole.
    if (((rootElem == null) && (project == null)) || (value == null)
        || value.trim().equals("")) {
      return "";
    }
    StringBuffer sb = new StringBuffer();
    List<Pair<String, IMFElement>> idRefs = getIdRefs(rootElem, value, "?",
        project);
    for (Pair<String, IMFElement> p : idRefs) {
      sb.append(p.first);
    }
    return sb.toString();
  }

  // //////////////////////////////
  // LABEL PROVIDER INTERFACE METHODS
  // //////////////////////////////

  /** @see IMFElementLabelProvider#getImage(java.lang.Object) */
  public Image getImage(Object element) {
    if (!(element instanceof IBPMBOElement)) {
      return super.getImage(element);
    }
    IBPMBOElement modelElem = (IBPMBOElement) element;
    Class<? extends IMFElement> type = modelElem.getPublicType();
    // A custom image takes precedence. Otherwise the registered image is used, which is null for
    // unregistered types.
    if (CUSTOM_PROVIDERS.containsKey(type)) {
      Image image = CUSTOM_PROVIDERS.get(type).getBPMElementImage(modelElem);
      if (image != null) {
        return image;
      }
    }
    return IMAGES.get(type);
  }

  /**
   * Retrieves the {@link ImageDescriptor} for given public element type.
   * 
   * @param type
   * @return the descriptor for the given type
   */
  public ImageDescriptor getImageDescriptorByPublicType(
      Class<? extends IBPMBOElement> type) {
    // A null type yields null instead of a map lookup.
    if (type == null) {
      return null;
    }
    return IMAGE_DESCRIPTORS.get(type);
  }

  /**
   * Helper class that provides custom label generating methods to subclasses.
   */
  private static abstract class CustomLabelProvider {

    /**
     * The private constructor keeps subclasses limited to the nested classes of this provider.
     */
    private CustomLabelProvider() {
      // do nothing
    }

    /**
     * @param bpmElem
     * @return a default generating text for the given bpmElem if it is not
     *         supported from this label provider. Methods that override this
     *         one, e.g. to show custom labels for the bpm element, if their
     *         element type is not supported, could also delegate element
     *         handling to superclass.
     */
    public String getBPMElementText(IBPMBOElement bpmElem, IProject project) {
      return null;
    }

    /**
     * @param bpmElem
     * @return a default image for the given element, to use if the element is
     *         not supported by this label provider.
     */
    public Image getBPMElementImage(IBPMBOElement bpmElem) {
      return null;
    }
  }

  /**
   * Label provider implementation whose sole purpose is to force string
   * returned by {@link BPMBOElementLabelProvider#getText(java.lang.Object)} to
   * be the generic one of the element type when the element 'name' attribute
   * is empty.
   */
  private static class CustomLabelProviderWithStaticText extends
      CustomLabelProvider {
    /** @see CustomLabelProvider#getBPMElementText(IBPMBOElement, IProject) */
    public final String getBPMElementText(IBPMBOElement bpmElem,
        IProject project) {
      // When the name is empty, the type's generic text is returned. A non-empty name returns
      // null, so the name/id and static-text rules decide.
      if (bpmElem != null && "".equals(bpmElem.valueOf("@name"))) {
        return BPMBOElementLabelProvider.INSTANCE.getGenericText(bpmElem);
      } else {
        return super.getBPMElementText(bpmElem, project);
      }
    }
  }

  public Image getGenericImage(Object object) {
    Class<? extends IMFElement> publicType = null;
    try {
      // A non-Class argument throws here, and the throw is swallowed. That leaves the type null,
      // so the element branch below is tried.
      publicType = (Class<? extends IMFElement>) object;
    } catch (Throwable e) {
    }
    if (publicType == null && object instanceof IMFElement) {
      publicType = ((IMFElement) object).getPublicType();
    }
    if (publicType == null) {
      return null;
    }
    return IMAGES.get(publicType);
  }

  /**
   * Static text wins. Otherwise the first character of the simple name is dropped and a space is
   * put before each later capital. For example, "ICaseValue" gives "Case Value".
   */
  public static String getGenericText(Class<? extends IMFElement> publicType) {
    String staticText = STATIC_TEXTS.get(publicType);
    if (staticText != null) {
      // the element is a parent that defines a static label
      return staticText;
    } else {
      // build the label from class name
      String typeName = publicType.getSimpleName().substring(1);

      // check for uppercase chars
      StringBuffer buffer = new StringBuffer(typeName.length() + 2);
      buffer.append(typeName.charAt(0));
      for (int i = 1; i < typeName.length(); i++) {
        char c = typeName.charAt(i);
        if (Character.isUpperCase(c)) {
          buffer.append(' ');
        }
        buffer.append(c);
      }
      return buffer.toString();
    }
  }

  public String getGenericText(Object object) {
    if (object instanceof Class<?>) {
      try {
        // Any failure while deriving text from a class is reported as an empty label.
        return getGenericText((Class<? extends IMFElement>) object);
      } catch (Throwable e) {
        return "";
      }
    }
    // Objects that are neither a class nor a model element have no generic text.
    if (!(object instanceof IMFElement)) {
      return "";
    }
    IMFElement element = (IMFElement) object;
    Class<? extends IMFElement> publicType = element.getPublicType();
    String staticText = STATIC_TEXTS.get(publicType);
    if (staticText != null) {
      // the element is a parent that defines a static label
      return staticText;

    } else {
      // build the label from class name
      String typeName = publicType.getSimpleName().substring(1);

      // check for uppercase chars
      StringBuffer buffer = new StringBuffer(typeName.length() + 2);
      buffer.append(typeName.charAt(0));
      for (int i = 1; i < typeName.length(); i++) {
        char c = typeName.charAt(i);
        if (Character.isUpperCase(c)) {
          buffer.append(' ');
        }
        buffer.append(c);
      }
      return buffer.toString();
    }
  }
}
