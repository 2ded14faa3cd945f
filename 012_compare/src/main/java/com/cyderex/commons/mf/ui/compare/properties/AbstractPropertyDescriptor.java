/*
 * Provides the shared base for compare property descriptors. It holds the id, label, enabled flag
 * and compare manager, keeps the property button listeners, and offers static SWT builders for
 * bordered text cells, titled groups and image hyperlinks. Each builder goes through
 * getCompositeWithBorder, which hands the parent's background to a PropertyColorPainterHandler;
 * that handler maps a Differencer change kind to border and fill colors. The id-reference helpers
 * turn space-separated, dot-qualified references into unique paths or into a list of their last
 * segments. The deprecated content and copy overloads forward with null projects.
 */
package com.cyderex.commons.mf.ui.compare.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.AbstractMFClipboardHandler;
import com.cyderex.commons.mf.ui.MFImages;
import com.cyderex.commons.mf.ui.compare.IMFCompareManager;
import com.cyderex.commons.mf.ui.compare.MFCompareHelper;
import com.cyderex.commons.mf.ui.compare.UndoManager;
import com.cyderex.commons.mf.ui.properties.AbstractGEFPropertySection;
import com.cyderex.commons.mf.ui.properties.PropertySectionWidgetHelper;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetWidgetFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.compare.structuremergeviewer.Differencer;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.Assert;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.ImageHyperlink;

public abstract class AbstractPropertyDescriptor implements
		IPropertyDescriptor {

	/**
	 * Identifier
	 */
	private String id;
	/**
	 * Enabled flag
	 */
	private boolean enabled;
	/**
	 * Label text
	 */
	private String labelText;
	/**
	 * Compare manager
	 */
	private final IMFCompareManager compareManager;
	/**
	 * Listeners
	 */
	private final List<IPropertyButtonListener> propertyButtonListeners = new ArrayList<IPropertyButtonListener>();

	public AbstractPropertyDescriptor(String id, boolean enabled,
			IMFCompareManager compareManager) {
		// The label defaults to the empty string.
		this(id, "", enabled, compareManager);
	}

	public AbstractPropertyDescriptor(String id, String labelText,
			boolean enabled, IMFCompareManager compareManager) {
		this.id = id;
		this.enabled = enabled;
		// Trims the label and drops one trailing colon, so " Name: " becomes "Name"; labelText
		// must not be null.
		this.labelText = StringUtils.removeEnd(labelText.trim(), ":");
		this.compareManager = compareManager;
		// Throws an Eclipse AssertionFailedException when compareManager is null, after the fields
		// are already set.
		Assert.isNotNull(compareManager);
	}

	@Override
	public final String getId() {
		return id;
	}

	@Override
	public final boolean isEnabled() {
		return enabled;
	}

	public final String getLabelText() {
		return labelText;
	}

	@Override
	public final IMFCompareManager getCompareManager() {
		return compareManager;
	}

	/**
	 * Rewrites each dot-qualified reference so that parts resolving through elem become unique
	 * paths. Example: for "a.b c" where only a resolves, to path P, the result is "P.b c". idRefs
	 * must not be null, since split then returns null; an empty string gives "".
	 */
	protected static final String getIdRefsContent(IMFElement elem,
			IProject project, String idRefs, IMFCompareManager compareManager) {
		StringBuffer sb = new StringBuffer();

		// Runs of spaces count as one separator.
		for (String idRef : StringUtils.split(idRefs, ' ')) {
			StringBuffer sbPart = new StringBuffer();
			String[] idRefParts = StringUtils.split(idRef, '.');

			for (int i = 0; i < idRefParts.length; i++) {
				if (i > 0) {
					sbPart.append('.');
				}

				String idRefPart = idRefParts[i];

				IMFElement refElem = elem.getElementById(idRefPart);
				String app = idRefPart;

				if (refElem != null) {
					app = MFCompareHelper.getUniquePathById(refElem, project,
							compareManager);
				}

				sbPart.append(app);
			}

			sb.append(sbPart.toString() + ' ');
		}

		// Drops the trailing space added after the last reference.
		return sb.toString().trim();
	}

	@Override
	public final boolean isIgnorableWithWhitespace() {
		// True only for ids in the clipboard handler's graph attribute set.
		return AbstractMFClipboardHandler.GRAPH_ATTRIBUTES.contains(id);
	}

	public static Text createText(Composite parent,
			TabbedPropertySheetWidgetFactory toolkit, boolean grabHorizontal,
			PropertyColorPainterHandler colorHandler) {
		// Builds a two-column bordered cell: the text fills the first column and an empty 1x16
		// icon fills the second.
		Composite comp = getCompositeWithBorder(parent, SWT.DEFAULT,
				0,
				0, SWT.DEFAULT, true,
				toolkit, colorHandler);
		// grabHorizontal decides whether the cell takes extra width in the parent grid.
		comp.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL
				| GridData.VERTICAL_ALIGN_CENTER
				| (grabHorizontal ? GridData.GRAB_HORIZONTAL : 0)));
		GridLayout gridLayout = new GridLayout(2, false);
		gridLayout.marginHeight = 0;
		gridLayout.marginTop = 2;
		gridLayout.marginBottom = 2;
		gridLayout.marginWidth = 0;
		gridLayout.marginLeft = 0;
		gridLayout.marginRight = 1;
		gridLayout.horizontalSpacing = 0;
		gridLayout.verticalSpacing = 0;
		comp.setLayout(gridLayout);
		comp.setBackground(parent.getBackground());
		final Text text = toolkit.createText(comp, "", SWT.SINGLE);
		text.setLayoutData(new GridData(GridData.FILL_HORIZONTAL
				| GridData.VERTICAL_ALIGN_CENTER));
		PropertySectionWidgetHelper.createEmptyIcon1x16(comp, toolkit);
		return text;
	}

	public static Composite createGroup(Composite parent,
			TabbedPropertySheetWidgetFactory toolkit, String title,
			PropertyColorPainterHandler colorHandler) {
		GridData gridData = new GridData(GridData.FILL_HORIZONTAL
				| GridData.VERTICAL_ALIGN_CENTER);
		// Spans two columns of the parent's grid layout.
		gridData.horizontalSpan = 2;
		Composite comp = getCompositeWithBorder(parent,
				0, 0,
				SWT.DEFAULT, SWT.DEFAULT, true, toolkit, colorHandler);
		comp.setBackground(parent.getBackground());

		GridLayout gl = new GridLayout(1, false);
		gl.marginWidth = 2;
		gl.marginHeight = 0;
		gl.marginTop = 1;
		gl.marginBottom = 1;
		gl.horizontalSpacing = 0;
		gl.verticalSpacing = 0;
		comp.setLayout(gl);
		comp.setLayoutData(gridData);
		// The title is shown as a CLabel inside the group.
		toolkit.createCLabel(comp, title);

		return comp;
	}

	public static ImageHyperlink createImageHyperlink(Composite parent,
			String tooTipText, Image image,
			TabbedPropertySheetWidgetFactory toolkit, boolean enabled,
			PropertyColorPainterHandler colorHandler) {
		// A disabled link shows the blank image and is also disabled below, so it cannot be
		// clicked.
		if (!enabled) {
			image = MFImages.BLANK.get();
		}
		Composite comp = getCompositeWithBorder(parent, SWT.DEFAULT,
				0,
				0, SWT.DEFAULT, true,
				toolkit, colorHandler);
		comp.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_CENTER
				| GridData.VERTICAL_ALIGN_FILL));
		GridLayout gridLayout = new GridLayout(1, false);
		gridLayout.marginHeight = 0;
		gridLayout.marginTop = 1;
		gridLayout.marginBottom = 1;
		gridLayout.marginWidth = 0;
		gridLayout.marginLeft = 0;
		gridLayout.marginRight = 1;
		gridLayout.horizontalSpacing = 0;
		gridLayout.verticalSpacing = 0;
		comp.setLayout(gridLayout);
		comp.setBackground(parent.getBackground());
		ImageHyperlink copyBtn = AbstractGEFPropertySection
				.createImageHyperlink(comp, tooTipText, image, null, toolkit);
		copyBtn.setLayoutData(new GridData(GridData.GRAB_VERTICAL
				| GridData.GRAB_HORIZONTAL | GridData.HORIZONTAL_ALIGN_CENTER
				| GridData.VERTICAL_ALIGN_CENTER));
		copyBtn.setEnabled(enabled);
		return copyBtn;
	}

	public static final Composite getCompositeWithBorder(Composite parent,
			int x, int y, int width, int height, boolean drawBorder,
			final TabbedPropertySheetWidgetFactory widgetFactory,
			final PropertyColorPainterHandler colorHandler) {
		Composite composite = widgetFactory.createComposite(parent);

		if (drawBorder) {
			// The handler records the parent's background before the painter is registered, so its
			// left, top and fill colors have that fallback.
			if (colorHandler != null) {
				final Color backgroundColor = parent.getBackground();
				colorHandler.setBackgroundColor(backgroundColor);
			}
			PropertySectionWidgetHelper.addBorderPainter(null, composite, x, y,
					width, height, widgetFactory, colorHandler);
		}
		return composite;
	}

	@Override
	public final String toString() {
		// Adds the id and label to the default Object text.
		return super.toString() + " id='" + getId() + "' labelText='"
				+ getLabelText() + "'";
	}

	/**
	 * Chooses the border colors for a painted cell from a compare change kind. The left color
	 * always uses the stored background, while top and fill fall back to it when the kind yields
	 * no color.
	 */
	public static class PropertyColorPainterHandler implements
			PropertySectionWidgetHelper.ColorPainterHandler {

		private Color backgroundColor;
		private Color color;
		private Color fillColor;
		/**
		 * Starts at -1 so the first setKind call reports a change for any kind other than -1.
		 */
		private int kind = -1;

		public final Color getBackgroundColor() {
			return backgroundColor;
		}

		public final void setBackgroundColor(Color backgroundColor) {
			this.backgroundColor = backgroundColor;
		}

		public boolean setKind(int kind) {
			// If a change type is set but no direction, the direction RIGHT is added. E.g. 1 becomes
			// 9, while 5 and 0 stay as they are.
			if ((kind & Differencer.CHANGE_TYPE_MASK) != 0
					&& (kind & Differencer.DIRECTION_MASK) == 0) {
				kind |= Differencer.RIGHT;
			}
			// Compared after the direction is added, so setting 1 and then 9 reports no change on
			// the second call.
			boolean changed = this.kind != kind;
			this.kind = kind;
			// Colors are looked up again on every call, even when the kind is unchanged.
			color = MFCompareHelper.getColor(kind, false);
			fillColor = MFCompareHelper.getColor(kind, true);
			return changed;
		}

		public Color getBottomColor() {
			return color;
		}

		public Color getLeftColor() {
			return backgroundColor;
		}

		public Color getRightColor() {
			return color;
		}

		public Color getTopColor() {
			return color != null ? color : backgroundColor;
		}

		public Color getFillColor() {
			return fillColor != null ? fillColor : backgroundColor;
		}

		public Color getDefaultColor() {
			return MFCompareHelper.DEFAULT_COLOR;
		}
	}

	@Override
	public List<String> getLastIdRefsList(IMFElement elem, IProject project) {
		// By default there are no references.
		return Collections.emptyList();
	}

	/**
	 * Keeps the last dot segment of each space-separated reference, without duplicates and in
	 * first-seen order; for example, "a.b c.b d" gives [b, d]. attrValue must not be null.
	 */
	protected static final List<String> getLastIdRefsList(String attrValue) {
		List<String> list = new ArrayList<String>();
		String[] idRefs = StringUtils.split(attrValue, ' ');

		for (int i = 0; i < idRefs.length; i++) {
			String[] idRefParts = StringUtils.split(idRefs[i], '.');

			// A token made only of dots splits into nothing and is skipped.
			if (idRefParts.length > 0) {
				String idRef = idRefParts[idRefParts.length - 1];

				if (!list.contains(idRef)) {
					list.add(idRef);
				}
			}
		}

		return list;
	}

	@Override
	public final void addPropertyButtonListener(IPropertyButtonListener listener) {
		// Null and already registered listeners are ignored, so each listener is notified at most
		// once per button action.
		if (listener == null || propertyButtonListeners.contains(listener)) {
			return;
		}

		propertyButtonListeners.add(listener);
	}

	@Override
	public final void removePropertyButtonListener(
			IPropertyButtonListener listener) {
		// Removing an unknown or null listener does nothing.
		if (listener == null || !propertyButtonListeners.contains(listener)) {
			return;
		}

		propertyButtonListeners.remove(listener);
	}

	protected final void notifyPropertyButtonPerformed(Object buttonCode,
			Object argument, boolean leftFlag) {
		// Listeners are notified in registration order. A listener must not add or remove
		// listeners during this loop, since the ArrayList iterator would then throw
		// ConcurrentModificationException.
		for (IPropertyButtonListener listener : propertyButtonListeners) {
			listener.buttonPerformed(this, buttonCode, argument, leftFlag);
		}
	}

	@Override
	public UndoManager.CompoundOperation copyByInternalButton(IMFElement primaryElem,
			IProject primaryProject, IMFElement secondaryElem,
			IProject secondaryProject, Object buttonCode, Object argument) {
		// Returns null by default, so callers must handle a null operation.
		return null;
	}

	@Override
	@Deprecated
	public final String getContent(IMFElement elem) {
		// Passes a null project.
		return getContent(elem, null);
	}

	@Override
	@Deprecated
	public final UndoManager.CompoundOperation copy(IMFElement sourceElem,
			IMFElement targetElem) {
		// Passes null for both projects.
		return copy(sourceElem, null, targetElem, null);
	}
}
