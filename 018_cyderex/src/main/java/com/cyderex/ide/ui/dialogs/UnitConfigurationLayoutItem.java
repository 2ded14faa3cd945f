/*
 * Builds and drives one row of the unit configuration dialog for a single Key: an icon, a label, a
 * hidden error marker, a read-only combo of layout paths and, for keys with a layout type, a link
 * that opens the layout parameters dialog. update must run before the link is used, because it
 * stores the UnitConfigurationInfo and unit type name that editing reads. Choosing a combo item
 * writes the path into the info selected in unitsViewer. The link edits a copy of the key's
 * ElementLayoutInfo and stores it back only when the dialog returns OK with a change, and
 * updateStatus flags a current path that is not among the combo items.
 */
package com.cyderex.ide.ui.dialogs;

import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.MFImages;
import com.cyderex.commons.mf.ui.swt.CCombo2;
import com.cyderex.generator.helpers.LayoutFinder;
import com.cyderex.generator.helpers.LayoutInfo;
import com.cyderex.generator.helpers.LayoutUtils;
import com.cyderex.generator.helpers.StyleUtils;
import com.cyderex.ide.core.WRElementRetriever;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.styles.StylesImages;
import com.cyderex.ide.styles.core.ElementLayoutInfo;
import com.cyderex.ide.styles.core.IElementLayout;
import com.cyderex.ide.styles.core.LayoutParameterInfo;
import com.cyderex.ide.styles.ui.dialogs.LayoutParametersDialog;
import com.cyderex.ide.units.UnitsPlugin;
import com.cyderex.ide.units.core.IUnitType;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.resource.JFaceColors;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.ImageHyperlink;

public class UnitConfigurationLayoutItem {
   /**
    * Its parent starts the upward search for inherited layout parameters, and its style is used
    * when the unit has no explicit style.
    */
   private IMFElement refElem;
   private IProject[] referencedProjects;
   private UnitConfigurationInfo.Key unitConfKey;
   private Label label;
   private Label imageLabel;
   private CCombo2 combo;
   private ImageHyperlink paramsLink;
   private Label statusLabel;
   private String unitTypeName;
   /**
    * Set by update and read by editing and the link icon; it stays null until update receives a
    * unit.
    */
   private UnitConfigurationInfo unitInfo;
   private UnitConfigurationDialog unitDialog;
   /**
    * Set from the key's entry at the start of editLayoutParameters and read by getLayoutInfo and
    * getWebProjectLayoutParameters, so those must run after it.
    */
   private IElementLayout.Type type;

   /**
    * Widgets are created into parent in a fixed order, so rows built for different keys line up
    * column by column.
    */
   public UnitConfigurationLayoutItem(Composite parent, UnitConfigurationDialog unitDialog, IMFElement refElem, UnitConfigurationInfo.Key unitConfKey, final TableViewer unitsViewer, IProject[] referencedProjects) {
      this.unitConfKey = unitConfKey;
      this.refElem = refElem;
      this.referencedProjects = referencedProjects;
      this.unitDialog = unitDialog;
      this.imageLabel = new Label(parent, SWT.LEFT);
      this.imageLabel.setImage(StylesImages.get(unitConfKey.getImageKey()));
      this.label = new Label(parent, SWT.LEFT);
      this.label.setText(String.valueOf(unitConfKey.getLabel()) + ':');
      this.statusLabel = new Label(parent, SWT.NONE);
      this.statusLabel.setImage(MFImages.get(MFImages.Key.ERROR_OVR));
      this.statusLabel.setVisible(false);
      // Read-only, so only listed items can be picked.
      this.combo = new CCombo2(parent, SWT.BORDER | SWT.READ_ONLY);
      // Fill horizontally, center vertically.
      this.combo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
      this.combo.setBackground(parent.getDisplay().getSystemColor(SWT.COLOR_LIST_BACKGROUND));
      // Writes to the info currently selected in unitsViewer, not to the one passed to update,
      // using an empty inherited path. It then refreshes that table row and the error marker.
      this.combo.addSelectionListener(new SelectionAdapter() {
         public void widgetSelected(SelectionEvent e) {
            if (unitsViewer.getSelection() instanceof IStructuredSelection) {
               IStructuredSelection sel = (IStructuredSelection)unitsViewer.getSelection();
               if (!sel.isEmpty()) {
                  UnitConfigurationInfo unitInfo = (UnitConfigurationInfo)sel.getFirstElement();
                  unitInfo.setLayoutPath(unitConfKey, UnitConfigurationLayoutItem.this.combo.getText(), "");
                  unitsViewer.refresh(unitInfo);
                  UnitConfigurationLayoutItem.this.updateStatus();
               }
            }

         }
      });
      IElementLayout.Type layoutType = unitConfKey.getType();
      if (layoutType != null) {
         this.paramsLink = new ImageHyperlink(parent, SWT.NONE);
         this.paramsLink.setImage(StylesImages.get(StylesImages.Key.PARAMETER));
         this.paramsLink.setToolTipText("Layout Parameters");
         this.paramsLink.addHyperlinkListener(new HyperlinkAdapter() {
            public void linkActivated(HyperlinkEvent e) {
               UnitConfigurationLayoutItem.this.editLayoutParameters();
            }
         });
      } else {
         // STYLE has no layout type and so no parameters; a disabled blank link takes its place,
         // so both branches create the same number of widgets.
         ImageHyperlink disabledLink = new ImageHyperlink(parent, SWT.NONE);
         disabledLink.setImage(MFImages.get(MFImages.Key.BLANK));
         disabledLink.setEnabled(false);
      }

      // Every key also gets a further disabled blank link after the parameters link or its
      // placeholder.
      ImageHyperlink disabledLink = new ImageHyperlink(parent, SWT.NONE);
      disabledLink.setImage(MFImages.get(MFImages.Key.BLANK));
      disabledLink.setEnabled(false);
   }

   /**
    * Makes two copies of the key's entry: one is handed to the dialog for editing and the other is
    * kept to detect a change. Inherited parameters come from the style when refElem sits directly
    * under the web project, or from the nearest matching ancestor when the unit has no explicit
    * layout path; otherwise the map stays empty.
    */
   private void editLayoutParameters() {
      ElementLayoutInfo layoutInfo = this.unitInfo.getLayoutInfo(this.unitConfKey);
      this.type = layoutInfo.getLayoutType();
      ElementLayoutInfo newLayoutInfo = new ElementLayoutInfo(layoutInfo);
      LayoutUtils layoutUtils = new LayoutUtils(new WRElementRetriever(this.refElem.getRootElement()));
      ElementLayoutInfo oldLayoutInfo = new ElementLayoutInfo(layoutInfo);
      IMFElement searchElem = this.refElem.getParentElement();
      Map layoutParameters = new HashMap();
      if (searchElem instanceof IWebProject) {
         layoutParameters = this.getWebProjectLayoutParameters(layoutUtils);
      } else if (StringUtils.isBlank(layoutInfo.getLayoutPath())) {
         layoutParameters = this.getLayoutParameters(layoutUtils, searchElem);
      }

      // The last argument is true only when the web project's WebModel has
      // layout:inheritParameters set to the string "true".
      LayoutParametersDialog dialog = new LayoutParametersDialog(Workbenches.getActiveShell(), newLayoutInfo, this.unitConfKey.getType(), this.unitTypeName, true, layoutParameters, this.referencedProjects, "true".equals(searchElem.valueOf("/WebProject/WebModel/@layout:inheritParameters")));
      // A cancelled or unchanged dialog leaves the unit untouched.
      if (dialog.open() == Window.OK && !oldLayoutInfo.equals(newLayoutInfo)) {
         this.unitInfo.setLayoutInfo(this.unitConfKey, newLayoutInfo);
         this.unitDialog.updateProperties();
      }

      // Runs even after a cancel, so the link icon always reflects the key's current parameters.
      this.updateHyperlinkImage(this.unitInfo);
   }

   /**
    * Walks up from parentElement until it reaches the web project or finds an ancestor whose own
    * layout of this type has the unit's path and the same style. Example: with an empty STYLE path
    * the unit falls back to refElem's style. If the parent's layout path is p, the unit's path is
    * also p and the styles match, the parent's parameters are returned; otherwise the search
    * repeats one level higher.
    */
   private Map getLayoutParameters(LayoutUtils layoutUtils, IMFElement parentElement) {
      Map layoutParameters = new HashMap();
      if (parentElement instanceof IWebProject) {
         return this.getWebProjectLayoutParameters(layoutUtils);
      } else {
         String style = this.unitInfo.getLayoutPath(UnitConfigurationInfo.Key.STYLE);
         if (style.equals("")) {
            style = layoutUtils.getStyle(((MFElement)this.refElem).getDOMElement());
         }

         String parentStyle = layoutUtils.getStyle(((MFElement)parentElement).getDOMElement());
         LayoutInfo parentInfo = this.getLayoutInfo(layoutUtils, parentElement);
         if (parentInfo != null && this.unitInfo.getLayoutPath(this.unitConfKey).equals(parentInfo.getPath()) && style.equals(parentStyle)) {
            LayoutInfo info = this.getLayoutInfo(layoutUtils, parentElement);
            if (info != null) {
               layoutParameters = info.getParameters();
            }

            return layoutParameters;
         } else {
            return this.getLayoutParameters(layoutUtils, parentElement.getParentElement());
         }
      }
   }

   /**
    * UNIT uses the unit layout lookup, and ATTRIBUTE, FIELD and LINK use the sub-unit lookup with
    * the LayoutFinder type of the same name. Any other type, such as FRAME, uses the frame lookup,
    * and this.type must already be set.
    */
   private LayoutInfo getLayoutInfo(LayoutUtils layoutUtils, IMFElement parentElement) {
      LayoutInfo info = null;
      LayoutFinder finder = new LayoutFinder(layoutUtils);
      Element elem = ((MFElement)parentElement).getDOMElement();
      if (this.type.equals(IElementLayout.Type.UNIT)) {
         info = finder.findUnitLayout(elem, this.unitTypeName);
      } else if (!this.type.equals(IElementLayout.Type.ATTRIBUTE) && !this.type.equals(IElementLayout.Type.FIELD) && !this.type.equals(IElementLayout.Type.LINK)) {
         info = finder.findUnitFrameLayout(elem, this.unitTypeName);
      } else {
         info = finder.findSubUnitLayoutInfo(elem, this.unitTypeName, LayoutFinder.LayoutType.valueOf(this.type.name()));
      }

      return info;
   }

   /**
    * At web project level the parameters come from the effective style itself. UNIT asks for unit
    * layout parameters and every other type for sub-unit ones, both keyed by the unit's type.
    * LayoutType.valueOf relies on the two enums sharing constant names.
    */
   private Map getWebProjectLayoutParameters(LayoutUtils layoutUtils) {
      Map layoutParameters = new HashMap();

      String style = this.unitInfo.getLayoutPath(UnitConfigurationInfo.Key.STYLE);
      if (style.equals("")) {
         style = layoutUtils.getStyle(((MFElement)this.refElem).getDOMElement());
      }

      StyleUtils styleUtils = new StyleUtils(layoutUtils);
      LayoutInfo info = new LayoutInfo(LayoutFinder.LayoutType.valueOf(this.type.name()));
      if (this.type.equals(IElementLayout.Type.UNIT)) {
         info.setUnitType(this.unitInfo.getUnitType());
         layoutParameters = styleUtils.getUnitLayoutParameters(style, info);
      } else {
         info.setUnitType(this.unitInfo.getUnitType());
         layoutParameters = styleUtils.getSubUnitLayoutParameters(style, info);
      }

      return layoutParameters;
   }

   /**
    * Enables the row from the unit type's capabilities: attribute, field and link keys follow its
    * support flags, other keys stay enabled, and a missing info or unknown unit type disables the
    * row. values, when given, is sorted and changed in place, so it must be mutable, and unitInfo
    * must then be non-null because its current path is read.
    */
   public void update(List<String> values, UnitConfigurationInfo unitInfo, boolean enableNone) {
      this.unitInfo = unitInfo;
      this.unitTypeName = unitInfo != null ? unitInfo.getUnitType() : null;
      boolean enabled = true;
      IUnitType unitType = unitInfo != null ? UnitsPlugin.getUnitModel().getUnitType(this.unitTypeName, (IProject[])null) : null;
      if (unitType != null) {
         IElementLayout.Type type = this.unitConfKey.getType();
         if (type != null && type.equals(IElementLayout.Type.ATTRIBUTE)) {
            enabled = unitType.supportsLayoutAttributes();
         } else if (type != null && type.equals(IElementLayout.Type.FIELD)) {
            enabled = unitType.supportsLayoutFields();
         } else if (type != null && type.equals(IElementLayout.Type.LINK)) {
            enabled = unitType.supportsLayoutLinks();
         }
      } else {
         enabled = false;
      }

      this.label.setEnabled(enabled);
      this.imageLabel.setEnabled(enabled);
      this.combo.setEnabled(enabled && values != null);
      if (values != null) {
         // For values [b, a] with enableNone the items become ["", None, a, b]; the empty first
         // item lets an unset path show without an error.
         Collections.sort(values);
         values.add(0, "");
         if (enableNone) {
            values.add(1, "None");
         }

         this.combo.setItems(values.toArray(ArrayUtils.EMPTY_STRING_ARRAY));
         String currentValue = unitInfo.getLayoutPath(this.unitConfKey);
         this.combo.setText(currentValue);
      }

      if (this.paramsLink != null) {
         this.paramsLink.setEnabled(enabled && unitInfo != null);
         if (unitInfo != null) {
            this.updateHyperlinkImage(unitInfo);
         } else {
            this.paramsLink.setImage(StylesImages.get(StylesImages.Key.PARAMETER));
         }

         // A disabled link shows a blank image, so no parameter icon appears for it.
         if (!this.paramsLink.isEnabled()) {
            this.paramsLink.setImage(MFImages.get(MFImages.Key.BLANK));
         }

         // Asks for a repaint and flushes it, so the new image and enabled state show at once.
         this.paramsLink.redraw();
         this.paramsLink.update();
      }

      this.updateStatus();
   }

   /**
    * Shows the defined-parameter icon when at least one parameter has a non-empty value and is not
    * marked removed; a null or empty list gives the plain icon.
    */
   private void updateHyperlinkImage(UnitConfigurationInfo unitInfo) {
      List<LayoutParameterInfo> params = unitInfo.getLayoutParameters(this.unitConfKey);
      boolean defined = false;
      if (params != null && !params.isEmpty()) {
         Iterator iterator = params.iterator();

         while(iterator.hasNext()) {
            LayoutParameterInfo param = (LayoutParameterInfo)iterator.next();
            if (!StringUtils.isEmpty(param.getValue()) && !param.isRemoved()) {
               defined = true;
               break;
            }
         }
      }

      if (!defined) {
         this.paramsLink.setImage(StylesImages.get(StylesImages.Key.PARAMETER));
      } else {
         this.paramsLink.setImage(StylesImages.get(StylesImages.Key.DEFINED_PARAMETER));
      }

   }

   /**
    * A disabled combo never shows the marker. When the combo is enabled, any text not among its
    * items turns the text to the error color and shows the marker. Its tooltip names the key's
    * layout type, or Style for the STYLE key.
    */
   private void updateStatus() {
      if (this.combo.isEnabled()) {
         String[] values = this.combo.getItems();
         String currentValue = this.combo.getText();
         if (ArrayUtils.indexOf(values, currentValue) == -1) {
            this.combo.setTextForeground(JFaceColors.getErrorText(this.combo.getDisplay()));
            this.statusLabel.setVisible(true);
            if (this.unitConfKey.getType() == null) {
               this.statusLabel.setToolTipText("Style layout not found");
            } else {
               this.statusLabel.setToolTipText(String.valueOf(this.unitConfKey.getType().getLabel()) + " layout not found");
            }
         } else {
            this.combo.setTextForeground(this.combo.getForeground());
            this.statusLabel.setVisible(false);
            this.statusLabel.setToolTipText((String)null);
         }
      } else {
         this.statusLabel.setVisible(false);
         this.statusLabel.setToolTipText((String)null);
      }

   }
}
