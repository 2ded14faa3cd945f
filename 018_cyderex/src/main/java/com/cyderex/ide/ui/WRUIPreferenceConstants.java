/*
 * Declares the preference keys for modeling defaults, template editor colours, runtime crypt and
 * digest lists, the updates-dialog flag and user variables, and registers their default values in
 * an Eclipse IPreferenceStore. initializeDefaultValues only calls setDefault, so values a user has
 * saved keep priority, and setToDefault falls back to what is set here. Name prefixes for model
 * element types are keyed by the interface's fully qualified name through getPrefixPreferenceName,
 * which callers must also use to read them. Warning severities get one key per WarningType
 * constant. WRVariablesUtils reads and writes the VAR_NAMES and VAR_VALUE_PREFIX keys.
 */
package com.cyderex.ide.ui;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.editors.script.ITemplateColorConstants;
import com.cyderex.ide.model.IAlternative;
import com.cyderex.ide.model.IArea;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.IBPMResource;
import com.cyderex.ide.model.IConditionExpression;
import com.cyderex.ide.model.IContentModule;
import com.cyderex.ide.model.IContentUnit;
import com.cyderex.ide.model.IContextParameter;
import com.cyderex.ide.model.ICustomLinkPropagations;
import com.cyderex.ide.model.IDatabase;
import com.cyderex.ide.model.IDatabaseConfiguration;
import com.cyderex.ide.model.IDeploymentConfiguration;
import com.cyderex.ide.model.IDeploymentPlan;
import com.cyderex.ide.model.IDeploymentTask;
import com.cyderex.ide.model.IEntity;
import com.cyderex.ide.model.IHybridModule;
import com.cyderex.ide.model.IJob;
import com.cyderex.ide.model.IKOLink;
import com.cyderex.ide.model.ILink;
import com.cyderex.ide.model.ILinkParameter;
import com.cyderex.ide.model.ILinkSequence;
import com.cyderex.ide.model.ILinkedResource;
import com.cyderex.ide.model.ILocale;
import com.cyderex.ide.model.IMasterPage;
import com.cyderex.ide.model.IModulePackage;
import com.cyderex.ide.model.IModuleView;
import com.cyderex.ide.model.IOKLink;
import com.cyderex.ide.model.IOperationGroup;
import com.cyderex.ide.model.IOperationModule;
import com.cyderex.ide.model.IOperationUnit;
import com.cyderex.ide.model.IPackage;
import com.cyderex.ide.model.IPage;
import com.cyderex.ide.model.IPort;
import com.cyderex.ide.model.IProperty;
import com.cyderex.ide.model.IRelationship;
import com.cyderex.ide.model.IRelationshipRole;
import com.cyderex.ide.model.IRelationshipRole1;
import com.cyderex.ide.model.IRelationshipRole2;
import com.cyderex.ide.model.IRunningProfile;
import com.cyderex.ide.model.ISMTPServer;
import com.cyderex.ide.model.ISMTPServerConfiguration;
import com.cyderex.ide.model.IServiceDataProvider;
import com.cyderex.ide.model.IServiceView;
import com.cyderex.ide.model.ISiteView;
import com.cyderex.ide.model.ISubType;
import com.cyderex.ide.model.ISubUnit;
import com.cyderex.ide.model.ISubVRule;
import com.cyderex.ide.model.ITrigger;
import com.cyderex.ide.model.IVRule;
import com.cyderex.ide.model.IVariable;
import com.cyderex.ide.model.IWebServiceProvider;
import com.cyderex.ide.ui.preferences.WarningType;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.graphics.RGB;

public class WRUIPreferenceConstants
{
    
    /**
     * Holds a locale string in the underscore form, such as the default "en_US".
     */
    public final static String MODELING_LOCALE = "MODELING_LOCALE";
    /**
     * These three MIME type keys each hold one newline-separated string, one type per line.
     */
    public final static String MODELING_BLOB_MIME_TYPES = "MODELING_BLOB_MIME_TYPES";
    public final static String MODELING_STRING_MIME_TYPES = "MODELING_STRING_MIME_TYPES";
    public final static String MODELING_URL_MIME_TYPES = "MODELING_URL_MIME_TYPES";
    /**
     * Boolean preference, true by default.
     */
    public final static String MODELING_LAYOUT_UNIT_AUTOPLACEMENT = "MODELING_LAYOUT_UNIT_AUTOPLACEMENT";
    public final static String MODELING_SHOW_URL_KEYWORDS = "MODELING_SHOW_URL_KEYWORDS";
    public final static String ENABLE_OLD_VALIDATION_FRAMEWORK = "ENABLE_OLD_VALIDATION_FRAMEWORK";
    
    public final static String TEMPLATE_SCRIPT_COLOR = "TEMPLATE_SCRIPT_COLOR"; //$NON-NLS-1$
    public final static String TEMPLATE_EXPR_COLOR = "TEMPLATE_EXPR_COLOR"; //$NON-NLS-1$
    public final static String TEMPLATE_ATTRIBUTE_COLOR = "TEMPLATE_ATTRIBUTE_COLOR"; //$NON-NLS-1$
    public final static String TEMPLATE_DIRECTIVE_COLOR = "TEMPLATE_DIRECTIVE_COLOR"; //$NON-NLS-1$
    public final static String TEMPLATE_GENERATION_TAG_COLOR = "TEMPLATE_GENERATION_TAG_COLOR"; //$NON-NLS-1$
    public final static String TEMPLATE_JSP_TAG_COLOR = "TEMPLATE_JSP_TAG_COLOR"; //$NON-NLS-1$
    public final static String TEMPLATE_STRING_COLOR = "TEMPLATE_STRING_COLOR"; //$NON-NLS-1$
    public final static String TEMPLATE_TEXT_COLOR = "TEMPLATE_TEXT_COLOR";
    
    /**
     * Saved values are found by the string value, not the constant name, so changing
     * "RUNTIME_CRYPTALGORITHMS" would lose values already stored under it.
     */
    public final static String RUNTIME_CRYPT_ALGORITHMS = "RUNTIME_CRYPTALGORITHMS"; //$NON-NLS-1$
    public final static String RUNTIME_DIGEST_PROVIDERS = "RUNTIME_DIGEST_PROVIDERS"; //$NON-NLS-1$

    public final static String SHOW_AUTOMATICALLY_WR_UPDATES_DIALOG = "SHOW_AUTOMATICALLY_WR_UPDATES_DIALOG";

    /**
     * Holds the user variable names joined by "|"; WRVariablesUtils reads and rewrites it.
     */
    public static final String VAR_NAMES = "VAR_NAMES";
    /**
     * Per-variable value key is this prefix plus the name, e.g. "VAR_VALUE.deploy_loc".
     */
    public static final String VAR_VALUE_PREFIX = "VAR_VALUE.";
    
    /**
     * Registers defaults on the given store, which must not be null; it changes no value the user
     * has already saved.
     */
    public final static void initializeDefaultValues(IPreferenceStore store)
    {
        store.setDefault(MODELING_LOCALE, "en_US");
        
        // Each prefix key is built by getPrefixPreferenceName. For example, IEntity gets the key
        // "MODELING_com.cyderex.ide.model.IEntity_PREFIX" with default "ent".
        setDefaultPrefix(IAlternative.class, "alt", store);
        setDefaultPrefix(IArea.class, "area", store);
        setDefaultPrefix(IAttribute.class, "att", store);
        setDefaultPrefix(IConditionExpression.class, "cexpr", store);
        setDefaultPrefix(IContextParameter.class, "ctx", store);
        setDefaultPrefix(IContentModule.class, "ctm", store);
        setDefaultPrefix(ICustomLinkPropagations.class, "lnpr", store);
        setDefaultPrefix(IDatabase.class, "db", store);
        setDefaultPrefix(IDatabaseConfiguration.class, "dbconf", store);
        setDefaultPrefix(IDeploymentConfiguration.class, "conf", store);
        setDefaultPrefix(IDeploymentPlan.class, "dpp", store);
        setDefaultPrefix(IDeploymentTask.class, "dpt", store);
        setDefaultPrefix(IEntity.class, "ent", store);
        setDefaultPrefix(IKOLink.class, "kln", store);
        setDefaultPrefix(IJob.class, "job", store);
        setDefaultPrefix(IHybridModule.class, "hym", store);
        setDefaultPrefix(ILinkedResource.class, "lr", store);
        setDefaultPrefix(ILinkSequence.class, "lnseq", store);
        setDefaultPrefix(ILinkParameter.class, "par", store);
        setDefaultPrefix(ILink.class, "ln", store);
        setDefaultPrefix(ILocale.class, "lcl", store);
        setDefaultPrefix(IMasterPage.class, "mpage", store);
        setDefaultPrefix(IModulePackage.class, "mpkg", store);
        setDefaultPrefix(IModuleView.class, "mov", store);
        setDefaultPrefix(IOKLink.class, "oln", store);
        setDefaultPrefix(IOperationGroup.class, "opg", store);
        setDefaultPrefix(IOperationModule.class, "opm", store);
        setDefaultPrefix(IPackage.class, "pkg", store);
        setDefaultPrefix(IPage.class, "page", store);
        setDefaultPrefix(IPort.class, "port", store);
        setDefaultPrefix(IProperty.class, "prop", store);
        setDefaultPrefix(IRelationship.class, "rel", store);
        setDefaultPrefix(IRelationshipRole.class, "role", store);
        setDefaultPrefix(IServiceView.class, "wsv", store);
        setDefaultPrefix(ISiteView.class, "sv", store);
        setDefaultPrefix(ISMTPServer.class, "smtp", store);
        setDefaultPrefix(ISMTPServerConfiguration.class, "smtpc", store);
        setDefaultPrefix(ISubType.class, "sbt", store);
        setDefaultPrefix(ITrigger.class, "trg", store);
        setDefaultPrefix(IVariable.class, "var", store);
        setDefaultPrefix(IWebServiceProvider.class, "wsp", store);
        setDefaultPrefix(IServiceDataProvider.class, "sdp", store);
        setDefaultPrefix(IBPMResource.class, "bpmr", store);
        setDefaultPrefix(IRunningProfile.class, "rp", store);
        // the types bound by their place in the tree, which a paste or a conversion asks by type
        setDefaultPrefix(IContentUnit.class, "cu", store);
        setDefaultPrefix(IOperationUnit.class, "opu", store);
        setDefaultPrefix(ISubUnit.class, "sub", store);
        setDefaultPrefix(IVRule.class, "vr", store);
        setDefaultPrefix(ISubVRule.class, "svr", store);
        
        // Unit auto-placement is on by default, while URL keywords and the old validation
        // framework are off.
        store.setDefault(MODELING_LAYOUT_UNIT_AUTOPLACEMENT, true);

        store.setDefault(MODELING_SHOW_URL_KEYWORDS, false);
        
        store.setDefault(ENABLE_OLD_VALIDATION_FRAMEWORK, false);
        
        // The adjacent literals join into one string, so each "\n" separates one MIME type from
        // the next, giving eleven blob types.
        store.setDefault(MODELING_BLOB_MIME_TYPES, "image\nimage/gif\nimage/jpg\n" +
                "image/png\napplication/doc\napplication/pdf\napplication/x-shockwave-flash\n" +
                "application/zip\naudio/mpeg\nvideo/mpeg\nvideo/quicktime");
        
        store.setDefault(MODELING_STRING_MIME_TYPES, "text/plain\ntext/html\n");
        
        store.setDefault(MODELING_URL_MIME_TYPES, "url\nemail\nmail");
        
        // Each WarningType gets a key equal to its enum name() with its default severity's
        // toString() as value; renaming a constant orphans any severity saved under the old name.
        WarningType []warningtypes = WarningType.values();
        for (WarningType warningType : warningtypes)
        {
           store.setDefault(warningType.name(), warningType.getDefaultSeverity().toString());
        }
        
        // Each template colour default is stored as a "red,green,blue" string built by
        // getRGBString from ITemplateColorConstants.
        store.setDefault(TEMPLATE_SCRIPT_COLOR, getRGBString(ITemplateColorConstants.SCRIPT)); //$NON-NLS-1$
        store.setDefault(TEMPLATE_EXPR_COLOR, getRGBString(ITemplateColorConstants.EXPR)); //$NON-NLS-1$
        store.setDefault(TEMPLATE_ATTRIBUTE_COLOR, getRGBString(ITemplateColorConstants.ATTRIBUTE)); //$NON-NLS-1$
        store.setDefault(TEMPLATE_DIRECTIVE_COLOR, getRGBString(ITemplateColorConstants.DIRECTIVE)); //$NON-NLS-1$
        store.setDefault(TEMPLATE_GENERATION_TAG_COLOR, getRGBString(ITemplateColorConstants.GENERATION_TAG)); //$NON-NLS-1$
        store.setDefault(TEMPLATE_JSP_TAG_COLOR, getRGBString(ITemplateColorConstants.JSP_TAG)); //$NON-NLS-1$
        store.setDefault(TEMPLATE_STRING_COLOR, getRGBString(ITemplateColorConstants.STRING)); //$NON-NLS-1$
        store.setDefault(TEMPLATE_TEXT_COLOR, getRGBString(ITemplateColorConstants.TEXT)); //$NON-NLS-1$
            
        // The crypt list is "label=class" entries joined by "|" with no trailing separator; the
        // three appends give three entries.
        StringBuffer buf = new StringBuffer();
        buf.append("DES3 Unicode=com.cyderex.rtx.core.DES3UnicodeCryptImplementation|"); //$NON-NLS-1$
        buf.append("Nullable DES3 Unicode=com.cyderex.rtx.core.NullableDES3UnicodeCryptImplementation|"); //$NON-NLS-1$
        buf.append("DES3=com.cyderex.rtx.core.DESCryptImplementation"); //$NON-NLS-1$
        store.setDefault(RUNTIME_CRYPT_ALGORITHMS, buf.toString());
        // A fresh buffer is needed here, otherwise the digest provider list would start with the
        // crypt entries.
        buf = new StringBuffer();
        buf.append("SUN JCE=com.sun.crypto.provider.SunJCE"); //$NON-NLS-1$
        store.setDefault(RUNTIME_DIGEST_PROVIDERS, buf.toString());
        
        store.setDefault(SHOW_AUTOMATICALLY_WR_UPDATES_DIALOG, true);
    }

    /**
     * Stores the prefix default under the key getPrefixPreferenceName derives, so setting and
     * reading a prefix always agree.
     */
    private static void setDefaultPrefix(Class<? extends IMFElement> publicType, String value, IPreferenceStore store)
    {
       store.setDefault(getPrefixPreferenceName(publicType), value);
    }
     
    /**
     * IRelationshipRole1 and IRelationshipRole2 are redirected to IRelationshipRole's key, so both
     * share one setting and the "role" default; any other type gets "MODELING_" + its fully
     * qualified name + "_PREFIX", and a type with no setDefaultPrefix call above has no default
     * here.
     */
    public static final String getPrefixPreferenceName(Class<? extends IMFElement> publicType)
    {
        if (publicType == IRelationshipRole1.class || publicType == IRelationshipRole2.class)
           return getPrefixPreferenceName(IRelationshipRole.class);
        
        return "MODELING_" + publicType.getName() + "_PREFIX";
    }
    
    /**
     * Gives decimal components separated by commas, with no spaces and no alpha, e.g. RGB(255, 0,
     * 128) becomes "255,0,128".
     */
    private static String getRGBString(RGB RGBColor)
    {
        return Integer.toString(RGBColor.red) + "," + 
        		Integer.toString(RGBColor.green) + "," +
        		Integer.toString(RGBColor.blue);
    }
    
}
