package com.cyderex.commons.mf.ui.editors.script.assistant;

import java.util.List;

/**
 * Provider of proposal for script editor
 * 
 */
public interface IScriptProposalProvider extends IGroovyProposalProvider {
  /**
   * Directive proposals specific to the script editor.
   */
  List<InnerProposal> getScriptDirectiveProposals();
}
