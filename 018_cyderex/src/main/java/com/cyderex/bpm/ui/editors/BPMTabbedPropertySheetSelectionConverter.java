/*
 * Converts a tree selection from the BPM explorer into a selection of model elements in the active
 * graph editor. This lets the tabbed property sheet show diagram elements. The conversion applies
 * only when the part is a BPMProjectEditor and every needed piece is present; in all other cases
 * the selection is returned unchanged.
 */
package com.cyderex.bpm.ui.editors;

import com.cyderex.bpm.ui.explorer.views.BPMExplorerContentProvider.BPMExplorerCustomNode;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.commons.mf.ui.views.properties.tabbed.IMFTabbedPropertySheetSelectionConverter;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IWorkbenchPart;

public class BPMTabbedPropertySheetSelectionConverter implements IMFTabbedPropertySheetSelectionConverter {
	public ISelection convert(IWorkbenchPart part, ISelection selection) {
		if (part instanceof BPMProjectEditor && selection instanceof  TreeSelection) {
			MFMultiEditor multiEditor = (MFMultiEditor)part;
			IEditorInput editorInput = multiEditor.getEditorInput();
			IMFRootElement rootElement = multiEditor.getInputModel();
			MFGraphEditor graphEditor = multiEditor.getActiveGraphEditor();
			IFile editorFile = null;
			if (editorInput instanceof IFileEditorInput) {
				editorFile = ((IFileEditorInput)editorInput).getFile();
			}
			TreePath[] treePaths = ((TreeSelection)selection).getPaths();
			if (treePaths != null && editorFile != null && graphEditor != null && rootElement != null) {
				// Collected in a set, so nodes whose XPaths match the same element add it only
				// once.
				Set<IMFElement> elements = new HashSet<IMFElement>();
				for (TreePath treePath : treePaths) {
					Object obj = treePath.getLastSegment();
					// Custom nodes count only when they belong to this editor's file. Their XPath
					// is evaluated against the root model and all matches are added, while a blank
					// XPath adds nothing.
					if (obj instanceof BPMExplorerCustomNode && editorFile.equals(((BPMExplorerCustomNode)obj).editorFile)) {
						String xPath = ((BPMExplorerCustomNode)obj).xPath;
						if (StringUtils.isNotBlank(xPath)) {
							elements.addAll(rootElement.selectElements(xPath));
						}
					} else if (editorFile.equals(obj)) {
						elements.add(rootElement);
					}
				}
				// Even when nothing matched, a selection built from the empty set is returned
				// rather than the original selection.
				return SelectionHelper.createNewSelection(elements, graphEditor.getMFScrollingGraphicalViewer());
			} 
		} 
		return selection;
	}
}
