/*
 * Holds the model behind a multi-edit dialog for the field children of an entry-style unit.
 * createEditChildInfoList reads the existing fields in @fieldOrder order, appends any unlisted
 * ones, and wraps each in an EditFieldInfo snapshot. createNewEditChildInfo builds a snapshot for
 * a field not yet in the model, with an id drawn from the project's id provider. Each snapshot
 * holds editable attribute values and ordered slot infos, and fill writes them onto a new element.
 * The type index methods map the field's type and subType to positions in the parallel arrays of
 * typeInfo.
 */
package com.cyderex.ide.ui.dialogs;

import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.commands.AbstractEditChildrenCommand;
import com.cyderex.commons.mf.ui.dialogs.AbstractMultiEditDialog;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.ide.core.DataModelHelper;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.core.WebMLCommentProvider;
import com.cyderex.ide.model.ISubUnit;
import com.cyderex.ide.model.IUnit;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.properties.items.ContentTypePropertyItem;
import com.cyderex.ide.ui.properties.items.TypePropertyItem;
import com.cyderex.ide.ui.viewers.WebMLTreeChildrenComparator;
import com.cyderex.ide.units.core.ISubUnitType;
import com.cyderex.ide.units.core.IUnitType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.Assert;
import org.eclipse.swt.graphics.Image;

public class EditEntryUnitHelper implements AbstractMultiEditDialog.Helper {
	/**
	 * Maps the three field element names to display labels and icons; the icon lookup runs once,
	 * when the enum class is initialised.
	 */
	public static enum FIELD_QUALIFIED_NAME {
		FIELD("Field", "Field"),
		SELECTION_FIELD("SelectionField", "Selection Field"),
		MULTI_SELECTION_FIELD("MultiSelectionField", "Multi Selection Field");
		
		public final String qualifiedName;
		public final String label;
		public final Image icon;
		
		private FIELD_QUALIFIED_NAME(String qualifiedName, String label) {
			this.qualifiedName = qualifiedName;
			this.label = label;
			// Looks the type up by a path such as "EntryUnit/SelectionField" and calls getIcon on
			// the result directly.
			this.icon = UnitHelper.getTypeByName("EntryUnit/" + qualifiedName, null).getIcon();
		}

		/**
		 * Linear search over the three constants; any other element name, such as "Slot", yields
		 * null.
		 */
		public static FIELD_QUALIFIED_NAME get(String qualifiedName) {
			for (FIELD_QUALIFIED_NAME s : FIELD_QUALIFIED_NAME.values()) {
				if (s.qualifiedName.equals(qualifiedName)) {
					return s;
				}
			}
			return null;
		}
	};
	
	/**
	 * Evaluates to "Field|SelectionField|MultiSelectionField", an XPath union that selects all
	 * three kinds of field children.
	 */
	public static final String ALL_FIELDS_XPATH = FIELD_QUALIFIED_NAME.FIELD.qualifiedName
			+ '|'
			+ FIELD_QUALIFIED_NAME.SELECTION_FIELD.qualifiedName
			+ '|'
			+ FIELD_QUALIFIED_NAME.MULTI_SELECTION_FIELD.qualifiedName
			;
	
	/**
	 * Ids handed out to new fields by this helper; every EditFieldInfo created here passes it to
	 * the id provider and adds its own id.
	 */
	private final Set<String> generatedIdSet = new HashSet<String>();
	/**
	 * Returned by its getter as the live set, not a copy, so callers can add to it.
	 */
	private final Set<String> generatedSlotIdSet = new HashSet<String>();
	private final Set<String> generatedValidationRuleIdSet = new HashSet<String>();
	
	private final IUnit entryUnit;
	private final IUnitType entryUnitType;
	private final boolean isEntryUnit;
	private final TypePropertyItem.Info typeInfo;
	
	public EditEntryUnitHelper(IUnit entryUnit) {
		this.entryUnit = entryUnit;
		this.entryUnitType = UnitHelper.getUnitType(entryUnit);
		// True only when the unit's element name is exactly "EntryUnit".
		this.isEntryUnit = entryUnit.getQName().getQualifiedName().equals("EntryUnit");
		// Supplies the parallel arrays types, subTypes and comboInput that the type index methods
		// index into.
		this.typeInfo = TypePropertyItem.getInfo(entryUnit.getRootElement(), null);
	}
	
	@Override
	public void inputChanged(List oldInput, List newInput) {
	}
	
	@Override
	public Object getElement() {
		return entryUnit;
	}
	
	public IUnitType getUnitType() {
		return entryUnitType;
	}
	
	public boolean isEntryUnit() {
		return isEntryUnit;
	}
	
	public TypePropertyItem.Info getTypeInfo() {
		return typeInfo;
	}
	
	public Set<String> getGeneratedSlotIdSet() {
		return generatedSlotIdSet;
	}
	
	public Set<String> getGeneratedValidationRuleIdSet() {
		return generatedValidationRuleIdSet;
	}
	
	@Override
	public List<? extends AbstractEditChildrenCommand.EditChildInfo> createEditChildInfoList() {
		List<EditFieldInfo> list = new ArrayList<EditFieldInfo>();
		List<ISubUnit> fields = new ArrayList<ISubUnit>();
		// @fieldOrder holds field ids; elements that resolve but are not ISubUnit are dropped.
		List<IMFElement> elems = 
			((MFElement) entryUnit.getRootElement()).getElementsById(entryUnit.valueOf("@fieldOrder"));
		for (IMFElement elem : elems) {
			if (elem instanceof ISubUnit) {
				fields.add((ISubUnit) elem);
			}
		}
		
		List<ISubUnit> noOrderedFields = new ArrayList<ISubUnit>();
		
		// Fields missing from @fieldOrder are appended in selection order; e.g. order "f2 f1" with
		// fields f1, f2, f3 gives f2, f1, f3.
		for (IMFElement elem : entryUnit.selectElements(EditEntryUnitHelper.ALL_FIELDS_XPATH)) {
			if (!fields.contains(elem) && elem instanceof ISubUnit) {
				noOrderedFields.add((ISubUnit) elem);
			}
		}
		
		fields.addAll(noOrderedFields);
		
		for (ISubUnit field : fields) {
			list.add(new EditFieldInfo(field));
		}
		return list;
	}

	@Override
public AbstractEditChildrenCommand.EditChildInfo createNewEditChildInfo(Object data) {
	// A null data object creates no child.
	if (data == null) {
		return null;
	}
	
	// Any other data type throws ClassCastException here.
	FieldCreationData fieldCreationData = (FieldCreationData) data;
	
	return new EditFieldInfo(null, fieldCreationData.subUnitType);
}
	
	public static final class FieldCreationData {
		public final ISubUnitType subUnitType;
		
		public FieldCreationData(ISubUnitType subUnitType) {
			this.subUnitType = subUnitType;
		}
	}
	
	// EDIT FIELD
	
	public final class EditFieldInfo implements AbstractEditChildrenCommand.EditMFChildInfo {
		private final String id;
		private String name;
		/**
		 * Public and mutable; null when the element name matches none of the three constants.
		 */
		public FIELD_QUALIFIED_NAME qualifiedName;
		private String type;
		private String subType;
		private String contentType;
		private boolean preloaded;
		private boolean modifiable;
		private boolean hidden;
		private boolean splitOutput;
		private String preselectValue;
		private String comment;
		
		/**
		 * Each field info owns its own slot helper, bound to this info and to the unit's root
		 * element.
		 */
		public final EditSlotsHelper editSlotsHelper = new EditSlotsHelper(this, entryUnit.getRootElement());
		
		/**
		 * Replaced with an unmodifiable wrapper at the end of the constructor and in
		 * setSlotInfoList.
		 */
		private List<EditSlotsHelper.EditSlotInfo> slotInfoList = new ArrayList<EditSlotsHelper.EditSlotInfo>();
		
		private ISubUnitType subUnitType; 
		
		
		
		private EditFieldInfo(ISubUnit field) {
			// Java requires this(...) first, so the sub-unit type is derived before the null
			// assertion below can run.
			this(field, UnitHelper.getSubUnitType(field));
			
			Assert.isNotNull(field);
			
		}
		
		/**
		 * Takes one of two paths: copy the values of an existing field, or set defaults for a new
		 * one when field is null.
		 */
		private EditFieldInfo(ISubUnit field, ISubUnitType subUnitType) {
			this.subUnitType = subUnitType;
			
			if (field != null) {
				this.id = field.valueOf("@id");
				this.name = field.valueOf("@name");
				this.type = field.valueOf("@type");
				this.subType = field.valueOf("@subType");
				this.contentType = field.valueOf("@contentType");
				// Flags are true only for the exact string "true"; any other value gives false.
				this.preloaded = "true".equals(field.valueOf("@preloaded"));
				this.modifiable = "true".equals(field.valueOf("@modifiable"));
				this.hidden = "true".equals(field.valueOf("@hidden"));
				this.preselectValue = field.valueOf("@preselectValue");
				this.splitOutput = "true".equals(field.valueOf("@splitOutput"));
				this.qualifiedName = FIELD_QUALIFIED_NAME.get(field.getQName().getQualifiedName());
				
				// Wrapping the comment XPath in string(...) makes valueOf return its text content;
				// whitespace-only text is then collapsed to "".
				String txt = StringUtils.defaultIfEmpty(field.valueOf("string(" + WebMLCommentProvider.INSTANCE.getGraphicalCommentXPath(entryUnit.getRootElement()) + ")"), "");
				txt = StringUtils.isWhitespace(txt) ? "" : txt; 
				this.comment = txt;

				// order slots
				List<ISubUnit> slots = new ArrayList<ISubUnit>();
				// Ids in @slotOrder that do not resolve to a Slot child of this field are skipped.
				for (String slotId : StringUtils.split(field.valueOf("@slotOrder"))) {
					IMFElement child = field.getElementById(slotId);
					if (child instanceof ISubUnit && child.getQName().getQualifiedName().equals("Slot")) {
						slots.add((ISubUnit) child);
					}
				}
				List<ISubUnit> missingSlots = new ArrayList<ISubUnit>();
				// Slots left out of @slotOrder are sorted with the tree comparator and placed
				// after the ordered ones.
				for (IMFElement child : field.selectElements("Slot")) {
					if (child instanceof ISubUnit && !slots.contains(child)) {
						missingSlots.add((ISubUnit) child);
					}
				}
				Collections.sort(missingSlots, WebMLTreeChildrenComparator.INSTANCE);
				slots.addAll(missingSlots);
				// ~order slots
				
				for (ISubUnit slot : slots) {
					// The qualified inner-class creation binds each slot info to this field's own
					// slot helper.
					slotInfoList.add(editSlotsHelper.new EditSlotInfo(slot));
				}
				
			} 
			else {
				IWebProject webProject = entryUnit.getWebProject();
				
				// The pair carries the new id and a number. With a name prefix of "field" and
				// number 3, the default name would be "field3".
				Pair<String,Integer> id = webProject.getIdProvider().getFirstFreeId(entryUnit.valueOf("@id"), subUnitType.getIdPrefix(), generatedIdSet, false);
				this.id = id.first;
				this.qualifiedName = FIELD_QUALIFIED_NAME.get(subUnitType.getElementName());
				// Records the id so the next new field created through this helper passes it in as
				// already used.
				generatedIdSet.add(this.id);
				
				this.name = subUnitType.getNamePrefix() + id.second;
				// Defaults for a new field: type "string", modifiable true, every other value
				// empty or false, and no slots.
				this.type = "string";
				this.subType = "";
				this.contentType = "";
				this.preloaded = false;
				this.modifiable = true;
				this.hidden = false;
				this.preselectValue = "";
				this.splitOutput = false;
				this.comment = "";
			} 
			
			// On the new-field path the wrapped list is empty.
			this.slotInfoList = Collections.unmodifiableList(this.slotInfoList);
		}

		public ISubUnitType getSubUnitType() {
			return subUnitType;
		}
		
		/**
		 * Gives callers access to the enclosing helper's shared state, such as typeInfo and the id
		 * sets.
		 */
		public EditEntryUnitHelper getEditEntryUnitHelper() {
			return EditEntryUnitHelper.this;
		}
		
		@Override
		public boolean isReserved() {
			return false;
		}
		
		@Override
		public String getId() {
			// Most string getters map null to "", so equals and fill compare and test "" rather
			// than null.
			return StringUtils.defaultString(id);
		}
		
		@Override
		public int hashCode() {
			return id.hashCode();
		}
		
		@Override
		public boolean equals(Object obj) {
			// Two infos with the same id still differ if any attribute, the comment or the slot
			// list differs.
			if (!(obj instanceof EditFieldInfo)) {
				return false;
			}
			EditFieldInfo editEntryUnitFieldInfo = (EditFieldInfo) obj;
			if (!ObjectUtils.equals(this.getId(), editEntryUnitFieldInfo.getId())) {
				return false;
			}
			if (!ObjectUtils.equals(this.getName(), editEntryUnitFieldInfo.getName())) {
				return false;
			}
			if (!ObjectUtils.equals(this.getType(), editEntryUnitFieldInfo.getType())) {
				return false;
			}
			if (!ObjectUtils.equals(this.getSubType(), editEntryUnitFieldInfo.getSubType())) {
				return false;
			}
			if (!ObjectUtils.equals(this.getContentType(), editEntryUnitFieldInfo.getContentType())) {
				return false;
			}
			if (this.isPreloaded() != editEntryUnitFieldInfo
					.isPreloaded()) {
				return false;
			}
			if (this.isModifiable() != editEntryUnitFieldInfo
					.isModifiable()) {
				return false;
			}
			if (this.isHidden() != editEntryUnitFieldInfo.isHidden()) {
				return false;
			}
			if (!ObjectUtils.equals(this.getPreselectValue(),
					editEntryUnitFieldInfo.getPreselectValue())) {
				return false;
			}
			if (this.isSplitOutput() != editEntryUnitFieldInfo
					.isSplitOutput()) {
				return false;
			}
			if (!ObjectUtils.equals(this.getComment(),
					editEntryUnitFieldInfo.getComment())) {
				return false;
			}
			// List equality compares the slot infos element by element, in order.
			if (!ObjectUtils.equals(this.getSlotInfoList(),
					editEntryUnitFieldInfo.getSlotInfoList())) {
				return false;
			}
			return true;
		}
		
		@Override
		public String toString() {
			return this.getClass().getSimpleName() + "   id='" + this.id + "'   name='" + this.getName()
				+ "'   comment='" + this.getComment() + "'";
		}

		public String getName() {
			return StringUtils.defaultString(name);
		}

		public FIELD_QUALIFIED_NAME getQualifiedName() {
			return qualifiedName;
		}

		public String getType() {
			return StringUtils.defaultString(type);
		}

		public String getSubType() {
			return StringUtils.defaultString(subType);
		}

		public String getContentType() {
			return StringUtils.defaultString(contentType);
		}

		public boolean isPreloaded() {
			return preloaded;
		}

		public boolean isModifiable() {
			return modifiable;
		}

		public boolean isHidden() {
			return hidden;
		}

		public String getPreselectValue() {
			return preselectValue;
		}

		public boolean isSplitOutput() {
			return splitOutput;
		}

		public String getComment() {
			return StringUtils.defaultString(comment);
		}

		public List<EditSlotsHelper.EditSlotInfo> getSlotInfoList() {
			return slotInfoList;
		}
		
		public void setName(String name) {
			// Setters store "" in place of null.
			this.name = StringUtils.defaultString(name);
		}
		
		public void setQualifiedName(FIELD_QUALIFIED_NAME qualifiedName) {
			this.qualifiedName = qualifiedName;
		}

		public void setType(String type) {
			this.type = StringUtils.defaultString(type);
		}

		public void setSubType(String subType) {
			this.subType = StringUtils.defaultString(subType);
		}

		public void setContentType(String contentType) {
			this.contentType = StringUtils.defaultString(contentType);
		}

		public void setPreloaded(boolean preloaded) {
			this.preloaded = preloaded;
		}

		public void setModifiable(boolean modifiable) {
			this.modifiable = modifiable;
		}

		public void setHidden(boolean hidden) {
			this.hidden = hidden;
		}

		public void setPreselectValue(String preselectValue) {
			this.preselectValue = StringUtils.defaultString(preselectValue);
		}

		public void setSplitOutput(boolean splitOutput) {
			this.splitOutput = splitOutput;
		}

		public void setComment(String comment) {
			this.comment = StringUtils.defaultString(comment);
		}

		public void setSlotInfoList(List<EditSlotsHelper.EditSlotInfo> slotInfoList) {
			// The caller's list is wrapped as a view, so later changes to that list stay visible
			// through this info.
			this.slotInfoList = Collections.unmodifiableList(slotInfoList);
		}
		
		/**
		 * A non-empty subType is searched in typeInfo.subTypes; otherwise type is searched in
		 * typeInfo.types. Returns -1 when not found.
		 */
		public int getIndexType() {
			String type = this.getType();
			String subType = this.getSubType();
			int newIndex = -1;

			if (!subType.equals("")) {
				newIndex = ArrayUtils.indexOf(typeInfo.subTypes, subType);
			} 
			else {
				newIndex = ArrayUtils.indexOf(typeInfo.types, type);
			}
			
			return newIndex;
		}
		
		/**
		 * Found index gives the combo label. Otherwise the raw values are joined and trimmed, e.g.
		 * type "integer" with subType "" gives "integer".
		 */
		public String getTypeAndSubType() {
			int newIndex = this.getIndexType();
			
			if (newIndex == -1) {
				return (this.getType() + " " + this.getSubType()).trim();
			}
			else {
				return typeInfo.comboInput[newIndex];
			}
		}

		public void setIndexType(int indexType) {
			String[] predefinedTypes = DataModelHelper.ATTR_TYPES;
			int predefinedTypeCount = predefinedTypes.length;
			
			// Negative or out-of-range indexes, and an index equal to the predefined type count,
			// leave every value unchanged.
			if (indexType < 0 || indexType >= typeInfo.types.length
					|| indexType == predefinedTypeCount) {
				return;
			}

			String oldType = this.getType();
			
			String type = typeInfo.types[indexType];
			this.setType(type);
			
			String subType = typeInfo.subTypes[indexType];
			this.setSubType(subType);
			
			String contentType = this.getContentType();
			
			// The content type is kept while the type is unchanged. After a change it is cleared
			// if the new type takes no content types, or if the value is not among those it
			// offers.
			if (!StringUtils.isBlank(contentType) && !oldType.equals(type)) {
				if (!ContentTypePropertyItem.supportContentTypes(type)) {
					this.setContentType("");
				} 
				else {
					String[] availableContentTypes = this.getAvailableContentTypes();
					if (!ArrayUtils.contains(availableContentTypes, contentType)) {
						this.setContentType("");
					}
				}
			}
		}

		public boolean supportContentTypes() {
			return ContentTypePropertyItem.supportContentTypes(this.getType());
		}

		public String[] getAvailableContentTypes() {
			return ContentTypePropertyItem.getAvailableContentTypes(this.getType());
		}

		/**
		 * newElem must be both an ISubUnit and an MFElement, or the casts throw.
		 */
		public void fill(Object newElem) {
			ISubUnit newField = (ISubUnit) newElem;
			MFElement elem = (MFElement) newField;
			
			// Empty values are skipped, so no attribute is written for them.
			if (!StringUtils.isEmpty(this.getId())) {
				elem.setAttribute("id", this.getId());
			}
			if (!StringUtils.isEmpty(this.getName())) {
				elem.setAttribute("name", this.getName());
			}
			if (!StringUtils.isEmpty(this.getType())) {
				elem.setAttribute("type", this.getType());
			}
			if (!StringUtils.isEmpty(this.getSubType())) {
				elem.setAttribute("subType", this.getSubType());
			}
			if (!StringUtils.isEmpty(this.getContentType())) {
				elem.setAttribute("contentType", this.getContentType());
			}
			// Boolean attributes get "true" or null; a false flag passes null rather than "false".
			elem.setAttribute("preloaded", this.isPreloaded() ? "true" : null);
			elem.setAttribute("modifiable", this.isModifiable() ? "true"
					: null);
			elem.setAttribute("hidden", this.isHidden() ? "true" : null);
			if (!StringUtils.isEmpty(this.getPreselectValue())) {
				elem
						.setAttribute("preselectValue", this
								.getPreselectValue());
			}
			elem.setAttribute("splitOutput", this.isSplitOutput() ? "true"
					: null);
			
			
			// Joins the slot ids with spaces, e.g. s1, s2 gives "s1 s2"; the trim removes the
			// trailing space, and slotOrder is omitted when there are no slots.
			StringBuffer sb = new StringBuffer();
			
			for (EditSlotsHelper.EditSlotInfo editSlotInfo : this.getSlotInfoList()) {
				sb.append(editSlotInfo.getId() + ' ');
			}
			
			String newOrder = sb.toString().trim();
			
			if (!StringUtils.isEmpty(newOrder)) {
				elem.setAttribute("slotOrder", newOrder);
			}
			
			
			// Only a non-empty comment is added, as a graphical comment child created from the
			// unit's root element.
			if (!StringUtils.isEmpty(this.getComment())) {
				MFElement commentNode = (MFElement) WebMLCommentProvider.INSTANCE.createNewGraphicalComment(elem, entryUnit.getRootElement()).elementToAdd;
				commentNode.setText(this.getComment());
				elem.addChild(commentNode, null);
			}
			
		}
		
	}
}
