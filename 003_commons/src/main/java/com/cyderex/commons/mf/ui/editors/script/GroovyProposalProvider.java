/*
 * Supplies content-assist proposals for Groovy scripts of one script kind, loaded from
 * configuration files of the com.cyderex.commons.mf.ui bundle at construction. Inner proposals
 * come from every *.inner config and member proposals from Members.config. Each element is kept
 * only if it is accepted for the script kind. Accepted elements land in three lists that callers
 * read directly or extend through the add methods. sortProposals orders the three lists after the
 * base class sorts its own, and runtime proposals are always an empty list.
 */
package com.cyderex.commons.mf.ui.editors.script;

import com.cyderex.commons.mf.ui.editors.script.assistant.IGroovyProposalProvider;
import com.cyderex.commons.mf.ui.editors.script.assistant.IProposal;
import com.cyderex.commons.mf.ui.editors.script.assistant.InnerProposal;
import com.cyderex.commons.mf.ui.editors.script.assistant.MethodProposal;
import com.cyderex.commons.mf.ui.editors.script.assistant.VariableProposal;
import com.cyderex.commons.mf.ui.editors.script.helpers.ScriptKind;
import com.cyderex.commons.mf.ui.editors.script.helpers.TemplateEditorHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.dom4j.Element;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;

class GroovyProposalProvider extends BasicProposalProvider
  implements IGroovyProposalProvider
{
  /**
   * The getters return these lists themselves, not copies, so additions by callers are visible
   * here.
   */
  private List<InnerProposal> innerProposals = new ArrayList<>();
  private List<MethodProposal> functionProposals = new ArrayList<>();
  private List<VariableProposal> variableProposals = new ArrayList<>();
  protected final ScriptKind scriptKind;

  public GroovyProposalProvider(ScriptKind scriptKind) {
    this.scriptKind = scriptKind;
    // Loading runs in the constructor and filters by scriptKind, so scriptKind has to be assigned
    // first.
    loadInnerProposals("com.cyderex.commons.mf.ui", "GroovyEditors");
    loadMemberProposals("com.cyderex.commons.mf.ui", "GroovyEditors");
  }

  public List<IProposal> getRuntimeProposals(IDocument doc, int position, IClasspathInfo classpathInfo) throws BadLocationException
  {
    return new ArrayList<>(0);
  }

  public List<InnerProposal> getInnerProposals() {
    return this.innerProposals;
  }

  public List<MethodProposal> getFunctionProposals() {
    return this.functionProposals;
  }

  public List<VariableProposal> getVariableProposals() {
    return this.variableProposals;
  }

  public IClasspathEntry[] getClasspathEntries() {
    return null;
  }

  public void sortProposals() {
    super.sortProposals();
    Collections.sort(this.functionProposals);
    Collections.sort(this.innerProposals);
    Collections.sort(this.variableProposals);
  }

  public final void addInnerProposal(InnerProposal proposal) {
    this.innerProposals.add(proposal);
  }

  public final void addFunctionProposal(MethodProposal proposal) {
    this.functionProposals.add(proposal);
  }

  public final void addVariableProposal(VariableProposal proposal) {
    this.variableProposals.add(proposal);
  }

  protected void loadInnerProposals(String bundleID, String path)
  {
    // Each child element of each matching config is one candidate inner proposal.
    for (Element conf : readProposalConfigs(bundleID, path, "*.inner"))
      for (Element element : (List<Element>) conf.elements())
        if (TemplateEditorHelper.acceptProposal(this.scriptKind, element))
          addInnerProposal(TemplateEditorHelper.getInnerProposal(element));
  }

  protected void loadMemberProposals(String bundleID, String path)
  {
    Element conf = readProposalConfig(bundleID, path, "Members.config");
    // A missing Members.config leaves the member lists empty. Only Variable and Function children
    // are read. An accepted element named Variable becomes a variable proposal; any other accepted
    // element becomes a function proposal.
    if (conf != null)
      for (Element element : (List<Element>) conf.selectNodes("Variable|Function"))
        if (TemplateEditorHelper.acceptProposal(this.scriptKind, element)) {
          if ("Variable".equals(element.getName()))
            addVariableProposal(TemplateEditorHelper.getVariableProposal(element));
          else
            addFunctionProposal(TemplateEditorHelper.getFunctionProposal(element));
        }
  }
}
