/*
 * Builds an editable tree of parameter models for one process node, used by an activity-parameters
 * dialog. The constructor turns every parameter of the owning process into a model: a simple
 * parameter, or a business-object parameter with one child per business-object property. It
 * matches each model to the node's stored parameter element by parameter id, or by parameter id
 * plus property key. It copies the element id and edit policy from that element onto the model. It
 * then orders the children of each group and the groups themselves from the node's stored order
 * attributes. Lookups by element id go through the shared id-to-model map that this pass fills.
 */
package com.cyderex.bpm.ui.dialogs;

import com.cyderex.bpm.core.BPMHelper;
import com.cyderex.bpm.core.bo.BOException;
import com.cyderex.bpm.core.bo.BOHelper;
import com.cyderex.bpm.core.bo.BOProperty;
import com.cyderex.bpm.core.bo.BORoot;
import com.cyderex.bpm.core.modeldoc.BPMDocPropertyFactory;
import com.cyderex.bpm.core.operations.ClipboardActivityParametersAttributeDescriptor;
import com.cyderex.bpm.model.IBPMNode;
import com.cyderex.bpm.model.IBusinessObjectParameter;
import com.cyderex.bpm.model.IChoiceGateway;
import com.cyderex.bpm.model.IParameter;
import com.cyderex.bpm.model.IProcess;
import com.cyderex.bpm.model.IPropertyParameter;
import com.cyderex.bpm.model.ISimpleParameter;
import com.cyderex.bpm.model.ISimpleParameters;
import com.cyderex.bpm.model.ITask;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.commons.startup.commons.MFDebugHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.Assert;

public final class ActivityParametersDialogModel {
	/**
	 * Shared by every instance and not thread-safe; the constructor resets its counter, so each
	 * dialog model numbers its models from zero.
	 */
	private static final ParameterModelProvider MODEL_PROVIDER =
			new ParameterModelProvider();
	
	private final List<IFamily<?>> families = new ArrayList<IFamily<?>>();
	private final Map<String, IModelInternal> mfElemId2model =
			new HashMap<String, IModelInternal>();
	
	private final boolean isServiceTask;
	
	public ActivityParametersDialogModel(final IBPMNode bpmNode) {
		// Restarts hex model ids at "0" so ids stay the same each time the dialog model is built
		// for the same node.
		MODEL_PROVIDER.reset();
		
		isServiceTask = bpmNode.valueOf("@execution").equals(
				"serviceExecution");
		
		// Keys are parameter ids for parameter elements and "paramId.rootUUID.propertyUUID" for
		// property-parameter elements.
		final Map<String, IMFElement> ref2mfElem =
				Collections.unmodifiableMap(createRef2MFElem(bpmNode));
		if ("".equals("2")) {
			MFDebugHelper.printOutTraceLine("Hide");
			System.err.println("*****************************");
			System.err.println("ref2mfElem [" + ref2mfElem.size() + "]");
			List<String> ids = new ArrayList<String>(ref2mfElem.keySet());
			Collections.sort(ids);
			for (String id : ids) {
				System.err.println(id + " => " + ref2mfElem.get(id));
			}
			System.err.println("*****************************");
		}
		
		// Created before any parameter model, so it takes model id "0" and the parameter models
		// number on from "1".
		final SimpleParametersModel simpleParametersModel =
				new SimpleParametersModel(MODEL_PROVIDER.getNewModelId(), this, isServiceTask);
		
		final Map<String, IModelInternal> paramId2model =
				Collections.unmodifiableMap(createParamId2Model(bpmNode, simpleParametersModel, isServiceTask));
		
		// Holds every model built here, even those with no stored element (value null); the
		// group-ordering step walks this map to find all families.
		final Map<IModelInternal, IMFElement> model2mfElement =
				new HashMap<IModelInternal, IMFElement>();
		
		final List<ISimpleParameters> mfSimpleParametersList =
				new ArrayList<ISimpleParameters>();
		
		// Other node types have no simple-parameters groups, so the group model stays without an
		// element id.
		if (bpmNode instanceof ITask) {
			mfSimpleParametersList.addAll(((ITask) bpmNode)
					.getSimpleParametersList());
		} else if (bpmNode instanceof IChoiceGateway) {
			mfSimpleParametersList.addAll(((IChoiceGateway) bpmNode)
					.getSimpleParametersList());
		}
		
		// Only the first simple-parameters group element is bound to the single group model; any
		// further group elements are not mapped.
		if (mfSimpleParametersList.isEmpty() == false) {
			final ISimpleParameters simpleParameters =
					mfSimpleParametersList.get(0);
			simpleParametersModel.setMFElementId(simpleParameters
					.valueOf("@id"));
			model2mfElement.put(simpleParametersModel, simpleParameters);
			mfElemId2model.put(
					simpleParametersModel.getMFElementId(),
					simpleParametersModel);
		}
		
		final List<SimpleParameterModel> simpleParameterModelList =
				new ArrayList<SimpleParameterModel>();
		
		/*
		 * PASS ONE:
		 * COMPILE MODEL
		 * 
		 * DO NOT SET THE ORDER YET
		 */
		for (Map.Entry<String, IModelInternal> entry : paramId2model.entrySet()) {
			final String ref = entry.getKey();
			final IModelInternal model = entry.getValue();
			
			// Null when the node has no stored element for this process parameter; the model then
			// keeps its defaults.
			final IMFElement holder = ref2mfElem.get(ref);
			
			model2mfElement.put(model, holder);
			
			if (holder != null) {
				final String holderId = holder.valueOf("@id");
				
				// Two parameter ids resolving to the same stored element would make the assertion
				// fail instead of rebinding the element.
				Assert.isTrue(mfElemId2model.containsKey(holderId) == false);
				try {
					// If the holder has the wrong element type, transferValues throws; the catch
					// then skips the put, so the element stays unmapped. If the edit policy is
					// rejected, it returns quietly and the put still runs.
					transferValues(holder, model, isServiceTask);
					mfElemId2model.put(holderId, model);
				} catch (Throwable e) {
					if ("".equals("2")) {
						e.printStackTrace();
					}
				}
			}
			
			if (model instanceof SimpleParameterModel) {
				simpleParameterModelList.add((SimpleParameterModel) model);
			} else if (model instanceof BusinessObjectParameterModel) {
				
				final BusinessObjectParameterModel businessObjectParameterModel = (BusinessObjectParameterModel) model;
				
				for (final PropertyParameterModel propertyParameterModel : businessObjectParameterModel
						.getChildren()) {
					
					// The key joins the parameter id and the property model's key; for parameter
					// "p1" and key "R.P" this yields "p1.R.P", which matches the key
					// createRef2MFElem built for that property element.
					final String propRef = businessObjectParameterModel.getParameterId() + "."
							+ propertyParameterModel.getPropertyUUID();
					
					final IMFElement propHolder = ref2mfElem.get(propRef);
					
					model2mfElement.put(propertyParameterModel, propHolder);
					
					// Property holders have no duplicate assertion; a later element with the same
					// id would replace the earlier mapping.
					if (propHolder != null) {
						final String propHolderId = propHolder.valueOf("@id");
						
						try {
							transferValues(
									propHolder,
									propertyParameterModel,
									isServiceTask);
							mfElemId2model.put(propHolderId,
									propertyParameterModel);
						} catch (Throwable e) {
							if ("".equals("2")) {
								e.printStackTrace();
							}
						}
					}
				}
				
			}
		}
		
		/*
		 * PASS TWO:
		 * BUILD ORDER
		 */
		{
			// Without an owning process, the simple parameters keep the iteration order of the
			// parameter map.
			final IProcess process = BPMHelper.getOwnerProcess(bpmNode);
			
			if (process != null) {
				final List<String> orderIds =
						Arrays.asList(StringUtils.split(process
								.valueOf("@parameterOrder")));
				
				Collections.sort(simpleParameterModelList,
						new Comparator<SimpleParameterModel>() {
							@Override
							public int compare(SimpleParameterModel o1,
									SimpleParameterModel o2) {
								if (o1 == o2) {
									return 0;
								}
								
								// indexOf gives -1 for ids absent from @parameterOrder. With "a b"
								// listed, "a" and "b" get 0 and 1, and unlisted ones get -1, so
								// they sort ahead of the listed ones. Two unlisted ones compare by
								// label.
								final int index1 = orderIds.indexOf(o1.parameterId);
								final int index2 = orderIds.indexOf(o2.parameterId);
								
								if (index1 == index2 && index1 == -1) {
									return o1.getLabel().compareTo(o2.getLabel());
								}
								
								return index1 - index2;
							}
						});
			}
			
			// fill simple parameter children inside group
			simpleParametersModel.setOrder(simpleParameterModelList);
		}
		
		if ("".equals("2")) {
			{ // dump mfElemId2model
				if ("".equals("2")) {
					MFDebugHelper.printOutTraceLine("Hide");
					System.err.println("*****************************");
					System.err.println("mfElemId2model [" + mfElemId2model.size() + "]");
					
					List<String> ids = new ArrayList<String>(mfElemId2model.keySet());
					Collections.sort(ids);
					for (String id : ids) {
						System.err.println(id + " => " + mfElemId2model.get(id));
					}
					System.err.println("*****************************");
				}
			} // dump mfElemId2model
			{ // dump model2mfElement
				if ("".equals("2")) {
					MFDebugHelper.printOutTraceLine("Hide");
					System.err.println("*****************************");
					System.err.println("model2mfElement [" + model2mfElement.size() + "]");
					for (final Map.Entry<IModelInternal, IMFElement> entry : model2mfElement.entrySet()) {
						final IModelInternal model = entry.getKey();
						final IMFElement mfElem = entry.getValue();
						System.err.println(model + " => " + (mfElem != null ? mfElem.valueOf("@id") : null));
					}
					System.err.println("*****************************");
				}
			} // dump model2mfElement
		}
		
		/* ORDER THE GROUPS
		 */
		{
			// @parametersOrder lists stored element ids; ids that were never mapped to a model are
			// skipped.
			for (String id : StringUtils.split(bpmNode.valueOf("@parametersOrder"))) {
				final IModel model = mfElemId2model.get(id);
				if (model == null) {
					continue;
				}
				
				// An id that maps to a child model, such as a simple parameter, fails this
				// assertion; only group models may be listed here.
				Assert.isTrue(model instanceof IFamily);
				families.add((IFamily<?>) model);
			}
			
			{
				// Collects groups not named in @parametersOrder; the simple-parameters group
				// always joins here unless it was already listed.
				final List<IFamily<?>> families2 = new ArrayList<IFamily<?>>();
				if (families.contains(simpleParametersModel) == false) {
					families2.add(simpleParametersModel);
				}
				// Applies each group element's @order to its model's children and also gathers the
				// unlisted groups.
				for (final Map.Entry<IModelInternal, IMFElement> entry : model2mfElement.entrySet()) {
					final IMFElement mfElem = entry.getValue();
					final IModelInternal model = entry.getKey();
					
					if (model instanceof IFamily == false) {
						continue;
					}
					
					@SuppressWarnings("unchecked")
					final IFamily<? extends IChild> family =
							(IFamily<? extends IChild>) model;
					
					// The check against both lists keeps a group from being added twice.
					if (families.contains(family) == false
							&& families2.contains(family) == false) {
						families2.add(family);
					}
					
					// Groups whose element is null or of another type keep the child order they
					// already have.
					if (mfElem instanceof ISimpleParameters
							|| mfElem instanceof IBusinessObjectParameter) {
					} else {
						continue;
					}
					
					final List<IChild> children = new ArrayList<IChild>();
					// @order holds the ids of child elements; unknown ids are skipped, and a known
					// id of a non-child model fails the assertion.
					for (final String id : StringUtils.split(mfElem.valueOf("@order"))) {
						final IModel childModel = mfElemId2model.get(id);
						if (childModel == null) {
							continue;
						}
						
						Assert.isTrue(childModel instanceof IChild);
						children.add((IChild) childModel);
					}
					
					// Children named in @order come first, and the rest keep their earlier order;
					// this can override the sort done in pass two.
					family.setOrder(children);
				}
				
				// Unlisted groups are ordered by label only, for example "Customer" before "Simple
				// Parameters".
				Collections.sort(families2, new Comparator<IFamily<?>>() {
						@Override
						public int compare(IFamily<?> o1, IFamily<?> o2) {
							if (o1 == o2) {
								return 0;
							}
							
							return o1.getLabel().compareTo(o2.getLabel());
						}
					});
				// Appended after the explicitly ordered groups, so stored order always wins over
				// label order.
				families.addAll(families2);
			}
		}
	}
	
	/**
	 * Returns null for ids that were never mapped, including elements whose value transfer threw
	 * an exception.
	 */
	public final IModel getModelByMFElementId(final String id) {
		return mfElemId2model.get(id);
	}
	
	public String toString() {
		final StringBuffer sb = new StringBuffer(getClass().getSimpleName());
		for (IFamily<?> family : getChildren()) {
			sb.append("\n" + family);
		}
		return sb.toString();
	}
	
	/**
	 * Returns the live list, so changes by callers change this model's group order directly.
	 */
	public final List<IFamily<?>> getChildren() {
		return families;
	}
	
	/**
	 * Replaces the contents in place rather than the list itself; null leaves no groups.
	 */
	public final void setChildren(List<? extends IFamily<?>> children) {
		families.clear();
		if (children != null) {
			families.addAll(children);
		}
	}
	
	/**
	 * A null element gives a null policy, which makes transferValues return without binding the
	 * model.
	 */
	private static final String readEditPolicy(final IMFElement element, boolean isServiceTask) {
		final String editPolicy =
				element != null ? element
						.valueOf("@editPolicy") : null;
		
		// For service tasks any non-blank stored policy becomes "Editable", and a blank one is
		// treated as absent.
		if (isServiceTask) {
			if (!StringUtils.isBlank(editPolicy)) {
				return "Editable";
			}
			return null;
		}

		// Otherwise only values in the known policy list are kept; anything else counts as no
		// policy.
		if (!ArrayUtils.contains(ClipboardActivityParametersAttributeDescriptor.AVAILABLE_PARAMETER_EDIT_POLICIES, editPolicy)) {
			return null;
		}
		
		return editPolicy;
	}
	
	private static final void transferValues(final IMFElement holder,
			final IModelInternal model, boolean isServiceTask) {
		final String editPolicy = readEditPolicy(holder, isServiceTask);
		// The element id is not set when the policy is rejected, so the model keeps a null element
		// id.
		if (editPolicy == null) {
			return;
		}
		final String holderId = holder.valueOf("@id");
		// Each model type accepts only its matching element type; any mismatch throws, and the
		// constructor catches it.
		if (model instanceof SimpleParameterModel) {
			if (holder instanceof ISimpleParameter) {
				model.setMFElementId(holderId);
				model.setEditPolicy(editPolicy);
			} else {
				throw new RuntimeException("Invalid holder");
			}
		} else if (model instanceof PropertyParameterModel) {
			if (holder instanceof IPropertyParameter) {
				model.setMFElementId(holderId);
				model.setEditPolicy(editPolicy);
			} else {
				throw new RuntimeException("Invalid holder");
			}
		} else if (model instanceof BusinessObjectParameterModel) {
			if (holder instanceof IBusinessObjectParameter) {
				model.setMFElementId(holderId);
				model.setEditPolicy(editPolicy);
			} else {
				throw new RuntimeException("Invalid holder");
			}
		}
	}
	
	private static final Map<String, IMFElement> createRef2MFElem(
			final IBPMNode bpmNode) {
		final Map<String, IMFElement> ref2mfElem = new HashMap<String, IMFElement>();
		
		// A set, so the same element found through two lists is processed only once.
		final Set<IMFElement> paramsHolder = new HashSet<IMFElement>();
		if (bpmNode instanceof ITask) {
			for (ISimpleParameters elem :
			((ITask) bpmNode).getSimpleParametersList()) {
				paramsHolder.addAll(elem.getSimpleParameterList());
			}
			paramsHolder.addAll(((ITask) bpmNode).getBusinessObjectParameterList());
		} else if (bpmNode instanceof IChoiceGateway) {
			for (ISimpleParameters elem :
			((IChoiceGateway) bpmNode).getSimpleParametersList()) {
				paramsHolder.addAll(elem.getSimpleParameterList());
			}
			paramsHolder.addAll(((IChoiceGateway) bpmNode).getBusinessObjectParameterList());
		} else {
			// Nodes other than tasks and choice gateways yield an empty map, so no parameter model
			// gets a stored element.
			return new HashMap<String, IMFElement>();
		}
		
		for (final IMFElement mfElem : paramsHolder) {
			// Entered under its parameter id only when that id resolves to a parameter element; if
			// two elements name the same parameter, the one visited later wins.
			final String paramId = mfElem.valueOf("@parameter");
			if (bpmNode.getElementById(paramId) instanceof IParameter) {
				ref2mfElem.put(paramId, mfElem);
			}
			
			// property parameters
			if (mfElem instanceof IBusinessObjectParameter) {
				for (final IPropertyParameter propertParameter : ((IBusinessObjectParameter) mfElem)
						.getPropertyParameterList()) {
					final String propertyUUID = propertParameter.valueOf("@property");
					
					// The property keys are built even when the owning parameter id did not
					// resolve; a property that cannot be resolved, whether through an exception or
					// a null result, is skipped.
					BOProperty boProperty = null;
					try {
						boProperty = BOHelper.getBOProperty(propertyUUID);
					} catch (BOException e) {
					}
					
					if (boProperty != null) {
						// The key is "<parameter id>.<BO root UUID>.<property UUID>". It must be
						// built exactly as pass one builds it from the parameter id and
						// PropertyParameterModel's propertyUUID, or pass one cannot find the
						// property holder.
						final String propId =
								paramId + "." + boProperty.getBORoot().getUUID() + "."
										+ boProperty.getUUID();
						ref2mfElem.put(propId, propertParameter);
					}
				}
			}
		}
		
		return ref2mfElem;
	}
	
	private static final Map<String, IModelInternal> createParamId2Model(
			final IBPMNode bpmNode,
			final SimpleParametersModel simpleParametersModel,
			boolean isServiceTask) {
		// Keyed by the process parameter's @id; an empty map results when there is no owning
		// process or no parameters element.
		final Map<String, IModelInternal> paramId2model = new HashMap<String, IModelInternal>();
		
		final IProcess process = BPMHelper.getOwnerProcess(bpmNode);
		if (process != null && process.getParameters() != null) {
			for (final IParameter parameter : process.getParameters()
					.getParameterList()) {
				final String paramId = parameter.valueOf("@id");
				
				final IModelInternal model = MODEL_PROVIDER.createParameterModel(
						parameter,
						simpleParametersModel,
						isServiceTask);
				
				// Parameters whose model creation failed are left out, so pass one never sees
				// them.
				if (model != null) {
					paramId2model.put(paramId, model);
				}
			}
		}
		
		return paramId2model;
	}
	
	private static final void logException(final Throwable throwable) {
		WRUIStartupPlugin.logException(throwable, "com.cyderex.bpm.ui");
	}
	
	/**
	 * NON THREAD-SAFETY CLASS
	 */
	private static final class ParameterModelProvider {
		/**
		 * Next model number; it only increases until the next reset.
		 */
		private int cnt = 0;
		
		/**
		 * Must be called before building modelDocument
		 */
		public void reset() {
			cnt = 0;
		}
		
		/**
		 * Returns the current counter in hex and then advances it, so the eleventh id handed out
		 * is "a".
		 */
		private String getNewModelId() {
			final String newModelId = Integer.toHexString(cnt);
			cnt++;
			
			return newModelId;
		}
		
		/**
		 * Returns null for a null parameter or when creation throws; the error is logged rather
		 * than passed on.
		 */
		public IModelInternal createParameterModel(final IParameter parameter,
				final SimpleParametersModel simpleParametersModel,
				boolean isServiceTask) {
			try {
				if (parameter == null) {
					return null;
				}
				
				final String businessObjectRef = parameter
						.valueOf("@businessObject");
				// A blank @businessObject reference marks a simple parameter; anything else is
				// treated as a business-object reference.
				final boolean simpleParameter =
						StringUtils.isBlank(businessObjectRef);
				
				if (simpleParameter) {
					return new SimpleParameterModel(getNewModelId(),
							parameter, simpleParametersModel, isServiceTask);
				}
				
				// Business object parameter
				BORoot boRoot = null;
				// If the lookup fails, boRoot stays null and the business-object model is built
				// with no property children.
				try {
					boRoot = BOHelper.getBOByUUID(businessObjectRef);
				} catch (BOException e) {
				}
				
				// The new group's parent is the dialog model that owns the simple-parameters
				// group, reached through that group's parent.
				final BusinessObjectParameterModel businessObjectParameterModel =
						new BusinessObjectParameterModel(getNewModelId(),
								parameter,
								(ActivityParametersDialogModel) simpleParametersModel
										.getParent(), isServiceTask);
				
				final List<PropertyParameterModel> propertyParameterModelList =
						new ArrayList<PropertyParameterModel>();
				
				// Each property takes its own id, so a business object with three properties uses
				// four consecutive ids.
				if (boRoot != null) {
					for (final BOProperty property : boRoot.getPropertyList()) {
						propertyParameterModelList
								.add(new PropertyParameterModel(
										getNewModelId(),
										property,
										businessObjectParameterModel, isServiceTask));
					}
				}
				
				// here children must be empty
				businessObjectParameterModel
						.setOrder(propertyParameterModelList);
				
				return businessObjectParameterModel;
			} catch (Throwable throwable) {
				logException(throwable);
			}
			
			return null;
		}
	}
	
	/*
	 * INTERFACES
	 */
	private interface IModelInternal extends IModel {
		/**
		 * Kept private, so code outside this class can read element ids but cannot rebind them.
		 */
		public void setMFElementId(final String mfElementId);
	}
	
	/**
	 * The read view of any node in the tree, shared by groups and by the parameters inside them.
	 */
	public interface IModel {
		public String getModelId();
		
		public String getMFElementId();
		
		public void setEditPolicy(final String editPolicy);
		public String getEditPolicy();
		
		public String getLabel();
		public Object getParent();
		
		public Class<? extends IMFElement> getMFElementPublicType();
		public boolean isServiceTask();
	}
	
	public interface IParameterReferencer extends IModelInternal {
		public String getParameterName();
		public String getParameterId();
	}
	
	public interface IChild extends IModelInternal {
		public IFamily<? extends IChild> getFamily();
	}
	
	public interface IFamily<T extends IChild> extends IModelInternal {
		public List<T> getChildren();
		
		/**
		 * Reorders the current children; see AbstractFamily for how unlisted and null entries are
		 * handled.
		 */
		public void setOrder(final List<? extends IChild> children);
	}
	
	/**
	 * Holds the state common to all models: identity, label, stored element id, edit policy and
	 * the stored element type.
	 */
	private abstract static class AbstractModel implements IModelInternal {
		private final String modelId;
		private String mfElementId;
		private String editPolicy;
		private final String label;
		private final Class<? extends IMFElement> publicType;
		private final boolean isServiceTask;
		
		public AbstractModel(final String modelId, final String label,
				final Class<? extends IMFElement> publicType,
				boolean isServiceTask) {
			// Prefixes the class name, for example "SimpleParameterModel$1", so ids stay distinct
			// across model kinds.
			this.modelId = getClass().getSimpleName() + "$" + modelId;
			// A null label becomes "", so the label comparators never meet null.
			this.label = StringUtils.defaultString(label);
			this.publicType = publicType;
			this.isServiceTask = isServiceTask;
		}
		
		public final boolean isServiceTask() {
			return isServiceTask;
		}
		
		public final Class<? extends IMFElement> getMFElementPublicType() {
			return publicType;
		}
		
		public final String getModelId() {
			return modelId;
		}
		
		public final String getLabel() {
			return label;
		}
		
		public final void setMFElementId(final String mfElementId) {
			this.mfElementId = mfElementId;
		}
		
		public final String getMFElementId() {
			return mfElementId;
		}
		
		public void setEditPolicy(final String editPolicy) {
			this.editPolicy = editPolicy;
		}
		
		/**
		 * Never null: an unset policy reads as "".
		 */
		public String getEditPolicy() {
			return StringUtils.defaultString(editPolicy);
		}
		
		public String toString() {
			return modelToString();
		}
		
		protected final String modelToString() {
			return getClass().getSimpleName()
					+ " label='" + getLabel() + "'"
					+ " modelId='" + modelId + "'"
					+ "  editPolicy='" + getEditPolicy() + "'"
					+ " mfElementId='" + mfElementId + "'";
		}
	}
	
	private abstract static class AbstractFamily<E extends IChild> extends
			AbstractModel implements IFamily<E> {
		private final Class<E> childType;
		private final List<E> children = new ArrayList<E>();
		private final ActivityParametersDialogModel root;
		
		public AbstractFamily(final String modelId, final String label,
				final Class<E> childType, final ActivityParametersDialogModel root,
				final Class<? extends IMFElement> publicType,
				boolean isServiceTask) {
			super(modelId, label, publicType, isServiceTask);
			
			this.childType = childType;
			this.root = root;
		}
		
		public final Object getParent() {
			return root;
		}
		
		/**
		 * The child's class must equal the declared child type or extend it directly; otherwise a
		 * ClassCastException is thrown.
		 */
		private void checkType(final IChild child) {
			if (child == null) {
				return;
			}
			
			@SuppressWarnings("unchecked")
			final Class<? extends IChild> currentType =
					(Class<? extends IChild>) child.getClass();
			
			if (currentType != childType
					&& currentType.getSuperclass() != childType) {
				throw new ClassCastException("Attempt to use "
						+ child.getClass()
						+ " element into collection with element type "
						+ childType);
			}
		}
		
		public final List<E> getChildren() {
			return children;
		}
		
		@SuppressWarnings("unchecked")
		public void setOrder(final List<? extends IChild> children) {
			// Starts from the given list with nulls dropped and each entry type-checked.
			final List<IChild> newChildren = new ArrayList<IChild>();
			for (final IChild child : children) {
				if (child == null) {
					continue;
				}
				checkType(child);
				newChildren.add(child);
			}
			
			// Current children missing from the given list are kept and appended in their old
			// order; existing [A, B, C] with input [C, A] gives [C, A, B].
			final List<IChild> newChildren2 = new ArrayList<IChild>();
			for (final IChild child : getChildren()) {
				if (newChildren.contains(child) == false) {
					newChildren2.add(child);
				}
			}
			newChildren.addAll(newChildren2);
			
			// Rebuilds the backing list in place, so callers holding the list from getChildren see
			// the new order.
			this.children.clear();
			for (final IChild child : newChildren) {
				this.children.add((E) child);
			}
		}
		
		public String toString() {
			return super.toString() + childrenToString();
		}
		
		protected final String childrenToString() {
			final StringBuffer sb = new StringBuffer();
			for (IChild child : getChildren()) {
				sb.append("\n    " + child);
			}
			return sb.toString();
		}
	}
	
	private abstract static class AbstractChild extends AbstractModel implements IChild {
		private final IFamily<? extends IChild> family;
		
		public AbstractChild(String modelId, final String label,
				final IFamily<? extends IChild> family,
				final Class<? extends IMFElement> publicType,
				boolean isServiceTask) {
			super(modelId, label, publicType, isServiceTask);
			
			this.family = family;
		}
		
		public IFamily<? extends IChild> getFamily() {
			return family;
		}
		
		/**
		 * A child's parent is its group, whereas a group's parent is the dialog model.
		 */
		public final Object getParent() {
			return getFamily();
		}
	}
	
	/**
	 * Models one property of a business-object parameter, matched to its stored property element
	 * by propertyUUID.
	 */
	public final static class PropertyParameterModel extends AbstractChild {
		private String propertyUUID;
		
		public PropertyParameterModel(final String modelId,
				final BOProperty property,
				final IFamily<? extends IChild> family,
				boolean isServiceTask) {
			super(modelId,
					BPMDocPropertyFactory.ActivityParametersDocProperty
							.computeLabel(property, property.getUUID()),
					family, IPropertyParameter.class, isServiceTask);
			
			// This must match the key suffix used in createRef2MFElem so the property parameter
			// element can be found.
			propertyUUID =
					property.getBORoot().getUUID() + "." + property.getUUID();
		}
		
		/**
		 * Returns "rootUUID.propertyUUID", the suffix appended to the parameter id to form the
		 * lookup key.
		 */
		public String getPropertyUUID() {
			return propertyUUID;
		}
		
		public String toString() {
			return super.toString() + " propertyUUID='" + propertyUUID + "'";
		}
	}
	
	/**
	 * The one group holding every simple parameter; it is labelled "Simple Parameters" and bound
	 * to the node's first simple-parameters element.
	 */
	static final class SimpleParametersModel extends AbstractFamily<SimpleParameterModel> {
		public SimpleParametersModel(String modelId, final ActivityParametersDialogModel root,
				boolean isServiceTask) {
			super(modelId, "Simple Parameters",
					SimpleParameterModel.class, root,
					ISimpleParameters.class, isServiceTask);
		}
		
		/**
		 * The group has no edit policy of its own; setting one throws, and reading one gives "".
		 */
		public final void setEditPolicy(final String editPolicy) {
			throw new RuntimeException("Invalid call");
		}
		
		public final String getEditPolicy() {
			return "";
		}
	}
	
	/**
	 * Models a process parameter with no business-object reference and lives inside the
	 * simple-parameters group.
	 */
	static final class SimpleParameterModel extends AbstractChild implements
			IParameterReferencer {
		private final String parameterId;
		private final String parameterName;
		
		public SimpleParameterModel(String modelId, final IParameter parameter,
				final IFamily<? extends IChild> family,
				boolean isServiceTask) {
			
			super(
					modelId,
					BPMDocPropertyFactory.ActivityParametersDocProperty.computeLabel(
							parameter, parameter.valueOf("@id")),
					family, ISimpleParameter.class, isServiceTask);
			
			// The parameter id is the key that pass one uses to find the stored element and that
			// pass two looks up in @parameterOrder.
			this.parameterId = parameter.valueOf("@id");
			this.parameterName = parameter.valueOf("@name");
		}
		
		public String getParameterId() {
			return parameterId;
		}
		
		public String getParameterName() {
			return parameterName;
		}
		
		public String toString() {
			return super.toString() + " parameterName='" + parameterName + "'";
		}
	}
	
	/**
	 * A group for a business-object parameter whose children are the object's properties, as
	 * resolved when the model was built.
	 */
	static final class BusinessObjectParameterModel extends
			AbstractFamily<PropertyParameterModel> implements IParameterReferencer {
		private final String parameterId;
		private final String parameterName;
		
		public BusinessObjectParameterModel(String modelId, final IParameter parameter,
				final ActivityParametersDialogModel root, boolean isServiceTask) {
			super(modelId,
					BPMDocPropertyFactory.ActivityParametersDocProperty.computeLabel(
							parameter, parameter.valueOf("@id")),
					PropertyParameterModel.class, root,
					IBusinessObjectParameter.class, isServiceTask);
			
			parameterId = parameter.valueOf("@id");
			parameterName = parameter.valueOf("@name");
		}
		
		public String getParameterId() {
			return parameterId;
		}
		
		public String getParameterName() {
			return parameterName;
		}
		
		/**
		 * Places the parameter name before the list of children instead of after it.
		 */
		public String toString() {
			return super.modelToString() + " parameterName='" + parameterName
					+ "'" + childrenToString();
		}
	}
}
