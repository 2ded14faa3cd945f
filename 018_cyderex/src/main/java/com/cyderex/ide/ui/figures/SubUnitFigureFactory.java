/*
 * Builds the Draw2d figures that show a unit's sub-unit properties, selectors and sub-unit lists
 * in a diagram. create picks a figure class from the kind of model element and, for unit
 * properties, from the property type name, passing the label that appears as "?label?" when a
 * value is empty. Each figure reads its data from the model element in update, shortens long text
 * with StringUtils.abbreviate and sets its own text or child labels. Figures that resolve
 * references change colour when the referenced entity or relationship has volatile duration.
 * Selector figures get their condition text from getExpandedCondition.
 */
package com.cyderex.ide.ui.figures;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.figures.IMFFigure;
import com.cyderex.commons.mf.ui.viewers.IMFElementLabelProvider;
import com.cyderex.commons.startup.commons.FontHelper;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.ide.core.SelectorExpressionHelper;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.core.WebModelHelper;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.IEntity;
import com.cyderex.ide.model.IGeneralization;
import com.cyderex.ide.model.IRelationship;
import com.cyderex.ide.model.IRelationshipRole;
import com.cyderex.ide.model.ISubUnit;
import com.cyderex.ide.model.IUnit;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;
import com.cyderex.ide.units.core.IEnumItem;
import com.cyderex.ide.units.core.IEnumProperty;
import com.cyderex.ide.units.core.ISelector;
import com.cyderex.ide.units.core.ISubUnitType;
import com.cyderex.ide.units.core.ISubUnitTypeReference;
import com.cyderex.ide.units.core.IUnitModelElement;
import com.cyderex.ide.units.core.IUnitProperty;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.ToolbarLayout;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.graphics.Color;

/**
 * Subclasses must implement refresh, but create and the getExpandedCondition helpers are static
 * and need no instance.
 */
public abstract class SubUnitFigureFactory {

	/**
	 * Has no unit property, so isEnabled returns false, and its empty update leaves the label text
	 * blank.
	 */
	private static final class BlankFigure extends SubUnitFigureFactory.PropertyFigure {
		public BlankFigure() {
			super((IUnitProperty)null);
		}

		public void update(IMFElement unit, EditPartViewer editPartViewer) {
		}
	}

	private static final class ConstantSubUnitFigure extends SubUnitFigureFactory.PropertyFigure {
		private String missingLabel;
		private String attributeName;

		public ConstantSubUnitFigure(IUnitProperty unitProp, String missingLabel) {
			super(unitProp);
			attributeName = unitProp.get("attributeName");
			// A null or empty missing label becomes "" before trimming, so update can compare it
			// with "" without a null check.
			this.missingLabel = StringUtils.defaultIfEmpty(missingLabel, "").trim();
		}

		public void update(IMFElement unit, EditPartViewer editPartViewer) {
			// Adding the char to the name builds an attribute query string, e.g. "@name" for
			// attributeName "name".
			String value = unit.valueOf('@' + attributeName);
			// The placeholder is used only when a missing label was given; create passes "" for
			// boolean, numeric, string and stored-procedure values, so an empty value there is
			// shown as empty text.
			if (value.equals("") && !this.missingLabel.equals("")) {
				value = "?" + this.missingLabel + "?";
			} else {
				// abbreviate keeps values of up to 40 characters and cuts longer ones to 37
				// characters followed by "...".
				value = StringUtils.abbreviate(value, 40);
			}
			this.setText(value);
		}
	}

	private static final class EnumSubUnitFigure extends SubUnitFigureFactory.PropertyFigure {
		private String attributeName;
		private String[] values;
		private String[] labels;
		private String missingLabel;

		public EnumSubUnitFigure(IUnitProperty unitProp, String missingLabel) {
			super(unitProp);
			this.attributeName = unitProp.get("attributeName");
			// The cast holds because create builds this figure only for ENUM properties; values
			// and labels are parallel arrays, where index i belongs to the i-th item.
			List<IEnumItem> enumItems = ((IEnumProperty) unitProp).getItems();
			int count = enumItems.size();
			this.values = new String[count];
			this.labels = new String[count];
			for (int i = 0; i < count; i++) {
				this.values[i] = enumItems.get(i).getValue();
				this.labels[i] = enumItems.get(i).getLabel();
			}
			this.missingLabel = StringUtils.defaultIfEmpty(missingLabel, "").trim();
		}

		public void update(IMFElement unit, EditPartViewer editPartViewer) {
			String value = unit.valueOf('@' + attributeName);
			if (value.equals("")) {
				this.setText("?" + this.missingLabel + "?");
			} else {
				String msg = null;
				// A stored value that matches no item value gives empty text rather than the
				// placeholder.
				int index = ArrayUtils.indexOf(this.values, value);
				if (index >= 0) {
					msg = this.labels[index];
				} else {
					msg = "";
				}
				this.setText(StringUtils.abbreviate(msg, 40));
			}
		}

		/**
		 * The raw enum value serves as the icon name, and an empty attribute gives null, the same
		 * as the base default.
		 */
		public String getIconName(IMFElement model) {
			return StringUtils.defaultIfEmpty(model.valueOf('@' + this.attributeName), null);
		}
	}

	private static final class FileSubUnitFigure extends SubUnitFigureFactory.PropertyFigure {
		private String attributeName;
		private String missingLabel;

		public FileSubUnitFigure(IUnitProperty unitProp, String missingLabel) {
			super(unitProp);
			this.attributeName = unitProp.get("attributeName");
			this.missingLabel = StringUtils.defaultIfEmpty(missingLabel, "").trim();
		}

		public void update(IMFElement unit, EditPartViewer editPartViewer) {
			String value = unit.valueOf('@' + this.attributeName);
			if (value.equals("")) {
				this.setText("?" + this.missingLabel + "?");
			} else {
				// Keeps only the part after the last slash, so "images/logo.png" becomes
				// "logo.png"; with no slash lastIndexOf returns -1, and the whole value is kept.
				value = value.substring(value.lastIndexOf('/') + 1);
				this.setText(StringUtils.abbreviate(value, 40));
			}
		}
	}

	private static final class ListSubUnitFigure extends SubUnitFigureFactory.PropertyFigure {
		private String elementName;
		private String attributeName;
		private String missingLabel;

		public ListSubUnitFigure(IUnitProperty unitProp, String missingLabel) {
			super(unitProp);
			this.elementName = unitProp.get("elementName");
			this.attributeName = unitProp.get("attributeName");
			this.missingLabel = StringUtils.defaultIfEmpty(missingLabel, "").trim();
		}

		public void update(IMFElement unit, EditPartViewer editPartViewer) {
			// Joins the attribute of every child named elementName with '|', e.g. "a|b"; the
			// placeholder appears only when the result is empty, that is with no children or one
			// child with an empty value.
			List<IWebMLElement> subElems = unit.selectElements(this.elementName);
			List<String> atts = new ArrayList<String>(subElems.size());
			for (IWebMLElement subElem : subElems) {
				String value = subElem.valueOf('@' + this.attributeName);
				atts.add(value);
			}
			String msg = StringUtils.join(atts.iterator(), '|');
			if (msg.equals("")) {
				this.setText("?" + this.missingLabel + "?");
			} else {
				this.setText(StringUtils.abbreviate(WebMLElementLabelProvider.INSTANCE.getText(msg), 40));
			}
		}
	}

	/**
	 * The attribute holds id references; the fields are protected so that the volatile subclass
	 * can read the same attribute again.
	 */
	private static class NavigatedIdRefsSubUnitFigure extends SubUnitFigureFactory.PropertyFigure {
		protected final String attributeName;
		protected final String missingLabel;

		public NavigatedIdRefsSubUnitFigure(IUnitProperty unitProp, String missingLabel) {
			super(unitProp);
			this.unitProp = unitProp;
			this.attributeName = unitProp.get("attributeName");
			this.missingLabel = StringUtils.defaultIfEmpty(missingLabel, "").trim();
		}

		public void update(IMFElement unit, EditPartViewer editPartViewer) {
			String idRef = unit.valueOf('@' + this.attributeName);
			if (idRef.equals("")) {
				this.setText("?" + this.missingLabel + "?");
			} else {
				// Resolves the references against the root element and shortens the text to the
				// label provider's default width instead of 40.
				this.setText(StringUtils.abbreviate(WebMLElementLabelProvider.getIdRefsValueAsText(unit.getRootElement(), idRef), IMFElementLabelProvider.DEFAULT_ABBREVIATE_WIDTH));
			}
		}
	}

	/**
	 * The base label for single-value properties. It uses the shared green colour and content
	 * font, serves as its own content pane and border figure, and never moves a direct-edit cell
	 * editor.
	 */
	public static abstract class PropertyFigure extends Label implements IMFFigure {

		public static final int ABBREVIATE_WIDTH = 40;
		
		/**
		 * The default text colour for every property, selector and sub-unit label; the volatile
		 * figure switches back to it when no reference is volatile.
		 */
		public static final Color SUB_UNIT_FG_COLOR = new Color(null, 0, 100, 0);

		protected IUnitProperty unitProp;

		public PropertyFigure(IUnitProperty unitProp) {
			super();
			this.unitProp = unitProp;
			this.setForegroundColor(SUB_UNIT_FG_COLOR);
			setFont(FontHelper.CONTENT_FIGURE_FONT);
		}

		public IFigure getContentPane() {
			return this;
		}

		public boolean relocateDirectEditCellEditor(CellEditor cellEditor) {
			return false;
		}

		public void dispose() {
		}

		public final IFigure getFigureForBorder() {
			return this;
		}

		/**
		 * False for a null model or a figure without a property, such as BlankFigure; otherwise
		 * the property decides for a set holding only this model.
		 */
		public boolean isEnabled(IMFElement model) {
			if (model == null || unitProp == null
					|| !unitProp.isEnabled(Collections.singleton(model))) {
				return false;
			} else {
				return true;
			}
		}

		public String getIconName(IMFElement model) {
			return null;
		}

		/**
		 * Only the exact string "true" turns icon changing on; a missing value gives false.
		 */
		public boolean changeFigureIcon() {
			return "true".equals(unitProp.get("changeFigureIcon"));
		}
	}

	/**
	 * Stacks one label per condition of the first matching selector sub-unit from top to bottom,
	 * left-aligned, with 4 pixels of spacing.
	 */
	private static class SelectorFigure extends Figure implements IMFFigure {
		private ISelector selector;
		private IEntity refEntity;
		private String keyAttrLabel;

		public SelectorFigure(ISelector selector) {
			super();
			this.selector = selector;
			ToolbarLayout layout = new ToolbarLayout(false);
			layout.setMinorAlignment(ToolbarLayout.ALIGN_TOPLEFT);
			layout.setSpacing(4);
			this.setLayoutManager(layout);
		}

		public IFigure getContentPane() {
			return this;
		}

		/**
		 * The model must be an IUnit. Children and the cached entity and key label are cleared
		 * first, so nothing from an earlier update stays on screen or affects the colour.
		 */
		public void update(IMFElement model, EditPartViewer editPartViewer) {
			IUnit unit = (IUnit) model;
			removeAll();
			resetInfos();
			// only the first sub-unit of this selector type is shown
			for (Iterator iterator = unit.getSubUnitList().iterator(); iterator.hasNext();) {
				ISubUnit subUnit = (ISubUnit) iterator.next();
				ISubUnitType subUnitType = UnitHelper.getSubUnitType(subUnit);
				// Compared by identity, so only sub-units whose resolved type is this exact
				// selector object count.
				if (subUnitType != selector)
					continue;
				String subUnitQName = subUnit.getQName().getName();
				// The text before the last "Selector" in the name becomes an upper-case prefix,
				// e.g. "keySelector" gives "KEY: "; a name that starts with "Selector" or lacks it
				// gives no prefix.
				int lastSelIndex = subUnitQName.lastIndexOf("Selector");
				String prefixSelectorName = lastSelIndex > 0 ? subUnitQName
						.substring(0, lastSelIndex) : "";
				if (!prefixSelectorName.equals(""))
					prefixSelectorName = prefixSelectorName.toUpperCase() + ": ";
				for (IMFElement condition : subUnit.selectElements("*")) {
					// The static information is taken from the first condition and kept for the
					// rest, because retrieveInfos returns early once refEntity is set.
					retrieveInfos(condition);
					// The abbreviation width is reduced by the prefix length, so with "KEY: " the
					// condition gets 35 of the 40 characters and the bracketed text stays near the
					// same width.
					String msg = SubUnitFigureFactory.getExpandedCondition(condition, keyAttrLabel,
							SubUnitFigureFactory.PropertyFigure.ABBREVIATE_WIDTH
									- prefixSelectorName.length());
					// Conditions that the helper expands to null are left out and get no label.
					if (msg == null)
						continue;
					msg = "[" + prefixSelectorName + msg + "]";
					Label label = new Label(msg);
					Color fgColor = computeForegroundColor(refEntity);
					label.setForegroundColor(fgColor);
					// The font is set on this container, not on the label; a Draw2d label with no
					// font of its own inherits its parent's font.
					setFont(FontHelper.CONTENT_FIGURE_FONT);
					add(label);
				}
				break;
			}

		}

		/**
		 * Returns the volatile colour when the selector's referenced entity is volatile; a null
		 * entity or any throwable gives the default green.
		 */
		private static Color computeForegroundColor(IMFElement refElem) {
			try {
				if (VolatileNavigatedIdRefsSubUnitFigure.isVolatile(refElem)) {
					return VolatileNavigatedIdRefsSubUnitFigure.VOLATILE_SUB_UNIT_FG_COLOR;
				}
			} catch (Throwable t) {
				// don't want exceptions to propagate
			}
			return SubUnitFigureFactory.PropertyFigure.SUB_UNIT_FG_COLOR;
		}

		public boolean relocateDirectEditCellEditor(CellEditor cellEditor) {
			return false;
		}

		public void dispose() {
		}

		public final IFigure getFigureForBorder() {
			return this;
		}

		private void resetInfos() {
			this.refEntity = null;
			this.keyAttrLabel = null;
		}

		/**
		 * Runs the lookup only while refEntity is still null, so if the first condition gives a
		 * null entity the next condition is tried.
		 */
		private void retrieveInfos(IMFElement condition) {
			if (refEntity != null)
				return;
			Pair<IEntity, String> pair = SelectorExpressionHelper.retrieveStaticInfos(condition,
					WebMLElementLabelProvider.INSTANCE);
			this.refEntity = pair.first;
			this.keyAttrLabel = pair.second;
		}

	}

	private static final class SortAttributesSubUnitFigure extends SubUnitFigureFactory.PropertyFigure {
		private String elementName;
		private String attributeName;
		private String missingLabel;

		public SortAttributesSubUnitFigure(IUnitProperty unitProp, String missingLabel) {
			super(unitProp);
			this.elementName = unitProp.get("elementName");
			this.attributeName = unitProp.get("attributeName");
			this.missingLabel = StringUtils.defaultIfEmpty(missingLabel, "").trim();
		}

		/**
		 * Each child names an attribute by id. Resolved attributes show their label, with "[desc]"
		 * when order is "descending", and unresolved ids show as "?id?", e.g.
		 * "name|date[desc]|?a7?".
		 */
		public void update(IMFElement unit, EditPartViewer editPartViewer) {
			List<IWebMLElement> subElems = unit.selectElements(this.elementName);
			List<String> atts = new ArrayList<String>(subElems.size());
			for (IWebMLElement subElem : subElems) {
				String attrId = subElem.valueOf('@' + this.attributeName);
				IMFElement attr = subElem.getElementById(attrId);
				if (attr instanceof IAttribute) {
					String attrLabel = WebMLElementLabelProvider.INSTANCE.getText(attr);
					if (subElem.valueOf("@order").equals("descending")) {
						atts.add(attrLabel + "[desc]");
					} else {
						atts.add(attrLabel);
					}
				} else {
					atts.add('?' + attrId + '?');
				}
			}
			String msg = StringUtils.join(atts.iterator(), '|');
			if (msg.equals("")) {
				this.setText("?" + this.missingLabel + "?");
			} else {
				this.setText(StringUtils.abbreviate(WebMLElementLabelProvider.INSTANCE.getText(msg), 40));
			}
		}
	}

	/**
	 * Lists every sub-unit of the given type as its own label, sorted alphabetically and shortened
	 * to 40 characters.
	 */
	private static class SubUnitFigure extends Figure implements IMFFigure {
		private ISubUnitType type;

		public SubUnitFigure(ISubUnitType type) {
			super();
			this.type = type;
			ToolbarLayout layout = new ToolbarLayout(false);
			layout.setMinorAlignment(ToolbarLayout.ALIGN_TOPLEFT);
			layout.setSpacing(4);
			this.setLayoutManager(layout);
		}

		public IFigure getContentPane() {
			return this;
		}

		public void update(IMFElement model, EditPartViewer editPartViewer) {
			IUnit unit = (IUnit) model;
			removeAll();
			List<String> labels = new ArrayList<String>();
			for (Iterator i = unit.getSubUnitList().iterator(); i.hasNext();) {
				ISubUnit subUnit = (ISubUnit) i.next();
				ISubUnitType subUnitType = UnitHelper.getSubUnitType(subUnit);
				if (subUnitType != type)
					continue;
				// Adding "" turns a null label into the text "null", so Collections.sort never
				// meets a null element.
				labels.add(WebMLElementLabelProvider.INSTANCE.getText(subUnit) + "");
			}
			Collections.sort(labels);
			for (String l : labels) {
				Label label = new Label(StringUtils.abbreviate(l, 40));
				label.setForegroundColor(SubUnitFigureFactory.PropertyFigure.SUB_UNIT_FG_COLOR);
				setFont(FontHelper.CONTENT_FIGURE_FONT);
				add(label);
			}

		}

		public boolean relocateDirectEditCellEditor(CellEditor cellEditor) {
			return false;
		}

		public void dispose() {
		}

		public final IFigure getFigureForBorder() {
			return this;
		}
	}

	private static final class TextSubUnitFigure extends SubUnitFigureFactory.PropertyFigure {
		private String elemName;

		public TextSubUnitFigure(IUnitProperty unitProp) {
			super(unitProp);
			this.elemName = unitProp.get("elementName");
		}

		/**
		 * Reads the element's text content and splits it on CR and LF characters, which also drops
		 * blank lines. Only the first line is shown, with " [..]" added when more follow, e.g.
		 * "Hello\r\nWorld" gives "Hello [..]".
		 */
		public void update(IMFElement unit, EditPartViewer editPartViewer) {
			String[] lines = StringUtils.split(
					unit.valueOf("string(" + this.elemName + ')'), "\r\n");
			if (lines.length > 0) {
				this.setText(StringUtils.abbreviate(lines[0], 40)
						+ (lines.length > 1 ? " [..]" : ""));
			} else {
				this.setText("");
			}
		}
	}

	private static final class VolatileNavigatedIdRefsSubUnitFigure extends
			SubUnitFigureFactory.NavigatedIdRefsSubUnitFigure {

		/**
		 * Marks references that lead to volatile data; SelectorFigure uses it as well.
		 */
		private static final Color VOLATILE_SUB_UNIT_FG_COLOR = new Color(null, 0x4A, 0x5A, 0x82);

		public VolatileNavigatedIdRefsSubUnitFigure(IUnitProperty unitProp, String missingLabel) {
			super(unitProp, missingLabel);
		}

		/**
		 * Sets the text first through the parent class, then the colour. The first volatile
		 * reference among the ids that WebModelHelper.getIdRefList returns selects the volatile
		 * colour. Otherwise, or on any throwable, the default is set again, because the figure is
		 * reused and would keep an earlier volatile colour.
		 */
		@Override
		public void update(IMFElement model, EditPartViewer editPartViewer) {
			super.update(model, editPartViewer);
			try {
				String idRefs = model.valueOf('@' + attributeName);
				for (Iterator iterator = WebModelHelper.getIdRefList(idRefs, "(). ", null).iterator(); iterator.hasNext();) {
					String idRef = (String) iterator.next();
					IMFElement dependsOn = model.getElementById(idRef);
					if (isVolatile(dependsOn)) {
						setForegroundColor(VOLATILE_SUB_UNIT_FG_COLOR);
						return;
					}
				}
			} catch (Throwable t) {
				// don't want exceptions to propagate
			}
			setForegroundColor(SUB_UNIT_FG_COLOR);
		}

		/**
		 * Attributes, relationship roles and generalizations are first replaced by their parent
		 * element. An entity is volatile when its duration is "volatile", and a relationship only
		 * when both its source and target entities are; anything else, including null, is not.
		 */
		public static final boolean isVolatile(IMFElement element) {
			if (element instanceof IAttribute) {
				element = element.getParentElement();
			} else if (element instanceof IRelationshipRole) {
				element = element.getParentElement();
			} else if (element instanceof IGeneralization) {
				element = element.getParentElement();
			}
			if (element instanceof IEntity) {
				return "volatile".equals(element.valueOf("@duration"));
			} else if (element instanceof IRelationship) {
				IRelationship rel = (IRelationship) element;
				if ("volatile".equals(rel.getSourceEntity().valueOf("@duration"))
						&& "volatile".equals(rel.getTargetEntity().valueOf("@duration"))) {
					return true;
				} else {
					return false;
				}
			}
			return false;
		}
	}

	private static final class XSDTypeSubUnitFigure extends SubUnitFigureFactory.PropertyFigure {
		private String attributeName;
		private String missingLabel;

		public XSDTypeSubUnitFigure(IUnitProperty unitProp, String missingLabel) {
			super(unitProp);
			this.attributeName = unitProp.get("attributeName");
			this.missingLabel = StringUtils.defaultIfEmpty(missingLabel, "").trim();
		}

		/**
		 * Puts two spaces before the first '[' unless it is the first character, e.g. "string[10]"
		 * becomes "string  [10]". An empty value always gets the placeholder, even with an empty
		 * missing label.
		 */
		public void update(IMFElement unit, EditPartViewer viewer) {
			String value = unit.valueOf('@' + this.attributeName);
			int index = value.indexOf("[");
			if (index > 0) {
				value = value.substring(0, index) + "  " + value.substring(index);
			}

			if (value.equals("")) {
				value = "?" + this.missingLabel + "?";
			} else {
				value = StringUtils.abbreviate(value, 40);
			}
			this.setText(value);
		}
	}

	public abstract void refresh(IUnit unit);

	/**
	 * Property figures depend on the type name being mapped in TYPES_BY_ELEMENT_NAMES; switching
	 * on a null enum value throws NullPointerException. Mapped types with no case fall through to
	 * the blank figure at the end.
	 */
	public static final IMFFigure create(IUnitModelElement elem) {
		if (elem instanceof IUnitProperty) {
			IUnitProperty unitProp = (IUnitProperty) elem;
			IUnitProperty.Type type = IUnitProperty.TYPES_BY_ELEMENT_NAMES.get(unitProp.getType());
			// Attribute, entity and relationship references get the volatile-aware figure; other
			// references, such as database, module or job, get the plain reference figure.
			switch (type) {
			case ATTRIBUTE:
				return new VolatileNavigatedIdRefsSubUnitFigure(unitProp, "Attribute");
			case ATTRIBUTES:
				return new VolatileNavigatedIdRefsSubUnitFigure(unitProp, "Attributes");
			case BOOLEAN:
				return new ConstantSubUnitFigure(unitProp, "");
			case CONTEXT_PARAMETERS:
				return new NavigatedIdRefsSubUnitFigure(unitProp, "Context Parameter");
			case COLLECTOR_URL_FRAGMENT:
				return new NavigatedIdRefsSubUnitFigure(unitProp, "Collector URL Fragment");
			case DB:
				return new NavigatedIdRefsSubUnitFigure(unitProp, "Database");
			case PARAMETER_COLLECTOR_TYPE:
				return new NavigatedIdRefsSubUnitFigure(unitProp, "Parameter Collector");
			case ENTITY:
				return new VolatileNavigatedIdRefsSubUnitFigure(unitProp, "Entity");
			case ENUM:
				return new EnumSubUnitFigure(unitProp, "Enum");
			case FILE:
				return new FileSubUnitFigure(unitProp, "File");
			case FLOAT:
				return new ConstantSubUnitFigure(unitProp, "");
			case INTEGER:
				return new ConstantSubUnitFigure(unitProp, "");
			case JOB:
				return new NavigatedIdRefsSubUnitFigure(unitProp, "Job");
			case LIST:
				return new ListSubUnitFigure(unitProp, "List");
			case MODULE:
				return new NavigatedIdRefsSubUnitFigure(unitProp, "Module");
			case REL_ROLE_CHAIN:
				return new VolatileNavigatedIdRefsSubUnitFigure(unitProp, "Relationship");
			case REL_ROLE:
				return new VolatileNavigatedIdRefsSubUnitFigure(unitProp, "Relationship");
			case SITE_VIEW:
				return new NavigatedIdRefsSubUnitFigure(unitProp, "Site View");
			case SMTP_SERVER:
				return new NavigatedIdRefsSubUnitFigure(unitProp, "SMTP Server");
			case SORT_ATTRIBUTES:
				return new SortAttributesSubUnitFigure(unitProp, "Sort Attributes");
			case STORE_PROCEDURE:
				return new ConstantSubUnitFigure(unitProp, "");
			case STRING:
				return new ConstantSubUnitFigure(unitProp, "");
			case TEXT:
				return new TextSubUnitFigure(unitProp);
			case WEB_SERVICE_PROVIDER:
				return new NavigatedIdRefsSubUnitFigure(unitProp, "Web Service Provider");
			case XSD_TYPE:
				return new XSDTypeSubUnitFigure(unitProp, "XSD Type");
			}
		} else if (elem instanceof ISelector) {
			// ISubUnitTypeReference is checked before ISubUnitType, so an element that implements
			// both gets a blank figure.
			return new SelectorFigure((ISelector) elem);
		} else if (elem instanceof ISubUnitTypeReference) {
			return new BlankFigure();
		} else if (elem instanceof ISubUnitType) {
			return new SubUnitFigure((ISubUnitType) elem);
		}
		return new BlankFigure();
	}

	/**
	 * Uses the label provider's default abbreviation width.
	 */
	public static final String getExpandedCondition(IMFElement condition, String keyAttrLabel) {
		return SubUnitFigureFactory.getExpandedCondition(condition, keyAttrLabel,
				WebMLElementLabelProvider.DEFAULT_ABBREVIATE_WIDTH);
	}

	/**
	 * Passes the condition on with the shared label provider instance, which renders the entity
	 * and attribute names in the expanded text.
	 */
	public static final String getExpandedCondition(IMFElement condition, String keyAttrLabel,
			int abbreviateWidth) {
		return SelectorExpressionHelper.getExpandedCondition(condition, keyAttrLabel,
				abbreviateWidth, WebMLElementLabelProvider.INSTANCE);
	}
}
