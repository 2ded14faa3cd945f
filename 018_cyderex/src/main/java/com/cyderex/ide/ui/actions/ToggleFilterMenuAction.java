/*
 * Base for a toolbar filter button that keeps its look in step with a shared connection filter
 * manager. Once the button control is attached, it listens for filter changes. After each change
 * or run, the subclass refreshes its state and an "image" property change is fired.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.commons.mf.ui.editors.AlphaConnectionFilterManager;
import com.cyderex.commons.mf.ui.editors.ITopToolBarContributor;
import com.cyderex.commons.startup.WRUIStartupPlugin;

import org.eclipse.swt.widgets.Control;

public abstract class ToggleFilterMenuAction extends AbstractFilterMenuAction implements AlphaConnectionFilterManager.IFilterChangedListener {

   public ToggleFilterMenuAction(ITopToolBarContributor helper, String toolTip) {
      super(helper, toolTip);
   }

   @Override
   public final void setButtonControl(Control buttonCtrl) {
      super.setButtonControl(buttonCtrl);
      getFilterManager().addFilterChangedListener(this);
      fireUpdateButtonState();
   }
   
   @Override
   public final void filterChanged(AlphaConnectionFilterManager.FilterChangedEvent event) {
      fireUpdateButtonState();
   }
   
   private final void fireUpdateButtonState() {
      try {
         updateButtonState();
      } finally {
         firePropertyChange("image", null, null);
      }      
   }
   
   protected abstract void updateButtonState();

   @Override
   protected final void doDispose() {
      // Undoes the listener registration made in setButtonControl.
      getFilterManager().removeFilterChangedListener(this);
   }
   
   @Override
   public final void run() {
      try {
         doRun();
      } catch (Throwable e) {
         WRUIStartupPlugin.logException(e, "com.cyderex.commons.mf.ui");
      } finally {
         fireUpdateButtonState();
      }
   }
   
   protected abstract void doRun();
}
