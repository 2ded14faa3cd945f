/*
 * Extends the Groovy provider with registration and lookup for three groups of tag proposals:
 * generation, runtime and DSL. It also covers outer proposals computed for a given document and
 * template directive proposals.
 */
package com.cyderex.commons.mf.ui.editors.script.assistant;

import java.util.List;

import org.eclipse.jface.text.IDocument;

public interface ITemplateProposalProvider extends IGroovyProposalProvider {
  void registerGenerationTagProposal(TagProposal tag);

  void registerRuntimeTagProposal(TagProposal tag);

  void registerDslTagProposal(TagProposal tag);
  
  List<TagProposal> getGenerationTagProposals();
  
  List<TagProposal> getRuntimeTagProposals();
  
  List<TagProposal> getDslTagProposals();
  
  List<OuterProposal> getOuterProposals(IDocument doc);
  
  List<OuterProposal> getTemplateDirectiveProposals();
      
  void registerOuterProposal(OuterProposal proposal);
}
