/*
 * Supplies the multi-edit dialog with editable copies of a start timer's triggers and writes
 * edited rows onto trigger elements. createEditChildInfoList copies each trigger's attributes into
 * an EditTriggerInfo and sorts the rows by name. createNewEditChildInfo makes a default row with a
 * fresh id, and fill copies a row's non-blank fields onto a given trigger element. Ids given to
 * new rows are kept in a set shared by all rows this helper creates, and each later id request
 * passes that set to the id provider.
 */
package com.cyderex.bpm.ui.dialogs;

import com.cyderex.bpm.core.BPMCommentProvider;
import com.cyderex.bpm.model.IStartTimer;
import com.cyderex.bpm.model.ITrigger;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.commands.AbstractEditChildrenCommand;
import com.cyderex.commons.mf.ui.dialogs.AbstractMultiEditDialog;
import com.cyderex.commons.startup.commons.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

public final class EditTriggersHelper implements AbstractMultiEditDialog.Helper {
	/**
	 * Holds the ids given to new rows by this helper; each new row adds its id here, and the set
	 * goes to getFirstFreeId on the next request.
	 */
	private final Set<String> generatedIdSet = new HashSet<String>();
	private final IStartTimer startTimer;

	public EditTriggersHelper(final IStartTimer startTimer) {
		this.startTimer = startTimer;
	}

	public Object getElement() {
		return startTimer;
	}

	public List<? extends AbstractEditChildrenCommand.EditChildInfo> createEditChildInfoList() {
		final List<EditTriggerInfo> list = new ArrayList<EditTriggerInfo>();
		for (final ITrigger parameter : this.startTimer.getTriggerList()) {
			list.add(new EditTriggerInfo(parameter));
		}

		// Sorts case-insensitively by name; getName never returns null, so rows without a name
		// compare as empty strings and come first.
		Collections.sort(list, new Comparator<EditTriggerInfo>() {
			public int compare(final EditTriggerInfo o1, final EditTriggerInfo o2) {
				return o1.getName().compareToIgnoreCase(o2.getName());
			}
		});

		return list;
	}

	public AbstractEditChildrenCommand.EditChildInfo createNewEditChildInfo(final Object data) {
		// The data argument is ignored; each new row gets a generated id and default values.
		return new EditTriggerInfo(null);
	}

	/**
	 * Holds one trigger's attributes as strings while the dialog edits them; the only write to a
	 * model element here is fill, which targets the element it is given.
	 */
	public final class EditTriggerInfo implements AbstractEditChildrenCommand.EditMFChildInfo {
		private String name;
		private String schedulePolicy;
		private String hours;
		private String minutes;
		private String seconds;
		private String dayOfWeek;
		private String day;
		private String month;
		private String year;
		private String cronExpression;
		private String id;

		private EditTriggerInfo(final ITrigger trigger) {
			if (trigger != null) {
				// Each field copies the attribute of the same name, kept as read, except that
				// setName turns null into an empty string.
				id = (trigger.valueOf("@id")); //$NON-NLS-1$
				this.setName(trigger.valueOf("@name")); //$NON-NLS-1$
				this.setSchedulePolicy(trigger.valueOf("@schedulePolicy")); //$NON-NLS-1$
				this.setHours(trigger.valueOf("@hours")); //$NON-NLS-1$
				this.setMinutes(trigger.valueOf("@minutes")); //$NON-NLS-1$
				this.setSeconds(trigger.valueOf("@seconds")); //$NON-NLS-1$
				this.setDayOfWeek(trigger.valueOf("@dayOfWeek")); //$NON-NLS-1$
				this.setDay(trigger.valueOf("@day")); //$NON-NLS-1$
				this.setMonth(trigger.valueOf("@month")); //$NON-NLS-1$
				this.setYear(trigger.valueOf("@year")); //$NON-NLS-1$
				this.setCronExpression(trigger.valueOf("@cronExpression")); //$NON-NLS-1$
			} else {
				// The local id declared below shadows the field, which is why the assignment uses
				// this.id.
				final IMFRootElement rootElement = startTimer.getRootElement();
				// Asks for the first free trigger id based on the start timer's id and passes the
				// ids this helper has already given out; the pair's second element numbers the
				// default name, so 3 gives "Trigger 3".
				final Pair<String, Integer> id = rootElement.getIdProvider().getFirstFreeId(startTimer.valueOf("@id"), //$NON-NLS-1$
						ITrigger.class, generatedIdSet, false);
				this.id = id.first;
				generatedIdSet.add(this.id);

				this.setName("Trigger " + id.second); //$NON-NLS-1$
				// New rows start with the everyDay policy and every time and date field empty, so
				// fill writes none of those fields until the user enters values.
				this.setSchedulePolicy("everyDay"); //$NON-NLS-1$
				this.setHours(""); //$NON-NLS-1$
				this.setMinutes(""); //$NON-NLS-1$
				this.setSeconds(""); //$NON-NLS-1$
				this.setDayOfWeek(""); //$NON-NLS-1$
				this.setDay(""); //$NON-NLS-1$
				this.setMonth(""); //$NON-NLS-1$
				this.setYear(""); //$NON-NLS-1$
				this.setCronExpression(""); //$NON-NLS-1$
			}
		}

		public boolean isReserved() {
			return false;
		}

		public String getId() {
			// Returns "" instead of null for a row without an id.
			return StringUtils.defaultString(id);
		}

		public int hashCode() {
			// Hashes only the id, but equals also requires equal ids, so equal rows always share a
			// hash.
			return this.id.hashCode();
		}

		/**
		 * Two rows are equal only when the id, every trigger field and the comment all match;
		 * ObjectUtils.equals treats two nulls as equal.
		 */
		public boolean equals(final Object obj) {
			if (!(obj instanceof EditTriggersHelper.EditTriggerInfo))
				return false;
			final EditTriggerInfo editParameterInfo = (EditTriggerInfo) obj;

			if (!ObjectUtils.equals(this.id, editParameterInfo.id))
				return false;
			if (!ObjectUtils.equals(this.getName(), editParameterInfo.getName()))
				return false;
			if (!ObjectUtils.equals(this.getSchedulePolicy(), editParameterInfo.getSchedulePolicy()))
				return false;
			if (!ObjectUtils.equals(this.getHours(), editParameterInfo.getHours()))
				return false;
			if (!ObjectUtils.equals(this.getMinutes(), editParameterInfo.getMinutes()))
				return false;
			if (!ObjectUtils.equals(this.getSeconds(), editParameterInfo.getSeconds()))
				return false;
			if (!ObjectUtils.equals(this.getDayOfWeek(), editParameterInfo.getDayOfWeek()))
				return false;
			if (!ObjectUtils.equals(this.getDay(), editParameterInfo.getDay()))
				return false;
			if (!ObjectUtils.equals(this.getMonth(), editParameterInfo.getMonth()))
				return false;
			if (!ObjectUtils.equals(this.getYear(), editParameterInfo.getYear()))
				return false;
			if (!ObjectUtils.equals(this.getCronExpression(), editParameterInfo.getCronExpression()))
				return false;
			if (!ObjectUtils.equals(this.getComment(), editParameterInfo.getComment()))
				return false;
			return true;
		}

		@Override
		public String toString() {
			return this.getClass().getSimpleName() + "   id='" + id + "'" + "   name='" + this.getName() + "'"
					+ "   schedulePolicy='" + schedulePolicy + "'" + "   hours='" + hours + "'" + "   minutes='"
					+ minutes + "'" + "   seconds='" + seconds + "'" + "   dayOfWeek='" + dayOfWeek + "'"
					+ "   day='" + day + "'" + "   month='" + month + "'" + "   year='" + year + "'" + "   cronExpression='" + cronExpression + "'";
		}

		public final String getName() {
			return StringUtils.defaultString(name);
		}

		public final String getComment() {
			return ""; //$NON-NLS-1$
		}

		public final void setName(final String name) {
			// Null is turned into an empty string before the comparison, so switching between null
			// and empty leaves the field unchanged.
			final String oldName = StringUtils.defaultString(this.name);
			final String newName = StringUtils.defaultString(name);
			if (newName.equals(oldName))
				return;
			this.name = newName;
		}

		/**
		 * Unlike getName, this getter and the other field getters return the stored value with no
		 * null default.
		 */
		public final String getSchedulePolicy() {
			return schedulePolicy;
		}

		public final void setSchedulePolicy(final String schedulePolicy) {
			this.schedulePolicy = schedulePolicy;
		}

		public final String getHours() {
			return hours;
		}

		public final void setHours(final String hours) {
			this.hours = hours;
		}

		public final String getMinutes() {
			return minutes;
		}

		public final void setMinutes(final String minutes) {
			this.minutes = minutes;
		}

		public final String getSeconds() {
			return seconds;
		}

		public final void setSeconds(final String seconds) {
			this.seconds = seconds;
		}

		public final String getDayOfWeek() {
			return dayOfWeek;
		}

		public final void setDayOfWeek(final String dayOfWeek) {
			this.dayOfWeek = dayOfWeek;
		}

		public final String getDay() {
			return day;
		}

		public final void setDay(final String day) {
			this.day = day;
		}

		public final String getMonth() {
			return month;
		}

		public final void setMonth(final String month) {
			this.month = month;
		}

		public final String getYear() {
			return year;
		}

		public final void setYear(final String year) {
			this.year = year;
		}

		public final String getCronExpression() {
			return cronExpression;
		}

		public final void setCronExpression(final String cronExpression) {
			this.cronExpression = cronExpression;
		}

		public void fill(final Object newElem) {
			final ITrigger newTrigger = (ITrigger) newElem;
			final MFElement elem = (MFElement) newTrigger;
			// The id is written when non-empty and the other attributes only when not blank, so
			// empty or whitespace-only fields leave their attribute unset on the element.
			if (!StringUtils.isEmpty(getId())) {
				elem.setAttribute("id", getId());
			}
			if (StringUtils.isNotBlank(getName())) {
			 	 elem.setAttribute("name", getName());
			} 
			if (StringUtils.isNotBlank(getSchedulePolicy())) {
				elem.setAttribute("schedulePolicy", getSchedulePolicy());
			} 
			if (StringUtils.isNotBlank(getHours())) {
				elem.setAttribute("hours", getHours());
			} 
			if (StringUtils.isNotBlank(getMinutes())) {
				elem.setAttribute("minutes", getMinutes());
			} 
			if (StringUtils.isNotBlank(getSeconds())) {
				elem.setAttribute("seconds", getSeconds());
			} 
			if (StringUtils.isNotBlank(getDayOfWeek())) {
				elem.setAttribute("dayOfWeek", getDayOfWeek());
			} 
			if (StringUtils.isNotBlank(getDay())) {
				elem.setAttribute("day", getDay());
			} 
			if (StringUtils.isNotBlank(getMonth())) {
				elem.setAttribute("month", getMonth());
			}
			if (StringUtils.isNotBlank(getYear())) {
				elem.setAttribute("year", getYear());
			}
			if (StringUtils.isNotBlank(getCronExpression())) {
				elem.setAttribute("cronExpression", getCronExpression());
			}
			
			/** set comment */
			if (!StringUtils.isEmpty(getComment())) {
				final MFElement commentNode = (MFElement) BPMCommentProvider.INSTANCE.createNewGraphicalComment(elem, startTimer.getRootElement()).elementToAdd;
				commentNode.setText(getComment());
				elem.addChild(commentNode, null);
			}
		}
	}

	public void inputChanged(final List oldInput, final List newInput) {
	}
}
