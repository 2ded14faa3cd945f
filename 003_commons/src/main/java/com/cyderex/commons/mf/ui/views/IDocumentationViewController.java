/*
 * One documentation card: its control is created once by the view, isAffected decides whether it
 * shows a selected element, and the view forwards refresh and dispose.
 */
package com.cyderex.commons.mf.ui.views;

import com.cyderex.commons.mf.IMFElement;

import org.eclipse.swt.widgets.Composite;

public interface IDocumentationViewController {

	Composite createControl(DocumentationView view, Composite parent);

	Composite getCard();

	void dispose();

	void refresh();

	void refresh(IMFElement model);

	boolean isAffected(IMFElement selection);

}
