package com.cyderex.commons.application.tests.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Behind the licence check: a project whose service view has three jobs, each an Init Job unit leading to a
 * Create unit of a product; the first scheduled once, a few seconds ahead, by a Schedule Job unit, whose OK link shows
 * its instance in a Job Status unit; the second with a trigger on the start of a session; the third on a
 * user's login by the site view's Login unit. Generated, then served.
 */
public class JobsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void modelledJobsRunWhenScheduledAndOnTheirEvent() throws Exception {
		String t = "i56_" + Long.toString(System.nanoTime(), 36);
		WebApplicationProject web = WebApplicationProject.create("genJobs", tmp.newFolder("local"), model -> model
				.replace("</DataModel>", WebApplicationProject.users(t) + "</DataModel>")
				.replace("</Page><OperationUnits>", "</Page><Page id='page2' name='Status'><ContentUnits><JobStatusUnit id='jsu1' name='Job'/></ContentUnits></Page><OperationUnits>")
				.replace("</OperationUnits></SiteView>", "<ScheduleJobUnit id='sju1' name='Schedule' job='job1' schedulePolicy='once'><OKLink id='oln9' name='OK' to='page2'>"
						+ "<LinkParameter id='lp9' name='instance' source='sju1.jobInstanceId' target='jsu1.jobInstanceId'/></OKLink></ScheduleJobUnit><LoginUnit id='lgiu1' name='Login'/>"
						+ "</OperationUnits></SiteView><ServiceView id='svw1' name='Jobs'>" + job(1, "") + job(2, "<Trigger id='trg1' name='Trigger1' schedulePolicy='onSessionCreate'/>")
						+ job(3, "<Trigger id='trg2' name='Trigger2' schedulePolicy='onUserLogin'/>")
						+ "</ServiceView>"));
		String url = System.getenv("TEST_PG_URL"), user = System.getenv("TEST_PG_USER"), password = System.getenv("TEST_PG_PASSWORD");
		try {
			web.generate();
			try (GeneratedApplication application = new GeneratedApplication(web.output)) {
				application.sql(url, user, password, "CREATE TABLE " + web.table + " (oid INTEGER PRIMARY KEY, name VARCHAR(50))");
				application.sql(url, user, password, WebApplicationProject.userTables(t));
				try {
					String base = application.serve();
					// the session's start runs the second job (synchronously, the trigger's default)
					assertEquals(200, send(application, base + "/page1.do").statusCode());
					assertEquals(1, rows(application));
					LocalDateTime at = LocalDateTime.now().plusSeconds(3);
					HttpResponse<String> scheduled = send(application, String.format("%s/sju1.do?sju1.seconds=%d&sju1.minutes=%d&sju1.hours=%d&sju1.day=%d&sju1.month=%d&sju1.year=%d",
							base, at.getSecond(), at.getMinute(), at.getHour(), at.getDayOfMonth(), at.getMonthValue(), at.getYear()));
					assertEquals(302, scheduled.statusCode());
					String status = send(application, URI.create(base + "/").resolve(scheduled.headers().firstValue("Location").get()).toString()).body();
					assertTrue(status, status.matches("(?s).*<p>job1_1_\\d+</p>.*"));
					for (int i = 0; i < 60 && rows(application) < 2; i++) {
						Thread.sleep(500);
					}
					assertEquals(2, rows(application));
					// the Login unit's login runs the third job (synchronously too)
					send(application, base + "/lgiu1.do?lgiu1.username=ann&lgiu1.password=secret");
					assertEquals(3, rows(application));
				} finally {
					application.sql(url, user, password, "DROP TABLE " + web.table, "DROP TABLE " + t + "_u", "DROP TABLE " + t + "_g");
				}
			}
		} finally {
			web.close();
		}
	}

	/** A job whose Init Job unit's OK link leads to a Create unit of a product. */
	private static String job(int n, String triggers) {
		return "<Job id='job" + n + "' name='Job" + n + "'><OperationUnits><InitJobUnit id='iju" + n + "' name='Init Job'><OKLink id='oln1" + n + "' name='OK' to='cru1" + n + "'/></InitJobUnit>"
				+ "<CreateUnit id='cru1" + n + "' name='Add' entity='ent1'/></OperationUnits>" + triggers + "</Job>";
	}

	private static HttpResponse<String> send(GeneratedApplication application, String url) throws Exception {
		return application.client().send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString());
	}

	/** The products the page lists. */
	private static int rows(GeneratedApplication application) {
		return ((List<?>) application.page("page1", new HashMap<String, String>()).get("inu1")).size();
	}
}
