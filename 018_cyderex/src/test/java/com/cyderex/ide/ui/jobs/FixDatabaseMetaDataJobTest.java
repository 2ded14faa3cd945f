/*
 * Loads a model in which an entity maps to table PRODUCT and its attribute's join column is named
 * in lowercase, while the cached database metadata lists that column in uppercase. It then runs
 * the metadata fix for that database and checks that the join column's name now follows the
 * metadata's case.
 */
package com.cyderex.ide.ui.jobs;

import static org.junit.Assert.*;

import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.ide.model.IDatabase;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.model.WebMLModelInitializer;
import com.cyderex.ide.model.WebModelTest;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.Test;

/**
 * After a database refresh, the names of the mapping take the case of the database's metadata.
 */
public class FixDatabaseMetaDataJobTest {

	@Test
	public void aJoinColumnUnderAnAttributeTakesTheCaseOfItsEntitysTable() throws Exception {
		WebModelTest.registerModel();
		// The UI plug-in instance is created only when none exists yet, since an earlier test in
		// the same run may already have made it.
		if (MFUIPlugin.getDefault() == null) {
			new MFUIPlugin();
		}
		IWebProject project = WebModelTest.load("<WebProject id='wp' xmlns:db='" + WebMLModelInitializer.DATABASE_NS
				+ "' xmlns:temp='" + WebMLModelInitializer.TEMP_NS + "'><WebModel/><DataModel>"
				+ "<Entity id='ent1' name='Product' db:database='db1' db:table='PRODUCT'>"
				+ "<Attribute id='att1' name='category'><db:JoinColumn id='jc1' name='cat_oid'/></Attribute></Entity>"
				+ "<db:Database id='db1'><temp:DBMetaData><temp:Table name='PRODUCT'><temp:Column name='CAT_OID'/>"
				+ "</temp:Table></temp:DBMetaData></db:Database></DataModel></WebProject>");

		new FixDatabaseMetaDataJob((IDatabase) project.getElementById("db1")).fixMetaData(new NullProgressMonitor());

		// cat_oid is matched to CAT_OID without regard to case, through the table that the
		// attribute's entity names in db:table.
		assertEquals("CAT_OID", project.getElementById("jc1").valueOf("@name"));
	}
}
