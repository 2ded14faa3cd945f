package com.cyderex.commons.internal.mf.ui.palette.editparts;

import com.cyderex.commons.mf.ui.palette.IMFPaletteEditPart;
import com.cyderex.commons.mf.ui.palette.MFDefaultPaletteEditPartFactory;
import com.cyderex.commons.mf.ui.palette.MFPaletteViewer;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.draw2d.IFigure;
import org.eclipse.gef.internal.ui.palette.editparts.ToolEntryEditPart;
import org.eclipse.gef.palette.CreationToolEntry;
import org.eclipse.gef.palette.PaletteEntry;
import org.eclipse.gef.ui.palette.PaletteViewer;

/**
 * Extends a GEF internal class, so the restriction warning is suppressed.
 */
@SuppressWarnings("restriction")
public class MFToolEntryEditPart extends ToolEntryEditPart implements IMFPaletteEditPart {

  private Tester tester;

  public MFToolEntryEditPart(PaletteEntry paletteEntry) {
    super(paletteEntry);
  }

  @Override
  public IFigure createFigure() {
    IFigure figure = super.createFigure();
    // Any failure here, including an Error, is swallowed. The figure from super is then returned
    // unchanged and stays visible.
    try {
      Object model = getModel();
      if (model instanceof CreationToolEntry) {
        CreationToolEntry creationToolEntry = (CreationToolEntry)model;
        // StringUtils.isBlank treats null, empty and whitespace-only labels alike. Entries that
        // are not creation tools are never hidden here.
        String label = creationToolEntry.getLabel();
        // creation tools without a label are hidden
        if(StringUtils.isBlank(label)) 
          figure.setVisible(false);
      }
    } catch (Throwable t) {
      // ignored, the figure is shown as is
    }
    return figure;
  }

  /**
   * Children pass through the tester filter. The viewer must be an MFPaletteViewer, or the cast
   * throws.
   */
  @Override
  public final List getModelChildren() {
    return MFDefaultPaletteEditPartFactory.filterModelChildren(
        super.getModelChildren(),
        getTester(),
        (MFPaletteViewer) getViewer());
  }
  
  /**
   * The palette viewer showing this entry (public on GEF 3.7's palette edit parts).
   */
  public PaletteViewer getPaletteViewer() {
    return (PaletteViewer) getViewer();
  }

  /**
   * The palette layout (columns, list, icons only or details) set in the viewer's preferences.
   */
  protected int getLayoutSetting() {
    return getPreferenceSource().getLayoutSetting();
  }

  public final void setTester(Tester tester) {
    this.tester = tester;
  }
  
  public final Tester getTester() {
    return tester;
  }
}
