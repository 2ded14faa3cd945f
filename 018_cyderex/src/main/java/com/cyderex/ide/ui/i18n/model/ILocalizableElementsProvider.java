/*
 * Extension contract that returns a project's i18n root node; null contributes nothing.
 */
package com.cyderex.ide.ui.i18n.model;

import com.cyderex.ide.model.IWebProject;

public interface ILocalizableElementsProvider {

	I18NRootNodeInfo getRootNode(IWebProject webProject);

}
