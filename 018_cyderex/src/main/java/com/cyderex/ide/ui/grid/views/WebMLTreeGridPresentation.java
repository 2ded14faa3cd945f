/*
 * Extends the tree presentation so elements carrying a layout:LayoutParameter child get their icon
 * with a parameter overlay at the top-left corner, cached per base icon.
 */
package com.cyderex.ide.ui.grid.views;

import com.google.common.collect.Maps;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.styles.StylesImages;
import com.cyderex.ide.ui.viewers.WebMLTreePresentation;

import java.util.Map;

import org.eclipse.jface.viewers.DecorationOverlayIcon;
import org.eclipse.jface.viewers.IDecoration;
import org.eclipse.swt.graphics.Image;

public final class WebMLTreeGridPresentation extends WebMLTreePresentation {
  /**
   * Static cache from base icon to decorated icon, shared by all instances, so each decorated
   * image is created once per base image and then reused.
   */
  private static final Map<Image, Image> IMAGES_WITH_LAYOUTPARAMS_OVR = Maps
      .newHashMap();

  @Override
  public Image getImage(IMFElement modelElem) {
    Image baseImage = super.getImage(modelElem);
    // A null element also takes the overlay branch, decorating the icon the superclass returns for
    // null.
    if (modelElem == null
        || modelElem.selectSingleElement("layout:LayoutParameter") != null) {
      Image imgWithOvr = IMAGES_WITH_LAYOUTPARAMS_OVR.get(baseImage);
      if (imgWithOvr == null) {
        imgWithOvr = new DecorationOverlayIcon(baseImage,
            StylesImages.getDescriptor(StylesImages.Key.PARAMETER_OVR),
            IDecoration.TOP_LEFT).createImage();
        IMAGES_WITH_LAYOUTPARAMS_OVR.put(baseImage, imgWithOvr);
      }
      return imgWithOvr;
    }

    return baseImage;
  }
}
