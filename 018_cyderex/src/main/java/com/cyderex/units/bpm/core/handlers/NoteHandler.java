package com.cyderex.units.bpm.core.handlers;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXLobPersister;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.units.bpm.core.BPHelper;
import com.cyderex.units.bpm.model.Activity;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class NoteHandler extends BPHelper {

	private final ExecutionContext executionCtx;

	protected NoteHandler(ExecutionContext executionCtx) throws RTXException {
		super(executionCtx.service);
		this.executionCtx = executionCtx;
	}

	/**
	 * Creates a new note with the specified {@code text} and connects it to the
	 * {@code activityInstance} and to the operation user.
	 * 
	 * @param text
	 *            the note text
	 * @param activityInstance
	 * @throws RTXException
	 * 
	 * @see #updateNotes(Object)
	 **/
	public void createNextActivityNote(String text, Object activityInstance)
			throws RTXException {
		Class clazz = ms.getEntityClass("Note");
		Object note = BeanHelper.newInstance(clazz, service);
		// Filled by setTextAttributeValue with the LOB persisters of the text fields. They can
		// only finish their work after the flush below.
		Set clobPersisterSet = new HashSet();
		setTextAttributeValue(note, "noteText", text,
				clobPersisterSet);
		setAttributeValue(note, "noteTimestamp", now());
		connect(activityInstance, note,
				"nextActivityInstance2Notes", true);
		// if user is not registered...
		Object user = getUser(executionCtx.sessionCtx, executionCtx.hbSession);
		// An unregistered user yields a note with no user connection, and the note is still saved.
		if (user != null)
			connect(note, user, "note2User", true);
		executionCtx.hbSession.save(note);

		// save and update instances connected to note
		executionCtx.hbSession.update(activityInstance);
		// Flushing writes the note row first, so the persisters' post-update step below finds it
		// in the database.
		executionCtx.hbSession.flush();
		// update clobPersisters
		for (Iterator iter = clobPersisterSet.iterator(); iter.hasNext();) {
			((RTXLobPersister) iter.next()).postUpdateField(
					executionCtx.hbSession, service);
		}
		// log update
		if (log.isDebugEnabled())
			log
					.debug(new StringBuffer("Next activity instance(s) note '")
							.append(text).append("' created").toString());
	}

	/**
	 * Inserts, if the {@code activityInstance} refers to a user execution, a
	 * connection between the activity instance and every visible note; see
	 * {@link #createNextActivityNote(String, Object)}.
	 * 
	 * @param activityInstance
	 * @throws RTXException
	 */
	public void updateNotes(Object activityInstance) throws RTXException {
		Activity activityModel = this.bpManager
				.getActivityTypeModel(getActivityType(activityInstance));
		if (!activityModel.isUserExecution())
			return;
		Set notes = getNotes(activityInstance);
		for (Iterator iterator = notes.iterator(); iterator.hasNext();) {
			Object note = iterator.next();
			connect(note, activityInstance,
					"note2ActivityInstances");
		}
	}

	/**
	 * Walks back from the activity instance. Non-user activities are crossed recursively. User
	 * activities add their notes and end that branch. The set drops notes reached along several
	 * paths.
	 */
	private Set getNotes(Object activityInstance) throws RTXException {
		Set result = new HashSet();
		Collection previousInstances = getConnectedObjects(activityInstance,
				"nextActivityInstance2PreviousActivityInstances");
		for (Iterator iterator = previousInstances.iterator(); iterator
				.hasNext();) {
			Object previousInstance = iterator.next();
			Object previousType = getActivityType(previousInstance);
			Activity activityModel = this.bpManager
					.getActivityTypeModel(previousType);
			// A start event ends the whole scan, so previous instances after it in the collection
			// are not visited.
			if (activityModel.isStartEvent()) {
				break;
			} else if (!activityModel.isUserExecution()) {
				result.addAll(getNotes(previousInstance));
			} else {
				result.addAll(getConnectedObjects(previousInstance,
						"nextActivityInstance2Notes"));
			}
		}
		return result;
	}

}
