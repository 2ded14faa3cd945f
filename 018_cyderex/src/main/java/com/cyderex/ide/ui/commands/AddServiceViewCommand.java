/*
 * Undoable command that adds a service view to the web model, built from a properties map, gives
 * it an empty operation-units child, and opens its editor in the multi-editor. Only the name and
 * secure entries of the map are read. Undo deletes the view, and redo re-attaches the same view
 * and activates its editor again.
 */
package com.cyderex.ide.ui.commands;

import com.cyderex.commons.mf.ui.commands.AbstractMFCommand;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.ide.model.IOperationUnits;
import com.cyderex.ide.model.IServiceView;
import com.cyderex.ide.model.IWebModel;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.util.Map;

public final class AddServiceViewCommand extends AbstractMFCommand {

	private IWebModel webModel;

	private IServiceView newServiceView;

	private Map props;

	private MFMultiEditor multiEditor;

	public AddServiceViewCommand(IWebModel webModel, Map<String, Object> props,
			MFMultiEditor multiEditor) {
		super(webModel);
		this.webModel = webModel;
		this.props = props;
		this.multiEditor = multiEditor;
	}

	@Override
	public final void execute() {
		newServiceView = (IServiceView) createElement(IServiceView.class,
				getModelId());
		Pair<String, Integer> id = webModel.getRootElement().getIdProvider()
				.getFirstFreeId(null, IServiceView.class, null, true);
		setAttribute(newServiceView, "id", id.first);
		setAttribute(newServiceView, "name", (String) props.get("name"));
		// The attribute is written only when the map holds Boolean TRUE under secure; absent or
		// false leaves it unset rather than writing false.
		if (Boolean.TRUE.equals(props.get("secure"))) {
			setAttribute(newServiceView, "secure", "true");
		}
		addChild(newServiceView, webModel, null);
		// The operation-units container is added as a child after the view is attached. It is not
		// held in a field, and redo re-adds only the view.
		addChild(createElement(IOperationUnits.class, getModelId()),
				newServiceView, null);
		endOperationSession();
		setLabel("Add "
				+ WebMLElementLabelProvider.INSTANCE
						.getText(newServiceView));
		// The editor the multi-editor returns for the new view is stored with setEditor and then
		// activated.
		setEditor(multiEditor.getEditor(newServiceView));
		activate(getEditor());
	}

	@Override
	public final void undo() {
		delete(newServiceView);
		endOperationSession();
	}

	@Override
	public final void redo() {
		addChild(newServiceView, webModel, null);
		endOperationSession();
		setEditor(multiEditor.getEditor(newServiceView));
		activate(getEditor());
	}

}
