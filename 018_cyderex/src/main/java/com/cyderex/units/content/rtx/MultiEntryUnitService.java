/*
 * Keeps a list of row beans, stored in the form bean under the unit id, in step with indexed
 * request values so that a form can edit many rows at once. The constructor works out which
 * page-context names carry row input. execute uses those names to size the list, then fills row
 * keys, plain fields and selection fields, drops empty trailing rows, and writes back the list and
 * its size. resetFormFields and postPopulate adjust the same list around the request parameters,
 * including file uploads. getFieldValue reads one column back out across all rows, and
 * localizeFields fills the "_locale" companion values.
 */
package com.cyderex.units.content.rtx;

import com.cyderex.rtx.RTXBLOBData;
import com.cyderex.rtx.RTXContentUnitService;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXFormUnitService;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.blob.BLOBHelper;
import com.cyderex.rtx.blob.EmptyBLOBData;
import com.cyderex.rtx.blob.UploadedBLOBData;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.DescriptorHelper;
import com.cyderex.rtx.localization.LocalizationHelper;
import com.cyderex.units.content.rtx.beans.MultiEntryDataBean;
import com.cyderex.units.content.rtx.beans.MultiEntryDataBean.MultiEntryRowBean;

import java.util.HashSet;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.struts.upload.FormFile;
import org.dom4j.Element;

public class MultiEntryUnitService extends EntryUnitService implements
		RTXContentUnitService, RTXFormUnitService {

	/**
	 * Suffixes appended to the unit id to name form-bean properties: id + "DataSize" holds the row
	 * count, and id + "Checked" holds the checked key values.
	 */
	protected static String DATASIZE_SUFFIX = "DataSize";
	protected static String CHECKED_SUFFIX = "Checked";
	/**
	 * The field with this id is the row key; its slot parameters are prefixed with the unit id and
	 * read by processKeys rather than by the field loop.
	 */
	protected static String KEY_FIELD_ID = "key";
	/**
	 * When positive, an empty list is padded to this many rows.
	 */
	protected final int minLength;

	/**
	 * Page-context names whose values decide how many rows execute builds.
	 */
	private Set inputParameters;
	private Field keyField;
	/**
	 * Ids of boolean fields, for which isRowBeanEmpty treats "false" as no value.
	 */
	private Set booleanFields;

	public MultiEntryUnitService(String id, RTXManager mgr, Element descr)
			throws RTXException {
		super(id, mgr, descr);
		// NumberUtils.toInt gives -1 when the MinLength child is absent or is not an integer,
		// which disables padding.
		this.minLength = NumberUtils.toInt(DescriptorHelper.getChildValue(
				descr, "MinLength", false, this), -1);
		this.inputParameters = new HashSet();
		this.booleanFields = new HashSet();
		// Key slots register as "<unitId>.<slotId>", plain Field slots by their bare slot id, and
		// selection fields by "<slotId>_presel" for each output slot when split, otherwise by
		// "<fieldId>_presel". For example, unit "orders" with key slot "k" registers "orders.k".
		for (final Iterator iter = this.fields.iterator(); iter.hasNext();) {
			final Field field = (Field) iter.next();
			if (KEY_FIELD_ID.equals(field.id)) {
				this.keyField = field;
				for (final Iterator i = this.keyField.slots.iterator(); i
						.hasNext();) {
					this.inputParameters.add(getId() + "."
							+ ((Field.Slot) i.next()).id);
				}
			} else if ("Field".equals(field.fieldType)) {
				for (final Iterator i = field.slots.iterator(); i.hasNext();) {
					this.inputParameters.add(((Field.Slot) i.next()).id);
				}
			} else if ("SelectionField".equals(field.fieldType)) {
				if (field.splitOutput) {
					for (final Iterator i = field.outputSlots.iterator(); i
							.hasNext();) {
						this.inputParameters
								.add(((Field.Slot) i.next()).id + "_presel");
					}
				} else {
					this.inputParameters.add(field.id + "_presel");
				}
			}
			if (field.isBooleanField) {
				this.booleanFields.add(field.id);
			}
		}
	}

	public Object computeParameterValue(String outputParamName,
			Map pageContext, Map sessionContext) throws RTXException {
		// No output parameters are computed; every name yields null.
		return null;
	}

	public Object execute(Map pageContext, Map sessionContext)
			throws RTXException {
		// While a context is being restored, the list is left exactly as stored.
		if (Boolean.TRUE.equals(pageContext
				.get("com.cyderex.rtx.RESTORE_CONTEXT"))) {
			return null;
		}
		Object formBean = pageContext
				.get("com.cyderex.rtx.PAGE_FORM_BEAN");
		if (formBean == null) {
			logWarning("Could not find the form bean: the page context does not include an object addressed by the key 'com.cyderex.rtx.PAGE_FORM_BEAN'");
			return null;
		}

		//
		// Get the data size
		//

		int size = -1;
		// Size becomes the longest value array among the input parameters. Redirect values are
		// ignored unless they are also null parameter values. Size stays -1 when no parameter is
		// present.
		for (Iterator iter = this.inputParameters.iterator(); iter.hasNext();) {
			final Object obj = pageContext.get(iter.next());
			if (obj != null) {
				final String[] values = BeanHelper.asStringArray(obj);
				if (!isRedirectValue(values) || isNullParameterValue(values)) {
					size = Math.max(size, values.length);
				}
			}
		}

		//
		// Get the bean list from the model and correct the size
		//

		MultiEntryDataBean data = (MultiEntryDataBean) BeanHelper
				.getBeanProperty(formBean, getId(), this);
		if (data == null) {
			data = new MultiEntryDataBean();
		}
		// A size taken from the request is applied to the stored list; when the request gives
		// none, the list keeps its current length.
		if (size > 0) {
			data.truncate(size);
		} else {
			size = data.size();
		}

		//
		// Truncate empty lists and expand data lists according to the minimum
		// length
		//

		if (size == 0 && this.minLength > 0) {
			size = this.minLength;
		}
		// With no rows, the property is replaced by a fresh empty bean and the DataSize property
		// is not written.
		if (size < 1) {
			BeanHelper.setBeanProperty(formBean, getId(),
					new MultiEntryDataBean(), this);
			return null;
		}
		// Example: size 4 with 2 stored rows adds 2 rows; a negative gap adds none.
		final int gap = size - data.size();
		for (int i = 0; i < gap; i++) {
			data.addRow();
		}

		//
		// Get the keys
		//

		boolean generateKeys = processKeys(formBean, data, pageContext);

		//
		// Get fields values
		//

		for (final Iterator iter1 = this.fields.iterator(); iter1.hasNext();) {
			final Field field = (Field) iter1.next();
			// The key field has already been handled by processKeys, and fields without an indexed
			// list property are not mapped onto rows.
			if (KEY_FIELD_ID.equals(field.id)
					|| StringUtils.isBlank(field.getIndexedListProperty())) {
				continue;
			}
			if ("Field".equals(field.fieldType)) {
				processField(data, field, pageContext);
			} else if ("SelectionField".equals(field.fieldType)) {
				processSelectionField(data, field, pageContext);
				// Selection fields get both the per-row preselection and multi-value content
				// handling.
				processMultiValueFieldContent(formBean, field, pageContext);
			}
		}

		//
		// Truncate empty beans from the tail
		//

		for (final ListIterator iter1 = data.listIterator(data.size()); iter1
				.hasPrevious() && isRowBeanEmpty(iter1.previous());) {
			iter1.remove();
		}
		// If trimming removed every row, the list is padded back to minLength.
		if (data.size() == 0 && this.minLength > 0) {
			for (int i = 0; i < this.minLength; i++) {
				data.addRow();
			}
		}

		//
		// Update key fields with indexes if necessary
		//

		if (generateKeys) {
			// Generated keys are the row positions 0..n-1 as Integer values.
			for (int i = 0; i < data.size(); i++) {
				data.getRowAt(i).setValue(KEY_FIELD_ID, new Integer(i));
			}
		}
		// Both the list and its size are written back, so DataSize always matches the trimmed
		// list.
		BeanHelper.setBeanProperty(formBean, getId(), data, this);
		BeanHelper.setBeanProperty(formBean, getId() + DATASIZE_SUFFIX,
				new Integer(data.size()), this);
		return null;
	}

	/**
	 * Reads row keys from "<unitId>.<slotId>" and checked keys from "<unitId>.pre.<slotId>". With
	 * several slots, values at the same position are combined through concat with
	 * VALUES_SEPARATOR. Returns true only when a refresh was requested, no redirect was seen and
	 * no key values arrived, which tells execute to number the rows itself.
	 */
	protected boolean processKeys(Object formBean, MultiEntryDataBean data,
			Map pageContext) throws RTXException {

		boolean refreshKeys = false;
		boolean refreshPreKeys = false;
		boolean skipKeys = false;
		boolean skipPreKeys = false;
		String[] keys = ArrayUtils.EMPTY_STRING_ARRAY;
		String[] preKeys = ArrayUtils.EMPTY_STRING_ARRAY;
		boolean keysAllNullParameters = true;
		boolean preKeysAllNullParameters = true;

		for (int i = 0; i < this.keyField.slots.size(); i++) {
			final Field.Slot slot = (Field.Slot) this.keyField.slots.get(i);

			//
			// Cumulate the refresh mode for all slots
			//

			refreshKeys |= parameterRefreshRequired(getId() + "." + slot.id,
					pageContext);
			refreshPreKeys |= parameterRefreshRequired(getId() + ".pre."
					+ slot.id, pageContext);

			//
			// Get the values from the current slot
			//

			String[] iKeys = BeanHelper.asStringArray(pageContext.get(getId()
					+ "." + slot.id));
			String[] iPreKeys = BeanHelper.asStringArray(pageContext
					.get(getId() + ".pre." + slot.id));

			//
			// If any slot holds a redirect value then skip the keys
			//

			skipKeys |= isRedirectValue(iKeys);
			skipPreKeys |= isRedirectValue(iPreKeys);

			//
			// If the current slot values are null parameter values then ignore
			// them
			//

			if (isNullParameterValue(iKeys)) {
				// A null-parameter slot contributes nothing. The AllNull flags stay true only if
				// every slot was a null parameter.
				iKeys = ArrayUtils.EMPTY_STRING_ARRAY;
			} else {
				keysAllNullParameters = false;
			}
			if (isNullParameterValue(iPreKeys)) {
				iPreKeys = ArrayUtils.EMPTY_STRING_ARRAY;
			} else {
				preKeysAllNullParameters = false;
			}

			//
			// Add the new values to the cumulative arrays
			//

			keys = i == 0 ? iKeys : concat(keys, iKeys, VALUES_SEPARATOR);
			preKeys = i == 0 ? iPreKeys : concat(preKeys, iPreKeys,
					VALUES_SEPARATOR);
		}

		//
		// Set the keys in the list or erase if requested by the refresh state
		//

		if (!skipKeys) {
			// Without key values, a refresh clears every row's key; without a refresh, existing
			// keys stay.
			if (ArrayUtils.isEmpty(keys) || keysAllNullParameters) {
				if (refreshKeys) {
					for (int i = 0; i < data.size(); i++) {
						data.getRowAt(i).setValue(KEY_FIELD_ID, null);
					}
				}
			} else {
				// Key i goes to row i. Without a refresh, only blank keys are filled, so keys
				// already stored win.
				for (int i = 0; i < keys.length; i++) {
					final MultiEntryRowBean bean = data.getRowAt(i);
					// When refresh mode is active always set the key.
					// When refresh mode is not active set the key only if it is not set.
					if (refreshKeys || isBlank(bean.getValue(KEY_FIELD_ID))) {
						bean.setValue(KEY_FIELD_ID, keys[i]);
					}
				}
			}
		}
		// Checked keys are only written on refresh. They become null when every pre slot was a
		// null parameter.
		if (!skipPreKeys && refreshPreKeys) {
			BeanHelper
					.setBeanProperty(formBean, getId() + CHECKED_SUFFIX,
							preKeysAllNullParameters ? null : preKeys, this);
		}
		return refreshKeys && !skipKeys && ArrayUtils.isEmpty(keys);
	}

	/**
	 * Builds one string per row by appending the values of all the field's slots at that position
	 * with no separator. The result is written into the rows only on a parameter or form refresh.
	 */
	protected void processField(MultiEntryDataBean data, final Field field,
			Map pageContext) throws RTXException {
		boolean refresh = false;
		final String[][] slotValues = new String[field.slots.size()][];
		// Starting from the row count makes rows beyond the request's values still visited, and
		// cleared when blank.
		int length = data.size();

		//
		// Extract all values from slots and compute the maximum length of all
		// slots, as well as the refresh state of the field
		//

		for (int i = 0; i < field.slots.size(); i++) {
			final Field.Slot slot = (Field.Slot) field.slots.get(i);
			slotValues[i] = BeanHelper.asStringArray(pageContext.get(slot.id));
			// When the request has no values for a slot, its non-empty default is split on
			// VALUES_SEPARATOR instead.
			if (ArrayUtils.isEmpty(slotValues[i])
					&& !"".equals(slot.value)) {
				slotValues[i] = StringUtils.splitPreserveAllTokens(slot.value,
						VALUES_SEPARATOR);
			}
			refresh |= parameterRefreshRequired(slot.id, pageContext);

			//
			// If a redirect url is difined on some slot then stop
			//

			if (isRedirectValue(slotValues[i])) {
				// A redirect value on any slot leaves the whole field untouched.
				return;
			}
			length = Math.max(length, slotValues[i].length);
		}

		//
		// Expand single length slots in order to be size matching the higher
		// length
		//

		if (length > 1) {
			for (int i = 0; i < field.slots.size(); i++) {
				if (slotValues[i].length == 1) {
					final String value = slotValues[i][0];
					slotValues[i] = new String[length];
					for (int j = 0; j < length; j++) {
						slotValues[i][j] = value;
					}
				}
			}
		}

		//
		// Cumulate the slot valus into the new field values
		//

		final String[] newValues = new String[length];
		for (int i = 0; i < length; i++) {
			final StringBuffer buffer = new StringBuffer();
			for (int j = 0; j < field.slots.size(); j++) {
				if (i < slotValues[j].length) {
					buffer.append(StringUtils.defaultString(slotValues[j][i]));
				}
			}
			// The combined string is passed through removeNullParameterValues before use.
			newValues[i] = removeNullParameterValues(buffer.toString());
		}

		//
		// A form refresh forces the refresh of the field
		//

		final boolean formRefresh = formRefreshRequired(pageContext);
		if (formRefresh) {
			refresh = true;
		}
		for (int i = 0; i < length; i++) {
			final MultiEntryRowBean bean = data.getRowAt(i);
			final String newValue = newValues[i];
			if (field.isBlobField) {
				// The clear flag is reset on every visited row, whether or not a refresh happens.
				bean.setValue(field.id + BLOB_CLEAR_SUFFIX, "false");
			}
			if (refresh) {
				if (!StringUtils.isBlank(newValue) != false) {
					if (field.isBlobField) {
						// A value containing "?field=" and ending in "." plus this field id counts
						// as already loaded and is left as is. Any other value is resolved into
						// BLOB data in the preload property, and the raw value is cleared.
						boolean alreadyLoaded = newValue.indexOf("?field=") != -1
								&& field.id.equals(StringUtils.substringAfterLast(
										newValue, "."));
						if (!alreadyLoaded) {
							RTXBLOBData blobData = BLOBHelper.getRTXBLOBData(
									newValue, getManager());
							bean.setValue(field.id + BLOB_PRELOAD_SUFFIX,
									blobData);
							bean.setValue(field.id, null);
						}
					} else {
						bean.setValue(field.id, newValue);
					}
				} else {
					// A blank value clears the field and, for BLOB fields, its preload data.
					bean.setValue(field.id, null);
					if (field.isBlobField)
						bean.setValue(field.id + BLOB_PRELOAD_SUFFIX, null);
				}
			}
			// Boolean values are normalised to "true" or "false" through LocalizationHelper on
			// every visited row, even without a refresh.
			if (field.isBooleanField) {
				bean.setValue(field.id, Boolean.toString(LocalizationHelper
						.toBoolean((String) bean.getValue(field.id))));
			}
		}
		// Reads as (length == 0 && refresh) || isNullParameterValue(newValues). Either case clears
		// the field on every non-null row, setting booleans to "false" and resetting BLOB flag and
		// preload.
		if (length == 0 && refresh || isNullParameterValue(newValues)) {
			for (final Iterator iter = data.iterator(); iter.hasNext();) {
				final MultiEntryRowBean bean = (MultiEntryRowBean) iter.next();
				if (bean != null) {
					bean.setValue(field.id, null);
					if (field.isBlobField) {
						bean.setValue(field.id + BLOB_CLEAR_SUFFIX, "false");
						bean.setValue(field.id + BLOB_PRELOAD_SUFFIX, null);
					} else if (field.isBooleanField) {
						bean.setValue(field.id, "false");
					}
				}
			}
		}
	}

	/**
	 * Sets a selection field on every row from its "_presel" parameter, or from one parameter per
	 * output slot when the output is split. Rows change only when a refresh was requested.
	 */
	protected void processSelectionField(MultiEntryDataBean data,
			final Field field, Map pageContext) throws RTXException {
		boolean refresh = false;
		String[] preSelectValues = ArrayUtils.EMPTY_STRING_ARRAY;

		//
		// If output must be split then cumulate the associated slot values
		// otherwise get the values directly from the field
		//

		if (field.splitOutput) {
			for (int i = 0; i < field.outputSlots.size(); i++) {
				final Field.Slot slot = (Field.Slot) field.outputSlots.get(i);
				final String parameter = slot.id + "_presel";
				final String[] values = BeanHelper.asStringArray(pageContext
						.get(parameter));
				if (isRedirectValue(values)) {
					return;
				}
				refresh |= parameterRefreshRequired(parameter, pageContext);
				// Split slot values are combined position by position with VALUES_SEPARATOR, like
				// the key slots.
				preSelectValues = i > 0 ? concat(preSelectValues, values,
						VALUES_SEPARATOR) : values;
			}
			boolean allNull = true;
			for (int i = 0; i < preSelectValues.length; i++) {
				preSelectValues[i] = removeNullParameterValues(preSelectValues[i]);
				// An entry that holds only separators after null values are removed becomes null.
				// If every entry does, the list counts as empty.
				if (StringUtils.containsOnly(preSelectValues[i],
						VALUES_SEPARATOR)) {
					preSelectValues[i] = null;
				} else {
					allNull = false;
				}
			}
			if (allNull) {
				preSelectValues = ArrayUtils.EMPTY_STRING_ARRAY;
			}
		} else {
			preSelectValues = BeanHelper.asStringArray(pageContext
					.get(field.id + "_presel"));
			if (isRedirectValue(preSelectValues)) {
				// A redirect value leaves all rows unchanged.
				return;
			}
			refresh = parameterRefreshRequired(field.id + "_presel", pageContext);
		}
		if (refresh) {
			//
			// If the preselect values are empty get the default field value
			//

			if (ArrayUtils.isEmpty(preSelectValues)) {
				// With no preselection, the field's default value, split on the separator, is
				// used.
				preSelectValues = StringUtils.splitPreserveAllTokens(field.value, VALUES_SEPARATOR);
			}
			//
			// Update the field value for all tuples
			//

			if (!isNullParameterValue(preSelectValues)
					&& !ArrayUtils.isEmpty(preSelectValues)) {
				// A single value applies to every row. Several values map by position, and rows
				// past the end get null. Example: 3 rows with ["a", "b"] give a, b and null.
				if (preSelectValues.length == 1) {
					for (final Iterator iter = data.iterator(); iter.hasNext();) {
						((MultiEntryRowBean) iter.next()).setValue(field.id,
								preSelectValues[0]);
					}
				} else {
					final int size = Math.max(data.size(),
							preSelectValues.length);
					for (int i = 0; i < size; i++) {
						final MultiEntryRowBean bean = data.getRowAt(i);
						final String value = i < preSelectValues.length ? preSelectValues[i]
								: null;
						bean
								.setValue(field.id,
										isNullParameterValue(value) ? null
												: value);
					}
				}
			} else {
				// Null or empty preselections clear the field on every row.
				for (final Iterator iter = data.iterator(); iter.hasNext();) {
					((MultiEntryRowBean) iter.next()).setValue(field.id, null);
				}
			}
		}
	}

	/**
	 * Returns one entry per row for the named field, slot or checked column, with null entries for
	 * null rows. Returns null when the form holds no list under the unit id.
	 */
	public Object getFieldValue(Map formProperties, String fieldName)
			throws RTXException {
		final MultiEntryDataBean beanArray = (MultiEntryDataBean) formProperties
				.get(getId());
		if (beanArray == null) {
			return null;
		}

		//
		// Expand the checked list including nulls for checkbox fields mapping
		// 1-1 to the bean array
		//
		
		if (fieldName.endsWith(CHECKED_SUFFIX)) {
			// The checked values must come in row order. Each row takes the next checked value
			// only if its key equals it. Example: keys [k1, k2, k3] with checked [k1, k3] give
			// [k1, null, k3], but checked [k3, k1] gives [null, null, k3].
			final Object[] checked = BeanHelper.asObjectArray(formProperties
					.get(getId() + CHECKED_SUFFIX));
			final Object[] checkedWithNulls = new Object[beanArray.size()];
			for (int i = 0, index = 0; i < checkedWithNulls.length; i++) {
				final MultiEntryRowBean bean = beanArray.getRowAt(i);
				if (bean != null) {
					final Object key = bean.getValue(KEY_FIELD_ID);
					if (key != null && index < checked.length && key.equals(checked[index])) {
						checkedWithNulls[i] = checked[index];
						index++;
					}
				}
			}
			// With a multi-slot key, extract keeps only the part at the slot's index, the slot
			// being named by fieldName without the suffix.
			if (this.keyField.slots.size() > 1) {
				return extract(BeanHelper.asStringArray(checkedWithNulls),
						VALUES_SEPARATOR, keyField.getSlot(StringUtils.removeEnd(
								fieldName, CHECKED_SUFFIX)).index);
			}
			return checkedWithNulls;
		}

		//
		// Extract the all the values related to the fieldName from the list
		// array
		//
		
		if (fieldName.endsWith(KEY_FIELD_ID)) {
			// Any name ending in "key" is read as the key field.
			fieldName = KEY_FIELD_ID;
		}
		// A slot name is resolved to its owning field's id through fieldMap, looked up by that
		// same slot name. The slot's part is extracted from each row at the end.
		final Field.Slot slot = (Field.Slot) this.slotMap
				.get(fieldName);
		if (slot != null) {
			fieldName = ((Field) this.fieldMap
					.get(fieldName)).id;
		}
		final Object[] result = new Object[beanArray.size()];
		final Field field = (Field) this.fieldMap
				.get(fieldName);
		final String pageId = BeanHelper.asString(formProperties
				.get("com.cyderex.rtx.PAGE"));
		for (int i = 0; i < beanArray.size(); i++) {
			MultiEntryRowBean bean = beanArray.getRowAt(i);
			if (bean != null) {
				Object obj = bean.getValue(fieldName);
				// BLOB fields are returned as RTXBLOBData, with path "<page>.<unitId>[i].<field>".
				if (field != null && field.isBlobField) {
					obj = getRTXBLOBData(bean, fieldName, pageId + "."
							+ this.getId() + "[" + i + "]." + fieldName);
				}
				result[i] = obj;
			}
		}
		return (slot != null) ? extract(BeanHelper.asStringArray(result),
				MultiEntryUnitService.VALUES_SEPARATOR, slot.index) : result;
	}

	/**
	 * An upload with a file name takes precedence, then the clear flag, which yields empty data,
	 * then the preload value.
	 */
	private RTXBLOBData getRTXBLOBData(MultiEntryRowBean rowBean, String field,
			String fieldPath) throws RTXException {
		// Check if the field is uploaded
		Object obj = rowBean.getValue(field);
		if (obj instanceof FormFile) {
			FormFile formFile = (FormFile) obj;
			if (!StringUtils.isBlank(formFile.getFileName())) {
				return new UploadedBLOBData(formFile.getFileName(), formFile,
						formFile.getFileSize(), fieldPath, getManager());
			}
		}
		boolean blobCleared = BooleanUtils.toBoolean(BeanHelper
				.asString(rowBean.getValue(field
						+ MultiEntryUnitService.BLOB_CLEAR_SUFFIX)));
		if (blobCleared) {
			return new EmptyBLOBData(this.getManager());
		}
		Object blobParameter = rowBean
				.getValue(field
						+ MultiEntryUnitService.BLOB_PRELOAD_SUFFIX);
		return BLOBHelper.getRTXBLOBData(blobParameter, getManager());
	}

	/**
	 * Keeps rows whose index appears in a parameter named "<unitId>[n]...", clears their mapped
	 * fields so the request can fill them, and nulls the rest. Example: parameters for items[0]
	 * and items[2] truncate the list to 3 and null row 1.
	 */
	public void resetFormFields(Object formBean, Map formParameters,
			String linkId) throws RTXException {
		// Get the list of the row indexes included in the request
		MultiEntryDataBean data = (MultiEntryDataBean) BeanHelper.getBeanProperty(formBean, getId(), this);
		if (data == null) {
			data = new MultiEntryDataBean();
		}
		int lastIndex = 0;
		Set indexes = new HashSet();
		for (Iterator iter = formParameters.keySet().iterator(); iter.hasNext();) {
			final String key = (String) iter.next();
			if (key.startsWith(getId() + "[")) {
				// An index that cannot be parsed counts as 0.
				final int index = NumberUtils.toInt(StringUtils.substringBetween(key,
								"[", "]"), 0);
				lastIndex = Math.max(lastIndex, index);
				indexes.add(new Integer(index));
			}
		}

		data.truncate(lastIndex + 1);

		// Iterate the list and reset included key fields or remove the element
		// from the list
		for (int i = 0; i < data.size(); i++) {
			if (!data.isRowNull(i)) {
				if (indexes.contains(new Integer(i))) {
					final MultiEntryRowBean rowBean = data.getRowAt(i);
					final String prefix = getId() + "[" + i + "].value(";
					for (Iterator iiter = this.fields.iterator(); iiter.hasNext();) {
						final MultiEntryUnitService.Field field = (MultiEntryUnitService.Field) iiter.next();
						if (!field.id.equals(KEY_FIELD_ID)
								&& !StringUtils
										.isBlank(field.getIndexedListProperty())) {
							final String fieldName = prefix + field.id + ")";
							if ("Field".equals(field.fieldType)
									&& field.hasLocalizedField) {
								// Localized companions are reset: "false" for boolean fields, null
								// otherwise.
								rowBean.setValue(
										field.id + "_locale",
										field.isBooleanField ? "false" : null);
							}
							if ("Field".equals(field.fieldType)
									&& field.isBlobField) {
								final String clearFieldName = prefix + field.id
										+ BLOB_CLEAR_SUFFIX + ")";
								boolean clear = BooleanUtils
										.toBoolean(BeanHelper
												.asString(formParameters
														.get(clearFieldName)));
								// When the file is not being cleared and no new file was uploaded,
								// the stored file is put back into the parameters so population
								// keeps it.
								if (!clear) {
									FormFile newFormFile = (FormFile) formParameters
											.get(fieldName);
									FormFile oldFormFile = (FormFile) rowBean
											.getValue(field.id);
									if (!isNullFormFile(oldFormFile)
											&& isNullFormFile(newFormFile)) {
										formParameters.put(fieldName,
												oldFormFile);
									}
								}
							}
							rowBean.setValue(field.id, null);
						}
					}
				} else {
					// Nulled rows are later dropped by postPopulate's removeNullRowBeans.
					data.set(i, null);
				}
			}
		}
		BeanHelper.setBeanProperty(formBean, getId(), data, this);
		BeanHelper.setBeanProperty(formBean, getId() + DATASIZE_SUFFIX,
				new Integer(data.size()), this);
		// Checked keys are reset to an empty array, not null.
		BeanHelper.setBeanProperty(formBean, getId() + CHECKED_SUFFIX,
				ArrayUtils.EMPTY_STRING_ARRAY, this);
	}

	/**
	 * Compacts the list by dropping null rows, then turns each uploaded BLOB value into
	 * UploadedBLOBData in the preload property. Paths use the compacted index, as
	 * "<page>.<unitId>[i].value(<field>)".
	 */
	public void postPopulate(Object formBean, Map formParameters, String linkId)
			throws RTXException {
		MultiEntryDataBean data = (MultiEntryDataBean) BeanHelper
				.getBeanProperty(formBean, getId(), this);
		if (data == null) {
			data = new MultiEntryDataBean();
		}
		data.removeNullRowBeans();
		String pageId = BeanHelper.asString(formParameters
				.get("com.cyderex.rtx.PAGE"));
		for (int i = 0; i < data.size(); i++) {
			MultiEntryRowBean rowBean = data.getRowAt(i);
			for (Iterator iiter = this.fields.iterator(); iiter.hasNext();) {
				final MultiEntryUnitService.Field field = (MultiEntryUnitService.Field) iiter
						.next();
				if (!field.id.equals(KEY_FIELD_ID)
						&& !StringUtils.isBlank(field.getIndexedListProperty())
						&& field.isBlobField) {
					Object value = rowBean.getValue(field.id);
					if (!isNullFormFile(value)) {
						FormFile formFile = (FormFile) value;
						String fieldPath = pageId + "." + getId() + "[" + i
								+ "].value(" + field.id + ")";
						UploadedBLOBData blobData = new UploadedBLOBData(
								formFile.getFileName(), formFile, formFile
										.getFileSize(), fieldPath,
								getManager());
						rowBean.setValue(field.id
								+ MultiEntryUnitService.BLOB_PRELOAD_SUFFIX,
								blobData);
					} else {
						// Without an upload, a set clear flag removes both the stored value and
						// its preload data.
						boolean blobCleared = BooleanUtils
								.toBoolean(BeanHelper
										.asString(rowBean
												.getValue(field.id
														+ MultiEntryUnitService.BLOB_CLEAR_SUFFIX)));
						if (blobCleared) {
							rowBean.setValue(field.id
									+ MultiEntryUnitService.BLOB_PRELOAD_SUFFIX,
									null);
							rowBean.setValue(field.id, null);
						}
					}
				}
			}
		}
		// The size is rewritten because dropping null rows may have shortened the list.
		BeanHelper.setBeanProperty(formBean, getId(), data, this);
		BeanHelper.setBeanProperty(formBean, getId() + DATASIZE_SUFFIX,
				new Integer(data.size()), this);
	}

	public void localizeFields(Object formBean, Locale locale, Map pageContext)
			throws RTXException {
		// Without a stored list there is nothing to localize.
		MultiEntryDataBean data = (MultiEntryDataBean) BeanHelper.getBeanProperty(formBean, getId(), this);
		if (data == null) {
			return;
		}
		for (final Iterator iterator = this.fields.iterator(); iterator.hasNext();) {
			Field field = (Field) iterator.next();
			if (field.id.equals(KEY_FIELD_ID) || StringUtils.isBlank(field.getIndexedListProperty())) {
				continue;
			}
			if (!field.hasLocalizedField) {
				continue;
			}
			// Plain fields get a per-row "_locale" value. Other field types localize their shared
			// label list into the form property "<fieldId><LABEL_LIST_SUFFIX>_locale".
			if ("Field".equals(field.fieldType)) {
				for (final Iterator i = data.iterator(); i.hasNext();) {
					MultiEntryRowBean rowBean = (MultiEntryRowBean) i.next();
					rowBean.setValue(field.id + "_locale", getLocalizedValue(
									BeanHelper.asString(rowBean.getValue(field.id)),
									locale, field));
				}
			} else {
				String[] labels = getLocalizedValues(
								BeanHelper.asStringArray((BeanHelper.getBeanProperty(formBean,
												field.id + LABEL_LIST_SUFFIX, this))),
								locale, field);
				BeanHelper.setBeanProperty(formBean,
						field.id + LABEL_LIST_SUFFIX + "_locale", labels, this);
			}
		}
	}

	public void dispose() {
	}

	/**
	 * Decides whether execute trims a trailing row. Non-row objects, including null, and rows with
	 * no values count as empty.
	 */
	private boolean isRowBeanEmpty(Object rowBean) {
		if (!(rowBean instanceof MultiEntryRowBean)) {
			return true;
		}
		Map values = ((MultiEntryRowBean) rowBean).getMap();
		if (values.isEmpty()) {
			return true;
		}
		for (final Iterator iter = values.keySet().iterator(); iter.hasNext();) {
			final String key = (String) iter.next();
			// Locale, preselection and clear-flag entries do not make a row count as filled.
			if (key.endsWith("_locale")) {
				continue;
			}
			if (key.endsWith("_presel")) {
				continue;
			}
			if (key.endsWith(BLOB_CLEAR_SUFFIX)) {
				continue;
			}
			final String value = BeanHelper.asString(values.get(key));
			// A row is filled by any other non-empty value, except "false" on a boolean field.
			// Example: {done: "false", done_locale: "No"} with done boolean is empty.
			if (!BeanHelper.isNullOrEmptyString(value)
					&& (!this.booleanFields.contains(key) || !"false".equals(value))) {
				return false;
			}
		}
		return true;
	}

}
