package com.cyderex.commons.mf.modeldoc;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.modeldoc.IModelDocProperty.IdRefType;
import com.cyderex.commons.mf.modeldoc.model.Cell;
import com.cyderex.commons.mf.modeldoc.sections.AbstractPropertySection;
import com.cyderex.commons.mf.operations.ClipboardOrderAttributeDescriptor;
import com.cyderex.commons.startup.commons.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.Assert;

/**
 * Factory of properties of model document
 * <p>
 * Clients have to extend and override the methods they need to customize<br>
 *
 */
public abstract class ModelDocPropertyFactory {
	/**
	 * Creates a {@code ConstantIdRefsModelDocProperty}
	 * @param attrName
	 * @param label
	 * @param idRefType
	 */
	public abstract ConstantIdRefsModelDocProperty createConstantIdRefsModelDocProperty(String attrName, String label, IdRefType idRefType);
	
	/**
	 * Creates and returns a list of {@code IModelDocproperty}<br>
	 * Each object is a sort of wrapper object that handles a set of full or partial model elements 
	 * @param mfRootElement
	 * @param modelDocSheetType
	 * @param modelDocContext
	 */
	public abstract List<IModelDocProperty> createModelDocPropertyList(IMFElement mfRootElement, ModelDocAttributeType modelDocSheetType, IModelDocContext modelDocContext);
	
	/**
	 * Utility method that adds a {@code ModelDocPropertyValue} using the model doc context of the section
	 * @param val
	 * @param docIdRefType
	 * @param cell
	 * @param section
	 * @param modelRoot
	 * @param element
	 * @param mainModel
	 * @param invalidIdRefChar
	 */
	public final void addModelDocPropertyValue(ModelDocPropertyValue val, IdRefType docIdRefType, Cell cell, AbstractPropertySection section, IMFRootElement modelRoot, IMFElement element,
			IMFElement mainModel, String invalidIdRefChar) {
			// Uses the section's context field at call time.
			addModelDocPropertyValue(val, docIdRefType, cell, section.modelDocContext, modelRoot, element, mainModel, invalidIdRefChar);
	}

	/**
	 * Adds a {@code ModelDocPropertyValue} to the given cell
	 * @param val
	 * @param docIdRefType
	 * @param cc
	 * @param modelDocContext
	 * @param modelRoot
	 * @param element
	 * @param mainModel
	 * @param invalidIdRefChar
	 */
	public abstract void addModelDocPropertyValue(ModelDocPropertyValue val, IdRefType docIdRefType, Cell cc,
			IModelDocContext modelDocContext, IMFRootElement modelRoot, IMFElement element, IMFElement mainModel, String invalidIdRefChar);

	/**
	 * Base class of a {@code ModelDocProperty}
	 */
	protected static abstract class AbstractModelDocProperty implements IModelDocProperty {
		
		private String propertyId;
		private final ModelDocPropertyValue label;
		private Pair<String, String> keys[];
		/**Link between key and the column object that we have to query to retrieve data*/
		private final Map<String, Column> columnMap = new HashMap<String, Column>();
		private boolean initColumnDone = false;
		private IdRefType labelIdRefType;
		
		public IModelDocContext modelDocContext;

		public AbstractModelDocProperty(ModelDocPropertyValue label) {
			// A null label becomes EMPTY, so getLabel never returns a null value.
			this.label = label != null ? label : ModelDocPropertyValue.EMPTY;
		}
		
		@Override
		/**Returns the property id*/
		public final String getPropertyId() {
			return propertyId;
		}
		
		/**Sets the property id*/
		public final void setPropertyId(String propertyId) {
			this.propertyId = propertyId;
		}
		
		/** Sets the model doc context*/
		@Override
		public final void setModelDocContext(IModelDocContext context) {
			this.modelDocContext = context;
		}

		/** Initialize the columns */
		protected final void ensureInitializedColumns() {
			// Columns are built once per property; getColumns is not called again after this.
			if (initColumnDone)
				return;

			Column[] columns = getColumns();
			Assert.isNotNull(columns);
			// Keys keep the column order of getColumns; columnMap keeps one column per key, so a
			// duplicate key keeps the last one.
			keys = new Pair[columns.length];
			for (int i = 0; i < columns.length; i++) {
				Column column = columns[i];
				keys[i] = new Pair<String, String>(column.key, column.label);
				columnMap.put(column.key, column);
			}

			initColumnDone = true;
		}
		
		protected abstract Column[] getColumns();

		/** Returns a pair that contains the label value and it's docIdRef type */
		@Override
		public final Pair<ModelDocPropertyValue, IdRefType> getLabel() {
			// An unset IdRef type is reported as NONE, never null.
			return new Pair<ModelDocPropertyValue, IModelDocProperty.IdRefType>(label, labelIdRefType != null ? labelIdRefType : IdRefType.NONE);
		}
		
		/**Sets the property IdRef*/
		public final void setLabelModelDocIdRefType(IdRefType labelIdRefType) {
			this.labelIdRefType = labelIdRefType;
		}

		/** Returns the keys for this property */
		@Override
		public final Pair<String, String>[] getKeys() {
			ensureInitializedColumns();
			return keys;
		}
		
		/** Returns the value for this property */
		@Override
		public final Pair<ModelDocPropertyValue, IdRefType> getValue(String key, Object element) {
			Column column = getColumn(key);
			ModelDocPropertyValue value = column.evaluate(element);
			//getIDRefType is implemented in AbstractModelDocProperty.class
			//Note that we have not leveraged the value parameter in our implementation
			IdRefType docIDRef = getIdRefType(key, value);
			// The IdRef type is looked up before the null check, so a null value still carries the
			// column's type, paired with EMPTY.
			if (value == null)
				return new Pair<ModelDocPropertyValue, IdRefType>(ModelDocPropertyValue.EMPTY, docIDRef);

			return new Pair<ModelDocPropertyValue, IdRefType>(value, docIDRef);
		}

		/** Is this element empty? */
		@Override
		public boolean isEmpty(IMFElement element) {
			List<Object> childList = getChildren(element);
			
			//Test here is useful because we are not sure that
			//getChildren always returns a non null object
			//(even if that list have been initialized it may be empty)
			if (childList == null || childList.isEmpty())
				return true;
			
			ensureInitializedColumns();
			
			for(Object child : childList) {
				// Iteration order of the map is unspecified, which is harmless because any
				// non-empty column ends the search.
				for(Column column : columnMap.values()) {
					if (!column.isEmpty(child))
						return false;
				}
			}
			return true;
		}
		
		/**Returns the {@code IdRefType} of this column given the associated key*/
		public IdRefType getIdRefType(String key, ModelDocPropertyValue value) {
			// The value is ignored here; overriders can use it to pick a type per value.
			return getIdRefType(key);
		}

		/** Returns the docIdRef type for the column specified by key */
		protected final IdRefType getIdRefType(String key) {
			return getColumn(key).getIdRefType();
		}
		
		/**Returns the column associated to the specified key*/
		private final Column getColumn(String key) {
			ensureInitializedColumns();
			Column col = columnMap.get(key);
			// An unknown key fails the assertion instead of returning null.
			Assert.isNotNull(col, "Column not found for key '" + key + "'");
			return col;
		}
		
		/** Returns the list of children of this model element */
		@Override
		public List<Object> getChildren(Object element) {
			// By default the element is its own single child.
			List<Object> children = new ArrayList<Object>();
			children.add(element);
			return Collections.unmodifiableList(children);
		}

		/** Returns how invalid DocIdRefs should display */
		@Override
		public String getInvalidIdRefChar(Object s) {
			return "?";
		}
	}
	
	/**Error property, labelled with the given error message**/
	protected static class ErrorModelDocProperty extends AbstractModelDocProperty {
		public ErrorModelDocProperty(String errorMessage) {
			super(new ModelDocPropertyValue(errorMessage));
			// A fixed id shared by all error properties.
			setPropertyId("$ERROR$");
		}
		
		@Override
		public final Column[] getColumns() {
			return new Column[] { new ErrorColumn() };
		}
		
		private class ErrorColumn extends Column {
			ErrorColumn() {
				super(ErrorColumn.class.getSimpleName(), "Error Property");
			}
			@Override
			public ModelDocPropertyValue evaluate(Object element) {
				// Inside this column, label resolves to the inherited Column.label, so the value
				// shown is "Error Property" rather than the error message.
				return new ModelDocPropertyValue(label);
			}
			@Override
			public IdRefType getIdRefType() {
				return IdRefType.NONE;
			}
			@Override
			public boolean isEmpty(Object element) {
				// Always empty, so isEmpty of an error property is true for every element with
				// children.
				return true;
			}
		}
	}
	
	/**Property whose value is read from an element attribute**/
	protected static class AttributeModelDocProperty extends AbstractModelDocProperty {
		protected final String attributeName;
		protected final String defaultValue;
		protected final IdRefType idRefType;
		
		protected AttributeModelDocProperty(String attributeName, String label, String defaultValue,
				IdRefType idRefType) {
			super(new ModelDocPropertyValue(label));
			this.attributeName = StringUtils.defaultString(attributeName);
			this.defaultValue = StringUtils.defaultString(defaultValue);
			this.idRefType = idRefType;
			// The property id is the name with every '@' removed, e.g. "@name" gives "name"; a
			// null name gives a null id.
			setPropertyId(StringUtils.replace(attributeName, "@", ""));
		}

		@Override
		protected Column[] getColumns() {
			return new Column[] { new AttributeColumn(attributeName, "Value", idRefType, defaultValue) };
		}
	}
	
	/**Custom constant property**/
	protected static class ConstantStringModelDocProperty extends AttributeModelDocProperty {
		final String constantValue;
		public ConstantStringModelDocProperty(String attributeName, String label, String constantValue) {
			super(attributeName, label, null, IdRefType.NONE);
			this.constantValue = StringUtils.defaultString(constantValue);
		}
		
		@Override
		public Column[] getColumns() {
			return new Column[] { new AttributeColumn(attributeName, "Constant", idRefType, defaultValue) {
				@Override
				public ModelDocPropertyValue evaluate(Object element) {
					return new ModelDocPropertyValue(constantValue);
				}
			}};
		}
	}

	protected static class BooleanModelDocProperty extends AttributeModelDocProperty {
		public BooleanModelDocProperty(String attributeName, String label, String defaultValue) {
			this(attributeName, label, defaultValue, IdRefType.NONE);
		}

		public BooleanModelDocProperty(String attributeName, String label, String defaultValue, IdRefType idRefType) {
			// A null or empty default becomes "false".
			super(attributeName, label, StringUtils.defaultIfEmpty(defaultValue, "false"), idRefType);
		}

		@Override
		public Column[] getColumns() {
			return new Column[] { new AttributeColumn(attributeName, "True/False", idRefType, defaultValue) {
				@Override
				public ModelDocPropertyValue evaluate(Object object) {
					// Here attributeName and defaultValue are the column's own fields; the name
					// already carries the '@' prefix that valueOf needs.
					if (object instanceof IMFElement) {
						String value = StringUtils.defaultIfEmpty(((IMFElement) object).valueOf(attributeName), defaultValue);
						//Option that tells if we will display the property only when is <<true>> or when <<false>> as well
						if (ModelDocSheet.GeneralConfiguration.HIDE_FALSE_BOOLEAN_PROPERTY
								&& StringUtils.defaultString(value).equals(defaultValue)) {
							return ModelDocPropertyValue.EMPTY;
						} else {
							// Values other than "true" or "false" are shown with no style class.
							String className = "";
							if ("true".equals(value)) {								
								className = "ModelDocPropertyValue_True";
							} else if ("false".equals(value)) {
								className = "ModelDocPropertyValue_False";
							}
							return new ModelDocPropertyValue(value, className);
						}
					} else {
						return ModelDocPropertyValue.EMPTY;
					}
				}
			} };
		}
	}

	protected static class PasswordModelDocProperty extends AttributeModelDocProperty {
		static final ModelDocPropertyValue DEFAULT_VALUE = new ModelDocPropertyValue(StringUtils.repeat("*", 10));

		public PasswordModelDocProperty(String attributeName, String label, String defaultValue) {
			this(attributeName, label, defaultValue, IdRefType.NONE);
		}

		public PasswordModelDocProperty(String attributeName, String label, String defaultValue, IdRefType idRefType) {
			super(attributeName, label, defaultValue, idRefType);
		}

		@Override
		public Column[] getColumns() {
			return new Column[] { new AttributeColumn(attributeName, "Password", idRefType, defaultValue) {
				@Override
				public ModelDocPropertyValue evaluate(Object object) {
					ModelDocPropertyValue psw = super.evaluate(object);
					// psw.value is never null; any non-empty password becomes the same ten stars,
					// so its length is not shown.
					if (StringUtils.isEmpty(psw.value)) {
						return ModelDocPropertyValue.EMPTY;
					}
					return DEFAULT_VALUE;
				}
			} };
		}
	}

	/**Property based on a set of docId type attributes**/
	protected static class IdRefsModelDocProperty extends AttributeModelDocProperty {
		private ClipboardOrderAttributeDescriptor orderAttributeDescriptor;

		public IdRefsModelDocProperty(String attributeName, String label, String defaultValue) {
			this(attributeName, label, defaultValue, IdRefType.NONE);
		}

		public IdRefsModelDocProperty(String attributeName, String label, IdRefType idRefType) {
			this(attributeName, label, null, idRefType);
		}

		protected IdRefsModelDocProperty(String attributeName, String label, String defaultValue, IdRefType idRefType) {
			super(attributeName, label, defaultValue, idRefType);
		}

		/**
		 * Sets the descriptor used to reorder the attribute value.
		 */
		public final void setOrderAttributeDescriptor(ClipboardOrderAttributeDescriptor descriptor) {
			// Must be called before the first getKeys, getValue or isEmpty call: columns are built
			// once and cached, so a descriptor set later is never used.
			orderAttributeDescriptor = descriptor;
		}

		/**
		 * Returns the column type to be used in the property to display the
		 * property content.
		 * <p>
		 * If exixts an assocatiated reordering descriptor an
		 * {@code OrderColumn} is returned to ensure consistency
		 * */
		@Override
		protected Column[] getColumns() {
			String reorderXPath = orderAttributeDescriptor != null ? orderAttributeDescriptor.getXPath() : null;
			// A missing descriptor or a blank XPath falls back to the plain attribute column.
			if (StringUtils.isNotBlank(reorderXPath)) {
				return new Column[] {
						new OrderColumn(attributeName, "Value", idRefType, defaultValue, reorderXPath)
				};
			}
			return super.getColumns();
		}

		private class OrderColumn extends AttributeColumn {
			private final String xPath;

			public OrderColumn(String attributeName, String label, IdRefType idRefType, String defaultValue,
					String xPath) {
				super(attributeName, label, idRefType, defaultValue);
				this.xPath = xPath;
			}

			@Override
			public ModelDocPropertyValue evaluate(Object object) {
				if (object instanceof IMFElement) {
					IMFElement elem = (IMFElement) object;
					String oldOrderValue = elem.valueOf(attributeName);
					// The reordered value is derived from the element's current attribute value on
					// every evaluation, not stored.
					String newOrderValue = ClipboardOrderAttributeDescriptor.computeNewValue(oldOrderValue, elem, xPath);
					return new ModelDocPropertyValue(newOrderValue);
				}
				return super.evaluate(object);
			}
		}
	}

	protected static class ConstantIdRefsModelDocProperty extends IdRefsModelDocProperty{
		final String refIdValue;
		public ConstantIdRefsModelDocProperty(String refIdValue, String label, IdRefType idRefType) {
			// The wrapped id becomes the attribute name, e.g. "x" gives "$x$", then "@$x$" in the
			// column; the value never reads it.
			super("$" + refIdValue + "$", label, idRefType);
			this.refIdValue = refIdValue;
		}
		
		@Override
		public Column[] getColumns() {
			return new Column[] { new AttributeColumn(attributeName, "Value", idRefType, defaultValue) {
				@Override
				public ModelDocPropertyValue evaluate(Object object) {
					return new ModelDocPropertyValue(refIdValue);
				}
			} };
		}
	}

	protected static class ConstantListModelDocProperty extends AttributeModelDocProperty {
		private final List<IMFElement> constantChildren;

		public ConstantListModelDocProperty(String attributeName, String label, List<? extends IMFElement> children) {
			super(attributeName, label, null, IdRefType.NONE);
			// Copied once, so later changes to the caller's list are not seen; a null list throws
			// NullPointerException.
			this.constantChildren = Collections.unmodifiableList(new ArrayList<IMFElement>(children));
		}
		
		@Override
		public List<Object> getChildren(Object parent) {
			List<Object> children = new ArrayList<Object>(constantChildren);
			return Collections.unmodifiableList(children);
		}

		@Override
		public Column[] getColumns() {
			// The column is labelled with the property's own label, and its values are full paths.
			return new Column[] { new AttributeColumn(attributeName, getLabel().first.value, IdRefType.FULL_PATH, defaultValue) {
				@Override
				public ModelDocPropertyValue evaluate(Object object) {
					if (object instanceof IMFElement) {
						String xPath = ((IMFElement) object).getXPath();
						if (StringUtils.isBlank(xPath))
							return ModelDocPropertyValue.EMPTY;
						
						// Prefixed with the XPATH_EXPRESSION marker, e.g. "@XPATH_EXPRESSION@"
						// followed by "/a/b".
						return new ModelDocPropertyValue(ModelDocPropertyValue.XPATH_EXPRESSION + xPath);
					}
					return ModelDocPropertyValue.EMPTY;
				}
			} };
		}
	}
	
	public static abstract class Column {
		/**Key identifying the column*/
		public final String key;
		public final String label;

		public Column(String key, String label) {
			this.key = StringUtils.defaultString(key);
			this.label = StringUtils.defaultString(label);
			// The check runs on the raw key, so both null and whitespace-only keys fail here.
			Assert.isTrue(!StringUtils.isBlank(key),  "Invalid key '" + key + "'");
		}
		
		/**Checks if the column is empty given the element*/
		public boolean isEmpty(Object element) {
			ModelDocPropertyValue pv = evaluate(element);
			String v = pv.value;
			return StringUtils.isEmpty(v);
		}
		
		/**Returns the docId type for this column*/
		public abstract IdRefType getIdRefType();
		
		/**Evaluates the content of this column given the associated element object**/
		public abstract ModelDocPropertyValue evaluate(Object element);
	}

	/** Standard attribute column */
	public static class AttributeColumn extends Column {
		/**Attribute name associated to this column*/
		public final String attributeName;
		/**The type of docId*/
		protected final IdRefType idRefType;
		public final String defaultValue;

		public AttributeColumn(String attributeName, String label, IdRefType idRefType, String defaultValue) {
			super(attributeName, label);
			// The '@' is added only when it appears nowhere in the name: "name" becomes "@name",
			// while "a/@b" stays as is.
			if (!StringUtils.isBlank(attributeName) && attributeName.indexOf('@') < 0) {
				attributeName = '@' + attributeName;
			}
			this.attributeName = StringUtils.defaultString(attributeName);
			this.idRefType = idRefType;
			this.defaultValue = StringUtils.defaultString(defaultValue);
			Assert.isTrue(!StringUtils.isBlank(this.attributeName),  "Invalid attribute name '" + this.attributeName + "'");
		}

		@Override
		/**Returns the type of docId Ref for this column*/
		public final IdRefType getIdRefType() {
			return idRefType;
		}

		@Override
		/**Returns the value of this column, expressed by element's attribute name*/
		public ModelDocPropertyValue evaluate(Object element) {
			if (element instanceof IMFElement) {
				// An absent or empty attribute falls back to the default, which is never null.
				return new ModelDocPropertyValue(StringUtils.defaultIfEmpty(((IMFElement) element).valueOf(attributeName), defaultValue));
			} else {
				return ModelDocPropertyValue.EMPTY;
			}
		}
	}

	/** Standard text column*/
	public static class TextColumn extends Column{

		private String textTagName;

		public TextColumn(String textTagName, String label) {
			super(textTagName, label);
			this.textTagName = StringUtils.defaultString(textTagName);
			Assert.isTrue(!StringUtils.isBlank(this.textTagName),  "Invalid text tag '" + this.textTagName + "'");
		}

		@Override
		/**Evaluates the content of this column given the associated element object*/
		public ModelDocPropertyValue evaluate(Object element) {
			if (element instanceof IMFElement) {
				// The XPath string() function gives the text of the first matching node, e.g.
				// "string(description)".
				return new ModelDocPropertyValue(((IMFElement) element).valueOf("string(" + textTagName + ")"));
			} else {
				return ModelDocPropertyValue.EMPTY;
			}
		}

		@Override
		/**Returns the type of docId Ref for this column*/
		public IdRefType getIdRefType() {
			return IdRefType.NONE;
		}
	}
}
