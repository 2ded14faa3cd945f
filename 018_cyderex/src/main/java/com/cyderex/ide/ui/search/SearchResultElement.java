package com.cyderex.ide.ui.search;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.search.AbstractMFSearchResultElement;
import com.cyderex.commons.mf.ui.search.SearchResultElementsContainer;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.core.operations.VisibilityConditionTypes;
import com.cyderex.ide.model.IConditionalAttributeLayout;
import com.cyderex.ide.model.IConditionalFieldLayout;
import com.cyderex.ide.model.IConditionalLinkLayout;
import com.cyderex.ide.model.IContentUnits;
import com.cyderex.ide.model.ILayoutUnit;
import com.cyderex.ide.model.IOperationUnits;
import com.cyderex.ide.model.IUnit;
import com.cyderex.ide.model.IVRules;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.ui.editors.AbstractWebMLSelectionHandler;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;
import com.cyderex.ide.units.UnitsImages;
import com.cyderex.ide.units.core.IUnitType;

import org.apache.commons.lang.ObjectUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.swt.graphics.Image;

/**
 * The search result element for a search query of the search view
 */
class SearchResultElement extends AbstractMFSearchResultElement {

    /**
     * SearchResultElement constructor.
     * @param elem the element to create the result element for
     * @param searchResultElementsContainer the parent result elements container
     */
    public SearchResultElement(IProject project, IWebMLElement elem, SearchResultElementsContainer searchResultElementsContainer) {
        // The base class reads the model id from the original element and the displayed data from
        // getSelectableElement's.
        super(elem, project.getFile("Model.wr"), searchResultElementsContainer);
    }

    /**
     * Visibility conditions and conditional layouts are shown as their parent element. The label,
     * image and location are then the parent's. Because location is the parent's XPath, equals
     * treats this result as the parent's result.
     */
    @Override
    protected IMFElement getSelectableElement(IMFElement elem) {
        if (VisibilityConditionTypes.Type.isConditionalVisibility(elem)
            || elem instanceof IConditionalAttributeLayout
            || elem instanceof IConditionalFieldLayout
            || elem instanceof IConditionalLinkLayout) {
            return elem.getParentElement();
        }
        return elem;
    }

    @Override
    public String computeGraphEditorPath(IMFElement element) {
        return AbstractWebMLSelectionHandler.computeGraphEditorPath(element);
    }

    @Override
    public String computeGraphEditorInputPath(IMFElement element) {
        return AbstractWebMLSelectionHandler.computeGraphEditorInputPath(element);
    }

    /**
     * This method takes the given WR element and computes the label that should
     * be displayed in the search result view.
     * @param element the wr element which is used for label creation.
     * @return the label of the element as displayed in the search result view.
     */
    @Override
    public String computeLabel(IMFElement element, IFile file) {
        return WebMLElementLabelProvider.INSTANCE.getText(element);
    }

    /**
     * This method takes the given wr element and computes the image that should be displayed
     * for the given element in the search result view.
     * @param element the element to compute the label for.
     * @return the image that should be displayed for the element.
     */
    @Override
    public Image computeImage(IMFElement element, IFile file) {
        // A layout unit shows the icon of the unit its @unitId points to, with a style overlay in
        // slot 1 and the other slots empty. If that element is missing or has no unit type, the
        // generic image is used.
        if (element instanceof ILayoutUnit) {
            IMFElement el = element.getElementById(element.valueOf("@unitId"));
            if (el != null) {
                IUnitType unitType = UnitHelper.getUnitType(el);
                if (unitType != null) {
                    UnitsImages.Key[] keys = new UnitsImages.Key[4];
                    keys[1] = UnitsImages.Key.STYLE_OVR;
                    return WebMLElementLabelProvider.getUnitImage((IUnit) el, "16", keys);
                }
            }
        }
        return WebMLElementLabelProvider.INSTANCE.getImage(element);
    }

    /**
     * Compute the parent mf element for this element. If the real parent is a container we simply
     * return the next upper parent
     * @param element to compute parent for
     * @return real parent
     */
    @Override
    protected IMFElement computeParentMFElement(IMFElement element) {
        // Skips grouping containers, recursively, so that results hang directly under the element
        // owning the container.
        IMFElement parent = super.computeParentMFElement(element);
        if(parent instanceof IContentUnits || parent instanceof IOperationUnits || parent instanceof IVRules) {
            parent = computeParentMFElement(parent);
        }
        return parent;
    }

    /**
     * Returns true if the given object is a SearchResultElement with the same project
     * and the same location as this object. Otherwise, the method returns false.
     * @param elem the element to compare with.
     * @return whether this object is equal to the given object.
     */
    @Override
    public boolean equals(Object elem) {
        // Equality uses only project and location. Two results for the same XPath in the same
        // project are equal whatever their name or image.
        if (!(elem instanceof SearchResultElement)) return false;
        SearchResultElement otherElem = (SearchResultElement) elem;
        if (ObjectUtils.equals(getProject(), otherElem.getProject()) &&
            ObjectUtils.equals(getLocation(), otherElem.getLocation())) return true;
        return false;
    }
}
