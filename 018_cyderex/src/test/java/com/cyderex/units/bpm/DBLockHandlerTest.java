package com.cyderex.units.bpm;

import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeNotNull;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.core.DefaultRTXManager;
import com.cyderex.units.bpm.core.BPHelper;
import com.cyderex.units.bpm.core.BPManager;
import com.cyderex.units.bpm.lock.DBLockHandler;
import com.cyderex.units.bpm.lock.ILockHandler;

/**
 * PostgreSQL (TEST_PG_*): the locks of a clustered process manager are rows of the Lock entity (keyed by the lock
 * name), added here to the process entities; a second DBLockHandler on the same database stands for another node.
 */
public class DBLockHandlerTest {

	@ClassRule public static final ExternalResource XPATH_NAMESPACES = ProcessModel.keepXPathNamespaces();

	public static class Lock extends ProcessModel.E { }

	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	private final String t = "bpm_l" + Long.toString(System.nanoTime(), 36) + "_";
	private Connection db;
	private DefaultRTXManager rtx;

	@Before
	public void setUp() throws Exception {
		String url = System.getenv("TEST_PG_URL");
		assumeNotNull(url);
		db = DriverManager.getConnection(url, System.getenv("TEST_PG_USER"), System.getenv("TEST_PG_PASSWORD"));
		File root = tmp.getRoot();
		ProcessModel.writeModel(root, t);
		String cls = Lock.class.getName();
		add("WEB-INF/descr/_model.xml", "</Model>", "<Entity id='Lock' class='" + cls + "' database='db1'><Attribute id='lockName' field='lockName'"
			+ " type='string' key='true'/><Attribute id='lockTimestamp' field='lockTimestamp' type='timestamp'/></Entity>");
		add("model.hbm.xml", "</hibernate-mapping>", "<class name='" + cls + "' table='" + t + "Lock'><id name='lockName' type='string'/>"
			+ "<property name='lockTimestamp' type='timestamp'/></class>");
		ProcessModel.writeHibernate(root, "");
		ProcessModel.write(root, "WEB-INF/descr/_bpm.xml", "<BPM class='com.cyderex.units.bpm.core.BPManager'><Model/><Queries>"
			+ ProcessModel.QUERIES + "</Queries><Clustered>true</Clustered></BPM>");
		rtx = new DefaultRTXManager(new HashMap(), path -> {
			File f = new File(root, path);
			return f.isFile() ? new FileInputStream(f) : null;
		}, root.getPath());
	}

	@After
	public void tearDown() throws Exception {
		if (rtx != null) rtx.stop();
		if (db != null) ProcessModel.drop(db, t);
	}

	@Test
	public void aThreadWaitingForALockObtainsItOnceTheOtherNodeReleasesIt() throws Exception {
		BPManager bpm = (BPManager) rtx.getService("_bpm");
		ILockHandler locks = bpm.getLockHandler(), otherNode = new DBLockHandler(new BPHelper(bpm), rtx);
		otherNode.obtainLock("PROCESS_1", true);
		boolean[] obtained = {false};
		Thread waiter = new Thread(() -> {
			try {
				obtained[0] = locks.obtainLock("PROCESS_1", true);
			} catch (RTXException e) {
			}
		});
		waiter.start();
		// the waiter's first insert has failed once it sleeps before the next try
		while (waiter.isAlive() && waiter.getState() != Thread.State.TIMED_WAITING) Thread.sleep(10);
		otherNode.releaseLock("PROCESS_1");
		waiter.join(5000);
		otherNode.dispose();
		assertTrue(obtained[0]);
	}

	private void add(String path, String end, String text) throws Exception {
		File f = new File(tmp.getRoot(), path);
		ProcessModel.write(tmp.getRoot(), path, new String(Files.readAllBytes(f.toPath()), "UTF-8").replace(end, text + end));
	}
}
