/*
 * Holds the shared string keys and codes of the BPM units, plus two fixed sets of
 * relationship-role names. The strings cover parameter names, session and context keys, XML
 * namespaces, job group names, activity type, status and policy codes, lock name parts, and
 * entity, attribute and role names. Fields in an interface are implicitly public, static and
 * final, so any class can read them by name or by implementing the interface. The String and long
 * fields are compile-time constants that the compiler copies into every class using them, so
 * changing a value needs those classes rebuilt; the two Set fields are built once, when the
 * interface is initialised. Several values recur across groups, so compare a value only against
 * the constants of the group it came from.
 */
package com.cyderex.units.bpm;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public interface Constants {	
	//
	// Unit parameters and keys
	//	
	public static final String TASK_OID_PARAMETER = "task.oid";
	/**
	 * The stored value has no _KEY suffix, while BPWS_SERVLET_PATH_KEY's value keeps it, so
	 * neither key can be derived from the other by a pattern; use each constant as written.
	 */
	public static final String BPM_SERVLET_PATH_KEY = "BPM_SERVLET_PATH";
	public static final String BPWS_SERVLET_PATH_KEY = "BPWS_SERVLET_PATH_KEY";
	
	/**
	 * "userOids" differs from USER_OID_OUTPUT_PARAMETER's "userOid" by one trailing letter, so the
	 * input and output names must not be mixed up.
	 */
	public static final String USER_OIDS_INPUT_PARAMETER = "userOids";
	/**
	 * Equals IDA_ACT_INST_OID's value "activityInstanceOid", so one string serves as both a
	 * parameter name and an attribute name; editing only one of the two constants makes them
	 * diverge.
	 */
	public static final String ACTIVITY_INSTANCE_INPUT_PARAMETER = "activityInstanceOid";	
	/**
	 * "userOid" and "groupOid" differ in case from IDA_USER_OID "userOID" and IDA_GROUP_OID
	 * "groupOID"; String comparison is case-sensitive, so these are different keys.
	 */
	public static final String USER_OID_OUTPUT_PARAMETER = "userOid";
	public static final String GROUP_OID_OUTPUT_PARAMETER = "groupOid";
	public static final String FALL_BACK_POLICY_PARAMETER = "fallbackPolicy";
	public static final String CANDIDATE_USER_OIDS_PARAMETER = "candidateUserOids";	
	public static final String RESULT_PARAMETER = "result";
	public static final String NOTIFICATION_MSGS_OUTPUT_PARAMETER = "messages";
	/**
	 * The ${activityName} and ${processInstanceName} tokens stay literal text in this constant;
	 * nothing here replaces them with values.
	 */
	public static final String DEFAULT_NOTIFICATION_MESSAGE = "New queued activity: ${activityName} in process ${processInstanceName}";
	
	
	/**
	 * The keys from here through HOME_PAGE_ID_KEY share the com.cyderex.bpm. prefix, as do keys
	 * built from MESSAGE_TO_KEY_PREFIX.
	 */
	public static final String SERVICE_SESSION_KEY = "com.cyderex.bpm.SERVICE_SESSION";	
	/**
	 * "Admin" is a user name and "Administrator" is a group name; they are distinct strings and
	 * matching is exact, so neither stands in for the other.
	 */
	public static final String ADMINISTATOR_USER_NAME = "Admin";
	public static final String ADMINISTATOR_GROUP_NAME = "Administrator";
	public static final String FINAL_FORWARD_KEY = "com.cyderex.bpm.FINAL_FORWARD";
	public static final String IN_SERVICE_ACTIVITY_MODULE_KEY = "com.cyderex.bpm.IN_SERVICE_ACTIVITY_MODULE";	
	public static final String MANAGED_PROCESS_OIDS = "com.cyderex.bpm.MANAGED_PROCESS_OIDS";
	/**
	 * This is a prefix, and the rest of the key is appended to it. For example, the prefix plus
	 * "X" gives com.cyderex.bpm.MESSAGE_TO_X.
	 */
	public static final String MESSAGE_TO_KEY_PREFIX = "com.cyderex.bpm.MESSAGE_TO_";
	public static final String HOME_PAGE_ID_KEY = "com.cyderex.bpm.HOME_PAGE_ID";
	/**
	 * The expression is evaluated at compile time as int arithmetic, 1000 * 100 = 100000, which
	 * fits in an int, so nothing overflows before the value widens to long.
	 */
	public static final long LOCK_MAX_WAIT_TIME = 1000*100;
	/**
	 * A bare file name with no directory part.
	 */
	public static final String UPDATE_SQL_FILE = "update_metadata.sql";
	
	/**
	 * "previousUserOid" and "previousGroupOid" are parameter names; the activity-instance context
	 * uses the separate keys "PU" and "PG", so the two sets are not interchangeable.
	 */
	public static final String PREVIOUS_USER_INPUT_PARAMETER = "previousUserOid";
	public static final String PREVIOUS_GROUP_INPUT_PARAMETER = "previousGroupOid";	
		
	//
	// BPM Graph & BPWS XML Namespaces
	//
	public static final String GRAPH_NS = "http://www.cyderex.com/2006/WebML/Graph";
	/**
	 * Namespace URIs are matched character for character as identifiers under XML Namespaces
	 * rules, so these strings must not be reformatted or normalised.
	 */
	public static final String BPWS_NS = "http://www.webml.org/webservices/bpm";
	
	//
	// Job Groups
	//
	public static final String BP_START_TIMERS_GROUP = "BP_START_TIMERS_GROUP";        
	/**
	 * Each job group's value equals its own constant name, and all five are distinct, so a job
	 * belongs to exactly one of these groups.
	 */
	public static final String BP_INTERMEDIATE_TIMERS_GROUP = "BP_INTERMEDIATE_TIMERS_GROUP";
	public static final String BP_START_CONDITIONALS_GROUP = "BP_START_CONDITIONALS_GROUP";        
	public static final String BP_INTERMEDIATE_CONDITIONALS_GROUP = "BP_INTERMEDIATE_CONDITIONALS_GROUP";
	public static final String BP_SERVICES_GROUP = "BP_SERVICES_GROUP";	
	//
	// Activity type value constants
	//
	public static final String TYPE_START_EVENT = "startevent";
	/**
	 * The type codes from startevent to catchlink are 29 distinct lowercase strings with no
	 * separators, and comparison is case-sensitive, so "StartEvent" would match none of them.
	 */
	public static final String TYPE_START_MESSAGE = "startmessage";
	public static final String TYPE_START_SIGNAL = "startsignal";
	public static final String TYPE_START_TIMER = "starttimer";
	public static final String TYPE_START_CONDITIONAL = "startconditional";
	public static final String TYPE_END_EVENT = "endevent";
	public static final String TYPE_END_MESSAGE = "endmessage";
	public static final String TYPE_END_SIGNAL = "endsignal";
	public static final String TYPE_END_TERMINATE = "endterminate";
	public static final String TYPE_END_ERROR = "enderror";
	public static final String TYPE_END_CANCEL = "endcancel";
	/**
	 * The value is "intermediate" with no "event" suffix, unlike "startevent" and "endevent", so
	 * it cannot be built by appending "event" to a prefix.
	 */
	public static final String TYPE_INTERMEDIATE_EVENT = "intermediate";
	public static final String TYPE_CATCH_TIMER = "catchtimer";
	public static final String TYPE_CATCH_CONDITIONAL = "catchconditional";
	public static final String TYPE_CATCH_CANCEL = "catchcancel";
	public static final String TYPE_THROW_SIGNAL = "throwsignal";
	public static final String TYPE_THROW_MESSAGE = "throwmessage";
	public static final String TYPE_CATCH_SIGNAL = "catchsignal";
	public static final String TYPE_CATCH_MESSAGE = "catchmessage";
	public static final String TYPE_CATCH_ERROR = "catcherror";
	/**
	 * Five gateway codes; "exclusiveeventgateway" contains "exclusive" and "gateway" but is a
	 * separate value from "exclusivegateway".
	 */
	public static final String TYPE_EXCLUSIVE_GATEWAY = "exclusivegateway";
	public static final String TYPE_INCLUSIVE_GATEWAY = "inclusivegateway";
	public static final String TYPE_PARALLEL_GATEWAY = "parallelgateway";
	public static final String TYPE_EXCLUSIVE_EVENT_GATEWAY = "exclusiveeventgateway";
	public static final String TYPE_COMPLEX_GATEWAY = "complexgateway";
	public static final String TYPE_TASK = "task";
	public static final String TYPE_SUBPROCESS = "subprocess";
	public static final String TYPE_THROW_LINK = "throwlink";
	public static final String TYPE_CATCH_LINK = "catchlink";

	//
	// Sequence flow conditions
	//
	public static final String COND_LINKED_PROCESS = "linkedprocess";
	/**
	 * Together with COND_LINKED_PROCESS and COND_MESSAGE_FLOW, these are three distinct condition
	 * codes.
	 */
	public static final String COND_CATCH_EVENT = "catchevent";
	public static final String COND_MESSAGE_FLOW = "messageflow";
	
	//
	// Process and activity instance status values
	//
	public static final String STATUS_READY = "ready";
	/**
	 * Five status values, spelled "cancelled" with a double l. Each has a matching
	 * activity-instance timestamp attribute below (READY_SINCE, ACTIVE_SINCE, COMPLETED_AT,
	 * ABORTED_AT, CANCELLED_AT), while process instances have timestamp attributes for every
	 * status except ready.
	 */
	public static final String STATUS_ACTIVE = "active";
	public static final String STATUS_COMPLETED = "completed";
	public static final String STATUS_ABORTED = "aborted";
	public static final String STATUS_CANCELLED = "cancelled";

	
	//
	// Activity type execution values
	//
	public static final String EXEC_SERVICE = "service";
	/**
	 * Three execution codes, distinct from one another and from every type code above.
	 */
	public static final String EXEC_USER = "user";
	public static final String EXEC_MANUAL = "manual";
		
	//
	// User Task Distribution Policies
	//
	public static final String DISTRIBUTION_POLICY_DEFAULT = "default";
	/**
	 * "offerToAll" is also RELEASE_POLICY_OFFER_TO_ALL's value, just as "default" and "custom"
	 * recur as rollback policy values, so a bare string alone does not show which policy kind it
	 * belongs to.
	 */
	public static final String DISTRIBUTION_POLICY_OFFER_TO_ALL = "offerToAll";
	public static final String DISTRIBUTION_POLICY_PREVIOUS_GROUP = "previousGroup";
	public static final String DISTRIBUTION_POLICY_PREVIOUS_USER = "previousUser";
	public static final String DISTRIBUTION_POLICY_BALANCED = "balanced";
	/**
	 * Same value as ROLLBACK_POLICY_CUSTOM.
	 */
	public static final String DISTRIBUTION_POLICY_CUSTOM = "custom";
	
	//
	// User Task Release Policies
	//
	public static final String RELEASE_POLICY_NONE = "none";
	public static final String RELEASE_POLICY_RESET = "reset";
	public static final String RELEASE_POLICY_OFFER_TO_ALL = "offerToAll";
	public static final String RELEASE_POLICY_OFFER_TO_GROUP = "offerToGroup";
	/**
	 * Written "reDistribute" with a capital D; an exact match is needed, so "redistribute" would
	 * not match.
	 */
	public static final String RELEASE_POLICY_REDISTRIBUTE = "reDistribute";
	
	//
	// User Task Rollback Policies
	//
	public static final String ROLLBACK_POLICY_DEFAULT = "default";
	/**
	 * "default" here and DISTRIBUTION_POLICY_DEFAULT are equal strings, so the two constants
	 * cannot be told apart by value.
	 */
	public static final String ROLLBACK_POLICY_CUSTOM = "custom";
	
	//
	// Application lock prefixes
	//
	public static final String LOCK_PROCESS_PREFIX = "PROCESS_";
	/**
	 * Used as prefixes; joining one with a suffix gives a full lock name, for example "MESSAGE_"
	 * plus "x" gives "MESSAGE_x".
	 */
	public static final String LOCK_MESSAGE_PREFIX = "MESSAGE_";
	public static final String LOCK_SIGNAL_PREFIX = "SIGNAL_";
	/**
	 * Ends in an underscore like the three prefixes above, even though its constant name lacks
	 * PREFIX.
	 */
	public static final String LOCK_VERIFY_CONDITION = "VERIFY_CONDITION_";
	/**
	 * A complete lock name with no trailing underscore, unlike the prefixes above.
	 */
	public static final String LOCK_UPDATE_METADATA = "UPDATE_METADATA";
	
	//
	// Activity Instance context keys
	//
	public static final String ACT_INST_CTX_PREVIOUS_USER_OID = "PU";
	/**
	 * The four context keys PU, PG, PS and PTS are distinct, and any new context key must differ
	 * from them all so that entries do not overwrite each other.
	 */
	public static final String ACT_INST_CTX_PREVIOUS_GROUP_OID = "PG";
	public static final String ACT_INST_CTX_PREVIOUS_STATUS = "PS";
	public static final String ACT_INST_CTX_PREVIOUS_TIMESTAMP = "PTS";
	
	//
	// Bean attribute names
	//
	public static final String UUID_ATTR_NAME = "uuid";
	
	//
	// Entity attributes
	//
	public static final String IDA_ACT_INST_ABORTED_AT = "activityInstanceAbortedTimestamp";
	/**
	 * Activity-instance attribute values all begin with "activityInstance", but the constant
	 * suffixes (AT, SINCE) do not appear in the values, which end in "Timestamp".
	 */
	public static final String IDA_ACT_INST_ACTIVE_SINCE = "activityInstanceActiveTimestamp";
	public static final String IDA_ACT_INST_CANCELLED_AT = "activityInstanceCancelledTimestamp";
	public static final String IDA_ACT_INST_COMPLETED_AT = "activityInstanceCompletedTimestamp";
	public static final String IDA_ACT_INST_CONTEXT = "activityInstanceContext";
	public static final String IDA_ACT_INST_EVENT_ID = "activityInstanceEventId";
	public static final String IDA_ACT_INST_NAME = "activityInstanceName";
	public static final String IDA_ACT_INST_OID = "activityInstanceOid";
	public static final String IDA_ACT_INST_READY_SINCE = "activityInstanceReadyTimestamp";
	public static final String IDA_ACT_INST_ROLLBACKABLE = "activityInstanceRollbackable";
	public static final String IDA_ACT_INST_STATUS = "activityInstanceStatus";
	public static final String IDA_ACT_INST_WORKED_AT = "activityInstanceLastTimestamp";
	public static final String IDA_ACT_TYPE_CODE = "activityTypeCode";
	public static final String IDA_ACT_TYPE_DEFAULT_INST_NAME = "activityTypeDefaultInstanceName";
	public static final String IDA_ACT_TYPE_DESCR = "activityTypeDescription";
	public static final String IDA_ACT_TYPE_EXECUTION = "activityTypeExecution";
	public static final String IDA_ACT_TYPE_ID = "activityTypeId";
	public static final String IDA_ACT_TYPE_NAME = "activityTypeName";
	public static final String IDA_ACT_TYPE_OID = "activityTypeOid";
	public static final String IDA_ACT_TYPE_SORT_NUMBER = "activityTypeSortNumber";
	public static final String IDA_ACT_TYPE_TYPE = "activityTypeType";
	public static final String IDA_ACT_TYPE_UUID = "activityTypeUUID";
	public static final String IDA_ATTACHMENT_FILE = "attachmentFile";
	public static final String IDA_ATTACHMENT_OID = "attachmentOid";
	public static final String IDA_ATTACHMENT_TIMESTAMP = "attachmentTimestamp";
	public static final String IDA_ATTACHMENT_TITLE = "attachmentTitle";
	public static final String IDA_GROUP_GROUP_NAME = "groupName";
	/**
	 * User, group and module ids use an upper-case "OID" in their values, while the other entities
	 * use "Oid"; copy the value exactly when adding a similar attribute.
	 */
	public static final String IDA_GROUP_OID = "groupOID";
	public static final String IDA_LOCK_LOCK_NAME = "lockName";
	public static final String IDA_LOCK_TIMESTAMP = "lockTimestamp";
	public static final String IDA_MODULE_MODULE_ID = "moduleID";
	public static final String IDA_MODULE_MODULE_NAME = "moduleName";
	public static final String IDA_MODULE_OID = "moduleOID";
	public static final String IDA_NOTE_OID = "noteOid";
	public static final String IDA_NOTE_TEXT = "noteText";
	public static final String IDA_NOTE_TIMESTAMP = "noteTimestamp";
	public static final String IDA_NOTIFICATION_MESSAGE = "notificationMessage";
	public static final String IDA_NOTIFICATION_OID = "notificationOid";
	public static final String IDA_NOTIFICATION_READ = "notificationRead";
	public static final String IDA_PAR_INST_CURRENT = "parameterInstanceCurrent";
	public static final String IDA_PAR_INST_OID = "parameterInstanceOid";
	public static final String IDA_PAR_INST_TIMESTAMP = "parameterInstanceTimestamp";
	public static final String IDA_PAR_INST_VALUE = "parameterInstanceValue";
	public static final String IDA_PAR_TYPE_DESCR = "parameterTypeDescription";
	public static final String IDA_PAR_TYPE_NAME = "parameterTypeName";
	public static final String IDA_PAR_TYPE_OID = "parameterTypeOid";
	public static final String IDA_PAR_TYPE_TYPE = "parameterTypeType";
	public static final String IDA_PROCESS_CODE = "processCode";
	public static final String IDA_PROCESS_DEFAULT_INST_NAME = "processDefaultInstanceName";
	public static final String IDA_PROCESS_DESCR = "processDescription";
	public static final String IDA_PROCESS_INST_ABORTED_AT = "processInstanceAbortedTimestamp";
	public static final String IDA_PROCESS_INST_ACTIVE_SINCE = "processInstanceActiveTimestamp";
	public static final String IDA_PROCESS_INST_CANCELLED_AT = "processInstanceCancelledTimestamp";
	public static final String IDA_PROCESS_INST_COMPLETED_AT = "processInstanceCompletedTimestamp";
	public static final String IDA_PROCESS_INST_NAME = "processInstanceName";
	public static final String IDA_PROCESS_INST_OID = "processInstanceOid";
	public static final String IDA_PROCESS_INST_STATUS = "processInstanceStatus";
	public static final String IDA_PROCESS_INST_SUB_PROCESS_INDEX = "processInstanceSubProcessIndex";
	public static final String IDA_PROCESS_NAME = "processName";
	public static final String IDA_PROCESS_OID = "processOid";
	public static final String IDA_PROCESS_UUID = "processUUID";
	public static final String IDA_PROCESS_VERSION = "processVersion";
	public static final String IDA_SEQUENCE_FLOW_COND = "sequenceFlowCondition";
	public static final String IDA_SEQUENCE_FLOW_DEFAULT = "sequenceFlowDefault";
	public static final String IDA_SEQUENCE_FLOW_LABEL = "sequenceFlowLabel";
	public static final String IDA_SEQUENCE_FLOW_OID = "sequenceFlowOid";
	public static final String IDA_SEQUENCE_FLOW_SORT_NUMBER = "sequenceFlowSortNumber";
	/**
	 * "email" and "password" carry no entity prefix, unlike "userName" and "userOID".
	 */
	public static final String IDA_USER_EMAIL = "email";
	public static final String IDA_USER_OID = "userOID";
	public static final String IDA_USER_PASSWORD = "password";
	public static final String IDA_USER_USER_NAME = "userName";
	
	//
	// Entity names
	//
	public static final String IDE_ACTIVITY_INSTANCE = "ActivityInstance";
	/**
	 * Entity names start with a capital letter, whereas attribute values start with a lower-case
	 * letter.
	 */
	public static final String IDE_ACTIVITY_TYPE = "ActivityType";
	public static final String IDE_ATTACHMENT = "Attachment";
	public static final String IDE_GROUP = "Group";
	public static final String IDE_LOCK = "Lock";
	public static final String IDE_MODULE = "Module";
	public static final String IDE_NOTE = "Note";
	public static final String IDE_NOTIFICATION = "Notification";
	public static final String IDE_PARAMETER_INSTANCE = "ParameterInstance";
	public static final String IDE_PARAMETER_TYPE = "ParameterType";
	public static final String IDE_PROCESS = "Process";
	public static final String IDE_PROCESS_INSTANCE = "ProcessInstance";
	public static final String IDE_SEQUENCE_FLOW = "SequenceFlow";
	public static final String IDE_USER = "User";
	
	//
	// Relationship roles
	//
	public static final String IDR_ACT_INST_2_ACT_TYPE = "activityInstance2ActivityType";
	public static final String IDR_ACT_INST_2_CANDIDATE_USERS = "activityInstance2CandidateUsers";
	public static final String IDR_ACT_INST_2_GROUP = "activityInstance2Group";
	public static final String IDR_ACT_INST_2_NOTES = "activityInstance2Notes";
	public static final String IDR_ACT_INST_2_NOTIFICATIONS = "activityInstance2Notifications";
	public static final String IDR_ACT_INST_2_PAR_INSTANCES = "activityInstance2ParameterInstances";
	public static final String IDR_ACT_INST_2_PROCESS_INST = "activityInstance2ProcessInstance";
	public static final String IDR_ACT_INST_2_USER = "activityInstance2User";
	public static final String IDR_ACT_TYPE_2_ACT_INSTANCES = "activityType2ActivityInstances";
	public static final String IDR_ACT_TYPE_2_GROUPS = "activityType2Groups";
	public static final String IDR_ACT_TYPE_2_PROCESS = "activityType2Process";
	public static final String IDR_ATTACHMENT_2_PROCESS_INSTANCES = "attachment2ProcessInstances";
	public static final String IDR_ATTACHMENT_2_USER = "attachment2User";
	public static final String IDR_CANDIDATE_USER_2_ACT_INSTANCES = "candidateUser2ActivityInstances";
	/**
	 * These four role values begin with a capital letter, like "User2Group" and "Module2Group",
	 * while most other role values start in lower case.
	 */
	public static final String IDR_DEFAULT_GROUP_2_USERS = "DefaultGroup2User";
	public static final String IDR_DEFAULT_MODULE_2_GROUPS = "DefaultModule2Group";
	public static final String IDR_GROUP_2_ACT_INSTANCES = "group2ActivityInstances";
	public static final String IDR_GROUP_2_ACT_TYPES = "group2ActivityTypes";
	public static final String IDR_GROUP_2_DEFAULT_MODULE = "Group2DefaultModule";
	public static final String IDR_GROUP_2_MODULES = "Group2Module";
	public static final String IDR_GROUP_2_USERS = "Group2User";
	public static final String IDR_MODULE_2_GROUPS = "Module2Group";
	public static final String IDR_NEXT_ACT_INST_2_NOTES = "nextActivityInstance2Notes";
	public static final String IDR_NEXT_ACT_INST_2_PREV_ACT_INSTANCES = "nextActivityInstance2PreviousActivityInstances";
	public static final String IDR_NEXT_ACT_TYPE_2_PREV_SEQUENCE_FLOWS = "nextActivityType2PreviousSequenceFlows";
	public static final String IDR_NEXT_SEQUENCE_FLOW_2_PREV_ACT_TYPE = "nextSequenceFlow2PreviousActivityType";
	public static final String IDR_NOTE_2_ACT_INSTANCES = "note2ActivityInstances";
	public static final String IDR_NOTE_2_NEXT_ACT_INST = "note2NextActivityInstance";
	public static final String IDR_NOTE_2_PROCESS_INSTANCES = "note2ProcessInstances";
	public static final String IDR_NOTE_2_USER = "note2User";
	public static final String IDR_NOTIFICATION_2_ACT_INST = "notification2ActivityInstance";
	public static final String IDR_NOTIFICATION_2_USERS = "notification2Users";
	public static final String IDR_PARENT_PROCESS_INST_2_SUBPROCESS_INSTANCES = "parentProcessInstance2SubprocessInstances";
	public static final String IDR_PAR_INST_2_ACT_INST = "parameterInstance2ActivityInstance";
	public static final String IDR_PAR_INST_2_PAR_TYPE = "parameterInstance2ParameterType";
	public static final String IDR_PAR_INST_2_PROCESS_INST = "parameterInstance2ProcessInstance";
	public static final String IDR_PAR_TYPE_2_PAR_INSTANCES = "parameterType2ParameterInstances";
	public static final String IDR_PAR_TYPE_2_PROCESS = "parameterType2Process";
	public static final String IDR_PREV_ACT_INST_2_NEXT_ACT_INSTANCES = "previousActivityInstance2NextActivityInstances";
	public static final String IDR_PREV_ACT_TYPE_2_NEXT_SEQUENCE_FLOWS = "previousActivityType2NextSequenceFlows";
	public static final String IDR_PREV_SEQUENCE_FLOW_2_NEXT_ACT_TYPE = "previousSequenceFlow2NextActivityType";
	public static final String IDR_PROCESS_2_ACT_TYPES = "process2ActivityTypes";
	public static final String IDR_PROCESS_2_PAR_TYPES = "process2ParameterTypes";
	public static final String IDR_PROCESS_2_PROCESS_INSTANCES = "process2ProcessInstances";
	public static final String IDR_PROCESS_INST_2_ACT_INSTANCES = "processInstance2ActivityInstances";
	public static final String IDR_PROCESS_INST_2_ATTACHMENTS = "processInstance2Attachments";
	public static final String IDR_PROCESS_INST_2_NOTES = "processInstance2Notes";
	public static final String IDR_PROCESS_INST_2_PAR_INSTANCES = "processInstance2ParameterInstances";
	public static final String IDR_PROCESS_INST_2_PROCESS = "processInstance2Process";
	public static final String IDR_SUBPROCESS_INST_2_PARENT_PROCESS_INST = "subprocessInstance2ParentProcessInstance";
	public static final String IDR_USER_2_ACT_INSTANCES = "user2ActivityInstances";
	public static final String IDR_USER_2_ATTACHMENTS = "user2Attachments";
	public static final String IDR_USER_2_DEFAULT_GROUP = "User2DefaultGroup";
	public static final String IDR_USER_2_GROUPS = "User2Group";
	public static final String IDR_USER_2_NOTES = "user2Notes";
	public static final String IDR_USER_2_NOTIFICATIONS = "user2Notifications";
	/**
	 * A raw Set holding 10 role-name strings. It wraps a HashSet in Collections.unmodifiableSet,
	 * so iteration order is unspecified and add or remove throws UnsupportedOperationException;
	 * look members up with contains.
	 */
	public static final Set PROCESS_CASCADE_DELETE_ROLES = Collections.unmodifiableSet(new HashSet(Arrays.asList(
			new String[] {IDR_PROCESS_2_ACT_TYPES, IDR_PROCESS_2_PAR_TYPES, IDR_PROCESS_2_PROCESS_INSTANCES,
					IDR_NEXT_ACT_TYPE_2_PREV_SEQUENCE_FLOWS, IDR_PROCESS_INST_2_ACT_INSTANCES, 
					IDR_PROCESS_INST_2_ATTACHMENTS, IDR_PROCESS_INST_2_NOTES,
					IDR_PROCESS_INST_2_PAR_INSTANCES, IDR_ACT_INST_2_NOTES,
					IDR_ACT_INST_2_NOTIFICATIONS}
	)));
	/**
	 * Holds 6 role names, and each of them is also in PROCESS_CASCADE_DELETE_ROLES, which adds
	 * four more: process2ActivityTypes, process2ParameterTypes, process2ProcessInstances and
	 * nextActivityType2PreviousSequenceFlows. Editing one set without the other breaks this subset
	 * relation.
	 */
	public static final Set PROCESS_INSTANCE_CASCADE_DELETE_ROLES = Collections.unmodifiableSet(new HashSet(Arrays.asList(new String[] { IDR_PROCESS_INST_2_ACT_INSTANCES,
			IDR_PROCESS_INST_2_ATTACHMENTS, IDR_PROCESS_INST_2_NOTES,
			IDR_PROCESS_INST_2_PAR_INSTANCES, IDR_ACT_INST_2_NOTES, IDR_ACT_INST_2_NOTIFICATIONS}))); 			  
}
