/*
 * Adds a module view to the web model and opens its editor. The name comes from the caller's
 * property map under "name"; execute also nests an empty operation-units container and activates
 * the editor the multi-editor returns for the new view, and redo activates it again after
 * re-adding the view.
 */
package com.cyderex.ide.ui.commands;

import com.cyderex.commons.mf.ui.commands.AbstractMFCommand;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.ide.model.IModuleView;
import com.cyderex.ide.model.IOperationUnits;
import com.cyderex.ide.model.IWebModel;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.util.Map;

public final class AddModuleViewCommand extends AbstractMFCommand {

	private IWebModel webModel;
	private IModuleView newModuleView;
	private Map props;
	private MFMultiEditor multiEditor;

	public AddModuleViewCommand(IWebModel webModel, Map<String, Object> props, MFMultiEditor multiEditor) {
		super(webModel);
		this.webModel = webModel;
		this.props = props;
		this.multiEditor = multiEditor;
	}

	public final void execute() {
		newModuleView = (IModuleView) createElement(IModuleView.class, getModelId());
		// A null scope is passed here, where the other commands pass the parent's id.
		Pair<String, Integer> id = webModel.getRootElement().getIdProvider()
				.getFirstFreeId(null, IModuleView.class, null, true);
		setAttribute(newModuleView, "id", id.first);
		setAttribute(newModuleView, "name", (String)props.get("name"));
		addChild(newModuleView, webModel, null);
		addChild(createElement(IOperationUnits.class, getModelId()), newModuleView, null);
		endOperationSession();
		setLabel("Add " + WebMLElementLabelProvider.INSTANCE.getText(newModuleView));
		setEditor(multiEditor.getEditor(newModuleView));
		activate(getEditor());
	}

	/**
	 * Undo removes the view but leaves the editor state untouched; only redo fetches and activates
	 * an editor again.
	 */
	public final void undo() {
		delete(newModuleView);
		endOperationSession();
	}

	public final void redo() {
		addChild(newModuleView, webModel, null);
		endOperationSession();
		setEditor(multiEditor.getEditor(newModuleView));
		activate(getEditor());
	}
}
