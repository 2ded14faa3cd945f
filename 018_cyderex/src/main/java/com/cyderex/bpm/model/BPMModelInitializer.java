/*
 * Builds and registers, under IBPMElement.MODEL_ID, every piece the process model needs to load,
 * query, copy and convert its XML. Three parallel maps tie element QNames, implementation classes
 * and public interfaces together, and all three must stay in step. The factory built from them is
 * passed to the uuid key. The interface-to-QName map then drives the clipboard-handler loop. So
 * the factory must exist before the keys, and that map must be complete before the loop. Adding an
 * element type means adding the same class to classesByQName, qNamesByInterfaces and
 * classesByInterfaces, or it gets no handler and cannot be created.
 */
package com.cyderex.bpm.model;

import com.cyderex.bpm.core.operations.AssociatedEventsClipboardHandler;
import com.cyderex.bpm.core.operations.BPMElementClipboardHandler;
import com.cyderex.bpm.core.operations.EmbeddedSubprocessClipboardHandler;
import com.cyderex.bpm.core.operations.FlowConnectorClipboardHandler;
import com.cyderex.bpm.core.operations.MeasurementClipboardHandler;
import com.cyderex.bpm.core.operations.ParallelGatewayClipboardHandler;
import com.cyderex.bpm.core.operations.ParameterClipboardHandler;
import com.cyderex.bpm.core.operations.ScenarioClipboardHandler;
import com.cyderex.bpm.internal.model.AnalystNote;
import com.cyderex.bpm.internal.model.AnalystNotes;
import com.cyderex.bpm.internal.model.AssociatedEvents;
import com.cyderex.bpm.internal.model.BPMProject;
import com.cyderex.bpm.internal.model.BusinessObjectParameter;
import com.cyderex.bpm.internal.model.CaseValue;
import com.cyderex.bpm.internal.model.ComplexGateway;
import com.cyderex.bpm.internal.model.Description;
import com.cyderex.bpm.internal.model.Documentation;
import com.cyderex.bpm.internal.model.EmbeddedProcess;
import com.cyderex.bpm.internal.model.EmbeddedSubprocess;
import com.cyderex.bpm.internal.model.EndCancel;
import com.cyderex.bpm.internal.model.EndCompensation;
import com.cyderex.bpm.internal.model.EndError;
import com.cyderex.bpm.internal.model.EndEvent;
import com.cyderex.bpm.internal.model.EndMessage;
import com.cyderex.bpm.internal.model.EndMultiple;
import com.cyderex.bpm.internal.model.EndSignal;
import com.cyderex.bpm.internal.model.EndTerminate;
import com.cyderex.bpm.internal.model.ExclusiveEventGateway;
import com.cyderex.bpm.internal.model.ExclusiveGateway;
import com.cyderex.bpm.internal.model.Expression;
import com.cyderex.bpm.internal.model.FlowConnector;
import com.cyderex.bpm.internal.model.Group;
import com.cyderex.bpm.internal.model.InclusiveGateway;
import com.cyderex.bpm.internal.model.InputCoupling;
import com.cyderex.bpm.internal.model.IntermediateCatchingCancel;
import com.cyderex.bpm.internal.model.IntermediateCatchingCompensation;
import com.cyderex.bpm.internal.model.IntermediateCatchingConditional;
import com.cyderex.bpm.internal.model.IntermediateCatchingError;
import com.cyderex.bpm.internal.model.IntermediateCatchingLink;
import com.cyderex.bpm.internal.model.IntermediateCatchingMessage;
import com.cyderex.bpm.internal.model.IntermediateCatchingMultiple;
import com.cyderex.bpm.internal.model.IntermediateCatchingSignal;
import com.cyderex.bpm.internal.model.IntermediateCatchingTimer;
import com.cyderex.bpm.internal.model.IntermediateEvent;
import com.cyderex.bpm.internal.model.IntermediateThrowingCompensation;
import com.cyderex.bpm.internal.model.IntermediateThrowingLink;
import com.cyderex.bpm.internal.model.IntermediateThrowingMessage;
import com.cyderex.bpm.internal.model.IntermediateThrowingMultiple;
import com.cyderex.bpm.internal.model.IntermediateThrowingSignal;
import com.cyderex.bpm.internal.model.Lane;
import com.cyderex.bpm.internal.model.Measurement;
import com.cyderex.bpm.internal.model.MessageFlow;
import com.cyderex.bpm.internal.model.OutputCoupling;
import com.cyderex.bpm.internal.model.ParallelGateway;
import com.cyderex.bpm.internal.model.Parameter;
import com.cyderex.bpm.internal.model.Parameters;
import com.cyderex.bpm.internal.model.Pool;
import com.cyderex.bpm.internal.model.ProjectDocumentation;
import com.cyderex.bpm.internal.model.Property;
import com.cyderex.bpm.internal.model.PropertyParameter;
import com.cyderex.bpm.internal.model.Scenario;
import com.cyderex.bpm.internal.model.SimpleParameter;
import com.cyderex.bpm.internal.model.SimpleParameters;
import com.cyderex.bpm.internal.model.StartConditional;
import com.cyderex.bpm.internal.model.StartEvent;
import com.cyderex.bpm.internal.model.StartMessage;
import com.cyderex.bpm.internal.model.StartMultiple;
import com.cyderex.bpm.internal.model.StartSignal;
import com.cyderex.bpm.internal.model.StartTimer;
import com.cyderex.bpm.internal.model.Subprocess;
import com.cyderex.bpm.internal.model.Task;
import com.cyderex.bpm.internal.model.TextAnnotation;
import com.cyderex.bpm.internal.model.Trigger;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.internal.mf.MFFactory;
import com.cyderex.commons.mf.IMFCustomConstructor;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFFactoryFilter;
import com.cyderex.commons.mf.IMFInitializer;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.XPathKey;
import com.cyderex.commons.mf.XPathKeySet;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;
import com.cyderex.commons.mf.operations.MFOperationManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.QName;
import org.jaxen.XPathFunctionContext;

/**
 * Registers the process model ("bpm") with MFRegistry, as the side models (bpmbo, bpmroles,
 * bpmsignal) do: namespaces, operation manager, factory (element names to classes, public types to
 * classes), XPath functions, keys and converter. Runs through the model initializer extension
 * point.
 */
public class BPMModelInitializer implements IMFInitializer {

	/**
	 * The namespace of the diagram attributes (gr:x, gr:y, gr:expanded, ...).
	 */
	public static final String GRAPH_NS = "http://www.cyderex.com/2006/WebML/Graph"; //$NON-NLS-1$

	/**
	 * Everything is built in locals and handed to MFRegistry as soon as it is complete. Nothing is
	 * kept in fields, so each call builds and registers a fresh set. A later registration may rely
	 * on an earlier local, as the keys do on the factory.
	 */
	public final void init() {
		// Every registration below, and BPMModelConverter's constructor, uses this same id.
		String modelId = IBPMElement.MODEL_ID;

		Map<String, String> nsURIs = new HashMap<String, String>();
		// Only the gr prefix is registered, bound to GRAPH_NS.
		nsURIs.put("gr", GRAPH_NS); //$NON-NLS-1$
		MFRegistry.registerNamespaceURIs(modelId, nsURIs);

		// The manager is registered without any configuration in this method.
		MFOperationManager opManager = new MFOperationManager();
		MFRegistry.registerOperationManager(modelId, opManager);

		// Maps each element name to its wrapper class. Every key is that class's own QNAME
		// constant, for example Pool.QNAME from getQName("Pool"). There are 65 entries, matching
		// the 65 entries of each interface map below one for one.
		Map<QName, Class<? extends MFElement>> classesByQName = new HashMap<QName, Class<? extends MFElement>>();
		classesByQName.put(Pool.QNAME, Pool.class);
		classesByQName.put(Lane.QNAME, Lane.class);
		classesByQName.put(Group.QNAME, Group.class);
		classesByQName.put(EmbeddedProcess.QNAME, EmbeddedProcess.class);
		classesByQName.put(Task.QNAME, Task.class);
		classesByQName.put(Subprocess.QNAME, Subprocess.class);
		classesByQName.put(EmbeddedSubprocess.QNAME, EmbeddedSubprocess.class);
		classesByQName.put(AssociatedEvents.QNAME, AssociatedEvents.class);
		classesByQName.put(StartEvent.QNAME, StartEvent.class);
		classesByQName.put(StartTimer.QNAME, StartTimer.class);
		classesByQName.put(StartMessage.QNAME, StartMessage.class);
		classesByQName.put(StartSignal.QNAME, StartSignal.class);
		classesByQName.put(StartConditional.QNAME, StartConditional.class);
		classesByQName.put(StartMultiple.QNAME, StartMultiple.class);
		classesByQName.put(EndEvent.QNAME, EndEvent.class);
		classesByQName.put(EndCancel.QNAME, EndCancel.class);
		classesByQName.put(EndCompensation.QNAME, EndCompensation.class);
		classesByQName.put(EndError.QNAME, EndError.class);
		classesByQName.put(EndMessage.QNAME, EndMessage.class);
		classesByQName.put(EndMultiple.QNAME, EndMultiple.class);
		classesByQName.put(EndSignal.QNAME, EndSignal.class);
		classesByQName.put(EndTerminate.QNAME, EndTerminate.class);
		classesByQName.put(IntermediateCatchingCancel.QNAME, IntermediateCatchingCancel.class);
		classesByQName.put(IntermediateCatchingCompensation.QNAME, IntermediateCatchingCompensation.class);
		classesByQName.put(IntermediateCatchingConditional.QNAME, IntermediateCatchingConditional.class);
		classesByQName.put(IntermediateCatchingError.QNAME, IntermediateCatchingError.class);
		classesByQName.put(IntermediateCatchingLink.QNAME, IntermediateCatchingLink.class);
		classesByQName.put(IntermediateCatchingMessage.QNAME, IntermediateCatchingMessage.class);
		classesByQName.put(IntermediateCatchingMultiple.QNAME, IntermediateCatchingMultiple.class);
		classesByQName.put(IntermediateCatchingSignal.QNAME, IntermediateCatchingSignal.class);
		classesByQName.put(IntermediateCatchingTimer.QNAME, IntermediateCatchingTimer.class);
		classesByQName.put(IntermediateEvent.QNAME, IntermediateEvent.class);
		classesByQName.put(IntermediateThrowingCompensation.QNAME, IntermediateThrowingCompensation.class);
		classesByQName.put(IntermediateThrowingLink.QNAME, IntermediateThrowingLink.class);
		classesByQName.put(IntermediateThrowingMessage.QNAME, IntermediateThrowingMessage.class);
		classesByQName.put(IntermediateThrowingMultiple.QNAME, IntermediateThrowingMultiple.class);
		classesByQName.put(IntermediateThrowingSignal.QNAME, IntermediateThrowingSignal.class);
		classesByQName.put(ExclusiveGateway.QNAME, ExclusiveGateway.class);
		classesByQName.put(InclusiveGateway.QNAME, InclusiveGateway.class);
		classesByQName.put(ComplexGateway.QNAME, ComplexGateway.class);
		classesByQName.put(ParallelGateway.QNAME, ParallelGateway.class);
		classesByQName.put(ExclusiveEventGateway.QNAME, ExclusiveEventGateway.class);
		classesByQName.put(FlowConnector.QNAME, FlowConnector.class);
		classesByQName.put(MessageFlow.QNAME, MessageFlow.class);
		classesByQName.put(TextAnnotation.QNAME, TextAnnotation.class);
		classesByQName.put(Measurement.QNAME, Measurement.class);
		classesByQName.put(Scenario.QNAME, Scenario.class);
		classesByQName.put(Trigger.QNAME, Trigger.class);
		classesByQName.put(Expression.QNAME, Expression.class);
		classesByQName.put(Parameters.QNAME, Parameters.class);
		classesByQName.put(Parameter.QNAME, Parameter.class);
		classesByQName.put(CaseValue.QNAME, CaseValue.class);
		classesByQName.put(SimpleParameters.QNAME, SimpleParameters.class);
		classesByQName.put(SimpleParameter.QNAME, SimpleParameter.class);
		classesByQName.put(BusinessObjectParameter.QNAME, BusinessObjectParameter.class);
		classesByQName.put(PropertyParameter.QNAME, PropertyParameter.class);
		classesByQName.put(InputCoupling.QNAME, InputCoupling.class);
		classesByQName.put(OutputCoupling.QNAME, OutputCoupling.class);
		classesByQName.put(Property.QNAME, Property.class);
		classesByQName.put(Description.QNAME, Description.class);
		classesByQName.put(AnalystNotes.QNAME, AnalystNotes.class);
		classesByQName.put(AnalystNote.QNAME, AnalystNote.class);
		classesByQName.put(ProjectDocumentation.QNAME, ProjectDocumentation.class);
		classesByQName.put(Documentation.QNAME, Documentation.class);
		// BPMProject is the one type that also appears in the root map below.
		classesByQName.put(BPMProject.QNAME, BPMProject.class);

		// BPMProject is the only root. The leaf-root map stays empty.
		Map<QName, Class<? extends IMFRootElement>> rootClassesByQName = new HashMap<QName, Class<? extends IMFRootElement>>();
		rootClassesByQName.put(BPMProject.QNAME, BPMProject.class);

		Map<QName, Class<? extends IMFRootElement>> leafRootClassesByQName = new HashMap<QName, Class<? extends IMFRootElement>>();

		// The single root public type IBPMProject is also the first argument of the MFFactory
		// constructor.
		List<Class<? extends IMFRootElement>> rootPublicTypes = new ArrayList<Class<? extends IMFRootElement>>();
		rootPublicTypes.add(IBPMProject.class);

		// LinkedHashMap would keep filter order, but no filter is added, so the factory receives
		// an empty map.
		Map<IMFFactoryFilter, Class<? extends MFElement>> classesByFilters = new LinkedHashMap<IMFFactoryFilter, Class<? extends MFElement>>();

		// Maps each public interface to the QName of its element. Its key set also decides which
		// types get a clipboard handler in the loop at the end, so a type left out here gets none.
		Map<Class<? extends IMFElement>, QName> qNamesByInterfaces = new HashMap<Class<? extends IMFElement>, QName>();
		qNamesByInterfaces.put(IPool.class, Pool.QNAME);
		qNamesByInterfaces.put(ILane.class, Lane.QNAME);
		qNamesByInterfaces.put(IGroup.class, Group.QNAME);
		qNamesByInterfaces.put(IEmbeddedProcess.class, EmbeddedProcess.QNAME);
		qNamesByInterfaces.put(ITask.class, Task.QNAME);
		qNamesByInterfaces.put(ISubprocess.class, Subprocess.QNAME);
		qNamesByInterfaces.put(IEmbeddedSubprocess.class, EmbeddedSubprocess.QNAME);
		qNamesByInterfaces.put(IAssociatedEvents.class, AssociatedEvents.QNAME);
		qNamesByInterfaces.put(IStartEvent.class, StartEvent.QNAME);
		qNamesByInterfaces.put(IStartTimer.class, StartTimer.QNAME);
		qNamesByInterfaces.put(IStartMessage.class, StartMessage.QNAME);
		qNamesByInterfaces.put(IStartSignal.class, StartSignal.QNAME);
		qNamesByInterfaces.put(IStartConditional.class, StartConditional.QNAME);
		qNamesByInterfaces.put(IStartMultiple.class, StartMultiple.QNAME);
		qNamesByInterfaces.put(IEndEvent.class, EndEvent.QNAME);
		qNamesByInterfaces.put(IEndCancel.class, EndCancel.QNAME);
		qNamesByInterfaces.put(IEndCompensation.class, EndCompensation.QNAME);
		qNamesByInterfaces.put(IEndError.class, EndError.QNAME);
		qNamesByInterfaces.put(IEndMessage.class, EndMessage.QNAME);
		qNamesByInterfaces.put(IEndMultiple.class, EndMultiple.QNAME);
		qNamesByInterfaces.put(IEndSignal.class, EndSignal.QNAME);
		qNamesByInterfaces.put(IEndTerminate.class, EndTerminate.QNAME);
		qNamesByInterfaces.put(IIntermediateCatchingCancel.class, IntermediateCatchingCancel.QNAME);
		qNamesByInterfaces.put(IIntermediateCatchingCompensation.class, IntermediateCatchingCompensation.QNAME);
		qNamesByInterfaces.put(IIntermediateCatchingConditional.class, IntermediateCatchingConditional.QNAME);
		qNamesByInterfaces.put(IIntermediateCatchingError.class, IntermediateCatchingError.QNAME);
		qNamesByInterfaces.put(IIntermediateCatchingLink.class, IntermediateCatchingLink.QNAME);
		qNamesByInterfaces.put(IIntermediateCatchingMessage.class, IntermediateCatchingMessage.QNAME);
		qNamesByInterfaces.put(IIntermediateCatchingMultiple.class, IntermediateCatchingMultiple.QNAME);
		qNamesByInterfaces.put(IIntermediateCatchingSignal.class, IntermediateCatchingSignal.QNAME);
		qNamesByInterfaces.put(IIntermediateCatchingTimer.class, IntermediateCatchingTimer.QNAME);
		qNamesByInterfaces.put(IIntermediateEvent.class, IntermediateEvent.QNAME);
		qNamesByInterfaces.put(IIntermediateThrowingCompensation.class, IntermediateThrowingCompensation.QNAME);
		qNamesByInterfaces.put(IIntermediateThrowingLink.class, IntermediateThrowingLink.QNAME);
		qNamesByInterfaces.put(IIntermediateThrowingMessage.class, IntermediateThrowingMessage.QNAME);
		qNamesByInterfaces.put(IIntermediateThrowingMultiple.class, IntermediateThrowingMultiple.QNAME);
		qNamesByInterfaces.put(IIntermediateThrowingSignal.class, IntermediateThrowingSignal.QNAME);
		qNamesByInterfaces.put(IExclusiveGateway.class, ExclusiveGateway.QNAME);
		qNamesByInterfaces.put(IInclusiveGateway.class, InclusiveGateway.QNAME);
		qNamesByInterfaces.put(IComplexGateway.class, ComplexGateway.QNAME);
		qNamesByInterfaces.put(IParallelGateway.class, ParallelGateway.QNAME);
		qNamesByInterfaces.put(IExclusiveEventGateway.class, ExclusiveEventGateway.QNAME);
		qNamesByInterfaces.put(IFlowConnector.class, FlowConnector.QNAME);
		qNamesByInterfaces.put(IMessageFlow.class, MessageFlow.QNAME);
		qNamesByInterfaces.put(ITextAnnotation.class, TextAnnotation.QNAME);
		qNamesByInterfaces.put(IMeasurement.class, Measurement.QNAME);
		qNamesByInterfaces.put(IScenario.class, Scenario.QNAME);
		qNamesByInterfaces.put(ITrigger.class, Trigger.QNAME);
		qNamesByInterfaces.put(IExpression.class, Expression.QNAME);
		qNamesByInterfaces.put(IParameters.class, Parameters.QNAME);
		qNamesByInterfaces.put(IParameter.class, Parameter.QNAME);
		qNamesByInterfaces.put(ICaseValue.class, CaseValue.QNAME);
		qNamesByInterfaces.put(ISimpleParameters.class, SimpleParameters.QNAME);
		qNamesByInterfaces.put(ISimpleParameter.class, SimpleParameter.QNAME);
		qNamesByInterfaces.put(IBusinessObjectParameter.class, BusinessObjectParameter.QNAME);
		qNamesByInterfaces.put(IPropertyParameter.class, PropertyParameter.QNAME);
		qNamesByInterfaces.put(IInputCoupling.class, InputCoupling.QNAME);
		qNamesByInterfaces.put(IOutputCoupling.class, OutputCoupling.QNAME);
		qNamesByInterfaces.put(IProperty.class, Property.QNAME);
		qNamesByInterfaces.put(IDescription.class, Description.QNAME);
		qNamesByInterfaces.put(IAnalystNotes.class, AnalystNotes.QNAME);
		qNamesByInterfaces.put(IAnalystNote.class, AnalystNote.QNAME);
		qNamesByInterfaces.put(IProjectDocumentation.class, ProjectDocumentation.QNAME);
		qNamesByInterfaces.put(IDocumentation.class, Documentation.QNAME);
		qNamesByInterfaces.put(IBPMProject.class, BPMProject.QNAME);

		// Must agree with the other two maps. For example, IPool leads to Pool.class here and to
		// Pool.QNAME above, and Pool.QNAME leads back to Pool.class in classesByQName.
		Map<Class<? extends IMFElement>, Class<? extends MFElement>> classesByInterfaces = new HashMap<Class<? extends IMFElement>, Class<? extends MFElement>>();
		classesByInterfaces.put(IPool.class, Pool.class);
		classesByInterfaces.put(ILane.class, Lane.class);
		classesByInterfaces.put(IGroup.class, Group.class);
		classesByInterfaces.put(IEmbeddedProcess.class, EmbeddedProcess.class);
		classesByInterfaces.put(ITask.class, Task.class);
		classesByInterfaces.put(ISubprocess.class, Subprocess.class);
		classesByInterfaces.put(IEmbeddedSubprocess.class, EmbeddedSubprocess.class);
		classesByInterfaces.put(IAssociatedEvents.class, AssociatedEvents.class);
		classesByInterfaces.put(IStartEvent.class, StartEvent.class);
		classesByInterfaces.put(IStartTimer.class, StartTimer.class);
		classesByInterfaces.put(IStartMessage.class, StartMessage.class);
		classesByInterfaces.put(IStartSignal.class, StartSignal.class);
		classesByInterfaces.put(IStartConditional.class, StartConditional.class);
		classesByInterfaces.put(IStartMultiple.class, StartMultiple.class);
		classesByInterfaces.put(IEndEvent.class, EndEvent.class);
		classesByInterfaces.put(IEndCancel.class, EndCancel.class);
		classesByInterfaces.put(IEndCompensation.class, EndCompensation.class);
		classesByInterfaces.put(IEndError.class, EndError.class);
		classesByInterfaces.put(IEndMessage.class, EndMessage.class);
		classesByInterfaces.put(IEndMultiple.class, EndMultiple.class);
		classesByInterfaces.put(IEndSignal.class, EndSignal.class);
		classesByInterfaces.put(IEndTerminate.class, EndTerminate.class);
		classesByInterfaces.put(IIntermediateCatchingCancel.class, IntermediateCatchingCancel.class);
		classesByInterfaces.put(IIntermediateCatchingCompensation.class, IntermediateCatchingCompensation.class);
		classesByInterfaces.put(IIntermediateCatchingConditional.class, IntermediateCatchingConditional.class);
		classesByInterfaces.put(IIntermediateCatchingError.class, IntermediateCatchingError.class);
		classesByInterfaces.put(IIntermediateCatchingLink.class, IntermediateCatchingLink.class);
		classesByInterfaces.put(IIntermediateCatchingMessage.class, IntermediateCatchingMessage.class);
		classesByInterfaces.put(IIntermediateCatchingMultiple.class, IntermediateCatchingMultiple.class);
		classesByInterfaces.put(IIntermediateCatchingSignal.class, IntermediateCatchingSignal.class);
		classesByInterfaces.put(IIntermediateCatchingTimer.class, IntermediateCatchingTimer.class);
		classesByInterfaces.put(IIntermediateEvent.class, IntermediateEvent.class);
		classesByInterfaces.put(IIntermediateThrowingCompensation.class, IntermediateThrowingCompensation.class);
		classesByInterfaces.put(IIntermediateThrowingLink.class, IntermediateThrowingLink.class);
		classesByInterfaces.put(IIntermediateThrowingMessage.class, IntermediateThrowingMessage.class);
		classesByInterfaces.put(IIntermediateThrowingMultiple.class, IntermediateThrowingMultiple.class);
		classesByInterfaces.put(IIntermediateThrowingSignal.class, IntermediateThrowingSignal.class);
		classesByInterfaces.put(IExclusiveGateway.class, ExclusiveGateway.class);
		classesByInterfaces.put(IInclusiveGateway.class, InclusiveGateway.class);
		classesByInterfaces.put(IComplexGateway.class, ComplexGateway.class);
		classesByInterfaces.put(IParallelGateway.class, ParallelGateway.class);
		classesByInterfaces.put(IExclusiveEventGateway.class, ExclusiveEventGateway.class);
		classesByInterfaces.put(IFlowConnector.class, FlowConnector.class);
		classesByInterfaces.put(IMessageFlow.class, MessageFlow.class);
		classesByInterfaces.put(ITextAnnotation.class, TextAnnotation.class);
		classesByInterfaces.put(IMeasurement.class, Measurement.class);
		classesByInterfaces.put(IScenario.class, Scenario.class);
		classesByInterfaces.put(ITrigger.class, Trigger.class);
		classesByInterfaces.put(IExpression.class, Expression.class);
		classesByInterfaces.put(IParameters.class, Parameters.class);
		classesByInterfaces.put(IParameter.class, Parameter.class);
		classesByInterfaces.put(ICaseValue.class, CaseValue.class);
		classesByInterfaces.put(ISimpleParameters.class, SimpleParameters.class);
		classesByInterfaces.put(ISimpleParameter.class, SimpleParameter.class);
		classesByInterfaces.put(IBusinessObjectParameter.class, BusinessObjectParameter.class);
		classesByInterfaces.put(IPropertyParameter.class, PropertyParameter.class);
		classesByInterfaces.put(IInputCoupling.class, InputCoupling.class);
		classesByInterfaces.put(IOutputCoupling.class, OutputCoupling.class);
		classesByInterfaces.put(IProperty.class, Property.class);
		classesByInterfaces.put(IDescription.class, Description.class);
		classesByInterfaces.put(IAnalystNotes.class, AnalystNotes.class);
		classesByInterfaces.put(IAnalystNote.class, AnalystNote.class);
		classesByInterfaces.put(IProjectDocumentation.class, ProjectDocumentation.class);
		classesByInterfaces.put(IDocumentation.class, Documentation.class);
		classesByInterfaces.put(IBPMProject.class, BPMProject.class);

		// The arguments, in order, are these. The root public type, the name-to-class map, and the
		// root and leaf-root maps. Then the root public types, the interface-to-class and
		// interface-to-QName maps, the empty filter map and an empty custom-constructor list. Last
		// come the package that holds every imported implementation class, and the model id.
		MFFactory modelFactory = new MFFactory(IBPMProject.class, classesByQName, rootClassesByQName,
				leafRootClassesByQName, rootPublicTypes, classesByInterfaces, qNamesByInterfaces,
				classesByFilters, Collections.<IMFCustomConstructor> emptyList(),
				"com.cyderex.bpm.internal.model", modelId); //$NON-NLS-1$
		// The same factory object is passed to the elementsByUUID key below, so it must be built
		// first.
		MFRegistry.registerModelFactory(modelId, modelFactory);

		// A jaxen function context whose functions are registered with a null namespace, so XPath
		// expressions call them without a prefix.
		XPathFunctionContext funcCtx = new XPathFunctionContext();
		// All three functions are nested in MFElement, the base class every registered
		// implementation class extends. Registering id puts MFElement's own function in place of
		// the standard id() of that name.
		funcCtx.registerFunction(null, "id", new MFElement.IdFunction()); //$NON-NLS-1$
		funcCtx.registerFunction(null, "key", new MFElement.KeyFunction()); //$NON-NLS-1$
		funcCtx.registerFunction(null, "get-by-qname", new MFElement.GetByQNameFunction()); //$NON-NLS-1$
		MFRegistry.registerFunctionContext(modelId, funcCtx);

		// The keys the model and its callers look up: elements by uuid, the flows that lead to a
		// node (by their to attribute) and the measurements on a sequence flow. The process root
		// reads them from MFRegistry when it is constructed, so init must run before any process
		// model is created.
		List<XPathKey> keys = new ArrayList<XPathKey>();
		// Unlike the other three keys, this one is given a public type and the factory instead of
		// an element name. It indexes by the uuid attribute.
		keys.add(new XPathKey("elementsByUUID", IBPMElement.class, "@uuid", modelFactory)); //$NON-NLS-1$ //$NON-NLS-2$
		// Indexes FlowConnector elements by to, the way incoming connectors are found.
		// TextAnnotation finds its outgoing ones as direct children instead.
		keys.add(new XPathKey("incomingFlowConnectors", "FlowConnector", "@to")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// Pool.getIncomingMessageFlowList reads this key by name, and MessageFlow.getTarget
		// resolves the same to attribute. So a flow's key entry and its target both come from that
		// one attribute.
		keys.add(new XPathKey("incomingMessageFlows", "MessageFlow", "@to")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// Keyed on connector rather than to, unlike the two flow keys above.
		keys.add(new XPathKey("measurements", "Measurement", "@connector")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// All four keys are registered together as one set for this model id.
		MFRegistry.registerKeySet(modelId, new XPathKeySet(keys));

		// Every element type has a clipboard handler: its own one, else the generic one that copies
		// an element with all its attributes and children.
		Map<Class<? extends IMFElement>, IMFClipboardHandler> handlers = new HashMap<Class<? extends IMFElement>, IMFClipboardHandler>();
		// The seven dedicated handlers go in first; the containsKey check in the loop keeps them
		// from being replaced.
		handlers.put(IParameter.class, new ParameterClipboardHandler(handlers, IParameter.class));
		handlers.put(IMeasurement.class, new MeasurementClipboardHandler(handlers, IMeasurement.class));
		handlers.put(IScenario.class, new ScenarioClipboardHandler(handlers, IScenario.class));
		handlers.put(IAssociatedEvents.class, new AssociatedEventsClipboardHandler(handlers, IAssociatedEvents.class));
		// EmbeddedSubprocess has its own handler here, while Subprocess and Task are left to the
		// generic one.
		handlers.put(IEmbeddedSubprocess.class, new EmbeddedSubprocessClipboardHandler(handlers, IEmbeddedSubprocess.class));
		handlers.put(IFlowConnector.class, new FlowConnectorClipboardHandler(handlers, IFlowConnector.class));
		handlers.put(IParallelGateway.class, new ParallelGatewayClipboardHandler(handlers, IParallelGateway.class));
		// Walks the 65 public types of qNamesByInterfaces. With 7 dedicated handlers already
		// present, it adds 58 generic ones. HashMap key order is unspecified, so the order in
		// which these are created is too.
		for (Class<? extends IMFElement> publicType : qNamesByInterfaces.keySet()) {
			if (!handlers.containsKey(publicType)) {
				// create receives the public type, so one generic handler class serves every
				// remaining type.
				handlers.put(publicType, BPMElementClipboardHandler.create(handlers, publicType));
			}
		}
		// Registered only after the loop, so the map handed over covers every public type.
		MFRegistry.registerClipboardHandlers(modelId, handlers);
		// A new converter is made on each call to init.
		MFRegistry.registerModelConverter(modelId, new BPMModelConverter());
	}
}
