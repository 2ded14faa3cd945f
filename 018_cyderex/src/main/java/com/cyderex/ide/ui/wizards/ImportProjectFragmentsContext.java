/*
 * Gathers everything needed to copy parts of one workspace web project's model into another. The
 * constructor loads the source model, indexes the ids of the target model, and builds two trees of
 * places where fragments can land. It also reads both projects' dependency settings and compares
 * their locale bundle files entry by entry. Callers then set an id prefix and register couplings
 * from source ids to target ids. After that, computeFragments copies the DOM of each coupled
 * source element, looked up by its prefixed id. Once dispose has run, every accessor that calls
 * checkNotDisposed throws.
 */
package com.cyderex.ide.ui.wizards;

import com.cyderex.commons.collections.SortedProperties;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFIdProvider;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFException;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.operations.AbstractMFClipboardHandler;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.IMFSaveProcessor;
import com.cyderex.commons.mf.model.IModelPersister;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.commons.startup.commons.MFDebugHelper;
import com.cyderex.commons.startup.commons.UnmodifiablePair;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.core.modeldoc.WebMLDocAttributeType;
import com.cyderex.ide.core.operations.AttributeClipboardHandler;
import com.cyderex.ide.core.operations.ContextParameterClipboardHandler;
import com.cyderex.ide.core.operations.EntityClipboardHandler;
import com.cyderex.ide.core.operations.RelationshipClipboardHandler;
import com.cyderex.ide.core.operations.RelationshipRoleClipboardHandler;
import com.cyderex.ide.model.IArea;
import com.cyderex.ide.model.IJob;
import com.cyderex.ide.model.ILocale;
import com.cyderex.ide.model.IModulePackage;
import com.cyderex.ide.model.IModuleView;
import com.cyderex.ide.model.IPort;
import com.cyderex.ide.model.IServiceView;
import com.cyderex.ide.model.ISiteView;
import com.cyderex.ide.model.IWebModel;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;
import com.cyderex.ide.units.core.IUnitPropertyHolder;

import java.io.IOException;
import java.io.InputStream;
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

import org.apache.commons.collections.Factory;
import org.apache.commons.collections.map.MultiValueMap;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.graphics.Image;
import org.xml.sax.SAXException;

public class ImportProjectFragmentsContext {
	/**
	 * Written as the name of a newly created ModuleView in registerCoupling; with " (New)"
	 * appended it also labels the candidate node offered in the missing-modules tree.
	 */
	private static final String NEW_IMPORTED_MODULE_VIEW_NAME = "Imported Modules";
	/**
	 * The constructor appends the first free index to this prefix: if ipfmov1 and ipfmov2 already
	 * exist in the target model, the candidate id becomes ipfmov3.
	 */
	private static final String MISSING_MODULES_TARGET_PREFIX = "ipfmov";
	/**
	 * Ids that computeOldId2newIdMap copies unchanged instead of prefixing; built once in the
	 * static block below and read-only afterwards.
	 */
	static final Collection<String> RESERVED_IDS;
	
	/**
	 * Set in the finally block of dispose, so it stays true even when dispose throws.
	 */
	private boolean disposed;
	
	public final IProject targetProject;
	public final TargetNode targetNodes;
	public final TargetNode missingModulesTargetNodes;
	public final IProject sourceProject;
	/**
	 * The only target id for which registerCoupling may create a new ModuleView folder with its
	 * own Properties.wr.
	 */
	public final String candidatedNewDefaultMissingModulesTargetId;
	public final String candidatedNewDefaultMissingModulesTargetName;
	
	private final boolean enableSourceProjectDependencies;
	private final boolean enableTargetProjectDependencies;
	/**
	 * Existing projects referenced by the target; filled only when the target's dependency flag is
	 * on, otherwise left empty.
	 */
	private final Collection<IProject> targetProjectDependencies;
	private final SortedProperties props;
	private String idPrefix;
	/**
	 * Values already stored in props, treated as prefixes taken by earlier imports;
	 * isAvailableIdPrefix rejects any of them.
	 */
	private final Collection<Object> alreadyUsedIdPrefix;
	private IWebProject sourceRootElement;
    /**
     * Built on the first call to getOldId2newIdMap and kept afterwards, so setIdPrefix has to be
     * called before that first call for the map to use the chosen prefix.
     */
    private Map<String, String> oldId2newIdMap;
	/**
	 * Cleared and refilled on each call to updateMissingRequiredProjects.
	 */
	private final Collection<IProject> missingRequiredProjects = new HashSet<IProject>();
	/**
	 * Charset of the source Model.wr; also used to encode the Properties.wr that registerCoupling
	 * writes into the target.
	 */
	private final String encoding;
	final Map<String, String> sourceIdsMap;
	/**
	 * Keyed by source id, so each source element can be coupled to at most one target.
	 */
	private final Map<String, Coupling> couplingsMap = new HashMap<String, Coupling>();
	/**
	 * Keyed by target bundle file; the pair holds first the entries the target file already has,
	 * then the source entries whose key it lacks.
	 */
	private final Map<IFile, UnmodifiablePair<Collection<Element>, Collection<Element>>> missingBundleEntries;
	
	static {
		// Merges the reserved ids of the five clipboard handlers into one set; duplicates across
		// handlers collapse.
		final Collection<String> reservedIdsTemp = new HashSet<String>();
		reservedIdsTemp.addAll(ContextParameterClipboardHandler.RESERVED_IDS);
		reservedIdsTemp.addAll(AttributeClipboardHandler.RESERVED_IDS);
		reservedIdsTemp.addAll(EntityClipboardHandler.RESERVED_IDS);
		reservedIdsTemp.addAll(RelationshipClipboardHandler.RESERVED_IDS);
		reservedIdsTemp.addAll(RelationshipRoleClipboardHandler.RESERVED_IDS); 
		RESERVED_IDS = Collections.unmodifiableCollection(reservedIdsTemp);
	}
	
	public ImportProjectFragmentsContext(final IProject sourceProject, final IProject targetProject, final SortedProperties props,
			final IProgressMonitor monitor) throws MFException, CoreException {
		// Counts down with each worked call, and the asserts check that it never drops below zero.
		int monitorSize = 3;
		if (monitor != null) {
			monitor.beginTask("Loading project ", monitorSize);
		}
		this.sourceProject = sourceProject;
		Assert.isNotNull(sourceProject);
		Assert.isTrue(sourceProject.exists() && sourceProject.isAccessible());
		this.targetProject = targetProject;
		Assert.isNotNull(targetProject);
		Assert.isTrue(targetProject.exists() && targetProject.isAccessible());
		this.props = props;
		this.alreadyUsedIdPrefix = new HashSet<Object>(this.props.values());
		// Whatever prefix is current is taken out of the used set, so isAvailableIdPrefix accepts
		// it again.
		this.alreadyUsedIdPrefix.remove(this.getIdPrefix());
		
		// Load source Project
		if (monitor != null) {
			monitor.subTask(sourceProject.getName());
		}
		// Model.wr is expected at the project root; if it is absent, findMember returns null and
		// the charset lookup on the next line throws.
		final IFile modelFile = (IFile) sourceProject.findMember("Model.wr");
		this.encoding = modelFile.getCharset();
        // The source model is loaded under the "webml" model id and kept until dispose.
        this.sourceRootElement = (IWebProject) MFUIPlugin.getDefault().createModel(modelFile, "webml", false, null);
		Assert.isNotNull(this.sourceRootElement, new StringBuilder("Cannot load WebProject from ").append(modelFile).toString());
		if (monitor != null) {
			monitor.worked(1);
			Assert.isTrue(--monitorSize >= 0);
			monitor.subTask(StringUtils.EMPTY);
		}

		// Compute targetProject sourceIdsMap
		if (monitor != null) {
			monitor.subTask(targetProject.getName());
		}
        final Map<String, String> sourceIdsMapTemp = new HashMap<String, String>();
		final IWebProject targetWebProject = this.loadTargetWebProject();
		// Each element that carries an id contributes one pair to the map; a repeated id or final
		// id stops construction through the asserts.
		for (final IMFElement element : targetWebProject.getElementsWithId()) {
            final String id = element.valueOf("@id");
            final String finalId = element.getFinalId();
			Assert.isTrue(!sourceIdsMapTemp.containsKey(id));
			Assert.isTrue(!sourceIdsMapTemp.containsValue(finalId));
			sourceIdsMapTemp.put(id, finalId);
		}
		this.sourceIdsMap = Collections.unmodifiableMap(sourceIdsMapTemp);
		if (monitor != null) {
			monitor.worked(1);
			Assert.isTrue(--monitorSize >= 0);
			monitor.subTask(StringUtils.EMPTY);
		}
		
		// Compute default missing modules moduleView
		int index = 1;
		while (targetWebProject.getElementById(new StringBuilder(MISSING_MODULES_TARGET_PREFIX).append(index).toString()) != null) {
			++index;
		}
		this.candidatedNewDefaultMissingModulesTargetId = new StringBuilder(MISSING_MODULES_TARGET_PREFIX).append(index).toString();
		this.candidatedNewDefaultMissingModulesTargetName = NEW_IMPORTED_MODULE_VIEW_NAME + " (New)"; // nlsNot

		// Compute DOM-tree of target nodes
		this.targetNodes = TargetNode.computeTargetNodes(targetWebProject, null, null);

		// Compute DOM-tree of target nodes skipping Site/Service View elements
		final Set<String> tagsToSkipForMissingModulesTargetNodes = new HashSet<String>();
        tagsToSkipForMissingModulesTargetNodes.add("SiteView");
        tagsToSkipForMissingModulesTargetNodes.add("ServiceView");
		this.missingModulesTargetNodes = TargetNode
				.computeTargetNodes(targetWebProject.getWebModel(), tagsToSkipForMissingModulesTargetNodes,
						new TargetNode(this.candidatedNewDefaultMissingModulesTargetId, this.candidatedNewDefaultMissingModulesTargetName,
								WebMLElementLabelProvider.INSTANCE.getGenericImage(IModuleView.class), "ModuleView",
                                new ArrayList<TargetNode>()));

		// Compute disabled and enabled source and target project dependencies
		this.enableTargetProjectDependencies =  "true".equals(targetWebProject.valueOf("@enableProjectDependencies")); //nlsNot
        this.enableSourceProjectDependencies = "true".equals(this.sourceRootElement.valueOf("@enableProjectDependencies")); //nlsNot
		this.targetProjectDependencies = new HashSet<IProject>();
		// Referenced projects are collected only when the target enables dependencies; null
		// entries and projects that no longer exist are dropped.
		if (this.enableTargetProjectDependencies) {
			final IProject[] depTargetProjects = this.targetProject.getReferencedProjects();
			if (depTargetProjects != null) { 
				for (final IProject prj: depTargetProjects) {
					if (prj != null && prj.exists()) {
						this.targetProjectDependencies.add(prj);
					}
				}
			}
		}
		
		// Compute missing bundles
		this.missingBundleEntries = new HashMap<IFile, UnmodifiablePair<Collection<Element>, Collection<Element>>>();
		final Map<IFile, Map<String, Element>> targetProjectBundles = getUsedBundleFiles(targetProject, targetWebProject);
		final Map<IFile, Map<String, Element>> sourceProjectBundles = getUsedBundleFiles(sourceProject, this.sourceRootElement);
		for (final IFile sourceBundleFile: sourceProjectBundles.keySet()) {
			// The target file is matched by name under Config/, whether or not the target model
			// declares that locale.
			final IFile targetBundleFile = targetProject.getFile(new StringBuilder("Config/").append(sourceBundleFile.getName()).toString()); //nlsNot
			// Reuses the entries already loaded when the target declares the locale. If the file
			// exists but is not declared, it is loaded now; if the file is missing, get returns
			// null.
			final Map<String, Element> targetBundleMap = targetProjectBundles.containsKey(targetBundleFile) || !targetBundleFile.exists()
					? targetProjectBundles.get(targetBundleFile) : loadBundleEntries(targetBundleFile);
			final Collection<Element> currentEntries = targetBundleMap != null? new HashSet<Element>(targetBundleMap.values()): new HashSet<Element>();
			final Map<String, Element> sourceBundleMap = sourceProjectBundles.get(sourceBundleFile);
            final Collection<Element> missingEntries = new HashSet<Element>();
			// A bundle file that is missing from the target adds no entry, so only files that
			// already exist there can be reported.
			if (targetBundleFile != null && targetBundleFile.exists()) {
				for (final Map.Entry<String, Element> sourceEntry: sourceBundleMap.entrySet()) {
					if (!targetBundleMap.containsKey(sourceEntry.getKey())) {
						missingEntries.add(sourceEntry.getValue());
					}
				}
			}
			// Files with nothing missing are left out of the result entirely.
			if (!missingEntries.isEmpty()) {
				this.missingBundleEntries.put(targetBundleFile, new UnmodifiablePair<Collection<Element>, Collection<Element>>(currentEntries, missingEntries));
			}
		}
	}

	public final IWebProject getSourceRootElement() {
		this.checkNotDisposed();
        return this.sourceRootElement;
	}

	/**
	 * Picks the child tags that may be placed under the given kind of target, then collects every
	 * source element with one of those tags. A target name not listed here leaves the tag set
	 * empty, and both the returned map and the returned collection come back empty.
	 */
	public final UnmodifiablePair<MultiValueMap, Collection<IMFElement>> computeAvailableSourceElementsTree(final String targetQualifiedName) {
		final Collection<String> tags = new HashSet<String>();
        if ("WebModel".equals(targetQualifiedName)) {
            tags.add("SiteView");
            tags.add("ServiceView");
            tags.add("ModuleView");
        } else if ("SiteView".equals(targetQualifiedName) || "Area".equals(targetQualifiedName)) {
            tags.add("Area");
            tags.add("OperationGroup");
            tags.add("TopLevelPage");
        } else if ("ServiceView".equals(targetQualifiedName)) {
            tags.add("Port");
            tags.add("Job");
        } else if ("Port".equals(targetQualifiedName) || "Job".equals(targetQualifiedName)) {
            tags.add("OperationGroup");
        } else if ("ModuleView".equals(targetQualifiedName) || "ModulePackage".equals(targetQualifiedName)) {
            tags.add("ContentModule");
            tags.add("OperationModule");
            tags.add("HybridModule");
            tags.add("ModulePackage");
        }
		final Collection<IMFElement> availableElements = new HashSet<IMFElement>();
		final IMFRootElement rootElement = this.getSourceRootElement();
		for (final String tag: tags) {
			availableElements.addAll(rootElement.getElementsByQName(tag));
		}
		// The factory creates a HashSet for each key, so putting the same child under the same
		// parent twice stores it only once.
		final MultiValueMap map = MultiValueMap.decorate(new HashMap(), new Factory() {
			public Object create() {
				return new HashSet<IMFElement>();
			}
		});
		for (final IMFElement availableElement : availableElements) {
			fillAvailableElementsMap(availableElement, map);
		}
		return new UnmodifiablePair<MultiValueMap, Collection<IMFElement>>(map, availableElements);
	}

	/**
	 * Records each parent-to-child link from the element up to the model root, so the map holds
	 * the whole path down to every candidate. For an Area inside a SiteView inside the WebModel,
	 * it stores SiteView→Area, WebModel→SiteView and so on upward, and stops at an element with no
	 * parent.
	 */
	private static void fillAvailableElementsMap(final IMFElement availableElement, final MultiValueMap map) {
		final IMFElement parent = availableElement.getParentElement();
		if (parent == null) {
			return;
		}
		map.put(parent, availableElement);
		fillAvailableElementsMap(parent, map);
	}

	public boolean isDisposed() {
		return this.disposed;
	}

	/**
	 * A second call throws from checkNotDisposed, but the finally block still leaves the context
	 * marked as disposed.
	 */
	public final void dispose() {
		try {
			this.checkNotDisposed();
			this.sourceRootElement = null;
			if (this.alreadyUsedIdPrefix != null) {
				this.alreadyUsedIdPrefix.clear();
			}
		} finally {
			this.disposed = true;
		}
	}
	
	private void checkNotDisposed() {
		if (this.disposed) {
			throw new RuntimeException(new StringBuilder(ImportProjectFragmentsContext.class.getSimpleName()).append(" is disposed").toString());
		}
	}

	/**
	 * Derives the bundle file name from each locale of the web model. Language "en" with country
	 * "US" gives Config/ProjectBundle_en_US.xml; an empty country gives
	 * Config/ProjectBundle_en.xml. Files that do not exist are skipped, and the returned map is
	 * read-only.
	 */
	private static final Map<IFile, Map<String, Element>> getUsedBundleFiles(final IProject project, final IWebProject rootElement) {
		final Map<IFile, Map<String, Element>> map = new HashMap<IFile, Map<String, Element>>();
		for (final ILocale locale: rootElement.getWebModel().getLocaleList()) {
			String language = locale.valueOf("@language"); //nlsNot
			String country = locale.valueOf("@country"); //nlsNot
			String bundleFileName = new StringBuilder("Config/ProjectBundle_").append(language).toString(); //nlsNot
			if (!country.equals(StringUtils.EMPTY)) {
				bundleFileName = new StringBuilder(bundleFileName).append('_').append(country).toString();
			}
			bundleFileName = new StringBuilder(bundleFileName).append(".xml").toString(); //nlsNot
			final IFile bundleFile = project.getFile(bundleFileName);
			if (bundleFile != null && bundleFile.exists()) {
				final Map<String, Element> content = loadBundleEntries(bundleFile);
				map.put(bundleFile, content);
			}
		}
		return Collections.unmodifiableMap(map);
	}
	
	/**
	 * Reads the direct Entry children of the bundle's root into a map keyed by their key
	 * attribute. A missing key attribute becomes the empty string, and a later entry with the same
	 * key replaces the earlier one. A read or parse failure is logged, and an empty map is
	 * returned.
	 */
	private static Map<String, Element> loadBundleEntries(final IFile bundleFile) {
        final Map<String, Element> map = new HashMap<String, Element>();
		final SAXReader xmlReader = new SAXReader();
		try {
			// Turning off external general and parameter entities means the parser does not
			// resolve entity references from resources outside the bundle file.
			xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false); //nlsNot
			xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //nlsNot
		} catch (final SAXException e) {
			// parser does not support these features: keep its defaults
		}
		InputStream inStream = null;
		Document doc = null;
		try {
			inStream = bundleFile.getContents();
			doc = xmlReader.read(inStream);
		} catch (final DocumentException e) {
			WRUIStartupPlugin.logException(e, new StringBuilder("Could not load bundle file: ").append(bundleFile.getName()).toString(), "com.cyderex.ide.ui"); //nlsNot
		} catch (final CoreException e) {
			WRUIStartupPlugin.logException(e, new StringBuilder("Could not load bundle file: ").append(bundleFile.getName()).toString(), "com.cyderex.ide.ui"); //nlsNot
		} finally {
			// The stream is closed whether or not parsing succeeded; closeQuietly also accepts the
			// null left when getContents failed.
			IOUtils.closeQuietly(inStream);
		}
		if (doc == null) {
			return Collections.unmodifiableMap(map);
		}
		final Element root = doc.getRootElement();
		final Iterator<?> entryIterator = root.elementIterator("Entry"); //nlsNot
		while (entryIterator.hasNext()) {
			final Element bundleElem = (Element) entryIterator.next();
			final String key = bundleElem.attributeValue("key", StringUtils.EMPTY); //nlsNot					
			map.put(key, bundleElem);
		}
		return Collections.unmodifiableMap(map);
	}

	/**
	 * Callers get a read-only view of the map; the pairs inside it are the ones built by the
	 * constructor.
	 */
	public final Map<IFile, UnmodifiablePair<Collection<Element>, Collection<Element>>> getMissingBundleEntries() {
		this.checkNotDisposed();
		return Collections.unmodifiableMap(this.missingBundleEntries);
	}
	
	final SortedProperties getProps() {
		this.checkNotDisposed();
		return this.props;
	}

	public final String getIdPrefix() {
		this.checkNotDisposed();
		return this.idPrefix;
	}
	
	/**
	 * A prefix is refused when it is blank or already listed as used; a prefix made only of
	 * whitespace counts as blank.
	 */
	public final boolean isAvailableIdPrefix(final String idPrefix) {
		this.checkNotDisposed();
		if (StringUtils.isBlank(idPrefix) || this.alreadyUsedIdPrefix.contains(idPrefix)) {
			return false;
		}
		return true;
	}

	/**
	 * Blank prefixes are rejected here with an assertion rather than a false result.
	 */
	public final void setIdPrefix(final String idPrefix) {
		this.checkNotDisposed();
		Assert.isTrue(!StringUtils.isBlank(idPrefix), "Invalid blank id prefix");
		this.idPrefix = idPrefix;
	}

    public final Map<String, String> getOldId2newIdMap() {
		this.checkNotDisposed();
        if (this.oldId2newIdMap == null) {
            this.computeOldId2newIdMap();
        }
        return Collections.unmodifiableMap(this.oldId2newIdMap);
    }

	/**
	 * Maps every source id to its imported id. A reserved id is kept as is. Any other id gets the
	 * prefix at its start and again after each path separator: with prefix "imp", an id made of a
	 * and b joined by the separator becomes impa, then the separator, then impb.
	 */
	private void computeOldId2newIdMap() {
		this.checkNotDisposed();
		this.oldId2newIdMap = new HashMap<String, String>();
		for (final IMFElement element : this.sourceRootElement.getElementsWithId()) {
			final String oldId = element.valueOf("@id");
			String newId = oldId;
			if (!RESERVED_IDS.contains(oldId)) {
                newId = new StringBuilder(this.getIdPrefix())
                        .append(StringUtils.replace(oldId, IMFIdProvider.ID_SEPARATOR_PATH, new StringBuilder(IMFIdProvider.ID_SEPARATOR_PATH)
                                .append(this.getIdPrefix()).toString()))
                        .toString();
			}
			this.oldId2newIdMap.put(oldId, newId);
		}
	}
	
	/**
	 * A coupling whose main target is the target itself, so the resource is resolved from targetId
	 * alone.
	 */
	public final Coupling registerCoupling(final String sourceId, final String targetId) throws CoreException, IOException {
		this.checkNotDisposed();
		return this.registerCoupling(sourceId, targetId, targetId);
	}

	/**
	 * Resolves the target resource from mainTargetId. WebProject maps to Model.wr, DataModel and
	 * WebModel map to their Properties.wr, and any other id is resolved as a path under
	 * Model/WebModel built from targetId.
	 */
	public final Coupling registerCoupling(final String sourceId, final String targetId, final String mainTargetId) throws CoreException, IOException {
		this.checkNotDisposed();
		if (this.couplingsMap.containsKey(sourceId)) {
			throw new RuntimeException(new StringBuilder(Coupling.class.getSimpleName()).append(" already registered with source id '").append(sourceId).append("'").toString());
		}
		IResource targetResource = null;
		if ("WebProject".equals(mainTargetId)) {
			targetResource = this.targetProject.getFile("Model.wr");
		} else if ("DataModel".equals(mainTargetId) || "WebModel".equals(mainTargetId)) {
			// findMember returns null when that Properties.wr is absent, and the assert after the
			// branches then rejects it.
			targetResource = this.targetProject.findMember(new StringBuilder("Model/").append(mainTargetId).append('/').append("Properties.wr").toString());
		} else {
			IFolder webModelFolder = this.targetProject.getFolder("Model/WebModel");
			IFolder folder = webModelFolder;
			IFile file = null;
            final IFolder newFolder = webModelFolder.getFolder(targetId);
			// Only the candidate ModuleView id can make a folder appear here; any other target id
			// must already have its folder.
			if (!newFolder.exists() && ObjectUtils.equals(this.candidatedNewDefaultMissingModulesTargetId, targetId)) {
				Assert.isTrue(!newFolder.exists(), new StringBuilder().append(newFolder).append(" already exists").toString());
                MFPlugin.mkdirs(newFolder);
                final IFile propertiesFile = newFolder.getFile("Properties.wr");
				InputStream inStream = null;
				try {
                    // The new module view starts with its id, the fixed name and an empty
                    // OperationUnits element, written in the source model's charset.
                    inStream = IOUtils.toInputStream(new StringBuilder().append("<ModuleView id=\"").append(targetId).append("\" name=\"") //nlsNot
                        .append(NEW_IMPORTED_MODULE_VIEW_NAME).append("\"><OperationUnits/></ModuleView>").toString(), this.encoding); //nlsNot
					propertiesFile.create(inStream, true, null);					
				} finally {
					IOUtils.closeQuietly(inStream);
				}
			}
            // Each '#'-separated part descends into an existing folder, and the first part with no
            // folder becomes <part>.wr in the current folder. For "sv1#area1#page1", with folders
            // sv1 and sv1/area1 but no page1 folder, the result is
            // Model/WebModel/sv1/area1/page1.wr. The assert forbids any part after the file.
            for (final String localId : StringUtils.split(targetId, '#')) {
				Assert.isTrue(file == null, new StringBuilder().append("File already found '").append(file).append("'").toString());
                final IFolder tempFolder = folder.getFolder(localId);
				if (tempFolder != null && tempFolder.exists()) {
					folder = tempFolder;
				} else {
                    file = folder.getFile(new StringBuilder(localId).append('.').append("wr").toString());
				}
			}
			// When every part was a folder, the resource is that folder; it must lie below
			// Model/WebModel and hold a Properties.wr.
			if (file == null) {
				Assert.isTrue(folder != webModelFolder, "Invalid folder found"); //nlsNot
                final IFile propertiesFile = folder.getFile("Properties.wr");
                Assert.isTrue(propertiesFile != null && propertiesFile.exists(), new StringBuilder().append("Missing file ").append(propertiesFile).toString());
			}
			targetResource = file != null? file : folder;	
		}
		Assert.isNotNull(targetResource);
		// Folders must exist and be accessible, while a file resource is only checked for
		// non-null.
		if (targetResource instanceof IFolder) {
			Assert.isTrue(targetResource.exists() && targetResource.isAccessible());
		}
		final Coupling coupling = new Coupling(sourceId, targetId, targetResource);
		this.couplingsMap.put(sourceId, coupling);
		return coupling;
    }

	/**
	 * Creates the fragment of each registered coupling exactly once; a second call fails the
	 * assertion because the fragments are already set. Couplings with no fragment yet are expected
	 * to be the only ones present.
	 */
	final Collection<Coupling> computeFragments()
	{
		this.checkNotDisposed();
		Assert.isNotNull(this.sourceRootElement, "Missing root element");
		final Collection<Coupling> couplings = this.couplingsMap.values();
		for (final Coupling coupling : couplings)
		{
			Assert.isTrue(coupling.fragment == null, "Fragment already created");
			MFElement mfElement = null;
			String newSourceId = coupling.sourceId;
			if ("WebProject".equals(coupling.sourceId)) {
				mfElement = (MFElement) this.sourceRootElement;
			} else if ("DataModel".equals(coupling.sourceId)) {
				mfElement = (MFElement) this.sourceRootElement.getDataModel();				
			} else if ("WebModel".equals(coupling.sourceId)) {
				mfElement = (MFElement) this.sourceRootElement.getWebModel();				
			} else {
                // The element is looked up under its prefixed id, so it is found only if the
                // source model's ids already carry the prefix.
                newSourceId = this.getOldId2newIdMap().get(coupling.sourceId);
				mfElement = (MFElement) this.sourceRootElement.getElementById(newSourceId);				
			}
            if (mfElement == null) {
                throw new RuntimeException(new StringBuilder("Element not found with sourceId='").append(coupling.sourceId).append("'")
                    .append(" and newSourceId='").append(newSourceId).append("'").toString());
            }
			// createCopy gives a deep copy of the DOM element, detached from the source model, so
			// later changes to the source do not reach the fragment.
			coupling.registerFrament(newSourceId, mfElement.getDOMElement().createCopy());
		}
		// The returned view follows couplingsMap, so couplings registered later also appear in it.
		return Collections.unmodifiableCollection(couplings);
    }
	
	/**
	 * Each call loads a fresh model instance from Model.wr; changes to one instance are not seen
	 * by another until it is saved.
	 */
	public final IWebProject loadTargetWebProject() throws MFException, CoreException {
		this.checkNotDisposed();
		final IFile modelFile = (IFile) this.targetProject.findMember("Model.wr");
        final IWebProject targetRootElement = (IWebProject) MFUIPlugin.getDefault().createModel(modelFile, "webml", false, null);
		Assert.isNotNull(targetRootElement, new StringBuilder("Cannot load WebProject from ").append(modelFile).toString());
		return targetRootElement;
	}

	/**
	 * Only the persister is asserted; the save processor found for the model id is passed on as
	 * returned.
	 */
	public final void saveTargetWebProject(final IWebProject targetWebProject) throws IOException, CoreException {
		this.checkNotDisposed();
		final IFile modelFile = (IFile) this.targetProject.findMember("Model.wr");
        final String modelId = targetWebProject.getModelId();
		final IMFSaveProcessor saveProcessor = MFRegistry.getSaveProcessor(modelId);
		final IModelPersister modelPersister = MFRegistry.getModelPersister(modelId);
		Assert.isNotNull(modelPersister, new StringBuilder(IModelPersister.class.getSimpleName()).append(" not found for model ").append(modelId).toString());
		MFUIPlugin.saveProject(targetWebProject, saveProcessor, modelPersister, modelFile, null, false);		
	}

	/**
	 * A node in the tree of places where a fragment can be put; each node holds its id, type name,
	 * label, image and children, and links back to its parent.
	 */
	@SuppressWarnings("unchecked")
	public static final class TargetNode {

		public final String fullId;
		public final String qualifiedName; // can be NULL
		public final String label;
		public final Image image;
		public final TargetNode[] children;

		private TargetNode parentNode;
		
		/**
		 * Builds the synthetic node for the candidate ModuleView, which has no model element
		 * behind it.
		 */
		private TargetNode(final String fullId, final String label, final Image image, final String qualifiedName, final List<TargetNode> childNodes) {
			this.qualifiedName = qualifiedName;
			this.fullId = fullId;
			this.label = label;
			this.image = image;
			Assert.isTrue(!StringUtils.isBlank(this.label));
			Assert.isNotNull(this.image);
			// Children are copied into an array and each gets its parent link, so a node can be
			// used only under a single parent.
			this.children = childNodes.toArray(new TargetNode[0]);
			for (final TargetNode child : this.children) {
				child.parentNode = this;
			}
		}
		
		private TargetNode(final IMFElement element, final List<TargetNode> childNodes) {
			this.qualifiedName = element.getQName().getQualifiedName();
			this.fullId = element instanceof IWebModel? this.qualifiedName : element.valueOf("@id");
			this.label = WebMLElementLabelProvider.INSTANCE.getText(element);
			this.image = WebMLElementLabelProvider.INSTANCE.getImage(element);
			Assert.isTrue(!StringUtils.isBlank(this.label));
			Assert.isNotNull(this.image);
			this.children = childNodes.toArray(new TargetNode[0]);
			for (final TargetNode child : this.children) {
				child.parentNode = this;
			}
		}
		
		public TargetNode getParentNode() {
			return this.parentNode;
		}
		
		/**
		 * Only containers that can receive fragments become nodes; any other element yields null
		 * and is dropped by its parent. Children are sorted by label without regard to case. The
		 * extra node is inserted at index 0 after sorting, so it always comes first, and recursive
		 * calls pass null so only the top node gets it.
		 */
		private static TargetNode computeTargetNodes(final IMFElement element, final Set<String> tagsToSkip, final TargetNode extraTargetNode) {
			if (!(element instanceof IWebProject) && !(element instanceof IWebModel) && !(element instanceof ISiteView) &&
					!(element instanceof IServiceView) && !(element instanceof IModuleView) && !(element instanceof IArea) &&
					!(element instanceof IPort) && !(element instanceof IJob) && !(element instanceof IModulePackage)) {
				return null;
			}
            final List<TargetNode> children = new ArrayList<TargetNode>();
            for (final IMFElement child: element.selectElements("*")) { //nlsNot
				if (tagsToSkip != null && tagsToSkip.contains(child.getQName().getQualifiedName())) {
					continue;
				}
                final TargetNode childNode = computeTargetNodes(child, tagsToSkip, null);
				if (childNode != null) {
					children.add(childNode);
				}
			}
			Collections.sort(children, new Comparator<TargetNode>() {
				@Override
				public int compare(final TargetNode o1, final TargetNode o2) {
					return o1.label.compareToIgnoreCase(o2.label);
				}				
			});
			if (extraTargetNode != null) {
				children.add(0, extraTargetNode);
			}
			return new TargetNode(element, children);
		}
		
		/**
		 * A depth-first search that returns the first node whose fullId matches; a null id, or an
		 * id not in the tree, gives null.
		 */
		public TargetNode getTargetNodeByFullId(final String fullId) {
			if (fullId == null) {
				return null;
			}
			if (fullId.equals(this.fullId)) {
				return this;
			}
			for (final TargetNode child: this.children) {
				final TargetNode found = child.getTargetNodeByFullId(fullId);
				if (found != null) {
					return found;
				}
			}
			return null;
		}
	}

	/**
	 * Links a source element id to a target id and resource; computeFragments later adds the
	 * prefixed source id and the copied DOM fragment.
	 */
	public static final class Coupling {
		public final String sourceId;
		public final String targetId;
		public final IResource targetResource;
		private String newSourceId;
		private Element fragment;

		/**
		 * Until computeFragments runs, the new source id equals the source id and the fragment
		 * stays null.
		 */
		private Coupling(final String sourceId, final String targetId, final IResource targetResource) {
			this.sourceId = sourceId;
			this.targetId = targetId;
			this.targetResource = targetResource;
			Assert.isTrue(!StringUtils.isBlank(this.sourceId));
			Assert.isTrue(!StringUtils.isBlank(this.targetId));
			Assert.isNotNull(targetResource);
			this.registerFrament(sourceId, null);
		}
		
		private final void registerFrament(final String newSourceId, final Element fragment) {
			this.newSourceId = newSourceId;
			this.fragment = fragment;
		}
		
		public final String getNewSourceId() {
			Assert.isNotNull("No available new source id");
			return this.newSourceId;
		}
		
		public final Element getSourceFragment() {
			Assert.isNotNull("Missing fragment");
			return this.fragment;
		}
		
		/**
		 * A null fragment is shown as "Unknown fragment"; this is the line printOut writes for
		 * each coupling.
		 */
		@Override
		public String toString() {
			return new StringBuilder(Coupling.class.getSimpleName()).append("[")
					.append(this.sourceId).append(" => ").append(this.newSourceId).append("] => [")
					.append(this.targetId).append(" tgxRes='").append(this.targetResource).append("'] ")
					.append(this.fragment != null? "" : "Unknown fragment").toString();
		}
	}

	public final Collection<IProject> getMissingRequiredProjects() {
		this.checkNotDisposed();
		return Collections.unmodifiableCollection(this.missingRequiredProjects);
	}

	/**
	 * Recomputes the projects the chosen elements need that the target does not already reference.
	 * When the target has project dependencies disabled, the result stays empty.
	 */
	public final void updateMissingRequiredProjects(final Collection<IMFElement> allElementsToImport) {
		this.checkNotDisposed();
		this.missingRequiredProjects.clear();
		if (!this.enableTargetProjectDependencies) {
			return;
		}
		final Collection<IProject> requiredProjects = this.computeRequiredProjects(allElementsToImport);
		if (requiredProjects != null && !requiredProjects.isEmpty()) {
			for (final IProject requiredProject: requiredProjects) {
				if (this.targetProjectDependencies.contains(requiredProject)) {
					continue;
				}
				this.missingRequiredProjects.add(requiredProject);
			}
		}
	}

	/**
	 * When the source enables dependencies, every project it references is returned, whatever
	 * elements were chosen, and a CoreException gives an empty set. Otherwise the chosen elements
	 * and all their descendants are scanned.
	 */
	private final Collection<IProject> computeRequiredProjects(final Collection<IMFElement> allElementsToImport) {
		this.checkNotDisposed();
        final Collection<IProject> prjs = new HashSet<IProject>();
		if (this.enableSourceProjectDependencies) {
			try {
				for (final IProject prj: this.sourceProject.getReferencedProjects()) {
					prjs.add(prj);
				}
				return prjs;
			} catch (final CoreException e) {
				// do nothing
			}
		} else if (allElementsToImport != null && !allElementsToImport.isEmpty()) {
			final Collection<IMFElement> elements = new HashSet<IMFElement>();
			for (final IMFElement elem: allElementsToImport) {
				elements.add(elem);
                elements.addAll(elem.selectElements(".//*")); //nlsNot
			}
			final IWorkspaceRoot workspaceRoot = ResourcesPlugin.getWorkspace().getRoot();
			for (final IMFElement elem: elements) {
				@SuppressWarnings("rawtypes")
                final AbstractMFClipboardHandler clipboardHandler = (AbstractMFClipboardHandler) elem.getClipboardHandler();
				if (clipboardHandler != null) {
					@SuppressWarnings({ "rawtypes" })
                    final List<IClipboardAttributeDescriptor> attrDescrs = clipboardHandler.getAttributesToCopy();
					for (final IClipboardAttributeDescriptor attrDescr: attrDescrs) {
						// Only attributes documented as LAYOUT and not of IDREFS type name a
						// project, taken from the value's text before the first '/'.
						if (attrDescr != null && !attrDescr.isIdRefsType() && attrDescr.getDocAttributeType() == WebMLDocAttributeType.LAYOUT) {
							final String attrName = attrDescr.getAttributeName();
                            final String value = elem.valueOf(new StringBuilder(String.valueOf('@')).append(attrName).toString());
							// "Styles/page/main" gives project Styles; a value with no '/' is used
							// whole.
							final String styleProjectName = StringUtils.defaultIfEmpty(StringUtils.substringBefore(value, "/"), value); //nlsNot
							if (StringUtils.isBlank(styleProjectName)) {
								continue;
							}
							final IProject prj = workspaceRoot.getProject(styleProjectName);
							if (prj != null && prj.exists()) {
								prjs.add(prj);
							}
						}
					}
                }
                // Elements that have a unit property holder also add that holder's project when
                // the project exists.
                final IUnitPropertyHolder unitPropertyHolder = UnitHelper.getUnitPropertyHolder(elem);
                if (unitPropertyHolder == null) {
                    continue;
                }
                final IProject prj = unitPropertyHolder.getProject();
                if (prj != null && prj.exists()) {
                    prjs.add(prj);
                }
            }
            return prjs;
        }
		return prjs;
	}

	/**
	 * A debug dump to standard error of the settings, the couplings sorted by source id, the
	 * missing projects, and the missing bundle entries sorted by file name and then by key.
	 */
	public final void printOut() {
		this.checkNotDisposed();
		MFDebugHelper.printOutTraceLine(new StringBuilder(ImportProjectFragmentsContext.class.getName()).append(":                                         ").toString()); //nlsNot
		System.err.println(new StringBuilder("Source Project = ").append(this.sourceProject).append("   ").append(this.enableSourceProjectDependencies? "enabled" : "disabled").append(" projectd ependencies").toString());
		System.err.println(new StringBuilder("Target Project = ").append(this.targetProject).append("   ").append(this.enableTargetProjectDependencies? "enabled" : "disabled").append(" projectd ependencies").toString());
		System.err.println(new StringBuilder("Target Project Dependencies = ").append(this.targetProjectDependencies).toString());
        System.err.println(new StringBuilder("Id Prefix= ").append(this.idPrefix).toString());
        System.err.println(new StringBuilder("Props = ").append(this.props).toString());
		final List<String> sourceIds = new ArrayList<String>(this.couplingsMap.keySet());
		Collections.sort(sourceIds);
		System.err.println(new StringBuilder("Couplings [").append(sourceIds.size()).append("]:").toString());
		for (final String sourceId: sourceIds) {
			final Coupling coupling = this.couplingsMap.get(sourceId);
			System.err.println(new StringBuilder("> ").append(coupling).toString());
		}
		System.err.println(new StringBuilder("Missing Required Projects = ").append(this.missingRequiredProjects).toString());
		System.err.println("Missing Required Bundles:");
        // Only the missing half of each pair is printed, keyed by the file's string form so that
        // the files can be sorted.
        final Map<String, Collection<Element>> map = new HashMap<String, Collection<Element>>();
		for (final Map.Entry<IFile, UnmodifiablePair<Collection<Element>, Collection<Element>>> entry: this.missingBundleEntries.entrySet()) {
			map.put(entry.getKey().toString(), entry.getValue().second);
		}
        final List<String> fileNames = new ArrayList<String>(map.keySet());
		Collections.sort(fileNames);
		for (final String fileName: fileNames) {
			System.err.println(new StringBuilder("Bundle: ").append(fileName).toString());
            final Map<String, Element> subMap = new HashMap<String, Element>();
			for (final Element missingEntry: map.get(fileName)) {
				subMap.put(missingEntry.valueOf("@key"), missingEntry); //nlsNot
			}
			final List<String> keys = new ArrayList<String>(subMap.keySet());
			Collections.sort(keys);
			for (final String key: keys) {
				System.err.println(new StringBuilder("> ").append(subMap.get(key)).toString());
			}
		}
		System.err.println();
	}
}
