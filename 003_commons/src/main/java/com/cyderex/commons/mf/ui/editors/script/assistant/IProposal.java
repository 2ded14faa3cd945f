/*
 * Common contract for completion entries: a JFace proposal with extension behaviour plus an
 * ordering, so lists of proposals can be sorted with Collections.sort. The modifier constants are
 * distinct bits meant to be combined, e.g. STATIC | PRIVATE is 0x30. configure positions a
 * proposal in the document and returns what is shown.
 */
package com.cyderex.commons.mf.ui.editors.script.assistant;

import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.contentassist.ICompletionProposalExtension2;
import org.eclipse.swt.graphics.Image;

public interface IProposal extends ICompletionProposal, ICompletionProposalExtension2, Comparable<IProposal> {
  
  /**
   * No modifier bits set.
   */
  int NONE = 0;
  
  int CONCRETE = 0x02;
  
  int INTERFACE = 0x04;
  
  int ABSTRACT = 0x08;
  
  int STATIC = 0x10;
  
  int PRIVATE = 0x20;
  
  int INHERITED = 0x40;
  
  int SYNCHRONIZED = 0x80;
  
  int CONSTRUCTOR = 0x100;
  
  int GROOVY = 0x200;
  
  int DEPRECATED = 0x400;

  String getReplacementString();

  /**
   * Binds the proposal to replace prefixLength characters from start and returns the proposal to
   * display.
   */
  ICompletionProposal configure(int start, int prefixLength, String indentString, IDocument document);

  void offset(int offset);

  /**
   * Used to filter candidates by the typed prefix before they are configured.
   */
  boolean matchPrefix(String prefix);
  
  boolean matchContentType(String contentType);
  
  void setImage(Image image);
  
  Image getImage();
  
  String getAdditionalProposalInfo();
}
