/*
 * Base class for property-sheet sections that edit elements selected in a graphical editor.
 * createControls must run first: it stores the parent composite, the tabbed sheet page and a
 * widget helper, which valueChanged, setHelp and refresh then use. Subclasses register property
 * items and fill their controls in refreshItems. refresh calls refreshItems, then lays the section
 * out again and enables or disables it according to the active graph editor's editing state.
 * setFocusToPropertyItem moves keyboard focus between items in a cycle.
 */
package com.cyderex.commons.mf.ui.properties;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.internal.mf.ui.properties.MFTabbedPropertySheetPage;
import com.cyderex.commons.mf.ui.MFImages;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.editors.IMFEditingStateListener;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;
import com.cyderex.commons.mf.ui.editors.MFSelectionValidatorManager;
import com.cyderex.commons.mf.ui.views.properties.tabbed.AbstractPropertySection;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetWidgetFactory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.widgets.ImageHyperlink;

public abstract class AbstractGEFPropertySection<T> extends AbstractPropertySection {

    /**
     * Registered items in insertion order, which also sets the order of focus traversal. dispose
     * sets this to null.
     */
    private List<IPropertyItem> propertyItems = Lists.newArrayList();

    private MFTabbedPropertySheetPage propertySheetPage;
    private PropertySectionWidgetHelper widgetHelper;
    /**
     * Free-form key/value store for subclasses. A missing key gives null.
     */
    private final Map<String, Object> dataMap = Maps.newHashMap();
    private Composite mainParentComposite;

    public final void setData(final String key, final Object value) {
        dataMap.put(key, value);
    }

    public final Object getData(final String key) {
        return dataMap.get(key);
    }

    public final PropertySectionWidgetHelper getWidgetHelper() {
        return widgetHelper;
    }

    public final void valueChanged(final String propertyId, final Object value, final String description) {
        // Delegates to the sheet page with this section as the source, so createControls must
        // already have set the page.
        propertySheetPage.valueChanged(this, propertyId, value, description);
    }

    protected final void refreshTitleBar() {
        propertySheetPage.labelProviderChanged(null);
    }

    final MFTabbedPropertySheetPage getPropertySheetPage() {
        return propertySheetPage;
    }

    @Override
    public void createControls(final Composite parent,
        final TabbedPropertySheetPage aTabbedPropertySheetPage) {
        mainParentComposite = parent;

        super.createControls(parent, aTabbedPropertySheetPage);
        // The cast requires the page to be an MFTabbedPropertySheetPage. The helper is created
        // only after the superclass call, since it is built from getWidgetFactory.
        propertySheetPage = (MFTabbedPropertySheetPage) aTabbedPropertySheetPage;
        widgetHelper = new PropertySectionWidgetHelper(getWidgetFactory(), propertySheetPage);
    }

    public abstract CompoundCommand getCommands(String propertyId, Object value);

    public final ImageHyperlink createImageHyperlink(final Composite parent,
        final String tooTipText, final Image image, final Image disImage) {
        return createImageHyperlink(parent, tooTipText, image, disImage, getWidgetFactory());
    }

    public static final ImageHyperlink createImageHyperlink(final Composite parent,
        final String tooTipText, final Image image, final Image disImage, final TabbedPropertySheetWidgetFactory widgetFactory) {
        // Null images are replaced by a blank image for the last two arguments. The original
        // images, possibly null, are passed as well.
        final Image imageOk = image == null ? MFImages.BLANK.get() : image;
        final Image imageKo = disImage == null ? MFImages.BLANK.get() : disImage;

        final ImageHyperlink editLink = widgetFactory.createImageHyperlink(parent, tooTipText, image,
            disImage, imageOk, imageKo);
        return editLink;
    }

    public final IPropertyItem getPropertyItem(final String propertyId) {
        // A blank or unknown id gives null. The first item with an equal id wins.
        if (StringUtils.isBlank(propertyId)) {
            return null;
        }
        for (final IPropertyItem item : propertyItems) {
            if (propertyId.equals(item.getPropertyId())) {
                return item;
            }
        }
        return null;
    }

    public final List<IPropertyItem> getPropertyItems() {
        // Returns a copy, so callers can iterate it while items are added.
        return new ArrayList<IPropertyItem>(propertyItems);
    }

    final void addPropertyItem(final IPropertyItem item) {
        // A duplicate item, compared by equals, is logged and not added again.
        if (propertyItems.contains(item)) {
            Logs.logError("Item already added!", MFUIPlugin.getDefault().getBundle());
            return;
        }
        propertyItems.add(item);
    }

    @Override
    public void dispose() {
        // The null check makes a second dispose harmless.
        if (propertyItems != null) {
            propertyItems.clear();
            propertyItems = null;
        }
        propertySheetPage = null;
        widgetHelper = null;
        super.dispose();
    }

    public final void refresh() {
        // disable/enable form on the basis of the mode.
        final MFGraphEditor graphEditor = MFUIPlugin.getActiveGraphEditor();
        // With no active graph editor or no editing state, the panel stays enabled.
        final IMFEditingStateListener.IMFEditingState editingState = graphEditor != null ? graphEditor.getEditingState() : null;
        final boolean enablePropertyPanel = editingState == null || editingState.isEnablePropertyPanel();

        // Items refresh first so that the layout below sizes their new contents. layout(true,
        // true) lays out every descendant again.
        refreshItems();
        if (mainParentComposite != null && !mainParentComposite.isDisposed()) {
            mainParentComposite.layout(true, true);
        }
        markLocation();
        // Disable/Enable the properties parent composite
        final Composite mainParentParentComposite = mainParentComposite;
        if (mainParentParentComposite != null) {
            final boolean enabled = mainParentParentComposite.isEnabled();
            // setEnabled is called only when the state actually changes.
            if (enabled != enablePropertyPanel) {
                mainParentParentComposite.setEnabled(enablePropertyPanel);
            }
        }

        // On macOS the ancestor six levels above the section is also updated and laid out again.
        // Any failure, such as a shorter chain of parents, is logged rather than thrown.
        if (SystemUtils.IS_OS_MAC_OSX || SystemUtils.IS_OS_MAC) {
            try {
                final Composite parent = mainParentComposite.getParent().getParent().getParent().getParent().getParent().getParent();
                parent.update();
                parent.layout(true, true);
            } catch (final Exception e) {
                Logs.logError(e, null);
            }
        }
    }

    private void markLocation() {
        final String markLocation = StringUtils.defaultString("");
        if (markLocation.length() == 0) {
            return;
        }

        try {
            final MFMultiEditor multiEditor = MFUIPlugin.getActiveMultiEditor();
            if (multiEditor != null) {
                final MFSelectionValidatorManager validatorManager = MFSelectionValidatorManager.getDefault();
                validatorManager.markLocation(multiEditor);
            }
        } catch (final java.lang.Throwable e) {
            Logs.logError(e, MFUIPlugin.getDefault().getBundle());
        }
    }

    protected final void setHelp(final String helpContextId) {
        if (!Strings.isNullOrEmpty(helpContextId)) {
            PlatformUI.getWorkbench().getHelpSystem().setHelp(mainParentComposite, helpContextId);
        }
    }

    protected abstract void refreshItems();

    public final void setFocusToPropertyItem(final AbstractPropertyItem<?> propertyItem, final boolean nextFlag) {
        setFocusToPropertyItem(propertyItem, nextFlag, new HashSet<AbstractPropertyItem<?>>());
    }

    private final void setFocusToPropertyItem(final AbstractPropertyItem<?> propertyItem,
        final boolean nextFlag, final Set<AbstractPropertyItem<?>> visitedItems) {
        // Items already tried are skipped, so the recursion stops after one full cycle in which no
        // item can take focus.
        if (visitedItems.contains(propertyItem)) {
            return;
        }
        try {

            final List<AbstractPropertyItem<?>> items = Lists.newArrayList();
            // Candidates are items whose first focusable control exists and is visible, kept in
            // registration order.
            for (final IPropertyItem item : getPropertyItems()) {
                if (item instanceof AbstractPropertyItem) {
                    final List<Control> focusableControls = ((AbstractPropertyItem<?>) item).getFocusableControls();
                    if (!focusableControls.isEmpty()) {
                        final Control c = focusableControls.get(0);
                        if (c != null && c.isVisible()) {
                            items.add((AbstractPropertyItem<?>) item);
                        }
                    }
                }
            }
            final int size = items.size();
            int index = items.indexOf(propertyItem);
            if (nextFlag) {
                index++;
            } else {
                index--;
            }
            // Wraps the index into range. With three candidates and the current item first, going
            // back gives -1, and (3 - 1 % 3) % 3 = 2, the last item. Going forward from the last
            // item gives 3 % 3 = 0. An item that is not in the list has index -1, so going forward
            // lands on item 0.
            if (index < 0) {
                index = (size - (-index) % size) % size;
            } else {
                index = index % size;
            }
            final AbstractPropertyItem<?> nextPropertyItem = items.get(index);
            // If wrapping comes back to the starting item, focus stays where it is.
            if (nextPropertyItem == propertyItem) {
                return;
            }
            Control focusableControl = null;
            // A disabled item, or one with no focusable control, offers nothing, so focus passes
            // further along.
            if (nextPropertyItem.isEnabled() && !nextPropertyItem.getFocusableControls().isEmpty()) {
                for (final Control c : nextPropertyItem.getFocusableControls()) {
                    if (c.isDisposed() || !c.isEnabled()) {
                        continue;
                    }
                    // unselected radio buttons are skipped
                    if (c instanceof Button) {
                        final Button btn = (Button) c;
                        if ((btn.getStyle() & SWT.RADIO) != 0 && !btn.getSelection()) {
                            continue;
                        }
                    }
                    focusableControl = c;
                    if (focusableControl != null) {
                        break;
                    }
                }
            } else {
                focusableControl = null;
            }
            // Nothing here can take focus, so the start item is marked visited and the search
            // continues from the next item in the same direction.
            if (focusableControl == null) {
                visitedItems.add(propertyItem);
                setFocusToPropertyItem(nextPropertyItem, nextFlag, visitedItems);
                return;
            }
            focusableControl.setFocus();
        } finally {
            // The item is marked in every case, including after an exception, so later recursive
            // calls skip it.
            visitedItems.add(propertyItem);
        }
    }

    public abstract List<T> getModels();

    public final T getSingleModel() {
        final IStructuredSelection sel = (IStructuredSelection) getSelection();
        // Requires exactly one selected object and exactly one model; otherwise returns null.
        if (sel.size() != 1) {
            return null;
        }
        final List<T> models = getModels();
        return models.size() == 1 ? models.get(0) : null;
    }

    public final EditPartViewer getEditPartViewer() {
        final IStructuredSelection sel = (IStructuredSelection) getSelection();
        final Object obj = sel.getFirstElement();
        // Only the viewer of an active edit part is returned; any other first element gives null.
        if (obj instanceof EditPart) {
            final EditPart editPart = (EditPart) sel.getFirstElement();
            if (editPart.isActive()) {
                try {
                    return editPart.getViewer();
                } catch (final NullPointerException e) {
                }
            }
        }
        return null;
    }
}
