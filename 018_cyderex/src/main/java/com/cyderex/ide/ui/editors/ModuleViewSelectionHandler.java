/*
 * Tells the web project editor which elements of a module view can be opened as graph editors,
 * which input to switch to when the selection moves, and which outline children to keep.
 * Module-to-module selection changes switch the diagram input; other cases fall back to the web
 * view handler.
 */
package com.cyderex.ide.ui.editors;

import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFElementHelper;
import com.cyderex.commons.mf.modeldoc.ModelDocSheetProvider;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;
import com.cyderex.ide.model.IGenericModule;
import com.cyderex.ide.model.IModulePackage;
import com.cyderex.ide.model.IModuleView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ModuleViewSelectionHandler extends WebViewSelectionHandler {

    /**
     * Roots are the module view itself when its sheet provider has a diagram, plus every nested
     * content, operation or hybrid module. The element must be an IModuleView whose clipboard
     * handler is a ModelDocSheetProvider, or the casts throw.
     */
    public Set<IMFElement> computeAvailableGraphEditorRoots(IMFElement element) {
        Set<IMFElement> result = new HashSet<IMFElement>();
        IModuleView moduleView = (IModuleView) element;
        ModelDocSheetProvider sheetProvider = (ModelDocSheetProvider) moduleView.getClipboardHandler();
        if (sheetProvider.hasDiagram()) {
            result.add(moduleView);
        }
        result.addAll(moduleView.selectElements(".//*[self::ContentModule or self::OperationModule or self::HybridModule]"));
        return result;
    }

    @Override
    public IMFElement computeNewGraphEditorInputElement(IMFElement element,
            IMFElement oldInputElement, IMFRootElement newRoot) {
        if (element instanceof IGenericModule) {
            // Returns null when the selected module is already the input or when the module view
            // is the input; moving from one module to another makes the new module the input.
            if (element == oldInputElement) {
                return null;
            }
            if (oldInputElement instanceof IModuleView) {
                return null;
            }
            if (oldInputElement instanceof IGenericModule) {
                return element;
            }
        }
        return super.computeNewGraphEditorInputElement(element, oldInputElement, newRoot);
    }

    /**
     * Any failure, such as no active page or an active editor that is not an MFMultiEditor, yields
     * false instead of an exception.
     */
    public static final boolean isModuleViewAsRootModel() {
        try {
            MFMultiEditor multiEditor = (MFMultiEditor) Workbenches
                    .getActivePage().getActiveEditor();
            return multiEditor.getActiveGraphEditor().getGraphEditorInputElement() instanceof IModuleView;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Collects every content, operation and hybrid module in the new element's model, whatever
     * kind of element it is.
     */
    public List<IMFElement> getElementsToRefreshInOutline(IMFElement newElement) {
        List<IMFElement> elementsToRefresh = new ArrayList<IMFElement>();
        IMFRootElement root = newElement.getRootElement();
        elementsToRefresh.addAll(root.getElementsByQName("ContentModule"));
        elementsToRefresh.addAll(root.getElementsByQName("OperationModule"));
        elementsToRefresh.addAll(root.getElementsByQName("HybridModule"));
        return elementsToRefresh;
    }

    public List filterOutTreeModelChildren(List children,
            IMFElement graphModel) {
        List newChildren = new ArrayList();
        for (Object child : children) {
            // Children with no root element are dropped. Modules, module views and module packages
            // always stay; other elements stay only when the diagram shows a module that is or
            // contains them.
            if (child instanceof IMFElement && ((IMFElement) child).getRootElement() != null) {
                if (child instanceof IGenericModule ||
                        child instanceof IModuleView ||
                        child instanceof IModulePackage) {
                    newChildren.add(child);
                } else if (graphModel instanceof IGenericModule) {
                    if (MFElementHelper.hasAsAncestorOrSelf((IMFElement) child,
                            graphModel)) {
                        newChildren.add(child);
                    }
                }
            }
        }
        return newChildren;
    }

}
