package com.cyderex.units.bpm.exceptions;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXService;
import com.cyderex.units.bpm.core.BPHelper;
import com.cyderex.units.bpm.model.Activity;

import java.util.HashMap;
import java.util.Map;

import org.hibernate.Hibernate;

/**
 * This exception is thrown each time an user tries to access an activity instance without the necessary permissions
 */
public class BPPermissionException extends RTXException {
    private static final long serialVersionUID = 1L;
    
    /** The user isn't found, or the credentials are wrong */
    public final static String WRONG_CREDENTIALS = "WRONG_CREDENTIALS";
    
    /** The activity instance assigned to another user or group */
    public final static String ASSIGNED_ACTIVITY = "ASSIGNED_ACTIVITY"; 
    
    /** The activity instance is in completed state */
    public final static String COMPLETED_ACTIVITY = "COMPLETED_ACTIVITY";
    
    /** The activity instance is in aborted state */
    public final static String ABORTED_ACTIVITY = "ABORTED_ACTIVITY";
    
    /** The activity instance is in cancelled state */
    public final static String CANCELLED_ACTIVITY = "CANCELLED_ACTIVITY";
    
    
    /**
     * Expected to hold one of the constants above. This is not checked.
     */
    private String errorType;
    private Object user;
    private Activity activityModel;
    private Object activityInstance;
    private Object activityUser;
    private Object activityGroup;
    
    /**
     * Creates a new Permission Exception
     * @param errorType the exception type (one of the exception constants)
     * @param msg a message
     * @param user a login bean
     * @param activityModel the task model
     * @param activityInstance the task instance
     * @param service the RTXService used
     */
    public BPPermissionException(String errorType, String msg, Object user, Activity activityModel, Object activityInstance, RTXService service) {
        super(msg);
        this.errorType = errorType;
        this.user = user;
        this.activityModel = activityModel;
        this.activityInstance = activityInstance;
        
        // The assigned user and group are resolved here, and all three objects are initialized, so
        // getProperties still works after the persistence session is closed.
        try {
            BPHelper bpHelper = new BPHelper(service);
            this.activityUser = bpHelper.getConnectedObject(activityInstance, "activityInstance2User");
            this.activityGroup = bpHelper.getConnectedObject(activityInstance, "activityInstance2Group");
    
            // ensure the proxied instances are initialized as hibernate virtual objects
            // cannot be accessed after closing a persistence session 
            Hibernate.initialize(activityInstance);
            Hibernate.initialize(activityUser);
            Hibernate.initialize(activityGroup);
            
        } catch (Exception exc) {
            // Any failure is swallowed so that building the exception never fails. activityUser
            // and activityGroup may then be null, or left uninitialized if only the initialization
            // failed.
            return;
        }
    }
    
    /**
     * Returns the exception error type
     */
    public String getErrorType() {
        return errorType;
    }

    
    /**
     * Returns the task model
     */
    public Activity getActivityModel() {
        return activityModel;
    }
    
    /**
     * Returns the properties map associated with the current exception
     */
    public Map getProperties() {
        // A new map is built on every call. The activityUser and activityGroup entries hold null
        // when the lookup in the constructor failed.
        Map props = new HashMap();
        props.put("errorType", getErrorType());
        props.put("user", user);
        props.put("activityInstance", activityInstance);
        props.put("activityModel", getActivityModel());
        props.put("activityUser", activityUser);
        props.put("activityGroup", activityGroup);
        return props;
    }
}
