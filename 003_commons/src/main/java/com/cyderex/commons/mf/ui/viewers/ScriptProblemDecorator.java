package com.cyderex.commons.mf.ui.viewers;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.MFPlugin;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;
import org.dom4j.Node;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.jdt.internal.ui.packageview.PackageExplorerProblemsDecorator;
import org.eclipse.swt.graphics.Image;

/**
 * A problem decorator that takes into account XML fragments
 */
public class ScriptProblemDecorator extends PackageExplorerProblemsDecorator {

  /** Adornment flag for errors. */
  private static final int ERROR = 0x40;

  /** Adornment flag for warnings. */
  private static final int WARNING = 0x20;

  private IFile file;

  /**
   * Keyed by dom4j element. Entries go stale after document edits until invalidateCache is called.
   */
  private Map<Element, Integer> flagsCache = new HashMap<Element, Integer>();

  /**
   * Creates a new problem decorator for the specified file.
   *
   * @param file the file whose problems should be decorated.
   */
  public ScriptProblemDecorator(IFile file) {
    this.file = file;
  }

  /**
   * Invalidates the internal decoration cache for this fragment decorator.
   * This method needs to be invoked when the contents in the underlying XML
   * document change.
   */
  public void invalidateCache() {
    flagsCache.clear();
  }

  @Override
  public Image decorateImage(Image image, Object obj) {
    // Only dom4j nodes are decorated; any other object gets its image back unchanged.
    if (obj instanceof Node) {
      return super.decorateImage(image, obj);
    } else {
      return image;
    }
  }

  @Override
  protected int computeAdornmentFlags(Object obj) {
    try {
      if (!(obj instanceof Element)) {
        return 0;
      }
      Element el = (Element) obj;
      Integer result = flagsCache.get(el);
      if (result == null) {
        // An ERROR result returns early without being cached, so it is recomputed each time. Only
        // 0 and WARNING are stored.
        result = 0;
        List<Element> children = el.elements();
        // A parent element takes the worst flag of its children; markers pointing at the parent
        // itself are not consulted.
        if (children.size() > 0) {
          for (Element child : children) {
            int superResults = computeAdornmentFlags(child);
            if ((superResults & ERROR) != 0) {
              return ERROR;
            }
            if ((superResults & WARNING) != 0) {
              result = WARNING;
            }
          }
        } else {
          // A leaf matches markers whose "fragment" attribute equals its XPath unique path.
          String fragmentKey = ((Node) obj).getUniquePath();
          // DEPTH_ZERO with subtypes included: all problem markers on the file itself.
          for (IMarker marker : file.findMarkers(IMarker.PROBLEM, true, IResource.DEPTH_ZERO)) {
            if (marker.getAttribute("fragment", "").equals(fragmentKey)) {
              int severity = marker.getAttribute(IMarker.SEVERITY, 0);
              // IMarker severities are 0 info, 1 warning and 2 error, so info markers add no flag.
              if ((severity & IMarker.SEVERITY_ERROR) != 0) {
                return ERROR;
              }
              if ((severity & IMarker.SEVERITY_WARNING) != 0) {
                result = WARNING;
              }
            }
          }
        }
        flagsCache.put(el, result);
      }
      return result;
    } catch (Throwable e) {
      // Any failure, including CoreException from findMarkers, is logged and gives no adornment.
      Logs.logError(e, MFPlugin.getDefault().getBundle());
      return 0;
    }
  }

}
