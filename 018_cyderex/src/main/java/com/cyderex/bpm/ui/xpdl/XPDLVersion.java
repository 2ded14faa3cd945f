/*
 * Keeps a registry of XPDL versions and the vendor-specific rules for reading node geometry from
 * XPDL elements. The "2.1" and "2.0" versions are built on the first lookup by id and register
 * themselves in a static map. Calling active() makes a version current and binds the XPDL_NS
 * prefix in the shared dom4j DocumentFactory, which the prefixed XPath queries in readBounds rely
 * on. getActiveVersion throws until active() has been called. The vendor string set on a version
 * selects axis swapping, zoom ratios, bendpoint support and offset handling.
 */
package com.cyderex.bpm.ui.xpdl;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.LineIterator;
import org.apache.commons.lang.StringUtils;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.eclipse.core.runtime.Assert;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;

public final class XPDLVersion {
  public static final String  DEFAULT_XPDL_VERSION_ID          = "2.1";

  public static final String  DEFAULT_XPDL_VERSION_NAMESPACE   = "http://www.wfmc.org/2008/XPDL2.1";

  private static XPDLVersion  CURRENT;

  private static final Map<String, XPDLVersion>           VERSION_BY_ID = new HashMap<String, XPDLVersion>();

  private static boolean                      initDone      = false;

  /**
   * Runs its body at most once: initDone is set in finally, so a failed assertion is not retried
   * on later lookups. Each constructor call stores the new instance in VERSION_BY_ID, which is why
   * the results of new are not kept here.
   */
  private static final void check() {
    if(initDone) {
      return;
    }
    try {
      Assert.isTrue(VERSION_BY_ID.isEmpty());
      new XPDLVersion(DEFAULT_XPDL_VERSION_ID);
      new XPDLVersion("2.0");
    }
    finally {
      initDone = true;
    }
  }

  public final String   id;

  private String vendor;

  private XPDLVersion(final String id) {
    this.id = id;
    Assert.isTrue(!StringUtils.isBlank(id));
    // Two versions with the same id fail this assertion instead of overwriting the first.
    Assert.isTrue(VERSION_BY_ID.get(id) == null);
    VERSION_BY_ID.put(id, this);
  }

  /**
   * Vertical exactly when the vendor has the first upper-cased prefix tested below; vertical
   * versions swap the x and y attribute names.
   */
  public final boolean isVertical() {
    if (isMegaVendor(this))
      return true;
    return false;
  }

  public final XPDLVersion setVendor(String vendor) {
    this.vendor=vendor;
    return this;
  }
  
  public final String getVendor() {
    // A vendor that was never set reads as "", so the prefix checks get a string instead of null.
    return StringUtils.defaultString(this.vendor);
  }

  public final XPDLVersion active(String namespaceDefinition) {
    // Changes the process-wide factory map: other prefixes are kept, and only XPDL_NS is replaced.
    Map nsMap=DocumentFactory.getInstance().getXPathNamespaceURIs();
    if (nsMap==null) nsMap=new HashMap();
    nsMap.put("XPDL_NS",namespaceDefinition);
    DocumentFactory.getInstance().setXPathNamespaceURIs(nsMap);
    CURRENT = this;
    return this;
  }

  public final static XPDLVersion getXPDLVersionById(String id) {
    check();
    return VERSION_BY_ID.get(id);
  }


  public final static XPDLVersion getActiveVersion() {
    if (CURRENT==null) throw new NullPointerException(
        new StringBuilder("No active ")
          .append(XPDLVersion.class.getSimpleName())
          .append(" ")
          .toString()
    );
    return CURRENT;
  }

  /* (non-Javadoc)
   * @see java.lang.Object#toString()
   */
  @Override
  public final String toString() {
    return new StringBuilder(XPDLVersion.class.getSimpleName())
      .append("[").append(this.id).append("]")
      .toString();
  }

  public final String getGRXAttributeName() {
    if (isVertical()) return "gr:y";
    return "gr:x";
  }

  public final String getGRYAttributeName() {
    if (isVertical()) return "gr:x";
    return "gr:y";
  }

  public final String getXPLD_XAttributeName() {
    if (isVertical()) return "YCoordinate";
    return "XCoordinate";
  }

  public final String getXPLD_YAttributeName() {
    if (isVertical()) return "XCoordinate";
    return "YCoordinate";
  }

  public final float getZoomXRatio() 
  {
    // Checked in order, so the first matching vendor wins; for example, the vertical vendor gets
    // an x ratio of 2 and a y ratio of 5.
    if (isMegaVendor(this)) return 2f;
    if (isIDSScheerAGVendor(this)) return 3f;
    if (isTIBCOVendor(this)) return 2.5f;
    return 2f;
  }

  public final float getZoomYRatio() {
    if (isMegaVendor(this))  return 5f;
    if (isVertical()) return 3f;
    if (isTIBCOVendor(this)) return 1.5f;
    return 1f;
  }
  
  public boolean supportBendpoints() {
    if (isTIBCOVendor(this)) return false;
    return true;
  }
  
  public boolean requiredOffset() {
    if (isTIBCOVendor(this)) return true;
    return false;
  }
  
  public Rectangle readBounds(Element xpdlElement, Point offset)
  {
    Element grInfo=(Element)xpdlElement.selectSingleNode("XPDL_NS:NodeGraphicsInfos/XPDL_NS:NodeGraphicsInfo");
    // Falls back to unprefixed paths for documents whose elements have no namespace.
    if (grInfo==null) grInfo=(Element)xpdlElement.selectSingleNode("NodeGraphicsInfos/NodeGraphicsInfo");
    if (grInfo!=null) {
      Element grCoordinates=(Element)grInfo.selectSingleNode("XPDL_NS:Coordinates");
      if (grCoordinates==null) grCoordinates=(Element)grInfo.selectSingleNode("Coordinates");
      // Only the vendor that requires an offset may omit Coordinates; its bounds then keep x and y
      // at 0.
      if (!XPDLVersion.isTIBCOVendor(this) && grCoordinates==null)
        return null;
      Rectangle bounds=new Rectangle();
      String width=grInfo.valueOf("@Width");
      // A blank size becomes Integer.MAX_VALUE; fractions are truncated, so "120.7" gives 120.
      bounds.width=StringUtils.isBlank(width)?Integer.MAX_VALUE:(int)Float.parseFloat(width);
      String height=grInfo.valueOf("@Height");
      bounds.height=StringUtils.isBlank(height)?Integer.MAX_VALUE:(int)Float.parseFloat(height);
      if (grCoordinates!=null) {
        // Float.parseFloat throws NumberFormatException when the attribute is missing or not
        // numeric.
        bounds.x=(int)Float.parseFloat(grCoordinates.valueOf("@XCoordinate"));
        bounds.y=(int)Float.parseFloat(grCoordinates.valueOf("@YCoordinate"));
      }
      if (offset != null) {
        // The offset moves the x axis for vertical layouts and the y axis otherwise.
        if (isVertical())
          bounds.x += offset.x;
        else
          bounds.y += offset.y;
      }
      return bounds;
    }
    return null;
  }


  // Returns the text of the first XPDLVersion element found in the file, or "" if none.
  public static String readVersion(File sourceFile)
  {
    LineIterator iterator=null;
    try {
      iterator=FileUtils.lineIterator(sourceFile,"UTF-8");
      while (iterator.hasNext()) {
        String line=StringUtils.defaultString(iterator.nextLine()).trim();
        String XPDL_VERSION_STR="XPDLVersion>";
        int index=line.indexOf(XPDL_VERSION_STR);
        // Requires text before the tag on the trimmed line. For "<XPDLVersion>2.1</XPDLVersion>",
        // the match is at 1, the value starts at 13, '<' is at 16, and the result is "2.1".
        if (index>0) {
          index+=XPDL_VERSION_STR.length();
          int endIndex=line.indexOf('<',index);
          if (endIndex>index)
            return line.substring(index,endIndex);
        }

      }
    }catch (Throwable e) {}
    finally {
      // Any read error is swallowed by the empty catch, so the method falls through and returns
      // "".
      LineIterator.closeQuietly(iterator);
    }
    return "";
  }


  private static boolean isIDSScheerAGVendor(XPDLVersion xpdlVersion)
  {
    // Spaces are removed and the text is lowercased, so spellings that differ in spacing or case
    // still match.
    String vendor=StringUtils.remove(xpdlVersion.getVendor(),' ')
       .toLowerCase();
    if (vendor.indexOf("idsscheer")>=0)
      return true;
    return false;
  }


  private static boolean isMegaVendor(XPDLVersion xpdlVersion)
  {
    return xpdlVersion.getVendor().toUpperCase().startsWith("MEGA");
  }

  private static boolean isTIBCOVendor(XPDLVersion xpdlVersion)
  {
    return xpdlVersion.getVendor().toUpperCase().startsWith("TIBCO");
  }
}
