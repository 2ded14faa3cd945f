/*
 * Base class for the unit type editor's form pages, holding the unit's root XML element and type
 * taken from the editor, plus dirty and read-only flags. initialize must run before getUnitElement
 * or getUnitType return anything but null, and it requires the editor to be a UnitTypeEditor.
 * Subclasses edit the element, call setDirty and implement refresh, using the helpers to build
 * TableWrapLayout clients for sections. gotoMarker resolves a marker's fragment XPath against the
 * root element and passes the match to reveal when a subclass lists a matching path suffix.
 */
package com.cyderex.ide.units.internal.editors;

import com.cyderex.ide.units.core.IUnitType;
import com.cyderex.ide.units.editors.UnitTypeEditor;

import org.dom4j.Element;
import org.eclipse.core.resources.IMarker;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.editor.FormPage;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;
import org.eclipse.ui.forms.widgets.TableWrapData;
import org.eclipse.ui.forms.widgets.TableWrapLayout;
import org.eclipse.ui.ide.IGotoMarker;

public abstract class UnitEditorPage extends FormPage implements IGotoMarker {

	private Element unitElem;
	private IUnitType unitType;
	/**
	 * Set by setDirty and cleared only by resetDirty.
	 */
	private boolean dirty;
	private boolean readOnly;

	public UnitEditorPage(FormEditor editor, String id, String title,
			boolean readOnly) {
		super(editor, id, title);
		this.readOnly = readOnly;
	}

	@Override
	public void initialize(FormEditor editor) {
		super.initialize(editor);
		this.unitElem = ((UnitTypeEditor) editor).getUnitDocument()
				.getRootElement();
		this.unitType = ((UnitTypeEditor) editor).getUnitType();
	}

	protected final Element getUnitElement() {
		return unitElem;
	}

	protected final IUnitType getUnitType() {
		return unitType;
	}

	public final boolean isReadOnly() {
		return readOnly;
	}

	/**
	 * The editor is notified only on the false-to-true change, so repeated edits such as
	 * keystrokes trigger one editorDirtyStateChanged; after resetDirty the next edit notifies
	 * again.
	 */
	protected final void setDirty() {
		if (!dirty) {
			dirty = true;
			getEditor().editorDirtyStateChanged();
		}
	}

	public final void resetDirty() {
		dirty = false;
	}

	public final boolean isDirty() {
		return dirty;
	}

	protected final Composite createClientComposite(Section section,
			int numCols, FormToolkit toolkit) {
		Composite client = toolkit.createComposite(section);
		TableWrapLayout layout = new TableWrapLayout();
		// With a bordered toolkit (border style other than SWT.NULL) the side margins are 0,
		// otherwise 2.
		layout.leftMargin = layout.rightMargin = toolkit.getBorderStyle() != SWT.NULL ? 0
				: 2;
		layout.numColumns = numCols;
		client.setLayout(layout);
		section.setClient(client);
		toolkit.paintBordersFor(client);
		return client;
	}

	/**
	 * FILL_GRAB fills the cell and takes spare horizontal space. setFillTableLayoutData fills
	 * without grabbing, and setTableLayoutData keeps the default alignment.
	 */
	protected final void setFillGrabTableLayoutData(Control control, int colspan) {
		TableWrapData td = new TableWrapData(TableWrapData.FILL_GRAB);
		td.colspan = colspan;
		control.setLayoutData(td);
	}

	protected final void setFillTableLayoutData(Control control, int colspan) {
		TableWrapData td = new TableWrapData(TableWrapData.FILL);
		td.colspan = colspan;
		control.setLayoutData(td);
	}

	protected final void setTableLayoutData(Control control, int colspan) {
		TableWrapData td = new TableWrapData();
		td.colspan = colspan;
		control.setLayoutData(td);
	}

	protected final void refreshEditorPages() {
		((UnitTypeEditor) getEditor()).refreshPages();
	}

	public abstract void refresh();

	public void gotoMarker(IMarker marker) {
		// The fragment attribute carries an XPath; markers without it are ignored.
		String xpath = marker.getAttribute("fragment", null);
		if (xpath != null) {
			Element element = null;
			String[] acceptedXPaths = getRelevantEPaths();
			if (acceptedXPaths != null)
				for (String acceptedXPath : acceptedXPaths)
					if (xpath.endsWith(acceptedXPath)) {
						// When nothing matches, selectSingleNode gives null and the active page
						// stays unchanged.
						element = (Element) getUnitElement().selectSingleNode(
								xpath);
						break;
					}
			if (element != null) {
				// The page is activated before reveal so its form content exists and is visible
				// when the subclass selects the element.
				getEditor().setActivePage(getId());
				reveal(element, marker);
			}
		}
	}

	/**
	 * By default no marker is accepted and reveal does nothing.
	 */
	protected String[] getRelevantEPaths() {
		return null;
	}

	protected void reveal(Element element, IMarker marker) {
	}
}
