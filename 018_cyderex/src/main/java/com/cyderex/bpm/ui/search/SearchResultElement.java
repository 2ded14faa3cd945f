package com.cyderex.bpm.ui.search;

import com.cyderex.bpm.model.IBPMElement;
import com.cyderex.bpm.ui.viewers.BPMElementLabelProvider;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.search.AbstractSearchResultElement;
import com.cyderex.commons.mf.ui.search.AbstractSearchTreeProvider;
import com.cyderex.commons.mf.ui.search.SearchResultElementsContainer;

import org.apache.commons.lang.ObjectUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.Assert;
import org.eclipse.swt.graphics.Image;

class SearchResultElement extends AbstractSearchResultElement {

    private IFile file;

    /**
     * Label, image, location and names come from the processor's selectable element, which may
     * differ from elem. The superclass receives the original elem.
     */
    public SearchResultElement(IFile file, IBPMElement elem, SearchResultElementsContainer searchResultElementsContainer) {
        super(elem, searchResultElementsContainer);
        this.file = file;
        setProject(file.getProject());
        SearchQueryEngine.ElementProcessor<? super IBPMElement> processor = SearchQueryEngine.retrieveProcessor(elem);
        elem = processor.getSelectableElement(elem);
        setName(computeLabel(elem));
        setImage(computeImage(elem));
        setLocation(elem.getXPath());
        setPublicTypeName(elem.getPublicType().getName());
        setElementName(elem.valueOf("@name"));
        setGraphEditorPath(elem.getRootXPath());
        setGraphEditorInputPath(getGraphEditorPath());

    }

    @Override
    public String computeLabel(IMFElement element) {
        return BPMElementLabelProvider.INSTANCE.getText(element);
    }

    @Override
    public Image computeImage(IMFElement element) {
        return BPMElementLabelProvider.INSTANCE.getImage(element);
    }

    public final IFile getFile() {
        return file;
    }

    /**
     * Result entry that is not attached to any container. initCheck requires an id and a null
     * container.
     */
    public static final class NotFoundSearchResultElement extends SearchResultElement implements
            AbstractSearchTreeProvider.INotFoundSearchResultElement {

        public NotFoundSearchResultElement(IFile file, IBPMElement elem) {
            super(file, elem, null);
        }

        @Override
        protected void initCheck() {
            Assert.isNotNull(searchResultElementId);
            Assert.isTrue(searchResultElementsContainer == null);
        }

    }

    /**
     * Two results are equal when they share a file and a location (the selectable element's
     * XPath), whatever their other fields.
     */
    @Override
    public boolean equals(Object elem) {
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
