/*
 * Creates navigation markers for BPM multi-editors and resolves a marker back to a graph editor
 * that shows its element. A marker is resolved only when it holds exactly one location XPath.
 * getCustomInfo selects that element in the editor's input model. For nodes and node containers,
 * it climbs from the marker's graph editor path through parent elements until it reaches an editor
 * whose viewer has an edit part for the element. Candidate labels combine the element's code
 * attribute with its label text, and a BPM-specific selection converter is exposed for the tabbed
 * property sheet.
 */
package com.cyderex.bpm.ui.editors;

import com.cyderex.bpm.model.IBPMElement;
import com.cyderex.bpm.model.IBPMNode;
import com.cyderex.bpm.model.IBPMNodesContainer;
import com.cyderex.bpm.model.IBPMProject;
import com.cyderex.bpm.ui.viewers.BPMElementLabelProvider;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;
import com.cyderex.commons.mf.ui.editors.MFNavigationLocationProvider;
import com.cyderex.commons.mf.ui.views.properties.tabbed.IMFTabbedPropertySheetSelectionConverter;
import com.cyderex.commons.startup.WRUIStartupPlugin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.eclipse.gef.EditPart;

public class BPMNavigationLocationProvider extends MFNavigationLocationProvider {
    
    /**
     * Created once per provider and returned on every call.
     */
    private final IMFTabbedPropertySheetSelectionConverter selectionConverter = new BPMTabbedPropertySheetSelectionConverter();
    
    public IMFTabbedPropertySheetSelectionConverter getTabbedPropertySheetSelectionConverter() {
        return this.selectionConverter;
    }

    @Override
    protected MFNavigationMarkerModel createMFNavigationMarkerModel(String graphEditorPath, String graphEditorInputPath, String label,
            MFNavigationMarkerModel.ExtraInfo extraInfo) throws Exception {
        // New markers are not clones and get a fresh id from genNewId.
        return  new BPMNavigationMarkerDataModel(genNewId(), graphEditorPath, graphEditorInputPath, false, label, extraInfo);
    }

    public static final class BPMNavigationMarkerDataModel extends MFNavigationMarkerModel {

        protected BPMNavigationMarkerDataModel(String id, String graphEditorPath, String graphEditorInputPath,
                boolean cloned, String label, ExtraInfo extraInfo) throws Exception {
            super(id, graphEditorPath, graphEditorInputPath, cloned, label, extraInfo);
        }
        
        @Override
        protected MFNavigationMarkerModel createClone() throws Exception {
            // A clone reuses the same id and base label and is flagged as cloned.
            return new BPMNavigationMarkerDataModel(id, getGraphEditorPath(), getGraphEditorInputPath(), true, baseLabel, getExtraInfo());
        }
        
        @Override
        public CustomInfo getCustomInfo(MFMultiEditor multiEditor, MFGraphEditor graphEditor, String graphEditorPath,
                String graphEditorInputPath) {
            try {
                Set<String> locations = getLocations();
                // Markers with no locations or with several locations are not resolved.
                if (locations == null || locations.size() != 1) {
                    return null;
                }
                String location = locations.iterator().next();

                IMFRootElement inputModel = multiEditor.getInputModel();
                IMFElement element = inputModel.selectSingleElement(location);
                
                // Other element kinds, and a location that selects nothing, yield null.
                if ((element instanceof IBPMNodesContainer) || (element instanceof IBPMNode)) {
                    return doGetCustomInfo((IBPMElement)element, multiEditor, getGraphEditorPath());
                }
                
                return null;
            } 
            catch(Throwable e) {
                WRUIStartupPlugin.logException(e, "com.cyderex.bpm.ui");
            }
            return null;
        }

        /*
         * Walks up from the candidate graph editor element until one whose editor shows the given element.
         */
        private static CustomInfo doGetCustomInfo(IBPMElement element, MFMultiEditor multiEditor, String candidateGraphEditorPath) {
            
            IMFElement graphEditorElement = multiEditor.getInputModel().selectSingleElement(candidateGraphEditorPath);
            if (graphEditorElement == null) {
                return null;
            }
            MFGraphEditor graphEditor = multiEditor.getEditor(graphEditorElement);

            // The edit part registry maps model elements to their edit parts, so a hit means this
            // editor currently displays the element.
            EditPart editPart = graphEditor != null ? (EditPart)graphEditor.getMFScrollingGraphicalViewer().getEditPartRegistry().get(element) : null;
            if (editPart != null) {
                return new CustomInfo(candidateGraphEditorPath, graphEditorElement, graphEditor, graphEditorElement.getXPath());
            }

            // The walk stops at the root element; reaching it without finding a displaying editor
            // returns null.
            if (graphEditorElement.getParentElement() == null) {
                return null;
            }
            // Example: if the candidate at /a/b has no edit part for the element, the next call
            // tries /a, the XPath of its parent.
            candidateGraphEditorPath = graphEditorElement.getParentElement().getXPath();
            
            return doGetCustomInfo(element, multiEditor, candidateGraphEditorPath);
        }
    }

    protected String computeCandidateLabel(IMFElement model, IMFElement graphEditorInputElement) {
        if (model == null || graphEditorInputElement == null) {
            return null;
        }
        // Projects, non-BPM models and non-BPM editor inputs get no label.
        if (model instanceof IBPMProject) {
            return null;
        }

        if (!(model instanceof IBPMElement) || !(graphEditorInputElement instanceof IBPMElement)) {
            return null;
        }
        IBPMElement bpmElement = (IBPMElement)model;
        
        List<String> labels = new ArrayList<String>();
        Set<IBPMElement> elements = new HashSet<IBPMElement>();

        if (!elements.contains(bpmElement)) {
            // A non-empty code is followed by a space: code 'P1' and label text 'Approve' give 'P1
            // Approve'. A blank code leaves just the label text.
            String code = bpmElement.valueOf("@code").trim();
            if (!code.equals("")) {
                code = code+" ";
            }
            labels.add(code+BPMElementLabelProvider.INSTANCE.getText(bpmElement));
        }
        
        if (labels.isEmpty()) {
            return null;
        }
        
        // The labels are joined with ' > '; a single entry is returned unchanged.
        return StringUtils.join(labels, " > ");
    }
}
