/*
 * Lays out the bookmark tabs of a project figure across one or more bars. A bar type acts as the
 * factory: it creates the tab models, the bar's figure, its two fragment figures and the tabs, and
 * its group method splits the models among the bars by the space each one needs. Each resulting
 * group is passed to refreshTabs on its bar. That method rebuilds the bar's tabs only when their
 * button data changed, registers them in the project figure's TabsCollector and spreads leftover
 * space among them. createBookmarkFigure must run before refreshTabs, because tabs are added to
 * the figure it stores.
 */
package com.cyderex.bpm.ui.figures;

import com.cyderex.bpm.ui.figures.AbstractBPMBookmarkTab.BPMBookmarkTabModel;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.editors.AbstractMFBookmarkButton.IMFAddingBookmarkButton;
import com.cyderex.commons.mf.ui.editors.AbstractMFBookmarkLayer.AbstractMFBookmarkFigure;
import com.cyderex.commons.mf.ui.editors.AbstractMFBookmarkLayer.IMFBookmarkFigureManager;
import com.cyderex.commons.mf.ui.editors.IMFBookmarkButton;
import com.cyderex.commons.mf.ui.editors.IMFBookmarkButton.IMFBookmarkButtonData;
import com.cyderex.commons.mf.ui.editors.MFBookmarkLayer.MFBookmarkFigure;
import com.cyderex.commons.mf.ui.editors.MFScrollingGraphicalViewer;
import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.commons.startup.commons.MFDebugHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.ObjectUtils;
import org.eclipse.core.runtime.Assert;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.GraphicalEditPart;

abstract class BPMProjectTabsBar {

  protected final static int SCROLLBAR_SIZE = 10;

  private BPMProjectFigure projectFigure;

  /**
   * Tabs currently shown, in model order; refreshTabs rebuilds the list as a whole and disposeTabs
   * clears it.
   */
  private final List<AbstractBPMBookmarkTab> tabs = new ArrayList<AbstractBPMBookmarkTab>();

  /**
   * Holds the internal and external fragment figures; they are added to the bookmark figure while
   * the bar has tabs and removed when it has none.
   */
  public final BPMProjectBarFragment barFragment;

  private BPMProjectTabsFigure bookmarkFigure;

  private BPMProjectTabsBarType type;

  /**
   * Never null, because the constructor turns a missing offset into (0,0); applyOffset uses it to
   * trim bounds.
   */
  private final Point offset;

  private final String tabId;

  /**
   * Creates the Fragment basis for BPMProjectTabsBar.
   * 
   * @param offset
   *          an offset that indicates the starting point.
   */
  public BPMProjectTabsBar(String id, BPMProjectFigure projectFigure,
      BPMProjectTabsBarType type, Point offset) {
    // The type must be non-null, since its fragment factories are called here; a null project
    // figure fails the assertion below.
    tabId = id;
    this.type = type;
    this.offset = offset != null ? offset : new Point(0, 0);
    this.barFragment = new BPMProjectBarFragment(type.createInternalFragment(),
        type.createExternalFragment());
    this.projectFigure = projectFigure;
    Assert.isNotNull(this.projectFigure);
    Assert.isNotNull(this.barFragment);
  }

  public final BPMProjectTabsBarType getType() {
    return type;
  }

  public final BPMProjectTabsFigure createBookmarkFigure(
      GraphicalEditPart ownerEditPart,
      IMFBookmarkFigureManager bookmarkFigureManager,
      MFScrollingGraphicalViewer viewer) {
    // The type builds the figure, and refreshTabs later adds tabs to it, so this must be called
    // first.
    bookmarkFigure = type.createBookmarkFigure(ownerEditPart,
        bookmarkFigureManager, viewer, tabId);
    return getBookmarkFigure();
  }

  protected abstract void relocateBookmarkFigure(Rectangle mfBookmarkBounds,
      BPMProjectFigure container);

  public Point getOffset() {
    // Returns a copy, so callers cannot move the bar's stored offset.
    return offset.getCopy();
  }

  public final BPMProjectTabsFigure getBookmarkFigure() {
    return bookmarkFigure;
  }

  public void dispose() {
    // Only drops references; afterwards refreshTabs and createBookmarkFigure would fail on the
    // null type or figures.
    bookmarkFigure = null;
    projectFigure = null;
    type = null;
  }

  /**
   * @param enableMultiLineJustifyMode
   *          if enabled, the free space of the bar is distributed among the tabs
   */
  final void refreshTabs(BPMProjectGroupedElementsBars bars,
      Set<? extends IMFElement> activatedElements,
      boolean enableMultiLineJustifyMode, boolean hasNextElements) {
    try {
      // Snapshot of the current tabs' button data, compared below with the data the new models
      // would produce.
      List<IMFBookmarkButtonData> oldDataList = new ArrayList<IMFBookmarkButtonData>();
      for (IMFBookmarkButton btn : tabs) {
        oldDataList.add(btn.getData());
      }
      List<IMFBookmarkButtonData> newDataList = new ArrayList<IMFBookmarkButtonData>();
      List<BPMBookmarkTabModel> availableElementsTyped =
          new ArrayList<AbstractBPMBookmarkTab.BPMBookmarkTabModel>();
      Set<BPMBookmarkTabModel> activatedModels = new HashSet<BPMBookmarkTabModel>();
      if (bars != null) {
        for (BPMBookmarkTabModel model : bars.getModels()) {
          availableElementsTyped.add(model);
          // activatedElements must be non-null whenever bars is non-null; a model is active when
          // its element is in that set.
          boolean active = activatedElements.contains(model.element);
          if (active) {
            activatedModels.add(model);
          }
          newDataList.add(model.computeData(active));
        }
      }
      // Equal lists mean the same models, order and activation, so the existing tabs are kept; the
      // finally block still updates the extra space.
      if (ObjectUtils.equals(oldDataList, newDataList)) {
        return;
      }
      // Old tabs are unregistered and removed before new ones are registered, so the collector
      // ends up mapping each element to its new tab.
      disposeTabs();
      for (BPMBookmarkTabModel model : availableElementsTyped) {
        AbstractBPMBookmarkTab tab = type.createTab(model);
        projectFigure.getTabsCollector().registerTab(tab);
        tabs.add(tab);
        getBookmarkFigure().add(tab);
        tab.setActivated(activatedModels.contains(model));
      }
      // Runs only after every tab exists, so each tab receives the complete list.
      for (AbstractBPMBookmarkTab tab : tabs) {
        tab.setAllBPMBookmarkTabs(tabs);
      }
      // An empty bar hides both fragment figures; with null bars this always happens.
      if (tabs.isEmpty()) {
        barFragment.remove();
      } else {
        barFragment.ensureAdded(getBookmarkFigure());
      }
    } finally {
      // Runs on every exit, including the unchanged-data return, so justified space follows the
      // latest free space even when the tabs are not rebuilt.
      if (bars != null && enableMultiLineJustifyMode) {
        setExtraSpaceToFill(bars.getFreeSpace());
      }
    }
  }

  public final boolean hasActivatedTabs() {
    // True as soon as one tab is active; an empty bar gives false.
    for (AbstractBPMBookmarkTab tab : getTabs()) {
      if (tab.isActivated()) {
        return true;
      }
    }
    return false;
  }

  private void setExtraSpaceToFill(int extraSpaceToFill) {
    int tabSize = getTabs().size();
    if (tabSize <= 0)
      return;
    int usedSpace = 0;
    // Integer division, with the last tab taking the remainder. Example: 10 over 3 tabs gives 3, 3
    // and 4, so the sum equals the total checked by the assertion.
    int extraSpaceToFillForEachTab = extraSpaceToFill / tabSize;
    for (Iterator<AbstractBPMBookmarkTab> iterator = getTabs().iterator(); iterator.hasNext();) {
      AbstractBPMBookmarkTab tab = iterator.next();
      int spaceToFill =
          iterator.hasNext() ? extraSpaceToFillForEachTab
              : extraSpaceToFill - usedSpace;
      tab.setExtraSpaceToFill(spaceToFill);
      usedSpace += spaceToFill;
    }
    Assert.isTrue(usedSpace == extraSpaceToFill);
  }

  protected final void applyOffset(Rectangle intersection) {
    // Moves the origin by the offset and shrinks the size by the same amount, keeping the
    // bottom-right corner fixed. Example: (0,0,100,50) with offset (10,5) becomes (10,5,90,45).
    intersection.x += offset.x;
    intersection.y += offset.y;
    intersection.width -= offset.x;
    intersection.height -= offset.y;
  }

  protected final List<AbstractBPMBookmarkTab> getTabs() {
    return tabs;
  }

  private final void disposeTabs() {
    for (AbstractBPMBookmarkTab tab : tabs) {
      try {
        // Adding tabs are not unregistered from the collector; a failure on one tab is logged, so
        // the remaining tabs are still removed and disposed.
        if (!(tab instanceof IMFAddingBookmarkButton)) {
          projectFigure.getTabsCollector().unregisterTab(tab);
        }
        getBookmarkFigure().remove(tab);
        tab.dispose();
      } catch (Throwable t) {
        WRUIStartupPlugin
            .logException(t, "com.cyderex.bpm.ui");
      }
    }
    // Cleared even if some tabs failed, so the next rebuild starts from an empty list.
    tabs.clear();
  }

  /**
   * Maps each model element to the tab last registered for it, so tabs can be looked up by
   * element.
   */
  public static final class TabsCollector {

    private final Map<IMFElement, AbstractBPMBookmarkTab> tabsByElements =
        new HashMap<IMFElement, AbstractBPMBookmarkTab>();

    public final void registerTab(AbstractBPMBookmarkTab tab) {
      BPMBookmarkTabModel model = tab.getModel();
      // A tab without a model is rejected; a model whose element is null is accepted but not
      // recorded.
      if (model == null)
        throw new RuntimeException("Model cannot be null");
      IMFElement element = model.element;
      if (element != null) {
        // A duplicate element replaces the earlier tab's mapping.
        tabsByElements.put(element, tab);
      }
    }

    public final void unregisterTab(AbstractBPMBookmarkTab tab) {
      BPMBookmarkTabModel model = tab.getModel();
      if (model == null)
        throw new RuntimeException("Model cannot be null");
      IMFElement element = model.element;
      if (element != null) {
        // Removes the mapping by element alone, whichever tab it currently points to.
        tabsByElements.remove(element);
      }
    }

    public final AbstractBPMBookmarkTab getTabOf(IMFElement element) {
      // Null when no tab is registered for the element.
      return tabsByElements.get(element);
    }

  }

  /**
   * Per-kind factory and layout policy; publicType is the element type its models must have, as
   * checked by checkElement.
   */
  public abstract static class BPMProjectTabsBarType {

    private final Class<? extends IMFElement> publicType;

    public BPMProjectTabsBarType(Class<? extends IMFElement> publicType) {
      this.publicType = publicType;
    }

    public final List<BPMBookmarkTabModel> createModels(
        List<? extends IMFElement> elements) {
      List<BPMBookmarkTabModel> result = new ArrayList<BPMBookmarkTabModel>();
      // No elements yields no models at all, not even the adding tab; otherwise there is one model
      // per element, with the adding-tab model last, so 3 elements give 4 models.
      if (elements == null || elements.isEmpty()) {
        return result;
      }
      for (IMFElement element : elements) {
        result.add(createModel(element));
      }
      result.add(createModelForAddingTab());
      return result;
    }

    protected abstract BPMBookmarkTabModel createModel(IMFElement description);

    protected abstract BPMBookmarkTabModel createModelForAddingTab();

    public abstract BPMProjectTabsBar createTabsBar(String id,
        BPMProjectFigure projectFigure, Point offset);

    public abstract BPMProjectTabsFigure createBookmarkFigure(
        GraphicalEditPart ownerEditPart,
        IMFBookmarkFigureManager bookmarkFigureManager,
        MFScrollingGraphicalViewer viewer, String tabId);

    protected abstract BPMProjectGroupedElementsBars createBPMProjectGroupedElementsBars(
        BPMProjectTabsBar destination, Rectangle viewPortBounds);

    protected abstract int computeRequiredSpace(BPMBookmarkTabModel m);

    public final List<BPMProjectGroupedElementsBars> group(
        List<BPMBookmarkTabModel> elements, Rectangle viewPortBounds,
        List<BPMProjectTabsBar> tabsBarList, boolean enableMultiLine) {
      if (elements == null || elements.isEmpty() || tabsBarList == null
          || tabsBarList.isEmpty()) {
        return Collections.emptyList();
      }
      List<BPMProjectGroupedElementsBars> result =
          new ArrayList<BPMProjectGroupedElementsBars>();
      // Without multi-line mode, every model goes into one group with zero free space, and no bar
      // is consulted.
      if (!enableMultiLine) {
        result.add(new BPMProjectGroupedElementsBars(elements, 0));
        return result;
      }
      Iterator<BPMProjectTabsBar> iter = tabsBarList.iterator();
      boolean debug = false;
      if ("".equals("2")) {
        debug = true;
        MFDebugHelper.printOutTraceLine("Disable");
      }
      // Guard on the loop: each pass places one model or closes one bar, and a 101st pass throws.
      int loop = 100;
      BPMProjectTabsBar.BPMProjectGroupedElementsBars currentList = null;
      Iterator<BPMBookmarkTabModel> modelIter = elements.iterator();
      // The emptiness check above guarantees a first model exists.
      BPMBookmarkTabModel m = modelIter.next();

      while (true) {
        if (loop <= 0) {
          throw new RuntimeException("Loop occurred!");
        }
        // Opens a group for the next bar; when the bars run out, the groups built so far are
        // returned and the remaining models get no bar.
        if (currentList == null) {
          if (!iter.hasNext()) {
            if (debug) {
              System.err.println("stop not enough space!");
            }
            return result;
          }
          BPMProjectTabsBar tab = iter.next();
          currentList = createBPMProjectGroupedElementsBars(tab, viewPortBounds);
          result.add(currentList);
          if (debug) {
            System.err.println("changed bar freeSpace=" + currentList.getFreeSpace());
          }
        }
        int requiredSpace = computeRequiredSpace(m);
        // The model fits: its space is consumed and the loop moves to the next model, and the last
        // model ends the grouping.
        if (currentList.consumeSpace(requiredSpace)) {
          currentList.addModel(m);
          if (modelIter.hasNext()) {
            m = modelIter.next();
            if (debug) {
              System.err.println("update requiredSpace=" + requiredSpace + " => freeSpace="
                  + currentList.getFreeSpace());
            }
          } else {
            if (debug)
              System.err.println("close currentList");
            return result;
          }
        } else {
          // The model doesn't fit: it stays current and is retried in a new group for the next
          // bar, so a model too big for every bar leaves empty groups until the bars run out.
          currentList = null;
          if (debug)
            System.err.println("close currentList");
        }
        loop--;
      } // loop

    }

    protected abstract AbstractBPMBookmarkTab createTab(BPMBookmarkTabModel m);

    protected abstract BPMProjectTabsBarFragmentFigure createInternalFragment();

    protected abstract BPMProjectTabsBarFragmentFigure createExternalFragment();

    protected final void checkElement(BPMBookmarkTabModel m) {
      IMFElement element = m != null ? m.element : null;
      // Compares the element's public type with publicType by identity, so a subtype also fails; a
      // null model or element passes.
      if (element != null && element.getPublicType() != publicType) {
        throw new ClassCastException("Attempt to use "
            + element.getClass()
            + " element into collection with element type "
            + publicType);
      }
    }

  }

  /**
   * The models assigned to one bar, together with the space still free in that bar.
   */
  public static final class BPMProjectGroupedElementsBars {

    private int freeSpace = 0;

    public final List<BPMBookmarkTabModel> models =
        new ArrayList<BPMBookmarkTabModel>();

    public BPMProjectGroupedElementsBars(List<BPMBookmarkTabModel> modles, int freeSpace) {
      if(modles!=null){
        this.models.addAll(modles);
      }
      // Negative space is clamped, so -5 becomes 0.
      this.freeSpace = Math.max(freeSpace, 0);
    }

    public void addModel(BPMBookmarkTabModel model) {
      models.add(model);
    }

    public List<BPMBookmarkTabModel> getModels() {
      return models;
    }

    public boolean isEmpty() {
      if (getModels() == null || getModels().isEmpty()) {
        return true;
      }
      return false;
    }

    public int getFreeSpace() {
      Assert.isTrue(freeSpace >= 0);
      return freeSpace;
    }

    public boolean consumeSpace(int requiredSpace) {
      Assert.isTrue(requiredSpace >= 0, "Invalid required space '" + requiredSpace + "'");
      // Strict comparison: a model needing exactly the remaining space does not fit. Example: with
      // 50 free, a requirement of 50 returns false, while 30 leaves 20.
      if (requiredSpace < freeSpace) {
        freeSpace -= requiredSpace;
        return true;
      }
      return false;
    }
  }

  public static class BPMProjectTabsFigure extends MFBookmarkFigure {

    public final String tabId;

    public BPMProjectTabsFigure(GraphicalEditPart ownerEditPart,
        IMFBookmarkFigureManager bookmarkFigureManager,
        MFScrollingGraphicalViewer viewer,
        String id,
        String tabId) {
      super(ownerEditPart, bookmarkFigureManager, viewer, id);
      this.tabId = tabId;
      this.setUseOnlyChildrenForContainsPoint(true);
    }

  }

  public static class BPMProjectTabsBarFragmentFigure extends Figure {

    public final boolean isExternal;

    private boolean hasActivatedTabs;

    public BPMProjectTabsBarFragmentFigure(boolean isExternal) {
      this.isExternal = isExternal;
    }

    public final boolean setHasActivatedTabs(boolean hasActivatedTabs) {
      // XOR reports only a change: false to true returns true, and true to true returns false.
      boolean changed = this.hasActivatedTabs ^ hasActivatedTabs;
      this.hasActivatedTabs = hasActivatedTabs;
      return changed;
    }

    public final boolean hasActivatedTabs() {
      return hasActivatedTabs;
    }
  }

  public static final class BPMProjectBarFragment {

    public final BPMProjectTabsBarFragmentFigure internal;

    public final BPMProjectTabsBarFragmentFigure external;

    private BPMProjectBarFragment(BPMProjectTabsBarFragmentFigure internal,
        BPMProjectTabsBarFragmentFigure external) {
      this.internal = internal;
      this.external = external;
    }

    /**
     * Each fragment is added only when it has no parent, so repeated calls never add it twice.
     */
    public final void ensureAdded(AbstractMFBookmarkFigure parent) {
      if (internal.getParent() == null) {
        parent.add(internal);
      }
      if (external.getParent() == null) {
        parent.add(external);
      }
    }

    /**
     * Detaches each fragment from whatever parent holds it, and does nothing for a fragment that
     * is already detached.
     */
    public final void remove() {
      if (internal.getParent() != null) {
        internal.getParent().remove(internal);
      }
      if (external.getParent() != null) {
        external.getParent().remove(external);
      }
    }

    public final boolean setHasActivatedTabs(boolean hasActivatedTabs) {
      boolean changed = false;
      if (internal != null) {
        // Uses the non-short-circuit |=, so both fragments are updated even after the first
        // reports a change.
        changed |= internal.setHasActivatedTabs(hasActivatedTabs);
      }
      if (external != null) {
        changed |= external.setHasActivatedTabs(hasActivatedTabs);
      }
      return changed;
    }

    public final void repaint() {
      if (internal != null) {
        internal.repaint();
      }
      if (external != null) {
        external.repaint();
      }
    }
  }
}
