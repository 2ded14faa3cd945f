/*
 * Lets the runtime give the application's message bundle its manager and push in messages read
 * elsewhere, such as database rows.
 */
package com.cyderex.rtx.localization;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;

import java.util.Map;

/**
 * The application's message bundle, which the runtime may fill from the database.
 */
public interface I18NBundle {

	void setRuntimeManager(RTXManager manager);

	/** Adds or replaces messages; keys are "<locale>.<message key>". */
	void setMessages(Map messages) throws RTXException;
}
