/*
 * Supplies the model-documentation generator with BPM labels, icons, element orderings,
 * cross-reference resolution and appendix pages. The static factory splits the selection into
 * models and diagram models. The private constructor registers four tag icons and builds an
 * unmodifiable map from every UUID reference in the project to the element it points to, reading
 * referenced model files through the resource caches. Later calls such as getUUIdRefs and
 * getUUIdRefsMap only read that prebuilt map, so reference resolution happens once per context.
 * Element text goes through doGetText, which adds the element's code as a prefix; both the shared
 * label provider and the instance getText use it.
 */
package com.cyderex.bpm.ui.jobs.modeldoc;

import com.cyderex.bpm.bo.model.IBO;
import com.cyderex.bpm.bo.model.IBPMBOElement;
import com.cyderex.bpm.bo.model.ICaseValue;
import com.cyderex.bpm.bo.model.IProperty;
import com.cyderex.bpm.core.BOsResourceCache;
import com.cyderex.bpm.core.DiagramsResourceCache;
import com.cyderex.bpm.core.RolesResourceCache;
import com.cyderex.bpm.core.SignalsResourceCache;
import com.cyderex.bpm.core.bo.BOHelper;
import com.cyderex.bpm.core.modeldoc.AbstractBPMDocContext;
import com.cyderex.bpm.core.modeldoc.BPMDocAttributeType;
import com.cyderex.bpm.core.modeldoc.BPMDocPropertyFactory;
import com.cyderex.bpm.core.operations.AbstractClipboardUUIDRefsAttributeDescriptor;
import com.cyderex.bpm.model.IBPMElement;
import com.cyderex.bpm.model.IBPMProject;
import com.cyderex.bpm.model.ILane;
import com.cyderex.bpm.model.IPool;
import com.cyderex.bpm.roles.model.IBPMRolesElement;
import com.cyderex.bpm.roles.model.IRole;
import com.cyderex.bpm.signal.model.IBPMSignalElement;
import com.cyderex.bpm.signal.model.IParameter;
import com.cyderex.bpm.signal.model.ISignal;
import com.cyderex.bpm.ui.BPMImages;
import com.cyderex.bpm.ui.jobs.modeldoc.appendix.BusinessObjectsPage;
import com.cyderex.bpm.ui.viewers.BPMElementLabelProvider;
import com.cyderex.bpm.ui.viewers.BPMTreeChildrenComparator;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.modeldoc.AppendixInfoKind;
import com.cyderex.commons.mf.modeldoc.GenerationSettings;
import com.cyderex.commons.mf.modeldoc.IModelDocContext;
import com.cyderex.commons.mf.modeldoc.ModelDocAppendix;
import com.cyderex.commons.mf.modeldoc.ModelDocAttributeType;
import com.cyderex.commons.mf.modeldoc.ModelDocPropertyFactory;
import com.cyderex.commons.mf.modeldoc.ModelDocSheet;
import com.cyderex.commons.mf.modeldoc.model.AbstractAppendixPage;
import com.cyderex.commons.mf.modeldoc.modes.IGenerationMode;
import com.cyderex.commons.mf.operations.AbstractMFClipboardHandler;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.ui.MFImages;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.MFUIRegistry;
import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.commons.startup.commons.MFDebugHelper;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.commons.startup.commons.UnmodifiablePair;
import com.cyderex.commons.startup.commons.resources.AbstractMFCachedResource;
import com.cyderex.commons.startup.commons.resources.AbstractMFResourceCache;

import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.swt.graphics.Image;

public final class BPMDocContext extends AbstractBPMDocContext {

	/**
	 * Icons for the fixed tags the constructor registers; getImagePath later returns the same tag
	 * names for roles, business objects, properties and case values.
	 */
	public static final Image ROLE_IMAGE = 
		BPMImages.get(BPMImages.Key.ROLE);
	public static final Image BUSINESS_OBJECT_IMAGE = 
		BPMImages.get(BPMImages.Key.BUSINESS_OBJECT);
	public static final Image BO_PROPERTY_IMAGE = 
		BPMImages.get(BPMImages.Key.BUSINESS_OBJECT_PROPERTY);
	public static final Image BO_CASE_VALUE_IMAGE = 
		BPMImages.get(BPMImages.Key.CASEVALUE);

	/**
	 * Images come from BPMElementLabelProvider, but text comes from doGetText, so labels include
	 * the "code - " prefix. The listener and dispose methods do nothing, so the provider holds no
	 * state and one static instance can be shared.
	 */
	public final static ILabelProvider MODEL_DOC_LABEL_PROVIDER = new ILabelProvider() {
		
		/**
		 * {@inheritDoc}
		 */
		public Image getImage(Object element) {
			return BPMElementLabelProvider.INSTANCE.getImage(element);
		}

		/**
		 * {@inheritDoc}
		 */
		public String getText(Object element) {
			return BPMDocContext.doGetText(element);
		}

		/**
		 * {@inheritDoc}
		 */
		public void addListener(ILabelProviderListener listener) {
			//intentionally blank
		}

		/**
		 * {@inheritDoc}
		 */
		public void dispose() {
			//intentionally blank
		}

		/**
		 * {@inheritDoc}
		 */
		public boolean isLabelProperty(Object element, String property) {
			return BPMElementLabelProvider.INSTANCE.isLabelProperty(element, property);
		}

		/**
		 * {@inheritDoc}
		 */
		public void removeListener(ILabelProviderListener listener) {
			//intentionally blank
		}
	};
	
	/**
	 * Orders pools and lanes as listed in their parent's order attribute.
	 */
	public static final BPMTreeChildrenComparator OBJECT_COMPARATOR = new BPMTreeChildrenComparator(MODEL_DOC_LABEL_PROVIDER) {
		
		/**
		 * {@inheritDoc}
		 */
		@Override
		protected int compareElements(IMFElement elem1, IMFElement elem2) {
			// Two pools are ranked by the position of their @id in the parent's
			// whitespace-separated @poolOrder list. For example, with poolOrder "p2 p1", p1 has
			// index 1 and p2 has index 0, giving diff 1, so p1 sorts after p2. An id missing from
			// the list gets -1 and so sorts before every listed id.
			Class<? extends IMFElement> type1 = elem1.getPublicType();
			Class<? extends IMFElement> type2 = elem2.getPublicType();
			if (type1 == type2 && type1 == IPool.class) {
				IMFElement proc = ((IBPMElement) elem1).getParentElement();
				String[] ids = StringUtils.split(proc.valueOf("@poolOrder"));
				int index1 = ArrayUtils.indexOf(ids, ((IBPMElement) elem1).valueOf("@id"));
				int index2 = ArrayUtils.indexOf(ids, ((IBPMElement) elem2).valueOf("@id"));
				int diff = index1 - index2;
				if (diff != 0) {
					return diff;
				}
			} else if ( type1 == type2 && type1 == ILane.class) {
				IMFElement pool = ((IBPMElement) elem1).getParentElement();
				String[] ids = StringUtils.split(pool.valueOf("@laneOrder"));
				int index1 = ArrayUtils.indexOf(ids, ((IBPMElement) elem1).valueOf("@id"));
				int index2 = ArrayUtils.indexOf(ids, ((IBPMElement) elem2).valueOf("@id"));
				int diff = index1 - index2;
				if (diff != 0) {
					return diff;
				}
			} 
			// Mixed types, other types, and pools or lanes with equal indexes fall back to the
			// inherited ordering.
			return super.compareElements(elem1, elem2);
		}
	};

	/**
	 * getElements returns the models as the pair's first value and the diagram models as its
	 * second. The constructor marks the monitor done, even when it throws.
	 */
	public static final BPMDocContext createBPMDocContext(List<IMFElement> selectedElements, Set<IMFElement> elementsToSkip, IFile projectFile, IGenerationMode mode, GenerationSettings generationSettings, MFUIPlugin.ImageFormat imageFormat, boolean generateAppendix, Comparator<Object> baseObjectComparator, Writer log, IProgressMonitor modelDocContextCreationMonitor) {
		Pair<List<IMFElement>, Set<IMFElement>> pair = getElements(selectedElements, elementsToSkip, baseObjectComparator);
		List<IMFElement> models = pair.first;
		Set<IMFElement> diagramModels = pair.second;
		return new BPMDocContext(models, diagramModels, projectFile, mode, generationSettings, imageFormat, generateAppendix, baseObjectComparator, log, modelDocContextCreationMonitor);
	}

	private BPMDocContext(List<IMFElement> models, Set<IMFElement> diagramModels, IFile projectFile, IGenerationMode mode, GenerationSettings generationSettings, MFUIPlugin.ImageFormat imageFormat, boolean generateAppendix, Comparator<Object> baseObjectComparator, Writer log, IProgressMonitor modelDocContextCreationMonitor) {
		super(models, diagramModels, projectFile, mode, generationSettings, imageFormat, generateAppendix, baseObjectComparator, log);
		try {
			// These four tags are the ones getImagePath returns for roles, business objects, BO
			// properties and case values.
			registerIconForTag(ROLE_IMAGE, "Role");
			registerIconForTag(BUSINESS_OBJECT_IMAGE, "BusinessObject");
			registerIconForTag(BO_PROPERTY_IMAGE, "BOProperty");
			registerIconForTag(BO_CASE_VALUE_IMAGE, "BOCaseValue");
		
			// The map is filled in a temporary HashMap and then wrapped, so the final field is
			// read-only once construction ends.
			Map<String, IMFElement> uuidRefsMapTemp = new HashMap<String, IMFElement>();
			fillUUIdRefsMap(getProjectRootElement(), uuidRefsMapTemp);
			uuidRefsMap = 
				Collections.unmodifiableMap(uuidRefsMapTemp);
		} finally {
			// done() runs in finally, so the caller's monitor is finished even when building the
			// map fails.
			if (modelDocContextCreationMonitor != null) {
				modelDocContextCreationMonitor.done();
			}
		}	
	}

	/**
	 * Keys are the full reference strings found in attributes, plus the bare main UUIDs of
	 * referenced models. A value may be null for a reference that could not be resolved, and
	 * callers treat null as unresolved.
	 */
	private final Map<String, IMFElement> uuidRefsMap;

	/**
	 * Resolves every UUID reference found in the project, loading the referenced models on demand.
	 */
	private static final void fillUUIdRefsMap(IMFRootElement projectRootElement, Map<String, IMFElement> uuidRefsMapTemp) {
		// Each resource cache is paired with the model id whose persister reads the files found in
		// that cache. HashMap order decides which cache is tried first, and the first one with an
		// accessible file wins.
		Map<AbstractMFResourceCache, String> modelIdByCache = new HashMap<AbstractMFResourceCache, String>(); {
			modelIdByCache.put(DiagramsResourceCache.INSTANCE, "bpm");
			modelIdByCache.put(BOsResourceCache.INSTANCE, "bpmbo");
			modelIdByCache.put(RolesResourceCache.INSTANCE, "bpmroles");
			modelIdByCache.put(SignalsResourceCache.INSTANCE, "bpmsignal");
		}
		// loadedFiles records the main UUIDs whose file was read. rootRefElements caches the
		// resulting root, which is null when nothing was found or the read failed.
		Map<String, IFile> loadedFiles = new HashMap<String, IFile>();
		Map<String, IMFRootElement> rootRefElements = new HashMap<String, IMFRootElement>();
		// Every descendant is visited. The clipboard handler for its public type lists the
		// attributes to copy, and only UUID-reference descriptors among them are scanned.
		for (IMFElement element : projectRootElement.selectElements(".//*")) {
			Class<? extends IMFElement> publicType = element.getPublicType();
			@SuppressWarnings("unchecked")
			AbstractMFClipboardHandler clipboardHandler = (AbstractMFClipboardHandler) 
				projectRootElement.getClipboardHandler(publicType);
			List<IClipboardAttributeDescriptor> attributesToCopy = clipboardHandler.getAttributesToCopy();
			for (IClipboardAttributeDescriptor attrDescr : attributesToCopy) {
				if (!(attrDescr instanceof AbstractClipboardUUIDRefsAttributeDescriptor)) {
					continue;
				}
				String attr = attrDescr.getAttributeName();
				// The attribute value is a whitespace-separated list of references.
				String[] uuidRefValues = StringUtils.split(element.valueOf(Character.valueOf('@')+attr));
				for (String uuidRef : uuidRefValues) {
					// A reference already in the map, even mapped to null, is skipped, so each
					// distinct reference is resolved at most once.
					if (StringUtils.isBlank(uuidRef) || uuidRefsMapTemp.containsKey(uuidRef)) {
						continue;
					}
					IMFElement refElement = null;
					try {
						// A reference has the form "main.local". For example, "abc.def" gives main
						// "abc" and local "def". A reference without a dot, such as "abc", uses
						// "abc" as both parts (see the defaultIfEmpty below).
						String mainUUIDRef = StringUtils.substringBefore(uuidRef, ".");
						boolean found = rootRefElements.containsKey(mainUUIDRef);
						if (!found && loadedFiles.get(mainUUIDRef) != null) {
							continue;
						}
						// The first time a main UUID is seen, each cache is asked for resources
						// with that id. The first accessible file is read with the persister for
						// that cache's model id. Read errors are swallowed, which leaves the root
						// null.
						if (!found) {
							IMFRootElement rootElement = null; 
							try {
								for (Map.Entry<AbstractMFResourceCache, String> entry: modelIdByCache.entrySet()) {
									AbstractMFResourceCache cache = entry.getKey();
									String modelId = entry.getValue();
									Set<AbstractMFCachedResource> cachedResources = cache.getCachedResourcesById(mainUUIDRef, true);
									if (cachedResources != null && !cachedResources.isEmpty()) {
										AbstractMFCachedResource cachedResource = cachedResources.iterator().next();
										IFile file = (cachedResource != null) ? cachedResource.getFile() : null;
										if (file != null && file.isAccessible()) {
											try {
												rootElement = 
													MFUIRegistry.getModelPersister(modelId).readModel(file).rootElement;
											} catch (Throwable e) {
												//Nothing to do
											} finally {
												loadedFiles.put(mainUUIDRef, file);												
											}
											break;
										}
									}
								}
							} finally {
								// The root is stored in finally, even when null, so the same main
								// UUID is never looked up again. It is also mapped as its own
								// reference.
								rootRefElements.put(mainUUIDRef, rootElement);
								uuidRefsMapTemp.put(mainUUIDRef, rootElement);
							}
						}
						// The root and every descendant with a non-empty uuid or id are searched.
						// The first whose @uuid or @id equals the local part wins; since the set
						// is a HashSet, the order among duplicates is unspecified.
						IMFRootElement rootElement = rootRefElements.get(mainUUIDRef);
						if (rootElement != null) {
							String localUUIDRef = StringUtils.defaultIfEmpty(StringUtils.substringAfterLast(uuidRef, "."), mainUUIDRef);
							Set<IMFElement> children = new HashSet<IMFElement>(rootElement.selectElements(".//*[(string(@uuid) != '') or (string(@id) != '')]"));
							children.add(rootElement);
							for (IMFElement child : children) {
								String childUUID = child.valueOf("@uuid");
								String childID = child.valueOf("@id");
								if (localUUIDRef.equals(childUUID) || localUUIDRef.equals(childID)) {
									refElement = child;
									break;
						  		}
							}
						}
					} finally {
						// The outcome is stored in finally, with null meaning unresolved, so a
						// failed reference is not retried.
						uuidRefsMapTemp.put(uuidRef, refElement);
						boolean tracing = "2".equals("");
						if (tracing) {
							MFDebugHelper.printOutTraceLine("put("+uuidRef+"):" + (refElement != null ? "" : "KO")+ MFDebugHelper.MULTI_SPACE);
						}
					}
				}
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public final List<Pair<String, IMFElement>> getIdRefs(IMFRootElement rootElem, String value, 
			String invalidIdRefChar) {
		// After the marker, the value holds whitespace-separated XPath expressions evaluated
		// against rootElem. Each IBPMElement match adds a (label, element) pair followed by a
		// ("|", null) separator, and the last separator is removed. For example, two matching
		// paths give label1, |, label2; paths that match nothing add nothing.
		if (value.startsWith("@XPATH_EXPRESSION@")) {
			List<Pair<String, IMFElement>> res = 
				new ArrayList<Pair<String,IMFElement>>();
			value = value.substring("@XPATH_EXPRESSION@".length());
			for (String xPath: StringUtils.split(value)) {
				IMFElement elem = rootElem.selectSingleElement(xPath);
				if (elem instanceof IBPMElement) {
					IBPMElement bpmElement = (IBPMElement) elem;
					res.add(new Pair<String, IMFElement>(getText(bpmElement), bpmElement));
					res.add(new Pair<String, IMFElement>("|", null));
				}
			}
			if (!res.isEmpty()) {
				res.remove(res.size()-1);
			}
			return res;			
		}
		// Other values are delegated with this context's label provider, so the returned text
		// carries the code prefix.
		return BPMElementLabelProvider.getIdRefs(rootElem, value, invalidIdRefChar, null, MODEL_DOC_LABEL_PROVIDER);
	}

	/**
	 * {@inheritDoc}
	 */
	public List<Pair<String, IMFElement>> getUUIdRefs(String uuidRefs) {
		// Each whitespace-separated reference is looked up in the prebuilt map. An unresolved
		// reference adds no pair, but separators still go between positions: "a b c" with b
		// unresolved gives a, |, |, c. Blank input yields an empty list.
		List<Pair<String, IMFElement>> res = 
			new ArrayList<Pair<String,IMFElement>>();
		String[] splittedRefs = StringUtils.split(uuidRefs);
		int size = splittedRefs.length;
		for (int j = 0; j < size; j++) {
			String uuidRef = splittedRefs[j];
			IMFElement elem = uuidRefsMap.get(uuidRef);
			if (elem != null) {
				res.add(new Pair<String, IMFElement>(uuidRef, elem));
			}
			if (j < (size-1)) {
				res.add(new Pair<String, IMFElement>("|", null));
			}	
		}
  		return res;
	}

	/**
	 * {@inheritDoc}
	 */
	public final UnmodifiablePair<String, String> computeUUIdAnchor(IMFElement element, String uuid) {
		// An anchor is made only for elements that BusinessObjectsPage shows. It returns (modelId
		// + "_" + uuid, page id); for example, model "M" and uuid "u1" give "M_u1". It returns
		// null for a null element, a blank uuid or any other element.
		if (element == null || StringUtils.isBlank(uuid)) {
			return null;
		}
		String modelId = element.getModelId();
		String pageId = null;
		{
			if (BusinessObjectsPage.isShownInThisAppendixPage(element)) {
				pageId = AbstractBPMDocContext.BUSINESS_OBJECTS.id;
			}
			if (pageId == null) {
				return null;
			}
		}
		return new UnmodifiablePair<String, String>(modelId + "_" + uuid, pageId);		
	}
	
	/**
	 * {@inheritDoc}
	 */
	public final Map<String, IMFElement> getUUIdRefsMap() {
		return Collections.unmodifiableMap(uuidRefsMap);
	}

	/**
	 * {@inheritDoc}
	 */
	public final String getImagePath(Object object) {
		// Unrecognised objects keep the "EMPTY_ICON" tag and the blank image.
		String tag = "EMPTY_ICON";
		Image image = MFImages.get(MFImages.Key.BLANK);
		if (object instanceof IBPMElement) {
			IBPMElement element = (IBPMElement) object;
			// The tag is the qualified name with '/' and ':' turned into '_' and then
			// Java-escaped; for example, "x:task" becomes "x_task". The image is the generic image
			// for the public type, or blank when there is none.
			tag = element.getQName().getQualifiedName();
			image = BPMElementLabelProvider.INSTANCE.getGenericImage(element.getPublicType());
			if (image == null) {
				image = MFImages.get(MFImages.Key.BLANK);
			}
			tag = tag.replace('/', '_');
			tag = tag.replace(':', '_');
			tag = StringEscapeUtils.escapeJava(tag);
		} else if (object instanceof ModelDocAttributeType) {
			// Attribute types get the tag "ModelDocAttributeType_" plus the constant name. Each
			// known constant maps to a tab image; any other constant is reported on stderr and
			// uses the blank image.
			ModelDocAttributeType docAttributeType = (ModelDocAttributeType) object;
			tag = ModelDocAttributeType.class.getSimpleName() + "_" + docAttributeType.name(); 
			if (object == ModelDocAttributeType.GENERAL) {
				image = BPMImages.get(BPMImages.Key.TAB_GENERAL);
			} else if (object == ModelDocAttributeType.APPEARANCE) {
				image = BPMImages.get(BPMImages.Key.TAB_APPEARANCE);
			} else if (object == BPMDocAttributeType.CONDITION) {
				image = BPMImages.get(BPMImages.Key.TAB_CONDITION);
			} else if (object == BPMDocAttributeType.PUBLISH) {
				image = BPMImages.get(BPMImages.Key.TAB_PUBLISH);
			} else if (object == BPMDocAttributeType.DURATION_PROCESSING || object == BPMDocAttributeType.DURATION_WAIT) {
				image = BPMImages.get(BPMImages.Key.TAB_DURATION);
			} else if (object == BPMDocAttributeType.NOTIFICATION) {
				image = BPMImages.get(BPMImages.Key.TAB_NOTIFICATION);
			} else {
				System.err.println("Missing image for "+tag);
				image = MFImages.get(MFImages.Key.BLANK);
			}
		} else if (object instanceof Class<?>) {
			@SuppressWarnings("unchecked")
			Class<? extends IMFElement> publicType = 
				(Class<? extends IMFElement>) object;
			// A type class uses its simple name as the tag and its generic image, escaped the same
			// way as an element tag.
			tag = publicType.getSimpleName();
			image = BPMElementLabelProvider.INSTANCE.getGenericImage(publicType);
			if (image == null) {
				image = MFImages.get(MFImages.Key.BLANK);
			}
			tag = tag.replace('/', '_');
			tag = tag.replace(':', '_');
			tag = StringEscapeUtils.escapeJava(tag);
		} else if (object instanceof IRole) {
			// Roles, BOs, properties and case values reuse the tags whose icons the constructor
			// registered. Other BO, role or signal elements are logged and keep the empty-icon
			// tag.
			tag = "Role";
		} else if (object instanceof IBO) {
			tag = "BusinessObject";
		} else if (object instanceof IProperty) {
			tag = "BOProperty";
		} else if (object instanceof ICaseValue) {
			tag = "BOCaseValue";
		} else if (object instanceof IBPMBOElement || object instanceof IBPMRolesElement || object instanceof IBPMSignalElement) {
			WRUIStartupPlugin.logException(new Exception("Missing implementation for "+object.getClass()), "com.cyderex.bpm.core");
		}
		// The result is whatever the inherited registerIconForTag returns for this image and tag.
		return registerIconForTag(image, tag);
	}

	/**
	 * {@inheritDoc}
	 */
	public final String getText(Object object) {
		return doGetText(object);
	}

	/**
	 * {@inheritDoc}
	 */
	public final String getPropertyLabel(Object prop) {
		return getText(prop);
	}

	private static final String doGetText(Object object) {
		String txt = internGetText(object);
		String code = "";
		if (object instanceof IBPMElement) {
			code = ((IBPMElement) object).valueOf("@code");
			if (StringUtils.isNotBlank(code) && StringUtils.isNotBlank(txt)) {
				code += " - ";
			}
		}
		return code + txt;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static final String internGetText(Object object) {
		if (object instanceof IBPMProject) {
			return "BPMProject";
		}
		if (object instanceof Class<?>) {
			return BPMElementLabelProvider.getGenericText((Class) object);
		}
		if (object instanceof IBPMElement) {
			IBPMElement element = (IBPMElement) object;
			return BPMElementLabelProvider.INSTANCE.getText(element);
		}
		if (object instanceof IBO) {
			String uuid = ((IMFElement) object).valueOf("@uuid");
			String label = BOHelper.getUserFriendlyLabel(uuid, null);
			return StringUtils.defaultIfEmpty(label, uuid);
		}
		if (object instanceof IProperty) {
			return ((IMFElement) object).valueOf("@name");
		}
		if (object instanceof ICaseValue) {
			return ((IMFElement) object).valueOf("@name");
		}
		if (object instanceof IBPMBOElement) {
			WRUIStartupPlugin.logException(new Exception("Missing implementation for "+object.getClass()), "com.cyderex.bpm.core");
		}
		if (object instanceof IRole) {
			return ((IMFElement) object).valueOf("@name");
		}
		if (object instanceof IBPMRolesElement) {
			WRUIStartupPlugin.logException(new Exception("Missing implementation for "+object.getClass()), "com.cyderex.bpm.core");
		}
		if (object instanceof ISignal) {
			return ((IMFElement) object).valueOf("@name");
		}
		if (object instanceof IParameter) {
			return ((IMFElement) object).valueOf("@name");
		}
		if (object instanceof IBPMSignalElement) {
			WRUIStartupPlugin.logException(new Exception("Missing implementation for "+object.getClass()), "com.cyderex.bpm.core");
		}
		return BPMElementLabelProvider.INSTANCE.getText(object);
	}

	/**
	 * {@inheritDoc}
	 */
 	public final String getLabelSelectorExpression(IMFElement selector, String xmlAttrValue) {
 		// This operation is not supported here: it logs an exception and returns an empty string.
 		WRUIStartupPlugin.logException(new Exception("Unexpected state"), "com.cyderex.bpm.ui");
		return "";
	}

	/**
	 * {@inheritDoc}
	 */
	public final String getLabelDerivationQuery(IMFElement element) {
		// Like getLabelSelectorExpression, it logs an exception and returns an empty string.
		WRUIStartupPlugin.logException(new Exception("Unexpected state"), "com.cyderex.bpm.ui");
		return "";
	}

	/**
	 * This is an instance field because it calls this context's getText and base comparator. When
	 * sorting is disabled, every pair compares equal, so a stable sort keeps the input order.
	 * Nulls sort last. BPM elements of the same type compare case-insensitively by their full
	 * label, code prefix included; everything else goes to the base comparator.
	 */
	private final Comparator<IMFElement> FLAT_ELEMENT_COMPARATOR = new Comparator<IMFElement>() {

		/**
		 * {@inheritDoc}
		 */
		public final int compare(IMFElement elem1, IMFElement elem2) {
			if (!ModelDocSheet.ENABLE_ELEMENT_SORTING) {
				return 0;
			}
			if (elem1 == elem2) {
				return 0;
			}
			if (elem1 == null) {
				return +1;
			}
			if (elem2 == null) {
				return -1;
			}
			Class<? extends IMFElement> type1 = elem1.getPublicType();
			Class<? extends IMFElement> type2 = elem2.getPublicType();
			if (type1 == type2 && elem1 instanceof IBPMElement && elem2 instanceof IBPMElement) {
				return String.CASE_INSENSITIVE_ORDER.compare(BPMDocContext.this.getText(elem1), BPMDocContext.this.getText(elem2));
			}
			return BPMDocContext.this.getBaseObjectComparator().compare(elem1, elem2);
		}
	};
	
	/** 
	 * {@inheritDoc}
	 */
	public final Comparator<IMFElement> getFlatElementComparator() {
		return FLAT_ELEMENT_COMPARATOR; 
	}

	/** 
	 * {@inheritDoc}
	 */
	public final ModelDocPropertyFactory getModelDocPropertyFactory() {
		return BPMDocPropertyFactory.INSTANCE;
	}

	/** 
	 * {@inheritDoc}
	 */
	public final ModelDocAppendix createModelDocAppendix(IModelDocContext.AppendixInfo appendixInfo) {
		return createBPMDocAppendix(this, appendixInfo);
	}

 	/**
 	 * The appendix takes the context's title and mode, and one sheet is added for the given
 	 * appendix info.
 	 */
 	private static final ModelDocAppendix createBPMDocAppendix(IModelDocContext modelDocContext, IModelDocContext.AppendixInfo appendixInfo) {
		ModelDocAppendix modelDocAppendix = new ModelDocAppendix(modelDocContext.getTitle(), modelDocContext.getMode());
				modelDocAppendix.addModelDocAppendixSheet(modelDocContext, appendixInfo);
		return modelDocAppendix;
	}
 
  	/** 
	 * {@inheritDoc}
	 */
	public AbstractAppendixPage createAppendixPage(AppendixInfoKind appendixInfoKind) {
		return createBPMDocAppendixPage(this, appendixInfoKind);
	}
 
 	/**
 	 * Only the business-objects kind gets a page; any other kind returns null, so callers must
 	 * handle null.
 	 */
 	private static final AbstractAppendixPage createBPMDocAppendixPage(IModelDocContext modelDocContext, AppendixInfoKind appendixInfoKind) {
		if (appendixInfoKind == AbstractBPMDocContext.BUSINESS_OBJECTS) {
			return new BusinessObjectsPage(appendixInfoKind, modelDocContext);
		}
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected List<ModelDocAttributeType> createModelDocAttributeTypes() {
		// The BPM-specific tabs are listed in this order. getImagePath maps each of them to its
		// own tab icon.
		List<ModelDocAttributeType> list = new ArrayList<ModelDocAttributeType>();
		list.add(BPMDocAttributeType.PUBLISH);
		list.add(BPMDocAttributeType.CONDITION);
		list.add(BPMDocAttributeType.DURATION_PROCESSING);
		list.add(BPMDocAttributeType.DURATION_WAIT);
		list.add(BPMDocAttributeType.NOTIFICATION);
		return list;
	}
}
