/*
 * Works out which attribute and comment changes bring an existing trigger element under a start
 * timer into line with the values edited for it. The base command passes each trigger child and
 * its edit info to computeChanges. computeChanges compares each stored attribute with the edited
 * value and adds a ChangeAttributeInfo only where the two differ, so an untouched trigger yields
 * an empty list. The graphical comment is checked last and, if it differs, yields a
 * ChangeBPMCommentInfo.
 */
package com.cyderex.bpm.ui.commands;

import com.cyderex.bpm.core.BPMCommentProvider;
import com.cyderex.bpm.model.IStartTimer;
import com.cyderex.bpm.model.ITrigger;
import com.cyderex.bpm.ui.dialogs.ChangeBPMCommentInfo;
import com.cyderex.bpm.ui.dialogs.EditTriggersHelper;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.commands.AbstractEditChildrenCommand;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.Assert;

public class EditTriggerCommand extends AbstractEditChildrenCommand {

	public EditTriggerCommand(IStartTimer selectedElement, List<? extends EditMFChildInfo> attrInfoList) {
		// The raw List cast lets the wildcard-typed info list reach the base constructor, which
		// takes a differently typed list.
		super(selectedElement, (List) attrInfoList, ITrigger.class, "Trigger", null, ".");
	}

	@Override
	protected List<? extends IChangeInfo> computeChanges(IMFElement child, EditChildInfo editChildInfo) {
		// Both casts throw ClassCastException if the base command ever hands over a child that is
		// not an ITrigger or info of another type.
		return computeChanges((ITrigger) child, (EditTriggersHelper.EditTriggerInfo) editChildInfo, rootElem);
	}

	private static final List<IChangeInfo> computeChanges(ITrigger trigger, EditTriggersHelper.EditTriggerInfo triggerInfo,
		IMFRootElement rootElement) {
		Assert.isNotNull(trigger);
		Assert.isNotNull(triggerInfo);

		// The edit info must describe this same trigger by id, so info paired with the wrong
		// trigger fails here instead of overwriting another trigger's settings.
		Assert.isTrue(trigger.valueOf("@id").equals(triggerInfo.getId()));

		List<IChangeInfo> res = new ArrayList<IChangeInfo>();
		
		// Each attribute is checked on its own, so editing only the minutes produces a single
		// ChangeAttributeInfo for "minutes".
		if (!(trigger.valueOf("@name").equals(triggerInfo.getName())))
			res.add(new ChangeAttributeInfo(trigger, "name", triggerInfo.getName()));
		
		if (!(trigger.valueOf("@schedulePolicy").equals(triggerInfo.getSchedulePolicy())))
			res.add(new ChangeAttributeInfo(trigger, "schedulePolicy", triggerInfo.getSchedulePolicy()));
		
		if (!(trigger.valueOf("@hours").equals(triggerInfo.getHours())))
			res.add(new ChangeAttributeInfo(trigger, "hours", triggerInfo.getHours()));
		
		if (!(trigger.valueOf("@minutes").equals(triggerInfo.getMinutes())))
			res.add(new ChangeAttributeInfo(trigger, "minutes", triggerInfo.getMinutes()));

		if (!(trigger.valueOf("@seconds").equals(triggerInfo.getSeconds())))
			res.add(new ChangeAttributeInfo(trigger, "seconds", triggerInfo.getSeconds()));
										
		if (!(trigger.valueOf("@dayOfWeek").equals(triggerInfo.getDayOfWeek())))
			res.add(new ChangeAttributeInfo(trigger, "dayOfWeek", triggerInfo.getDayOfWeek()));

		if (!(trigger.valueOf("@day").equals(triggerInfo.getDay())))
			res.add(new ChangeAttributeInfo(trigger, "day", triggerInfo.getDay()));
		
		if (!(trigger.valueOf("@month").equals(triggerInfo.getMonth())))
			res.add(new ChangeAttributeInfo(trigger, "month", triggerInfo.getMonth()));
		
		if (!(trigger.valueOf("@year").equals(triggerInfo.getYear())))
			res.add(new ChangeAttributeInfo(trigger, "year", triggerInfo.getYear()));
		
		if (!(trigger.valueOf("@cronExpression").equals(triggerInfo.getCronExpression())))
			res.add(new ChangeAttributeInfo(trigger, "cronExpression", triggerInfo.getCronExpression()));
		// graphical comment, whitespace-only text counts as empty
		String txt = StringUtils.defaultIfEmpty(trigger.valueOf("string(" + BPMCommentProvider.INSTANCE.getGraphicalCommentXPath(rootElement) + ")"), "");
		// With the null default on the line above, both a missing comment and one such as "   "
		// compare as "", so clearing an already blank comment adds no change.
		txt = StringUtils.isWhitespace(txt) ? "" : txt;
		// The comment change is built with the root element so that it targets the same comment
		// location whose XPath was used to read the current text.
		if (!txt.equals(triggerInfo.getComment()))
			((List) res).add(new ChangeBPMCommentInfo(trigger, triggerInfo.getComment(),rootElement));
		return res;
	}

}
