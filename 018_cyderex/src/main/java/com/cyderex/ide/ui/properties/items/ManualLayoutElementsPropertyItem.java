/*
 * A boolean property for a layout unit that switches shown attributes, fields or links between
 * automatic and manual, plus a link that opens a dialog to pick them. The dialog's entries and
 * preselection come from LayoutHelper's available ids combined with the unit's saved manual order
 * and its current layout elements. chooseNewIds returns the chosen ids, or null on cancel, and
 * subclasses can replace it. A changed list, or a toggle of the flag, is submitted as a
 * SetManualLayoutElementsCommand. TypeLabelProvider resolves ids to the unit's elements for icons
 * and text.
 */
package com.cyderex.ide.ui.properties.items;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFIdProvider;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.dialogs.CheckedListSelectionDialog;
import com.cyderex.commons.mf.ui.properties.MFPropertySection;
import com.cyderex.commons.mf.ui.properties.NewBooleanPropertyItem;
import com.cyderex.ide.core.LayoutHelper;
import com.cyderex.ide.model.ILayoutUnit;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.commands.units.SetManualLayoutElementsCommand;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.ImageHyperlink;

public class ManualLayoutElementsPropertyItem extends NewBooleanPropertyItem {

	/**
	 * The kind of element, such as "Attribute", "Field" or "Link". It builds attribute names like
	 * "manualFields" and "manualFieldOrder", selects which layout list to read, and picks the
	 * fallback icon.
	 */
	protected final String type;

	private String cmdDescr;

	public ManualLayoutElementsPropertyItem(final String type,
			final int externalEditorsCount) {
		// For type "Field", the boolean attribute is "manualFields" and the label is "Shown
		// Fields".
		super("manual" + type + 's', "Shown " + type + 's', externalEditorsCount,
				"Automatic", "Manual", "Unknown");
		this.type = type;
		this.cmdDescr = "Change Manual " + type + "s";
	}

	@Override
	protected boolean isNegative() {
		return true;
	}

	protected void showElementSelectionDialog(final Shell shell, final MFPropertySection propSection) {
		final ILayoutUnit layoutUnit = (ILayoutUnit) propSection.getSingleModel();
		if (layoutUnit == null) {
			return;
		}
		List<String> availableIds = new ArrayList<String>();
		try {
			// A failure while computing available ids is swallowed. In manual mode the dialog then
			// lists no entries; in automatic mode it opens empty.
			availableIds.addAll(LayoutHelper.getAvailableLayoutElementIds(
					layoutUnit, this.type + 's'));
		} catch (Throwable e) {
			// Ignored: the available ids stay empty
		}
		final List<String> dialogInput = new ArrayList<String>();
		final List<String> currentIds = new ArrayList<String>();
		// In manual mode, the saved ids that are still available come first in saved order,
		// followed by the other available ids. For example, available [a,b,c] and current [c,x]
		// give the input [c,a,b]. The x stays in currentIds but is not offered, so any confirmed
		// result differs from currentIds and produces a command.
		if ("true".equals(layoutUnit.valueOf("@manual" + this.type + "s"))) { //$NON-NLS-1$ 
			currentIds.addAll(getCurrentElementIds(layoutUnit));
			for (final String id : currentIds) {
				if (availableIds.remove(id)) {
					dialogInput.add(id);
				}
			}
			for (final String id : availableIds) {
				dialogInput.add(id);
			}
		} else {
			// In automatic mode every available id counts as shown, so the dialog opens with
			// everything checked.
			currentIds.addAll(availableIds);
			dialogInput.addAll(availableIds);
		}
		final List<String> choosenNewIds = chooseNewIds(shell, dialogInput, currentIds,
					new TypeLabelProvider(layoutUnit), layoutUnit.getRootElement());
		// Null means the dialog was cancelled. An unchanged list, where order matters because
		// List.equals is used, also issues no command. A command is created only when the list has
		// changed, and it always passes true.
		if (choosenNewIds != null && !choosenNewIds.equals(currentIds)) {
			propSection.valueChanged("", new SetManualLayoutElementsCommand(
						layoutUnit, this.type, choosenNewIds, true), this.cmdDescr);
		}
	}

	protected List<String> chooseNewIds(final Shell shell, final List<String> dialogInput,
			final List<String> currentIds, final TypeLabelProvider labelProvider,
			final IMFRootElement rootElem) {
		final CheckedListSelectionDialog<String> selDialog = new CheckedListSelectionDialog<String>(
				shell, dialogInput, true);
		selDialog.setHelpContextId("com.cyderex.ide.ui."
				+ this.getClass().getSimpleName() + "Dialog"); //$NON-NLS-1$
		selDialog.setInitialElementSelections(currentIds);
		final IMFElement refElem = labelProvider.layoutUnit
				.getElementById(labelProvider.layoutUnit.valueOf("@unitId")); //$NON-NLS-1$
		selDialog.setLabelProvider(labelProvider);
		selDialog.setTitle("Shown " + this.type + "s Selection");
		selDialog.setDescription("Choose shown " + this.type.toLowerCase()
				+ "s for '"
				+ WebMLElementLabelProvider.INSTANCE.getText(refElem) + "':");
		if (selDialog.open() == Window.OK) {
			final Object[] objs = selDialog.getResult();
			// An OK with a null result yields an empty list rather than null, so the caller sees
			// it as a deliberate choice of nothing.
			final List<String> res = new ArrayList<String>();
			if (objs != null) {
				for (final Object obj : objs) {
					if (obj != null) {
						res.add(obj.toString());
					}
				}
				return res;
			}
			return res;
		}
		return null;
	}

	private List<String> getCurrentElementIds(final ILayoutUnit unit) {
		final List<String> ids = new ArrayList<String>(Arrays.asList(StringUtils
				.split(unit.valueOf("@manual" + this.type + "Order"), ' ')));
		final String attrXPath = '@' + this.type.toLowerCase();
		List<? extends IMFElement> elems = null;
		// Any type other than "Attribute" or "Field" reads the link list.
		if (this.type.equals("Attribute")) {
			elems = unit.getLayoutAttributeList();
		} else if (this.type.equals("Field")) {
			elems = unit.getLayoutFieldList();
		} else {
			elems = unit.getLayoutLinkList();
		}
		for (final IMFElement elem : elems) {
			final String id = elem.valueOf(attrXPath);
			if (!ids.contains(id)) {
				ids.add(id);
			}
		}
		return ids;
	}

	protected final class TypeLabelProvider extends LabelProvider {

		protected ILayoutUnit layoutUnit;

		public TypeLabelProvider(final ILayoutUnit layoutUnit) {
			this.layoutUnit = layoutUnit;
		}

		public Image getImage(final Object element) {
			final String id = (String) element;
			final IMFElement refElem = this.layoutUnit.getElementById(id);
			if (refElem != null) {
				return WebMLElementLabelProvider.INSTANCE.getImage(refElem);
			}
			// An id with no matching element gets a generic icon for the item's type. Types other
			// than these three get no icon.
			if (ManualLayoutElementsPropertyItem.this.type.equals("Attribute")) {
				return WebMLImages.get(WebMLImages.Key.LAYOUT_ATTRIBUTE);
			} else if (ManualLayoutElementsPropertyItem.this.type.equals("Field")) {
				return WebMLImages.get(WebMLImages.Key.LAYOUT_FIELD);
			} else if (ManualLayoutElementsPropertyItem.this.type.equals("Link")) {
				return WebMLImages.get(WebMLImages.Key.LAYOUT_LINK);
			}
			return null;
		}

		public String getText(final Object element) {
			final String id = (String) element;
			final IMFElement refElem = this.layoutUnit.getElementById(id);
			if (refElem != null) {
				return WebMLElementLabelProvider.INSTANCE.getText(refElem);
			}
			// An unresolved id shows the part after the last path separator. If there is no
			// separator, or nothing follows the last one, the whole id is shown.
			return StringUtils.defaultIfEmpty(StringUtils.substringAfterLast(id,
					IMFIdProvider.ID_SEPARATOR_PATH), id);
		}

	}

	@Override
	protected final ImageHyperlink createImageHyperlink(final Composite parent,
			final MFPropertySection propSection, final int index) {
		if (index != 0) {
			return null;
		}
		final ImageHyperlink editLink = createBrowseHyperlink(parent, propSection);
		editLink.addHyperlinkListener(new HyperlinkAdapter() {

			public void linkActivated(final HyperlinkEvent e) {
				showElementSelectionDialog(editLink.getShell(), propSection);
			}

		});
		return editLink;
	}

	@Override
	protected void applyChanges(final boolean newValue, final MFPropertySection propSection) {
		final boolean manualFlg = newValue;
		final ILayoutUnit layoutUnit = (ILayoutUnit) propSection.getSingleModel();
		if (layoutUnit == null) {
			return;
		}
		List<String> availableIds = new ArrayList<String>();
		// The available ids are computed only when newValue is false; when it is true, an empty
		// list is sent. Errors while computing them leave the list empty, and newValue is passed
		// unchanged to the command.
		if (!manualFlg) {
			try {
				availableIds = LayoutHelper.getAvailableLayoutElementIds(layoutUnit,
							this.type + 's');
			} catch (Throwable e) {
				// Ignored: the available ids stay empty
			}
		}
		propSection.valueChanged("", new SetManualLayoutElementsCommand(layoutUnit,
					this.type, availableIds, manualFlg), this.cmdDescr);
	}

}
