/*
 * A search result built from a fixed Info record rather than from a live element. Every getter
 * reads straight from currentInfo, which is fixed at construction. The only mutable state is the
 * property tab id and the indirect flag. remove() does nothing, and belongsToOtherProject() always
 * answers false.
 */
package com.cyderex.commons.mf.ui.search;

import com.google.common.base.Preconditions;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.swt.graphics.Image;

final class NotFoundSearchResultElement implements AbstractSearchTreeProvider.INotFoundSearchResultElement {

    /**
     * Must not be null; the constructor rejects null here, because every getter dereferences it.
     */
    private final AbstractMFSearchResultElement.SearchResultElementId.Info currentInfo;
    private boolean isIndirect = false;
    private String propertyTabId;
    /**
     * May be null; it is stored and returned unchecked.
     */
    private final ISearchElementMarkerCreator markerCreator;

    public NotFoundSearchResultElement(AbstractMFSearchResultElement.SearchResultElementId.Info currentInfo, ISearchElementMarkerCreator markerCreator) {
	this.currentInfo = Preconditions.checkNotNull(currentInfo);
	this.markerCreator = markerCreator;
    }
    
    @Override
    public String getModelId() {
	return currentInfo.modelId;
    }

    @Override
    public ISearchElementMarkerCreator getMarkerCreator() {
	return markerCreator;
    }

    @Override
    public boolean belongsToOtherProject() {
	return false;
    }

    @Override
    public String getLocation() {
	return currentInfo.id;
    }

    @Override
    public String getElementName() {
	return currentInfo.elementName;
    }

    @Override
    public String getPublicTypeName() {
	return currentInfo.publicType.getName();
    }

    @Override
    public IProject getProject() {
	// Derived from the stored file, so the file in Info must not be null when this is called.
	return currentInfo.file.getProject();
    }

    @Override
    public IFile getFile() {
	return currentInfo.file;
    }

    /**
     * Intentionally empty: there is no underlying element for this result to remove.
     */
    @Override
    public void remove() {
    }
    
    @Override
    public final void setPropertyTabId(String propertyTabId) {
	this.propertyTabId = propertyTabId;
    }

    @Override
    public final String getPropertyTabId() {
	// Never returns null; if no tab id has been set, it returns an empty string.
	return StringUtils.defaultString(propertyTabId);
    }

    @Override
    public final void setIndirect(boolean isIndirect) {
	this.isIndirect = isIndirect;
    }

    @Override
    public final boolean isIndirect() {
	return isIndirect;
    }

    @Override
    public String getName() {
	return currentInfo.label;
    }

    @Override
    public Image getImage() {
	return currentInfo.image;
    }

    @Override
    public String getGraphEditorPath() {
	return currentInfo.graphEditorPath;
    }

    @Override
    public String getGraphEditorInputPath() {
	return currentInfo.graphEditorInputPath;
    }
}
