/*
 * Adapts a Role for AbstractMultiEditDialog, turning each participant into an editable row and
 * creating blank rows with unused default names. createEditChildInfoList copies each Participant
 * into an EditParticipantInfo, and createNewEditChildInfo builds an empty row. inputChanged
 * refreshes the set of names in use, which the new-row constructor reads to pick a free "User N".
 * EditParticipantInfo is a mutable holder whose setters store null as "".
 */
package com.cyderex.bpm.ui.dialogs;

import com.cyderex.bpm.core.roles.Participant;
import com.cyderex.bpm.core.roles.Role;
import com.cyderex.commons.mf.ui.commands.AbstractEditChildrenCommand;
import com.cyderex.commons.mf.ui.dialogs.AbstractMultiEditDialog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

public final class EditParticipantsHelper implements AbstractMultiEditDialog.Helper {

	private final Role role;

	/**
	 * Refreshed only by inputChanged, so a new row is checked against the names present at the
	 * last input change.
	 */
	private final Set<String> usedNames = new HashSet<String>();

	public EditParticipantsHelper(Role role) {
		this.role = role;
	}

	public Object getElement() {
		return role;
	}

	public List<? extends AbstractEditChildrenCommand.EditChildInfo> createEditChildInfoList() {
		List<EditParticipantInfo> list = new ArrayList<EditParticipantInfo>();
		for (Participant participant : role.getParticipantList()) {
			list.add(new EditParticipantInfo(participant));
		}
		return list;
	}

	public AbstractEditChildrenCommand.EditChildInfo createNewEditChildInfo(Object data) {
		// The data argument is ignored; every new row starts blank with a generated name.
		return new EditParticipantInfo(null);
	}

	/**
	 * Rebuilds usedNames from newInput, casting each element to EditParticipantInfo, so any other
	 * element type throws ClassCastException.
	 */
	public void inputChanged(List oldInput, List newInput) {
		usedNames.clear();
		for (Object obj : newInput) {
			EditParticipantInfo editParticipantInfo = (EditParticipantInfo) obj;
			usedNames.add(editParticipantInfo.getName());
		}
	}

	/**
	 * An inner class, so its constructor can read the enclosing helper's usedNames.
	 */
	public final class EditParticipantInfo implements AbstractEditChildrenCommand.EditChildInfo {
		private String name;

		private String password;

		private String email;

		private String comment;

		private String projectDocumentation;

		/**
		 * The id is the creation time in milliseconds as uppercase hex; hashCode is based on it
		 * alone.
		 */
		private String id = Long.toHexString(System.currentTimeMillis())
				.toUpperCase();

		private EditParticipantInfo(Participant participant) {
			if (participant == null) {
				int index = 0;
				String nameTemp = null;
				// Tries "User 0", "User 1" and so on; with "User 0" and "User 1" taken, index
				// reaches 2 and the row is named "User 2".
				do {
					nameTemp = new StringBuilder("User ").append(index)
							.toString();
					index++;
				} while (usedNames != null && usedNames.contains(nameTemp));

				setName(nameTemp);
				setPassword("");
				setEmail("");
				setComment("");
				setProjectDocumentation("");
			} else {
				setName(participant.getName());
				setPassword(participant.getPassword());
				setEmail(participant.getEmail());
				String txt = participant.getAnalystNote();
				// StringUtils.isWhitespace is true for null, "" and blank text, so all three are
				// stored as "".
				txt = (StringUtils.isWhitespace(txt)) ? "" : txt;
				setComment(txt);
				txt = participant.getProjectDocumentation();
				txt = (StringUtils.isWhitespace(txt)) ? "" : txt;
				setProjectDocumentation(txt);
			}
		}

		public boolean isReserved() {
			return false;
		}

		@Override
		public int hashCode() {
			// Consistent with equals, since equal rows must share the same id.
			return id.hashCode();
		}

		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof EditParticipantInfo)) {
				return false;
			}

			EditParticipantInfo editParameterInfo = (EditParticipantInfo) obj;
			// Rows are equal only when id and all five fields match; editing any field makes a row
			// unequal to an earlier copy while its hash stays the same.
			if (!ObjectUtils.equals(this.id, editParameterInfo.id)) {
				return false;
			} else if (!ObjectUtils.equals(this.getName(),
					editParameterInfo.getName())) {
				return false;
			} else if (!ObjectUtils.equals(this.getPassword(),
					editParameterInfo.getPassword())) {
				return false;
			} else if (!ObjectUtils.equals(this.getEmail(),
					editParameterInfo.getEmail())) {
				return false;
			} else if (!ObjectUtils.equals(this.getComment(),
					editParameterInfo.getComment())) {
				return false;
			} else if (!ObjectUtils.equals(this.getProjectDocumentation(),
					editParameterInfo.getProjectDocumentation())) {
				return false;
			}
			return true;
		}

		@Override
		public String toString() {
			return new StringBuilder()
					.append(this.getClass().getSimpleName())
					.append("   id='")
					.append(id)
					.append("'")
					.append("   name='")
					.append(this.getName())
					.append("'")
					.append("   password='")
					.append(this.getPassword())
					.append("'")
					.append("   email='")
					.append(this.getEmail())
					.append("'")
					.append("   comment='")
					.append(this.getComment())
					.append("'")
					.append("'")
					.append("   projectDocumentation='")
					.append(this.getProjectDocumentation()).append("'")
					.toString();
		}

		/**
		 * 
		 * @return The name of the Participant
		 */
		public String getName() {
			// Never null; a null name reads as "".
			return StringUtils.defaultString(name);
		}

		/**
		 * 
		 * @return The password of the participant
		 */
		public String getPassword() {
			// Returned as stored; non-null after construction because every constructor path goes
			// through setPassword.
			return password;
		}

		/**
		 * 
		 * @return The Email of the Participant
		 */
		public String getEmail() {
			return email;
		}

		/**
		 * 
		 * @return The comment of the Participant
		 */
		public String getComment() {
			return StringUtils.defaultString(comment);
		}

		/**
		 * 
		 * @return The ProjectDocumentation of the Participant
		 */
		public String getProjectDocumentation() {
			return StringUtils.defaultString(projectDocumentation);
		}

		/**
		 * Set the Name of the Participant
		 * 
		 * @param name
		 */
		public void setName(String name) {
			// Null is compared and stored as "", so setting null on an empty name changes nothing.
			String oldName = StringUtils.defaultString(this.name);
			String newName = StringUtils.defaultString(name);
			if (newName.equals(oldName)) {
				return;
			}
			this.name = newName;
		}

		/**
		 * Set the password of the Participant
		 * 
		 * @param password
		 */
		public void setPassword(String password) {
			// Null is stored as "", which getColumnText relies on when counting characters.
			this.password = StringUtils.defaultString(password);
		}

		/**
		 * Set the email of the Participant
		 * 
		 * @param email
		 */
		public void setEmail(String email) {
			this.email = StringUtils.defaultString(email);
		}

		/**
		 * Set the comment of the Participant
		 * 
		 * @param comment
		 */
		public void setComment(String comment) {
			this.comment = StringUtils.defaultString(comment);
		}

		/**
		 * Set the ProjectDocumentation of the Participant
		 * 
		 * @param projectDocumentation
		 */
		public void setProjectDocumentation(String projectDocumentation) {
			this.projectDocumentation = StringUtils
					.defaultString(projectDocumentation);
		}

	}
}
