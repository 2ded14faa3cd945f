/*
 * Builds the model behind the condition values dialog for one BPM node, with one
 * LiteralConditionParameterModel per distinct target of the node's outgoing connectors. The models
 * are sorted by their comparator and all share a single ParameterDescriptor. The descriptor
 * resolves its parameter from the node's "@parameters" attribute and, optionally, a
 * business-object property from "@propertyParameters". start only starts that descriptor.
 */
package com.cyderex.bpm.ui.dialogs.condparams;

import com.cyderex.bpm.core.bo.BOHelper;
import com.cyderex.bpm.core.bo.BOProperty;
import com.cyderex.bpm.model.IBPMNode;
import com.cyderex.bpm.model.IFlowConnector;
import com.cyderex.bpm.model.IParameter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public final class LiteralConditionParametersDialogModel extends AbstractConditionParameterSet<LiteralConditionParameterModel> {

	private final ParameterDescriptor parameterDescriptor;
	private final IBPMNode bpmNode;

	public LiteralConditionParametersDialogModel(IBPMNode bpmNode) {
		super(false);
		this.bpmNode = bpmNode;
		this.parameterDescriptor = new ParameterDescriptor(bpmNode) {

			@Override
			protected void loadParameter() {
				IParameter parameter = null;
				String[] ss = StringUtils.split(getBPMNode().valueOf("@parameters"));
				String paramId = ss.length >0 ? ss[0] : null;
				parameter = StringUtils.isNotBlank(paramId) ? (IParameter)getBPMNode().getElementById(paramId) : null;	
				BOProperty boProperty = null;
				if(parameter != null){
					ss = StringUtils.split(getBPMNode().valueOf("@propertyParameters"));
					String propUUID = ss.length >0 ? ss[0] : null;	
					if(StringUtils.isNotBlank(propUUID) && propUUID.startsWith(new StringBuilder(String.valueOf(parameter.valueOf("@businessObject"))).append(".").toString())){
						try {
							boProperty = BOHelper.getBOProperty(propUUID);
						} catch (Throwable e) {
							// nothing to do
						}
					}
				}

				setParameter(parameter, boProperty);	
			}

		};
		
	}

	/**
	 * @return the bpmNode
	 */
	protected final IBPMNode getBPMNode() {
		return bpmNode;
	}

	@Override
	protected List<LiteralConditionParameterModel> computeConditionParameterModelList() {
		List<LiteralConditionParameterModel> conditionParameterModelList = new ArrayList<LiteralConditionParameterModel>();
		Set<IBPMNode> targets = new HashSet<IBPMNode>();
		for(IFlowConnector connector : getBPMNode().getOutgoingFlowConnectorList()){
			IBPMNode target = connector.getTargetBPMNode();
			if(target != null && !targets.contains(target)){
				targets.add(target);
				// Every row gets its connector plus the same shared descriptor, so loading the
				// parameter once covers all rows.
				LiteralConditionParameterModel model = createConditionParameterModel(new _CreationData(connector, getParameterDescriptor()));
				conditionParameterModelList.add(model);
			}
		}
		Collections.sort(conditionParameterModelList, LiteralConditionParameterModel.COMPARATOR);
		return conditionParameterModelList;
	}

	@Override
	public LiteralConditionParameterModel doCreateConditionParameterModel(
			CreationData data) {
		// Factory hook called by createConditionParameterModel in the base class.
		return new LiteralConditionParameterModel(data);
	}

	/**
	 * @return the parameterDescriptor
	 */
	public final ParameterDescriptor getParameterDescriptor() {
		return parameterDescriptor;
	}

	@Override
	public void start() {
		getParameterDescriptor().start();
	}

	/**
	 * Exposes the base constructor so this model can build creation data from a connector and the
	 * descriptor.
	 */
	private static final class _CreationData extends CreationData {

		public _CreationData(IFlowConnector connector,
				ParameterDescriptor parameterDescriptor) {
			super(connector, parameterDescriptor);
		}

	}

}
