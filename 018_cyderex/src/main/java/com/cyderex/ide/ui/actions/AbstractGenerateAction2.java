/*
 * Base for actions that prepare a generation run. It makes sure the web project's output path is
 * set and that its ${name} variables resolve, and asks the user through dialogs when they are not.
 * It then writes temporary files that describe the project and the database types.
 * createTempProjectFile writes the project's DOM with the output path briefly replaced by its
 * resolved form, and marks the chosen elements and their descendants with _sel="t". Enablement is
 * left to the drop-down action given at construction, and the web project and command stack come
 * from the superclass's selection helpers.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.commons.db.DBPlugin;
import com.cyderex.commons.db.config.IDBType;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFWriterFilter;
import com.cyderex.commons.mf.IMFSaveProcessor;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.ui.commands.SetAttributeCommand;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.model.IPage;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.WRVariablesUtils;
import com.cyderex.ide.ui.dialogs.OutputPathDialog;
import com.cyderex.ide.ui.editors.WebProjectEditorWriterFilter;
import com.cyderex.ide.units.core.IUnitProject;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;
import org.eclipse.gef.EditPart;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.ui.dialogs.PreferencesUtil;

public abstract class AbstractGenerateAction2 extends AbstractGlobalAction {

  /**
   * The drop-down action this action belongs to; calculateEnabled defers to it, so every entry of
   * its menu shares one enablement.
   */
  protected final AbstractDropDownGenerateAction dropDownGenerateAction;

  public AbstractGenerateAction2(
      AbstractDropDownGenerateAction dropDownGenerateAction) {
    this.dropDownGenerateAction = dropDownGenerateAction;
  }

  /**
   * The workbench initializes the drop-down with its window, not the actions of its menu, so the
   * drop-down decides.
   */
  @Override
  protected boolean calculateEnabled() {
    return dropDownGenerateAction.calculateEnabled();
  }

  /**
   * Returns true when the project's outputPath attribute is non-empty. If it is empty, returns
   * true only when the user agrees to define it and confirms the dialog; the new value is then set
   * by a SetAttributeCommand run on the editor's command stack. Returns false if the user declines
   * or cancels.
   */
  protected boolean checkOutputPath() {
    IWebProject webProject = getWebProject();
    String outputPath = webProject.valueOf("@outputPath");
    // Only the empty string counts as undefined here.
    if (outputPath.equals("")) {
      boolean define =
          MessageDialog
              .openQuestion(
                  Workbenches.getActiveShell(),
                  "Output Path",
                  "The output path is not defined. Would you like to define it ?");
      if (!define) {
        return false;
      }
      // The dialog opens with an empty path, and its first result becomes the new outputPath
      // value.
      OutputPathDialog dialog =
          new OutputPathDialog(Workbenches.getActiveShell(), "");
      if (dialog.open() == Window.OK) {
        SetAttributeCommand cmd =
            new SetAttributeCommand(webProject, "outputPath", (String) dialog
                .getFirstResult(), "webml", null);
        cmd.setLabel("Change Output Path");
        getCommandStack().execute(cmd);
        return true;
      }
      return false;
    }
    return true;
  }

  /**
   * Matches ${name} references, with group 1 holding the text between the braces; for example
   * "${OUT}/site" yields "OUT". The name cannot contain '}', so each match ends at the first
   * closing brace.
   */
  private static final Pattern VAR_PATTERN = Pattern
      .compile("\\$\\{([^\\}]+)\\}");

  /**
   * Looks up each ${name} in the output path among the variables from WRVariablesUtils; a name
   * that is absent or mapped to an empty value counts as unresolved. If any is unresolved, the
   * user may open the variables preference page, and true is returned when that dialog closes with
   * OK, without checking the values again. A path with no references passes at once.
   */
  protected boolean checkOutputPathVariables() {
    String outputPath = getWebProject().valueOf("@outputPath");
    Map<String, String> vars = WRVariablesUtils.getVariables();
    boolean varsOk = true;
    Matcher matcher = VAR_PATTERN.matcher(outputPath);
    while (matcher.find()) {
      String varName = matcher.group(1);
      if (StringUtils.isEmpty(vars.get(varName))) {
        varsOk = false;
        // One unresolved variable is enough, so the remaining references are not examined.
        break;
      }
    }
    if (!varsOk) {
      boolean define =
          MessageDialog
              .openQuestion(
                  Workbenches.getActiveShell(),
                  "Variables",
                  "One or more variables are not resolved. Would you like to define them ?");
      if (!define) {
        return false;
      }
      PreferenceDialog dialog =
          PreferencesUtil
              .createPreferenceDialogOn(Workbenches.getActiveShell(),
                  "com.cyderex.ide.ui.preferences.VariablesPreferencePage",
                  null, null);
      if (dialog.open() == Window.OK) {
        return true;
      }
      return false;
    }
    return true;
  }

  /**
   * Writes the whole project document to a temporary .wr file and returns it; selectionType only
   * decides which elements get _sel="t". ALL marks the root, CURRENT marks each selected model
   * element, and PAGE marks the top-level page that encloses each selected element, or the element
   * itself when there is none. When saveTempNodes is true, no writer filter is passed, so every
   * element is written.
   */
  protected File createTempProjectFile(SelectionType selectionType,
      boolean saveTempNodes) throws IOException {
    IWebProject webProject = getWebProject();
    Document doc = ((MFElement) webProject).getDOMDocument();
    Set<Element> elems = null;
    // For CURRENT and PAGE, getCurrentSelection must return a non-null selection. Only edit parts
    // whose model is an MFElement add elements.
    if (selectionType != SelectionType.ALL) {
      IStructuredSelection selection = getCurrentSelection();
      elems = new HashSet<Element>(selection.size());
      Iterator<?> i = selection.iterator();
      while (i.hasNext()) {
        Object obj = i.next();
        if ((obj instanceof EditPart)) {
          EditPart editPart = (EditPart) obj;
          Object model = editPart.getModel();
          if (model instanceof MFElement) {
            if (selectionType == SelectionType.CURRENT) {
              elems.add(((MFElement) model).getDOMElement());
            }
            else {
              IPage page =
                  getTopLevelAncestorPageOrSelf((IMFElement) model);
              if (page != null) {
                elems.add(((MFElement) page).getDOMElement());
              }
              else {
                elems.add(((MFElement) model).getDOMElement());
              }
            }
          }
        }
      }
    }
    else {
      elems = new HashSet<Element>(1);
      elems.add(doc.getRootElement());
    }
    // Kept so the finally block can put back the unresolved value; the in-memory document differs
    // only while it is being written.
    String oldOutputPath =
        doc.getRootElement().attributeValue("outputPath", "");
    Writer writer = null;
    try {
      // The file gets the resolved path, so a value such as "${OUT}/site" is written with OUT
      // replaced by its value from WRVariablesUtils.
      doc.getRootElement().addAttribute("outputPath",
          WRVariablesUtils.resolveVariables(oldOutputPath, webProject));
      // Runs the save processor registered under "webml" on the project before writing, if one
      // exists.
      IMFSaveProcessor processor =
          MFRegistry.getSaveProcessor("webml");
      if (processor != null) {
        processor.process(webProject);
      }
      // deleteOnExit removes the file when the JVM exits, not when the caller has finished with
      // it.
      File tempFile = File.createTempFile("Project", ".wr");
      tempFile.deleteOnExit();
      writer = new FileWriter(tempFile);
      // Pretty-print settings with newlines and indentation switched off, declared as UTF-8.
      OutputFormat outFormat = OutputFormat.createPrettyPrint();
      outFormat.setEncoding("UTF-8");
      outFormat.setNewlines(false);
      outFormat.setIndent(false);
      GenerationXMLWriter xmlWriter =
          new GenerationXMLWriter(elems, writer, outFormat, saveTempNodes ? null : WebProjectEditorWriterFilter.INSTANCE);
      // Characters above 127 are written as character references, so the file content stays ASCII.
      xmlWriter.setMaximumAllowedCharacter(127);
      xmlWriter.write(doc);
      xmlWriter.flush();
      xmlWriter.close();
      return tempFile;
    }
    finally {
      // Restores the original outputPath even when writing throws; closeQuietly keeps a failing
      // close from hiding the result.
      doc.getRootElement().addAttribute("outputPath", oldOutputPath);
      IOUtils.closeQuietly(writer);
    }
  }

  /**
   * Returns the element itself when it is a top-level page, otherwise the nearest ancestor that is
   * one, found by walking getParentElement up to the root. Returns null when there is none.
   */
  private IPage getTopLevelAncestorPageOrSelf(IMFElement element) {
    if (element instanceof IPage) {
      IPage page = (IPage) element;
      if (page.isTopLevelPage()) {
        return page;
      }
    }
    IMFElement parent = element.getParentElement();
    while (parent != null) {
      if (parent instanceof IPage) {
        IPage page = (IPage) parent;
        if (page.isTopLevelPage()) {
          return page;
        }
      }
      parent = parent.getParentElement();
    }
    return null;
  }

  /**
   * Builds a DBConfig document with one DBType element for each database type in DBPlugin's
   * configuration. Each element copies that type's driver, SQL dialect, formatting functions,
   * persister and Quartz settings as attributes. Every DBType gets the same driverDirectoryPath
   * from the plugin. The document is written in the same ASCII-only format as the project file,
   * and the temporary .xml file is returned.
   */
  protected File createTempDBConfigFile() throws IOException {
    Document doc = DocumentHelper.createDocument();
    Element root = doc.addElement("DBConfig");
    Iterator<?> i =
        DBPlugin.getDefault().getDBConfig().getDBTypes().iterator();
    while (i.hasNext()) {
      IDBType dbType = (IDBType) i.next();
      Element elem = root.addElement("DBType");
      elem.addAttribute("name", dbType.getName());
      elem.addAttribute("driverDirectoryPath", DBPlugin.getDefault()
          .getDriverLocationPath());
      elem.addAttribute("driverFileNames", dbType.getDriverFileNames());
      elem.addAttribute("sqlDialectClass", dbType.getSQLDialectClass());
      elem.addAttribute("formatNumberFunction", dbType.getFormatNumberFunction());
      elem.addAttribute("formatDateFunction", dbType.getFormatDateFunction());
      elem.addAttribute("formatTimeFunction", dbType.getFormatTimeFunction());
      elem.addAttribute("formatTimestampFunction", dbType.getFormatTimestampFunction());
      elem.addAttribute("intervalToSecondsFunction", dbType.getIntervalToSecondsFunction());
      elem.addAttribute("extractTimeFunction", dbType.getExtractTimeFunction());
      elem.addAttribute("driverClass", dbType.getDriverClass());
      elem.addAttribute("blobPersisterClass", dbType.getBlobPersisterClass());      
      elem.addAttribute("clobPersisterClass", dbType.getClobPersisterClass());      
      // Converted to text because dom4j attribute values are strings.
      elem.addAttribute("inClauseMaxCardinality", Integer.toString(dbType.getInClauseMaxCardinality()));      
      elem.addAttribute("quartzDelegateClass", dbType.getQuartzDelegateClass());      
    }
    Writer writer = null;
    try {
      File tempFile = File.createTempFile("WRDBConfig", ".xml");
      tempFile.deleteOnExit();
      writer = new FileWriter(tempFile);
      OutputFormat outFormat = OutputFormat.createPrettyPrint();
      outFormat.setEncoding("UTF-8");
      outFormat.setNewlines(false);
      outFormat.setIndent(false);
      XMLWriter xmlWriter = new XMLWriter(writer, outFormat);
      xmlWriter.setMaximumAllowedCharacter(127);
      xmlWriter.write(doc);
      xmlWriter.flush();
      xmlWriter.close();
      return tempFile;
    }
    finally {
      IOUtils.closeQuietly(writer);
    }
  }

  /**
   * Collects the class path files of each unit project that the current web project references, in
   * the order UnitHelper returns them; a file shared by several projects appears once per project.
   */
  protected List<File> getUnitLibraryFiles() {
    List<File> files = new ArrayList<File>();
    List<IUnitProject> unitProjects =
        UnitHelper.getReferencedUnitProjects(getWebProject());
    for (IUnitProject unitProject : unitProjects) {
      files.addAll(UnitHelper.getClassPathFiles(unitProject));
    }
    return files;
  }

  /**
   * Resolves the outputPath variables the same way createTempProjectFile does, so the directory
   * matches the path written into the project file.
   */
  protected File getOutputDirectory() {
    String outputPath = getWebProject().valueOf("@outputPath");
    return new File(WRVariablesUtils.resolveVariables(outputPath,
        getWebProject()));
  }

  /**
   * XMLWriter that skips elements the filter rejects, along with their subtrees, and adds _sel="t"
   * to each element in the set or below one. It writes into the caller's set while it runs.
   */
  private static final class GenerationXMLWriter extends XMLWriter {
    /**
     * Used when no filter is given, so writeElement never needs a null check.
     */
    private static final IMFWriterFilter ACCEPT_ALL_FILTER =
        new IMFWriterFilter() {
          public boolean accept(Element elem) {
            return true;
          }
        };

    private IMFWriterFilter filter;

    /**
     * The set passed in by the caller, not a copy; writeElement adds descendants to it during
     * writing.
     */
    private Set<Element> elems;

    public GenerationXMLWriter(Set<Element> elems, Writer writer,
        OutputFormat format, IMFWriterFilter filter) {
      super(writer, format);
      this.elems = elems;
      this.filter = (IMFWriterFilter) ObjectUtils.defaultIfNull(filter,
          ACCEPT_ALL_FILTER);
    }

    /**
     * Parents are written before their children, so a child whose parent is in the set joins it
     * before its attributes are written. This spreads the marking down the whole subtree, for
     * example from a selected page to all of its content.
     */
    protected void writeElement(Element element) throws IOException {
      if (!filter.accept(element)) {
        return;
      }
      if (elems.contains(element.getParent())) {
        elems.add(element);
      }
      super.writeElement(element);
    }

    /**
     * The marker is added to the live element only while its attributes are written, and removed
     * in finally by setting a null value, so the model keeps no _sel attribute.
     */
    protected void writeAttributes(Element element) throws IOException {
      if (elems.contains(element)) {
        try {
          element.addAttribute("_sel", "t");
          super.writeAttributes(element);
        }
        finally {
          element.addAttribute("_sel", null);
        }
      }
      else {
        super.writeAttributes(element);
      }
    }
  }

  /**
   * ALL marks the whole document, CURRENT the selected elements, and PAGE their top-level pages.
   */
  public static enum SelectionType {
    ALL, CURRENT, PAGE;
  }
}
