/*
 * Checks a BPM process model and reports errors and warnings, many with quick-fix resolutions,
 * through the inherited addError and addWarning calls. validate first skips diagrams that sit
 * directly in a top-level .Config folder and rejects diagrams placed outside a Processes folder or
 * its vN sub-folder. It then walks each pool, with its parameters and lanes, each lane's nodes and
 * each node's outgoing sequence flows, and hands each node to a type-specific check. Measurements
 * and a manual-start pattern are checked afterwards over the whole project. One uuids set is
 * shared by every validateUUID call, so uniqueness depends on traversal order, and referenced
 * role, business object, signal and external diagram files are passed to stateDependency.
 */
package com.cyderex.bpm.ui.warnings;

import com.cyderex.bpm.core.BOsResourceCache;
import com.cyderex.bpm.core.BPMHelper;
import com.cyderex.bpm.core.DiagramsResourceCache;
import com.cyderex.bpm.core.RolesResourceCache;
import com.cyderex.bpm.core.SignalsResourceCache;
import com.cyderex.bpm.core.bo.BOException;
import com.cyderex.bpm.core.bo.BOHelper;
import com.cyderex.bpm.core.bo.BOProperty;
import com.cyderex.bpm.core.bo.BORoot;
import com.cyderex.bpm.core.operations.MeasurementClipboardHandler;
import com.cyderex.bpm.core.operations.TaskPostUpdateStrategy;
import com.cyderex.bpm.core.roles.RolesHelper;
import com.cyderex.bpm.core.signal.Signal;
import com.cyderex.bpm.model.IAbstractTask;
import com.cyderex.bpm.model.IBPMElement;
import com.cyderex.bpm.model.IBPMNode;
import com.cyderex.bpm.model.IBPMProject;
import com.cyderex.bpm.model.IBusinessObjectParameter;
import com.cyderex.bpm.model.ICaseValue;
import com.cyderex.bpm.model.IChoiceGateway;
import com.cyderex.bpm.model.IEmbeddedProcess;
import com.cyderex.bpm.model.IEmbeddedSubprocess;
import com.cyderex.bpm.model.IEndMessage;
import com.cyderex.bpm.model.IEndSignal;
import com.cyderex.bpm.model.IEvent;
import com.cyderex.bpm.model.IExclusiveEventGateway;
import com.cyderex.bpm.model.IExclusiveGateway;
import com.cyderex.bpm.model.IFlowConnector;
import com.cyderex.bpm.model.IGateway;
import com.cyderex.bpm.model.IGenericEndEvent;
import com.cyderex.bpm.model.IGenericStartEvent;
import com.cyderex.bpm.model.IInclusiveGateway;
import com.cyderex.bpm.model.IIntermediateCatchingConditional;
import com.cyderex.bpm.model.IIntermediateCatchingLink;
import com.cyderex.bpm.model.IIntermediateCatchingMessage;
import com.cyderex.bpm.model.IIntermediateCatchingMultiple;
import com.cyderex.bpm.model.IIntermediateCatchingSignal;
import com.cyderex.bpm.model.IIntermediateCatchingTimer;
import com.cyderex.bpm.model.IIntermediateEvent;
import com.cyderex.bpm.model.IIntermediateThrowingLink;
import com.cyderex.bpm.model.IIntermediateThrowingMessage;
import com.cyderex.bpm.model.IIntermediateThrowingSignal;
import com.cyderex.bpm.model.ILane;
import com.cyderex.bpm.model.IMeasurement;
import com.cyderex.bpm.model.IMessageFlow;
import com.cyderex.bpm.model.IParameter;
import com.cyderex.bpm.model.IParameters;
import com.cyderex.bpm.model.IPool;
import com.cyderex.bpm.model.IProcess;
import com.cyderex.bpm.model.IPropertyParameter;
import com.cyderex.bpm.model.ISimpleParameter;
import com.cyderex.bpm.model.ISimpleParameters;
import com.cyderex.bpm.model.IStartEvent;
import com.cyderex.bpm.model.IStartMessage;
import com.cyderex.bpm.model.IStartSignal;
import com.cyderex.bpm.model.IStartTimer;
import com.cyderex.bpm.model.ISubprocess;
import com.cyderex.bpm.model.ITask;
import com.cyderex.bpm.model.ITrigger;
import com.cyderex.bpm.model.MeasurementConnection;
import com.cyderex.bpm.ui.actions.ConvertToAnotherBPMElement;
import com.cyderex.bpm.ui.properties.TriggerPropertySection;
import com.cyderex.bpm.ui.resources.ClearInvalidCouplingsFix;
import com.cyderex.bpm.ui.resources.ClearInvalidSignalCouplingsFix;
import com.cyderex.bpm.ui.viewers.BPMElementLabelProvider;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.RedoUndoOperations;
import com.cyderex.commons.mf.ui.core.resources.ChangeAttributeFix;
import com.cyderex.commons.mf.ui.core.resources.CleanupAttributeFix;
import com.cyderex.commons.mf.ui.core.resources.IResourceResolver;
import com.cyderex.commons.mf.ui.core.resources.MFValidator;
import com.cyderex.commons.mf.ui.core.resources.StandardValidator;
import com.cyderex.commons.startup.commons.UnmodifiablePair;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.SetUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.CharSetUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

/**
 * Binds the generic validator to IBPMProject roots and IBPMElement elements; every problem this
 * class raises is built by createValidatorProblem.
 */
public class BPMValidator extends MFValidator<IBPMProject, IBPMElement> {
	/**
	 * uuids of the non-project elements already visited in the current run. validateUUID reads and
	 * fills it, and validate clears it on entry and again in its finally block, so one run's uuids
	 * are not carried into the next.
	 */
	private Set<String> uuids = new HashSet<>();

	public BPMValidator(IFile projectFile, IResourceResolver resolver) {
		super(projectFile, resolver);
	}

	@Override
	protected String getModelId() {
		return "bpm";
	}

	@Override
	protected String getMarkerType() {
		return "com.cyderex.bpm.ui.problem";
	}

	/**
	 * Wraps each reported problem in a BPMProblem that carries this validator's marker type and
	 * model file, so its label can show the diagram file name.
	 */
	@Override
	protected StandardValidator.AbstractValidatorProblem<IBPMElement> createValidatorProblem(
			IBPMElement element, String message,
			List<StandardValidator.ValidatorResolution<IBPMElement>> resolutions, boolean errorFlag) {
		return new BPMProblem<IBPMElement>(element, message, resolutions,
				errorFlag, this.getMarkerType(), this.getModelFile());
	}

	@Override
	protected void validate(IBPMProject project, IProgressMonitor monitor) {
		try {
			// Cleared on entry as well as in the finally block, so a run starts empty even if an
			// earlier run ended without reaching the finally.
			uuids.clear();
			if (project == null) {
				return;
			}
			// Diagrams directly inside the top-level .Config folder are not validated at all, and
			// no problem is raised for them.
			if (isUnderConfigFolder(getModelFile())) {
				return;
			}
			// A diagram in the wrong folder gets this single error and nothing else is checked,
			// because the later checks depend on the project layout.
			if(!validateDiagramFolder(getModelFile())) {
				addError(project, "Invalid file location. A BPM diagram file must be directly placed either in the 'Processes' folder or in a version sub-folder (e.g. v1, v2)");
				return;			
			}

			// Compute state dependencies on role files
			for (IFile roleFile : RolesResourceCache.getAllRolesFiles()) {
				this.stateDependency(roleFile);
			}

			List<IPool> poolList = project.getPoolList();

			// One unit for each pool plus one each for the measurement and pattern passes, which
			// matches the newChild(1) calls below; three pools give five units.
			SubMonitor sub = SubMonitor.convert(monitor,
					1 + poolList.size() + 1);
			sub.setTaskName("Checking Project: "
					+ project.valueOf("@name"));

			// The project uuid is checked before any pool, against diagrams across the workspace
			// rather than the uuids set; see validateUUID.
			validateUUID(project);

			// No pools is an error, yet validation goes on, so the measurement, pattern and
			// publish-style checks still run on the project.
			if (poolList.size() == 0) {
				addError(project,
						"A process must contain at least one pool");
				sub.done();
			}

			for (IPool pool : poolList) {
				SubMonitor sub2 = sub.newChild(1);
				checkPool(pool, sub2);
			}

			SubMonitor sub2 = sub.newChild(1);
			checkAllMeasurements(project, sub2);

			sub2 = sub.newChild(1);
			checkOtherPatterns(project, sub2);

			// Publish style validation
			String style = project.valueOf("@publishStyle");
			if (!StringUtils.isBlank(style)) {
				// The publish style names a workspace project; an error is raised when that
				// project does not exist.
				IProject styleProject = ResourcesPlugin.getWorkspace().getRoot()
						.getProject(style);
				if (styleProject == null || !styleProject.exists()) {
					addError(project, "The publish style '" + style
							+ "' is not available");
				}
			}

			sub.done();
		} finally {
			// Emptied again so the set holds no element uuids between runs, whatever path validate
			// left by.
			uuids.clear();
		}
	}
	
	/**
	 * True only when the file is accessible and its parent folder is named .Config and is a direct
	 * child of a project; a null or inaccessible file gives false.
	 */
	private boolean isUnderConfigFolder(IFile file) {
		if (file != null && file.isAccessible()) {
			IResource parent = file.getParent();
			if (!(parent instanceof IFolder))
				return false;
			String parentName = parent.getName();
			if (parent.getParent() instanceof IProject && parentName.equals(".Config"))
				return true;
			else
				return false;
		}
		return false;
	}
	
	/**
	 * Accepts a diagram placed directly in a Processes folder at the project root, or one level
	 * deeper in a folder named v followed by a number. For example, Processes/a.bpm and
	 * Processes/v2/a.bpm pass, while Processes/old/a.bpm and Processes/v2/x/a.bpm fail.
	 */
	public static boolean validateDiagramFolder(IFile file) {
		IResource parent = file.getParent();
		if (!(parent instanceof IFolder))
			return false;
		if ("Processes".equals(parent.getName()) && parent.getParent() instanceof IProject)
			return true;
		String parentName = parent.getName();
		// A name such as v3 passes because substring(1) gives 3, which NumberUtils.isNumber
		// accepts; vx or a bare v fails, and the grandparent must then be the root Processes
		// folder.
		if (parentName.startsWith("v") && NumberUtils.isNumber(parentName.substring(1))) {
			parent = parent.getParent();
			if (parent instanceof IFolder) {
				if ("Processes".equals(parent.getName()) && parent.getParent() instanceof IProject)
					return true;
			}
		}
		return false;
	}

	private void checkAllMeasurements(IBPMProject project,
			IProgressMonitor monitor) {
		monitor.setTaskName("Checking Measurements");
		// Built once and shared by both connector errors below, so the quick fix offers a choice
		// of valid sequence flow for any measurement.
		ValidatorResolution<IBPMElement> chooseFlowConnectorResolution = prepareResolution(
				ChooseFlowConnectorQuickFix.class,
				"Choose Valid Sequence Flow");
		Set<IMeasurement> startMeasurements = new HashSet<>();
		Map<String, Set<IMeasurement>> stopMeasurmenetsByStartId = new HashMap<>();
		Set<IMeasurement> stopMeasurements = new HashSet<>();
		for (IMFElement m : project.getElementsByQName("Measurement")) {
			IMeasurement measurement = (IMeasurement) m;
			// Classification comes before the connector checks, so a measurement with a missing or
			// invalid sequence flow still takes part in the start and stop passes below.
			MeasurementConnection.Type type = MeasurementConnection.computeType(measurement);
			if (MeasurementConnection.Type.START == type) {
				startMeasurements.add(measurement);
			} else if (MeasurementConnection.Type.STOP == type) {
				stopMeasurements.add(measurement);
				// Stops with a blank @start are kept in stopMeasurements but left out of the map;
				// the third pass reports them.
				String startId = measurement.valueOf("@start");
				if (!StringUtils.isBlank(startId)) {
					Set<IMeasurement> set = stopMeasurmenetsByStartId.get(startId);
					if (set == null) {
						set = new HashSet<>();
						stopMeasurmenetsByStartId.put(startId, set);
					}
					set.add(measurement);
				}
			}
			String connectorId = measurement.valueOf("@connector");
			if (StringUtils.isBlank(connectorId)) {
				addError(measurement,
						"The measurement '" + getNameOrId(measurement)
								+ "' measures no activity (no sequence flow assigned)", chooseFlowConnectorResolution);
				continue;
			}
			// The @connector id must resolve, from the measurement, to a sequence flow; anything
			// else, including an id that resolves to nothing, gets the invalid-activity error.
			if (!(measurement.getElementById(connectorId) instanceof IFlowConnector)) {
				addError(measurement,
						"The measurement '" + getNameOrId(measurement)
								+ "' measures invalid activity (invalid sequence flow assigned)", chooseFlowConnectorResolution);
				continue;
			}
			IFlowConnector connector = (IFlowConnector) measurement.getElementById(connectorId);
			// The measured element is found from the sequence flow and the measurement type, then
			// checked by MeasurementClipboardHandler for that type.
			IMFElement measuredElement = MeasurementClipboardHandler.getMeasuredElement(connector, type);
			if (!MeasurementClipboardHandler.isValidMeasuredActivity(measuredElement, type))
				addError(measurement,
						"The measurement '" + getNameOrId(measurement)
								+ "' measures invalid activity '" + getNameOrId(measuredElement) + "'");
		}
		
		for(IMeasurement measurement : startMeasurements) {
			String id = BPMHelper.getQualifiedUUID(measurement);
			// A start's qualified uuid (as the stops' @start holds it) is looked up among the
			// @start values of the stops. A start that no stop names gets only a warning.
			Set<IMeasurement> set = stopMeasurmenetsByStartId.get(id);
			if (set != null && !set.isEmpty())
				continue;
			addWarning(measurement,
					"The measurement '" + getNameOrId(measurement)
							+ "' has not stop measurements");
		}

		// Each stop needs a @start value that resolves through BPMHelper to a measurement whose
		// own type is not STOP, so a stop naming another stop is reported as invalid.
		for(IMeasurement measurement : stopMeasurements) {
			String startId = measurement.valueOf("@start");
			IBPMElement refElem = BPMHelper.getBPMElementByUUID(startId);
			if(StringUtils.isBlank(startId)) {
				addError(measurement,
						"The measurement '" + getNameOrId(measurement)
						+ "' has not start measurement");
			} else if(!(refElem instanceof IMeasurement) || MeasurementConnection.Type.STOP == MeasurementConnection.computeType((IMeasurement)refElem)) {
				addError(measurement,
						"The measurement '" + getNameOrId(measurement)
						+ "' references invalid start measurement");
			}
		}
		monitor.done();
	}

	/**
	 * Warns on a pattern that crosses several nodes: a start event whose sequence flow leads to a
	 * manual task that itself flows into a choice gateway. A manual task cannot drive the
	 * gateway's evaluation.
	 */
	private void checkOtherPatterns(IBPMProject project,
			IProgressMonitor monitor) {
		monitor.setTaskName("Checking other patterns");
		// Each tag name in ConvertToAnotherBPMElement.START_EVENTS is looked up in the project;
		// elements that are not IGenericStartEvent are passed over.
		for (String startTag : ConvertToAnotherBPMElement.START_EVENTS) {
			for (IMFElement element : project.getElementsByQName(startTag)) {
				if (element instanceof IGenericStartEvent) {
					IGenericStartEvent startEvent = (IGenericStartEvent) element;
					for (IFlowConnector flowConnector : startEvent.getOutgoingFlowConnectorList()) {
						IBPMNode target = flowConnector.getTargetBPMNode();
						if(target instanceof ITask) {
							if(BPMHelper.isManualTask(target)) {
								ITask task = (ITask) target;
								IChoiceGateway choiceGateway = null;
								// Only the first choice gateway after the task is named in the
								// warning, and one warning is added per start flow that reaches
								// the task.
								for(IFlowConnector flowConnector2 : task.getOutgoingFlowConnectorList()) {
									IBPMNode target2 = flowConnector2.getTargetBPMNode();
									if(target2 instanceof IChoiceGateway) {
										choiceGateway = (IChoiceGateway) target2;
										break;
									}
								}
								if(choiceGateway != null) {
									addWarning(task,
											"The task '" + getNameOrId(task)
											+ "' should not have the 'Manual' Execution since the '" + getNameOrId(choiceGateway) + "' can not be evaluated.");
								}
							}
						}
					}
				}
			}
		}
		monitor.done();
	}

	/**
	 * Checks the pool uuid, its parameters and their order, and then either the pool's own roles
	 * (when it has no lanes) or each of its lanes.
	 */
	private void checkPool(IPool pool, IProgressMonitor monitor) {
		monitor.setTaskName("Checking Pool: " + getNameOrId(pool));
		
		validateUUID(pool);

		List<ILane> laneList = pool.getLaneList();

		List<IParameter> params = new ArrayList<>();
		IParameters parameters = pool.getParameters();
		if(parameters != null)
			params.addAll(parameters.getParameterList());
		// Parameters are checked with zero work units, so they do not advance this pool's
		// progress.
		checkParameters(params, SubMonitor.convert(monitor, 0));
		// The FixOrder resolution is told which attribute holds the order, which children to order
		// and which child attribute to list in it.
		ValidatorResolution<IBPMElement> resolutionOrder = prepareResolution(
				FixOrder.class, "Fix the parameter order")
				.addParam("orderAttrName", "parameterOrder")
				.addParam("childName", "Parameters/Parameter")
				.addParam("childAttrName", "id");
		// The parameter order must list each parameter id exactly once. With ids {a, b}, the order
		// "b a" passes; "a" leaves b unused; "a a" fails because the first a was removed from the
		// set; "a c" fails on the unknown c.
		Set<String> availabledIds = new HashSet<>();
		for (IParameter param : params) {
			
			String id = param.valueOf("@id");
			if (!StringUtils.isBlank(id)) {
				availabledIds.add(id);
			}
		}
		String parameterOrder = pool.valueOf("@parameterOrder");
		boolean errorFound = false;
		for (String id : StringUtils.split(parameterOrder)) {
			if (!availabledIds.contains(id)) {
				errorFound = true;
				break;
			}
			availabledIds.remove(id);
		}
		// Ids still in the set were never named in the order, which is an error even though every
		// listed id was valid.
		if(!errorFound && !availabledIds.isEmpty())
			errorFound = true;
		if (errorFound) {
			addError(pool, "Invalid parameter order for pool '"
					+ getNameOrId(pool) + "'", resolutionOrder);
		}
		
		
		// Without lanes the pool stands in for one: the missing-lane warning is raised, the pool's
		// own @roles are checked, and the method returns before any lane loop.
		if (laneList.size() == 0) {
			addWarning(pool, "The pool '" + getNameOrId(pool)
					+ "' must contain at least one lane");

			String roles = pool.valueOf("@roles");
			if (!StringUtils.isBlank(roles)) {
				boolean errFound = false;
				// Each space-separated role name is looked up through RolesHelper.findRoles; the
				// first name with no match raises one error for the whole attribute.
				for (String role : StringUtils.split(roles)) {
					Collection<com.cyderex.bpm.core.roles.Role> collection = RolesHelper
							.findRoles(role);
					if (collection == null || collection.isEmpty()) {
						errFound = true;
						break;
					}
				}
				if (errFound) {
					ValidatorResolution<IBPMElement> resolution = prepareResolution(
							FixInvalidRolesRefs.class,
							"Clean invalid role references").addParam(
							"attributeName", "roles");
					addError(pool, "The pool '" + getNameOrId(pool)
							+ "' references invalid roles", resolution);
				}
			} else {

				// A pool with neither lanes nor roles gets a warning whose quick fix creates a
				// default role in @roles.
				ValidatorResolution<IBPMElement> resolution = prepareResolution(
						CreateDefaultRole.class, "Create a default role")
						.addParam("attributeName", "roles");
				addWarning(pool,
						"A default role must be defined for the pool '"
								+ getNameOrId(pool) + "'", resolution);

			}

			monitor.done();
			return;
		}

		// Each lane is checked in turn; lanes come before their nodes, and nodes before their flow
		// connectors, which fixes which element of a uuid pair gets the duplicate error.
		for (ILane lane : pool.getLaneList()) {
			SubMonitor sub = SubMonitor.convert(monitor, laneList.size());
			SubMonitor subChild = sub.newChild(1);
			checkLane(lane, subChild);
		}
	}

	/**
	 * Checks the lane's roles, its uuid and that it holds nodes, then runs checkBPMNode on each
	 * node.
	 */
	private void checkLane(ILane lane, IProgressMonitor monitor) {
		monitor.setTaskName("Checking Lane: " + getNameOrId(lane));

		String parentRoles = lane.getPool().valueOf("@roles");
		String roles = lane.valueOf("@roles");

		// Roles on the pool only stop the default-role warning; only names in the lane's own
		// @roles are resolved. A lane with no roles under a pool with roles passes silently.
		if (!StringUtils.isBlank(roles) || !StringUtils.isBlank(parentRoles)) {
			boolean errFound = false;
			for (String role : StringUtils.split(roles)) {
				Collection<com.cyderex.bpm.core.roles.Role> collection = RolesHelper
						.findRoles(role);
				if (collection == null || collection.isEmpty()) {
					errFound = true;
					break;
				}
			}
			if (errFound) {
				ValidatorResolution<IBPMElement> resolution = prepareResolution(
						FixInvalidRolesRefs.class,
						"Clean invalid roles reference").addParam(
						"attributeName", "roles");
				addError(lane, "The lane '" + getNameOrId(lane)
						+ "' references invalid roles", resolution);
			}
		} else {
			ValidatorResolution<IBPMElement> resolution = prepareResolution(
					CreateDefaultRole.class, "Create a default role").addParam(
					"attributeName", "roles");
			addWarning(lane, "A default role must be defined for the lane '"
					+ getNameOrId(lane) + "'", resolution);
		}

		List<IBPMNode> bpmNodeList = lane.getAllBPMNodeList();
		
		validateUUID(lane);

		// An empty lane gets a warning and no node checks; its uuid was already recorded above.
		if (bpmNodeList.size() == 0) {
			addWarning(lane, "The lane '" + getNameOrId(lane)
					+ "' must contain at least one activity");
			monitor.done();
			return;
		}

		for (IBPMNode node : bpmNodeList) {
			SubMonitor sub = SubMonitor.convert(monitor, bpmNodeList.size());
			SubMonitor subChild = sub.newChild(1);
			checkBPMNode(node, subChild);
		}
	}

	/**
	 * Checks each pool parameter by its display name (name, or id when unnamed). A repeated name
	 * is an error and the later parameter is not checked further, not even its uuid. Otherwise the
	 * case-value order, case-value ids, business object reference, type and case-value formats are
	 * checked.
	 */
	private void checkParameters(List<IParameter> parameterList,
			IProgressMonitor monitor) {
		monitor.setTaskName("Checking Pool Parameters");
		if (parameterList.size() == 0) {
			monitor.done();
			return;
		}
		Set<String> parNames = new HashSet<>();
		for (IParameter parameter : parameterList) {

			SubMonitor sub = SubMonitor.convert(monitor, parameterList.size());
			SubMonitor subChild = sub.newChild(1);

			String name = getNameOrId(parameter);
			if (!parNames.contains(name)) {
				
				validateUUID(parameter);
				
				parNames.add(name);
				monitor.setTaskName("Checking pool's parameter " + name);
				// A FixOrder resolution for this parameter's caseValueOrder, built over CaseValue
				// children and their value attribute, shared by the order and id errors below.
				ValidatorResolution<IBPMElement> resolutionOrder = prepareResolution(
						FixOrder.class, "Fix the case values")
						.addParam("orderAttrName",
								"caseValueOrder")
						.addParam("childName", "CaseValue")
						.addParam("childAttrName", "value")
						.addParam("childClass", ICaseValue.class.getName());

				// Case value order
				String caseValueOrder = parameter
						.valueOf("@caseValueOrder");
				Set<String> orderIds = new HashSet<>();
				// Case values with no order defined give one error, and continue skips every other
				// check for this parameter, including the business object and type checks.
				if (StringUtils.isBlank(caseValueOrder)) {
					if (parameter.getCaseValueList().size() != 0) {
						addError(parameter,
								"The order of case values for parameter " + name
										+ " is undefined", resolutionOrder);
						continue;
					}
				} else {
					for (String id : StringUtils.split(caseValueOrder)) {
						orderIds.add(id);
					}
				}
				Set<String> foundIds = new HashSet<>();
				for (ICaseValue caseValue2 : parameter.getCaseValueList()) {
					String id = caseValue2.valueOf("@id");
					if (StringUtils.isBlank(id)) {
						addError(parameter,
								"The identifier of the case value "
										+ caseValue2
												.valueOf("@value")
										+ " is missing", resolutionOrder);
					} else {
						foundIds.add(id);
					}
				}
				// The order and the case-value ids must match as sets, whatever their sequence.
				// Ids {x, y} with the order "y x" pass; the order "x" or "x y z" fails.
				if (!SetUtils.isEqualSet(orderIds, foundIds)) {
					addError(parameter, "The order of case values for parameter " + name + " in incomplete", resolutionOrder);
				}


				// The business object id must resolve to exactly one file: none gives an error
				// with a cleanup fix, several give a duplicate error.
				String businessObject = parameter.valueOf("@businessObject");
				if (!StringUtils.isBlank(businessObject)) {
					Set<IFile> files = BOHelper.findBOFiles(businessObject);
					if (files == null || files.isEmpty()) {
						ValidatorResolution<IBPMElement> resolution = prepareResolution(
								CleanupAttributeFix.class,
								"Clean the business object reference").addParam(
								"attributeName", "businessObject");
						addError(parameter, "The parameter " + name
								+ " references an invalid business object", resolution);
					} else if(files.size() > 1) {
						addError(parameter, "The identifier of the business object referenced by the parameter " + name + " is duplicated in " + files.size() + " files");
					}
					// Every matching business object file is passed to stateDependency, even when
					// there are several.
					if (files != null) {
						for(IFile boFile : files)
							this.stateDependency(boFile);
					}
					
					// A multiple edit policy is only compatible with business objects that have no
					// multiple-selection property; the first such property raises one error and
					// ends the scan. Any failure while reading the cached model is swallowed.
					if(files != null && files.size() == 1 && "multiple".equals(parameter.valueOf("@editPolicy"))) {
						try {
							BOsResourceCache.BOCachedResource cachedResource = BOsResourceCache.INSTANCE.getCachedResourceByFile(files.iterator().next());
							if (cachedResource != null) {
								BORoot boRoot = cachedResource.getModel();
								for(BOProperty boProperty : boRoot.getPropertyList()) {
									if(boProperty.isMultipleSelectionPolicy()) {
										ValidatorResolution<IBPMElement> resolution = prepareResolution(
												ChangeAttributeFix.class,
												"Change edit policy to single").addParam("attributeName", "editPolicy")
												.addParam("attributeValue", "single");
										addError(parameter, "The property " + boProperty.getName() + " of parameter " + name + " has a multiple selection property: the edit policy of the parameter should be single", resolution);
										break;
									}
								}
							}
						} catch (Exception e) {
							// ignore it
						}
						
					}
				}

				// The types blob and float are reported with fixes that change them to file and
				// decimal.
				String type = parameter.valueOf("@type");

				// Blob type correction
				if ("blob".equals(type)) {
					ValidatorResolution<IBPMElement> resolution = prepareResolution(
							ChangeAttributeFix.class, "Change the type to file")
							.addParam("attributeName", "type")
							.addParam("attributeValue", "file");
					addError(parameter, "The parameter " + name
							+ " has an invalid blob type ", resolution);
				}

				// Float type correction
				if ("float".equals(type)) {
					ValidatorResolution<IBPMElement> resolution = prepareResolution(
							ChangeAttributeFix.class,
							"Change the type to decimal").addParam(
							"attributeName", "type").addParam(
							"attributeValue", "decimal");
					addError(parameter, "The parameter " + name
							+ " has an invalid float type", resolution);
				}
				
				// Case-value labels must be distinct within a parameter; the first occurrence is
				// kept and each later one gets a warning.
				Set<String> caseNames = new HashSet<>();
				for (ICaseValue caseValue : parameter.getCaseValueList()) {

					String caseValueAttr = caseValue
							.valueOf("@value");

					// CaseValue duplicated names
					if (!caseNames.contains(caseValueAttr))
						caseNames.add(caseValueAttr);
					else
						addWarning(caseValue, "The case value '"
								+ caseValueAttr
								+ "' is duplicated for the parameter '"
								+ getNameOrId(parameter) + "'");

					// Time format
					if ("time".equals(type)) {
						// Time, timestamp and date case values are parsed with the matching
						// SimpleDateFormat pattern; only a ParseException counts as a format
						// error.
						try {
							SimpleDateFormat sdf = new SimpleDateFormat(
									"HH:mm:ss");
							sdf.parse(caseValueAttr);
						} catch (ParseException e) {
							addError(caseValue, "The case value "
									+ caseValueAttr + " of the parameter '"
									+ getNameOrId(parameter)
									+ "' does not meet the " + type
									+ " format: the required format is HH:mm:ss");
						}
					}

					// Timestamp format
					if ("timestamp".equals(type)) {
						try {
							SimpleDateFormat sdf = new SimpleDateFormat(
									"yyyy-MM-dd HH:mm:ss");
							sdf.parse(caseValueAttr);
						} catch (ParseException e) {
							addError(
									caseValue,
									"The case value '"
											+ caseValueAttr
											+ "' of the parameter '"
											+ getNameOrId(parameter)
											+ "' does not meet the "
											+ type
											+ " format: the required format is yyyy-MM-dd HH:mm:ss");
						}
					}

					// Date format
					if ("date".equals(type)) {
						try {
							SimpleDateFormat sdf = new SimpleDateFormat(
									"yyyy-MM-dd");
							sdf.parse(caseValueAttr);
						} catch (ParseException e) {
							addError(
									caseValue,
									"The case value '"
											+ caseValueAttr
											+ "' of the parameter '"
											+ getNameOrId(parameter)
											+ "' does not meet the "
											+ type
											+ " format: the required format is yyyy-MM-dd");
						}
					}

					// This sits inside the case-value loop, so a boolean parameter with three case
					// values gets the same warning three times.
					if ("boolean".equals(type)) {
						if (parameter.getCaseValueList().size() > 0) {
							ValidatorResolution<IBPMElement> resolutionEmpty = prepareResolution(
									FixEmpty.class, "Remove case values")
									.addParam(
											"orderAttrName",
											"caseValueOrder")
									.addParam("childName",
											"CaseValue")
									.addParam("childAttrName",
											"value")
									.addParam("childClass",
											ICaseValue.class.getName());
							addWarning(parameter, "The boolean parameter '"
									+ getNameOrId(parameter)
									+ "' must not have case values",
									resolutionEmpty);
						}
					}
				}
			} else {
				addError(parameter, "The parameter name " + name
						+ " is duplicated");
			}

			subChild.done();
		}
	}
	
	/**
	 * Start events and catching links take no incoming sequence flows, so the missing-incoming
	 * warning is not raised for them.
	 */
	private boolean supportIncomingFlowConnectors(IBPMElement element) {
		if(element instanceof IGenericStartEvent)
			return false;
		if(element instanceof IIntermediateCatchingLink)
			return false;
		return true;
	}
	
	/**
	 * End events and throwing links take no outgoing sequence flows, so the missing-outgoing error
	 * is not raised for them.
	 */
	private boolean supportOutgoingFlowConnectors(IBPMElement element) {
		if(element instanceof IGenericEndEvent)
			return false;
		if(element instanceof IIntermediateThrowingLink)
			return false;
		return true;
	}

	/**
	 * Runs the checks shared by every node (uuid, incoming and outgoing flows, each outgoing flow
	 * connector), then exactly one type-specific check, then the activity-parameter and
	 * boundary-event checks.
	 */
	private void checkBPMNode(IBPMNode node, IProgressMonitor monitor) {
		monitor.setTaskName("Checking Node: "
				+ getNameOrId(node));

		validateUUID(node);
		
		if (supportIncomingFlowConnectors(node)) {
			if (node.getIncomingFlowConnectorList().size() == 0)
				addWarning(node, "The " + getTypeName(node) + " '" + getNameOrId(node)
						+ "' has no incoming sequence flows");
		}

		// A node with no way forward is an error, while a node with no way in is only a warning.
		if (supportOutgoingFlowConnectors(node)) {
			if (node.getOutgoingFlowConnectorList().size() == 0)
				addError(node, "The " + getTypeName(node) + " '" + getNameOrId(node)
						+ "' has no outgoing sequence flows");
		}
		
		List<IFlowConnector> flowConnectorList = node
				.getOutgoingFlowConnectorList();

		for (IFlowConnector flowConnector : flowConnectorList){
			checkFlowConnector(flowConnector);
		}
		
		// The first matching branch wins, so a node that implements several of these interfaces is
		// checked only by the earliest; for instance the ITask branch is reached only after the
		// subprocess, gateway and event branches fail.
		if (node instanceof IGenericStartEvent)
			checkIGenericStartEvent(node, monitor);
		else if (node instanceof IGenericEndEvent)
			checkIGenericEndEvent(node, monitor);
		else if (node instanceof IIntermediateThrowingMessage)
			checkMessageEvent(node, monitor);
		else if(node instanceof IIntermediateThrowingLink)
			checkIntermediateThrowingLink((IIntermediateThrowingLink)node, monitor);
		else if (node instanceof IExclusiveGateway)
			validateExclusiveGateway(node, monitor);
		else if (node instanceof IExclusiveEventGateway)
			validateExclusiveEventGateway(node, monitor);
		else if (node instanceof IInclusiveGateway)
			validateInclusiveGateway(node, monitor);
		else if (node instanceof ISubprocess)
			checkSubprocess((ISubprocess) node, monitor);
		else if (node instanceof IEmbeddedSubprocess)
			checkEmbeddedSubprocess((IEmbeddedSubprocess) node, monitor);
		else if(node instanceof IIntermediateCatchingConditional)
			checkIntermediateCatchingConditional((IIntermediateCatchingConditional)node, monitor);
		else if(node instanceof IIntermediateCatchingSignal || node instanceof IIntermediateThrowingSignal)
			checkSignal(node);
		else if (node instanceof ITask)
			checkTask((ITask) node, monitor);
		else if (node instanceof IIntermediateCatchingTimer)
			checkTimer(node);

		// Tasks and choice gateways also have their activity parameters checked, whatever branch
		// ran above.
		if ((node instanceof ITask) || (node instanceof IChoiceGateway))
			checkActivityParameters(node, monitor);

		// Events attached to a task-like node are not in the lane's node list, so they are checked
		// here.
		if (node instanceof IAbstractTask) {
			for (IEvent event : ((IAbstractTask) node)
					.getAssociatedEventList()) {
				checkBoundaryEvent(event, monitor);
			}
		}

		monitor.done();
	}

	
	/**
	 * Gathers the simple and business-object parameters of a task or choice gateway and warns if
	 * any parameter or property is referenced twice. It then raises an error when
	 * TaskPostUpdateStrategy finds operations that would clean up invalid parameters.
	 */
	private void checkActivityParameters(IBPMNode activity,
			IProgressMonitor monitor) {

		monitor.setTaskName("Checking Activity Parameters: "
				+ getNameOrId(activity));
		
		List<ISimpleParameters> simpleParametersList = new ArrayList<>();
		List<IBusinessObjectParameter> businessOperationParameterList = new ArrayList<>();
		
		if (activity instanceof ITask) {
			simpleParametersList.addAll(((ITask) activity)
					.getSimpleParametersList());
			businessOperationParameterList.addAll(((ITask) activity).getBusinessObjectParameterList());
		} else if (activity instanceof IChoiceGateway) {
			simpleParametersList.addAll(((IChoiceGateway) activity)
					.getSimpleParametersList());
			businessOperationParameterList.addAll(((IChoiceGateway) activity).getBusinessObjectParameterList());
		}
		
		boolean warningFound = false;
		// One set holds all simple-parameter refs, business-object refs and property refs, so the
		// same id used by a simple parameter and a business-object parameter also counts as
		// repeated. The first repeat stops all scanning.
		Set<String> visitedRef = new HashSet<>();
		for (ISimpleParameters simpleParameters : simpleParametersList) {
			if(warningFound)
				break;
			for(ISimpleParameter simpleParameter : simpleParameters.getSimpleParameterList()) {
				String ref = simpleParameter.valueOf("@parameter");
				if(org.apache.commons.lang.StringUtils.isNotBlank(ref)) {
					if (visitedRef.contains(ref)){
						warningFound = true;
						break;
					}
					visitedRef.add(ref);
				}
			}
		}
		
		for (IBusinessObjectParameter businessObjectParameter : businessOperationParameterList) {
			if(warningFound)
				break;
			String ref = businessObjectParameter.valueOf("@parameter");
			if(org.apache.commons.lang.StringUtils.isNotBlank(ref)) {
				if (visitedRef.contains(ref)){
					warningFound = true;
					break;
				}
				visitedRef.add(ref);
			}
			for(IPropertyParameter propertyParameter: businessObjectParameter.getPropertyParameterList()) {
				if(warningFound)
					break;
				ref = propertyParameter.valueOf("@property");
				if(org.apache.commons.lang.StringUtils.isNotBlank(ref)) {
					if (visitedRef.contains(ref)){
						warningFound = true;
						break;
					}
					visitedRef.add(ref);
				}
			}
		}
		
		if (warningFound) {
			ValidatorResolution<IBPMElement> resolution = prepareResolution(
					OpenActivityParametersDialogQuickFix.class,
					"Review the parameters in the Activity Parameters dialog");
			addWarning(activity, "The activity must not reference multiple times the same parameter(s)", resolution);
		}
		
		// A non-empty operation list means some parameters no longer fit; the quick fix removes
		// them.
		RedoUndoOperations operations = TaskPostUpdateStrategy.getActivityParameterOperations(activity);
		if(operations != null && !operations.isEmpty()) {
			ValidatorResolution<IBPMElement> resolution = prepareResolution(
					FixActivityParameters.class,
					"Remove invalid parameters");
			addError(activity, "Invalid activity parameters", resolution);
		}

	}



	private void checkMessageEvent(IBPMNode event, IProgressMonitor monitor) {
		String name = getNameOrId(event);
		monitor.setTaskName("Checking Target Message of "
				+ name);
		
		String targetId = event.valueOf("@targetId");
		List<IMessageFlow> outgoing = event.getOutgoingMessageFlowList();
		
		if(!StringUtils.isBlank(targetId) && !outgoing.isEmpty()) {
			ValidatorResolution<IBPMElement> resolution = prepareResolution(
					CleanupAttributeFix.class, "Clean the referenced message").addParam("attributeName", "targetId");
			addError(event, "The target message for the event " + name
					+ " is never used: the target is already specified by the outgoing message flow"
					, resolution);
		}
		
		if(outgoing.size() > 1) {
			addError(event, "The event " + name
					+ " has too many outgoing message flows");
		} else if((!StringUtils.isBlank(targetId) || !outgoing.isEmpty()) && (event instanceof IEndMessage || event instanceof IIntermediateThrowingMessage)) {
			String eventType = event instanceof IEndMessage ? "end message" : "intermediate throwing envent";
			IMFElement targetEvent = null;
			// The message flow, when present, decides the target; @targetId is resolved through
			// BPMHelper.getTargetEventInfo only when there is no flow.
			if (!outgoing.isEmpty()) {
				targetEvent = outgoing.get(0).getTarget();
			} else {
				BPMHelper.TargetEventInfo targetInfo = BPMHelper.getTargetEventInfo(event);
				targetEvent = (targetInfo != null ? targetInfo.extElement : null);
			}
			
			// A pool target needs no coupling check, so the method ends here.
			if(targetEvent instanceof IPool)
				return;
			if(targetEvent instanceof IStartMessage || targetEvent instanceof IIntermediateCatchingMessage) {
				if (ClearInvalidCouplingsFix.hasInvalidCouplings(
						(IBPMElement) event, ((IBPMNode) targetEvent)
								.getPool(), true)) {
					ValidatorResolution<IBPMElement> resolution = prepareResolution(
							ClearInvalidCouplingsFix.ClearInvalidInputCouplingsFix.class,
							"Clear invalid input coupling");
					addError(event,
							"The " + eventType + " "
									+ name
									+ " has invalid input couplings"
							, resolution);
				}
			} else {
				addError(event, "The " + eventType + " " + name
						+ " must be associated with a valid start message or intermediate catching message event");
			}
		}
	}

	/**
	 * Start events take no incoming flows. A manual start event needs exactly one outgoing flow to
	 * an intermediate event or to a manual task. Signal start events have their signal checked,
	 * and timer start events their triggers.
	 */
	private void checkIGenericStartEvent(IBPMNode event,
			IProgressMonitor monitor) {
		monitor.setTaskName("Checking StartEvent: "
				+ getNameOrId(event));

		if (event.getIncomingFlowConnectorList().size() != 0)
			addError(event, "The event '" + getNameOrId(event)
					+ "' does not allow incoming sequence flows");

		if (event instanceof IStartEvent
				&& "manualExecution".equals(event
						.valueOf("@execution"))) {
			List<IFlowConnector> outgoingFlows = event
					.getOutgoingFlowConnectorList();
			if (outgoingFlows.size() != 1) {
				addError(
						event,
						"The manual event '"
								+ getNameOrId(event)
								+ "' does not allow multiple outgoing sequence flows: it must be connected either to an intermediate event or to a manual task");
			} else {
				// The single flow's @to id is resolved from the event; the empty statement below
				// accepts the allowed targets, and any other target gets the error.
				IMFElement toElem = event
						.getElementById(outgoingFlows.iterator().next()
								.valueOf("@to"));
				if (toElem instanceof IIntermediateEvent
						|| (toElem instanceof ITask && "manualExecution"
								.equals(toElem
										.valueOf("@execution"))))
					;
				else
					addError(
							event,
							"The event '"
									+ getNameOrId(event)
									+ "' must be connected either to a unique intermediate event or to a manual task");
			}
		} else if (event instanceof IStartSignal) {
			checkSignal(event);
		}

		// Not part of the else chain above, so a start timer's triggers are checked even when its
		// execution is manual.
		if (event instanceof IStartTimer) {
			checkTimer(event);
		}

	}

	/**
	 * End events take no outgoing flows; signal and message end events get the same signal or
	 * message checks as their throwing intermediate kinds.
	 */
	private void checkIGenericEndEvent(IBPMNode event, IProgressMonitor monitor) {
		monitor.setTaskName("Checking StartEvent: "
				+ event.valueOf("@name"));

		if (event.getOutgoingFlowConnectorList().size() != 0)
			addError(event, "The event '" + getNameOrId(event)
					+ "' does not allow outgoing sequence flows");

		if (event instanceof IEndSignal) {
			checkSignal(event);
		} else if (event instanceof IEndMessage) {
			checkMessageEvent(event, monitor);
		}
	}

	private void checkIntermediateThrowingLink(IIntermediateThrowingLink event, IProgressMonitor monitor) {
		if (event.getOutgoingFlowConnectorList().size() != 0)
			addError(event, "The event '" + getNameOrId(event) + "' does not allow outgoing sequence flows");
		
		String catchLink = event.valueOf("@catchLink");
		if (StringUtils.isBlank(catchLink))  {
			addError(event, "The event '" + getNameOrId(event) + "' must be associated with an intermediate catching link");
		} else {
			if (event.getElementById(catchLink) == null) {
				addError(event, "The event '" + getNameOrId(event) + "' references an invalid intermediate catching link");
			}
		}
	}

	/**
	 * The hour, minute and second fields must stay within a clock range. For example,
	 * processingTimeHours="25" warns that the maximum for processing time hours is 23, while "1.5"
	 * is an error. The day fields use Integer.MAX_VALUE, so for them only non-integer values, or
	 * ones too large for an int, are reported.
	 */
	private void checkTask(ITask task, IProgressMonitor monitor) {
		monitor.setTaskName("Checking Task: "
				+ getNameOrId(task));

		fieldValidationMaxValue(task, "processingTimeDays",
				Integer.MAX_VALUE);
		fieldValidationMaxValue(task, "processingTimeHours", 23);
		fieldValidationMaxValue(task, "processingTimeMinutes", 59);
		fieldValidationMaxValue(task, "processingTimeSeconds", 59);
		fieldValidationMaxValue(task, "waitTimeDays",
				Integer.MAX_VALUE);
		fieldValidationMaxValue(task, "waitTimeHours", 23);
		fieldValidationMaxValue(task, "waitTimeMinutes", 59);
		fieldValidationMaxValue(task, "waitTimeSeconds", 59);
	}

	private void checkSubprocess(ISubprocess subprocess,
			IProgressMonitor monitor) {
		monitor.setTaskName("Checking Subprocess: "
				+ getNameOrId(subprocess));
		checkMultipleInstance(subprocess, monitor);
		checkCoupling(subprocess, monitor);

		String targetUUID = subprocess
				.valueOf("@targetId");

		IBPMElement element = BPMHelper.getBPMElementByUUID(targetUUID);
		if (element instanceof IStartEvent) {
			ValidatorResolution<IBPMElement> resolution = prepareResolution(
					FixUpdateSubprocessStartEvent.class,
					"Fix the referenced pool");
			addError(subprocess, "The subprocess '" + getNameOrId(subprocess)
					+ "' references an invalid pool", resolution);
		} else if (element instanceof IPool) {
			if(subprocess.getBPMProject() == element.getBPMProject()) {
				addError(subprocess, "The subprocess '" + getNameOrId(subprocess)
						+ "' must reference a pool of a different process");
			}
		} else {
			if (!StringUtils.isBlank(targetUUID))
				addError(subprocess, "The subprocess '"
						+ getNameOrId(subprocess)
						+ "' references an invalid element");
			else
				addError(subprocess, "The subprocess '"
						+ getNameOrId(subprocess)
						+ "' must reference an external pool");
		}
	}

	/**
	 * An embedded subprocess with no embedded process is treated the same as one with an empty
	 * process and gets the at-least-one-activity warning.
	 */
	private void checkEmbeddedSubprocess(IEmbeddedSubprocess embeddedSubprocess,
			IProgressMonitor monitor) {
		monitor.setTaskName("Checking Embedded Subprocess: "
				+ getNameOrId(embeddedSubprocess));
		checkMultipleInstance(embeddedSubprocess, monitor);
		checkCoupling(embeddedSubprocess, monitor);
		
		IEmbeddedProcess embeddedProcess = embeddedSubprocess
				.getEmbeddedProcess();

		List<IBPMNode> bpmNodeList = embeddedProcess != null ? embeddedProcess
				.getAllBPMNodeList() : null;
		if (bpmNodeList == null || bpmNodeList.size() == 0) {
			addWarning(embeddedSubprocess, "The subprocess '"
					+ getNameOrId(embeddedSubprocess)
					+ "' must contain at least one activity");
			monitor.done();
			return;
		}
	}

	private void checkMultipleInstance(IBPMNode element, IProgressMonitor monitor) {
		String multiInstance = element
				.valueOf("@multiInstance");
		if (multiInstance.equals("loop")
				&& StringUtils.isBlank(element.valueOf("Expression"))) 
		{
			addWarning(element, "The subprocess '" + getNameOrId(element)
					+ "' must have a valid looping condition");
		} else if ((multiInstance.equals("parallel") ||
				multiInstance.equals("serial"))
				&& (!StringUtils.isNotBlank(element
				.valueOf("@countParameter")))) {
				addError(element,
						"The multi-instance subprocess '"
								+ getNameOrId(element)
								+ "' must have a valid count parameter");

		}
	}

	private void checkIntermediateCatchingConditional(IIntermediateCatchingConditional node, IProgressMonitor monitor) {
		monitor.setTaskName("Checking Conditional Task: "
				+ getNameOrId(node));
		// The expression is only required when @customModule is not "true".
		if(!"true".equals(node.valueOf("@customModule")) && StringUtils.isBlank(node.valueOf("Expression"))) {
			addError(node, "The conditional event '" + getNameOrId(node) + "' requires an expression");
		}
	}

	private void checkCoupling(IBPMNode element, IProgressMonitor monitor) {
		if (element instanceof IEmbeddedSubprocess) 
		{
			IProcess extProcess = ((IEmbeddedSubprocess) element).getEmbeddedProcess();
			if (ClearInvalidCouplingsFix.hasInvalidCouplings(element,
					extProcess, true)) {
				ValidatorResolution<IBPMElement> resolution = prepareResolution(
						ClearInvalidCouplingsFix.ClearInvalidInputCouplingsFix.class,
						"Clean invalid input couplings");
				addError(element, "The subprocess '"
						+ getNameOrId(element)
						+ "' has invalid input couplings", resolution);
			}
			if (ClearInvalidCouplingsFix.hasInvalidCouplings(element,
					extProcess, false)) {
				ValidatorResolution<IBPMElement> resolution = prepareResolution(
						ClearInvalidCouplingsFix.ClearInvalidOutputCouplingsFix.class,
						"Clean invalid output couplings");
				addError(element, "The subprocess '"
						+ getNameOrId(element)
						+ "' has invalid output couplings", resolution);
			}
			return;
		}
		
		if (org.apache.commons.lang.StringUtils.isBlank(element
				.valueOf("@targetId"))) {
			addWarning(element, "The subprocess '"
					+ getNameOrId(element)
					+ "' must be associated with a pool");
			return;
		}

		// A null target info means @targetId did not resolve to a pool, which is an error. When it
		// resolves, the external file is passed to stateDependency before the couplings are
		// checked.
		BPMHelper.TargetEventInfo targetInfo = BPMHelper.getTargetEventInfo(element);
		if (targetInfo != null) {
			this.stateDependency(targetInfo.extFile);
			if (ClearInvalidCouplingsFix.hasInvalidCouplings(element,
					targetInfo.extPool, true)) {
				ValidatorResolution<IBPMElement> resolution = prepareResolution(
						ClearInvalidCouplingsFix.ClearInvalidInputCouplingsFix.class,
						"Clear invalid input coupling");
				addError(element, "The subprocess '"
						+ getNameOrId(element)
						+ "' has invalid input couplings", resolution);
			}
			if (ClearInvalidCouplingsFix.hasInvalidCouplings(element,
					targetInfo.extPool, false)) {
				ValidatorResolution<IBPMElement> resolution = prepareResolution(
						ClearInvalidCouplingsFix.ClearInvalidOutputCouplingsFix.class,
						"Clear invalid output coupling");
				addError(element, "The subprocess '"
						+ getNameOrId(element)
						+ "' has invalid output couplings '"
						+ getNameOrId(element) + "'", resolution);
			}
		}

		else {
			addError(element, "The subprocess '"
					+ getNameOrId(element)
					+ "' must be associated with a pool");
		}
	}

	/**
	 * A start timer carries a list of triggers, and an empty list is a warning. Any other timer
	 * event holds its trigger settings itself, so it is passed as its own trigger.
	 */
	private void checkTimer(IBPMNode timerEvent) {
		if (timerEvent instanceof IStartTimer) {
			List<ITrigger> triggers = ((IStartTimer) timerEvent)
					.getTriggerList();
			if (!triggers.isEmpty()) {
				for (ITrigger trigger : triggers)
					checkTrigger(timerEvent, trigger);
			} else
				addWarning(timerEvent, "The " + getTypeName(timerEvent) + " '" + getNameOrId(timerEvent)
						+ "' must include at least one trigger");
		} else {
			checkTrigger(timerEvent, timerEvent);
		}

	}

	/**
	 * valuateTrigger returns null when the trigger is acceptable, otherwise a message paired with
	 * a flag that picks error (true) or warning (false).
	 */
	private void checkTrigger(IBPMNode timerEvent, IBPMElement trigger) {
		UnmodifiablePair<String, Boolean> errMsg = TriggerPropertySection
				.valuateTrigger(trigger);
		if (errMsg != null) {
			if (errMsg.second) {
				addError(timerEvent, errMsg.first);
			} else {
				addWarning(timerEvent, errMsg.first);
			}
		}
	}

	/**
	 * A boundary event needs an outgoing flow, which is only a warning; catching signal and timer
	 * boundary events also get their signal or trigger checks.
	 */
	private void checkBoundaryEvent(IEvent event, IProgressMonitor monitor) {

		if (event.getOutgoingFlowConnectorList().size() == 0)
			addWarning(event,
					"The " + getTypeName(event) + " '" + getNameOrId(event)
							+ "' must have at least one outgoing sequence flow");
		if (event instanceof IIntermediateCatchingSignal) {
			checkSignal(event);
		} else if (event instanceof IIntermediateCatchingTimer) {
			checkTimer(event);
		}
	}

	/**
	 * Records the flow's uuid, checks the case values a choice gateway assigns to it, and checks
	 * which start event it picks when it enters a subprocess.
	 */
	private void checkFlowConnector(IFlowConnector flowConnector) {
		
		validateUUID(flowConnector);
		
		// The connector's parent element is the gateway it leaves; the case-value checks only
		// apply when that gateway uses a Literal condition.
		IBPMElement parent = (IBPMElement) flowConnector.getParentElement();
		if (parent instanceof IChoiceGateway) {
			if ("Literal".equals(parent
					.valueOf("@conditionType"))) {
				String parameters = parent
						.valueOf("@parameters");
				String propertyParameters = parent
						.valueOf("@propertyParameters");
				// With a business-object property as the condition, each id in
				// @propertyInputCaseValues must be a case value of that property. If the property
				// cannot be resolved, every listed id is reported.
				if (!StringUtils.isBlank(propertyParameters)) {
					BOProperty boProperty = null;
					try {
						boProperty = BOHelper.getBOProperty(propertyParameters);
					} catch (BOException e) {
						boProperty = null;
					}
					String inputCaseValues = flowConnector
							.valueOf("@propertyInputCaseValues");
					for(String caseValueId : StringUtils.split(inputCaseValues)) {
						if(boProperty == null || boProperty.getBOCaseValue(caseValueId) == null) {
							addError(
									flowConnector,
									"The case value '"
											+ caseValueId
											+ "' is not valid for the condition parameter of the gateway '"
											+ getNameOrId(parent) + "'");
						}
					}
				} else if (StringUtils.split(parameters).length == 1) {
					String inputCaseValues = flowConnector
							.valueOf("@inputCaseValues");
					IBPMElement parameter = (IBPMElement) parent
							.getElementById(parameters);
					for(String caseValueId : StringUtils.split(inputCaseValues)) {
						IBPMElement caseValueEl = (IBPMElement) parent.getElementById(caseValueId);
						if((caseValueEl != null) && (caseValueEl instanceof ICaseValue)){
							if(parameter != caseValueEl.getParentElement()){
							addError(
									flowConnector,
									"The case value '"
											+ caseValueEl.valueOf("@value")
											+ "' is not valid for the condition parameter of the gateway '"
											+ getNameOrId(parent) + "'");
							}
						}
					}			
				}
			}
		}

		// When the target is a subprocess bound to a pool, the flow may name a start event in
		// @targetId. A blank value is only an error if the pool has more than one Lane/StartEvent;
		// a set value must be a start event of that same pool.
		IBPMNode target = flowConnector.getTargetBPMNode();
		if (target instanceof ISubprocess) {
			String poolUUID = target.valueOf("@targetId");
			IBPMElement pool = BPMHelper.getBPMElementByUUID(poolUUID);
			if (pool instanceof IPool) {
				String startEventUUID = flowConnector
						.valueOf("@targetId");
				if (StringUtils.isBlank(startEventUUID)) { 
					if(pool.selectElements("Lane/StartEvent").size() > 1) {
						addError(flowConnector, "The sequence flow '" + getNameOrId(flowConnector) + "' must reference a start event");
					}
				} else {
					IBPMElement startEvent = BPMHelper.getBPMElementByUUID(startEventUUID);
					if (!(startEvent instanceof IStartEvent) || startEvent.getPool() != pool) {
						addError(flowConnector, "The sequence flow '" + getNameOrId(flowConnector) + "' must reference a start event");
					} 
				}
			}
		}
	}
	
	/**
	 * A blank uuid is an error with a fix that creates one. The project's uuid must be unique
	 * among cached diagrams; any other uuid must not appear earlier in this run. With elements A
	 * then B sharing uuid u, only B is reported, because A added u first.
	 */
	private void validateUUID(IBPMElement element) {
		String uuid = element.valueOf("@uuid");
		if (StringUtils.isBlank(uuid))  {
			ValidatorResolution<IBPMElement> resolution = prepareResolution(
					FixElementUUID.class, "Create the uuid");
			addError(element, "The element must have a uuid", resolution);
		} else {
			if (element instanceof IBPMProject) {
				Set<DiagramsResourceCache.DiagramCachedResource> set = DiagramsResourceCache.INSTANCE.getCachedResourcesById(uuid, true);
				if (set != null && set.size() > 1) {
					ValidatorResolution<IBPMElement> resolution = prepareResolution(
							FixDuplicatedUUID.class, "Change the uuid");
					addError(element, "The uuid of the process is duplicated", resolution);
				}
			} else {
				if (uuids.contains(uuid)) {
					ValidatorResolution<IBPMElement> resolution = prepareResolution(
							FixDuplicatedUUID.class, "Change the uuid for the element '" + getNameOrId(element) + "'");
					addError(element, "The uuid " + uuid + " must be unique within the project", resolution);
				}
			}
		}
		// Non-blank uuids are recorded even after a duplicate error, so a third copy is reported
		// too.
		if(!StringUtils.isBlank(uuid))
			uuids.add(uuid);
	}

	private void validateExclusiveGateway(IBPMNode element, IProgressMonitor monitor) {
		monitor.setTaskName("Checking Exclusive Gateway: "
				+ getNameOrId(element));
		checkChoiceGateway(element, monitor);
		
	}
	
	/**
	 * Each target of the gateway's outgoing flows must be a catching conditional, message,
	 * multiple, signal or timer event; the error is put on the offending target, not on the
	 * gateway.
	 */
	private void validateExclusiveEventGateway(IBPMNode element, IProgressMonitor monitor) {
		monitor.setTaskName("Checking Exclusive Event Gateway: "
				+ getNameOrId(element));
		if (element instanceof IExclusiveEventGateway) {
			IExclusiveEventGateway eventGateway = (IExclusiveEventGateway) element;
			for (IFlowConnector flowConnector : eventGateway.getOutgoingFlowConnectorList()) {
				IBPMNode target = flowConnector.getTargetBPMNode();
				if (!(target instanceof IIntermediateCatchingConditional)
						&& !(target instanceof IIntermediateCatchingMessage)
						&& !(target instanceof IIntermediateCatchingMultiple)
						&& !(target instanceof IIntermediateCatchingSignal)
						&& !(target instanceof IIntermediateCatchingTimer))
					addError(target,
							"The element '" + getNameOrId(target)
									+ "' cannot follow an exclusive event gateway");
			}
		}
	}

	private void validateInclusiveGateway(IBPMNode element, IProgressMonitor monitor) {
		monitor.setTaskName("Checking Inclusive Gateway: "
				+ getNameOrId(element));
		checkChoiceGateway(element, monitor);
	}

	private void checkChoiceGateway(IBPMNode element, IProgressMonitor monitor) {
		monitor.setTaskName("Checking for Default Sequence Flow");
		boolean defaultFound = false;
		for (IFlowConnector flowConnector : element
				.getOutgoingFlowConnectorList()) {
			if (flowConnector
					.valueOf("@default")
					.equals("true"))
				defaultFound = true;
		}

		if (!defaultFound && element.getOutgoingFlowConnectorList().size() > 1)
			addWarning(element,
					"The " + getTypeName(element) + " '" + getNameOrId(element)
							+ "' must have a default outgoing sequence flow");

		// Gateways that are not Literal, or not run by service execution, skip the parameter
		// checks, including the propertyParameters check at the end.
		if (!"Literal".equals(element
				.valueOf("@conditionType")))
			return;

		if (!"serviceExecution".equals(element
				.valueOf("@execution")))
			return;

		String[] idRefs = StringUtils.split(element
				.valueOf("@parameters"));
		if (idRefs.length <= 0) {
			addError(element, "The gateway '" + getNameOrId(element)
					+ "' requires a parameter");
		} else if (idRefs.length > 1) {
			addError(element, "The gateway '" + getNameOrId(element)
					+ "' requires at most one parameter");
		} else {
			// The id is resolved from the model root, so it can name a pool parameter outside the
			// gateway.
			IParameter parameter = (IParameter) element.getRootElement().getElementById(idRefs[0]);
			if (parameter != null) {
				if ("boolean".equals(parameter.valueOf("@type"))) {
					List<IFlowConnector> flowConnectorList = element
							.getOutgoingFlowConnectorList();
					boolean okTrue = false;
					boolean okFalse = false;
					// Only an exclusive gateway is limited to two flows for a boolean parameter;
					// the flows are still scanned afterwards.
					if (flowConnectorList.size() > 2
							&& element instanceof IExclusiveGateway)
						addError(element, "The gateway '" + getNameOrId(element)
								+ "' requires at most two outgoing sequence flows");
					IFlowConnector trueFlowConnector = null;
					// When there are exactly two flows, one whose name is one of these yes-like
					// words, compared in lower case, is picked as the true branch, and the error's
					// quick fix sets booleanValue="true" on it. The last match wins.
					String[] trueValues = new String[] { "true", "yes", "si",
							"s\u00ec", "s", "y", "1", "t" };
					for (IFlowConnector flowConnector : flowConnectorList) {
						if (flowConnectorList.size() == 2
								&& (ArrayUtils.contains(trueValues,
										flowConnector.valueOf("@name")
												.toLowerCase()))) {
							trueFlowConnector = flowConnector;
						}
						// A flow counts as true only when @booleanValue is exactly "true"; any
						// other value counts as false. Two flows that both lack the attribute give
						// okFalse only, which is reported.
						if ("true".equals(flowConnector
								.valueOf("@booleanValue")))
							okTrue = true;
						else
							okFalse = true;
					}
					if (!okFalse || !okTrue) {
						String msg = "The gateway '"
								+ getNameOrId(element)
								+ "' requires two outgoing sequence flows carrying the true value and the false value";
						if (trueFlowConnector != null) {
							ValidatorResolution<IBPMElement> resolution = prepareResolution(
									ChangeAttributeFix.class,
									"Fix the boolean properties of the outgoing sequence flows");
							resolution
									.addParam(
											"attributeName",
											"booleanValue")
									.addParam("attributeValue", "true");
							addError(trueFlowConnector, msg, resolution);
						} else
							addError(element, msg);
					}
				}
			} else {
				addError(element, "The gateway '" + getNameOrId(element)
						+ "' references an invalid parameter");
			}
		}
		
		String propertyParameters = element.valueOf("@propertyParameters");
		if (!StringUtils.isBlank(propertyParameters)) {
			BOProperty boProperty = null;
			try {
				boProperty = BOHelper.getBOProperty(propertyParameters);
			} catch (BOException e) {
				boProperty = null;
			}
			if (boProperty == null) {
				addError(element, "The gateway '" + getNameOrId(element)
						+ "' references an invalid parameter");
			}
		}
	}

	private void checkSignal(IBPMElement element) {
		String signalUUID = element.valueOf("@signal");

		if (StringUtils.isBlank(signalUUID)) {
			addWarning(element, "The " + getTypeName(element) + " '" + getNameOrId(element)
					+ "' must be associated with a signal");
			return;
		}

		Set<SignalsResourceCache.SignalCachedResource> cachedResources = SignalsResourceCache.INSTANCE
				.getCachedResourcesById(signalUUID, true);
		Signal signal = null;
		if (cachedResources == null || cachedResources.isEmpty()) {
			ValidatorResolution<IBPMElement> resolution = prepareResolution(
					CleanupAttributeFix.class, "Clean signal reference")
					.addParam("attributeName", "signal");
			addError(element, "The element '" + getNameOrId(element)
					+ "' references an invalid signal", resolution);
		} else {
			if (cachedResources.size() > 1) {
				addError(element,
						"The identifier of the signal referenced by the element '"
								+ getNameOrId(element) + "' is duplicated in "
								+ cachedResources.size() + " files");
			} else if(cachedResources.size() == 1) {
				signal = cachedResources.iterator().next().getModel();
			}

		}
		// Every file that matched the signal uuid is passed to stateDependency, including
		// duplicates.
		if (cachedResources != null) {
			for (SignalsResourceCache.SignalCachedResource cachedResource : cachedResources)
				this.stateDependency(cachedResource.getFile());
		}
		
		if(signal != null) {
			if (element instanceof IStartSignal || element instanceof IIntermediateCatchingSignal) {
				if (ClearInvalidSignalCouplingsFix.hasInvalidCouplings(element, signal, false)) {
					ValidatorResolution<IBPMElement> resolution = prepareResolution(
							ClearInvalidCouplingsFix.ClearInvalidOutputCouplingsFix.class,
							"Clean invalid output couplings");
					addError(element,
							"The element '" + getNameOrId(element) + "'"
									+ " has invalid output couplings",
							resolution);
				}				
			} else if (element instanceof IEndSignal || element instanceof IIntermediateThrowingSignal) {
				if (ClearInvalidSignalCouplingsFix.hasInvalidCouplings(element, signal, true)) {
					ValidatorResolution<IBPMElement> resolution = prepareResolution(
							ClearInvalidCouplingsFix.ClearInvalidInputCouplingsFix.class,
							"Clean invalid input couplings");
					addError(element,
							"The element '" + getNameOrId(element) + "'"
									+ " has invalid input couplings",
							resolution);
				}								
			}
		}
	}

	/**
	 * Empty values are skipped; a value that Integer.parseInt rejects is an error, and one above
	 * maxValue is a warning that names the field in words.
	 */
	private void fieldValidationMaxValue(IBPMElement elem, String property,
			int maxValue) {
		if (StringUtils.isNotEmpty(elem.valueOf("@"
				+ property))) {
			try {
				int actualValue = Integer.parseInt(elem.valueOf(
						"@" + property));
				if (actualValue > maxValue)
					addWarning(elem, "The maximum allowed value for "
							+ camelCaseToWords(property) + " is " + maxValue);
			} catch (NumberFormatException e) {
				addError(elem, "The value of " + camelCaseToWords(property)
						+ " must be an integer");
			}
		}
	}

	/**
	 * Problem type whose label puts the model file name, followed by three spaces, before the
	 * element text from BPMElementLabelProvider.
	 */
	private static final class BPMProblem<E extends IMFElement> extends MFProblem<E>{

		public BPMProblem(E element, String message,
				List<ValidatorResolution<E>> resolutions, boolean errorFlag, String markerType, IFile modelFile) {
			super(element, message, resolutions, errorFlag,
					markerType, modelFile);
		}
		
		@Override
		protected String computeLabel(IMFElement element) {
			IFile modelFile = this.getModelFile();
			return (modelFile != null ? modelFile.getName() + "   " : "")
			+ BPMElementLabelProvider.INSTANCE.getText(element);
		}
		
	}
	
	/**
	 * Word used in messages; the instanceof tests run in order, so an event is called an event
	 * before the label provider's generic text is tried.
	 */
	private String getTypeName(IBPMElement elem){
		if ( elem instanceof IEvent)
			return "event";
		if ( elem instanceof IGateway)
			return "gateway";
		if ( elem instanceof IFlowConnector)
			return "sequence flow";
		if ( elem instanceof IBPMProject)
			return "process";
		return BPMElementLabelProvider.INSTANCE.getGenericText(elem).toLowerCase();
	}
	
	/**
	 * Puts a space before each capital and lowers it, then trims. For example, processingTimeDays
	 * becomes processing time days. Each distinct capital is replaced everywhere in one pass, so
	 * repeated capitals are handled once.
	 */
	private String camelCaseToWords(String input) {
		String result = input;
		Set<Character> upperChars = new HashSet<>();
		for (Character c: CharSetUtils.keep(input, "A-Z").toCharArray()){
			upperChars.add (c);
		}
		
		for (Character c: upperChars){
			result = StringUtils.replace(result, 
					new StringBuilder().append(c).toString(), 
					new StringBuilder().append(" ").append(Character.toLowerCase(c)).toString());
		}	
		return result.trim();
	}
	
	public String getNameOrId (IMFElement element){
		if (element == null){
			return null;
		}
		
		String name = element.valueOf("@name");
		if (!name.equals("")) {
			return name;
		}
		
		String id = element.valueOf("@id");
		if (id.indexOf("#") != -1){
			return org.apache.commons.lang.StringUtils.substringAfterLast(id, "#");
		} else {
			return id;
		}
		
	}

}
