/*
 * Shows and edits the database join columns that map key attributes to table columns, either for
 * one entity-level element or for both roles of a relationship. refresh writes a read-only summary
 * of the column names into the text control. The link for editor index 0 builds JoinColumnInfo
 * lists with createInfoList and deep-copies them with cloneList before opening
 * JoinColumnSelectionDialog. After OK, a JoinColumnCommand is sent to the property section only
 * when the edited lists differ from those copies. For a relationship, role 1 is the source list
 * and role 2 the target list; otherwise only a source list exists and targetInfos stays null.
 */
package com.cyderex.ide.ui.properties.items;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.properties.AbstractPropertyItem;
import com.cyderex.commons.mf.ui.properties.MFPropertySection;
import com.cyderex.ide.core.DataModelHelper;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.IDBMetaData;
import com.cyderex.ide.model.IDatabase;
import com.cyderex.ide.model.IEntity;
import com.cyderex.ide.model.IJoinColumn;
import com.cyderex.ide.model.IRelationship;
import com.cyderex.ide.model.IRelationshipRole;
import com.cyderex.ide.ui.commands.JoinColumnCommand;
import com.cyderex.ide.ui.dialogs.JoinColumnInfo;
import com.cyderex.ide.ui.dialogs.JoinColumnSelectionDialog;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.ImageHyperlink;

/**
 * The value control is a text field that setEnabledCtrl keeps disabled, so edits go only through
 * the dialog link.
 */
public final class JoinColumnPropertyItem extends AbstractPropertyItem
{
   public JoinColumnPropertyItem(String labelText, int externalEditorsCount)
   {
      super(labelText, externalEditorsCount);
   }

   private List<JoinColumnInfo> createInfoList(List<IJoinColumn> joinCols, 
                                               List<IAttribute> keyAtts, 
                                               List<String> columnNames,
                                               Map<String, String> predefinedCols,
                                               boolean dbRefreshed)
   {
      // Keyed by attribute id, so if two join columns name the same attribute, the later one
      // replaces the earlier in this map.
      Map<String, IJoinColumn> joinColsByAttrId = new HashMap<String, IJoinColumn>();
      for (IJoinColumn joinCol : joinCols)
      {
         joinColsByAttrId.put(joinCol.valueOf("@attribute"), joinCol);
      }
      List<JoinColumnInfo> result = new ArrayList<JoinColumnInfo>();
      for (IAttribute keyAttr : keyAtts)
      {
         String attrId = keyAttr.valueOf("@id");
         // Removing rather than reading leaves only the orphaned join columns in the map once this
         // loop ends.
         IJoinColumn joinCol = joinColsByAttrId.remove(attrId);
         // A key attribute with no join column gets an empty column name.
         String col = "";
         if (joinCol != null)
         {
            col = joinCol.valueOf("@name");
         }
         // Without refreshed DB metadata every entry counts as valid; with it, the column must be
         // one of the table's columns, e.g. "ID" is valid for [ID, NAME] but "OLD_ID" is not.
         boolean isValid = !dbRefreshed || columnNames.contains(col);
         JoinColumnInfo info = new JoinColumnInfo(attrId, 
                                                  WebMLElementLabelProvider.INSTANCE.getText(keyAttr), 
                                                  col, 
                                                  predefinedCols, 
                                                  isValid);
         result.add(info);
      }
      for (Map.Entry<String, IJoinColumn> entry : joinColsByAttrId.entrySet())
      {
         IJoinColumn joinCol = entry.getValue();
         // An orphaned join column has no attribute label, so its attribute id serves as both key
         // and label, and it is always flagged invalid.
         result.add(new JoinColumnInfo(entry.getKey(), entry.getKey(), joinCol.valueOf("@name"), predefinedCols, false));
      }
      Collections.sort(result, JoinColumnInfo.JOIN_COL_INFO_COMPARATOR);
      return result;
   }
   
   /**
    * Copies each info through the copy constructor, so later changes to the originals leave this
    * snapshot intact for the after-dialog comparison.
    */
   private List<JoinColumnInfo> cloneList(List<JoinColumnInfo> infos)
   {
      List<JoinColumnInfo> clone = new ArrayList<JoinColumnInfo>(infos.size());
      for (JoinColumnInfo info : infos)
      {
         clone.add(new JoinColumnInfo(info));
      }
      return clone;
   }
   
   /**
    * For a relationship the text is "source , target", each side's names joined by '|', e.g. role
    * 1 columns A and B with no role 2 columns gives "A|B , <None>".
    */
   public void refresh(List<IMFElement> models, IMFElement model,
         IMFElement commonParent, Object data)
   {
      if (model instanceof IRelationship)
      {
         List<IJoinColumn> sourceJoinCols = 
            model.selectElements("RelationshipRole1/db:JoinColumn");
         List<IJoinColumn> targetJoinCols = 
            model.selectElements("RelationshipRole2/db:JoinColumn");
         StringBuffer text = new StringBuffer();
         String[] sourceCols = new String[sourceJoinCols.size()];
         for (int i = 0; i < sourceJoinCols.size(); i++)
         {
            sourceCols[i] = sourceJoinCols.get(i).valueOf("@name");
         }
         String[] targetCols = new String[targetJoinCols.size()];
         for (int i = 0; i < targetJoinCols.size(); i++)
         {
            targetCols[i] = targetJoinCols.get(i).valueOf("@name");
         }
         String sourceJoined = StringUtils.join(sourceCols, '|');
         // Abbreviation applies only for a positive width; with width 10, "ORDER_ID|CUST_ID" (16
         // chars) becomes the first 7 chars plus "...", i.e. "ORDER_I...".
         if (WebMLElementLabelProvider.PROPERTY_ABBREVIATE_WIDTH > 0)
         {
            sourceJoined = StringUtils.abbreviate(sourceJoined,
                  WebMLElementLabelProvider.PROPERTY_ABBREVIATE_WIDTH);
         }
         text.append(StringUtils.defaultIfEmpty(sourceJoined, "<None>"));
         text.append(" , ");
         String targetJoined = StringUtils.join(targetCols, '|');
         if (WebMLElementLabelProvider.PROPERTY_ABBREVIATE_WIDTH > 0)
         {
            targetJoined = StringUtils.abbreviate(targetJoined,
                  WebMLElementLabelProvider.PROPERTY_ABBREVIATE_WIDTH);
         }
         text.append(StringUtils.defaultIfEmpty(targetJoined, "<None>"));
         ((Text) ctrl).setText(text.toString());
      }
      else
      {
         // Non-relationship elements hold their join columns directly as db:JoinColumn children.
         List<IJoinColumn> joinCols = model.selectElements("db:JoinColumn");
         String[] cols = new String[joinCols.size()];
         for (int i = 0; i < joinCols.size(); i++)
         {
            cols[i] = joinCols.get(i).valueOf("@name");
         }
         String joined = StringUtils.join(cols, '|');
         if (WebMLElementLabelProvider.PROPERTY_ABBREVIATE_WIDTH > 0)
         {
            joined = StringUtils.abbreviate(joined,
                  WebMLElementLabelProvider.PROPERTY_ABBREVIATE_WIDTH);
         }
         ((Text) ctrl).setText(StringUtils.defaultIfEmpty(joined, "<None>"));
      }
   }

    /**
     * Writes the given text as is, with none of the joining or abbreviation done in refresh.
     */
    public void setText(String text)
    {
        ((Text) ctrl).setText(text);
    }

   /**
    * Only the first external editor gets a link; every other index yields null.
    */
   protected final ImageHyperlink createImageHyperlink(Composite parent,
                                                       final MFPropertySection propSection,
         int index)
   {
      if (index != 0)
      {
         return null;
      }
      ImageHyperlink editLink = createBrowseHyperlink(parent, propSection);
      editLink.addHyperlinkListener(new HyperlinkAdapter()
      {
         @SuppressWarnings("unchecked")
         public void linkActivated(HyperlinkEvent e)
         {
            IMFElement model = propSection.getSingleModel();
            // Without a single selected model the link does nothing.
            if (model == null)
            {
               return;
            }
            IEntity entity = null;
            IEntity sourceEntity = null;
            IEntity targetEntity = null;
            IDatabase db = null;
            String[] sourceAttributes = null;
            String[] targetAttributes = null;
            String schema = DataModelHelper.getCurrentSchema(model);
            String tableName = "";
            IEntity relEntity = null;
            // For a relationship the table is the relationship's own @db:table. relEntity becomes
            // the end entity mapped to that same table; it stays null for a self relationship or
            // when neither end uses the table.
            if (model instanceof IRelationship)
            {
               tableName = model.valueOf("@db:table");
               sourceEntity = ((IRelationship)model).getSourceEntity();
               targetEntity = ((IRelationship)model).getTargetEntity();
               if (sourceEntity != targetEntity)
               {
                  // The source is checked first, so if both ends share the table the source entity
                  // is chosen.
                  if (tableName.equals(sourceEntity.valueOf("@db:table")))
                  {
                     relEntity = sourceEntity;
                  }
                  else if (tableName.equals(targetEntity.valueOf("@db:table")))
                  {
                     relEntity = targetEntity;
                  }
               }
               db = DataModelHelper.getMappingDatabase(model);
            }
            else
            {
               // Otherwise the model's parent is cast to IEntity, and the entity's key attributes
               // become the only list.
               tableName = DataModelHelper.getCurrentTable(model);
               entity = (IEntity) model.getParentElement();
               db = DataModelHelper.getMappingDatabase(entity);
            }
            // Metadata is used only when the database has been refreshed; otherwise null goes to
            // getColumns. The resulting names are sorted alphabetically for the dialog.
            boolean dbMetaDataAvailable = DataModelHelper.isDBRefreshed(db);
            IDBMetaData dbMetaData = dbMetaDataAvailable ? db.getDBMetaData() : null;
            List<String> columnNames = DataModelHelper.getColumnNames(
               DataModelHelper.getColumns(dbMetaData, schema, tableName), true);
            Collections.sort(columnNames);
            String[] sourceAttIds = null;
            String[] targetAttIds = null;
            List<JoinColumnInfo> sourceInfos = null;
            List<JoinColumnInfo> targetInfos = null;
            List<JoinColumnInfo> oldSourceInfos = null;
            List<JoinColumnInfo> oldTargetInfos = null;
            if (model instanceof IRelationship)
            {
               List<IAttribute> sourceAtts = DataModelHelper.getKeyAttributes(sourceEntity);
               List<IAttribute> targetAtts = DataModelHelper.getKeyAttributes(targetEntity);
               sourceAttributes = new String[sourceAtts.size()];
               targetAttributes = new String[targetAtts.size()];
               sourceAttIds = new String[sourceAtts.size()];
               targetAttIds = new String[targetAtts.size()];
               IRelationshipRole role1 = (IRelationshipRole) model
                  .selectSingleElement("RelationshipRole1");
               // A relationship missing either role element ends the action before any dialog
               // opens.
               if (role1 == null)
               {
                  return;
               }
               List<IJoinColumn> sourceJoinCols = role1.getJoinColumnList();
               IRelationshipRole role2 = (IRelationshipRole) model
                  .selectSingleElement("RelationshipRole2");
               if (role2 == null)
               {
                  return;
               }
               List<IJoinColumn> targetJoinCols = role2.getJoinColumnList();
               // Columns are proposed only for a fresh mapping: the relationship uses one end's
               // table, neither role has join columns yet, and metadata exists.
               boolean fillPredefinedCols = relEntity != null && sourceJoinCols.isEmpty() &&
                      targetJoinCols.isEmpty() && dbMetaData != null;
               Map<String,String> sourcePredefinedCols = new HashMap<String, String>();
               for (int i = 0; i < sourceAtts.size(); i++)
               {
                  IAttribute attr = sourceAtts.get(i);
                  sourceAttributes[i] = attr.valueOf("@name");
                  sourceAttIds[i] = attr.valueOf("@id");
                  // For a plain entity that owns the table, each key attribute proposes its own
                  // @db:column.
                  if (fillPredefinedCols && sourceEntity.equals(relEntity) && !sourceEntity.isSubEntity())
                  {
                      sourcePredefinedCols.put(attr.valueOf("@id"), attr.valueOf("@db:column"));
                  }
               }
               // A sub-entity that owns the table proposes its generalization's join columns
               // instead, keyed by their @attribute.
               if (fillPredefinedCols && sourceEntity.equals(relEntity) && sourceEntity.isSubEntity()
                     && sourceEntity.getGeneralization() != null)
               {
                   for (IJoinColumn joinCol : sourceEntity.getGeneralization().getJoinColumnList())
                   {
                       sourcePredefinedCols.put(joinCol.valueOf("@attribute"), joinCol.valueOf("@name"));
                   }
               }
               // The target side follows the same rules; since relEntity is one of the two ends,
               // only that end's map can be filled.
               Map<String,String> targetPredefinedCols = new HashMap<String, String>();
               for (int i = 0; i < targetAtts.size(); i++)
               {
                  IAttribute attr = targetAtts.get(i);
                  targetAttributes[i] = attr.valueOf("@name");
                  targetAttIds[i] = attr.valueOf("@id");
                  if (fillPredefinedCols && targetEntity.equals(relEntity) && !targetEntity.isSubEntity())
                  {
                      targetPredefinedCols.put(attr.valueOf("@id"), attr.valueOf("@db:column"));
                  }
               }
               if (fillPredefinedCols && targetEntity.equals(relEntity) && targetEntity.isSubEntity()
                     && targetEntity.getGeneralization() != null)
               {
                   for (IJoinColumn joinColumn : targetEntity.getGeneralization().getJoinColumnList())
                   {
                       targetPredefinedCols.put(joinColumn.valueOf("@attribute"), joinColumn.valueOf("@name"));
                   }
               }
               // Each info list is snapshotted right after creation, before the dialog can alter
               // anything.
               sourceInfos = createInfoList(sourceJoinCols, sourceAtts, columnNames, sourcePredefinedCols, dbMetaDataAvailable);
               oldSourceInfos = cloneList(sourceInfos);
               targetInfos = createInfoList(targetJoinCols, targetAtts, columnNames, targetPredefinedCols, dbMetaDataAvailable);
               oldTargetInfos = cloneList(targetInfos);
            }
            else
            {
               // The entity case gets no proposed columns, and targetInfos stays null.
               List<IAttribute> atts = DataModelHelper.getKeyAttributes(entity);
               sourceAttIds = new String[atts.size()];
               sourceAttributes = new String[atts.size()];
               for (int i = 0; i < atts.size(); i++)
               {
                  IAttribute attr = atts.get(i);
                  sourceAttributes[i] = attr.valueOf("@name");
                  sourceAttIds[i] = (attr.valueOf("@id"));
               }
               List<IJoinColumn> sourceJoinCols = model.selectElements("db:JoinColumn");
               sourceInfos = createInfoList(sourceJoinCols, atts, columnNames, new HashMap<String, String>(), dbMetaDataAvailable);
               oldSourceInfos = cloneList(sourceInfos);
            }
            // Titles are the entity name plus " Key Attributes", e.g. "Order Key Attributes"; in
            // the entity case both titles use the same entity.
            String sourceTitle = (model instanceof IRelationship ? sourceEntity.valueOf("@name") : entity.valueOf("@name")) + " Key Attributes";
            String targetTitle = (model instanceof IRelationship ? targetEntity.valueOf("@name") : entity.valueOf("@name")) + " Key Attributes";
            JoinColumnSelectionDialog selDialog = new JoinColumnSelectionDialog(editLink.getShell(), sourceInfos, targetInfos, tableName, 
               columnNames.toArray(ArrayUtils.EMPTY_STRING_ARRAY), sourceTitle, targetTitle, dbMetaDataAvailable);
            // Cancelling the dialog discards all edits without a command.
            if (selDialog.open() == Window.OK)
            {
               // A null target list means the entity case, so only the source side is compared.
               if (targetInfos == null)
               {
                  List<JoinColumnInfo> newSourceInfos = selDialog.getSourceJoinColumns();
                  // List equality compares JoinColumnInfo elements pairwise in order, so
                  // reordering alone also counts as a change.
                  if (!oldSourceInfos.equals(newSourceInfos))
                  {
                     propSection.valueChanged("", new JoinColumnCommand(model, newSourceInfos, null),
                        "Change Mapping Columns");
                  }
               }
               else
               {
                  List<JoinColumnInfo> newSourceInfos = selDialog.getSourceJoinColumns();
                  List<JoinColumnInfo> newTargetInfos = selDialog.getTargetJoinColumns();
                  // ObjectUtils.equals also copes if either target list is null.
                  if (!oldSourceInfos.equals(newSourceInfos) ||
                        !ObjectUtils.equals(oldTargetInfos, newTargetInfos))
                  {
                     propSection.valueChanged("", new JoinColumnCommand(model, newSourceInfos, newTargetInfos),
                        "Change Mapping Columns");
                  }
               }
            }
         }
      });
      return editLink;
   }

    protected Control createPropertyControl(Composite parent, 
                                            MFPropertySection propSection)
    {
        return propSection.getWidgetFactory().createText(parent, "");
    }

    /**
     * Ignores the argument and always disables the text control.
     */
    protected void setEnabledCtrl(boolean ctrlEditable)
    {
        super.setEnabledCtrl(false);
    }

    /**
     * Returns the displayed summary text, not the underlying join column data.
     */
    public Object getValue()
    {
        return ((Text) ctrl).getText();
    }
}
