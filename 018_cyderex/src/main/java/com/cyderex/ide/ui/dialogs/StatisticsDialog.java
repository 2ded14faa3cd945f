/*
 * Shows counts of model elements in a resizable dialog with three tabs: a General tab with one row
 * per element class in the supplied map, and Content Units and Operation Units tabs that count the
 * units stored under IContentUnit.class and IOperationUnit.class by unit type. Each tab builds a
 * two-column TableViewer whose rows are ElementInfo objects. Each tab has its own label provider,
 * and a click on either column header swaps in one of two shared comparators. The map and
 * referenced projects are passed in at construction and are only read while the dialog area is
 * built.
 */
package com.cyderex.ide.ui.dialogs;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.startup.commons.dialogs.DialogUtils;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.model.IContentUnit;
import com.cyderex.ide.model.IOperationUnit;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;
import com.cyderex.ide.units.UnitsImages;
import com.cyderex.ide.units.core.IUnitType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.mutable.MutableInt;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ContentViewer;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.SelectionStatusDialog;

/**
 * A dialog showing the statistics for the given elements
 */
public class StatisticsDialog extends SelectionStatusDialog {

  /**
   * Maps each element class to the elements of that class; the General tab shows each list's size,
   * and the unit tabs read only the IContentUnit and IOperationUnit entries.
   */
  private Map<Class<? extends IMFElement>, List<? extends IMFElement>> elementsByClass;
  /**
   * The array index matches the clicked column: 0 sorts by name then count, 1 by count then name.
   * The comparators hold no per-table state, so all three tables share them.
   */
  private static final ViewerComparator[] TABLE_VIEWER_COMPARATORS = new ViewerComparator[] {
    new TableViewerComparator(0),
    new TableViewerComparator(1)
  };
  /**
   * Passed to the unit label provider so it can resolve unit type icons.
   */
  private IProject[] referencedProjects;

  /**
   * Create the dialog.
   * @param parent The parent shell
   */
  public StatisticsDialog(Shell parent, Map<Class<? extends IMFElement>, List<? extends IMFElement>> elementsByClass, IProject[] referencedProjects) {
    super(parent);
    this.referencedProjects = referencedProjects;
    this.elementsByClass = elementsByClass;
    setTitle("Statistics Details");
    // Adding SWT.RESIZE lets the user enlarge the dialog; the tables take the extra space through
    // their FILL layout data.
    setShellStyle(getShellStyle() | SWT.RESIZE);
  }

  /**
   * Places the tab folder in the standard dialog area and makes it take all the available space.
   */
  protected Control createDialogArea(Composite parent) {
    Composite area = (Composite) super.createDialogArea(parent);
    Composite selComponent = createSelectionComponent(area);
    GridData gd = new GridData(GridData.FILL_BOTH);
    selComponent.setLayoutData(gd);
    return area;
  }

  /**
   * Only an OK button is created, as the default button; the dialog offers no Cancel button
   * because it only displays data.
   */
  protected void createButtonsForButtonBar(Composite parent) {
    createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL,
	true);
  }

  private Composite createSelectionComponent(Composite parent) {
    Composite selComponent = DialogUtils.createComposite(parent, SWT.NONE);

    GridLayout layout = new GridLayout();
    layout.numColumns = 1;
    layout.marginWidth = 0;
    layout.marginHeight = 0;

    selComponent.setLayout(layout);

    TabFolder tabFolder = new TabFolder(selComponent, SWT.NONE);
    tabFolder.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
    // Tabs appear in creation order: General, then content units (content=true), then operation
    // units.
    createGeneralItem(tabFolder);
    createUnitItem(tabFolder, "Content Units", true);
    createUnitItem(tabFolder, "Operation Units", false);

    // The help context id is built from the simple class name, e.g.
    // "com.cyderex.ide.ui.StatisticsDialog".
    PlatformUI.getWorkbench().getHelpSystem().setHelp(selComponent,
	"com.cyderex.ide.ui." + getClass().getSimpleName());
    return selComponent;
  }

  /**
   * Builds the General tab with one row per map entry, named by the element class and counting the
   * entries in its list; an empty list shows 0.
   */
  private void createGeneralItem(TabFolder tabFolder) {
    TabItem generalItem = new TabItem(tabFolder, SWT.NULL);
    generalItem.setText("General");
    
    Composite comp = DialogUtils.createComposite(tabFolder, SWT.NULL);
    comp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
    comp.setLayout(new GridLayout(1, false));

    // An empty label placed above the table as a spacer.
    DialogUtils.createLabel(comp, "", SWT.NULL);
    
    Table table = DialogUtils.createTable(comp, SWT.H_SCROLL | SWT.V_SCROLL
	| SWT.BORDER);
    table.setLinesVisible(true);
    table.setHeaderVisible(true);
    GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
    // The 50-character width hint equals the two column widths (30 + 20 characters), so both
    // columns fit without horizontal scrolling.
    gd.widthHint = convertWidthInCharsToPixels(50);
    gd.heightHint = convertHeightInCharsToPixels(20);
    table.setLayoutData(gd);

    TableColumn column = new TableColumn(table, SWT.LEFT, 0);
    column.setText("Element");
    column.setWidth(convertWidthInCharsToPixels(30));
    column = new TableColumn(table, SWT.CENTER, 1);
    column.setText("Occurence");
    column.setWidth(convertWidthInCharsToPixels(20));

    TableViewer viewer = new TableViewer(table);
    viewer.setLabelProvider(new TableLabelProvider());
    viewer.setContentProvider(new ArrayContentProvider());

    // Each header click installs that column's comparator; clicking the same header again does not
    // reverse the order.
    for (int i = 0; i < 2; i++) {
      final int index = i;
      table.getColumn(i).addSelectionListener(new SelectionAdapter() {
	public void widgetSelected(SelectionEvent e) {
	  viewer.setComparator(TABLE_VIEWER_COMPARATORS[index]);
	}
      });
    }
    // Rows start out sorted by name, case-insensitive, with ties broken by descending count.
    viewer.setComparator(TABLE_VIEWER_COMPARATORS[0]);

    List<ElementInfo> elements = new ArrayList<ElementInfo>();
    for(Map.Entry<Class<? extends IMFElement>, List<? extends IMFElement>> entry : elementsByClass.entrySet()) {
	// The class-based constructor leaves unitTypeName null, which TableLabelProvider never reads.
	elements.add(new ElementInfo(entry.getKey(), entry.getValue().size()));
    }
    
    viewer.setInput(elements);
    generalItem.setControl(comp);
  }

  /**
   * Uses the same table layout as the General tab, but rows come from getUnitInfos and are
   * labelled by unit type name.
   */
  private void createUnitItem(TabFolder tabFolder, String name, boolean content) {
    TabItem unitsItem = new TabItem(tabFolder, SWT.NULL);
    unitsItem.setText(name);
    
    Composite comp = DialogUtils.createComposite(tabFolder, SWT.NULL);
    comp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
    comp.setLayout(new GridLayout(1, false));

    DialogUtils.createLabel(comp, "", SWT.NULL);
    
	Table table = DialogUtils.createTable(comp, SWT.H_SCROLL | SWT.V_SCROLL
		| SWT.BORDER);
	table.setLinesVisible(true);
	table.setHeaderVisible(true);
	GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
	gd.widthHint = convertWidthInCharsToPixels(50);
	gd.heightHint = convertHeightInCharsToPixels(20);
	table.setLayoutData(gd);

	TableColumn column = new TableColumn(table, SWT.LEFT, 0);
	column.setText("Unit Type");
	column.setWidth(convertWidthInCharsToPixels(30));
	column = new TableColumn(table, SWT.CENTER, 1);
	column.setText("Occurrences");
	column.setWidth(convertWidthInCharsToPixels(20));

	TableViewer viewer = new TableViewer(table);
	viewer.setLabelProvider(new UnitsTableLabelProvider(referencedProjects));
	viewer.setContentProvider(new ArrayContentProvider());

	for (int i = 0; i < 2; i++) {
	  final int index = i;
	  table.getColumn(i).addSelectionListener(new SelectionAdapter() {
	    public void widgetSelected(SelectionEvent e) {
	      viewer.setComparator(TABLE_VIEWER_COMPARATORS[index]);
	    }
	  });
	}
	viewer.setComparator(TABLE_VIEWER_COMPARATORS[0]);

	viewer.setInput(getUnitInfos(content));
	unitsItem.setControl(comp);
   }
  
  /**
   * Counts the units stored under IContentUnit.class (content true) or IOperationUnit.class
   * (false), giving one row per distinct unit type. Units whose type UnitHelper cannot resolve are
   * grouped by the result of valueOf("name()") instead. For example, two units of a known type T
   * and one unresolved unit named "X" yield the rows (T's name, 2) and ("X", 1). A missing map
   * entry gives an empty list.
   */
  private List<ElementInfo> getUnitInfos(boolean content) {
	  Map<IUnitType, MutableInt> counts = new HashMap<IUnitType, MutableInt>();
	  Map<String, MutableInt> unknownCounts = new HashMap<String, MutableInt>();
	  List<? extends IMFElement> units = elementsByClass.get(content ? IContentUnit.class : IOperationUnit.class);
	  if (units != null) {
		  for(IMFElement unit : units) {
			  IUnitType unitType = UnitHelper.getUnitType(unit);
			  MutableInt count;
			  if (unitType != null) {
				  count = counts.get(unitType);
				  // The first unit of a kind stores a counter starting at 1; later ones increment
				  // the same MutableInt in place, so no second put is needed.
				  if (count == null) {
					  counts.put(unitType, new MutableInt(1));
				  } else {
					  count.increment();
				  }
			  } else {
				  count = unknownCounts.get(unit.valueOf("name()"));
				  if (count == null) {
					  unknownCounts.put(unit.valueOf("name()"), new MutableInt(1));
				  } else {
					  count.increment();
				  }
			  }
		  }
	  }
	  // Known types are added before unknown names, but the viewer comparator reorders the rows
	  // anyway.
	  List<ElementInfo> infos = new ArrayList<ElementInfo>(counts.size() + unknownCounts.size());
	  for(Map.Entry<IUnitType, MutableInt> count : counts.entrySet()) {
		  infos.add(new ElementInfo(count.getKey().getName(), count.getValue().intValue()));
	  }
	  for(Map.Entry<String, MutableInt> count : unknownCounts.entrySet()) {
		  infos.add(new ElementInfo(count.getKey(), count.getValue().intValue()));
	  }
	  return infos;
  }

  /**
   * Left empty: the dialog only displays data and sets no selection result.
   */
  protected void computeResult() {
  }

  /**
   * Orders ElementInfo rows in any of the three tables; colIndex picks the primary key, and the
   * other key breaks ties.
   */
  private static final class TableViewerComparator extends ViewerComparator {
    private int colIndex;

    private TableViewerComparator(int colIndex) {
      this.colIndex = colIndex;
    }

    public int compare(Viewer viewer, Object e1, Object e2) {
      if (colIndex == 0) {
	int result = compareNames(viewer, e1, e2);
	if (result != 0) {
	  return result;
	}
	return compareCounts(e1, e2);
      }
      int result = compareCounts(e1, e2);
      if (result != 0) {
	return result;
      }
      return compareNames(viewer, e1, e2);
    }

    /**
     * Reads the column 0 text through the viewer's own label provider, so the same comparator
     * sorts by class label in the General tab and by unit type name in the unit tabs.
     */
    private int compareNames(Viewer viewer, Object e1, Object e2) {
      ITableLabelProvider labelProvider = (ITableLabelProvider)  ((ContentViewer)viewer).getLabelProvider();
      String text1 = labelProvider.getColumnText(e1, 0);
      String text2 = labelProvider.getColumnText(e2, 0);
      return String.CASE_INSENSITIVE_ORDER.compare(text1, text2);
    }

    private int compareCounts(Object e1, Object e2) {
      int count1 = ((ElementInfo) e1).count;
      int count2 = ((ElementInfo) e2).count;
      // Sorts in descending order, so the larger count comes first; for counts 5 and 2 it returns
      // -1, which places 5 above 2.
      return count1 < count2 ? 1 : (count1 == count2 ? 0 : -1);
    }
  }

  /**
   * A LabelProvider for element statistics
   * 
   */
  private static final class TableLabelProvider extends LabelProvider implements ITableLabelProvider {
    public TableLabelProvider() {
    }

    /**
     * Column 0 shows the generic label for the element class; any other column shows the count.
     */
    public String getColumnText(Object element, int columnIndex) {
    	ElementInfo info = (ElementInfo) element;
    	Class<? extends IMFElement> publicType = info.publicType;
      if (columnIndex == 0) {
	return WebMLElementLabelProvider.getGenericText(publicType);
      }
      return Integer.toString(info.count);
    }

    /**
     * Only the name column carries an icon.
     */
    public Image getColumnImage(Object element, int columnIndex) {
      if (columnIndex == 0) {
	ElementInfo info = (ElementInfo) element;
	Class<? extends IMFElement> publicType = info.publicType;
	return WebMLElementLabelProvider.INSTANCE.getGenericImage(publicType);
      }
      return null;
    }
  }

  /**
   * Label provider for the unit tabs; it reads unitTypeName instead of the element class.
   */
  private static final class UnitsTableLabelProvider extends LabelProvider implements ITableLabelProvider {
	  private IProject[] referencedProjects;
	  public UnitsTableLabelProvider(IProject[] referencedProjects) {
		  this.referencedProjects = referencedProjects;
	    }

	    public String getColumnText(Object element, int columnIndex) {
	      if (columnIndex == 0) {
		    return ((ElementInfo)element).unitTypeName;
	      }
	      return Integer.toString(((ElementInfo) element).count);
	    }
	    
	    public Image getColumnImage(Object element, int columnIndex) {
	      if (columnIndex == 0) {
		      ElementInfo info = (ElementInfo) element;
		      // Looks up the icon by type name across the referenced projects.
		      return UnitsImages.getByUnitTypeName(info.unitTypeName, referencedProjects);
		  }
		  return null;
	    }
  }

  /**
   * Row value for all three tables. Each constructor fills either publicType or unitTypeName and
   * leaves the other null, and each label provider reads only the field its tab fills.
   */
  private static final class ElementInfo {
	  public Class<? extends IMFElement> publicType;
	  public String unitTypeName;
	  public int count;

	  public ElementInfo(Class<? extends IMFElement> publicType, int count) {
    	this.publicType = publicType;
    	this.count = count;
      }

	  public ElementInfo(String unitTypeName, int count) {
    	this.count = count;
    	this.unitTypeName = unitTypeName;
      }
  }
}
