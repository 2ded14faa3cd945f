/*
 * A label and a horizontal scale that let the user pick a minimum log4j level out of four,
 * notifying registered listeners on each change. createControl must be called once, before the
 * setters or resetScaleFilter, because they dereference the widgets. Scale positions and enum
 * constants map one to one through scaleValue. dispose drops the widget references and all
 * listeners.
 */
package com.cyderex.ide.ui.viewers;

import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.commons.startup.commons.dialogs.DialogUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Level;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Scale;

public final class WRLogLevelFilter {

	public static interface ILevelFilterListener {
		void levelFilterChanged(LevelFilterValue value);
	}

	/**
	 * scaleValue comes from a counter bumped in declaration order, so DEBUG is 0, INFO 1, WARN 2
	 * and ERROR 3. This lets values()[selection] map a scale position back to a constant, so
	 * reordering constants changes both.
	 */
	public static enum LevelFilterValue {
		DEBUG("DEBUG", Level.DEBUG), INFO("INFO", Level.INFO), WARN("WARN",
				Level.WARN), ERROR("ERROR", Level.ERROR);

		public final String label;

		public final int scaleValue;

		public final Level dom4jLevel;

		LevelFilterValue(String label, Level dom4jLevel) {
			this.label = label;
			this.scaleValue = scaleValueCounter++;
			this.dom4jLevel = dom4jLevel;
		}
	}

	/**
	 * Read and incremented only by the enum constructor, once per constant.
	 */
	private static int scaleValueCounter = 0;

	private LevelFilterValue value;

	// FIELDS //
	private boolean createdWidgets = false;

	private boolean isDisposed = false;

	private Label labelControl;
	private Scale scaleControl;

	// PUBLIC METHODS //
	public final void setEnabled(boolean filtersEnabled) {
		try {
			labelControl.setEnabled(filtersEnabled);
			scaleControl.setEnabled(filtersEnabled);
		} catch (Throwable exception) {
			WRUIStartupPlugin
					.logException(exception, "com.cyderex.ide.ui");
		}
	}

	/**
	 * The finally block marks the filter disposed even if clearing fails; with assertions enabled,
	 * a second dispose is rejected.
	 */
	public void dispose() {
		assert (!isDisposed);
		try {
			this.labelControl = null;
			this.scaleControl = null;
			this.listeners.clear();
		} finally {
			isDisposed = true;
		}
	}

	public void setLevelFilterValue(LevelFilterValue value) {
		setLevelFilterValue(value, true);
	}

	private LevelFilterValue getLevelFilterValue() {
		return this.value;
	}

	/**
	 * A null value falls back to DEBUG. createControl passes notify false, so listeners are not
	 * told about the initial value.
	 */
	private void setLevelFilterValue(LevelFilterValue value, boolean notify) {
		if (null == value) {
			value = LevelFilterValue.DEBUG;
		}
		this.value = value;
		this.labelControl.setText("Minimum Level:\n"
				+ getLevelFilterValue().label);
		this.scaleControl.setSelection(getLevelFilterValue().scaleValue);
		if (notify) {
			notifyLevelFilterChanged(getLevelFilterValue());
		}
	}

	/**
	 * doCreateControl must run before setLevelFilterValue, which writes to the label and scale.
	 */
	public void createControl(Composite parent) {
		assert (!isDisposed) : "Level Filter is disposed";
		assert (!createdWidgets) : "Widget already created";
		doCreateControl(parent);
		createdWidgets = true;
		setLevelFilterValue(null, false);
	}

	private void doCreateControl(Composite parent) {
		Composite controlPanel = new Composite(parent, SWT.NONE);
		controlPanel.setFont(controlPanel.getParent().getFont());
		GridData controlPanelGridData = new GridData(GridData.FILL,
				GridData.CENTER, false, false, 1, 1);
		controlPanel.setLayoutData(controlPanelGridData);
		GridLayout controlPanelGridLayout = new GridLayout(2, false);
		controlPanelGridLayout.verticalSpacing = 0;
		controlPanelGridLayout.horizontalSpacing = 0;
		controlPanelGridLayout.marginHeight = 0;
		controlPanelGridLayout.marginWidth = 0;
		controlPanel.setLayout(controlPanelGridLayout);

		this.labelControl = new Label(controlPanel, SWT.NONE);
		labelControl.setAlignment(SWT.CENTER);
		GridData labelGridData = new GridData(GridData.FILL, GridData.CENTER,
				false, false, 1, 1);
		labelGridData.widthHint = DialogUtils.convertWidthInCharsToPixels(
				labelControl, 16);
		labelControl.setLayoutData(labelGridData);

		this.scaleControl = new Scale(controlPanel, SWT.HORIZONTAL);
		GridData sliderGridData = new GridData(GridData.FILL, GridData.CENTER,
				false, false);
		// Roughly 25 pixels per level, 100 for the four constants.
		sliderGridData.widthHint = 25 * LevelFilterValue.values().length;
		scaleControl.setLayoutData(sliderGridData);
		this.scaleControl.setMinimum(0);
		// The range 0 to count minus 1, here 0..3, matches the scaleValue of each constant.
		this.scaleControl.setMaximum(LevelFilterValue.values().length - 1);
		this.scaleControl.setIncrement(1);
		this.scaleControl.setPageIncrement(1);
		this.scaleControl.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				scaleControlPerformed();
			}

			// Default selection is handled the same way as a normal selection.
			public void widgetDefaultSelected(SelectionEvent e) {
				widgetSelected(e);
			}
		});
	}

	/**
	 * Maps the scale position to a constant; a position with no constant is logged and ignored.
	 * Otherwise the public setter updates the label and notifies listeners.
	 */
	private void scaleControlPerformed() {
		try {
			LevelFilterValue selectedValue = null;
			int selection = this.scaleControl.getSelection();
			try {
				selectedValue = LevelFilterValue.values()[selection];
			} catch (Throwable exception) {
				WRUIStartupPlugin.logException(
						exception,
						"Cannot found scale value for selection "
								+ selection,
						"com.cyderex.ide.ui");
			}
			if (selectedValue != null) {
				setLevelFilterValue(selectedValue);
			}
		} catch (Throwable exception) {
			WRUIStartupPlugin
					.logException(exception, "com.cyderex.ide.ui");
		}
	}

	/**
	 * Does nothing when already at DEBUG; otherwise it moves the scale and runs the same path as a
	 * user selection, so listeners are notified.
	 */
	public final void resetScaleFilter() {
		if (LevelFilterValue.DEBUG == getLevelFilterValue()) {
			return;
		}
		this.scaleControl.setSelection(LevelFilterValue.DEBUG.scaleValue);
		scaleControlPerformed();
		assert (LevelFilterValue.DEBUG == getLevelFilterValue());
	}

	// LISTENERS //
	private final List<ILevelFilterListener> listeners = new ArrayList<ILevelFilterListener>();

	public final void addLevelFilterListener(ILevelFilterListener listener) {
		// Null listeners and listeners already registered are ignored, so each one is called at
		// most once per change.
		if (listeners == null || listener == null) {
			return;
		}
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public final void removeLevelFilterListener(ILevelFilterListener listener) {
		if (listeners == null || listener == null) {
			return;
		}
		if (listeners.contains(listener)) {
			listeners.remove(listener);
		}
	}

	/**
	 * Iterates over a snapshot so a listener may add or remove listeners during the callback; each
	 * listener's failure is logged without stopping the rest.
	 */
	protected final void notifyLevelFilterChanged(LevelFilterValue value) {
		for (ILevelFilterListener listener : new ArrayList<ILevelFilterListener>(
				listeners)) {
			try {
				listener.levelFilterChanged(value);
			} catch (Throwable e) {
				WRUIStartupPlugin.logException(e, "com.cyderex.ide.ui");
			}
		}
	}
}
