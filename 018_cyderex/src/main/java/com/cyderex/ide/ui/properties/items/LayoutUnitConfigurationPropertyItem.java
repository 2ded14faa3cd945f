/*
 * Edits the layout unit configurations of a web model. refresh shows how many
 * layout:UnitConfiguration elements exist. The link at index 0 calls configureUnits, which builds
 * one UnitConfigurationInfo per eligible unit type, keeps snapshot copies and opens
 * UnitConfigurationDialog. It sends a LayoutUnitConfigurationPropertyCommand only on OK with
 * changes. A selected web project is replaced by its web model in both refresh and configureUnits.
 */
package com.cyderex.ide.ui.properties.items;

import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.properties.AbstractPropertyItem;
import com.cyderex.commons.mf.ui.properties.MFPropertySection;
import com.cyderex.generator.helpers.LayoutUtils;
import com.cyderex.ide.core.WRElementRetriever;
import com.cyderex.ide.model.IUnitConfiguration;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.commands.units.LayoutUnitConfigurationPropertyCommand;
import com.cyderex.ide.ui.dialogs.UnitConfigurationDialog;
import com.cyderex.ide.ui.dialogs.UnitConfigurationInfo;
import com.cyderex.ide.units.UnitsImages;
import com.cyderex.ide.units.UnitsPlugin;
import com.cyderex.ide.units.core.IUnitProject;
import com.cyderex.ide.units.core.IUnitType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.ImageHyperlink;

public final class LayoutUnitConfigurationPropertyItem extends AbstractPropertyItem
{
   public LayoutUnitConfigurationPropertyItem(String labelText, int externalEditorsCount)
   {
      super(labelText, externalEditorsCount);
   }
   
   /**
    * Collects the unit types that can be configured plus the types that already have a
    * configuration, sorts them, and opens the dialog on that list.
    */
   @SuppressWarnings("unchecked")
   private void configureUnits(Shell shell, MFPropertySection propSection)
   {
      List<UnitConfigurationInfo> unitConfInfos = new ArrayList<UnitConfigurationInfo>();
      IWebMLElement model = (IWebMLElement) propSection.getSingleModel();
      // The web project is swapped for its web model first, so the null check below also covers a
      // project with no web model.
      if (model instanceof IWebProject)
      {
         model = ((IWebProject) model).getWebModel();
      }
      if (model == null)
      {
         return;
      }
      List<IUnitConfiguration> existingConfs = model.selectElements("layout:UnitConfiguration");
      // The cast to MFElement reaches the root element that the element retriever behind
      // LayoutUtils needs.
      LayoutUtils layoutUtils = new LayoutUtils(new WRElementRetriever(((MFElement) model).getRootElement()));
      Set<String> unitNames = new HashSet<String>();
      // Walks the unit types of every unit project referenced from the model's root, keeping only
      // content types that can place a layout unit.
      for (IUnitProject unitProject : UnitsPlugin.getUnitModel().getUnitProjects(
         MFPlugin.getDefault().getReferencedProjects(model.getRootElement())))
      {
         for (IUnitType unitType : unitProject.getUnitTypes())
         {
            if (unitType.isContent() && unitType.canPlaceLayoutUnit())
            {
               String unitName = unitType.getName();
               // unitNames deduplicates types with the same name across projects; the first
               // project's type is the one used.
               if (!unitNames.contains(unitName))
               {
                  unitNames.add(unitName);
                  // The unit name is put directly into the XPath literal to find an existing
                  // configuration. A found one is wrapped; otherwise a new info is made from the
                  // name and model.
                  IUnitConfiguration unitConf = (IUnitConfiguration) model
                     .selectSingleElement("layout:UnitConfiguration[@unitType = '" + unitName + "']");
                  if (unitConf != null)
                  {
                     unitConfInfos.add(new UnitConfigurationInfo(unitConf, layoutUtils));
                  }
                  else
                  {
                     unitConfInfos.add(new UnitConfigurationInfo(unitName, model, layoutUtils));
                  }
               }
            }
         }
      }
      // Configurations whose type is no longer offered are still listed, so they stay visible and
      // editable; adding each name also stops duplicates by type.
      for (IUnitConfiguration unitConf : existingConfs)
      {
         String name = unitConf.valueOf("@unitType");
         if (!unitNames.contains(name))
         {
            unitConfInfos.add(new UnitConfigurationInfo(unitConf, layoutUtils));
            unitNames.add(name);
         }
      }
      // Sorted by unit type, then copied entry by entry as the snapshot for the later comparison.
      Collections.sort(unitConfInfos, UnitConfigurationInfo.UNIT_TYPE_COMPARATOR);
      List<UnitConfigurationInfo> oldUnitConfInfos = new ArrayList<UnitConfigurationInfo>(unitConfInfos.size());
      for (UnitConfigurationInfo unitConfInfo : unitConfInfos)
      {
         oldUnitConfInfos.add(new UnitConfigurationInfo(unitConfInfo));
      }
      UnitConfigurationDialog selDialog = new UnitConfigurationDialog(shell, unitConfInfos, layoutUtils, model);
      if (selDialog.open() == Window.OK)
      {
         // The dialog is given unitConfInfos itself, so this comparison against the copies detects
         // any edit made there.
         if (!unitConfInfos.equals(oldUnitConfInfos))
         {
            propSection.valueChanged("", new LayoutUnitConfigurationPropertyCommand(model, unitConfInfos),
               "Change Unit Configuration");
         }
      }
   }

   public void refresh(List<IMFElement> models, IMFElement model,
         IMFElement commonParent, Object data)
   {
      if (model instanceof IWebProject)
      {
         model = ((IWebProject) model).getWebModel();
      }
      if (model == null)
      {
         ((Text)ctrl).setText("");
         return;
      }
      // The label is the plain count, e.g. three configuration elements give "3 units configured".
      String configurations = model.selectElements("layout:UnitConfiguration").size() + " units configured";
      ((Text)ctrl).setText(configurations);
   }

   /**
    * Only the first external editor gets the Configure link; other indexes yield null.
    */
   protected final ImageHyperlink createImageHyperlink(Composite parent, final MFPropertySection propSection, int index)
   {
      if (index != 0)
      {
         return null;
      }
      ImageHyperlink editLink = createImageHyperlink(parent, propSection, "Configure",
         UnitsImages.get(UnitsImages.Key.UNIT), null);
      editLink.addHyperlinkListener(new HyperlinkAdapter()
      {
         public void linkActivated(HyperlinkEvent e)
         {
            configureUnits(editLink.getShell(), propSection);
         }
      });
      return editLink;
   }

   protected Control createPropertyControl(Composite parent, MFPropertySection propSection)
   {
      Text configurationText = propSection.getWidgetFactory().createText(parent, "");
      return configurationText;
   }

   /**
    * Ignores the argument so the count text is never editable.
    */
   protected void setEnabledCtrl(boolean ctrlEditable)
   {
      super.setEnabledCtrl(false);
   }
}
