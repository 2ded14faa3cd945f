/*
 * Builds a one-column, read-only tree dialog over a small item tree, opens it, and prints what
 * comes back. The column array is captured by the configurator and returned from
 * computeColumnProperties. A MyItem root and its descendants are wrapped in a content model, and
 * that model is handed to GenericPropertiesDialog. After OK, getResultContent gives null unless
 * the working copy differs from the original.
 */
package com.cyderex.commons.mf.ui.dialogs;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.eclipse.ui.graphics.CommonImage;
import com.cyderex.commons.mf.ui.dialogs.IGenericPropertiesDialogConfigurator.AbstractColumnProperty;
import com.cyderex.commons.mf.ui.dialogs.IGenericPropertiesDialogContent.DefaultItem;
import com.cyderex.commons.mf.ui.dialogs.IGenericPropertiesDialogContent.IItem;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;

public class GenericPropertiesDialogSample {

	private GenericPropertiesDialogSample() {
		// nothing
	}
	
	private static abstract class MyColumnProperty extends AbstractColumnProperty<MyItem> {
		
		public MyColumnProperty(String id, String title, int preferredWidth) {
			super(id, title, preferredWidth);
		}
	}

	/**
	 * resultModel stays null if the dialog is cancelled or if getResultContent reports no change.
	 */
	public static final void test() {
		// 1. column properties
		MyColumnProperty[] columnProperties = {
				new MyColumnProperty("name", "Name", 200) {
					public CellEditor createEditor(ColumnViewer viewer) {
						// A null entry in the editors array that GenericPropertiesDialog passes to
						// setCellEditors leaves this column with no cell editor.
						return null; // readonly
					}

					public String getText(MyItem item, boolean modifiable) {
						return item.fName;
					}

					public Image getImage(MyItem item, boolean modifiable) {
						return item.fImage;
					}
				}
		};

		// 2. dialog configurator
		IGenericPropertiesDialogConfigurator<MyItem, MyColumnProperty> configurator = 
			new AbstractGenericPropertiesDialogConfigurator<MyItem, MyColumnProperty>(){
		
				@Override
				public org.eclipse.jface.viewers.ColumnViewer createViewer(
						Composite parent) {
					// A TreeViewer's control is a Tree, so GenericPropertiesDialog takes its Tree
					// branch; any control that is neither Tree nor Table makes it throw
					// RuntimeException.
					return new TreeViewer(parent, SWT.FULL_SELECTION | SWT.V_SCROLL
							| SWT.H_SCROLL | SWT.MULTI | SWT.BORDER);
				}
				@Override
				public boolean canModify(MyItem item, MyColumnProperty property) {
					// This false value is also passed as the modifiable flag to getText and
					// getImage, and it makes CellModifier.modify log an error and return.
					return false;
				}
				@Override
				public Object getValueToModify(MyItem item,
						MyColumnProperty property) {
					return null;
				}
				@Override
				public boolean modify(MyItem item, MyColumnProperty property,
						Object value) {
					return false;
				}
				@Override
				protected MyColumnProperty[] computeColumnProperties() {
					return columnProperties;
				}
		};
		
		// 3. dialog model
		MyItem root = new MyItem("$ROOT$", null, null, null);
		// The chained addChild returns the new child, so C2 hangs under C1 rather than under the
		// root: root → C1 → C2.
		root.addChild("C1", "MyRoot", CommonImage.FILE.get()).addChild("C2", "MyRoot2", CommonImage.FOLDER.get());
		IGenericPropertiesDialogContent<MyItem> model = new DefaultGenericPropertiesDialogContent<MyItem>(root);
		
		// 4. dialog 
		GenericPropertiesDialog<MyItem, MyColumnProperty> dialog = new GenericPropertiesDialog<MyItem, MyColumnProperty>(
				Workbenches.getActiveShell(), configurator, model);
		IGenericPropertiesDialogContent<MyItem> resultModel = null;
		if (dialog.open() == Window.OK) {
			resultModel = dialog.getResultContent();
		}
		System.out.println(resultModel);
	}
	
	private static final class MyItem extends DefaultItem {

		public final String fName;
		public final Image fImage;


		public MyItem(String itemId, IItem parent, String name, Image image) {
			super(itemId, parent);
			
			this.fName = name;
			this.fImage = image;
		}

		private MyItem addChild(String itemId, String name, Image image) {
			// The cast holds only when addChild returns the MyItem it was given.
			return (MyItem) addChild(new MyItem(itemId, this, name, image));
		}

		@Override
		protected boolean compareLocalInfo(DefaultItem obj) {
			MyItem other = (MyItem)obj;
			// Objects.equal is null-safe, so two null names count as equal; images are compared
			// with equals.
			if (!Objects.equal(this.fName, other.fName)) {
				return false;
			}
			if (!Objects.equal(this.fImage, other.fImage)){
				return false;
			}
			return true;
		}

		@Override
		protected DefaultItem cloneLocalInfo(IItem newParent) {
			// Only this item's own id, name and image are copied here; a parent that is neither
			// null nor a MyItem fails with IllegalArgumentException.
			Preconditions.checkArgument(newParent == null || newParent instanceof MyItem);
			return new MyItem(getItemId(), newParent, fName, fImage);
		}

		
	}
}
