package com.cyderex.commons.mf.ui.viewers;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchPart;

/**
 * {@link AbstractContextMenuContributor} provides useful methods to contribute
 * actions for defining context menu in Model Factory outline views.
 * 
 */
public abstract class AbstractContextMenuContributor implements IMFContextMenuContributor {
  /**
   * This starts false because the two literals differ. Since it is public and not final, other
   * code can change it.
   */
  public static boolean DISABLE_TEST_ENABLED = "".equals("xx");

  protected static final class SubMenuInfo {
    public final IMenuManager subMenu;
    public final List<? extends Action> actions;

    public SubMenuInfo(IMenuManager subMenu, List<? extends Action> actions) {
      this.subMenu = subMenu;
      this.actions = actions;
    }
  }

  public interface ICategoryProvider {
    public int getCategory(IAction action, ISelection currentSelection);

    public int compare(IAction action0, IAction action1);
  }

  /**
   * This is a sentinel for "no sorting": when a group resolves to it, sortActions leaves the list
   * as contributed.
   */
  private static final ICategoryProvider NO_CATEGORY_PROVIDER = new AbstractCategoryProvider() {
    @Override
    public int getCategory(IAction action, ISelection currentSelection) {
      return 0;
    }
  };

  public static abstract class AbstractCategoryProvider implements ICategoryProvider {
    @Override
    public int getCategory(IAction action, ISelection currentSelection) {
      return 0;
    }

    @Override
    public int compare(IAction action0, IAction action1) {
      return 0;
    }
  }

  private final Map<String, ICategoryProvider> fActionCategoryProviders = Maps.newHashMap();

  protected final IWorkbenchPart workbenchPart;

  /**
   * Constructor.
   * 
   * @param workbenchPart the {@link IWorkbenchPart} from which I can get the
   *          selected objects
   */
  public AbstractContextMenuContributor(IWorkbenchPart workbenchPart) {
    this.workbenchPart = workbenchPart;
  }

  /**
   * Returns the current selection, asked to the selection service of the editor
   * window.
   * <p>
   * 
   * @return the current selection in the editor
   */
  protected final ISelection getSelection() {
    // Returns null when there is no workbench part.
    return workbenchPart != null ? workbenchPart.getSite()
        .getWorkbenchWindow().getSelectionService().getSelection() : null;
  }

  /**
   * Returns auto-detected availability for this contributor for the current
   * selection. Actually the method return always true, but you should override
   * it in order to decide in which case a certain group of actions is available
   * to block the contribution of the whole group.
   * 
   * @return true
   */
  @Override
  public boolean isAvailableContextMenu() {
    return true;
  }

  /**
   * Returns the category provider used to sort actions of a group. If there is
   * no provider, the sorting keeps the order the actions have been contributed.
   * 
   * @param groupName The group of which to get the category provider
   * @return The category provider to sort actions of the group
   */
  private ICategoryProvider getActionCategoryProvider(String groupName) {
    // Only the fallback is cached. A non-null provider from buildCategoryProvider is not stored,
    // so it is built again on every call.
    ICategoryProvider categoryProvider = fActionCategoryProviders.get(groupName);
    if (categoryProvider == null)
      categoryProvider = buildCategoryProvider(groupName);
    if (categoryProvider == null)
      fActionCategoryProviders.put(groupName, categoryProvider = NO_CATEGORY_PROVIDER);
    return Preconditions.checkNotNull(categoryProvider);
  }

  /**
   * Builds the category provider to sort actions of the group specified. Of
   * course you have to manage groups as you decide.
   * <p>
   * 
   * @param groupName
   * @return The category provider to sort actions of the group; by default none (null), so the
   *         contributed order is kept
   */
  protected ICategoryProvider buildCategoryProvider(String groupName) {
    return null;
  }

  /**
   * Sorts actions in the group specified.
   * 
   * @param actions The actions still not added on the context menu
   * @param groupName The name of the contributed group
   * @param currentSelection The current selection of which to know the
   *          selected, and so contributed, model
   */
  @Override
  public final void sortActions(List<IAction> actions, final String groupName, final ISelection currentSelection) {
    final ICategoryProvider categoryProvider = getActionCategoryProvider(groupName);
    if (categoryProvider != null && categoryProvider != NO_CATEGORY_PROVIDER) {
      // Each action's starting index is recorded to break ties. A repeated action keeps the index
      // of its last occurrence, e.g. [a, b, a] gives a=2, b=1.
      final Map<IAction, Integer> originalPositions = Maps.newHashMap();
      for (IAction action : actions)
        originalPositions.put(action, originalPositions.size());
      Collections.sort(actions, new Comparator<IAction>() {
        @Override
        public int compare(IAction action0, IAction action1) {
          // The same instance always compares equal, without consulting the provider.
          if (action0 == action1)
            return 0;
          int c0 = categoryProvider.getCategory(action0, currentSelection);
          int c1 = categoryProvider.getCategory(action1, currentSelection);
          if (c0 == c1) {
            int c = categoryProvider.compare(action0, action1);
            if (c != 0)
              return c;
          }
          // Lower category sorts first. Within a category, the provider's compare decides, then
          // the original position. With categories a=2, b=1, c=2 and compare 0, the order is b, a,
          // c.
          return (c0 == c1) ? originalPositions.get(action0) - originalPositions.get(action1) : c0 - c1;
        }
      });
    }
  }

  @Override
  public boolean useNewMode() {
    return false;
  }

  @Override
  public boolean isAvailableForCurrentSelection(IAction action) {
    return true;
  }

}
