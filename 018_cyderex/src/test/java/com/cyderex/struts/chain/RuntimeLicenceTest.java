/*
 * Two container tests share one mapping that serves page1 through PageAction. The first installs
 * the init plug-in and captures standard error during start, restoring it in finally so the stream
 * comes back even if start throws. The second writes a runtime property and a model crc before
 * starting, then counts requests until the page changes.
 */
package com.cyderex.struts.chain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

import org.junit.Test;

import com.cyderex.struts.RTXInitPlugIn;
import com.cyderex.struts.WebAppFixture;

/**
 * In the container: the application whose runtime still holds the expiry placeholder refuses to start, and
 * behind that check a model that names a vertical id without its activation file gets the not-activated page once
 * its requests pass the count and the time the rules allow.
 */
public class RuntimeLicenceTest extends WebAppFixture {

	private static final String PAGE = "<action-mappings><action path='/page1' type='com.cyderex.struts.actions.PageAction' parameter='page1'/>"
		+ "</action-mappings>";

	@Test
	public void theApplicationRefusesToStartWithTheExpiryPlaceholder() throws Exception {
		// Installs RTXInitPlugIn for this start only; its log line is what the assertion reads.
		plugIn = RTXInitPlugIn.class.getName();
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		PrintStream err = System.err;
		System.setErr(new PrintStream(log, true));
		try {
			start(PAGE);
		} finally {
			System.setErr(err);
		}
		// Splitting on any line break makes the match need a whole line, not just a substring of
		// the log.
		assertTrue(log.toString(), Arrays.asList(log.toString().split("\\R")).contains("CydeRex run-time expired on 1970-01-04"));
		// the action servlet that refused to start is unavailable for good: Jetty answers its requests with 404
		assertEquals(404, get("page1.do").statusCode());
	}

	@Test
	public void anApplicationWithoutItsActivationGetsTheNotActivatedPage() throws Exception {
		// Zero for minTimeBeforeActivationCheck removes the waiting time, so only the request
		// count decides when the check starts to apply.
		write("WEB-INF/conf/rtx.properties", "minTimeBeforeActivationCheck=0");
		// The crc is the Base64 of the ASCII text v7UserCtxParam, which ends in the name of the
		// session parameter added to the model just below.
		String crc = Base64.getEncoder().encodeToString("v7UserCtxParam".getBytes(StandardCharsets.US_ASCII));
		model("</Model>", "<SessionParameter id='sp1' name='UserCtxParam'/></Model>");
		model("<Model", "<Model crc='" + crc + "'");
		write("WEB-INF/descr/page1.xml", "<Page class='com.cyderex.rtx.core.PageService'/>");
		write("page1.jsp", "the page");
		start(PAGE);
		// Twenty requests still render the page; the twenty-first is answered with the
		// not-activated page.
		for (int i = 0; i < 20; i++)
			assertEquals("the page", get("page1.do").body());
		assertTrue(get("page1.do").body().startsWith("<html><head><title>Application not activated</title>"));
	}
}
