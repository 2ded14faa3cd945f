package com.cyderex.commons.mf.ui.dialogs;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;

/**
 * Configuration class of a @link {@link GenericPropertiesDialog}.
 * 
 * Note: An instance of this class is NOT tied to the dialog and only contains properties
 * management logic.
 * 
 *
 * @param <I> The items in the dialog.
 * @param <C> The columns properties.
 */
public interface IGenericPropertiesDialogConfigurator<I extends IGenericPropertiesDialogContent.IItem, C extends IGenericPropertiesDialogConfigurator.IColumnProperty<I>> {

	/**
	 * The following methods define the look of the dialog viewer. The proposed
	 * layout is:
	 * 
	 * <pre>
	 * Title [ / Image]
	 * -----------------------------------------------------
	 * Col0       | Col1            | Col2            | Col3
	 * -----------------------------|------------------------
	 * disabled   | disabled        | checkbox        | link
	 * -----------------------------|------------------------
	 * text       | text            | checkbox        | text
	 * enabled    | enabled         | text -> changed | image
	 * -----------------------------|------------------------
	 * text       | text & vertical | |
	 * enabled    | lines           | |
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
	 * Checks if the given property can be editable for the given item.
	 * 
	 * @param item The item.
	 * @param property The property of the item.
	 * @return true if the property can be modified for the given item.
	 * @see ICellModifier#canModify(Object, String)
	 * @see #getValueToModify(Object, IColumnProperty<I>)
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
	public Object getValueToModify(I item, C property);

	/**
	 * Modifies the given property.
	 * 
	 * @param item The item
	 * @param property The changed property.
	 * @param editedValue The edited value.
	 * @return true If the property has been modified, false otherwise.
	 * @see #canModify(Object, IColumnProperty<I>)
	 * @see #getValueToModify(Object, IColumnProperty<I>)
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
	 * It is used to sort out the items for each level. It returns null in order
	 * to avoid to use sorting.
	 * 
	 * @return A comparator or null.
	 */
	public ViewerComparator getComparator();
		
	/**
	 * Creates a column viewer for the given parent composite (the type of control has
	 * to be coherent to column properties).
	 * 
	 * @param parent The composite that will contain the viewer.
	 * @return A column viewer.
	 */
	public ColumnViewer createViewer(Composite parent);

	/**
	 * Returns the foreground color to use for the label provider. Say null to
	 * use the default, or if this level does not support custom foregrounds.
	 * 
	 * @param element The element
	 * @return The foreground color or null to use the default color.
	 */
	public Color getForegroundColor(Object element);

	/**
	 * Returns the background color to use for the label provider. Say null to
	 * use the default, or if this level does not support custom background.
	 * 
	 * @param element The element
	 * @return The background color or null to use the default color.
	 */
	public Color getBackgroundColor(Object element);
	
	
	// ---------------------------------------------------
	
	/**
	 * Abstract class for {@link IColumnProperty}.
	 * 
	 *
	 * @param <I> The type of item.
	 */
	public static abstract class AbstractColumnProperty<I extends IGenericPropertiesDialogContent.IItem> implements IColumnProperty<I> {

		/**
		 * Used by GenericPropertiesDialog as the viewer's column property string and mapped back
		 * through getColumnPropertyById when a cell is edited, so it must be unique among the
		 * columns.
		 */
		protected final String id;
		/**
		 * Shown as the column header text; never null.
		 */
		protected final String title;
		/**
		 * Applied as the initial column width; 0 makes the column non-resizable in
		 * GenericPropertiesDialog.
		 */
		protected final int preferredWidth;

		/**
		 * A null title becomes "" and a negative width becomes 0, for example -20 gives 0, so the
		 * getters never return null or a negative width.
		 */
		public AbstractColumnProperty(String id, String title, int preferredWidth) {
			this.id = id; 
			// A null or empty id throws IllegalArgumentException; the earlier assignment does not
			// matter, as construction aborts.
			Preconditions.checkArgument(!Strings.isNullOrEmpty(id));
			this.title = Strings.nullToEmpty(title); 
			this.preferredWidth = Math.max(preferredWidth, 0);
		}

		/**
		 * Final so subclasses cannot bypass the checks done in the constructor; the id is never
		 * null or empty.
		 */
		public final String getId() {
			return id;
		}

		public final String getTitle(){
			return title;
		}

		/**
		 * GenericPropertiesDialog sets resizability from the applied width, so a column made with
		 * width 0 stays zero-wide and cannot be widened by the user.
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
	public static interface IColumnProperty<I extends IGenericPropertiesDialogContent.IItem> {
		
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
		 * Creates a cell editor for the given column viewer. It can be null for a readonly column.
		 * 
		 * NB: The cell editor can only be used with the given viewer.
		 * 
		 * @param viewer The column viewer that contains this column.
		 * @return A cell editor or null.
		 * @see TextCellEditor
		 * @see ComboBoxCellEditor
		 * @see ComboBoxViewerCellEditor
		 * @see DialogCellEditor
		 */
		public CellEditor createEditor(ColumnViewer viewer);

		/**
		 * Returns the text of this column and this item.
		 * 
		 * @param item The item
		 * @param canModify The value returned by {@link IGenericPropertiesDialogConfigurator#canModify(Object, IColumnProperty<I>)}.
		 * @return The text of this column and this item.
		 */
		public String getText(I item, boolean canModify);

		/**
		 * Returns the image of this column and this item.
		 * 
		 * @param item The item
		 * @param canModify The value returned by {@link IGenericPropertiesDialogConfigurator#canModify(Object, IColumnProperty<I>)}.
		 * @return The image of this column and this item.
		 */
		public Image getImage(I item, boolean canModify);
	}
}
