/*
 * Edits one attribute of the selected model element that holds a space-separated list of attribute
 * ids, optionally paired with a boolean flag attribute shown as a checkbox. Info finds the entity
 * with an id(...) query and builds the dialog input: the stored ids resolved to navigated
 * attribute infos first, then the entity's other attributes, sorted. The hyperlink opens an
 * AttributesSelectionDialog on that input. Attributes derived from inside the dialog are added to
 * the entity at once, then wrapped in AddAttributeCommands on OK or removed again on cancel.
 * refresh shows the all-attributes label or the id list as text, and fill presets the attribute
 * when exactly one candidate exists.
 */
package com.cyderex.ide.ui.properties.items;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.commands.SetAttributeCommand;
import com.cyderex.commons.mf.ui.commands.SetAttributePairCommand;
import com.cyderex.commons.mf.ui.properties.AbstractPropertyItem;
import com.cyderex.commons.mf.ui.properties.MFPropertySection;
import com.cyderex.commons.mf.ui.swt.CheckBox2;
import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.ide.core.NavigationHelper.Aggregate;
import com.cyderex.ide.core.NavigationHelper.INavigatedAttributeInfo;
import com.cyderex.ide.core.NavigationHelper.NavigatedAttributeInfo;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.IEntity;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.ui.commands.AddAttributeCommand;
import com.cyderex.ide.ui.commands.SetDerivationQueryCommand;
import com.cyderex.ide.ui.dialogs.AttributesSelectionDialog;
import com.cyderex.ide.ui.dialogs.AttributesSelectionDialog.ExtraAttributesProvider;
import com.cyderex.ide.ui.dialogs.AttributesSelectionDialog.NavigatedAttributeLabelProvider;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.Assert;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.ImageHyperlink;

public class AttributesPropertyItem extends AbstractPropertyItem {
    /**
     * Name of the attribute that holds the id list; it is read as "@" + attrName and written by
     * the set commands.
     */
    private final String attrName;
    /**
     * Never null after the constructor: an empty string means there is no flag attribute, so no
     * checkbox is drawn and a plain SetAttributeCommand is used.
     */
    private final String booleanAttrName;
    /**
     * Text shown in place of the id list while the flag attribute equals "true".
     */
    private final String allAttributesLabel;
    private final boolean includeDerived;
    /**
     * Wrapped as "id(" + entityIdExpr + ")" and evaluated against the element to find the entity
     * whose attributes are offered.
     */
    private final String entityIdExpr;
    /**
     * Allows imported extra attributes in the dialog; the label provider in Info receives the
     * negated value.
     */
    private final boolean enabledImportExtraAttributes;
    /**
     * Set only by createPropertyControl; setEnabledCtrl, refresh and setText dereference it, so
     * that method must run first.
     */
    private CheckBox2 checkBox;

    public AttributesPropertyItem(final String labelText,
            final String attrName, final String booleanAttrName,
            final String allAttributesLabel, final boolean includeDerived,
            final String entityIdExpr,
            final boolean enabledImportExtraAttributes,
            final int externalEditorsCount) {
        super(labelText, externalEditorsCount);
        this.attrName = attrName;
        // defaultString maps null to "", which keeps the later equals("") checks free of null.
        this.booleanAttrName = StringUtils.defaultString(booleanAttrName);
        this.allAttributesLabel = StringUtils.defaultString(allAttributesLabel);
        this.includeDerived = includeDerived;
        this.entityIdExpr = entityIdExpr;
        this.enabledImportExtraAttributes = enabledImportExtraAttributes;
    }

    /**
     * Three lists filled once by the constructor; if the entity query finds nothing, all of them
     * stay empty.
     */
    public static class Info {
        /**
         * Checked infos in stored order, followed by the unchecked ones sorted with the label
         * provider's comparator.
         */
        public final List<NavigatedAttributeInfo> availableAttributes = new ArrayList<NavigatedAttributeInfo>();
        /**
         * Only stored ids that resolve to an info; an id that returns null is dropped here but
         * still counted in oldCheckedAttrIds.
         */
        final List<NavigatedAttributeInfo> checkedAtts = new ArrayList<NavigatedAttributeInfo>();
        /**
         * Raw stored tokens in order, later compared with the new token list to decide whether a
         * set command is needed at all.
         */
        final List<String> oldCheckedAttrIds = new ArrayList<String>();

        Info(
                final IWebMLElement elem,
                final String attrName,
                final String entityIdExpr,
                final boolean includeDerived,
                final boolean enabledImportExtraAttributes) {
            final NavigatedAttributeLabelProvider navigatedAttributeLabelProvider = new NavigatedAttributeLabelProvider(
                    !enabledImportExtraAttributes);
            final IEntity entity = (IEntity) elem.selectSingleElement(
                    new StringBuilder().append("id(").append(entityIdExpr)
                            .append(")").toString());

            // Returning here leaves every list empty, so callers see no available attributes and
            // no checked ones.
            if (entity == null) {
                return;
            }

            final IMFRootElement rootElem = entity.getRootElement();

            // initialize the sets of checked attributes
            final List<String> checkedIds = new ArrayList<String>();
            // Splitting on single spaces produces no empty tokens, so "a  b" yields two ids, not
            // three.
            final String[] tokens = StringUtils
                    .split(
                            elem.valueOf(new StringBuilder().append('@')
                                    .append(attrName).toString()), ' '/* separator */);
            CollectionUtils.addAll(checkedIds, tokens);
            final Set<String> localCheckedAttrIds = new HashSet<String>();
            for (final String checkedId : checkedIds) {
                oldCheckedAttrIds.add(checkedId);
                final NavigatedAttributeInfo navInfo = NavigatedAttributeInfo
                        .getNavigatedAttributeInfo(rootElem, checkedId, entity, true);
                if(navInfo != null){
                    checkedAtts.add(navInfo);
                    final Aggregate aggregate = navInfo.getAggregate();
                    // Only local, non-aggregated entries (aggregate null or SELF) are kept out of
                    // the unchecked list. A checked imported or aggregated entry such as count(x)
                    // therefore leaves plain x still offered as unchecked.
                    if (!navInfo.isImported()
                            && (aggregate == null
                                    || aggregate == Aggregate.SELF)) {
                        localCheckedAttrIds.add(navInfo.attributeId);
                    }
                }
            }

            // compose a list of unchecked attributes
            final List<NavigatedAttributeInfo> uncheckedAtts = new ArrayList<NavigatedAttributeInfo>();
            // Only children that are NavigatedAttributeInfo are considered; children of any other
            // INavigatedAttributeInfo type are skipped.
            for (final INavigatedAttributeInfo info : NavigatedAttributeInfo
                    .getNavigatedAttributeInfoContainer(entity, includeDerived, enabledImportExtraAttributes, false)
                    .getChildren()) {

                if (info instanceof NavigatedAttributeInfo) {
                    final NavigatedAttributeInfo navInfo = (NavigatedAttributeInfo) info;
                    if (!localCheckedAttrIds.contains(navInfo.attributeId)) {
                        uncheckedAtts.add(navInfo);
                    }
                }
            }

            // sort the unchecked attributes
            Collections.sort(uncheckedAtts,
                    navigatedAttributeLabelProvider.internalComparator);

            // build the dialog input
            availableAttributes.addAll(checkedAtts);
            availableAttributes.addAll(uncheckedAtts);
        }
    }

    /**
     * With sort true, the whole availableAttributes list is re-sorted in natural order, mixing
     * checked and unchecked entries. Both callers here pass false and keep checked-first order.
     */
    public static final Info getInfo(
            final IWebMLElement elem,
            final String attrName,
            final String entityIdExpr, 
            final boolean includeDerived,
            final boolean enabledImportExtraAttributes, 
            final boolean sort) {
        final Info info = new Info(elem, attrName, entityIdExpr, includeDerived, enabledImportExtraAttributes);
        if (sort) {
            sortNavigatedAttributeInfos(info.availableAttributes);
        }
        return info;
    }

    /**
     * Sorts the given list in place; the derive callback relies on this to place a new attribute
     * among the existing ones.
     */
    public static final void sortNavigatedAttributeInfos(final List<NavigatedAttributeInfo> attributes) {
        Collections.sort(attributes, new Comparator<NavigatedAttributeInfo>() {
            @Override
            public int compare(
                    final NavigatedAttributeInfo attr1, 
                    final NavigatedAttributeInfo attr2) {
                return AttributesSelectionDialog.compareNaturalNavigatedAttributeOrder(attr1, attr2);
            }
        });
    }

    @Override
    protected ImageHyperlink createImageHyperlink(final Composite parent,
            final MFPropertySection propSection, final int index) {
        // Only index 0 gets the edit link; every other index gets null.
        switch (index) {
        case 0:
            break;
        default:
            return null;
        }

        final ImageHyperlink editLink = createSelectHyperlink(parent,
                propSection);
        editLink.addHyperlinkListener(new HyperlinkAdapter() {
            @Override
            public void linkActivated(HyperlinkEvent e) {
                final IWebMLElement elem = (IWebMLElement) propSection
                        .getSingleModel();
                // With no single selected model, the link does nothing.
                if (elem == null) {
                    return;
                }

                final Info info = getInfo(elem, attrName, entityIdExpr, includeDerived, enabledImportExtraAttributes, false);
                final List<NavigatedAttributeInfo> dialogInput = info.availableAttributes;
                final List<NavigatedAttributeInfo> checkedAtts = info.checkedAtts;
                final List<String> oldCheckedAttrIds = info.oldCheckedAttrIds;
                
              
                // spawn and run the dialog
                final IEntity entity = (IEntity) elem.selectSingleElement(
                        new StringBuilder().append("id(").append(entityIdExpr)
                                .append(")").toString());
                if (entity == null) {
                    return;
                }
                // For an entity whose duration is "volatile", no extra-attributes provider is
                // passed, so importing stays off even when enabled.
                final boolean isVolatile = "volatile".equals(entity.valueOf("@duration"));
                final ExtraAttributesProvider extraAttributesProvider = enabledImportExtraAttributes && !isVolatile ?
                        new ExtraAttributesProvider(entity, includeDerived, true) : null;
                // Derived attributes are already children of the entity when they land here, so
                // this list drives both the OK path and the cancel path below.
                final List<IAttribute> createdDerivedAttributes = new ArrayList<IAttribute>();
                final AttributesSelectionDialog selDialog = new AttributesSelectionDialog(editLink.getShell(), dialogInput, extraAttributesProvider, entity) {
                    @Override
                    protected final void runDeriveAttributeButton(
                            final IEntity entityOfAttributesToDerive, 
                            final List<NavigatedAttributeInfo> dialogInput) {
                        // A null result means the name prompt was cancelled or the derivation
                        // produced nothing; the dialog is then left as it was.
                        final IAttribute attr = doRunDeriveAttributeButton(entityOfAttributesToDerive, dialogInput, this.getShell()); 
                        
                        if (attr == null) {
                            return;
                        }
                        
                        Assert.isTrue(attr != null && !createdDerivedAttributes.contains(attr));
                        
                        createdDerivedAttributes.add(attr);
                        
                        // refresh info and select the new dialog item
                        final NavigatedAttributeInfo newAttributeInfo = new NavigatedAttributeInfo(attr, false);

                        // The new info is appended to the dialog's own input list, re-sorted in
                        // natural order and set again, so it shows up in place, checked and
                        // selected.
                        dialogInput.add(newAttributeInfo);
                        sortNavigatedAttributeInfos(dialogInput);
                        setInputElements(dialogInput);
                        getViewer().setChecked(newAttributeInfo, true);
                        getViewer().setSelection(new StructuredSelection(newAttributeInfo), true);
                    }
                };
                // The id uses the runtime class name, so subclasses get their own help id, e.g.
                // "com.cyderex.ide.ui.AttributesPropertyItemDialog".
                selDialog.setHelpContextId("com.cyderex.ide.ui." + AttributesPropertyItem.this.getClass().getSimpleName() + "Dialog");
                
                // Preselects the stored ids that resolved; unresolved tokens have no info and
                // cannot be preselected.
                selDialog.setInitialElementSelections(checkedAtts);
                selDialog.setTitle(getLabelText() + " Selection");
                selDialog.setDescription("Choose attributes for '"
                        + WebMLElementLabelProvider.INSTANCE.getText(entity)
                        + "':");
                if (selDialog.open() == Window.OK) {
                    // complete creation of the newly created attributes and
                    // add the append cmd
                    final CompoundCommand compCmd = new CompoundCommand("Change " + getLabelText());

                    if(!createdDerivedAttributes.isEmpty()) {
                        for (final IAttribute addedAttr : createdDerivedAttributes) {
                            // The base preExecute runs first, then setNewAttribute hands the
                            // command the attribute that already exists, so the compound records
                            // the derived attribute instead of creating another one.
                            compCmd.add(new AddAttributeCommand(entity) {
                                @Override
                                protected void preExecute() {
                                    super.preExecute();
                                    // the derived attribute was already created while deriving it
                                    setNewAttribute(addedAttr);
                                }
                            });
                        }
                    }

                    // add the set attr cmd
                    final Object[] newCheckedAtts = selDialog.getResult();
                    final List<String> newCheckedAttrIds = new ArrayList<String>();
                    // avoids adding the same token twice
                    final Set<String> addedTokens = new HashSet<String>();
                    for(int i = 0; i < newCheckedAtts.length; i++) {
                        final NavigatedAttributeInfo navigatedAttributeInfo = (NavigatedAttributeInfo) newCheckedAtts[i];
                        final StringBuilder sb = new StringBuilder();
                        final Aggregate aggregate = navigatedAttributeInfo.getAggregate();
                        final String aggregateValue = aggregate != null ? aggregate.value : "";
                        // A token is the bare id unless the aggregate has a non-blank value. For
                        // example, aggregate value "count" and id "a1" give "count(a1)".
                        String token = navigatedAttributeInfo.getId();
                        
                        if(!StringUtils.isBlank(aggregateValue)) {
                            token = aggregateValue + '(' + token + ')';
                        }
                        if(!addedTokens.contains(token)){
                            sb.append(token);
                            addedTokens.add(token);
                        }
                        newCheckedAttrIds.add(sb.toString());
                    }
                    // List equality depends on order, so the same ids in a different order still
                    // produce a set command, while an unchanged selection produces none.
                    if (!newCheckedAttrIds.equals(oldCheckedAttrIds)) {
                        Command cmd = null;
                        // With a flag attribute the pair command gets attrName first and
                        // booleanAttrName second; the checkbox listener passes them in the
                        // opposite order.
                        if (!booleanAttrName.equals("")) {
                            cmd = new SetAttributePairCommand(elem, attrName,
                                    booleanAttrName, StringUtils.join(newCheckedAttrIds.iterator(), ' ')/* list */,
                                    null,
                                    elem.getModelId(),
                                    propSection.getEditPartViewer());
                        } else {
                            cmd = new SetAttributeCommand(elem, attrName,
                                    StringUtils.join(newCheckedAttrIds.iterator(), ' ')/* list */,
                                    elem.getModelId(),
                                    propSection.getEditPartViewer());
                        }

                        compCmd.add(cmd);
                    }

                    // The compound is empty only when nothing was derived and the token list is
                    // unchanged; in that case no change is reported.
                    if (!compCmd.isEmpty()) {
                        propSection.valueChanged(attrName, compCmd,
                                compCmd.getLabel());
                    }
                } else {
                    // On cancel, each derived attribute is taken out of its parent; a failure is
                    // logged and the loop goes on with the next one.
                    try {
                        // revert changes by removing the derived attributes 
                        for (final IAttribute attrToRemove : createdDerivedAttributes) {
                            try {
                                final MFElement parent = (MFElement) attrToRemove.getParentElement();
                                assert parent != null;
                                parent.removeChild(attrToRemove);
                            } catch (final Throwable exception) {
                                WRUIStartupPlugin.logException(exception,
                                        "com.cyderex.ide.ui");
                            }
                        }
                    } catch (final Throwable exception) {
                        WRUIStartupPlugin.logException(exception,
                                "com.cyderex.ide.ui");
                    }
                }
            }
        });
        return editLink;
    }
    
    @Override
    protected Control createPropertyControl(final Composite parent,
            final MFPropertySection propSection) {
        // The checkbox part exists only when a flag attribute is configured. The text part is
        // disabled in every case, so the list is edited only through the hyperlink.
        final boolean needCheckBox = !booleanAttrName.equals("");
        checkBox = CheckBox2.createCheckBox2(parent,
                propSection.getWidgetFactory(), needCheckBox);
        if (needCheckBox) {
            SelectionListener checkboxListener = new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent event) {
                    final Command cmd;
                    boolean newFlagValue = Boolean.valueOf(checkBox
                            .getCheckbox().getSelection());
                    final IWebMLElement elem = (IWebMLElement) propSection
                            .getSingleModel();
                    if (elem == null) {
                        return;
                    }
                    // Checking writes "true" to the flag attribute through a pair command;
                    // unchecking sets the flag attribute to null.
                    if (newFlagValue) {
                        cmd = new SetAttributePairCommand(elem,
                                booleanAttrName, attrName,
                                "true", // value
                                null, // currentValue
                                elem.getModelId(),
                                propSection.getEditPartViewer()); 
                    } else {
                        cmd = new SetAttributeCommand(elem,
                                booleanAttrName, null,
                                elem.getModelId(),
                                propSection.getEditPartViewer());
                    }
                    // The change is reported under attrName even though only the flag attribute is
                    // written.
                    propSection.valueChanged(attrName, cmd, "Change "
                            + getLabelText());
                }
            };
            checkBox.getCheckbox().addSelectionListener(checkboxListener);
        }
        checkBox.getText().setEnabled(false);
        return checkBox;
    }
    
    @Override
    protected void setEnabledCtrl(boolean ctrlEditable) {
        super.setEnabledCtrl(ctrlEditable);
        // The checkbox part is absent when no flag attribute is configured, so only the base
        // controls change then.
        if (checkBox.getCheckbox() != null) {
            checkBox.getCheckbox().setEnabled(ctrlEditable);
        }
    }

    @Override
    public void refresh(List<IMFElement> models, IMFElement model,
            IMFElement commonParent, Object data) {
        String txt = "";
        // The flag counts only when a flag attribute is configured, a model exists and its value
        // is exactly "true"; any other value shows the id list.
        final boolean flag = !booleanAttrName.equals("")
                && model != null
                && "true"
                        .equals(model.valueOf(new StringBuilder().append('@')
                                .append(booleanAttrName).toString()));
        
        if (flag) {
            txt = StringUtils.defaultIfEmpty(allAttributesLabel, "");
        } else if (model != null) {
            // The stored id list is turned into display text against the model's root element.
            txt = WebMLElementLabelProvider.INSTANCE
                    .getIdRefsValueAsText(
                            model.getRootElement()
                           ,model.valueOf(new StringBuilder().append('@')
                                   .append(attrName).toString())
                           ,null
                           ,true);
        }
        
        setText(txt, flag);
    }

    /**
     * The selection is set only when a checkbox part exists; the text is set in every case.
     */
    private void setText(final String s, final boolean flag) {
        if (checkBox.getCheckbox() != null) {
            checkBox.getCheckbox().setSelection(flag);
        }
        checkBox.getText().setText(s);
    }
    
    /**
     * Creates a new attribute on the entity, asks for its name and derives it. It returns the
     * attribute only when derivation yields a command that executes; on a cancelled prompt the
     * attribute is never added, and on other failures it is removed again and null is returned.
     */
    protected static final IAttribute doRunDeriveAttributeButton(
            final IEntity entityOfAttributesToDerive, 
            final List<NavigatedAttributeInfo> dialogInput,
            final Shell shell) {
        
        // create the attribute, ask for its name, then derive it
        final IAttribute attr = AddAttributeCommand.createNewAttribute(entityOfAttributesToDerive, false);
        
        // input
        final InputDialog inputDialog = new InputDialog(shell, "Add Derived Attribute", "Name:", attr.valueOf("@name"), null);
        if (inputDialog.open() != Window.OK) {
            return null;
        }
        
        ((MFElement) attr).setAttribute("name", StringUtils.defaultString(inputDialog.getValue()));
        
        // Stays true on an exception or a null derivation command; the finally block then removes
        // the attribute and its return null replaces any normal return.
        boolean removeAttr = true;
        try {
            ((MFElement) entityOfAttributesToDerive).addChild(attr, null);
            
            final Command derivationCmd = AttributesPropertyItem.deriveNow(attr, shell);
            if(derivationCmd != null) {
                derivationCmd.execute();
                removeAttr = false;
            }
        } catch (final Throwable exception) {
            WRUIStartupPlugin.logException(exception, "com.cyderex.ide.ui");
        } finally {
            if (removeAttr) {
                try {
                    ((MFElement) entityOfAttributesToDerive).removeChild(attr);
                } catch (final Throwable exception) {
                    WRUIStartupPlugin.logException(exception, "com.cyderex.ide.ui");
                }
                return null;
            }
        }
        return attr;
    }
    
    /**
     * Returns null when derive yields no info; otherwise it returns an unexecuted
     * SetDerivationQueryCommand, which the caller executes directly.
     */
    private static final Command deriveNow(final IAttribute attr, final Shell shell) {
        final DerivationPropertyItem.Info newInfo = DerivationPropertyItem.derive(attr, "derivationQuery", shell, true);
        if (newInfo == null) {
            return null;
        }
        return new SetDerivationQueryCommand(attr, newInfo, attr.getModelId(), null);
    }

    /**
     * Fills the attribute only when it is empty, exactly one candidate exists and that candidate's
     * id resolves to an IAttribute. The value is written with setAttribute, not through a command.
     */
    public void fill(final IMFElement element) {
        // early exit if the attribute is already set
        if (!Strings.isNullOrEmpty(element.valueOf("@" + attrName))) {
            return;
        }
        
        final Info info = getInfo((IWebMLElement) element, attrName, entityIdExpr, includeDerived, enabledImportExtraAttributes, false);
        
        // early exit if not present exactly one suggestion
        final List<NavigatedAttributeInfo> navAttrs = info.availableAttributes;
        // With nothing stored, the candidates are all of the entity's offered attributes. An
        // entity offering one attribute gets that id written; one offering two gets nothing.
        if (navAttrs == null || navAttrs.size() != 1) {
            return;
        }

        final String value = navAttrs.iterator().next().getId();
        
        // early exit if the suggested id does not refer to an attribute
        if (!(element.getElementById(value) instanceof IAttribute)) {
            return;
        }
        
        // a single suggested attribute is present in the model: use it
        Preconditions.checkArgument(!Strings.isNullOrEmpty(value));
        ((MFElement) element).setAttribute(attrName, value);
    }
}
