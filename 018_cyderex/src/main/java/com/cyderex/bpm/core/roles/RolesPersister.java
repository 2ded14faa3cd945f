package com.cyderex.bpm.core.roles;

import com.cyderex.commons.startup.commons.UnmodifiablePair;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.ProcessingInstruction;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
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
		InputStream in = null;
		try {
			in = file.getContents(true);
			return readRoles(in, file);
		} catch (RolesException e) {
			throw e;
		} catch (Exception e) {
			throw new RolesException("Unable to read the roles file " + file, e); //$NON-NLS-1$
		} finally {
			IOUtils.closeQuietly(in);
		}
	}

	public static void saveRoles(RolesRoot root, IFile file, IProgressMonitor monitor) throws RolesException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			writeRoles(root, out);
			InputStream in = new ByteArrayInputStream(out.toByteArray());
			if (file.exists()) {
				file.setContents(in, true, true, monitor);
			} else {
				file.create(in, true, monitor);
			}
		} catch (Exception e) {
			throw new RolesException("Unable to write the roles file " + file, e); //$NON-NLS-1$
		}
	}

	@SuppressWarnings("unchecked")
	static UnmodifiablePair<RolesRoot, Boolean> readRoles(InputStream in, IFile file) throws Exception {
		Document doc = new SAXReader().read(in);
		String version = readVersion(doc);
		Element rootElem = doc.getRootElement();
		RolesRoot root = new RolesRoot(version, file, analystNote(rootElem));
		root.setProjectDocumentation(projectDocumentation(rootElem));
		List<Role> roles = new ArrayList<Role>();
		for (Element roleElem : (List<Element>) rootElem.elements("Role")) { //$NON-NLS-1$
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
			role.setParticipantList(participants);
			roles.add(role);
		}
		root.setRoleList(roles);
		return new UnmodifiablePair<RolesRoot, Boolean>(root, Boolean.valueOf(version == null));
	}

	static void writeRoles(RolesRoot root, OutputStream out) throws IOException {
		Document doc = DocumentHelper.createDocument();
		if (root.getVersion() != null) {
			doc.addProcessingInstruction("bpm", "version=\"" + root.getVersion() + "\""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		Element rootElem = doc.addElement("Roles"); //$NON-NLS-1$
		addComments(rootElem, root.getAnalystNote(), root.getProjectDocumentation());
		for (Role role : root.getRoleList()) {
			Element roleElem = rootElem.addElement("Role") //$NON-NLS-1$
					.addAttribute("uuid", role.getUUID()).addAttribute("name", role.getName()); //$NON-NLS-1$ //$NON-NLS-2$
			addComments(roleElem, role.getAnalystNote(), role.getProjectDocumentation());
			for (Participant participant : role.getParticipantList()) {
				Element partElem = roleElem.addElement("Participant").addAttribute("name", participant.getName()) //$NON-NLS-1$ //$NON-NLS-2$
						.addAttribute("password", participant.getPassword()) //$NON-NLS-1$
						.addAttribute("email", participant.getEmail()); //$NON-NLS-1$
				addComments(partElem, participant.getAnalystNote(), participant.getProjectDocumentation());
			}
		}
		OutputFormat format = OutputFormat.createPrettyPrint();
		format.setEncoding("UTF-8"); //$NON-NLS-1$
		XMLWriter writer = new XMLWriter(out, format);
		writer.write(doc);
		writer.flush();
	}

	/**
	 * The version attribute of the "bpm" processing instruction; null when there is none.
	 */
	@SuppressWarnings("unchecked")
	private static String readVersion(Document doc) {
		for (Node node : (List<Node>) doc.content()) {
			if (node instanceof ProcessingInstruction && "bpm".equals(((ProcessingInstruction) node).getTarget())) { //$NON-NLS-1$
				return ((ProcessingInstruction) node).getValue("version"); //$NON-NLS-1$
			}
		}
		return null;
	}

	private static String analystNote(Element elem) {
		return elem.valueOf("AnalystNotes/AnalystNote"); //$NON-NLS-1$
	}

	private static String projectDocumentation(Element elem) {
		return elem.valueOf("ProjectDocumentation/Documentation"); //$NON-NLS-1$
	}

	private static void addComments(Element elem, String analystNote, String projectDocumentation) {
		if (StringUtils.isNotEmpty(analystNote)) {
			elem.addElement("AnalystNotes").addElement("AnalystNote").setText(analystNote); //$NON-NLS-1$ //$NON-NLS-2$
		}
		if (StringUtils.isNotEmpty(projectDocumentation)) {
			elem.addElement("ProjectDocumentation").addElement("Documentation").setText(projectDocumentation); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}
}
