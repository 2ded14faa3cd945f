/*
 * Keeps scrollbars proportionally aligned: when one moves, each other bar is set to the same
 * fraction of its own maximum, and its listeners are notified.
 */
package com.cyderex.commons.mf.ui.compare;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ScrollBar;

/**
 * Utility class that synchronizes two or more scrollbars.
 */
final class ScrollBarSynchronizer implements Listener {

  private List<ScrollBar> scrollBars = new ArrayList<ScrollBar>();
  private boolean isDispatching;

  public ScrollBarSynchronizer() {
  }

  /**
   * Adds a scrollbar to the list of synchronized scrollbars.
   * 
   * @param scrollBar the scrollbar to add
   */
  public void addScrollBar(ScrollBar scrollBar) {
    // Selection and maximum are treated as a ratio, so the range is pinned to start at zero.
    scrollBar.setMinimum(0);
    scrollBars.add(scrollBar);
    scrollBar.addListener(SWT.Selection, this);
  }

  /**
   * Stop the {@link ScrollBarSynchronizer} service and release the resources
   */
  public void clear() {
    for (ScrollBar scrollBar: scrollBars) {
      scrollBar.removeListener(SWT.Selection, this);
    }
    scrollBars.clear();
    isDispatching = false;
  }

  public void handleEvent(Event event) {
    // Notifying another bar's listeners re-enters this method; the flag makes those nested calls
    // return at once instead of echoing back.
    if (isDispatching) {
      return;
    }
    isDispatching = true;
    try {
      ScrollBar sourceScrollBar = (ScrollBar) event.widget;
      int sourceMax = sourceScrollBar.getMaximum();
      int sourceSelection = sourceScrollBar.getSelection();
      for (ScrollBar scrollBar: scrollBars) {
        if (scrollBar != sourceScrollBar) {
          int max = scrollBar.getMaximum();
          // The product is computed in double so max times selection cannot overflow int. For
          // example, a source at 50 of 200 sets a target with maximum 400 to 400 × 50 / 200 = 100.
          double num = (double) max * sourceSelection;
          int selection = (int) (num / sourceMax);
          scrollBar.setSelection(selection);
          // The original event is forwarded so that other listeners on the target bar react to the
          // new position.
          scrollBar.notifyListeners(SWT.Selection, event);
        }
      }
    } finally {
      // Resetting in finally keeps synchronization working after a listener throws.
      isDispatching = false;
    }
  }
  
}
