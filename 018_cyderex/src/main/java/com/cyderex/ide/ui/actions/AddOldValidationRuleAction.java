/*
 * Adds a legacy custom validation rule sub-unit to the selected unit, and decides whether legacy
 * validation rules should be offered at all. The action is enabled only when the selection has a
 * unit property holder and its root passes enableOldValidationRules. That check looks at the
 * project type, a plugin preference, and whether the model already contains legacy rule tags.
 * run() wraps the selection in an AddSubUnitCommand and executes it on the part's command stack.
 * OldValidationRule is a placeholder IValidationRule that carries only a label and a
 * back-reference to the action.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.actions.LazySelectionAction;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.commons.eclipse.core.resources.BundleEntry;
import com.cyderex.ide.components.core.IComponentsProject;
import com.cyderex.ide.components.core.model.validation.ISelector;
import com.cyderex.ide.components.core.model.validation.ISubElement;
import com.cyderex.ide.components.core.model.validation.IValidationProperty;
import com.cyderex.ide.components.core.model.validation.IValidationRule;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.commands.units.AddSubUnitCommand;
import com.cyderex.ide.units.core.ISubUnitType;
import com.cyderex.mf.core.IModelDocument;
import com.cyderex.mf.core.IModelElement;
import com.cyderex.mf.core.IModelProperty;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.dom4j.QName;
import org.eclipse.core.resources.IFolder;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.ui.IWorkbenchPart;

public class AddOldValidationRuleAction extends LazySelectionAction {

    /**
     * Tag names looked up in the root element. Any element with one of these tags counts as use of
     * the legacy validation framework. The set is wrapped unmodifiable.
     */
    public static final  Set<String> OLD_VALIDATION_RULE_TAGS;
    
    static { 
        Set<String> src = new HashSet<String>();
        src.add("ValidationRule");
        src.add("CheckValidation");
        OLD_VALIDATION_RULE_TAGS = Collections.unmodifiableSet(src);
    }

    /**
     * A second group of tag names, checked exactly like the first set.
     */
    public static final  Set<String> NEW_OLD_CUSTOM_VALIDATION_RULE_TAGS;
    static { 
        Set<String> src = new HashSet<String>();
        src.add("OldFieldCustomValidationRule");
        src.add("OldUnitCustomValidationRule");
        NEW_OLD_CUSTOM_VALIDATION_RULE_TAGS = Collections.unmodifiableSet(src);
    }

    private final ISubUnitType subUnitType;
    /**
     * Created once per action with a fixed label and exposed publicly.
     */
    public final OldValidationRule oldValidationRule;

    public AddOldValidationRuleAction(IWorkbenchPart part, ISubUnitType subUnitType) {
        super(part);
        this.subUnitType = subUnitType;
        this.oldValidationRule = new OldValidationRule(this, "Custom Validation Rule (before 6.1)");
    }

    @Override
    @SuppressWarnings("unchecked")
    protected boolean calculateEnabled() {
        IMFElement base = SelectionHelper.getModelElement(getSelection(), true);
        // Disabled when the selected element has no unit property holder. If a holder exists, base
        // is dereferenced to reach its root.
        if (UnitHelper.getUnitPropertyHolder(base)==null) return false;
        return enableOldValidationRules(base.getRootElement());
    }

    public static boolean enableOldValidationRules(IMFRootElement base) {
        // This overload honours the tool preference.
        return enableOldValidationRules(base, false);
    }
        
    @SuppressWarnings("unchecked")
    public static boolean enableOldValidationRules(IMFRootElement root, boolean ignoreToolPreference) {

        // A root that is not a web project, including null, never enables legacy rules, whatever
        // the preference says.
        if (!(root instanceof IWebProject)) return false;
        // When the preference is on and not ignored, the action is enabled without scanning the
        // model. With ignoreToolPreference true, only the tag scan decides.
        if (!ignoreToolPreference && WRUIPlugin.getDefault().getPreferenceStore().getBoolean("ENABLE_OLD_VALIDATION_FRAMEWORK")) return true;
        
        // A null or empty result for a tag counts as no use. The first non-empty lookup returns
        // true.
        for (String tag : OLD_VALIDATION_RULE_TAGS) { 
            Set<IMFElement> es = root.getElementsByQName(tag);
            if (es != null && !es.isEmpty()) return true;
        }

        for (String tag : NEW_OLD_CUSTOM_VALIDATION_RULE_TAGS) { 
            Set<IMFElement> es = root.getElementsByQName(tag);
            if (es != null && !es.isEmpty()) return true;
        }
        // Example: with the preference off and no element tagged with any of the four names, the
        // result is false.
        return false;
    }
    
    @Override
    public void run() {
        // run expects the selected element to be an IWebMLElement and the part to be an
        // MFGraphEditor. Otherwise these casts throw ClassCastException.
        AddSubUnitCommand cmd = new AddSubUnitCommand((IWebMLElement) SelectionHelper.getModelElement(getSelection(), true), subUnitType);
        cmd.setEditor((MFGraphEditor) getWorkbenchPart());
        // Running the command through the part's command stack makes the addition undoable.
        getWorkbenchPart().getAdapter(CommandStack.class).execute(cmd);
    }

    public static final class OldValidationRule implements IValidationRule {
        public final AddOldValidationRuleAction action;
        private final String label; 
        public OldValidationRule(AddOldValidationRuleAction action, String label) {
            this.action = action;
            this.label = label;
        }
        
        @Override
        public String getIdPrefix() { return null; }
        @Override
        public String getNamePrefix() { return null; }
        @Override
        public String getLabel() { return label; }
        /**
         * The normalized getters delegate to the plain ones, so they are null too, except the
         * label.
         */
        @Override
        public String getNormalizedIdPrefix() { return getIdPrefix(); }
        @Override
        public String getNormalizedNamePrefix() { return getNamePrefix(); }
        @Override
        public String getNormalizedLabel() { return getLabel(); }
        @Override
        public List<IValidationProperty> getPropertyList() { return null; }
        @Override
        public <T extends IValidationProperty> List<T> getPropertyList(Class<T> type) { return null; }
        @Override
        public ISubElement getSubElement(String name) { return null; }
        @Override
        public List<ISubElement> getSubElementList() { return null; }
        @Override
        public List<ISelector> getSelectorList() { return null; }
        @Override
        public IValidationRule getValidationRule() { return null; }
        @Override
        public Class<? extends IModelElement> getPublicType() { return null; }
        @Override
        public IModelDocument getDocument() { return null; }
        @Override
        public IModelElement getParentElement() { return null; }
        @Override
        public IModelElement selectSingle(String xpathExpr) { return null; }
        @Override
        public List<IModelElement> select(String xpathExpr) { return null; }
        @Override
        public String valueOf(String xpathExpr) { return null; }
        @Override
        public String getStringValue(Class<? extends IModelProperty> prop) { return null; }
        @Override
        public String getText() { return null; }
        @Override
        public String getType() { return null; }
        @Override
        public String getUnitContexts() { return null; }
        @Override
        public IFolder getWorkspaceFolder() { return null; }
        @Override
        public BundleEntry getBundleEntry() { return null; }
        @Override
        public String getName() { return null; }
        @Override
        public IComponentsProject getProject() { return null; }
        public List<IModelElement> children(QName qname) { return null; }
    }

}
