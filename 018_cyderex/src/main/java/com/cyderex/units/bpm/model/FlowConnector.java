/*
 * Models a directed connector between two activities of a process, created from its XML element.
 * postInit derives the display label, the branch condition when the source is a gateway, and the
 * notification settings, while linkProcess resolves the start event when the target is a
 * subprocess. Both depend on the source and target set by the constructor, and the getters for
 * label, condition, notification and start event return what these two methods stored.
 */
package com.cyderex.units.bpm.model;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.ListUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public class FlowConnector extends BPMElement {

    private Activity source;
    private Activity target;
    private Activity targetStartEvent;

    private boolean notifyUsers;
    private String notificationMessage;
    private List notificationModuleIds;

    private String condition;
    private boolean virtual;

    private String label;

    protected FlowConnector(Activity source, Activity target, Element element, RTXManager rtx) throws RTXException {
        super(element, rtx);
        this.source = source;
        this.target = target;
        // Only the exact value "true" marks the connector as virtual.
        virtual = "true".equals(element.valueOf("@virtual"));
    }

    protected void postInit() throws RTXException {

        // Uses BPMElement's name rather than this class's getName, so the target's name is not
        // taken as the label here.
        label = StringUtils.defaultIfEmpty(label, super.getName());

        if( source.isGateway() ) {

            if( source.isLiteralGateway() ) {

                // A literal gateway's condition comes from the parameter named by its "parameters"
                // attribute; with no such parameter, only the name fallback below applies.
                Parameter param = (Parameter) source.getNodeById(source.getAttribute("parameters"));

                if( param != null ) {

                    String propertyParameter = source.getAttribute("propertyParameters");

                    if( !StringUtils.isBlank(propertyParameter) ) {

                        // getProperty throws RTXException when the key matches none of the
                        // business object's properties.
                        BusinessObject.Property boProp = param.getBusinessObject().getProperty(propertyParameter);

                        // For a boolean property the condition is "true" or "false"; any
                        // booleanValue other than exactly "true" gives "false".
                        if( "boolean".equals(boProp.attributeType) )
                            condition = Boolean.toString("true".equals(getAttribute("booleanValue")));
                        else {
                            // Space-separated case ids become case values joined by "|"; for
                            // example ids c1 and c2 with values Low and High give "Low|High". An
                            // unknown id yields null, which join renders as an empty segment.
                            String[] cases = StringUtils.split(getAttribute("propertyInputCaseValues"), " ");
                            for( int i = 0; i < cases.length; i++ )
                                cases[i] = boProp.getCaseValue(cases[i]);
                            condition = StringUtils.join(cases, "|");
                        }

                    } else if( !StringUtils.isBlank(element.valueOf("@inputCaseValues")) ) {

                        // Same translation, but against the parameter's own cases, with ids read
                        // directly from the element.
                        String[] cases = StringUtils.split(element.valueOf("@inputCaseValues"), " ");
                        for( int i = 0; i < cases.length; i++ )
                            cases[i] = param.getCaseById(cases[i]);
                        condition = StringUtils.join(cases, "|");

                    } else if( "boolean".equals(param.getType()) ) {
                        condition = Boolean.toString("true".equals(getAttribute("booleanValue")));
                    }
                }

                // An empty or missing derived condition falls back to the connector's name
                // attribute.
                condition = StringUtils.defaultIfEmpty(condition, element.valueOf("@name"));

                // Runs only when the name was blank as well, so a condition "Low|High" labels the
                // connector "(Low|High)".
                if( StringUtils.isBlank(label) && !StringUtils.isBlank(condition) )
                    label = new StringBuffer("(").append(condition).append(")").toString();

            } else if( source.isExpressionGateway() ) {

                // An expression gateway takes the text of its Expression child; empty text leaves
                // the condition null.
                condition = StringUtils.defaultIfEmpty(element.valueOf("Expression"), null);
            }
        }

        label = StringUtils.defaultIfEmpty(label, super.getName());
        // Empty strings are turned into null so that getLabel and getCondition report "no value"
        // consistently.
        label = StringUtils.defaultIfEmpty(label, null);
        condition = StringUtils.defaultIfEmpty(condition, null);

        // When either end runs manually, notifyUsers stays false and notificationModuleIds stays
        // null.
        if( !source.isManualExecution() && !target.isManualExecution() ) {

            notificationModuleIds = new ArrayList();

            // Lanes are compared by reference; a connector inside one lane gets an empty module
            // list and no notification.
            if( source.getLane() != target.getLane() ) {

                notifyUsers = "true".equals(getAttribute("embeddedNotification"))
                              || "true".equals(getAttribute("mailNotification"))
                              || "true".equals(getAttribute("customNotification"));

                notificationMessage = getAttribute("notificationMessage");

                // Module ids come from the process's extra info for this connector id, as a
                // whitespace-separated string.
                Map extraInfo = source.getProcess().getExtraInfo(getId());
                if( extraInfo != null ) {
                    String[] moduleIds = StringUtils.split((String) extraInfo.get("notificationModuleIds"));
                    if( !ArrayUtils.isEmpty(moduleIds) )
                        notificationModuleIds.addAll(Arrays.asList(moduleIds));
                }

                // Settings on the connector win; when none of its three flags is set, the target
                // lane supplies the flag, a missing message and, only if none were found above,
                // the module ids.
                if( !notifyUsers && source.getLane() != target.getLane() ) {
                    Lane targetLane = target.getLane();
                    notifyUsers = targetLane.notifyUsers();
                    notificationMessage = StringUtils.defaultIfEmpty(notificationMessage, targetLane.getNotificationMessage());
                    if( notificationModuleIds.isEmpty() )
                        notificationModuleIds.addAll(targetLane.getNotificationModuleIds());
                }

                // The default template is applied only when users are notified and no message was
                // set.
                if( notifyUsers )
                    notificationMessage = StringUtils.defaultIfEmpty(notificationMessage, "New queued activity: ${activityName} in process ${processInstanceName}");
            }

            notificationModuleIds = makeUnmodifiable(notificationModuleIds);
        }
    }

    public void linkProcess() throws RTXException {

        // Only subprocess targets need a start event: a targetId attribute picks it by uuid,
        // otherwise the first of the linked model's target events is taken, and finding none
        // throws.
        if( "subprocess".equals(target.getType()) ) {

            String startEvent = getAttribute("targetId");

            if( StringUtils.isBlank(startEvent) ) {
                Set startEvents = target.getLinkedProcessModel().getTargetEvents();
                targetStartEvent = !startEvents.isEmpty() ? (Activity) startEvents.iterator().next() : null;
            } else
                targetStartEvent = (Activity) getTarget().getByUUID(startEvent);

            if( targetStartEvent == null )
                throw new RTXException(new StringBuffer("Unable to determine the start event for '").append(this).append("'").toString());
        }
    }

    /**
     * A blank own name falls back to the target activity's name.
     */
    public String getName() {
        String name = super.getName();
        if( !StringUtils.isBlank(name) )
            return name;
        Activity target = getTarget();
        if( target != null )
            return target.getName();
        return null;
    }

    public String getLabel() {
        return label;
    }

    public String getCondition() {
        return condition;
    }

    public boolean isDefault() {
        return "true".equals(getAttribute("default"));
    }

    public Activity getSource() {
        return source;
    }

    public Activity getTarget() {
        return target;
    }

    public boolean notifyUsers() {
        return notifyUsers;
    }

    public List getNotificationModuleIds() {
        // Prototype connectors always report no modules, whatever postInit computed.
        if( isPrototype() )
            return ListUtils.EMPTY_LIST;
        else
            return notificationModuleIds;
    }

    public String getNotificationMessage() {
        return notificationMessage;
    }

    public boolean webNotification() {

        // For a prototype, a custom or mail flag also counts as web notification; otherwise the
        // embedded flag or the target lane decides, so the target must have a lane.
        if( isPrototype()
            && ("true".equals(getAttribute("customNotification")) || "true".equals(getAttribute("mailNotification"))) )
            return true;

        if( "true".equals(getAttribute("embeddedNotification")) || target.getLane().webNotification() )
            return true;

        return false;
    }

    public boolean mailNotification() {
        // Prototype connectors never send mail.
        if( !isPrototype() && ("true".equals(getAttribute("mailNotification")) || target.getLane().mailNotification()) )
            return true;

        return false;
    }

    public boolean isVirtual() {
        return virtual;
    }

    public Activity getStartEvent() {
        return targetStartEvent;
    }

    public Double getSortNumber() {
        // The "order" attribute is parsed as a number, defaulting to 1000 when empty; "2.5" gives
        // 2.5 and a non-numeric value throws NumberFormatException.
        return new Double(StringUtils.defaultIfEmpty(getAttribute("order"), "1000"));
    }

    public String toString() {
        return new StringBuffer(String.valueOf(getNameAndId())).append("[default:").append(isDefault()).append("][source:").append(getSource()).append("][target:").append(getTarget()).append("]").toString();
    }
}
