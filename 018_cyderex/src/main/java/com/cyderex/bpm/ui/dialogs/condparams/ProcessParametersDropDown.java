/*
 * Builds the control from which a condition parameter is picked: a bordered white panel holding a
 * text Label and this tree drop-down. Its popup lists the process parameters of a BPM node and,
 * under each one, the properties of its business object. createControl walks the tree once up
 * front, filling the child, parent and key maps behind an unmodifiable tree input, counting nodes
 * for the popup height and indexing every node by a content key. A selection updates the label and
 * is forwarded to IProcessParameterDropDownListeners. setInitialSelection works in reverse,
 * turning a parameter and property back into a tree node through the same content key.
 */
package com.cyderex.bpm.ui.dialogs.condparams;

import com.cyderex.bpm.core.BPMHelper;
import com.cyderex.bpm.core.bo.BOHelper;
import com.cyderex.bpm.core.bo.BOProperty;
import com.cyderex.bpm.core.bo.BORoot;
import com.cyderex.bpm.model.IBPMNode;
import com.cyderex.bpm.model.IChoiceGateway;
import com.cyderex.bpm.model.IParameter;
import com.cyderex.bpm.model.IParameters;
import com.cyderex.bpm.model.IProcess;
import com.cyderex.bpm.ui.BPMImages;
import com.cyderex.bpm.ui.viewers.BPMElementLabelProvider;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.swt.TreeCustomDropDown;
import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.commons.startup.commons.dialogs.DialogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.mutable.MutableInt;
import org.eclipse.core.resources.IProject;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class ProcessParametersDropDown extends TreeCustomDropDown {

  /**
   * When set, resizePopup places the popup directly below these bounds, offset by the position of
   * the panel's parent in display coordinates, and uses their width.
   */
  protected Rectangle preferredParentBounds;

  private final ProcessParametersLabelProvider labelProvider;

  /**
   * Shows the text of the current selection; a mouse press on it opens the popup.
   */
  private final Label field;

  /**
   * Maps content keys, a parameter id or "parameterId rootUUID.propertyUUID", to tree nodes; it is
   * read-only after construction.
   */
  private final Map<String, Object> contentsByKey;

  /**
   * The parameter list object itself, used as the hidden tree root and recognised by identity.
   */
  private final Object root;

  public static ProcessParametersDropDown createControl(final Composite parameterPanel,
      final IBPMNode bpmNode) {
    final Composite panel = DialogUtils.createComposite(parameterPanel, SWT.BORDER);
    final GridLayout panelGridLayout = DialogUtils.createSimpleGridLayout(2, false);
    panelGridLayout.horizontalSpacing = 4;
    panelGridLayout.marginLeft = 4;
    panel.setLayout(panelGridLayout);
    panel.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, false, false));
    panel.setBackground(ColorConstants.white);

    final Label field = new Label(panel, SWT.NONE);
    final GridData textGridData = new GridData(SWT.FILL, SWT.FILL, true, false);
    textGridData.widthHint = 200;
    field.setLayoutData(textGridData);
    field.setBackground(panel.getBackground());

    final Map<String, Object> contentsByKey = new HashMap<String, Object>();
    final Map<Object, Object[]> childrenMap = new HashMap<Object, Object[]>();
    final Map<Object, Object> parentMap = new HashMap<Object, Object>();
    // The project goes into every wrapper so the label provider can resolve business-object
    // labels.
    final IProject currentProject = MFPlugin.getDefault().getFile(bpmNode.getRootElement()).getProject();
    final List<IParameter> availableParameters = getAvailableParameters(bpmNode);
    // The list doubles as the root key, which doComputeChildren and computeContentKey detect with
    // ==.
    final Object root = availableParameters;
    childrenMap.put(root, availableParameters.toArray());
    final MutableInt visibleItemCount = new MutableInt();
    // Example: two parameters, the first with three properties and the second whose business
    // object cannot be loaded, count 2 + 3 = 5. The increment below makes that 6.
    fillMaps(availableParameters, root, contentsByKey, root, childrenMap, parentMap, currentProject, visibleItemCount);
    visibleItemCount.increment();
    final ITreeCustomDropDownInput input =
        new TreeUnmodifiableDropDownInput(root, childrenMap, parentMap);

    final GridData dropDownGridData = new GridData(SWT.CENTER, SWT.CENTER, false, false);
    dropDownGridData.widthHint = 15;
    dropDownGridData.heightHint = 18;

    // No initial selection is passed here; setInitialSelection supplies it later.
    final ProcessParametersDropDown dropDown = new ProcessParametersDropDown(panel, input, root, contentsByKey,
        null, dropDownGridData.widthHint, dropDownGridData.heightHint, visibleItemCount.toInteger(), field) {

      @Override
      protected void droppingDown() {
        // Expanding every node shows business-object properties without extra clicks.
        super.droppingDown();
        final TreeViewer treeViewer = (TreeViewer) this.getContentViewer();
        treeViewer.expandAll();
      }

      @Override
      protected void resizePopup(final Shell popup) {

        final Rectangle displayBounds = popup.getDisplay().getBounds();

        final Rectangle bounds = popup.getBounds();
        // By default the width follows the panel; preferred bounds, when set, override position
        // and width.
        bounds.width = panel.getBounds().width;
        if (preferredParentBounds != null) {
          bounds.x = preferredParentBounds.x;
          bounds.y = preferredParentBounds.y + preferredParentBounds.height;
          bounds.width = preferredParentBounds.width;
          final Rectangle parentBounds = panel.getParent().getBounds();
          Point delta = new Point(parentBounds.x, parentBounds.y);
          delta = panel.toDisplay(delta);
          bounds.x += delta.x;
          bounds.y += delta.y;
        }

        //LIMIT POPUP HEIGHT
        bounds.height = Math.min(bounds.height, 396);

        //SHRINK HEIGHT TO FIT INSIDE THE DISPLAY
        final int displayBottom = displayBounds.y + displayBounds.height;
        // Example: a display starting at y 0 with height 1080 and a popup at y 900 with height 396
        // gives a bottom of 1296, an overshoot of 216 and a new height of 180. If the overshoot is
        // not smaller than the height, the height is left unchanged.
        final int popupBottom = bounds.y + bounds.height;
        final int deltaButtom = popupBottom - displayBottom;
        if (deltaButtom > 0 && bounds.height > deltaButtom) {
          bounds.height -= deltaButtom;
        }

        popup.setBounds(bounds);
      }

      @Override
      protected Point computePopupLocation(final Control arrow) {

        // Places the popup one pixel below the label, shifted left by twice the panel margin plus
        // one (9 pixels with a margin of 4), then converts to display coordinates because the
        // popup is a separate shell.
        Rectangle bounds = field.getBounds();
        Point location =
            new Point(bounds.x - panelGridLayout.marginLeft * 2 - 1,
                bounds.y + bounds.height + 1);
        location = field.toDisplay(location);

        return location;
      }

    };
    dropDown.setLayoutData(dropDownGridData);

    // Clicking the label opens the popup the same way the arrow does; nothing happens when it is
    // already open.
    field.addMouseListener(new MouseAdapter() {

      @Override
      public void mouseDown(final MouseEvent e) {
        try {
          if (!dropDown.isDropped()) {
            dropDown.dropDown(true);
          }

        }
        catch (final Throwable ex) {
          WRUIStartupPlugin.logException(ex, "com.cyderex.commons.mf.ui");
        }
      }

    });

    return dropDown;

  }

  /**
   * Works depth-first: each node gets a content key, its parent and its children array before its
   * children are visited. visibleItemCount adds every list size, so it ends as the total number of
   * nodes.
   */
  private static void fillMaps(final List<?> list, final Object parent, final Map<String, Object> contentsByKey,
      final Object root, final Map<Object, Object[]> childrenMap, final Map<Object, Object> parentMap,
      final IProject currentProject, final MutableInt visibleItemCount) {

    visibleItemCount.add(list.size());

    for (final Object child : list) {
      final String contentKey = computeContentKey(parent, child, root);
      contentsByKey.put(contentKey, child);
      
      parentMap.put(child, parent);

      final List<?> children = doComputeChildren(child, root, currentProject);
      childrenMap.put(child, children.toArray());
      
      fillMaps(children, child, contentsByKey, root, childrenMap, parentMap, currentProject, visibleItemCount);
    }

  }

  /**
   * Joins the parent and child keys. The root contributes an empty key and trim drops the leading
   * space, so a parameter's key is its id and a property's key is "parameterId
   * rootUUID.propertyUUID".
   */
  private final static String computeContentKey(final Object parent, final Object child, final Object root) {
    final String parentKey = computeContentKey(parent, root);
    final String childKey = computeContentKey(child, root);
    return (parentKey + " " + childKey).trim();
  }

  /**
   * A raw BOProperty and its BOPropertyWrapper get the same key, which lets setInitialSelection
   * match a property to its wrapper node. Any other type throws.
   */
  private final static String computeContentKey(final Object element, final Object root) {
    if (element instanceof IParameter) {
      final IParameter parameter = (IParameter) element;
      return parameter.valueOf("@id");
    }
    else if (element instanceof BOPropertyWrapper) {
      final BOPropertyWrapper wrapper = (BOPropertyWrapper) element;
      return wrapper.uuid;
    }
    else if (element instanceof BOProperty) {
      final BOProperty property = (BOProperty) element;
      return BOPropertyWrapper.computeUUID(property);
    }
    else if (element == root || element == null) {
      return "";
    }
    else {
      throw new RuntimeException("Invalid state");
    }

  }

  public static final List<IParameter> getAvailableParameters(final IMFElement elem) {
    final Set<IParameter> orderedElements = new LinkedHashSet<IParameter>();
    final IProcess process = BPMHelper.getOwnerProcess(elem);
    if (process != null) {
      final String[] orderIds = StringUtils.split(process.valueOf("@parameterOrder"));
      for (final String id : orderIds) {
        if (process.getElementById(id) != null) {
          orderedElements.add((IParameter) process.getElementById(id));
        }
      }
      final IParameters parameters = process.getParameters();
      if (parameters != null) {
        orderedElements.addAll(parameters.getParameterList());
      }

      // Choice gateways whose execution is serviceExecution add their own Parameter children at
      // the end.
      if (elem instanceof IChoiceGateway && "serviceExecution".equals(elem.valueOf("@execution"))) {
        orderedElements.addAll(elem.selectElements("Parameter"));
      }
    }
    return new ArrayList<IParameter>(orderedElements);
  }

  public static final List<Object> doComputeChildren(final Object parentElement, final Object root,
      final IProject currentProject) {
    if (parentElement == root) {
      return (List<Object>) root;
    }
    else if (parentElement instanceof IParameter) {
      final IParameter parameter = (IParameter) parentElement;
      final List<Object> children = new ArrayList<Object>();
      try {
        final BORoot boRoot = BOHelper.getBOByUUID(parameter.valueOf("@businessObject"));
        for (final BOProperty property : boRoot.getPropertyList()) {
          children.add(new BOPropertyWrapper(property, parameter, currentProject));
        }
      }
      catch (final Throwable e) {
      }

      return children;
    }
    else {
      return Collections.<Object> emptyList();
    }
  }

  /**
   * Parameters sit under the root and wrappers under their owning parameter; the root, null and
   * any other element have no parent.
   */
  public static final Object doComputeParent(final Object element, final Object root) {
    if (element == null || element == root) {
      return null;
    }
    else if (element instanceof IParameter) {
      return root;
    }
    else if (element instanceof BOPropertyWrapper) {
      return ((BOPropertyWrapper) element).parent;
    }
    else {
      return null;
    }
  }

  /**
   * The first listener refreshes the label and the second forwards the selection to drop-down
   * listeners. In both, a default selection (such as Enter or double-click) is handled like a
   * plain selection.
   */
  private ProcessParametersDropDown(final Composite parent, final ITreeCustomDropDownInput input,
      final Object root, final Map<String, Object> contentsByKey,
      final Object initialSelection, final int widthHint, final int heightHint,
      final int visibleItemCount, final Label field) {
    super(parent, SWT.NONE, input, initialSelection, widthHint, heightHint, visibleItemCount);
    this.setBackground(this.getParent().getBackground());
    
    this.root = root;
    this.contentsByKey = Collections.unmodifiableMap(contentsByKey);
    this.field = field;

    this.labelProvider = new ProcessParametersLabelProvider();
    this.setLabelProvider(this.labelProvider);

    this.addSelectionListener(new SelectionAdapter() {

      @Override
      public void widgetDefaultSelected(final SelectionEvent e) {
        widgetSelected(e);
      }

      @Override
      public void widgetSelected(final SelectionEvent e) {
        refreshLabel();
      }
    });

    this.addSelectionListener(new SelectionAdapter() {

      @Override
      public void widgetDefaultSelected(final SelectionEvent e) {
        widgetSelected(e);
      }

      @Override
      public void widgetSelected(final SelectionEvent e) {
        dropDownPerformed(ProcessParametersDropDown.this.getSelection());
      }

    });
  }

  /**
   * Label provider failures are logged so that a bad selection does not abort the event.
   */
  private void refreshLabel() {
    try {
      this.field.setText(this.labelProvider.getText(getSelection()));
    }
    catch (final Throwable e) {
      WRUIStartupPlugin.logException(e, "com.cyderex.commons.mf.ui");
    }

  }

  /**
   * Example: a parameter with id p1 and a property whose business object uuid is B and own uuid is
   * X give the key "p1 B.X", the same key fillMaps stored for that wrapper. A key no node has
   * yields null.
   */
  public void setInitialSelection(final IParameter parameter, final BOProperty property) {
    final String contentKey = computeContentKey(parameter, property, this.root);
    final Object content = this.contentsByKey.get(contentKey);
    setInitialSelection(content);
    refreshLabel();
  }

  @Override
  protected int computePreferredControlStyle() {
    return super.computePreferredControlStyle() | SWT.BORDER;
  }

  @Override
  protected int getPopupStyle() {
    return SWT.ON_TOP | SWT.NO_TRIM;
  }

  @Override
  protected void paintArrow(final PaintEvent e) {

    try {
      e.gc.setBackground(ColorConstants.lightGray);
      e.gc.fillRectangle(0, 0, e.width, e.height);

      // The points (4,7), (11,7) and (7,11) form a 7-pixel-wide downward triangle drawn over the
      // light gray fill.
      final int[] pointArray = new int[6];
      pointArray[0] = 4;
      pointArray[1] = 7;
      pointArray[2] = pointArray[0] + 7;
      pointArray[3] = pointArray[1];
      pointArray[4] = pointArray[0] + 3;
      pointArray[5] = pointArray[1] + 4;
      e.gc.setBackground(ColorConstants.black);
      e.gc.fillPolygon(pointArray);
    }
    catch (final Throwable ex) {
      WRUIStartupPlugin.logException(ex, "com.cyderex.commons.mf.ui");
    }
  }

  public final void setPreferredParentBounds(final Rectangle preferredParentBounds) {
    this.preferredParentBounds = preferredParentBounds;
  }

  /**
   * Tree node for one business-object property under one parameter, so the same property under two
   * parameters becomes two distinct nodes with different keys.
   */
  public static final class BOPropertyWrapper {

    public final IProject currentProject;

    public final String uuid;

    public final BOProperty property;

    public final IParameter parent;

    public BOPropertyWrapper(final BOProperty property, final IParameter parent, final IProject currentProject) {
      this.property = property;
      this.parent = parent;
      this.uuid = computeUUID(property);
      this.currentProject = currentProject;
    }

    /**
     * The business object uuid, a dot, then the property uuid; computeContentKey also applies it
     * to raw properties.
     */
    public static final String computeUUID(final BOProperty property) {
      return property.getBORoot().getUUID() + "." + property.getUUID();
    }

  }

  public static interface IProcessParameterDropDownListener {

    void dropDownPerformed(Object selection);
  }

  /**
   * Wrappers get the business-object-property icon; all other elements use the general BPM label
   * provider for both icon and text.
   */
  public static final class ProcessParametersLabelProvider extends LabelProvider {

    @Override
    public Image getImage(final Object element) {
      if(element instanceof BOPropertyWrapper){
        return BPMImages.get(BPMImages.Key.BUSINESS_OBJECT_PROPERTY); 
      }
      
      return BPMElementLabelProvider.INSTANCE.getImage(element);
    }

    @Override
    public String getText(final Object element) {
      if(element instanceof BOPropertyWrapper){
        final BOPropertyWrapper propertyWrapper = (BOPropertyWrapper) element;
        final String processParameterName = BPMElementLabelProvider.INSTANCE.getText(propertyWrapper.parent);
        // Keeps only the part after the last '/', and only when a '/' occurs after the first
        // character: "Order/Customer/Name" becomes "Name", giving "paramName/Name", while "/Name"
        // is kept whole.
        String businessObjectPropertyPath = BOHelper.getUserFriendlyLabel(propertyWrapper.uuid, propertyWrapper.currentProject);
        final String localUserFriendlyLabel = businessObjectPropertyPath.indexOf('/')>0?
          StringUtils.substringAfterLast(businessObjectPropertyPath, "/"): businessObjectPropertyPath;
        return processParameterName + '/' + localUserFriendlyLabel;   
      }
      return BPMElementLabelProvider.INSTANCE.getText(element);
    }
  }

  private final List<IProcessParameterDropDownListener> processParameterDropDownListeners =
      new ArrayList<ProcessParametersDropDown.IProcessParameterDropDownListener>();

  /**
   * Null and duplicate listeners are ignored; removing an unregistered listener does nothing.
   */
  public final void addProcessParameterDropDownListener(
      final IProcessParameterDropDownListener listener) {

    if (this.processParameterDropDownListeners == null ||
        listener == null ||
        this.processParameterDropDownListeners.contains(listener)) {
      return;
    }

    this.processParameterDropDownListeners.add(listener);
  }

  public final void removeProcessParameterDropDownListener(
      final IProcessParameterDropDownListener listener) {

    if (this.processParameterDropDownListeners == null ||
        listener == null ||
        !this.processParameterDropDownListeners.contains(listener)) {
      return;
    }

    this.processParameterDropDownListeners.remove(listener);
  }

  /**
   * Notifies a copy of the listener list so listeners can unregister during the callback; each
   * failure is logged without stopping the others.
   */
  protected final void dropDownPerformed(final Object selection) {

    for (final IProcessParameterDropDownListener listener : new ArrayList<IProcessParameterDropDownListener>(
        this.processParameterDropDownListeners)) {

      try {
        listener.dropDownPerformed(selection);
      }
      catch (final Throwable e) {
        WRUIStartupPlugin.logException(e, "com.cyderex.commons.mf.ui");
      }
    }

  }

}
