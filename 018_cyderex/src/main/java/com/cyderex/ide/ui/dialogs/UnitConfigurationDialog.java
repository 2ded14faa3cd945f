/*
 * Lets the user view and set the layouts assigned to unit types. A single-selection table lists
 * the given UnitConfigurationInfo rows: a type column, then six icon columns that show an image
 * when the matching layout key has a path. Next to it sits one UnitConfigurationLayoutItem editor
 * per Key. Each selection change calls updateProperties, which refills every editor for the
 * selected row or clears them all when nothing is selected. The viewer and the editor map are
 * created in createSelectionComponent and must exist before updateProperties runs.
 */
package com.cyderex.ide.ui.dialogs;

import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.startup.commons.dialogs.DialogUtils;
import com.cyderex.generator.helpers.LayoutUtils;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.styles.StylesImages;
import com.cyderex.ide.styles.StylesPlugin;
import com.cyderex.ide.styles.core.IElementLayout.Type;
import com.cyderex.ide.styles.core.IStyleModel;
import com.cyderex.ide.ui.dialogs.UnitConfigurationInfo.Key;
import com.cyderex.ide.units.UnitsImages;
import com.cyderex.ide.units.UnitsPlugin;
import com.cyderex.ide.units.core.IUnitType;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.SelectionDialog;

/**
 * A dialog to configure the layouts of units
 */
public class UnitConfigurationDialog extends SelectionDialog {

  private List<UnitConfigurationInfo> dialogInput;
  private TableViewer viewer;
  /**
   * Holds one editor per Key, filled in createSelectionComponent.
   */
  private Map<Key, UnitConfigurationLayoutItem> layoutItems;
  private IWebMLElement refElem;
  /**
   * Projects referenced by the reference element's web project; the style and unit lookups below
   * are limited to them.
   */
  private IProject[] referencedProjects;

  /**
   * Create the dialog.
   * @param parent The parent shell
   */
  public UnitConfigurationDialog(Shell parent, List<UnitConfigurationInfo> dialogInput, LayoutUtils layoutHelper,
    IWebMLElement refElem) {
    super(parent);
    setTitle("Unit Layout Configuration");
    // Resolved from refElem's web project, so refElem must not be null.
    this.referencedProjects = MFPlugin.getDefault().getReferencedProjects(refElem.getWebProject());

    this.dialogInput = dialogInput;
    this.refElem = refElem;
    setShellStyle(getShellStyle() | SWT.RESIZE);
  }

  protected Control createDialogArea(Composite parent) {
    Composite area = (Composite) super.createDialogArea(parent);
    Composite selComponent = createSelectionComponent(area);
    GridData gd = new GridData(GridData.FILL_BOTH);
    selComponent.setLayoutData(gd);
    return area;
  }

  private Composite createSelectionComponent(Composite parent) {
    Composite selComponent = DialogUtils.createComposite(parent, SWT.NONE);

    GridLayout layout = new GridLayout();
    layout.numColumns = 2;
    layout.marginWidth = 0;
    layout.marginHeight = 0;

    selComponent.setLayout(layout);

    DialogUtils.createLabel(selComponent, "Unit type:", SWT.NONE);
    DialogUtils.createLabel(selComponent, "Layout properties:", SWT.NONE);

    Table table = DialogUtils.createTable(selComponent, SWT.SINGLE | SWT.H_SCROLL
	| SWT.V_SCROLL | SWT.FULL_SELECTION | SWT.BORDER);
    table.setFont(JFaceResources.getDialogFont());
    table.setLinesVisible(true);
    GridData gd = new GridData(GridData.FILL_BOTH);
    // Reserves 40 characters for the type column plus 16 pixels for each of the six icon columns.
    gd.widthHint = convertWidthInCharsToPixels(40) + 16 * 6;
    gd.heightHint = convertHeightInCharsToPixels(20);
    table.setLayoutData(gd);

    TableColumn col = new TableColumn(table, SWT.NONE, 0);
    col.setWidth(convertWidthInCharsToPixels(40));

    // Column i+1 shows the state of Key.values()[i], which matches the lookup in
    // TableLabelProvider.getColumnImage.
    for (int i = 0; i < 6; i++) {
      col = new TableColumn(table, i == 0 ? SWT.LEFT : SWT.CENTER, i + 1);
      col.setWidth(16);

    }

    viewer = new TableViewer(table);
    viewer.setLabelProvider(new TableLabelProvider(referencedProjects));
    viewer.setContentProvider(new ArrayContentProvider());
    viewer.setInput(dialogInput);
    // Keeps the property editors in step with the selected row.
    viewer.addSelectionChangedListener(new ISelectionChangedListener() {
      public void selectionChanged(SelectionChangedEvent event) {
	updateProperties();
      }
    });

    // Layout property editors
    Composite propComponent = DialogUtils.createComposite(selComponent,
	SWT.NONE);
    gd = new GridData(GridData.FILL_BOTH);
    gd.widthHint = convertWidthInCharsToPixels(70);
    gd.heightHint = convertHeightInCharsToPixels(20);
    propComponent.setLayoutData(gd);

    layout = new GridLayout();
    // Six-column grid into which the layout item editors are created.
    layout.numColumns = 6;
    layout.marginWidth = 2;
    layout.marginHeight = 2;

    propComponent.setLayout(layout);

    layoutItems = new EnumMap<Key, UnitConfigurationLayoutItem>(
	Key.class);
    for (Key key : Key.values()) {
      UnitConfigurationLayoutItem layoutItem = new UnitConfigurationLayoutItem(
	  propComponent, this, refElem, key, viewer, referencedProjects);
      layoutItems.put(key, layoutItem);
    }
    // Runs once after the editors exist; with no initial selection, every editor is cleared.
    updateProperties();
    PlatformUI.getWorkbench().getHelpSystem().setHelp(selComponent,
	"com.cyderex.ide.ui." + getClass().getSimpleName());
    return selComponent;
  }

  /**
   * Takes the first selected row (the table is SWT.SINGLE, so there is at most one) and refreshes
   * each editor with candidate names from the style model, limited to the referenced projects.
   * Unit layout names are also filtered by the row's unit type. Only FRAME_LAYOUT is passed
   * enableNone as true.
   */
  public void updateProperties() {
    IStructuredSelection selection = (IStructuredSelection) viewer.getSelection();
    if (selection.isEmpty()) {
      for (Key key : Key.values()) {
    	disableLayoutItem(key);
      }
      return;
    }
    UnitConfigurationInfo unitInfo = (UnitConfigurationInfo) selection.toList().get(0);
    IStyleModel styleModel = StylesPlugin.getStyleModel();
    updateLayoutItem(Key.STYLE, styleModel.getStyleProjectNames(referencedProjects), unitInfo, false);
    updateLayoutItem(Key.UNIT_LAYOUT, styleModel.getUnitLayoutNames(unitInfo.getUnitType(), referencedProjects), unitInfo,
      false);
    updateLayoutItem(Key.FRAME_LAYOUT,
    	styleModel.getElementLayoutNames(Type.FRAME, referencedProjects),
        unitInfo, true);
    updateLayoutItem(Key.LINK_LAYOUT,
    	styleModel.getElementLayoutNames(Type.LINK, referencedProjects),
        unitInfo, false);
    updateLayoutItem(Key.ATTRIBUTE_LAYOUT,
    	styleModel.getElementLayoutNames(Type.ATTRIBUTE, referencedProjects),
        unitInfo, false);
    updateLayoutItem(Key.FIELD_LAYOUT,
    	styleModel.getElementLayoutNames(Type.FIELD, referencedProjects),
        unitInfo, false);
  }

  private void updateLayoutItem(Key key, List<String> values, UnitConfigurationInfo unitInfo, boolean enableNone) {
	layoutItems.get(key).update(values, unitInfo, enableNone);
  }

  private void disableLayoutItem(Key key) {
	  // Clears an editor by passing null values and a null row.
	  layoutItems.get(key).update(null, null, false);
  }
  
  protected void computeResult() {
  }

  /**
   * computeResult is empty, so OK adds nothing beyond the superclass's handling.
   */
  protected void okPressed() {
    computeResult();
    super.okPressed();
  }

  /**
   * A LabelProvider for UnitConfigurationInfos
   * 
   */
  private static final class TableLabelProvider extends LabelProvider implements
      ITableLabelProvider {
	  
	  private IProject[] referencedProjects;
	  public TableLabelProvider(IProject[] referencedProjects) {
		  this.referencedProjects = referencedProjects;
	    }
	    /**
	     * Only the first column has text; the icon columns return null. The label comes from the
	     * unit model and falls back to the raw type name when the type is not found in the
	     * referenced projects.
	     */
	    public String getColumnText(Object element, int columnIndex) {
	      if (columnIndex > 0) {
		    return null;
	      }
	      UnitConfigurationInfo unitInfo = (UnitConfigurationInfo) element;
	      String unitTypeName = unitInfo.getUnitType();
	      IUnitType unitType = UnitsPlugin.getUnitModel().getUnitType(unitTypeName, referencedProjects);
	      if (unitType == null) {
	        return unitTypeName;
	      }
	      return unitType.getLabel();
	    }

    /**
     * Column 0 shows the unit type icon. Column n shows the image of Key.values()[n - 1] when that
     * key's layout path is non-empty, otherwise nothing; for example, column 3 checks the third
     * key.
     */
    public Image getColumnImage(Object element, int columnIndex) {
      UnitConfigurationInfo unitInfo = (UnitConfigurationInfo) element;
      switch (columnIndex) {
      case 0:
		return UnitsImages.getByUnitTypeName(unitInfo.getUnitType(), referencedProjects);
      default:
		String value = unitInfo.getLayoutPath(Key
			.values()[columnIndex - 1]);
		if (!value.equals("")) {
		  return StylesImages.get(Key.values()[columnIndex - 1]
			  .getImageKey());
		}
		return null;
      }
    }
  }
}
