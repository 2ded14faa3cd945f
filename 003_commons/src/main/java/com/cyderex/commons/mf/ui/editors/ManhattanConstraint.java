/*
 * Models the bend of a Manhattan connection as an offset from its source anchor point, stored as a
 * pair of optional float distances and a text form "x y". A constraint is built either from that
 * saved text or from a bendpoint request. In the request case the source and target anchor points
 * and the drop point are put into connection-relative coordinates, and the offset is taken from
 * source point to drop point. Zero or unparsable distances are kept as null, and a value with both
 * null has the empty string as its text.
 */
package com.cyderex.commons.mf.ui.editors;

import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.cyderex.commons.mf.MFException;

import java.util.List;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.draw2d.Connection;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.requests.BendpointRequest;

public final class ManhattanConstraint {

  /**
   * Immutable pair of optional distances; equality compares the two numbers only, not the text.
   */
  public static final class ManhattanConstraintValue {
    public static final Float EMPTY = null;

    public final Float xSourceDistance;
    public final Float ySourceDistance;
    private final String value;

    private ManhattanConstraintValue(String value) throws MFException {
      super();
      // A text that is exactly "null null" becomes the empty string first, so it parses as no
      // distances.
      value = normalizeValue(value);
      Iterable<String> xyDistanceSplit = Splitter.on(' ').omitEmptyStrings().split(value);
      List<String> array = Lists.newArrayList(xyDistanceSplit);
      // Anything other than exactly two space-separated tokens gives no distances, for example ""
      // or "3 4 5".
      if (array.size() != 2) {
        this.xSourceDistance = EMPTY;
        this.ySourceDistance = EMPTY;
      }
      else {
        Float xv = EMPTY;
        Float yv = EMPTY;
        try {
          // A token that is not a number leaves that distance null while the other may still be
          // set, so "5 abc" gives 5.0 and null.
          xv = Float.parseFloat(array.get(0));
        }
        catch (NumberFormatException e) {
          // ignore
        }
        try {
          yv = Float.parseFloat(array.get(1));
        }
        catch (NumberFormatException e) {
          // ignore
        }
        this.xSourceDistance = xv;
        this.ySourceDistance = yv;
      }
      // The text is rebuilt from the parsed numbers, so "12.5 -3" is stored as "12.5 -3.0".
      this.value = updateValue();
    }

    private ManhattanConstraintValue(Float x, Float y) throws MFException {
      super();
      this.xSourceDistance = x;
      this.ySourceDistance = y;
      this.value = updateValue();
    }

    private String updateValue() throws MFException {
      // String concatenation prints a null Float as "null", so one missing distance yields text
      // such as "60.0 null" and two yield "null null", which normalizeValue turns into "".
      return normalizeValue(xSourceDistance+" "+ySourceDistance);
    }

    /**
     * @param value
     * @return
     */
    private String normalizeValue(String value) {
      if ((EMPTY + " " + EMPTY).equals(value)) {
        return ("");
      }
      return (value);
    }

    /**
     * @return
     */
    public String getStringValue() {
      return value;
    }

    @Override
    public String toString() {
      return (value);
    }

    @Override
    public boolean equals(Object obj) {
      if (obj instanceof ManhattanConstraintValue) {
        if (ObjectUtils.equals(this.xSourceDistance, ((ManhattanConstraintValue)obj).xSourceDistance) && ObjectUtils.equals(this.ySourceDistance, ((ManhattanConstraintValue)obj).ySourceDistance)) {
          return true;
        }
        return false;
      }
      return false;
    }
  }


  public static final ManhattanConstraint NULL_CONSTRAINT = new ManhattanConstraint();
  /**
   * Null when the constraint holds no bend.
   */
  private ManhattanConstraintValue        constraintValue;

  private ManhattanConstraint() {
    super();
  }

  private ManhattanConstraint(String value) throws MFException {
    super();
    // A blank text leaves the constraint without a value instead of parsing it.
    if (!StringUtils.isBlank(value)) {
      constraintValue = new ManhattanConstraintValue(value);
    }
  }

  /**
   * The offset is measured from pSource to ptLocation; pTarget does not enter the result. A zero
   * offset is stored as null, so source (100,40) and drop point (160,40) give 60.0 and null.
   */
  public void setLocations(Point pSource, Point pTarget, Point ptLocation) throws MFException {
    float dx = ptLocation.x - pSource.x;
    float dy = ptLocation.y - pSource.y;
    Float dxf = ManhattanConstraintValue.EMPTY;
    Float dyf = ManhattanConstraintValue.EMPTY;
    if (dx != 0)
      dxf = dx;
    if (dy != 0)
      dyf = dy;
    this.constraintValue = new ManhattanConstraintValue(dxf, dyf);
  }

  public void remove() {
    this.constraintValue = null;
  }

  public ManhattanConstraintValue getConstraintValue() {
    return constraintValue;
  }

  /**
   * @param obj
   * @return
   */
  public boolean equals(Object obj) {
    if (obj instanceof ManhattanConstraint) {
      // Two constraints without a value are equal.
      return (ObjectUtils.equals(this.constraintValue, ((ManhattanConstraint)obj).constraintValue));
    }
    return false;
  }

  /**
   * @return
   */
  public String toString() {
    return (super.toString() + " constraintValue=" + this.constraintValue);
  }

  /**
   * @param stringValue
   * @return
   * @throws MFException
   */
  public final static ManhattanConstraint createManhattanConstraint(String stringValue) throws MFException {
    return new ManhattanConstraint(stringValue);
  }

  /**
   * @param request
   * @param conn
   * @return
   * @throws MFException
   */
  public final static ManhattanConstraint createManhattanConstraint(BendpointRequest request, Connection conn) throws MFException {
    ManhattanConstraint constraint = new ManhattanConstraint();
    // A null request gives a constraint with no value.
    if (request != null) {
      // Each anchor point is computed toward the other anchor's reference point. Both anchors must
      // be ManhattanNodeAnchor, and these calls also refresh each anchor's current ray.
      Point ref = conn.getTargetAnchor().getReferencePoint();
      Point pSource = new Point().setLocation(((ManhattanNodeAnchor) conn.getSourceAnchor()).getLocation(ref, conn));
      conn.translateToRelative(pSource);
      ref = conn.getSourceAnchor().getReferencePoint();
      Point pTarget = new Point().setLocation(((ManhattanNodeAnchor) conn.getTargetAnchor()).getLocation(ref, conn));
      conn.translateToRelative(pTarget);
      // The drop point is copied before translation, so the request's own point is left unchanged.
      Point ptLocation = new Point(request.getLocation());
      conn.translateToRelative(ptLocation);
      constraint.setLocations(pSource, pTarget, ptLocation);
    }
    return constraint;
  }
}
