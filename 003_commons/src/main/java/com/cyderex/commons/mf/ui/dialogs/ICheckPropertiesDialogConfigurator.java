package com.cyderex.commons.mf.ui.dialogs;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.graphics.Image;

/**
 * Configuration class of a @link {@link CheckPropertiesDialog}.
 * 
 * Note: An instance of this class is NOT tied to the dialog and only contains
 * properties management logic.
 * 
 * @param <I> The items in the dialog.
 * @param <C> The columns properties.
 */
public interface ICheckPropertiesDialogConfigurator<I extends ICheckPropertiesDialogContent.IItem, C extends ICheckPropertiesDialogConfigurator.IColumnProperty<I>> {

	/**
	 * The following methods define the look of the dialog viewer. The proposed
	 * layout is:
	 * 
	 * <pre>
	 * Title [ / Image]
	 * -----------------------------------------------------
	 * Checkbox | | Col1 | Col2 | Col3 |
	 * -----------------------------:-|------|------|------|
	 *   item0  |[ ] |  |  |  |
	 * -----------------------------: |------|------|------|
	 *   item1  |[ ] | . |  |  |  .
	 *  .        . |  | . |  |
	 *  .        . |  |  | . |
	 * -----------------------------------------------------
	 * </pre>
	 */

	/**
	 * @return true to see horizontal lines
	 */
	public boolean isLinesVisible();

	/**
	 * @return true to see the header of the columns
	 */
	public boolean isHeaderVisible();
	
	/**
	 * @return The columns properties.
	 */
	public C[] getColumnProperties();

	/**
	 * @return The column property or null.
	 */
	public C getColumnPropertyById(String id);

	// ---------------------------------------------------

	/**
	 * Checks if the given property can be modified for the given item.
	 * 
	 * @param item The item.
	 * @param property The property of the item.
	 * @return true if the property can be modified for the item, false
	 *         otherwise.
	 * @see ICellModifier#canModify(Object, String)
	 * @see #getValue(Object, IColumnProperty<I>)
	 */
	public boolean canModify(I item, C property);

	/**
	 * @param item The item
	 * @param property The property that is to be modified.
	 * @return The value that has to be used to modify the cell.
	 * @see ICellModifier#getValue(Object, String)
	 * @see #canModify(Object, IColumnProperty<I>)
	 * @see #modify(Object, Object, IColumnProperty<I>)
	 */
	public Object getValue(I item, C property);

	/**
	 * Modifies the given property.
	 * 
	 * @param item The item
	 * @param property The changed property.
	 * @param editedValue The edited value.
	 * @return true If the property has been modified, false otherwise.
	 * @see #canModify(Object, IColumnProperty<I>)
	 * @see #getValue(Object, IColumnProperty<I>)
	 */
	public boolean modify(I item, C property, Object editedValue);

	/**
	 * Returns the children of the given item.
	 * 
	 * @param parent The item of which the children must be retrieved.
	 * @return The children of the given item.
	 * @see ITreeContentProvider#getChildren(Object)
	 * @see ITreeContentProvider#hasChildren(Object)
	 */
	public I[] getChildren(I parent);

	/**
	 * Returns the parent of the given item.
	 * 
	 * @param child The item of which the parent must be retrieved.
	 * @return The parent of the given item, null for the root item.
	 * @see ITreeContentProvider#getParent(Object)
	 */
	public I getParent(I child);
	
	// ---------------------------------------------------
	
	/**
	 * Abstract class for {@link IColumnProperty}.
	 * 
	 *
	 * @param <I> The type of item.
	 */
	public static abstract class AbstractColumnProperty<I extends ICheckPropertiesDialogContent.IItem> implements IColumnProperty<I> {

		/**
		 * Column settings fixed in the constructor and read through the final getters below.
		 */
		protected final String id;
		protected final String title;
		protected final int preferredWidth;

		/**
		 * A null title becomes "" and a negative width becomes 0, for example -20 gives 0, so the
		 * getters never return null or a negative width.
		 */
		public AbstractColumnProperty(String id, String title, int preferredWidth) {
			this.id = id; 
			// A null or empty id throws IllegalArgumentException; assigning it first does not
			// matter, as the throw aborts construction and no instance is returned.
			Preconditions.checkArgument(!Strings.isNullOrEmpty(id));
			this.title = Strings.nullToEmpty(title); 
			this.preferredWidth = Math.max(preferredWidth, 0);
		}

		/**
		 * Final so subclasses cannot bypass the constructor checks; the id is never null or empty
		 * and must differ between columns.
		 */
		public final String getId() {
			return id;
		}

		/**
		 * Never null; an empty title is possible when null or "" was given.
		 */
		public final String getTitle(){
			return title;
		}

		/**
		 * Never negative; 0 when a negative or zero width was given.
		 */
		public final int getPreferredWidth() {
			return preferredWidth;
		}
	}

	/**
	 * Contains the properties of an item like as name, type, size, etc.
	 * 
	 * <p>Info on item: it is allowed to set the label and image of an item.
	 * Each of this property depends on the item type.
	 * 
	 *
	 * @param <I> The type of item.
	 */
	public static interface IColumnProperty<I extends ICheckPropertiesDialogContent.IItem> {
		
		/**
		 * Returns the id of this column. It must be different for each column.
		 * 
		 * @return The id of this column.
		 */
		public String getId();

		/**
		 * Get the column head title.
		 * 
		 * @return the column head title
		 */
		public String getTitle();

		/**
		 * Get the preferred width in pixel of the column.
		 * 
		 * @return the preferred width in pixel of the column.
		 */
		public int getPreferredWidth();
		
		/**
		 * Creates a cell editor for the given tree. It can be null for a readonly
		 * column.
		 * 
		 * NB: The cell editor can only be used with the given tree.
		 * 
		 * @param tree The tree that contains this column.
		 * @return A cell editor or null.
		 * @see TextCellEditor
		 * @see ComboBoxCellEditor
		 * @see ComboBoxViewerCellEditor
		 * @see DialogCellEditor
		 */
		public CellEditor createEditor(TreeViewer tree);

		/**
		 * Returns the text of this column and this item.
		 * 
		 * @param item
		 * @return The text of this column and this item.
		 */
		public String getText(I item);

		/**
		 * Returns the image of this column and this item.
		 * 
		 * @param item
		 * @return The image of this column and this item.
		 */
		public Image getImage(I item);

	}
}
