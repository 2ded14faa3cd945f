package com.cyderex.commons.mf.ui.viewers;

import com.google.common.collect.Maps;

import java.util.Map;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

/**
 * Contains information for decorating MF tree nodes.
 */
public final class MFDecorationData {

  public enum MFDecorationDataProperty {
    KIND,
    DECORATED_IMAGE_DESCRIPTOR
  }

  /**
   * Keeps the RGB components so the SWT Color can be built on first request instead of when the
   * color is set.
   */
  private final static class CustomResourceDecoratorColorRGB {

    private final int red;

    private final int green;

    private final int blue;

    private CustomResourceDecoratorColorRGB(int red, int green, int blue) {
      this.red = red;
      this.green = green;
      this.blue = blue;
    }
  }

  private static Color LIGHTWEIGHT_DECORATOR_COLOR;

  /**
   * One Color shared by all instances, built on the first call on the display of the calling
   * thread; Display.getCurrent() is null off the UI thread.
   */
  private static final Color getLightweightDecoratorColor() {
    if (LIGHTWEIGHT_DECORATOR_COLOR == null) {
      LIGHTWEIGHT_DECORATOR_COLOR = new Color(Display.getCurrent(), new RGB(200, 200, 200));
    }
    return LIGHTWEIGHT_DECORATOR_COLOR;
  }

  /**
   * An optional image, may be null.
   */
  public final Image image;

  /**
   * An optional image descriptor, may be null.
   */
  public final ImageDescriptor imageDescriptor;

  /**
   * Produced text.
   */
  private String text;

  private final String fSuffix;

  /*
   * Width of the image, computed once at construction; 0 if there is no image.
   */
  public final int imageWidth;

  /**
   * Free-form properties keyed by string; a key never set reads as null, and setting a key again
   * replaces the value.
   */
  private final Map<String, Object> properties = Maps.newHashMap();

  public final String resourceName;

  private CustomResourceDecoratorColorRGB fCustomResourceDecoratorColorRGB;

  private Color fResourceDecoratorColor;

  public MFDecorationData(ImageDescriptor imageDescriptor, String text, Image base,
    String resourceName, String suffix) {
    this.resourceName = resourceName;
    this.imageDescriptor = imageDescriptor;
    setText(text);
    this.image = base;
    // imageWidth stays 0 when no base image is given, so callers can add it to layout sizes
    // without a null check.
    int w = 0;
    if (this.image != null) {
      w = this.image.getBounds().width;
    }
    this.imageWidth = w;
    fSuffix = suffix;
  }

  public String getText() {
    return text;
  }

  public void setText(String string) {
    this.text = string;
  }

  public void setProperty(String resourceKey, Object propertyValue) {
    properties.put(resourceKey, propertyValue);
  }

  public Object getProperty(String resourceKey) {
    return properties.get(resourceKey);
  }

  /**
   * Set a custom resource decoration color.
   *
   * @param red the RGB red value to be used.
   * @param green the RGB green value to be used.
   * @param blue the RGB blue value to be used.
   */
  public void setResourceDecoratorColor(int red, int green, int blue) {
    fCustomResourceDecoratorColorRGB = new CustomResourceDecoratorColorRGB(red, green, blue);
  }

  /**
   * Retrieve the custom or lightweight decoratorColor used to render the type string.
   *
   * @return {@link Color}.
   */
  public Color getResourceDecoratorColor() {
    // A custom color set via setResourceDecoratorColor takes precedence over the shared light gray
    // (200, 200, 200).
    if (fCustomResourceDecoratorColorRGB != null) {
      // The custom Color is built once, on the first request after the RGB values were set, and
      // reused after that.
      if (fResourceDecoratorColor == null) {
        fResourceDecoratorColor = new Color(null, fCustomResourceDecoratorColorRGB.red,
          fCustomResourceDecoratorColorRGB.green, fCustomResourceDecoratorColorRGB.blue);
      }
      return fResourceDecoratorColor;
    }
    return getLightweightDecoratorColor();
  }

  /**
   * Suffix string to apply to decoration.
   *
   * @return String.
   */
  public String getSuffix() {
    return fSuffix;
  }

}
