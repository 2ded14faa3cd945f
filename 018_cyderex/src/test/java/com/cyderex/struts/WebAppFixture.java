package com.cyderex.struts;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.net.CookieManager;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;

import org.apache.commons.codec.net.URLCodec;
import org.apache.struts.action.ActionServlet;
import org.apache.struts.action.PlugIn;
import org.apache.struts.config.ModuleConfig;
import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.After;

import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.localization.I18NBundle;
import com.cyderex.struts.chain.ChainHelper;
import com.cyderex.units.UnitsDatabaseFixture;

/**
 * The example application in Jetty 9 with its JSP engine: web.xml declares the runtime's servlets and session
 * listener, struts-config.xml the action mappings a test gives, the message resources and, in place of
 * RTXInitPlugIn (whose licence check refuses this runtime), {@link AfterTheCheck}, which sets the runtime up as
 * RTXInitPlugIn does after its check, on the fixture's runtime manager over the application folder.
 */
public abstract class WebAppFixture extends UnitsDatabaseFixture {

	/** What RTXInitPlugIn does after ChainHelper.initOperationChains, with its defaults. */
	public static class AfterTheCheck implements PlugIn {
		public void init(ActionServlet servlet, ModuleConfig config) throws ServletException {
			ServletContext c = servlet.getServletContext();
			RTXManager rtx = (RTXManager) c.getAttribute("com.cyderex.struts.RTX");
			c.setAttribute("com.cyderex.struts.DEFAULT_APPLICATION_ENCODING", "UTF-8");
			c.setAttribute("com.cyderex.struts.DEFAULT_SERVER_ENCODING", "ISO-8859-1");
			c.setAttribute("com.cyderex.struts.USE_ABSOLUTE_URL", Boolean.FALSE);
			c.setAttribute("com.cyderex.struts.URL_EXT_KEY", ".do");
			c.setAttribute("com.cyderex.struts.ADMIN_AREA_USER", "admin");
			c.setAttribute("com.cyderex.struts.ADMIN_AREA_PASSWORD", "nimda");
			c.setAttribute("com.cyderex.struts.URL_CODEC", new URLCodec("UTF-8"));
			c.setAttribute("com.cyderex.struts.HTTP_REQUEST_HELPER", new DefaultHttpRequestHelper(c));
			((I18NBundle) c.getAttribute("org.apache.struts.action.MESSAGE")).setRuntimeManager(rtx);
			ChainHelper.initRedirect(rtx);
		}

		public void destroy() {}
	}

	private Server server;
	private final HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
	protected String base;

	/** The application's Struts plug-in. */
	protected String plugIn = AfterTheCheck.class.getName();

	/**
	 * Starts the application with this Struts configuration (struts-config's form-beans, global-exceptions,
	 * global-forwards and action-mappings elements).
	 */
	protected void start(String strutsConfig) throws Exception {
		write("WEB-INF/web.xml", "<web-app xmlns='http://java.sun.com/xml/ns/javaee' version='2.5'>"
			+ "<listener><listener-class>com.cyderex.struts.listeners.WRSessionListener</listener-class></listener>"
			+ servlet("action", "struts.servlets.WRActionServlet", "config", "/WEB-INF/struts-config.xml", "*.do")
			+ servlet("resources", "struts.servlets.WRResourceServlet", "servletMapping", "/resources", "/resources/*")
			// the process servlet of process applications (those with a process manager)
			+ (new File(tmp.getRoot(), "WEB-INF/descr/_bpm.xml").exists() ? servlet("bpm", "units.bpm.servlets.BPMServlet", "servletMapping", "/bpm", "/bpm/*") : "")
			+ servlet("report", "struts.reports.jasper.ReportServlet", "-", "", "/wr-report/*")
			+ servlet("chart", "flashchart.WRFlashChartServlet", "-", "", "/chart") + "</web-app>");
		write("WEB-INF/struts-config.xml", "<!DOCTYPE struts-config PUBLIC '-//Apache Software Foundation//DTD Struts Configuration 1.3//EN'"
			+ " 'http://struts.apache.org/dtds/struts-config_1_3.dtd'><struts-config>" + strutsConfig
			+ "<message-resources factory='com.cyderex.struts.WRPropertyMessageResourcesFactory' parameter='messages|en|'/>"
			+ "<plug-in className='" + plugIn + "'/></struts-config>");
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("127.0.0.1");
		connector.setPort(port);
		server.addConnector(connector);
		WebAppContext app = new WebAppContext(tmp.getRoot().getPath(), "/shop");
		app.setAttribute("com.cyderex.struts.RTX", rtx);
		// the ports RTXInitPlugIn's httpPort and httpsPort give
		app.setAttribute("com.cyderex.struts.HTTP_PORT", port);
		app.setAttribute("com.cyderex.struts.HTTPS_PORT", 443);
		app.setThrowUnavailableOnStartupException(true);
		app.addBean(new ServletContextHandler.Initializer(app, new JettyJasperInitializer()), true);
		// the tag libraries of the runtime's META-INF, as the container finds them in the runtime jar of WEB-INF/lib
		List<URL> tlds = new ArrayList<>();
		for (File f : new File(WebAppFixture.class.getResource("/META-INF/cyderex.tld").toURI()).getParentFile().listFiles())
			if (f.getName().endsWith(".tld")) tlds.add(f.toURI().toURL());
		app.setAttribute("org.eclipse.jetty.tlds", tlds);
		server.setHandler(app);
		server.start();
		base = "http://127.0.0.1:" + port + "/shop/";
	}

	/** Writes the JSP page with the runtime's tag libraries (prefixes cyderex, report, ofc2, bpm). */
	protected void jsp(String name, String body) throws Exception {
		write(name, "<%@ taglib uri='http://www.cyderex.com/struts/tags' prefix='cyderex' %><%@ taglib uri='http://www.cyderex.com/struts/reports'"
			+ " prefix='report' %><%@ taglib uri='http://www.cyderex.com/ofc2/tags' prefix='ofc2' %><%@ taglib"
			+ " uri='http://www.cyderex.com/bpm/functions' prefix='bpm' %>" + body);
	}

	/** Writes the descriptor of a link from the source to the target, with its parameters as source, target pairs. */
	protected void link(String id, String source, String target, String... parameters) throws Exception {
		StringBuilder p = new StringBuilder();
		for (int i = 0; i < parameters.length; i += 2)
			p.append("<Parameter source='").append(parameters[i]).append("' target='").append(parameters[i + 1]).append("'/>");
		write("WEB-INF/descr/" + id + ".xml", "<Link class='com.cyderex.rtx.core.LinkService' source='" + source + "' target='" + target + "'>"
			+ p + "</Link>");
	}

	private static String servlet(String name, String className, String param, String value, String pattern) {
		return "<servlet><servlet-name>" + name + "</servlet-name><servlet-class>com.cyderex." + className + "</servlet-class>"
			+ "<init-param><param-name>" + param + "</param-name><param-value>" + value + "</param-value></init-param>"
			+ "<load-on-startup>1</load-on-startup></servlet>"
			+ "<servlet-mapping><servlet-name>" + name + "</servlet-name><url-pattern>" + pattern + "</url-pattern></servlet-mapping>";
	}

	@After
	public void stopServer() throws Exception {
		if (server != null) server.stop();
	}

	/** The HTTP client of the tests' requests: it keeps their session, it follows no redirects. */
	protected HttpClient client() {
		return client;
	}

	/** The response to the request, in the session of the earlier ones; redirects not followed. */
	protected HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
		return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	/** The response to a GET of the path (relative to the application). */
	protected HttpResponse<String> get(String path) throws Exception {
		return send(HttpRequest.newBuilder(URI.create(base + path)));
	}

	/** The response to a GET of the address the response redirects to. */
	protected HttpResponse<String> follow(HttpResponse<String> redirect) throws Exception {
		assertEquals(redirect.body(), 302, redirect.statusCode());
		return send(HttpRequest.newBuilder(URI.create(redirect.headers().firstValue("Location").get())));
	}

	/** The response to a POST of the form (URL-encoded name=value pairs) to the path. */
	protected HttpResponse<String> post(String path, String form) throws Exception {
		return send(HttpRequest.newBuilder(URI.create(base + path)).header("Content-Type", "application/x-www-form-urlencoded")
			.POST(HttpRequest.BodyPublishers.ofString(form)));
	}
}
