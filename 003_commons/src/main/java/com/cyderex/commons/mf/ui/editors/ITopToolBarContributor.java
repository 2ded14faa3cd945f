package com.cyderex.commons.mf.ui.editors;

import org.eclipse.swt.widgets.Composite;

/**
 * A {@link ITopToolBarContributor} contributes to the top tool bar of an
 * {@link MFGraphEditor}.
 * 
 */
public interface ITopToolBarContributor {

  /**
   * Append the custom buttons of the tool bar contributor to the given parent
   * composite
   * 
   * @param parent
   *          the parent composite to which the buttons will be appended
   * @param nbButtons
   *          the number of previous appended buttons
   * @param globalIndex
   *          the current column index of the tool bar layout
   */
  public void appendCustomButtons(Composite parent, int nbButtons, int globalIndex);

  /**
   * Disposes the tool bar contributor
   */
  public void dispose();

  /**
   * Returns the suffix to append to the selection message
   */
  public String getSelectionSuffixMessage();

  /**
   * Returns the number of columns occupied by the contributor.
   */
  public int getColumns();

  /**
   * Returns the graph editor whose tool bar this contributor fills.
   */
  public MFGraphEditor getGraphEditor();

}
