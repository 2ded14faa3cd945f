/*
 * A checkbox field editor for a three-state usage-statistics preference. Loading asks
 * UsageStatisticsManager for the state, stored or default, and ticks the box only for ENABLED. The
 * state last loaded or toggled is kept in a field, and doStore writes that field's enum name to
 * the store. The checkbox is created lazily by getChangeControl, and each real toggle fires a
 * VALUE event to the page.
 */
package com.cyderex.commons.startup.preferences;

import com.cyderex.commons.startup.UsageStatisticsManager;
import com.cyderex.commons.startup.UsageStatisticsManager.UsageStatisticsState;

import org.eclipse.jface.preference.FieldEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class UsageStatisticsFieldEditor extends FieldEditor {
    /**
     * May hold UNKNOWN after a load, because the checkbox can show only enabled or disabled; it
     * changes only when the user actually toggles.
     */
    private UsageStatisticsState lastUsageStatisticsState;
    /**
     * The checkbox; <code>null</code> if none.
     */
    private Button checkBox = null;

    /**
     * Creates a checkbox field editor. The label is to the right of the
     * checkbox.
     * 
     * @param name
     *            the name of the preference this field editor works on
     * @param label
     *            the label text of the field editor
     * @param parent
     *            the parent of the field editor's control
     */
    public UsageStatisticsFieldEditor(String name, String label,
	    Composite parent) {
	// init must come first, because createControl reaches doFillIntoGrid, and that reads the label
	// text.
	init(name, label);
	createControl(parent);
    }

    /**
     * Assumes doFillIntoGrid has already given the checkbox its GridData.
     */
    @Override
    protected void adjustForNumColumns(int numColumns) {
	((GridData) checkBox.getLayoutData()).horizontalSpan = numColumns;
    }

    @Override
    protected void doFillIntoGrid(Composite parent, int numColumns) {
	String text = getLabelText();
	checkBox = getChangeControl(parent);

	GridData gd = new GridData();
	gd.horizontalSpan = numColumns;
	checkBox.setLayoutData(gd);

	if (text != null) {
	    checkBox.setText(text);
	}
    }

    @Override
    protected void doLoad() {
	doLoad(false);
    }

    @Override
    protected void doLoadDefault() {
	doLoad(true);
    }

    /**
     * UNKNOWN and DISABLED both leave the box unticked; only ENABLED ticks it.
     */
    protected void doLoad(boolean useDefault) {
	UsageStatisticsState usageStatisticsState = UsageStatisticsManager
		.getEnableUsageStatistics(getPreferenceStore(), useDefault);

	if (checkBox != null) {
	    checkBox.setSelection(usageStatisticsState==UsageStatisticsState.ENABLED);
	}
	lastUsageStatisticsState = usageStatisticsState;
    }

    @Override
    protected void doStore() {
	// Stores the enum name, for example "ENABLED"; a loaded UNKNOWN is written back unchanged
	// unless the user has toggled the box.
	getPreferenceStore().setValue(getPreferenceName(),
		lastUsageStatisticsState.name());
    }

    /**
     * Returns this field editor's checkbox control.
     * 
     * @param parent
     *            the parent control
     * @return the checkbox control
     */
    protected Button getChangeControl(Composite parent) {
	// The button is created once; later calls only check that the requested parent matches the
	// existing button's parent.
	if (checkBox == null) {
	    checkBox = new Button(parent, SWT.CHECK | SWT.LEFT);
	    checkBox.setFont(parent.getFont());
	    checkBox.addSelectionListener(new SelectionAdapter() {
		@Override
		public void widgetSelected(SelectionEvent e) {
		    UsageStatisticsState currentUsageStatisticsState = checkBox.getSelection()?UsageStatisticsState.ENABLED:UsageStatisticsState.DISABLED;
		    // Fires nothing when the state has not really changed.
		    if (lastUsageStatisticsState==currentUsageStatisticsState) {
			return;
		    }
		    valueChanged(lastUsageStatisticsState,currentUsageStatisticsState);
		    lastUsageStatisticsState=currentUsageStatisticsState;
		}
	    });
	    checkBox.addDisposeListener(new DisposeListener() {
		@Override
		public void widgetDisposed(DisposeEvent event) {
		    // Clearing the reference makes the next getChangeControl build a fresh button instead
		    // of returning a disposed one.
		    checkBox = null;
		}
	    });
	} else {
	    checkParent(checkBox, parent);
	}
	return checkBox;
    }

    @Override
    public int getNumberOfControls() {
	return 1;
    }

    @Override
    public void setFocus() {
	if (checkBox != null) {
	    checkBox.setFocus();
	}
    }

    @Override
    public void setLabelText(String text) {
	super.setLabelText(text);
	Label label = getLabelControl();
	// The text sits on the checkbox itself, so there is normally no separate label to update.
	if (label == null && checkBox != null) {
	    checkBox.setText(text);
	}
    }

    protected void valueChanged(UsageStatisticsState oldValue,
	    UsageStatisticsState newValue) {
	setPresentsDefaultValue(false);
	if (oldValue != newValue) {
	    // "field_editor_value" is the same string as FieldEditor.VALUE, so the pages'
	    // propertyChange handlers respond to it.
	    fireValueChanged("field_editor_value", oldValue, newValue);
	}
    }

    @Override
    public void setEnabled(boolean enabled, Composite parent) {
	// Routing through getChangeControl creates the checkbox if it does not exist yet.
	getChangeControl(parent).setEnabled(enabled);
    }

}
