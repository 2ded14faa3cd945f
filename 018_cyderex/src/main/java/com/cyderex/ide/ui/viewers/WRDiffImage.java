/*
 * Supplies compare overlay icons for diff entries and builds images from a base image and an
 * overlay descriptor through the DiffImage superclass. Two static tables of sixteen descriptors
 * are filled once, when the class loads. getImageDescriptorByKind picks a table by the direct flag
 * and indexes it by the low four bits of the change value.
 */
package com.cyderex.ide.ui.viewers;

import com.cyderex.commons.mf.ui.graphics.DiffImage;

import org.eclipse.compare.internal.CompareUIPlugin;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;

public class WRDiffImage extends DiffImage {
  private static ImageDescriptor[] directFgImages = new ImageDescriptor[16];
  private static ImageDescriptor[] inverseFgImages = new ImageDescriptor[16];
  // overlay images indexed by difference kind
  static {
    // Both tables fill the same indices, but at 1 and 2 they hold the add and delete overlays in
    // swapped places. Their in and out entries differ too: the direct table uses the r_-prefixed
    // files. The conflict entries at 13 to 15 are the same in both tables, and indices 0, 3, 4, 8
    // and 12 are never filled, so they stay null.
    directFgImages[1] = CompareUIPlugin.getImageDescriptor("ovr16/del_ov.gif");
    directFgImages[5] = CompareUIPlugin.getImageDescriptor("ovr16/r_inadd_ov.gif");
    directFgImages[9] = CompareUIPlugin.getImageDescriptor("ovr16/r_outadd_ov.gif");
    directFgImages[2] = CompareUIPlugin.getImageDescriptor("ovr16/add_ov.gif");
    directFgImages[6] = CompareUIPlugin.getImageDescriptor("ovr16/r_indel_ov.gif");
    directFgImages[10] = CompareUIPlugin.getImageDescriptor("ovr16/r_outdel_ov.gif");
    directFgImages[7] = CompareUIPlugin.getImageDescriptor("ovr16/r_inchg_ov.gif");
    directFgImages[11] = CompareUIPlugin.getImageDescriptor("ovr16/r_outchg_ov.gif");
    directFgImages[13] = CompareUIPlugin.getImageDescriptor("ovr16/confadd_ov.gif");
    directFgImages[14] = CompareUIPlugin.getImageDescriptor("ovr16/confdel_ov.gif");
    directFgImages[15] = CompareUIPlugin.getImageDescriptor("ovr16/confchg_ov.gif");
    
    inverseFgImages[1] = CompareUIPlugin.getImageDescriptor("ovr16/add_ov.gif");
    inverseFgImages[5] = CompareUIPlugin.getImageDescriptor("ovr16/inadd_ov.gif");
    inverseFgImages[9] = CompareUIPlugin.getImageDescriptor("ovr16/outadd_ov.gif");
    inverseFgImages[2] = CompareUIPlugin.getImageDescriptor("ovr16/del_ov.gif");
    inverseFgImages[6] = CompareUIPlugin.getImageDescriptor("ovr16/indel_ov.gif");
    inverseFgImages[10] = CompareUIPlugin.getImageDescriptor("ovr16/outdel_ov.gif");
    inverseFgImages[7] = CompareUIPlugin.getImageDescriptor("ovr16/inchg_ov.gif");
    inverseFgImages[11] = CompareUIPlugin.getImageDescriptor("ovr16/outchg_ov.gif");
    inverseFgImages[13] = CompareUIPlugin.getImageDescriptor("ovr16/confadd_ov.gif");
    inverseFgImages[14] = CompareUIPlugin.getImageDescriptor("ovr16/confdel_ov.gif");
    inverseFgImages[15] = CompareUIPlugin.getImageDescriptor("ovr16/confchg_ov.gif");
  }
  
  /**
   * Delegates to the four-argument constructor with w set to 22 and onLeft set to false.
   */
  public WRDiffImage(Image base, ImageDescriptor overlay) {
    this(base, overlay, 22, false);
  }

  public WRDiffImage(Image base, ImageDescriptor overlay, int w) {
    super(base, overlay, w);
  }
  
  public WRDiffImage(Image base, ImageDescriptor overlay, int w, boolean onLeft) {
    super(base, overlay, w, onLeft);
  }
  
  public static final ImageDescriptor getImageDescriptorByKind(int change, boolean direct) {
    // Masking keeps only the low four bits, so any int maps into 0 to 15 and fits both tables; for
    // example, 0x12 becomes 2. A value whose low bits land on an unfilled index such as 3 gets
    // null back.
    change &= 0xf;
    ImageDescriptor[] fgImages = direct ? directFgImages : inverseFgImages;
    if (change >= 0 && change < fgImages.length)
      return fgImages[change];
    return null;
  }
}
