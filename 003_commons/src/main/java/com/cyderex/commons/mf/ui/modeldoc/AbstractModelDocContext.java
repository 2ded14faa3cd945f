/*
 * Holds the shared state of one model documentation run: the models to document, a page identifier
 * per model and sheet kind, the children graph of each diagram model, cached element identifiers,
 * placed anchors and the icons to write out. The constructor builds the immutable tables up front:
 * page ids, diagram contents, reachable diagrams, model infos and appendix infos. Identifiers,
 * anchors, temporary anchor codes and attribute types fill in lazily while sheets are generated.
 * Sheets place anchors through placeAnchor and refer to other elements through codes from
 * getAnchorReferenceTemp, which are resolved later by getAnchorReferenceDecoderMap, so a reference
 * can be handed out before its target anchor exists. Subclasses decide the identifier policy and
 * the attribute types, and getElements turns a user selection into the sorted model list and the
 * diagram set that the constructor takes.
 */
package com.cyderex.commons.mf.ui.modeldoc;

import com.google.common.collect.Sets;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.modeldoc.AppendixInfoKind;
import com.cyderex.commons.mf.modeldoc.DocSheetKind;
import com.cyderex.commons.mf.modeldoc.GenerationSettings;
import com.cyderex.commons.mf.modeldoc.IModelDocContext;
import com.cyderex.commons.mf.modeldoc.ModelDoc;
import com.cyderex.commons.mf.modeldoc.ModelDocAttributeType;
import com.cyderex.commons.mf.modeldoc.ModelDocSheet;
import com.cyderex.commons.mf.modeldoc.ModelDocSheetProvider;
import com.cyderex.commons.mf.modeldoc.model.Item;
import com.cyderex.commons.mf.modeldoc.modes.GenerationDocInfo;
import com.cyderex.commons.mf.modeldoc.modes.IGenerationMode;
import com.cyderex.commons.mf.operations.AbstractMFClipboardHandler;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.model.Constants;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.lang.mutable.MutableInt;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.Assert;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.widgets.Display;

public abstract class AbstractModelDocContext implements IModelDocContext {

	private static final String LOGO_IMAGE_REFERENCE = "ModelDocLogoImage"; //$NON-NLS-1$
	/**
	 * Follows the same icons/<tag>.<extension> layout that registerIconForTag gives the logo tag
	 * in the constructor.
	 */
	public static final String LOGO_IMAGE_LOCAL_PATH = new StringBuilder()
	.append("icons/")
	.append(LOGO_IMAGE_REFERENCE)
	.append('.')
	.append(MFUIPlugin.ImageFormat.PNG.extension)
	.toString()
	;

	/**
	 * Builds the ancestor chain root first by inserting each parent at index 0; for C under B
	 * under root A the result is [A, B, C].
	 */
	private static final List<IMFElement> getElementsToRoot(IMFElement element) {
		List<IMFElement> list = new ArrayList<IMFElement>();
		while (element != null) {
			list.add(0, element);
			element = element.getParentElement();
		}
		return list;
	}

	/**
	 * Per diagram model, caches the diagram graph reported by the model's ModelDocSheetProvider:
	 * childrenMap maps each element reached from the diagram to its direct diagram children, and
	 * allChildren is the flat union of those children.
	 */
	private final class DiagramContent {

		public final IMFElement diagramModel;

		private final ModelDocSheetProvider modelDocSheetHandler;

		private final Map<IMFElement, Set<IMFElement>> childrenMap = new HashMap<IMFElement, Set<IMFElement>>();

		private final Set<IMFElement> allChildren = new HashSet<IMFElement>();

		private DiagramContent(IMFElement diagramModel) {
			this.diagramModel = diagramModel;
			// The diagram model's clipboard handler must be a ModelDocSheetProvider, or this cast
			// throws ClassCastException.
			this.modelDocSheetHandler = (ModelDocSheetProvider) diagramModel.getClipboardHandler();
			fillChildrenMap(diagramModel);
		}

		/**
		 * Walks depth first from the given element, storing a copy of its children and recursing
		 * into each one; an element reached twice has its entry computed again and overwritten.
		 */
		private void fillChildrenMap(IMFElement element) {
			Set<IMFElement> children = new HashSet<IMFElement>(
				modelDocSheetHandler.getDiagramChildren(diagramModel, element)
			);
			childrenMap.put(element, children);
			allChildren.addAll(children);

			for (IMFElement child : children) {
				// For a non-null child this test is always true, so in effect it only filters out
				// null entries.
				if (child instanceof IMFElement) {
					// Skips an element that lists itself as its own child, so it does not recurse
					// into itself.
					if (child != element) {
						fillChildrenMap(child);
					}
				}
			}
		}

		/**
		 * Returns an unmodifiable copy, so callers never see or change the cached set. An element
		 * not reached during construction gets an empty entry recorded, and later calls for it
		 * take the copy branch and return an empty set.
		 */
		public final Collection<? extends IMFElement> getChildrenOf(IMFElement element) {
			Collection<? extends IMFElement> res = childrenMap.get(element);
			if (res == null) {
				childrenMap.put(element, new HashSet<IMFElement>()); // invalid element
				res = Collections.emptySet();
			} else {
				res = Collections.unmodifiableSet(new HashSet<IMFElement>(res));
			}
			return res;
		}

		public final Set<IMFElement> getAllChildren() {
			// A live read-only view; the diagram model itself is only in it if a provider lists it
			// as a child.
			return Collections.unmodifiableSet(allChildren);
		}

	}

	/**
	 * Orders elements by their root-first ancestor chains and compares the first pair of ancestors
	 * that differ with getFlatElementComparator. If one chain is a prefix of the other, the
	 * ancestor sorts first: for A/B against A/B/C the loop ends without a difference, iter2 still
	 * has C, and the result is -1. Nulls sort last. With ModelDocSheet.ENABLE_ELEMENT_SORTING off,
	 * every pair compares equal, so a stable sort keeps the input order.
	 */
	private final Comparator<IMFElement> HIERARCHICAL_ELEMENT_COMPARATOR = new Comparator<IMFElement>() {
		public final int compare(IMFElement elem1, IMFElement elem2) {
			if (!ModelDocSheet.ENABLE_ELEMENT_SORTING) {
				return 0;
			}
			if (elem1 == elem2) {
				return 0;
			}
			if (elem1 == null) {
				return 1;
			}
			if (elem2 == null) {
				return -1;
			}

			Iterator<IMFElement> iter1 = getElementsToRoot(elem1).iterator();
			Iterator<IMFElement> iter2 = getElementsToRoot(elem2).iterator();

			while (iter1.hasNext() && iter2.hasNext()) {
				IMFElement e1 = iter1.next();
				IMFElement e2 = iter2.next();
				if (e1 != e2) {
					return getFlatElementComparator().compare(e1, e2);
				}
			}

			if (iter2.hasNext()) {
				return -1;
			} else if (iter1.hasNext()) {
				return 1;
			}
			return 0;
		}
	};

	/**
	 * Per sheet kind, maps each anchored element to the pair (pageId, anchorName) that
	 * doPlaceAnchor stored; the constructor creates one inner map for each available sheet kind.
	 */
	private final Map<DocSheetKind, Map<IMFElement, Pair<String, String>>> anchorNameMap = new HashMap<DocSheetKind, Map<IMFElement, Pair<String, String>>>();
	/**
	 * Custom anchors by key, holding the pair (pageId, anchor); placeAnchor(key, ...) allows each
	 * key once.
	 */
	protected final Map<String, Pair<String, String>> customAnchorMap = new HashMap<String, Pair<String, String>>();

	/**
	 * An unmodifiable view of the constructor's list. Its order drives identifier assignment,
	 * modelInfoList order and the choice of root element.
	 */
	private final List<IMFElement> models;
	/**
	 * Models whose provider reports that it can contain another main model.
	 */
	private final Set<IMFElement> containerModels;

	/**
	 * sheetKind to model to pageId, unmodifiable at both levels after construction; doPlaceAnchor
	 * accepts only page ids that appear among its values.
	 */
	private final Map<DocSheetKind, Map<IMFElement, String>> pageIdMap;

	private final IMFRootElement rootElement;

	private final Map<IMFElement, DiagramContent> diagramContentMap;

	/**
	 * For each diagram model, the diagram models reachable through its diagram children, including
	 * the diagram itself.
	 */
	private final Map<IMFElement, Set<IMFElement>> diagramModelsMap;

	/**
	 * Per public type counter for fallback identifiers; the first fallback of a type uses 0, and
	 * each later one increments it.
	 */
	private final Map<Class<? extends IMFElement>, MutableInt> extraIdCouterMap = new HashMap<Class<? extends IMFElement>, MutableInt>();

	/**
	 * Identifier cache. Each element's identifier is computed once, so the order of the first
	 * getIdentifier calls decides which element keeps a bare id and which gets a suffix.
	 */
	private final Map<IMFElement, String> ids = new HashMap<IMFElement, String>();

	private final IGenerationMode mode;

	private final MFUIPlugin.ImageFormat imageFormat;

	/**
	 * Both maps are keyed by icon tag and filled together by registerIconForTag; createIcons
	 * writes each image to its mapped path.
	 */
	private final Map<String, String> tag2imgPathMap = new HashMap<String, String>();
	private final Map<String, Image> tag2imgMap = new HashMap<String, Image>();

	/**
	 * Two-way mapping between (element, sheetKind) and an 8 digit hex code; the counter only
	 * grows, so each new pair gets a distinct code.
	 */
	protected final Map<Pair<IMFElement, DocSheetKind>, String> anchorReferenceDecoderMap = new HashMap<Pair<IMFElement, DocSheetKind>, String>();
	protected final Map<String, Pair<IMFElement, DocSheetKind>> anchorReferenceDecoderInvMap = new HashMap<String, Pair<IMFElement, DocSheetKind>>();
	private int anchorReferenceDecoderCounter = 0;

	private final Writer log;

	public final IFile projectFile;
	public final String title;
	private final List<ModelInfo> modelInfoList;
	private final List<AppendixInfo> appendixInfoList;

	private final Comparator<Object> baseObjectComparator;

	/**
	 * Built lazily by getModelDocAttributeTypes and getModelDocAttributeType.
	 */
	private List<ModelDocAttributeType> modelDocAttributeTypes;
	private Map<String, ModelDocAttributeType> modelDocAttributeTypeMap;

	public static final String MODEL_DOC_XML_FOLDER_NAME = "ModelDoc";
	private final List<Item.ItemCommentDataType> commentDataTypes;
	private Image logoImage;

	private final Set<String> xPathsToSkip;

	public final Set<String> getXPathsToSkip() {
		return xPathsToSkip;
	}

	/**
	 * Constructor of the class
	 *
	 * @param models
	 * @param diagramModels
	 * @param projectFile
	 * @param mode
	 * @param generationSettings
	 * @param imageFormat
	 * @param generateAppendix
	 * @param baseObjectComparator
	 * @param log
	 */
	public AbstractModelDocContext(
		final List<IMFElement> models,
		final Set<IMFElement> diagramModels,
		final IFile projectFile,
		final IGenerationMode mode,
		final GenerationSettings generationSettings,
		final MFUIPlugin.ImageFormat imageFormat,
		final boolean generateAppendix,
		final Comparator<Object> baseObjectComparator,
		final Writer log
	) {
		String logoPath;
		String title = generationSettings.getTitle();
		this.xPathsToSkip = generationSettings.getXPathsToSkip();

		// load logo image
		try {
			// Logo loading cannot abort construction: a blank path or a non-file path is skipped,
			// and any exception is written to the log writer parameter, because the log field is
			// not assigned yet.
			logoPath = generationSettings.getLogoFilePath();

			if (StringUtils.isNotBlank(logoPath)) {
				File logoFile = new File(logoPath);
				if (logoFile.isFile()) {
					// Created on the default Display; dispose() releases it.
					logoImage = new Image(Display.getDefault(), logoPath);
					// Registering here puts the logo in the icon maps, so createIcons writes it
					// along with the other icons.
					registerIconForTag(logoImage, LOGO_IMAGE_REFERENCE);
				}
			}
		} catch (Throwable px) {
			try {
				log.write(ExceptionUtils.getFullStackTrace(px) + "\n"); //$NON-NLS-1$
			} catch (IOException e2) {
				Logs.logError(e2, MFUIPlugin.getDefault().getBundle());
			}
		}

		// A null list fails this Eclipse Assert with an AssertionFailedException; hasAComment
		// iterates it for every element checked.
		this.commentDataTypes = mode.getGenerationModeKindFactory().getCommentDataTypes(generationSettings);
		Assert.isNotNull(this.commentDataTypes);

		this.mode = mode;
		this.imageFormat = imageFormat;

		this.baseObjectComparator = baseObjectComparator;

		this.log = log;

		// Pre-filling one map per sheet kind lets doPlaceAnchor and computeAnchorReference find a
		// map for every available kind.
		for (DocSheetKind sheetKind : getAvailableDocSheetKinds()) {
			anchorNameMap.put(sheetKind, new HashMap<IMFElement, Pair<String, String>>());
		}

		this.models = Collections.unmodifiableList(models);
		this.containerModels = new HashSet<IMFElement>();
		Map<DocSheetKind, Map<IMFElement, String>> pageIdMapTemp = new HashMap<DocSheetKind, Map<IMFElement, String>>();
		for (DocSheetKind sheetKind : getAvailableDocSheetKinds()) {
			pageIdMapTemp.put(sheetKind, new HashMap<IMFElement, String>());
		}
		// computePageId calls getIdentifier, so model identifiers are assigned here in list order;
		// with duplicate ids, earlier models keep the bare id.
		for (IMFElement model : models) {
			IMFClipboardHandler clipboardHandler = model.getClipboardHandler();
			if (clipboardHandler instanceof ModelDocSheetProvider) {
				ModelDocSheetProvider modelDocSheetHandler = (ModelDocSheetProvider) clipboardHandler;
				if (modelDocSheetHandler.canContainOtherMainModel()) {
					containerModels.add(model);
				}
			}

			for (DocSheetKind sheetKind : pageIdMapTemp.keySet()) {
				Map<IMFElement, String> map = pageIdMapTemp.get(sheetKind);
				String id = computePageId(model, sheetKind);
				map.put(model, id);
			}
		}
		// Iterates a copy of the key set while replacing each inner map with an unmodifiable
		// wrapper.
		for (DocSheetKind sheetKind : new HashSet<DocSheetKind>(pageIdMapTemp.keySet())) {
			Map<IMFElement, String> map = Collections.unmodifiableMap(pageIdMapTemp.get(sheetKind));
			pageIdMapTemp.put(sheetKind, map);
		}
		this.pageIdMap = Collections.unmodifiableMap(pageIdMapTemp);

		// The root element comes from the first model; with no models it stays null.
		this.rootElement = this.models.isEmpty() ? null : this.models.get(0).getRootElement();

		// All DiagramContent objects must exist and diagramContentMap must be assigned before
		// searchDiagramModels runs, because that search looks children up in it.
		Map<IMFElement, DiagramContent> dMap = new HashMap<IMFElement, AbstractModelDocContext.DiagramContent>();
		for (IMFElement diagramModel : diagramModels) {
			DiagramContent diagramContent = new DiagramContent(diagramModel);
			dMap.put(diagramModel, diagramContent);
		}
		this.diagramContentMap = Collections.unmodifiableMap(dMap);

		// Each set starts with its own diagram, then gains every diagram model reachable through
		// diagram children.
		Map<IMFElement, Set<IMFElement>> tempMap = new HashMap<IMFElement, Set<IMFElement>>();
		for (DiagramContent diagramContent : diagramContentMap.values()) {
			IMFElement diagramModel = diagramContent.diagramModel;
			Set<IMFElement> set = new HashSet<IMFElement>();
			tempMap.put(diagramModel, set);
			set.add(diagramModel);
			searchDiagramModels(set, diagramContent);
		}
		this.diagramModelsMap = Collections.unmodifiableMap(tempMap);

		this.projectFile = projectFile;
		this.title = title;

		// One entry per model per sheet kind, ordered by model and then by kind; two models and
		// three kinds give six entries. Models with a null handler are skipped, and a handler that
		// is not a ModelDocSheetProvider makes the cast throw.
		List<ModelInfo> modelInfoListTemp = new ArrayList<IModelDocContext.ModelInfo>();
		for (IMFElement model : getModels()) {
			ModelDocSheetProvider modelDocSheetHandler = (ModelDocSheetProvider) model.getClipboardHandler();
			if (modelDocSheetHandler != null) {
				for (DocSheetKind sheetKind : getAvailableDocSheetKinds()) {
					String pageId = getPageIdOf(model, sheetKind);
					String fileName = mode.computeTargetFileName(pageId);
					modelInfoListTemp.add(new ModelInfo(model, pageId, sheetKind, modelDocSheetHandler, fileName));
				}
			}
		}
		this.modelInfoList = Collections.unmodifiableList(modelInfoListTemp);

		List<AppendixInfo> appendixInfoListTemp = new ArrayList<IModelDocContext.AppendixInfo>();
		// Appendix entries exist only when requested, one per appendix kind, each with a target
		// file name from the generation mode.
		if (generateAppendix) {
			for (AppendixInfoKind appendixInfoKind : getAppendixInfoKindValues()) {
				String id = appendixInfoKind.id;
				String fileName = mode.computeTargetFileName(id);
				appendixInfoListTemp.add(new AppendixInfo(id, fileName));
			}
		}
		this.appendixInfoList = Collections.unmodifiableList(appendixInfoListTemp);
	}

	@Override
	public void dispose() {
		// The field is cleared after disposal, so a second call does nothing. createIcons reads
		// the image data, so icons must be written before this runs.
		if (logoImage != null) {
			if (!logoImage.isDisposed()) {
				logoImage.dispose();
				logoImage = null;
			}
		}
	}

	public List<Item.ItemCommentDataType> getCommentDataTypes() {
		return this.commentDataTypes;
	}

	@Override
	public final IGenerationMode getMode() {
		return mode;
	}

	public final MFUIPlugin.ImageFormat getImageFormat() {
		return imageFormat;
	}

	public final Writer getLogWriter() {
		return log;
	}

	public final String getTitle() {
		return title;
	}

	@Override
	public final List<ModelInfo> getModelInfoList() {
		return modelInfoList;
	}

	@Override
	public final List<AppendixInfo> getAppendixInfoList() {
		return this.appendixInfoList;
	}

	public final Comparator<Object> getBaseObjectComparator() {
		return baseObjectComparator;
	}

	public final Comparator<IMFElement> getHierarchicalElementComparator() {
		return HIERARCHICAL_ELEMENT_COMPARATOR;
	}

	@Override
	public final ModelDoc createModelDoc(ModelInfo modelInfo, GenerationDocInfo generationDocInfo) {
		return doCreateModelDoc(this, modelInfo, generationDocInfo);
	}

	private final static ModelDoc doCreateModelDoc(
		AbstractModelDocContext modelDocContext,
		ModelInfo modelInfo,
		GenerationDocInfo generationDocInfo
	) {
		ModelDoc modelDoc = new ModelDoc(modelDocContext.title, generationDocInfo.getProjectRevision(), modelDocContext.getMode());
		ModelDocSheet page = modelInfo.modelDocSheetHandler.createModelDocSheet(modelInfo.model, modelInfo.id, modelDocContext, modelInfo.sheetKind);
		if (page != null) {
			// The provider must return a sheet of the requested kind, or this assertion fails.
			Assert.isTrue(
				modelInfo.sheetKind.equals(page.getSheetKind()),
				new StringBuilder("Page.kind='").append(page.getSheetKind()).append("  expected kind='").append(modelInfo.sheetKind).append("'").toString() //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			);
			modelDoc.addModelDocSheet(page);
		}
		return modelDoc;
	}

	/**
	 * Search recursively models in given diagram
	 *
	 * @param set the {@link Set} where put the search results
	 * @param diagramContent the {@link AbstractModelDocContext.DiagramContent}
	 */
	private final void searchDiagramModels(Set<IMFElement> set, DiagramContent diagramContent) {
		for (IMFElement child : diagramContent.getAllChildren()) {
			DiagramContent childDiagramContent = (child instanceof IMFElement) ? diagramContentMap.get(child) : null;
			if (childDiagramContent != null) {
				if (! set.contains(child) ) {
					set.add(child);
					searchDiagramModels(set, childDiagramContent);
				}
			}
		}
	}

	@Override
	public final String getIdentifier(IMFElement element) {
		String id = ids.get(element);
		if (id == null) {
			id = computeIdentifier(element);
			Assert.isTrue(!StringUtils.isBlank(id));
			ids.put(element, id);
		}

		return id;
	}

	protected abstract boolean useQNameAsIdentified(IMFElement element);

	private final String computeIdentifier(IMFElement element) {
		final String qName = element.getQName().getQualifiedName();
		final Class<? extends IMFElement> publicType = element.getPublicType();

		if (useQNameAsIdentified(element)) {
			return qName;
		} else {
			String id = StringUtils.replace(element.valueOf("@id"), Constants.ID_SEPARATOR_PATH, "_"); //$NON-NLS-1$ //$NON-NLS-2$

			if (!StringUtils.isEmpty(id)) {
				String baseId = id;
				// Copies all cached identifiers on each call, so the cost grows with the number of
				// identified elements.
				Set<String> alreadyUsedIds = Collections.unmodifiableSet(new HashSet<String>(ids.values()));
				int i = 0;
				// Suffixes always build on the original id: if "Order" and "Order_0" are taken,
				// the loop tries "Order_0" and then "Order_1", and returns "Order_1".
				while (alreadyUsedIds.contains(baseId)) {
					baseId = new StringBuilder().append(id).append("_").append(i).toString(); //$NON-NLS-1$
					i++;
				}
				return baseId;
			}
		}

		// For the first fallback element of a type the counter starts at 0 without incrementing,
		// so the results are qName0, then qName1, and so on.
		MutableInt c = extraIdCouterMap.get(publicType);
		if (c == null) {
			c = new MutableInt(0);
			extraIdCouterMap.put(publicType, c);
		} else {
			c.increment();
		}
		return new StringBuilder().append(qName).append(c.intValue()).toString();
	}

	/**
	 * Compute the page ID for given pair (model, sheetKind)
	 *
	 * @param model the input {@link IMFElement}
	 * @param sheetKind the input {@link DocSheetKind}
	 * @return the result String
	 */
	public final String computePageId(IMFElement model, DocSheetKind sheetKind) {
		return new StringBuilder()
			.append(sheetKind.pagePrefix)
			.append(getIdentifier(model))
			.toString()
		;
	}

	@Override
	public final IMFRootElement getProjectRootElement() {
		return rootElement;
	}

	public final List<IMFElement> getModels() {
		return models;
	}

	public final Collection<? extends IMFElement> getAvailableContainerModels() {
		return Collections.unmodifiableSet(containerModels);
	}

	/**
	 * Get the page identifier informed by the String value of properties
	 * <br><b>pagePrefix</b> and <b>element identifier</b>
	 *
	 * @param model the input {@link IMFElement}
	 * @param sheetKind the input {@link DocSheetKind}
	 * @return the result String value
	 */
	public final String getPageIdOf(IMFElement model, DocSheetKind sheetKind) {
		// sheetKind must be one of the available kinds, since an absent inner map makes the next
		// call throw; a model not in the list gives null.
		Map<IMFElement, String> map = pageIdMap.get(sheetKind);
		return map.get(model);
	}

	public final IMFElement getOwnerMainModel(IMFElement elem) {
		// The instanceof test also returns null for null, which ends the walk once it passes the
		// root.
		if (!( elem instanceof IMFElement )) {
			return null;
		}
		// Climbs parent by parent to the nearest ancestor, or the element itself, that is in the
		// models list; the lookup is a linear list search at each level.
		if (models.contains(elem)) {
			return elem;
		}
		return getOwnerMainModel(elem.getParentElement());
	}

	/**
	 * Returns an empty set when the element is not a known diagram model or the child element was
	 * never reached in that diagram.
	 */
	public final Collection<? extends IMFElement> getDiagramChildren(IMFElement diagramElement, IMFElement element) {
		Collection<? extends IMFElement> res = null;
		if (diagramElement instanceof IMFElement) {
			DiagramContent diagramContent = diagramContentMap.get(diagramElement);
			if (diagramContent != null) {
				res = diagramContent.getChildrenOf(element);
			}
		}
		if (res == null) {
			return Collections.emptySet();
		}
		return Collections.unmodifiableCollection(res);
	}

	public final Set<IMFElement> getDiagramModels() {
		// A snapshot copy, so later reads are not tied to the internal map.
		return Collections.unmodifiableSet(new HashSet<IMFElement>(diagramContentMap.keySet()));
	}

	@Override
	public final Set<IMFElement> getDiagramModels(IMFElement element) {
		// Elements that are not diagram models have no entry and get an empty set.
		Set<IMFElement> set = diagramModelsMap.get(element);
		if (set == null) {
			return Collections.emptySet();
		}
		return Collections.unmodifiableSet(set);
	}

	/**
	 * The first registration of a tag wins: later calls with the same tag keep the first image and
	 * return the same path. The path always ends in .png, whatever the configured image format.
	 */
	protected final String registerIconForTag(Image image, String tag) {
		String imgPath = tag2imgPathMap.get(tag);
		if (imgPath == null) {
			imgPath = new StringBuilder().append("icons/").append(tag).append(".png").toString(); //$NON-NLS-1$ //$NON-NLS-2$
			tag2imgPathMap.put(tag, imgPath);
			tag2imgMap.put(tag, image);
		}
		return imgPath;
	}

	@Override
	public final int createIcons(File targetDir) {
		return createIcons(this, targetDir);
	}

	/**
	 * Writes each registered non-null image under targetDir at its mapped path and creates parent
	 * folders as needed. The count covers only images that were saved. A failure is logged and
	 * skips that image only, and the stream is always closed in finally.
	 */
	private static int createIcons(AbstractModelDocContext modelDocContext, File targetDir) {
		int cnt = 0;
		for (Map.Entry<String, Image> entry : modelDocContext.getTag2imgMap().entrySet()) {
			String tag;
			Image image = entry.getValue();
			OutputStream outStream;
			if (image != null) {
				tag = entry.getKey();
				outStream = null;
				try {
					String imgPath = modelDocContext.getTag2imgPathMap().get(tag);
					if (!StringUtils.isBlank(imgPath)) {
						File imageFile = new File(targetDir, imgPath);
						imageFile.getParentFile().mkdirs();
						ImageLoader imageLoader = new ImageLoader();
						imageLoader.data = new ImageData[] { image.getImageData() };
						outStream = new BufferedOutputStream(new FileOutputStream(imageFile));
						imageLoader.save(outStream, 5); // SWT PNG format
						cnt++;
					}
				} catch (Exception e) {
					Logs.logError(e, MFPlugin.getDefault().getBundle());
				} finally {
					IOUtils.closeQuietly(outStream);
				}
			}
		}
		return cnt;
	}

	public final Map<String, String> getTag2imgPathMap() {
		return tag2imgPathMap;
	}

	public final Map<String, Image> getTag2imgMap() {
		return tag2imgMap;
	}

	private final boolean hasAComment(final IMFElement model) {
		// The text of the Description child is checked first; after that, each comment data type's
		// XPath is wrapped in string(...) so valueOf yields its text.
		if (StringUtils.isNotBlank(model.valueOf("string(Description)"))) {
			return true;
		}
		IMFRootElement rootElement = model.getRootElement();
		for (Item.ItemCommentDataType dataType : getCommentDataTypes()) {
			if (StringUtils.isNotBlank(model.valueOf(new StringBuilder().append("string(").append(dataType.getCommentXPath(rootElement)).append(")").toString()))) { //$NON-NLS-1$ //$NON-NLS-2$
				return true;
			}
		}
		return false;
	}

	@Override
	public final void checkAnchorsForCommentedElements() {
		List<String> missingAnchors = new ArrayList<String>();

		Set<IMFElement> commentedElements = new HashSet<IMFElement>();
		for (IMFElement model : getModels()) {
			if (hasAComment(model)) {
				commentedElements.add(model);
			}
			for (IMFElement element : model.selectElements(".//*")) { //$NON-NLS-1$
				if (hasAComment(element)) {
					commentedElements.add(element);
				}
			}
		}

		for (IMFElement commentedElement : commentedElements) {
			if (commentedElement instanceof IMFElement) {
				String xPath = commentedElement.getXPath();
				boolean found = false;
				// Stops at the first sheet kind in which the element has an anchor.
				for (int i=0 ; !found && i<getAvailableDocSheetKinds().length ; i++) {
					DocSheetKind sheetKind = getAvailableDocSheetKinds()[i];
					found |= getAnchorReference(getAnchorReferenceTemp(commentedElement, sheetKind)) != null;
				}
				if (!found) {
					missingAnchors.add(new StringBuilder().append(xPath).append(" ").append(getText(commentedElement)).toString()); //$NON-NLS-1$
				}
			}
		}

		if (missingAnchors.isEmpty()) {
			return;
		}
		Collections.sort(missingAnchors);
		String msg = new StringBuilder().append("The following commented elements do not have anchors:\n").append(StringUtils.join(missingAnchors, '\n')).toString(); //$NON-NLS-1$
		try {
			getLogWriter().write(msg);
		} catch (Throwable e) {
			System.err.println(msg);
		}
	}

	/**
	 * @return the map from tmp-anchor code (and custom anchor key) to the pair (pageId, anchorName)
	 */
	@Override
	public final Map<String, String[]> getAnchorReferenceDecoderMap() {
		// Includes only codes whose target anchor has been placed. Custom anchors are added under
		// their own keys and would replace a code entry with the same key.
		Map<String, String[]> map = new HashMap<String, String[]>();
		for (String code : anchorReferenceDecoderInvMap.keySet()) {
			Pair<String, String> pair = getAnchorReference(code);
			if (pair != null) {
				map.put(code, new String[] { pair.first, pair.second });
			}
		}
		for (Map.Entry<String, Pair<String, String>> entry : customAnchorMap.entrySet()) {
			Pair<String, String> pair = entry.getValue();
			map.put(entry.getKey(), new String[] { pair.first, pair.second });
		}
		return map;
	}

	/**
	 * @param key the key under which the custom anchor is registered
	 * @param customAnchor the custom anchor to place
	 * @param pageId the ID of the page where place the custom anchor
	 */
	public final void placeAnchor(String key, String customAnchor, String pageId) {
		// A duplicate key fails the assertion, which is caught and logged here, so the first
		// registration stays and the caller gets no exception; failures while writing the log are
		// ignored.
		try {
			Pair<String, String> newPair = new Pair<String, String>(pageId, customAnchor);
			Pair<String, String> oldPair = customAnchorMap.get(key);
			Assert.isTrue(oldPair == null, "Custom anchor already registered");
			customAnchorMap.put(key, newPair );
		} catch (Throwable px) {
			try {
				String msg = new StringBuilder().append("Exception placing anchor key='").append(key).append("' pageId='").append(pageId).append("' customAnchor='").append(customAnchor).append("'").toString();
				log.write(new StringBuilder().append("\n# ").append(msg).append("\n").toString());
				log.write(new StringBuilder().append(ExceptionUtils.getFullStackTrace(px)).append("\n").toString());
			} catch (Throwable e1) {
			}
		}
	}

	/**
	 * @param sectionType the section type
	 * @param element the input {@link IMFElement}
	 * @param pageId the ID of the page where place the anchor
	 * @param sheetKind the {@link DocSheetKind} of the page
	 * @return the anchor name
	 */
	public final String placeAnchor(final String sectionType, final IMFElement element, final String pageId, final DocSheetKind sheetKind) {
		// Never throws. Any failure in doPlaceAnchor is logged, including the element identifier
		// when it can still be computed, and null is returned instead of an anchor name.
		try {
			return doPlaceAnchor(sectionType, element, pageId, sheetKind);
		} catch (Throwable px) {
			try {
				String elementId = "";
				try {
					elementId = getIdentifier(element);
				} catch (Throwable e) {}
				String msg = new StringBuilder()
				.append("Exception placing anchor elementId='").append(elementId)
				.append("'  sectionType='").append(sectionType).append("'  pageId='").append(pageId)
				.append("'  sheetKind='").append(sheetKind).append("'")
				.toString()
				;
				log.write(new StringBuilder().append("\n# ").append(msg).append("\n").toString());
				log.write(new StringBuilder().append(ExceptionUtils.getFullStackTrace(px)).append("\n").toString());
			} catch (Throwable e) {
			}
			return null;
		}
	}

	/**
	 * Core method used by <br>'public String placeAnchor(...)'; it fails on invalid or already registered anchors.
	 *
	 * @param sectionType -
	 * @param element -
	 * @param pageId -
	 * @param sheetKind -
	 * @return -
	 */
	private final String doPlaceAnchor(final String sectionType, final IMFElement element, final String pageId, final DocSheetKind sheetKind) {
		// The identifier is computed, and cached, before any check, so it is assigned even when
		// placement then fails.
		String elementId = getIdentifier(element);

		Assert.isTrue(!StringUtils.isBlank(pageId));

		Map<IMFElement, String> map = pageIdMap.get(sheetKind);
		Assert.isNotNull(map, new StringBuilder("Map not found for kind ").append(sheetKind).toString());

		// The pageId must be one of the page ids computed for this sheet kind; this is a linear
		// scan over the values.
		Assert.isTrue(
			map.values().contains(pageId),
			new StringBuilder().append("PageId '").append(pageId).append("' not found in available ids set").toString() //$NON-NLS-1$ //$NON-NLS-2$
		);

		Map<IMFElement, Pair<String, String>> sheetAnchorNames = anchorNameMap.get(sheetKind);
		Pair<String, String> oldAnchor = sheetAnchorNames.get(element);

		// The anchor name is sectionType, the kind's anchor prefix and the identifier, with colons
		// replaced by underscores; for example "S", "_a_" and "m:x" give "S_a_m_x".
		String newAnchorName = new StringBuilder()
		.append(sectionType)
		.append(sheetKind.anchorPrefix)
		.append(elementId)
		.toString()
		;
		newAnchorName = StringUtils.replace(newAnchorName, ":", "_"); //$NON-NLS-1$ //$NON-NLS-2$

		// An element can be anchored only once per sheet kind; a second attempt fails here, and
		// the message reports both the old and the new location.
		Assert.isTrue(
			oldAnchor == null,
			new StringBuilder("Cannot register element having elementId='").append(elementId).append("' " ).append(" with '").append(pageId).append("#").append(newAnchorName).append("'")
			.append(" because already registered with '")
			.append(oldAnchor != null ? oldAnchor.first : "").append("#").append(oldAnchor != null ? oldAnchor.second : "")
			.append("'")
			.toString()
		);

		sheetAnchorNames.put(element, new Pair<String, String>(pageId, newAnchorName));
		return newAnchorName;
	}

	/**
	 * Compute a unique tmpAnchor for element and sheetKind
	 *
	 * @param elementToRef
	 * @param sheetKind
	 * @return unique tmp-anchor code
	 */
	public final String getAnchorReferenceTemp(IMFElement elementToRef, DocSheetKind sheetKind) {
		// The same (element, sheetKind) pair always gets the same code, which depends on Pair's
		// equals and hashCode. New codes are the counter in lowercase hex, left padded to 8
		// digits, so counter 26 gives "0000001a". A code can be handed out before its anchor is
		// placed.
		Pair<IMFElement, DocSheetKind> key = new Pair<IMFElement, DocSheetKind>(elementToRef, sheetKind);
		String code = anchorReferenceDecoderMap.get(key);
		if (code == null) {
			code = StringUtils.leftPad(Integer.toHexString(anchorReferenceDecoderCounter), 8, "0"); //$NON-NLS-1$
			anchorReferenceDecoderCounter++;
			anchorReferenceDecoderMap.put(key, code);
			Assert.isTrue(anchorReferenceDecoderInvMap.get(code) == null);
			anchorReferenceDecoderInvMap.put(code, key);
		}
		return code;
	}

	/**
	 * @param code tmp-anchor code
	 * @return (pageId, anchorName-pair) of tmp. reference code
	 */
	public final Pair<String, String> getAnchorReference(String code) {
		// An unknown code fails the assertion. A known code whose anchor has not been placed yet
		// returns null.
		Pair<IMFElement, DocSheetKind> key = anchorReferenceDecoderInvMap.get(code);
		Assert.isNotNull(key, new StringBuilder("Anchor not found for temp ref code '").append(code).append("'").toString());

		return computeAnchorReference(key.first, key.second);
	}

	/**
	 * Compute the anchor reference to <i>elementToRef</i> for <i>sheetKind</i>.
	 *
	 * @param elementToRef - a {@link IMFElement}
	 * @param sheetKind - a {@link DocSheetKind}
	 * @return the anchor name
	 */
	private final Pair<String, String> computeAnchorReference(IMFElement elementToRef, DocSheetKind sheetKind) {
		// Returns null when the kind has no anchor map or the element has no anchor in it.
		Map<IMFElement, Pair<String, String>> sheetAnchorNames = anchorNameMap.get(sheetKind);
		return (sheetAnchorNames != null) ? sheetAnchorNames.get(elementToRef) : null;
	}

	@Override
	public final Map<String, Map<String, String>> getElementId2AnchorNames() {
		Map<String, Map<String, String>> result = new HashMap<String, Map<String,String>>();

		for (DocSheetKind sheetKind : getAvailableDocSheetKinds()) {
			Map<IMFElement, Pair<String, String>> sheetAnchorNames = anchorNameMap.get(sheetKind);
			result.put(sheetKind.identifier, getElementId2AnchorNames(sheetAnchorNames));
		}

		Map<String, String> map = new HashMap<String, String>();
		for (Map.Entry<String, Pair<String, String>> entry : customAnchorMap.entrySet()) {

			String key = entry.getKey();
			Pair<String, String> anchor = entry.getValue();

			String oldValue = map.get(key);
			String newValue = new StringBuilder()
				.append(anchor.first)
				.append("#")
				.append(anchor.second)
				.toString();
			Assert.isTrue(oldValue == null, new StringBuilder()
				.append("Element key='").append(key).append("' already read: ")
				.append("oldValue=")
				.append("'").append(oldValue).append("'")
				.append(" ")
				.append("newValue=")
				.append("'").append(newValue).append("'")
				.toString()
			);

			map.put(key, newValue);
		}
		result.put("CUSTOM_ANCHORS", map);

		return result;
	}

	/**
	 * Two anchored elements that share an identifier, which can happen with qualified-name
	 * identifiers, fail the assertion. A null input gives an empty map.
	 */
	private final Map<String, String> getElementId2AnchorNames(Map<IMFElement, Pair<String, String>> sheetAnchorNames) {
		Map<String, String> map = new HashMap<String, String>();
		if (sheetAnchorNames != null) {
			for (Map.Entry<IMFElement, Pair<String, String>> entry : sheetAnchorNames.entrySet()) {
				Pair<String, String> anchor = entry.getValue();
				IMFElement element = entry.getKey();

				String elementId = getIdentifier(element);
				String oldValue = map.get(elementId);
				String newValue = new StringBuilder()
					.append(anchor.first)
					.append("#")
					.append(anchor.second)
					.toString();
				Assert.isTrue(oldValue == null, new StringBuilder()
					.append("Element elementId='").append(elementId).append("' already read: ")
					.append("oldValue=")
					.append("'").append(oldValue).append("'")
					.append(" ")
					.append("newValue=")
					.append("'").append(newValue).append("'")
					.toString()
				);

				map.put(elementId, newValue);
			}
			return map;
		} else {
			return map;
		}
	}

	/**
	 * Obtain the list of models and diagram object selected according to currently input selection
	 *
	 * @param selectedElements the input {@link List} of {@link IMFElement} selected by user
	 * @param elementsToSkip the {@link Set} of {@link IMFElement} to exclude from the final result
	 * @param comparator the default {@link Comparator}
	 * @return the {@link Pair} of the sorted {@link List} of models and the {@link Set} of diagram models
	 */
	protected static final Pair<List<IMFElement>, Set<IMFElement>> getElements(
		List<IMFElement> selectedElements,
		Set<IMFElement> elementsToSkip,
		final Comparator<Object> comparator
	) {
		// Uses the provider list from the first selected element's handler, which must be an
		// AbstractMFClipboardHandler. It selects the descendants of each selected element that
		// match any provider's XPath condition, plus the selected elements themselves. Elements to
		// skip are removed together with their descendants. A null or empty selection gives empty,
		// modifiable collections.
		Pair<List<IMFElement>, Set<IMFElement>> result;
		if (selectedElements != null && !selectedElements.isEmpty()) {
			List<ModelDocSheetProvider> modelDocSheetHandlerList = (selectedElements == null) ? null : ((AbstractMFClipboardHandler) selectedElements.get(0).getClipboardHandler()).getModelDocSheetHandlerList();

			Set<IMFElement> tempModels = new HashSet<IMFElement>();
			List<String> xPathConditions = new ArrayList<String>();
			StringBuilder sb = new StringBuilder();
			for (ModelDocSheetProvider modelDocSheetHandler : modelDocSheetHandlerList) {
				sb
				.append('(')
				.append(modelDocSheetHandler.getXPathCondition())
				.append(')')
				;
				xPathConditions.add(sb.toString());
				sb.setLength(0);
			}
			String xPath = sb
			.append(".//*[") //$NON-NLS-1$
			.append(StringUtils.join(xPathConditions, " or "))
			.append("]")
			.toString()
			;

			Set<IMFElement> nodes;
			for (IMFElement inputElement : selectedElements) {
				nodes = new HashSet<IMFElement>(inputElement.selectElements(xPath));
				nodes.add(inputElement);
				tempModels.addAll(nodes);
			}

			if (elementsToSkip != null && !elementsToSkip.isEmpty()) {
				Set<IMFElement> allElementsToSkip = Sets.newHashSet(elementsToSkip);
				for (IMFElement e: elementsToSkip) {
					allElementsToSkip.addAll(e.selectElements(".//*"));
				}
            tempModels.removeAll(allElementsToSkip);
			}

			List<IMFElement> models = new ArrayList<IMFElement>(tempModels);
			// Sort models by their position in the element hierarchy
			java.util.Collections.sort(models, new Comparator<IMFElement>() {
				public int compare(IMFElement o1, IMFElement o2) {
					IMFElement p1 = o1.getParentElement();
					IMFElement p2 = o2.getParentElement();
					if (p1 == p2) {
						return comparator.compare(o1, o2);
					}
					List<IMFElement> pList1 = getParentsToRoot(o1);
					List<IMFElement> pList2 = getParentsToRoot(o2);
					int pListSize1 = pList1.size();
					int pListSize2 = pList2.size();
					boolean flag = pListSize1 < pListSize2;
					List<IMFElement> shortList = flag ? pList1 : pList2;
					List<IMFElement> longList = flag ? pList2 : pList1;
					int factor = flag ? 1 : -1;
					for (int i=0 ; i<shortList.size() ; i++) {
						IMFElement n1 = shortList.get(i);
						IMFElement n2 = longList.get(i);
						if (n1 != n2) {
							return factor * comparator.compare(n1, n2);
						}
					}
					return -1 * factor;
				}

				private List<IMFElement> getParentsToRoot(IMFElement elem) {
					List<IMFElement> list = new ArrayList<IMFElement>();
					while (elem != null) {
						list.add(0, elem);
						elem = elem.getParentElement();
					}
					return list;
				};
			});

			// Each model's handler must be a ModelDocSheetProvider; models whose provider reports
			// a diagram become the diagram models.
			Set<IMFElement> diagramModels = new HashSet<IMFElement>();
			for (IMFElement model : models) {
				ModelDocSheetProvider modelDocSheetHandler = (ModelDocSheetProvider) model.getClipboardHandler();
				if (modelDocSheetHandler.hasDiagram()) {
					diagramModels.add(model);
				}
			}

			result = new Pair<List<IMFElement>, Set<IMFElement>>(
				Collections.unmodifiableList(models),
				Collections.unmodifiableSet(diagramModels)
			);
		} else {
			result = new Pair<List<IMFElement>, Set<IMFElement>>(new ArrayList<IMFElement>(), new HashSet<IMFElement>());
		}
		return result;
	}

	/**
	 * The subclass list must be modifiable, because GENERAL is inserted first and APPEARANCE
	 * appended last. A null result is not cached, so createModelDocAttributeTypes is called again
	 * on the next request.
	 */
	public final List<ModelDocAttributeType> getModelDocAttributeTypes() {
		if (modelDocAttributeTypes == null) {
			modelDocAttributeTypes = createModelDocAttributeTypes();
			if (modelDocAttributeTypes != null) {
				modelDocAttributeTypes.add(0, ModelDocAttributeType.GENERAL);
				modelDocAttributeTypes.add(ModelDocAttributeType.APPEARANCE);
			}
		}
		return modelDocAttributeTypes;
	}

	public final ModelDocAttributeType getModelDocAttributeType(String name) {
		if (name == null) {
			return null;
		}
		// The name lookup is built once, on the first non-null name, and keyed by enum name(); a
		// later type with the same name replaces an earlier one.
		if (modelDocAttributeTypeMap == null) {
			modelDocAttributeTypeMap = new HashMap<String, ModelDocAttributeType>();
			for (ModelDocAttributeType modelDocAttributeType : getModelDocAttributeTypes()) {
				modelDocAttributeTypeMap.put(modelDocAttributeType.name(), modelDocAttributeType);
			}
		}
		return modelDocAttributeTypeMap.get(name);
	}

	/**
	 * Create the modifiable list of {@link ModelDocAttributeType} for this context;
	 * the general and appearance types are added around it by {@link #getModelDocAttributeTypes()}.
	 *
	 * @return the {@link List} of {@link ModelDocAttributeType}
	 */
	protected abstract List<ModelDocAttributeType> createModelDocAttributeTypes();

}
