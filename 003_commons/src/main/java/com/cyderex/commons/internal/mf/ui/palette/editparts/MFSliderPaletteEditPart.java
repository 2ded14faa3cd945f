/*
 * Lets the slider palette root edit part filter its model children through the MF palette filter,
 * using the tester held on the part and the palette viewer.
 */
package com.cyderex.commons.internal.mf.ui.palette.editparts;

import com.cyderex.commons.mf.ui.palette.IMFPaletteEditPart;
import com.cyderex.commons.mf.ui.palette.MFDefaultPaletteEditPartFactory;
import com.cyderex.commons.mf.ui.palette.MFPaletteViewer;

import java.util.List;

import org.eclipse.gef.internal.ui.palette.editparts.SliderPaletteEditPart;
import org.eclipse.gef.palette.PaletteRoot;

@SuppressWarnings("restriction")
public class MFSliderPaletteEditPart extends SliderPaletteEditPart implements IMFPaletteEditPart {

  private Tester tester;

  public MFSliderPaletteEditPart(PaletteRoot paletteRoot) {
    super(paletteRoot);
  }

  @Override
  public final List getModelChildren() {
    // The tester stays null until setTester is called, and it is passed to the filter unchanged.
    return MFDefaultPaletteEditPartFactory.filterModelChildren(
        super.getModelChildren(),
        getTester(),
        (MFPaletteViewer) getViewer());
  }
  
  public final void setTester(Tester tester) {
    this.tester = tester;
  }
  
  public final Tester getTester() {
    return tester;
  }
}
