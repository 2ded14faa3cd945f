/*
 * Draws a diagram node for a unit: a title row of status icons beside the name, and a content pane
 * holding a large icon followed by optional sub-figures for unit properties and sub-unit types.
 * Subclasses answer the supports* questions. createTitleFigure and createContentPaneFigure build
 * the labels and border that updateFigure later fills from the model element's attributes, so they
 * must run before any update. The sub-figure list is built on the first update and reused
 * afterwards. fillCustomCommentContent builds a tooltip listing validation rules, nested by
 * sub-unit, and up to 20 attributes.
 */
package com.cyderex.ide.ui.figures;

import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.figures.ContentPaneHelper;
import com.cyderex.commons.mf.ui.figures.DefaultCommentToolTipFigure;
import com.cyderex.commons.mf.ui.figures.IMFFigure;
import com.cyderex.commons.mf.ui.figures.VerticalSignBorder;
import com.cyderex.commons.mf.ui.graphics.MFResizableImages;
import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.commons.startup.commons.FontHelper;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.ide.components.ui.graphics.ValidationImage;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.ISubUnit;
import com.cyderex.ide.model.IUnit;
import com.cyderex.ide.model.IVRule;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.figures.SubUnitFigureFactory.PropertyFigure;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;
import com.cyderex.ide.ui.viewers.WebMLTreeChildrenComparator;
import com.cyderex.ide.units.UnitsPlugin;
import com.cyderex.ide.units.core.ISelector;
import com.cyderex.ide.units.core.ISubUnitType;
import com.cyderex.ide.units.core.ISubUnitTypeReference;
import com.cyderex.ide.units.core.IUnitModelElement;
import com.cyderex.ide.units.core.IUnitProperty;
import com.cyderex.ide.units.core.IUnitType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.draw2d.BorderLayout;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.draw2d.ToolbarLayout;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;

/**
 * Base unit figure.
 */
public abstract class AbstractUnitFigure extends AbstractWebMLNodeFigure {

	/**
	 * Appended after the unit name in updateFigure.
	 */
	public static final String EXTRA_SPACE = "   ";
	/**
	 * Fill colour of the whole figure and of the content pane.
	 */
	public static final Color BG_COLOR = new Color(null, 255, 245, 235);
	/**
	 * Used for the figure foreground and the name label text.
	 */
	public static final Color FG_COLOR = new Color(null, 144, 0, 47);

	/**
	 * Sorts ascending by figure display order: an element with order 1 comes before one with order
	 * 3, because 1 - 3 = -2.
	 */
	private static final Comparator<? super IUnitModelElement> SUB_ELEMENTS_COMPARATOR = new Comparator<IUnitModelElement>() {
		public int compare(IUnitModelElement elem1, IUnitModelElement elem2) {
			return getOrder(elem1) - getOrder(elem2);
		}

		// Elements of any type other than the three checked here count as order 0.
		private int getOrder(IUnitModelElement elem) {
			if (elem instanceof IUnitProperty) {
				return ((IUnitProperty) elem).getFigureDisplayOrder();
			} else if (elem instanceof ISubUnitType) {
				return ((ISubUnitType) elem).getFigureDisplayOrder();
			} else if (elem instanceof ISubUnitTypeReference) {
				return ((ISubUnitTypeReference) elem).getFigureDisplayOrder();
			}
			return 0;
		}
	};

	/**
	 * Title-row labels; each gets its icon or text only in updateFigure, so they stay blank until
	 * the first update.
	 */
	private Label homeLabel;
	private Label protectedLabel;
	private Label secureLabel;
	private Label ajaxLabel;
	private Label customDescrLabel;
	private Label vRulesLabel;
	private Label nameLabel;
	private Label iconLabel;

	/**
	 * Created only when supportsLandmark() is true at content-pane creation; otherwise it stays
	 * null.
	 */
	private VerticalSignBorder signBorder;
	/**
	 * Null until the first updateFigure call, which builds it once; later calls only attach,
	 * detach or refresh these figures.
	 */
	private List<IMFFigure> subFigures;

	public AbstractUnitFigure() {
		super(BG_COLOR);
		setForegroundColor(FG_COLOR);
		setOpaque(true);
	}

	@Override
	protected int getMargin() {
		return 5;
	}

	/**
	 * The left side is a horizontal row of status icons that ends with the name; the
	 * validation-rule icon sits alone on the right of the border layout.
	 */
	protected final IFigure createTitleFigure() {
		homeLabel = new Label();
		protectedLabel = new Label();
		secureLabel = new Label();
		ajaxLabel = new Label();
		customDescrLabel = new Label();
		vRulesLabel = new Label();

		nameLabel = new Label();
		nameLabel.setTextPlacement(PositionConstants.WEST);
		nameLabel.setLabelAlignment(PositionConstants.LEFT);
		nameLabel.setForegroundColor(FG_COLOR);
		nameLabel.setFont(getTitleFont());

		Figure leftTitleFigure = new Figure();
		leftTitleFigure.setLayoutManager(new ToolbarLayout(true));
		leftTitleFigure.add(homeLabel);
		leftTitleFigure.add(protectedLabel);
		leftTitleFigure.add(secureLabel);
		leftTitleFigure.add(ajaxLabel);
		leftTitleFigure.add(customDescrLabel);
		leftTitleFigure.add(nameLabel);

		Figure titleFigure = new Figure();
		titleFigure.setLayoutManager(new BorderLayout());

		titleFigure.setBorder(TITLE_BORDER);
		titleFigure.add(leftTitleFigure, BorderLayout.LEFT);
		titleFigure.add(vRulesLabel, BorderLayout.RIGHT);

		titleFigure.setOpaque(true);

		return titleFigure;
	}

	/**
	 * iconLabel is added right after the pane is made, so it is the first child and sub-figures
	 * are later inserted after it.
	 */
	protected final IFigure createContentPaneFigure() {
		Figure figure = ContentPaneHelper.newToolbarContentPaneFigure(false, 1, true, 2, 40, 10,
				this.toString());

		if (supportsLandmark()) {
			signBorder = new VerticalSignBorder(16, 1, ColorConstants.blue);
			figure.setBorder(signBorder);
		}

		figure.setOpaque(true);
		figure.setBackgroundColor(BG_COLOR);

		iconLabel = new Label();
		figure.add(iconLabel);

		return figure;
	}

	protected abstract boolean supportsProtected();

	protected abstract boolean supportsLandmark();

	protected abstract boolean supportsAjax();

	protected abstract boolean supportsDefault(IMFElement model);

	/**
	 * Enforces a minimum size of 65 x 40 even when the children need less.
	 */
	@Override
	public Dimension getPreferredSize(int wHint, int hHint) {
		Dimension dim = super.getPreferredSize(wHint, hHint);
		if (dim.width < 65)
			dim.width = 65;
		if (dim.height < 40)
			dim.height = 40;
		return dim;
	}

	/**
	 * Steps run in a fixed order because several of them overwrite iconLabel's icon: the default
	 * 32 image first, then a preferred sub-unit icon, then property icons, so the last match wins.
	 */
	public final void updateFigure(final IMFElement model, EditPartViewer editPartViewer) {
		computeMustBeHidden(model, editPartViewer);

		IMFRootElement rootElem = model.getRootElement();
		// Without a root element nothing below runs, so labels keep whatever they showed before.
		if (rootElem == null)
			return;
		// May be null; the sub-figure, preferred-icon and property-icon steps then do nothing.
		IUnitType unitType = UnitHelper.getUnitType(model);

		// update name label
		nameLabel.setText(WebMLElementLabelProvider.INSTANCE.getText(model) + EXTRA_SPACE);
		nameLabel.setFont(getTitleFont(model));

		// update protected label
		if (supportsProtected()) {
			// Boolean.valueOf is true only for the text "true" in any case, so any other value
			// clears the icon.
			if (Boolean.valueOf(model.valueOf("@protected"))) { //NON-NLS-0$
				protectedLabel.setIcon(WebMLImages.get(WebMLImages.Key.KEY));
			} else {
				protectedLabel.setIcon(null);
			}
		}

		// update secure label
		if (Boolean.valueOf(model.valueOf("@secure"))) { //NON-NLS-0$
			secureLabel.setIcon(WebMLImages.get(WebMLImages.Key.LOCK));
		} else {
			secureLabel.setIcon(null);
		}

		// update custom descriptor label
		if (Boolean.valueOf(model.valueOf("@customDescriptor"))) { //NON-NLS-0$
			customDescrLabel.setIcon(WebMLImages.get(WebMLImages.Key.CUSTOM_DESCRIPTOR));
		} else {
			customDescrLabel.setIcon(null);
		}

		// update home label
		if (((IUnit) model).isHomeOperation()) {
			homeLabel.setIcon(WebMLImages.get(WebMLImages.Key.HOME));
		} else {
			homeLabel.setIcon(null);
		}

		// Shows the rule icon when any VRules descendant has at least one child element.
		if (model.selectSingleElement(".//VRules/*") != null) {
			vRulesLabel.setIcon(ValidationImage.VALIDATION_RULE.get());
		} else {
			vRulesLabel.setIcon(null);
		}

		String workspaceFilePath = WebMLElementLabelProvider
				.getWorkspaceUnitCustomImagePath((IUnit) model);
		// Failures while checking the custom image are printed and ignored, so the rest of the
		// figure still updates.
		if (!StringUtils.isBlank(workspaceFilePath)) {
			ImageRegistry imageReg = UnitsPlugin.getDefault().getImageRegistry();
			try {
				MFResizableImages.validateResizableImages(workspaceFilePath, imageReg);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}

		// update icon label
		iconLabel.setIcon(WebMLElementLabelProvider.getUnitImage((IUnit) model, "32"));

		// 'D' marks a default operation; otherwise the character 0 is set in that corner.
		if (supportsDefault(model)) {
			if (((IUnit) model).isDefaultOperation()) {
				signBorder.setBottomLeftChar('D');
			} else {
				signBorder.setBottomLeftChar((char) 0);
			}
		}

		if (supportsLandmark()) {
			if (Boolean.valueOf(model.valueOf("@landmark"))) { //NON-NLS-0$
				signBorder.setBottomRightChar('L');
			} else {
				signBorder.setBottomRightChar((char) 0);
			}
		}

		// The unit's own three ajax attributes are checked first; the sub-unit scan runs only when
		// none of them is true.
		if (supportsAjax()) {
			if (Boolean.valueOf(model.valueOf("@ajaxTooltipEnabled")) || //NON-NLS-0$
					Boolean.valueOf(model.valueOf("@ajaxDragEnabled")) || //NON-NLS-0$
					Boolean.valueOf(model.valueOf("@ajaxDropEnabled"))) { //NON-NLS-0$
				ajaxLabel.setIcon(WebMLImages.get(WebMLImages.Key.AJAX));
			} else if (isAjaxEnabledOnSubUnits((IUnit) model, unitType)) {
				ajaxLabel.setIcon(WebMLImages.get(WebMLImages.Key.AJAX));
			} else {
				ajaxLabel.setIcon(null);
			}
		}

		// Only properties and sub-unit types with a non-zero display order get figures; they are
		// sorted by that order, and a null from the factory is skipped.
		if (subFigures == null) {
			List<IUnitModelElement> subElements = new ArrayList<IUnitModelElement>();
			if (unitType != null) {
				for (IUnitProperty prop : unitType.getProperties()) {
					if (prop.getFigureDisplayOrder() != 0) {
						subElements.add(prop);
					}
				}
				for (ISubUnitType subUnitType : unitType.getSubUnitTypes()) {
					if (subUnitType.getFigureDisplayOrder() != 0) {
						subElements.add(subUnitType);
					}
				}
			}

			subFigures = new ArrayList<IMFFigure>(subElements.size());
			if (!subElements.isEmpty()) {
				Collections.sort(subElements, SUB_ELEMENTS_COMPARATOR);
				for (IUnitModelElement unitModelElem : subElements) {
					IMFFigure subFigure = SubUnitFigureFactory.create(unitModelElem);
					if (subFigure != null) {
						subFigures.add(subFigure);
					}
				}
			}
		}

		// Every matching sub-unit type overwrites the icon, so the last type in list order that
		// has a preferred image and a present element wins.
		if (unitType != null) {
			for (ISubUnitType subUnitType : unitType.getSubUnitTypes()) {
				String preferredIconName = subUnitType.getPreferredIcon();
				if (StringUtils.isNotBlank(preferredIconName)) {
					Image preferredIcon = unitType.getImage(preferredIconName);
					if (preferredIcon != null) {
						if (model.selectSingleElement(subUnitType.getElementName()) != null) {
							iconLabel.setIcon(preferredIcon);
						}
					}
				}
			}
		}

		// Insert positions start at 1 because child 0 is iconLabel. For example, the first shown
		// sub-figure goes to position 1 and the second to position 2, while hidden ones do not
		// advance the count.
		int index = 1;
		for (IMFFigure subFigure : subFigures) {
			// Content is shown when the root's showUnitContent flag or the unit's own showContent
			// flag is "true"; a PropertyFigure can still hide itself through isEnabled.
			boolean showUnitContent = rootElem.valueOf("@gr:showUnitContent").equals("true") //$NON-NLS-1$ //$NON-NLS-2$
					|| model.valueOf("@gr:showContent").equals("true"); //$NON-NLS-1$ //$NON-NLS-2$
			if (showUnitContent && subFigure instanceof PropertyFigure) {
				showUnitContent = showUnitContent
						&& ((PropertyFigure) subFigure).isEnabled(model);
			}

			// A null parent means the figure is not attached yet: it is attached when shown and
			// detached when hidden, so repeated updates never add it twice.
			IFigure parentFigure = subFigure.getParent();
			if (showUnitContent && parentFigure == null) {
				// ensure valid position
				int p = index;
				int maxP = getContentPane().getChildren().size();
				// Clamps a position past the end. For example, position 3 with only 2 children is
				// logged and becomes 2, which appends the figure.
				if (p > maxP) {
					Logs.logError(null,
							"Invalid sub unit figure position: " + p + ">" + maxP //$NON-NLS-1$ //$NON-NLS-2$
									+ " for unit " + model.getQName().getQualifiedName() //$NON-NLS-1$
									+ " having subfigure " + subFigure.toString(), //$NON-NLS-1$
							WRUIPlugin.getDefault().getBundle());
					p = maxP;
				}
				getContentPane().add(subFigure, p);
			} else if (!showUnitContent && parentFigure != null) {
				parentFigure.remove(subFigure);
			}
			// Hidden sub-figures are not refreshed.
			if (showUnitContent) {
				subFigure.update(model, editPartViewer);
				index++;
			}

			// This runs whether or not the figure is shown, so a hidden property can still change
			// the unit icon.
			if (subFigure instanceof PropertyFigure
					&& ((PropertyFigure) subFigure).changeFigureIcon()) {
				if (unitType != null) {
					Image propIcon = unitType
							.getImage(((PropertyFigure) subFigure).getIconName(model));
					if (propIcon != null) {
						iconLabel.setIcon(propIcon);
					}
				}
			}
		}

		repaint();
	}

	/**
	 * Returns true at the first sub-unit whose type allows a feature and whose matching attribute
	 * is exactly "true", which is case-sensitive unlike Boolean.valueOf above. Sub-units whose
	 * type cannot be resolved are skipped.
	 */
	private boolean isAjaxEnabledOnSubUnits(IUnit unit, IUnitType unitType) {
		if (unitType == null)
			return false;
		for (ISubUnit subUnit : unit.getSubUnitList()) {
			ISubUnitType subUnitType = UnitHelper.getSubUnitType(subUnit);
			if (subUnitType != null) {
				if (subUnitType.isEnableAjaxAutocomplete()
						&& ("true".equals(subUnit.valueOf("@ajaxAutocompleteEnabled")))) { //NON-NLS-0$
					return true;
				}
				if (subUnitType.isEnableAjaxEvents()
						&& ("true".equals(subUnit.valueOf("@ajaxEventEnabled")))) { //NON-NLS-0$
					return true;
				}
				if (subUnitType.isEnableAjaxUpload()
						&& ("true".equals(subUnit.valueOf("@ajaxUploadEnabled")))) { //NON-NLS-0$
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Copies the name label's location before translating it, so the label's own point is not
	 * moved; the result is in absolute coordinates.
	 */
	protected Point getDirectEditAbsoluteLocation() {
		Point loc = nameLabel.getLocation().getCopy();
		translateToAbsolute(loc);
		return loc;
	}

	/**
	 * Passing null skips all checks and always gives the base font.
	 */
	@Override
	protected Font getTitleFont() {
		return getTitleFont(null);
	}

	protected Font getTitleFont(IMFElement model) {
		try {
			if (model != null) {
				IUnitType unitType = UnitHelper.getUnitType(model);
				if (unitType != null) {
					for (ISubUnitType subUnitType : unitType.getSubUnitTypes()) {
						if (subUnitType instanceof ISelector) {
							for (IUnitProperty prop : subUnitType
									.getProperties(IUnitProperty.Type.SELECTION_EXPRESSION)) {
								String attributeName = prop.get("attributeName"); //$NON-NLS-1$
								if (!StringUtils.isBlank(attributeName)) {
									StringBuilder selector = new StringBuilder();
									selector.append(subUnitType.getElementName());
									selector.append("[string(@").append(attributeName) //$NON-NLS-1$
											.append(") != '']"); //$NON-NLS-1$
									if (model.selectSingleElement(selector.toString()) != null) {
										return FontHelper.ITALIC_FONT;
									}
								}
							}
						}
					}
				}
			}
		} catch (Throwable e) {
			WRUIStartupPlugin.logException(e, e.getMessage(), "com.cyderex.ide.ui"); //NON-NLS-0$
		}

		return FontHelper.BASE_FONT;
	}

	/**
	 * Null when the figure has no sign border, that is when landmarks are not supported.
	 */
	public Point getLandmarkSignPoint() {
		if (signBorder != null) {
			return signBorder.getBottomRightLocation();
		}
		return null;
	}

	public void fillCustomCommentContent(IFigure contentFigure, IMFElement model) {
		IUnit unit = (IUnit) model;
		if (!anyVRule(unit)) {
			return;
		}
		contentFigure.setLayoutManager(new ToolbarLayout());
		contentFigure.setBorder(new MarginBorder(4, 4, 4, 4));

		fillVRulesToolTipContentFigure(contentFigure, model, false);

		List<IAttribute> attributes = new ArrayList<IAttribute>();

		List<IMFElement> elems = ((MFElement) unit.getRootElement()).getElementsById(unit
				.valueOf("@attributeOrder")); //$NON-NLS-1$
		for (IMFElement elem : elems) {
			attributes.add((IAttribute) elem);
		}
		for (IMFElement elem : unit.selectElements("Attribute")) { //$NON-NLS-1$
			if (!attributes.contains(elem)) {
				attributes.add((IAttribute) elem);
			}
		}

		// With 22 or more attributes only 20 are listed plus a summary line; exactly 21 are all
		// listed. For example, 25 attributes give 20 labels and "... and other 5 attributes".
		int cnt = attributes.size();
		boolean exced = cnt >= 22;
		if (exced) {
			cnt = 20;
		}
		for (int i = 0; i < cnt; i++) {
			IMFElement attr = attributes.get(i);
			Label attrLabel = new Label();
			attrLabel.setFont(DefaultCommentToolTipFigure.BASE_COMMENT_FONT);
			attrLabel.setTextPlacement(PositionConstants.EAST);
			attrLabel.setLabelAlignment(PositionConstants.LEFT);
			attrLabel.setForegroundColor(ColorConstants.darkBlue);
			attrLabel.setIcon(WebMLElementLabelProvider.INSTANCE.getImage(attr));
			attrLabel.setText(WebMLElementLabelProvider.INSTANCE.getText(attr));
			// Italic marks an attribute that has a derivation query or belongs to a unit flagged
			// as a view.
			if (attr.valueOf("@derivationQuery").equals("") && //NON-NLS-0$
					!unit.valueOf("@db:isView").equals("true")) { //NON-NLS-0$
				attrLabel.setFont(FontHelper.BASE_FONT);
			} else {
				attrLabel.setFont(FontHelper.ITALIC_FONT);
			}
			contentFigure.add(attrLabel);
		}
		if (exced) {
			Label attrLabel = new Label();
			attrLabel.setFont(DefaultCommentToolTipFigure.BASE_COMMENT_FONT);
			attrLabel.setTextPlacement(PositionConstants.EAST);
			attrLabel.setLabelAlignment(PositionConstants.LEFT);
			attrLabel.setForegroundColor(ColorConstants.darkBlue);
			attrLabel.setText("... and other " + (attributes.size() - cnt) + " attributes");
			contentFigure.add(attrLabel);
		}
	}

	/**
	 * Recursively adds validation-rule labels for a unit or sub-unit, nesting each sub-unit that
	 * has rules under its own label. Any other element type adds nothing.
	 */
	private void fillVRulesToolTipContentFigure(IFigure parentFigure, IMFElement parent,
			boolean addElementLabel) {
		if (!anyVRule(parent)) {
			return;
		}

		List<IVRule> vRuleList = null;
		List<ISubUnit> subUnitList = null;

		if (parent instanceof IUnit) {
			vRuleList = ((IUnit) parent).getVRuleList();
			subUnitList = ((IUnit) parent).getSubUnitList();
		} else if (parent instanceof ISubUnit) {
			vRuleList = ((ISubUnit) parent).getVRuleList();
			subUnitList = ((ISubUnit) parent).getSubUnitList();
		} else {
			return;
		}

		List<IVRule> newVRuleList = Lists.newArrayList();
		// Rules named in @validationOrder come first in that order; the rest are sorted by the
		// tree comparator and appended after them.
		for (String idRef : Splitter.on(' ').omitEmptyStrings().split(parent
				.valueOf("@validationOrder"))) {
			// Ids that do not resolve to a rule are ignored.
			IMFElement vRule = parent.getElementById(idRef);
			if (vRule instanceof IVRule) {
				newVRuleList.add((IVRule) vRule);
				vRuleList.remove(vRule);
			}
		}
		Collections.sort(vRuleList, WebMLTreeChildrenComparator.INSTANCE);
		newVRuleList.addAll(vRuleList);

		List<ISubUnit> newSubUnitList = Lists.newArrayList();
		// Sub-units are ordered the same way, using @fieldOrder.
		for (String idRef : Splitter.on(' ').omitEmptyStrings().split(parent.valueOf("@fieldOrder"))) {
			IMFElement vRule = parent.getElementById(idRef);
			if (vRule instanceof ISubUnit) {
				newSubUnitList.add((ISubUnit) vRule);
				subUnitList.remove(vRule);
			}
		}
		Collections.sort(subUnitList, WebMLTreeChildrenComparator.INSTANCE);
		newSubUnitList.addAll(subUnitList);

		List<IMFElement> children = Lists.newArrayList();
		// Places the group with the lower comparator category first, as in the tree view.
		if (WebMLTreeChildrenComparator.INSTANCE.getCategory(ISubUnit.class) >
				WebMLTreeChildrenComparator.INSTANCE.getCategory(IVRule.class)) {
			children.addAll(newVRuleList);
			children.addAll(newSubUnitList);
		} else {
			children.addAll(newSubUnitList);
			children.addAll(newVRuleList);
		}

		if (addElementLabel) {
			Label labelFigure = new Label();
			labelFigure.setFont(DefaultCommentToolTipFigure.BASE_COMMENT_FONT);
			labelFigure.setTextPlacement(PositionConstants.EAST);
			labelFigure.setLabelAlignment(PositionConstants.LEFT);
			labelFigure.setForegroundColor(ColorConstants.darkBlue);
			labelFigure.setIcon(WebMLElementLabelProvider.INSTANCE.getImage(parent));
			labelFigure.setText(WebMLElementLabelProvider.INSTANCE.getText(parent));
			parentFigure.add(labelFigure);
		}
		IFigure figure = new Figure();
		ToolbarLayout toolbarLayout = new ToolbarLayout(false);
		toolbarLayout.setSpacing(2);
		figure.setLayoutManager(toolbarLayout);
		// Nested sub-unit blocks are indented 16 pixels under their label; the top-level block has
		// no indent.
		figure.setBorder(new MarginBorder(0, addElementLabel ? 16 : 0, 0, 0));

		for (IMFElement child : children) {
			if (child instanceof ISubUnit) {
				// The recursive call's own anyVRule check drops sub-units without rules.
				fillVRulesToolTipContentFigure(figure, child, true);
			} else if (child instanceof IVRule) {
				Label labelFigure = new Label();
				labelFigure.setFont(DefaultCommentToolTipFigure.BASE_COMMENT_FONT);
				labelFigure.setTextPlacement(PositionConstants.EAST);
				labelFigure.setLabelAlignment(PositionConstants.LEFT);
				labelFigure.setForegroundColor(ColorConstants.darkBlue);
				labelFigure.setIcon(WebMLElementLabelProvider.INSTANCE.getImage(child));
				labelFigure.setText(WebMLElementLabelProvider.INSTANCE.getText(child));
				figure.add(labelFigure);
			}
		}
		parentFigure.add(figure);
	}

	/**
	 * True when any VRules descendant of the element has at least one child element.
	 */
	private boolean anyVRule(IMFElement parent) {
		for (IMFElement vrules : parent.selectElements(".//VRules")) {//$NON-NLS-1$
			if (vrules.selectSingleElement("*") != null) { //$NON-NLS-1$
				return true;
			}
		}
		return false;
	}
}
