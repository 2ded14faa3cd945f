/*
 * Turns the shapes a BLOB value takes in the contexts (data object, path, file, bytes, or an array
 * of these) into RTXBLOBData. It also reads a BLOB stored in the database through the entity's
 * Hibernate session. It keeps per-context state under two fixed keys: the chain's FileTransaction
 * and a set of temporary files that deleteVirtualFiles removes later. All methods are static, and
 * the class holds no state of its own.
 */
package com.cyderex.rtx.blob;

import com.cyderex.rtx.RTXBLOBData;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.ModelService;
import com.cyderex.rtx.db.HibernateService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Blob;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.beanutils.ConvertUtils;
import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.hibernate.Query;
import org.hibernate.Session;

/**
 * Turns the values of BLOB parameters into {@link RTXBLOBData} and keeps the file
 * transaction and the temporary ("virtual") files of an operation context.
 */
public final class BLOBHelper {

	/**
	 * The keys are private, so other code reaches these values only through the locate, create and
	 * register methods.
	 */
	private static final String FILE_TRANSACTION = "com.cyderex.rtx.FILE_TRANSACTION";

	private static final String VIRTUAL_FILES = "com.cyderex.rtx.VIRTUAL_FILES";

	private BLOBHelper() {
	}

	/**
	 * @param value a BLOB data, a path relative to the upload directory, a file, bytes, or
	 *            (the first element of) an array of these
	 */
	public static RTXBLOBData getRTXBLOBData(Object value, RTXManager manager) {
		// Only the first element of an array counts; an empty array becomes null and so gives an
		// empty BLOB below.
		if (value instanceof Object[]) {
			Object[] a = (Object[]) value;
			value = a.length == 0 ? null : a[0];
		}
		if (value instanceof RTXBLOBData) {
			return (RTXBLOBData) value;
		}
		// Raw bytes are given the fixed name "blob".
		if (value instanceof byte[]) {
			return new ByteArrayBLOBData("blob", (byte[]) value);
		}
		if (value instanceof File) {
			return new ExternalBLOBData((File) value, manager);
		}
		// Checked after the typed cases, so only strings and other objects reach it: null or an
		// empty string gives EmptyBLOBData.
		if (value == null || value.toString().length() == 0) {
			return new EmptyBLOBData(manager);
		}
		// Any other value is taken as a path. The BLOB service resolves it to a file, and the name
		// is the path's last part: "docs/a.pdf" gives "a.pdf".
		String path = value.toString();
		return new ExternalBLOBData(new File(path).getName(), manager.getBLOBService().getFile(path), manager);
	}

	/**
	 * A BLOB kept in the database: the binary field of the attribute in the row of its entity
	 * with the key values (by key attribute id); named by the BLOB reference.
	 */
	public static RTXBLOBData getRTXBLOBData(String blobRef, String attributeId, Map keyValues, RTXManager manager)
			throws RTXException {
		ModelService ms = manager.getModelService();
		String entityId = ms.getEntityId(attributeId);
		// Only the first key attribute of the entity is used to find the row.
		String keyAttributeId = (String) ms.getKeyAttributeIds(entityId).get(0);
		// The key comes as a context value, which may be an array. Its string form is converted to
		// the key attribute's Java type so that the query parameter matches the mapped field.
		Object key = ConvertUtils.convert(BeanHelper.asString(keyValues.get(keyAttributeId)), ms
				.getAttributeJavaType(keyAttributeId));
		// The Hibernate service id is the entity's database id followed by ".hibernate".
		HibernateService hb = (HibernateService) manager.getService(ms.getDatabaseId(entityId) + ".hibernate",
				HibernateService.class);
		// The same new map is passed to openSession and to close.
		Map context = new HashMap();
		Session s = hb.openSession(context, null);
		Object value;
		try {
			// The HQL is built from model names and selects only the binary field of the row whose
			// key matches.
			Query q = s.createQuery("select e." + ms.getBLOBBinaryFieldName(attributeId) + " from "
					+ ms.getEntityClassName(entityId) + " e where e." + ms.getAttributeFieldName(keyAttributeId) + " = :key");
			q.setParameter("key", key);
			value = q.uniqueResult();
			if (value instanceof Blob) {
				// JDBC Blob positions start at 1; the int cast limits a single read to
				// Integer.MAX_VALUE bytes.
				value = ((Blob) value).getBytes(1, (int) ((Blob) value).length());
			}
		} catch (SQLException e) {
			throw new RTXException("Could not read the BLOB of " + attributeId, e);
		} finally {
			// Runs in finally, so the session is closed after a result, an SQLException or any
			// other failure.
			hb.close(s, context);
		}
		// Any result other than bytes, including null when no row matches, gives an empty BLOB.
		return value instanceof byte[] ? new ByteArrayBLOBData(blobRef, (byte[]) value) : new EmptyBLOBData(manager);
	}

	public static boolean isEmpty(RTXBLOBData data) {
		// null counts as empty as well.
		return data == null || data instanceof EmptyBLOBData;
	}

	/**
	 * @return the name of a BLOB value (the file name of a path)
	 */
	public static String getBLOBName(Object value) {
		if (value instanceof Object[]) {
			Object[] a = (Object[]) value;
			value = a.length == 0 ? null : a[0];
		}
		if (value instanceof RTXBLOBData) {
			return ((RTXBLOBData) value).getName();
		}
		// Otherwise the name is the last part of the string form: "up/x.png" gives "x.png".
		return value == null ? null : new File(value.toString()).getName();
	}

	public static byte[] getBytes(String base64) {
		// null decodes to an empty array rather than to null.
		return base64 == null ? new byte[0] : Base64.decodeBase64(base64.getBytes());
	}

	public static String toBase64(byte[] bytes) {
		return new String(Base64.encodeBase64(bytes));
	}

	public static FileTransaction locateFileTransaction(Map context) {
		// Gives null for a null context or when no transaction is stored.
		// createAndStoreFileTransaction replaces any transaction stored before.
		return context == null ? null : (FileTransaction) context.get(FILE_TRANSACTION);
	}

	public static FileTransaction createAndStoreFileTransaction(Map context, RTXManager manager) {
		FileTransaction ft = new FileTransaction(manager.getBLOBService());
		context.put(FILE_TRANSACTION, ft);
		return ft;
	}

	/** A temporary file made for the request, deleted with {@link #deleteVirtualFiles}. */
	public static void registerVirtualFile(Map context, File file) {
		// The set is created on first use. LinkedHashSet keeps the order of registration and
		// stores a file registered twice only once.
		Set files = (Set) context.get(VIRTUAL_FILES);
		if (files == null) {
			files = new LinkedHashSet();
			context.put(VIRTUAL_FILES, files);
		}
		files.add(file);
	}

	/**
	 * A file of an application-scoped virtual entity lives as long as the application's data: it
	 * is registered for deletion only when applicationScope is false.
	 */
	public static void registerVirtualFile(Map context, File file, boolean applicationScope) {
		if (!applicationScope) {
			registerVirtualFile(context, file);
		}
	}

	/** The content in Base64, or null when the content is not at hand. */
	public static String toBase64(RTXBLOBData data) {
		// A missing file, or an EmptyBLOBData whose fileExists is false, gives null.
		if (data == null || !data.fileExists()) {
			return null;
		}
		try {
			InputStream in = data.openFileInputStream();
			try {
				// Reads the whole content into memory before encoding it.
				return toBase64(IOUtils.toByteArray(in));
			} finally {
				in.close();
			}
		} catch (IOException e) {
			// Read errors also give null, so callers cannot tell them apart from a missing file.
			return null;
		}
	}

	public static void deleteVirtualFiles(Collection files, Log log) {
		// A null collection does nothing, as for a context where no file was registered.
		if (files == null) {
			return;
		}
		for (Iterator it = files.iterator(); it.hasNext();) {
			File f = (File) it.next();
			// Files that are already gone are skipped. A failed delete is only logged, so the loop
			// goes on with the remaining files.
			if (f.exists() && !f.delete()) {
				log.warn("Could not delete temporary file " + f);
			}
		}
	}
}
