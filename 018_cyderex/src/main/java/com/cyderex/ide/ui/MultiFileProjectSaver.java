/*
 * Writes a model's DOM tree into a project as folders and `.wr` files, and finds those files again
 * later. `saveAsMultiFileProject` starts a recursive walk at the root. Elements whose tag is in
 * the leaf-root set become a single file. Other elements become a folder holding `Properties.wr`;
 * the root instead gets `Model.wr` beside its `Model` folder. Children whose tag is in the folder
 * list are walked into that folder. Each file's text comes from `WebMLContentsHelper` and is
 * written only when it differs after line-separator normalization, and the file-to-element map
 * built during the walk is then registered in a `ResourcesInfo`. `getModelFiles` and
 * `findElementFiles` walk the same layout to collect element files.
 */
package com.cyderex.ide.ui;

import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.ContentsHelper;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFIdProvider;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFElementHelper;
import com.cyderex.commons.mf.MFModelResourcesInfo;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;
import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.commons.startup.commons.resources.ResourceHelper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;

public class MultiFileProjectSaver {

  /**
   * Resolved once at class initialization from the "webml" model factory; `writeToFile` compares
   * each element's qualified tag name with it to detect the root.
   */
  public static final String ROOT_QUALIFIED_NAME = MFRegistry.getModelFactory("webml").getRootTypeClassQualifiedName();
  public static final String ELEMENT_FILE_EXTENSION = "wr";
  public static final String MODEL_FILE_NAME = "Model.wr";
  public static final String MODEL_FOLDER_NAME = "Model";
  /**
   * The root's folder is `Model` directly under the project, so resolving this path from that
   * folder lands on the project's own `Model.wr`, the same file `getModelFiles` looks up by
   * `MODEL_FILE_NAME`.
   */
  public static final String ROOT_FILE_PATH_FROM_MODEL_FOLDER = "../Model.wr";
  public static final String ELEMENT_FILE_NAME = "Properties.wr";

  /**
   * Returns only the files whose content was created or overwritten. A null folder list is treated
   * as empty, so only the root folder and root file are written. The file-to-element registration
   * is handed to `MFPlugin` only when `registering` is true.
   */
  public static final Set<IFile> saveAsMultiFileProject(
      IMFRootElement inputModel, IProject project,
      List<String> folderQualifiedNames, Set<String> leafRootQualifiedNames,
      boolean registering) throws IOException, CoreException {
    Element domElement = null;
    Set<IFile> changedResources = new HashSet<IFile>();
    
    try {
      if (folderQualifiedNames == null) folderQualifiedNames = new ArrayList<String>();
      
      // One read-only handler map is built here and reused by every file serialized during the
      // walk.
      Map<String, IMFClipboardHandler> clipboardHandlersMap = 
          Collections.unmodifiableMap(ContentsHelper.createClipboardHandlersMap(inputModel, folderQualifiedNames));
        
      MFModelResourcesInfo.ResourcesInfo resourcesInfo = new MFModelResourcesInfo.ResourcesInfo(inputModel);
      domElement = ((MFElement)inputModel).getDOMElement();
      Map<IFile, Element> dom4jElementsByFiles = new HashMap<IFile, Element>();
      Set<IResource> refreshed = new HashSet<IResource>();
      
      // The walk starts at the project with debug output off. The reserved team folder names are
      // passed as the skip set, so cleanup never deletes those folders at any depth.
      writeToFile(domElement, project, ROOT_QUALIFIED_NAME, folderQualifiedNames, ResourceHelper.RESERVED_TEAM_FOLDER_NAMES, false, dom4jElementsByFiles, changedResources, leafRootQualifiedNames, clipboardHandlersMap, refreshed);
      // Registration runs only after the whole tree has been written; each file is registered
      // against the `IMFElement` stored as the data of the DOM element it was written from.
      for (Iterator iterator = dom4jElementsByFiles.entrySet().iterator(); iterator.hasNext();) {
        Map.Entry<IFile, Element> entry = (Map.Entry<IFile, Element>) iterator.next();
        Element dom4jElement = entry.getValue();
        IMFElement mainElement = (IMFElement) dom4jElement.getData();
        resourcesInfo.register(entry.getKey(), mainElement);
      }
      if (registering)
        MFPlugin.getDefault().registerResourcesInfo(resourcesInfo);
      
      project.refreshLocal(IResource.DEPTH_ONE, null);
      return changedResources;
    } finally {
      if (domElement != null) {
        MFPlugin.setNamespaceToTop(domElement, inputModel.getModelId());
      }
    }
  }

  /**
   * Recursive step for one element under `parent`; `refreshed` makes each container refresh at
   * most once per save, even when it is visited again through several children.
   */
  private static final void writeToFile(Element dom4jElement,
      IContainer parent, String rootQualifiedName, List<String> folderQualifiedNames, Set<String> folderToSkip, boolean debug, Map<IFile, Element> dom4jElementsByFiles, Set<IFile> changedResources, Set<String> leafRootQualifiedNames, Map<String, IMFClipboardHandler> clipboardHandlersMap, Set<IResource> refreshed)
      throws CoreException, IOException {
    if (!refreshed.contains(parent)) {
      parent.refreshLocal(IResource.DEPTH_ONE, null);
      refreshed.add(parent);
    }
    
    String tagName = dom4jElement.getQualifiedName();
    String elementId = dom4jElement.attributeValue("id", "");

    boolean isRootElement = rootQualifiedName != null && rootQualifiedName.equals(tagName);
    boolean isLeafRootElement = leafRootQualifiedNames != null && leafRootQualifiedNames.contains(tagName);
    
    // A leaf root gets no folder: it is written as `<getFinalId(id)>.wr` directly in the parent,
    // and its children are not walked further.
    if (isLeafRootElement) {
      String fileName = MFElementHelper.getFinalId(elementId);
      IFile file = parent.getFile(
          new Path(fileName+'.'+ELEMENT_FILE_EXTENSION));
      writeToFile(dom4jElement, file, folderQualifiedNames, debug, dom4jElementsByFiles, changedResources, clipboardHandlersMap);
      return;
    }
    
    // Folder name rule: the root always uses `Model`, an element with no id uses its tag name, and
    // otherwise the text after the last `#` is used. For example, "a#b#c" gives "c", while "#c"
    // and "c" stay whole because the separator index must be above zero.
    String newFolderName = elementId;
    
    if (isRootElement) {
      newFolderName = MODEL_FOLDER_NAME;
    } else if (newFolderName.equals("")) {
      newFolderName = tagName;
    } else {
      int lastIdSepChar = newFolderName.lastIndexOf('#');
      if ( lastIdSepChar > 0 ) {
        newFolderName = newFolderName.substring(lastIdSepChar + 1);
      }
    }
     
     IFolder currentFolder = parent.getFolder(new Path(newFolderName));
     if ( currentFolder.exists() ) {
       // Names to keep in an existing folder are the folder tags (folders named after id-less
       // children) plus each child id cut after the last path separator; `defaultIfEmpty` keeps
       // the whole id when there is no separator or nothing follows it.
       Set<String> availableNames = new HashSet<String>(folderQualifiedNames);
       {
         for (Object child : dom4jElement.selectNodes("*[string(@id) != '']")) {
           if (child instanceof Element) {
             String childId = ((Element) child).attributeValue("id","");
             childId = StringUtils.defaultIfEmpty(StringUtils.substringAfterLast(childId, IMFIdProvider.ID_SEPARATOR_PATH), childId);
             availableNames.add(childId);
           }
         }
       }
       // Pruning: a subfolder is deleted unless it is reserved or named in `availableNames`. A
       // `.wr` file other than `Properties.wr` is deleted unless its base name (for example "Foo"
       // from "Foo.wr") is kept. All other files are left alone.
       for (IResource resource : currentFolder.members()) {
         if (resource instanceof IFolder) {
           IFolder folderToRemove = (IFolder)resource;
           String folderName = resource.getName();
           if (folderToSkip.contains(folderName)) {
             // continue
           } else if (availableNames.contains(folderName)) {
             // continue
           } else {
             if (debug) System.out.print("delete folder "+folderToRemove);
             folderToRemove.delete(true, null);
             if (debug) System.out.println("   OK");
           }
         } else if (resource instanceof IFile) {
           IFile fileToRemove = (IFile)resource;
           String name = fileToRemove.getName();
           if (ELEMENT_FILE_NAME.equals(name)) {
             // continue
           } else if (!name.endsWith("."+ELEMENT_FILE_EXTENSION)) {
             // continue
           } else {
             name = StringUtils.substringBeforeLast(name, ".");
             if (availableNames.contains(name)) {
               // continue
             } else {
               if (debug) System.out.print("delete file "+fileToRemove);
               fileToRemove.delete(true, null);
               if (debug) System.out.println("   OK");
             }
           }
         }
       }
       // Refreshes after the deletions so later `exists` checks on this folder's members see the
       // pruned state.
       currentFolder.refreshLocal(IResource.DEPTH_ONE, null);
     } else {
      if (debug) System.out.print("create folder "+currentFolder);
      currentFolder.create(true, true, null);
      if (debug) System.out.println("   OK");
    }
    Assert.isTrue(currentFolder.exists());
    
    String fileName = isRootElement ? ROOT_FILE_PATH_FROM_MODEL_FOLDER : ELEMENT_FILE_NAME;
    IFile file = currentFolder.getFile(new Path(fileName));
    writeToFile(dom4jElement, file, folderQualifiedNames, debug, dom4jElementsByFiles, changedResources, clipboardHandlersMap);
    
    // Children are written grouped by the order of `folderQualifiedNames`, then in document order
    // within each tag.
    for (String tag : folderQualifiedNames) {
      for (Object child : dom4jElement.selectNodes(tag)) {
        if (child instanceof Element) {
          writeToFile((Element) child, currentFolder, rootQualifiedName, folderQualifiedNames, folderToSkip, debug, dom4jElementsByFiles, changedResources, leafRootQualifiedNames, clipboardHandlersMap, refreshed);
        }
      }
    }
  }

  /**
   * The file is mapped to its element before the comparison, so unchanged files are still
   * registered by the caller. A missing file compares as empty content.
   */
  private static final void writeToFile(Element dom4jElement, IFile file,
      List<String> folderQualifiedNames, boolean debug, Map<IFile, Element> dom4jElementsByFiles, Set<IFile> changedResources, Map<String, IMFClipboardHandler> clipboardHandlersMap) throws IOException, CoreException {
    dom4jElementsByFiles.put(file, dom4jElement);
    
    String oldContent = "";
    if (file.exists()) {
      InputStream inStream = null;
      try {
        inStream = file.getContents();
        oldContent = MFElementHelper.normalizeLineSeparator(IOUtils.toString(inStream));
      } finally {
        IOUtils.closeQuietly(inStream);
      }
    }
    
    // This path passes the fixed model id "webml", while `getContents` passes the root element's
    // own model id.
    String newContent = new WebMLContentsHelper(dom4jElement, folderQualifiedNames, clipboardHandlersMap, "webml").toXMLString();
    String newNormalizedContent = MFElementHelper.normalizeLineSeparator(newContent);
    // Both sides are normalized only for the comparison; the bytes actually written come from the
    // unnormalized `newContent`.
    if (!oldContent.equals(newNormalizedContent)) {
      changedResources.add(file);
      InputStream inputStream = new ByteArrayInputStream(MFPlugin.getContents(newContent));
      if (file.exists()) {
        if (debug) System.out.print("override content "+file.getName());
        // `setContents` with force and keep-history both true; a new file is created with force
        // true.
        file.setContents(inputStream, true, true, null);
        if (debug) System.out.println("   OK");
      } else {
        if (debug) System.out.print("create content "+file.getName());
        file.create(inputStream, true, null);
        if (debug) System.out.println("   OK");
      }
    }
    
  }

  /**
   * Serializes the whole model as one document and returns its bytes without touching any
   * workspace resource.
   */
  public static final byte[] getContents(IMFRootElement inputModel, List<String> folderQualifiedNames) throws IOException {
  
    Map<String, IMFClipboardHandler> clipboardHandlersMap = 
        Collections.unmodifiableMap(ContentsHelper.createClipboardHandlersMap(inputModel, folderQualifiedNames));
    
    String content = new WebMLContentsHelper(inputModel, folderQualifiedNames, clipboardHandlersMap).toXMLString();
    return MFPlugin.getContents(content);
  }
  
  /**
   * Serializer that answers `accept` with false for any element in the temporary namespace and
   * defers every other element to `ContentsHelper`.
   */
  static class WebMLContentsHelper extends ContentsHelper {
    private static final String TEMP_NS_URI = "http://www.cyderex.com/2006/WebML/Temp";

    public WebMLContentsHelper(IMFRootElement inputModel, Collection<String> tags, Map<String, IMFClipboardHandler> clipboardHandlersMap) {
      this(((MFElement)inputModel).getDOMElement(), tags, clipboardHandlersMap, inputModel.getModelId());
    }
    public WebMLContentsHelper(Element dom4jElement, Collection<String> folderQualifiedNames, Map<String, IMFClipboardHandler> clipboardHandlersMap, String modelId) {
      super(dom4jElement, folderQualifiedNames, clipboardHandlersMap, modelId);
    }
    @Override
    public boolean accept(Element elem) {
      if (elem != null &&
          TEMP_NS_URI.equals(elem.getNamespaceURI())) {
        return false;
      }
      return super.accept(elem);
    }
  }
  
  /**
   * Collects the project's `Model.wr`, if present, plus every element file found under the `Model`
   * folder at any depth. `Model.wr` must be added separately because `isElementFile` excludes it
   * by name.
   */
  public static final Set<IFile> getModelFiles(IProject webProject) {
    Set<IFile> files = new HashSet<IFile>();

    IFile modelFile = webProject.getFile(MODEL_FILE_NAME);
    if (modelFile != null && modelFile.exists()) {
      files.add(modelFile);
    }

    IFolder folder = webProject.getFolder(MODEL_FOLDER_NAME);

    getModelFiles(folder, files);

    return files;

  }

  /**
   * Reserved team folders are not descended into. If `members` fails, the error is logged and only
   * the subfolders of that folder are lost; its own element files were already added.
   */
  private static void getModelFiles(IFolder folder, Set<IFile> files) {
    if (folder == null || !folder.exists())
      return;
    files.addAll(MultiFileProjectSaver.findElementFiles(folder));
    try {
      for (IResource resource : folder.members()) {
        if (resource instanceof IFolder) {
          IFolder subFolder = (IFolder) resource;
          String folderName = resource.getName();
          if (ResourceHelper.RESERVED_TEAM_FOLDER_NAMES.contains(folderName))
            continue;
          getModelFiles(subFolder, files);
        }
      }
    } catch (CoreException e) {
      WRUIStartupPlugin.logException(e, "com.cyderex.commons.mf.model");
    }
  }

  /**
   * True for any non-null file ending in ".wr" except the exact name `Model.wr`; so
   * `Properties.wr` and `Foo.wr` count, while `model.wr` also counts because the match is
   * case-sensitive.
   */
  public static boolean isElementFile(IFile file) {
    if (file == null) {
      return false;
    }
    String fileName = file.getName();
    if (MODEL_FILE_NAME.equals(fileName)) {
      return false;
    }
    return fileName.endsWith("." + ELEMENT_FILE_EXTENSION);
  }

  /**
   * Looks only at direct members, not subfolders. A null folder gives an empty set, and any
   * failure is logged and returns whatever was gathered before it.
   */
  public static Set<IFile> findElementFiles(IFolder folder) {
    Set<IFile> set = new HashSet<IFile>();
    IResource[] members;
    try {
      members = folder != null ? folder.members() : null;
      if (members != null) {
        for (IResource child : members) {
          if (child instanceof IFile && isElementFile((IFile) child)) {
            set.add((IFile) child);
          }
        }
      }
    } catch (Throwable t) {
      WRUIStartupPlugin.logException(t, "com.cyderex.commons.mf.model");
    }
    return set;
  }

}
