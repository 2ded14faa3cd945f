/*
 * Looks each BPM contribution up in the platform registries by the constant the code uses. The
 * nature, builder, perspective, view and wizard lookups return null for an unknown id, so an id
 * that differs between the code and the plug-in declarations fails one of these assertions.
 * Editors are matched by a sample file name of each kind.
 */
package com.cyderex.commons.application.tests.bpm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.cyderex.bpm.ui.BPMPerspectiveFactory;
import com.cyderex.bpm.ui.BusinessModelingNature;
import com.cyderex.bpm.ui.editors.BPMProjectEditor;
import com.cyderex.bpm.ui.editors.bo.BOEditor;
import com.cyderex.bpm.ui.editors.gt.GTEditor;
import com.cyderex.bpm.ui.editors.roles.RolesEditor;
import com.cyderex.bpm.ui.editors.signal.SignalEditor;
import com.cyderex.bpm.ui.explorer.views.BPMExplorerView;
import com.cyderex.bpm.ui.resources.BPMBuilder;
import com.cyderex.bpm.ui.views.BPMPerspectiveContributor;
import com.cyderex.bpm.ui.wizards.XPDLImportWizard;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Platform;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;
import org.junit.Test;

/**
 * The BPM contributions of the IDE under the ids the code uses: the nature and its builder, the editor that opens
 * each model file (the code opens them by class name), the perspective, the BPM explorer, and the wizards that the
 * perspective offers as shortcuts.
 */
public class BPMPerspectiveTest {

	@Test
	public void contributionsAreRegisteredUnderTheCodesIds() throws Exception {
		assertNotNull(ResourcesPlugin.getWorkspace().getNatureDescriptor(BusinessModelingNature.NATURE_ID));
		assertNotNull(Platform.getExtensionRegistry().getExtension("org.eclipse.core.resources.builders", BPMBuilder.ID));
		IWorkbench workbench = PlatformUI.getWorkbench();
		// Pairs of a sample file name and the expected default editor id, which is the editor's
		// class name.
		String[][] editors = { { "Order.bpm", BPMProjectEditor.class.getName() }, { "Customer.bo", BOEditor.class.getName() },
				{ "Check.gt", GTEditor.class.getName() }, { "Roles.rl", RolesEditor.class.getName() },
				{ "Paid.signal", SignalEditor.class.getName() } };
		for (String[] editor : editors) {
			// The file name is the message, so a failure names the kind of file whose editor is
			// wrong.
			assertEquals(editor[0], editor[1], workbench.getEditorRegistry().getDefaultEditor(editor[0]).getId());
		}
		assertNotNull(workbench.getPerspectiveRegistry().findPerspectiveWithId(BPMPerspectiveFactory.PERSPECTIVE_ID));
		assertNotNull(workbench.getViewRegistry().find(BPMExplorerView.class.getName()));
		// Every wizard id that the contributor lists as a shortcut for the perspective must
		// resolve in the new-wizard registry.
		for (String wizard : new BPMPerspectiveContributor().getNewWizardShortcutList(BPMPerspectiveFactory.PERSPECTIVE_ID)) {
			assertNotNull(wizard, workbench.getNewWizardRegistry().findWizard(wizard));
		}
		// The XPDL wizard sits in the import registry, so it is checked there and not among the
		// shortcuts.
		assertNotNull(workbench.getImportWizardRegistry().findWizard(XPDLImportWizard.class.getName()));
	}
}
