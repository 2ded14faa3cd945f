/*
 * Provides a combo property whose value is the @name of a model element, plus a browse link that
 * picks that element from a list dialog. Callers hand over the candidate list and the current name
 * through setElements; the link handler reads both fields when clicked. It preselects the matching
 * candidate and reports the chosen name to the property section as a change labelled "Change "
 * plus the item label.
 */
package com.cyderex.ide.ui.properties.items;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.dialogs.ListSelectionDialog;
import com.cyderex.commons.mf.ui.properties.ComboPropertyItem;
import com.cyderex.commons.mf.ui.properties.MFPropertySection;
import com.cyderex.ide.model.ITable;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.ImageHyperlink;

public class DBElementPropertyItem extends ComboPropertyItem {
	/**
	 * Candidates shown in the dialog; if setElements is never called this stays null and no
	 * initial selection is made.
	 */
	private List<? extends IMFElement> elems;
	private String                     elemName;

	public DBElementPropertyItem(String id, String labelText,
			int externalEditorsCount) {
		super(id, labelText, externalEditorsCount);
	}

	public DBElementPropertyItem(String id, String labelText,
			int externalEditorsCount, boolean acceptEmptyCurrentValue) {
		super(id, labelText, externalEditorsCount, acceptEmptyCurrentValue);
	}

	@Override
	protected final ImageHyperlink createImageHyperlink(
			final Composite parent, final MFPropertySection propSection,
			int index) {
		// Only the first external editor slot gets a browse link; any other index yields null.
		if (index == 0) {
			ImageHyperlink editLink = createBrowseHyperlink(parent, propSection);
			editLink.addHyperlinkListener(new HyperlinkAdapter() {
				@Override
				public void linkActivated(HyperlinkEvent e) {
					ListSelectionDialog selDialog = new ListSelectionDialog(
							parent.getShell(), elems, true);
					selDialog.setLabelProvider(new ListLabelProvider());
					selDialog.setTitle(getLabelText() + " Selection");
					selDialog.setDescription("Choose a "
							+ StringUtils.uncapitalize(getLabelText()));
					selDialog.setInitialSelections(getInitialSelection());
					int cod = selDialog.open();
					if (cod == Window.OK) {
						IMFElement element = (IMFElement) selDialog
								.getFirstResult();
						// Only a non-null first result changes the value, and what is stored is
						// the element's @name, not the element itself.
						if (element != null) {
							propSection
									.valueChanged(id, element
											.valueOf("@name"), 
											"Change " + getLabelText());
						}
					}
				}
			});
			return editLink;
		}
		return null;
	}

	public void setElements(List<? extends IMFElement> elems, String elemName) {
		this.elems = elems;
		this.elemName = elemName;
	}

	private Object[] getInitialSelection() {
		if (elems != null) {
			for (IMFElement elem : elems) {
				String name = elem.valueOf("@name");
				// The first candidate whose name matches wins; candidates A, B, A with elemName A
				// preselect only the first A.
				if (name.equals(elemName)) {
					return new Object[] { elem };
				}
			}
		}
		// With no list or no match, the dialog opens with nothing selected.
		return ArrayUtils.EMPTY_OBJECT_ARRAY;
	}

	private final static class ListLabelProvider extends
			WebMLElementLabelProvider {
		@Override
		public String getText(Object elem) {
			// Tables are labelled by their bare @name; everything else uses the inherited WebML
			// labels.
			if (elem instanceof ITable) {
				return ((ITable) elem).valueOf("@name");
			}
			return super.getText(elem);
		}
	}
}
