package com.cyderex.commons.mf;

/**
 * Implementations receive model change notifications through elementChanged.
 */
public interface IMFElementChangedListener {

	/**
	 * Method for notification of an Element changed.
	 * 
	 * @param event
	 *            the {@link MFElementChangedEvent} that notifies the change
	 */
	public void elementChanged(final MFElementChangedEvent event);

}
