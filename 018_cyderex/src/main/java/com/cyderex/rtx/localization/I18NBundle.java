package com.cyderex.rtx.localization;

import com.cyderex.rtx.RTXManager;

/**
 * The application's message bundle, which the runtime may fill from the database.
 */
public interface I18NBundle {

	void setRuntimeManager(RTXManager manager);

	void setMessages(String localeKey, java.util.Map messages);
}
