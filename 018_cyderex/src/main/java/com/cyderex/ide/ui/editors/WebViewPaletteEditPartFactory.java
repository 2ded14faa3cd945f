/*
 * Restricts which palette entries the web-view editor offers. A class-level set of action classes
 * is fixed once at load time, and the shared tester hides any palette entry whose id equals the
 * name of one of those classes. The horizontal and vertical palette factories both hand out this
 * same tester.
 */
package com.cyderex.ide.ui.editors;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.palette.IMFPaletteEditPart;
import com.cyderex.commons.mf.ui.palette.ISpecialInputElementType;
import com.cyderex.commons.mf.ui.palette.MFDefaultPaletteEditPartFactory;
import com.cyderex.commons.mf.ui.palette.MFPaletteViewer;
import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.ide.ui.actions.AddServiceViewAction;
import com.cyderex.ide.ui.actions.AddSiteViewAction;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.gef.palette.PaletteEntry;
import org.eclipse.jface.action.IAction;

public final class WebViewPaletteEditPartFactory extends
		MFDefaultPaletteEditPartFactory {

	public static final Set<Class<? extends IAction>> INVALID_CLASSES;

	static {
		// Only in the BPM_Pro edition does the set receive the site-view and service-view add
		// actions; in any other edition it stays empty and every entry passes the tester.
		Set<Class<? extends IAction>> INVALID_CLASSES_temp = new HashSet<Class<? extends IAction>>();
		if (WRUIStartupPlugin.EditionId.BPM_Pro.equals(WRUIStartupPlugin.EDITION_ID)) {
			INVALID_CLASSES_temp.add(AddSiteViewAction.class);
			INVALID_CLASSES_temp.add(AddServiceViewAction.class);
		}
		// Wrapped as unmodifiable so the public field cannot be changed after class
		// initialisation.
		INVALID_CLASSES = Collections.unmodifiableSet(INVALID_CLASSES_temp);
	}

	public IMFPaletteEditPart.Tester getTester() {
		return BPM_PRO_TESTER;
	}

	static final IMFPaletteEditPart.Tester BPM_PRO_TESTER = new IMFPaletteEditPart.Tester() {

		public boolean test(PaletteEntry paletteEntry,
				MFPaletteViewer paletteViewer) {
			// Without an editor input element no entry is available; otherwise only the entry id
			// decides, since the public type is passed on but not consulted.
			IMFElement model = paletteViewer.getGraphEditor()
					.getGraphEditorInputElement();
			if (model == null) {
				return false;
			}
			return isAvailable(paletteEntry, model.getPublicType());
		}

		public boolean isAvailable(PaletteEntry paletteEntry,
				Class<? extends IMFElement> inputElementPublicType) {
			String entryId = paletteEntry.getId();
			for (@SuppressWarnings("rawtypes")
			Class<? extends IAction> cl : INVALID_CLASSES) {
				if (cl.getName().equals(entryId))
					return false;
			}
			return true;
		}

		public Collection<Class<? extends IMFElement>> getSpecialInputElementPublicTypes() {
			return null;
		}

		public boolean isAvailable(PaletteEntry paletteEntry,
				ISpecialInputElementType inputElementType, MFGraphEditor graphEditor) {
			// Maps the special input type to its public type, passing null when the type is null,
			// and defers to the same id check.
			return isAvailable(paletteEntry, inputElementType != null ? inputElementType.getPublicType() : null);
		}

		public Collection<ISpecialInputElementType> getSpecialInputElementTypes() {
			return null;
		}

		public boolean hasLeftToolBar(MFGraphEditor graphEditor) {
			return true;
		}
	};

}
