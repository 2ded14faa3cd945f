/*
 * Opens the database metadata, a table or a column, that an entity, attribute, relationship or
 * relationship role is mapped to. Availability filters element types and volatile elements,
 * notifyAbleToRun checks the mapping and the refreshed database, and computeTargetXPath turns the
 * element into the XPath of its metadata element. Dialogs tell the user why navigation stopped.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.actions.GoToMFElementAction;
import com.cyderex.ide.core.DataModelHelper;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.IDatabase;
import com.cyderex.ide.model.IEntity;
import com.cyderex.ide.model.IRelationship;
import com.cyderex.ide.model.IRelationshipRole;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Navigate to a metadata Element
 *
 */
public class GoToMetadataAction extends GoToMFElementAction {

  /**
   * Main constructor
   * @param part
   */
  public GoToMetadataAction(IWorkbenchPart part) {
    super(part);
  }

  /* (non-Javadoc)
   * @see com.cyderex.commons.mf.ui.actions.GoToMFElementAction#isAvailable(com.cyderex.commons.mf.IMFElement)
   */
  @Override
  protected boolean isAvailable(IMFElement model) {
    // Volatile elements are excluded even when their type matches.
    if(!(model instanceof IEntity || model instanceof IAttribute || model instanceof IRelationship || model instanceof IRelationshipRole) || DataModelHelper.isVolatile(model))
        return false;
    return true;
  }

  /* (non-Javadoc)
   * @see com.cyderex.commons.mf.ui.actions.GoToMFElementAction#notifyAbleToRun(com.cyderex.commons.mf.IMFElement)
   */
  @Override
  protected boolean notifyAbleToRun(IMFElement model) {
    if(!super.notifyAbleToRun(model))
      return false;

    // All three lookups run before any check; the column is read through the db:column attribute
    // and matters only for attributes.
    IDatabase db = DataModelHelper.getMappingDatabase(model);
    String table = DataModelHelper.getCurrentTable(model);
    String column = DataModelHelper.getCurrentColumn(model, "db:column");
    
    // Each missing piece gives the same not-mapped warning, naming the element's qualified name,
    // and stops navigation: no database, an empty table name, or, for an attribute, an empty
    // column name.
    if (db == null) {
      MessageDialog.openWarning(Workbenches
          .getActiveShell(), "Not mapped element",
          "The " + model.getQName().getName() +" is not mapped.");
      return false;
    }
    else if (table.equals("")) {
      MessageDialog.openWarning(Workbenches.getActiveShell(), "Not mapped element",
          "The " + model.getQName().getName() +" is not mapped.");
      return false;
    }
    else if ((model instanceof IAttribute) && column.equals("")) {
      MessageDialog.openWarning(Workbenches.getActiveShell(), "Not mapped element",
          "The " + model.getQName().getName() +" is not mapped.");
      return false;
    }
    
    IDatabase refreshedDb = DataModelHelper.getRefreshedMappingDatabase(model);
    // Attributes and roles replace the element's own refreshed database with their parent
    // element's, so for them the first lookup is not used.
    if (model instanceof IAttribute || model instanceof IRelationshipRole) {
      refreshedDb = DataModelHelper.getRefreshedMappingDatabase(
      model.getParentElement());
    }
    if (refreshedDb == null) {
      MessageDialog.openWarning(Workbenches.getActiveShell(),
          "Database not refreshed",
          "The database is not refreshed. Please refresh it.");
      return false;
    }
    return true;
  }

  /* (non-Javadoc)
   * @see com.cyderex.commons.mf.ui.actions.GoToMFElementAction#notifyTargetElementNotFound(com.cyderex.commons.mf.IMFElement, java.lang.String)
   */
  @Override
  protected void notifyTargetElementNotFound(IMFElement model, String xpath) {
    super.notifyTargetElementNotFound(model, xpath);
    // Attributes point at a column; every other accepted type points at a table.
    String element = model instanceof IAttribute ? "Column" : "Table";
    MessageDialog.openInformation(Workbenches
          .getActiveShell(), "Missing Metadata",
          element + " not found");
  }

  /* (non-Javadoc)
   * @see com.cyderex.commons.mf.ui.actions.GoToMFElementAction#computeTargetXPath(com.cyderex.commons.mf.IMFElement)
   */
  @Override
  protected String computeTargetXPath(IMFElement model) {
    if (model == null)
      return null;
    IMFElement metaElem = getMetadataElement(model);
    return metaElem != null ? metaElem.getXPath() : null;
  }

  private static IMFElement getMetadataElement(IMFElement elem) {
    // A relationship role uses the table metadata of its parent element, while entities and
    // relationships use their own.
    if (elem instanceof IAttribute)
      return DataModelHelper.getColumnMetaData((IAttribute) elem);
    else if (elem instanceof IRelationshipRole)
      return DataModelHelper.getTableMetaData(elem.getParentElement());
    else return DataModelHelper.getTableMetaData(elem);
  }

	/** Web model elements open in the web project editor. */
	@Override
	protected String getEditorId() {
		return "com.cyderex.ide.ui.editors.WebProjectEditor"; //$NON-NLS-1$
	}
}
