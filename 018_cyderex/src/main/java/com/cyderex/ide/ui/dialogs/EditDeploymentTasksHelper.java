/*
 * Builds editable in-memory copies of a deployment plan's tasks and writes them back onto model
 * elements. For each task element the helper creates a Task, whose Attribute list comes from the
 * task type's properties and is sorted by label. createTasks orders the tasks by the
 * space-separated ids in the plan's taskOrder attribute. New tasks get ids from the project's id
 * provider. Each id handed out is added to generatedIdSet, and that set is passed to every later
 * id request from the same helper. Task.fill then copies the id, the type, the non-empty attribute
 * values and any comment onto a new element.
 */
package com.cyderex.ide.ui.dialogs;

import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.ui.commands.AbstractEditChildrenCommand;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.ide.core.DeploymentTaskType;
import com.cyderex.ide.core.WebMLCommentProvider;
import com.cyderex.ide.model.IDeploymentPlan;
import com.cyderex.ide.model.IDeploymentTask;
import com.cyderex.ide.model.IWebProject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.Assert;

public final class EditDeploymentTasksHelper {

  /**
   * Editable snapshot of one deployment task; as an EditMFChildInfo, the edit command can hand it
   * a freshly created element through fill.
   */
  public final class Task implements AbstractEditChildrenCommand.EditMFChildInfo {

    private final String id;
    private final DeploymentTaskType type;
    private List<Attribute> attributes;
    /**
     * Keyed by attribute name for lookups; the label-sorted list in attributes holds the same
     * Attribute objects, and initAttributes fills both.
     */
    private Map<String, Attribute> attributeMap = new HashMap();

    private String comment;

    /**
     * A blank or unknown type fails an Assert here, and createTasks catches that exception and
     * drops the task.
     */
    private Task(IDeploymentTask deploymentTask) throws Exception {
      Assert.isNotNull(deploymentTask);
      this.id = deploymentTask.valueOf("@id");

      String typeId = deploymentTask.valueOf("@type");
      Assert.isTrue(!StringUtils.isBlank(typeId));
      this.type = DeploymentTaskType.getType(typeId);
      Assert.isNotNull(type);

      // Reads the comment as the XPath string() of the graphical comment path; a missing or
      // whitespace-only comment becomes "".
      String txt =
          StringUtils.defaultIfEmpty(
              deploymentTask.valueOf(
                  "string("
                      + WebMLCommentProvider.INSTANCE.getGraphicalCommentXPath(
                          deploymentPlan.getRootElement())
                      + ")"),
              "");
      txt = StringUtils.isWhitespace(txt) ? "" : txt;
      this.comment = txt;

      initAttributes(deploymentTask);
    }

    private Task(DeploymentTaskType type) {
      IWebProject webProject = deploymentPlan.getWebProject();
      Pair<String, Integer> id =
          webProject
              .getIdProvider()
              .getFirstFreeId(
                  deploymentPlan.valueOf("@id"),
                  IDeploymentTask.class,
                  generatedIdSet,
                  false);
      this.id = id.first;
      // Recording the id means the next createTask call on this helper passes it back to
      // getFirstFreeId.
      generatedIdSet.add(this.id);

      this.type = type;
      Assert.isNotNull(type);

      this.comment = "";
      initAttributes(null);
    }

    /**
     * Must run once per task, which the Assert enforces. With no element, each value starts at the
     * property's initialValue. Otherwise the element's attribute is used, and defaultValue applies
     * only when valueOf returns null, so an empty attribute stays "".
     */
    private void initAttributes(IDeploymentTask deploymentTask) {
      Assert.isTrue(this.attributes == null);

      List<Attribute> attributesTemp = new ArrayList();
      for (DeploymentTaskType.Property property : type.getProperties()) {
        Attribute attribute = new Attribute(property);
        String attrName = attribute.name;

        String value = property.initialValue;
        if (deploymentTask != null) {
          value =
              StringUtils.defaultString(
                  deploymentTask.valueOf('@' + attrName), property.defaultValue);
        }

        attribute.setValue(value);

        attributesTemp.add(attribute);
        attributeMap.put(attrName, attribute);
      }

      // Alphabetical by label, so a "Host" property is listed before "Port" whatever the order in
      // the type.
      Collections.sort(
          attributesTemp,
          new Comparator<Attribute>() {
            public int compare(Attribute o1, Attribute o2) {
              return o1.label.compareTo(o2.label);
            }
          });
      this.attributes = Collections.unmodifiableList(attributesTemp);
    }

    public boolean isReserved() {
      return false;
    }

    /**
     * Compares id, type and the attribute list, matched in order by name and effective value; the
     * comment is ignored. hashCode uses the id alone, which stays consistent with this.
     */
    @Override
    public boolean equals(Object obj) {
      if (!(obj instanceof Task)) {
        return false;
      }

      Task task = (Task) obj;
      if (!ObjectUtils.equals(getId(), task.getId())) {
        return false;
      }
      if (!ObjectUtils.equals(getType(), task.getType())) {
        return false;
      }
      if (!ObjectUtils.equals(getAttributes(), task.getAttributes())) {
        return false;
      }
      return true;
    }

    @Override
    public String toString() {
      StringBuffer sb = new StringBuffer();
      for (Attribute attr : getAttributes()) {
        sb.append(attr.toString() + "\n");
      }

      return getClass().getSimpleName()
          + "   id='"
          + id
          + "'   type='"
          + getType()
          + "'   \n"
          + "values=\n"
          + sb.toString().trim();
    }

    public String getId() {
      return id;
    }

    public DeploymentTaskType getType() {
      return type;
    }

    public String getTypeId() {
      return type != null ? type.id : "?";
    }

    /**
     * An unknown or blank name yields "" instead of null.
     */
    public String getValue(String attrName) {
      Attribute attribute = getAttributeByName(attrName);
      String res = "";
      if (attribute != null) {
        res = attribute.getValue();
      }
      return StringUtils.defaultString(res);
    }

    /**
     * attrName must be one of the type's property names.
     */
    public void setValue(String attrName, String value) throws Exception {
      Attribute attribute = getAttributeByName(attrName);
      attribute.setValue(value);
    }

    public Attribute getAttributeByName(String attrName) {
      if (StringUtils.isBlank(attrName)) {
        return null;
      }
      return attributeMap.get(attrName);
    }

    public List<Attribute> getAttributes() {
      return attributes;
    }

    public void setComment(String comment) {
      this.comment = StringUtils.defaultString(comment);
    }

    public String getComment() {
      return StringUtils.defaultString(this.comment);
    }

    public int hashCode() {
      return id.hashCode();
    }

    /**
     * An attribute is written only when its effective value is non-empty, so a cleared value is
     * saved as the property's default. A non-empty comment is added as a new graphical comment
     * child.
     */
    public void fill(Object newElem) {
      IDeploymentTask deploymentTask = (IDeploymentTask) newElem;
      MFElement elem = (MFElement) deploymentTask;

      if (!StringUtils.isEmpty(getId())) {
        elem.setAttribute("id", getId());
      }
      if (!StringUtils.isEmpty(getTypeId())) {
        elem.setAttribute("type", getTypeId());
      }

      for (Attribute attr : getAttributes()) {
        String value = attr.getValue();
        if (!StringUtils.isEmpty(value)) {
          elem.setAttribute(attr.name, value);
        }
      }

      if (!StringUtils.isEmpty(getComment())) {
        MFElement commentNode =
            (MFElement)
                WebMLCommentProvider.INSTANCE
                    .createNewGraphicalComment(
                        elem, EditDeploymentTasksHelper.this.deploymentPlan.getRootElement())
                    .elementToAdd;
        commentNode.setText(getComment());
        elem.addChild(commentNode, null);
      }
    }
  }

  /**
   * One property value of a task; name, label and defaultValue are never null, because null inputs
   * become "".
   */
  public final class Attribute {

    public final String name;
    public final String label;
    public final String defaultValue;
    private String value;

    private Attribute(DeploymentTaskType.Property property) {
      this.name = StringUtils.defaultString(property.attrName);
      this.label = StringUtils.defaultString(property.label);
      this.defaultValue = StringUtils.defaultString(property.defaultValue);
    }

    public int hashCode() {
      return name.hashCode();
    }

    /**
     * Compares the name and the effective value. For example, a blank value with default "x"
     * equals a value of "x".
     */
    public boolean equals(Object obj) {
      if (!(obj instanceof Attribute)) {
        return false;
      }

      Attribute attr = (Attribute) obj;

      if (!this.name.equals(attr.name)) {
        return false;
      }
      if (!this.getValue().equals(attr.getValue())) {
        return false;
      }

      return true;
    }

    /**
     * A null, empty or whitespace-only value falls back to defaultValue.
     */
    public String getValue() {
      if (StringUtils.isBlank(value)) {
        return defaultValue;
      }
      return value;
    }

    public void setValue(String value) {
      this.value = value;
    }

    public String toString() {
      return getClass().getSimpleName()
          + "  label='"
          + label
          + "'  name='"
          + name
          + "'"
          + "  value='"
          + getValue()
          + "' ";
    }
  }

  public final IDeploymentPlan deploymentPlan;
  private final Set<String> generatedIdSet = new HashSet();
  /**
   * All task types sorted by id, unmodifiable.
   */
  public final List<DeploymentTaskType> sortedTypes;

  public EditDeploymentTasksHelper(IDeploymentPlan deploymentPlan) {
    this.deploymentPlan = deploymentPlan;
    Assert.isNotNull(deploymentPlan);

    List<DeploymentTaskType> types = new ArrayList(Arrays.asList(DeploymentTaskType.values()));
    Collections.sort(
        types,
        new Comparator<DeploymentTaskType>() {
          public int compare(DeploymentTaskType o1, DeploymentTaskType o2) {
            return o1.id.compareTo(o2.id);
          }
        });
    this.sortedTypes = Collections.unmodifiableList(types);
  }

  /**
   * Tasks whose construction throws are skipped silently.
   */
  public List<Task> createTasks() {
    List<Task> tasks = new ArrayList();

    final List<String> order =
        new ArrayList(Arrays.asList(StringUtils.split(deploymentPlan.valueOf("@taskOrder"), ' ')));

    for (IDeploymentTask deploymentTask : deploymentPlan.getDeploymentTaskList()) {
      try {
        tasks.add(new Task(deploymentTask));
      } catch (Exception ignore) {
      }
    }

    // Listed ids come first in taskOrder sequence, and unlisted ids get MAX_VALUE.
    // Collections.sort is stable, so unlisted tasks keep document order. Example: with taskOrder
    // "t2 t1" and tasks t1, t3, t2, the result is t2, t1, t3. The subtraction cannot overflow
    // because both indices are non-negative.
    Collections.sort(
        tasks,
        new Comparator<Task>() {
          public int compare(Task o1, Task o2) {
            int i1 = order.indexOf(o1.getId());
            if (i1 < 0) {
              i1 = Integer.MAX_VALUE;
            }

            int i2 = order.indexOf(o2.getId());
            if (i2 < 0) {
              i2 = Integer.MAX_VALUE;
            }

            return i1 - i2;
          }
        });

    return tasks;
  }

  public Task createTask(DeploymentTaskType type) {
    return new Task(type);
  }
}
