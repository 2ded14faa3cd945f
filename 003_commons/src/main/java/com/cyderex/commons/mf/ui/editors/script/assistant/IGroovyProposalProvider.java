/*
 * Extends the plain text proposal provider with the sources Groovy completion reads on each
 * request. These are runtime proposals computed for a document offset and classpath info, and
 * mutable lists of inner templates, functions and variables. It also exposes the classpath entries
 * used for lookups.
 */
package com.cyderex.commons.mf.ui.editors.script.assistant;

import com.cyderex.commons.mf.ui.editors.script.IClasspathInfo;

import java.util.List;

import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;

/**
 * Provider of proposal that returns proposals that relate with runtime
 * 
 */
public interface IGroovyProposalProvider extends IProposalProvider {
  /**
   * Called with the caret offset. Runtime VariableProposals are treated as variables,
   * MethodProposals as functions, and any other proposal as an inner proposal.
   */
  List<IProposal> getRuntimeProposals(IDocument doc, int offest,
      IClasspathInfo packageEntryHelper) throws BadLocationException;
  
  List<InnerProposal> getInnerProposals();
  
  List<MethodProposal> getFunctionProposals();
  
  List<VariableProposal> getVariableProposals();
  
  void addFunctionProposal(MethodProposal proposal);
  
  void addInnerProposal (InnerProposal proposal);
  
  void addVariableProposal(VariableProposal proposal);
  
  void sortProposals();
  
  IClasspathEntry[] getClasspathEntries();
}
