/*
 * Undoable command that adds a site view to the web model from a properties map (name plus the
 * protected, secure and localized flags), gives it an empty operation-units child, and opens its
 * editor. When the web model has no home site view yet, the new view becomes the home, and
 * homeSiteViewSet records this so undo can clear the reference and redo can restore it. Undo
 * clears the home reference before deleting the view. Redo attaches the view before pointing the
 * home reference at its id.
 */
package com.cyderex.ide.ui.commands;

import com.cyderex.commons.mf.ui.commands.AbstractMFCommand;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.ide.model.IOperationUnits;
import com.cyderex.ide.model.ISiteView;
import com.cyderex.ide.model.IWebModel;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.util.Map;

public final class AddSiteViewCommand extends AbstractMFCommand {

	private IWebModel webModel;

	private ISiteView newSiteView;

	private Map props;

	private MFMultiEditor multiEditor;

	// whether this command made the new site view the home site view
	private boolean homeSiteViewSet;

	public AddSiteViewCommand(IWebModel webModel, Map<String, Object> props,
			MFMultiEditor multiEditor) {
		super(webModel);
		this.webModel = webModel;
		this.props = props;
		this.multiEditor = multiEditor;
	}

	@Override
	public final void execute() {
		newSiteView = (ISiteView) createElement(ISiteView.class,
				getModelId());
		Pair<String, Integer> id = webModel.getRootElement().getIdProvider()
				.getFirstFreeId(null, ISiteView.class, null, true);
		setAttribute(newSiteView, "id", id.first);
		setAttribute(newSiteView, "name", (String) props.get("name"));
		// Each flag is written as true only when the map holds Boolean TRUE; any other value
		// leaves the attribute unset.
		if (Boolean.TRUE.equals(props.get("protected"))) {
			setAttribute(newSiteView, "protected", "true");
		}
		if (Boolean.TRUE.equals(props.get("secure"))) {
			setAttribute(newSiteView, "secure", "true");
		}
		if (Boolean.TRUE.equals(props.get("localized"))) {
			setAttribute(newSiteView, "localized", "true");
		}
		addChild(newSiteView, webModel, null);
		addChild(createElement(IOperationUnits.class, getModelId()),
				newSiteView, null);
		// An empty homeSiteView attribute means no home is set. An existing home is left alone,
		// and homeSiteViewSet then stays false.
		if (webModel.valueOf("@homeSiteView").equals("")) {
			setAttribute(webModel, "homeSiteView", newSiteView.valueOf("@id"));
			homeSiteViewSet = true;
		}
		endOperationSession();
		setLabel("Add "
				+ WebMLElementLabelProvider.INSTANCE
						.getText(newSiteView));
		setEditor(multiEditor.getEditor(newSiteView));
		activate(getEditor());
	}

	@Override
	public final void undo() {
		if (homeSiteViewSet) {
			// Resets the home reference to empty, as it was before execute.
			setAttribute(webModel, "homeSiteView", "");
		}
		delete(newSiteView);
		endOperationSession();
	}

	@Override
	public final void redo() {
		addChild(newSiteView, webModel, null);
		if (homeSiteViewSet) {
			setAttribute(webModel, "homeSiteView", newSiteView.valueOf("@id"));
		}
		endOperationSession();
		setEditor(multiEditor.getEditor(newSiteView));
		activate(getEditor());
	}

}
