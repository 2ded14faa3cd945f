// Stand-in for GEF 3.7's org.eclipse.gef.internal.ui.palette.PaletteColorUtil, which GEF/Draw2d 3.2.100 on Maven
// Central lacks. Only the members its callers use (MFDrawerEditPart, CustomToolEntryEditPart): the widget
// background and the colours of a selected and a hovered tool, mixed from the system colours.
package org.eclipse.gef.internal.ui.palette;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

public final class PaletteColorUtil {

	/** Background of the palette's widgets. */
	public static final Color WIDGET_BACKGROUND = ColorConstants.button;

	/** Colour of list selections, the base of the selection and hover colours. */
	public static final Color LIST_SELECTION = ColorConstants.menuBackgroundSelected;

	private static Color selectedColor;

	private static Color hoverColor;

	private PaletteColorUtil() {
	}

	/** Background of a selected tool: the list selection colour, lightened by the widget background. */
	public static Color getSelectedColor() {
		if (selectedColor == null)
			selectedColor = mix(LIST_SELECTION, WIDGET_BACKGROUND, 60);
		return selectedColor;
	}

	/** Background of a tool under the mouse: lighter than the selected colour. */
	public static Color getHoverColor() {
		if (hoverColor == null)
			hoverColor = mix(LIST_SELECTION, WIDGET_BACKGROUND, 30);
		return hoverColor;
	}

	/** A colour of {@code percent} parts of {@code c1} and the rest of {@code c2}. */
	private static Color mix(Color c1, Color c2, int percent) {
		RGB a = c1.getRGB();
		RGB b = c2.getRGB();
		RGB rgb = new RGB((a.red * percent + b.red * (100 - percent)) / 100,
				(a.green * percent + b.green * (100 - percent)) / 100,
				(a.blue * percent + b.blue * (100 - percent)) / 100);
		return new Color(Display.getDefault(), rgb);
	}
}
