package com.cyderex.units.bpm.core;

import com.cyderex.rtx.RTXException;
import com.cyderex.units.bpm.model.Activity;

import java.util.Map;

import org.hibernate.Session;

/**
 * Emulation API used to drive activity instances.
 */
public interface Emulator {
	
	/**
	 * Returns the current time in milliseconds.
	 */
	public long currentTimeMillis();

	/**
	 * Assigns the ready activity
	 * 
	 * @param caller
	 *            the calling activity
	 * @param providedActivityInstanceOid
	 *            the activity instance to assign
	 * @param session
	 *            the hibernate session to use
	 * @exception RTXException
	 *                if occurs error during the activity assignment
	 */
	public void assignActivity(Activity caller,
			Object providedActivityInstanceOid, Session session) throws RTXException;
	
	/**
	 * Executes an activity instance.
	 * 
	 * @param caller
	 *            the calling activity
	 * @param providedActivityInstanceOid
	 *            the activity instance oid to execute
	 * @param localContext
	 *            the local context
	 * @param parameters
	 *            the execution parameters
	 * @param session
	 *            the hibernate session to use
	 * @return    the execution result
	 * @exception RTXException
	 *                if occurs error during the activity execution
	 */
	public Object[] executeActivity(Activity caller,
			Object providedActivityInstanceOid, Map localContext,
			Map parameters, Session session) throws RTXException;
}
