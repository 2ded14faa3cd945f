/*
 * Tells the workbench perspective what the BPM plug-in contributes: the new-wizard shortcuts, the
 * action set, and the documentation controller. The shortcut list holds the BPM project, diagram,
 * business object, roles and signal wizards for any perspective id. The BPM action set is added
 * only for the BPM perspective id. Every call builds a new list or controller, so callers may
 * change what they receive.
 */
package com.cyderex.bpm.ui.views;

import com.cyderex.bpm.ui.wizards.BusinessModelingProjectWizard;
import com.cyderex.bpm.ui.wizards.NewBOWizard;
import com.cyderex.bpm.ui.wizards.NewBPMDiagramWizard;
import com.cyderex.bpm.ui.wizards.NewRolesWizard;
import com.cyderex.bpm.ui.wizards.NewSignalWizard;
import com.cyderex.commons.mf.contributors.AbstractMFExecutableExtension;
import com.cyderex.commons.mf.ui.contributors.IMFPerspectiveContributor;
import com.cyderex.commons.mf.ui.views.IDocumentationViewController;
import com.google.common.collect.SetMultimap;

import java.util.ArrayList;
import java.util.List;

public class BPMPerspectiveContributor extends AbstractMFExecutableExtension
		implements IMFPerspectiveContributor {
	/**
	 * Id of the action set returned for the BPM perspective.
	 */
	public static final String BPM_ACTION_SET_ID = "com.cyderex.bpm.ui.actionSet";

	public BPMPerspectiveContributor() {
		super(0);
	}

	@Override
	public List<String> getNewWizardShortcutList(String perspectiveId) {
		List<String> list = new ArrayList<String>();
		list.add(BusinessModelingProjectWizard.class.getName());
		list.add(NewBPMDiagramWizard.class.getName());
		list.add(NewBOWizard.class.getName());
		list.add(NewRolesWizard.class.getName());
		list.add(NewSignalWizard.class.getName());
		return list;
	}

	@Override
	public List<String> getActionSetList(String perspectiveId) {
		List<String> list = new ArrayList<String>();
		// Any other perspective id gets an empty list.
		if ("com.cyderex.bpm.ui.BPMPerspective".equals(perspectiveId)) {
			list.add(BPM_ACTION_SET_ID);
		}
		return list;
	}

	/**
	 * The BPM perspective hides no wizard.
	 */
	@Override
	public void getInvalidWizardIds(SetMultimap<String, String> invalidWizardIds) {
	}

	@Override
	public IDocumentationViewController getDocumentationViewController() {
		return new BPMDocumentationView();
	}
}
