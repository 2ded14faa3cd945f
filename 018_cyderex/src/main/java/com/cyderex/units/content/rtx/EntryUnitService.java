/*
 * Binds a declared entry form to a request-scoped form bean: the constructor parses every child of
 * FormFields into a Field with its Slots and freezes the lookup maps, which are then shared
 * read-only by every other method. On the way in, execute (or executePartial for one name, via
 * computeParameterValue) copies page-context parameters into bean properties, joining slot parts
 * with "|" and deriving value and label lists for selection fields. On the way back, getFieldValue
 * and createXMLFormDocument read submitted properties, turning uploads, clear flags and preloaded
 * data into BLOB objects. resetFormFields, postPopulate and localizeFields maintain the companion
 * properties named by the suffix constants.
 */
package com.cyderex.units.content.rtx;

import com.cyderex.commons.lang.ClassHelper;
import com.cyderex.rtx.RTXBLOBData;
import com.cyderex.rtx.RTXConstants;
import com.cyderex.rtx.RTXContentUnitService;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXFormUnitField;
import com.cyderex.rtx.RTXFormUnitService;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.blob.BLOBHelper;
import com.cyderex.rtx.blob.EmptyBLOBData;
import com.cyderex.rtx.blob.UploadedBLOBData;
import com.cyderex.rtx.core.AbstractService;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.LinkPropagation;
import com.cyderex.rtx.localization.LocalizationHelper;
import com.cyderex.rtx.localization.ValueLocalizer;
import com.cyderex.rtx.validation.ValidationSupport;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.ListUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.struts.upload.FormFile;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class EntryUnitService extends AbstractService implements RTXContentUnitService, RTXFormUnitService {

	/**
	 * Suffixes appended to a field id to name companion bean properties: "_clear" flags removal of
	 * a BLOB, "_preload" holds already known BLOB data. "|" joins slot parts into one composite
	 * value, so parts "12" and "Berlin" become "12|Berlin". "List" and "LabelList" name the value
	 * and label arrays built for selection fields.
	 */
	protected static String BLOB_CLEAR_SUFFIX = "_clear", BLOB_PRELOAD_SUFFIX = "_preload", VALUES_SEPARATOR = "|",
			VALUE_LIST_SUFFIX = "List", LABEL_LIST_SUFFIX = "LabelList";

	/**
	 * "_locale" names the property that receives a localized copy, "_presel" suffixes page
	 * parameters carrying a pre-selection, and asking getFieldValue for "xmlForm" yields the whole
	 * form as a dom4j document instead of one field.
	 */
	protected static final String LOCALE_SUFFIX = "_locale", PRESEL_SUFFIX = "_presel", XML_FORM_PARAM = "xmlForm";

	/**
	 * Description of one form field, parsed from a dom4j element whose element name is the field
	 * kind; its slots are the parts whose values are concatenated into, or split out of, the field
	 * value.
	 */
	protected static class Field implements RTXFormUnitField {

		/**
		 * The only kinds execute and executePartial act on; an element with any other name is
		 * stored in fields but never processed by them.
		 */
		public static final String TYPE_FIELD = "Field", TYPE_SELECTION_FIELD = "SelectionField",
				TYPE_MULTI_SELECTION_FIELD = "MultiSelectionField";

		public final String fieldType;

		public final String id;

		/**
		 * Null rather than empty when the attribute is missing or empty.
		 */
		public final String indexedListProperty;

		public final String name;

		/**
		 * subType wins over type when present; this is the type handed to the localization
		 * service.
		 */
		public final String type;

		/**
		 * True only for the plain Field kind; hasLocalizedField below records the attribute for
		 * every kind, and localizeFields uses that one so selection labels are localized too.
		 */
		public final boolean localized;

		/**
		 * When set, output slots keep separate "|"-separated positions in the field value instead
		 * of being run together.
		 */
		public final boolean splitOutput;

		public final boolean hasLocalizedField;

		public final List slots;

		public final List outputSlots;

		/**
		 * Default pre-selection used by selection fields when no parameter supplies one; null when
		 * the attribute is missing or empty.
		 */
		public final String value;

		/**
		 * Marker for a selection whose only row was built from static slot values, see
		 * processMultiValueFieldContent.
		 */
		public final String emptyValue;

		public final RTXFormUnitService service;

		/**
		 * Read from the raw type attribute, not subType, so a subType does not change blob or
		 * boolean handling.
		 */
		public final boolean isBlobField;

		public final boolean isBooleanField;

		/**
		 * Slot id to Slot; with duplicate slot ids the last one is kept.
		 */
		private final Map fieldSlotMap = new HashMap();

		public static class Slot {

			public final String id;

			public final String value;

			public final boolean label;

			public final boolean output;

			/**
			 * Position of this slot inside a split composite value, counting only output slots of
			 * a splitOutput field; -1 otherwise. Slots A(output), B(label), C(output) on a
			 * splitOutput field get 0, -1 and 1.
			 */
			public final int index;

			public Slot(String id, String value, boolean label, boolean output, int index) {
				this.id = id;
				this.value = value;
				this.label = label;
				this.output = output;
				this.index = index;
			}

			public String toString() {
				StringBuffer buf = new StringBuffer(id);
				buf.append(new StringBuffer("[value:").append(value).append("]").toString()); //$NON-NLS-1$ //$NON-NLS-2$
				buf.append(new StringBuffer("[label:").append(label).append(", output:").append(output).append("]") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						.toString());
				return buf.toString();
			}

		}

		/**
		 * Reads all attributes first because the slot loop below depends on splitOutput.
		 */
		Field(Element fieldElement, RTXFormUnitService service) {
			fieldType = fieldElement.getName();
			id = fieldElement.attributeValue("id"); //$NON-NLS-1$
			indexedListProperty = StringUtils.defaultIfEmpty(fieldElement.attributeValue("indexedListProperty"), null); //$NON-NLS-1$
			name = fieldElement.valueOf("@name"); //$NON-NLS-1$
			type = StringUtils.defaultIfEmpty(fieldElement.attributeValue("subType"), //$NON-NLS-1$
					fieldElement.attributeValue("type")); //$NON-NLS-1$
			localized = ("true".equals(fieldElement.attributeValue("localized")) && TYPE_FIELD //$NON-NLS-1$ //$NON-NLS-2$
					.equals(fieldType));
			hasLocalizedField = "true".equals(fieldElement.attributeValue("localized")); //$NON-NLS-1$ //$NON-NLS-2$
			value = StringUtils.defaultIfEmpty((fieldElement.valueOf("@value")), null); //$NON-NLS-1$
			splitOutput = ("true".equals(fieldElement.attributeValue("splitOutput"))); //$NON-NLS-1$ //$NON-NLS-2$
			isBlobField = ("blob".equals(fieldElement.attributeValue("type"))); //$NON-NLS-1$ //$NON-NLS-2$
			isBooleanField = ("boolean".equals(fieldElement.attributeValue("type"))); //$NON-NLS-1$ //$NON-NLS-2$
			this.service = service;

			int index = 0;
			List tempSlots = new ArrayList();
			List tempOutputSlots = new ArrayList();
			String tempEmptyValue = ""; //$NON-NLS-1$
			boolean allStatic = true;
			boolean allSingle = true;
			for (Iterator iterator = fieldElement.elementIterator("Slot"); iterator.hasNext();) { //$NON-NLS-1$
				Element slotElement = (Element) iterator.next();
				String slotId = slotElement.attributeValue("id"); //$NON-NLS-1$
				// A missing value attribute becomes "", so the concatenations below never see
				// null.
				String value = slotElement.attributeValue("value", ""); //$NON-NLS-1$ //$NON-NLS-2$
				boolean outputSlot = ("true".equals(slotElement.attributeValue("output"))); //$NON-NLS-1$ //$NON-NLS-2$
				boolean labelSlot = ("true".equals(slotElement.attributeValue("label"))); //$NON-NLS-1$ //$NON-NLS-2$
				int slotIndex;
				// The running index advances only for output slots of a split field, giving the
				// positions used to split the value later.
				if (splitOutput && outputSlot)
					slotIndex = index++;
				else
					slotIndex = -1;
				Slot slot = new Slot(slotId, value, labelSlot, outputSlot, slotIndex);
				tempSlots.add(slot);
				if (outputSlot)
					tempOutputSlots.add(slot);
				// allStatic stays true only while every slot has a non-empty static value;
				// allSingle stays true only while no static value contains "|".
				allStatic &= !StringUtils.isEmpty(slot.value);
				allSingle &= !StringUtils.contains(slot.value, VALUES_SEPARATOR);
				// Slots with static values "" and "-" give tempEmptyValue "-", allStatic false and
				// allSingle true, so emptyValue becomes "-"; slots "a" and "b" make allStatic
				// true, so emptyValue is "".
				tempEmptyValue = new StringBuffer(String.valueOf(tempEmptyValue)).append(slot.value).toString();
				fieldSlotMap.put(slotId, slot);
			}
			// Slot lists are read-only after construction; slot order is the document order and
			// decides how parts are joined.
			slots = ListUtils.unmodifiableList(tempSlots);
			outputSlots = ListUtils.unmodifiableList(tempOutputSlots);
			emptyValue = (allSingle && !allStatic) ? tempEmptyValue : ""; //$NON-NLS-1$
		}

		public String getId() {
			return id;
		}

		public String getName() {
			return name;
		}

		public String getType() {
			return type;
		}

		public boolean isLocalized() {
			return localized;
		}

		public String getIndexedListProperty() {
			return indexedListProperty;
		}

		public RTXFormUnitService getUnitService() {
			return service;
		}

		/**
		 * Null for an id that is not a slot of this field.
		 */
		public Slot getSlot(String id) {
			return (Slot) fieldSlotMap.get(id);
		}

		public String toString() {
			StringBuffer buf = new StringBuffer(name);
			buf.append(new StringBuffer("[").append(fieldType).append("]").toString()); //$NON-NLS-1$ //$NON-NLS-2$
			buf.append(new StringBuffer("[id:").append(id).append("]").toString()); //$NON-NLS-1$ //$NON-NLS-2$
			buf.append(new StringBuffer("[type:").append(type).append("]").toString()); //$NON-NLS-1$ //$NON-NLS-2$
			return buf.toString();
		}

	}

	/**
	 * Fields in document order, which is the order execute processes them and
	 * createXMLFormDocument writes them.
	 */
	protected List fields;

	/**
	 * Maps both field ids and slot ids to the owning Field, so any name given to
	 * computeParameterValue or getFieldValue resolves to one field; later puts replace earlier
	 * ones with the same key.
	 */
	protected Map fieldMap;

	/**
	 * Slot id to Slot; containing a name is how callers tell a slot name from a field name.
	 */
	protected Map slotMap;

	protected ValidationSupport validationSupport;

	/**
	 * Builds the field list and both maps from the descriptor, then freezes them, so every later
	 * method shares them read-only.
	 */
	public EntryUnitService(String id, RTXManager mgr, Element descr) throws RTXException {
		super(id, mgr, descr);
		fieldMap = new HashMap();
		slotMap = new HashMap();
		fields = new ArrayList();
		// Every child element of FormFields becomes a Field, whatever its name.
		for (Iterator iter = descr.selectNodes("FormFields/*").iterator(); iter.hasNext();) { //$NON-NLS-1$
			Element fieldElement = (Element) iter.next();
			Field field = new Field(fieldElement, this);
			fields.add(field);
			fieldMap.put(field.id, field);
			for (Iterator iterator = field.slots.iterator(); iterator.hasNext();) {
				Field.Slot slot = (Field.Slot) iterator.next();
				fieldMap.put(slot.id, field);
				slotMap.put(slot.id, slot);
			}
		}
		// From here on the maps and list cannot be modified.
		fieldMap = MapUtils.unmodifiableMap(fieldMap);
		slotMap = MapUtils.unmodifiableMap(slotMap);
		fields = ListUtils.unmodifiableList(fields);
		// Built after the fields exist, with this service as argument; dispose releases it.
		validationSupport = new ValidationSupport(this);
	}

	/**
	 * Runs the per-field step for the named parameter first so the bean reflects the current page
	 * context, then reads it back. For a slot name the field value is split on "|" and the part at
	 * slot.index returned: value "12|Berlin" with index 1 gives "Berlin"; an array value yields
	 * one part per element through extract. For a field name the raw property is returned, or the
	 * preload data for a BLOB field.
	 */
	public Object computeParameterValue(String outputParamName, Map pageContext, Map sessionContext)
			throws RTXException {
		// A slot name also works here because fieldMap maps slot ids to their field.
		executePartial(pageContext, sessionContext, outputParamName);
		Object formBean = getFormBean(pageContext);
		if (formBean == null)
			return null;
		Field.Slot slot = (Field.Slot) slotMap.get(outputParamName);
		if (slot != null) {
			Object value = BeanHelper.getBeanProperty(formBean,
					((Field) fieldMap.get(slot.id)).id, this);
			if (value == null)
				return null;
			String[] values;
			if (value.getClass().isArray()) {
				values = extract(BeanHelper.asStringArray(value), VALUES_SEPARATOR, slot.index);
				return values;
			}
			values = StringUtils.splitPreserveAllTokens(BeanHelper.asString(value), VALUES_SEPARATOR);
			// Splitting that keeps empty tokens keeps positions aligned: "|x" gives ["", "x"], so
			// index 1 is still "x".
			return ArrayUtils.isEmpty(values) ? null : values[slot.index];
		} else {
			Field field = (Field) fieldMap.get(outputParamName);
			// BLOB fields expose the resolved preload data rather than the raw uploaded file.
			if (field.isBlobField) {
				return BeanHelper.getBeanProperty(formBean,
						new StringBuffer(String.valueOf(field.id)).append(BLOB_PRELOAD_SUFFIX).toString(), this);
			}
			return BeanHelper.getBeanProperty(formBean, field.id, this);
		}
	}

	/**
	 * Fills the bean from the page context for every field in order; selection kinds also rebuild
	 * their value and label lists, which executePartial does not do.
	 */
	public Object execute(Map pageContext, Map sessionContext) throws RTXException {
		// While a context is being restored the bean is left exactly as it is.
		if (Boolean.TRUE.equals(pageContext.get("com.cyderex.rtx.RESTORE_CONTEXT"))) //$NON-NLS-1$
			return null;
		Object formBean = getFormBean(pageContext);
		if (formBean != null) {
			for (Iterator iter = fields.iterator(); iter.hasNext();) {
				Field formField = (Field) iter.next();
				if (Field.TYPE_FIELD.equals(formField.fieldType))
					processField(formBean, formField, pageContext);
				else if (Field.TYPE_SELECTION_FIELD.equals(formField.fieldType)) {
					processSelectionField(formBean, formField, pageContext);
					processMultiValueFieldContent(formBean, formField, pageContext);
				} else if (Field.TYPE_MULTI_SELECTION_FIELD.equals(formField.fieldType)) {
					processMultiSelectionField(formBean, formField, pageContext);
					processMultiValueFieldContent(formBean, formField, pageContext);
				}
			}
		}
		return null;
	}

	/**
	 * Same dispatch as execute for the single field owning outputParamName; unknown names do
	 * nothing, and no value or label lists are rebuilt.
	 */
	private void executePartial(Map pageContext, Map sessionContext, String outputParamName) throws RTXException {
		if (Boolean.TRUE.equals(pageContext.get("com.cyderex.rtx.RESTORE_CONTEXT"))) //$NON-NLS-1$
			return;
		Object formBean = getFormBean(pageContext);
		if (formBean != null) {
			Field formField = (Field) fieldMap.get(outputParamName);
			if (formField != null) {
				if (Field.TYPE_FIELD.equals(formField.fieldType))
					processField(formBean, formField, pageContext);
				else if (Field.TYPE_SELECTION_FIELD.equals(formField.fieldType))
					processSelectionField(formBean, formField, pageContext);
				else if (Field.TYPE_MULTI_SELECTION_FIELD.equals(formField.fieldType))
					processMultiSelectionField(formBean, formField, pageContext);
			}
		}
	}

	/**
	 * Joins the slot values into one string and writes it to the field property when a refresh
	 * applies. A field without slots refreshes only on a full form refresh; otherwise any slot
	 * whose parameter needs refresh triggers it.
	 */
	protected void processField(Object formBean, Field field, Map pageContext) throws RTXException {
		boolean refresh = field.slots.isEmpty() && formRefreshRequired(pageContext);
		StringBuffer buf = new StringBuffer();
		for (Iterator iter = field.slots.iterator(); iter.hasNext();) {
			Field.Slot slot = (Field.Slot) iter.next();
			// A non-empty page parameter overrides the slot's static value.
			String slotValue = StringUtils.defaultIfEmpty(BeanHelper.asString(pageContext
					.get(slot.id)), slot.value);
			// Returning here leaves the bean untouched, including the blob clear flag below.
			if (isRedirectValue(slotValue))
				// Aborts processing and proceeds
				// with the redirection instead
				return;
			if (slotValue != null)
				buf.append(slotValue);
			refresh |= parameterRefreshRequired(slot.id, pageContext);
		}
		// Each run that gets this far resets the clear flag, so a removal request does not carry
		// over.
		if (field.isBlobField)
			BeanHelper.setBeanProperty(formBean, new StringBuffer(String.valueOf(field.id))
					.append(BLOB_CLEAR_SUFFIX).toString(), "false", this); //$NON-NLS-1$
		// Null markers are stripped: "$$NULL$$|5" becomes "|5", and exactly "$$NULL$$" becomes
		// null.
		String newValue = removeNullParameterValues(buf.toString());
		// Under lazy refresh a blank value leaves the bean as it is; otherwise blank values clear
		// the property.
		if (!StringUtils.isBlank(newValue)
				|| !Boolean.TRUE.equals(pageContext.get(RTXConstants.LAZY_REFRESH_FORM))) {
			if (refresh)
				if (!StringUtils.isBlank(newValue)) {
					if (field.isBlobField) {
						// A value that contains "?field=" and ends, after its last ".", with this
						// field's id is left alone; any other value is resolved to BLOB data
						// stored in the preload property, while the upload property is cleared.
						if (newValue.indexOf("?field=") == -1 //$NON-NLS-1$
								|| !field.id.equals(StringUtils.substringAfterLast(newValue, "."))) { //$NON-NLS-1$
							RTXBLOBData blobData = BLOBHelper.getRTXBLOBData(newValue, getManager());

							BeanHelper.setBeanProperty(formBean, field.id, null, this);
							BeanHelper.setBeanProperty(formBean, new StringBuffer(String
									.valueOf(field.id)).append(BLOB_PRELOAD_SUFFIX)
									.toString(), blobData, this);
						}
					} else
						BeanHelper.setBeanProperty(formBean, field.id, newValue, this);
				} else {
					// A blank value clears both the property and, for BLOBs, the preload data.
					BeanHelper.setBeanProperty(formBean, field.id, null, this);
					if (field.isBlobField)
						BeanHelper.setBeanProperty(formBean, new StringBuffer(String
								.valueOf(field.id)).append(BLOB_PRELOAD_SUFFIX).toString(),
								null, this);
				}
			// Runs even without a refresh, normalizing whatever string is stored to "true" or
			// "false"; the property must hold a String for the cast.
			if (field.isBooleanField) {
				String value = (String) BeanHelper.getBeanProperty(formBean, field.id, this);
				BeanHelper.setBeanProperty(formBean, field.id, Boolean
						.toString(LocalizationHelper.toBoolean(value)), this);
			}
		}
	}

	/**
	 * Builds the pre-selection for a single-choice field from "_presel" parameters and writes it
	 * only when a refresh applies. With splitOutput each output slot's parameter is joined by "|":
	 * params "1" and missing give "1|".
	 */
	protected void processSelectionField(Object formBean, Field field, Map pageContext) throws RTXException {
		boolean refresh = false;
		String preSelectValue = ""; //$NON-NLS-1$
		if (field.splitOutput) {
			for (Iterator iter = field.outputSlots.iterator(); iter.hasNext();) {
				String parameter = new StringBuffer(String.valueOf(((Field.Slot) iter.next()).id))
						.append(PRESEL_SUFFIX).toString();
				String value = BeanHelper.asString(pageContext.get(parameter));
				if (isRedirectValue(value))
					// Aborts processing and proceeds
					// with the redirection instead
					return;
				refresh |= parameterRefreshRequired(parameter, pageContext);
				preSelectValue = new StringBuffer(String.valueOf(preSelectValue)).append(
						StringUtils.defaultString(value)).toString();
				if (iter.hasNext())
					preSelectValue = new StringBuffer(String.valueOf(preSelectValue)).append(
							VALUES_SEPARATOR).toString();
			}

			// Only separators, or an empty string from a single missing slot, means nothing was
			// supplied, so the field's default value is used.
			if (StringUtils.containsOnly(preSelectValue, VALUES_SEPARATOR))
				preSelectValue = StringUtils.defaultIfEmpty(field.value, null);
		} else {
			preSelectValue = BeanHelper
					.asString(pageContext.get(new StringBuffer(String.valueOf(field.id)).append(
							PRESEL_SUFFIX).toString()));
			if (isRedirectValue(preSelectValue))
				// Aborts processing and proceeds
				// with the redirection instead
				return;
			refresh = parameterRefreshRequired(new StringBuffer(String.valueOf(field.id))
					.append(PRESEL_SUFFIX).toString(), pageContext);
			// A blank pre-selection also falls back to the default value.
			if (StringUtils.isBlank(preSelectValue))
				preSelectValue = StringUtils.defaultIfEmpty(field.value, null);
		}
		// Null markers are stripped before writing; under lazy refresh a blank result leaves the
		// bean as it is, otherwise it clears the property.
		if (refresh) {
			preSelectValue = removeNullParameterValues(preSelectValue);
			if (!StringUtils.isBlank(preSelectValue)
					|| !Boolean.TRUE.equals(pageContext.get(RTXConstants.LAZY_REFRESH_FORM)))
				if (!StringUtils.isBlank(preSelectValue))
					BeanHelper.setBeanProperty(formBean, field.id, preSelectValue, this);
				else
					BeanHelper.setBeanProperty(formBean, field.id, null, this);
		}
	}

	/**
	 * Multi-choice counterpart of processSelectionField: each output slot's "_presel" parameter is
	 * an array, and arrays of different slots are joined element by element with concat.
	 */
	protected void processMultiSelectionField(Object formBean, Field field, Map pageContext) throws RTXException {
		boolean refresh = false;
		String[] preSelectValues = ArrayUtils.EMPTY_STRING_ARRAY;
		if (field.splitOutput) {
			for (int i = 0; i < field.outputSlots.size(); i++) {
				String parameter = new StringBuffer(String
						.valueOf(((Field.Slot) field.outputSlots.get(i)).id)).append(PRESEL_SUFFIX)
						.toString();
				String[] values = BeanHelper.asStringArray(pageContext.get(parameter));
				if (isRedirectValue(values))
					// Aborts processing and proceeds
					// with the redirection instead
					return;
				refresh |= parameterRefreshRequired(parameter, pageContext);
				// The first slot's array is taken as is; each further one is joined onto it.
				preSelectValues = i > 0 ? concat(preSelectValues, values, VALUES_SEPARATOR)
						: values;
			}

			// After stripping null markers, entries made only of separators become null; if every
			// entry does, the array is emptied so the default applies below.
			boolean allNull = true;
			for (int i = 0; i < preSelectValues.length; i++) {
				preSelectValues[i] = removeNullParameterValues(preSelectValues[i]);
				if (StringUtils.containsOnly(preSelectValues[i], VALUES_SEPARATOR))
					preSelectValues[i] = null;
				else
					allNull = false;
			}

			if (allNull)
				preSelectValues = ArrayUtils.EMPTY_STRING_ARRAY;
		} else {
			preSelectValues = BeanHelper.asStringArray(pageContext.get(new StringBuffer(String
					.valueOf(field.id)).append(PRESEL_SUFFIX).toString()));
			if (isRedirectValue(preSelectValues))
				// Aborts processing and proceeds
				// with the redirection instead
				return;
			refresh = parameterRefreshRequired(new StringBuffer(String.valueOf(field.id))
					.append(PRESEL_SUFFIX).toString(), pageContext);
		}
		// With nothing selected, lazy refresh keeps the bean as it is; otherwise the default value
		// is split on "|" into several selections, unlike the split mode above where "|" joins
		// slot parts.
		if (ArrayUtils.isEmpty(preSelectValues)) {
			if (Boolean.TRUE.equals(pageContext.get(RTXConstants.LAZY_REFRESH_FORM)))
				return;

			preSelectValues = StringUtils.splitPreserveAllTokens(field.value, VALUES_SEPARATOR);
		}
		// A missing default or a value reading as the null marker stores an empty array rather
		// than null.
		if (refresh)
			if (!ArrayUtils.isEmpty(preSelectValues) && !isNullParameterValue(preSelectValues))
				BeanHelper.setBeanProperty(formBean, field.id, preSelectValues, this);
			else
				BeanHelper.setBeanProperty(formBean, field.id, ArrayUtils.EMPTY_STRING_ARRAY, this);
	}

	/**
	 * Joins two arrays element by element with the separator; a one-element array is repeated for
	 * every position and a shorter one padded with "". ["a","b"] and ["x"] give ["a|x","b|x"];
	 * ["a","b","c"] and ["x","y"] give ["a|x","b|y","c|"]. Null elements become "".
	 */
	protected String[] concat(String[] array1, String[] array2, String separator) {
		if (array1 == null)
			array1 = ArrayUtils.EMPTY_STRING_ARRAY;
		if (array2 == null)
			array2 = ArrayUtils.EMPTY_STRING_ARRAY;
		String[] result = new String[Math.max(array1.length, array2.length)];
		for (int i = 0; i < result.length; i++) {
			String v1 = array1.length == 1 ? array1[0] : i < array1.length ? array1[i] : ""; //$NON-NLS-1$
			String v2 = array2.length == 1 ? array2[0] : i < array2.length ? array2[i] : ""; //$NON-NLS-1$
			result[i] = new StringBuffer(String.valueOf(StringUtils.defaultString(v1)))
					.append(separator).append(StringUtils.defaultString(v2)).toString();
		}
		return result;
	}

	/**
	 * Reverse of concat: takes the part at index from each element. An element with too few parts
	 * is kept if blank and becomes null otherwise, so ["1|A","2"] with index 1 gives ["A", null].
	 */
	protected String[] extract(String[] values, String separator, int index) {
		if (ArrayUtils.isEmpty(values))
			return ArrayUtils.EMPTY_STRING_ARRAY;
		String[] result = new String[values.length];
		for (int i = 0; i < values.length; i++) {
			String[] iValues = StringUtils.splitPreserveAllTokens(values[i], separator);
			if (ArrayUtils.isEmpty(iValues) || iValues.length <= index)
				result[i] = StringUtils.isBlank(values[i]) ? values[i] : null;
			else
				result[i] = iValues[index];
		}

		return result;
	}

	/**
	 * Builds the option value list and label list of a selection field, one row per position
	 * across all slot arrays. Output slots feed the values and label slots feed the labels; a slot
	 * may feed both.
	 */
	protected void processMultiValueFieldContent(Object formBean, Field field, Map pageContext) throws RTXException {
		String[][] slotValues = new String[field.slots.size()][];
		boolean refreshValues = false;
		boolean refreshLabels = false;
		boolean allNullParameters = true;
		int length = 0;
		for (int i = 0; i < field.slots.size(); i++) {
			Field.Slot slot = (Field.Slot) field.slots.get(i);
			slotValues[i] = BeanHelper.asStringArray(pageContext.get(slot.id));
			// The static value is split into a fallback array only when the slot has one; a
			// redirect value is checked only on parameter values.
			if (ArrayUtils.isEmpty(slotValues[i]) && !"".equals(slot.value)) //$NON-NLS-1$
				slotValues[i] = StringUtils.splitPreserveAllTokens(slot.value, VALUES_SEPARATOR);
			else if (isRedirectValue(slotValues[i]))
				// Aborts processing and proceeds
				// with the redirection instead
				return;
			// A refresh on a slot refreshes values if the slot is an output slot and labels if it
			// is a label slot.
			if (parameterRefreshRequired(slot.id, pageContext)) {
				refreshValues |= slot.output;
				refreshLabels |= slot.label;
			}
			allNullParameters = allNullParameters && isNullParameterValue(slotValues[i]);
			length = Math.max(length, slotValues[i].length);

		}

		// When every slot carries the null marker no rows are built, so both lists become empty.
		if (allNullParameters)
			length = 0;
		// One-element arrays are repeated to the row count: slot A ["1","2","3"] and slot B ["x"]
		// make B ["x","x","x"].
		if (length > 1)
			for (int i = 0; i < field.slots.size(); i++)
				if (slotValues[i].length == 1) {
					String value = slotValues[i][0];
					slotValues[i] = new String[length];
					for (int j = 0; j < length; j++)
						slotValues[i][j] = value;

				}

		String[] newValues = new String[length];
		String[] newLabels = new String[length];
		for (int i = 0; i < length; i++) {
			StringBuffer outputBuffer = new StringBuffer();
			StringBuffer labelBuffer = new StringBuffer();
			for (int j = 0; j < field.slots.size(); j++) {
				Field.Slot slot = (Field.Slot) field.slots.get(j);
				// Slots with fewer entries contribute "" to later rows.
				String value = i < slotValues[j].length ? slotValues[j][i] : ""; //$NON-NLS-1$
				if (slot.output) {
					// With splitOutput every output part gets a leading "|" and the first one is
					// cut off below, giving "1|x"; without it parts run together as "1x".
					if (field.splitOutput)
						outputBuffer.append(VALUES_SEPARATOR);
					outputBuffer.append(StringUtils.defaultString(value));
				}
				if (slot.label)
					labelBuffer.append(StringUtils.defaultString(value));
			}

			newValues[i] = removeNullParameterValues(outputBuffer.toString());
			newLabels[i] = removeNullParameterValues(labelBuffer.toString());
			if (field.splitOutput)
				newValues[i] = newValues[i].substring(VALUES_SEPARATOR.length());
		}

		// A single row whose label equals the field's emptyValue was built only from static
		// values, so both lists are emptied.
		if (newLabels.length == 1 && !StringUtils.isBlank(field.emptyValue)
				&& field.emptyValue.equals(newLabels[0]))
			newLabels = newValues = ArrayUtils.EMPTY_STRING_ARRAY;
		boolean lazyRefreshForm = Boolean.TRUE.equals(pageContext
				.get(RTXConstants.LAZY_REFRESH_FORM));
		// A full form refresh forces both lists to be rebuilt.
		if (formRefreshRequired(pageContext)) {
			refreshLabels = true;
			refreshValues = true;
		}
		String valuesFieldName = new StringBuffer(String.valueOf(field.id))
				.append(VALUE_LIST_SUFFIX).toString();
		String[] oldValues = BeanHelper.asStringArray(BeanHelper.getBeanProperty(formBean, valuesFieldName,
				this));
		// Lists are written when a refresh applies or the bean has none yet; under lazy refresh an
		// empty new list never overwrites. The label list uses the same condition, also gated on
		// newValues.
		if ((refreshValues || ArrayUtils.isEmpty(oldValues))
				&& (!lazyRefreshForm || !ArrayUtils.isEmpty(newValues)))
			BeanHelper.setBeanProperty(formBean, valuesFieldName, newValues, this);
		String labelsFieldName = new StringBuffer(String.valueOf(field.id)).append(
				LABEL_LIST_SUFFIX).toString();
		String[] oldLabels = BeanHelper.asStringArray(BeanHelper.getBeanProperty(formBean, labelsFieldName,
				this));
		if ((refreshLabels || ArrayUtils.isEmpty(oldLabels))
				&& (!lazyRefreshForm || !ArrayUtils.isEmpty(newValues)))
			BeanHelper.setBeanProperty(formBean, labelsFieldName, newLabels, this);
	}

	/**
	 * Reads one submitted value from the form properties. A slot name returns the part at the
	 * slot's index, an empty array for a missing multi-selection value, or a null or "" value as
	 * is. A BLOB field returns, in order of precedence, the uploaded file, empty data when the
	 * clear flag is set, or the resolved preload data.
	 */
	public Object getFieldValue(Map formProperties, String fieldName) throws RTXException {
		if (XML_FORM_PARAM.equals(fieldName))
			return createXMLFormDocument(formProperties);
		Field field = (Field) fieldMap.get(fieldName);
		Object value = formProperties.get(field.id);
		if (slotMap.containsKey(fieldName)) {
			Field.Slot slot = (Field.Slot) slotMap.get(fieldName);
			if (value == null)
				return Field.TYPE_MULTI_SELECTION_FIELD.equals(field.fieldType) ? ArrayUtils.EMPTY_STRING_ARRAY
						: null;
			if (isBlank(value))
				return value;
			String[] values;
			if (value.getClass().isArray()) {
				values = extract(BeanHelper.asStringArray(value), VALUES_SEPARATOR, slot.index);
				return values;
			}
			values = StringUtils.splitPreserveAllTokens(BeanHelper.asString(value), VALUES_SEPARATOR);
			return ArrayUtils.isEmpty(values) ? null : values[slot.index];
		}
		// Here fieldName is a field id, since slot names returned above, so the suffix properties
		// match the ones the bean uses.
		if (field.isBlobField) {
			if (!isNullFormFile(value)) {
				FormFile formFile = (FormFile) value;
				// The upload is tagged with the path "<page id>.<field name>".
				String fieldPath = new StringBuffer(String.valueOf(BeanHelper
						.asString(formProperties.get("com.cyderex.rtx.PAGE")))).append(".") //$NON-NLS-1$
						.append(fieldName).toString();
				return new UploadedBLOBData(formFile.getFileName(), formFile, formFile
						.getFileSize(), fieldPath, getManager());
			}
			if (BooleanUtils.toBoolean(BeanHelper.asString(formProperties.get(new StringBuffer(String
					.valueOf(fieldName)).append(BLOB_CLEAR_SUFFIX).toString())))) {
				return new EmptyBLOBData(getManager());
			}

			return BLOBHelper.getRTXBLOBData(formProperties.get(new StringBuffer(String
					.valueOf(fieldName)).append(BLOB_PRELOAD_SUFFIX).toString()), getManager());
		}
		if (value == null && Field.TYPE_MULTI_SELECTION_FIELD.equals(field.fieldType))
			return ArrayUtils.EMPTY_STRING_ARRAY;
		return value;
	}

	/**
	 * Builds a Form element carrying this unit's id and name, with one child per field named from
	 * the capitalized field name and carrying a "field" attribute. BLOB values resolve with the
	 * same three-way choice as getFieldValue; multi-selections become Value children, everything
	 * else becomes text, with null written as "".
	 */
	private Object createXMLFormDocument(Map formProperties) throws RTXException {
		Document doc = DocumentHelper.createDocument();
		Element formElement = doc.addElement("Form") //$NON-NLS-1$
				.addAttribute("id", getId()); //$NON-NLS-1$
		formElement.addAttribute("name", getName()); //$NON-NLS-1$
		for (Iterator iterator = fields.iterator(); iterator.hasNext();) {
			Field field = (Field) iterator.next();
			Object value = formProperties.get(field.id);
			if (field.isBlobField) {
				if (!isNullFormFile(value)) {
					FormFile formFile = (FormFile) value;
					String fieldPath = new StringBuffer(String.valueOf(BeanHelper
							.asString(formProperties.get("com.cyderex.rtx.PAGE")))).append(".") //$NON-NLS-1$
							.append(field.id).toString();
					value = new UploadedBLOBData(formFile.getFileName(), formFile, formFile
							.getFileSize(), fieldPath, getManager());
				} else if (BooleanUtils
						.toBoolean(BeanHelper.asString(formProperties.get(new StringBuffer(String
								.valueOf(field.id)).append(BLOB_CLEAR_SUFFIX).toString()))))
					value = new EmptyBLOBData(getManager());
				else
					value = BLOBHelper.getRTXBLOBData(formProperties.get(new StringBuffer(String
							.valueOf(field.id)).append(BLOB_PRELOAD_SUFFIX).toString()), getManager());
			}
			Element fieldElement = formElement.addElement(StringUtils.capitalize(ClassHelper
					.toValidFieldName(field.name)));
			fieldElement.addAttribute("field", field.id); //$NON-NLS-1$
			if (Field.TYPE_MULTI_SELECTION_FIELD.equals(field.fieldType)) {
				Object[] values = BeanHelper.asObjectArray(value);
				for (int i = 0; i < values.length; i++)
					fieldElement.addElement("Value").setText(ObjectUtils.toString(values[i])); //$NON-NLS-1$

			} else
				fieldElement.setText(ObjectUtils.toString(value));
		}

		return doc;
	}

	/**
	 * For each field with the localized attribute, writes a localized copy next to the original: a
	 * plain field's value goes to id+"_locale", other kinds localize their label list into
	 * id+"LabelList_locale".
	 */
	public void localizeFields(Object formBean, Locale locale, Map pageContext) throws RTXException {
		if (formBean == null)
			return;
		for (Iterator iter = fields.iterator(); iter.hasNext();) {
			Field field = (Field) iter.next();
			if (field.hasLocalizedField)
				if (Field.TYPE_FIELD.equals(field.fieldType)) {
					String value = getLocalizedValue(BeanHelper.asString(BeanHelper
							.getBeanProperty(formBean, field.id, this)), locale, field);
					BeanHelper.setBeanProperty(formBean, new StringBuffer(String
							.valueOf(field.id)).append(LOCALE_SUFFIX).toString(), value, this);
				} else {
					String[] labels = getLocalizedValues(
							BeanHelper.asStringArray(BeanHelper.getBeanProperty(formBean,
									new StringBuffer(String.valueOf(field.id))
											.append(LABEL_LIST_SUFFIX).toString(), this)), locale,
							field);
					BeanHelper.setBeanProperty(formBean, new StringBuffer(String
							.valueOf(field.id)).append(LABEL_LIST_SUFFIX).append(LOCALE_SUFFIX)
							.toString(), labels, this);
				}
		}

	}

	/**
	 * Clears every field property before new values are populated. A BLOB field keeps its earlier
	 * upload by putting it into formParameters when no new file was submitted, unless the
	 * submitted clear flag asks to drop it; its preload and clear properties are always nulled.
	 */
	public void resetFormFields(Object formBean, Map formParameters, String linkId) throws RTXException {
		for (Iterator i = fields.iterator(); i.hasNext();) {
			Field field = (Field) i.next();
			// Localized copies of boolean fields reset to "false", others to null.
			if (Field.TYPE_FIELD.equals(field.fieldType) && field.hasLocalizedField)
				BeanHelper.setBeanProperty(formBean, new StringBuffer(String.valueOf(field.id))
						.append(LOCALE_SUFFIX).toString(), field.isBooleanField ? "false" : null, //$NON-NLS-1$
						this);
			if (field.isBlobField) {
				boolean clear = BooleanUtils.toBoolean(BeanHelper.asString(formParameters.get(new StringBuffer(String
						.valueOf(field.id)).append(BLOB_CLEAR_SUFFIX).toString())));
				FormFile oldFormFile = (FormFile) BeanHelper.getBeanProperty(formBean, field.id, this);
				if (clear)
					BeanHelper.setBeanProperty(formBean, field.id, null, this);
				else if (!isNullFormFile(oldFormFile)
						&& isNullFormFile(formParameters.get(field.id)))
					formParameters.put(field.id, oldFormFile);
				BeanHelper.setBeanProperty(
						formBean,
						new StringBuffer(String.valueOf(field.id)).append(BLOB_PRELOAD_SUFFIX)
								.toString(), null, this);
				BeanHelper.setBeanProperty(formBean,
						new StringBuffer(String.valueOf(field.id)).append(BLOB_CLEAR_SUFFIX)
								.toString(), null, this);
			} else
				BeanHelper.setBeanProperty(formBean, field.id, null, this);
		}
	}

	/**
	 * After population, a new upload becomes preload BLOB data tagged "<page id>.<field id>";
	 * without an upload, a set clear flag removes both the preload data and the property.
	 */
	public void postPopulate(Object formBean, Map formParameters, String linkId) throws RTXException {
		String pageId = BeanHelper.asString(formParameters.get("com.cyderex.rtx.PAGE")); //$NON-NLS-1$
		for (Iterator i = fields.iterator(); i.hasNext();) {
			Field field = (Field) i.next();
			if (field.isBlobField) {
				Object value = BeanHelper.getBeanProperty(formBean, field.id, this);
				if (!isNullFormFile(value)) {
					FormFile formFile = (FormFile) value;
					UploadedBLOBData blobData = new UploadedBLOBData(formFile.getFileName(),
							formFile, formFile.getFileSize(), new StringBuffer(String
									.valueOf(pageId)).append(".").append(field.id).toString(), //$NON-NLS-1$
							getManager());
					BeanHelper.setBeanProperty(formBean, new StringBuffer(String
							.valueOf(field.id)).append(BLOB_PRELOAD_SUFFIX).toString(), blobData,
							this);
				} else {
					if (BooleanUtils
							.toBoolean(BeanHelper.asString(BeanHelper.getBeanProperty(formBean,
									new StringBuffer(String.valueOf(field.id))
											.append(BLOB_CLEAR_SUFFIX).toString(), this)))) {
						BeanHelper.setBeanProperty(formBean, new StringBuffer(String
								.valueOf(field.id)).append(BLOB_PRELOAD_SUFFIX).toString(), null,
								this);
						BeanHelper.setBeanProperty(formBean, field.id, null, this);
					}
				}
			}
		}

	}

	/**
	 * Looks up the generic type and pattern for the field type, with no pattern for booleans, then
	 * localizes the value. With no localizer, or when the localizer throws an RTXException, the
	 * value is returned unchanged.
	 */
	protected String getLocalizedValue(String value, Locale locale, Field field) throws RTXException {
		String genericType = getManager().getLocalizationService().getGenericType(field.type);
		String pattern = field.isBooleanField ? null : getManager().getLocalizationService().getPattern(
				field.type, locale);
		ValueLocalizer localizer = LocalizationHelper.getLocalizer(genericType);
		if (localizer != null)
			try {
				value = localizer.localize(value, locale, pattern);
			} catch (RTXException e) {
			}
		return value;
	}

	/**
	 * Localizes in place; if the localizer throws part way, earlier elements stay localized and
	 * the rest keep their original values.
	 */
	protected String[] getLocalizedValues(String[] values, Locale locale, Field field) throws RTXException {
		String genericType = getManager().getLocalizationService().getGenericType(field.type);
		String pattern = field.isBooleanField ? null : getManager().getLocalizationService().getPattern(
				field.type, locale);
		ValueLocalizer localizer = LocalizationHelper.getLocalizer(genericType);
		if (localizer != null)
			try {
				for (int i = 0; i < values.length; i++)
					values[i] = localizer.localize(values[i], locale, pattern);

				return values;
			} catch (RTXException e) {
			}
		return values;
	}

	/**
	 * A full form refresh is signalled by the mere presence of the key "<unit
	 * id>.refresh-form-all", whatever its value.
	 */
	public boolean formRefreshRequired(Map pageContext) {
		return pageContext.containsKey(new StringBuffer(String.valueOf(getId())).append(
				".refresh-form-all").toString()); //$NON-NLS-1$
	}

	/**
	 * Otherwise the link stored under "<unit id>.refresh-form" and the transport link set decide,
	 * through LinkPropagation, whether this parameter is refreshed.
	 */
	public boolean parameterRefreshRequired(String paramName, Map pageContext) {
		if (formRefreshRequired(pageContext))
			return true;
		String link = (String) pageContext.get(new StringBuffer(String.valueOf(getId())).append(
				".refresh-form").toString()); //$NON-NLS-1$
		Set transportLinks = (Set) pageContext.get(new StringBuffer(String.valueOf(getId())).append(
				".refresh-form-transport").toString()); //$NON-NLS-1$
		return LinkPropagation.checkParameterPropagation(paramName, link, transportLinks, this);
	}

	/**
	 * Arrays with more than one element never count; a single value or one-element array is
	 * compared with IGNORE_PARAM_VALUE.
	 */
	public static boolean isRedirectValue(Object value) {
		if (value == null)
			return false;
		if (value.getClass().isArray() && Array.getLength(value) > 1)
			return false;
		else
			return RTXConstants.IGNORE_PARAM_VALUE.equals(BeanHelper.asString(value));
	}

	/**
	 * Only null or exactly "" is blank here; whitespace is not, unlike StringUtils.isBlank.
	 */
	protected boolean isBlank(Object value) {
		return value == null || "".equals(value); //$NON-NLS-1$
	}

	public static boolean isNullParameterValue(Object value) {
		return "$$NULL$$".equals(BeanHelper.asString(value)); //$NON-NLS-1$
	}

	/**
	 * Removes every occurrence of the marker, so "a$$NULL$$b" becomes "ab", while a value that is
	 * only the marker becomes null.
	 */
	public static String removeNullParameterValues(String value) {
		if (value == null)
			return null;
		if ("$$NULL$$".equals(value)) //$NON-NLS-1$
			return null;
		else
			return StringUtils.remove(value, "$$NULL$$"); //$NON-NLS-1$
	}

	/**
	 * Anything that is not a FormFile, null included, counts as no file, as does a FormFile with a
	 * blank file name.
	 */
	public boolean isNullFormFile(Object value) {
		if (value instanceof FormFile)
			return StringUtils.isBlank(((FormFile) value).getFileName());
		return true;
	}

	/**
	 * Callers skip their work when this returns null; a warning is logged each time.
	 */
	protected Object getFormBean(Map pageContext) {
		Object formBean = pageContext.get("com.cyderex.rtx.PAGE_FORM_BEAN"); //$NON-NLS-1$
		if (formBean == null) {
			logWarning("Could not find the form bean: the page context does not include an object addressed by the key 'com.cyderex.rtx.PAGE_FORM_BEAN'"); //$NON-NLS-1$
			return null;
		} else {
			return formBean;
		}
	}

	public ValidationSupport getValidationSupport() {
		return validationSupport;
	}

	/**
	 * Wraps the already read-only list again.
	 */
	public List getFields() {
		return ListUtils.unmodifiableList(fields);
	}

	public void dispose() {
		validationSupport.dispose();
	}

}
