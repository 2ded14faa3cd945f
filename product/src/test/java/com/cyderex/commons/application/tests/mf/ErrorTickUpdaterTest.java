package com.cyderex.commons.application.tests.mf;

import static com.cyderex.commons.application.tests.WorkbenchPartsTest.ui;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import com.cyderex.commons.application.tests.ide.Ui;
import com.cyderex.commons.mf.ui.editors.ErrorTickUpdater;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.junit.Test;

/**
 * The error tick of an editor's title image: the editor's icon, decorated with the markers of its file.
 */
public class ErrorTickUpdaterTest {

	@Test
	public void markerChangesDrawOnTheSameBaseImage() throws Exception {
		IFile file = Ui.shop("ErrorTickShop", null).getFile("Model.wr");
		IWorkbenchPage page = ui(() -> PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage());
		MFMultiEditor editor = ui(() -> (MFMultiEditor) IDE.openEditor(page, file));
		List<Image> baseImages = new ArrayList<Image>();
		ErrorTickUpdater updater = ui(() -> new ErrorTickUpdater(editor) {
			@Override
			protected Image getBaseImage(ImageDescriptor imageDesc, IFile f) {
				Image image = super.getBaseImage(imageDesc, f);
				baseImages.add(image);
				return image;
			}
		});
		try {
			// two changes of the file's markers
			ui(() -> {
				updater.updateEditorImage(file);
				updater.updateEditorImage(file);
				return null;
			});
			assertNotNull(baseImages.get(0));
			assertSame(baseImages.get(0), baseImages.get(1));
		} finally {
			ui(() -> page.closeEditor(editor, false));
			ui(() -> {
				updater.dispose();
				return null;
			});
		}
	}
}
