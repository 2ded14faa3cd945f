/*
 * Shows a start timer's triggers as rows of a multi-edit table, with one column per
 * TriggerProperty constant, and sends every cell read, edit and redraw through the EditTriggerInfo
 * rows that EditTriggersHelper builds. Combo columns store their value as a position in a
 * TriggerPropertySection values array and display the label at the same position in the matching
 * labels array; the other columns hold plain text. canModify uses the row's schedule policy to
 * decide which time columns apply, and getForegroundColor greys out the rest. For any policy other
 * than "custom", the cron column shows an expression built from the row's fields instead of the
 * stored one.
 */
package com.cyderex.bpm.ui.dialogs;

import com.cyderex.bpm.model.IStartTimer;
import com.cyderex.bpm.ui.BPMImages;
import com.cyderex.bpm.ui.properties.TriggerPropertySection;
import com.cyderex.bpm.ui.viewers.BPMElementLabelProvider;
import com.cyderex.commons.mf.ui.commands.AbstractEditChildrenCommand;
import com.cyderex.commons.mf.ui.dialogs.AbstractMultiEditDialog;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;

@SuppressWarnings("restriction")
public class EditTriggersDialog extends AbstractMultiEditDialog {
	/**
	 * Declares the columns in display order, and each index argument equals the constant's
	 * ordinal; getPropertyIndex and canModify's offset of 2 depend on this order, so inserting a
	 * constant before HOURS would shift every lookup into the ENABLES flags.
	 */
	public enum TriggerProperty {
		NAME(0, "Name", 22, true, true), SHEDULE_POLICY(1, "Schedule Policy", 15, true, true), HOURS(2, "H", 8, true,
				true), MINUTES(3, "M", 8, true, true), SECONDS(4, "S", 8, true, true), DAY_OF_WEEK(5, "Day of Week", 16,
				true, true), DAY(6, "Day", 6, true, true), MONTH(7, "Month", 16, true, true), YEAR(8, "Year", 8, true,
				true), CRON_EXPRESSSION(9, "Cron Expression", 25, true, true);

		public final Property property;

		TriggerProperty(final int index, final String label, final int width, final boolean isEditable,
				final boolean resizable) {
			// The enum name becomes the Property key; the dialog methods compare Property
			// instances by reference against these fields.
			this.property = new Property(name(), index, label, width, isEditable, resizable);
		}
	}

	@SuppressWarnings("hiding")
	public EditTriggersDialog(final Shell parentShell, final IStartTimer startTimer) {
		super(parentShell, new EditTriggersHelper(startTimer), "Triggers", BPMElementLabelProvider.INSTANCE.getText(startTimer) //$NON-NLS-1$
				+ " Start Event", "com.cyderex.bpm.ui.TriggersDialog", //$NON-NLS-1$
				"com.cyderex.bpm.ui.AnalystNotesDialog", //$NON-NLS-1$
				"trigger"); //$NON-NLS-1$
	}

	@Override
	protected List<Property> createProperties() {
		final List<Property> properties = new ArrayList<Property>();
		// Columns appear in declaration order, which matches each Property's index.
		for (final TriggerProperty propertyDescr : TriggerProperty.values()) {
			properties.add(propertyDescr.property);
		}
		return properties;
	}

	@Override
	protected CellEditor createCellEditor(final TableViewer viewer, final Property property) {
		final Table table = viewer.getTable();
		// Properties are matched by identity, so only the instances held by TriggerProperty reach
		// a branch; policy, day of week and month get combos filled with display labels, and
		// modify maps the selected position back into the matching values array.
		if (TriggerProperty.NAME.property == property) {
			return new NameCellEditor(table);
		} else if (TriggerProperty.SHEDULE_POLICY.property == property) {
			return new DefaultComboBoxCellEditor(table, TriggerPropertySection.POLICY_LABELS);
		} else if (TriggerProperty.HOURS.property == property) {
			return new GenericTextCellEditor(table);
		} else if (TriggerProperty.MINUTES.property == property) {
			return new GenericTextCellEditor(table);
		} else if (TriggerProperty.SECONDS.property == property) {
			return new GenericTextCellEditor(table);
		} else if (TriggerProperty.DAY_OF_WEEK.property == property) {
			return new DefaultComboBoxCellEditor(table, TriggerPropertySection.DAY_LABELS);
		} else if (TriggerProperty.DAY.property == property) {
			return new GenericTextCellEditor(table);
		} else if (TriggerProperty.MONTH.property == property) {
			return new DefaultComboBoxCellEditor(table, TriggerPropertySection.MONTH_LABELS);
		} else if (TriggerProperty.YEAR.property == property) {
			return new GenericTextCellEditor(table);
		} else if (TriggerProperty.CRON_EXPRESSSION.property == property) {
			return new GenericTextCellEditor(table);
		} else {
			// Any other property gets no editor.
			return null;
		}
	}

	@Override
	protected int getFirstEditableColumn() {
		return 0;
	}

	@Override
	protected boolean useMovingButtons() {
		return false;
	}

	@Override
	protected int getVisibleRowsCount() {
		return 16;
	}

	/**
	 * Returns the property's position in TriggerProperty.values(), which is its ordinal, or -1
	 * when the property belongs to no constant.
	 */
	private final int getPropertyIndex(final Property property) {
		int index = 0;
		for (final TriggerProperty triggerProperty : TriggerProperty.values()) {
			if (triggerProperty.property == property) {
				return index;
			}
			index++;
		}
		return -1;
	}

	public boolean canModify(final AbstractEditChildrenCommand.EditChildInfo editChildInfo, final Property property) {
		// NAME and SHEDULE_POLICY (positions 0 and 1) are always editable; an unknown property is
		// editable too, because -1 is also below 2.
		int index = getPropertyIndex(property);
		if (index < 2)
			return true;
		// The remaining columns index the policy's flags from HOURS onward: HOURS at position 2
		// reads enables[0], and CRON_EXPRESSSION at position 9 reads enables[7].
		index = index - 2;
		final EditTriggersHelper.EditTriggerInfo editTriggerInfo = (EditTriggersHelper.EditTriggerInfo) editChildInfo;
		final boolean[] enables = TriggerPropertySection.ENABLES.get(editTriggerInfo.getSchedulePolicy().trim());
		// A policy with no ENABLES entry, or a flags array too short for this column, makes the
		// cell read-only.
		if (enables != null && index < enables.length) {
			return enables[index];
		} else {
			return false;
		}
	}

	public Object getValueToModify(final AbstractEditChildrenCommand.EditChildInfo editChildInfo, final Property property) {
		final EditTriggersHelper.EditTriggerInfo editTriggerInfo = (EditTriggersHelper.EditTriggerInfo) editChildInfo;
		if (TriggerProperty.NAME.property == property)
			return editTriggerInfo.getName();

		if (TriggerProperty.SHEDULE_POLICY.property == property) {
			// Combo columns return the Integer position of the stored value in its values array,
			// or -1 when the value is absent; modify and getColumnText read this back as an index.
			return ArrayUtils.indexOf(TriggerPropertySection.POLICY_VALUES, editTriggerInfo.getSchedulePolicy());
		}

		if (TriggerProperty.HOURS.property == property) {
			return editTriggerInfo.getHours();
		}

		if (TriggerProperty.MINUTES.property == property) {
			return editTriggerInfo.getMinutes();
		}

		if (TriggerProperty.SECONDS.property == property) {
			return editTriggerInfo.getSeconds();
		}

		if (TriggerProperty.DAY_OF_WEEK.property == property) {
			return ArrayUtils.indexOf(TriggerPropertySection.DAY_VALUES, editTriggerInfo.getDayOfWeek());
		}

		if (TriggerProperty.DAY.property == property) {
			return editTriggerInfo.getDay();
		}

		if (TriggerProperty.MONTH.property == property) {
			return ArrayUtils.indexOf(TriggerPropertySection.MONTH_VALUES, editTriggerInfo.getMonth());
		}

		if (TriggerProperty.YEAR.property == property) {
			return editTriggerInfo.getYear();
		}

		if (TriggerProperty.CRON_EXPRESSSION.property == property) {
			return editTriggerInfo.getCronExpression();
		}

		// Unknown properties yield null.
		return null;
	}

	public boolean modify(final AbstractEditChildrenCommand.EditChildInfo editChildInfo, final Property property, final Object value) {
		final EditTriggersHelper.EditTriggerInfo editTriggerInfo = (EditTriggersHelper.EditTriggerInfo) editChildInfo;
		if (TriggerProperty.NAME.property == property) {
			final String name = (String) value;
			editTriggerInfo.setName(name);
		} else if (TriggerProperty.SHEDULE_POLICY.property == property) {
			final Integer index = (Integer) value;
			// The combo returns the selected Integer position, which picks the stored value at the
			// same position in POLICY_VALUES.
			editTriggerInfo.setSchedulePolicy(TriggerPropertySection.POLICY_VALUES[index.intValue()]);
		} else if (TriggerProperty.HOURS.property == property) {
			editTriggerInfo.setHours((String) value);
		} else if (TriggerProperty.MINUTES.property == property) {
			editTriggerInfo.setMinutes((String) value);
		} else if (TriggerProperty.SECONDS.property == property) {
			editTriggerInfo.setSeconds((String) value);
		} else if (TriggerProperty.DAY_OF_WEEK.property == property) {
			final Integer index = (Integer) value;
			editTriggerInfo.setDayOfWeek(TriggerPropertySection.DAY_VALUES[index.intValue()]);
		} else if (TriggerProperty.DAY.property == property) {
			editTriggerInfo.setDay((String) value);
		} else if (TriggerProperty.MONTH.property == property) {
			final Integer index = (Integer) value;
			editTriggerInfo.setMonth(TriggerPropertySection.MONTH_VALUES[index.intValue()]);
		} else if (TriggerProperty.YEAR.property == property) {
			editTriggerInfo.setYear((String) value);
		} else if (TriggerProperty.CRON_EXPRESSSION.property == property) {
			editTriggerInfo.setCronExpression((String) value);
		} else {
			// Returns false only for a property outside every column; each recognised column
			// returns true after its setter runs.
			return false;
		}
		return true;
	}

	@Override
	public Color getForegroundColor(final AbstractEditChildrenCommand.EditChildInfo editChildInfo, final Property property) {
		// Cells that canModify rejects for this row's policy are drawn light grey; editable ones
		// keep the inherited color.
		if (!canModify(editChildInfo, property)) {
			return ColorConstants.lightGray;
		}
		return super.getForegroundColor(editChildInfo, property);
	}

	public String getColumnText(final AbstractEditChildrenCommand.EditChildInfo editChildInfo, final Property property) {
		final EditTriggersHelper.EditTriggerInfo editTriggerInfo = (EditTriggersHelper.EditTriggerInfo) editChildInfo;
		if (TriggerProperty.NAME.property == property) {
			return editTriggerInfo.getName();
		}

		if (TriggerProperty.SHEDULE_POLICY.property == property) {
			// Takes getValueToModify's position in POLICY_VALUES and shows the label at the same
			// position in POLICY_LABELS, so the two arrays must stay aligned; an unmatched value
			// (-1) shows as an empty cell.
			final Integer index = (Integer) getValueToModify(editChildInfo, property);
			if (index.intValue() < 0) {
				return ""; //$NON-NLS-1$
			} else {
				return TriggerPropertySection.POLICY_LABELS[index.intValue()];
			}
		}

		if (TriggerProperty.HOURS.property == property) {
			return editTriggerInfo.getHours();
		}

		if (TriggerProperty.MINUTES.property == property) {
			return editTriggerInfo.getMinutes();
		}

		if (TriggerProperty.SECONDS.property == property) {
			return editTriggerInfo.getSeconds();
		}

		if (TriggerProperty.DAY_OF_WEEK.property == property) {
			final Integer index = (Integer) getValueToModify(editChildInfo, property);
			// Uses the same value-to-label mapping as the policy column, and -1 shows as empty.
			return index.intValue() < 0 ? "" : TriggerPropertySection.DAY_LABELS[index.intValue()]; //$NON-NLS-1$
		}

		if (TriggerProperty.DAY.property == property) {
			return editTriggerInfo.getDay();
		}

		if (TriggerProperty.MONTH.property == property) {
			final Integer index = (Integer) getValueToModify(editChildInfo, property);
			return index.intValue() < 0 ? "" : TriggerPropertySection.MONTH_LABELS[index.intValue()]; //$NON-NLS-1$
		}

		if (TriggerProperty.YEAR.property == property) {
			return editTriggerInfo.getYear();
		}

		if (TriggerProperty.CRON_EXPRESSSION.property == property) {
			// Only the "custom" policy shows the user's stored expression; every other policy
			// shows one derived from the row's fields, which is null for the interval policies.
			if (!"custom".equals(editTriggerInfo.getSchedulePolicy())) { //$NON-NLS-1$
				return generateCronExpression(editTriggerInfo);
			} else {
				return editTriggerInfo.getCronExpression();
			}
		}

		return null;
	}

	/**
	 * Builds a cron string with the fields seconds, minutes, hours, day of month, month and day of
	 * week, and appends year only for specificDate; '?' marks whichever day field is left open.
	 */
	private static final String generateCronExpression(final EditTriggersHelper.EditTriggerInfo editTriggerInfo) {
		final String schedulePolicy = editTriggerInfo.getSchedulePolicy();
		final String hours = editTriggerInfo.getHours();
		final String minutes = editTriggerInfo.getMinutes();
		final String seconds = editTriggerInfo.getSeconds();
		// Day of week and month become positions in their values arrays, or -1 when absent; the
		// month position itself is written as the cron month number.
		final int dayOfWeek = ArrayUtils.indexOf(TriggerPropertySection.DAY_VALUES, editTriggerInfo.getDayOfWeek());
		final String dayOfMonth = editTriggerInfo.getDay();
		final int month = ArrayUtils.indexOf(TriggerPropertySection.MONTH_VALUES, editTriggerInfo.getMonth());
		final String year = editTriggerInfo.getYear();

		// The three interval policies, and any policy not matched below, yield null.
		if ("everyXSeconds".equals(schedulePolicy)) { //$NON-NLS-1$
			return null;
		} else if ("everyXMinutes".equals(schedulePolicy)) { //$NON-NLS-1$
			return null;
		} else if ("everyXHours".equals(schedulePolicy)) { //$NON-NLS-1$
			return null;
		} else if ("everyDay".equals(schedulePolicy)) { //$NON-NLS-1$
			// Example: seconds "0", minutes "30" and hours "8" give "0 30 8 * * ?".
			return seconds + ' ' + minutes + ' ' + hours + ' ' + "*" + ' ' + "*" + ' ' + '?';//$NON-NLS-1$ //$NON-NLS-2$//$NON-NLS-3$
		} else if ("onceAWeek".equals(schedulePolicy) && dayOfWeek > 0) { //$NON-NLS-1$
			return seconds + ' ' + minutes + ' ' + hours + ' ' + "?" + ' ' + "*" + ' '
					+ (TriggerPropertySection.DAY_VALUES[dayOfWeek]).toUpperCase();//$NON-NLS-1$//$NON-NLS-2$
		} else if ("onceAMonth".equals(schedulePolicy)) { //$NON-NLS-1$
			return seconds + ' ' + minutes + ' ' + hours + ' ' + dayOfMonth + ' ' + "*" + ' ' + '?';//$NON-NLS-1$ //$NON-NLS-2$
		} else if ("onceAYear".equals(schedulePolicy) && month > 0) { //$NON-NLS-1$
			return seconds + ' ' + minutes + ' ' + hours + ' ' + dayOfMonth + ' ' + month + ' ' + '?';
		} else if ("specificDate".equals(schedulePolicy) && month > 0) { //$NON-NLS-1$
			// Works like onceAYear, with the year text appended as a seventh field.
			return seconds + ' ' + minutes + ' ' + hours + ' ' + dayOfMonth + ' ' + month + ' ' + '?' + ' ' + year;
		}
		return null;
	}

	public Image getColumnImage(final AbstractEditChildrenCommand.EditChildInfo editChildInfo, final Property property) {
		// Only the name column carries an icon.
		if (TriggerProperty.NAME.property == property) {
			return BPMImages.get(BPMImages.Key.TRIGGER);
		}
		return null;
	}
}
