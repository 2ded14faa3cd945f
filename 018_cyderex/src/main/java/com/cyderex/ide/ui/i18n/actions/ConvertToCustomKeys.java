/*
 * Turns the bundle entries selected in the table into custom keys by appending their keys to the
 * I18NInfo's custom key list, then refreshes the message table.
 */
package com.cyderex.ide.ui.i18n.actions;

import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.i18n.dialogs.LocaleMessageComposite;
import com.cyderex.ide.ui.i18n.model.BundleEntryInfo;
import com.cyderex.ide.ui.i18n.model.I18NInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;

public class ConvertToCustomKeys extends Action {
	private I18NInfo i18n;
	private LocaleMessageComposite msgComp;
	private TableViewer viewer;

	public ConvertToCustomKeys(I18NInfo i18n, TableViewer viewer, LocaleMessageComposite msgComp) {
		super("Convert to Custom Keys", WebMLImages.getDescriptor(WebMLImages.Key.ADD_CUSTOM_BUNDLE_KEY));
		this.viewer = viewer;
		this.i18n = i18n;
		this.msgComp = msgComp;
	}

	public void run() {
		List tableElems = getTableSelectedElements();
		// Works on a copy of the key list and writes it back with setCustomBundleKeys; every
		// selected element is cast to BundleEntryInfo.
		List<String> keys = new ArrayList<String>(i18n.getCustomBundleKeys());
		for (Iterator i = tableElems.iterator(); i.hasNext();) {
			BundleEntryInfo entry = (BundleEntryInfo) i.next();
			keys.add(entry.getKey());
		}
		i18n.setCustomBundleKeys(keys);
		msgComp.refreshTable();
	}

	/**
	 * A selection that is not structured yields an empty list, so run writes back the unchanged
	 * key list and refreshes.
	 */
	private List getTableSelectedElements() {
		ISelection sel = viewer.getSelection();
		if (sel instanceof IStructuredSelection) {
			return ((IStructuredSelection) sel).toList();
		}
		return Collections.emptyList();
	}
}
