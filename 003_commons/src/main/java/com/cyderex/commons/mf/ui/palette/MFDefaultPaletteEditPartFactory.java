/*
 * A classic palette edit part factory built on GEF's PaletteEditPartFactory, and the base of the
 * custom factories. Every edit part goes through the final createEditPart. It sends toolbars to
 * createToolbarEditPart, lets GEF dispatch everything else, and then gives the result the tester
 * from getTester. Stacks and templates are refused, while roots, drawers, separators, entries and
 * toolbars get MF edit parts. filterModelChildren is the shared filter that edit parts apply to
 * their model children.
 */
package com.cyderex.commons.mf.ui.palette;

import com.google.common.collect.Lists;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.internal.mf.ui.palette.editparts.MFDrawerEditPart;
import com.cyderex.commons.internal.mf.ui.palette.editparts.MFSeparatorEditPart;
import com.cyderex.commons.internal.mf.ui.palette.editparts.MFSliderPaletteEditPart;
import com.cyderex.commons.internal.mf.ui.palette.editparts.MFToolEntryEditPart;
import com.cyderex.commons.internal.mf.ui.palette.editparts.MFToolbarEditPart;
import com.cyderex.commons.mf.ui.MFUIPlugin;

import java.util.List;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.palette.PaletteDrawer;
import org.eclipse.gef.palette.PaletteEntry;
import org.eclipse.gef.palette.PaletteRoot;
import org.eclipse.gef.palette.PaletteSeparator;
import org.eclipse.gef.palette.PaletteToolbar;
import org.eclipse.gef.ui.palette.PaletteEditPartFactory;

public class MFDefaultPaletteEditPartFactory extends PaletteEditPartFactory implements IMFPaletteEditPartFactory {
	@Override
	public PaletteRoot createPaletteRoot() {
		return new PaletteRoot();
	}

	@Override
	public boolean isClassic() {
		return true;
	}

	@Override
	public boolean isHorizontal() {
		return false;
	}

	@Override
	public final EditPart createEditPart(EditPart parentEditPart, Object model) {
		// GEF 3.2's factory has no tool bar case: tool bars are dispatched here.
		EditPart editPart = model instanceof PaletteToolbar ? createToolbarEditPart(parentEditPart, model) : super.createEditPart(parentEditPart, model);
		// If the part does not implement IMFPaletteEditPart, or a hook returned null, the cast or
		// the call throws. The error is logged and the part is still returned, without a tester.
		try {
			IMFPaletteEditPart mfEditPart = (IMFPaletteEditPart) editPart;
			mfEditPart.setTester(getTester());
		} catch (Throwable e) {
			Logs.logError(e, MFUIPlugin.getDefault().getBundle());
		}
		return editPart;
	}

	/**
	 * With no tester, children stay unfiltered; subclasses can override this to supply one.
	 */
	public IMFPaletteEditPart.Tester getTester() {
		return null;
	}

	@Override
	protected EditPart createMainPaletteEditPart(EditPart parentEditPart,
			Object model) {
		return new MFSliderPaletteEditPart((PaletteRoot)model);
	}

	protected EditPart createToolbarEditPart(EditPart parentEditPart, Object model) {
		return new MFToolbarEditPart((PaletteToolbar)model);
	}

	@Override
	protected EditPart createSeparatorEditPart(EditPart parentEditPart, Object model) {
		return new MFSeparatorEditPart((PaletteSeparator)model);
	}

	@Override
	protected EditPart createEntryEditPart(EditPart parentEditPart, Object model) {
		return new MFToolEntryEditPart((PaletteEntry)model);
	}

	@Override
	protected final EditPart createStackEditPart(EditPart parentEditPart,
			Object model) {
		// Stack and template entries are refused, and because these methods are final, subclasses
		// cannot allow them.
		throw new RuntimeException("Unsupported palette model "+model);
	}

	@Override
	protected final EditPart createTemplateEditPart(EditPart parentEditPart,
			Object model) {
		throw new RuntimeException("Unsupported palette model "+model);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected EditPart createDrawerEditPart(EditPart parentEditPart,
			Object model) {
		return new MFDrawerEditPart((PaletteDrawer)model);
	}


	public static final List<PaletteEntry> filterModelChildren(
			List<PaletteEntry> modelChildren, IMFPaletteEditPart.Tester tester,
			MFPaletteViewer paletteViewer) {
		// Null, empty or untested input comes back as the same list, not a copy. Otherwise a new
		// list keeps, in order, each entry the tester accepts. For example, [A, B, C] with B
		// rejected gives [A, C].
		if (tester == null || modelChildren == null || modelChildren.isEmpty()) {
			return modelChildren;
		}
		List<PaletteEntry> list = Lists.newArrayList();
		for (PaletteEntry entry : modelChildren) {
			if (tester.test(entry, paletteViewer)) {
				list.add(entry);
			}
		}
		return list;
	}
}
