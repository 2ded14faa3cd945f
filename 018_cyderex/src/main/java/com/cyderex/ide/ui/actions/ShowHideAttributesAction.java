/*
 * Shows or hides the attribute lists of entities in a data model diagram, according to a flag.
 * Selected entities and the parents of selected attributes are the targets. With no such
 * selection, every entity of the data model is targeted and the data model itself is passed as the
 * selection. Entities already in the requested state are left out, and the rest go to one
 * ShowHideAllAttributesCommand run on the multi-editor's command stack.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.actions.MFWorkbenchPartAction;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.IDataModel;
import com.cyderex.ide.model.IEntity;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.commands.ShowHideAllAttributesCommand;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.Assert;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.RootEditPart;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.ui.IWorkbenchPart;

public class ShowHideAttributesAction extends MFWorkbenchPartAction {

	/**
	 * True requests showing attributes, false requests hiding them.
	 */
	private boolean	showFlag;

	public ShowHideAttributesAction(IWorkbenchPart part, boolean showFlag) {
		super(part);
		this.showFlag = showFlag;
	}

	public void run() {
		RootEditPart rootEditPart = (RootEditPart) getWorkbenchPart()
				.getAdapter(EditPart.class);
		IWebProject webProject = ((IWebMLElement) rootEditPart.getContents()
				.getModel()).getWebProject();
        IDataModel dataModel = webProject.getDataModel();
		GraphicalViewer viewer = getWorkbenchPart()
				.getAdapter(GraphicalViewer.class);
		Set<IMFElement> selectedElemSet = new HashSet<IMFElement>();
		List<IMFElement> selectedElements = SelectionHelper.getModelElements(viewer.getSelection(), false); 
		if (selectedElements !=null) {
			for (IMFElement elem : selectedElements) {
				if (elem instanceof IEntity) {
					selectedElemSet.add(elem);
				} else if (elem instanceof IAttribute) {
					selectedElemSet.add(elem.getParentElement());
				}
			}
		}
        Set<IMFElement> entitieSet = new HashSet<IMFElement>();
        if(selectedElemSet.isEmpty()){
        	entitieSet.addAll(dataModel.getAllEntityList());
        	selectedElemSet.add(dataModel);
        }else{
            entitieSet.addAll(selectedElemSet);
        }
		List<IEntity> entities = new ArrayList<IEntity>();
		for (IMFElement elem : entitieSet) {
			// An entity counts as shown unless its gr:hideAttributes attribute equals "true". For
			// example, with showFlag true, an entity marked "true" gives isShown false, so it is
			// included. An entity already showing its attributes is skipped.
			boolean isShown = !"true".equals(elem.valueOf("@gr:hideAttributes"));
			if(isShown == showFlag){
				continue;
			}
			entities.add((IEntity)elem);
		}
		// When every target is already in the requested state, no command is created. Otherwise
		// the command's editor is the multi-editor's sub-editor for the data model.
		if (!entities.isEmpty()) {
			MFMultiEditor webProjectEditor = getWorkbenchPart().getAdapter(MFMultiEditor.class);
			ShowHideAllAttributesCommand cmd = new ShowHideAllAttributesCommand(entities.get(0).getRootElement(), entities, selectedElemSet, showFlag);
			cmd.setEditor(webProjectEditor.getEditor(dataModel));
			((CommandStack)webProjectEditor.getAdapter(CommandStack.class)).execute(cmd);
		}
	}

	/**
	 * A missing graphical viewer or viewer contents fails an assertion instead of disabling the
	 * action. Otherwise the action is enabled only when the viewer shows a data model.
	 */
	protected boolean calculateEnabled() {
		if (getWorkbenchPart() == null) {
			return false;
		} else {
			GraphicalViewer graphicalViewer = getWorkbenchPart()
					.getAdapter(GraphicalViewer.class);
			Assert.isNotNull(graphicalViewer);
			Assert.isNotNull(graphicalViewer.getContents());
			return graphicalViewer.getContents().getModel() instanceof IDataModel;
		}
	}

}
