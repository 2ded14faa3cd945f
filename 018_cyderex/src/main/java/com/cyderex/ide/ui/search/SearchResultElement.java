package com.cyderex.ide.ui.search;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.search.AbstractSearchResultElement;
import com.cyderex.commons.mf.ui.search.AbstractSearchTreeProvider;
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
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.Assert;
import org.eclipse.swt.graphics.Image;

/**
 * The search result element for a search query of the search view
 */
class SearchResultElement extends AbstractSearchResultElement {

    /**
     * SearchResultElement constructor.
     * @param elem the element to create the result element for
     * @param searchResultElementsContainer the parent result elements container
     */
    public SearchResultElement(IProject project, IWebMLElement elem, SearchResultElementsContainer searchResultElementsContainer) {
        // The base class receives the original element. Only the displayed data below comes from
        // the substituted parent.
        super(elem, searchResultElementsContainer);
        // visibility conditions and conditional layouts are shown as their parent element
        if (VisibilityConditionTypes.Type.isConditionalVisibility(elem)
            || elem instanceof IConditionalAttributeLayout
            || elem instanceof IConditionalFieldLayout
            || elem instanceof IConditionalLinkLayout) {
            // From here on the label, image and location are the parent's. Because location is the
            // parent's XPath, equals treats this result as the parent's result.
            elem = (IWebMLElement)elem.getParentElement();
        }
        setProject(project);
        setName(computeLabel(elem));
        setImage(computeImage(elem));
        setLocation(elem.getXPath());
        setPublicTypeName(elem.getPublicType().getName());
        setElementName(elem.valueOf("@name"));
        setGraphEditorPath(AbstractWebMLSelectionHandler.computeGraphEditorPath(elem));
        setGraphEditorInputPath(AbstractWebMLSelectionHandler.computeGraphEditorInputPath(elem));
    }

    /**
     * This method takes the given WR element and computes the label that should
     * be displayed in the search result view.
     * @param element the wr element which is used for label creation.
     * @return the label of the element as displayed in the search result view.
     */
    public String computeLabel(IMFElement element) {
        return WebMLElementLabelProvider.INSTANCE.getText(element);
    }

    /**
     * This method takes the given wr element and computes the image that should be displayed
     * for the given element in the search result view.
     * @param element the element to compute the label for.
     * @return the image that should be displayed for the element.
     */
    public Image computeImage(IMFElement element) {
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

    /**
     * Not found mfelement instance
     */
    public static final class NotFoundSearchResultElement extends SearchResultElement implements AbstractSearchTreeProvider.INotFoundSearchResultElement {

        /**
         * Has no parent container. initCheck enforces that the container is null and requires an
         * id.
         */
        public NotFoundSearchResultElement(IProject project, IWebMLElement elem) {
            super(project, elem, null);
        }

        @Override
        protected void initCheck() {
            Assert.isNotNull(searchResultElementId);
            Assert.isTrue(searchResultElementsContainer == null);
        }
    }
}
