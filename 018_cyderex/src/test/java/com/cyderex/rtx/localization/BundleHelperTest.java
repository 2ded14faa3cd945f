package com.cyderex.rtx.localization;

import static org.junit.Assert.assertEquals;

import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Statement;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.struts.util.PropertyMessageResourcesFactory;
import org.junit.Test;

import com.cyderex.rtx.Pair;
import com.cyderex.struts.WRPropertyMessageResources;
import com.cyderex.units.UnitsDatabaseFixture;

/** The administration area's database bundle: differences to the properties bundle, synchronization, loading. */
public class BundleHelperTest extends UnitsDatabaseFixture {

	@Test
	public void databaseBundleFollowsThePropertiesBundle() throws Exception {
		String table = "rtx_b" + Long.toString(System.nanoTime(), 36);
		try (Statement s = db.createStatement()) {
			s.execute("CREATE TABLE " + table + " (LOCALE_KEY VARCHAR(10), MESSAGE_KEY VARCHAR(50), MESSAGE VARCHAR(200))");
			s.execute("INSERT INTO " + table + " VALUES ('', 'a', 'A'), ('', 'old', 'X')");
		}
		ClassLoader previous = Thread.currentThread().getContextClassLoader();
		try {
			write("classes/msg.properties", "a=A\nb=B\n");
			write("classes/msg_it.properties", "a=AI\n");
			write("WEB-INF/descr/_localization.xml", "<Localization defaultLocale='en' bundleStorage='database' bundleDatabase='db1' bundleTable='"
				+ table + "'><Locale id='it'/></Localization>");
			Thread.currentThread().setContextClassLoader(new URLClassLoader(new URL[] {
				new java.io.File(tmp.getRoot(), "classes").toURI().toURL() }, previous));
			rtx.getApplicationContext().put("com.cyderex.rtx.localization.BUNDLE",
				new WRPropertyMessageResources(new PropertyMessageResourcesFactory(), "msg", false, Locale.ENGLISH));

			Pair diff = BundleHelper.computeBundleDifferences(rtx);
			assertEquals(Arrays.asList(".b", "it.a"), diff.first);
			assertEquals(Arrays.asList(".old"), diff.second);

			BundleHelper.synchronizeDatabaseBundleData(rtx);
			Map expected = new HashMap();
			expected.put(".a", "A");
			expected.put(".b", "B");
			expected.put("it.a", "AI");
			assertEquals(expected, new HashMap(BundleHelper.loadDatabaseBundleData(rtx)));
			diff = BundleHelper.computeBundleDifferences(rtx);
			assertEquals(Arrays.asList(), diff.first);
			assertEquals(Arrays.asList(), diff.second);
		} finally {
			Thread.currentThread().setContextClassLoader(previous);
			try (Statement s = db.createStatement()) {
				s.execute("DROP TABLE " + table);
			}
		}
	}
}
