package com.cyderex.bpm.ui.wizards;

import com.cyderex.bpm.core.BPMCommentProvider;
import com.cyderex.bpm.core.BPMHelper;
import com.cyderex.bpm.core.DiagramsResourceCache;
import com.cyderex.bpm.model.IBPMNode;
import com.cyderex.bpm.model.IBPMNodesContainer;
import com.cyderex.bpm.model.IBPMProject;
import com.cyderex.bpm.model.IComplexGateway;
import com.cyderex.bpm.model.IEmbeddedSubprocess;
import com.cyderex.bpm.model.IEndCancel;
import com.cyderex.bpm.model.IEndCompensation;
import com.cyderex.bpm.model.IEndError;
import com.cyderex.bpm.model.IEndMessage;
import com.cyderex.bpm.model.IEndMultiple;
import com.cyderex.bpm.model.IEndSignal;
import com.cyderex.bpm.model.IEndTerminate;
import com.cyderex.bpm.model.IEvent;
import com.cyderex.bpm.model.IExclusiveEventGateway;
import com.cyderex.bpm.model.IExclusiveGateway;
import com.cyderex.bpm.model.IFlowConnector;
import com.cyderex.bpm.model.IGateway;
import com.cyderex.bpm.model.IGenericEndEvent;
import com.cyderex.bpm.model.IGenericStartEvent;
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
import com.cyderex.bpm.model.IIntermediateThrowingCompensation;
import com.cyderex.bpm.model.IIntermediateThrowingLink;
import com.cyderex.bpm.model.IIntermediateThrowingMessage;
import com.cyderex.bpm.model.IIntermediateThrowingMultiple;
import com.cyderex.bpm.model.IIntermediateThrowingSignal;
import com.cyderex.bpm.model.ILane;
import com.cyderex.bpm.model.IMessageFlow;
import com.cyderex.bpm.model.IParallelGateway;
import com.cyderex.bpm.model.IPool;
import com.cyderex.bpm.model.IStartConditional;
import com.cyderex.bpm.model.IStartMessage;
import com.cyderex.bpm.model.IStartMultiple;
import com.cyderex.bpm.model.IStartSignal;
import com.cyderex.bpm.model.IStartTimer;
import com.cyderex.bpm.model.ISubprocess;
import com.cyderex.bpm.model.ITask;
import com.cyderex.bpm.model.ITextAnnotation;
import com.cyderex.bpm.ui.xpdl.XPDLIdProvider;
import com.cyderex.bpm.ui.xpdl.XPDLVersion;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.wizards.LogTestHelper;
import com.cyderex.commons.mf.ui.wizards.WizardTestHelper;
import com.cyderex.commons.mf.ui.wizards.WorkspaceTestHelper;
import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.commons.startup.commons.MFDebugHelper;

import java.io.File;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;

/**
 * The wizard responsible for exporting a Process in XPDL format.
 * 
 * @see AbstractBPMExportWizard
 */
public class XPDLExportWizard extends AbstractBPMExportWizard {

	/**
	 * Enumeration reproducing corresponding XPDL's elements
	 * 
	 */
	private static enum XPDL_ELEM_TYPES {

		/**
		 * Border and fill colours are written verbatim into NodeGraphicsInfo. The two-argument
		 * constructor gives 100 by 100; for POOL and LANE only the colours are read, since their
		 * size comes from the computed bounds.
		 */
		UNKNOWN("-16777216","-1"), //$NON-NLS-1$ //$NON-NLS-2$
		POOL("-16777216", "-1"), //$NON-NLS-1$ //$NON-NLS-2$
		LANE("-11513776", "-1315861"), //$NON-NLS-1$ //$NON-NLS-2$
		TASK("-16553830", "-1249281",100,60), //$NON-NLS-1$ //$NON-NLS-2$
		/**
		 * These copy TASK's values, so changing TASK changes all three. Referring to TASK here is
		 * legal because it is constructed earlier in declaration order.
		 */
		SUBPROCESS(TASK.borderColor, TASK.fillColor,TASK.width, TASK.height),
		EMBEDDED_SUBPROCESS(TASK.borderColor, TASK.fillColor,TASK.width, TASK.height),
		START_EVENT("-10311914", "-1638505", 30, 30), //$NON-NLS-1$ //$NON-NLS-2$
		/**
		 * Intermediate and end events take START_EVENT's 30 by 30 size.
		 */
		INTERMEDIATE_EVENT("-6909623", "-66833", START_EVENT.width, START_EVENT.height), //$NON-NLS-1$ //$NON-NLS-2$
		END_EVENT("-6750208", "-1135958", START_EVENT.width, START_EVENT.height), //$NON-NLS-1$ //$NON-NLS-2$
		GATEWAY_EVENT("-5855715", "-52", 40, 40), //$NON-NLS-1$ //$NON-NLS-2$
		TEXT_ANNOTATION_EVENT("-2763307", "-2763307", 150, 100); //$NON-NLS-1$ //$NON-NLS-2$

		public final String borderColor;

		public final String fillColor;
		
		public final int width;
		
		public final int height;

		private XPDL_ELEM_TYPES(final String borderColor, final String fillColor) {
			this(borderColor, fillColor, 100, 100);
		}
		
		private XPDL_ELEM_TYPES(final String borderColor, final String fillColor,final int width, final int height) {
			this.borderColor = borderColor;
			this.fillColor = fillColor;
			this.width = width;
			this.height = height;
		}

	}

	/**
	 * The Z pattern writes the zone offset without a colon, such as +0100.
	 */
	private static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ"); //$NON-NLS-1$

	/**
	 * dom4j's XMLWriter keeps whitespace inside elements marked xml:space="preserve", so
	 * Description text survives the trimming enabled below.
	 */
	private static final QName XML_SPACE = DocumentHelper.createQName("space", Namespace.XML_NAMESPACE); //$NON-NLS-1$

	/**
	 * Class used for storing context scope information
	 * 
	 */
	private static final class ExportContent {

		/**
		 * The XPDL Id Provider
		 */
		private XPDLIdProvider xpdlIdProvider;

		/**
		 * The visited flow connectors
		 */
		private final Set<String> visitedFlowConnectors = new HashSet<String>();

		/**
		 * The export wizard logger
		 */
		private final XPDLWizardHelper.XPDLWizardLogger logger = new XPDLWizardHelper.XPDLWizardLogger();

		/**
		 * Current XPDL Namespace
		 */
		private final String xpdlNamespaceDef;

		/**
		 * ctor
		 */
		public ExportContent() {
			// Activates 2.1 with this namespace. Every later XPDLVersion.getActiveVersion() call
			// in the export (zoom ratios, coordinate attribute names, header version) depends on
			// this having run before any element is built.
			final XPDLVersion xpdlVersion = XPDLVersion.getXPDLVersionById("2.1"); //$NON-NLS-1$
			this.xpdlNamespaceDef = "http://www.wfmc.org/2008/XPDL2.1"; //$NON-NLS-1$
			xpdlVersion.active(xpdlNamespaceDef);
		}

	}

	/**
	 * The current export content (transient)
	 */
	private ExportContent currentExportContent;

	/**
	 * Ctor
	 */
	public XPDLExportWizard() {
		super("Export XPDL Process"); //$NON-NLS-1$
	}

	/**
	 * Specialized BPM Export wizard
	 * 
	 * @see AbstractBPMExportWizard#createBPMExportWizardPage(IStructuredSelection)
	 */
	@Override
	protected BPMExportWizardPage createBPMExportWizardPage(final IStructuredSelection selection) {
		return new BPMExportWizardPage(selection, getWizardContext(), this, "Export a Process as XPDL notation.", "Select the target folder: ", false); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Specialized XPDL Process export target file
	 * 
	 * @see AbstractBPMExportWizard#computeTargetFile(File, IFile)
	 */
	@Override
	protected File computeTargetFile(File targetFolder, IFile sourceFile) {
		// chomp removes ".bpm" only as an exact, case-sensitive suffix: "Order.bpm" gives
		// "Order.xpdl", "Order.BPM" gives "Order.BPM.xpdl".
		return new File(targetFolder, StringUtils.chomp(sourceFile.getName(), ".bpm") + '.' + "xpdl"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * @see AbstractBPMExportWizard#doExport(IFile, File)
	 */
	@Override
	protected boolean doExport(IFile sourceFile, File targetFile) throws Throwable {
		try {

			// STEP 1: Reset the current export data
			currentExportContent = new ExportContent();

			// 2: Repository revision and author
			String rev = null;
			String author = ""; //$NON-NLS-1$
			// Revision and author are optional. On any failure rev stays null and author empty,
			// and appendHeaders then leaves out Version and Author.
			try {
				rev = MFPlugin.getWorkspaceFileRevision(sourceFile);
				author = MFPlugin.getTeamRepositoryUsername(sourceFile.getProject());
			} catch (Throwable _t) {
			}

			// STEP 2: Prepare the (empty) export document
			final Document doc = DocumentFactory.getInstance().createDocument();

			// STEP 3: Load the process model and build the document
			try {
				final DiagramsResourceCache.DiagramCachedResource cachedResource = DiagramsResourceCache.INSTANCE.getCachedResourceByFile(sourceFile);
				final IBPMProject bpmProject = cachedResource != null ? cachedResource.getModel() : null;

				if (DiagramsResourceCache.ENABLE_TEST) {
					// BEGIN TEST

					final IBPMProject oldBPMProject = BPMHelper.oldGetBPMProject(sourceFile);
					// Only with the cache's test flag on. Compares both loads by string form ("" +
					// turns null into "null", so null on either side is handled) and logs a
					// mismatch; the export carries on with the cached model.
					if (!("" + oldBPMProject).equals("" + bpmProject)) { //$NON-NLS-1$ //$NON-NLS-2$
						WRUIStartupPlugin.logException(new RuntimeException("Different content"), "com.cyderex.bpm.ui"); //$NON-NLS-1$ //$NON-NLS-2$
					}

					// END TEST
				}

				// A missing model is reported through the logger and returns false. No target file
				// is written, and the finally block still clears the context.
				if (bpmProject == null) {
					currentExportContent.logger.logError("Cannot load Process for '" + sourceFile.getFullPath() + "'", XPDLWizardHelper.XPDLWizardLogger.MessageCode.CANNOT_LOAD_PROCESS); //$NON-NLS-1$ //$NON-NLS-2$
					return false;
				}

				// Built per export from the source file once the model has loaded. All ids below,
				// and the map written at the end, come from this instance.
				currentExportContent.xpdlIdProvider = new XPDLIdProvider(sourceFile, currentExportContent.logger);

				{
					// STEP 3: Create the package root element
					//
					// STEP 3.1: Add the Package element
					final Element rootElement = doc.addElement("Package", currentExportContent.xpdlNamespaceDef); //$NON-NLS-1$
					rootElement.addAttribute("Id", currentExportContent.xpdlIdProvider.getXPDLId(bpmProject)); //$NON-NLS-1$

					// STEP 3.2: Add the headers
					appendHeaders(bpmProject, rootElement, author, rev, currentExportContent.xpdlNamespaceDef);

					// STEP 3.3: Append predetermined child elements
					// 3.3.1: Left empty
					rootElement.addElement("ExternalPackages", currentExportContent.xpdlNamespaceDef); //$NON-NLS-1$
					rootElement.addElement("Participants", currentExportContent.xpdlNamespaceDef); //$NON-NLS-1$

					// 3.3.2: Pools
					final Element poolsElement = rootElement.addElement("Pools", currentExportContent.xpdlNamespaceDef); //$NON-NLS-1$

					// 3.3.3: MessageFlows
					final Element messageFlowElement = rootElement.addElement("MessageFlows", currentExportContent.xpdlNamespaceDef); //$NON-NLS-1$

					// 3.3.3: Associations, left empty
					rootElement.addElement("Associations", currentExportContent.xpdlNamespaceDef); //$NON-NLS-1$

					// 3.3.4: Artifacts
					final Element artifactsElement = rootElement.addElement("Artifacts", currentExportContent.xpdlNamespaceDef); //$NON-NLS-1$

					// 3.4: Adding WorkflowProcesses
					final Element workflowProcessesElement = rootElement.addElement("WorkflowProcesses", currentExportContent.xpdlNamespaceDef); //$NON-NLS-1$

					// 4: For each Pool, generate correspondent elements and
					// fragments
					Point startingPoolPoint = new Point(30.0, 30.0);
					// Pools are stacked vertically from (30, 30), each followed by a 30 gap.
					// Example: heights 200 and 150 put pools at y 30 and 260, and a third at 440.
					for (IPool pool : bpmProject.getPoolList()) {
						final Rectangle poolBounds = createPoolFragments(pool, poolsElement, workflowProcessesElement, artifactsElement, startingPoolPoint);

						// Increase the starting pool point by considering the
						// height
						int height = poolBounds.height;
						// A zero-height pool adds no gap, so the next pool starts at the same y.
						if (height > 0) {
							height += 30;
						}
						startingPoolPoint.y += height;

					}

					{
						// 5: Message flows
						for (IMFElement messageFlow : bpmProject.getElementsByQName("MessageFlow")) { //$NON-NLS-1$
							try {
								// Try to create a message flow Element
								createMessageFlowFragment(messageFlow, messageFlowElement);
							} catch (Throwable _t) {
								// A failing message flow is logged and the rest still export.
								currentExportContent.logger.logError(_t);
							}
						}
					}

					// DONE: write the id map
					currentExportContent.xpdlIdProvider.writeMapFile();

				}

			} catch (Throwable _t) {
				// Rethrown after the optional trace so the caller sees the failure; the target
				// file is not written in that case.
				if (MFDebugHelper.ENABLED) {
					_t.printStackTrace();
				}
				throw _t;
			}

			// STEP 6: write the generated document to target file
			final StringWriter stringWriter = new StringWriter();
			final OutputFormat outFormat = OutputFormat.createPrettyPrint();
			outFormat.setIndent(true);
			outFormat.setNewlines(true);
			outFormat.setTrimText(true);
			outFormat.setEncoding("UTF-8"); //$NON-NLS-1$
			outFormat.setNewLineAfterDeclaration(false);

			final XMLWriter xmlWriter = new XMLWriter(stringWriter, outFormat);
			// Characters above 127 are written as character references, so the text handed to
			// FileUtils is plain ASCII whatever default charset it writes with.
			xmlWriter.setMaximumAllowedCharacter(127);
			xmlWriter.write(doc);
			xmlWriter.flush();
			xmlWriter.close();
			final String content = stringWriter.toString();
			// Written before the .Config copy below; if that copy fails, the XPDL file already
			// exists.
			FileUtils.writeStringToFile(targetFile, content);

			// STEP 6.1: check Hidden .Config folder
			final IFolder configFolder = sourceFile.getProject().getFolder(".Config"); //$NON-NLS-1$
			if (!configFolder.exists()) {
				configFolder.create(true, true, null);
			}

			// STEP 6.2: Transfer the source file to the hidden XPDL config folder
			final IFile destFile = configFolder.getFile(currentExportContent.xpdlIdProvider.projectUUID + "." + "bpm"); //$NON-NLS-1$ //$NON-NLS-2$
			if (destFile.exists()) {
				// IFile.copy fails when the destination already exists, so an earlier copy is
				// removed first.
				destFile.delete(true, null);
			}
			// The copy is named after the provider's project UUID, so repeated exports for the
			// same UUID replace one file.
			sourceFile.copy(destFile.getFullPath(), true, null);

			// DONE

		} finally {
			// Cleared even on failure, so the helper methods only work while doExport is running;
			// called outside it they fail on a null context.
			currentExportContent = null;
		}

		return true;

	}

	/**
	 * Creates the child fragments of the Pools container
	 * 
	 * @param pool
	 *            the Pool to be processed
	 * @param poolsElement
	 *            the Pool container
	 * @param workflowProcessesElement
	 *            the process container
	 * @param artifacts
	 *            the artifacts container
	 * @param startingPoolPoint
	 *            the starting point
	 * @return the total surrounding rectangle
	 */
	private final Rectangle createPoolFragments(final IPool pool, final Element poolsElement, final Element workflowProcessesElement, final Element artifacts,
			final Point startingPoolPoint) {

		// STEP 1: Add the pool child element
		final Element xPool = poolsElement.addElement("Pool", currentExportContent.xpdlNamespaceDef); //$NON-NLS-1$
		// Set before the Lanes are built, because each Lane copies this Id into ParentPool.
		xPool.addAttribute("Id", currentExportContent.xpdlIdProvider.getXPDLId(pool)); //$NON-NLS-1$
		xPool.addAttribute("Name", pool.valueOf("@name")); //$NON-NLS-1$ //$NON-NLS-2$
		xPool.addAttribute("BoundaryVisible", "true"); //$NON-NLS-1$ //$NON-NLS-2$

		// STEP 1.1: add the required Lanes child element
		final Element lanesElement = xPool.addElement("Lanes", currentExportContent.xpdlNamespaceDef); //$NON-NLS-1$

		// STEP 1.2: generate a Process Id and add it as Pool's attribute
		final String xWorkflowProcessId = XPDLIdProvider.generateXPDLId();
		// The same generated id becomes the WorkflowProcess Id below; this pair is what ties the
		// Pool to its process.
		xPool.addAttribute("Process", xWorkflowProcessId); //$NON-NLS-1$

		// STEP 1.3: Add coordinates, considering the global startingPoolPoint
		appendCoordinates(xPool, startingPoolPoint.x, startingPoolPoint.y, XPDL_ELEM_TYPES.POOL, currentExportContent.xpdlNamespaceDef);

		// STEP 2.1: Create a representation of the first starting point for its lane
		final Point startingLanePoint = new Point(startingPoolPoint.x + 50.0F, startingPoolPoint.y);

		// STEP 2.2: keep the local surrounding rectangle: defaults position to starting point
		final Rectangle bounds = new Rectangle(startingLanePoint.x, startingLanePoint.y, 0, 0);

		// STEP 3.1: add the Process child element to the process container fragment
		final Element processElement = workflowProcessesElement.addElement("WorkflowProcess", currentExportContent.xpdlNamespaceDef); //$NON-NLS-1$
		processElement.addAttribute("Id", xWorkflowProcessId); //$NON-NLS-1$
		processElement.addAttribute("Name", pool.valueOf("@name")); //$NON-NLS-1$ //$NON-NLS-2$

		// 3.4: Adding Activities, ActivitySets and Transitions containers
		final Element activitySetsElement = processElement.addElement("ActivitySets", currentExportContent.xpdlNamespaceDef); //$NON-NLS-1$
		final Element activitiesElement = processElement.addElement("Activities", currentExportContent.xpdlNamespaceDef); //$NON-NLS-1$
		final Element transitionsElement = processElement.addElement("Transitions", currentExportContent.xpdlNamespaceDef); //$NON-NLS-1$
		// 4: Export each Lane of the current pool
		for (ILane lane : pool.getLaneList()) {
			// startingLanePoint starts 50 right of the pool and is moved down by each lane's
			// height, so lanes stack. A lane that throws is logged and does not advance the point.
			try {
				final Rectangle laneBounds = createLaneFragments(lane, lanesElement, activitySetsElement, activitiesElement, artifacts, startingLanePoint, startingPoolPoint,
						bounds);

				// Increase the starting lane point by considering the height
				startingLanePoint.y += laneBounds.height;

				// Done with this lane

			} catch (Throwable _t) {
				currentExportContent.logger.logError(_t);
			}
		}

		{
			// 5: Add transition fragments for each FlowConnector of the pool
			for (IMFElement element : pool.selectElements(".//FlowConnector")) { //$NON-NLS-1$
				try {
					createTransitionFragment(element, transitionsElement);

				} catch (Throwable _t) {
					currentExportContent.logger.logError(_t);
				}
			}

		}

		// DONE: compute the right size for this pool
		if (bounds.width <= 0) {
			// With no lanes, or lanes of no width, the pool gets a default width of 700; otherwise
			// a 30 margin. Bounds start at the lane origin, so the width is measured from 50 right
			// of the pool.
			bounds.width = 700;
		} else {
			bounds.width += 30;
		}
		// DONE: apply new size
		appendSize(xPool, bounds);
		// Done
		return bounds;

	}

	/**
	 * Retrieves the UUID of the given element,
	 * 
	 * @param repository
	 *            the begin repository
	 * @param elementId
	 *            the element id
	 * @return the UUID
	 */
	private static final String getUUID(final IMFElement repository, final String elementId) {
		// A null repository or unknown id gives null, which the callers treat as blank and reject.
		IMFElement element = repository != null ? repository.getElementById(elementId) : null;
		return element != null ? element.valueOf("@uuid") : null; //$NON-NLS-1$
	}

	/**
	 * Creates a XPDL "Transition" Element
	 * 
	 * @param element
	 *            the FlowConnector element
	 * @param transitionsElement
	 *            the transitions container
	 */
	private final void createTransitionFragment(final IMFElement element, final Element transitionsElement) {
		// Read element's id, if not already visited
		final String elementId = element.valueOf("@id"); //$NON-NLS-1$
		// Pool-level transitions select .//FlowConnector, which also reaches connectors inside
		// embedded subprocesses. Those were already emitted into their ActivitySet while the lanes
		// ran, so this set makes the pool pass skip them.
		if (currentExportContent.visitedFlowConnectors.contains(elementId)) {
			return;
		}
		// The id is recorded before validation, so a connector that fails below is logged once and
		// not retried by a later pass.
		currentExportContent.visitedFlowConnectors.add(elementId);

		// Retrieves the source
		final String srcUUID = getUUID(element, element.getParentElement().valueOf("@id")); //$NON-NLS-1$
		if (StringUtils.isBlank(srcUUID)) {
			throw new XPDLWizardHelper.XPDLWizardException("Invalid blank source " + IMFElement.class.getSimpleName() + " id for " + IFlowConnector.class.getSimpleName() //$NON-NLS-1$ //$NON-NLS-2$
					+ " with id '" + elementId + "'", XPDLWizardHelper.XPDLWizardLogger.MessageCode.INVALID_SOURCE); //$NON-NLS-1$ //$NON-NLS-2$

		}

		// Retrieves the target
		final String tgxUUID = getUUID(element, element.valueOf("@to")); //$NON-NLS-1$
		if (StringUtils.isBlank(tgxUUID)) {
			throw new XPDLWizardHelper.XPDLWizardException("Invalid blank target " + IMFElement.class.getSimpleName() + " id for " + IFlowConnector.class.getSimpleName() //$NON-NLS-1$ //$NON-NLS-2$
					+ " with id '" + elementId + "'", XPDLWizardHelper.XPDLWizardLogger.MessageCode.INVALID_TARGET); //$NON-NLS-1$ //$NON-NLS-2$
		}

		// A blank XPDL id means the provider returned nothing for that UUID. The exception drops
		// this transition, and the caller logs it.
		final String fromId = currentExportContent.xpdlIdProvider.getXPDLIdByUUID(srcUUID);
		if (StringUtils.isBlank(fromId)) {
			throw new XPDLWizardHelper.XPDLWizardException("XPDL source UUID not found for " + IMFElement.class.getSimpleName() + " UUID '" + srcUUID + "' " + " for " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
					+ IFlowConnector.class.getSimpleName() + " with id '" + elementId + "'", XPDLWizardHelper.XPDLWizardLogger.MessageCode.INVALID_SOURCE); //$NON-NLS-1$ //$NON-NLS-2$

		}

		final String toId = currentExportContent.xpdlIdProvider.getXPDLIdByUUID(tgxUUID);
		if (StringUtils.isBlank(toId)) {
			throw new XPDLWizardHelper.XPDLWizardException("XPDL target UUID not found for " + IMFElement.class.getSimpleName() + " UUID '" + tgxUUID + "' " + " for " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
					+ IFlowConnector.class.getSimpleName() + " with id '" + elementId + "'", XPDLWizardHelper.XPDLWizardLogger.MessageCode.INVALID_TARGET); //$NON-NLS-1$ //$NON-NLS-2$

		}

		final Element transition = transitionsElement.addElement("Transition", currentExportContent.xpdlNamespaceDef); //$NON-NLS-1$
		transition.addAttribute("Id", currentExportContent.xpdlIdProvider.getXPDLId(element)); //$NON-NLS-1$

		// Check for the Condition
		final String expression = element.valueOf("string(Expression)"); //$NON-NLS-1$
		// A blank expression produces no Condition element.
		if (!StringUtils.isBlank(expression)) {

			final Element conditionElem = transition.addElement("Condition", currentExportContent.xpdlNamespaceDef); //$NON-NLS-1$
			conditionElem.addAttribute("Type", "CONDITION"); //$NON-NLS-1$ //$NON-NLS-2$

			// Add the expression
			final Element expressionElem = conditionElem.addElement("Expression", currentExportContent.xpdlNamespaceDef); //$NON-NLS-1$
			expressionElem.setText(expression);
		}

		// Title, falls back to the expression if the name is empty
		String name = element.valueOf("@name"); //$NON-NLS-1$
		// Only the platform line separator becomes a space, so a multi-line fallback expression
		// ends up on one line when it uses that separator.
		name = StringUtils.replace(StringUtils.defaultIfEmpty(name, expression), SystemUtils.LINE_SEPARATOR, " "); //$NON-NLS-1$
		transition.addAttribute("Name", name); //$NON-NLS-1$

		// Source and target id
		transition.addAttribute("From", fromId); //$NON-NLS-1$
		transition.addAttribute("To", toId); //$NON-NLS-1$
	}

	/**
	 * <p>
	 * Creates a XPDL "MessageFlow" Element
	 * </p>
	 * 
	 * @param messageFlow
	 *            the messageflow element
	 * @param messageFlowElement
	 *            the message flow pools container
	 */
	private final void createMessageFlowFragment(final IMFElement messageFlow, final Element messageFlowElement) {
		// Read element's id
		final String elementId = messageFlow.valueOf("@id"); //$NON-NLS-1$

		final String srcUUId = getUUID(messageFlow, messageFlow.getParentElement().valueOf("@id")); //$NON-NLS-1$
		if (StringUtils.isBlank(srcUUId)) {
			throw new XPDLWizardHelper.XPDLWizardException("Invalid blank source " + IMFElement.class.getSimpleName() + " id for " + IMessageFlow.class.getSimpleName() //$NON-NLS-1$ //$NON-NLS-2$
					+ " with id '" + elementId + "'", XPDLWizardHelper.XPDLWizardLogger.MessageCode.INVALID_SOURCE); //$NON-NLS-1$ //$NON-NLS-2$

		}

		// Retrieves the target
		final String tgxUUId = getUUID(messageFlow, messageFlow.valueOf("@to")); //$NON-NLS-1$
		if (StringUtils.isBlank(tgxUUId)) {
			throw new XPDLWizardHelper.XPDLWizardException("Invalid blank target " + IMFElement.class.getSimpleName() + " id for " + IMessageFlow.class.getSimpleName() //$NON-NLS-1$ //$NON-NLS-2$
					+ " with id '" + elementId + "'", XPDLWizardHelper.XPDLWizardLogger.MessageCode.INVALID_TARGET); //$NON-NLS-1$ //$NON-NLS-2$
		}

		final String fromId = currentExportContent.xpdlIdProvider.getXPDLIdByUUID(srcUUId);
		if (StringUtils.isBlank(fromId)) {
			throw new XPDLWizardHelper.XPDLWizardException("XPDL source UUID not found for " + IMFElement.class.getSimpleName() + " UUID '" + srcUUId + "' " + " for " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
					+ IMessageFlow.class.getSimpleName() + " with id '" + elementId + "'", XPDLWizardHelper.XPDLWizardLogger.MessageCode.INVALID_SOURCE); //$NON-NLS-1$ //$NON-NLS-2$
		}

		final String toId = currentExportContent.xpdlIdProvider.getXPDLIdByUUID(tgxUUId);
		if (StringUtils.isBlank(toId)) {
			throw new XPDLWizardHelper.XPDLWizardException("XPDL target UUID not found for " + IMFElement.class.getSimpleName() + " UUID '" + tgxUUId + "' " + " for " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
					+ IMessageFlow.class.getSimpleName() + " with id '" + elementId + "'", XPDLWizardHelper.XPDLWizardLogger.MessageCode.INVALID_TARGET); //$NON-NLS-1$ //$NON-NLS-2$

		}

		// Get source and target coordinates
		final Point srcPoint = new Point();
		try {
			// The leading // searches the whole document, not just the MessageFlows container, so
			// it finds Activities in any pool. A missing node or a non-numeric value ends in the
			// catch and is reported as INVALID_COORDINATE.
			final Element srcCoordinates = (Element) messageFlowElement.selectSingleNode("//*[string(@Id) = '" + fromId + "']").selectSingleNode( //$NON-NLS-1$ //$NON-NLS-2$
					"XPDL_NS:NodeGraphicsInfos/XPDL_NS:NodeGraphicsInfo/XPDL_NS:Coordinates"); //$NON-NLS-1$
			// XCoordinate and YCoordinate are read by fixed name, while appendCoordinates writes
			// the active version's attribute names, so values are only found when the two agree.
			// Parsing as float and truncating turns "120.0" into 120.
			srcPoint.x = (int) Float.parseFloat(srcCoordinates.valueOf("@XCoordinate")); //$NON-NLS-1$
			srcPoint.y = (int) Float.parseFloat(srcCoordinates.valueOf("@YCoordinate")); //$NON-NLS-1$
		} catch (Exception _t) {
			throw new XPDLWizardHelper.XPDLWizardException("XPDL Coordinates not found for source id '" + fromId + "'", XPDLWizardHelper.XPDLWizardLogger.MessageCode.INVALID_COORDINATE); //$NON-NLS-1$ //$NON-NLS-2$
		}

		final Point tgxPoint = new Point();
		try {
			final Element tgxCoordinates = (Element) messageFlowElement.selectSingleNode("//*[string(@Id) = '" + toId + "']").selectSingleNode( //$NON-NLS-1$ //$NON-NLS-2$
					"XPDL_NS:NodeGraphicsInfos/XPDL_NS:NodeGraphicsInfo/XPDL_NS:Coordinates"); //$NON-NLS-1$
			tgxPoint.x = (int) Float.parseFloat(tgxCoordinates.valueOf("@XCoordinate")); //$NON-NLS-1$
			tgxPoint.y = (int) Float.parseFloat(tgxCoordinates.valueOf("@YCoordinate")); //$NON-NLS-1$
		} catch (Exception _t) {
			throw new XPDLWizardHelper.XPDLWizardException("XPDL Coordinates not found for target id '" + toId + "'", XPDLWizardHelper.XPDLWizardLogger.MessageCode.INVALID_COORDINATE); //$NON-NLS-1$ //$NON-NLS-2$
		}

		// Create the message flow Element
		final Element messageFlowSeg = messageFlowElement.addElement("MessageFlow", currentExportContent.xpdlNamespaceDef); //$NON-NLS-1$
		messageFlowSeg.addAttribute("Id", currentExportContent.xpdlIdProvider.getXPDLId(messageFlow)); //$NON-NLS-1$
		messageFlowSeg.addAttribute("Name", ""); //$NON-NLS-1$ //$NON-NLS-2$
		messageFlowSeg.addAttribute("Source", fromId); //$NON-NLS-1$
		messageFlowSeg.addAttribute("Target", toId); //$NON-NLS-1$

		// Add Graphics infos section
		final Element connectorGraphicsInfosElement = messageFlowSeg.addElement("ConnectorGraphicsInfos", currentExportContent.xpdlNamespaceDef); //$NON-NLS-1$
		final Element connectorGraphicsInfoElement = connectorGraphicsInfosElement.addElement("ConnectorGraphicsInfo", currentExportContent.xpdlNamespaceDef); //$NON-NLS-1$

		final Element sourceCoordinatesElement = connectorGraphicsInfoElement.addElement("Coordinates", currentExportContent.xpdlNamespaceDef); //$NON-NLS-1$
		sourceCoordinatesElement.addAttribute("XCoordinate", "" + srcPoint.x); //$NON-NLS-1$ //$NON-NLS-2$
		sourceCoordinatesElement.addAttribute("YCoordinate", "" + srcPoint.y); //$NON-NLS-1$ //$NON-NLS-2$

		final Element targetCoordinatesElement = connectorGraphicsInfoElement.addElement("Coordinates", currentExportContent.xpdlNamespaceDef); //$NON-NLS-1$
		targetCoordinatesElement.addAttribute("XCoordinate", "" + tgxPoint.x); //$NON-NLS-1$ //$NON-NLS-2$
		targetCoordinatesElement.addAttribute("YCoordinate", "" + tgxPoint.y); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Handles the creation of the descriptor and documentation dummy nodes using the current BPM comment provider by using given model root element (for comment retrieving)
	 * 
	 * @param xElemenet
	 *            the destination element
	 * @param mfElement
	 *            the model ( in order to retrieve the portion of text to be used). Ideally should be the root element
	 * @param xpdlNamespaceDef
	 *            the package namespace
	 */
	private static final void createDocumentationNodes(final Element xElemenet, final IMFElement mfElement, final String xpdlNamespaceDef) {
		// The comment XPath is looked up on the model root but evaluated against the given
		// element.
		final IMFRootElement mfRootElement = mfElement.getRootElement();
		// Retrieve the comments xpath
		final String descriptionXPath = BPMCommentProvider.INSTANCE.getGraphicalCommentXPath(mfRootElement);

		// Create the first node only if needed
		if (!StringUtils.isBlank(descriptionXPath)) {
			// Evaluated through string(...), so an XPath that matches nothing gives an empty
			// Description element rather than none.
			xElemenet.addElement("Description", xpdlNamespaceDef).addAttribute(XML_SPACE, "preserve").setText(mfElement.valueOf("string(" + descriptionXPath + ")")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		}

		// The documentation node is currently never created
		final String documentationXPath = BPMCommentProvider.DESCRIPTION_COMMENT_DATA_TYPE.getCommentXPath(mfRootElement);
		if (!StringUtils.isBlank(documentationXPath) && "".equals("2")) { //$NON-NLS-1$ //$NON-NLS-2$
			xElemenet.addElement("Documentation", xpdlNamespaceDef).addAttribute(XML_SPACE, "preserve").setText(mfElement.valueOf("string(" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					+ documentationXPath + ")")); //$NON-NLS-1$
		}
	}

	/**
	 * Creates the child fragments of the Lanes container
	 * 
	 * @param lanesElement
	 *            the parent container fragment
	 * @param startingLanePoint
	 *            the starting point for this lane
	 * @return the total surrounding rectangle
	 */
	private final Rectangle createLaneFragments(final ILane lane, final Element lanesElement, final Element activitySetsElement, final Element activities, final Element artifacts,
			final Point startingLanePoint, final Point startingPoolPoint, final Rectangle parentBounds) {

		// Start with new subelements
		final Element xLane = lanesElement.addElement("Lane", currentExportContent.xpdlNamespaceDef); //$NON-NLS-1$
		final String laneXPDLId = currentExportContent.xpdlIdProvider.getXPDLId(lane);
		xLane.addAttribute("Id", laneXPDLId); //$NON-NLS-1$
		xLane.addAttribute("Name", lane.valueOf("@name")); //$NON-NLS-1$ //$NON-NLS-2$
		// lanesElement's parent is the Pool element, whose Id is already set.
		xLane.addAttribute("ParentPool", lanesElement.getParent().valueOf("@Id")); //$NON-NLS-1$ //$NON-NLS-2$

		// Add comments and documentation
		createDocumentationNodes(xLane, lane, currentExportContent.xpdlNamespaceDef);

		// Add coordinates
		final int relativeX = startingLanePoint.x - startingPoolPoint.x;
		// Lane coordinates are relative to the pool: x is always 50, y is the sum of earlier lane
		// heights. Lanes of height 300 and 200 sit at y 0 and 300.
		final int relativeY = startingLanePoint.y - startingPoolPoint.y;
		appendCoordinates(xLane, relativeX, relativeY, XPDL_ELEM_TYPES.LANE, currentExportContent.xpdlNamespaceDef);

		// ///////////////////////////////////////////////////////////////////////////////////
		// START Activity child elements
		// ///////////////////////////////////////////////////////////////////////////////////

		// Next starting point
		final Point startingActivityPoint = new Point(startingLanePoint.x, startingLanePoint.y);

		// Max flowElements area
		final Rectangle bounds = new Rectangle(startingActivityPoint.x, startingActivityPoint.y, 0, 0);

		// Export all the BPM Nodes
		for (IBPMNode node : lane.getBPMNodeList()) {
			try {
				// Export each activity
				appendActivityFragment(node, activities, activitySetsElement, artifacts, startingActivityPoint, bounds, laneXPDLId);

			} catch (Throwable _t) {
				currentExportContent.logger.logError(_t);
			}
		}

		// Load Text annotations
		for (ITextAnnotation node : lane.getTextAnnotationList()) {
			try {
				// Create a fragment descriptor
				appendArtifactFragment(node, artifacts, startingActivityPoint, bounds);
			} catch (Throwable _t) {
				currentExportContent.logger.logError(_t);
			}
		}

		// ///////////////////////////////////////////////////////////////////////////////////
		// DONE Activity child elements
		// ///////////////////////////////////////////////////////////////////////////////////

		// STEP 3: Add size and coordinates of the lane
		if (bounds.width <= 0) {
			// An empty lane gets width 700 but keeps height 0, so the next lane starts at the same
			// y. Non-empty lanes get 40 extra in each direction.
			bounds.width = 700;
		} else {
			bounds.width += 40;
		}
		if (bounds.height > 0) {
			bounds.height += 40;

		}
		// The pool bounds grow with the lane bounds, margins included.
		parentBounds.union(appendSize(xLane, bounds));

		// Return the suggested bounds
		return bounds;
	}

	/**
	 * Creates a new activity fragment from the given BPM node
	 * 
	 * @param node
	 *            the Node
	 * @param parentStartingPoint
	 *            the parent starting point
	 * @param parentBounds
	 *            the parent bounds
	 * @param activitySetsElement
	 *            the activity sets container
	 */
	private void appendActivityFragment(final IBPMNode node, final Element activitiesElement, final Element activitySetsElement, final Element aristifactsElement,
			final Point parentStartingPoint, final Rectangle parentBounds, final String laneXPDLId) {

		// STEP 1: Create an activity child element
		final Element xActivity = activitiesElement.addElement("Activity", currentExportContent.xpdlNamespaceDef); //$NON-NLS-1$
		xActivity.addAttribute("Id", currentExportContent.xpdlIdProvider.getXPDLId(node)); //$NON-NLS-1$
		xActivity.addAttribute("Name", node.valueOf("@name")); //$NON-NLS-1$ //$NON-NLS-2$

		// Add comments and documentation
		createDocumentationNodes(xActivity, node, currentExportContent.xpdlNamespaceDef);

		// Add the workflow lane
		if (!StringUtils.isBlank(laneXPDLId)) {
			// WRLaneId is added only for a non-blank lane id. Activities nested in embedded
			// subprocesses receive the outer lane's id.
			xActivity.addAttribute("WRLaneId", laneXPDLId); //$NON-NLS-1$
		}

		// Determines the correct node type
		XPDL_ELEM_TYPES elemType = XPDL_ELEM_TYPES.UNKNOWN;
		// elemType decides the colours and the size used for bounds. A node of unknown kind is
		// logged below but still placed, with UNKNOWN's 100 by 100 size.
		if (node instanceof ITask) {
			appendActivityTask(node, xActivity);

			// The node type is set to task
			elemType = XPDL_ELEM_TYPES.TASK;

		} else if (node instanceof ISubprocess) {
			// /////////////////////////////////////////////////////////////
			// SUBPROCESS
			// /////////////////////////////////////////////////////////////
			appendActivitySubFlow(node, xActivity);

			// The node type is set to subprocess
			elemType = XPDL_ELEM_TYPES.SUBPROCESS;

		} else if (node instanceof IEmbeddedSubprocess) {

			// /////////////////////////////////////////////////////////////
			// EMBEDDED SUBPROCESS
			// /////////////////////////////////////////////////////////////
			appendBlockActivity((IEmbeddedSubprocess) node, xActivity, activitySetsElement, aristifactsElement, laneXPDLId);

			// The node type is set to embedded subprocess
			elemType = XPDL_ELEM_TYPES.EMBEDDED_SUBPROCESS;

		} else if (node instanceof IGateway) {

			// /////////////////////////////////////////////////////////////
			// ROUTE
			// /////////////////////////////////////////////////////////////
			appendActivityRoute(node, xActivity);

			// The node type is set to gateway
			elemType = XPDL_ELEM_TYPES.GATEWAY_EVENT;

		} else if (node instanceof IEvent) {

			// /////////////////////////////////////////////////////////////
			// EVENTS
			// /////////////////////////////////////////////////////////////
			appendActivityEvent(node, xActivity);

			// Select the event type
			if (node instanceof IGenericStartEvent) {
				// Start and end events decide the shape; every other event is drawn as
				// intermediate.
				elemType = XPDL_ELEM_TYPES.START_EVENT;
			} else if (node instanceof IGenericEndEvent) {
				elemType = XPDL_ELEM_TYPES.END_EVENT;
			} else {
				elemType = XPDL_ELEM_TYPES.INTERMEDIATE_EVENT;
			}
		} else {
			// :::::::::::::::::::::::::::::::::
			// DEFAULT
			// :::::::::::::::::::::::::::::::::
			currentExportContent.logger.logError(
					"Unknown activity kind of '" + node.getQName().getQualifiedName() + "' with id '" + node.valueOf("@id") + "'", XPDLWizardHelper.XPDLWizardLogger.MessageCode.UNKNOWN_ACTIVITY_TYPE); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		}

		// //////////////////////////////////////////////////////////////////////
		// OUTPUT FLOW CONNECTORS
		// //////////////////////////////////////////////////////////////////////
		@SuppressWarnings("unchecked")
		final List<IFlowConnector> connectors = node.getOutgoingFlowConnectorList();

		// Check if there are multiple connectors and add a split definition
		if (connectors != null && connectors.size() > 1) {
			final Element xTransitionRestrictions = xActivity.addElement("TransitionRestrictions", currentExportContent.xpdlNamespaceDef); //$NON-NLS-1$
			final Element xTransitionRestriction = xTransitionRestrictions.addElement("TransitionRestriction", currentExportContent.xpdlNamespaceDef); //$NON-NLS-1$
			final Element xSplit = xTransitionRestriction.addElement("Split", currentExportContent.xpdlNamespaceDef); //$NON-NLS-1$

			// Check which is the split type
			String splitType = "Inclusive";//$NON-NLS-1$
			// Relies on appendActivityRoute having already added the Route child for gateways.
			// Other nodes with several outgoing connectors get an Inclusive split, and a Route
			// without a GatewayType attribute yields an empty Type.
			final Element route = (Element) xActivity.selectSingleNode("XPDL_NS:Route"); //$NON-NLS-1$
			if (route != null) {
				splitType = route.valueOf("@GatewayType"); //$NON-NLS-1$
			}
			// Add the attribute
			xSplit.addAttribute("Type", splitType); //$NON-NLS-1$

			// Add a new container for the split
			final Element xTransitionRefs = xSplit.addElement("TransitionRefs", currentExportContent.xpdlNamespaceDef); //$NON-NLS-1$
			for (IFlowConnector flowConnector : connectors) {
				// Add new transition ref
				final Element xTransitionRef = xTransitionRefs.addElement("TransitionRef", currentExportContent.xpdlNamespaceDef); //$NON-NLS-1$
				// Uses the same getXPDLId call that createTransitionFragment uses for the
				// Transition Id, so each ref and its Transition share one id source.
				xTransitionRef.addAttribute("Id", currentExportContent.xpdlIdProvider.getXPDLId(flowConnector)); //$NON-NLS-1$
			}
		}
		// /////////////////////////////////////////////////////////////////////
		// DONE FLOW CONNECTORS
		// /////////////////////////////////////////////////////////////////////

		// //////////////////////////////////////////////////////////////////////
		// X+Y SIZE AND COORDINATES
		// //////////////////////////////////////////////////////////////////////

		// Add coordinates, considering the parent's one
		int x = (int) (parentStartingPoint.x + Integer.parseInt(node.valueOf("@gr:x")) / XPDLVersion.getActiveVersion().getZoomXRatio() + 40.0F + 30.0F); //$NON-NLS-1$
		int y = (int) (parentStartingPoint.y + Integer.parseInt(node.valueOf("@gr:y")) / XPDLVersion.getActiveVersion().getZoomYRatio() + 40.0F); //$NON-NLS-1$

		appendCoordinates(xActivity, x, y, elemType, currentExportContent.xpdlNamespaceDef);
		// Expand the respective parent's size
		parentBounds.union(appendSize(xActivity, new Rectangle(x, y, elemType.width, elemType.height)));
	}

	/**
	 * Appends to the given activity element all the necessary events descriptor
	 * 
	 * @param node
	 *            the BPM Node
	 * @param xActivity
	 *            the activity element destination
	 */
	private void appendActivityEvent(final IBPMNode node, final Element xActivity) {

		final Element xEventParent = xActivity.addElement("Event", currentExportContent.xpdlNamespaceDef); //$NON-NLS-1$

		Element xEvent = null;

		/**
		 * :::::::::::::::::::::::::::::::::::::::::::::
		 * ::::::::::::::::::::::::::::::::::::::::::::: START AND END EVENTS :::::::::::::::::::::::::::::::::::::::::::::
		 * :::::::::::::::::::::::::::::::::::::::::::::
		 */
		if (node instanceof IGenericStartEvent) {

			xEvent = xEventParent.addElement("StartEvent", currentExportContent.xpdlNamespaceDef); //$NON-NLS-1$
			String trigger = "None"; //$NON-NLS-1$

			if (node instanceof IStartConditional) {

				// Set the Trigger
				trigger = "Conditional"; //$NON-NLS-1$
				xEvent.addElement("TriggerConditional", currentExportContent.xpdlNamespaceDef); //$NON-NLS-1$

			} else
			// Message
			if (node instanceof IStartMessage) {

				// Set the Trigger
				trigger = "Message"; //$NON-NLS-1$

				// Add empty Trigger message Result
				xEvent.addElement("TriggerResultMessage", currentExportContent.xpdlNamespaceDef); //$NON-NLS-1$

			} else
			// Signal
			if (node instanceof IStartSignal) {

				// Set the Trigger
				trigger = "Signal"; //$NON-NLS-1$

				// Add empty Trigger signal Result
				xEvent.addElement("TriggerResultSignal", currentExportContent.xpdlNamespaceDef); //$NON-NLS-1$

			} else
			// TRIGGER TIMER START EVENT
			if (node instanceof IStartTimer) {

				// Set the Trigger
				trigger = "Timer"; //$NON-NLS-1$

				// Add the trigger timer node
				final Element triggerTimerElement = xEvent.addElement("TriggerTimer", currentExportContent.xpdlNamespaceDef); //$NON-NLS-1$

				// Add description
				triggerTimerElement.addElement("ItemElementName", currentExportContent.xpdlNamespaceDef).setText("TimeCycle"); //$NON-NLS-1$ //$NON-NLS-2$

			} else
			// MULTIPLE START EVENT
			if (node instanceof IStartMultiple) {
				// Add empty Trigger
				trigger = "Multiple"; //$NON-NLS-1$
				// The multiple variants always emit the same fixed children, not ones derived from
				// the node.
				final Element triggerMultiple = xEvent.addElement("TriggerMultiple", currentExportContent.xpdlNamespaceDef); //$NON-NLS-1$

				// Add trigger result message node, a timer nested into, and the signal
				triggerMultiple.addElement("TriggerResultMessage", currentExportContent.xpdlNamespaceDef); //$NON-NLS-1$

				final Element triggerTimerElement = triggerMultiple.addElement("TriggerTimer", currentExportContent.xpdlNamespaceDef); //$NON-NLS-1$

				// Add description
				triggerTimerElement.addElement("ItemElementName", currentExportContent.xpdlNamespaceDef).setText("TimeCycle"); //$NON-NLS-1$ //$NON-NLS-2$

				triggerMultiple.addElement("TriggerResultSignal", currentExportContent.xpdlNamespaceDef); //$NON-NLS-1$

			}

			// Handle start event
			if (StringUtils.isNotBlank(trigger)) {
				// trigger starts as "None", so every StartEvent carries a Trigger attribute.
				xEvent.addAttribute("Trigger", trigger); //$NON-NLS-1$
			}
		} else
		// TRIGGER END EVENT
		if (node instanceof IGenericEndEvent) {

			xEvent = xEventParent.addElement("EndEvent", currentExportContent.xpdlNamespaceDef); //$NON-NLS-1$

			String result = ""; //$NON-NLS-1$

			// ERROR
			if (node instanceof IEndError) {
				result = "Error"; //$NON-NLS-1$
				xEvent.addElement("ResultError", currentExportContent.xpdlNamespaceDef); //$NON-NLS-1$
			} else
			// MESSAGE
			if (node instanceof IEndMessage) {
				result = "Message"; //$NON-NLS-1$
				xEvent.addElement("TriggerResultMessage", currentExportContent.xpdlNamespaceDef); //$NON-NLS-1$
			} else
			// SIGNAL
			if (node instanceof IEndSignal) {
				result = "Signal"; //$NON-NLS-1$
				xEvent.addElement("TriggerResultSignal", currentExportContent.xpdlNamespaceDef); //$NON-NLS-1$
			} else
			// CANCEL
			if (node instanceof IEndCancel) {
				result = "Cancel"; //$NON-NLS-1$
			} else
			// TERMINATE
			if (node instanceof IEndTerminate) {
				result = "Terminate"; //$NON-NLS-1$
			} else
			// COMPENSATION
			if (node instanceof IEndCompensation) {
				result = "Compensation"; //$NON-NLS-1$
				// Add empty Trigger
				xEvent.addElement("TriggerResultCompensation", currentExportContent.xpdlNamespaceDef); //$NON-NLS-1$

			} else
			// MULTIPLE
			if (node instanceof IEndMultiple) {
				// Add multiple result
				result = "Multiple"; //$NON-NLS-1$
				final Element resultMultiple = xEvent.addElement("ResultMultiple", currentExportContent.xpdlNamespaceDef); //$NON-NLS-1$
				resultMultiple.addElement("TriggerResultMessage", currentExportContent.xpdlNamespaceDef); //$NON-NLS-1$
				resultMultiple.addElement("ResultError", currentExportContent.xpdlNamespaceDef); //$NON-NLS-1$
				resultMultiple.addElement("TriggerResultCompensation", currentExportContent.xpdlNamespaceDef); //$NON-NLS-1$
				resultMultiple.addElement("TriggerResultSignal", currentExportContent.xpdlNamespaceDef); //$NON-NLS-1$
			}

			// Handle end event
			if (StringUtils.isNotBlank(result)) {
				// A generic end event leaves result empty and so gets no Result attribute.
				xEvent.addAttribute("Result", result); //$NON-NLS-1$
			}

		} else
		/**
		 * :::::::::::::::::::::::::::::::::::::::::::::
		 * ::::::::::::::::::::::::::::::::::::::::::::: INTERMEDIATE EVENTS :::::::::::::::::::::::::::::::::::::::::::::
		 * :::::::::::::::::::::::::::::::::::::::::::::
		 */
		{

			xEvent = xEventParent.addElement("IntermediateEvent", currentExportContent.xpdlNamespaceDef); //$NON-NLS-1$
			String trigger = "None"; //$NON-NLS-1$

			// CATCHING CONDITIONAL
			if (node instanceof IIntermediateCatchingConditional) {
				trigger = "Rule"; //$NON-NLS-1$
				xEvent.addElement("TriggerConditional", currentExportContent.xpdlNamespaceDef); //$NON-NLS-1$
			} else
			// CATCHING COMPENSATION
			if (node instanceof IIntermediateCatchingCompensation) {
				trigger = "Compensation"; //$NON-NLS-1$
				xEvent.addElement("TriggerResultCompensation", currentExportContent.xpdlNamespaceDef); //$NON-NLS-1$
			} else
			// CATCHING LINK
			if (node instanceof IIntermediateCatchingLink) {
				trigger = "Link"; //$NON-NLS-1$
				xEvent.addElement("TriggerResultLink", currentExportContent.xpdlNamespaceDef); //$NON-NLS-1$
			} else
			// CATCHING TIMER
			if (node instanceof IIntermediateCatchingTimer) {
				trigger = "Timer"; //$NON-NLS-1$
				// Add catching trigger timer
				final Element triggerTimerElement = xEvent.addElement("TriggerTimer", currentExportContent.xpdlNamespaceDef); //$NON-NLS-1$

				// Add description
				triggerTimerElement.addElement("ItemElementName", currentExportContent.xpdlNamespaceDef).setText("TimeCycle"); //$NON-NLS-1$ //$NON-NLS-2$

			} else
			// CATCHING MESSAGE
			if (node instanceof IIntermediateCatchingMessage) {
				trigger = "Message"; //$NON-NLS-1$
				xEvent.addElement("TriggerResultMessage", currentExportContent.xpdlNamespaceDef); //$NON-NLS-1$
			} else
			// CATCHING SIGNAL
			if (node instanceof IIntermediateCatchingSignal) {
				trigger = "Signal"; //$NON-NLS-1$
				xEvent.addElement("TriggerResultSignal", currentExportContent.xpdlNamespaceDef); //$NON-NLS-1$
			} else
			// CATCHING MULTIPLE
			if (node instanceof IIntermediateCatchingMultiple) {
				// Set the multiple trigger flag
				trigger = "Multiple"; //$NON-NLS-1$
				final Element triggerIntermediateMultiple = xEvent.addElement("TriggerIntermediateMultiple", currentExportContent.xpdlNamespaceDef); //$NON-NLS-1$

				triggerIntermediateMultiple.addElement("TriggerResultMessage", currentExportContent.xpdlNamespaceDef); //$NON-NLS-1$

				final Element triggerTimerElement = triggerIntermediateMultiple.addElement("TriggerTimer", currentExportContent.xpdlNamespaceDef); //$NON-NLS-1$

				// Add description
				triggerTimerElement.addElement("ItemElementName", currentExportContent.xpdlNamespaceDef).setText("TimeCycle"); //$NON-NLS-1$ //$NON-NLS-2$

				triggerIntermediateMultiple.addElement("TriggerResultCompensation", currentExportContent.xpdlNamespaceDef); //$NON-NLS-1$

				triggerIntermediateMultiple.addElement("TriggerConditional", currentExportContent.xpdlNamespaceDef); //$NON-NLS-1$
			} else
			// THROWING EVENTS
			if (node instanceof IIntermediateThrowingMessage) {
				trigger = "Message"; //$NON-NLS-1$
				// Throwing message and signal differ from the catching ones only by
				// CatchThrow="THROW".
				xEvent.addElement("TriggerResultMessage", currentExportContent.xpdlNamespaceDef).addAttribute("CatchThrow", "THROW"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

			} else
			// THROWING SIGNAL
			if (node instanceof IIntermediateThrowingSignal) {
				trigger = "Signal"; //$NON-NLS-1$
				xEvent.addElement("TriggerResultSignal", currentExportContent.xpdlNamespaceDef).addAttribute("CatchThrow", "THROW"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

			} else
			// THROWING MULTIPLE
			if (node instanceof IIntermediateThrowingMultiple) {
				trigger = "Multiple"; //$NON-NLS-1$
				final Element triggerIntermediateMultiple = xEvent.addElement("TriggerIntermediateMultiple", currentExportContent.xpdlNamespaceDef); //$NON-NLS-1$
				// Set the Throws
				triggerIntermediateMultiple.addAttribute("IsThrow", Boolean.TRUE.toString()); //$NON-NLS-1$

				triggerIntermediateMultiple.addElement("TriggerResultMessage", currentExportContent.xpdlNamespaceDef); //$NON-NLS-1$

				final Element throwingTriggerTimerElement = triggerIntermediateMultiple.addElement("TriggerTimer", currentExportContent.xpdlNamespaceDef); //$NON-NLS-1$

				// Add description
				throwingTriggerTimerElement.addElement("ItemElementName", currentExportContent.xpdlNamespaceDef).setText("TimeCycle"); //$NON-NLS-1$ //$NON-NLS-2$

				triggerIntermediateMultiple.addElement("TriggerResultCompensation", currentExportContent.xpdlNamespaceDef); //$NON-NLS-1$

				triggerIntermediateMultiple.addElement("TriggerConditional", currentExportContent.xpdlNamespaceDef); //$NON-NLS-1$
			} else
			// CATCHING ERROR
			if (node instanceof IIntermediateCatchingError) {
				trigger = "Error"; //$NON-NLS-1$
			} else
			// CATCHING CANCEL
			if (node instanceof IIntermediateCatchingCancel) {
				trigger = "Cancel"; //$NON-NLS-1$
			} else
			// THROWING COMPENSATION
			if (node instanceof IIntermediateThrowingCompensation) {
				trigger = "Compensation"; //$NON-NLS-1$
			} else
			// THROWING LINK
			if (node instanceof IIntermediateThrowingLink) {
				trigger = "Link"; //$NON-NLS-1$
			}

			// Add the definition of the event's trigger
			if (StringUtils.isNotBlank(trigger)) {
				xEvent.addAttribute("Trigger", trigger); //$NON-NLS-1$
			}

		}
	}

	/**
	 * Adds a child route fragment to the given activity element
	 * 
	 * @param node
	 *            the node referred to that activity
	 * @param xActivity
	 *            the activity element destination
	 */
	private void appendActivityRoute(IBPMNode node, Element xActivity) {
		final Element xRoute = xActivity.addElement("Route", currentExportContent.xpdlNamespaceDef); //$NON-NLS-1$
		if (node instanceof IInclusiveGateway) {
			// :::::::::::::::::::::::::::::::::::::::::::::
			// INCLUSIVE
			// :::::::::::::::::::::::::::::::::::::::::::::
			xRoute.addAttribute("GatewayType", "OR"); //$NON-NLS-1$ //$NON-NLS-2$
		} else if (node instanceof IExclusiveGateway) {
			// :::::::::::::::::::::::::::::::::::::::::::::
			// EXCLUSIVE
			// :::::::::::::::::::::::::::::::::::::::::::::
			xRoute.addAttribute("GatewayType", "XOR"); //$NON-NLS-1$ //$NON-NLS-2$
		} else if (node instanceof IParallelGateway) {
			// :::::::::::::::::::::::::::::::::::::::::::::
			// PARALLEL
			// :::::::::::::::::::::::::::::::::::::::::::::
			xRoute.addAttribute("GatewayType", "AND"); //$NON-NLS-1$ //$NON-NLS-2$
		} else if (node instanceof IExclusiveEventGateway) {
			// :::::::::::::::::::::::::::::::::::::::::::::
			// EVENT BASED EXCLUSIVE
			// :::::::::::::::::::::::::::::::::::::::::::::
			xRoute.addAttribute("GatewayType", "EventBasedXOR"); //$NON-NLS-1$ //$NON-NLS-2$
		} else if (node instanceof IComplexGateway) {
			// :::::::::::::::::::::::::::::::::::::::::::::
			// COMPLEX
			// :::::::::::::::::::::::::::::::::::::::::::::
			xRoute.addAttribute("GatewayType", "Complex"); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/**
	 * Fills the activity xElement fragment with the subprocess content
	 * 
	 * @param node
	 *            the BPM Node
	 * @param xActivity
	 *            the activity element destination
	 */
	private void appendActivitySubFlow(final IBPMNode node, final Element xActivity) {

		// Add the implementation element
		final Element implementationElement = xActivity.addElement("Implementation", currentExportContent.xpdlNamespaceDef); //$NON-NLS-1$

		// /////////////////////////////////////////////////////////////
		// SUBPROCESS
		// /////////////////////////////////////////////////////////////
		implementationElement.addElement("SubFlow", currentExportContent.xpdlNamespaceDef); //$NON-NLS-1$
	}

	/**
	 * Appends the child elements representing a Block Activity, similar to SubProcess but with nested elements
	 * 
	 * @param embeddedSubprocess
	 *            the embedded process definition
	 * @param xActivity
	 *            the processing activity element
	 * @param activitySetsElement
	 *            the target element containing activity sets
	 * @param artifactsElement
	 *            the target element containing annotations
	 */
	private void appendBlockActivity(final IEmbeddedSubprocess embeddedSubprocess, final Element xActivity, final Element activitySetsElement,
			final Element artifactsElement, final String laneXPDLId) {

		// Retrieves previously calculated ID
		final String id = xActivity.valueOf("@Id"); //$NON-NLS-1$

		// Retrieves previously calculated name
		final String name = xActivity.valueOf("@Name"); //$NON-NLS-1$

		// BlockActivity
		final Element xBlockActivity = xActivity.addElement("BlockActivity", currentExportContent.xpdlNamespaceDef); //$NON-NLS-1$
		// The ActivitySet reuses the activity's Id, read back from the attribute set in
		// appendActivityFragment, so this must run after that Id exists.
		xBlockActivity.addAttribute("ActivitySetId", id); //$NON-NLS-1$

		// ActivitySet
		final Element xActivitySetElement = activitySetsElement.addElement("ActivitySet", currentExportContent.xpdlNamespaceDef); //$NON-NLS-1$
		xActivitySetElement.addAttribute("Id", id); //$NON-NLS-1$
		xActivitySetElement.addAttribute("Name", name); //$NON-NLS-1$

		// Create the required containers
		final Element activitiesElement = xActivitySetElement.addElement("Activities", currentExportContent.xpdlNamespaceDef); //$NON-NLS-1$
		final Element transitionsElement = xActivitySetElement.addElement("Transitions", currentExportContent.xpdlNamespaceDef); //$NON-NLS-1$

		// DONE: process the embedded elements
		final IBPMNodesContainer nodesContainer = embeddedSubprocess.getEmbeddedProcess();

		// Next starting point
		final Point startingActivityPoint = new Point(0, 0);

		// Max flowElements area
		final Rectangle bounds = new Rectangle(startingActivityPoint.x, startingActivityPoint.y, 0, 0);

		// Export all the BPM Nodes
		for (IBPMNode node : nodesContainer.getBPMNodeList()) {
			// Nested nodes are laid out from (0, 0), not from the lane. A nested embedded
			// subprocess recurses with the same activitySetsElement, so all ActivitySets sit flat
			// in the process, and nested annotations go to the package-level Artifacts.
			try {
				// Export each activity
				appendActivityFragment(node, activitiesElement, activitySetsElement, artifactsElement, startingActivityPoint, bounds, laneXPDLId);

			} catch (Throwable _t) {
				currentExportContent.logger.logError(_t);
			}
		}

		// Load Text annotations
		for (ITextAnnotation node : nodesContainer.getTextAnnotationList()) {
			try {
				// Create a fragment descriptor
				appendArtifactFragment(node, artifactsElement, startingActivityPoint, bounds);
			} catch (Throwable _t) {
				currentExportContent.logger.logError(_t);
			}
		}

		// /////////////////////////////////////////////////////
		// TRANSITIONS
		// /////////////////////////////////////////////////////
		// 1: Add transition fragments for each FlowConnector of the embedded process
		for (IMFElement element : nodesContainer.selectElements(".//FlowConnector")) { //$NON-NLS-1$
			try {
				// Emitted here first, which marks these connectors visited so the pool-level pass
				// skips them.
				createTransitionFragment(element, transitionsElement);

			} catch (Throwable _t) {
				currentExportContent.logger.logError(_t);
			}
		}
	}

	/**
	 * Creates the child nodes for the activity's task implementation
	 * 
	 * @param node
	 *            the BPM node
	 * @param xActivity
	 *            the activity element destination
	 */
	private void appendActivityTask(final IBPMNode node, final Element xActivity) {
		// //////////////////////////////////////////////////////////////
		// Task Implementation
		// //////////////////////////////////////////////////////////////
		final Element implementationElement = xActivity.addElement("Implementation", currentExportContent.xpdlNamespaceDef); //$NON-NLS-1$
		final Element xTask = implementationElement.addElement("Task", currentExportContent.xpdlNamespaceDef); //$NON-NLS-1$

		// //////////////////////////////////////////////////////////////
		// Task execution kind
		// //////////////////////////////////////////////////////////////
		final String execution = node.valueOf("@execution"); //$NON-NLS-1$

		// Any other execution value, including none, leaves the Task element empty.
		if ("userExecution".equals(execution)) { //$NON-NLS-1$

			// User
			xTask.addElement("TaskUser", currentExportContent.xpdlNamespaceDef); //$NON-NLS-1$

		} else if ("serviceExecution".equals(execution)) { //$NON-NLS-1$
			// Service
			xTask.addElement("TaskService", currentExportContent.xpdlNamespaceDef); //$NON-NLS-1$

		} else if ("manualExecution".equals(execution)) { //$NON-NLS-1$
			// Manual
			xTask.addElement("TaskManual", currentExportContent.xpdlNamespaceDef); //$NON-NLS-1$

		}

	}

	/**
	 * Creates a new artifact fragment from the given BPM node
	 * 
	 * @param node
	 *            the Node
	 * @param artifacts
	 *            the artifacts container to be filled
	 * @param parentStartingPoint
	 *            the parent starting point
	 * @param parentBounds
	 *            the parent bounds
	 */
	private void appendArtifactFragment(final ITextAnnotation node, final Element artifacts, final Point parentStartingPoint, final Rectangle parentBounds) {

		// STEP 1: Create a child xArtifact
		final Element xArtifact = artifacts.addElement("Artifact", currentExportContent.xpdlNamespaceDef); //$NON-NLS-1$
		xArtifact.addAttribute("Id", currentExportContent.xpdlIdProvider.getXPDLId(node)); //$NON-NLS-1$
		xArtifact.addAttribute("Name", node.valueOf("@name")); //$NON-NLS-1$ //$NON-NLS-2$
		xArtifact.addAttribute("ArtifactType", "Annotation"); //$NON-NLS-1$ //$NON-NLS-2$
		// string(.) takes the annotation's whole text content.
		xArtifact.addAttribute("TextAnnotation", node.valueOf("string(.)")); //$NON-NLS-1$ //$NON-NLS-2$

		// Add coordinates, considering the parent's one
		final int x = (int) (parentStartingPoint.x + Integer.parseInt(node.valueOf("@gr:x")) / XPDLVersion.getActiveVersion().getZoomXRatio() + 40.0F + 30.0F); //$NON-NLS-1$
		final int y = (int) (parentStartingPoint.y + Integer.parseInt(node.valueOf("@gr:y")) / XPDLVersion.getActiveVersion().getZoomYRatio() + 40.0F); //$NON-NLS-1$

		// Text annotation
		final XPDL_ELEM_TYPES elemType = XPDL_ELEM_TYPES.TEXT_ANNOTATION_EVENT;
		appendCoordinates(xArtifact, x, y, elemType, currentExportContent.xpdlNamespaceDef);

		// Expand the respective parent's size
		parentBounds.union(appendSize(xArtifact, new Rectangle(x, y, elemType.width, elemType.height)));
	}

	/**
	 * Initialize the required headers for the XPDL document package
	 * 
	 * @param mfElement
	 *            the MFElement
	 * @param rootElement
	 *            the parent root element
	 * @param author
	 *            the author, added if not blank
	 * @param rev
	 *            the revision, added if not blank
	 * @param xpdlNamespaceDef
	 *            the package namespace
	 * @return the list of available elements
	 */
	private final static Element[] appendHeaders(final IMFElement mfElement, final Element rootElement, final String author, final String rev, final String xpdlNamespaceDef) {

		final Element packageHeaderElement = rootElement.addElement("PackageHeader", xpdlNamespaceDef); //$NON-NLS-1$
		packageHeaderElement.addElement("XPDLVersion", xpdlNamespaceDef).setText(XPDLVersion.getActiveVersion().id); //$NON-NLS-1$
		packageHeaderElement.addElement("Vendor", xpdlNamespaceDef).setText("CydeRex"); //$NON-NLS-1$ //$NON-NLS-2$
		packageHeaderElement.addElement("Created", xpdlNamespaceDef).setText(DATE_FORMAT.format(new Date())); //$NON-NLS-1$

		// Add descriptions, if requested
		createDocumentationNodes(packageHeaderElement, mfElement, xpdlNamespaceDef);

		// Modifiable headers
		final Element redefinableHeaderElement = rootElement.addElement("RedefinableHeader", xpdlNamespaceDef); //$NON-NLS-1$
		if (StringUtils.isNotBlank(author))
			redefinableHeaderElement.addElement("Author", xpdlNamespaceDef).setText(author); //$NON-NLS-1$
		if (StringUtils.isNotBlank(rev))
			redefinableHeaderElement.addElement("Version", xpdlNamespaceDef).setText(rev); //$NON-NLS-1$
		// getCountry() is empty for locales without a country, which yields an empty Countrykey
		// element.
		redefinableHeaderElement.addElement("Countrykey", xpdlNamespaceDef).setText(Locale.getDefault().getCountry()); //$NON-NLS-1$
		//
		return new Element[] { packageHeaderElement, redefinableHeaderElement };
	}

	/**
	 * Simplified append, coordinates only
	 * 
	 * @param x
	 * @param y
	 */
	private final static Point appendCoordinates(final Element xElement, final int x, final int y, final XPDL_ELEM_TYPES elemType, final String xpdlNamespaceDef) {
		// Add graphics information
		final Element nodeGraphicsInfoElement = xElement.addElement("NodeGraphicsInfos", xpdlNamespaceDef).addElement("NodeGraphicsInfo", xpdlNamespaceDef); //$NON-NLS-1$ //$NON-NLS-2$

		// Add the colors of the element type
		nodeGraphicsInfoElement.addAttribute("BorderColor", elemType.borderColor); //$NON-NLS-1$
		nodeGraphicsInfoElement.addAttribute("FillColor", elemType.fillColor); //$NON-NLS-1$

		final Element coordinatesElement = nodeGraphicsInfoElement.addElement("Coordinates", xpdlNamespaceDef); //$NON-NLS-1$

		// Add x and y using the attribute names of the active XPDL version
		coordinatesElement.addAttribute(XPDLVersion.getActiveVersion().getXPLD_XAttributeName(), Integer.toString(x));
		coordinatesElement.addAttribute(XPDLVersion.getActiveVersion().getXPLD_YAttributeName(), Integer.toString(y));
		return new Point(x, y);
	}

	/**
	 * Simplified height/width append for the fragment
	 * 
	 * @param xElement
	 *            the reference element
	 * @param bounds
	 *            the bounds
	 * @return bounds
	 */
	private final static Rectangle appendSize(final Element xElement, final Rectangle bounds) {
		// Requires appendCoordinates to have run on this element first. Without the
		// NodeGraphicsInfo child the lookup is null and setting Height throws.
		final Element nodeGraphicsInfoElement = (Element) xElement.selectSingleNode("XPDL_NS:NodeGraphicsInfos/XPDL_NS:NodeGraphicsInfo"); //$NON-NLS-1$
		nodeGraphicsInfoElement.addAttribute("Height", Integer.toString(bounds.height)); //$NON-NLS-1$
		nodeGraphicsInfoElement.addAttribute("Width", Integer.toString(bounds.width)); //$NON-NLS-1$

		return bounds;
	}

	/**
	 * Testing procedure
	 * 
	 */
	public static final void doExport(final IProject sourcePrj, final File targetDir) {
		try {

			// java.io.File.delete only removes an empty directory. If files remain, the directory
			// stays and mkdirs leaves it as is.
			if (targetDir.exists()) {
				targetDir.delete();
			}
			targetDir.mkdirs();

			final IContainer folder = BusinessModelingProjectWizard.ensureSubFolderExists(sourcePrj, "Processes", true); //$NON-NLS-1$
			for (IResource sourceFile : folder.members()) {
				// Only direct members of Processes are scanned, since members() is not recursive;
				// the extension check ignores case.
				if (sourceFile.exists() && sourceFile instanceof IFile && sourceFile.getName().toLowerCase().endsWith(".bpm")) { //$NON-NLS-1$
					try {
						testWizard(targetDir.getPath(), (IFile) sourceFile);
					} catch (Throwable _u) {
						// A failing file is logged and the loop moves on.
						WRUIStartupPlugin.logException(new Exception("Failed exporting '" + sourceFile + "' in '" + targetDir + "'", _u), "com.cyderex.bpm.ui"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
					}
				}
			}
		} catch (Exception _e) {
			WRUIStartupPlugin.logException(_e, "com.cyderex.bpm.ui"); //$NON-NLS-1$
		} finally {

			try {
				if (sourcePrj != null) {
					// Refreshes so the workspace picks up the .Config copies made during export; a
					// failure here is ignored.
					sourcePrj.refreshLocal(IResource.DEPTH_INFINITE, null);
				}
			} catch (Throwable _tt) {
				;
			}
		}
	}

	/**
	 * Testing procedure
	 * 
	 * @param targetDirPath
	 * @param sourceFile
	 */
	private static final String testWizard(final String targetDirPath, final IFile sourceFile) throws Exception {
		// The log is cleared first so checkLogFile only sees entries from this export.
		LogTestHelper.deleteLogFile();
		WizardTestHelper.WizardInfo wzInfo = WizardTestHelper.createExportWizard(XPDLExportWizard.class.getName(), new StructuredSelection(sourceFile));

		// The first text field of the wizard page is taken as the target folder.
		WizardTestHelper.getFirstText(wzInfo.getShell()).setText(targetDirPath);
		wzInfo.performFinish();
		// Waits for the refresh and pending UI events so the export has finished before the log is
		// checked.
		WorkspaceTestHelper.waitForRefresh();
		MFUIPlugin.consumeUIEvents();
		LogTestHelper.checkLogFile();
		return targetDirPath;
	}
}
