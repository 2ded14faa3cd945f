/*
 * Demonstrates the check-properties dialog with a one-column, read-only configuration over a small
 * tree of named items with icons. A local item type stores a name and image, compares on both and
 * clones them under a new parent. A single "name" column shows them, and the configurator forbids
 * edits. test() wires these into a dialog on the active shell and prints what getResultContent
 * returns after OK, or null after any other close.
 */
package com.cyderex.commons.mf.ui.dialogs;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.eclipse.ui.graphics.CommonImage;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.graphics.Image;

public class CheckPropertiesDialogSample {

    /**
     * Private so the class cannot be instantiated; only the static test method is used.
     */
    private CheckPropertiesDialogSample() {
    }

    private final static class MyItem
        extends ICheckPropertiesDialogContent.DefaultItem
    {
        /**
         * Set once in the constructor; both may be null, as for the unnamed root.
         */
        public final String fName;
        public final Image  fImage;

        public MyItem(final ICheckPropertiesDialogContent.IItem parent,
                final String name,
                final Image image) {
            super(parent);
            this.fName = name;
            this.fImage = image;
        }

        private MyItem addChild(final String name,
                final Image image) {
            // Creates the child with this item as parent, registers it via the superclass addChild
            // and casts the returned item back to MyItem so calls can chain.
            return (MyItem) this.addChild(new MyItem(this, name, image));
        }

        @Override
        protected boolean compareLocalInfo(ICheckPropertiesDialogContent.DefaultItem obj) {
            // The cast assumes the other item is a MyItem; names and images are compared with
            // Objects.equal, which treats two nulls as equal.
            MyItem otherItem = (MyItem) obj;

            // name
            if (!Objects.equal(this.fName, otherItem.fName)) {
                return false;
            }

            // image
            if (!Objects.equal(this.fImage, otherItem.fImage)) {
                return false;
            }

            return true;
        }

        @Override
        protected ICheckPropertiesDialogContent.DefaultItem cloneLocalInfo(ICheckPropertiesDialogContent.IItem newParent) {
            // Only a missing parent or a MyItem parent is accepted; anything else fails with
            // IllegalArgumentException.
            Preconditions.checkArgument(newParent == null || newParent instanceof MyItem);
            return new MyItem(newParent, this.fName, this.fImage);
        }
    }

    private static abstract class MyColumnProperty
        extends
        ICheckPropertiesDialogConfigurator.AbstractColumnProperty<MyItem>
    {
        public MyColumnProperty(final String id,
                final String title,
                int preferredWidth) {
            super(id, title, preferredWidth);
        }
    }

    public static final void test() {
        // *************************************************************** //
        // - PREPARE THE DIALOG STRUCTURE ******************************** //
        // *************************************************************** //

        final MyColumnProperty[] columnProperties = new MyColumnProperty[] {
            new MyColumnProperty("name", "Name", 200) {
                @Override
                public CellEditor createEditor(TreeViewer viewer) {
                    // No editor for this column.
                    return null;
                };

                @Override
                public String getText(final MyItem item) {
                    return item.fName;
                }

                @Override
                public Image getImage(final MyItem item) {
                    return item.fImage;
                }
            }
        };

        final ICheckPropertiesDialogConfigurator<MyItem, MyColumnProperty> configurator =
                new AbstractCheckPropertiesDialogConfigurator<MyItem, MyColumnProperty>() {
                    @Override
                    public boolean canModify(final MyItem item,
                            final MyColumnProperty property) {
                        // No cell can be edited; getValue and modify below return placeholders.
                        return false;
                    }

                    @Override
                    public Object getValue(final MyItem item,
                            final MyColumnProperty property) {
                        return null;
                    }

                    @Override
                    public boolean modify(final MyItem item,
                            final MyColumnProperty property,
                            final Object value) {
                        return false;
                    }

                    @Override
                    protected MyColumnProperty[] computeColumnProperties() {
                        // Returns the shared array built above; the base class caches it after the
                        // first call.
                        return columnProperties;
                    }
                };

        // The unnamed, image-less root serves as viewer input; only its descendants appear as
        // rows.
        final MyItem root = new MyItem(null, null, null);
        root
            .addChild("MyRoot", CommonImage.FILE.get())
            .addChild("MyRoot2", CommonImage.FOLDER.get());

        // init input
        final ICheckPropertiesDialogContent<MyItem> content =
                new DefaultCheckPropertiesDialogContent<MyItem>(root);

        final CheckPropertiesDialog<MyItem, MyColumnProperty> dialog =
                new CheckPropertiesDialog<MyItem, MyColumnProperty>(Workbenches.getActiveShell(), configurator, content);

        // Open the dialog
        final ICheckPropertiesDialogContent<MyItem> result =
                (dialog.open() == Dialog.OK ? dialog.getResultContent()
                                           : null);

        // result is null when the dialog was closed without OK or when getResultContent found no
        // difference.
        System.out.println(result);
    }

}
