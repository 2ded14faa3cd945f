/*
 * Adapts GEF's drawer edit part in two ways. The entries it shows first pass through the MF
 * palette filter, which is given the tester stored on this part and the owning viewer. Its content
 * pane is also repainted without a border on the standard widget background.
 */
package com.cyderex.commons.internal.mf.ui.palette.editparts;

import com.cyderex.commons.mf.ui.palette.IMFPaletteEditPart;
import com.cyderex.commons.mf.ui.palette.MFDefaultPaletteEditPartFactory;
import com.cyderex.commons.mf.ui.palette.MFPaletteViewer;

import java.util.List;

import org.eclipse.gef.internal.ui.palette.PaletteColorUtil;
import org.eclipse.gef.internal.ui.palette.editparts.DrawerEditPart;
import org.eclipse.gef.palette.PaletteDrawer;

/**
 * Silences the access-restriction warnings caused by extending GEF's internal palette classes.
 */
@SuppressWarnings("restriction")
public final class MFDrawerEditPart extends DrawerEditPart implements IMFPaletteEditPart {

  private Tester tester;

  public MFDrawerEditPart(PaletteDrawer drawer) {
    super(drawer);
  }

  @Override
  protected void refreshVisuals() {
    // These calls run after the superclass refresh, so their border and colour are the ones that
    // remain after every refresh.
    super.refreshVisuals();
    getContentPane().setBorder(null);
    getContentPane().setBackgroundColor(PaletteColorUtil.WIDGET_BACKGROUND);
  }

  @Override
  public final List getModelChildren() {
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
