/*
 * Checks the licence rules in a product started with no activation. Reflection collects every
 * public, parameterless method of ConfigurationOptionsHelper that returns a primitive boolean and
 * requires each to answer false. Serial detection is checked on null, empty and ordinary serials.
 * A hand-written file is given to ActivationFileCRMBased and must be refused.
 */
package com.cyderex.commons.application.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.cyderex.commons.startup.ConfigurationOptionsHelper;
import com.cyderex.commons.startup.CredentialsInfo;
import com.cyderex.commons.startup.Engine;
import com.cyderex.commons.startup.SerialType;
import com.cyderex.commons.startup.SerialTypeHelper;
import com.cyderex.commons.startup.internal.data.ActivationFileCRMBased;
import com.cyderex.commons.startup.internal.data.ActivationFileValidation;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The licence rules that need the running product (Engine, the edition and the start-up plug-in exist only there).
 * Run by {@link ProductTestRunner} in the user's start, after the licence server refused and the activation wizard
 * was cancelled.
 */
public class LicenceRulesTest {

	/** No activation, no configuration: every feature gate answers no. */
	@Test
	public void everyFeatureIsRefusedWithoutConfiguration() throws Exception {
		// Precondition for the gate check: no configuration is loaded, so the answers below are
		// those of an unlicensed product.
		assertNull(Engine.getCurrentConfiguration());
		int gates = 0;
		for (Method method : ConfigurationOptionsHelper.class.getDeclaredMethods()) {
			// Only parameterless methods with a primitive boolean return qualify. invoke with a
			// null target needs them to be static.
			if (Modifier.isPublic(method.getModifiers()) && method.getReturnType() == boolean.class && method.getParameterCount() == 0) {
				assertFalse(method.getName(), (Boolean) method.invoke(null));
				gates++;
			}
		}
		// More than ten matches, so a filter that catches nothing or almost nothing can't pass.
		assertTrue(gates > 10);
	}

	/** Only a missing serial is of unknown type; any other goes to the CRM-based licence server. */
	@Test
	public void serialTypeDetection() {
		// Both null and the empty string give UNKNOWN; assertSame compares the enum constants by
		// identity.
		assertSame(SerialType.UNKNOWN, SerialTypeHelper.getSerialType(null));
		assertSame(SerialType.UNKNOWN, SerialTypeHelper.getSerialType(""));
		// Any other non-empty string, e.g. "AB12-CD34", is CRM_BASED.
		assertEquals(SerialType.CRM_BASED, SerialTypeHelper.getSerialType("AB12-CD34"));
	}

	/** A stored activation file that the licence server didn't issue (written or changed by hand) is not accepted. */
	@Test
	public void changedActivationFileIsRejected() throws Exception {
		File stored = File.createTempFile("activation", ".act");
		Files.write(stored.toPath(), "changed by hand".getBytes(StandardCharsets.UTF_8));
		// EMPTY credentials are given; the file content alone has to make the read fail.
		ActivationFileCRMBased activationFile = new ActivationFileCRMBased(stored.getPath(), CredentialsInfo.EMPTY);
		try {
			// With a null argument, the result must be the read failure and the file must not
			// count as activated.
			assertSame(ActivationFileValidation.CANNOT_READ_ACTIVATION_FILE, activationFile.updateConfiguration(null));
			assertFalse(activationFile.isActivated());
		} finally {
			// abort and delete run even when an assertion failed, so no temporary file is left
			// behind.
			activationFile.abort();
			stored.delete();
		}
	}
}
