/*
 * Keeps an in-memory cache of display labels for the model files of each multi-file project, and
 * for the elements inside them, backed by an XML file under the project's .Temp~ folder. A
 * singleton registers a workspace listener. When a project opens, the listener schedules a job
 * that reloads the cache from the XML. When element files change, it schedules a job that rewrites
 * only those files' segments. The editor save callbacks aboutToSave and then saved mark the
 * project as saving and schedule a full rebuild. Each rebuild parses element files with dom4j,
 * writes the XML and then refills both lookup maps, which readers query by file or id under a
 * shared monitor.
 */
package com.cyderex.ide.ui.viewers;

import com.google.common.base.Supplier;
import com.cyderex.commons.base.xml.XmlDocuments;
import com.cyderex.commons.internal.mf.MFFactory;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.ui.editors.IMFMultiEditorSaveListener;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.explorer.views.MFExplorerHelper;
import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.model.IContentUnit;
import com.cyderex.ide.model.ISubUnit;
import com.cyderex.ide.model.IUnitSubElement;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.ui.IWRUIConstants;
import com.cyderex.ide.ui.MultiFileProjectSaver;
import com.cyderex.ide.ui.explorer.views.WRExplorerHelper;
import com.cyderex.ide.ui.jobs.WRInitJob;
import com.cyderex.ide.units.core.ISubUnitType;
import com.cyderex.ide.units.core.IUnitPropertyHolder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.resources.WorkspaceJob;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.ILock;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.PlatformUI;
import org.osgi.framework.Bundle;

/**
 * Gestisce i TeamLabels dei progetti multi-file. I TeamLabels sono salvati
 * nel file <b>.Temp~/.teamLabels</b> del progetto, con un segmento per ogni
 * file elemento simile all'esempio sottostante: <br>
 * <code>
 * <TeamLabels>
 *     <TeamLabel id="..." publicType="..." label="..." fileRelativePath="Model/...">
 *         <TeamLabel id="..." publicType="..." label="..."/>
 *     </TeamLabel>
 * </TeamLabels> 
 * </code>
 */
public final class TeamLabelManager implements IMFMultiEditorSaveListener {

	private static final boolean ENABLED = true;
	private static final boolean LOG_INFO = false;
	private static final boolean LOG_WARNING = false;
	private static final boolean LOG_ERROR = true;

	/**
	 * View part ids that refreshModelFolderDeep hands to MFExplorerHelper.refresh after the label
	 * file has been rewritten.
	 */
	private static final String[] ALL_RESOURCES_VIEW_PART_IDS = { IWRUIConstants.ID_WR_EXPLORER_VIEW,
			"org.eclipse.jdt.ui.PackageExplorer", "org.eclipse.ui.views.ResourceNavigator",
			"org.eclipse.ui.navigator.ProjectExplorer", "org.eclipse.team.sync.views.SynchronizeView" };

	/**
	 * Used only for the timestamp prefix that getPreLog adds to error lines written by
	 * logException.
	 */
	private static final DateFormat DF = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss");
	/**
	 * Resolved against the project root by getTeamLabelsFile; writeTeamLabels creates the .Temp~
	 * folder when it is missing.
	 */
	private static final String TEAMLABELS_FILENAME = ".Temp~/.teamLabels";
	private static final String TEAMLABELS_TAG = "TeamLabels";
	private static final String TEAMLABEL_TAG = "TeamLabel";

	/**
	 * Per-project lookup by label id, filled by asyncReload and dropped by releaseTeamLabels when
	 * the project closes. When the XML holds two labels with the same id, the one read last wins.
	 */
	private static final Map<IProject, Map<String, TeamLabel>> teamLabelsById = new HashMap<IProject, Map<String, TeamLabel>>();
	/**
	 * Per-project lookup by element file. asyncReload adds only labels whose fileRelativePath
	 * resolves to an existing file, so nested labels are reachable by id alone.
	 */
	private static final Map<IProject, Map<IFile, TeamLabel>> teamLabelsByFile = new HashMap<IProject, Map<IFile, TeamLabel>>();
	/**
	 * Holds projects from aboutToSave until UpdateTeamLabelsJobFromEditor finishes. While a
	 * project is here, the listener ignores its changed files and renewFrom(Set, IProject) returns
	 * at once, leaving the work to the full rebuild.
	 */
	private static final Set<IProject> projectsSaving = new HashSet<IProject>();
	/**
	 * Marks projects whose full rebuild is running, so that renewFrom(IProject) drops a second
	 * request for the same project.
	 */
	private static final Set<IProject> projectsRenewing = new HashSet<IProject>();

	/**
	 * Each parse in readElementFile and readTeamLabels takes its reader from get().
	 */
	private static final Supplier<SAXReader> SAX_READER_SUPPLIER = XmlDocuments.newSaxReaderSupplier();

	/**
	 * Set while the reload job runs. The resource listener returns at once while this or
	 * elementFileProcessing is true, so the events caused by our own writes do not schedule
	 * further updates.
	 */
	private boolean projectProcessing;
	/**
	 * Set by UpdateTeamLabelsJobFromListener and cleared by both update jobs in their finally
	 * blocks.
	 */
	private boolean elementFileProcessing;
	/**
	 * Monitor guarding the two static maps, both for lookups and for renewFrom and reload, which
	 * rewrite them.
	 */
	private final Object LOCK = new Object();

	/**
	 * One cached label parsed from a TeamLabel XML element: its id, its text and its image, with
	 * the image resolved only on first request.
	 */
	public static final class TeamLabel {

		/**
		 * Package-private key used by asyncReload for the id map.
		 */
		final String id;
		public final String label;

		private ImageDescriptor imageDescriptor;
		private Class<? extends IWebMLElement> publicType;

		/**
		 * Missing attributes become "". If the class cannot be loaded from com.cyderex.ide.core,
		 * publicType stays null and getImageDescriptor passes null on.
		 */
		public TeamLabel(Element teamLabelSegment) throws Throwable {
			this.id = teamLabelSegment.attributeValue("id", "");
			this.label = teamLabelSegment.attributeValue("label", "");

			String publicTypeString = teamLabelSegment.attributeValue("publicType", "");
			try {
				// The name is the one createTeamLabelNode wrote from publicType.getName(). Any
				// failure here, such as an absent bundle or a blank or unknown name, is swallowed.
				Bundle bundle = Platform.getBundle("com.cyderex.ide.core");
				this.publicType = (Class<? extends IWebMLElement>) bundle.loadClass(publicTypeString);
			} catch (Throwable e) {
			}
			if (this.publicType == null) {
			}
		}

		/**
		 * Caches the descriptor on the first non-null result. If the label provider returns null,
		 * for instance for a null publicType, the lookup is repeated on every call.
		 */
		public ImageDescriptor getImageDescriptor() {
			if (this.imageDescriptor == null) {
				this.imageDescriptor = createImageDescriptor(this.publicType);
			}
			return this.imageDescriptor;
		}
	} // End TeamLabel

	// Info necessarie alla creazione di un TeamLabel.
	public static final class TeamLabelInfo {
		/**
		 * Comes from computeModelElementId: the tag itself for WebProject, DataModel and WebModel,
		 * otherwise the id attribute, or "" when that is absent.
		 */
		final String id;
		public final Class<? extends IMFElement> publicType;
		public final Element modelRootElement;
		public final Element modelElement;
		public final IProject project;

		/**
		 * Derives the id and public type from the dom4j element and keeps its document root. Any
		 * failed assertion throws here, and createTeamLabelNode catches it and returns null.
		 */
		private TeamLabelInfo(Element modelElement, IProject project) throws Throwable {
			this.id = computeModelElementId(modelElement);
			this.modelElement = modelElement;
			Assert.isNotNull(modelElement, "Element cannot be null");

			this.modelRootElement = modelElement.getDocument().getRootElement();
			Assert.isNotNull(this.modelRootElement, "Root element cannot be null");

			this.publicType = computePublicType(modelElement);
			this.project = project;
			Assert.isNotNull(project, "Project cannot be null");
		}

	} // End TeamLabelInfo

	/**
	 * Scheduled by the resource listener with the changed files already grouped by project. For
	 * each project with a non-empty file set, it rewrites only those files' segments.
	 */
	public static final class UpdateTeamLabelsJobFromListener extends WorkspaceJob {

		private final TeamLabelManager teamLabelManager;
		private final Map<IProject, Set<IFile>> changedElementFilesMap;

		public UpdateTeamLabelsJobFromListener(TeamLabelManager teamLabelManager,
				Map<IProject, Set<IFile>> changedElementFilesMap) {
			super("Refresh Team Labels");
			this.teamLabelManager = teamLabelManager;
			this.changedElementFilesMap = changedElementFilesMap;
		}

		@Override
		public IStatus runInWorkspace(IProgressMonitor monitor) throws CoreException {
			try {
				// Makes the listener ignore the change events caused by writing the XML. It is
				// cleared in finally, even when renewFrom throws.
				this.teamLabelManager.elementFileProcessing = true;
				for (Map.Entry<IProject, Set<IFile>> entry : this.changedElementFilesMap.entrySet()) {
					IProject project = entry.getKey();
					Set<IFile> files = entry.getValue();
					if (project != null && files != null && !files.isEmpty()) {
						this.teamLabelManager.renewFrom(files, project);
					}
				}
			} catch (Throwable e) {
				logException(e);
			} finally {
				try {
					monitor.done();
				} catch (Throwable e) {
				}
				this.teamLabelManager.elementFileProcessing = false;
			}
			// Reports OK whatever happened, because failures have already been logged.
			return new Status(IStatus.OK, "com.cyderex.ide.ui", 0, "", null);
		}

	} // End UpdateTeamLabelsJobFromListener

	/**
	 * Scheduled from saved and opening through callRenewFromProject. It rebuilds the whole label
	 * file of one project.
	 */
	public static final class UpdateTeamLabelsJobFromEditor extends WorkspaceJob {
		private final TeamLabelManager teamLabelManager;
		private final IProject project;

		public UpdateTeamLabelsJobFromEditor(TeamLabelManager teamLabelManager, IProject project) {
			super("Update Team Labels");
			this.teamLabelManager = teamLabelManager;
			this.project = project;
		}

		@Override
		public IStatus runInWorkspace(IProgressMonitor monitor) throws CoreException {
			try {
				this.teamLabelManager.renewFrom(this.project);
			} catch (Throwable e) {
				logException(e);
			} finally {
				// Done in finally so that a failed rebuild does not leave the project marked as
				// saving, which would keep the listener and renewFrom(Set, IProject) skipping it.
				projectsSaving.remove(this.project);
				try {
					monitor.done();
				} catch (Throwable e) {
				}
				this.teamLabelManager.elementFileProcessing = false;
			}
			return new Status(IStatus.OK, "com.cyderex.ide.ui", 0, "", null);
		}
	}

	/**
	 * The holder class creates the instance on the first call. Its constructor registers the
	 * listener, waits for WRInitJob jobs and loads every multi-file project.
	 */
	public static final TeamLabelManager getDefault() {
		return SingletonHolder.singleton;
	}

	/**
	 * Returns null while the workbench is closing, or when asking the workbench fails; otherwise
	 * it looks up the file under LOCK.
	 */
	public TeamLabel getTeamLabel(IFile file) {
		try {
			if (PlatformUI.getWorkbench().isClosing()) {
				return null;
			}
		} catch (Throwable any) {
			return null;
		}

		synchronized (this.LOCK) {
			return doGetTeamLabel(file);
		}
	}

	/**
	 * Returns null when the file's project has not been loaded, for example before the reload or
	 * after a close, or when the file has no entry.
	 */
	private TeamLabel doGetTeamLabel(IFile file) {
		try {
			IProject project = file.getProject();
			Map<IFile, TeamLabel> fileMap = teamLabelsByFile.get(project);
			if (fileMap == null) {
				return null;
			}
			TeamLabel teamLabel = fileMap.get(file);
			if (teamLabel != null) {
				return teamLabel;
			}
			return null;
		} catch (Throwable e) {
			logException(e);
			return null;
		}
	}

	/**
	 * Blank ids are rejected before the lock is taken; apart from that, the workbench check
	 * matches the file variant.
	 */
	public TeamLabel getTeamLabel(String id, IProject project) {
		try {
			if (PlatformUI.getWorkbench().isClosing()) {
				return null;
			}
		} catch (Throwable any) {
			return null;
		}
		if (StringUtils.isBlank(id)) {
			return null;
		}

		synchronized (this.LOCK) {
			return doGetTeamLabel(id, project);
		}
	}

	/**
	 * Returns null when the project has no id map or the id is unknown.
	 */
	private TeamLabel doGetTeamLabel(String id, IProject project) {
		try {
			Map<String, TeamLabel> idMap = teamLabelsById.get(project);
			if (idMap == null) {
				return null;
			}
			TeamLabel teamLabel = idMap.get(id);
			if (teamLabel != null) {
				return teamLabel;
			}
			return null;
		} catch (Throwable e) {
			logException(e);
			return null;
		}
	}

	/**
	 * Derives the id under which a file's segment is stored, so that renewFrom can find and remove
	 * the old segment. The first two segments of the project-relative path are dropped. For
	 * example, an element file at "Model/SiteView/Area1/Page1.wr" gives "Area1/Page1.wr" and then
	 * "Area1#Page1", while "Model/SiteView/Area1/Properties.wr" gives "Area1". Returns null on any
	 * exception.
	 */
	private static final String computeIdFor(IFile elementFile) {
		try {
			String fileName = elementFile.getName();
			// Model.wr sits at the project root; its id is the qualified class name of the root
			// type of the "webml" factory.
			if ("Model.wr".equals(fileName)) {
				return MFRegistry.getModelFactory("webml").getRootTypeClassQualifiedName();
			}
			IPath path = elementFile.getProjectRelativePath();
			// Rimuove i primi due segmenti del percorso (cartella Model inclusa)
			path = path.removeFirstSegments(2);
			/*
			 * Elementi in: ".../elementFolderName/elementName.wr"
			 */
			if (!"Properties.wr".equals(fileName) && MultiFileProjectSaver.isElementFile(elementFile)) {
				/*
				 * id => "...#elementFolderName#elementName"
				 */
				String s = path.toString();
				// Both the platform separator and '/' are replaced, so the id uses '#' whichever
				// separator appears in the path string.
				s = s.replace(File.separatorChar, '#');
				s = s.replace('/', '#');
				s = StringUtils.removeEnd(s, ".wr");
				return s;
			}
			// Properties.wr e altri file: id della cartella che li contiene
			path = path.removeLastSegments(1);
			// For Properties.wr and non-element files, the id is the path of the containing
			// folder, with "Model/SiteView/Area1/Properties.wr" giving "Area1".
			String s = path.toString();
			s = s.replace(File.separatorChar, '#');
			s = s.replace('/', '#');
			return s;
		} catch (Throwable e) {
			logException(e);
			return null;
		}
	}

	private static final String computeModelElementId(Element modelElement) {
		String tag = modelElement.getQualifiedName();
		// These three root-level tags serve as their own id.
		if ("WebProject".equals(tag) || "DataModel".equals(tag) || "WebModel".equals(tag)) {
			return tag;
		}
		return modelElement.attributeValue("id", "");
	}

	/**
	 * Asks the "webml" factory for the tag first. A tag it does not know, but which has a parent
	 * and a non-blank id, maps to IContentUnit under ContentUnits or OperationUnits, and to
	 * ISubUnit elsewhere. One without an id maps to IUnitSubElement. An unknown tag with no parent
	 * falls back to IWebMLElement.
	 */
	private static final Class<? extends IMFElement> computePublicType(Element modelElement) {
		String tag = modelElement.getQualifiedName();
		Element parentModelElement = modelElement.getParent();
		MFFactory modelFactory = MFRegistry.getModelFactory("webml");
		Class<? extends IMFElement> publicType = modelFactory.getPublicTypeByQualifiedName(tag);

		if (publicType == null && parentModelElement != null) {
			String parentTag = parentModelElement.getQualifiedName();
			String id = modelElement.attributeValue("id", "");
			if (!StringUtils.isBlank(id)) {
				if (parentTag.equals("ContentUnits")) {
					return IContentUnit.class;
				} else if (parentTag.equals("OperationUnits")) {
					return IContentUnit.class;
				} else {
					// For a "field" element inside "myUnit" under ContentUnits, the name path is
					// "myUnit/field".
					String unitTypeName = getNamePath(modelElement);
					IUnitPropertyHolder unitPropertyHolder = UnitHelper.getTypeByName(unitTypeName, null);
					if (!(unitPropertyHolder instanceof ISubUnitType)) {
					}
					return ISubUnit.class;
				}
			} else {
				return IUnitSubElement.class;
			}
		}
		if (publicType == null) {
			publicType = IWebMLElement.class;
		}
		return publicType;
	}

	/**
	 * Joins local tag names from elem upward, stopping below the nearest ContentUnits or
	 * OperationUnits ancestor. Returns "" for null, or when the root is reached first. Tracing
	 * "field" in "myUnit" in ContentUnits: the first pass gives "field" and moves to myUnit, the
	 * loop goes on, the second pass gives "myUnit/field" and moves to ContentUnits, and the loop
	 * stops.
	 */
	private static final String getNamePath(Element elem) {
		if (elem == null) {
			return "";
		}
		StringBuffer namePath = new StringBuffer();
		do {
			if (namePath.length() > 0) {
				namePath.insert(0, '/');
			}
			namePath.insert(0, elem.getQName().getName());
			elem = elem.getParent();
			if (elem == null) {
				return "";
			}
		} while (!"ContentUnits".equals(elem.getQualifiedName())
				&& !"OperationUnits".equals(elem.getQualifiedName()));

		return namePath.toString();
	}

	/**
	 * The provider may return null, which createTeamLabelNode turns into "".
	 */
	private static String createLabel(TeamLabelInfo teamLabelInfo) {
		// On the fly "interpretazione"
		return WebMLElementLabelProvider.INSTANCE.getText(teamLabelInfo);
	}

	/**
	 * Called lazily from TeamLabel.getImageDescriptor, at most until a non-null descriptor is
	 * cached.
	 */
	private static ImageDescriptor createImageDescriptor(Class<? extends IWebMLElement> publicType) {
		// On the fly "interpretazione"
		return WebMLElementLabelProvider.INSTANCE.getImageDescriptorByPublicType(publicType);
	}

	// Usato dal job di reload dei progetti aperti
	private void reload(IProject project, boolean testExists) {
		// Used by the reload job. asyncReload takes no lock itself: renewFrom calls it inside its
		// own synchronized block, and the constructor calls it directly.
		synchronized (this.LOCK) {
			asyncReload(project, testExists);
		}
	}

	/**
	 * Replaces the project's entries in both maps with what the XML holds. With testExists false,
	 * a file still missing after getTeamLabelsFile tried to create it leaves the cache unchanged.
	 * With true, the reload proceeds, and a failed read ends in the assertion, which the outer
	 * catch logs.
	 */
	private void asyncReload(IProject project, boolean testExists) {
		try {
			IFile teamLabelsFile = getTeamLabelsFile(project, true);
			if (!teamLabelsFile.exists() && !testExists) {
				return;
			}
			Element teamLabels = readTeamLabels(teamLabelsFile);
			Assert.isNotNull(teamLabels, "Missing root element for " + teamLabelsFile);

			// The maps are cleared in place, so labels missing from the file drop out of the
			// cache.
			Map<String, TeamLabel> idMap = teamLabelsById.get(project);
			if (idMap == null) {
				idMap = new HashMap<String, TeamLabel>();
				teamLabelsById.put(project, idMap);
			} else {
				idMap.clear();
			}
			Map<IFile, TeamLabel> fileMap = teamLabelsByFile.get(project);
			if (fileMap == null) {
				fileMap = new HashMap<IFile, TeamLabel>();
				teamLabelsByFile.put(project, fileMap);
			} else {
				fileMap.clear();
			}

			TeamLabel teamLabel;
			// Every TeamLabel element at any depth goes into the id map, segments and nested
			// labels alike.
			for (Object obj : getTeamLabelsTags(teamLabels)) {
				if (!(obj instanceof Element)) {
					continue;
				}
				try {
					Element teamLabelNode = (Element) obj;
					teamLabel = new TeamLabel(teamLabelNode);
					String id = teamLabel.id;
					TeamLabel oldTeamLabel = idMap.get(id);
					idMap.put(id, teamLabel);
					Element parent = teamLabelNode.getParent();
					String fileRelativePath = teamLabelNode.attributeValue("fileRelativePath", "");
					IFile file = !StringUtils.isBlank(fileRelativePath) ? project.getFile(fileRelativePath) : null;
					if (file != null) {
						// Refreshing the parent folder makes exists() reflect the disk before the
						// file entry is decided.
						file.getParent().refreshLocal(IResource.DEPTH_ONE, null);
					}
					if (parent == teamLabels && file != null && !file.exists()) {
					}
					if (file != null && file.exists()) {
						oldTeamLabel = fileMap.get(file);
						fileMap.put(file, teamLabel);
					}
				} catch (Throwable e2) {
					// A bad element is logged and skipped, and the remaining labels still load.
					logException(e2);
				}
			}
		} catch (Throwable e) {
			logException(e);
		}
	}

	/**
	 * Depth-first in document order, and it includes the root itself if it is named TeamLabel.
	 */
	private static List<Object> getTeamLabelsTags(Element teamLabels) {
		List<Object> tags = new ArrayList<Object>();
		findTeamLabelsTags(teamLabels, tags);
		return tags;
	}

	private static void findTeamLabelsTags(Element elem, List<Object> tags) {
		if (TEAMLABEL_TAG.equals(elem.getName())) {
			tags.add(elem);
		}
		for (Iterator<?> i = elem.elementIterator(); i.hasNext();) {
			findTeamLabelsTags((Element) i.next(), tags);
		}
	}

	/**
	 * Called on PRE_CLOSE of a multi-file project; a reopened project is loaded again by the
	 * reload job.
	 */
	private void releaseTeamLabels(IProject project) {
		try {
			synchronized (this.LOCK) {
				teamLabelsById.remove(project);
				teamLabelsByFile.remove(project);
			}
		} catch (Throwable e) {
			logException(e);
		}
	}

	/**
	 * Partial update. It returns without changes while the workbench is closing, for a null
	 * project or file set, and for a project being saved. For each file, it removes the old direct
	 * segment with that file's id and appends a fresh one when the file still exists, so a deleted
	 * file loses its segment. The XML is written once and reloaded under LOCK, and the views are
	 * refreshed after the lock is released.
	 */
	private void renewFrom(Set<IFile> elementFiles, IProject project) {
		try {
			try {
				if (PlatformUI.getWorkbench().isClosing()) {
					return;
				}
			} catch (Throwable any) {
				return;
			}
			synchronized (this.LOCK) {
				if (project == null) {
					return;
				} else if (elementFiles == null || elementFiles.isEmpty()) {
					return;
				} else {
					boolean isSaving = projectsSaving.contains(project);
					if (isSaving) {
						return;
					}
				}
				IFile teamLabelsFile = getTeamLabelsFile(project, true);
				Element teamLabels = readTeamLabels(teamLabelsFile);
				Assert.isNotNull(teamLabels, "Missing root element for " + teamLabelsFile);
				Element newSegment;
				for (IFile elementFile : elementFiles) {
					String fileId = computeIdFor(elementFile);
					// Segmenti TeamLabel diretti con lo stesso id del file
					List<Node> nodesToRemove = new ArrayList<Node>();
					// Only direct children are scanned, because nested labels belong to a segment
					// and are removed with it.
					for (Iterator<?> j = teamLabels.elementIterator(TEAMLABEL_TAG); j.hasNext();) {
						Element candidate = (Element) j.next();
						// String.valueOf turns a null id from computeIdFor into "null", so only a
						// segment whose id attribute is literally null would then match.
						if (String.valueOf(fileId).equals(candidate.attributeValue("id", ""))) {
							nodesToRemove.add(candidate);
						}
					}
					// The matches are collected first and removed afterwards, so the element
					// iterator is not disturbed while it runs.
					for (Node nodeToRemove : nodesToRemove) {
						nodeToRemove.getParent().remove(nodeToRemove);
					}
					if (elementFile.exists()) {
						newSegment = createTeamLabelsFor(elementFile);
						// A file that fails to parse makes createTeamLabelsFor return null. The
						// assertion then aborts the whole update, which is logged, before anything
						// is written.
						Assert.isNotNull(newSegment, "Cannot create segment for element file " + elementFile);
						teamLabels.add(newSegment);
					}
				}
				writeTeamLabels(teamLabelsFile, teamLabels);
				asyncReload(project, /* testExists = */true);
			}
			refreshModelFolderDeep(project);
		} catch (Throwable e) {
			logException(e);
		}
	}

	/*
	 * Ricrea da zero il file dei TeamLabels del progetto.
	 */
	private void renewFrom(IProject project) {
		try {
			if (projectsRenewing.contains(project)) {
				logWarning("The project:" + project + " is renewing...");
				return;
			} else {
				// Cleared in finally, so an exception or the early return on a closing workbench
				// does not leave the project marked.
				projectsRenewing.add(project);
			}

			try {
				if (PlatformUI.getWorkbench().isClosing()) {
					return;
				}
			} catch (Throwable any) {
				return;
			}

			synchronized (this.LOCK) {
				deleteTeamLabelsFile(project);
				IFile teamLabelsFile = getTeamLabelsFile(project, true);
				Element teamLabels = readTeamLabels(teamLabelsFile);
				Assert.isNotNull(teamLabels, "Missing root element for " + teamLabelsFile);
				Set<IFile> elementFiles = new HashSet<IFile>();
				Element newSegment;
				// Refreshed so that the Model folder's exists() check reflects the disk.
				project.refreshLocal(IResource.DEPTH_ONE, null);
				IFolder modelFolder = project.getFolder("Model");
				if (modelFolder.exists()) {
					// Model.wr lies at the project root, outside the folder walked below, so it is
					// added explicitly.
					IFile elementFile = project.getFile("Model.wr");
					elementFiles.add(elementFile);
					findElementFiles(elementFiles, modelFolder);
				}
				for (IFile eF : elementFiles) {
					newSegment = createTeamLabelsFor(eF);
					// A file that cannot be parsed aborts the rebuild with a logged error. The
					// file written empty by getTeamLabelsFile then stays as it is, and the cache
					// keeps its old entries.
					Assert.isNotNull(newSegment, "Cannot create segment for element file " + eF);
					teamLabels.add(newSegment);
				}
				writeTeamLabels(teamLabelsFile, teamLabels);
				asyncReload(project, /* testExists = */true);
			}

			refreshModelFolderDeep(project);
		} catch (Throwable e) {
			logException(e);
		} finally {
			try {
				projectsRenewing.remove(project);
			} catch (Throwable ex) {
			}
		}
	}

	/**
	 * The second argument, false, goes to MFExplorerHelper.refresh together with the listed views.
	 */
	private static final void refreshModelFolderDeep(IProject project) throws CoreException {
		IFolder modelFolder = project.getFolder("Model");
		MFExplorerHelper.refresh(new IResource[] { modelFolder }, false, ALL_RESOURCES_VIEW_PART_IDS);
	}

	/**
	 * Adds files accepted by MultiFileProjectSaver.isElementFile at any depth; the set removes
	 * duplicates.
	 */
	private static void findElementFiles(Set<IFile> elementFiles, IFolder folder) throws Throwable {
		if (folder == null || !folder.exists()) {
			return;
		}
		IResource[] members = folder.members();
		if (members == null || members.length == 0) {
			return;
		}
		for (IResource member : members) {
			if (member instanceof IFolder) {
				findElementFiles(elementFiles, (IFolder) member);
			} else if (member instanceof IFile) {
				if (MultiFileProjectSaver.isElementFile((IFile) member)) {
					elementFiles.add((IFile) member);
				}
			}
		}
	}

	/**
	 * Builds one segment: a node for the file's root element carrying the project-relative path in
	 * fileRelativePath, followed by a child node for each descendant with a non-blank id. The
	 * child nodes are flattened, so nested model elements all become direct children of the
	 * segment. Elements whose node cannot be built are skipped, and any other failure returns
	 * null.
	 */
	private static final Element createTeamLabelsFor(IFile elementFile) {
		try {
			IProject project = elementFile.getProject();

			// Carica l'elemento root del file.
			Element content = readElementFile(elementFile);
			Element teamLabelsSegment = createTeamLabelNode(content, project);
			if (teamLabelsSegment == null) {
				Assert.isNotNull(teamLabelsSegment, "Cannot create team label node for file " + elementFile);
			}
			IPath path = elementFile.getProjectRelativePath();
			path.removeFirstSegments(1);
			String fileRelativePath = path.toString();
			teamLabelsSegment.addAttribute("fileRelativePath", fileRelativePath);

			Element modelElement, teamLabelsNode;
			for (Object obj : getElementsWithId(content)) {
				if (!(obj instanceof Element)) {
					continue;
				}
				// The root has already become the segment itself.
				if (obj == content) {
					continue;
				}
				modelElement = (Element) obj;
				teamLabelsNode = createTeamLabelNode(modelElement, project);
				if (teamLabelsNode != null) {
					teamLabelsSegment.add(teamLabelsNode);
				}
			}
			return teamLabelsSegment;
		} catch (Throwable e) {
			logException(e);
			return null;
		}
	} // End createTeamLabelsFor

	private static List<Object> getElementsWithId(Element elem) {
		List<Object> elems = new ArrayList<Object>();
		findElementsWithId(elem, elems);
		return elems;
	}

	/**
	 * Pre-order, and it includes elem itself when its id is non-empty.
	 */
	private static void findElementsWithId(Element elem, List<Object> elems) {
		if (!elem.attributeValue("id", "").equals("")) {
			elems.add(elem);
		}
		for (Iterator<?> i = elem.elementIterator(); i.hasNext();) {
			findElementsWithId((Element) i.next(), elems);
		}
	}

	/**
	 * For a root tag "WebModel", this yields id "WebModel", the factory's public type name, and
	 * the provider's label, or "" when the provider gives none. Returns null on any exception.
	 */
	private static final Element createTeamLabelNode(Element modelElement, IProject project) {
		try {
			Element teamLabelElement = DocumentHelper.createElement(TEAMLABEL_TAG);

			TeamLabelInfo teamLabelInfo = new TeamLabelInfo(modelElement, project);

			teamLabelElement.addAttribute("id", teamLabelInfo.id);
			teamLabelElement.addAttribute("publicType", teamLabelInfo.publicType.getName());

			String label = createLabel(teamLabelInfo);
			label = StringUtils.defaultString(label);

			teamLabelElement.addAttribute("label", label);

			return teamLabelElement;
		} catch (Throwable e) {
			logException(e);
			return null;
		}
	}

	private static final Element readElementFile(IFile elementFile) {
		Element dom4jRootElement = null;
		InputStream inStream = null;
		try {
			SAXReader xmlReader = SAX_READER_SUPPLIER.get();
			// Refreshing first keeps getContents from failing on a file changed outside the
			// workspace.
			elementFile.refreshLocal(IFile.DEPTH_ZERO, null);
			inStream = elementFile.getContents();
			Document doc = xmlReader.read(inStream);
			dom4jRootElement = doc.getRootElement();
		} catch (DocumentException de) {
			// A file directly under the project, such as Model.wr, gets an empty WebProject root
			// so a rebuild can still write its segment. Anywhere else, the error is logged and
			// null is returned.
			if (elementFile.getParent() instanceof IProject) {
				// File nella root del progetto: si usa un root element vuoto
				return DocumentHelper.createDocument().addElement("WebProject");
			} else {
				logException(new Exception("Error parsing file " + elementFile, de));
			}
		} catch (Throwable e) {
			logException(new Exception("Error parsing file " + elementFile, e));
		} finally {
			IOUtils.closeQuietly(inStream);
		}
		return dom4jRootElement;
	}

	/**
	 * Refreshes the project and .Temp~ so exists() reflects the disk. With creating=true, a
	 * missing file is written as an empty TeamLabels root (one caller at a time: the threads of two
	 * editors opened together both found it missing; a lock of the job manager, not a Java monitor:
	 * the display thread waiting for it still runs the syncExecs of the jobs, and the job manager
	 * resolves a wait against the workspace's rule). Returns null on any exception.
	 */
	private static final IFile getTeamLabelsFile(IProject project, boolean creating) {
		// Acquired outside the try, so the release in finally always pairs with a successful
		// acquire.
		TEAM_LABELS_FILE_LOCK.acquire();
		try {
			project.refreshLocal(IResource.DEPTH_ONE, null);
			IFile teamLabelsFile = project.getFile(TEAMLABELS_FILENAME);
			// refresh last changes
			teamLabelsFile.getParent().refreshLocal(IResource.DEPTH_ONE, null);
			// Only with creating true is a missing file written, holding an empty TeamLabels root.
			if (creating && !teamLabelsFile.exists()) {
				Document outputDoc = DocumentHelper.createDocument();
				Element dom4jRootElement = outputDoc.addElement(TEAMLABELS_TAG);
				writeTeamLabels(teamLabelsFile, dom4jRootElement);
			}
			return teamLabelsFile;
		} catch (Throwable e) {
			logException(e);
			return null;
		} finally {
			TEAM_LABELS_FILE_LOCK.release();
		}
	}

	/**
	 * Set during class initialisation, which finishes before getDefault can trigger the
	 * constructor through SingletonHolder, so the constructor finds it already set.
	 */
	private static final ILock TEAM_LABELS_FILE_LOCK = Job.getJobManager().newLock();

	/**
	 * Tries the delete up to three times, sleeping 3 seconds after each failure. If all three
	 * fail, the wait totals 9 seconds and the last exception is then logged.
	 */
	private static final void deleteTeamLabelsFile(IProject project) {
		try {
			IFile teamLabelsFile = getTeamLabelsFile(project, /* creating = */false);
			if (teamLabelsFile != null && teamLabelsFile.exists()) {

				// Evito problemi di lock...
				Throwable lastException = null;
				for (int i = 0; i < 3; i++) {
					try {
						teamLabelsFile.delete(true, null);
						return;
					} catch (Throwable any) {
						lastException = any;
						Thread.sleep(3000);
					}
				}
				if (lastException != null) {
					throw lastException;
				}
			}
		} catch (Throwable e) {
			logException(e);
		}
	}

	/**
	 * Returns the root element, or null after logging any read or parse failure.
	 */
	private static final Element readTeamLabels(IFile teamLabelsFile) {
		Element dom4jRootElement = null;
		InputStream inStream = null;
		try {
			SAXReader xmlReader = SAX_READER_SUPPLIER.get();
			inStream = teamLabelsFile.getContents();
			Document doc = xmlReader.read(inStream);
			dom4jRootElement = doc.getRootElement();
			// For a document without a root, a TeamLabels root is added so that callers can append
			// segments.
			if (dom4jRootElement == null) {
				dom4jRootElement = doc.addElement(TEAMLABELS_TAG);
			}
		} catch (Throwable e) {
			logException(e);
		} finally {
			IOUtils.closeQuietly(inStream);
		}
		return dom4jRootElement;
	}

	/**
	 * Serialises compactly as UTF-8, trims the text and converts it to bytes through
	 * MFPlugin.getContents. An existing file is replaced with force and keep-history set;
	 * otherwise the .Temp~ folder is created if needed before the file. Failures are only logged.
	 */
	private static final void writeTeamLabels(IFile teamLabelsFile, Element dom4jRootElement) {
		InputStream inStream = null;
		try {
			StringWriter stringWriter = new StringWriter();
			OutputFormat outFormat = OutputFormat.createCompactFormat();
			outFormat.setEncoding("UTF-8");
			XMLWriter xmlWriter = new XMLWriter(stringWriter, outFormat);
			// Characters above 127 are written by dom4j as character references, so non-ASCII
			// label text stays ASCII in the file.
			xmlWriter.setMaximumAllowedCharacter(127);
			xmlWriter.write(dom4jRootElement);
			xmlWriter.flush();
			xmlWriter.close();
			String newContent = stringWriter.toString().trim(); // We trim
																// content...
			inStream = new ByteArrayInputStream(MFPlugin.getContents(newContent));

			if (teamLabelsFile.exists()) {
				teamLabelsFile.setContents(inStream, true, true, null);
			} else {
				IFolder folder = (IFolder) teamLabelsFile.getParent();
				if (!folder.exists()) {
					folder.create(true, true, null);
				}
				teamLabelsFile.create(inStream, true, null);
			}
		} catch (Throwable e) {
			logException(e);
		} finally {
			IOUtils.closeQuietly(inStream);
		}
	}

	private static final String getPreLog() {
		return TeamLabelManager.class.getSimpleName() + " " + DF.format(new Date());
	}

	private static final void logInfo(String message) {
	}

	private static final void logWarning(String message) {
	}

	/**
	 * Writes the full stack trace to standard error and also to the plugin log.
	 */
	private static final void logException(Throwable exception) {
		System.err.println(getPreLog() + " ERROR: \n" + ExceptionUtils.getFullStackTrace(exception));
		WRUIStartupPlugin.logException(exception, "com.cyderex.ide.ui");
	}

	// ---- Listener ----- >>>>>

	private TeamLabelManager() {
		// Registers for POST_CHANGE and PRE_CLOSE. The constructor then waits for the WRInitJob
		// family, loads every multi-file project without taking the lock, and activates the
		// comparator.
		ResourcesPlugin.getWorkspace().addResourceChangeListener(new IResourceChangeListener() {
			@Override
			public void resourceChanged(IResourceChangeEvent event) {
				if (projectProcessing || elementFileProcessing) {
					return;
				}
				try {
					final int eventType = event.getType();
					// A PRE_CLOSE event carries the project but no delta, so it is handled before
					// the delta check below.
					if (eventType == IResourceChangeEvent.PRE_CLOSE) {
						IResource resource = event.getResource();
						if (resource instanceof IProject) {
							IProject project = (IProject) resource;
							if (WRExplorerHelper.isWebProjectMultiFile(project)) {
								releaseTeamLabels(project);
								return;
							}
						}
					}
					IResourceDelta eventDelta = event.getDelta();
					if (eventDelta == null) {
						return;
					}
					switch (eventType) {
					case IResourceChangeEvent.POST_CHANGE: {
						final Set<IProject> openProjects = new HashSet<IProject>();
						final Set<IFile> changedElementFiles = new HashSet<IFile>();
						eventDelta.accept(new IResourceDeltaVisitor() {
							@Override
							public boolean visit(IResourceDelta delta) throws CoreException {
								try {
									if (delta == null) {
										return true;
									}
									IResource resource = delta.getResource();
									IProject project = resource != null ? resource.getProject() : null;
									if (project == null) {
										return true;
									}
									int flags = delta.getFlags();
									int kind = delta.getKind();
									// A set OPEN flag marks a project just opened; its files are
									// dropped later because the reload covers them.
									if (resource instanceof IProject && project.isOpen()) {
										if ((flags & IResourceDelta.OPEN) != 0) {
											openProjects.add(project);
										}
										return true;
									} else if (resource instanceof IFolder) {
										IFolder folder = (IFolder) resource;
										return WRExplorerHelper.isModelDescendant(folder);
									} else if (!(resource instanceof IFile)) {
										return true;
									} else {
										if (WRExplorerHelper.isWebProjectMultiFile(project)) {
											IFile elementFile = (IFile) resource;
											final String fileName = elementFile.getName();
											/*
											WebML_Project_packet1/Model/ProcessConfigUnits/ProcessConfigUnits.wr
											WebML_Project_packet1/Model/ProcessConfigUnits/Properties.wr
											WebML_Project_packet1/Model/ProcessConfigUnits/processConfigUnit2.wr
											WebML_Project_packet1/Model/ProcessConfigUnits/processConfigUnit3.wr
											*/
											boolean isElementFile = MultiFileProjectSaver.isElementFile(elementFile) || "Model.wr".equals(fileName);
											// The flags must equal CONTENT exactly, so a change
											// flagged CONTENT|MARKERS is ignored unless the file
											// was added or removed.
											boolean test = (flags == IResourceDelta.CONTENT) || (kind == IResourceDelta.ADDED) || (kind == IResourceDelta.REMOVED);
											boolean isSaving = projectsSaving.contains(project);
											if (test && isElementFile && !isSaving) {
												changedElementFiles.add(elementFile);
											}
										}
									}
									return false;
								} catch (Throwable any) {
									logException(any);
									return false;
								}
							}
						});
						// Raggruppa per progetto, filtra..., ...
						Map<IProject, Set<IFile>> changedElementFilesMap = new HashMap<IProject, Set<IFile>>();
						Iterator<IFile> i = changedElementFiles.iterator();
						while (i.hasNext()) {
							IFile changedFile = i.next();
							IProject project = changedFile.getProject();
							// Files of projects opened in this same event are dropped, because the
							// reload job reads their whole label file.
							if (project == null || openProjects.contains(project)) {
								i.remove();
								continue;
							}
							Set<IFile> set = changedElementFilesMap.get(project);
							if (set == null) {
								set = new HashSet<IFile>();
								changedElementFilesMap.put(project, set);
							}
							set.add(changedFile);
						}
						// Aggiorna i TeamLabels.
						if (!projectProcessing && openProjects != null && !openProjects.isEmpty()) {
							// Reloads, under LOCK, each opened project that is multi-file, setting
							// projectProcessing so the listener stays quiet meanwhile.
							WorkspaceJob reloadTeamLabelsJob = new WorkspaceJob("Reload Team Labels") {
								@Override
								public IStatus runInWorkspace(IProgressMonitor monitor) throws CoreException {
									try {
										projectProcessing = true;
										for (IProject project : openProjects) {
											if (WRExplorerHelper.isWebProjectMultiFile(project)) {
												reload(project, /*testExists =*/ false);
											}
										}
									} catch (Throwable e) {
										logException(e);
									} finally {
										try {
											monitor.done();
										} catch (Throwable any) {
										}
										projectProcessing = false;
									}
									return new Status(IStatus.OK, "com.cyderex.ide.ui", 0, "", null);
								}
							};
							reloadTeamLabelsJob.schedule();
						}
						if (!elementFileProcessing && changedElementFilesMap != null
								&& !changedElementFilesMap.isEmpty()) {
							// A single job handles the changed files of every project in this
							// event.
							WorkspaceJob renewTeamLabelsJob = new UpdateTeamLabelsJobFromListener(TeamLabelManager.this, changedElementFilesMap);
							renewTeamLabelsJob.schedule();
						}
						return;
					}
					}
				} catch (Throwable e) {
					logException(e);
				}
			} // end resourceChanged
		}, IResourceChangeEvent.POST_CHANGE | IResourceChangeEvent.PRE_CLOSE);

		try {
			// Blocks until no job belonging to the WRInitJob.class family remains.
			Job.getJobManager().join(WRInitJob.class, null);
		} catch (Throwable e) {
			logException(e);
		}
		try {
			IWorkspace ws = ResourcesPlugin.getWorkspace();
			IWorkspaceRoot wsRoot = ws.getRoot();
			IProject[] projects = wsRoot.getProjects();
			for (IProject project : projects) {
				if (project != null && WRExplorerHelper.isWebProjectMultiFile(project)) {
					asyncReload(project, /*testExists =*/ false);
				}
			}
		} catch (Throwable e) {
			logException(e);
		}
		WRSynchronizeViewerComparator.setActivated();
	}

	private static class SingletonHolder {
		static final TeamLabelManager singleton = new TeamLabelManager();
	}

	// ---- Listener ----- <<<<<

	@Override
	public void aboutToSave(IProject aProject) {
		// Marks the project as saving, so the listener and renewFrom(Set, IProject) skip it until
		// UpdateTeamLabelsJobFromEditor ends. Adding it again is harmless, since a set holds each
		// project once.
		try {
			if (aProject == null) {
				return;
			} else if (projectsSaving.contains(aProject)) {
				// Salvataggio gia' in corso sullo stesso progetto
			}
			projectsSaving.add(aProject);
		} catch (Throwable any) {
			logException(any);
		}
	}

	@Override
	public void saved(Set<IFile> someFiles, IProject aProject) {
		try {
			// Schedules the full rebuild; the project leaves projectsSaving when that job ends.
			callRenewFromProject(aProject);
		} catch (Throwable any) {
			logException(any);
		}
	}

	@Override
	public void activeGraphEditorChanged(MFGraphEditor mfGraphEditor) {
	}

	/**
	 * Schedules the rebuild whether or not the project is marked as saving, as happens when called
	 * from opening.
	 */
	private void callRenewFromProject(IProject project) {
		if (project == null) {
			return;
		} else if (!projectsSaving.contains(project)) {
			// Se si verifica questa situazione accode
			// comunque alla work bench queue job
		}
		try {
			WorkspaceJob renewTeamLabelsJob = new UpdateTeamLabelsJobFromEditor(TeamLabelManager.this, project);
			renewTeamLabelsJob.schedule();
		} catch (Throwable any) {
			logException(any);
		}
	}

	/**
	 * Makes sure the label file exists, and schedules a full rebuild when it holds no TeamLabel
	 * element at any depth.
	 */
	public void opening(IProject aProject) {
		try {
			if (aProject == null) {
				return;
			} else if (!aProject.exists()) {
				return;
			}
			IFile teamLabelsFile = getTeamLabelsFile(aProject, true);
			Element teamLabels = readTeamLabels(teamLabelsFile);
			if (!hasTeamLabelDOM4JElement(teamLabels)) {
				callRenewFromProject(aProject);
			}
		} catch (Throwable any) {
			logException(any);
		}
	}

	/**
	 * Searches recursively through element content only, returning on the first TeamLabel found.
	 */
	private static final boolean hasTeamLabelDOM4JElement(Element teamLabels) {
		if (teamLabels == null) {
			return false;
		}
		for (Iterator<?> i = teamLabels.content().iterator(); i.hasNext();) {
			Object obj = i.next();
			if (obj instanceof Element) {
				Element subElem = (Element) obj;
				if (TEAMLABEL_TAG.equals(subElem.getQualifiedName())) {
					return true;
				} else if (hasTeamLabelDOM4JElement(subElem)) {
					return true;
				}
			}
		}
		return false;
	}
}// End TeamLabelManager
