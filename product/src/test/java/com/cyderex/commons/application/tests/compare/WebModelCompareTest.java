package com.cyderex.commons.application.tests.compare;

import static org.junit.Assert.*;

import com.cyderex.commons.application.tests.ContextMenu;
import com.cyderex.commons.application.tests.bpm.BPMWorkspace;
import com.cyderex.commons.mf.ui.compare.MFAbstractStructureDiffViewerCreator;
import com.cyderex.commons.mf.ui.compare.MFComparePlugin;
import com.cyderex.commons.mf.ui.compare.MFStructureCreator;
import com.cyderex.commons.mf.ui.compare.comparators.IMFBaseComparator;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.compare.CompareConfiguration;
import org.eclipse.compare.CompareEditorInput;
import org.eclipse.compare.IViewerCreator;
import org.eclipse.compare.ResourceNode;
import org.eclipse.compare.structuremergeviewer.DiffNode;
import org.eclipse.compare.structuremergeviewer.Differencer;
import org.eclipse.compare.structuremergeviewer.IDiffContainer;
import org.eclipse.compare.structuremergeviewer.IDiffElement;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.preference.PreferenceManager;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.junit.Test;

/**
 * Compare With > Each Other on two web model files opens the compare of the two; the model compare viewers registered
 * for *.wr refuse without a licence (team working), whose preference page is registered, and the structure creator
 * they compare with finds the element that one model has and the other lacks.
 */
public class WebModelCompareTest {

	private static final String MODEL = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><?webml version=\"1.0.0\"?>"
			+ "<WebProject><DataModel/><WebModel defaultLocale=\"lcl1\"><Locale id=\"lcl1\" language=\"it\" country=\"IT\"/>%s"
			+ "</WebModel></WebProject>";

	@Test
	public void eachOtherReachesTheModelCompareWhichFindsTheAddedElement() throws Exception {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("ComparedModels");
		if (!project.exists()) {
			project.create(null);
		}
		project.open(null);
		IFile left = BPMWorkspace.write(project, "Left.wr", String.format(MODEL, ""));
		IFile right = BPMWorkspace.write(project, "Right.wr", String.format(MODEL, "<Locale id=\"lcl2\" language=\"en\" country=\"GB\"/>"));

		ContextMenu.run(ContextMenu.action(new StructuredSelection(new Object[] { left, right }),
				"com.cyderex.commons.mf.ui.compare.actions.MFThreeWayCompareAction"), null);
		CompareEditorInput[] opened = new CompareEditorInput[1];
		for (int i = 0; i < 60 && opened[0] == null; i++) {
			Thread.sleep(500);
			Display.getDefault().syncExec(() -> {
				for (IEditorReference editor : PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getEditorReferences()) {
					try {
						if (editor.getEditorInput() instanceof CompareEditorInput) {
							opened[0] = (CompareEditorInput) editor.getEditorInput();
						}
					} catch (PartInitException e) {
						throw new IllegalStateException(e);
					}
				}
			});
		}
		assertNotNull("a compare editor on the two files", opened[0]);
		// the comparison, as the editor runs it once it is drawn
		if (opened[0].getCompareResult() == null) {
			opened[0].run(new NullProgressMonitor());
		}
		assertEquals(Differencer.CHANGE, ((DiffNode) opened[0].getCompareResult()).getKind() & Differencer.CHANGE_TYPE_MASK);
		Display.getDefault().syncExec(() -> PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().closeAllEditors(false));

		IViewerCreator creator = null;
		for (IConfigurationElement viewer : Platform.getExtensionRegistry().getConfigurationElementsFor("org.eclipse.compare.structureMergeViewers")) {
			if ("wr".equals(viewer.getAttribute("extensions"))) {
				creator = (IViewerCreator) viewer.createExecutableExtension("class");
			}
		}
		assertFalse(MFComparePlugin.isAvailableMFCompare());
		assertTrue(PlatformUI.getWorkbench().getPreferenceManager().getElements(PreferenceManager.PRE_ORDER).stream()
				.anyMatch(page -> page.getId().equals("com.cyderex.commons.mf.ui.compare.preferences.ComparePreferencePage")));
		IViewerCreator structureViewers = creator;
		Display.getDefault().syncExec(() -> assertNull(structureViewers.createViewer(null, new CompareConfiguration())));

		MFStructureCreator structure = ((MFAbstractStructureDiffViewerCreator) creator).getCompareManager().createStructureCreator(null);
		Differencer differencer = new Differencer() {
			@Override
			protected boolean contentsEqual(Object l, Object r) {
				return structure.getContents(l, false).equals(structure.getContents(r, false));
			}
		};
		Object differences = differencer.findDifferences(false, null, null, null, structure.getStructure(new ResourceNode(left)),
				structure.getStructure(new ResourceNode(right)));
		List<String> found = new ArrayList<String>();
		collect((IDiffElement) differences, found);
		assertEquals("[" + Differencer.ADDITION + " lcl2]", found.toString());
	}

	/** The kind and the identifier of each difference without differences below it. */
	private static void collect(IDiffElement element, List<String> found) {
		if (element instanceof IDiffContainer && ((IDiffContainer) element).hasChildren()) {
			for (IDiffElement child : ((IDiffContainer) element).getChildren()) {
				collect(child, found);
			}
		} else if (element instanceof DiffNode) {
			Object side = ((DiffNode) element).getLeft() != null ? ((DiffNode) element).getLeft() : ((DiffNode) element).getRight();
			found.add(element.getKind() + " " + ((IMFBaseComparator) side).getIdentifier());
		}
	}
}
