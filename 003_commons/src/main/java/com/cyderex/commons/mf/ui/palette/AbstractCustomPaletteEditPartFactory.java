/*
 * Builds edit parts for the non-classic palette, whose root model is a SimplePaletteRoot. Drawers,
 * groups and toolbars get no edit part: their hooks return null. A floating menu entry gets a
 * floating menu edit part, and every other entry gets a custom tool entry edit part. Subclasses
 * supply the root edit part and the separator figure through the two abstract hooks, which the
 * final overrides call. Separators get a private edit part whose model children pass through the
 * parent factory's shared tester filter.
 */
package com.cyderex.commons.mf.ui.palette;

import com.cyderex.commons.internal.mf.ui.palette.editparts.AbstractPaletteRootEditPart;
import com.cyderex.commons.internal.mf.ui.palette.editparts.CustomToolEntryEditPart;
import com.cyderex.commons.internal.mf.ui.palette.editparts.FloatingMenuToolEntryEditPart;

import java.util.List;

import org.eclipse.draw2d.IFigure;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.palette.PaletteEntry;
import org.eclipse.gef.palette.PaletteRoot;
import org.eclipse.gef.palette.PaletteSeparator;
import org.eclipse.gef.ui.palette.editparts.PaletteEditPart;

public abstract class AbstractCustomPaletteEditPartFactory extends MFDefaultPaletteEditPartFactory {

    @Override
    public final boolean isClassic() {
        return false;
    }

    @Override
    public final PaletteRoot createPaletteRoot() {
        return new SimplePaletteRoot();
    }

    @Override
    protected final EditPart createDrawerEditPart(EditPart parentEditPart, Object model) {
        return null;
    }

    @Override
    protected final EditPart createEntryEditPart(EditPart parentEditPart, Object model) {
        // The floating menu test must come first because FloatingMenuPaletteEntry is itself a
        // ToolEntry. Any other model is cast to PaletteEntry, which throws ClassCastException if
        // it is not one.
        if (model instanceof FloatingMenuPaletteEntry) {
            return new FloatingMenuToolEntryEditPart((FloatingMenuPaletteEntry) model);
        } else {
            return new CustomToolEntryEditPart((PaletteEntry) model);
        }
    }

    @Override
    protected final EditPart createGroupEditPart(EditPart parentEditPart, Object model) {
        return null;
    }

    @Override
    protected final EditPart createToolbarEditPart(EditPart parentEditPart, Object model) {
        return null;
    }

    @Override
    protected final EditPart createMainPaletteEditPart(EditPart parentEditPart, Object model) {
        return doCreatePaletteRootEditPart(parentEditPart, model);
    }

    @Override
    protected final EditPart createSeparatorEditPart(EditPart parentEditPart, Object model) {
        // The anonymous subclass takes its figure from the subclass hook and shows no tooltip.
        return new CustomSeparatorEditPart((PaletteSeparator) model) {
            @Override
            protected IFigure createFigure() {
                return createSeparatorFigure();
            }

            @Override
            protected String getToolTipText() {
                return null;
            }
        };
    }

    protected abstract AbstractPaletteRootEditPart doCreatePaletteRootEditPart(EditPart parentEditPart,
            Object model);

    protected abstract IFigure createSeparatorFigure();

    /**
     * Holds the tester that the factory's createEditPart hands it, and getModelChildren filters
     * with that tester. The viewer is cast to MFPaletteViewer on every call, so this part must sit
     * in such a viewer.
     */
    private static abstract class CustomSeparatorEditPart extends PaletteEditPart
            implements IMFPaletteEditPart {
        private Tester tester;

        public CustomSeparatorEditPart(PaletteSeparator model) {
            super(model);
        }

        @Override
        public final List getModelChildren() {
            List<PaletteEntry> list = super.getModelChildren();
            return MFDefaultPaletteEditPartFactory.filterModelChildren(list, getTester(),
                    (MFPaletteViewer) getViewer());
        }

        @Override
        public final void setTester(IMFPaletteEditPart.Tester tester) {
            this.tester = tester;
        }

        @Override
        public final IMFPaletteEditPart.Tester getTester() {
            return tester;
        }

    }

}
