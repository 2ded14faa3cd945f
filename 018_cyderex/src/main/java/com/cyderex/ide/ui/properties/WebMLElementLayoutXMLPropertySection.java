/*
 * Extends the XML property section with a "Show Layout XML..." button that computes an element's
 * layout XML on a background thread. A click shows a waiting text and starts a low-priority
 * thread. That thread writes the whole web project to a temporary file with the relevant subtree
 * marked, then runs the PreviewLayoutXML Groovy template of the webapp generator bundle with that
 * file and many bundle directories as parameters. It shows either the produced XML or the full
 * stack trace. A static flag shared by all sections lets only one computation run at a time, and
 * inside the thread createTempProjectFile must run before generateLayoutXML because it sets
 * pageId.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFWriterFilter;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.IMFSaveProcessor;
import com.cyderex.commons.mf.ui.MFUIRegistry;
import com.cyderex.commons.mf.ui.classpath.CydeRexClassPath;
import com.cyderex.commons.transform.TransformException;
import com.cyderex.commons.transform.groovy.GroovyHelper;
import com.cyderex.commons.transform.groovy.GroovyTemplate;
import com.cyderex.generator.webapp.WebAppGroovyTagProvider;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.model.IMasterPage;
import com.cyderex.ide.model.IPage;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.styles.StylesPlugin;
import com.cyderex.ide.units.UnitsPlugin;
import com.cyderex.ide.units.core.IUnitProject;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.osgi.framework.Bundle;

public class WebMLElementLayoutXMLPropertySection extends WebMLElementXMLPropertySection {

   /**
    * Static and volatile, so every section and thread sees one flag; it is true while a thread is
    * inside doRun.
    */
   private static volatile boolean computing; 
   
   @Override
   protected void addButtons(Composite btnComp,
         boolean enableShortXML, boolean enableFullXML) {
      super.addButtons(btnComp, enableShortXML, enableFullXML);
      final Button showLayoutXMLbtn = getWidgetFactory().createButton(btnComp, "Show Layout XML...", SWT.PUSH);
      // Read only when the buttons are built, so a button created during a computation stays
      // disabled and one created before stays enabled.
      showLayoutXMLbtn.setEnabled(!computing);
      showLayoutXMLbtn.addSelectionListener(new SelectionAdapter() {
         public void widgetSelected(SelectionEvent e) {
            showLayoutXML();
         }
      });
   }

   protected void showLayoutXML() {
      // Nothing happens without a selected model.
      if (model == null)
         return;
      setText("Computing Layout XML...please wait");
      turnCard(1);
      // The thread takes the model as it is now, so a later selection does not change what it
      // computes.
      new UpdateLayoutXMLThread(model).start();
   }

   private final class UpdateLayoutXMLThread extends Thread {

      /**
       * Shadows the section's model field; every method of the thread uses this copy.
       */
      private IMFElement model;
      /**
       * Set by createTempProjectFile and passed to the template as layoutXMLPageId; it stays null
       * when neither a page nor a master page is found.
       */
      private String pageId;

      public UpdateLayoutXMLThread(IMFElement model) {
         this.model = model;
         setPriority(MIN_PRIORITY);
      }

      public void run() {
         // A thread that finds another computation running returns at once and shows nothing.
         if (!computing) {
            computing = true;
            try {
               doRun();
            } finally {
               // Reset in finally, so the flag clears even when doRun throws.
               computing = false;
            }
         }
      }

      /**
       * The temp project file is created before generateLayoutXML because its creation sets
       * pageId. Any Throwable, errors included, becomes its full stack trace text, shown instead
       * of the XML. Both temporary files are deleted in finally on every path; deleteOnExit is a
       * fallback for files still present when the JVM exits.
       */
      private void doRun() {
         File outputXMLFile = null;
         File tempProjectFile = null;
         try {
            outputXMLFile = File.createTempFile("WRLayout", ".xml");
            IFile projectFile = MFPlugin.getDefault().getFile(getWebProject());
            outputXMLFile.deleteOnExit();
            tempProjectFile = createTempProjectFile();
            List<File> unitLibFiles = getUnitLibraryFiles();
            generateLayoutXML(outputXMLFile, tempProjectFile, projectFile,
                  unitLibFiles);
            showText(FileUtils.readFileToString(outputXMLFile), model);
         } catch (Throwable e) {
            showText(ExceptionUtils.getFullStackTrace(e), model);
            // The finally block still deletes the temporary files after this return.
            return;
         } finally {
            if (outputXMLFile != null)
               outputXMLFile.delete();
            if (tempProjectFile != null)
               tempProjectFile.delete();
         }
      }

      /**
       * Collects the template parameters: absolute directories of several bundles, plus the output
       * file, the temp project path, the project directory and the library lists. The bundle
       * directories are resolved with FileLocator.toFileURL so the template gets file-system
       * paths. Lists of paths are joined into single strings with '|', while unitLibFiles is
       * passed as a List of File.
       */
      private void generateLayoutXML(File outputXMLFile, File tempProjectFile,
            IFile projectFile, List<File> unitLibFiles) throws IOException,
            TransformException {
         Map<String, Object> params = new HashMap<String, Object>();
         Bundle webAppBundle = Platform.getBundle("com.cyderex.generator.webapp");
         String templatePath = "PreviewLayoutXML/Main.template";
         URL mainTemplateURL = FileLocator.toFileURL(webAppBundle.getEntry(templatePath));
         File mainTemplateFile = new File(mainTemplateURL.getFile());
         URL webappPluginURL = FileLocator.toFileURL(webAppBundle.getEntry("/"));
         params.put("webappPluginDir", new File(webappPluginURL.getFile()).getAbsolutePath());
         Bundle helpersBundle = Platform.getBundle("com.cyderex.generator.helpers");
         URL helpersURL = FileLocator.toFileURL(helpersBundle.getEntry("/"));
         params.put("helpersPluginDir", new File(helpersURL.getFile()).getAbsolutePath());
         Bundle uiPluginBundle = Platform.getBundle("com.cyderex.ide.ui");
         URL uiPluginURL = FileLocator.toFileURL(uiPluginBundle.getEntry("/"));
         params.put("uiPluginDir", new File(uiPluginURL.getFile()).getAbsolutePath());
         IProject[] referencedProjects = MFPlugin.getDefault().getReferencedProjects(model.getRootElement());
         // Unit and style locations come from the projects referenced by the model's root element.
         params.put("unitPluginDirs", StringUtils.join(UnitsPlugin.getUnitModel().getAbsolutePaths(referencedProjects), '|'));
         params.put("stylePluginDirs", StringUtils.join(StylesPlugin.getStyleModel().getNamesAndAbsolutePaths(referencedProjects), '|'));
         params.put("layoutXMLTempFile", outputXMLFile);
         params.put("projectPath", tempProjectFile.getAbsolutePath());
         // This is the directory holding the project's own model file, not the temporary copy.
         params.put("projectDir", projectFile.getLocation().toFile().getParentFile().getAbsolutePath());
         params.put("libDirs", StringUtils.join(CydeRexClassPath.getSharedLibDirsPaths(), "|"));
         params.put("unitLibFiles", unitLibFiles);
         URL rtxURL = FileLocator.toFileURL(Platform.getBundle("com.cyderex.rtx").getEntry("/"));
         params.put("rtxDir", new File(rtxURL.getFile()).getAbsolutePath());
         URL rtxDebugURL = FileLocator.toFileURL(Platform.getBundle("com.cyderex.debug").getEntry("/"));
         params.put("rtxDebugDir", new File(rtxDebugURL.getFile()).getAbsolutePath());
         URL struts13URL = FileLocator.toFileURL(Platform.getBundle("com.cyderex.struts13").getEntry("/"));
         params.put("struts13Dir", new File(struts13URL.getFile()).getAbsolutePath());
         URL libsDir = FileLocator.toFileURL(Platform.getBundle("com.cyderex.commons.libs").getEntry("/"));
         params.put("libsDir", new File(libsDir.getFile()).getAbsolutePath());         
         URL commonsTransformURL = FileLocator.toFileURL(Platform.getBundle("com.cyderex.commons.transform").getEntry("/"));
         params.put("commonsTransformDir", new File(commonsTransformURL.getFile()).getAbsolutePath());
         params.put("layoutXMLPageId", pageId);
         
         // The template receives the model as its dom4j element; the cast needs an MFElement.
         params.put("model", ((MFElement) model).getDOMElement());
         
         WebAppGroovyTagProvider tagProvider = new WebAppGroovyTagProvider();
         tagProvider.init(params);
         GroovyTemplate mainTemplate = GroovyHelper.REGISTRY
               .getGroovyTemplate(mainTemplateFile, tagProvider,
                     GroovyHelper.CLASS_LOADER);
         // Put into the map after the tag provider's init and before evaluate.
         params.put("ajaxActivated", true);
         // doRun then reads the result from outputXMLFile, which was passed to the template as
         // layoutXMLTempFile.
         mainTemplate.evaluate(params, null);
      }

      /**
       * Returns the element when it is an IPage, else the first IPage met walking up the parents,
       * which is the nearest one. Returns null when no ancestor is a page.
       */
      private IPage getTopLevelAncestorPageOrSelf(IMFElement element) {
         if (element instanceof IPage)
            return (IPage) element;

         for (IMFElement parent = element.getParentElement(); parent != null; parent = parent
               .getParentElement()) {
            if (parent instanceof IPage)
               return (IPage) parent;
         }
         return null;
      }
      /**
       * Starting at the element's parent, looks for a MasterPage child of each ancestor in turn
       * and returns the first one found, or null once the root is passed. So a master page that is
       * a sibling of the element or of any ancestor counts. The cast assumes the selected element
       * is an IMasterPage.
       */
      private IMasterPage getClosestAncestorMasterPage(IMFElement element) {
         if (element == null)
            return null;
         IMFElement parent = element.getParentElement();
         if (parent == null)
            return null;
         
         IMasterPage masterPage = (IMasterPage) parent.selectSingleElement("MasterPage");
         if (masterPage != null)
            return masterPage;
         return getClosestAncestorMasterPage(parent);
      }
      
      private File createTempProjectFile() throws IOException {
         Document doc = ((MFElement) getWebProject()).getDOMDocument();
         Set<Element> elems = new HashSet<Element>();
         IPage page = getTopLevelAncestorPageOrSelf(model);
         IMasterPage mPage = getClosestAncestorMasterPage(model);
         // A page wins: its whole element is marked and its id is used. Otherwise the model
         // element is marked, with pageId taken from the master page if one exists, else left
         // null.
         if (page != null) {
            elems.add(((MFElement) page).getDOMElement());
            pageId = page.valueOf("@id");
         } else if (mPage != null) {
            elems.add(((MFElement) model).getDOMElement());
            pageId = mPage.valueOf("@id");
         } else {
            elems.add(((MFElement) model).getDOMElement());
         }
         Writer writer = null;
         try {
            // If a save processor is registered for "webml", it runs on the project before the
            // document is written.
            IMFSaveProcessor processor = MFUIRegistry
                  .getSaveProcessor("webml");
            if (processor != null)
               processor.process(getWebProject());
            File tempFile = File.createTempFile("Project", ".wr");
            tempFile.deleteOnExit();
            writer = new FileWriter(tempFile);
            // Pretty-print settings with newlines and indentation turned off give compact UTF-8
            // output.
            OutputFormat outFormat = OutputFormat.createPrettyPrint();
            outFormat.setEncoding("UTF-8");
            outFormat.setNewlines(false);
            outFormat.setIndent(false);
            GenerationXMLWriter xmlWriter = new GenerationXMLWriter(elems,
                  writer, outFormat, null);
            // Characters above 127 are written as character references, so the file stays ASCII.
            xmlWriter.setMaximumAllowedCharacter(127);
            xmlWriter.write(doc);
            xmlWriter.flush();
            // Closed here on success; closeQuietly in finally covers the failure paths.
            xmlWriter.close();
            return tempFile;
         } finally {
            IOUtils.closeQuietly(writer);
         }
      }

      /**
       * Writes a document while marking selected elements with _sel="t". dom4j writes a parent
       * before its children, so adding each element whose parent is already in the set spreads the
       * mark over the whole subtree of every starting element. The set passed in is changed by
       * this.
       */
      private final class GenerationXMLWriter extends XMLWriter {

         /**
          * Used when no filter is given; createTempProjectFile always passes null, so every
          * element is written.
          */
         private final IMFWriterFilter ACCEPT_ALL_FILTER = new IMFWriterFilter() {
            public boolean accept(Element elem) {
               return true;
            }
         };

         private IMFWriterFilter filter;
         private Set<Element> elems;

         public GenerationXMLWriter(Set<Element> elems, Writer writer,
               OutputFormat format, IMFWriterFilter filter) {
            super(writer, format);
            this.elems = elems;
            this.filter = (IMFWriterFilter) ObjectUtils.defaultIfNull(filter,
                  ACCEPT_ALL_FILTER);
         }

         @Override
         protected void writeElement(Element element) throws IOException {
            // An element the filter rejects is skipped together with its subtree.
            if (filter.accept(element)) {
               if (elems.contains(element.getParent())) {
                  elems.add(element);
               }
               super.writeElement(element);
            }
         }

         @Override
         protected void writeAttributes(Element element) throws IOException {
            if (elems.contains(element)) {
               // The marker stays on the live DOM element only while its attributes are written.
               // addAttribute with a null value removes it again, and doing so in finally means an
               // IOException does not leave it behind.
               try {
                  element.addAttribute("_sel", "t");
                  super.writeAttributes(element);
               } finally {
                  element.addAttribute("_sel", null);
               }
            } else {
               super.writeAttributes(element);
            }
         }
      }

      private IWebProject getWebProject() {
         // The cast requires the model to be an IWebMLElement.
         return ((IWebMLElement) model).getWebProject();
      }

      private List<File> getUnitLibraryFiles() {
         // Appends the class-path files of each referenced unit project in order; duplicates are
         // kept.
         List<File> files = new ArrayList<File>();
         List<IUnitProject> unitProjects = UnitHelper
               .getReferencedUnitProjects(getWebProject());
         for (IUnitProject unitProject : unitProjects) {
            files.addAll(UnitHelper.getClassPathFiles(unitProject));
         }
         return files;
      }
   }
}
