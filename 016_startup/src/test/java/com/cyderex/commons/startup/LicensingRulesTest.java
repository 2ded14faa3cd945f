/*
 * Tests of licensing rules that run without the OSGi platform, each in a fresh temporary folder.
 * One sends an activation to an address that refuses connections and checks the error response
 * built from the failure. One checks that the stored activation file survives an abort and is
 * overwritten only through active(). One repacks a jar with JarHelper and checks that the manifest
 * survives without being duplicated.
 */
package com.cyderex.commons.startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cyderex.commons.startup.commons.resources.JarHelper;
import com.cyderex.commons.startup.internal.data.ActivationFileCRMBased;
import com.cyderex.commons.startup.internal.server.WR8CRMServerResponse;
import com.cyderex.services.licensing.client.ActivationRequest;
import com.cyderex.services.licensing.client.ErrorType;
import com.cyderex.services.licensing.client.LicensingClient;
import com.cyderex.services.licensing.client.LicensingException;

import java.io.File;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The licence rules that run without the OSGi platform. (The edition, and with it the activation
 * check and the feature gates, need the running product: see the module's report.)
 */
public class LicensingRulesTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static LicensingClient client() {
		// Port 1 on the loopback address normally has no listener, so the connection is refused at
		// once and the test needs no network.
		return LicensingClient.newBuilder().licenseServerUrl("http://127.0.0.1:1").build();
	}

	/** The server's refusal ends in the handler's error response, never in an OK. */
	@Test
	public void refusedActivationBecomesAnErrorResponse() {
		try {
			client().activate(new ActivationRequest());
			// Reaching this line means the request did not throw, which is a test failure.
			fail("activation passed");
		} catch (LicensingException e) {
			WR8CRMServerResponse response = WR8CRMServerResponse.getLicensingExceptionResponse(e);
			assertFalse(response.isOk());
			// The message must be exactly the label of CONNECTION_REFUSED, so the test also
			// depends on the client mapping a refused connection to that error type.
			assertEquals(ErrorType.CONNECTION_REFUSED.getLabel(), response.getErrorMessage());
		}
	}

	/** A new activation works on a copy; abort keeps the stored activation, active() replaces it. */
	@Test
	public void storedActivationIsReplacedOnlyWhenTheNewOneIsActivated() throws Exception {
		File stored = new File(tmp.getRoot(), "CydeRex8-SERIAL");
		FileUtils.writeStringToFile(stored, "stored", "UTF-8");

		// The assertions require that construction creates a temporary file, that abort removes
		// it, and that the stored file keeps "stored".
		ActivationFileCRMBased aborted = new ActivationFileCRMBased(stored.getPath(), CredentialsInfo.EMPTY);
		assertTrue(aborted.existsTempFile());
		aborted.abort();
		assertFalse(aborted.existsTempFile());
		assertEquals("stored", FileUtils.readFileToString(stored, "UTF-8"));

		ActivationFileCRMBased activated = new ActivationFileCRMBased(stored.getPath(), CredentialsInfo.EMPTY);
		// The new content goes into the file named by getName inside the temporary folder;
		// active() must then carry it over the stored file. Afterwards abort returns false because
		// nothing is left to discard.
		File copy = new File(tmp.getRoot(), activated.getName());
		FileUtils.writeStringToFile(copy, "new", "UTF-8");
		assertTrue(activated.active());
		assertEquals("new", FileUtils.readFileToString(stored, "UTF-8"));
		assertFalse(activated.abort());
	}

	/** The generator finalizer unpacks a jar and packs it again with the same manifest. */
	@Test
	public void jarRepackedFromItsFolderKeepsOneManifest() throws Exception {
		File folder = tmp.newFolder("src");
		// writeStringToFile creates the missing folder "a", so the source folder holds one nested
		// file.
		FileUtils.writeStringToFile(new File(folder, "a/b.txt"), "b", "UTF-8");
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		manifest.getMainAttributes().putValue("Built-By", "test");
		File jar = new File(tmp.getRoot(), "first.jar");
		JarHelper.makeJar(new File[] { folder }, jar, manifest, false);

		File unpacked = new File(tmp.getRoot(), "unpacked");
		// The unpacked folder now holds META-INF/MANIFEST.MF from the first jar alongside a/b.txt.
		JarHelper.unjarDir(jar, unpacked);
		File again = new File(tmp.getRoot(), "again.jar");
		// Repacking with the manifest read back from the jar exercises makeJar's skipping of the
		// unpacked manifest; a second entry with the same name would make the zip stream throw.
		JarHelper.makeJar(new File[] { unpacked }, again, JarHelper.getManifest(jar), false);

		File result = new File(tmp.getRoot(), "result");
		JarHelper.unjarDir(again, result);
		assertEquals("b", FileUtils.readFileToString(new File(result, "a/b.txt"), "UTF-8"));
		// Reading Built-By from the repacked jar shows that the manifest given to makeJar is the
		// one that was written.
		assertEquals("test", JarHelper.getManifest(again).getMainAttributes().getValue("Built-By"));
	}
}
