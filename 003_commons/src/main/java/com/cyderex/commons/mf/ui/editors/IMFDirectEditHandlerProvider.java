/*
 * Supplies the direct edit handler of whatever implements it.
 */
package com.cyderex.commons.mf.ui.editors;

public interface IMFDirectEditHandlerProvider {

	IMFDirectEditHandler getDirectEditHandler();

}
