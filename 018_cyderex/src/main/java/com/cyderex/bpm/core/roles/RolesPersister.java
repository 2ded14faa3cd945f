/*
 * Converts between roles files and RolesRoot trees with dom4j. loadRoles and saveRoles hand
 * readRoles and writeRoles to BPMFilePersister, together with the exception type, its constructor
 * and the kind name "roles", so this class holds only the XML mapping. readRoles builds every role
 * and participant through its owner's factory method, so the ownership checks of
 * setParticipantList and setRoleList pass. writeRoles walks the same tree in list order, so a load
 * followed by a save keeps roles and participants in their order.
 */
package com.cyderex.bpm.core.roles;

import static com.cyderex.bpm.core.BPMFilePersister.readVersion;
import static com.cyderex.bpm.core.BPMFilePersister.analystNote;
import static com.cyderex.bpm.core.BPMFilePersister.projectDocumentation;
import static com.cyderex.bpm.core.BPMFilePersister.addComments;

import com.cyderex.bpm.core.BPMFilePersister;
import com.cyderex.commons.startup.commons.UnmodifiablePair;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Reads and writes roles files: a "bpm" processing instruction with the model version, then
 * Roles / Role (uuid, name) / Participant (name, password, email), each with its analyst note
 * (AnalystNotes/AnalystNote) and project documentation (ProjectDocumentation/Documentation).
 */
public final class RolesPersister {

	private RolesPersister() {
	}

	/**
	 * The roles of the file; the flag tells whether the file has no version (it was written by an
	 * older release and is rewritten with the current one on the next save).
	 */
	public static UnmodifiablePair<RolesRoot, Boolean> loadRoles(IFile file) throws RolesException {
		return BPMFilePersister.load(file, RolesPersister::readRoles, RolesException.class, RolesException::new, "roles"); //$NON-NLS-1$
	}

	public static void saveRoles(RolesRoot root, IFile file, IProgressMonitor monitor) throws RolesException {
		BPMFilePersister.save(root, file, monitor, RolesPersister::writeRoles, RolesException::new, "roles"); //$NON-NLS-1$
	}

	@SuppressWarnings("unchecked")
	static UnmodifiablePair<RolesRoot, Boolean> readRoles(InputStream in, IFile file) throws Exception {
		// The whole file is parsed into memory before any role is built, so a parse error returns
		// no partial tree.
		Document doc = new SAXReader().read(in);
		String version = readVersion(doc);
		Element rootElem = doc.getRootElement();
		// The analyst note goes in through the constructor and the documentation through the
		// setter; RolesRoot turns a null from either into "".
		RolesRoot root = new RolesRoot(version, file, analystNote(rootElem));
		root.setProjectDocumentation(projectDocumentation(rootElem));
		List<Role> roles = new ArrayList<Role>();
		for (Element roleElem : (List<Element>) rootElem.elements("Role")) { //$NON-NLS-1$
			// A missing uuid or name attribute is read as "", so such roles still load instead of
			// failing.
			Role role = root.createRole(roleElem.attributeValue("uuid", "")); //$NON-NLS-1$ //$NON-NLS-2$
			role.setName(roleElem.attributeValue("name", "")); //$NON-NLS-1$ //$NON-NLS-2$
			role.setAnalystNote(analystNote(roleElem));
			role.setProjectDocumentation(projectDocumentation(roleElem));
			List<Participant> participants = new ArrayList<Participant>();
			for (Element partElem : (List<Element>) roleElem.elements("Participant")) { //$NON-NLS-1$
				participants.add(role.createParticipant(partElem.attributeValue("name", ""), //$NON-NLS-1$ //$NON-NLS-2$
						partElem.attributeValue("password", ""), partElem.attributeValue("email", ""), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
						analystNote(partElem), projectDocumentation(partElem)));
			}
			// Set once per role, after all its participants are read; a participant whose location
			// is not under this role makes the whole read throw RolesException.
			role.setParticipantList(participants);
			roles.add(role);
		}
		root.setRoleList(roles);
		return new UnmodifiablePair<RolesRoot, Boolean>(root, Boolean.valueOf(version == null));
	}

	static void writeRoles(RolesRoot root, OutputStream out) throws IOException {
		Document doc = BPMFilePersister.createDocument(root.getVersion());
		Element rootElem = doc.addElement("Roles"); //$NON-NLS-1$
		addComments(rootElem, root.getAnalystNote(), root.getProjectDocumentation());
		for (Role role : root.getRoleList()) {
			Element roleElem = rootElem.addElement("Role") //$NON-NLS-1$
					.addAttribute("uuid", role.getUUID()).addAttribute("name", role.getName()); //$NON-NLS-1$ //$NON-NLS-2$
			addComments(roleElem, role.getAnalystNote(), role.getProjectDocumentation());
			for (Participant participant : role.getParticipantList()) {
				// Uses the same attribute names that readRoles reads back, so the two stay
				// symmetric.
				Element partElem = roleElem.addElement("Participant").addAttribute("name", participant.getName()) //$NON-NLS-1$ //$NON-NLS-2$
						.addAttribute("password", participant.getPassword()) //$NON-NLS-1$
						.addAttribute("email", participant.getEmail()); //$NON-NLS-1$
				addComments(partElem, participant.getAnalystNote(), participant.getProjectDocumentation());
			}
		}
		// The document is serialised only after the full tree is built, so a failure above writes
		// nothing to out.
		BPMFilePersister.write(doc, out);
	}
}
