package com.cyderex.commons.application.tests.mf;

import static com.cyderex.commons.application.tests.WorkbenchPartsTest.ui;
import static org.junit.Assert.assertTrue;

import com.cyderex.commons.application.tests.ide.Ui;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;

import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.junit.Test;

/**
 * The model editor keeps the models' working editors: those open on each model, as the model's services look them up.
 */
public class MFMultiEditorTest {

	@Test
	public void aClosedPlaceholderEditorIsNoWorkingEditorOfItsModel() throws Exception {
		// without a licence the shop's model can't be read: the editor opens on a placeholder model
		IWorkbenchPage page = ui(() -> PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage());
		MFMultiEditor editor = ui(() -> (MFMultiEditor) IDE.openEditor(page, Ui.shop("ClosedPlaceholderShop", null).getFile("Model.wr")));
		IMFRootElement model = editor.getInputModel();
		assertTrue(editor.isFakeInputModel());
		ui(() -> page.closeEditor(editor, false));
		assertTrue(MFUIPlugin.getDefault().getWorkingEditors(model).isEmpty());
	}
}
