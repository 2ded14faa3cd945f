/*
 * Result entry for one BPM element inside a file. Its label and image come from the shared BPM
 * label provider, the editor paths are the element's root XPath, and two entries count as equal
 * when their file and location match.
 */
package com.cyderex.bpm.ui.search;

import com.cyderex.bpm.model.IBPMElement;
import com.cyderex.bpm.ui.viewers.BPMElementLabelProvider;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.search.AbstractMFSearchResultElement;
import com.cyderex.commons.mf.ui.search.SearchResultElementsContainer;

import org.apache.commons.lang.ObjectUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.swt.graphics.Image;

class SearchResultElement extends AbstractMFSearchResultElement {

    /**
     * Label, image, location and names come from the processor's selectable element, which may
     * differ from elem (003's base asks getSelectableElement). The model id is elem's.
     */
    public SearchResultElement(IFile file, IBPMElement elem, SearchResultElementsContainer searchResultElementsContainer) {
        super(elem, file, searchResultElementsContainer);
    }

    @Override
    protected IMFElement getSelectableElement(IMFElement element) {
        // The processor is looked up for each element. Both casts require an IBPMElement.
        SearchQueryEngine.ElementProcessor<? super IBPMElement> processor = SearchQueryEngine.retrieveProcessor((IBPMElement) element);
        return processor.getSelectableElement((IBPMElement) element);
    }

    @Override
    public String computeLabel(IMFElement element, IFile file) {
        return BPMElementLabelProvider.INSTANCE.getText(element);
    }

    @Override
    public Image computeImage(IMFElement element, IFile file) {
        return BPMElementLabelProvider.INSTANCE.getImage(element);
    }

    /**
     * The diagram that draws the element.
     */
    @Override
    public String computeGraphEditorPath(IMFElement element) {
        return element.getRootXPath();
    }

    /**
     * The same diagram is the editor's input.
     */
    @Override
    public String computeGraphEditorInputPath(IMFElement element) {
        return element.getRootXPath();
    }

    @Override
    public boolean equals(Object elem) {
        // Only the file and location are compared; ObjectUtils.equals treats two nulls as equal.
        // Two different elements at the same location in one file are therefore equal.
        if (!(elem instanceof SearchResultElement)) {
            return false;
        }
        SearchResultElement otherElem = (SearchResultElement) elem;
        if (ObjectUtils.equals(file, otherElem.file) && ObjectUtils.equals(getLocation(), otherElem.getLocation())) {
            return true;
        }
        return false;
    }

}
