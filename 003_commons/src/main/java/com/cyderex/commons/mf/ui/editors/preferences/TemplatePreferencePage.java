/*
 * Preference page that edits template syntax colours and scriptlet and expression delimiters
 * stored in the plugin preference store. The constructor builds a fixed list of TemplateInfo
 * entries, each pairing a label with a preference key and a category. createContents splits that
 * list by category into two tabs and builds one field editor per entry, kept in arrays indexed
 * like the split lists. OK, Apply and Restore Defaults then walk those arrays to store values or
 * reload defaults.
 */
package com.cyderex.commons.mf.ui.editors.preferences;

import com.cyderex.commons.mf.ui.MFUIPlugin;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.preference.ColorFieldEditor;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class TemplatePreferencePage extends PreferencePage implements
  IWorkbenchPreferencePage {

  /**
   * Immutable description of one preference: the label shown beside the editor, the store key, and
   * which tab and editor kind it gets.
   */
  public static class TemplateInfo {

    /**
     * COLOR entries get a ColorFieldEditor on the Colors tab, DELIMITER entries a
     * StringFieldEditor on the Delimiters tab.
     */
    public static enum Category {
      COLOR, DELIMITER
    }

    private String label;

    private String constant;

    private Category category;

    /**
     * Constructor for TemplateInfo.
     * 
     * @param label
     * @param constant
     */
    public TemplateInfo(String label, String constant, Category category) {
      this.label = label;
      this.constant = constant;
      this.category = category;
    }

    /**
     * @return Returns the constant.
     */
    public String getConstant() {
      return constant;
    }

    /**
     * @return Returns the label.
     */
    public String getLabel() {
      return label;
    }

    /**
     * @return the category
     */
    public Category getCategory() {
      return category;
    }

  }

  /**
   * Order in this list sets the order of editors on each tab.
   */
  private List<TemplateInfo> templateInfos;

  /**
   * Built in createContents, so OK, Apply and Restore Defaults rely on the page contents having
   * been created first.
   */
  private ColorFieldEditor[] colors;

  private StringFieldEditor[] texts;

  /**
   * Creates the page bound to the plugin preference store.
   */
  public TemplatePreferencePage() {
    // The store must be set before any field editor is created, since each editor copies it
    // through getPreferenceStore.
    setPreferenceStore(MFUIPlugin.getDefault().getPreferenceStore());
    initInfos();
  }

  private void initInfos() {
    this.templateInfos = new ArrayList<TemplateInfo>();
    this.templateInfos.add(new TemplateInfo("Script: ",
      "TEMPLATE_SCRIPT_COLOR", TemplateInfo.Category.COLOR));
    this.templateInfos.add(new TemplateInfo("Expressions: ",
      "TEMPLATE_EXPR_COLOR", TemplateInfo.Category.COLOR));
    this.templateInfos.add(new TemplateInfo("Attributes: ",
      "TEMPLATE_ATTRIBUTE_COLOR", TemplateInfo.Category.COLOR));
    this.templateInfos.add(new TemplateInfo("Directives: ",
      "TEMPLATE_DIRECTIVE_COLOR", TemplateInfo.Category.COLOR));
    this.templateInfos.add(new TemplateInfo("Generation Tags: ",
      "TEMPLATE_GENERATION_TAG_COLOR", TemplateInfo.Category.COLOR));
    this.templateInfos.add(new TemplateInfo("Runtime Tags: ",
      "TEMPLATE_RUNTIME_TAG_COLOR", TemplateInfo.Category.COLOR));
    this.templateInfos.add(new TemplateInfo("JSP Tags: ",
      "TEMPLATE_JSP_TAG_COLOR", TemplateInfo.Category.COLOR));
    this.templateInfos.add(new TemplateInfo("String: ",
      "TEMPLATE_STRING_COLOR", TemplateInfo.Category.COLOR));
    this.templateInfos.add(new TemplateInfo("Text: ",
      "TEMPLATE_TEXT_COLOR", TemplateInfo.Category.COLOR));
    this.templateInfos.add(new TemplateInfo("Start scriptlet: ",
      "TEMPLATE_START_SCRIPTLET_DELIMITER", TemplateInfo.Category.DELIMITER));
    this.templateInfos.add(new TemplateInfo("End scriptlet: ",
      "TEMPLATE_END_SCRIPTLET_DELIMITER", TemplateInfo.Category.DELIMITER));
    this.templateInfos.add(new TemplateInfo("Start expression: ",
      "TEMPLATE_START_EXPRESSION_DELIMITER", TemplateInfo.Category.DELIMITER));
    this.templateInfos.add(new TemplateInfo("End expression: ",
      "TEMPLATE_END_EXPRESSION_DELIMITER", TemplateInfo.Category.DELIMITER));
  }

  /*
   * (non-Javadoc) Method declared on PreferencePage
   */
  protected Control createContents(Composite parent) {
    // Create a composite to contain the PreferencePage
    Composite composite = new Composite(parent, SWT.NONE);
    GridLayout layout = new GridLayout(1, false);
    composite.setLayout(layout);
    GridData gd = new GridData(GridData.FILL_BOTH);
    gd.grabExcessHorizontalSpace = true;
    composite.setLayoutData(gd);

    // Create a TabFolder in the composite
    TabFolder tabFolder = new TabFolder(composite, SWT.NONE);
    gd = new GridData(GridData.FILL_BOTH);
    gd.grabExcessHorizontalSpace = true;
    // Asks for a tab folder about 20 text lines high, in pixels for the current font.
    gd.heightHint = convertHeightInCharsToPixels(20);
    tabFolder.setLayoutData(gd);

    // template infos
    List<TemplateInfo> colorInfos = new ArrayList<TemplateInfo>(this.templateInfos.size());
    List<TemplateInfo> delimiterInfos = new ArrayList<TemplateInfo>(this.templateInfos.size());
    for (TemplateInfo info : this.templateInfos) {

      // An entry whose category is neither COLOR nor DELIMITER would get no editor and no array
      // slot.
      if (info.getCategory().equals(TemplateInfo.Category.COLOR)) {
        colorInfos.add(info);
      }
      else if (info.getCategory().equals(TemplateInfo.Category.DELIMITER)) {
        delimiterInfos.add(info);
      }
    }
    // With the entries from initInfos this gives 9 colour editors and 4 delimiter editors.
    this.colors = new ColorFieldEditor[colorInfos.size()];
    this.texts = new StringFieldEditor[delimiterInfos.size()];

    // init the tab "Colors"
    TabItem tabItem = new TabItem(tabFolder, SWT.NONE, 0);
    tabItem.setText("Colors");
    Composite colorComposite = new Composite(tabFolder, SWT.NONE);
    layout = new GridLayout(1, false);
    layout.marginHeight = 5;
    layout.marginWidth = 5;
    colorComposite.setLayout(layout);
    Composite subColorComposite = new Composite(colorComposite, SWT.NONE);
    subColorComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
    // Each call places its editor at the entry's position in colorInfos, so the array follows the
    // tab order.
    for (TemplateInfo info : colorInfos) {
      createColorFieldEditor(subColorComposite, info, colorInfos);
    }
    tabItem.setControl(colorComposite);

    // init the tab "Delimiters"
    tabItem = new TabItem(tabFolder, SWT.NONE, 1);
    tabItem.setText("Delimiters");
    Composite delimiterComposite = new Composite(tabFolder, SWT.NONE);
    layout = new GridLayout(1, false);
    layout.marginHeight = 5;
    layout.marginWidth = 5;
    delimiterComposite.setLayout(layout);
    Composite subDelimiterComposite = new Composite(delimiterComposite, SWT.NONE);
    subDelimiterComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
    for (TemplateInfo info : delimiterInfos) {
      createStringFieldEditor(subDelimiterComposite, info, delimiterInfos);
    }
    tabItem.setControl(delimiterComposite);

    // Empty composite returned as the page control
    Composite fakeComposite = new Composite(composite, SWT.NONE);
    // The tab folder is already attached to parent through composite; the returned control is an
    // empty child of composite next to it.
    return fakeComposite;

  }

  private void createStringFieldEditor(Composite delimiterComposite,
    TemplateInfo info, List<TemplateInfo> delimiterInfos) {
    StringFieldEditor stringField = new StringFieldEditor(info.getConstant(),
      info.getLabel(), delimiterComposite);
    // indexOf uses TemplateInfo identity, since equals is not overridden; for example "Start
    // expression: " is third in delimiterInfos and lands in texts[2].
    this.texts[delimiterInfos.indexOf(info)] = stringField;
    stringField.setPage(this);
    stringField.setPreferenceStore(getPreferenceStore());
    // Shows the value currently in the store; nothing is written until store is called.
    stringField.load();
  }

  /**
   * @param colorComposite
   * @param info
   */
  private void createColorFieldEditor(Composite colorComposite,
    TemplateInfo info, List<TemplateInfo> colorInfos) {
    ColorFieldEditor color = new ColorFieldEditor(info.getConstant(),
      info.getLabel(), colorComposite);
    // Same slotting as the string editors, e.g. "Script: " is first in colorInfos and goes to
    // colors[0].
    this.colors[colorInfos.indexOf(info)] = color;
    color.setPage(this);
    color.setPreferenceStore(getPreferenceStore());
    color.load();
  }

  /*
   * (non-Javadoc) Method declared on IWorkbenchPreferencePage
   */
  public void init(IWorkbench workbench) {
  }

  /*
   * (non-Javadoc) Method declared on PreferencePage
   */
  public boolean performOk() {
    // Every editor writes its current value under its key, whether or not it was changed.
    for (ColorFieldEditor color : this.colors) {
      color.store();
    }
    for (StringFieldEditor text : this.texts) {
      text.store();
    }
    return true;
  }

  /*
   * (non-Javadoc) Method declared on PreferencePage
   */
  public void performDefaults() {
    // loadDefault only shows the default in each editor; the store changes on the next performOk.
    for (ColorFieldEditor color : this.colors) {
      color.loadDefault();
    }
    for (StringFieldEditor text : this.texts) {
      text.loadDefault();
    }
  }

  /**
   * Apply writes exactly what OK writes; the result of performOk is discarded.
   */
  public void performApply() {
    performOk();
  }
}
