/*
 * Bulk variant of the BPM documentation action, passing true upward.
 */
package com.cyderex.bpm.ui.actions;

public class GenerateBPMDocBulkAction extends GenerateBPMDocAction
{
  public GenerateBPMDocBulkAction()
  {
    super(true);
  }
}
