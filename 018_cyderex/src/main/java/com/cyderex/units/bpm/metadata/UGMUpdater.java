/*
 * Synchronises user, group and module records with a business-process model: it creates missing
 * groups for lane roles, modules for lane site views and activities, optional test users, and the
 * links between them. Entities or roles that the model service flags as a "view" are not written
 * through Hibernate. Instead, their new or changed beans are tracked in createdObjects and
 * modifiedObjects, and their links are queued as ConnectInfo, so getUpdateSQL can later render
 * them as INSERT, UPDATE and DELETE text. Writable entities are saved on the session directly.
 * init must run before the other public methods, since it builds the name and id caches and the
 * tracking sets they all use.
 */
package com.cyderex.units.bpm.metadata;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXService;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.db.HibernateService;
import com.cyderex.units.bpm.core.BPHelper;
import com.cyderex.units.bpm.model.Activity;
import com.cyderex.units.bpm.model.Lane;
import com.cyderex.units.bpm.model.Role;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.SetUtils;
import org.apache.commons.collections.map.MultiValueMap;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.hibernate.Session;
import org.hibernate.dialect.Dialect;
import org.hibernate.mapping.Column;
import org.hibernate.mapping.PersistentClass;
import org.hibernate.mapping.Property;

public class UGMUpdater extends
		BPHelper {

	private final Session session;
	private final boolean createTestUsers;
	private final int usersPerLane;
	/**
	 * Each view flag is true when the model marks that entity as a view; such entities get their
	 * OIDs assigned here and are emitted as SQL rather than saved.
	 */
	private final boolean userView;
	private final boolean groupView;
	private final boolean moduleView;

	/**
	 * Position in sampleNames for generated users, shared across all roles, so each role continues
	 * where the previous one stopped.
	 */
	private int userIndex=0;
	/**
	 * Names read from SampleNames.txt, minus those already taken by stored users.
	 */
	private List sampleNames;
	private Map usersByName;
	private Map rolesByName;
	private Map modulesById;
	/**
	 * Next OID to hand out for view entities; init sets each to the stored maximum plus one, e.g.
	 * a maximum of 41 gives 42, or 1 when the table is empty.
	 */
	private long userMaxOid=1;
	private long groupMaxOid=1;
	private long moduleMaxOid=1;
	/**
	 * Beans made during this run; getUpdateSQL emits an INSERT for them, while modifiedObjects
	 * (existing beans whose attributes changed) get an UPDATE.
	 */
	private Set createdObjects;
	private Set modifiedObjects;
	/**
	 * Links that were not applied to the beans because a view is involved, kept for getUpdateSQL.
	 */
	private Set connections;
	private Set disconnections;

	/**
	 * Type names whose values must be written as quoted, escaped SQL literals; values of any other
	 * type are written with toString.
	 */
	private static final Set QUOTED_TYPES = new HashSet();
	
	static{
		QUOTED_TYPES.add("string");
		QUOTED_TYPES.add("date");
		QUOTED_TYPES.add("time");
		QUOTED_TYPES.add("timestamp");
	}
	
	

	public UGMUpdater(Session session, boolean createTestUsers,
			int usersPerLane, RTXService rtx) throws RTXException {
		super(rtx);
		this.session = session;
		this.createTestUsers = createTestUsers;
		this.usersPerLane = usersPerLane;
		// An entity counts as a view when its model property "view" is exactly "true".
		this.userView = !isModifiableEntity("User");
		this.groupView = !isModifiableEntity("Group");
		this.moduleView = !isModifiableEntity("Module");

	}

	/**
	 * Recreating the tracking sets discards any queued work from an earlier call. Groups are keyed
	 * by groupName and modules by moduleID; on a duplicate key the last loaded row wins.
	 */
	public void init() throws RTXException {
		this.createdObjects = new HashSet();
		this.modifiedObjects = new HashSet();
		this.connections = new HashSet();
		this.disconnections = new HashSet();

		this.rolesByName = new HashMap();
		List list=session.createQuery(
				new StringBuffer().append("from ").append(
						getEntityClassName("Group")).toString()).list();
		for(Iterator it = list.iterator();it.hasNext();){
			Object group = it.next();
			this.rolesByName.put(getAttributeValue(group, "groupName"),
					group);
		}

		this.modulesById = new HashMap();
		list=session.createQuery(
				new StringBuffer().append("from ").append(
						getEntityClassName("Module")).toString()).list();
		for(Iterator it = list.iterator();it.hasNext();){
			Object module = it.next();
			this.modulesById.put(getAttributeValue(module, "moduleID"),
					module);
		}

		this.sampleNames = new ArrayList();
		// Stored users are only loaded, and usersByName only created, when createTestUsers is set;
		// createUsers and the admin block of createAdministration read usersByName.
		if (this.createTestUsers) {
			InputStream in = null;
			try {
				in = getClass()
						.getResourceAsStream(
								"SampleNames.txt");
				try {
					// readLines gives one list entry per line of the resource.
					sampleNames.addAll(IOUtils.readLines(in));
					String query = new StringBuffer().append(
							"from ").append(
							getEntityClassName("User"))
							.toString();
					this.usersByName = new HashMap();
					for (Iterator it=session.createQuery(query).list().iterator();it.hasNext();) {
						Object user = it.next();
						Object name = getAttributeValue(user,
								"userName");
						// Names of stored users are removed so generated users take unused sample
						// names first; the stored beans remain reachable through usersByName.
						sampleNames.remove(name);
						this.usersByName.put(name, user);
					}
				} catch (IOException e) {
				}
			} finally {
				IOUtils.closeQuietly(in);
			}
			
			if(userView){
				Number value = (Number)session.createQuery(
						new StringBuffer()
						.append("select max(u.")
						.append(ms.getAttributeFieldName("userOID"))
						.append(") from ")
						.append(ms.getEntityClassName("User"))
						.append(" u").toString()).uniqueResult();
				// max returns null on an empty table, so the counter then starts at 1.
				userMaxOid = value!=null?value.longValue()+1:1;
			}
		}

		if(groupView){
			Number value = (Number)session.createQuery(
					new StringBuffer()
					.append("select max(g.")
					.append(ms.getAttributeFieldName("groupOID"))
					.append(") from ")
					.append(ms.getEntityClassName("Group"))
					.append(" g").toString()).uniqueResult();
			groupMaxOid = value!=null?value.longValue()+1:1;
		}

		if(moduleView){
			Number value = (Number)session.createQuery(
					new StringBuffer()
					.append("select max(m.")
					.append(ms.getAttributeFieldName("moduleOID"))
					.append(") from ")
					.append(ms.getEntityClassName("Module"))
					.append(" m").toString()).uniqueResult();
			moduleMaxOid = value!=null?value.longValue()+1:1;
		}
	}

	// ------------------------------------------------------------------------
	// User & Group creation
	// ------------------------------------------------------------------------
	public void createUsers(Set roles) throws RTXException {
		// For each role the group is looked up by name in the cache. Roles with explicit test
		// users get exactly those; every other role is topped up to usersPerLane generated users.
		for (Iterator it = roles.iterator(); it.hasNext();) {
			Role roleModel = (Role) it.next();
			Object group = this.rolesByName.get(roleModel.getName());

			/*
			 * Create test users
			 */
			final List testUsers = roleModel.getTestUsers();
			if (!testUsers.isEmpty()) {
				for (Iterator it2 = roleModel.getTestUsers().iterator(); it2
						.hasNext();) {
					Role.TestUser testUser = (Role.TestUser) it2.next();
					// Existing users are reused by name, so a rerun updates their password and
					// email instead of creating duplicates.
					Object user = this.usersByName.get(testUser.name);
					if (user == null) {
						user = BeanHelper.newInstance(ms
								.getEntityClass("User"),
								service);
						this.usersByName.put(testUser.name, user);
						if(userView){
							setAttributeValue(user, 
									"userOID", 
									getTypedValue(new Long(userMaxOid++), 
											"userOID"));
						}
						createdObjects.add(user);
					}
					
					boolean modified = changeAttributeValue(user, "userName",
							testUser.name);
					modified |= changeAttributeValue(user, "password",
							testUser.password);
					modified |= changeAttributeValue(user, "email",
							testUser.email);

					// Only beans that existed before this run are marked modified; new ones are
					// written in full by their INSERT.
					if (!createdObjects.contains(user) && modified) {
						modifiedObjects.add(user);
					}

					// The user becomes both default-group user and member; both go through
					// connect, which queues the link when a view is involved.
					connect(user, group, "User2DefaultGroup", true);
					connect(user, group, "User2Group", true);
					
					// Writable users are saved now; view users wait for getUpdateSQL.
					if(!userView){
						session.saveOrUpdate(user);
					}

				}
				// Roles with explicit test users never receive generated users.
				continue;
			}

			/*
			 * Create additional test users
			 */
			Set users=new HashSet(getConnectedObjects(group, "Group2User"));
			if(users.isEmpty()){
				users.addAll(getConnectedObjects(group, "DefaultGroup2User"));
			}
			// users is a copy that the loop never changes, so the loop runs usersPerLane minus the
			// existing count times, and not at all when that is zero or negative; e.g.
			// usersPerLane 3 with one existing member creates two users.
			for (int i = 0; i < usersPerLane - users.size(); i++) {
				String userName="";
				if(!sampleNames.isEmpty()){
					// Sample names are cycled: past the end, userIndex wraps to 0, so a name
					// already handed out resolves to the same bean in usersByName and is relinked
					// to this role's group. Without sample names, users are named TestUser1,
					// TestUser2 and so on, counting on from userIndex.
					if(userIndex>=sampleNames.size()){
						userIndex=0;
					}
					userName = (String) sampleNames.get(userIndex);
					userIndex++;
				}else{
					userName = new StringBuffer().append("TestUser")
							.append(userIndex+1).toString();
					userIndex++;
				}
				Object user = this.usersByName.get(userName);
				if (user == null) {
					user = BeanHelper.newInstance(ms.getEntityClass("User"),
							service);
					if(userView){
						setAttributeValue(user, 
								"userOID", 
								getTypedValue(new Long(userMaxOid++), 
										"userOID"));
					}
					this.usersByName.put(userName, user);
					createdObjects.add(user);
				}
				String domain = StringUtils.remove(roleModel.getName()
						.toLowerCase(), " ");
				String email = new StringBuffer().append(userName).append("@")
						.append(domain).append(".com").toString();
				boolean modified = changeAttributeValue(user, "userName",
						userName);
				modified |= changeAttributeValue(user, "password", userName);
				modified |= changeAttributeValue(user, "email", email);

				if (!createdObjects.contains(user) && modified) {
					modifiedObjects.add(user);
				}

				connect(user, group, "User2DefaultGroup", true);
				connect(user, group, "User2Group", true);
				
				if(!userView){
					session.saveOrUpdate(user);
				}
			}
		}
	}

	/*
	 * Module
	 */
	public void updateGroupsAndModule(Lane lane) throws RTXException {
		/*
		 * Create module
		 */
		String svId = lane.getSiteViewId();
		// One module per lane site view, keyed by its id. It is created only when not cached, but
		// its name is always reset to the lane name plus " SiteView".
		Object module = modulesById.get(svId);
		if (module == null) {
			module = BeanHelper.newInstance(ms.getEntityClass("Module"),
					service);
			setAttributeValue(module, "moduleID", svId);
			this.modulesById.put(svId, module);
			// View modules get the next OID here; writable ones are saved below.
			if(moduleView){
				setAttributeValue(module, 
						"moduleOID", 
						getTypedValue(new Long(moduleMaxOid++), 
								"moduleOID"));
			}
			createdObjects.add(module);
		}

		boolean modified = changeAttributeValue(module, "moduleName",
				new StringBuffer().append(lane.getName()).append(" SiteView")
						.toString());
		if (!createdObjects.contains(module) && modified) {
			modifiedObjects.add(module);
		}
		
		// A writable module is saved whether new or existing; a view module is left for
		// getUpdateSQL.
		if(!moduleView){
			session.saveOrUpdate(module);
		}

		/*
		 * Create groups
		 */
		for (Iterator it = lane.getRoles().iterator(); it.hasNext();) {
			Role roleModel = (Role) it.next();
			
			/*
			 * Create group
			 */
			Object group = rolesByName.get(roleModel.getName());
			// Missing groups are created under the role name and cached, so later lanes sharing
			// the role reuse the same group.
			if (group == null) {
				log.debug(new StringBuffer().append("Create group: ").append(
						roleModel.getName()).toString());
				group = BeanHelper.newInstance(ms.getEntityClass("Group"),
						service);
				setAttributeValue(group, "groupName", roleModel.getName());
				rolesByName.put(roleModel.getName(), group);
				if(groupView){
					setAttributeValue(group, 
							"groupOID", 
							getTypedValue(new Long(groupMaxOid++), 
									"groupOID"));
				}
				createdObjects.add(group);
			}

			/*
			 * Link Group to Module
			 */
			connect(group, module, "Group2Module", true);
			
			// Each writable group is saved and the session flushed once per role.
			if(!groupView){
				session.saveOrUpdate(group);	
				session.flush();
			}

		}

	}

	/*
	 * Auto Modules
	 */
	public void updateGroupsAndModule(Activity activityModel,
			Object activityType) throws RTXException {
		// Service-execution activities get no group links or module. For every other activity, the
		// activity type's group links are replaced by the groups of its lane's roles, and a module
		// for the activity is created if needed and linked to those groups.
		if (activityModel.isServiceExecution()) {
			return;
		}

		// The connected collection can be the bean's live collection, so it is copied before
		// disconnect alters it during the loop.
		Collection oldGroups = new ArrayList(getConnectedObjects(activityType,
				"activityType2Groups"));
		for (Iterator it = oldGroups.iterator(); it.hasNext();) {
			Object oldGroup = it.next();
			disconnect(activityType, oldGroup, "activityType2Groups");
		}

		Set groups = new HashSet();
		Lane laneModel = activityModel.getLane();
		for (Iterator it = laneModel.getRoles().iterator(); it.hasNext();) {
			Role roleModel = (Role) it.next();
			Object group = rolesByName.get(roleModel.getName());
			// Roles with no cached group are skipped; only groups created or loaded earlier are
			// linked.
			if (group != null) {
				groups.add(group);
				connect(activityType, group, "activityType2Groups", true);
				log.debug(new StringBuffer().append("Connect: '").append(
						activityType).append("' to '").append(group).append(
						"'").toString());
				if(!groupView){
					session.update(group);
				}
			}
		}
		session.update(activityType);

		/*
		 * Create Module
		 */
		String moduleId = activityModel.getActivityModuleId();
		// With no module id, no linked group, or for a start event, no module is made; the group
		// links set above remain.
		if (StringUtils.isBlank(moduleId) || groups.isEmpty()
				|| activityModel.isStartEvent()) {
			return;
		}
		
		Object module = this.modulesById.get(moduleId);
		if (module == null) {
			log.debug(new StringBuffer().append("Create module for activity : ")
					.append(moduleId).toString());
			
			module = BeanHelper.newInstance(ms.getEntityClass("Module"),
					service);
			setAttributeValue(module, "moduleID", moduleId);
			// Unlike lane modules, the name is only set on creation, so an existing module keeps
			// its name.
			setAttributeValue(module, "moduleName", activityModel.getName());
			// A view module gets the next OID; a writable module is saved at once, before the
			// links below are made.
			if(moduleView){
				setAttributeValue(module, 
						"moduleOID", 
						getTypedValue(new Long(moduleMaxOid++), 
								"moduleOID"));
			}else{
				session.save(module);
			}
			this.modulesById.put(moduleId, module);
			createdObjects.add(module);
		}
		
		for (Iterator it = groups.iterator(); it.hasNext();) {
			Object group = it.next();
			connect(group, module, "Group2Module", true);
		}
		
		session.flush();
	}

	/**
	 * Collects, for each role, the modules of every automatic lane (neither manual nor service)
	 * across all processes whose site view has a cached module.
	 */
	public void updateGroupDefaultModules() throws RTXException {
		MultiValueMap roleModules = new MultiValueMap();
		for (Iterator it = bpManager.getBPModel().getProcesses().iterator(); it
				.hasNext();) {
			com.cyderex.units.bpm.model.Process processModel = (com.cyderex.units.bpm.model.Process) it
					.next();
			for (Iterator it2 = processModel.getLanes().iterator(); it2
					.hasNext();) {
				Lane laneModel = (Lane) it2.next();
				if (!laneModel.isManual() && !laneModel.isService()) {
					Object module = this.modulesById.get(laneModel
							.getSiteViewId());
					if (module != null) {
						for (Iterator it3 = laneModel.getRoles().iterator(); it3
								.hasNext();) {
							roleModules.put(it3.next(), module);
						}
					}
				}
			}
		}
		for (Iterator it = roleModules.keySet().iterator(); it.hasNext();) {
			Role role = (Role) it.next();
			// MultiValueMap keeps duplicates, so the modules go into a set. A role gets a default
			// module only when all its lanes map to one module: two lanes on the same site view
			// give one module and a link, while two site views give none.
			Collection modules = new HashSet(roleModules.getCollection(role));
			if (modules.size() == 1) {
				Object module = modules.iterator().next();
				// Keys are Role objects; the group itself is found by the role name.
				Object group = rolesByName.get(role.getName());
				if(group!=null){
					connect(group, module, "Group2DefaultModule", true);
					if(!groupView){
						session.update(group);
					}
				}
			}
		}
	}

	public void createAdministration() throws RTXException {
		/*
		 * Site View
		 */
		String svId = bpManager.getAdministrationSiteViewId();
		// Nothing is created when the model has no administration site view id.
		if (StringUtils.isBlank(svId)) {
			return;
		}
		/*
		 * Group
		 */
		Object group = this.rolesByName.get("Administrator");
		if (group == null) {
			log.debug(new StringBuffer().append("Create group: ").append(
					"Administrator").toString());
			group = BeanHelper.newInstance(ms.getEntityClass("Group"),
					service);
			setAttributeValue(group, "groupName", "Administrator");
			// A view group gets the next OID; a writable one is saved at once.
			if(groupView){
				setAttributeValue(group, 
						"groupOID", 
						getTypedValue(new Long(groupMaxOid++), 
								"groupOID"));
			}else{
				session.save(group);
			}
			createdObjects.add(group);
			rolesByName.put("Administrator", group);
		}
		
		/*
		 * Module
		 */
		
		String siteViewName = bpManager.getAdministrationSiteViewName();
		Object module = modulesById.get(svId);
		if (module == null) {
			log.debug(new StringBuffer().append("Create module for siteview: ")
					.append(siteViewName).toString());
			
			module = BeanHelper.newInstance(ms.getEntityClass("Module"),
					service);
			if(moduleView){
				setAttributeValue(module, 
						"moduleOID", 
						getTypedValue(new Long(moduleMaxOid++), 
								"moduleOID"));
			}
			this.modulesById.put(svId, module);
			createdObjects.add(module);
		}
		// moduleID and name go through changeAttributeValue, so an existing module is marked
		// modified only when one of them differs.
		boolean modified =  changeAttributeValue(module, 
				"moduleID",
				svId);
		modified |= changeAttributeValue(module, 
				"moduleName",
				siteViewName);

		if (!createdObjects.contains(module) && modified) {
			modifiedObjects.add(module);
		}
		
		if(!moduleView){
			session.saveOrUpdate(module);
		}
		connect(group, module, "Group2DefaultModule", true);
		
		if(!groupView){
			session.update(group);
		}
		
		/*
		 * User
		 */
		if(createTestUsers){
			Collection users = getConnectedObjects(group, "DefaultGroup2User");
			if(users.isEmpty()){
				log.debug(new StringBuffer().append("Create user: ").append(
				"Administrator").toString());
				Object user = BeanHelper.newInstance(ms.getEntityClass("User"),
						service);
				// userOID starts at 100, and for a view user it is replaced below by the next OID.
				// connect runs before that, but ConnectInfo stores the bean itself, so the queued
				// link's key is read in getUpdateSQL, after the OID is set.
				setAttributeValue(user, "userOID", new Integer(100));
				setAttributeValue(user, "userName", "Admin");
				setAttributeValue(user, "password", "Admin");
				setAttributeValue(user, "email", new StringBuffer().append(
						"Admin".toLowerCase()).append("@").append("Administrator").append(
				".com").toString());
				createdObjects.add(user);
				
				connect(user, group, "User2DefaultGroup", true);
				connect(user, group, "User2Group", true);
				
				if(userView){
					setAttributeValue(user, 
							"userOID", 
							getTypedValue(new Long(userMaxOid++), 
									"userOID"));
				}else{
					session.save(user);
				}
				usersByName.put("Admin", user);
			}
		}
		
	}

	/**
	 * Builds the script in a fixed order: rows for view modules, groups and users (users only with
	 * createTestUsers), then link deletions, then link insertions. Entity rows thus come before
	 * the link statements that carry their key values. Cached beans that were neither created nor
	 * modified add nothing.
	 */
	public String getUpdateSQL() throws RTXException {
		StringBuffer sb = new StringBuffer();
		
		if(moduleView){
			for (Iterator it = modulesById.values().iterator(); it.hasNext();) {
				sb.append(getUpdateSQL("Module", it.next()));
			}
		}
		if(groupView){
			for (Iterator it = rolesByName.values().iterator(); it.hasNext();) {
				sb.append(getUpdateSQL("Group", it.next()));
			}	
		}
		if(userView && createTestUsers){
			for (Iterator it = usersByName.values().iterator(); it.hasNext();) {
				sb.append(getUpdateSQL("User", it.next()));
			}
		}
		for (Iterator it = disconnections.iterator(); it.hasNext();) {
			sb.append(getUpdateSQL((ConnectInfo)it.next(), false));
		}
		for (Iterator it = connections.iterator(); it.hasNext();) {
			sb.append(getUpdateSQL((ConnectInfo)it.next(), true));
		}
		return sb.toString();
	}
	
	private String getUpdateSQL(String source, Object entity) throws RTXException {
		
		// Table and dialect come from the Hibernate service of the entity's database.
		HibernateService hbService = HibernateService.get(ms.getDatabaseId(source), service);
		Dialect dialect = hbService.getDialect();
		PersistentClass mapping = hbService.getEntityMapping(source);
		
		StringBuffer sb = new StringBuffer();
		// Created takes precedence over modified. A created bean yields an INSERT of all
		// modifiable attributes; a modified bean yields an UPDATE, e.g. UPDATE T SET c1 = 'x',c2 =
		// 5 WHERE k = 7;
		if(createdObjects.contains(entity)){
			sb.append(new StringBuffer().append("INSERT INTO ")
					.append(getQualifiedTable(mapping, dialect))
					.append(" (").toString());
			// Column and value lists come from two calls to getModifiableAttributeIds. Each keeps
			// the order of ms.getAttributeIds, so names and values line up as long as that order
			// is the same on both calls.
			for (Iterator it2 = getModifiableAttributeIds(source).iterator(); it2.hasNext();) {
				String name = (String) it2.next();
				sb.append(getColumn(mapping, dialect, name));
				if(it2.hasNext()){
					sb.append(',');
				}
			}
			sb.append(") VALUES (");
			for (Iterator it2 = getModifiableAttributeIds(source).iterator(); it2.hasNext();) {
				String name = (String) it2.next();
				Object value = getAttributeValue(entity, name);
				sb.append(decorateValue(value, name, mapping));
				if(it2.hasNext()){
					sb.append(',');
				}
			}
			sb.append(");\n");
		}else if(modifiedObjects.contains(entity)){
			// Only the first key attribute identifies the row; it is removed from the SET list so
			// the key itself is not rewritten.
			String keyId = (String)ms.getKeyAttributeIds(source).get(0);
			sb.append(new StringBuffer().append("UPDATE ")
					.append(getQualifiedTable(mapping, dialect))
					.append(" SET ").toString());
			Set ids = getModifiableAttributeIds(source);
			ids.remove(keyId);
			for (Iterator it2 = ids.iterator(); it2.hasNext();) {
				String name = (String) it2.next();
				sb.append(getColumn(mapping, dialect, name));
				sb.append(" = ");
				sb.append(decorateValue(getAttributeValue(entity, name), name, mapping));
				if(it2.hasNext()){
					sb.append(',');
				}
			}
			sb.append(" WHERE ");
			sb.append(getColumn(mapping, dialect, keyId));
			sb.append(" = ");
			sb.append(decorateValue(getAttributeValue(entity, keyId), keyId, mapping));
			sb.append(";\n");
		}
		
		return sb.toString();
	}
	
	/**
	 * Returns an empty string when the bean graph already matches the requested state. A connect
	 * whose target is already linked, or a disconnect whose target is not linked or is queued to be
	 * connected again, yields no statement.
	 */
	private String getUpdateSQL(ConnectInfo connectionInfo, boolean connect) throws RTXException {
		// For view roles, connect only queues the link, so getConnectedObjects reflects links as
		// loaded, not as queued.
		if(connect){
			if(getConnectedObjects(connectionInfo.source, connectionInfo.roleId).contains(connectionInfo.target)){
				return "";
			}
		}else{
			if(!getConnectedObjects(connectionInfo.source, connectionInfo.roleId).contains(connectionInfo.target)
					|| isQueued(connections, connectionInfo)){
				return "";
			}
		}
		
		StringBuffer sb = new StringBuffer();
		String entityA = ms.getRoleProperty(connectionInfo.roleId, "source");
		String entityB = ms.getRoleProperty(connectionInfo.roleId, "target");
		String idA = (String)ms.getKeyAttributeIds(entityA).get(0);
		String idB = (String)ms.getKeyAttributeIds(entityB).get(0);
		Object valueA = getAttributeValue(connectionInfo.source, idA);
		Object valueB = getAttributeValue(connectionInfo.target, idB);
		
		HibernateService hbService = HibernateService.get(ms.getDatabaseId(connectionInfo.roleId), service);
		Dialect dialect = hbService.getDialect();
		// The link table is found by the mapping name "Rel_" plus the source entity class name,
		// "_to_" and the role field name.
		String relEntityName = new StringBuffer().append("Rel_")
				.append(ms.getEntityClassName(entityA))
				.append("_to_")
				.append(ms.getRoleFieldName(connectionInfo.roleId))
				.toString();
		PersistentClass mapping = hbService.getEntityMappingByName(relEntityName);
		String table = getQualifiedTable(mapping, dialect);
		
		// When both role ends are many, the identifier is composite: its first two columns hold
		// the source and target keys, so links are inserted or deleted as whole rows.
		if("many".equals(ms.getRoleProperty(connectionInfo.roleId, "maxCard")) 
				&& "many".equals(ms.getRoleProperty(ms.getInverseRoleId(connectionInfo.roleId), "maxCard"))){
			Iterator it = mapping.getIdentifier().getColumnIterator();
			Column colA=(Column)it.next();
			Column colB=(Column)it.next();
			
			if(connect){
				sb.append("INSERT INTO ");
				sb.append(table);
				sb.append(" (");
				sb.append(colA.getQuotedName(dialect));
				sb.append(',');
				sb.append(colB.getQuotedName(dialect));
				sb.append(" ) VALUES (");
				// Values are quoted by model attribute type, because the mapping here belongs to
				// the link table, not to the entities.
				sb.append(decorateValue(valueA, idA));
				sb.append(',');
				sb.append(decorateValue(valueB, idB));
				sb.append(')');
			}else{
				sb.append("DELETE FROM ");
				sb.append(table);
				sb.append(" WHERE ");
				sb.append(colA.getQuotedName(dialect));
				sb.append('=');
				sb.append(decorateValue(valueA, idA));
				sb.append(" AND ");
				sb.append(colB.getQuotedName(dialect));
				sb.append('=');
				sb.append(decorateValue(valueB, idB));
			}
		}else{
			// Otherwise the identifier column holds the source key and the first property's column
			// holds the target key. Connecting sets that column; disconnecting sets it to null and
			// leaves the row in place.
			Column colA=(Column)mapping.getIdentifier().getColumnIterator().next();
			Column colB=(Column)((Property)mapping.getPropertyIterator().next()).getColumnIterator().next();
			
			if(connect){
				sb.append("UPDATE ");
				sb.append(table);
				sb.append(" SET ");
				sb.append(colB.getQuotedName(dialect));
				sb.append(" = ");
				sb.append(decorateValue(valueB, idB));
				sb.append(" WHERE ");
				sb.append(colA.getQuotedName(dialect));
				sb.append(" = ");
				sb.append(decorateValue(valueA, idA));
			}else{
				sb.append("UPDATE ");
				sb.append(table);
				sb.append(" SET ");
				sb.append(colB.getQuotedName(dialect));
				sb.append(" = null WHERE ");
				sb.append(colA.getQuotedName(dialect));
				sb.append(" = ");
				sb.append(decorateValue(valueA, idA));
			}
		}
		sb.append(";\n");
		
		return sb.toString();
	}
	
	/**
	 * ConnectInfo does not override equals, so matching is done here field by field on source,
	 * target and role. This lets a DELETE be skipped when the same link is also queued to be
	 * connected.
	 */
	private boolean isQueued(Set queue, ConnectInfo info){
		for (Iterator it = queue.iterator(); it.hasNext();) {
			ConnectInfo other = (ConnectInfo) it.next();
			if (ObjectUtils.equals(other.source, info.source)
					&& ObjectUtils.equals(other.target, info.target)
					&& ObjectUtils.equals(other.roleId, info.roleId)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Keeps an attribute unless its "modifiable" property is exactly "false", so a missing
	 * property counts as modifiable; the order follows ms.getAttributeIds.
	 */
	private Set getModifiableAttributeIds(String entityId){
		Set result = new LinkedHashSet();
		for(Iterator it = ms.getAttributeIds(entityId).iterator();it.hasNext();){
			String attrId = (String) it.next();
			if("false".equals(ms.getAttributeProperty(attrId, "modifiable"))){
				continue;
			}
			result.add(attrId);
		}
		return result;
	}
	
	/**
	 * Null becomes SQL null. Quoting is chosen by the Hibernate type name of the mapped property:
	 * strings, dates, times and timestamps are quoted after escapeSql doubles single quotes, e.g.
	 * O'Brien becomes 'O''Brien'; other values are written raw via toString.
	 */
	private String decorateValue(Object value, String attrId, PersistentClass mapping){
		if(value==null){
			return "null";
		}
		Property prop = mapping.getProperty( ms.getAttributeFieldName(attrId));
		if(QUOTED_TYPES.contains(prop.getType().getName())){
			if("".equals(value)){
				return "''";
			}
			return new StringBuffer().append("'").append(StringEscapeUtils.escapeSql(value.toString())).append("'").toString();	
		}else{
			return value.toString();
		}
	}
	
	/**
	 * Same rules as above, but the type comes from the model attribute property "type" instead of
	 * a Hibernate mapping.
	 */
	private String decorateValue(Object value, String attrId){
		if(value==null){
			return "null";
		}
		if(QUOTED_TYPES.contains(ms.getAttributeProperty(attrId, "type"))){
			if("".equals(value)){
				return "''";
			}
			return new StringBuffer().append("'").append(StringEscapeUtils.escapeSql(value.toString())).append("'").toString();	
		}else{
			return value.toString();
		}
	}
	
	/**
	 * The table name is dialect-quoted and prefixed with the quoted schema only when the mapping
	 * has one.
	 */
	private String getQualifiedTable(PersistentClass mapping, Dialect dialect){
		String schema = mapping.getTable().getSchema();
		if(StringUtils.isEmpty(schema)){
			return mapping.getTable().getQuotedName(dialect);
		}
		return new StringBuffer().append(mapping.getTable().getQuotedSchema(dialect)).append(".")
			.append(mapping.getTable().getQuotedName(dialect)).toString();
	}
	
	/**
	 * Uses the first column of the property that the attribute's field is mapped to.
	 */
	private String getColumn(PersistentClass mapping, Dialect dialect, String attributeId){
		Property prop = mapping.getProperty( ms.getAttributeFieldName(attributeId));
		Column column=(Column)prop.getColumnIterator().next();
		return column.getQuotedName(dialect);
	}
	
	public void connect(Object source, Object target, String roleId,
			boolean updateBothRoles) throws RTXException {
		
		// When the role can be written, super.connect updates the beans; otherwise the link is
		// only queued and the beans stay unchanged.
		if(isModifiableRole(roleId, source, target)){
			super.connect(source, target, roleId, updateBothRoles);
		}else{
			connections.add(new ConnectInfo(source, target, roleId));	
		}
		
	}
	
	public void disconnect(Object source, Object target, String roleId)
			throws RTXException {
		// Same split as connect: beans are updated for writable roles, and the removal is queued
		// otherwise.
		if(isModifiableRole(roleId, source, target)){
			super.disconnect(source, target, roleId);	
		}else{
			disconnections.add(new ConnectInfo(source, target, roleId));
		}
	}
	
	public boolean changeAttributeValue(Object bean, String attributeId, Object newValue)
		throws RTXException {
		// Compares with null-safe equals and writes only on a change; the returned flag is what
		// callers use to decide whether a bean counts as modified.
		Object oldValue = getAttributeValue(bean, attributeId);
		if(ObjectUtils.equals(oldValue, newValue)){
			return false;
		}
		super.setAttributeValue(bean, attributeId, newValue);
		return true;
	}
	
	private boolean isModifiableEntity(String entityId) throws RTXException{
		return !"true".equals(rtx.getModelService().getEntityProperty(entityId, "view"));
	}
	
	/**
	 * A link cannot be written through the beans when the role itself is a view, or when one of
	 * its ends belongs to a view entity and that end's bean was created in this run; such links go
	 * to SQL.
	 */
	private boolean isModifiableRole(String roleId, Object source, Object target) throws RTXException{
		if("true".equals(ms.getRoleProperty(roleId, "view"))){
			return false;
		}
		if (!isModifiableEntity(ms.getRoleProperty(roleId, "source"))
				&& createdObjects.contains(source)){
			return false;
		}
		if (!isModifiableEntity(ms.getRoleProperty(roleId, "target"))
				&& createdObjects.contains(target)){
			return false;
		}
		return true;
	}
	
	/**
	 * Normalises a role property: null gives an empty unmodifiable set, a collection is returned
	 * as is, and a single bean is wrapped in a new one-element set. Callers that change links
	 * while iterating copy the result first.
	 */
	public Collection getConnectedObjects(Object bean, String role) throws RTXException {
		String propertyName = getRoleFieldName(role);
		Object result = BeanHelper.getBeanProperty(bean, propertyName, service);
		if (result == null) {
			return SetUtils.EMPTY_SET;
		}
		if (result instanceof Collection) {
			return (Collection)result;
		}
		Set set = new HashSet();
		set.add(result);
		return set;
	}
	
	/**
	 * Holds bean references rather than key values, so keys are read only when getUpdateSQL runs.
	 * Without equals, each instance is distinct within a HashSet.
	 */
	private class ConnectInfo {
		public final Object source;
		public final Object target;
		public final String roleId;

		public ConnectInfo(Object source, Object target, String roleId) {
			this.source=source;
			this.target=target;
			this.roleId=roleId;
		}

	}

}
