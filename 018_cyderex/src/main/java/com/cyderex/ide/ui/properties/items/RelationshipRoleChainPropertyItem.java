/*
 * An id-reference property item that edits a dot-separated chain of relationship role ids, such as
 * "r1.r2", through a tree selection dialog. The tree is rooted at the entity that
 * targetEntityIdExpr selects. Each role node expands into the roles available from an entity of
 * that role's relationship, so a path from the root down describes a chain. When
 * sourceEntityIdExpr is not blank, a predicate accepts a selection only if its first role's source
 * entity is the source entity or one of that entity's ancestors. On OK the selected roles' ids are
 * joined with dots and sent to the property section only if the string differs from the stored
 * one.
 */
package com.cyderex.ide.ui.properties.items;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.dialogs.NavigateTreeSelectionDialog;
import com.cyderex.commons.mf.ui.properties.MFPropertySection;
import com.cyderex.ide.core.DataModelHelper;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.model.IEntity;
import com.cyderex.ide.model.IRelationshipRole;
import com.cyderex.ide.model.IRelationshipRole1;
import com.cyderex.ide.model.IRelationshipRole2;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.collections.Predicate;
import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.viewers.IContentProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.forms.widgets.ImageHyperlink;

public class RelationshipRoleChainPropertyItem extends WebMLIdRefPropertyItem {

   /**
    * Attribute holding the dot-separated id chain; it is read directly from the model and written
    * back through the property section.
    */
   private final String attrName;
   /**
    * Expression placed inside an XPath "id(...)" call to find the entity that selections are
    * validated against; blank disables that validation.
    */
   private final String sourceEntityIdExpr;
   /**
    * Expression placed inside an XPath "id(...)" call to find the entity used as the tree root.
    */
   private final String targetEntityIdExpr;

   public RelationshipRoleChainPropertyItem(String attrName, String sourceEntityIdExpr, String targetEntityIdExpr,
            String label, boolean enableClearLink, int externalEditorsCount) {
      super(attrName, label, "Choose a role", enableClearLink, externalEditorsCount);
      this.attrName = attrName;
      this.sourceEntityIdExpr = sourceEntityIdExpr;
      this.targetEntityIdExpr = targetEntityIdExpr;
   }

   protected void editLinkActivated(ImageHyperlink editLink, final MFPropertySection propSection) {
      IMFElement model = propSection.getSingleModel();
      if (model == null) {
         return;
      }
      // The stored value must not be null, since it is split here and compared with the new value
      // later.
      String idRefs = model.valueOf('@' + attrName);
      List<IRelationshipRole> initialRoles = new ArrayList<IRelationshipRole>();
      // StringUtils.split drops empty tokens, so "a..b" yields only "a" and "b".
      String idRefArray[] = StringUtils.split(idRefs, '.');
      // Walks the ids from last to first, so "a.b.c" preselects [c, b, a]. At the first id,
      // counting from the end, that does not resolve, the walk stops and all ids before it are
      // dropped.
      for (int i = idRefArray.length - 1; i >= 0; i--) {
         String idRef = idRefArray[i];
         IRelationshipRole role = (IRelationshipRole) model.getElementById(idRef);
         if (role == null) {
            break;
         }
         initialRoles.add(role);
      }

      // Model elements are shown with their id in brackets, for example "Customer  [r7]", so roles
      // with the same name can be told apart; the sort below compares this full text.
      LabelProvider labelProvider = new LabelProvider() {
         public Image getImage(Object element) {
            return WebMLElementLabelProvider.INSTANCE.getImage(element);
         }

         public String getText(Object element) {
            String suffix = "";
            if (element instanceof IMFElement) {
               suffix = new StringBuilder().append("  [").append(((IMFElement) element).valueOf("@id")).append("]")
                        .toString();
            }
            return new StringBuilder().append(WebMLElementLabelProvider.INSTANCE.getText(element)).append(suffix)
                     .toString();
         }
      };

      // getChildren recognises the root by identity, so the same object is also passed to the
      // dialog as its input.
      final Object root = model.selectSingleElement("id(" + targetEntityIdExpr + ")");
      IContentProvider contentProvider = new ITreeContentProvider() {

         // A null entity gives null, which hasChildren treats as a leaf; the helper's roles are
         // copied into a new list so that removing and sorting change only the copy.
         private Object[] getRolesFor(IEntity entity, String roleIdToExclude) {
            if (entity == null) {
               return null;
            }
            List<IRelationshipRole> roles = new ArrayList<IRelationshipRole>(UnitHelper.getAvailableRolesForChain(entity));

            // With a null or empty id the loop condition is false from the start, so nothing is
            // removed; otherwise only the first role with that id is removed.
            for (Iterator<IRelationshipRole> i = roles.iterator(); roleIdToExclude != null && !roleIdToExclude.equals("") && i.hasNext();) {
               IRelationshipRole role = i.next();
               if (roleIdToExclude.equals(role.valueOf("@id"))) {
                  i.remove();
                  break;
               }
            }
            // Sorts case-insensitively by the label provider text, including the bracketed id
            // suffix.
            Collections.sort(roles, new Comparator<IRelationshipRole>() {
               public int compare(IRelationshipRole o1, IRelationshipRole o2) {
                  String label1 = labelProvider.getText(o1);
                  String label2 = labelProvider.getText(o2);
                  return label1.compareToIgnoreCase(label2);
               }
            });
            return roles.toArray(new IRelationshipRole[0]);
         }

         public Object[] getChildren(Object parentElement) {
            Object res[] = null;
            // The root is checked before the role types. Any element that is neither the root nor
            // a role gets null and therefore shows no children.
            if (parentElement == root) {
               res = getRolesFor((IEntity) parentElement, null);
            } else if (parentElement instanceof IRelationshipRole1) {
               IRelationshipRole role = (IRelationshipRole) parentElement;
               // An IRelationshipRole1 expands into the roles of the entity named by its
               // relationship's sourceEntity attribute, while an IRelationshipRole2 uses
               // targetEntity.
               res = getRolesFor((IEntity) role.getElementById(role.valueOf("../@sourceEntity")), null);
            } else if (parentElement instanceof IRelationshipRole2) {
               IRelationshipRole role = (IRelationshipRole) parentElement;
               res = getRolesFor((IEntity) role.getElementById(role.valueOf("../@targetEntity")), null);
            }
            return res;
         }

         public Object getParent(Object element) {
            return null;
         }

         // Builds and sorts the whole child list just to test whether it is empty, so each call
         // costs as much as getChildren.
         public boolean hasChildren(Object element) {
            Object[] children = getChildren(element);
            if (children != null && children.length > 0) {
               return true;
            }
            return false;
         }

         public Object[] getElements(Object inputElement) {
            return getChildren(inputElement);
         }

         public void dispose() {
         }

         public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
         }

      };
      // The root is the tree input and initialRoles, in the reversed order built above, is the
      // initial selection.
      NavigateTreeSelectionDialog selDialog = new NavigateTreeSelectionDialog(editLink.getShell(),
               "Relationship Role Selection", new StringBuilder().append("Choose the sequence of relationship roles for '")
                        .append(WebMLElementLabelProvider.INSTANCE.getText(model)).append("':").toString(), labelProvider,
               contentProvider, root, initialRoles);
      // Without a source expression no selection validation is set, and the dialog accepts
      // whatever its own rules allow.
      if (!StringUtils.isBlank(sourceEntityIdExpr)) {
         final Object sourceObject = model.selectSingleElement("id(" + sourceEntityIdExpr + ")");
         Predicate selectionValidation = new Predicate() {
            public boolean evaluate(Object object) {
               // A TreeSelection is reduced to its first element, so only the first selected role
               // is checked.
               if (object instanceof TreeSelection) {
                  object = ((TreeSelection) object).getFirstElement();
               }
               // Rejects anything that is not a role, and rejects every selection if the source
               // expression does not resolve to an entity.
               if (object instanceof IRelationshipRole && sourceObject instanceof IEntity) {
                  IEntity targetEntity = DataModelHelper.getSourceEntity((IRelationshipRole) object);
                  // Accepts the role when its source entity is the source entity itself or one of
                  // that entity's ancestors.
                  if (DataModelHelper.getAncestorEntitiesAndSelf((IEntity) sourceObject).contains(targetEntity)) {
                     return true;
                  }
               }
               return false;
            }
         };
         selDialog.setSelectionValidation(selectionValidation);
      }
      selDialog.setHelpContextId("com.cyderex.ide.ui.RelationshipRoleChainSelectionDialog");
      if (selDialog.open() == Window.OK) {
         Object res[] = selDialog.getResult();
         // The result array is joined in its given order, for example [r1, r2] becomes "r1.r2".
         StringBuffer sb = new StringBuffer();
         for (int i = 0; i < res.length; i++) {
            if (i > 0) {
               sb.append(".");
            }
            sb.append(((IRelationshipRole) res[i]).valueOf("@id"));
         }
         String newIdRefs = sb.toString().trim();
         // An unchanged chain produces no valueChanged call; otherwise the call carries "Change "
         // followed by the item's label text.
         if (!idRefs.equals(newIdRefs)) {
            propSection.valueChanged(attrName, newIdRefs, new StringBuilder().append("Change ").append(getLabelText())
                                                                    .toString());
         }
      }
   }

}
