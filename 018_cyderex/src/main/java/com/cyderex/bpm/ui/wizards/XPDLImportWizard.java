/*
 * Imports an XPDL process file into a BPM model file inside an Eclipse project. doPerformFinish
 * decides what to do when the target already exists, then doImport parses the XML with dom4j and
 * builds an in-memory BPM project by walking pools, lanes, activity sets, transitions, message
 * flows and header properties, and saves it. The per-run state (factory, id provider, logger and
 * xpdl2mf_ElementMap) is set by initMaps and cleared in doImport's finally block. Nodes must be
 * registered in the map before connectors are resolved against it. Each import is also copied to
 * .Config as the base for later three-way compares, and the static doImport runs the wizard over
 * every .xpdl file in a folder.
 */
package com.cyderex.bpm.ui.wizards;

import com.cyderex.bpm.core.BPMCommentProvider;
import com.cyderex.bpm.core.operations.EmbeddedSubprocessClipboardHandler;
import com.cyderex.bpm.model.IAbstractTask;
import com.cyderex.bpm.model.IAnalystNote;
import com.cyderex.bpm.model.IAssociatedEvents;
import com.cyderex.bpm.model.IBPMElement;
import com.cyderex.bpm.model.IBPMNode;
import com.cyderex.bpm.model.IBPMNodesContainer;
import com.cyderex.bpm.model.IBPMProject;
import com.cyderex.bpm.model.IComplexGateway;
import com.cyderex.bpm.model.IDescription;
import com.cyderex.bpm.model.IEmbeddedProcess;
import com.cyderex.bpm.model.IEmbeddedSubprocess;
import com.cyderex.bpm.model.IEndCancel;
import com.cyderex.bpm.model.IEndCompensation;
import com.cyderex.bpm.model.IEndError;
import com.cyderex.bpm.model.IEndEvent;
import com.cyderex.bpm.model.IEndMessage;
import com.cyderex.bpm.model.IEndMultiple;
import com.cyderex.bpm.model.IEndSignal;
import com.cyderex.bpm.model.IEndTerminate;
import com.cyderex.bpm.model.IExclusiveEventGateway;
import com.cyderex.bpm.model.IExclusiveGateway;
import com.cyderex.bpm.model.IExpression;
import com.cyderex.bpm.model.IFlowConnector;
import com.cyderex.bpm.model.IInclusiveGateway;
import com.cyderex.bpm.model.IIntermediateCatchingCancel;
import com.cyderex.bpm.model.IIntermediateCatchingCompensation;
import com.cyderex.bpm.model.IIntermediateCatchingConditional;
import com.cyderex.bpm.model.IIntermediateCatchingError;
import com.cyderex.bpm.model.IIntermediateCatchingLink;
import com.cyderex.bpm.model.IIntermediateCatchingMessage;
import com.cyderex.bpm.model.IIntermediateCatchingMultiple;
import com.cyderex.bpm.model.IIntermediateCatchingSignal;
import com.cyderex.bpm.model.IIntermediateCatchingTimer;
import com.cyderex.bpm.model.IIntermediateEvent;
import com.cyderex.bpm.model.IIntermediateThrowingLink;
import com.cyderex.bpm.model.IIntermediateThrowingMessage;
import com.cyderex.bpm.model.IIntermediateThrowingMultiple;
import com.cyderex.bpm.model.IIntermediateThrowingSignal;
import com.cyderex.bpm.model.ILane;
import com.cyderex.bpm.model.IMessageFlow;
import com.cyderex.bpm.model.IParallelGateway;
import com.cyderex.bpm.model.IPool;
import com.cyderex.bpm.model.IProperty;
import com.cyderex.bpm.model.IStartConditional;
import com.cyderex.bpm.model.IStartEvent;
import com.cyderex.bpm.model.IStartMessage;
import com.cyderex.bpm.model.IStartMultiple;
import com.cyderex.bpm.model.IStartSignal;
import com.cyderex.bpm.model.IStartTimer;
import com.cyderex.bpm.model.ISubprocess;
import com.cyderex.bpm.model.ITask;
import com.cyderex.bpm.model.ITextAnnotation;
import com.cyderex.bpm.ui.commands.AddEmbeddedSubprocessCommand;
import com.cyderex.bpm.ui.commands.AddExclusiveGatewayCommand;
import com.cyderex.bpm.ui.commands.AddInclusiveGatewayCommand;
import com.cyderex.bpm.ui.commands.AddIntermediateCatchingTimerCommand;
import com.cyderex.bpm.ui.commands.AddServiceTaskCommand;
import com.cyderex.bpm.ui.commands.AddUserTaskCommand;
import com.cyderex.bpm.ui.xpdl.IXPDLActivitySets;
import com.cyderex.bpm.ui.xpdl.IXPDLElement;
import com.cyderex.bpm.ui.xpdl.XPDLActivity;
import com.cyderex.bpm.ui.xpdl.XPDLArtifact;
import com.cyderex.bpm.ui.xpdl.XPDLIdProvider;
import com.cyderex.bpm.ui.xpdl.XPDLLane;
import com.cyderex.bpm.ui.xpdl.XPDLMessageFlow;
import com.cyderex.bpm.ui.xpdl.XPDLPool;
import com.cyderex.bpm.ui.xpdl.XPDLProject;
import com.cyderex.bpm.ui.xpdl.XPDLTransition;
import com.cyderex.bpm.ui.xpdl.XPDLVersion;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.internal.mf.MFFactory;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFElementHelper;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.NewCommentNode;
import com.cyderex.commons.mf.operations.AbstractMFClipboardHandler;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.wizards.LogTestHelper;
import com.cyderex.commons.mf.ui.wizards.WizardTestHelper;
import com.cyderex.commons.mf.ui.wizards.WorkspaceTestHelper;
import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.commons.startup.commons.MFDebugHelper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Platform;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Shell;
import org.osgi.framework.Bundle;

public class XPDLImportWizard extends AbstractBPMImportWizard {

	/**
	 * Labels are copied from QuestionDialogButton.values() in declaration order, so a dialog
	 * result index equals the enum ordinal; doPerformFinish relies on this when it indexes
	 * values() with the result.
	 */
	private static final String[] QUESTION_DIALOG_BUTTON_LABELS;

	static {
		final QuestionDialogButton[] btns = QuestionDialogButton.values();
		final String[] temp = new String[btns.length];
		for (int i = 0; i < btns.length; i++) {
			temp[i] = btns[i].label;
		}
		QUESTION_DIALOG_BUTTON_LABELS = temp;
	}

	/**
	 * The choices offered when the target file already exists; because MessageDialog is given
	 * default index 0, Synchronize is the default button.
	 */
	private enum QuestionDialogButton {
		SYNCHRONIZE("Synchronize"), OVERRIDE("Override"), CANCEL("Cancel");

		public final String label;

		private QuestionDialogButton(String label) {
			this.label = label;
		}
	}

	/**
	 * Created in doImport for the fake project's model id and used by createElement,
	 * addFlowConnector and addDescriptionElement; it is null outside doImport.
	 */
	private MFFactory factory;
	/**
	 * Supplies uuids and preferred model ids for XPDL elements and records the ids chosen; its
	 * mapping is written by writeMapFile after the model is filled.
	 */
	private XPDLIdProvider xpdlIdProvider;
	/**
	 * Maps an XPDL element id to the model element created for it, in insertion order;
	 * transitions, message flows and deferred associated events look up their ends and parents
	 * here.
	 */
	private Map<String, IMFElement> xpdl2mf_ElementMap;
	/**
	 * Collects warnings and errors during the fill so they can be shown together by showLogResult
	 * instead of aborting the import.
	 */
	private XPDLWizardHelper.XPDLWizardLogger logger;

	/**
	 * Constructor
	 */
	public XPDLImportWizard() {
		super("Import XPDL Process");
	}

	/**
	 * createBPMImportWizardPage
	 * 
	 * @param selection
	 * @return {@link BPMImportWizardPage}
	 */
	@Override
	protected BPMImportWizardPage createBPMImportWizardPage(IStructuredSelection selection) {
		// The "xpdl" argument sets the source file extension the page offers.
		return new BPMImportWizardPage(selection, getWizardContext(), this, "Import a Process written in XPDL notation.",
				"xpdl", "Select the XPDL file: ");
	}

	/**
	 * computeTargetFileName
	 * 
	 * @param sourceFile
	 * @param targetProject
	 * @return
	 */
	@Override
	protected String computeTargetFileName(File sourceFile, IProject targetProject) {
		try {
			// A failure to create the Processes folder is only logged; the name below is returned
			// anyway.
			BusinessModelingProjectWizard.ensureSubFolderExists(targetProject, "Processes", true);
		} catch (CoreException e) {
			WRUIStartupPlugin.logException(e, "com.cyderex.bpm.ui");
		}
		// StringUtils.chomp strips the suffix only when the name ends with it, case-sensitively:
		// "Order.xpdl" gives "Processes/Order.bpm", while "Order.XPDL" gives
		// "Processes/Order.XPDL.bpm".
		return "Processes" + "/" + StringUtils.chomp(sourceFile.getName(), "."
				+ "xpdl") + "." + "bpm";
	}

	/**
	 * @param sourceFile
	 * @param targetFile
	 * @return
	 * @throws Throwable
	 */
	@Override
	protected Boolean doPerformFinish(File sourceFile, IFile targetFile) throws Throwable {
		// Must run first because doImport uses the maps, logger and id provider it creates; the id
		// provider is bound to the original target even if targetFile is redirected below.
		initMaps(targetFile);
		if ("".equals("2")) {
			return super.doPerformFinish(sourceFile, targetFile);
		}
		// Keeps the user's diagram file, because targetFile may be replaced by a temporary file
		// when synchronizing.
		IFile diagramFile = targetFile;
		// The uuid is captured now because doImport sets xpdlIdProvider to null in its finally
		// block.
		final String projectUUID = xpdlIdProvider.projectUUID;
		boolean sync = false;

		if (targetFile.exists()) {
			final MessageDialog messageDialog = new MessageDialog(getShell(), "Question", null,
					"The file " + targetFile.getName() + " already exists in the " + "project.",
					MessageDialog.QUESTION, QUESTION_DIALOG_BUTTON_LABELS, 0);
			// open blocks until the user picks a button and returns its index.
			final int result = messageDialog.open();
			// A negative result, as when the dialog is closed without pressing a button, aborts
			// without importing.
			if (result < 0) {
				return false;
			}
			QuestionDialogButton btn = QuestionDialogButton.values()[result];

			if (btn == null || btn == QuestionDialogButton.CANCEL) {
				return false;
			}

			// Synchronize imports into a temporary file named after the project uuid, so the
			// existing diagram is untouched until the compare viewer merges it.
			if (btn == QuestionDialogButton.SYNCHRONIZE) {
				sync = true;
				IFolder tempFolder = targetFile.getProject().getFolder(".Temp~");
				if (!tempFolder.exists()) {
					// create(force, local) makes the hidden temporary folder on first use.
					tempFolder.create(true, true, null);
				}
				final IFile resultFile = tempFolder.getFile(projectUUID + "." + "bpm");
				targetFile = resultFile;
			}

		}

		// With Override or a new file, targetFile is still the diagram file and gets overwritten
		// by the import.
		final boolean importResult = doImport(sourceFile, targetFile);
		if (!importResult) {
			return false;
		}
		// The .Config folder holds the last imported version for each project uuid, named
		// "<uuid>.bpm", as the common ancestor for later compares.
		IFolder configFolder = diagramFile.getProject().getFolder(".Config");
		if (!configFolder.exists()) {
			configFolder.create(true, true, null);
		}

		final IResource ancestorResource = configFolder.getFile(projectUUID + "." + "bpm");
		if (sync) {
			final IResource leftResource = diagramFile;
			final IResource rightResource = targetFile;
			final IResource ancestor = ancestorResource;
			String compareClassName = "com.cyderex.commons.mf.ui.compare.MFStructureDiffViewer";
			try {
				// The compare viewer is loaded by name from its bundle and invoked by reflection,
				// so this class does not link against it; if the bundle is absent, getBundle
				// returns null and the resulting exception is logged and rethrown.
				Bundle bundle = Platform.getBundle("com.cyderex.commons.mf.ui.compare");
				Class<?> clazz = bundle.loadClass(compareClassName);
				Method method = clazz.getMethod("compareEachOther", IResource.class, IResource.class, IResource.class,
						Boolean.class, Boolean.class, Shell.class);
				// compareEachOther is static, hence the null receiver; the ancestor is passed only
				// if it exists, so the first synchronization of a project compares two-way.
				method.invoke(null, leftResource, rightResource,
						(ancestor != null && ancestor.exists()) ? ancestor : null, null, Boolean.FALSE,
						getShell());
			} catch (Throwable exception) {
				WRUIStartupPlugin.logException(exception, "Cannot compare " + leftResource + " vs " + rightResource
						+ (ancestor != null ? " vs " + ancestor : ""), "com.cyderex.bpm.ui");
				// The failure is logged with all compared resources and still propagated to the
				// caller.
				throw exception;
			}
			// In synchronize mode the ancestor copy is left as it was.
			return true;
		} else {
			// Otherwise the ancestor is replaced by the freshly imported file so the next
			// synchronization compares against this import.
			if (ancestorResource.exists()) {
				ancestorResource.delete(true, null);
			}
			targetFile.copy(ancestorResource.getFullPath(), true, null);
		}
		return null;
	}

	/**
	 * @param targetFile
	 * @throws CoreException
	 */
	private void initMaps(IFile targetFile) throws CoreException {
		// A fresh map per run; the insertion order follows the order in which elements were
		// created.
		xpdl2mf_ElementMap = new LinkedHashMap<String, IMFElement>();
		logger = new XPDLWizardHelper.XPDLWizardLogger();
		// The id provider is built from the target file and the logger, and is written back by
		// writeMapFile at the end of doImport.
		xpdlIdProvider = new XPDLIdProvider(targetFile, logger);
	}

	/**
	 * doImport
	 * 
	 * @param sourceFile
	 * @param targetFile
	 * @return
	 * @throws Throwable
	 */
	@Override
	protected boolean doImport(final File sourceFile, final IFile targetFile) throws Throwable {
		try {
			// These features stop the parser from loading external entities or DTDs while reading
			// the source file.
			SAXReader reader = new SAXReader();
			// do not resolve external entities or DTDs
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			Document document = reader.read(sourceFile);
			final Element root = document.getRootElement();
			// The namespace URI of the root element is passed to the matched version when
			// activating it.
			final String namespaceDefinition = root.getNamespace().getURI();
			// The version id is read from the file separately; an unknown id aborts with a
			// RuntimeException before any model is built.
			final String versionId = XPDLVersion.readVersion(sourceFile);
			final XPDLVersion xpdlVersion = XPDLVersion.getXPDLVersionById(versionId);

			if (xpdlVersion == null) {
				throw new RuntimeException(XPDLVersion.class.getSimpleName() + " not found for '" + versionId + "'");
			} else {
				// This sets the active version that every later XPDLVersion.getActiveVersion()
				// call reads for attribute names, zoom ratios and bendpoint support, so it must
				// happen before the fill.
				xpdlVersion.active(namespaceDefinition);
			}

			IBPMProject bpmProject = null;
			try {
				// An in-memory project element serves as the root that fillBPMProject fills and
				// saveProject writes.
				bpmProject = (IBPMProject) MFUIPlugin.getFakeProjectElement("bpm", true, null);
				// The factory must match the project's model id so the created elements belong to
				// the same model.
				factory = MFRegistry.getModelFactory(bpmProject.getModelId());
				try {
					// Errors while reading or filling are only logged, so a partial model is still
					// shown, mapped and saved.
					XPDLProject xProject = new XPDLProject(root, logger);
					fillBPMProject(bpmProject, xProject);
				} catch (final Throwable t) {
					logger.logError(t);
				}
				XPDLWizardHelper.showLogResult(logger);
				xpdlIdProvider.writeMapFile();
			} catch (Throwable t) {
				// Other failures, such as in showLogResult or writeMapFile, are printed when
				// debugging is enabled and rethrown, and the target file is then not written.
				if (MFDebugHelper.ENABLED) {
					t.printStackTrace();
				}
				throw t;
			}
			if (!targetFile.exists()) {
				// An empty file is created first so saveProject always finds an existing resource.
				targetFile.create(new ByteArrayInputStream(new byte[0]), true, null);
			}
			MFUIPlugin.saveProject(bpmProject, targetFile, null);

		} finally {
			// release all objects created here
			logger = null;
			factory = null;
			xpdlIdProvider = null;
			xpdl2mf_ElementMap = null;
		}

		// True is returned whenever no exception escaped, even if the logger recorded errors.
		return true;
	}

	/**
	 * registerCreateIdElement
	 * 
	 * @param element
	 * @param xElement
	 */
	private final void registerCreateIdElement(IMFElement element, IXPDLElement xElement) {
		// register xpdl id/new id
		final String xId = xElement.getId();
		// The model id was set by createElement just before this call, so it is read back from the
		// element's id attribute.
		final String mfId = element.valueOf("@id");
		// Each XPDL element must carry an id, and each id may be registered only once. A failed
		// assertion is caught by createElement, logged, and the element is returned unregistered.
		Assert.isTrue(StringUtils.isNotBlank(xId), "Missing id for " + IXPDLElement.class.getSimpleName());
		Assert.isTrue(StringUtils.isNotBlank(mfId), "Missing id for " + IBPMElement.class.getSimpleName());
		Assert.isTrue(!xpdl2mf_ElementMap.keySet().contains(xId), IBPMElement.class.getSimpleName() + " with id '" + xId
				+ "' already registered");
		// Later lookups by transition ends, message flow ends and associated-event parents use
		// this XPDL id key.
		xpdl2mf_ElementMap.put(xId, element);
	}

	/**
	 * setUUID
	 * 
	 * @param element
	 * @param xElement
	 * @return the UUID, or null if the element has no uuid attribute
	 */
	private final String setUUID(IMFElement element, IXPDLElement xElement) {
		// Only element types whose clipboard handler copies a "uuid" attribute get one; for the
		// others null is returned, and createElement passes that null on to the id provider.
		final AbstractMFClipboardHandler clipboardHandler = (AbstractMFClipboardHandler) element.getClipboardHandler();
		if (clipboardHandler.getAttributeNamesToCopy().contains("uuid")) {
			final String uuid = xpdlIdProvider.getUUID(xElement);
			// A blank uuid is not written to the element but is still returned to the caller.
			if (StringUtils.isNotBlank(uuid)) {
				((MFElement) element).setAttribute("uuid", uuid);
			}
			return uuid;
		}
		return null;
	}

	/***
	 * 
	 * @param bpmProject
	 * @param xProject
	 */
	private final void fillBPMProject(IBPMProject bpmProject, final XPDLProject xProject) {
		// Version and vendor mismatches are logged under the same message code, and the import
		// continues.
		final String ver = xProject.getVersion();
		final String expVer = XPDLVersion.getActiveVersion().id;
		if (!expVer.equals(ver)) {
			logger.logError("Invalid XPDL version '" + ver + "' (expeceted '" + expVer + "')",
					XPDLWizardHelper.XPDLWizardLogger.MessageCode.INVALID_XPDL_VERSION);
		}

		final String vendor = xProject.getVendor();
		final String expVendor = XPDLVersion.getActiveVersion().getVendor();
		if (!expVendor.equals(vendor)) {
			logger.logError("Invalid XPDL vendor '" + vendor + "' (expeceted '" + expVendor + "')",
					XPDLWizardHelper.XPDLWizardLogger.MessageCode.INVALID_XPDL_VERSION);
		}

		((MFElement) bpmProject).setAttribute("name", xProject.getName());
		// The project uuid comes from the id provider, as for every other element.
		setUUID(bpmProject, xProject);
		// Per pool, lanes and their activities are created before that pool's transitions, because
		// addFlowConnector needs both ends already in xpdl2mf_ElementMap.
		for (final XPDLPool xPool : xProject.getPools()) {
			final IPool pool = addPool(bpmProject, xPool);
			for (final XPDLLane xLane : xPool.getLanes()) {
				final ILane lane = addLane(pool, xLane);
				processXPDLActivitySets(lane, xLane);
			}
			for (final XPDLTransition xTransition : xPool.getTransitions()) {
				addFlowConnector(xTransition);
			}
		}
		// Message flows come after all pools, so ends in any pool can be resolved.
		for (final XPDLMessageFlow xMessageFlow : xProject.getMessageFlows()) {
			addMessageFlow(xMessageFlow);
		}
		// Header properties with blank values are skipped.
		for (Entry<String, String> entry : xProject.getHeaderInfo().getHeaderProperties().entrySet()) {
			final String value = entry.getValue();
			if (StringUtils.isNotBlank(value)) {
				addProperty(bpmProject, entry.getKey(), value);
			}
		}
		addDocumentationNodes(bpmProject, xProject);
	}

	/**
	 * @param nodesContainer
	 * @param activitySets
	 */
	private void processXPDLActivitySets(IBPMNodesContainer nodesContainer, IXPDLActivitySets activitySets) {
		// Works in two passes: associated events are deferred into this map (event to parent
		// activity) and attached only after every activity in the set, including their parents,
		// has been created.
		final Map<XPDLActivity, XPDLActivity> associatedActivityMap = new HashMap<XPDLActivity, XPDLActivity>();
		for (final XPDLActivity xActivity : activitySets.getActivities()) {
			// addBPMNode returns null for a deferred event instead of creating it.
			addBPMNode(nodesContainer, xActivity, associatedActivityMap);
		}
		// HashMap iteration order is unspecified, so deferred events are not created in document
		// order.
		for (Entry<XPDLActivity, XPDLActivity> entry : associatedActivityMap.entrySet()) {
			XPDLActivity xActivity = entry.getKey();
			final XPDLActivity parentAssociatedXPDLActivity = entry.getValue();
			// A parent that failed to be created gives null here, which ends in the warning below.
			IMFElement parentBPMNode = xpdl2mf_ElementMap.get(parentAssociatedXPDLActivity.getId());
			// For an embedded subprocess, events go into its associated-events child, which is
			// created and attached the first time one is needed.
			if (parentBPMNode instanceof IEmbeddedSubprocess) {
				IAssociatedEvents associatedEvents = ((IEmbeddedSubprocess) parentBPMNode).getAssociatedEvents();
				if (associatedEvents == null) {
					associatedEvents = EmbeddedSubprocessClipboardHandler.createAssociatedEvents();
					((MFElement) parentBPMNode).addChild(associatedEvents, null);
				}
				parentBPMNode = associatedEvents;
			}
			// The resolved parent (the task itself, or the subprocess's associated-events element)
			// must be an IAbstractTask; otherwise the event is dropped with a warning.
			if (!(parentBPMNode instanceof IAbstractTask)) {
				logger.logWarning(
						"Invalid parent BPM node : "
								+ (parentBPMNode != null ? parentBPMNode.getQName().getQualifiedName() : null)
								+ " instead of " + IAbstractTask.class,
						XPDLWizardHelper.XPDLWizardLogger.MessageCode.INVALID_XPDL_PARENT_NODE);
			} else {
				// Passing null as the map stops the event from being deferred a second time.
				addBPMNode(parentBPMNode, xActivity, null);
			}
		}
		// Artifacts are added after all nodes, just before coordinates are normalized.
		for (final XPDLArtifact xArtifact : activitySets.getArtifacts()) {
			addArtifact(nodesContainer, xArtifact);
		}
		// fix negative x/y coordinates
		fixNegativeBPMNodesCoordinates(nodesContainer);
	}

	/**
	 * @param nodesContainer
	 */
	private static void fixNegativeBPMNodesCoordinates(IBPMNodesContainer nodesContainer) {
		// min starts at (0, 0), so only negative coordinates cause a shift and positive layouts
		// stay as they are.
		final Point min = new Point(0, 0);
		final Map<IMFElement, Point> elementsToFix = new HashMap<IMFElement, Point>();
		// The shift is computed from direct children only; nested containers are normalized by
		// their own processXPDLActivitySets call.
		for (IMFElement child : nodesContainer.selectElements("*")) {
			try {
				// Children without parseable coordinates throw here, are skipped by the empty
				// catch, and are not moved.
				final Point point = new Point(Integer.parseInt(child.valueOf("@gr:x")), Integer.parseInt(child
						.valueOf("@gr:y")));
				min.x = Math.min(min.x, point.x);
				min.y = Math.min(min.y, point.y);
				elementsToFix.put(child, point);
			} catch (Throwable t) {
			}
		}
		// Example: children at x -30 and 50 and y 10 give min (-30, 0); x becomes 0 and 80, and y
		// is rewritten unchanged.
		if (min.x >= 0 && min.y >= 0) {
			// nothing to do here
			return;
		}
		// have to fix
		for (Entry<IMFElement, Point> entry : elementsToFix.entrySet()) {
			final IMFElement child = entry.getKey();
			final Point point = entry.getValue();
			((MFElement) child).setAttribute(XPDLVersion.getActiveVersion().getGRXAttributeName(), Integer
					.toString(point.x - min.x));
			((MFElement) child).setAttribute(XPDLVersion.getActiveVersion().getGRYAttributeName(), Integer
					.toString(point.y - min.y));
		}
	}

	/**
	 * add pool
	 * 
	 * @param parent
	 * @param xPool
	 * @return
	 */
	private final IPool addPool(final IBPMProject parent, final XPDLPool xPool) {
		// Creates the pool with its id, name and documentation through addElement, then adds
		// header properties.
		IPool pool = (IPool) addElement(parent, xPool, IPool.class);
		for (Entry<String, String> entry : xPool.getHeaderInfo().getHeaderProperties().entrySet()) {
			final String value = entry.getValue();
			if (StringUtils.isNotBlank(value)) {
				addProperty(pool, entry.getKey(), value);
			}
		}
		addDocumentationNodes(pool, xPool);
		return pool;
	}

	/**
	 * add lane
	 * 
	 * @param parent
	 * @param xLane
	 * @return
	 */
	private final ILane addLane(final IPool parent, final XPDLLane xLane) {
		// Creates the lane with its id, name and documentation through addElement.
		final ILane lane = (ILane) addElement(parent, xLane, ILane.class);
		addDocumentationNodes(lane, xLane);
		return lane;
	}

	/**
	 * add BPMNode
	 * 
	 * @param parent
	 * @param xActivity
	 * @param publicType
	 * @return
	 */
	private final IBPMNode doAddBPMNode(IMFElement parent, XPDLActivity xActivity, Class<? extends IMFElement> publicType) {
		// Creates the node, then writes its position relative to its containing activity set,
		// scaled by the active version's zoom ratio and truncated to int.
		final IBPMNode bpmNode = (IBPMNode) addElement(parent, xActivity, publicType);
		final Point point = xActivity.getCoordinates();
		// Example: activity x 250, lane x 100 and zoom ratio 1.5 give gr x (250 - 100) * 1.5 =
		// 225.
		final Point laneCoordinates = xActivity.getXPDLActivitySets().getCoordinates();
		((MFElement) bpmNode).setAttribute(XPDLVersion.getActiveVersion().getGRXAttributeName(),
				Integer.toString((int) ((point.x - laneCoordinates.x) * XPDLVersion.getActiveVersion().getZoomXRatio())));
		((MFElement) bpmNode).setAttribute(XPDLVersion.getActiveVersion().getGRYAttributeName(),
				Integer.toString((int) ((point.y - laneCoordinates.y) * XPDLVersion.getActiveVersion().getZoomYRatio())));

		return bpmNode;
	}

	/**
	 * add BPMNode
	 * 
	 * @param parent
	 * @param xActivity
	 * @param associatedActivityMap
	 * @return
	 */
	private IBPMNode addBPMNode(IMFElement parent, XPDLActivity xActivity,
			Map<XPDLActivity, XPDLActivity> associatedActivityMap) {
		IBPMNode bpmNode = null;
		final XPDLActivity.Type type = xActivity.getType();
		// special case for Associated Activities
		if (associatedActivityMap != null && XPDLActivity.associateEventTypes.contains(type)) {
			final XPDLActivity parentAssociatedXPDLActivity = xActivity.getProject().factory
					.getParentAssociatedXPDLActivity(xActivity);
			if (parentAssociatedXPDLActivity != null) {
				associatedActivityMap.put(xActivity, parentAssociatedXPDLActivity);
				return null;
			}
		}
		if (XPDLActivity.Type.SERVICE_TASK == type) {
			// The three task kinds share ITask and differ only in the fill method applied
			// afterwards.
			bpmNode = doAddBPMNode(parent, xActivity, ITask.class);
			AddServiceTaskCommand.fillServiceTask(bpmNode);
		} else if (XPDLActivity.Type.MANUAL_TASK == type) {
			bpmNode = doAddBPMNode(parent, xActivity, ITask.class);
			AddUserTaskCommand.fillManualTask(bpmNode);
		} else if (XPDLActivity.Type.USER_TASK == type) {
			bpmNode = doAddBPMNode(parent, xActivity, ITask.class);
			AddUserTaskCommand.fillUserTask(bpmNode);
		} else if (XPDLActivity.Type.SUBPROCESS == type) {
			bpmNode = doAddBPMNode(parent, xActivity, ISubprocess.class);
		} else if (XPDLActivity.Type.EMBEDDED_SUBPROCESS == type) {
			bpmNode = doAddBPMNode(parent, xActivity, IEmbeddedSubprocess.class);
			// The embedded subprocess is filled first, so that getEmbeddedProcess below returns
			// the container its child activities go into.
			AddEmbeddedSubprocessCommand.fillEmbeddedSubprocess(bpmNode, bpmNode.getRootElement());
			final IEmbeddedProcess embeddedProcess = ((IEmbeddedSubprocess) bpmNode).getEmbeddedProcess();
			// Recurses into the subprocess's own activity sets with a separate deferral map and
			// negative-coordinate fix.
			processXPDLActivitySets(embeddedProcess, xActivity);
		} else if (XPDLActivity.Type.EXCLUSIVE_DATA_GATEWAY == type) {
			bpmNode = doAddBPMNode(parent, xActivity, IExclusiveGateway.class);
			AddExclusiveGatewayCommand.fillExclusiveGateway(bpmNode);
		} else if (XPDLActivity.Type.EXCLUSIVE_EVENT_GATEWAY == type) {
			bpmNode = doAddBPMNode(parent, xActivity, IExclusiveEventGateway.class);
		} else if (XPDLActivity.Type.INCLUSIVE_GATEWAY == type) {
			bpmNode = doAddBPMNode(parent, xActivity, IInclusiveGateway.class);
			AddInclusiveGatewayCommand.fillInclusiveGateway(bpmNode);
		} else if (XPDLActivity.Type.PARALLEL_GATEWAY == type) {
			bpmNode = doAddBPMNode(parent, xActivity, IParallelGateway.class);
		} else if (XPDLActivity.Type.COMPLEX_GATEWAY == type) {
			bpmNode = doAddBPMNode(parent, xActivity, IComplexGateway.class);
		} else if (XPDLActivity.Type.END_EVENT == type) {
			bpmNode = doAddBPMNode(parent, xActivity, IEndEvent.class);
		} else if (XPDLActivity.Type.END_EVENT_ERROR == type) {
			bpmNode = doAddBPMNode(parent, xActivity, IEndError.class);
		} else if (XPDLActivity.Type.END_EVENT_MESSAGE == type) {
			bpmNode = doAddBPMNode(parent, xActivity, IEndMessage.class);
		} else if (XPDLActivity.Type.END_EVENT_SIGNAL == type) {
			bpmNode = doAddBPMNode(parent, xActivity, IEndSignal.class);
		} else if (XPDLActivity.Type.END_EVENT_CANCEL == type) {
			bpmNode = doAddBPMNode(parent, xActivity, IEndCancel.class);
		} else if (XPDLActivity.Type.END_EVENT_COMPENSATION == type) {
			bpmNode = doAddBPMNode(parent, xActivity, IEndCompensation.class);
		} else if (XPDLActivity.Type.END_EVENT_TERMINATE == type) {
			bpmNode = doAddBPMNode(parent, xActivity, IEndTerminate.class);
		} else if (XPDLActivity.Type.END_EVENT_MULTIPLE == type) {
			bpmNode = doAddBPMNode(parent, xActivity, IEndMultiple.class);
		} else if (XPDLActivity.Type.START_EVENT_CONDITIONAL == type) {
			bpmNode = doAddBPMNode(parent, xActivity, IStartConditional.class);
		} else if (XPDLActivity.Type.START_EVENT_DEFAULT == type) {
			// Only the default start event is given an execution attribute.
			bpmNode = doAddBPMNode(parent, xActivity, IStartEvent.class);
			((MFElement) bpmNode).setAttribute("execution",
					"userExecution");
		} else if (XPDLActivity.Type.START_EVENT_MESSAGE == type) {
			bpmNode = doAddBPMNode(parent, xActivity, IStartMessage.class);
		} else if (XPDLActivity.Type.START_EVENT_SIGNAL == type) {
			bpmNode = doAddBPMNode(parent, xActivity, IStartSignal.class);
		} else if (XPDLActivity.Type.START_EVENT_MULTIPLE == type) {
			bpmNode = doAddBPMNode(parent, xActivity, IStartMultiple.class);
		} else if (XPDLActivity.Type.START_EVENT_TIMER == type) {
			bpmNode = doAddBPMNode(parent, xActivity, IStartTimer.class);
		} else if (XPDLActivity.Type.INTERMEDIATE_EVENT_CONDITIONAL == type) {
			bpmNode = doAddBPMNode(parent, xActivity, IIntermediateCatchingConditional.class);
		} else if (XPDLActivity.Type.INTERMEDIATE_EVENT_ERROR == type) {
			// An intermediate error event becomes a user task carrying a catching-error child, not
			// a standalone event node.
			bpmNode = doAddBPMNode(parent, xActivity, ITask.class);
			AddUserTaskCommand.fillUserTask(bpmNode);
			((MFElement) bpmNode).addChild(createElement(bpmNode, null, IIntermediateCatchingError.class), null);
		} else if (XPDLActivity.Type.INTERMEDIATE_EVENT_MESSAGE == type) {
			bpmNode = doAddBPMNode(parent, xActivity, IIntermediateCatchingMessage.class);
		} else if (XPDLActivity.Type.INTERMEDIATE_EVENT_SIGNAL == type) {
			bpmNode = doAddBPMNode(parent, xActivity, IIntermediateCatchingSignal.class);
		} else if (XPDLActivity.Type.INTERMEDIATE_EVENT_TIMER == type) {
			bpmNode = doAddBPMNode(parent, xActivity, IIntermediateCatchingTimer.class);
			AddIntermediateCatchingTimerCommand.fillIntermediateCatchingTimer(bpmNode);
		} else if (XPDLActivity.Type.INTERMEDIATE_EVENT_DEFAULT == type) {
			bpmNode = doAddBPMNode(parent, xActivity, IIntermediateEvent.class);
		} else if (XPDLActivity.Type.INTERMEDIATE_EVENT_THROW_MESSAGE == type) {
			bpmNode = doAddBPMNode(parent, xActivity, IIntermediateThrowingMessage.class);
		} else if (XPDLActivity.Type.INTERMEDIATE_EVENT_CANCEL == type) {
			bpmNode = doAddBPMNode(parent, xActivity, IIntermediateCatchingCancel.class);
		} else if (XPDLActivity.Type.INTERMEDIATE_EVENT_LINK == type) {
			// if has incoming transitions ...
			if (!xActivity.getProject().getIncomingTransitionElements(xActivity.getId()).isEmpty()) {
				bpmNode = doAddBPMNode(parent, xActivity, IIntermediateThrowingLink.class);
			} else {
				bpmNode = doAddBPMNode(parent, xActivity, IIntermediateCatchingLink.class);
			}
		} else if (XPDLActivity.Type.INTERMEDIATE_EVENT_THROW_SIGNAL == type) {
			bpmNode = doAddBPMNode(parent, xActivity, IIntermediateThrowingSignal.class);
		} else if (XPDLActivity.Type.INTERMEDIATE_EVENT_MULTIPLE == type) {
			bpmNode = doAddBPMNode(parent, xActivity, IIntermediateCatchingMultiple.class);
		} else if (XPDLActivity.Type.INTERMEDIATE_EVENT_THROW_MULTIPLE == type) {
			bpmNode = doAddBPMNode(parent, xActivity, IIntermediateThrowingMultiple.class);
		} else if (XPDLActivity.Type.INTERMEDIATE_EVENT_COMPENSATION == type) {
			bpmNode = doAddBPMNode(parent, xActivity, IIntermediateCatchingCompensation.class);
		}
		// Types without a branch above leave bpmNode null, so nothing is created and only a
		// warning is logged.
		if (bpmNode == null) {
			logger.logWarning("Cannot build BPMNode for " + type,
					XPDLWizardHelper.XPDLWizardLogger.MessageCode.UNKNOWN_ACTIVITY_TYPE);
		}
		return bpmNode;
	}

	/**
	 * add artifact
	 * 
	 * @param nodesContainer
	 * @param xArtifact
	 * @return
	 */
	private ITextAnnotation addArtifact(IBPMNodesContainer nodesContainer, final XPDLArtifact xArtifact) {
		// Positioned like activities, relative to the containing activity set and zoomed; the text
		// keeps its whitespace because of xml:space preserve.
		final ITextAnnotation artifact = (ITextAnnotation) addElement(nodesContainer, xArtifact, ITextAnnotation.class);
		Point point = xArtifact.getCoordinates();
		final Point laneCoordinates = xArtifact.getXPDLActivitySets().getCoordinates();
		((MFElement) artifact).setAttribute(XPDLVersion.getActiveVersion().getGRXAttributeName(),
				Integer.toString((int) ((point.x - laneCoordinates.x) * XPDLVersion.getActiveVersion().getZoomXRatio())));
		((MFElement) artifact).setAttribute(XPDLVersion.getActiveVersion().getGRYAttributeName(),
				Integer.toString((int) ((point.y - laneCoordinates.y) * XPDLVersion.getActiveVersion().getZoomYRatio())));
		((MFElement) artifact).setAttribute("xml:space", "preserve");
		((MFElement) artifact).setText(xArtifact.getValue());
		return artifact;
	}

	/**
	 * add flow connector
	 * 
	 * @param xTransition
	 * @return
	 */
	private IFlowConnector addFlowConnector(XPDLTransition xTransition) {
		// Both ends are looked up by XPDL id; a missing end logs an error and no connector is
		// created.
		final IMFElement source = xpdl2mf_ElementMap.get(xTransition.getFrom());
		if (source == null) {
			logger.logError("Source '" + xTransition.getFrom() + "' not found for transition '" + xTransition.getId()
					+ "'", XPDLWizardHelper.XPDLWizardLogger.MessageCode.INVALID_SOURCE);
			return null;
		}
		final IMFElement target = xpdl2mf_ElementMap.get(xTransition.getTo());
		if (target == null) {
			logger.logError("Target '" + xTransition.getTo() + "' not found for transition '" + xTransition.getId()
					+ "'", XPDLWizardHelper.XPDLWizardLogger.MessageCode.INVALID_TARGET);
			return null;
		}
		// The connector is a child of its source element and refers to the target by the target's
		// model id in "to".
		final IFlowConnector flowConnector = (IFlowConnector) addElement(source, xTransition, IFlowConnector.class);
		final String expr = xTransition.getExpression();
		((MFElement) flowConnector).setAttribute("to", target.valueOf("@id"));
		// A non-blank condition is trimmed and stored as an IExpression child with whitespace
		// preserved.
		if (!StringUtils.isBlank(expr)) {
			final MFElement newElement = (MFElement) factory.createElement(IExpression.class);
			newElement.setAttribute("xml:space", "preserve");
			newElement.setText(expr.trim());
			((MFElement) flowConnector).addChild(newElement, null);
		}

		if (XPDLVersion.getActiveVersion().supportBendpoints()) {
			List<Point> points = xTransition.getPoints();
			// Bendpoints are written only for more than two points and only from the first
			// segment: p0 (100,50) and p1 (100,120) give deltaX 0 and deltaY 70 + 20, stored as
			// "0.0 90.0", while p1 (160,50) gives "60.0 0.0".
			if (points != null && points.size() > 2) {
				final Point p0 = points.get(0);
				final Point p1 = points.get(1);
				final double epsilon = 20;
				double deltaX = (double) (p1.x - p0.x);
				double deltaY = (double) (p1.y - p0.y);
				if(deltaX != 0.0){
					deltaX += Math.signum(deltaX)*0;
				} else if(deltaY != 0.0){
					deltaY += Math.signum(deltaY)*epsilon;
				}
				((MFElement) flowConnector).setAttribute("gr:bendpoints", Double.toString(deltaX) + " "+Double.toString(deltaY));
			}
		}

		return flowConnector;
	}

	/**
	 * addMessageFlow
	 * 
	 * @param xMessageFlow
	 * @return
	 */
	private IMessageFlow addMessageFlow(XPDLMessageFlow xMessageFlow) {
		// Resolved like transitions: missing ends log an error and return null, and the flow is a
		// child of its source with "to" set to the target's model id.
		final IMFElement source = xpdl2mf_ElementMap.get(xMessageFlow.getFrom());
		if (source == null) {
			logger.logError("Source '" + xMessageFlow.getFrom() + "' not found for message flow '"
					+ xMessageFlow.getId() + "'", XPDLWizardHelper.XPDLWizardLogger.MessageCode.INVALID_SOURCE);
			return null;
		}
		final IMFElement target = xpdl2mf_ElementMap.get(xMessageFlow.getTo());
		if (target == null) {
			logger.logError("Target '" + xMessageFlow.getTo() + "' not found for message flow '" + xMessageFlow.getId()
					+ "'", XPDLWizardHelper.XPDLWizardLogger.MessageCode.INVALID_TARGET);
			return null;
		}
		final IMessageFlow messageFlow = (IMessageFlow) addElement(source, xMessageFlow, IMessageFlow.class);
		((MFElement) messageFlow).setAttribute("to", target.valueOf("@id"));
		return messageFlow;
	}

	/**
	 * add property
	 * 
	 * @param parent
	 * @param name
	 * @param value
	 */
	private final IProperty addProperty(final IMFElement parent, final String name, final String value) {
		// Properties are created with a null XPDL element, so they get an id but are not
		// registered in xpdl2mf_ElementMap.
		final IMFElement newElement = createElement(parent, null, IProperty.class);
		((MFElement) parent).addChild(newElement, null);
		((MFElement) newElement).setAttribute("name", name);
		((MFElement) newElement).setAttribute("value", value);
		return (IProperty) newElement;
	}

	/**
	 * add documentation nodes
	 * 
	 * @param newElement
	 * @param xElement
	 */
	private final void addDocumentationNodes(IMFElement newElement, IXPDLElement xElement) {
		// The XPDL description becomes an analyst note and the XPDL documentation becomes a
		// description element.
		addAnalystNotesElement(newElement, xElement.getDescription());
		addDescriptionElement(newElement, xElement.getDocumentation());
	}

	/**
	 * add {@link IAnalystNote} comment
	 * 
	 * @param parent
	 * @param commentText
	 * @return
	 */
	private final IAnalystNote addAnalystNotesElement(final IMFElement parent, final String commentText) {
		// Blank text creates nothing.
		if (StringUtils.isBlank(commentText)) {
			return null;
		}
		// If an analyst note already exists at the provider's XPath, it is returned unchanged, so
		// repeated calls do not add a second note.
		final String xPath = BPMCommentProvider.INSTANCE.getGraphicalCommentXPath(parent.getRootElement());
		IAnalystNote node = (IAnalystNote) parent.selectSingleElement(xPath);
		if (node != null) {
			return node;
		}

		// The provider returns the comment node to fill and, separately, the element to attach and
		// where to attach it, which may be a wrapper around the comment.
		final NewCommentNode newLocalizedComment = BPMCommentProvider.INSTANCE.createNewGraphicalComment(parent);
		((MFElement) newLocalizedComment.commentNode).setText(commentText);

		newLocalizedComment.parentElementToAdd.addChild(newLocalizedComment.elementToAdd, null);
		return ((IAnalystNote) newLocalizedComment.commentNode);
	}

	/**
	 * add {@link IDescription} comment
	 * 
	 * @param parent
	 * @param descriptionText
	 * @return
	 */
	private final IDescription addDescriptionElement(final IMFElement parent, final String descriptionText) {
		// Blank text creates nothing; otherwise a new description is added on every call.
		if (StringUtils.isBlank(descriptionText)) {
			return null;
		}
		MFElement description = (MFElement) factory.createElement(IDescription.class);
		description.setAttribute("xml:space", "preserve");
		description.setText(descriptionText);
		((MFElement) parent).addChild(description, null);
		return ((IDescription) description);
	}

	/**
	 * add element
	 * 
	 * @param parent
	 * @param xElement
	 * @param publicType
	 * @return
	 */
	private final IMFElement addElement(final IMFElement parent, final IXPDLElement xElement,
			final Class<? extends IMFElement> publicType) {

		// Every element built here gets documentation from its XPDL element; addPool and addLane
		// call addDocumentationNodes again afterwards.
		final IMFElement newElement = createElement(parent, xElement, publicType);
		((MFElement) parent).addChild(newElement, null);
		addDocumentationNodes(newElement, xElement);

		return newElement;
	}

	/**
	 * create element
	 * 
	 * @param parent
	 * @param xElement
	 * @param publicType
	 * @return
	 */
	private final IMFElement createElement(IMFElement parent, IXPDLElement xElement,
			Class<? extends IMFElement> publicType) {

		try {
			// The whole method is guarded: any failure is logged and null is returned, and callers
			// cast and use that result.
			final MFElement newElement = (MFElement) factory.createElement(publicType);
			final String uuid = setUUID(newElement, xElement);

			// new id register
			final String parentId = MFElementHelper.getParentId(parent);
			// The id provider first suggests an id from the uuid and parent id.
			String mfid = xpdlIdProvider.getPreferredMFId(uuid, parentId);
			IMFRootElement rootElement = parent.getRootElement();
			final String assignedUUID = xpdlIdProvider.getUUIDByMFId(mfid);
			// The suggestion is rejected when it is blank, already used in this model root, or
			// already mapped to a different uuid; the fallback then takes the first free id for
			// this type that none of the provider's assigned ids use.
			if (StringUtils.isBlank(mfid) || rootElement.getElementById(mfid) != null
					|| (assignedUUID != null && !assignedUUID.equals(uuid))) {
				final Set<String> reservedIds = xpdlIdProvider.getAssignedMFIdSet();
				mfid = rootElement.getIdProvider().getFirstFreeId(parentId, publicType, reservedIds, true).first;
			}
			// The chosen pair is registered right away so that later elements see this id as
			// taken.
			xpdlIdProvider.registerMFId(uuid, mfid);
			newElement.setAttribute("id", mfid);

			final String name = (xElement != null) ? xElement.getName() : null;
			// A blank XPDL name leaves the factory's default name.
			if (StringUtils.isNotBlank(name)) {
				newElement.setAttribute("name", name);
			}

			if (xElement != null) {
				// register create xpdl id/new id
				try {
					// A registration failure, such as a duplicate XPDL id, is logged, and the
					// element is still returned and attached.
					registerCreateIdElement(newElement, xElement);
				} catch (Throwable t) {
					logger.logError(t);
				}
			}
			return newElement;
		} catch (Throwable t) {
			logger.logError(t);
			return null;
		}
	}

	/**
	 * Perform the import action.
	 */
	public static final void doImport(File sourceFolder, IProject tgxPrj) {
		try {
			// The Processes folder is deleted first, so each batch run starts with no earlier
			// imports.
			IFolder folder = (IFolder) tgxPrj.findMember("Processes");
			if (folder != null && folder.exists()) {
				folder.delete(true, null);
				tgxPrj.refreshLocal(IResource.DEPTH_ZERO, null);
			}
			// listFiles returns null for a missing or unreadable folder; the exception that
			// follows is caught and logged by the outer catch.
			final File[] files = sourceFolder.listFiles();
			for (File file : files) {
				if (file.isFile()) {
					// The extension check ignores case.
					if ((file.getName().toLowerCase().endsWith(".xpdl"))) {
						try {
							testWizard(file.getPath(), tgxPrj);

						} catch (Throwable t) {
							// A failure is wrapped with the file's path and logged, and the loop
							// goes on to the next file.
							t = new Exception("Failed importing '" + file.getPath() + "'", t);
							WRUIStartupPlugin.logException(t, "com.cyderex.bpm.ui");
						}
					}
				}
			}
		} catch (Exception e) {
			WRUIStartupPlugin.logException(e, "com.cyderex.bpm.ui");
		}
	}

	/**
	 * testWizard
	 * 
	 * @return
	 */
	private final static String testWizard(String prjName, final IProject tgxPrj) throws Exception {
		// Runs the real wizard: it clears the log, opens the wizard on the project selection,
		// types the path into the first text field, finishes, waits for the workspace refresh and
		// UI events, then checks the log; prjName holds the file path.
		LogTestHelper.deleteLogFile();
		final WizardTestHelper.WizardInfo wzInfo = WizardTestHelper.createImportWizard(XPDLImportWizard.class.getName(),
				new StructuredSelection(tgxPrj));
		WizardTestHelper.getFirstText(wzInfo.getShell()).setText(prjName);
		wzInfo.performFinish();
		WorkspaceTestHelper.waitForRefresh();
		MFUIPlugin.consumeUIEvents();
		LogTestHelper.checkLogFile();
		return prjName;
	}
}
