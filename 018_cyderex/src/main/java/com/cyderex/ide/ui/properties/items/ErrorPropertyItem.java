/*
 * Read-only property item that shows an error text, set at construction, in a disabled text field.
 * Only the first line is shown, with " [..]" added when there are more lines. The item's single
 * hyperlink opens a multi-line dialog with the full text.
 */
package com.cyderex.ide.ui.properties.items;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.dialogs.MultiLineInputDialog;
import com.cyderex.commons.mf.ui.properties.AbstractPropertyItem;
import com.cyderex.commons.mf.ui.properties.MFPropertySection;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.ImageHyperlink;

/**
 * Displays current error in IDE
 */
public class ErrorPropertyItem extends AbstractPropertyItem {

	private final String type;
	private final String errorStatus;

	public ErrorPropertyItem(String type, String errorStatus, int externalEditorsCount) {
		super(type,externalEditorsCount);
		this.type = type;
		this.errorStatus = errorStatus;
	}

	@Override
	protected final ImageHyperlink createImageHyperlink(Composite parent,
			final MFPropertySection propSection, int index) {
		// Only hyperlink slot 0 gets the details link; other slots get none.
		if (index != 0) {
			return null;
		}
		ImageHyperlink editLink = createEditHyperlink(parent, propSection);
		editLink.addHyperlinkListener(new HyperlinkAdapter() {

			@Override
			public void linkActivated(HyperlinkEvent e) {
				MultiLineInputDialog dialog = new MultiLineInputDialog(
						editLink.getShell(), type, "Error details", errorStatus);
				dialog.open();
			}
		});
		return editLink;
	}

	@Override
	protected final Control createPropertyControl(Composite parent,
			MFPropertySection propSection) {
		return propSection.getWidgetFactory().createText(parent, "");
	}

	@Override
	protected final void setEnabledCtrl(boolean ctrlEditable) {
		// The requested state is ignored, so the text field is always disabled.
		super.setEnabledCtrl(false);
	}

	@Override
	public final void refresh(List<IMFElement> models, IMFElement model,
			IMFElement commonParent, Object data) {
		// StringUtils.split treats each of '\r' and '\n' as a separator and drops empty tokens, so
		// "Bad id\r\nat page 3" gives two lines and the field shows "Bad id [..]".
		String[] lines = StringUtils.split(errorStatus, "\r\n");
		if (lines.length > 0) {
			((Text) ctrl).setText(lines[0] + (lines.length > 1 ? " [..]" : ""));
		} else {
			((Text) ctrl).setText("");
		}
	}

}
