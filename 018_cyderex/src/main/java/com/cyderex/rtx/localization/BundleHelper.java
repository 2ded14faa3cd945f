/*
 * Compares the database message table with the application's properties bundle and brings the
 * table in line with it. Both sides are read into maps keyed by locale key, a dot and the message
 * key. computeBundleDifferences takes the set differences of the two key sets, and
 * synchronizeDatabaseBundleData inserts and deletes rows to close them. All database work goes
 * through execute, which opens its own Hibernate session and transaction on the configured
 * database.
 */
package com.cyderex.rtx.localization;

import com.cyderex.rtx.Pair;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.db.HibernateService;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.apache.struts.util.MessageResources;
import org.hibernate.Session;
import org.hibernate.jdbc.Work;

/**
 * The message bundle kept in the database (bundleStorage="database" of the "_localization"
 * descriptor). The table (attribute bundleTable, default WR_BUNDLE) of the database
 * bundleDatabase (default: the database of the Module entity, as the administration area uses)
 * holds one row per locale and key: LOCALE_KEY ("" for the default bundle, else "it", "en_US"),
 * MESSAGE_KEY, MESSAGE. The reference keys are those of the application's properties bundle (the
 * Struts message resources' config, one file per locale of the localization service); all
 * messages are keyed "&lt;locale key&gt;.&lt;message key&gt;" as I18NBundle takes them.
 */
public class BundleHelper {

	private BundleHelper() {
	}

	/** The database messages, keyed "&lt;locale key&gt;.&lt;message key&gt;". */
	public static Map loadDatabaseBundleData(RTXManager rtx) throws RTXException {
		final Map result = new LinkedHashMap();
		final String table = getTable(rtx);
		execute(rtx, new Work() {
			public void execute(Connection c) throws SQLException {
				PreparedStatement st = c.prepareStatement("select LOCALE_KEY, MESSAGE_KEY, MESSAGE from " + table);
				try {
					ResultSet rs = st.executeQuery();
					while (rs.next()) {
						// A null locale key becomes "", so a default-bundle row for the key title
						// is stored under ".title".
						result.put(StringUtils.defaultString(rs.getString(1)) + "." + rs.getString(2), rs.getString(3));
					}
				} finally {
					st.close();
				}
			}
		});
		return result;
	}

	/**
	 * first: the keys of the properties bundle missing from the database; second: the database keys
	 * the properties bundle no longer has (both "&lt;locale key&gt;.&lt;message key&gt;").
	 */
	public static Pair computeBundleDifferences(RTXManager rtx) throws RTXException {
		Map file = loadFileBundleData(rtx);
		Map db = loadDatabaseBundleData(rtx);
		// Both lists follow the iteration order of their source map.
		List missing = new ArrayList(file.keySet());
		missing.removeAll(db.keySet());
		List invalid = new ArrayList(db.keySet());
		invalid.removeAll(file.keySet());
		return new Pair(missing, invalid);
	}

	/** Inserts the missing keys with the properties bundle's messages and deletes the invalid ones. */
	public static void synchronizeDatabaseBundleData(RTXManager rtx) throws RTXException {
		final Map file = loadFileBundleData(rtx);
		Pair diff = computeBundleDifferences(rtx);
		final List missing = (List) diff.first;
		final List invalid = (List) diff.second;
		final String table = getTable(rtx);
		execute(rtx, new Work() {
			public void execute(Connection c) throws SQLException {
				PreparedStatement ins = c.prepareStatement("insert into " + table
						+ " (LOCALE_KEY, MESSAGE_KEY, MESSAGE) values (?, ?, ?)");
				PreparedStatement del = c.prepareStatement("delete from " + table
						+ " where LOCALE_KEY = ? and MESSAGE_KEY = ?");
				try {
					for (Iterator it = missing.iterator(); it.hasNext();) {
						String key = (String) it.next();
						// Locale keys contain no dot, so the first dot splits the key:
						// "en_US.home.title" gives locale "en_US" and message key "home.title",
						// and ".home.title" gives "" and "home.title".
						ins.setString(1, StringUtils.substringBefore(key, "."));
						ins.setString(2, StringUtils.substringAfter(key, "."));
						// The inserted message is the one from the same locale's properties file.
						ins.setString(3, (String) file.get(key));
						ins.executeUpdate();
					}
					for (Iterator it = invalid.iterator(); it.hasNext();) {
						String key = (String) it.next();
						del.setString(1, StringUtils.substringBefore(key, "."));
						del.setString(2, StringUtils.substringAfter(key, "."));
						del.executeUpdate();
					}
				} finally {
					ins.close();
					del.close();
				}
			}
		});
	}

	/** The messages of the properties bundle for the default locale and each application locale. */
	private static Map loadFileBundleData(RTXManager rtx) throws RTXException {
		Object bundle = rtx.getApplicationContext().get("com.cyderex.rtx.localization.BUNDLE");
		if (!(bundle instanceof MessageResources)) {
			throw new RTXException("The application has no properties message bundle");
		}
		// The Struts config name is a dotted resource path: a config "res.app" is looked up as
		// "res/app.properties", then "res/app_it.properties", and so on.
		String base = ((MessageResources) bundle).getConfig().replace('.', '/');
		List localeKeys = new ArrayList();
		localeKeys.add("");
		for (Iterator it = ((LocalizationService) rtx.getLocalizationService()).getLocales().iterator(); it.hasNext();) {
			Locale l = (Locale) it.next();
			// Locale keys are the language, or language_country; a variant is ignored.
			localeKeys.add(l.getCountry().length() == 0 ? l.getLanguage() : l.getLanguage() + "_" + l.getCountry());
		}
		Map result = new LinkedHashMap();
		// The thread's context class loader is used when it is set; otherwise the loader of this
		// class is used.
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		if (loader == null) {
			loader = BundleHelper.class.getClassLoader();
		}
		for (Iterator it = localeKeys.iterator(); it.hasNext();) {
			String localeKey = (String) it.next();
			InputStream in = loader.getResourceAsStream(base + (localeKey.length() == 0 ? "" : "_" + localeKey) + ".properties");
			if (in == null) {
				// A locale with no properties file is skipped rather than failing.
				continue;
			}
			Properties props = new Properties();
			try {
				props.load(in);
			} catch (IOException e) {
				throw new RTXException("Unable to read the message bundle " + base + " " + localeKey, e);
			} finally {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
			for (Iterator k = props.keySet().iterator(); k.hasNext();) {
				String key = (String) k.next();
				// A key found in several files appears once per locale, as "it.title" and
				// "en.title".
				result.put(localeKey + "." + key, props.getProperty(key));
			}
		}
		return result;
	}

	private static String getTable(RTXManager rtx) throws RTXException {
		String t = ((LocalizationService) rtx.getLocalizationService()).getDescriptor().attributeValue("bundleTable");
		return StringUtils.isBlank(t) ? "WR_BUNDLE" : t;
	}

	private static void execute(RTXManager rtx, Work work) throws RTXException {
		LocalizationService ls = (LocalizationService) rtx.getLocalizationService();
		String dbId = ls.getDescriptor().attributeValue("bundleDatabase");
		if (StringUtils.isBlank(dbId)) {
			dbId = rtx.getModelService().getDatabaseId("Module");
		}
		if (StringUtils.isBlank(dbId)) {
			throw new RTXException("Unable to reach the bundle table, the database is missing.");
		}
		// The Hibernate service is looked up by the database id followed by ".hibernate".
		HibernateService hb = (HibernateService) rtx.getService(dbId + ".hibernate", HibernateService.class);
		// A fresh session is opened on each call and closed in finally, so no session outlives one
		// load or one synchronization.
		Session session = hb.getSessionFactory().openSession();
		try {
			session.beginTransaction();
			session.doWork(work);
			session.getTransaction().commit();
		} catch (RuntimeException e) {
			// On a runtime exception, an active transaction is rolled back, so a failing
			// synchronization leaves none of its inserts and none of its deletes. The failure is
			// rethrown as an RTXException.
			if (session.getTransaction().isActive()) {
				session.getTransaction().rollback();
			}
			throw new RTXException("Unable to access the bundle table", e);
		} finally {
			session.close();
		}
	}
}
