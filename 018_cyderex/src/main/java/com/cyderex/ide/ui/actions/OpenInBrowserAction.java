/*
 * Opens the generated page behind the selected model element in an Eclipse browser editor.
 * calculateEnabled resolves the selection to a top-level page or operation unit and caches it in
 * topLevelElement. run reads that field, so it relies on enablement having been calculated for the
 * current selection first. run builds a localhost URL from the output folder name and the ports.
 * Each generated .jsp found in the output folder becomes a .do link, and each link opens in its
 * own browser editor.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.actions.LazySelectionAction;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.ide.core.WebModelHelper;
import com.cyderex.ide.model.IArea;
import com.cyderex.ide.model.IHybridModule;
import com.cyderex.ide.model.IMasterPage;
import com.cyderex.ide.model.IOperationUnit;
import com.cyderex.ide.model.IPage;
import com.cyderex.ide.model.ISiteView;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.model.IWebModel;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.WRVariablesUtils;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.browser.IWebBrowser;
import org.eclipse.ui.browser.IWorkbenchBrowserSupport;

public class OpenInBrowserAction extends LazySelectionAction {
   public static final String EDITOR_BROWSER_ID = "com.cyderex.ide.ui.editorBrowser";
   /**
    * Set only by calculateEnabled; null when the selection maps to no page or operation unit that
    * can be opened.
    */
   private IMFElement topLevelElement;
   
   public OpenInBrowserAction(IWorkbenchPart part) {
      super(part);
   }

   @Override
   protected final boolean calculateEnabled() {
      // The editable-project check resolves the selection with false, while the lookup below uses
      // true.
      if (!MFMultiEditor.isEditableProject(SelectionHelper.getModelElement(getSelection(), false))) return false;
      IMFElement element = SelectionHelper.getModelElement(getSelection(), true);
      topLevelElement = null;
      // A project is replaced by its home site view, named by the web model's homeSiteView id, so
      // it then falls into the site view branch below.
      if (element instanceof IWebProject) {
         IWebModel webModel = ((IWebProject)element).getWebModel();
         if (webModel == null) {
            return false;
         }
         String homeSiteViewId = webModel.valueOf("@homeSiteView");
         IMFElement homeSiteView = webModel.getElementById(homeSiteViewId);
         if (homeSiteView instanceof ISiteView) {
            element = homeSiteView;
         }
         else {
            return false;
         }
      }
      if (element instanceof ISiteView) {
         String homePageId = element.valueOf("@homePage");
         IMFElement e = element.getElementById(homePageId);
         // The site view's homePage id counts only when it names a page or an operation unit;
         // anything else leaves the action disabled.
         topLevelElement = e instanceof IPage ? (IPage)e : e instanceof IOperationUnit ? (IOperationUnit)e : null;
      }
      else if (!(element instanceof IArea)) {
         // Walks from the element up to the root. Each page ancestor sets the result and each
         // master page ancestor clears it, so the outermost of these decides; a page inside a
         // master page ends as null.
         for (;element != null; element = element.getParentElement()) {
            if (element instanceof IPage) {
               topLevelElement = element;
            }
            else if (element instanceof IMasterPage) {
               topLevelElement = null;
            }
         }
      }
      else {
         // An area falls back to its default operation only when no default page is found.
         topLevelElement = WebModelHelper.getDefaultPageRecursively((IArea)element);
         if (topLevelElement == null) {
            topLevelElement = WebModelHelper.getDefaultOperationRecursively((IArea)element);
         }
     
      }
      // Elements whose parent is a hybrid module are not opened.
      return topLevelElement != null && !(topLevelElement.getParentElement() instanceof IHybridModule);
   }
   
   @Override
   public void run() {
      if (!(topLevelElement instanceof IWebMLElement)) return;
      IWebProject webProject = null;
      if (topLevelElement instanceof IPage) {
         webProject = ((IPage)topLevelElement).getWebProject();
      }
      else if (topLevelElement instanceof IOperationUnit) {
         webProject = ((IOperationUnit)topLevelElement).getWebProject();
      }
      // Each early return opens nothing: no project, an empty output path before or after variable
      // resolution, or a path with no last segment.
      if (webProject == null) return;
      String outputPath = webProject.valueOf("@outputPath");
      if (outputPath.equals("")) return;
      outputPath = WRVariablesUtils.resolveVariables(outputPath, webProject);
      if (outputPath.equals("")) return;
      File outputDir = new File(outputPath);
      String appName = outputDir.getName();
      if (appName.equals("")) return;
      StringBuffer hrefBuffer = new StringBuffer();
      // https and httpsPort are used when the element or any ancestor has secure="true"; an empty
      // port adds no ":port" part.
      if (isSecure(topLevelElement)) {
         hrefBuffer.append("https://localhost");
         String port = webProject.valueOf("@httpsPort");
         if (!port.equals("")) {
            hrefBuffer.append(':' + port);
         }
      }
      else {
         hrefBuffer.append("http://localhost");
         String port = webProject.valueOf("@httpPort");
         if (!port.equals("")) {
            hrefBuffer.append(':' + port);
         }
      }
      hrefBuffer.append('/');
      hrefBuffer.append(appName);
      hrefBuffer.append('/');
      String hrefPrefix = hrefBuffer.toString();
      List<String> hrefList = new ArrayList<String>();
      String customURLName = topLevelElement.valueOf("@customURLName");
      if (StringUtils.isEmpty(customURLName)) {
         // Without a custom URL name, both ids of each pair are tried. A link is made only for an
         // id whose .jsp file exists in the output folder, so a pair gives zero, one or two links.
         for (Pair<String,String> idPair : OpenSingleGeneratedCodeAction.getIds(topLevelElement)) {
            if (idPair == null) continue;
            for (String s : new String[] {idPair.first, idPair.second}) {
               if (s != null) {
                  File file = new File(outputDir, s + ".jsp");
                  if (file.isFile()) {
                     hrefList.add(hrefPrefix + s + ".do");
                  }
               }
            }
         }
      }
      else {
         // A custom URL name replaces the id-based names, again only if its .jsp file exists.
         File file = new File(outputDir, customURLName + ".jsp");
         if (file.isFile()) {
            hrefList.add(hrefPrefix + customURLName + ".do");
         }
      }
      for (final String href : hrefList) {
         // Each link opens under a busy cursor in a browser editor with location bar, navigation
         // bar and status line.
         BusyIndicator.showWhile(null, new Runnable() {
            public void run() {
               IWorkbenchBrowserSupport support = PlatformUI.getWorkbench().getBrowserSupport();
               try {
                  IWebBrowser browser = support.createBrowser(IWorkbenchBrowserSupport.AS_EDITOR | IWorkbenchBrowserSupport.LOCATION_BAR | IWorkbenchBrowserSupport.NAVIGATION_BAR | IWorkbenchBrowserSupport.STATUS, EDITOR_BROWSER_ID, null, null);
                  browser.openURL(new URL(href));
               }
               catch (MalformedURLException ex) {
               }
               catch (PartInitException ex) {
               }
            }
         });
      }
   }

   /**
    * Recursive walk up the parent chain that returns false once it passes the root.
    */
   private boolean isSecure(IMFElement elem) {
      if (elem == null) return false;
      if (elem.valueOf("@secure").equals("true")) return true;
      return isSecure(elem.getParentElement());
   }

}
