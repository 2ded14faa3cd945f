package com.cyderex.commons.mf.ui.editors.script.assistant;

import java.util.List;

/**
 * Provider of proposal that do not relate with runtime
 * 
 */
public interface IProposalProvider {
  /**
   * Proposals that do not depend on runtime classpath information.
   */
  List<TextProposal> getTextProposals();

  void addTextProposal(TextProposal proposal);

  void sortProposals();
}
