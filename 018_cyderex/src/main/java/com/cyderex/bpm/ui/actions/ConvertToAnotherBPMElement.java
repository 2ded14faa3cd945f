/*
 * Builds workbench actions that convert a selected BPM node into another element type. The static
 * factory makes one action per target tag. A dotted tag such as "Task.userExecution" picks the
 * Task type, and its suffix is written to the new element's execution attribute after conversion.
 * The overridden hooks supply the pieces the conversion machinery uses: a converter context, a
 * conversion-info factory fed with the tag groups below, a retriever that finds connections and
 * flags the ones no longer valid on the new element, and a command that re-points measurements at
 * renamed outgoing connectors.
 */
package com.cyderex.bpm.ui.actions;

import com.cyderex.bpm.model.IBPMElement;
import com.cyderex.bpm.model.IBPMNode;
import com.cyderex.bpm.model.IFlowConnector;
import com.cyderex.bpm.model.IMessageFlow;
import com.cyderex.bpm.model.ITask;
import com.cyderex.bpm.ui.BPMImages;
import com.cyderex.bpm.ui.commands.AddFlowConnectorCommand;
import com.cyderex.bpm.ui.commands.AddMessageFlowCommand;
import com.cyderex.bpm.ui.commands.BPMElementConverterContext;
import com.cyderex.bpm.ui.viewers.BPMElementLabelProvider;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.internal.mf.MFFactory;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.operations.SetAttributeMFOperation;
import com.cyderex.commons.mf.ui.actions.ConvertToAnotherElementAction;
import com.cyderex.commons.mf.ui.commands.ConvertMFElementCommand;
import com.cyderex.commons.mf.ui.commands.MFElementConverter;
import com.cyderex.commons.mf.ui.commands.MFElementConverterContext;
import com.cyderex.commons.mf.ui.viewers.AbstractMFElementLabelProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IWorkbenchPart;

public class ConvertToAnotherBPMElement extends ConvertToAnotherElementAction {

	/**
	 * Activity tags passed to the conversion factory as a single group. They are also the source
	 * for ACTIVITIES_EXTENDED.
	 */
	public final static String[] ACTIVITIES = {
		"Task",
		"Subprocess",
		"EmbeddedSubprocess",
		"ExclusiveGateway",
		"InclusiveGateway",
		"ParallelGateway",
		"ComplexGateway",
		"ExclusiveEventGateway"
	};

	/**
	 * The same activity tags, except that "Task" is replaced by its three execution variants. The
	 * 8 entries become 10, and the original order is kept.
	 */
	public final static String[] ACTIVITIES_EXTENDED;
	
	static {
		// Each dotted tag made here is split back at its last dot by
		// createConvertToAnotherBPMElement into a type name and an execution extension.
		List<String> tags = new ArrayList<String>();
		for (String tag : ACTIVITIES) {
			if("Task".equals(tag)){
				tags.add(tag + "." + "serviceExecution");
				tags.add(tag + "." + "userExecution");
				tags.add(tag + "." + "manualExecution");				
			} else {
				tags.add(tag);				
			}
		}
		ACTIVITIES_EXTENDED = tags.toArray(new String[0]);
	}
	
	/**
	 * Start event tags, registered together as one conversion group.
	 */
	public final static String[] START_EVENTS = {
		"StartEvent",
		"StartMessage",
		"StartTimer",
		"StartConditional",
		"StartSignal",
		"StartMultiple"
	};
	
	/**
	 * Catching intermediate event tags. They are joined with the throwing ones into a single
	 * conversion group.
	 */
	public final static String[] INTERMEDIATE_CATCHING_EVENTS = {
		"IntermediateCatchingMessage",
		"IntermediateCatchingTimer",
		"IntermediateCatchingConditional",
		"IntermediateCatchingLink",
		"IntermediateCatchingError",
		"IntermediateCatchingCancel",
		"IntermediateCatchingCompensation",
		"IntermediateCatchingSignal",
		"IntermediateCatchingMultiple"
	};
	
	public final static String[] INTERMEDIATE_THROWING_EVENTS = {
		"IntermediateEvent",
		"IntermediateThrowingMessage",
		"IntermediateThrowingLink",
		"IntermediateThrowingCompensation",
		"IntermediateThrowingSignal",
		"IntermediateThrowingMultiple"
	};
	
	/**
	 * End event tags, registered together as one conversion group.
	 */
	public final static String[] END_EVENTS = {
		"EndEvent",
		"EndMessage",
		"EndError",
		"EndCancel",
		"EndCompensation",
		"EndSignal",
		"EndMultiple",
		"EndTerminate"
	};
	
	public ConvertToAnotherBPMElement(IWorkbenchPart part) {
		super(part);
	}

	public ConvertToAnotherBPMElement(IWorkbenchPart part,
			Class<? extends IMFElement> preferredChoosenType) {
		super(part, preferredChoosenType);
	}

	/**
	 * The tag is split at its last dot. "Task.manualExecution" gives extension "manualExecution"
	 * and type tag "Task". "StartTimer" has no dot, so the extension is "" and the tag is kept
	 * whole. An unknown type fails the assertion. A type with no action image makes this method
	 * return null, so callers must be ready for a null action.
	 */
	public final static ConvertToAnotherBPMElement createConvertToAnotherBPMElement(IWorkbenchPart part, String preferredTargetTag){
		MFFactory factory = MFRegistry.getModelFactory("bpm");
		final String extension = StringUtils.substringAfterLast(preferredTargetTag, ".");
		preferredTargetTag = StringUtils.defaultString(StringUtils.substringBeforeLast(preferredTargetTag, "."), preferredTargetTag);
		final Class<? extends IMFElement> preferredChoosenType = factory.getPublicTypeByQualifiedName(preferredTargetTag);
		Assert.isNotNull(preferredChoosenType);
		ImageDescriptor imageDescriptor = BPMElementLabelProvider.INSTANCE.getActionImageDescriptorByPublicType((Class<? extends IBPMElement>) preferredChoosenType);
		if(imageDescriptor == null){
			new NullPointerException("Image not found for '" + preferredChoosenType + "'").printStackTrace();
			return null;
		}
		
		// The anonymous subclass captures extension and preferredChoosenType. Each action
		// therefore targets exactly one type, plus one execution variant for tasks.
		ConvertToAnotherBPMElement action = new ConvertToAnotherBPMElement(part, preferredChoosenType){

			protected MFElementConverterContext buildMFElementConverterContext(
					IMFElement oldElement,
					Class<? extends IMFElement> choosenType,
					MFElementConverterContext.IConnectionsRetriever connectionsRetriever) {
				return new BPMElementConverterContext(oldElement, choosenType,  connectionsRetriever) {
					
					// The base settings are applied first, and then the execution attribute
					// overwrites them. Extensions other than the three task variants leave the
					// attribute alone.
					public void fixCustomSettings(MFElement newElem,
							MFElement oldElem) {
						super.fixCustomSettings(newElem, oldElem);
						if("serviceExecution".equals(extension)
								|| "userExecution".equals(extension)
								|| "manualExecution".equals(extension)){
							newElem.setAttribute("execution", extension);
						}
					}
				};
			}
			
			// A task converting to Task counts as available when its current execution differs
			// from the requested one, even though its type stays the same. In every other case,
			// the target type must appear in the converter's list of available types for this
			// model.
			protected boolean isAvailableFor(IMFElement model) {
				if(!super.isAvailableFor(model))
					return false;
				if(model instanceof ITask && preferredChoosenType == ITask.class
						&& ("serviceExecution".equals(extension)
								|| "userExecution".equals(extension)
								|| "manualExecution".equals(extension))
						&& !model.valueOf("@execution").equals(extension))
						return true;
				List<Class<? extends IMFElement>> availableTypes = MFElementConverter.getAvailableTypesFor(model, getConversionInfoFactory());
				if(availableTypes == null || !availableTypes.contains(preferredChoosenType))
					return false;
				return true;
			}
		};
		// The id is built from the tag after its extension has been removed.
		action.setId("com.cyderex.bpm.ui.actions.ConvertToAnotherBPMElement." + preferredTargetTag);
		// The description keeps the full generic text. The menu text then drops the event
		// qualifiers: a text such as "Intermediate Catching Timer" would become "Timer".
		String text = BPMElementLabelProvider.getGenericText(preferredChoosenType);
		action.setDescription("Convert to "+ text);
		text = StringUtils.remove(text, "Intermediate Catching "); 
		text = StringUtils.remove(text, "Intermediate Throwing ");
		text = StringUtils.remove(text, "Start ");
		text = StringUtils.remove(text, "End ");

		// Only Task with one of the three known extensions gets its own label and icon. A plain
		// Task keeps the generic text and image found above.
		if(preferredChoosenType == ITask.class){
			if("serviceExecution".equals(extension)){
				text = "Service Task";
				imageDescriptor = BPMImages.getDescriptor(BPMImages.Key.SERVICE_TASK);
			} else if("userExecution".equals(extension)){
				text = "User Task";
				imageDescriptor = BPMImages.getDescriptor(BPMImages.Key.USER_TASK);
			} else if("manualExecution".equals(extension)){
				text = "Manual Task";
				imageDescriptor = BPMImages.getDescriptor(BPMImages.Key.MANUAL_TASK);
			}
		} 
		action.setText(text);
		action.setImageDescriptor(imageDescriptor);
		return action;
	}
	
	/**
	 * Default context used when the action is created by a constructor instead of the factory.
	 */
	protected MFElementConverterContext buildMFElementConverterContext(
			IMFElement oldElement,
			Class<? extends IMFElement> choosenType,
			MFElementConverterContext.IConnectionsRetriever connectionsRetriever) {
		return new BPMElementConverterContext(oldElement, choosenType, connectionsRetriever);
	}

	/**
	 * The base availability accepts any BPM node. The factory's subclass narrows this further.
	 */
	protected boolean isAvailableFor(IMFElement model) {
		return model instanceof IBPMNode;
	}

	protected AbstractMFElementLabelProvider getMFElementLabelProvider() {
		return BPMElementLabelProvider.INSTANCE;
	}

	/**
	 * The type filter stops flow connectors and message flows from ever being offered as
	 * conversion targets. It also rejects a null type.
	 */
	protected MFElementConverter.IConversionInfoFactory createConversionInfoFactory() {
		MFElementConverter.ConversionInfoFactory conversionFactory = new MFElementConverter.ConversionInfoFactory(2.1474836E09F) {
			
			@Override
			protected boolean isAvailable(Class<? extends IMFElement> type) {
				if(type == null || type == IFlowConnector.class || type == IMessageFlow.class)
					return false;
				return true;
			}
		};
		conversionFactory.addExtraConversion(ACTIVITIES);
		conversionFactory.addExtraConversion(START_EVENTS);
		// The catching and throwing arrays are concatenated so that both kinds of intermediate
		// event form one group.
		conversionFactory.addExtraConversion((String[]) ArrayUtils.addAll(INTERMEDIATE_CATCHING_EVENTS, INTERMEDIATE_THROWING_EVENTS));
		conversionFactory.addExtraConversion(END_EVENTS);
		return conversionFactory;
	}

	protected MFElementConverterContext.IConnectionsRetriever createConnectionsRetriever() {
		MFElementConverterContext.IConnectionsRetriever connectionsRetriever = new MFElementConverterContext.IConnectionsRetriever() {
			
			@Override
			public Collection<IMFElement> getIncomingConnections(
					IMFElement element) {
				// Incoming connections are found through two key lookups on the element's id: flow
				// connectors first, then message flows, gathered into one list.
				List<IMFElement> connections = new ArrayList<IMFElement>(element.selectElements(
						"key('incomingFlowConnectors','" + element.valueOf("@id") + "')"));
				connections.addAll(element.selectElements(
						"key('incomingMessageFlows','" + element.valueOf("@id") + "')"));
				return connections;
			}

			@Override
			public Collection<IMFElement> getInvalidConnections(
					IMFElement newElement, IMFElement oldElement) {
				// A set is used so that a connection failing more than one check is reported only
				// once.
				Set<IMFElement> invalidConnections = new HashSet<IMFElement>();
				for (IMFElement connection : getIncomingConnections(newElement)) {
					// An incoming connection's parent is taken as its source. The checks ask
					// whether that source may still connect to the converted element.
					IMFElement source = connection.getParentElement();
					if(connection instanceof IFlowConnector){
						if(!AddFlowConnectorCommand.canStart(source)
								|| !AddFlowConnectorCommand.canComplete(source, newElement, (IFlowConnector) connection))
							invalidConnections.add(connection);
					} else if(connection instanceof IMessageFlow){
						if(!AddMessageFlowCommand.canStart(source)
								|| !AddMessageFlowCommand.canComplete(source, newElement, (IMessageFlow) connection))
							invalidConnections.add(connection);
					}
				}
				// Outgoing connections are child elements of the node, so the new element is
				// checked as their source against each connection's existing target.
				for (IMFElement connection : newElement.selectElements("FlowConnector")) {
					if(!AddFlowConnectorCommand.canStart(newElement)
							|| !AddFlowConnectorCommand.canComplete(newElement, ((IFlowConnector)connection).getTargetBPMNode(), (IFlowConnector) connection))
						invalidConnections.add(connection);
				}
				for (IMFElement connection : newElement.selectElements("MessageFlow")) {
					if(!AddMessageFlowCommand.canStart(newElement)
							|| !AddMessageFlowCommand.canComplete(newElement, ((IMessageFlow)connection).getTarget(), (IMessageFlow) connection))
						invalidConnections.add(connection);
				}
				return invalidConnections;
			}

			@Override
			public boolean isConnection(IMFElement element) {
				// Only flow connectors and message flows count as connections. Any other child
				// element is treated as ordinary content.
				if(element instanceof IFlowConnector || element instanceof IMessageFlow)
					return true;
				return false;
			}
			
		};
		return connectionsRetriever;
	}

	
	/**
	 * The adjusting operation keeps measurements pointing at outgoing connectors whose ids change
	 * during conversion. For each such connector, redo sets a measurement's connector attribute to
	 * the new id and undo restores the old id. Connectors whose id is unchanged are skipped, and
	 * so is a converted element that is not a BPM node.
	 */
	protected ConvertMFElementCommand createConvertMFElementCommand(MFElementConverterContext ctx, IMFElement newElement) {
		return new ConvertMFElementCommand(ctx, newElement) {

			@Override
			protected void addAdjustingOperation(ConvertMFElementCommand.Operations operations) {
				if(!(this.ctx.oldElement instanceof IBPMNode))
					return;
				IBPMNode oldElem = (IBPMNode) this.ctx.oldElement;
				for (IFlowConnector connector : oldElem.getOutgoingFlowConnectorList()) {
					String oldConnectorId = connector.valueOf("@id");
					String newConnectorId = this.ctx.getNewId(oldConnectorId);
					if(oldConnectorId.equals(newConnectorId))
						continue;
					for (IMFElement measurement : connector.selectElements("key('measurements','" + connector.valueOf("@id") + "')")) {
						operations.redoAdjustExtIdRefOp.add(new SetAttributeMFOperation(measurement, "connector", newConnectorId, this.ctx.getRootElement()));
						operations.undoAdjustExtIdRefOp.add(new SetAttributeMFOperation(measurement, "connector", oldConnectorId, this.ctx.getRootElement()));
					}
				}
			}
		};
	}
}
