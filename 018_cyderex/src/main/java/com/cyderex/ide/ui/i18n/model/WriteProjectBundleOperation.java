/*
 * Writes a key/value bundle to a workspace file as XML, or removes the file when the bundle is
 * null. Entries become Entry children, holding a key attribute, of a Bundle root, sorted by key.
 * An existing file is overwritten; otherwise the file is created, along with its parent folder if
 * that is missing. When deleting, a parent folder left empty is removed too. IO and workspace
 * errors are logged, not thrown, and execute always returns null.
 */
package com.cyderex.ide.ui.i18n.model;

import com.cyderex.commons.mf.operations.AbstractMFOperation;
import com.cyderex.commons.startup.WRUIStartupPlugin;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;

public class WriteProjectBundleOperation extends AbstractMFOperation {
  private IFile file;
  private Map<String, String> bundle;

  public WriteProjectBundleOperation(IFile file, Map<String, String> bundle) {
    super("webml");
    this.file = file;
    this.bundle = bundle;
  }

  public Object execute() {
    if (bundle != null) {
      Document document = DocumentHelper.createDocument();
      Element bundleElem = document.addElement("Bundle");
      List<String> orderedKeys = new ArrayList<String>();
      orderedKeys.addAll(bundle.keySet());
      // Case-insensitive sorting fixes the output order whatever the map's iteration order, for
      // example "apple", "Banana", "cherry".
      Collections.sort(orderedKeys, String.CASE_INSENSITIVE_ORDER);
      for (String key : orderedKeys) {
        String value = bundle.get(key);
        // Keys with null or empty values are left out of the file.
        if (!StringUtils.isEmpty(value)) {
          bundleElem.addElement("Entry").addAttribute("key", key).setText(value);
        }
      }
      StringWriter stringWriter = new StringWriter();
      OutputFormat outFormat = new OutputFormat();
      outFormat.setIndentSize(2);
      outFormat.setNewlines(true);
      outFormat.setPadText(true);
      outFormat.setEncoding("UTF-8");
      XMLWriter xmlWriter = new XMLWriter(stringWriter, outFormat);
      // Characters above 127 are written as numeric character references, so the text holds only
      // ASCII characters.
      xmlWriter.setMaximumAllowedCharacter(127);
      try {
        xmlWriter.write(bundleElem.getDocument());
        xmlWriter.flush();
        xmlWriter.close();
        if (file.isAccessible()) {
          // force=true writes even when the resource is out of sync with the file system;
          // keepHistory=true keeps the old content in local history.
          file.setContents(IOUtils.toInputStream(stringWriter.toString()), true, true, null);
        } else {
          IContainer folder = file.getParent();
          if (!folder.isAccessible()) {
            ((IFolder) folder).create(true, true, null);
          }
          file.create(IOUtils.toInputStream(stringWriter
              .toString()), IResource.FORCE | IResource.KEEP_HISTORY, null);
        }
      } catch (IOException e) {
        WRUIStartupPlugin.logException(e, "Unable to write file " + file, "com.cyderex.ide.ui");
      } catch (CoreException e) {
        WRUIStartupPlugin.logException(e, "Unable to write file " + file, "com.cyderex.ide.ui");
      }
    } else {
      if (file.isAccessible()) {
        try {
          file.delete(true, null);
        } catch (CoreException e) {
          WRUIStartupPlugin.logException(e, "Unable to delete file " + file, "com.cyderex.ide.ui");
        }
        try {
          // Runs even when the delete above failed; the folder is removed only if it has no
          // members left.
          if (file.getParent().members().length == 0) {
            file.getParent().delete(true, null);
          }
        } catch (CoreException e) {
          WRUIStartupPlugin.logException(e, "Unable to delete Config folder " + file.getParent(), "com.cyderex.ide.ui");
        }
      }
    }
    return null;
  }
}
