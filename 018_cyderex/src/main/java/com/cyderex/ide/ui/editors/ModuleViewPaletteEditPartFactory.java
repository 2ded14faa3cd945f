/*
 * Decides which palette entries are shown for each kind of diagram input element, and the vertical
 * palette factory shares the same static TESTER. A static block builds two fixed tables: the entry
 * ids banned for each input type, and the set of module-creation command ids. An entry must first
 * pass the web view BPM_PRO_TESTER, must then not be banned for the input's public type, and in a
 * ModuleView must also be one of the module ids. Input types that are not keys of the ban table
 * face only the first check.
 */
package com.cyderex.ide.ui.editors;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.palette.DefaultSpecialInputElementType;
import com.cyderex.commons.mf.ui.palette.IMFPaletteEditPart;
import com.cyderex.commons.mf.ui.palette.ISpecialInputElementType;
import com.cyderex.commons.mf.ui.palette.MFDefaultPaletteEditPartFactory;
import com.cyderex.commons.mf.ui.palette.MFPaletteToolbar;
import com.cyderex.commons.mf.ui.palette.MFPaletteViewer;
import com.cyderex.ide.model.IContentModule;
import com.cyderex.ide.model.IHybridModule;
import com.cyderex.ide.model.IModuleView;
import com.cyderex.ide.model.IOperationModule;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.gef.palette.PaletteEntry;

/**
 * The ModuleView specific edit part factory of the palette.
 */
public final class ModuleViewPaletteEditPartFactory extends
		MFDefaultPaletteEditPartFactory {

	/**
	 * The ModuleView editor invalid entry id map.
	 */
	private static final Map<Class<? extends IMFElement>, Set<String>> INVALID_IDS;

	/**
	 * The following ids are available only in ModuleViews.
	 */
	private static final Set<String> MODULE_IDS;

	static {
		// Every set and the map are wrapped as unmodifiable before being published, so the shared
		// static tables cannot be changed through the tester.
		Map<Class<? extends IMFElement>, Set<String>> invalidIds;

		invalidIds = new HashMap<Class<? extends IMFElement>, Set<String>>();

		Set<String> moduleViewEntryIds = new HashSet<String>();
		/*
		 * Invalid entries here...
		 */
		moduleViewEntryIds.add("$UnitPaletteDrawerId$");
		moduleViewEntryIds
				.add(MFPaletteToolbar.class.getName() + ".Containers");
		moduleViewEntryIds
				.add(MFPaletteToolbar.class.getName() + ".Collectors");
		moduleViewEntryIds.add(MFPaletteToolbar.class.getName() + ".Links");
		// In a ModuleView the unit drawer and the container, collector and link toolbar entries
		// are banned outright.
		invalidIds.put(IModuleView.class,
				Collections.unmodifiableSet(moduleViewEntryIds));

		Set<String> moduleIds = new HashSet<String>();
		/*
		 * Module entries here...
		 */
		moduleIds.add("com.cyderex.ide.ui.commands.AddModulePackageCommand");
		moduleIds.add("com.cyderex.ide.ui.commands.AddContentModuleCommand");
		moduleIds.add("com.cyderex.ide.ui.commands.AddOperationModuleCommand");
	    moduleIds.add("com.cyderex.ide.ui.commands.AddHybridModuleCommand");
		MODULE_IDS = Collections.unmodifiableSet(moduleIds);

		/*
		 * Module entries are not available inside modules...
		 */
		invalidIds.put(IContentModule.class, MODULE_IDS);
		invalidIds.put(IOperationModule.class, MODULE_IDS);
		invalidIds.put(IHybridModule.class, MODULE_IDS);

		INVALID_IDS = Collections.unmodifiableMap(invalidIds);
	}

	/**
	 * The palette tester of this factory.
	 */
	static final IMFPaletteEditPart.Tester TESTER = new IMFPaletteEditPart.Tester() {

		public boolean test(PaletteEntry paletteEntry,
				MFPaletteViewer paletteViewer) {
			// Without an input element, every entry is rejected.
			IMFElement graphEditorInputElement = paletteViewer.getGraphEditor()
					.getGraphEditorInputElement();
			if (graphEditorInputElement == null) {
				return false;
			}
			return isAvailable(paletteEntry,
					graphEditorInputElement.getPublicType());
		}

		public boolean isAvailable(PaletteEntry paletteEntry,
				Class<? extends IMFElement> inputElementPublicType) {
			// The base tester runs first with a null graph editor; a null input type is passed as
			// a null special type rather than being wrapped.
			if (!WebViewPaletteEditPartFactory.BPM_PRO_TESTER.isAvailable(
					paletteEntry, inputElementPublicType != null ? new DefaultSpecialInputElementType(inputElementPublicType) : null, null)) {
				return false;
			}
			String paletteEntryId = paletteEntry.getId();
			// Example: entry AddContentModuleCommand under IContentModule is found in the ban set
			// and hidden, while under IModuleView it is not banned and is in MODULE_IDS, so it
			// passes.
			Set<String> ids = INVALID_IDS.get(inputElementPublicType);
			if (ids != null && ids.contains(paletteEntryId)) {
				/*
				 * This entry is not allowed to be used in diagrams of this
				 * type.
				 */
				return false;
			}
			/*
			 * A ModuleView only allows module entries.
			 */
			if (inputElementPublicType == IModuleView.class
					&& !MODULE_IDS.contains(paletteEntryId)) {
				return false;
			}
			return true;
		}

		// The special input types are exactly the four keys of INVALID_IDS: ModuleView plus the
		// three module types.
		public Collection<Class<? extends IMFElement>> getSpecialInputElementPublicTypes() {
			return Collections.unmodifiableSet(INVALID_IDS.keySet());
		}

		// Unwraps the special type to its public type and ignores the graph editor.
		public boolean isAvailable(PaletteEntry paletteEntry,
				ISpecialInputElementType inputElementType, MFGraphEditor graphEditor) {
			return isAvailable(paletteEntry, inputElementType != null ? inputElementType.getPublicType() : null);
		}

		// Builds a new list on each call; its order follows the HashMap key set and is not fixed.
		public Collection<ISpecialInputElementType> getSpecialInputElementTypes() {
			List<ISpecialInputElementType> types = new ArrayList<ISpecialInputElementType>();
			for (Class<? extends IMFElement> publicType : getSpecialInputElementPublicTypes()) {
				types.add(new DefaultSpecialInputElementType(publicType));
			}
			return types;
		}

		public boolean hasLeftToolBar(MFGraphEditor graphEditor) {
			return true;
		}
	};

	public IMFPaletteEditPart.Tester getTester() {
		return TESTER;
	}

}
