/*
 * An abstract id-reference item for a single relationship role, whose candidate roles come from
 * the subclass's getAvailableRoles. fill writes the id of the only candidate straight into an
 * element whose attribute is empty. editLinkActivated opens a three-column list dialog (role,
 * source entity, target entity) that TableLabelProvider labels and COMPARATORS sorts per column.
 * The chosen role's id goes back through the property section's valueChanged. COMPARATORS and the
 * label provider are shared static instances used by every subclass.
 */
package com.cyderex.ide.ui.properties.items;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.dialogs.ListSelectionDialog;
import com.cyderex.commons.mf.ui.properties.MFPropertySection;
import com.cyderex.ide.model.IRelationship;
import com.cyderex.ide.model.IRelationshipRole;
import com.cyderex.ide.model.IRelationshipRole1;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.util.List;

import org.eclipse.jface.viewers.ContentViewer;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.forms.widgets.ImageHyperlink;

/**
 * {@link WebMLIdRefPropertyItem} that shows the relationship roles available for a certain element.
 */
@SuppressWarnings("restriction")
public abstract class RelationshipRolePropertyItem extends WebMLIdRefPropertyItem {

   /**
    * One comparator per dialog column, with the index matching the column index; there must be as
    * many comparators as the three columns set in editLinkActivated.
    */
   private static final ViewerComparator COMPARATORS[] = new ViewerComparator[3];
   static {
      // The plain ViewerComparator compares label texts, which TableLabelProvider.getText takes
      // from column 0, so this entry sorts by role name.
      COMPARATORS[0] = new ViewerComparator(String.CASE_INSENSITIVE_ORDER);
      // Sorts by column 1 and breaks ties by role name; for example, two roles whose column 1
      // reads "Order" are then ordered by their names.
      COMPARATORS[1] = new ViewerComparator() {
         public int compare(Viewer viewer, Object e1, Object e2) {
            // Requires the viewer's label provider to be an ITableLabelProvider, which holds
            // because editLinkActivated installs TableLabelProvider.
            ITableLabelProvider labelProvider = (ITableLabelProvider) ((ContentViewer) viewer).getLabelProvider();
            int result = String.CASE_INSENSITIVE_ORDER.compare(labelProvider.getColumnText(e1, 1),
                     labelProvider.getColumnText(e2, 1));
            if (result != 0) {
               return result;
            }
            return String.CASE_INSENSITIVE_ORDER.compare(labelProvider.getColumnText(e1, 0),
                     labelProvider.getColumnText(e2, 0));
         }

      };
      // Same as the previous comparator, but keyed on column 2.
      COMPARATORS[2] = new ViewerComparator() {
         public int compare(Viewer viewer, Object e1, Object e2) {
            ITableLabelProvider labelProvider = (ITableLabelProvider) ((ContentViewer) viewer).getLabelProvider();
            int result = String.CASE_INSENSITIVE_ORDER.compare(labelProvider.getColumnText(e1, 2),
                     labelProvider.getColumnText(e2, 2));
            if (result != 0) {
               return result;
            }
            return String.CASE_INSENSITIVE_ORDER.compare(labelProvider.getColumnText(e1, 0),
                     labelProvider.getColumnText(e2, 0));
         }

      };
   }

   /**
    * Attribute read for the initial selection and written when the dialog closes with a role
    * chosen.
    */
   private final String attrName;

   public RelationshipRolePropertyItem(String attrName, String label, boolean enableClearLink, int externalEditorsCount) {
      super(attrName, label, "Choose a role", enableClearLink, externalEditorsCount);
      this.attrName = attrName;
   }

   /**
    * May return null. fill tolerates a null list, while editLinkActivated passes it to the dialog
    * unchanged.
    */
   protected abstract List<IRelationshipRole> getAvailableRoles(IWebMLElement modelElem);

   public void fill(IMFElement model) {
      // Preselect role if there's only one choice available (and the id has not yet been set).
      if (!Strings.isNullOrEmpty(model.valueOf('@' + getAttributeName()))) {
         // Any non-empty stored id is kept, so fill never overwrites an existing choice.
         return;
      }
      List<IRelationshipRole> availableRoles = getAvailableRoles((IWebMLElement) model);
      // With zero or several candidates nothing is written; the user must choose in the dialog.
      if (availableRoles != null && availableRoles.size() == 1) {
         IMFElement singleElement = availableRoles.get(0);
         String value = singleElement.valueOf("@id");
         // Throws IllegalArgumentException if the single candidate has no id.
         Preconditions.checkArgument(!Strings.isNullOrEmpty(value));
         ((MFElement) model).setAttribute(getAttributeName(), value);
      }
   }

   protected void editLinkActivated(ImageHyperlink editLink, MFPropertySection propSection) {
      IMFElement model = propSection.getSingleModel();
      if (model == null) {
         return;
      }
      List<IRelationshipRole> availableRoles = getAvailableRoles((IWebMLElement) model);
      ListSelectionDialog selDialog = new ListSelectionDialog(editLink.getShell(), availableRoles, true);
      // Built from the runtime subclass name, e.g. subclass Foo gives
      // "com.cyderex.ide.ui.FooDialog".
      selDialog.setHelpContextId(new StringBuilder("com.cyderex.ide.ui.").append(getClass().getSimpleName()).append(
               "Dialog").toString());
      selDialog.setLabelProvider(TableLabelProvider.INSTANCE);
      // The column count, the three headers and the three comparators must stay in step with the
      // column indexes 0 to 2 that TableLabelProvider handles.
      selDialog.setColumnCount(3);
      selDialog.setColumnHeaders(new String[] { "Rel. Role", "Source Entity", "Target Entity" });
      selDialog.setComparators(COMPARATORS);
      selDialog.setTitle("Relationship Role Selection");
      selDialog.setDescription(new StringBuilder().append("Choose a relationship role for '").append(
               WebMLElementLabelProvider.INSTANCE.getText(model)).append("':").toString());
      // The current id is resolved to its element to preselect it in the dialog.
      selDialog.setInitialSelections(new Object[] { model.getElementById(model.valueOf('@' + attrName)) });
      if (selDialog.open() == Window.OK) {
         IRelationshipRole newRole = (IRelationshipRole) selDialog.getFirstResult();
         // A null first result writes nothing; a role writes its id, with "Change " plus the label
         // text as the third argument.
         if (newRole != null) {
            propSection.valueChanged(attrName, newRole.valueOf("@id"),
                     new StringBuilder().append("Change ").append(getLabelText()).toString());
         }
      }
   }

   /**
    * Gives each row the role, then the two entities of the role's parent relationship. For an
    * IRelationshipRole1, column 1 is the relationship's source entity and column 2 its target. For
    * any other role the two columns are swapped.
    */
   private static final class TableLabelProvider extends LabelProvider implements ITableLabelProvider {

      /**
       * One stateless instance is shared by every dialog that this class opens.
       */
      private static TableLabelProvider INSTANCE = new TableLabelProvider();

      public String getText(Object element) {
         return getColumnText(element, 0);
      }

      public String getColumnText(Object element, int columnIndex) {
         IRelationshipRole relRole = (IRelationshipRole) element;
         // The role's parent element must be an IRelationship, or the cast throws
         // ClassCastException.
         IRelationship rel = (IRelationship) relRole.getParentElement();
         switch (columnIndex) {
            case 0:
               return WebMLElementLabelProvider.INSTANCE.getText(relRole);
            case 1:
               if (relRole instanceof IRelationshipRole1) {
                  return WebMLElementLabelProvider.INSTANCE.getText(rel.getSourceEntity());
               } else {
                  return WebMLElementLabelProvider.INSTANCE.getText(rel.getTargetEntity());
               }
            case 2:
               if (relRole instanceof IRelationshipRole1) {
                  return WebMLElementLabelProvider.INSTANCE.getText(rel.getTargetEntity());
               } else {
                  return WebMLElementLabelProvider.INSTANCE.getText(rel.getSourceEntity());
               }
            // Indexes outside 0 to 2 give null text, and getColumnImage likewise gives no image.
            default:
               return null;
         }
      }

      public Image getColumnImage(Object element, int columnIndex) {
         IRelationshipRole relRole = (IRelationshipRole) element;
         IRelationship rel = (IRelationship) relRole.getParentElement();
         switch (columnIndex) {
            case 0:
               return WebMLElementLabelProvider.INSTANCE.getImage(relRole);
            case 1:
               if (relRole instanceof IRelationshipRole1) {
                  return WebMLElementLabelProvider.INSTANCE.getImage(rel.getSourceEntity());
               } else {
                  return WebMLElementLabelProvider.INSTANCE.getImage(rel.getTargetEntity());
               }
            case 2:
               if (relRole instanceof IRelationshipRole1) {
                  return WebMLElementLabelProvider.INSTANCE.getImage(rel.getTargetEntity());
               } else {
                  return WebMLElementLabelProvider.INSTANCE.getImage(rel.getSourceEntity());
               }
            default:
               return null;
         }
      }

   }

}
