/*
 * Property item for an attribute that holds the id of one attribute of an entity, where the entity
 * is located by evaluating id(entityIdExpr) on the selected element. The candidates are that
 * entity's attributes, each wrapped in a NavigatedAttributeInfo, with derived ones left out unless
 * includeDerived is set. fill sets the value automatically when it is empty and there is exactly
 * one candidate. The edit link opens a list dialog preselected on the current attribute and writes
 * the chosen id back through the property section.
 */
package com.cyderex.ide.ui.properties.items;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.dialogs.ListSelectionDialog;
import com.cyderex.commons.mf.ui.properties.MFPropertySection;
import com.cyderex.commons.startup.commons.dialogs.DialogUtils;
import com.cyderex.ide.core.NavigationHelper.NavigatedAttributeInfo;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.IEntity;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.ui.dialogs.AttributesSelectionDialog;
import com.cyderex.ide.ui.dialogs.AttributesSelectionDialog.ExtraAttributesProvider;
import com.cyderex.ide.ui.dialogs.AttributesSelectionDialog.NavigatedAttributeLabelProvider;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.widgets.ImageHyperlink;

public class AttributePropertyItem extends WebMLIdRefPropertyItem {
    /**
     * When false, attributes whose isDerived is true are neither offered in the dialog nor used by
     * fill.
     */
    private final boolean includeDerived;
    /**
     * XPath expression placed inside id(...) to find the entity whose attributes are offered.
     */
    private final String entityIdExpr;


    public AttributePropertyItem(String attrName, String labelText, String entityIdExpr, boolean includeDerived, int externalEditorsCount) {
        super(attrName, labelText, "Choose an attribute", false, externalEditorsCount);
        this.includeDerived = includeDerived;
        this.entityIdExpr = entityIdExpr;
    }

    @Override
    protected final List<?> getAvailableElements(IMFElement elem, boolean multiple) {
        // The result is cast to IEntity, so the expression must resolve to an entity or to
        // nothing; with no match an empty list is returned, never null.
        IEntity entity = (IEntity) elem.selectSingleElement("id(" + this.entityIdExpr + ")");
        List<NavigatedAttributeInfo> list = new ArrayList<NavigatedAttributeInfo>();
        if (entity == null) return list;
        
        for (IAttribute attr : entity.getAllAttributeList()) {
            if (!this.includeDerived && attr.isDerived()) continue;
            list.add(new NavigatedAttributeInfo(attr, false));
        }
        return list;
    }

    @Override
    public void fill(IMFElement element) {
        // A value that is already non-empty is never overwritten.
        if (!Strings.isNullOrEmpty(element.valueOf('@' + this.getAttributeName()))) return;
        boolean multiple = this.enableDialogMultiSelection(element);
        List<?> availableElements = this.getAvailableElements(element, multiple);
        // The value is filled only with exactly one candidate, e.g. an entity with one non-derived
        // attribute and includeDerived false; with zero or several candidates the value stays
        // empty for the user to pick.
        if (availableElements != null && availableElements.size() == 1) {
            NavigatedAttributeInfo singleElement = (NavigatedAttributeInfo) availableElements.get(0);
            String value = singleElement.attributeId;
            // The id is written only when it resolves in the document to an IAttribute;
            // checkArgument rejects an empty id with IllegalArgumentException, and the element
            // must be an MFElement for the direct setAttribute call.
            if (element.getElementById(value) instanceof IAttribute) {
                Preconditions.checkArgument(!Strings.isNullOrEmpty(value));
                ((MFElement) element).setAttribute(this.getAttributeName(), value);
            }
        }
    }

    @Override
    protected void editLinkActivated(ImageHyperlink editLink, final MFPropertySection propSection) {
        IWebMLElement elem = (IWebMLElement) propSection.getSingleModel();
        if (elem == null) return;
        // The cast is unchecked; getAvailableElements is final here and adds only
        // NavigatedAttributeInfo objects to the list it returns.
        List<NavigatedAttributeInfo> src = (List<NavigatedAttributeInfo>) this.getAvailableElements(elem, false);
        if (src == null) return;
        IEntity entity = (IEntity) elem.selectSingleElement("id(" + this.entityIdExpr + ")");
        String idRef = elem.valueOf('@' + this.getAttributeName());
        NavigatedAttributeInfo currentNavAttr = null;
        // A blank stored value leaves currentNavAttr null; otherwise the first candidate with a
        // matching id is taken, and an id found among no candidates also leaves it null.
        if (!StringUtils.isBlank(idRef)) {
            for (NavigatedAttributeInfo info : src) {
                if (!info.getId().equals(idRef)) continue;
                currentNavAttr = info;
                break;
            }
        }
        // Declared final so the anonymous dialog below can use it; it is built from the same
        // entity and includeDerived flag as the candidate list.
        final ExtraAttributesProvider extraAttributesProvider = new ExtraAttributesProvider(entity, this.includeDerived, false);
        ListSelectionDialog selDialog = new ListSelectionDialog(editLink.getShell(), src, true){

            @Override
            protected boolean addExtraButtons(Composite selComponent) {
                // the import button is currently switched off
                if ("".equals("")) return false;
                Composite buttonComposite = DialogUtils.createComposite(selComponent, SWT.NONE);
                GridData gd = new GridData(GridData.FILL_VERTICAL);
                buttonComposite.setLayoutData(gd);
                GridLayout layout = new GridLayout();
                layout.marginWidth = 0;
                layout.marginHeight = 0;
                buttonComposite.setLayout(layout);
                Button importAttributeButton = DialogUtils.createButton(buttonComposite, "Import...");
                gd = new GridData(GridData.FILL_HORIZONTAL);
                gd.verticalAlignment = SWT.BEGINNING;
                importAttributeButton.setLayoutData(gd);
                importAttributeButton.addSelectionListener(new SelectionAdapter(){

                    public void widgetSelected(SelectionEvent e) {
                        importAttribute();
                    }
                });
                importAttributeButton.setEnabled(extraAttributesProvider.hasChildren(extraAttributesProvider.getRoot()));
                return true;
            }

            final void importAttribute() {
                List<NavigatedAttributeInfo> navAttrs = AttributesSelectionDialog.getNavigatedAttribute(this.getShell(), extraAttributesProvider, false);
                if (navAttrs == null || navAttrs.isEmpty()) return;
                NavigatedAttributeInfo navAttr = navAttrs.get(0);
                List<NavigatedAttributeInfo> newElems = new ArrayList<NavigatedAttributeInfo>(this.getInputElements());
                if (!newElems.contains(navAttr)) {
                    newElems.add(navAttr);
                    this.setInputElements(newElems);
                    this.getViewer().setSelection(new StructuredSelection(navAttr));
                    this.okPressed();
                }
            }

        };
        selDialog.setHelpContextId(this.getHelpContextId());
        selDialog.setLabelProvider(new NavigatedAttributeLabelProvider(true));
        selDialog.setTitle(this.getTitleDialog());
        selDialog.setDescription(this.getDescriptionDialog());
        // When no current attribute was found, the array holds a single null entry.
        selDialog.setInitialSelections(new Object[]{currentNavAttr});
        if (selDialog.open() == Window.OK) {
            // Only the first selected result is used, and its id becomes the new value; Cancel or
            // a null result leaves the attribute untouched. The change is described as "Change "
            // plus the label text, e.g. label "Sort" gives "Change Sort".
            NavigatedAttributeInfo res = (NavigatedAttributeInfo) selDialog.getFirstResult();
            if (res != null) {
                propSection.valueChanged(this.getAttributeName(), res.getId(), "Change " + this.getLabelText());
            }
        }
    }
}
