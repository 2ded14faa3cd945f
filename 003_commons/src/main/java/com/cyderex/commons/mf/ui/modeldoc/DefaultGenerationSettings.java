/*
 * Holds document-generation settings with an added diagram image format, defaulting to PNG.
 * Reading the format returns PNG whenever the settings' kind is PDF or RTF, whatever was set, and
 * toString appends that effective format to the base class's listing.
 */
package com.cyderex.commons.mf.ui.modeldoc;

import com.cyderex.commons.mf.modeldoc.GenerationSettings;
import com.cyderex.commons.mf.modeldoc.modes.IGenerationModeKindFactory;
import com.cyderex.commons.mf.ui.MFUIPlugin;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.Assert;

public class DefaultGenerationSettings extends GenerationSettings {

  /**
   * Stored choice only; callers should read it through getDiagramFormat so that the PDF/RTF
   * override applies.
   */
  private MFUIPlugin.ImageFormat diagramFormat = MFUIPlugin.ImageFormat.PNG;

  protected DefaultGenerationSettings(IGenerationModeKindFactory generationModeKindFactory, int defaultMaxDiagramWidth,
      List<CustomBooleanPref> customBooleanPrefList, String modelId, 
      String styleFolderName, boolean bulk) {
    super(generationModeKindFactory, defaultMaxDiagramWidth, customBooleanPrefList, modelId, styleFolderName, bulk);
  }

  public final void setDiagramFormat(MFUIPlugin.ImageFormat imageFormat) {
    diagramFormat = imageFormat;
    Assert.isNotNull(imageFormat);
  }

  /**
   * PDF and RTF output always use PNG diagrams.
   */
  public final MFUIPlugin.ImageFormat getDiagramFormat() {
    if (getKind() == IGenerationModeKindFactory.Kind.PDF || getKind() == IGenerationModeKindFactory.Kind.RTF) {
      return MFUIPlugin.ImageFormat.PNG;
    }
    return diagramFormat;
  }

  @Override
  public final String toString() {
    StringBuffer sb = new StringBuffer(super.toString());
    // Pads the label with dots to 30 characters: "ImageFormat " is 12 characters, so 18 dots
    // follow before " = PNG" and the newline.
    sb.append(StringUtils.rightPad("ImageFormat ", 30, '.')).append(" = ").append(getDiagramFormat()).append("\n");
    return sb.toString();
  }

}
