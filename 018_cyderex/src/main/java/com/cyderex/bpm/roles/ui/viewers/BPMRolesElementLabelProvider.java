package com.cyderex.bpm.roles.ui.viewers;

import com.cyderex.bpm.roles.model.IAnalystNote;
import com.cyderex.bpm.roles.model.IAnalystNotes;
import com.cyderex.bpm.roles.model.IBPMRolesElement;
import com.cyderex.bpm.roles.model.IDocumentation;
import com.cyderex.bpm.roles.model.IParticipant;
import com.cyderex.bpm.roles.model.IProjectDocumentation;
import com.cyderex.bpm.roles.model.IRole;
import com.cyderex.bpm.roles.model.IRoles;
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
 * Label provider for elements of the BPM roles model.
 * 
 */
public class BPMRolesElementLabelProvider extends
		AbstractMFElementLabelProvider {

	/**
	 * The unique instance of this label provider.
	 */
	public static final BPMRolesElementLabelProvider INSTANCE = new BPMRolesElementLabelProvider();

	public BPMRolesElementLabelProvider() {
		super("bpmroles");
	}

	/**
	 * Map where the keys specify the public types and the values are
	 * instances of the custom label providers for the entries of each
	 * element type.
	 */
	private static final Map<Class<? extends IBPMRolesElement>, AbstractCustomLabelProvider> CUSTOM_PROVIDERS;

	/**
	 * Map from public types of particular elements to their images.
	 */
	private static final Map<Class<? extends IBPMRolesElement>, Image> IMAGES;

	/**
	 * Map from public types of particular elements to their image descriptors.
	 */
	private static final Map<Class<? extends IBPMRolesElement>, ImageDescriptor> IMAGE_DESCRIPTORS;

	/**
	 * Set of public types of elements whose label is their name, or their id
	 * if no name is set.
	 */
	private static final Set<Class<? extends IBPMRolesElement>> NAME_ID_TYPES;

	/**
	 * Map from public types to static texts of elements.
	 */
	private static final Map<Class<? extends IBPMRolesElement>, String> STATIC_TEXTS;

	/**
	 * Map from public types of elements to name of their attributes that
	 * contains ID references.
	 */
	private static final Map<Class<? extends IBPMRolesElement>, String[]> IDREFS_TYPES;

	static {
		// Custom providers are consulted before the other maps, for both text and image.
		CUSTOM_PROVIDERS = new HashMap<Class<? extends IBPMRolesElement>, BPMRolesElementLabelProvider.AbstractCustomLabelProvider>();

		IMAGES = new HashMap<Class<? extends IBPMRolesElement>, Image>();
		IMAGE_DESCRIPTORS = new HashMap<Class<? extends IBPMRolesElement>, ImageDescriptor>();

		// Types whose label is their name attribute, or their final id when the name is empty.
		NAME_ID_TYPES = new HashSet<Class<? extends IBPMRolesElement>>();
		NAME_ID_TYPES.add(IRole.class);
		NAME_ID_TYPES.add(IParticipant.class);

		STATIC_TEXTS = new HashMap<Class<? extends IBPMRolesElement>, String>();
		STATIC_TEXTS.put(IRoles.class, "Roles");
		STATIC_TEXTS.put(IAnalystNotes.class, "Analyst Notes");
		STATIC_TEXTS.put(IAnalystNote.class, "Analyst Note");
		STATIC_TEXTS.put(IProjectDocumentation.class, "Project Documentation");
		STATIC_TEXTS.put(IDocumentation.class, "Documentation");

		IDREFS_TYPES = new HashMap<Class<? extends IBPMRolesElement>, String[]>();

		// Images must be registered before the loop below, which copies entries from parent
		// interfaces to root types.
		registerImage(IRoles.class, BPMImages.Key.ROLES);
		registerImage(IRole.class, BPMImages.Key.ROLE);
		registerImage(IParticipant.class, BPMImages.Key.PARTICIPANT);
		registerImage(IAnalystNotes.class, BPMImages.Key.ANALYST_NOTES);
		registerImage(IAnalystNote.class, BPMImages.Key.ANALYST_NOTE);
		registerImage(IProjectDocumentation.class, BPMImages.Key.PROJECT_DOCUMENTATIONS);
		registerImage(IDocumentation.class, BPMImages.Key.PROJECT_DOCUMENTATION);

		// Root public types implement a model interface plus IMFRootElement. Copying that
		// interface's entries lets lookups by the root type, as returned by getPublicType, find
		// the same image, text and provider.
		for (Class<? extends IMFRootElement> clazz : MFRegistry
				.getModelFactory("bpmroles")
				.getRootPublicTypes()) {
			@SuppressWarnings("unchecked")
			Class<? extends IBPMRolesElement> rootType = (Class<? extends IBPMRolesElement>) clazz;
			for (Class<?> parentType : clazz.getInterfaces()) {
				// IMFRootElement is shared by every root type and has no entries of its own, so it
				// is skipped.
				if (parentType == IMFRootElement.class) {
					continue;
				}
				Image img = IMAGES.get(parentType);
				if (img != null) {
					IMAGES.put(rootType, img);
				}

				ImageDescriptor imgDescr = IMAGE_DESCRIPTORS.get(parentType);
				if (imgDescr != null) {
					IMAGE_DESCRIPTORS.put(rootType, imgDescr);
				}

				String txt = STATIC_TEXTS.get(parentType);
				if (txt != null) {
					STATIC_TEXTS.put(rootType, txt);
				}

				String[] types = IDREFS_TYPES.get(parentType);
				if (types != null) {
					IDREFS_TYPES.put(rootType, types);
				}

				if (NAME_ID_TYPES.contains(parentType)) {
					NAME_ID_TYPES.add(rootType);
				}

				AbstractCustomLabelProvider provider = CUSTOM_PROVIDERS
						.get(parentType);
				if (provider != null) {
					CUSTOM_PROVIDERS.put(rootType, provider);
				}
			}
		}
	}

	/**
	 * Registers an image for the elements of the given type using the specified
	 * key.
	 * 
	 * @param publicType
	 *            the public type of the elements whose image must be registered
	 * @param imgKey
	 *            the key that uniquely identifies the image to register
	 */
	private static final void registerImage(
			Class<? extends IBPMRolesElement> publicType, BPMImages.Key imgKey) {
		// The image and its descriptor are stored under the same type so that getImage and
		// getImageDescriptorByPublicType agree.
		IMAGES.put(publicType, BPMImages.get(imgKey));
		IMAGE_DESCRIPTORS.put(publicType, BPMImages.getDescriptor(imgKey));
	}

	/**
	 * Returns the ID(s) of the specified element. For elements of some types,
	 * there could be more than one ID.
	 * 
	 * @param element
	 *            the element whose ID(s) must be returned
	 * @return the ID(s) value of the specified element
	 */
	public String getIdRefsValue(Object element) {
		// Objects outside this model have no ID and yield an empty string.
		if (!(element instanceof IBPMRolesElement)) {
			return "";
		}
		IBPMRolesElement modelElem = (IBPMRolesElement) element;
		Class<? extends IMFElement> type = modelElem.getPublicType();

		// Listed attributes are joined with single spaces and empty ones are skipped. For example,
		// "a", "" and "b" give "a b".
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
		return modelElem.valueOf("@id");
	}

	@Override
	public String getText(Object element) {
		// A null project is passed; the labels in this class do not depend on it.
		return getText(element, null);
	}

	/**
	 * Returns the label of the specified element.
	 * 
	 * @param element
	 *            the element whose label must be returned
	 * @param project
	 *            the project containing specified element
	 * @return the label of the specified element
	 */
	public String getText(Object element, IProject project) {
		if (element instanceof IBPMRolesElement) {
			IBPMRolesElement modelElem = (IBPMRolesElement) element;
			String txt = getBPMElementText(modelElem, project);
			if (txt != null) {
				return txt;
			}
		}
		// Non-model objects and model types with no known label fall back to the base provider.
		return super.getText(element);
	}

	/**
	 * Returns the label of the specified element.
	 * 
	 * @param modelElem
	 *            the element whose label must be returned
	 * @param project
	 *            the project containing specified element
	 * @return the label of the specified element
	 */
	private String getBPMElementText(IBPMRolesElement modelElem, IProject project) {
		// Lookup order is custom provider, then name or id, then static text. Null means no label,
		// so the caller falls back to the base provider.
		Class<? extends IMFElement> type = modelElem.getPublicType();
		if (CUSTOM_PROVIDERS.containsKey(type)) {
			String text = CUSTOM_PROVIDERS.get(type).getBPMElementText(
					modelElem, project);
			if (text != null) {
				return text;
			}
		}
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
	 * Returns the value of the specified attribute of the given element but
	 * using the labels of the elements referred by ID references that the
	 * attribute contains.
	 * 
	 * @param elem
	 *            the element
	 * @param attrName
	 *            the name attribute of specified element whose label must be
	 *            created
	 * @return the label of the specified attribute of the given element
	 */
	public static String getIdRefsAttributeAsStaticText(IMFElement elem,
			String attrName) {
		// A null element or a blank attribute name gives an empty string rather than an exception.
		if (elem != null && attrName != null && !attrName.trim().equals("")) {
			return getIdRefsValueAsText(elem.getRootElement(), elem.valueOf('@'
					+ attrName));
		}
		return "";
	}

	/**
	 * Returns the list of the element referenced by the specified ID references.
	 * 
	 * @param rootElement
	 *            the root element of the modeling file containing specified ID
	 *            references
	 * @param value
	 *            the value of a multiple ID references attribute
	 * @param invalidIdRefChar
	 *            currently unused; invalid ID references are skipped
	 * @param project
	 *            the project containing specified ID references
	 * @return the list of elements referenced by the specified ID references
	 */
	public static List<Pair<String, IMFElement>> getIdRefs(
			IMFRootElement rootElement, String value, String invalidIdRefChar,
			IProject project) {
		return getIdRefs(rootElement, value, invalidIdRefChar, project, INSTANCE);
	}

	/**
	 * Returns the list of the element referenced by the specified ID references.
	 * 
	 * @param rootElement
	 *            the root element of the modeling file containing specified ID
	 *            references
	 * @param value
	 *            the value of a multiple ID references attribute
	 * @param invalidIdRefChar
	 *            currently unused; invalid ID references are skipped
	 * @param project
	 *            the project containing specified ID references
	 * @param labelProvider
	 *            the label provider to be used to get the label of the
	 *            referenced elements
	 * @return the list of elements referenced by the specified ID references
	 */
	public static List<Pair<String, IMFElement>> getIdRefs(
			IMFRootElement rootElement, String value, String invalidIdRefChar,
			IProject project, ILabelProvider labelProvider) {
		List<Pair<String, IMFElement>> res = new ArrayList<Pair<String, IMFElement>>();
		// The value must not be null, because the split result is dereferenced; the text wrappers
		// check this first. Adjacent spaces count as one separator.
		String[] splittedRefs = StringUtils.split(value, ' ');
		for (int j = 0, size = splittedRefs.length; j < size; j++) {
			String mainIdRef = splittedRefs[j];
			// A token such as "r1.r2" is a dotted path; a "." entry with no element is inserted
			// between its parts.
			String[] idRefs = StringUtils.split(mainIdRef, '.');
			for (int i = 0; i < idRefs.length; i++) {
				if (i > 0) {
					res.add(new Pair<String, IMFElement>(".", null));
				}
				String idRef = idRefs[i];
				// An ID that does not resolve, or any ID when the root element is null, adds no
				// entry, but its separators are still written. For example, "r1.r2 r3" with all
				// IDs resolved gives label(r1), ".", label(r2), "|", label(r3).
				IMFElement elem = rootElement != null ? rootElement
						.getElementById(idRef) : null;
				if (elem != null) {
					res.add(new Pair<String, IMFElement>(labelProvider
							.getText(elem), elem));
				}
			}
			// "|" separates space-separated tokens and is never written after the last one.
			if (j < size - 1) {
				res.add(new Pair<String, IMFElement>("|", null));
			}
		}
		return res;
	}

	/**
	 * Returns a text describing the elements referenced by the specified ID
	 * references and contained into the modeling file associated to given root
	 * element.
	 * 
	 * @param rootElem
	 *            the modeling file to be used to resolve or check the ID
	 *            references
	 * @param value
	 *            a string containing ID references
	 * @return a text describing the elements referenced by the specified ID
	 *         references and contained into the modeling file associated to
	 *         given root element
	 */
	public static String getIdRefsValueAsText(IMFRootElement rootElem,
			String value) {
		return getIdRefsValueAsText(rootElem, value, null);
	}

	/**
	 * Returns a text describing the elements referenced by the specified ID
	 * references and contained into the modeling file associated to given root
	 * element.
	 * 
	 * @param rootElem
	 *            the modeling file to be used to resolve or check the ID
	 *            references
	 * @param value
	 *            a string containing ID references
	 * @param project
	 *            the project containing specified modeling file
	 * @return a text describing the elements referenced by the specified ID
	 *         references and contained into the modeling file associated to
	 *         given root element
	 */
	public static String getIdRefsValueAsText(
			IMFRootElement rootElem, String value, IProject project) {
		// A null or blank value, or having neither a root element nor a project, gives an empty
		// string.
		if ((rootElem == null && project == null) || value == null
				|| value.trim().equals("")) {
			return "";
		}
		StringBuffer sb = new StringBuffer();
		List<Pair<String, IMFElement>> idRefs = getIdRefs(rootElem, value, "?",
				project);
		for (Pair<String, IMFElement> p : idRefs) {
			sb.append(p.first);
		}
		String str = sb.toString();
		// A width of zero or less disables abbreviation. Otherwise longer text is cut to that
		// width and ends with "...".
		if (IMFElementLabelProvider.PROPERTY_ABBREVIATE_WIDTH > 0) {
			str = StringUtils.abbreviate(str, IMFElementLabelProvider.PROPERTY_ABBREVIATE_WIDTH);
		}
		return str;
	}

	/**
	 * Returns a text describing the elements referenced by the specified ID
	 * references and contained into the modeling file associated to given root
	 * element.
	 * 
	 * @param rootElem
	 *            the modeling file to be used to resolve or check the ID
	 *            references
	 * @param value
	 *            a string containing ID references
	 * @return a text describing the elements referenced by the specified ID
	 *         references and contained into the modeling file associated to
	 *         given root element
	 */
	public static String getIdRefsValueAsFullText(IMFRootElement rootElem,
			String value) {
		return getIdRefsValueAsFullText(rootElem, value, null);
	}

	/**
	 * Returns a text describing the elements referenced by the specified ID
	 * references and contained into the modeling file associated to given root
	 * element.
	 * 
	 * @param rootElem
	 *            the modeling file to be used to resolve or check the ID
	 *            references
	 * @param value
	 *            a string containing ID references
	 * @param project
	 *            the project containing specified modeling file
	 * @return a text describing the elements referenced by the specified ID
	 *         references and contained into the modeling file associated to
	 *         given root element
	 */
	public static String getIdRefsValueAsFullText(
			IMFRootElement rootElem, String value, IProject project) {
		// Same as getIdRefsValueAsText but never abbreviated.
		if ((rootElem == null && project == null) || value == null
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

	@Override
	public Image getImage(Object element) {
		if (!(element instanceof IBPMRolesElement)) {
			return super.getImage(element);
		}
		IBPMRolesElement modelElem = (IBPMRolesElement) element;
		Class<? extends IMFElement> type = modelElem.getPublicType();
		// An image from a custom provider takes precedence. Types with no registered image get
		// null.
		if (CUSTOM_PROVIDERS.containsKey(type)) {
			Image image = CUSTOM_PROVIDERS.get(type).getBPMElementImage(
					modelElem);
			if (image != null) {
				return image;
			}
		}
		return IMAGES.get(type);
	}

	/**
	 * Returns the image descriptor for elements of the specified public type.
	 * 
	 * @param type
	 *            the public type to search
	 * @return the image descriptor for elements of the specified public type
	 */
	public ImageDescriptor getImageDescriptorByPublicType(
			Class<? extends IBPMRolesElement> type) {
		if (type == null) {
			return null;
		}
		return IMAGE_DESCRIPTORS.get(type);
	}

	/**
	 * Custom label provider.
	 */
	private static abstract class AbstractCustomLabelProvider {

		/**
		 * Returns the text of a certain element.
		 * 
		 * @param element
		 *            The model element
		 * @param project
		 *            the project associated to specified element, if it is
		 *            persisted in the workspace.
		 * @return the text
		 */
		public String getBPMElementText(IBPMRolesElement element,
				IProject project) {
			return null;
		}

		/**
		 * Returns the image of a certain element.
		 * 
		 * @param element
		 *            the model element
		 * @return the image
		 */
		public Image getBPMElementImage(IBPMRolesElement element) {
			return null;
		}
	}

	/**
	 * Custom label provider with static text.
	 */
	private static class CustomLabelProviderWithStaticText extends
			AbstractCustomLabelProvider {

		/**
		 * Creates a new instance of the custom label provider.
		 */
		private CustomLabelProviderWithStaticText() {
		}

		@Override
		public final String getBPMElementText(IBPMRolesElement element,
				IProject project) {
			// Only an element with an empty name gets the generic type text. A named element
			// returns null, so the caller's name-or-id and static-text rules apply.
			if (element != null && "".equals(element.valueOf("@name"))) {
				return INSTANCE.getGenericText(element);
			}
			return super.getBPMElementText(element, project);
		}
	}

	/**
	 * Returns the icon to use for the given object.
	 * 
	 * @param object
	 *            The object, which can be a public type or an {@link IMFElement}.
	 * @return The icon to be used for the object
	 */
	 
	 @SuppressWarnings("unchecked")
	 public Image getGenericImage(Object object) {
		 Class<? extends IMFElement> publicType = null;
		 // A non-Class argument makes this cast throw, which is swallowed so that the IMFElement
		 // branch can apply.
		 try {
			 publicType = (Class<? extends IMFElement>)object;
		 }
		 catch (Throwable e) {
		 }
		 if (publicType == null && object instanceof IMFElement) {
			 publicType = ((IMFElement)object).getPublicType();
		 }
		 // Objects that are neither a Class nor an IMFElement have no icon.
		 if (publicType == null) return null;
		 return IMAGES.get(publicType);
	 }

	/** 
	 * Returns the text to be used for elements of the given public type.
	 * 
	 * @param publicType
	 *            The public type of the elements.
	 * @return The text to be set to the elements
	 */
	public static String getGenericText(Class<? extends IMFElement> publicType) {
		String staticText = STATIC_TEXTS.get(publicType);
		if (staticText != null) {
			return staticText;
		}
		// Drops the first character of the simple name and puts a space before each later capital.
		// For example, "IFooBar" gives "Foo Bar" and "IABC" gives "A B C". The simple name must
		// have at least two characters, otherwise charAt throws.
		String typeName = publicType.getSimpleName().substring(1);
		// The extra capacity is only an initial size; the buffer grows as spaces are added.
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

	public String getGenericText(Object object) {
		// Any failure while deriving text from a class, such as a name that is too short, gives an
		// empty string instead of an exception.
		if (object instanceof Class) {
			try {
				@SuppressWarnings("unchecked")
				String text = getGenericText((Class<? extends IMFElement>)object);
				return text;
			}
			catch (Throwable e) {
				return "";
			}
		}
		if (!(object instanceof IMFElement)) {
			return "";
		}
		IMFElement element = (IMFElement)object;
		Class<? extends IMFElement> publicType = element.getPublicType();
		// Same derivation as the static getGenericText, applied to the element's public type.
		String staticText = STATIC_TEXTS.get(publicType);
		if (staticText != null) {
			return staticText;
		}
		String typeName = publicType.getSimpleName().substring(1);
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
