/*
 * Orders the children of a BPM model tree by element type. The base class gets a label provider
 * through getLabelProvider and a type-to-rank map through fillIndicesMap. fillIndicesMap gives
 * consecutive ranks, starting at the supplied index, to a fixed list of model interfaces. It keeps
 * back one rank, just after IGroup, and shares it among all public types of the model factory that
 * implement IBPMNode, so every node type gets the same rank.
 */
package com.cyderex.bpm.ui.viewers;

import com.cyderex.bpm.model.IAnalystNote;
import com.cyderex.bpm.model.IAnalystNotes;
import com.cyderex.bpm.model.IBPMNode;
import com.cyderex.bpm.model.IBPMProject;
import com.cyderex.bpm.model.IBusinessObjectParameter;
import com.cyderex.bpm.model.ICaseValue;
import com.cyderex.bpm.model.IDescription;
import com.cyderex.bpm.model.IDocumentation;
import com.cyderex.bpm.model.IEmbeddedProcess;
import com.cyderex.bpm.model.IExpression;
import com.cyderex.bpm.model.IFlowConnector;
import com.cyderex.bpm.model.IGroup;
import com.cyderex.bpm.model.IInputCoupling;
import com.cyderex.bpm.model.ILane;
import com.cyderex.bpm.model.IMeasurement;
import com.cyderex.bpm.model.IMessageFlow;
import com.cyderex.bpm.model.IOutputCoupling;
import com.cyderex.bpm.model.IParameter;
import com.cyderex.bpm.model.IParameters;
import com.cyderex.bpm.model.IPool;
import com.cyderex.bpm.model.IProjectDocumentation;
import com.cyderex.bpm.model.IProperty;
import com.cyderex.bpm.model.IPropertyParameter;
import com.cyderex.bpm.model.IScenario;
import com.cyderex.bpm.model.ISimpleParameter;
import com.cyderex.bpm.model.ISimpleParameters;
import com.cyderex.bpm.model.ITextAnnotation;
import com.cyderex.bpm.model.ITrigger;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.ui.viewers.MFTreeChildrenComparator;

import java.util.Map;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.viewers.ILabelProvider;

public class BPMTreeChildrenComparator extends MFTreeChildrenComparator {
	
	/**
	 * Shared instance built with the default label provider.
	 */
	public static final BPMTreeChildrenComparator INSTANCE = new BPMTreeChildrenComparator();

	private final ILabelProvider labelProvider;

	@Override
	protected ILabelProvider getLabelProvider() {
		return labelProvider;
	}
	
	/**
	 * Uses BPMElementLabelProvider.INSTANCE; subclasses can pass another provider through the
	 * protected constructor.
	 */
	public BPMTreeChildrenComparator() {
		this(BPMElementLabelProvider.INSTANCE);
	}
	
	protected BPMTreeChildrenComparator(ILabelProvider labelProvider) {
		super("bpm");
		this.labelProvider = labelProvider;
	}

	@Override
	protected void fillIndicesMap(Map<Class<? extends IMFElement>, Integer> map, int index, String modelId) {
		// index is a local copy of the parameter, so the increments here do not change the
		// caller's value.
		map.put(IBPMProject.class, index++);
		map.put(IPool.class, index++);
		map.put(ILane.class, index++);
		map.put(IGroup.class, index++);
		// Reserves one rank for all node types. Starting from 0, the ranks run IBPMProject 0,
		// IPool 1, ILane 2, IGroup 3, nodes 4, IEmbeddedProcess 5.
		int iBPMNode = index++;
		map.put(IEmbeddedProcess.class, index++);
		map.put(ITextAnnotation.class, index++);		
		map.put(ITrigger.class, index++);
		map.put(IFlowConnector.class, index++);
		map.put(IMessageFlow.class, index++);
		map.put(IParameters.class, index++);
		map.put(IParameter.class, index++);
		map.put(ICaseValue.class, index++);
		map.put(IProperty.class, index++);
		map.put(IMeasurement.class, index++);
		map.put(IScenario.class, index++);
		map.put(IInputCoupling.class, index++);
		map.put(IOutputCoupling.class, index++);
		map.put(IPropertyParameter.class, index++);
		map.put(IBusinessObjectParameter.class, index++);
		map.put(ISimpleParameter.class, index++);
		map.put(ISimpleParameters.class, index++);
		map.put(IDescription.class, index++);
		map.put(IAnalystNotes.class, index++);
		map.put(IAnalystNote.class, index++);
		map.put(IProjectDocumentation.class, index++);
		map.put(IDocumentation.class, index++);
		map.put(IExpression.class, index++);
		// all BPM node types share the same index
		for (Class<? extends IMFElement> clazz : 
			MFRegistry.getModelFactory(modelId).getPublicTypesByQualifiedName().values()) {
			if (IBPMNode.class.isAssignableFrom(clazz)) {
				// Fails when a node type already has its own rank from the fixed list above, so no
				// type can end up with two ranks.
				Assert.isTrue(map.get(clazz) == null, clazz + " is already registered");
				map.put(clazz, iBPMNode);
			}
		}
	}

}
