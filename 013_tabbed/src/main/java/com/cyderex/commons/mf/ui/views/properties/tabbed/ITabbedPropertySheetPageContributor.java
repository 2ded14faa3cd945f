package com.cyderex.commons.mf.ui.views.properties.tabbed;

/**
 * A part whose selection is shown in a {@link TabbedPropertySheetPage}: its contributor id picks
 * the tabs and sections declared for it.
 */
public interface ITabbedPropertySheetPageContributor {

	/**
	 * @return the contributor id the tabs and sections are declared for
	 */
	String getContributorId();
}
