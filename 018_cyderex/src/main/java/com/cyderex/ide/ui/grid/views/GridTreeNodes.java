/*
 * Defines the node objects of the grid tree. A ContentUnit node wraps a content unit. Link, Field
 * and Attribute nodes stand for an element referenced by id inside that unit, and CustomLocation
 * is a parentless node identified by name. Each node reports its parent through
 * GenericGridTreeNode, so a Field or Attribute built with a Mode hangs under a mode-less copy of
 * itself, which in turn hangs under the ContentUnit of the same unit. IdRef holds the shared id,
 * unit, mode and parent, picks overlay keys from the mode for the icons, and supplies a comparator
 * that orders nodes by display text.
 */
package com.cyderex.ide.ui.grid.views;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.model.IContentUnit;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.WebMLImages.Key;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.util.Comparator;

import org.eclipse.swt.graphics.Image;

public final class GridTreeNodes {
  /**
   * Display modes of an id-referencing node; the mode picks the overlay on its icon and takes part
   * in node equality.
   */
  public static enum Mode {
    LABEL("label"), VALUE("value"), ERROR("validation error message"); //$NON-NLS-1$ //$NON-NLS-2$

    private String label;

    private Mode(String label) {
      this.label = label;
    }

    public String getLabel() {
      return label;
    }
  }

  /**
   * Maps the short mode strings to constants by comparing against fixed literals, not against
   * getLabel, so "error" gives ERROR although ERROR's label is longer; any other string, including
   * null, gives null.
   */
  public static final Mode getModeFor(String modeValue) {
    if ("label".equals(modeValue)) { //$NON-NLS-1$
      return Mode.LABEL;
    } else if ("value".equals(modeValue)) { //$NON-NLS-1$
      return Mode.VALUE;
    } else if ("error".equals(modeValue)) { //$NON-NLS-1$
      return Mode.ERROR;
    }

    return null;
  }

  public static interface GenericGridTreeNode {
    Object getParent();
  }

  /**
   * Top-level node identified only by its name: two instances with equal names are equal and hash
   * alike, and getParent is always null. A null name makes hashCode and equals throw.
   */
  public static final class CustomLocation implements GenericGridTreeNode {
    private String name;

    public CustomLocation(String name) {
      this.name = name;
    }

    public final String getName() {
      return name;
    }

    public int hashCode() {
      return name.hashCode();
    }

    public boolean equals(Object obj) {
      if (!(obj instanceof CustomLocation)) {
        return false;
      }
      return getName().equals(((CustomLocation) obj).getName());
    }

    @Override
    public Object getParent() {
      return null;
    }
  }

  public static final class Link extends IdRef {
    public Link(String idRef, IContentUnit unit) {
      // A link has no mode, so getOverlayedImageKeys returns null for it, and its parent is the
      // node of its content unit.
      super(idRef, unit, null, new ContentUnit(unit));
    }

    public Image getImage() {
      return WebMLImages.get(Key.LAYOUT_LINK, getOverlayedImageKeys());
    }
  }

  public static final class Field extends IdRef {
    /**
     * Computed once at construction from the referenced element's qualified name, so the icon does
     * not follow later changes to that element.
     */
    private final Key imageKey;

    public Field(String idRef, IContentUnit unit, Mode mode) {
      // The parent is a mode-less Field for the same id and unit, whose own parent is the unit's
      // ContentUnit node; this gives the chain ContentUnit, Field, Field with mode.
      super(idRef, unit, mode, new Field(idRef, unit));
      imageKey = computeImageKey(getIdRef(), getContentUnit());
    }

    public Field(String idRef, IContentUnit unit) {
      super(idRef, unit, null, new ContentUnit(unit));
      imageKey = computeImageKey(getIdRef(), getContentUnit());
    }

    /**
     * Reuses an existing mode-less node as parent instead of building a new one; the id and unit
     * are taken from it.
     */
    public Field(Field parent, Mode mode) {
      super(parent.getIdRef(), parent.getContentUnit(), mode, parent);
      imageKey = computeImageKey(getIdRef(), getContentUnit());
    }

    /**
     * Looks the id up in the unit; a missing element yields the empty name and falls through to
     * LAYOUT_FIELD, as does any name other than SelectionField or MultiSelectionField.
     */
    private static final Key computeImageKey(String idRef, IMFElement element) {
      IMFElement element2 = element.getElementById(idRef);
      String qName = element2 != null ? element2.getQName()
          .getQualifiedName() : ""; //$NON-NLS-1$
      if ("SelectionField".equals(qName)) { //$NON-NLS-1$
        return Key.LAYOUT_SELECTION_FIELD;
      } else if ("MultiSelectionField".equals(qName)) { //$NON-NLS-1$
        return Key.LAYOUT_MULTI_SELECTION_FIELD;
      }

      return Key.LAYOUT_FIELD;
    }

    @Override
    public Image getImage() {
      return WebMLImages.get(imageKey, getOverlayedImageKeys());
    }
  }

  public final static class Attribute extends IdRef {

    public Attribute(String idRef, IContentUnit unit, Mode mode) {
      // Same parent chain as Field: a mode-less Attribute under the ContentUnit node.
      super(idRef, unit, mode, new Attribute(idRef, unit));
    }

    public Attribute(String idRef, IContentUnit unit) {
      super(idRef, unit, null, new ContentUnit(unit));
    }

    public Attribute(Attribute parent, Mode mode) {
      super(parent.getIdRef(), parent.getContentUnit(), mode, parent);
    }

    @Override
    public Image getImage() {
      return WebMLImages.get(Key.LAYOUT_ATTRIBUTE, getOverlayedImageKeys());
    }
  }

  /**
   * Node for a content unit; equality is by identity of the wrapped unit, so two wrappers of one
   * unit object are the same tree node, while distinct unit objects never are.
   */
  public final static class ContentUnit implements GenericGridTreeNode {
    private IContentUnit unit;
    private boolean visible = true;

    public ContentUnit(IContentUnit unit) {
      this.unit = unit;
    }

    public final IContentUnit getContentUnit() {
      return unit;
    }

    public boolean isVisible() {
      return visible;
    }

    @Override
    public int hashCode() {
      return unit.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
      if (!(obj instanceof ContentUnit)) {
        return false;
      }

      if (getContentUnit() == ((ContentUnit) obj).getContentUnit()) {
        return true;
      }

      return false;
    }

    @Override
    public Object getParent() {
      // Without a root element the unit has no parent node; otherwise the parent is the element
      // two levels up from the unit.
      if (unit == null || unit.getRootElement() == null) {
        return null;
      }

      return unit != null ? unit.selectSingleElement("../..") : null; //$NON-NLS-1$
    }
  }

  /**
   * Base of the nodes that point at an element by id within a content unit; the id, unit, mode and
   * parent are set once in the constructor.
   */
  static abstract class IdRef implements GenericGridTreeNode {
    private Object parent;
    /**
     * Orders nodes case-insensitively by the label text of the referenced element, or by the raw
     * id when the unit has no element with that id; for example a node labelled "Address" sorts
     * before one labelled "city".
     */
    final static Comparator<IdRef> COMPARATOR = new Comparator<IdRef>() {

      @Override
      public int compare(IdRef node1, IdRef node2) {
        String s1 = null;
        IWebMLElement elem1 = node1.getRefElement();
        if (elem1 != null) {
          s1 = WebMLElementLabelProvider.INSTANCE.getText(elem1);
        } else {
          s1 = node1.getIdRef();
        }
        String s2 = null;
        IWebMLElement elem2 = node2.getRefElement();
        if (elem2 != null) {
          s2 = WebMLElementLabelProvider.INSTANCE.getText(elem2);
        } else {
          s2 = node2.getIdRef();
        }
        return s1.compareToIgnoreCase(s2);
      }
    };

    private String idRef;
    private IContentUnit unit;
    private Mode mode;

    /**
     * Overlay key sets passed to WebMLImages.get: the first slot carries the mode's overlay and
     * the fourth slot adds SUCCESS_OVR in the visible variants; the middle slots stay empty.
     */
    final static Key[] LABEL_OVR_KEYS = new Key[] { Key.L_OVR,
        null, null, null };
    final static Key[] VISIBLE_LABEL_OVR_KEYS = new Key[] { Key.L_OVR,
        null, null, Key.SUCCESS_OVR };
    final static Key[] VALUE_OVR_KEYS = new Key[] { Key.V_OVR,
        null, null, null };
    final static Key[] VISIBLE_VALUE_OVR_KEYS = new Key[] { Key.V_OVR,
        null, null, Key.SUCCESS_OVR };
    final static Key[] ERROR_OVR_KEYS = new Key[] { Key.E_OVR,
        null, null, null };
    final static Key[] VISIBLE_ERROR_OVR_KEYS = new Key[] { Key.E_OVR,
        null, null, Key.SUCCESS_OVR };
    private boolean visible;

    public IdRef(String idRef, IContentUnit unit, Mode mode, Object parent) {
      this.idRef = idRef;
      this.unit = unit;
      this.mode = mode;
      this.parent = parent;
    }

    public final String getIdRef() {
      return idRef;
    }

    public final IContentUnit getContentUnit() {
      return unit;
    }

    public final Mode getMode() {
      return mode;
    }

    /**
     * Casts whatever the unit finds for the id, so it returns null when nothing has that id.
     */
    public IWebMLElement getRefElement() {
      return (IWebMLElement) unit.getElementById(idRef);
    }

    abstract public Image getImage();

    /**
     * Example: mode VALUE with visible false returns VALUE_OVR_KEYS, with only V_OVR set; a null
     * mode, as on the mode-less parent nodes and on Link, returns null.
     */
    protected final Key[] getOverlayedImageKeys() {
      if (mode != null) {
        switch (mode) {
        case LABEL:
          return visible ? VISIBLE_LABEL_OVR_KEYS : LABEL_OVR_KEYS;
        case VALUE:
          return visible ? VISIBLE_VALUE_OVR_KEYS : VALUE_OVR_KEYS;
        case ERROR:
          return visible ? VISIBLE_ERROR_OVR_KEYS : ERROR_OVR_KEYS;
        default:
        }
      }

      return null;

    }

    /**
     * Hashing on the id alone stays consistent with equals, which also requires the same id; nodes
     * differing only in mode or class share a bucket.
     */
    public int hashCode() {
      return idRef.hashCode();
    }

    public boolean equals(Object obj) {
      if (obj == null) {
        return false;
      }

      // Exact class match keeps a Field and an Attribute with the same id and unit apart.
      if (!getClass().equals(obj.getClass())) {
        return false;
      }

      IdRef node = (IdRef) obj;

      // Units are compared by identity, matching ContentUnit.equals.
      if (getContentUnit() != node.getContentUnit()) {
        return false;
      }

      if (!getIdRef().equals(node.getIdRef())) {
        return false;
      }

      // Null-aware mode comparison, so a mode-less parent node never equals its child that has a
      // mode.
      if (mode == null) {
        return node.getMode() == null;
      }

      return mode.equals(node.getMode());
    }

    @Override
    public Object getParent() {
      return parent;
    }
  }
}
