/*
 * A property row that shows an element's custom color pair and lets the user change or clear it.
 * refresh gets the colors from the FigureCustomColorsManager for a single model only. It writes
 * the middle color as "R G B" into a read-only text and repaints a small swatch. The swatch paints
 * a gradient from the starting to the middle color, or plain white when there are no colors. Link
 * 0 opens a color dialog and link 1 clears the value; both write the manager's attribute through
 * valueChanged, and the next refresh reloads taskColors.
 */
package com.cyderex.commons.mf.ui.properties;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.figures.FigureCustomColorsManager;

import java.util.List;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.ColorDialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.ImageHyperlink;

public class CustomColorPropertyItem extends AbstractMFPropertyItem {

    /**
     * Null when there is no single model or the manager returns no colors. Both the paint listener
     * and the dialog read it.
     */
    private FigureCustomColorsManager.FigureCustomColors taskColors;
    /**
     * Swatch control that refresh redraws.
     */
    private Composite colorPanel;
    private final FigureCustomColorsManager figureCustomColorsManager;

    public CustomColorPropertyItem(FigureCustomColorsManager figureCustomColorsManager, int externalEditorsCount) {
        super("Color", externalEditorsCount);
        this.figureCustomColorsManager = figureCustomColorsManager;
    }

    @Override
    protected Control createPropertyControl(Composite parent, MFPropertySection propSection) {
        // Two-column panel holding the swatch and then the text, with no margins and 10 pixels
        // between them.
        Composite panel = new Composite(parent, SWT.NONE);
        panel.setBackground(panel.getParent().getBackground());
        panel.setFont(panel.getParent().getFont());
        GridData panelGridData = createControlGridData();
        panel.setLayoutData(panelGridData);
        GridLayout panelGridLayout = new GridLayout(2, false);
        panelGridLayout.horizontalSpacing = 10;
        panelGridLayout.verticalSpacing = 0;
        panelGridLayout.marginHeight = 0;
        panelGridLayout.marginWidth = 0;
        panel.setLayout(panelGridLayout);

        colorPanel = new Composite(panel, SWT.NONE);
        colorPanel.setFont(colorPanel.getParent().getFont());
        GridData colorPanelGridData = new GridData(SWT.BEGINNING, SWT.CENTER, false, false);
        // Fixed swatch size of 30 by 16 pixels.
        colorPanelGridData.widthHint = 30;
        colorPanelGridData.heightHint = 16;
        colorPanel.setLayoutData(colorPanelGridData);
        GridLayout colorPanelGridLayout = new GridLayout();
        colorPanelGridLayout.verticalSpacing = 0;
        colorPanelGridLayout.horizontalSpacing = 0;
        colorPanelGridLayout.marginHeight = 0;
        colorPanelGridLayout.marginWidth = 0;
        colorPanel.setLayout(colorPanelGridLayout);

        // With vertical set to true, the gradient runs top to bottom from the foreground
        // (starting) color to the background (middle) color. Any error is logged so painting does
        // not fail.
        colorPanel.addPaintListener(new PaintListener() {
            public void paintControl(PaintEvent e) {
                try {
                    Color c0 = ColorConstants.white;
                    Color c1 = ColorConstants.white;
                    if (taskColors != null) {
                        c0 = taskColors.startingColor;
                        c1 = taskColors.middleColor;
                    }
                    GC gc = e.gc;
                    gc.setForeground(c0);
                    gc.setBackground(c1);
                    gc.fillGradientRectangle(0, 0, e.width, e.height, true);
                } catch (Throwable e1) {
                    Logs.logError(e1, MFUIPlugin.getDefault().getBundle());
                }
            }
        });

        // This text is created inside the panel, and it becomes ctrl, which refresh casts to Text.
        return propSection.getWidgetFactory().createText(panel, "", SWT.READ_ONLY);
    }

    public void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent, Object data) {
        String textValue = "";
        // Reset first so a multi-selection or a missing model shows an empty text and a white
        // swatch. Example: middle color (255,128,0) is shown as "255 128 0".
        taskColors = null;
        if (model != null) {
            taskColors = figureCustomColorsManager.getCustomColors(model);
        }
        if (taskColors != null) {
            textValue = taskColors.middleColor.getRed() + " " + taskColors.middleColor.getGreen() + " "
                + taskColors.middleColor.getBlue();
        }
        ((Text) ctrl).setText(textValue);
        colorPanel.redraw();
    }

    @Override
    protected ImageHyperlink createImageHyperlink(final Composite parent, final MFPropertySection propSection, int index) {
        // Index 0 is the edit link, index 1 the clear link, and any other index gives no link.
        if (index == 0) {
            ImageHyperlink btn = createEditHyperlink(parent, propSection);
            btn.setToolTipText("Change " + getLabelText());
            btn.addHyperlinkListener(new HyperlinkAdapter() {
                @Override
                public void linkActivated(HyperlinkEvent e) {
                    IMFElement model = propSection.getSingleModel();
                    if (model == null) {
                        return;
                    }
                    try {
                        ColorDialog cd = new ColorDialog(parent.getShell());
                        cd.setText("Change " + getLabelText());
                        if (taskColors != null) {
                            // Starts the dialog at the current middle color when there is one.
                            cd.setRGB(taskColors.middleColor.getRGB());
                        }
                        RGB newColor = cd.open();
                        // null means the dialog was cancelled.
                        if (newColor == null) {
                            return;
                        }
                        // Example: RGB(10,20,30) becomes "10 20 30". If this equals the first
                        // model's stored attribute, nothing is written.
                        String newValue = newColor.red + " " + newColor.green + " " + newColor.blue;
                        String oldValue = propSection.getModels().get(0).valueOf(new StringBuilder().append('@').append(
                            figureCustomColorsManager.getAttributeName()).toString());
                        if (newValue.equals(oldValue)) {
                            return;
                        }
                        // Cleared before the change, so stale colors are not reused until refresh
                        // loads them again.
                        taskColors = null;
                        propSection.valueChanged(figureCustomColorsManager.getAttributeName(), newValue, "Change " + getLabelText());
                    } catch (Throwable exc) {
                        Logs.logError(exc, "Unable to change " + getLabelText(), MFUIPlugin.getDefault().getBundle());
                    }
                }
            });
            return btn;
        } else if (index == 1) {
            ImageHyperlink clearLink = createClearHyperlink(parent, propSection);
            clearLink.addHyperlinkListener(new HyperlinkAdapter() {
                @Override
                public void linkActivated(HyperlinkEvent e) {
                    // Writing "" clears the custom color attribute.
                    propSection.valueChanged(figureCustomColorsManager.getAttributeName(), "", "Clear " + getLabelText());
                }
            });
            return clearLink;
        }
        return null;
    }
}
