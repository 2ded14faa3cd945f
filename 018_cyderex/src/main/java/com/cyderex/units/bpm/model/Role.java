/*
 * Reads a role's UUID and name from a role element, plus a read-only list of test users with one
 * TestUser per Participant child.
 */
package com.cyderex.units.bpm.model;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.collections.ListUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public class Role {

	private String uuid;
	private String name;
	private List testUsers;
	
	public Role(Element roleElement) {
		this.uuid = roleElement.valueOf("@uuid");
		this.name = roleElement.valueOf("@name");
		this.testUsers = new ArrayList();
		for (Iterator i = roleElement.elementIterator("Participant"); i.hasNext();) {
			this.testUsers.add(new TestUser((Element) i.next()));
		}
		this.testUsers = ListUtils.unmodifiableList(testUsers);
	}

	public String getUUID() {
		return uuid;
	}

	public String getName() {
		return name;
	}
	
	public List getTestUsers() {
		return testUsers;
	}

	public String toString() {
		return name;
	}
	
	/**
	 * Test-user name, password and email taken from a Participant element; as an inner class it
	 * reads the enclosing role's name.
	 */
	public final class TestUser {
		public final String name;
		public final String password;
		public final String email;
		private TestUser(Element participant) {
			this.name = participant.valueOf("@name");
			this.password = participant.valueOf("@password");
			String temp = participant.valueOf("@email");
			if (StringUtils.isBlank(temp)) {				
				temp = StringUtils.remove(new StringBuffer(name).append("@").append(getName()).append(".com").toString(), " ");			
			}
			this.email = temp;
		}	
		public String toString() {			
			return name;
		}
	}

}
