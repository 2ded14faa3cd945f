/*
 * Builds the zoom drop-down for a graph editor toolbar and keeps it in step with a GEF
 * ZoomManager. On macOS it uses a plain CCombo2 inside a composite painted with two shaded bands;
 * elsewhere it uses a RoundingCombo inside a transparent composite. createControl must run before
 * setZoomManager, which fills the items, adds the selection and focus listeners and registers this
 * object as a zoom listener. From then on, each selection, focus loss and zoom change rewrites the
 * combo from the manager's current zoom. dispose releases the toolkit, the combo and the listener
 * registration, logging each failure separately.
 */
package com.cyderex.commons.mf.ui.editors;

import com.google.common.base.Preconditions;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.swt.CCombo2;
import com.cyderex.commons.mf.ui.swt.RoundingCombo;
import com.cyderex.commons.startup.commons.dialogs.DialogUtils;

import java.text.DecimalFormat;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.eclipse.core.runtime.Assert;
import org.eclipse.gef.editparts.ZoomListener;
import org.eclipse.gef.editparts.ZoomManager;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.widgets.FormToolkit;

final class ZoomToolBarComboBoxContributor implements ZoomListener {
	/**
	 * Widget data key set on the combo at the end of setZoomManager; its presence makes a second
	 * configuration of the same combo fail the state check.
	 */
	private static final String CONFIGURE_DONE = MFGraphEditor.class.getSimpleName() + "$CONFIGURE_DONE$";
	/**
	 * Widget data flag that is TRUE only while widgetSelected runs, so the refresh writes the text
	 * with setText instead of selecting the matching item.
	 */
	private static final String FORCE_SET_ZOOM_COMBOBOX_TEXT = MFGraphEditor.class.getSimpleName() + "$FORCE_SET_ZOOM_COMBOBOX_TEXT$";
	/**
	 * Fixed once per JVM; every branch keys on it, so only one of the two combo fields is ever
	 * created and used.
	 */
	private static final boolean USE_DEFAULT_COMBO = SystemUtils.IS_OS_MAC; 
	private FormToolkit formToolkit;
	private CCombo2 defaultZoomComboBox;
	private RoundingCombo roundingZoomComboBox;
	private ZoomManager zoomManager;
	/**
	 * The percent pattern multiplies by 100 and keeps the space, so 1.5 formats as "150 %".
	 */
	private static final DecimalFormat dropDownItemsFormat = new DecimalFormat("#### %");
	private final MFGraphEditor graphEditor;
	
	public ZoomToolBarComboBoxContributor(MFGraphEditor graphEditor) {
		this.graphEditor = graphEditor;
	}
	
	/**
	 * widthHint and heightHint size the wrapping composite, and the separator length comes from
	 * the toolbar direction.
	 */
	public final void createControl(Composite toolBar, boolean horizontal, int widthHint, int heightHint) {
		
		this.formToolkit = new FormToolkit(toolBar.getDisplay());
		GridLayout layout;
		Composite comp;
		layout = DialogUtils.createSimpleGridLayout();
		if (USE_DEFAULT_COMBO) {
			comp = DialogUtils.createComposite(toolBar, SWT.NONE);
			comp.addPaintListener(new PaintListener() {
				public void paintControl(PaintEvent e) {
					try {
						doPaintControl(e);
					} catch(Throwable throwable) {
						MFGraphEditor.logPaintException(throwable);
					}
				}

				// Fills the top half with the first shadow color and a second band starting 3
				// pixels below the middle; for a height of 30, h is 15, so the bands cover 0 to 15
				// and 18 to 33.
				private void doPaintControl(PaintEvent e) {
					final GC gc = e.gc;
					Rectangle rect = comp.getBounds();
					int w = rect.width;
					int h = rect.height/2;
	
					gc.setBackground(MFGraphEditor.TOP_TOOLBAR_SHADOW_COLOR_1);
					gc.fillRectangle(0, 0, w, h);
					gc.setBackground(MFGraphEditor.TOP_TOOLBAR_SHADOW_COLOR_2);
					gc.fillRectangle(0, h + 3, w, h);
				}
				
			});
			layout.marginBottom = 2;
			layout.marginTop = 2;
			layout.marginRight = 0;
			layout.marginLeft = 0;
		} else {
			comp = DialogUtils.createComposite(toolBar, DialogUtils.TRANSPARENT_STYLE);
			layout.marginBottom = 2;
			layout.marginTop = 2;
			layout.marginRight = 10;
			layout.marginLeft = 10;
		}
		comp.setLayout(layout);
		final GridData gridData = new GridData();
		gridData.widthHint = widthHint;
		gridData.heightHint = heightHint;
		comp.setLayoutData(gridData);
		if (USE_DEFAULT_COMBO) {
			this.defaultZoomComboBox = CCombo2.createFormCCombo2(comp, SWT.NONE, formToolkit); 
			GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, true).applyTo(defaultZoomComboBox);
			defaultZoomComboBox.setEditable(false);
		} else {
			// The rounding combo gets the composite size minus the margins; with hints of 100 by
			// 28 and margins of 10, 10, 2 and 2, it is 80 by 24.
			this.roundingZoomComboBox = RoundingCombo.createFormRoundingCombo(comp, formToolkit, widthHint - layout.marginLeft - layout.marginRight, heightHint - layout.marginTop - layout.marginBottom, graphEditor.getMultiEditor().getFloatingMenuAlpha());
			roundingZoomComboBox.setEditable(false);
		}
		
		// The separator spans the height on a horizontal toolbar and the width otherwise.
		new GraphToolBarSeparator(toolBar, horizontal, horizontal ? heightHint : widthHint, 1, 1, false); // bottom separator
		
	}

	/**
	 * Requires createControl to have run, because the combo fields are used directly, and may run
	 * only once, as enforced by the Assert and the CONFIGURE_DONE check.
	 */
	public final void setZoomManager(ZoomManager zoomManager) {
		Assert.isTrue(this.zoomManager == null);
		this.zoomManager = zoomManager;
		this.zoomManager.addZoomListener(this);
		if (USE_DEFAULT_COMBO) Preconditions.checkState(this.defaultZoomComboBox.getData(CONFIGURE_DONE) == null);
		else Preconditions.checkState(this.roundingZoomComboBox.getData(CONFIGURE_DONE) == null);
		final String[] items = getZoomLevelsAsText(zoomManager);
		final Composite combo;
		if (USE_DEFAULT_COMBO) combo = this.defaultZoomComboBox;
		else combo = this.roundingZoomComboBox;
		// A single listener serves whichever combo is active; combo is captured so the flag can be
		// set on the right widget.
		SelectionListener selectionListener = new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				combo.setData(FORCE_SET_ZOOM_COMBOBOX_TEXT, Boolean.TRUE);
				// The flag brackets the shared handling so that refresh writes the text instead of
				// selecting the item.
				this.widgetDefaultSelected(e);
				combo.setData(FORCE_SET_ZOOM_COMBOBOX_TEXT, Boolean.FALSE);
			}
			// A chosen item has its spaces removed before going to the manager, so "150 %" becomes
			// "150%"; with no selection, the raw text is passed on. The refresh then shows the
			// zoom the manager actually applied.
			public void widgetDefaultSelected(SelectionEvent e) {
				if (zoomManager != null) {
					if (USE_DEFAULT_COMBO) {
						if (defaultZoomComboBox.getSelectionIndex()>=0) {
							String zoomString = defaultZoomComboBox.getItem(defaultZoomComboBox.getSelectionIndex());
							zoomString = StringUtils.remove(zoomString, ' ');
							zoomManager.setZoomAsText(zoomString);
						} else {
							zoomManager.setZoomAsText(defaultZoomComboBox.getText());
						}
					} else {
						if (roundingZoomComboBox.getSelectionIndex()>=0) {
							String zoomString = roundingZoomComboBox.getItem(roundingZoomComboBox.getSelectionIndex());
							zoomString = StringUtils.remove(zoomString, ' ');
							zoomManager.setZoomAsText(zoomString);
						} else {
							zoomManager.setZoomAsText(roundingZoomComboBox.getText());
						}
					}
				}
				if (USE_DEFAULT_COMBO) refreshDefault(false);
				else refreshRounding(false);
			}
		};
		if (USE_DEFAULT_COMBO) {
			this.defaultZoomComboBox.setItems(items);
			this.defaultZoomComboBox.addSelectionListener(selectionListener);
		} else {
			this.roundingZoomComboBox.setItems(items);
			this.roundingZoomComboBox.addSelectionListener(selectionListener);
		}
		// On focus loss the text is reset to the manager's zoom, so typed text that was not
		// committed is discarded.
		combo.addFocusListener(new FocusListener() { // manage the combo two ways selection/typed text mechanism
			
			public void focusLost(FocusEvent e) {
				if (USE_DEFAULT_COMBO) refreshDefault(false);
				else refreshRounding(false);
			}
			
			public void focusGained(FocusEvent e) {
			}
		});
		// Shows the initial zoom before the combo is marked as configured.
		if (USE_DEFAULT_COMBO) refreshDefault(true);
		else refreshRounding(true);
		combo.setData(CONFIGURE_DONE, Boolean.TRUE);
	}
	
	/**
	 * With no manager, the combo is disabled and blanked. Otherwise the current zoom is formatted
	 * and matched against the items: a match is selected unless the force flag is set, and a zoom
	 * with no item, such as 1.37 shown as "137 %", is written as text. The grandparent is then
	 * redrawn so the toolbar background repaints.
	 */
	private final void refreshRounding(boolean repopulateCombo) {
		if (this.zoomManager == null) {
			this.roundingZoomComboBox.setEnabled(false);
			this.roundingZoomComboBox.setText("");
		} else {
			final String zoom = getZoomAsText(zoomManager);
			final int index = this.roundingZoomComboBox.indexOf(zoom);
			if (index != -1 && ! Boolean.TRUE.equals(this.roundingZoomComboBox.getData(FORCE_SET_ZOOM_COMBOBOX_TEXT))) {
				this.roundingZoomComboBox.select(index);
			} else {
				this.roundingZoomComboBox.setText(zoom);
			}
			this.roundingZoomComboBox.setEnabled(true);
		}
		this.roundingZoomComboBox.getParent().getParent().redraw();		
	}
	
	/**
	 * Same logic as refreshRounding, applied to the CCombo2 used on macOS.
	 */
	private final void refreshDefault(boolean repopulateCombo) {
		if (this.zoomManager == null) {
			this.defaultZoomComboBox.setEnabled(false);
			this.defaultZoomComboBox.setText("");
		} else {
			final String zoom = getZoomAsText(zoomManager);
			final int index = this.defaultZoomComboBox.indexOf(zoom);
			if (index != -1 && ! Boolean.TRUE.equals(this.defaultZoomComboBox.getData(FORCE_SET_ZOOM_COMBOBOX_TEXT))) {
				this.defaultZoomComboBox.select(index);
			} else {
				this.defaultZoomComboBox.setText(zoom);
			}
			this.defaultZoomComboBox.setEnabled(true);
		}
		this.defaultZoomComboBox.getParent().getParent().redraw();		
	}

	/**
	 * The zoom argument is not read; the refresh takes the value from the manager, which yields
	 * the same value after scaling by the UI multiplier.
	 */
	public final void zoomChanged(double zoom) {
		if (USE_DEFAULT_COMBO) refreshDefault(false);
		else refreshRounding(false);
	}

	/**
	 * Each step has its own guard, so a failure in one is logged and the remaining steps still
	 * run; the fields are nulled so they are not disposed twice.
	 */
	public final void dispose() {
		try {
			if (this.formToolkit != null) {
				this.formToolkit.dispose();
				this.formToolkit = null;
			}
		} catch (Throwable e) {
			Logs.logError(e, MFUIPlugin.getDefault().getBundle());
		}
		// The region provider is released before the combo itself is disposed.
		if (! USE_DEFAULT_COMBO && this.roundingZoomComboBox != null) try { this.roundingZoomComboBox.disposeRegionProvider(); } catch (Throwable e) { Logs.logError(e, MFUIPlugin.getDefault().getBundle()); }
		try {
			if (USE_DEFAULT_COMBO) {
				if (this.defaultZoomComboBox != null && ! this.defaultZoomComboBox.isDisposed()) {
					this.defaultZoomComboBox.dispose();
					this.defaultZoomComboBox = null;
				}
			} else {
				if (this.roundingZoomComboBox != null && ! this.roundingZoomComboBox.isDisposed()) { 
					this.roundingZoomComboBox.dispose();
					this.roundingZoomComboBox = null;
				}
			}
		} catch (Throwable e) {
			Logs.logError(e, MFUIPlugin.getDefault().getBundle());
		}
		try {
			if (this.zoomManager != null) {
				this.zoomManager.removeZoomListener(this);
				this.zoomManager = null;
			}			
		} catch (Throwable e) {
			Logs.logError(e, MFUIPlugin.getDefault().getBundle());
		}
	}
	
	/**
	 * The items are the manager's zoom levels, scaled by the UI multiplier and formatted, followed
	 * by the contribution strings as they are; the array holds exactly both counts. For levels
	 * {0.5, 1.0} with a multiplier of 1 and one contribution, the items are "50 %", "100 %" and
	 * that string.
	 */
	private static final String[] getZoomLevelsAsText(ZoomManager zoomManager) {
		List<?> zoomLevelContributions = zoomManager.getZoomLevelContributions();
		double zoomLevels[] = zoomManager.getZoomLevels();
		String zoomLevelStrings[] = new String[zoomLevels.length + zoomLevelContributions.size()];
		for (int i = 0; i < zoomLevels.length; i++)
			zoomLevelStrings[i] = dropDownItemsFormat.format(zoomLevels[i]*zoomManager.getUIMultiplier());
		if (zoomLevelContributions != null) {
			for (int i = 0; i < zoomLevelContributions.size(); i++)
				zoomLevelStrings[i + zoomLevels.length] = (String)zoomLevelContributions.get(i);
			return zoomLevelStrings;
		}
		return zoomLevelStrings;
	}
	
	/**
	 * Uses the same scaling and format as the drop-down items, so indexOf in the refresh methods
	 * can find an exact match.
	 */
	private static final String getZoomAsText(ZoomManager zoomManager) {
		final String newItem;
		newItem = dropDownItemsFormat.format(zoomManager.getZoom()*zoomManager.getUIMultiplier());
		return newItem;
	}
}
