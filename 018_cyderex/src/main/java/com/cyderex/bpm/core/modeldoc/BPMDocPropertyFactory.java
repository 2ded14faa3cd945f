package com.cyderex.bpm.core.modeldoc;

import com.cyderex.bpm.core.bo.BOException;
import com.cyderex.bpm.core.bo.BOHelper;
import com.cyderex.bpm.core.bo.BOProperty;
import com.cyderex.bpm.core.operations.AbstractClipboardUUIDRefsAttributeDescriptor;
import com.cyderex.bpm.core.operations.ClipboardActivityParametersAttributeDescriptor;
import com.cyderex.bpm.model.IParameter;
import com.cyderex.bpm.model.IPropertyParameter;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.modeldoc.IModelDocContext;
import com.cyderex.commons.mf.modeldoc.IModelDocProperty;
import com.cyderex.commons.mf.modeldoc.ModelDocAttributeType;
import com.cyderex.commons.mf.modeldoc.ModelDocPropertyFactory;
import com.cyderex.commons.mf.modeldoc.ModelDocPropertyValue;
import com.cyderex.commons.mf.modeldoc.model.Cell;
import com.cyderex.commons.mf.modeldoc.model.CustomLinkItem;
import com.cyderex.commons.mf.operations.AbstractMFClipboardHandler;
import com.cyderex.commons.mf.operations.ClipboardBooleanAttributeDescriptor;
import com.cyderex.commons.mf.operations.ClipboardOrderAttributeDescriptor;
import com.cyderex.commons.mf.operations.ClipboardPasswordDescriptor;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.commons.startup.commons.UnmodifiablePair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * The properties of the BPM documentation: one per attribute that the element's clipboard handler
 * documents under the given attribute type. References by id are shown as links to the elements,
 * UUID references (business objects, roles, signals of other models) as links to their appendix
 * entry, and the parameters of an activity as a table of parameter and edit policy.
 */
public final class BPMDocPropertyFactory extends ModelDocPropertyFactory {

	/**
	 * The only instance; the constructor is private.
	 */
	public static final BPMDocPropertyFactory INSTANCE = new BPMDocPropertyFactory();

	/**
	 * Class of the values that hold UUID references: they are resolved through the BPM context.
	 */
	private static final String UUID_REFS_CLASS_NAME = "UUIDRefs"; //$NON-NLS-1$

	private BPMDocPropertyFactory() {
	}

	/**
	 * Builds the framework's ConstantIdRefsModelDocProperty from the arguments as given.
	 */
	@Override
	public ConstantIdRefsModelDocProperty createConstantIdRefsModelDocProperty(String attrName, String label,
			IModelDocProperty.IdRefType idRefType) {
		return new ConstantIdRefsModelDocProperty(attrName, label, idRefType);
	}

	@Override
	public List<IModelDocProperty> createModelDocPropertyList(IMFElement element, ModelDocAttributeType modelDocSheetType,
			IModelDocContext modelDocContext) {
		IMFClipboardHandler handler = element.getClipboardHandler();
		// An element whose handler is missing or of another kind gets no properties, not an error.
		if (!(handler instanceof AbstractMFClipboardHandler)) {
			return Collections.emptyList();
		}
		List<IModelDocProperty> list = new ArrayList<IModelDocProperty>();
		for (IClipboardAttributeDescriptor descriptor : ((AbstractMFClipboardHandler) handler).getModelDocAttributeDescriptors()) {
			// Identity comparison: only the same ModelDocAttributeType instance matches.
			if (descriptor.getDocAttributeType() != modelDocSheetType) {
				continue;
			}
			IModelDocProperty property = createModelDocProperty(descriptor);
			// Each property gets the context here, before the list is returned.
			property.setModelDocContext(modelDocContext);
			list.add(property);
		}
		return list;
	}

	private static IModelDocProperty createModelDocProperty(IClipboardAttributeDescriptor descriptor) {
		String name = descriptor.getAttributeName();
		String label = descriptor.getLabel();
		String defaultValue = descriptor.getDefaultValue();
		// The specific descriptor classes are tested before the generic isIdRefsType test. So a
		// descriptor that matches one of them and also reports id references gets the specific
		// property.
		if (descriptor instanceof ClipboardActivityParametersAttributeDescriptor) {
			return new ActivityParametersDocProperty(name, label);
		}
		// Covers every subclass of the abstract UUID reference descriptor.
		if (descriptor instanceof AbstractClipboardUUIDRefsAttributeDescriptor) {
			return new UUIDRefsDocProperty(name, label);
		}
		if (descriptor instanceof ClipboardOrderAttributeDescriptor) {
			IdRefsModelDocProperty property = new IdRefsModelDocProperty(name, label, IModelDocProperty.IdRefType.SINGLE_PATH);
			// An order descriptor is shown as single-path references and also carries its
			// descriptor.
			property.setOrderAttributeDescriptor((ClipboardOrderAttributeDescriptor) descriptor);
			return property;
		}
		if (descriptor instanceof ClipboardBooleanAttributeDescriptor) {
			return new BooleanModelDocProperty(name, label, defaultValue);
		}
		if (descriptor instanceof ClipboardPasswordDescriptor) {
			return new PasswordModelDocProperty(name, label, defaultValue);
		}
		if (descriptor.isIdRefsType()) {
			return new IdRefsModelDocProperty(name, label, IModelDocProperty.IdRefType.SINGLE_PATH);
		}
		// Everything else is shown as a plain value, with its default value and no references.
		return new AttributeModelDocProperty(name, label, defaultValue, IModelDocProperty.IdRefType.NONE) {
		};
	}

	@Override
	public void addModelDocPropertyValue(ModelDocPropertyValue val, IModelDocProperty.IdRefType docIdRefType, Cell cell,
			IModelDocContext modelDocContext, IMFRootElement modelRoot, IMFElement element, IMFElement mainModel,
			String invalidIdRefChar) {
		// Values of class "UUIDRefs" are resolved here only in a BPM context. In any other context
		// they fall through to the generic handling below.
		if (UUID_REFS_CLASS_NAME.equals(val.className) && modelDocContext instanceof AbstractBPMDocContext) {
			AbstractBPMDocContext bpmDocContext = (AbstractBPMDocContext) modelDocContext;
			for (Pair<String, IMFElement> ref : bpmDocContext.getUUIdRefs(val.value)) {
				IMFElement refElement = ref.second;
				if (refElement == null) {
					// A reference the context cannot resolve is shown as its raw text.
					cell.addLabel(ref.first);
					continue;
				}
				String label = modelDocContext.getText(refElement);
				// The anchor is looked up by the referenced element's own uuid attribute. A shown
				// appendix entry gets an internal link; otherwise the element appears as a plain
				// item with its label and image.
				UnmodifiablePair<String, String> anchor = bpmDocContext.computeUUIdAnchor(refElement, refElement.valueOf("@uuid")); //$NON-NLS-1$
				if (anchor != null) {
					cell.addCustomLinkItem(label, anchor.first, CustomLinkItem.LinkType.INTERNAL);
				} else {
					cell.addItem(label, null, null, true, modelDocContext.getImagePath(refElement), null);
				}
			}
			// Returning here keeps a UUID list from also being read as id references below.
			return;
		}
		// A value without a reference type, or a blank one, is added as it stands; for example, a
		// value of two spaces is added as that text.
		if (docIdRefType == null || docIdRefType == IModelDocProperty.IdRefType.NONE || StringUtils.isBlank(val.value)) {
			cell.addLabel(val.value);
			return;
		}
		// Each id reference becomes raw text when unresolved, its full path for FULL_PATH, and
		// otherwise a single element reference.
		for (Pair<String, IMFElement> ref : modelDocContext.getIdRefs(modelRoot, val.value, invalidIdRefChar)) {
			IMFElement refElement = ref.second;
			if (refElement == null) {
				cell.addLabel(ref.first);
			} else if (docIdRefType == IModelDocProperty.IdRefType.FULL_PATH) {
				cell.addPathElements(refElement, true, mainModel);
			} else {
				cell.addElementRef(refElement, false);
			}
		}
	}

	/**
	 * A whitespace-separated list of UUID references, resolved when its value is added.
	 */
	private static final class UUIDRefsDocProperty extends AttributeModelDocProperty {

		UUIDRefsDocProperty(String attributeName, String label) {
			super(attributeName, label, null, IModelDocProperty.IdRefType.SINGLE_PATH);
		}

		@Override
		protected Column[] getColumns() {
			// Keeps the standard attribute value but tags it with the class "UUIDRefs", so
			// addModelDocPropertyValue sends it through the BPM context.
			return new Column[] { new AttributeColumn(attributeName, "Value", idRefType, defaultValue) { //$NON-NLS-1$
				@Override
				public ModelDocPropertyValue evaluate(Object element) {
					return new ModelDocPropertyValue(super.evaluate(element).value, UUID_REFS_CLASS_NAME);
				}
			} };
		}
	}

	/**
	 * The parameters of an activity: one row per parameter it uses (simple, business object and
	 * business object property parameters), with the parameter's label and its edit policy.
	 */
	public static final class ActivityParametersDocProperty extends AttributeModelDocProperty {

		/**
		 * ".//" matches parameters at any depth below the activity, and the "|" union gathers all
		 * three kinds into one list.
		 */
		private static final String PARAMETERS_XPATH = ".//SimpleParameter | .//BusinessObjectParameter | .//PropertyParameter"; //$NON-NLS-1$

		public ActivityParametersDocProperty(String attributeName, String label) {
			super(attributeName, label, null, IModelDocProperty.IdRefType.NONE);
		}

		/**
		 * The label of a business object property: its name, else the given reference.
		 */
		public static String computeLabel(BOProperty property, String reference) {
			// Example: a null property, or one whose name is "", gives the reference "r1" back for
			// reference "r1".
			return StringUtils.defaultIfEmpty(property != null ? property.getName() : null, reference);
		}

		/**
		 * The label of a process parameter: its name, else the given reference.
		 */
		public static String computeLabel(IMFElement parameter, String reference) {
			// Same rule for process parameters, using the parameter's name attribute.
			return StringUtils.defaultIfEmpty(parameter != null ? parameter.valueOf("@name") : null, reference); //$NON-NLS-1$
		}

		@Override
		public List<Object> getChildren(Object element) {
			if (!(element instanceof IMFElement)) {
				return Collections.emptyList();
			}
			// Copied into a read-only list; each matching parameter element becomes one row.
			return Collections.unmodifiableList(new ArrayList<Object>(((IMFElement) element).selectElements(PARAMETERS_XPATH)));
		}

		@Override
		public boolean isEmpty(IMFElement element) {
			// Empty when the activity has no matching parameter elements, so the property can be
			// left out for that activity.
			return getChildren(element).isEmpty();
		}

		@Override
		protected Column[] getColumns() {
			return new Column[] { new Column("Parameter", "Parameter") { //$NON-NLS-1$ //$NON-NLS-2$
				@Override
				public IModelDocProperty.IdRefType getIdRefType() {
					return IModelDocProperty.IdRefType.NONE;
				}

				@Override
				public ModelDocPropertyValue evaluate(Object element) {
					if (!(element instanceof IMFElement)) {
						return ModelDocPropertyValue.EMPTY;
					}
					IMFElement holder = (IMFElement) element;
					// A property parameter is named after the business object property with the
					// uuid in its property attribute. A BOException leaves property null, so the
					// uuid itself is shown.
					if (holder instanceof IPropertyParameter) {
						String propertyUUID = holder.valueOf("@property"); //$NON-NLS-1$
						BOProperty property = null;
						try {
							property = BOHelper.getBOProperty(propertyUUID);
						} catch (BOException e) {
							// an unknown property shows its reference
						}
						return new ModelDocPropertyValue(computeLabel(property, propertyUUID));
					}
					// Any other parameter is looked up by the id in its parameter attribute. A
					// blank id skips the lookup, and an element that is not an IParameter counts
					// as unresolved, so in both cases the id text is shown.
					String parameterId = holder.valueOf("@parameter"); //$NON-NLS-1$
					IMFElement parameter = StringUtils.isBlank(parameterId) ? null : holder.getElementById(parameterId);
					return new ModelDocPropertyValue(computeLabel(parameter instanceof IParameter ? parameter : null, parameterId));
				}
			}, new AttributeColumn("editPolicy", "Edit Policy", IModelDocProperty.IdRefType.NONE, null) }; //$NON-NLS-1$ //$NON-NLS-2$
		}
	}
}
