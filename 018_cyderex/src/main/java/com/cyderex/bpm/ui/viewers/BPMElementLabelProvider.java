/*
 * Supplies text labels and icons for BPM model elements, business-object nodes and id-reference
 * values shown in viewers. A static block fills lookup tables keyed by an element's public type:
 * custom providers, the set of types labelled by name or id, fixed texts, and images and
 * descriptors. It then copies those entries onto each root public type from the interfaces that
 * type implements. getText and getImage read these tables in a fixed order, trying a custom
 * provider first and then falling back to name, id, fixed text or the superclass. Static helpers
 * turn space- and dot-separated id references into readable text by resolving each id against a
 * root element and labelling it through INSTANCE, and a separate routine builds a readable
 * schedule sentence for triggers.
 */
package com.cyderex.bpm.ui.viewers;

import com.cyderex.bpm.core.GTsResourceCache;
import com.cyderex.bpm.core.bo.BOHelper;
import com.cyderex.bpm.core.bo.BOProperty;
import com.cyderex.bpm.core.bo.BORoot;
import com.cyderex.bpm.core.gt.GTRoot;
import com.cyderex.bpm.model.IAnalystNote;
import com.cyderex.bpm.model.IAnalystNotes;
import com.cyderex.bpm.model.IBPMElement;
import com.cyderex.bpm.model.IBPMProject;
import com.cyderex.bpm.model.IBusinessObjectParameter;
import com.cyderex.bpm.model.ICaseValue;
import com.cyderex.bpm.model.IComplexGateway;
import com.cyderex.bpm.model.IDescription;
import com.cyderex.bpm.model.IDocumentation;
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
import com.cyderex.bpm.model.IFlowConnector;
import com.cyderex.bpm.model.IGroup;
import com.cyderex.bpm.model.IInclusiveGateway;
import com.cyderex.bpm.model.IInputCoupling;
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
import com.cyderex.bpm.model.IIntermediateThrowingCompensation;
import com.cyderex.bpm.model.IIntermediateThrowingLink;
import com.cyderex.bpm.model.IIntermediateThrowingMessage;
import com.cyderex.bpm.model.IIntermediateThrowingMultiple;
import com.cyderex.bpm.model.IIntermediateThrowingSignal;
import com.cyderex.bpm.model.ILane;
import com.cyderex.bpm.model.IMeasurement;
import com.cyderex.bpm.model.IMessageFlow;
import com.cyderex.bpm.model.IOutputCoupling;
import com.cyderex.bpm.model.IParallelGateway;
import com.cyderex.bpm.model.IParameter;
import com.cyderex.bpm.model.IParameters;
import com.cyderex.bpm.model.IPool;
import com.cyderex.bpm.model.IProjectDocumentation;
import com.cyderex.bpm.model.IProperty;
import com.cyderex.bpm.model.IPropertyParameter;
import com.cyderex.bpm.model.IScenario;
import com.cyderex.bpm.model.ISimpleParameter;
import com.cyderex.bpm.model.ISimpleParameters;
import com.cyderex.bpm.model.IStartConditional;
import com.cyderex.bpm.model.IStartEvent;
import com.cyderex.bpm.model.IStartMessage;
import com.cyderex.bpm.model.IStartMultiple;
import com.cyderex.bpm.model.IStartSignal;
import com.cyderex.bpm.model.IStartTimer;
import com.cyderex.bpm.model.ISubprocess;
import com.cyderex.bpm.model.ITask;
import com.cyderex.bpm.model.ITextAnnotation;
import com.cyderex.bpm.model.ITrigger;
import com.cyderex.bpm.model.MeasurementConnection;
import com.cyderex.bpm.ui.BPMImages;
import com.cyderex.bpm.ui.properties.TriggerPropertySection;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.ui.MFImages;
import com.cyderex.commons.mf.ui.viewers.AbstractMFElementLabelProvider;
import com.cyderex.commons.mf.ui.viewers.IMFElementLabelProvider;
import com.cyderex.commons.startup.commons.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.swt.graphics.Image;

/**
 * Every lookup table is static and shared by all instances, so creating another instance changes
 * no labels; the nested providers and static helpers go through INSTANCE.
 */
public class BPMElementLabelProvider extends AbstractMFElementLabelProvider {
	/**
	 * Handles BORoot and BOProperty objects, which are not IBPMElement; getText and getImage check
	 * for them before the BPM path.
	 */
	private static final BOLabelProvider BO_LABEL_PROVIDER = new BOLabelProvider();
	
	/**
	 * INSTANCE is created before the maps below are assigned in textual order, so the constructor
	 * runs while they are still null and must not read them.
	 */
	public static final BPMElementLabelProvider INSTANCE = new BPMElementLabelProvider();

	public BPMElementLabelProvider() {
		// The same model key is used in the static block to fetch the model factory whose root
		// public types receive copied registrations.
		super("bpm");
	}

	/**
	 * Consulted first by both getBPMElementText and getImage; a provider that returns null hands
	 * the decision back to the general tables.
	 */
	private static final Map<Class<? extends IBPMElement>, AbstractCustomLabelProvider> CUSTOM_PROVIDERS = new HashMap<Class<? extends IBPMElement>, AbstractCustomLabelProvider>();
	/**
	 * Filled together with IMAGE_DESCRIPTORS by registerImage, so a type with an image also has a
	 * descriptor unless the inheritance loop copies only one of them.
	 */
	private static final Map<Class<? extends IBPMElement>, Image> IMAGES = new HashMap<Class<? extends IBPMElement>, Image>();
	private static final Map<Class<? extends IBPMElement>, ImageDescriptor> IMAGE_DESCRIPTORS = new HashMap<Class<? extends IBPMElement>, ImageDescriptor>();
	/**
	 * Holds an entry only for types registered with a second image key;
	 * getActionImageDescriptorByPublicType returns null for the rest.
	 */
	private static final Map<Class<? extends IBPMElement>, ImageDescriptor> ACTION_IMAGE_DESCRIPTORS_BY_PUBLIC_TYPE = new HashMap<Class<? extends IBPMElement>, ImageDescriptor>();
	/**
	 * Types in this set are labelled by their name attribute, or by their final id when the name
	 * is empty.
	 */
	private static final Set<Class<? extends IBPMElement>> NAME_ID_TYPES = new HashSet<Class<? extends IBPMElement>>();
	/**
	 * Fixed labels, used when neither a custom provider nor the name/id rule yields text;
	 * getGenericText also prefers them over a name built from the type.
	 */
	private static final Map<Class<? extends IBPMElement>, String> STATIC_TEXTS = new HashMap<Class<? extends IBPMElement>, String>();
	/**
	 * Per type, the attribute names whose values getIdRefsValue joins instead of reading the plain
	 * id attribute.
	 */
	private static final Map<Class<? extends IBPMElement>, String[]> IDREFS_TYPES = new HashMap<Class<? extends IBPMElement>, String[]>();

	static {
		// These gateway and event providers choose an image from the execution attribute and,
		// because they extend CustomLabelProviderWithStaticText, label unnamed elements by their
		// type name.
		CUSTOM_PROVIDERS.put(IExclusiveGateway.class, new ExclusiveGatewayLabelProvider());
		CUSTOM_PROVIDERS.put(IInclusiveGateway.class, new InclusiveGatewayLabelProvider());
		CUSTOM_PROVIDERS.put(IStartEvent.class, new StartEventLabelProvider());
		CUSTOM_PROVIDERS.put(IIntermediateEvent.class, new IntermediateEventLabelProvider());
		// CustomLabelProviderWithStaticText returns text only when the element's name is empty, so
		// named elements of these types fall through to NAME_ID_TYPES.
		CUSTOM_PROVIDERS.put(IMessageFlow.class, new CustomLabelProviderWithStaticText());
		CUSTOM_PROVIDERS.put(ITask.class, new TaskLabelProvider());
		CUSTOM_PROVIDERS.put(IMeasurement.class, new MeasurementLabelProvider());
		CUSTOM_PROVIDERS.put(ITextAnnotation.class, new TextAnnotationLabelProvider());
		CUSTOM_PROVIDERS.put(IEndEvent.class, new CustomLabelProviderWithStaticText());
		CUSTOM_PROVIDERS.put(IEndSignal.class, new CustomLabelProviderWithStaticText());
		CUSTOM_PROVIDERS.put(IEndError.class, new CustomLabelProviderWithStaticText());
		CUSTOM_PROVIDERS.put(IEndMessage.class, new CustomLabelProviderWithStaticText());
		CUSTOM_PROVIDERS.put(IIntermediateCatchingSignal.class, new CustomLabelProviderWithStaticText());
		CUSTOM_PROVIDERS.put(IIntermediateCatchingError.class, new CustomLabelProviderWithStaticText());
		CUSTOM_PROVIDERS.put(IIntermediateCatchingMessage.class, new CustomLabelProviderWithStaticText());
		CUSTOM_PROVIDERS.put(IIntermediateCatchingTimer.class, new CustomLabelProviderWithStaticText());
		CUSTOM_PROVIDERS.put(IIntermediateCatchingConditional.class, new CustomLabelProviderWithStaticText());
		CUSTOM_PROVIDERS.put(IIntermediateThrowingSignal.class, new CustomLabelProviderWithStaticText());
		CUSTOM_PROVIDERS.put(IIntermediateThrowingMessage.class, new CustomLabelProviderWithStaticText());
		CUSTOM_PROVIDERS.put(IStartSignal.class, new CustomLabelProviderWithStaticText());
		CUSTOM_PROVIDERS.put(IStartMessage.class, new CustomLabelProviderWithStaticText());
		CUSTOM_PROVIDERS.put(IStartTimer.class, new CustomLabelProviderWithStaticText());
		CUSTOM_PROVIDERS.put(IStartConditional.class, new CustomLabelProviderWithStaticText());
		CUSTOM_PROVIDERS.put(IParallelGateway.class, new CustomLabelProviderWithStaticText());
		
		CUSTOM_PROVIDERS.put(IStartMultiple.class, new CustomLabelProviderWithStaticText());
		CUSTOM_PROVIDERS.put(IComplexGateway.class, new CustomLabelProviderWithStaticText());
		CUSTOM_PROVIDERS.put(IExclusiveEventGateway.class, new CustomLabelProviderWithStaticText());
		CUSTOM_PROVIDERS.put(IIntermediateCatchingCancel.class, new CustomLabelProviderWithStaticText());
		CUSTOM_PROVIDERS.put(IIntermediateCatchingCompensation.class, new CustomLabelProviderWithStaticText());
		CUSTOM_PROVIDERS.put(IIntermediateCatchingLink.class, new CustomLabelProviderWithStaticText());
		CUSTOM_PROVIDERS.put(IIntermediateCatchingMultiple.class, new CustomLabelProviderWithStaticText());
		CUSTOM_PROVIDERS.put(IIntermediateThrowingCompensation.class, new CustomLabelProviderWithStaticText());
		CUSTOM_PROVIDERS.put(IIntermediateThrowingLink.class, new CustomLabelProviderWithStaticText());
		CUSTOM_PROVIDERS.put(IIntermediateThrowingMultiple.class, new CustomLabelProviderWithStaticText());
		CUSTOM_PROVIDERS.put(IEndCancel.class, new CustomLabelProviderWithStaticText());
		CUSTOM_PROVIDERS.put(IEndCompensation.class, new CustomLabelProviderWithStaticText());
		CUSTOM_PROVIDERS.put(IEndMultiple.class, new CustomLabelProviderWithStaticText());
		CUSTOM_PROVIDERS.put(IEndTerminate.class, new CustomLabelProviderWithStaticText());
		
		// This provider returns the value attribute even when it is empty, and an empty string is
		// not null, so a case value never reaches the name/id rule below.
		CUSTOM_PROVIDERS.put(ICaseValue.class, new CaseValueLabelProvider());
		// Both parameter kinds are labelled by resolving the ids in their parameter attribute into
		// element labels.
		CUSTOM_PROVIDERS.put(ISimpleParameter.class, new AcitivityParameterLabelProvider());
		CUSTOM_PROVIDERS.put(IBusinessObjectParameter.class, new AcitivityParameterLabelProvider());
		CUSTOM_PROVIDERS.put(IPropertyParameter.class, new AcitivityPropertyParameterLabelProvider());

		// For a type that also has a custom provider, membership here only matters when that
		// provider returns null, for example a named end signal.
		NAME_ID_TYPES.add(IPool.class);
		NAME_ID_TYPES.add(ILane.class);
		NAME_ID_TYPES.add(IGroup.class);
		NAME_ID_TYPES.add(ITask.class);
		NAME_ID_TYPES.add(ISubprocess.class);
		NAME_ID_TYPES.add(IEmbeddedSubprocess.class);
		NAME_ID_TYPES.add(IEndSignal.class);
		NAME_ID_TYPES.add(IEndError.class);
		NAME_ID_TYPES.add(IEndMessage.class);
		NAME_ID_TYPES.add(IIntermediateCatchingSignal.class);
		NAME_ID_TYPES.add(IIntermediateCatchingError.class);
		NAME_ID_TYPES.add(IIntermediateCatchingMessage.class);
		NAME_ID_TYPES.add(IIntermediateCatchingTimer.class);
		NAME_ID_TYPES.add(IIntermediateCatchingConditional.class);
		NAME_ID_TYPES.add(IIntermediateThrowingSignal.class);
		NAME_ID_TYPES.add(IIntermediateThrowingMessage.class);
		NAME_ID_TYPES.add(IEndEvent.class);
		NAME_ID_TYPES.add(IExclusiveGateway.class);
		NAME_ID_TYPES.add(IInclusiveGateway.class);
		NAME_ID_TYPES.add(IParallelGateway.class);
		NAME_ID_TYPES.add(IIntermediateEvent.class);
		NAME_ID_TYPES.add(IStartEvent.class);
		NAME_ID_TYPES.add(IStartSignal.class);
		NAME_ID_TYPES.add(IStartMessage.class);
		NAME_ID_TYPES.add(IStartTimer.class);
		NAME_ID_TYPES.add(IStartConditional.class);
		NAME_ID_TYPES.add(IFlowConnector.class);
		NAME_ID_TYPES.add(IMessageFlow.class);
		NAME_ID_TYPES.add(IProperty.class);
		NAME_ID_TYPES.add(IParameter.class);
		NAME_ID_TYPES.add(IInputCoupling.class);
		NAME_ID_TYPES.add(IOutputCoupling.class);
		NAME_ID_TYPES.add(ICaseValue.class);
		NAME_ID_TYPES.add(ITrigger.class);
		
		NAME_ID_TYPES.add(IStartMultiple.class);
		NAME_ID_TYPES.add(IComplexGateway.class);
		NAME_ID_TYPES.add(IExclusiveEventGateway.class);
		NAME_ID_TYPES.add(IIntermediateCatchingCancel.class);
		NAME_ID_TYPES.add(IIntermediateCatchingCompensation.class);
		NAME_ID_TYPES.add(IIntermediateCatchingLink.class);
		NAME_ID_TYPES.add(IIntermediateCatchingMultiple.class);
		NAME_ID_TYPES.add(IIntermediateThrowingCompensation.class);
		NAME_ID_TYPES.add(IIntermediateThrowingLink.class);
		NAME_ID_TYPES.add(IIntermediateThrowingMultiple.class);
		NAME_ID_TYPES.add(IEndCancel.class);
		NAME_ID_TYPES.add(IEndCompensation.class);
		NAME_ID_TYPES.add(IEndMultiple.class);
		NAME_ID_TYPES.add(IEndTerminate.class);
		
		NAME_ID_TYPES.add(IMeasurement.class);
		NAME_ID_TYPES.add(IScenario.class);
		
		// IBPMProject and IEmbeddedProcess share the label "Process"; these types are not in
		// NAME_ID_TYPES, so the fixed text is their label whenever no custom provider applies.
		STATIC_TEXTS.put(IBPMProject.class, "Process");
		STATIC_TEXTS.put(IParameters.class, "Parameters");
		STATIC_TEXTS.put(IEmbeddedProcess.class, "Process");
		STATIC_TEXTS.put(ISimpleParameters.class, "Simple Parameters");
		STATIC_TEXTS.put(IAnalystNotes.class, "Analyst Notes");
		STATIC_TEXTS.put(IAnalystNote.class, "Analyst Note");
		STATIC_TEXTS.put(IProjectDocumentation.class, "Project Documentation");
		STATIC_TEXTS.put(IDocumentation.class, "Documentation");
		STATIC_TEXTS.put(IDescription.class, "User Documentation");

		// A single key registers no action descriptor, so getActionImageDescriptorByPublicType
		// yields null for the project type.
		registerImage(IBPMProject.class, BPMImages.Key.PROJECT);

		// The second key feeds ACTION_IMAGE_DESCRIPTORS_BY_PUBLIC_TYPE; the first feeds both
		// IMAGES and IMAGE_DESCRIPTORS.
		registerImage(IPool.class, BPMImages.Key.POOL, BPMImages.Key.TOOL_SMALL_POOL);
		registerImage(ILane.class, BPMImages.Key.LANE, BPMImages.Key.TOOL_SMALL_LANE);
		registerImage(IGroup.class, BPMImages.Key.GROUP, BPMImages.Key.TOOL_SMALL_GROUP);
		registerImage(IMeasurement.class, BPMImages.Key.MEASUREMENT);
		registerImage(IScenario.class, BPMImages.Key.SCENARIO);
		
		registerImage(ITask.class, BPMImages.Key.TASK, BPMImages.Key.TOOL_SMALL_USER_TASK);
		registerImage(ISubprocess.class, BPMImages.Key.SUBPROCESS, BPMImages.Key.TOOL_SMALL_SUBPROCESS);
		registerImage(IEmbeddedSubprocess.class, BPMImages.Key.EMBEDDED_SUBPROCESS, BPMImages.Key.TOOL_SMALL_EMBEDDED_SUBPROCESS);
		registerImage(IEmbeddedProcess.class, BPMImages.Key.PROCESS);
		
		registerImage(IEndSignal.class, BPMImages.Key.END_SIGNAL, BPMImages.Key.TOOL_SMALL_END_SIGNAL);
		registerImage(IEndError.class, BPMImages.Key.END_ERROR, BPMImages.Key.TOOL_SMALL_END_ERROR);
		registerImage(IEndMessage.class, BPMImages.Key.END_MESSAGE, BPMImages.Key.TOOL_SMALL_END_MESSAGE);

		registerImage(IIntermediateCatchingSignal.class, BPMImages.Key.INTERMEDIATE_CATCHING_SIGNAL, BPMImages.Key.TOOL_SMALL_INTERMEDIATE_CATCHING_SIGNAL);
		registerImage(IIntermediateCatchingError.class, BPMImages.Key.INTERMEDIATE_CATCHING_ERROR, BPMImages.Key.TOOL_SMALL_INTERMEDIATE_CATCHING_ERROR);
		registerImage(IIntermediateCatchingMessage.class, BPMImages.Key.INTERMEDIATE_CATCHING_MESSAGE, BPMImages.Key.TOOL_SMALL_INTERMEDIATE_CATCHING_MESSAGE);
		registerImage(IIntermediateCatchingTimer.class, BPMImages.Key.INTERMEDIATE_CATCHING_TIMER, BPMImages.Key.TOOL_SMALL_INTERMEDIATE_CATCHING_TIMER);
		registerImage(IIntermediateCatchingConditional.class, BPMImages.Key.INTERMEDIATE_CATCHING_CONDITIONAL,
				BPMImages.Key.TOOL_SMALL_INTERMEDIATE_CATCHING_CONDITIONAL);

		registerImage(IIntermediateThrowingSignal.class, BPMImages.Key.INTERMEDIATE_THROWING_SIGNAL, BPMImages.Key.TOOL_SMALL_INTERMEDIATE_THROWING_SIGNAL);
		registerImage(IIntermediateThrowingMessage.class, BPMImages.Key.INTERMEDIATE_THROWING_MESSAGE,
				BPMImages.Key.TOOL_SMALL_INTERMEDIATE_THROWING_MESSAGE);

		registerImage(IEndEvent.class, BPMImages.Key.END_EVENT, BPMImages.Key.TOOL_SMALL_END_EVENT);
		
		registerImage(IExclusiveGateway.class, BPMImages.Key.EXCLUSIVE_USER_GATEWAY, BPMImages.Key.TOOL_SMALL_EXCLUSIVE_GATEWAY);
		registerImage(IInclusiveGateway.class, BPMImages.Key.INCLUSIVE_USER_GATEWAY, BPMImages.Key.TOOL_SMALL_INCLUSIVE_GATEWAY);
		registerImage(IParallelGateway.class, BPMImages.Key.PARALLEL_GATEWAY, BPMImages.Key.TOOL_SMALL_PARALLEL_GATEWAY);
		
		registerImage(IIntermediateEvent.class, BPMImages.Key.INTERMEDIATE_THROWING_EVENT, BPMImages.Key.TOOL_SMALL_INTERMEDIATE_THROWING_EVENT);
		
		registerImage(IStartEvent.class, BPMImages.Key.START_EVENT, BPMImages.Key.TOOL_SMALL_START_EVENT);
		registerImage(IStartSignal.class, BPMImages.Key.START_SIGNAL, BPMImages.Key.TOOL_SMALL_START_SIGNAL);
		registerImage(IStartConditional.class, BPMImages.Key.START_CONDITIONAL, BPMImages.Key.TOOL_SMALL_START_CONDITIONAL);
		registerImage(IStartMessage.class, BPMImages.Key.START_MESSAGE, BPMImages.Key.TOOL_SMALL_START_MESSAGE);
		registerImage(IStartTimer.class, BPMImages.Key.START_TIMER, BPMImages.Key.TOOL_SMALL_START_TIMER);

		registerImage(IFlowConnector.class, BPMImages.Key.FLOW_CONNECTOR, BPMImages.Key.TOOL_SMALL_FLOW_CONNECTOR);
		registerImage(IMessageFlow.class, BPMImages.Key.MESSAGE_FLOW, BPMImages.Key.TOOL_SMALL_MESSAGE_FLOW);
		registerImage(IProperty.class, BPMImages.Key.PROPERTY, BPMImages.Key.TOOL_SMALL_PROPERTY);
		registerImage(IParameter.class, BPMImages.Key.PARAMETER);
		registerImage(IParameters.class, BPMImages.Key.PARAMETERS);
		registerImage(ITextAnnotation.class, BPMImages.Key.TEXT_ANNOTATION, BPMImages.Key.TOOL_SMALL_TEXT_ANNOTATION);
		registerImage(ICaseValue.class, BPMImages.Key.CASEVALUE);
		registerImage(ITrigger.class, BPMImages.Key.TRIGGER);

		registerImage(IStartMultiple.class, BPMImages.Key.START_MULTIPLE, BPMImages.Key.TOOL_SMALL_START_MULTIPLE);
		registerImage(IComplexGateway.class, BPMImages.Key.COMPLEX_GATEWAY, BPMImages.Key.TOOL_SMALL_COMPLEX_GATEWAY);
		registerImage(IExclusiveEventGateway.class, BPMImages.Key.EXCLUSIVE_EVENT_GATEWAY, BPMImages.Key.TOOL_SMALL_EXCLUSIVE_EVENT_GATEWAY);
		registerImage(IIntermediateCatchingCancel.class, BPMImages.Key.INTERMEDIATE_CATCHING_CANCEL, BPMImages.Key.TOOL_SMALL_INTERMEDIATE_CATCHING_CANCEL);
		registerImage(IIntermediateCatchingCompensation.class, BPMImages.Key.INTERMEDIATE_CATCHING_COMPENSATION, BPMImages.Key.TOOL_SMALL_INTERMEDIATE_CATCHING_COMPENSATION);
		registerImage(IIntermediateCatchingLink.class, BPMImages.Key.INTERMEDIATE_CATCHING_LINK, BPMImages.Key.TOOL_SMALL_INTERMEDIATE_CATCHING_LINK);
		registerImage(IIntermediateCatchingMultiple.class, BPMImages.Key.INTERMEDIATE_CATCHING_MULTIPLE, BPMImages.Key.TOOL_SMALL_INTERMEDIATE_CATCHING_MULTIPLE);
		registerImage(IIntermediateThrowingCompensation.class, BPMImages.Key.INTERMEDIATE_THROWING_COMPENSATION, BPMImages.Key.TOOL_SMALL_INTERMEDIATE_THROWING_COMPENSATION);
		registerImage(IIntermediateThrowingLink.class, BPMImages.Key.INTERMEDIATE_THROWING_LINK, BPMImages.Key.TOOL_SMALL_INTERMEDIATE_THROWING_LINK);
		registerImage(IIntermediateThrowingMultiple.class, BPMImages.Key.INTERMEDIATE_THROWING_MULTIPLE, BPMImages.Key.TOOL_SMALL_INTERMEDIATE_THROWING_MULTIPLE);
		registerImage(IEndCancel.class, BPMImages.Key.END_CANCEL, BPMImages.Key.TOOL_SMALL_END_CANCEL);
		registerImage(IEndCompensation.class, BPMImages.Key.END_COMPENSATION, BPMImages.Key.TOOL_SMALL_END_COMPENSATION);
		registerImage(IEndMultiple.class, BPMImages.Key.END_MULTIPLE, BPMImages.Key.TOOL_SMALL_END_MULTIPLE);
		registerImage(IEndTerminate.class, BPMImages.Key.END_TERMINATE, BPMImages.Key.TOOL_SMALL_END_TERMINATE);

		
		registerImage(ISimpleParameters.class, BPMImages.Key.SIMPLE_PARAMETERS);
		registerImage(ISimpleParameter.class, BPMImages.Key.SIMPLE_PARAMETER);
		registerImage(IBusinessObjectParameter.class, BPMImages.Key.BUSINESS_OBJECT_PARAMETER);
		registerImage(IPropertyParameter.class, BPMImages.Key.PROPERTY_PARAMETER);

		registerImage(IAnalystNotes.class, BPMImages.Key.ANALYST_NOTES);
		registerImage(IAnalystNote.class, BPMImages.Key.ANALYST_NOTE);
		registerImage(IProjectDocumentation.class, BPMImages.Key.PROJECT_DOCUMENTATIONS);
		registerImage(IDocumentation.class, BPMImages.Key.PROJECT_DOCUMENTATION);
		registerImage(IDescription.class, BPMImages.Key.DESCRIPTION);

		// root public types inherit the registrations of the interfaces they implement
		for (Class<? extends IMFRootElement> clazz : MFRegistry.getModelFactory("bpm").getRootPublicTypes()) {
			// The unchecked cast assumes every root public type of the "bpm" factory is an
			// IBPMElement; the cast itself checks nothing at run time.
			Class<? extends IBPMElement> elementType = (Class<? extends IBPMElement>) clazz;
			for (Class<?> interfaceType : clazz.getInterfaces()) {
				// The marker interface is skipped, so nothing registered under IMFRootElement
				// would be copied.
				if (interfaceType != IMFRootElement.class) {
					Image img = IMAGES.get(interfaceType);
					if (img != null) {
						IMAGES.put(elementType, img);
					}

					ImageDescriptor imgDescr = IMAGE_DESCRIPTORS.get(interfaceType);
					if (imgDescr != null) {
						IMAGE_DESCRIPTORS.put(elementType, imgDescr);
					}
					
					String txt = STATIC_TEXTS.get(interfaceType);
					if (txt != null) {
						STATIC_TEXTS.put(elementType, txt);
					}
					
					String[] types = IDREFS_TYPES.get(interfaceType);
					if (types != null) {
						IDREFS_TYPES.put(elementType, types);
					}
					
					// Set membership is copied like the map entries, so a root type implementing
					// IPool is labelled by name or id like a pool.
					if (NAME_ID_TYPES.contains(interfaceType)) {
						NAME_ID_TYPES.add(elementType);
					}
					
					AbstractCustomLabelProvider provider = CUSTOM_PROVIDERS.get(interfaceType);
					if (provider != null) {
						CUSTOM_PROVIDERS.put(elementType, provider);
					}
				}
			}
		}
	}

	/**
	 * Shorthand for a type with no action image.
	 */
	private static final void registerImage(Class<? extends IBPMElement> publicType, BPMImages.Key imgKey) {
		registerImage(publicType, imgKey, null);
	}

	/**
	 * BPMImages.get and getDescriptor run during class initialization, so every registered image
	 * is requested when this class first loads.
	 */
	private static final void registerImage(Class<? extends IBPMElement> publicType, BPMImages.Key imgKey, BPMImages.Key actionImgKey) {
		IMAGES.put(publicType, BPMImages.get(imgKey));
		IMAGE_DESCRIPTORS.put(publicType, BPMImages.getDescriptor(imgKey));
		if (actionImgKey != null) {
			ACTION_IMAGE_DESCRIPTORS_BY_PUBLIC_TYPE.put(publicType, BPMImages.getDescriptor(actionImgKey));
		}
	}

	/**
	 * Returns "" for anything that is not a BPM element. For a type listed in IDREFS_TYPES with
	 * attributes {"a","b"} whose values are "x" and "", the result is "x"; otherwise it is the
	 * element's id attribute.
	 */
	public String getIdRefsValue(Object element) {
		if (!(element instanceof IBPMElement)) {
			return "";
		}

		IBPMElement modelElem = (IBPMElement) element;
		Class<? extends IMFElement> type = modelElem.getPublicType();
		if (IDREFS_TYPES.containsKey(type)) {
	        String[] idRefs = IDREFS_TYPES.get(type);
			String res = "";
	        for (String idRef : idRefs) {
	            // The char '@' concatenated with the attribute name forms an attribute path such
	            // as "@a".
	            String id = modelElem.valueOf(('@') + idRef);
	            // Empty attribute values are skipped, and the trailing space added after the last
	            // value is removed by trim below.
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
		// Viewers that know no project get a null project, which the parameter providers pass on
		// unchanged.
		return getText(element, (IProject) null);
	}

	/**
	 * BPM elements use the table rules, business-object nodes use BO_LABEL_PROVIDER, and any
	 * element those rules leave unlabelled falls through to the superclass.
	 */
	public String getText(Object element,IProject project) {
		if (element instanceof IBPMElement) {
			IBPMElement modelElem = (IBPMElement) element;
			String txt = getBPMElementText(modelElem,project);
			if (txt != null) {
				return txt;
			}
		} else if (element instanceof BORoot || element instanceof BOProperty) {
			return BO_LABEL_PROVIDER.getText(element);
		}

		return super.getText(element);
	}

	/**
	 * Order matters: custom text, then name or final id for NAME_ID_TYPES, then fixed text. An
	 * unnamed IEndSignal gets "End Signal" from its custom provider, while one named "Stop" gets
	 * null there and "Stop" from the name rule.
	 */
	private String getBPMElementText(IBPMElement modelElem,IProject project) {
		Class<? extends IMFElement> type = modelElem.getPublicType();

		if (CUSTOM_PROVIDERS.containsKey(type)) {
			String text = CUSTOM_PROVIDERS.get(type).getBPMElementText(modelElem,project);
			if (text != null) {
				return text;
			}
		}

		if (NAME_ID_TYPES.contains(type)) {
			String name = modelElem.valueOf("@name");
			if (!name.equals("")) {
				return name;
			}

			// Only reached when the name is empty, so every NAME_ID type gets a label even without
			// a name.
			return modelElem.getFinalId();
		}
		
		String staticText = STATIC_TEXTS.get(type);
		if (staticText != null) {
			return staticText;
		}

		// Null tells getText to ask the superclass instead.
		return null;
	}

	/**
	 * Returns "" for a null element or blank attribute name; otherwise resolves the ids in that
	 * attribute against the element's own root and labels them.
	 */
	public static String getIdRefsAttributeAsStaticText(IMFElement elem, String attrName) {
		if ((elem == null) || (attrName == null) || attrName.trim().equals("")) {
			return "";
		}
		
		return getIdRefsValueAsText(elem.getRootElement(), elem.valueOf(('@') + attrName));
	}

	/**
	 * Uses INSTANCE to label each resolved element.
	 */
	public static List<Pair<String, IMFElement>> getIdRefs(IMFRootElement rootElement, String value,
			String invalidIdRefChar, IProject project) {
		return getIdRefs(rootElement, value, invalidIdRefChar, project, INSTANCE);
	}

	/**
	 * Produces (label, element) pairs plus separator pairs with null elements. For value "a.b c",
	 * "a.b" splits into "a" and "b" and yields label(a), ".", label(b); then "|"; then label(c),
	 * giving the text "A.B|C" when joined.
	 */
	public static List<Pair<String, IMFElement>> getIdRefs(IMFRootElement rootElement,
			String value, String invalidIdRefChar, IProject project,
			ILabelProvider labelProvider) {
		List<Pair<String, IMFElement>> res = new ArrayList<Pair<String, IMFElement>>();
		// StringUtils.split returns null for a null value, so callers must pass a non-null value;
		// the text helpers below check this before calling.
		String[] splittedRefs = StringUtils.split(value, ' ');
		int size = splittedRefs.length;
		for (int j = 0; j < size; j++) {
			String mainIdRef = splittedRefs[j];
			String[] idRefs = StringUtils.split(mainIdRef, '.');
			for (int i = 0; i < idRefs.length; i++) {
				// A dot is added before every segment after the first even when either segment's
				// id fails to resolve, so unresolved ids leave bare separators.
				if (i > 0) {
					res.add(new Pair<String, IMFElement>(".", null));
				}
				String idRef = idRefs[i];
	            // With a null root nothing resolves, and the result holds only separators.
	            IMFElement elem = rootElement != null ? rootElement.getElementById(idRef) : null;
				if (elem != null) {
					// The label comes from the given provider, so callers can change how
					// referenced elements are named.
					res.add(new Pair<String, IMFElement>(labelProvider.getText(elem), elem));
				}
			}
			// The bar separates space-separated groups and is not added after the last group.
			if (j < size - 1) {
				res.add(new Pair<String, IMFElement>("|", null));
			}
		}
		return res;
	}

	public static String getIdRefsValueAsText(IMFRootElement rootElem, String value) {
		return getIdRefsValueAsText(rootElem, value, null);
	}

	/**
	 * Returns "" when both root and project are null or the value is blank; with a null root but a
	 * project, the guard passes yet no id resolves, so only separators remain.
	 */
	public static String getIdRefsValueAsText(IMFRootElement rootElem, String value,IProject project) {
		if (((rootElem == null) && (project == null))|| (value == null)
				|| value.trim().equals("")) {
			return "";
		}

		StringBuffer sb = new StringBuffer();
		List<Pair<String, IMFElement>> idRefs = getIdRefs(rootElem, value, "?", project);
		// Only the label or separator half of each pair is kept; the elements are dropped.
		for (Pair<String, IMFElement> p : idRefs) {
			sb.append(p.first);
		}

		String str = sb.toString();
		// Abbreviation is applied only for a positive width; StringUtils.abbreviate ends a
		// shortened string with "...".
		if (IMFElementLabelProvider.PROPERTY_ABBREVIATE_WIDTH > 0) {
			str = StringUtils.abbreviate(str, IMFElementLabelProvider.PROPERTY_ABBREVIATE_WIDTH);
		}
		return str;
	}

	public static String getIdRefsValueAsFullText(IMFRootElement rootElem, String value) {
		return getIdRefsValueAsFullText(rootElem, value, null);
	}

	/**
	 * Same result as getIdRefsValueAsText without abbreviation, for places that need the whole
	 * reference text.
	 */
	public static String getIdRefsValueAsFullText(IMFRootElement rootElem, String value,IProject project) {
		if (((rootElem == null) && (project == null))|| (value == null)
				|| value.trim().equals("")) {
			return "";
		}

		StringBuffer sb = new StringBuffer();
		List<Pair<String, IMFElement>> idRefs = getIdRefs(rootElem, value, "?", project);
		for (Pair<String, IMFElement> p : idRefs) {
			sb.append(p.first);
		}
		return sb.toString();
	}

	@Override
	public Image getImage(Object element) {
		if ((element instanceof BORoot) || (element instanceof BOProperty)) {
			return BO_LABEL_PROVIDER.getImage(element);
		}

		if (!(element instanceof IBPMElement)) {
			return super.getImage(element);
		}

		IBPMElement modelElem = (IBPMElement) element;
		Class<? extends IMFElement> type = modelElem.getPublicType();

		if (CUSTOM_PROVIDERS.containsKey(type)) {
			Image image = CUSTOM_PROVIDERS.get(type).getBPMElementImage(modelElem);
			if (image != null) {
				return image;
			}
		}

		// Null when the public type was never registered or copied.
		return IMAGES.get(type);
	}

	public ImageDescriptor getImageDescriptorByPublicType(Class<? extends IBPMElement> type) {
		if (type == null) {
			return null;
		}

		return IMAGE_DESCRIPTORS.get(type);
	}

	public ImageDescriptor getActionImageDescriptorByPublicType(Class<? extends IBPMElement> type) {
		if (type == null) {
			return null;
		}

		return ACTION_IMAGE_DESCRIPTORS_BY_PUBLIC_TYPE.get(type);
	}

	/**
	 * Both methods return null by default, meaning the provider has no opinion and the general
	 * tables decide.
	 */
	private static abstract class AbstractCustomLabelProvider {
		public String getBPMElementText(IBPMElement element,IProject project) {
			return null;
		}

		public Image getBPMElementImage(IBPMElement element) {
			return null;
		}
	}

	/**
	 * Text is final here, so subclasses can change only the image, and every one of them labels
	 * unnamed elements by type.
	 */
	private static class CustomLabelProviderWithStaticText extends AbstractCustomLabelProvider {
		@Override
		public final String getBPMElementText(IBPMElement element,IProject project) {
			// For an unnamed IEndError this returns "End Error"; for a named one it returns null
			// so the name rule uses the name.
			if (element != null && "".equals(element.valueOf("@name"))) {
				return BPMElementLabelProvider.INSTANCE.getGenericText(element);
			} else {
				return super.getBPMElementText(element, project);
			}
		}
	}
	
	/**
	 * Accepts either a public type or an element. For a non-Class object the cast throws
	 * ClassCastException, which is caught and leaves publicType null; a null argument passes the
	 * cast and returns null at the later check.
	 */
	public Image getGenericImage(Object object) {
		Class<? extends IMFElement> publicType = null;
		try {
			publicType = (Class<? extends IMFElement>) object;
		} catch (Throwable t) {
			// Do nothing
		}

		if (publicType == null && object instanceof IMFElement) {
			publicType = ((IMFElement)object).getPublicType();
		}
		
		if (publicType == null) {
			return null;
		}
		
		return IMAGES.get(publicType);
	}

	/**
	 * Prefers a fixed text; otherwise drops the first character of the simple name and puts a
	 * space before each later capital, so IIntermediateCatchingTimer becomes "Intermediate
	 * Catching Timer".
	 */
	public static String getGenericText(Class<? extends IMFElement> publicType) {
		String staticText = STATIC_TEXTS.get(publicType);
		if (staticText != null) {
			return staticText;
		}

		String typeName = publicType.getSimpleName().substring(1);
		// The capacity is only a size hint; the buffer grows if there are more than two capitals.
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
	
	/**
	 * A Class argument uses the static version, and any failure there gives ""; an element goes
	 * through the same fixed-text and split-name rules on its public type; anything else gives "".
	 */
	public String getGenericText(Object object) {
		if (object instanceof Class<?>) {
			try {
				return getGenericText((Class<? extends IMFElement>) object);
			} catch (Throwable t) {
				return "";
			}
		}

		if (!(object instanceof IMFElement)) {
			return "";
		}
	
		IMFElement element = (IMFElement) object;
		
		Class<? extends IMFElement> publicType = element.getPublicType();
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
	
	/**
	 * Picks the task image from the execution mode, read from the referenced global task when
	 * there is one and from the task's own execution attribute otherwise.
	 */
	private static final class TaskLabelProvider extends AbstractCustomLabelProvider {
		@Override
		public Image getBPMElementImage(IBPMElement element) {
			String executionStr = "userExecution";
			String refGlobalTask = element.valueOf("@globalTask");
			if (StringUtils.isNotEmpty(refGlobalTask)) { // globalTask
				GTRoot gtRoot = null;
				try {
					GTsResourceCache.GTCachedResource cachedResource = GTsResourceCache.INSTANCE
							.getCachedResourceById(refGlobalTask, true);
					gtRoot = cachedResource.getModel();
					executionStr = gtRoot.getExecution();
				} catch (Throwable t) {
					// Do nothing
				}
			} else {
				executionStr = element.valueOf("@execution");
			}

			if ("userExecution".equals(executionStr)) {
				return BPMImages.get(BPMImages.Key.USER_TASK);
			}
			if ("serviceExecution".equals(executionStr)) {
				return BPMImages.get(BPMImages.Key.SERVICE_TASK);
			}
			// Any other mode, including an empty or null one, shows the manual task image.
			return BPMImages.get(BPMImages.Key.MANUAL_TASK);
		}
	}

	private static final class MeasurementLabelProvider extends AbstractCustomLabelProvider {
		@Override
		public Image getBPMElementImage(IBPMElement element) {
			// Only a START type gets the start image; every other computed type shows the stop
			// image.
			MeasurementConnection.Type type = MeasurementConnection.computeType((IMeasurement) element);
			if (MeasurementConnection.Type.START == type) {
				return BPMImages.get(BPMImages.Key.MEASUREMENT_START);
			}
			return BPMImages.get(BPMImages.Key.MEASUREMENT_STOP);
		}
	}

	private static final class TextAnnotationLabelProvider extends AbstractCustomLabelProvider {
		@Override
		public String getBPMElementText(IBPMElement element,IProject project) {
			// Takes the element's full text content, trimmed, so the label cannot begin with a
			// newline.
			String str = element.valueOf("string(.)").trim();
			if (IMFElementLabelProvider.PROPERTY_ABBREVIATE_WIDTH > 0) {
				str = StringUtils.abbreviate(str, IMFElementLabelProvider.PROPERTY_ABBREVIATE_WIDTH);
			}
			// The text is cut at the first newline and the character before it is dropped too:
			// "ab\r\ncd" gives index 3 and becomes "ab...".
			int index = str.indexOf('\n');
			if (index > 0) {
				str = str.substring(0, index - 1) + "...";
			}
			return str;
		}
	}

	/**
	 * Maps the execution attribute to a start-event image; any other value gives the blank image,
	 * which is non-null, so the IMAGES entry for IStartEvent is not reached through getImage.
	 */
	private static final class StartEventLabelProvider extends CustomLabelProviderWithStaticText {
		@Override
		public Image getBPMElementImage(IBPMElement element) {
			if ("userExecution".equals(element.valueOf("@execution"))) {
				return BPMImages.get(BPMImages.Key.START_USER_EVENT);
			}
			if ("serviceExecution".equals(element.valueOf("@execution"))) {
				return BPMImages.get(BPMImages.Key.START_SERVICE_EVENT);
			}
			if ("manualExecution".equals(element.valueOf("@execution"))) {
				return BPMImages.get(BPMImages.Key.START_MANUAL_EVENT);
			}
			return MFImages.get(MFImages.Key.BLANK);
		}
	}

	/**
	 * User execution has no image of its own here and, like any unmatched value, gets the blank
	 * image.
	 */
	private static final class IntermediateEventLabelProvider extends CustomLabelProviderWithStaticText {
		@Override
		public Image getBPMElementImage(IBPMElement element) {
			if ("serviceExecution".equals(element.valueOf("@execution"))) {
				return BPMImages.get(BPMImages.Key.INTERMEDIATE_THROWING_SERVICE_EVENT);
			}
			if ("manualExecution".equals(element.valueOf("@execution"))) {
				return BPMImages.get(BPMImages.Key.INTERMEDIATE_THROWING_MANUAL_EVENT);
			}
			return MFImages.get(MFImages.Key.BLANK);
		}
	}

	/**
	 * Unmatched execution values give the blank image rather than null, so the registered gateway
	 * image is never used by getImage.
	 */
	private static final class InclusiveGatewayLabelProvider extends CustomLabelProviderWithStaticText {
		@Override
		public Image getBPMElementImage(IBPMElement element) {
			if ("userExecution".equals(element.valueOf("@execution"))) {
				return BPMImages.get(BPMImages.Key.INCLUSIVE_USER_GATEWAY);
			}
			if ("serviceExecution".equals(element.valueOf("@execution"))) {
				return BPMImages.get(BPMImages.Key.INCLUSIVE_SERVICE_GATEWAY);
			}
			return MFImages.get(MFImages.Key.BLANK);
		}
	}

	/**
	 * Same mapping as the inclusive gateway, with the exclusive images.
	 */
	private static final class ExclusiveGatewayLabelProvider extends CustomLabelProviderWithStaticText {
		@Override
		public Image getBPMElementImage(IBPMElement element) {
			if ("userExecution".equals(element.valueOf("@execution"))) {
				return BPMImages.get(BPMImages.Key.EXCLUSIVE_USER_GATEWAY);
			}
			if ("serviceExecution".equals(element.valueOf("@execution"))) {
				return BPMImages.get(BPMImages.Key.EXCLUSIVE_SERVICE_GATEWAY);
			}
			return MFImages.get(MFImages.Key.BLANK);
		}
	}
	
	/**
	 * A null element gives ""; otherwise the raw value attribute is the label.
	 */
	private static final class CaseValueLabelProvider extends AbstractCustomLabelProvider {
		@Override
		public final String getBPMElementText(IBPMElement element,IProject project) {
			return element != null ? element.valueOf("@value") : "";
		}
	}

	/**
	 * Resolves the parameter attribute's id references against the element's root, abbreviated
	 * like other reference text.
	 */
	private static final class AcitivityParameterLabelProvider extends AbstractCustomLabelProvider {
		@Override
		public String getBPMElementText(IBPMElement element,IProject project) {
			return BPMElementLabelProvider.getIdRefsValueAsText(element.getRootElement(), element.valueOf("@parameter"),project);
		}
	}

	/**
	 * The referenced property path is turned into a label by BOHelper, which also receives the
	 * project.
	 */
	private static final class AcitivityPropertyParameterLabelProvider extends AbstractCustomLabelProvider {
		@Override
		public String getBPMElementText(IBPMElement element,IProject project) {
			return BOHelper.getUserFriendlyLabel(element.valueOf("@property"),project);
		}
	}
	
	private static final class BOLabelProvider {
		public String getText(Object obj) {
			if (obj instanceof BORoot) {
				return ((BORoot)obj).getBOName();
			} else if (obj instanceof BOProperty) {
				return ((BOProperty)obj).getName();
			}
			
			// ObjectUtils.toString gives "" for null and toString() for anything else.
			return ObjectUtils.toString(obj);
		}
	
		public Image getImage(Object obj) {
			if (obj instanceof BORoot) {
				return BPMImages.get(BPMImages.Key.BUSINESS_OBJECT);
			} else if (obj instanceof BOProperty) {
				return BPMImages.get(BPMImages.Key.BUSINESS_OBJECT_PROPERTY);
			}
			// Null for other objects, since only the two business-object kinds reach this provider
			// from getImage.
			return null;
		}
	}

	/**
	 * Builds "<trigger label> <schedule phrase>". For policy "onceAMonth", day 2 and time 8:30:0,
	 * the result is "<label> Every 2nd of the month at 8:30:0".
	 */
	public static String getTriggerUserFriendlyLabel(ITrigger trigger) {
		try {
			List<String> tokens = new ArrayList<String>();
			tokens.add(INSTANCE.getText(trigger));
			String schedulePolicy = trigger.valueOf("@schedulePolicy");
			// Each numberValueOf result is unboxed with intValue; a null would throw and be caught
			// below.
			int hours = trigger.numberValueOf("@hours").intValue();
			int minutes = trigger.numberValueOf("@minutes").intValue();
			int seconds = trigger.numberValueOf("@seconds").intValue();
			// indexOf returns -1 when the stored day value is not in DAY_VALUES.
			int dayOfWeekIndex = ArrayUtils.indexOf(TriggerPropertySection.DAY_VALUES, trigger.valueOf("@dayOfWeek"));
			int day = trigger.numberValueOf("@day").intValue();
			int month = ArrayUtils.indexOf(TriggerPropertySection.MONTH_VALUES, trigger.valueOf("@month"));
			int year = trigger.numberValueOf("@year").intValue();
			String cronExpression = trigger.valueOf("@cronExpression");
			
			String dayAsString = ""+day;
			// Ordinal suffix from the last digit, with 11, 12 and 13 excluded: 1 gives "1st", 11
			// gives "11th", 22 gives "22nd", 13 gives "13th".
			if (day != 11 && dayAsString.endsWith("1")) {
				dayAsString += "st";
			} else if (day != 12 && dayAsString.endsWith("2")) {
				dayAsString += "nd";
			} else if (day != 13 && dayAsString.endsWith("3")) {
				dayAsString += "rd";
			} else {
				dayAsString += "th";
			}
			
			// Parts are not zero-padded, so 9 hours, 5 minutes and 0 seconds give " at 9:5:0".
			String atTime = " at " + hours + ":" + minutes + ":" + seconds;
			
			if ("everyXSeconds".equals(schedulePolicy)) {
				// The plural "s" is added only for counts above one, so 0 gives "Every 0 Second".
				tokens.add("Every " + seconds + " Second" + (seconds > 1 ? "s" : ""));
			} else if ("everyXMinutes".equals(schedulePolicy)) {
				tokens.add("Every " + minutes + " Minute" + (minutes > 1 ? "s" : ""));
			} else if ("everyXHours".equals(schedulePolicy)) {
				tokens.add("Every " + hours + " Hour" + (hours > 1 ? "s" : ""));
			} else if ("everyDay".equals(schedulePolicy)) {
				tokens.add(("Every Day") + atTime);
			} else if ("onceAWeek".equals(schedulePolicy) && dayOfWeekIndex > 0) {
				tokens.add("Every " + TriggerPropertySection.DAY_LABELS[dayOfWeekIndex] + atTime);
			} else if ("onceAMonth".equals(schedulePolicy)) {
				tokens.add(("Every " + dayAsString + " of the month") + atTime);
			} else if ("onceAYear".equals(schedulePolicy) && month > 0) {
				tokens.add("Every " + TriggerPropertySection.MONTH_LABELS[month] + " " + dayAsString + atTime);
			} else if ("specificDate".equals(schedulePolicy) && month > 0) {
				tokens.add("On " + TriggerPropertySection.MONTH_LABELS[month] + " " + dayAsString + ", " + year + atTime);
			} else if ("startup".equals(schedulePolicy)) {
				tokens.add(("On Startup"));
			} else if ("custom".equals(schedulePolicy)) {
				tokens.add((cronExpression));
			}
			
			// An unknown policy or a failed index check adds no phrase, so only the trigger's own
			// label remains.
			return StringUtils.join(tokens, " ").trim();
		} catch (Throwable t) {
			return ""; // return an empty string in case of any error
		}
	}
}
