/*
 * Edits a script expression in a text area with content assist. The assist offers
 * `activityInstance` everywhere, `loopCount` for subprocesses and embedded subprocesses, and one
 * variable per reachable process parameter. Business-object parameters also get one field proposal
 * per property. `initProposalProvider` must run before `getScriptProposalProvider` returns
 * anything, and it builds a new provider only when the project is editable and the item is
 * enabled.
 */
package com.cyderex.bpm.ui.properties.items;

import com.cyderex.bpm.core.BPMHelper;
import com.cyderex.bpm.core.bo.BOException;
import com.cyderex.bpm.core.bo.BOHelper;
import com.cyderex.bpm.core.bo.BOProperty;
import com.cyderex.bpm.core.bo.BORoot;
import com.cyderex.bpm.model.IBPMElement;
import com.cyderex.bpm.model.IEmbeddedSubprocess;
import com.cyderex.bpm.model.IExpression;
import com.cyderex.bpm.model.IFlowConnector;
import com.cyderex.bpm.model.IParameter;
import com.cyderex.bpm.model.IParameters;
import com.cyderex.bpm.model.ISubprocess;
import com.cyderex.bpm.ui.BPMImages;
import com.cyderex.bpm.ui.dialogs.condparams.ProcessParametersDropDown;
import com.cyderex.bpm.ui.viewers.BPMElementLabelProvider;
import com.cyderex.commons.lang.ClassHelper;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.MFImages;
import com.cyderex.commons.mf.ui.editors.script.ScriptProposalProvider;
import com.cyderex.commons.mf.ui.editors.script.assistant.IScriptProposalProvider;
import com.cyderex.commons.mf.ui.editors.script.assistant.MethodProposal;
import com.cyderex.commons.mf.ui.editors.script.assistant.VariableProposal;
import com.cyderex.commons.mf.ui.editors.script.helpers.ScriptKind;
import com.cyderex.commons.mf.ui.editors.script.helpers.TemplateEditorHelper;
import com.cyderex.commons.mf.ui.properties.AbstractTextAreaPropertyItem;
import com.cyderex.commons.mf.ui.properties.MFPropertySection;
import com.cyderex.commons.mf.ui.viewers.AbstractMFElementLabelProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.eclipse.swt.graphics.Image;

public class ScriptPropertyItem extends AbstractTextAreaPropertyItem{
  /**
   * Filled in the static block, then replaced by an unmodifiable view.
   */
  private static Set<VariableProposal> BASE_VARS = new HashSet<VariableProposal>();
  private static Set<VariableProposal> LOOP_VARS = new HashSet<VariableProposal>();
  
  static{
    BASE_VARS.add(
      new VariableProposal(
        "activityInstance",
        "java.lang.Object", 
        "The current activity instance persistent object",
        MFImages.get(MFImages.Key.VARIABLE)
      )
    );
    // From here on, adding through `BASE_VARS` throws `UnsupportedOperationException`.
    BASE_VARS = Collections.unmodifiableSet(BASE_VARS); 
    
    LOOP_VARS.add(
      new VariableProposal(
        "loopCount",
        Integer.class.getName(), 
        "The current loop count (zero based)",
        MFImages.get(MFImages.Key.VARIABLE)
      )
    );
  }
  
  /**
   * Null until `initProposalProvider` runs, and null whenever assist is not allowed.
   */
  private IScriptProposalProvider proposalProvider;

  public ScriptPropertyItem(String labelText, int externalEditorsCount) {
    super(labelText, "Expression", "script", false, externalEditorsCount);
    setHelpId("com.cyderex.bpm.ui.ScriptDialog");
  }

  protected AbstractMFElementLabelProvider getMFElementLabelProvider() {
    return BPMElementLabelProvider.INSTANCE;
  }

  protected Class<? extends IMFElement> getTextNodePublicType() {
    return IExpression.class;
  }

  protected void moveToFileLinkRun(MFPropertySection propSection) {
  }

  protected IScriptProposalProvider getScriptProposalProvider() {
    return proposalProvider;
  }

  /**
   * Each call builds a new list: base variables, loop variables for subprocess kinds, then
   * parameters. The list is sorted and captured by the returned provider.
   */
  public static final ScriptProposalProvider createScriptProposalProvider(IBPMElement model) {
    final List<VariableProposal> vars = new ArrayList<VariableProposal>();
    vars.addAll(BASE_VARS);
    if (model instanceof ISubprocess || model instanceof IEmbeddedSubprocess){
      vars.addAll(LOOP_VARS);
    }
    vars.addAll(getParameterProposals(model));
    // Sorted by `VariableProposal`'s own ordering, so proposals appear in that order regardless of
    // source.
    Collections.sort(vars);
    ScriptProposalProvider proposalProvider = new ScriptProposalProvider(ScriptKind.GENERIC) {
      public List<VariableProposal> getVariableProposals() {
        return vars;
      }
    };
    return proposalProvider;
  }

  
  /**
   * Returns only the base variables, without the loop or parameter ones.
   */
  protected Set<VariableProposal> getVariables() {
    return BASE_VARS;
  }

  public void initProposalProvider(IBPMElement model, boolean isEditableProject) {
    if (isEditableProject && isEnabled()) {
      proposalProvider = createScriptProposalProvider(model);
    } else {
      proposalProvider = null;
    }
  }  

  private static List<VariableProposal> getParameterProposals(IBPMElement model) {
    List<VariableProposal> vars = new ArrayList<VariableProposal>();
    // A flow connector offers the parameters of its parent element.
    if (model instanceof IFlowConnector) {
      model = (IBPMElement) model.getParentElement();
    }
    // A set, so a parameter reachable both from the drop-down and from the attribute is proposed
    // once.
    Set<IParameter> parameters = new HashSet<IParameter>(ProcessParametersDropDown.getAvailableParameters(model));
    // Subprocesses add all the pool's parameters. Other elements add only the parameters listed by
    // id in their "parameters" attribute.
    if (model instanceof ISubprocess || model instanceof IEmbeddedSubprocess) {
      IParameters poolParams = model.getPool().getParameters();
      if (poolParams != null) {
        parameters.addAll(poolParams.getParameterList());
      }
    } else {
      String[] paramIds = StringUtils.split(model.valueOf("@parameters"));
      if (paramIds != null) {
        for (String paramId : paramIds) {
          // Each listed id is cast to `IParameter`.
          IParameter param = (IParameter) model.getElementById(paramId);
          // skip references to parameters that no longer exist
          if (param != null) {
            parameters.add(param);
          }
        }
      }
    }
    for (IParameter parameter : parameters) {
      // Spaces become underscores, so "Order Total" is proposed as "Order_Total".
      String parameterName = StringUtils.replace(parameter.valueOf("@name"), " ", "_");
      String businessObject = parameter.valueOf("@businessObject");
      String type = null;
      BORoot boRoot = null;
      Image image = null;
      // A parameter without a business object uses its own "type" attribute and the plain
      // parameter image.
      if (StringUtils.isBlank(businessObject)) {
        type = parameter.valueOf("@type");
        image = BPMImages.get(BPMImages.Key.PARAMETER);
      } else {
        // A resolved business object gives a type such as "com.cyderex.webapp." plus a valid
        // class name. On BOException the type falls back to "Object", and boRoot stays null, so no
        // fields are offered.
        try {
          boRoot = BOHelper.getBOByUUID(businessObject);
          type = "com.cyderex.webapp." + ClassHelper.toValidClassName(boRoot.getBOName());
        } catch (BOException e) {
          type = "Object";
        }
        image = BPMImages.get(BPMImages.Key.BUSINESS_OBJECT_PARAMETER);
      }
      VariableProposal varProposal = TemplateEditorHelper.getVariableProposal(parameterName, type, null, image);
      // Each business-object property becomes a field under the parameter variable, named by a
      // valid field name.
      if (boRoot != null) {
        for (BOProperty property : boRoot.getPropertyList()) {
          String fieldName = ClassHelper.toValidFieldName(property.getName());
          type = BPMHelper.getWebMLType(property.getType());
          // Blob properties map to `RTXBLOBData`. Other types go through `getJavaType` with a
          // leading "java.lang." removed, so "java.lang.String" becomes "String".
          if ("blob".equals(type)) {
            type = "com.cyderex.rtx.RTXBLOBData"; 
          } else {
            type = StringUtils.removeStart(ClassHelper.getJavaType(type), "java.lang.");
          }
          MethodProposal mp = TemplateEditorHelper.getFieldProposal(fieldName, type, null);
          mp.setImage(BPMImages.get(BPMImages.Key.BUSINESS_OBJECT_PROPERTY));
          varProposal.addMethodProposal(mp);
        }
      }
      vars.add(varProposal);
    }
    return vars;
  }

}
