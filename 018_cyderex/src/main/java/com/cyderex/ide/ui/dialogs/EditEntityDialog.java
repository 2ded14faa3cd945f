/*
 * Table dialog for editing an entity's attributes, with one column each for the key flag, name,
 * type, content type and comment. The inherited multi-edit dialog drives the table.
 * createProperties supplies the columns and createCellEditor builds an editor for each one.
 * canModify, getValueToModify, modify, getColumnText and getColumnImage map each column to the
 * getter or setter of the row's EditEntityHelper.EditAttributeInfo. Every dispatch compares the
 * Property by identity with the enum's instances, so only the Property objects returned by
 * createProperties match.
 */
package com.cyderex.ide.ui.dialogs;

import com.cyderex.commons.mf.ui.MFImages;
import com.cyderex.commons.mf.ui.commands.AbstractEditChildrenCommand;
import com.cyderex.commons.mf.ui.dialogs.AbstractMultiEditDialog;
import com.cyderex.ide.model.IComment;
import com.cyderex.ide.model.IEntity;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

public class EditEntityDialog extends AbstractMultiEditDialog {

  /**
   * Constructor arguments are index, label, width, editable and resizable. KEY and COMMENT have
   * null labels, and their cells show images instead of text.
   */
  public enum AttributeProperty {
    KEY(0, null, 5, true, false),
    NAME(1, "Name", 42, true, true),
    TYPE(2, "Type", 25, true, true),
    CONTENT_TYPE(3, "Content Type", 35, true, true),
    COMMENT(4, null, 4, true, false);

    public final Property property;

    AttributeProperty(
        int index, String label, int width, boolean isEditable, boolean resizable) {
      property = new Property(name(), index, label, width, isEditable, resizable);
    }
  }

  /**
   * Boolean cell editor for the key column that paints the on or off key image inside a dashed
   * border.
   */
  private final class KeyCellEditor extends BooleanCellEditor {
    public KeyCellEditor(
        Composite parent,
        Image imageOn,
        Image imageOff,
        boolean canMoveWhenHorizontalArrowPressed,
        boolean canMoveWhenVerticalArrowPressed) {
      super(
          parent,
          imageOn,
          imageOff,
          canMoveWhenHorizontalArrowPressed,
          canMoveWhenVerticalArrowPressed);
    }

    /**
     * Sizes the editor to the column width minus 3, right-aligned and not stretched. If any lookup
     * fails, the default layout data is returned.
     */
    public CellEditor.LayoutData getLayoutData() {
      CellEditor.LayoutData layoutData = new CellEditor.LayoutData();
      try {
        Table table = (Table) getControl().getParent();
        TableColumn tableColumn = table.getColumn(getIndexFor(this));
        if (tableColumn != null) {
          layoutData.minimumWidth = tableColumn.getWidth() - 3;
          layoutData.horizontalAlignment = SWT.RIGHT;
          layoutData.grabHorizontal = false;
        }

      } catch (Throwable e) {
      }
      return layoutData;
    }

    @Override
    protected PaintListener createButtonPaintListener(Button btn) {
      return new PaintListener() {
        public void paintControl(PaintEvent e) {
          GC gc = e.gc;

          if (btn == null || btn.isDisposed()) {
            return;
          }

          gc.setForeground(btn.getForeground());
          gc.setBackground(btn.getBackground());

          // The border is sized from the on image: a 16x16 image gives an 18x15 rectangle at the
          // origin, outlined with a 2-on, 2-off dash.
          Rectangle rect = getImageOn().getBounds();
          rect = new Rectangle(0, 0, rect.width + 2, rect.height - 1);

          gc.fillRectangle(rect);
          gc.setLineDash(new int[] {2, 2});
          gc.drawRectangle(rect);

          // The button's selection picks the image, drawn at x=1 inside the border.
          if (btn.getSelection()) {
            if (getImageOn() != null) {
              gc.drawImage(getImageOn(), 1, 0);
            }
          } else {
            if (getImageOff() != null) {
              gc.drawImage(getImageOff(), 1, 0);
            }
          }
        }
      };
    }
  }

  /**
   * Loaded once when the class is initialised and shared by the editor and getColumnImage.
   */
  private static final Image KEY_ON_IMG = WebMLImages.get(WebMLImages.Key.KEY_VALUE);
  private static final Image KEY_OFF_IMG = WebMLImages.get(WebMLImages.Key.KEY_VALUE_DIS);

  /**
   * The dialog title is "Edit Entity", and the message combines the entity's generic label with
   * its name.
   */
  public EditEntityDialog(Shell parent, IEntity entity) {
    super(
        parent,
        new EditEntityHelper(entity),
        "Edit Entity",
        WebMLElementLabelProvider.INSTANCE.getGenericText(entity)
            + ": "
            + WebMLElementLabelProvider.INSTANCE.getText(entity),
        "com.cyderex.ide.ui.EditEntityDialog",
        "com.cyderex.ide.ui.CommentDialog",
        "attribute");
  }

  /**
   * Columns follow enum declaration order, matching each constant's index.
   */
  protected List<Property> createProperties() {
    List<Property> properties = new ArrayList();
    for(AttributeProperty propertyDescr : AttributeProperty.values()) {
      properties.add(propertyDescr.property);
    }
    return properties;
  }

  protected CellEditor createCellEditor(TableViewer viewer, Property property) {
    Table table = viewer.getTable();

    if (AttributeProperty.KEY.property == property) {
      return new KeyCellEditor(table, KEY_ON_IMG, KEY_OFF_IMG, true, true);
    }

    else if (AttributeProperty.NAME.property == property) {
      return new NameCellEditor(table);
    }

    else if (AttributeProperty.TYPE.property == property) {
      // The type column edits by position in the helper's combo input, which is why
      // getValueToModify returns getIndexType.
      return new DefaultComboBoxCellEditor(
          table, ((EditEntityHelper) getEditHelper()).getTypeInfo().comboInput);
    }

    else if (AttributeProperty.CONTENT_TYPE.property == property) {
      // Content-type choices are fetched per row when the editor activates; rows that are not
      // attribute infos get null.
      return new EditableCombBoxCellEditor(viewer) {
        @Override
        protected ItemsInfo getActivateData(
            AbstractEditChildrenCommand.EditChildInfo editChildInfo) {
          if (editChildInfo instanceof EditEntityHelper.EditAttributeInfo) {
            return new ItemsInfo(
                ((EditEntityHelper.EditAttributeInfo) editChildInfo).getAvailableContentTypes(),
                ((EditEntityHelper.EditAttributeInfo) editChildInfo).supportContentTypes());
          }
          return null;
        }
      };
    }

    else if (AttributeProperty.COMMENT.property == property) {
      return new CommentCellEditor(
          viewer,
          WebMLElementLabelProvider.getGenericText(IComment.class));
    }

    return null;
  }

  /**
   * Index 1 is NAME in AttributeProperty, so the key column at index 0 is passed over.
   */
  protected int getFirstEditableColumn() {
    return 1;
  }

  /**
   * Only the key toggle is blocked, and only for reserved rows; every other column is editable.
   */
  public boolean canModify(AbstractEditChildrenCommand.EditChildInfo editChildInfo, Property property) {
    if (AttributeProperty.KEY.property == property) {
      return !editChildInfo.isReserved();
    }
    return true;
  }

  public Object getValueToModify(AbstractEditChildrenCommand.EditChildInfo editChildInfo, Property property) {
    EditEntityHelper.EditAttributeInfo editAttributeInfo = (EditEntityHelper.EditAttributeInfo) editChildInfo;

    if (AttributeProperty.KEY.property == property) {
      return editAttributeInfo.isKey();
    }

    else if (AttributeProperty.NAME.property == property) {
      return editAttributeInfo.getName();
    }

    else if (AttributeProperty.TYPE.property == property) {
      return editAttributeInfo.getIndexType();
    }

    else if (AttributeProperty.CONTENT_TYPE.property == property) {
      return editAttributeInfo.getContentType();
    }

    else if (AttributeProperty.COMMENT.property == property) {
      // The comment editor gets the stored comment.
      return editAttributeInfo.getComment();
    }

    return null;
  }

  /**
   * Returns false when the value is not applied, either for a non-Integer type value or for an
   * unrecognised column; otherwise it returns true.
   */
  public boolean modify(AbstractEditChildrenCommand.EditChildInfo editChildInfo, Property property, Object value) {
    EditEntityHelper.EditAttributeInfo editAttributeInfo = (EditEntityHelper.EditAttributeInfo) editChildInfo;

    if (AttributeProperty.KEY.property == property) {
      boolean b = (Boolean) value;
      editAttributeInfo.setKey(b);
    }

    else if (AttributeProperty.NAME.property == property) {
      String name = (String) value;
      editAttributeInfo.setName(name);
    }

    else if (AttributeProperty.TYPE.property == property) {
      if (!(value instanceof Integer)) {
        return false;
      }

      int indexType = (Integer) value;
      editAttributeInfo.setIndexType(indexType);
    }

    else if (AttributeProperty.CONTENT_TYPE.property == property) {
      String contentType = (String) value;
      editAttributeInfo.setContentType(contentType);
    }

    else if (AttributeProperty.COMMENT.property == property) {
      String comment = (String) value;
      editAttributeInfo.setComment(comment);
    }

    else {
      return false;
    }

    return true;
  }

  /**
   * KEY and COMMENT return no text because getColumnImage renders them as icons.
   */
  public String getColumnText(AbstractEditChildrenCommand.EditChildInfo editChildInfo, Property property) {
    EditEntityHelper.EditAttributeInfo editAttributeInfo = (EditEntityHelper.EditAttributeInfo) editChildInfo;
    if (AttributeProperty.KEY.property == property) {
      return null;
    }

    else if (AttributeProperty.NAME.property == property) {
      return editAttributeInfo.getName();
    }

    else if (AttributeProperty.TYPE.property == property) {
      return editAttributeInfo.getTypeAndSubType();
    }

    else if (AttributeProperty.CONTENT_TYPE.property == property) {
      return editAttributeInfo.getContentType();
    }

    else if (AttributeProperty.COMMENT.property == property) {
      return null;
    }

    else {
      return null;
    }
  }

  public Image getColumnImage(AbstractEditChildrenCommand.EditChildInfo editChildInfo, Property property) {
    EditEntityHelper.EditAttributeInfo editAttributeInfo = (EditEntityHelper.EditAttributeInfo) editChildInfo;
    if (AttributeProperty.KEY.property == property) {
      return editAttributeInfo.isKey() ? KEY_ON_IMG : KEY_OFF_IMG;
    }

    else if (AttributeProperty.NAME.property == property) {
      return null;
    }

    else if (AttributeProperty.TYPE.property == property) {
      return null;
    }

    else if (AttributeProperty.CONTENT_TYPE.property == property) {
      return null;
    }

    else if (AttributeProperty.COMMENT.property == property) {
      // The enabled comment icon shows that a comment is present; an empty comment shows the
      // disabled icon.
      if (!StringUtils.isEmpty(editAttributeInfo.getComment())) {
        return MFImages.get(MFImages.Key.COMMENT_VALUE);
      }

      return MFImages.get(MFImages.Key.COMMENT_VALUE_DIS);
    }

    else {
      return null;
    }
  }
}
