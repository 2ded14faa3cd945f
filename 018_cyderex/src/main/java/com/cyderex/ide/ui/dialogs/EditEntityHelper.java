/*
 * Supplies a multi-edit dialog with editable copies of an entity's attributes and writes edited
 * rows back onto new attribute elements. createEditChildInfoList builds one EditAttributeInfo per
 * existing attribute, while createNewEditChildInfo builds a blank row with a newly allocated id.
 * Each row stores its values as strings, turning null into empty, and fill copies only the
 * non-empty ones onto the target element. All rows share the entity, the typeInfo combo lists and
 * generatedIdSet, which grows with every new row so that later id allocations are passed ids
 * already handed out but not yet in the model.
 */
package com.cyderex.ide.ui.dialogs;

import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.commands.AbstractEditChildrenCommand;
import com.cyderex.commons.mf.ui.dialogs.AbstractMultiEditDialog;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.ide.core.DataModelHelper;
import com.cyderex.ide.core.WebMLCommentProvider;
import com.cyderex.ide.core.operations.AttributeClipboardHandler;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.IEntity;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.properties.items.ContentTypePropertyItem;
import com.cyderex.ide.ui.properties.items.TypePropertyItem;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

public class EditEntityHelper implements
    AbstractMultiEditDialog.Helper {

  //////////////////////////////////////////////////////////////////////////////////////
  // Inner Classes
  /*** EditAttributeInfo ***/
  public final class EditAttributeInfo implements AbstractEditChildrenCommand.EditMFChildInfo {

    /**
     * Final because hashCode depends on it.
     */
    private final String id;
    private String name;
    private boolean key;
    private String type;
    private String subType;
    private String contentType;
    private String comment;
    private final boolean reserved;

    /**
     * A non-null attribute is copied as it stands; null means a new row whose id comes from the
     * project's id provider, seeded with the entity's id and the ids this helper has already
     * issued, and whose name is "attribute" plus the provider's number (e.g. 3 gives
     * "attribute3").
     */
    private EditAttributeInfo(IAttribute attribute) {
      if (attribute != null) {
        id = attribute.valueOf("@id"); //$NON-NLS-1$
        key = "true".equals(attribute.valueOf("@key")); //$NON-NLS-1$ //$NON-NLS-2$
        name = attribute.valueOf("@name"); //$NON-NLS-1$
        type = attribute.valueOf("@type"); //$NON-NLS-1$
        subType = attribute.valueOf("@subType"); //$NON-NLS-1$
        contentType = attribute.valueOf("@contentType"); //$NON-NLS-1$
        // Wraps the provider's comment path in string() so the XPath yields the comment's text
        // relative to this attribute, with an empty result mapped to "".
        String txt =
            StringUtils.defaultIfEmpty(attribute.valueOf("string(" +
                                                         WebMLCommentProvider.INSTANCE.getGraphicalCommentXPath(entity.getRootElement()) +
                                                         ")"), "");
        // A whitespace-only comment counts as none, so fill will not write an empty comment node
        // for it.
        txt = StringUtils.isWhitespace(txt) ? "" : txt;
        comment = txt;
      } else {
        IWebProject webProject = entity.getWebProject();
        Pair<String, Integer> id =
            webProject.getIdProvider().getFirstFreeId(entity.valueOf("@id"),
                IAttribute.class,
                generatedIdSet,
                false);
        this.id = id.first;
        // Recorded so the next new row in this dialog gets a different id.
        generatedIdSet.add(this.id);
        key = false;
        name = "attribute" + id.second;
        type = "string";
        subType = "";
        contentType = "";
        comment = "";
      }
      
      // Decided once from the id; a reserved attribute keeps its key flag, because setKey ignores
      // changes.
      this.reserved = AttributeClipboardHandler.RESERVED_IDS.contains(this.id);
    }

    public boolean isReserved() {
      return reserved;
    }
    
    public String getId() {
      return StringUtils.defaultString(id);
    }

    /**
     * Only the id is hashed, while equals also compares every editable field, so an edited copy
     * hashes like the original but is not equal to it.
     */
    @Override
    public int hashCode() {
      return id.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
      if (!(obj instanceof EditAttributeInfo)) {
        return false;
      }

      EditAttributeInfo editEntityAttributeInfo = (EditAttributeInfo) obj;
      // The getters turn null into "", so a null field and an empty one compare equal.
      if (!ObjectUtils.equals(getId(), editEntityAttributeInfo.getId())) {
        return false;
      }

      if (!ObjectUtils.equals(getName(),
          editEntityAttributeInfo.getName())) {
        return false;
      }

      if (!ObjectUtils.equals(isKey(),
          editEntityAttributeInfo.isKey())) {
        return false;
      }

      if (!ObjectUtils.equals(getType(),
          editEntityAttributeInfo.getType())) {
        return false;
      }

      if (!ObjectUtils.equals(getSubType(),
          editEntityAttributeInfo.getSubType())) {
        return false;
      }

      if (!ObjectUtils.equals(getContentType(),
          editEntityAttributeInfo.getContentType())) {
        return false;
      }

      if (!ObjectUtils.equals(getComment(),
          editEntityAttributeInfo.getComment())) {
        return false;
      }

      return true;
    }

    @Override
    public String toString() {
      return getClass().getSimpleName() +
             "   id=\'" +
             id +
             "\'" +
             "   name=\'" +
             getName() +
             "\'" +
             "   key=\'" +
             isKey() +
             "\'" +
             "   type=\'" +
             getType() +
             "\'" +
             "   sub-type=\'" +
             getSubType() +
             "\'" +
             "   content-type=\'" +
             getContentType() +
             "\'" +
             "   comment=\'" +
             getComment() +
             "\'";
    }

    public String getName() {
      return StringUtils.defaultString(name);
    }

    public boolean isKey() {
      return this.key;
    }

    public String getType() {
      return StringUtils.defaultString(type);
    }

    public String getSubType() {
      return StringUtils.defaultString(subType);
      
    }

    public String getContentType() {
      return StringUtils.defaultString(contentType);
    }

    public String getComment() {
      return StringUtils.defaultString(comment);
    }

    public void setName(String name) {
      this.name = StringUtils.defaultString(name);
    }

    public void setKey( boolean key) {
    	// Silent no-op for reserved attributes, keeping the key flag they were loaded with.
    	if (isReserved()) {
	    	return;
	    }
    	
    	this.key = key;
    }

    public void setType(String type) {
      this.type = StringUtils.defaultString(type);
    }

    public void setSubType(String subType) {
      this.subType = StringUtils.defaultString(subType);
    }

    public void setContentType( String contentType) {
      this.contentType = StringUtils.defaultString(contentType);
    }

    public void setComment( String comment) {
      this.comment = StringUtils.defaultString(comment);
    }

    /// TYPE AND SUB-TYPE METHODS ///
    public int getIndexType() {
      // A non-empty subtype takes precedence and is looked up in subTypes; otherwise the type is
      // looked up in types; -1 means neither list holds it.
      String type = getType(), subType = getSubType();
      int newIndex = -1;
      if (!subType.equals("")) { //$NON-NLS-1$
        newIndex = ArrayUtils.indexOf(typeInfo.subTypes, subType);
      } else {
        newIndex = ArrayUtils.indexOf(typeInfo.types, type);
      }
      return newIndex;
    }
    
    public String getTypeAndSubType() {
      int newIndex = getIndexType();
      if (newIndex == -1) {
        // For a value outside the combo lists, shows the raw pair, trimmed so that an empty
        // subtype leaves just the type, e.g. "string".
        return (getType() + " "+ getSubType()).trim();
      } else {
        return typeInfo.comboInput[newIndex];
      }
    }
    
    public void setIndexType(int indexType) {
      String[] predefinedTypes = DataModelHelper.ATTR_TYPES;
      int predefinedTypeCount = predefinedTypes.length;
      // Out-of-range indexes and the index equal to the number of predefined types are ignored,
      // leaving type, subtype and content type unchanged.
      if (indexType >= 0 &&
          indexType < typeInfo.types.length &&
          indexType != predefinedTypeCount) {
        String oldType = getType();
        String type = typeInfo.types[indexType];
        setType(type);
        String subType = typeInfo.subTypes[indexType];
        setSubType(subType);
        String contentType = getContentType();
        // The content type is rechecked only when one is set and the type actually changed; it is
        // cleared if the new type supports no content types or does not list the current one.
        if (!StringUtils.isBlank(contentType) &&
            !oldType.equals(type)) {
          if (!ContentTypePropertyItem.supportContentTypes(type)) {
            setContentType("");
          } else {
            String[] availableContentTypes =
                getAvailableContentTypes();
            if (!ArrayUtils.contains(availableContentTypes,
                contentType)) {
              setContentType("");
            }
          }
        }
      }
    }
    
    public boolean supportContentTypes() {
      return ContentTypePropertyItem.supportContentTypes(getType());
    }
    
    public String[] getAvailableContentTypes() {
      return ContentTypePropertyItem.getAvailableContentTypes(getType());
    }
    
    @Override
    public void fill( Object newElem) {
      IAttribute newAttr = (IAttribute) newElem;
      MFElement elem = (MFElement) newAttr;
      // Empty values are skipped, so they end up absent rather than stored as empty attributes.
      if (!StringUtils.isEmpty(getId())) {
        elem.setAttribute("id", getId());
      }
      if (!StringUtils.isEmpty(getName())) {
        elem.setAttribute("name", getName());
      }
      // A false key is written as the absence of the key attribute.
      if (isKey()) {
        elem.setAttribute("key", "true");
      }
      if (!StringUtils.isEmpty(getType())) {
        elem.setAttribute("type", getType());
      }
      if (!StringUtils.isEmpty(getSubType())) {
        elem.setAttribute("subType", getSubType());
      }
      if (!StringUtils.isEmpty(getContentType())) {
        elem.setAttribute("contentType", getContentType());
      }
      if (!StringUtils.isEmpty(getComment())) {
        // The comment node is built by the provider for the entity's root; its text is then set
        // and it is appended to the element.
        MFElement commentNode =
            (MFElement) WebMLCommentProvider.INSTANCE.createNewGraphicalComment(elem,
                entity.getRootElement()).elementToAdd;
        commentNode.setText(getComment());
        elem.addChild(commentNode, null);
      }
    }

  }

  /**
   * Shared by every EditAttributeInfo built by this helper and never cleared, so ids stay distinct
   * for the helper's lifetime.
   */
  private final Set<String> generatedIdSet = new HashSet<String>();
  private final IEntity entity;
  private final TypePropertyItem.Info typeInfo;

  //////////////////////////////////////////////////////////////////////////////////////
  // Constructor
  public EditEntityHelper(IEntity entity) {
    super();
    this.entity = entity;
    // Read once from the entity's root, so the type and subtype combo lists stay fixed for the
    // life of the helper.
    this.typeInfo = TypePropertyItem.getInfo(entity.getRootElement(), null);
  }

  //////////////////////////////////////////////////////////////////////////////////////
  // Methods

  public Object getElement() {
    return entity;
  }

  public TypePropertyItem.Info getTypeInfo() {
    return typeInfo;
  }

  @Override
  public void inputChanged(List oldInput, List newInput) {

  }

  public List<? extends AbstractEditChildrenCommand.EditChildInfo> createEditChildInfoList() {
    List<EditAttributeInfo> list = new ArrayList<EditAttributeInfo>();
    
    List<IAttribute> atts = new ArrayList<IAttribute>();
    
    // attributes listed in the entity's attribute order come first
    List<IMFElement> elems = ((MFElement)entity.getRootElement()).getElementsById(entity.valueOf("@attributeOrder"));
    // Each element found by id in the attributeOrder value is cast to IAttribute, so the order
    // list is expected to name only attributes.
    for (IMFElement elem : elems) {
      atts.add((IAttribute) elem);
    }
    
    
    // Attributes missing from the order list follow in the entity's own order; contains skips
    // those already added, so none appears twice.
    for (IAttribute attr : entity.getAttributeList()) {
      if (!atts.contains(attr)) {
        atts.add(attr);
      }
    }
    
    // Each row snapshots its attribute now; later model changes are not reflected in it.
    for (IAttribute attribute : atts) {
      list.add(new EditAttributeInfo(attribute));
    }
    
    return list;
  }

  @Override
  public AbstractEditChildrenCommand.EditChildInfo createNewEditChildInfo( Object data) {
    return new EditAttributeInfo(null);
  }

}
