/*
 * Applies the same lazy column caching as the check-properties base class, here for the generic
 * properties dialog. The first getColumnProperties call asks the subclass for its columns, rejects
 * duplicate ids and builds an immutable id-to-column map. getColumnPropertyById reads that map
 * after forcing the first call. Items supply their own children and parents, and grid lines and
 * headers are on. The comparator and the per-element foreground and background colors default to
 * null for subclasses to override.
 */
package com.cyderex.commons.mf.ui.dialogs;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;

import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.graphics.Color;

/**
 * Convenience base class for viewer configurator implementations. Provides
 * several default method implementations.
 * 
 * @param <I> The associated {@link IGenericPropertiesDialogContent.IItem
 *        item} type
 * @param <C> The associated
 *        {@link IGenericPropertiesDialogConfigurator.IColumnProperty
 *        column property} type
 */
public abstract class AbstractGenericPropertiesDialogConfigurator<I extends IGenericPropertiesDialogContent.IItem, C extends IGenericPropertiesDialogConfigurator.IColumnProperty<I>>
    implements IGenericPropertiesDialogConfigurator<I, C>
{
    // Lazy init
    private Map<String, C>  fColumnPropertyById = null;
    /**
     * Null until the first getColumnProperties call, after which the array and fColumnPropertyById
     * are both set and never recomputed.
     */
    private C[]             fColumnProperties   = null;

    @Override
    public final C[] getColumnProperties() {
        if (fColumnProperties == null) {
            // The map is only filled right after the array below, so it must still be null here.
            Preconditions.checkState(fColumnPropertyById == null);

            // Compute the columns
            fColumnProperties = this.computeColumnProperties();
            Preconditions.checkNotNull(fColumnProperties);

            // Fill the map
            Set<String> usedIds = Sets.newHashSet();
            ImmutableMap.Builder<String, C> builder = ImmutableMap.builder();
            for (C columnProperty : fColumnProperties) {
                final String id = columnProperty.getId();
                // A repeated id, e.g. two columns both with id "value", stops here with
                // IllegalStateException; a null id would make the ImmutableMap builder throw
                // NullPointerException.
                Preconditions.checkState(!usedIds.contains(id));
                usedIds.add(id);
                builder.put(id, columnProperty);
            }
            fColumnPropertyById = builder.build();
        }
        return fColumnProperties;
    }

    @Override
    public final C getColumnPropertyById(final String propertyId) {
        getColumnProperties();
        return fColumnPropertyById.get(propertyId);
    }

    protected abstract C[] computeColumnProperties();

    // *************************************************************** //
    // - VIEWER CONTENT PROVIDER ADAPTER METHODS ********************* //
    // *************************************************************** //

    @SuppressWarnings("unchecked")
    @Override
    public I[] getChildren(final I element) {
        // The cast is unchecked: the element's children are assumed to be of the item type I.
        return (I[]) element.getChildren();
    }

    @SuppressWarnings("unchecked")
    @Override
    public I getParent(final I element) {
        return (I) element.getParent();
    }

    // *************************************************************** //
    // - VIEWER STYLES *********************************************** //
    // *************************************************************** //

    @Override
    public boolean isLinesVisible() {
        return true;
    }

    @Override
    public boolean isHeaderVisible() {
        return true;
    }

    // *************************************************************** //
    // - OPTIONAL PARTS OF THE CONFIGURATOR ************************** //
    // *************************************************************** //

    @Override
    public ViewerComparator getComparator() {
        // Default returns null; subclasses override to supply sorting.
        return null;
    }

    @Override
    public Color getForegroundColor(Object element) {
        // Default returns null for every element; override to color rows.
        return null;
    }
    
    @Override
    public Color getBackgroundColor(Object element) {
        return null;
    }

}
