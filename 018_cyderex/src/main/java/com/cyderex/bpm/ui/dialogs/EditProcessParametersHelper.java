/*
 * Supplies a multi-edit dialog with one editable row per parameter of a process and writes each
 * edited row back onto a new model element. createEditChildInfoList snapshots the existing
 * parameters into EditParameterInfo objects, and createNewEditChildInfo adds blank rows. Each row
 * keeps its edits in plain fields until fill copies them, with new case-value and comment
 * children, onto the element it is handed. New rows draw ids from the root's id provider, and
 * generatedIdSet stops two new rows made by the same helper from receiving the same id.
 */
package com.cyderex.bpm.ui.dialogs;

import com.cyderex.bpm.core.BPMCommentProvider;
import com.cyderex.bpm.core.BPMHelper;
import com.cyderex.bpm.core.operations.ClipboardUUIDBOsRefsAttributeDescriptor;
import com.cyderex.bpm.core.operations.ParameterClipboardHandler;
import com.cyderex.bpm.model.ICaseValue;
import com.cyderex.bpm.model.IFlowConnector;
import com.cyderex.bpm.model.IGateway;
import com.cyderex.bpm.model.IParameter;
import com.cyderex.bpm.model.IParameters;
import com.cyderex.bpm.model.IProcess;
import com.cyderex.bpm.ui.viewers.BPMElementLabelProvider;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.operations.CreateMFOperation;
import com.cyderex.commons.mf.ui.commands.AbstractEditChildrenCommand;
import com.cyderex.commons.mf.ui.dialogs.AbstractMultiEditDialog;
import com.cyderex.commons.startup.commons.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

public class EditProcessParametersHelper implements AbstractMultiEditDialog.Helper {
	private final IProcess process;
	/**
	 * Shared by every new row this helper creates; ids already handed out are passed to
	 * getFirstFreeId as exclusions, because none of them exists in the model yet.
	 */
	private final Set<String> generatedIdSet = new HashSet<String>();
	private final String[] types;

	public EditProcessParametersHelper(IProcess process) {
		super();
		this.process = process;
		// Same array that getIndexType and setIndexType index into, so a dialog index and a type
		// string map to each other.
		this.types = ParameterClipboardHandler.TYPES;
	}

	public Object getElement() {
		return process;
	}

	public void inputChanged(List elemList, List changeInfoList) {
		// do nothing
	}

	public String[] getTypes() {
		return types;
	}

	public List<? extends AbstractEditChildrenCommand.EditChildInfo> createEditChildInfoList() {
		List<EditParameterInfo> list = new ArrayList<EditParameterInfo>();
		List<IParameter> params = new ArrayList<IParameter>();
		// Resolves the ids held in the process's @parameterOrder attribute to elements; the cast
		// to MFElement is needed to reach getElementsById.
		List<IMFElement> elems = ((MFElement)process.getRootElement()).getElementsById(process
				.valueOf("@parameterOrder"));
		for (IMFElement elem : elems) {
			params.add((IParameter) elem);
		}
		IParameters paramters = process.getParameters();
		if (paramters != null) {
			for (IParameter param : paramters.getParameterList()) {
				if (!params.contains(param))
					params.add(param);
			}
		}
		for (IParameter param : params) {
			list.add(new EditParameterInfo(param));
		}
		return list;
	}

	/**
	 * The data argument is ignored; every new row starts from the defaults set in the
	 * constructor's null branch.
	 */
	public AbstractEditChildrenCommand.EditChildInfo createNewEditChildInfo(Object data) {
		return new EditParameterInfo(null);
	}

	/**
	 * Editable copy of one parameter, or of a new one when built from null, kept apart from the
	 * model until fill is called.
	 */
	public final class EditParameterInfo implements AbstractEditChildrenCommand.EditMFChildInfo {
		private final String id;
		private final String uuid;
		private String name;
		private String type;
		private boolean multipleSelectionPolocy;
		private final List<String> caseValues = new ArrayList<String>();
		private String businessObjectUUIDRef;
		private String businessObjectLabel;
		private boolean multipleEditPolocy;
		private String comment;
		/**
		 * Fixed at construction: true when literal gateways that test this parameter offer more
		 * than one distinct value; used by canHaveSelectionPolicy.
		 */
		private final boolean hasBaseCaseValues;

		private EditParameterInfo(IParameter parameter) {
			super();
			if (parameter != null) {
				id = parameter.valueOf("@id");
				uuid = parameter.valueOf("@uuid");
				name = parameter.valueOf("@name");
				type = parameter.valueOf("@type");
				multipleSelectionPolocy = "multiple".equals(parameter
						.valueOf("@selectionPolicy"));
				multipleEditPolocy = "multiple".equals(parameter
						.valueOf("@editPolicy"));
				// @caseValueOrder is split on whitespace; ids with no matching element are skipped
				// and a repeated value is kept once, at its first position.
				for (String caseValueId : StringUtils.split(parameter
						.valueOf("@caseValueOrder"))) {
					IMFElement caseValue = parameter.getElementById(caseValueId);
					if (caseValue != null) {
						String value = caseValue.valueOf("@value");
						if (!caseValues.contains(value)) {
							caseValues.add(value);
						}
					}
				}
				setBusinessObjectUUIDRef(parameter.valueOf("@businessObject"));
				// The comment text is read through an XPath string() around the provider's comment
				// path; empty or whitespace-only text becomes "".
				String txt = StringUtils.defaultIfEmpty(parameter
						.valueOf("string("
								+ BPMCommentProvider.INSTANCE
										.getGraphicalCommentXPath(parameter
												.getRootElement()) + ")"), "");
				txt = StringUtils.isWhitespace(txt) ? "" : txt;
				comment = txt;

				List<String> values = new ArrayList<String>();

				// This local shadows the helper's process field and is the parameter's own owner
				// process.
				IProcess process = BPMHelper.getOwnerProcess(parameter);
				String paramId = parameter.valueOf("@id");
				// Only Exclusive and Inclusive gateways whose conditionType is Literal and whose
				// @parameters equals this id exactly are matched.
				List<IGateway> gateways = process.selectElements(".//ExclusiveGateway[@conditionType = 'Literal' and @parameters = '"
						+ paramId + "' ]");
				gateways.addAll(process.selectElements(".//InclusiveGateway[@conditionType = 'Literal' and @parameters = '"
								+ paramId + "' ]"));
				for (IGateway g : gateways) {
					List<IFlowConnector> fcList = g.getOutgoingFlowConnectorList();
					for (IFlowConnector fc : fcList) {
						// A connector's Expression text is used, or its name when that is empty,
						// split on "|". Example: connectors "a|b" and "b|c" yield a, b, c, three
						// distinct values, so hasBaseCaseValues is true.
						String value = StringUtils.defaultIfEmpty(
								fc.valueOf("Expression"),
								fc.valueOf("@name")).trim();
						for (String str : StringUtils.split(value, "|")) {
							if (!values.contains(str)) {
								values.add(str);
							}
						}
					}
				}
				this.hasBaseCaseValues = values.size() > 1;
			} else {
				IMFRootElement rootElement = process.getRootElement();
				// The first free id based on the process id, skipping ids given to earlier new
				// rows; its number also forms the default name, the generic parameter label
				// followed by that number.
				Pair<String, Integer> id = rootElement
						.getIdProvider()
						.getFirstFreeId(process.valueOf("@id"),
								IParameter.class, generatedIdSet, false);
				this.id = id.first;
				// Left null so fill computes a uuid for the new element.
				this.uuid = null;
				generatedIdSet.add(this.id);
				this.name = BPMElementLabelProvider
						.getGenericText(IParameter.class) + " " + id.second;
				this.type = "string";
				this.multipleSelectionPolocy = false;
				this.multipleEditPolocy = false;
				setBusinessObjectUUIDRef(null);
				this.comment = "";
				this.hasBaseCaseValues = false;
			}
		}

		public boolean isReserved() {
			return false;
		}

		/**
		 * Never returns null; a missing id reads as "".
		 */
		public String getId() {
			return StringUtils.defaultString(this.id);
		}

		/**
		 * Uses only the id, while equals compares every editable field; objects that are equal
		 * share an id, so the two stay consistent.
		 */
		@Override
		public int hashCode() {
			return this.id.hashCode();
		}

		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof EditParameterInfo)) {
				return false;
			}
			EditParameterInfo editParameterInfo = (EditParameterInfo) obj;
			if (!ObjectUtils.equals(getId(), editParameterInfo.getId())) {
				return false;
			}
			if (!ObjectUtils.equals(getName(), editParameterInfo.getName())) {
				return false;
			}
			if (!ObjectUtils.equals(getType(), editParameterInfo.getType())) {
				return false;
			}
			if (isMultipleSelectionPolicy() != editParameterInfo
					.isMultipleSelectionPolicy()) {
				return false;
			}
			if (!ObjectUtils.equals(getCaseValues(),
					editParameterInfo.getCaseValues())) {
				return false;
			}
			if (!ObjectUtils.equals(getBusinessObjectUUIDRef(),
					editParameterInfo.getBusinessObjectUUIDRef())) {
				return false;
			}
			if (isMultipleEditPolicy() != editParameterInfo
					.isMultipleEditPolicy()) {
				return false;
			}
			if (!ObjectUtils.equals(getComment(), editParameterInfo
					.getComment())) {
				return false;
			}
			return true;
		}

		@Override
		public String toString() {
			return this.getClass().getSimpleName() + "   id='" + id + "'"
					+ "   name='" + getName() + "'" + "   type='" + getType()
					+ "   multipleSelectionPolicy='"
					+ isMultipleSelectionPolicy() + "'" + "   caseValues='"
					+ StringUtils.join(getCaseValues(), ' ') + "'"
					+ "   businessObject='" + getBusinessObjectUUIDRef() + "'"
					+ "   multipleEditPolicy='" + isMultipleEditPolicy() + "'"
					+ "   comment='" + getComment() + "'";
		}

		public String getName() {
			return StringUtils.defaultString(this.name);
		}

		public String getType() {
			return StringUtils.defaultString(this.type);
		}

		public boolean isMultipleSelectionPolicy() {
			return this.multipleSelectionPolocy;
		}

		public String getBusinessObjectUUIDRef() {
			return businessObjectUUIDRef;
		}

		public String getBusinessObjectLabel() {
			return businessObjectLabel;
		}

		/**
		 * Read-only view; changes must go through setCaseValues.
		 */
		public List<String> getCaseValues() {
			return Collections.unmodifiableList(this.caseValues);
		}

		public boolean isMultipleEditPolicy() {
			return multipleEditPolocy;
		}

		public String getComment() {
			return StringUtils.defaultString(this.comment);
		}

		public void setName(String newName) {
			this.name = StringUtils.defaultString(newName);
		}

		public void setType(String newType) {
			this.type = StringUtils.defaultString(newType);
		}

		public void setMultipleSelectionPolicy(boolean multipleSelection) {
			this.multipleSelectionPolocy = multipleSelection;
		}

		public void setMultipleEditPolicy(boolean multipleEditPolocy) {
			this.multipleEditPolocy = multipleEditPolocy;
		}

		/**
		 * Replaces the whole list; null input clears it, and null or empty entries are dropped,
		 * but duplicates are not removed here as they are in the constructor.
		 */
		public void setCaseValues(List<String> newValues) {
			this.caseValues.clear();
			if (newValues != null) {
				for (String newValue : newValues) {
					if (!StringUtils.isEmpty(newValue)) {
						this.caseValues.add(newValue);
					}
				}
			}
		}

		/**
		 * The label is recomputed on every call so it always matches the stored reference; null is
		 * stored as "".
		 */
		public void setBusinessObjectUUIDRef(String newBOUUIDRef) {
			String businessObjectUUIDRef = StringUtils.defaultString(newBOUUIDRef);
			
			this.businessObjectUUIDRef = businessObjectUUIDRef;
			this.businessObjectLabel = ClipboardUUIDBOsRefsAttributeDescriptor.UUID_LABEL_PROVIDER
					.getUserFriendlyLabel(businessObjectUUIDRef, null, null);
		}

		public void setComment(String comment) {
			this.comment = StringUtils.defaultString(comment);
		}

		/**
		 * Returns -1 when the current type is not one of TYPES.
		 */
		public int getIndexType() {
			String type = getType();
			return ArrayUtils.indexOf(ParameterClipboardHandler.TYPES, type);
		}

		/**
		 * An out-of-range index leaves the type unchanged.
		 */
		public void setIndexType(int indexType) {
			if (indexType < 0 || indexType >= ParameterClipboardHandler.TYPES.length) {
				return;
			}
			String newType = ParameterClipboardHandler.TYPES[indexType];
			setType(newType);
		}

		/**
		 * Writes this row onto a new element. Id, name, type, business object and comment are
		 * written only when non-empty, and each policy only when it is multiple; otherwise the
		 * attribute is left absent.
		 */
		public void fill(Object newElem) {
			MFElement elem = (MFElement) newElem;
			if (!StringUtils.isEmpty(getId())) {
				elem.setAttribute("id", getId());
			}
			String newUUID = uuid;
			// Existing parameters keep their uuid; new rows get one computed from the target
			// element.
			if (newUUID == null) {
				newUUID = BPMHelper.computeUUID(elem);
			}
			elem.setAttribute("uuid", newUUID);
			if (!StringUtils.isEmpty(getName())) {
				elem.setAttribute("name", getName());
			}
			if (!StringUtils.isEmpty(getType())) {
				elem.setAttribute("type", getType());
			}
			if (this.isMultipleSelectionPolicy()) {
				elem.setAttribute("selectionPolicy", "multiple");
			}
			if (this.isMultipleEditPolicy()) {
				elem.setAttribute("editPolicy", "multiple");
			}
			List<String> caseValueIds = new ArrayList<String>();
			// Each case value becomes a fresh child with a newly allocated id, even for values
			// read from an existing parameter; @caseValueOrder records those child ids in list
			// order.
			for (String newValue : caseValues) {
				MFElement caseValueNode = (MFElement) createCaseValueNode(
						newValue, elem, process.getRootElement());
				elem.addChild(caseValueNode, null);
				caseValueIds.add(caseValueNode.valueOf("@id"));
			}
			if (!caseValueIds.isEmpty()) {
				elem.setAttribute("caseValueOrder", StringUtils.join(
						caseValueIds, ' '));
			}
			if (!StringUtils.isEmpty(getBusinessObjectUUIDRef())) {
				elem.setAttribute("businessObject", getBusinessObjectUUIDRef());
			}
			if (!StringUtils.isEmpty(getComment())) {
				// The provider builds the comment node for this element; its text is set before
				// the node is attached.
				MFElement commentNode = (MFElement) BPMCommentProvider.INSTANCE
						.createNewGraphicalComment(elem,
								process.getRootElement()).elementToAdd;
				commentNode.setText(getComment());
				elem.addChild(commentNode, null);
			}
		}

		/**
		 * A boolean type or a business object reference rules out a selection policy. Otherwise
		 * more than one value is needed, from gateway branches or from the row's own case values.
		 * Example: type "string", no business object and case values [a, b] give true; a single
		 * case value with no gateways gives false.
		 */
		public final boolean canHaveSelectionPolicy() {
			if ("boolean".equals(getType())
					|| !StringUtils.isEmpty(getBusinessObjectUUIDRef())) {
				return false;
			} else {
				if (hasBaseCaseValues) {
					return true;
				}
				if (getCaseValues().size() > 1) {
					return true;
				}
				return false;
			}
		}

		/**
		 * An edit policy is allowed only when a business object reference is set.
		 */
		public final boolean canHaveEditPolicy() {
			return !StringUtils.isEmpty(getBusinessObjectUUIDRef());
		}
	}

	/**
	 * Creates an ICaseValue element in the parent's model, gives it the first free id based on the
	 * parent's id and sets its value; the caller must attach it to the parent.
	 */
	public static final IMFElement createCaseValueNode(String value,
			IMFElement parent, IMFRootElement rootElement) {
		MFElement caseValueNode = (MFElement) new CreateMFOperation(
				ICaseValue.class, parent.getModelId()).execute();
		String id = rootElement.getIdProvider()
				.getFirstFreeId(parent.valueOf("@id"),
						caseValueNode.getPublicType(), null, true).first;
		caseValueNode.setAttribute("id", id);
		caseValueNode.setAttribute("value", value);
		return caseValueNode;
	}
}
