/*
 * Draws a job node: a title row with the job icon, the job's name and a show/hide toggle, then one
 * row per trigger that spells out its schedule, above a content pane with free XY placement.
 * createTitleFigure builds the labels and button once, and updateFigure later fills them from the
 * model and rebuilds the trigger rows, so the title must exist before the first update. Clicking a
 * trigger's text selects that trigger in the active graph editor's outline. Schedule text is built
 * from trigger attributes and TriggerPropertySection's value and label tables, which must stay
 * index-aligned.
 */
package com.cyderex.ide.ui.figures;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.borders.BorderProvider;
import com.cyderex.commons.mf.ui.editors.MFGraphContentOutlinePage;
import com.cyderex.commons.mf.ui.figures.ImageButton;
import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.ide.model.IJob;
import com.cyderex.ide.model.ITrigger;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.properties.TriggerPropertySection;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.draw2d.ActionEvent;
import org.eclipse.draw2d.ActionListener;
import org.eclipse.draw2d.BorderLayout;
import org.eclipse.draw2d.Clickable;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.ToolbarLayout;
import org.eclipse.draw2d.XYLayout;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.graphics.Color;
import org.eclipse.ui.views.contentoutline.IContentOutlinePage;

public final class JobFigure extends AbstractWebMLNodeFigure {

	private static final boolean ENABLE_FEATURE_2010 = true;

	private static final Color BG_COLOR = new Color(null, 255, 255, 203);

	private Label nameLabel;

	private Label elementIconLabel;

	/**
	 * Trigger rows currently added to this figure, kept so the next update removes exactly these;
	 * null until the first update.
	 */
	private List<IFigure> subTitleFigures;

	private ShowHideToggleButton showHideToggleButton;

	public JobFigure() {
		super(BG_COLOR);
	}

	/**
	 * Left side is a horizontal row of job icon, one-space spacer label and name in the title
	 * font; right side is the show/hide toggle. The labels and button are stored in fields for
	 * updateFigure to fill.
	 */
	@Override
	protected final IFigure createTitleFigure() {
		elementIconLabel = new Label();
		nameLabel = new Label();
		nameLabel.setForegroundColor(ColorConstants.darkBlue);
		nameLabel.setFont(getTitleFont());

		final IFigure leftTitleFigure = new Figure();
		leftTitleFigure.setLayoutManager(new ToolbarLayout(true));
		leftTitleFigure.add(elementIconLabel);
		leftTitleFigure.add(new Label(" "));
		leftTitleFigure.add(nameLabel);

		final IFigure titleFigure = new Figure();
		titleFigure.setLayoutManager(new BorderLayout());
		titleFigure.setBorder(TITLE_BORDER);

		titleFigure.add(leftTitleFigure, BorderLayout.LEFT);
		titleFigure.add(showHideToggleButton = new ShowHideToggleButton(),
				BorderLayout.RIGHT);
		return titleFigure;
	}

	/**
	 * Replaces all trigger rows with rows built from the job's current trigger list, in list
	 * order. Old rows are removed first so repeated updates do not pile up; new rows go at child
	 * positions 2, 3 and on, so three triggers take positions 2 to 4. An empty list leaves no
	 * rows.
	 */
	protected void updateSubTitleFigures(final IJob job) {
		if (subTitleFigures != null) {
			for (final IFigure subTileFigure : subTitleFigures) {
				remove(subTileFigure);
			}
		}

		subTitleFigures = new ArrayList<IFigure>();
		// Only the first row gets a top line, so one line is drawn above the whole block of
		// trigger rows rather than one per trigger.
		boolean first = true;
		for (final ITrigger trigger : job.getTriggerList()) {
			subTitleFigures.add(JobFigure.createFigure(trigger, first));
			first = false;
		}

		int index = 2;
		if (subTitleFigures != null) {
			for (final IFigure subTileFigure : subTitleFigures) {
				add(subTileFigure, index++);
			}
		}
	}

	private static IFigure createFigure(final ITrigger trigger,
			final boolean first) {
		final IFigure triggerFigure = new Figure();
		triggerFigure.setLayoutManager(new ToolbarLayout(true));
		if (first) {
			triggerFigure.setBorder(BorderProvider.makeCompoundBorder(BorderProvider.getMarginBorder(2), BorderProvider.getTopBlackLineBorder(1)));
		} else {
			triggerFigure.setBorder(BorderProvider.getMarginBorder(2));
		}
		triggerFigure.add(new Label(WebMLImages.get(WebMLImages.Key.TRIGGER)));
		triggerFigure.add(createTriggerButton(trigger));
		return triggerFigure;
	}

	/**
	 * The text gets one leading space as a gap after the trigger icon; clearing border and
	 * background leaves the button with none of its own.
	 */
	private static ImageButton createTriggerButton(final ITrigger trigger) {
		final ImageButton triggerBtn = new ImageButton(" "
				+ getTriggerDescription(trigger));
		triggerBtn.setStyle(Clickable.STYLE_BUTTON);
		triggerBtn.setBorder(null);
		triggerBtn.setBackgroundColor(null);
		triggerBtn.addActionListener(new ActionListener() {

			// If the outline page or its EditPartViewer is null the click does nothing; any
			// Throwable along the way is logged rather than propagated out of the listener.
			public void actionPerformed(final ActionEvent event) {
				try {
					final MFGraphContentOutlinePage outlinePage = (MFGraphContentOutlinePage) MFUIPlugin
							.getActiveGraphEditor().getAdapter(
									IContentOutlinePage.class);

					if (outlinePage == null) {
						return;
					}

					final EditPartViewer viewer = ((IAdaptable) outlinePage)
							.getAdapter(EditPartViewer.class);
					if (viewer == null) {
						return;
					}

					// The registry maps model objects to edit parts, so the trigger itself is the
					// lookup key for what the outline selects.
					final Object obj = viewer.getEditPartRegistry().get(trigger);
					outlinePage.setFocus();
					outlinePage.setSelection(new StructuredSelection(obj));
				} catch (final Throwable e) {
					WRUIStartupPlugin.logException(e, "com.cyderex.ide.ui");
				}
			}
		});
		return triggerBtn;
	}

	private static String getTriggerDescription(final ITrigger trigger) {
		final String schedulePolicy = trigger.valueOf("@schedulePolicy");
		if (TriggerPropertySection.POLICY_VALUES[0].equals(schedulePolicy)) {
			// The plural "s" is dropped only for exactly "1": "1" gives "Every 1 Second", "30"
			// gives "Every 30 Seconds".
			final String seconds = StringUtils.defaultIfEmpty(trigger
					.valueOf("@seconds"), "??").trim();
			return "Every " + seconds + " Second" + (seconds.equals("1") ? "" : "s");
		}

		if (TriggerPropertySection.POLICY_VALUES[1].equals(schedulePolicy)) {
			final String minutes = StringUtils.defaultIfEmpty(trigger
					.valueOf("@minutes"), "??").trim();
			return "Every " + minutes + " Minute" + (minutes.equals("1") ? "" : "s");
		}

		if (TriggerPropertySection.POLICY_VALUES[2].equals(schedulePolicy)) {
			final String hours = StringUtils.defaultIfEmpty(trigger
					.valueOf("@hours"), "??").trim();
			return "Every " + hours + " Hour" + (hours.equals("1") ? "" : "s");
		}

		if (TriggerPropertySection.POLICY_VALUES[3].equals(schedulePolicy)) {
			final String hours = StringUtils.defaultIfEmpty(trigger
					.valueOf("@hours"), "??").trim();
			final String minutes = StringUtils.defaultIfEmpty(trigger
					.valueOf("@minutes"), "??").trim();
			final String seconds = StringUtils.defaultIfEmpty(trigger
					.valueOf("@seconds"), "??").trim();
			// Hours stay as stored while minutes and seconds are left-padded with '0' to two
			// characters: 9, 5, 0 give "Every Day at 9:05:00"; "??" is already two characters.
			return "Every Day at " + hours + ':'
					+ StringUtils.leftPad(minutes, 2, '0') + ':'
					+ StringUtils.leftPad(seconds, 2, '0');
		}

		if (TriggerPropertySection.POLICY_VALUES[4].equals(schedulePolicy)) {
			final String hours = StringUtils.defaultIfEmpty(trigger
					.valueOf("@hours"), "??").trim();
			final String minutes = StringUtils.defaultIfEmpty(trigger
					.valueOf("@minutes"), "??").trim();
			final String seconds = StringUtils.defaultIfEmpty(trigger
					.valueOf("@seconds"), "??").trim();
			// The stored weekday is matched in DAY_VALUES and shown as the DAY_LABELS entry at
			// that index; no match gives -1, then an empty string, then "??".
			final int index = ArrayUtils.indexOf(
					TriggerPropertySection.DAY_VALUES, trigger.valueOf(
							"@dayOfWeek").trim());

			final String day = StringUtils.defaultIfEmpty(
					index >= 0 ? TriggerPropertySection.DAY_LABELS[index] : "",
					"??");
			return "Every " + day + " at " + hours + ':'
					+ StringUtils.leftPad(minutes, 2, '0') + ':'
					+ StringUtils.leftPad(seconds, 2, '0');
		}

		if (TriggerPropertySection.POLICY_VALUES[5].equals(schedulePolicy)) {
			final String hours = StringUtils.defaultIfEmpty(trigger
					.valueOf("@hours"), "??").trim();
			final String minutes = StringUtils.defaultIfEmpty(trigger
					.valueOf("@minutes"), "??").trim();
			final String seconds = StringUtils.defaultIfEmpty(trigger
					.valueOf("@seconds"), "??").trim();
			String day = StringUtils
					.defaultIfEmpty(trigger.valueOf("@day"), "??").trim();

			// Ordinal suffix: "1", "21", "31" get "st"; "2", "22" get "nd"; "3", "23" get "rd";
			// any other whole number 1 to 31 gets "th", so "11" becomes "11th". Non-numbers such
			// as "??" and out-of-range numbers such as "32" stay unchanged. Day 22 at 6:30:00
			// reads "Every 22nd of month at 6:30:00".
			if ("1".equals(day) || "21".equals(day) || "31".equals(day)) {
				day += "st";
			} else if ("2".equals(day) || "22".equals(day)) {
				day += "nd";
			} else if ("3".equals(day) || "23".equals(day)) {
				day += "rd";
			} else {
				try {
					final int index = Integer.parseInt(day);
					if (index >= 1 && index <= 31) {
						day += "th";
					}
				} catch (final NumberFormatException e) {
					// No action
				}
			}

			return "Every " + day + " of month at " + hours + ':'
					+ StringUtils.leftPad(minutes, 2, '0') + ':'
					+ StringUtils.leftPad(seconds, 2, '0');
		}

		if (TriggerPropertySection.POLICY_VALUES[6].equals(schedulePolicy)) {
			final String hours = StringUtils.defaultIfEmpty(trigger
					.valueOf("@hours"), "??").trim();
			final String minutes = StringUtils.defaultIfEmpty(trigger
					.valueOf("@minutes"), "??").trim();
			final String seconds = StringUtils.defaultIfEmpty(trigger
					.valueOf("@seconds"), "??").trim();
			String day = StringUtils
					.defaultIfEmpty(trigger.valueOf("@day"), "??").trim();

			if ("1".equals(day) || "21".equals(day) || "31".equals(day)) {
				day += "st";
			} else if ("2".equals(day) || "22".equals(day)) {
				day += "nd";
			} else if ("3".equals(day) || "23".equals(day)) {
				day += "rd";
			} else {
				try {
					final int index = Integer.parseInt(day);
					if (index >= 1 && index <= 31) {
						day += "th";
					}
				} catch (final NumberFormatException e) {
					// No action
				}
			}

			final int index = ArrayUtils.indexOf(
					TriggerPropertySection.MONTH_VALUES, trigger.valueOf(
							"@month").trim());

			final String month = StringUtils.defaultIfEmpty(
					index >= 0 ? TriggerPropertySection.MONTH_LABELS[index]
							: "", "??");

			return "Every " + day + " of " + month + " at " + hours + ':'
					+ StringUtils.leftPad(minutes, 2, '0') + ':'
					+ StringUtils.leftPad(seconds, 2, '0');
		}

		if (TriggerPropertySection.POLICY_VALUES[7].equals(schedulePolicy)) {
			final String hours = StringUtils.defaultIfEmpty(trigger
					.valueOf("@hours"), "??").trim();
			final String minutes = StringUtils.defaultIfEmpty(trigger
					.valueOf("@minutes"), "??").trim();
			final String seconds = StringUtils.defaultIfEmpty(trigger
					.valueOf("@seconds"), "??").trim();
			final String day = StringUtils.defaultIfEmpty(trigger
					.valueOf("@day"), "??").trim();
			// Here the month is shown as its numeric position in MONTH_VALUES, not a label; no
			// match gives "??".
			final int index = ArrayUtils.indexOf(
					TriggerPropertySection.MONTH_VALUES, trigger.valueOf(
							"@month").trim());
			final String month = (index >= 0 ? "" + index : "??");
			final String year = StringUtils.defaultIfEmpty(trigger
					.valueOf("@year"), "??").trim();
			// Reads month/day/year at h:mm:ss; each part shorter than two characters is
			// left-padded with '0', so "7" becomes "07", while longer values are kept whole.
			return "On " + StringUtils.leftPad(month, 2, '0') + '/'
					+ StringUtils.leftPad(day, 2, '0') + '/'
					+ StringUtils.leftPad(year, 2, '0') + " at " + hours + ':'
					+ StringUtils.leftPad(minutes, 2, '0') + ':'
					+ StringUtils.leftPad(seconds, 2, '0');
		}

		// Policies 8 and 10 to 13 show only their label; policy 9 also appends the trimmed
		// @cronExpression.
		if (TriggerPropertySection.POLICY_VALUES[8].equals(schedulePolicy)) {
			return TriggerPropertySection.POLICY_LABELS[8];
		}

		if (TriggerPropertySection.POLICY_VALUES[9].equals(schedulePolicy)) {
			return TriggerPropertySection.POLICY_LABELS[9] + ": "
					+ StringUtils.defaultIfEmpty(trigger
							.valueOf("@cronExpression"), "??").trim();
		}

		if (TriggerPropertySection.POLICY_VALUES[10].equals(schedulePolicy)) {
			return TriggerPropertySection.POLICY_LABELS[10];
		}

		if (TriggerPropertySection.POLICY_VALUES[11].equals(schedulePolicy)) {
			return TriggerPropertySection.POLICY_LABELS[11];
		}

		if (TriggerPropertySection.POLICY_VALUES[12].equals(schedulePolicy)) {
			return TriggerPropertySection.POLICY_LABELS[12];
		}

		if (TriggerPropertySection.POLICY_VALUES[13].equals(schedulePolicy)) {
			return TriggerPropertySection.POLICY_LABELS[13];
		}

		return "??";

	}

	/**
	 * XYLayout keeps children at the bounds set on them instead of stacking them, inside a margin
	 * of 8.
	 */
	@Override
	protected final IFigure createContentPaneFigure() {
		final Figure figure = new Figure();
		figure.setLayoutManager(new XYLayout());
		figure.setBorder(BorderProvider.getMarginBorder(8));
		return figure;
	}

	/**
	 * Raises each side of the superclass's preferred size to a minimum of 70 by 50 separately: 40
	 * by 80 becomes 70 by 80.
	 */
	@Override
	public Dimension getPreferredSize(final int wHint, final int hHint) {
		final Dimension dim = super.getPreferredSize(wHint, hHint);
		if (dim.width < 70) {
			dim.width = 70;
		}

		if (dim.height < 50) {
			dim.height = 50;
		}

		return dim;
	}

	/**
	 * The model must be an IJob, since it is cast unchecked. The name gets three trailing spaces
	 * of padding, and the trigger rows are rebuilt before the single repaint.
	 */
	public final void updateFigure(final IMFElement model,
			final EditPartViewer editPartViewer) {
		showHideToggleButton.setElement(model);
		computeMustBeHidden(model, editPartViewer);

		final IJob job = (IJob) model;
		nameLabel.setText(WebMLElementLabelProvider.INSTANCE.getText(job)
				+ "   ");

		elementIconLabel.setIcon(WebMLImages.get(WebMLImages.Key.JOB));

		updateSubTitleFigures(job);

		repaint();
	}

	/**
	 * A copy of the name label's location is converted to absolute coordinates, so the label
	 * itself is not moved.
	 */
	protected Point getDirectEditAbsoluteLocation() {
		final Point loc = nameLabel.getLocation().getCopy();
		translateToAbsolute(loc);
		return loc;
	}

}
