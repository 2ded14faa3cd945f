/*
 * Builds one row of a tabbed property section. The left column holds a blank icon, the label and
 * an error-status icon. Unless the item is a separator, a control column holds the subclass's
 * editor control followed by a fixed number of image hyperlinks. createControls must run first: it
 * registers the item with the section, computes the tab and property ids, and creates the label,
 * status label, control and hyperlink lists that the status, enablement and hyperlink methods read
 * later. Tab and Shift+Tab on the focusable controls inside the editor are handed to the section,
 * so the keys move between items.
 */
package com.cyderex.commons.mf.ui.properties;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.internal.mf.ui.properties.MFTabbedPropertySheetPage;
import com.cyderex.commons.mf.ui.MFImages;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.internal.views.properties.tabbed.view.TabbedPropertyComposite;
import com.cyderex.commons.mf.ui.internal.views.properties.tabbed.view.TabbedPropertyList;
import com.cyderex.commons.mf.ui.swt.CCombo2;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetWidgetFactory.PropertyHyperlink;
import com.cyderex.commons.mf.ui.views.properties.tabbed.VirtualToolTip;
import com.cyderex.commons.mf.ui.views.properties.tabbed.VirtualToolTip.ToolTipProvider;
import com.cyderex.commons.startup.commons.FontHelper;
import com.cyderex.commons.startup.commons.MFDebugHelper;

import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.IFormColors;
import org.eclipse.ui.forms.widgets.ImageHyperlink;

public abstract class AbstractPropertyItem<P extends MFPropertySection> implements IPropertyItem {

	/**
	 * Joins the tab id and the label text into the property id in createControls.
	 */
	public static final char PROPERTY_ID_SEPARATOR = '$';

	private String propertyId;

	private String tabId;

	private Control label;

	private Label statusLabel;

	private boolean hasError;

	protected Control ctrl;

	private String labelText;
	/**
	 * Number of hyperlink slots after the control. It also sets the control column's grid to 1 +
	 * this many columns.
	 */
	protected final int externalEditorsCount;
	private Composite ctrlComposite;
	private boolean enabled = true;
	/**
	 * Receives the same objects as availableHyperlinks, one per slot, in slot order.
	 */
	private List<PropertyHyperlink> hyperlinks;
	/**
	 * Indexed by slot number in setHyperlinkImage, runHyperlink and getPropertyHyperlink, and
	 * walked by setEnabledBtns. Both lists are created only in createControls.
	 */
	private List<PropertyHyperlink> availableHyperlinks;

	/**
	 * Filled once in createControls by findFocusableControls. Each entry gets the Tab-redirecting
	 * traverse listener.
	 */
	private final List<Control> focusableControls = Lists.newArrayList();

	public AbstractPropertyItem(String labelText, int externalEditorsCount) {
		// A negative count is treated as zero, so the hyperlink loop runs zero times and the grid
		// stays one column wide.
		this.externalEditorsCount = Math.max(externalEditorsCount, 0);
		this.labelText = labelText;
	}

	public final String getLabelText() {
		return labelText;
	}

	public String getToolTipKey() {
		return getLabelText();
	}

	/**
	 * The text is stored even before the label exists, so createControls can apply it later. It is
	 * pushed to the widget only when the created label is an SWT Label.
	 */
	public final void setLabel(String labelValue) {
		this.labelText = labelValue;
		if (label instanceof Label) {
			((Label) label).setText(labelValue);
		}
	}

	protected final void setEnabledLabel(boolean enabled) {
		if (label != null) {
			label.setEnabled(enabled);
		}
	}

	protected void setEnabledCtrl(boolean ctrlEditable) {
		if (ctrl != null) {
			ctrl.setEnabled(ctrlEditable);
		}
	}

	/**
	 * Only a Text editor is supported. Any other control, or a null ctrl, makes this throw.
	 */
	public final String getControlAsString() {
		if (ctrl instanceof Text) {
			return ((Text) ctrl).getText();
		} else {
			throw new RuntimeException("Unxepected control type: " + ctrl);
		}
	}

	public final List<Control> getFocusableControls() {
		return Collections.unmodifiableList(focusableControls);
	}

	public final String getTabId() {
		return tabId;
	}

	@Override
	public final String getPropertyId() {
		return propertyId;
	}

	public Object getValue() {
		return null;
	}

	protected final Control createLabel(Composite parent, P propSection, String labelText) {
		return propSection.getWidgetFactory().createLabel(parent, labelText);
	}

	/**
	 * Uses the workbench's shared delete images for the enabled and disabled states.
	 */
	protected final ImageHyperlink createClearHyperlink(Composite parent, P propSection) {
		ISharedImages sharedImages = PlatformUI.getWorkbench().getSharedImages();
		return createImageHyperlink(parent, propSection, "Clear", sharedImages.getImage(ISharedImages.IMG_TOOL_DELETE), sharedImages.getImage(ISharedImages.IMG_TOOL_DELETE_DISABLED));
	}

	private final ImageHyperlink createEditHyperlink(Composite parent, P propSection, String tooltip) {
		return createImageHyperlink(parent, propSection, tooltip, MFImages.BROWSE.get(), MFImages.BROWSE.getDisabled());
	}

	protected final ImageHyperlink createEditHyperlink(Composite parent, P propSection) {
		return createEditHyperlink(parent, propSection, "Edit");
	}

	protected final ImageHyperlink createSelectHyperlink(Composite parent, P propSection) {
		return createEditHyperlink(parent, propSection, "Select");
	}

	protected ImageHyperlink createSortHyperlink(Composite parent, P propSection) {
		return createEditHyperlink(parent, propSection, "Sort");
	}

	protected final ImageHyperlink createBrowseHyperlink(Composite parent, P propSection) {
		return createEditHyperlink(parent, propSection, "Browse");
	}

	protected final ImageHyperlink createImageHyperlink(Composite parent, P propSection, String tooTipText,
			Image image, Image disImage) {
		return propSection.createImageHyperlink(parent, tooTipText, image, disImage);
	}

	/**
	 * A null message shows the no-error overlay. Any non-null message, even an empty one, picks
	 * the error overlay, although hasError stays false when the message is empty.
	 */
	protected final void setErrorStatus(String msg) {
		setErrorStatus(msg, msg == null ? MFImages.NO_ERROR_OVR.get() : MFImages.ERROR_OVR.get());
	}

	/**
	 * A disabled link with no tooltip or images. createControls uses it to fill a slot the
	 * subclass left empty.
	 */
	protected final ImageHyperlink createBlankImageHyperlink(Composite parent, P propSection) {
		ImageHyperlink disabledLink = createImageHyperlink(parent, propSection, null, null, null);
		disabledLink.setEnabled(false);
		return disabledLink;
	}

	/**
	 * Needs statusLabel, which exists only after createControls. An empty message is stored as no
	 * tooltip at all.
	 */
	protected final void setErrorStatus(String msg, Image image) {
		if (image == null) {
			image = MFImages.NO_ERROR_OVR.get();
		}
		this.hasError = !Strings.isNullOrEmpty(msg);
		this.statusLabel.setToolTipText(StringUtils.defaultIfEmpty(msg, null));
		this.statusLabel.setImage(image);
		this.statusLabel.update();
	}

	public final boolean hasError() {
		return hasError;
	}

	/**
	 * Stores the text as widget data under the ToolTipProvider class name. The virtual tooltip
	 * provider set up in createControls reads it there, so no native tooltip is used.
	 */
	public final void setLabelToolTip(String labelToolTip) {
		if (label == null || label.isDisposed() || labelToolTip == null) {
			return;
		}
		label.setData(ToolTipProvider.class.getName(), labelToolTip);
	}

	/**
	 * Setting the text on the parent as well shows the tooltip when the pointer is over the
	 * bordered area around the control.
	 */
	public final void setControlToolTip(String ctrlToolTip) {
		if (ctrl == null || ctrl.isDisposed() || ctrlToolTip == null) {
			return;
		}
		ctrl.setToolTipText(ctrlToolTip);
		ctrl.getParent().setToolTipText(ctrlToolTip);
	}

	/**
	 * Returning true makes createControls build only a bold, title-coloured label spanning both
	 * columns, with no control or hyperlinks.
	 */
	protected boolean isUsedAsSeparator() {
		return false;
	}

	protected final boolean isEnableDrawingBorder() {
		return true;
	}

	/**
	 * Tags every non-disposed control in the subtree, depth first, with this item's runtime class
	 * under the key "PROPERTY_ITEM".
	 */
	private final void registerDataItemClass(Control ctrl) {
		if (ctrl == null || ctrl.isDisposed()) {
			return;
		}
		ctrl.setData("PROPERTY_ITEM", getClass());
		if (ctrl instanceof Composite) {
			for (Control child : ((Composite) ctrl).getChildren()) {
				registerDataItemClass(child);
			}
		}
	}

	public final boolean isEnabled() {
		return enabled;
	}

	public final void setEnabled(boolean enabled) {
		this.enabled = enabled;
		setEnabledLabel(enabled);
		setEnabledCtrl(enabled);
		setEnabledBtns(enabled);
	}

	/**
	 * Editable takes effect only while the item is enabled. For example, enabled=false with
	 * editable=true still disables the control and the links. The label is left unchanged.
	 */
	public final void setEditable(boolean editable) {
		setEnabledCtrl(enabled && editable);
		setEnabledBtns(enabled && editable);
	}

	protected void setEnabledBtns(boolean btnEditable) {
		for (ImageHyperlink hyperLink : availableHyperlinks) {
			hyperLink.setEnabled(btnEditable);
		}
	}

	/**
	 * An index at or past the list size is ignored. The link is redrawn only when the image object
	 * actually changes.
	 */
	protected final void setHyperlinkImage(int i, Image image) {
		if (i >= availableHyperlinks.size()) {
			return;
		}
		ImageHyperlink hlink = availableHyperlinks.get(i);
		if (hlink.getImage() != image) {
			hlink.setImage(image);
			hlink.redraw();
		}
	}

	/**
	 * The index is not checked here, so it must be a slot number below externalEditorsCount.
	 */
	protected final void runHyperlink(int i, Object input) {
		PropertyHyperlink hlink = availableHyperlinks.get(i);
		hlink.run(input);
	}

	public final PropertyHyperlink getPropertyHyperlink(int index) {
		return availableHyperlinks.get(index);
	}

	public final void createControls(Composite parent, final P propSection) {
		boolean usedAsSeparator = isUsedAsSeparator();
		this.hyperlinks = Lists.newArrayList();
		this.availableHyperlinks = Lists.newArrayList();
		propSection.addPropertyItem(this);// before creations to set control !
		// init tab id
		this.tabId = "";
		// Reads the id of the tab currently selected in the page's tab list. On any failure it
		// logs the error, tabId stays "", and the property id becomes "$" plus the label.
		try {
			MFTabbedPropertySheetPage propertySheetPage = propSection.getPropertySheetPage(); // $JL-UNKNOWN_EXCEPTION$
			TabbedPropertyComposite tabbedPropertyComposite = (TabbedPropertyComposite) propertySheetPage.getControl();
			TabbedPropertyList tabbedPropertyList = tabbedPropertyComposite.getList();
			int selectionIndex = tabbedPropertyList.getSelectionIndex();
			TabbedPropertyList.ListElement listElement = (TabbedPropertyList.ListElement) tabbedPropertyList.getElementAt(selectionIndex);
			this.tabId = listElement.getId();
		} catch (Throwable e) { // $JL-EXC$ OK
			Logs.logError(e, e.getMessage(), MFUIPlugin.getDefault().getBundle());
		}
		// For example, tab "basic" and label "Name" give "basic$Name".
		this.propertyId = new StringBuilder().append(this.tabId).append(PROPERTY_ID_SEPARATOR).append(getLabelText()).toString();

		Color titleColor = propSection.getWidgetFactory().getColors().getColor(IFormColors.TITLE);
		Composite labelComposite = propSection.getWidgetHelper().getCompositeWithBorder(parent, SWT.NULL, -1, 0, 0, isEnableDrawingBorder());
		// A separator spans both columns, so its label takes the whole row.
		labelComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, usedAsSeparator ? 2 : 1, 1));
		// Three columns: the blank icon, the label and the status label.
		labelComposite.setLayout(propSection.getWidgetHelper().getGridLayout(3, false));

		PropertySectionWidgetHelper.createEmptyIcon1x16(labelComposite, propSection.getWidgetFactory());
		this.label = createLabel(labelComposite, propSection, getLabelText());
		if (this.label != null) {
			// Reads the text stored by setLabelToolTip each time the tooltip is needed, and falls
			// back to an empty string.
			ToolTipProvider toolTipProvider = new ToolTipProvider() {
				@Override
				public String getToolTip(Control ctrl, Point pt) {
					if (label != null && !label.isDisposed()) {
						final Object obj = label.getData(ToolTipProvider.class.getName());
						if (obj instanceof String) {
							return (String) obj;
						}
					}
					return "";
				}
			};
			VirtualToolTip.setVirtualToolTip(this.label, toolTipProvider, -1);
			// Installed on the label's composite as well, so hovering over the icon or the status
			// area shows the same text.
			VirtualToolTip.setVirtualToolTip(this.label.getParent(), toolTipProvider, -1);

			setLabel(getLabelText());
			if (usedAsSeparator) {
				this.label.setFont(FontHelper.BOLD_FONT);
				this.label.setForeground(titleColor);
				this.label.setBackground(labelComposite.getBackground());
				GridData labelGridData = new GridData(SWT.BEGINNING, SWT.CENTER, true, true);
				labelGridData.verticalIndent = 4;
				this.label.setLayoutData(labelGridData);
			} else {
				this.label.setForeground(titleColor);
				this.label.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, true, true));
			}
		}
		statusLabel = propSection.getWidgetFactory().createLabel(labelComposite, ""); //$NON-NLS-1$
		// The row starts with the no-error overlay and no tooltip.
		setErrorStatus(null);

		if (!usedAsSeparator) {
			Composite composite = propSection.getWidgetHelper().getCompositeWithBorder(parent, SWT.NULL,
					-1, -1, 0, isEnableDrawingBorder());
			composite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
			// For example, two external editors give three columns: ctrlComposite, then two
			// hyperlinks.
			composite.setLayout(propSection.getWidgetHelper().getGridLayout(1 + externalEditorsCount, false));

			this.ctrlComposite = propSection.getWidgetHelper().getCompositeWithBorder(composite, -1, -1,
					externalEditorsCount > 0 ? 0 : 1, 1, isEnableDrawingBorder());
			this.ctrlComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
			// Two columns: the editor control and the blank icon added after it.
			GridLayout gridLayout = new GridLayout(2, false);
			gridLayout.marginHeight = 0;
			gridLayout.marginTop = 2;
			gridLayout.marginWidth = 0;
			gridLayout.marginRight = 1;
			gridLayout.marginLeft = 0;
			gridLayout.horizontalSpacing = 0;
			gridLayout.verticalSpacing = 0;
			this.ctrlComposite.setLayout(gridLayout);

			this.ctrl = createPropertyControl(ctrlComposite, propSection);
			Control newCtrl = ctrl;
			// When the subclass returns null, a disabled empty Text takes the layout cell. ctrl
			// stays null, so the enable and tooltip methods skip it.
			if (newCtrl == null) {
				newCtrl = propSection.getWidgetFactory().createText(ctrlComposite, "");
				((Text) newCtrl).setEnabled(false);
			}
			// The search starts from ctrl, not newCtrl, so the placeholder Text is never treated
			// as focusable.
			findFocusableControls(this.ctrl, focusableControls);
			if (!this.focusableControls.isEmpty()) {
				for (Control focusableControl : focusableControls) {
					focusableControl.addTraverseListener(new TraverseListener() {
						@Override
						public void keyTraversed(TraverseEvent e) {
							try {
								// Setting detail to SWT.NULL cancels the default traversal after
								// the section moves focus. Other traversal kinds pass through
								// untouched.
								switch (e.detail) {
								case SWT.TRAVERSE_TAB_PREVIOUS:
									propSection.setFocusToPropertyItem(AbstractPropertyItem.this, false);
									e.detail = SWT.NULL;
									break;
								case SWT.TRAVERSE_TAB_NEXT:
									propSection.setFocusToPropertyItem(AbstractPropertyItem.this, true);
									e.detail = SWT.NULL;
									break;
								}
							} catch (Throwable tr) { // $JL-EXC$
								Logs.logError(tr, MFUIPlugin.getDefault().getBundle());
							}
						}
					});
				}
			} else if (ctrl != null) {
				// Traced only when a real control was supplied but nothing focusable was found
				// inside it.
				MFDebugHelper.printOutTraceLine("No focusable control found for : " + ctrl + " in "
						+ getPropertyId() + MFDebugHelper.MULTI_SPACE);
			}
			// A subclass override may return null, in which case the default layout is used.
			GridData gridData = createControlGridData();
			if (gridData == null) {
				gridData = createDefaultControlGridData();
			}
			newCtrl.setLayoutData(gridData);

			PropertySectionWidgetHelper.createEmptyIcon1x16(ctrlComposite, propSection.getWidgetFactory());

			// Each index gets one entry, with a blank disabled link where the subclass returned
			// null, so list positions always match the slot numbers. The cast requires the
			// subclass to return PropertyHyperlink instances.
			for (int i = 0; i < externalEditorsCount; i++) {
				PropertyHyperlink hyperLink = (PropertyHyperlink) createImageHyperlink(composite, propSection, i);
				if (hyperLink == null) {
					hyperLink = (PropertyHyperlink) createBlankImageHyperlink(composite, propSection);
				}
				this.availableHyperlinks.add(hyperLink);
				this.hyperlinks.add(hyperLink);
			}
		}
		// Applies the enabled and editable state to the label, control and links once they all
		// exist.
		setEnabled(true);
		setEditable(true);
		// Tags the label column and its icon, label and status children.
		registerDataItemClass(labelComposite);
		notifyCreated();
	}

	protected void notifyCreated() {
		// nothing to do, subclasses may override for custom creation behaviour
	};

	protected final GridData createDefaultControlGridData() {
		GridData gridData = new GridData();
		gridData.grabExcessHorizontalSpace = true;
		gridData.verticalAlignment = 2;
		gridData.horizontalAlignment = SWT.FILL;
		return gridData;
	}

	/**
	 * Subclasses may override this to lay the editor out differently. Returning null falls back to
	 * the default.
	 */
	protected GridData createControlGridData() {
		return createDefaultControlGridData();
	}

	protected abstract Control createPropertyControl(Composite parent, P propSection);

	protected abstract ImageHyperlink createImageHyperlink(Composite parent, P propSection, int index);

	/**
	 * Returning true means a single leaf control was taken, which ends the scan of the composite
	 * that holds it. Radio buttons return false, so the radios that follow are collected too. For
	 * example, a composite holding radio, radio, Text, Button collects both radios and the Text,
	 * and stops before the Button. A CCombo2 is replaced by its text widget before the checks.
	 */
	private static final boolean findFocusableControls(Control newCtrl, List<Control> focusableControls) {
		if (newCtrl == null) {
			return false;
		}
		if (newCtrl instanceof CCombo2) {
			newCtrl = ((CCombo2) newCtrl).getTextWidget(); // special case
		}
		if (newCtrl instanceof Text) {
			focusableControls.add(newCtrl);
			return true;
		}
		if (newCtrl instanceof Button) {
			focusableControls.add(newCtrl);
			if ((((Button) newCtrl).getStyle() & SWT.RADIO) != 0) {
				// radio buttons let the search go on with the following controls
				return false;
			}
			return true;
		}
		if (newCtrl instanceof ImageHyperlink) {
			focusableControls.add(newCtrl);
			return true;
		}
		if (newCtrl instanceof Composite) {
			for (Control c : ((Composite) newCtrl).getChildren()) {
				// Returning false to the caller lets an enclosing composite keep scanning its
				// later children. Nested composites therefore each contribute their own first
				// control.
				if (findFocusableControls(c, focusableControls)) {
					// stop at the first focusable child of this composite
					return false;
				}
			}
			return false;
		}
		return false;
	}
}
