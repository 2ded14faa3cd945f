package com.cyderex.commons.mf.ui.contributors;

import com.cyderex.commons.mf.contributors.IMFExecutableExtension;

import java.util.List;

import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.ui.IWorkbenchSite;

/**
 * An IMFExplorerContributor is a {@link IMFExecutableExtension} which allows you
 * to contribute a submenu to the MF Explorer.
 * 
 */
public interface IMFExplorerContributor extends IMFExecutableExtension {
  public static final String CONTRIBUTOR_NAME = "MFExplorerContributor";
  
  /**
   * Returns the menu contributors for the given site
   * 
   * @param site
   * @return the {@link MFExplorerMenuContributor}'s instances as a plain list
   */
  List<MFExplorerMenuContributor> getMenuContributors(IWorkbenchSite site);

  /**
   * A selection listener that can build a submenu. The event form is final and forwards only the
   * selection, so subclasses implement selectionChanged(ISelection).
   */
  public static abstract class MFExplorerMenuContributor implements ISelectionChangedListener {

    @Override
    public final void selectionChanged(SelectionChangedEvent event) {
      selectionChanged(event.getSelection());
    }
    
    public abstract void selectionChanged(ISelection selection);
    
    public abstract MenuManager createSubMenu();
    
    /**
     * The default does nothing, so subclasses may override without calling super.
     */
    public void dispose() {
      // do nothing: override if needed
    }
  }
}
