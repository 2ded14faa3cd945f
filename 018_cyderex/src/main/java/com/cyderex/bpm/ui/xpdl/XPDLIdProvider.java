/*
 * Keeps two two-way maps for one diagram, element uuid to XPDL id and element uuid to model id,
 * plus the set of model ids used. The constructor finds the project uuid in the diagram, names the
 * map file after it and loads its pairs. Export then calls getXPDLId, and import calls getUUID,
 * getPreferredMFId and registerMFId. Only writeMapFile saves the pairs for the next round trip;
 * until then everything lives in memory.
 */
package com.cyderex.bpm.ui.xpdl;

import com.cyderex.bpm.ui.wizards.XPDLWizardHelper;
import com.cyderex.bpm.ui.wizards.XPDLWizardHelper.XPDLWizardLogger.MessageCode;
import com.cyderex.commons.mf.IMFElement;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.runtime.CoreException;

/**
 * Keeps, for one process diagram, which XPDL id and which model id each element UUID had in the
 * earlier imports and exports, so that a round trip (export, edit elsewhere, import back) finds
 * the same elements again. The map is the file <code>.Config/&lt;projectUUID&gt;.xpdlids</code> of
 * the diagram's project, beside the baseline copy <code>.Config/&lt;projectUUID&gt;.bpm</code>:
 * <pre>&lt;XPDLIds uuid="projectUUID"&gt;&lt;Id uuid="…" xpdl="…" mf="…"/&gt;…&lt;/XPDLIds&gt;</pre>
 */
public final class XPDLIdProvider {

	public static final String MAP_FILE_EXTENSION = "xpdlids";

	/** The UUID of the diagram's BPMProject, or a new one when the diagram has none yet. */
	public final String projectUUID;

	private final IFile mapFile;

	private final XPDLWizardHelper.XPDLWizardLogger logger;

	private final Map<String, String> xpdlIdByUUID = new HashMap<String, String>();

	private final Map<String, String> uuidByXPDLId = new HashMap<String, String>();

	private final Map<String, String> mfIdByUUID = new HashMap<String, String>();

	private final Map<String, String> uuidByMFId = new HashMap<String, String>();

	private final Set<String> assignedMFIds = new HashSet<String>();

	public XPDLIdProvider(final IFile diagramFile, final XPDLWizardHelper.XPDLWizardLogger logger) {
		this.logger = logger;
		// A diagram that cannot be parsed makes readRoot throw here, outside the try below, so the
		// constructor fails, while a broken map file only logs a warning.
		final String uuid = diagramFile.exists() ? readRoot(diagramFile).valueOf("@uuid") : null;
		// With a blank root uuid the project uuid is random, so every provider for such a diagram
		// looks for a new map file name and finds no earlier pairs.
		this.projectUUID = StringUtils.isNotBlank(uuid) ? uuid : UUID.randomUUID().toString();
		this.mapFile = diagramFile.getProject().getFolder(".Config").getFile(projectUUID + "." + MAP_FILE_EXTENSION);
		if (mapFile.exists()) {
			try {
				// put skips a pair with a blank side, so an Id with only xpdl or only mf fills one
				// pair of maps; a later Id with the same uuid or id overwrites the earlier one.
				for (Object child : readRoot(mapFile).elements("Id")) {
					final Element elem = (Element) child;
					put(elem.attributeValue("uuid"), elem.attributeValue("xpdl"), xpdlIdByUUID, uuidByXPDLId);
					put(elem.attributeValue("uuid"), elem.attributeValue("mf"), mfIdByUUID, uuidByMFId);
					if (StringUtils.isNotBlank(elem.attributeValue("mf"))) {
						assignedMFIds.add(elem.attributeValue("mf"));
					}
				}
			} catch (Throwable t) {
				// Throwable also covers the exception readRoot throws; the maps stay as far as
				// they were filled and the import goes on.
				logger.logWarning(t.getLocalizedMessage(), MessageCode.INVALID_IDS_MAP);
			}
		}
	}

	private static Element readRoot(final IFile file) {
		try {
			final InputStream in = file.getContents(true);
			try {
				return new SAXReader().read(in).getRootElement();
			} finally {
				in.close();
			}
		} catch (Exception e) {
			throw new XPDLWizardHelper.XPDLWizardException("Cannot read '" + file.getFullPath() + "': "
					+ e.getLocalizedMessage(), MessageCode.INVALID_IDS_MAP);
		}
	}

	private static void put(String uuid, String id, Map<String, String> idByUUID, Map<String, String> uuidById) {
		// Both directions change together and only when uuid and id are both non-blank; an
		// existing entry under either key is overwritten, not merged.
		if (StringUtils.isNotBlank(uuid) && StringUtils.isNotBlank(id)) {
			idByUUID.put(uuid, id);
			uuidById.put(id, uuid);
		}
	}

	/** A new XPDL id. */
	public static String generateXPDLId() {
		return UUID.randomUUID().toString();
	}

	/**
	 * The XPDL id of a model element (by its uuid): the one of the earlier round trips, else a new
	 * one that is remembered. An element without uuid gets a new id each time.
	 */
	public String getXPDLId(final IMFElement element) {
		final String uuid = element.valueOf("@uuid");
		if (StringUtils.isBlank(uuid)) {
			return generateXPDLId();
		}
		String xpdlId = xpdlIdByUUID.get(uuid);
		if (xpdlId == null) {
			xpdlId = generateXPDLId();
			// Imported XPDL ids are stored as they come, so a new id is redrawn while some uuid
			// already owns it; the exception comes when the twelfth id in a row, the first plus
			// eleven redraws, is taken too.
			for (int i = 0; uuidByXPDLId.containsKey(xpdlId); i++) {
				if (i > 10) {
					throw new XPDLWizardHelper.XPDLWizardException("No free XPDL id for '" + uuid + "'",
							MessageCode.LOOP_OCCURRED);
				}
				xpdlId = generateXPDLId();
			}
			put(uuid, xpdlId, xpdlIdByUUID, uuidByXPDLId);
		}
		return xpdlId;
	}

	/** The XPDL id already given to the element of this uuid, or null. */
	public String getXPDLIdByUUID(final String uuid) {
		return uuid != null ? xpdlIdByUUID.get(uuid) : null;
	}

	/**
	 * The uuid of an element read from XPDL: the project's for the package, the one its XPDL id
	 * had in the earlier round trips, else a new one that is remembered. Null without element.
	 */
	public String getUUID(final IXPDLElement xElement) {
		if (xElement == null) {
			return null;
		}
		// The package always gets projectUUID, whatever its XPDL id, and that id is recorded under
		// it for the next export.
		if (xElement instanceof XPDLProject) {
			put(projectUUID, xElement.getId(), xpdlIdByUUID, uuidByXPDLId);
			return projectUUID;
		}
		// A blank XPDL id finds nothing here and put refuses to store it, so such an element gets
		// a new uuid on every call.
		String uuid = uuidByXPDLId.get(xElement.getId());
		if (uuid == null) {
			uuid = UUID.randomUUID().toString();
			put(uuid, xElement.getId(), xpdlIdByUUID, uuidByXPDLId);
		}
		return uuid;
	}

	/**
	 * The model id the element of this uuid had in the earlier imports, or null. Model ids are
	 * unique in the whole diagram, so the parent does not change it.
	 */
	public String getPreferredMFId(final String uuid, final String parentId) {
		return uuid != null ? mfIdByUUID.get(uuid) : null;
	}

	public String getUUIDByMFId(final String mfId) {
		return mfId != null ? uuidByMFId.get(mfId) : null;
	}

	/** Every model id recorded so far (earlier imports and this one). */
	public Set<String> getAssignedMFIdSet() {
		return Collections.unmodifiableSet(assignedMFIds);
	}

	public void registerMFId(final String uuid, final String mfId) {
		if (StringUtils.isBlank(mfId)) {
			return;
		}
		// A model id owned by another uuid is only warned about; put then hands it to this uuid,
		// so the later registration wins in the reverse map.
		final String other = uuidByMFId.get(mfId);
		if (other != null && uuid != null && !other.equals(uuid)) {
			logger.logWarning("MFId '" + mfId + "' already assigned to '" + other + "'", MessageCode.ALREADY_ASSIGNED_MFID);
		}
		// The id joins the used set even when uuid is null and no pair is stored, so it stays
		// taken for the rest of this import.
		assignedMFIds.add(mfId);
		put(uuid, mfId, mfIdByUUID, uuidByMFId);
	}

	/** Writes the map file, creating .Config when missing. */
	public void writeMapFile() throws CoreException {
		final Document document = DocumentHelper.createDocument();
		final Element root = document.addElement("XPDLIds").addAttribute("uuid", projectUUID);
		// Every uuid with an XPDL id, a model id or both gets one Id element holding just the
		// attributes it has; the order of the elements follows the HashSet and is not fixed.
		final Set<String> uuids = new HashSet<String>(xpdlIdByUUID.keySet());
		uuids.addAll(mfIdByUUID.keySet());
		for (String uuid : uuids) {
			final Element id = root.addElement("Id").addAttribute("uuid", uuid);
			if (xpdlIdByUUID.get(uuid) != null) {
				id.addAttribute("xpdl", xpdlIdByUUID.get(uuid));
			}
			if (mfIdByUUID.get(uuid) != null) {
				id.addAttribute("mf", mfIdByUUID.get(uuid));
			}
		}
		final InputStream content = new ByteArrayInputStream(document.asXML().getBytes(java.nio.charset.StandardCharsets.UTF_8));
		final IFolder folder = (IFolder) mapFile.getParent();
		// .Config is created first because the file cannot be created in a missing folder; an
		// existing map is then replaced as a whole.
		if (!folder.exists()) {
			folder.create(true, true, null);
		}
		if (mapFile.exists()) {
			mapFile.setContents(content, true, false, null);
		} else {
			mapFile.create(content, true, null);
		}
	}
}
