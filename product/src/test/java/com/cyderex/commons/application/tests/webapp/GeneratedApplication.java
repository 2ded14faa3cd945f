/*
 * Runs a generated web application inside the test through two nested class loaders: one for the
 * servlet container and one for the application's WEB-INF/classes and lib, into which the nested
 * Driver is defined from this bundle's own class bytes. The outer class talks to the Driver only
 * through a Function taking an Object array whose first element names the command, so only JDK
 * types pass between the two loaders. The Driver keeps state between calls: map-backed servlet
 * context and session, a runtime manager built on the first page or operation, and a Jetty server
 * once served. close() sends "stop" before closing the loaders, child first.
 */
package com.cyderex.commons.application.tests.webapp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.CookieManager;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.http.HttpClient;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.ServiceLoader;
import java.util.function.Function;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionServlet;
import org.apache.struts.action.PlugIn;
import org.apache.struts.config.ModuleConfig;
import org.apache.struts.config.PlugInConfig;
import org.apache.commons.beanutils.BeanUtils;
import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.util.resource.Resource;
import org.eclipse.jetty.webapp.WebAppContext;
import org.osgi.framework.FrameworkUtil;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Platform;

/**
 * A generated web application run in the test, the way 018's NavigationTest runs pages and operations: the runtime of
 * its WEB-INF/lib and its WEB-INF/classes in a class loader of their own (with the servlet and JSP API), the runtime manager
 * built on its files the way RTXInitPlugIn builds it after its licence check, and the Struts actions of its mappings
 * run on requests made of maps. {@link #start()} runs the plug-in's licence check itself. {@link #serve()} serves it in
 * Jetty 9.4 with its JSP engine, behind that check.
 */
public final class GeneratedApplication implements AutoCloseable {

	private final URLClassLoader container;

	/**
	 * Child of container; it defines this class and its nested classes itself, so Driver links
	 * against the Struts and servlet classes the application sees rather than the test bundle's.
	 */
	private final URLClassLoader loader;

	/**
	 * The cookie manager keeps the served application's session cookie from one request to the
	 * next; the builder's default redirect policy never follows redirects, so callers follow a 302
	 * themselves.
	 */
	private final HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

	/**
	 * The cast works because Function is a JDK type shared by both loaders, while the Driver class
	 * behind it is not the Driver.class of this loader.
	 */
	private final Function<Object[], Object> driver;

	@SuppressWarnings("unchecked")
	public GeneratedApplication(File dir) throws Exception {
		List<URL> urls = new ArrayList<URL>();
		urls.add(new File(dir, "WEB-INF/classes").toURI().toURL());
		// WEB-INF/lib must exist: listFiles gives null otherwise and the loop throws
		// NullPointerException.
		for (File jar : new File(dir, "WEB-INF/lib").listFiles()) {
			urls.add(jar.toURI().toURL());
		}
		// the servlet container, the parent of the application's loader: the servlet API (the IDE's bundle of it), Jetty 9.4
		// with its JSP engine and the JSP and EL API (the test bundle's container/*.jar), the JSP engine's Java compiler (the
		// IDE's bundle of ecj)
		List<URL> containerUrls = new ArrayList<URL>();
		containerUrls.add(FileLocator.getBundleFile(FrameworkUtil.getBundle(ServletContext.class)).toURI().toURL());
		containerUrls.add(FileLocator.getBundleFile(Platform.getBundle("org.eclipse.jdt.core.compiler.batch")).toURI().toURL());
		// Not recursive: only jars lying directly in the bundle's container folder are added.
		for (URL jar : Collections.list(FrameworkUtil.getBundle(GeneratedApplication.class).findEntries("container", "*.jar", false))) {
			containerUrls.add(FileLocator.toFileURL(jar));
		}
		// The parent is the platform loader, not the test bundle's, so the container's jars are
		// the only source of servlet, JSP and Jetty classes, while JDK classes such as java.sql
		// and java.net.http still resolve.
		container = new URLClassLoader(containerUrls.toArray(new URL[0]), ClassLoader.getPlatformClassLoader());
		loader = new URLClassLoader(urls.toArray(new URL[0]), container) {
			@Override
			protected Class<?> findClass(String name) throws ClassNotFoundException {
				// Driver and its classes, and this class (the nest host of Driver's nested classes, whose names Jetty asks)
				if (!name.startsWith(GeneratedApplication.class.getName())) {
					return super.findClass(name);
				}
				try (InputStream in = GeneratedApplication.class.getResourceAsStream("/" + name.replace('.', '/') + ".class")) {
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					in.transferTo(bytes);
					return defineClass(name, bytes.toByteArray(), 0, bytes.size());
				} catch (IOException e) {
					throw new ClassNotFoundException(name, e);
				}
			}
		};
		// Loaded by name through loader, so Driver is the copy defined there and its references to
		// Struts resolve against WEB-INF/lib.
		driver = (Function<Object[], Object>) loader.loadClass(Driver.class.getName()).getConstructor(File.class).newInstance(dir);
	}

	/** The start of the application's Struts plug-in up to its licence check: the message of its refusal, else null. */
	public String start() {
		// Null means initOperationChains returned; otherwise the message of the exception it
		// threw.
		return (String) driver.apply(new Object[] {"start"});
	}

	/**
	 * Runs the page's PageAction on a request with the parameters: the forward and, by unit id, the data of the units'
	 * beans (the rows of an index unit, the record of a data unit).
	 */
	@SuppressWarnings("unchecked")
	public Map<String, Object> page(String pageId, Map<String, String> parameters) {
		// The map holds "forward" with the forward's path, plus one entry per unit bean that has
		// data, keyed by unit id.
		return (Map<String, Object>) driver.apply(new Object[] {"page", pageId, parameters});
	}

	/** Runs the operation's OperationAction on a request with the parameters: the path it forwards to. */
	public String operation(String operationId, Map<String, String> parameters) {
		return (String) driver.apply(new Object[] {"operation", operationId, parameters});
	}

	/**
	 * Serves the application in Jetty 9.4 with its JSP engine on a free port of 127.0.0.1, at the root, its web.xml and
	 * struts-config.xml as generated, but with {@link Driver.AfterTheCheck} as the Struts plug-in in place of RTXInitPlugIn
	 * (whose licence check refuses): the base URL (http://127.0.0.1:port). {@link #close()} stops it.
	 */
	public String serve() {
		return (String) driver.apply(new Object[] {"serve"});
	}

	/** The HTTP client of the requests to the served application: it keeps their session, it follows no redirects. */
	public HttpClient client() {
		return client;
	}

	/** Runs the SQL statements on the database with the JDBC driver of the application. */
	public void sql(String url, String user, String password, String... statements) {
		// The statements run in order on one connection and one statement, closed afterwards.
		driver.apply(new Object[] {"sql", url, user, password, statements});
	}

	@Override
	public void close() throws Exception {
		// The server and runtime manager are stopped while their classes can still be loaded; only
		// then are the loaders closed, the application's before its parent.
		driver.apply(new Object[] {"stop"});
		loader.close();
		container.close();
	}

	/**
	 * The side in the application's class loader (loaded there from the bytes of this bundle): it uses the Struts and
	 * servlet API, and the runtime's classes only by name.
	 */
	public static final class Driver implements Function<Object[], Object> {

		private final File dir;

		/**
		 * Backs the context fixture's attributes; run puts the runtime manager and its helpers
		 * here on its first call.
		 */
		private final Map<String, Object> contextAttributes = new HashMap<String, Object>();

		/**
		 * Shared by every request of page and operation, so what one action stores in the session
		 * is seen by the next.
		 */
		private final Map<String, Object> sessionAttributes = new HashMap<String, Object>();

		// not private: the servlet below reads it
		final ServletContext context;

		private final HttpSession session;

		/**
		 * Created by the first page or operation call and reused by all later ones; stopped by
		 * "stop".
		 */
		private Object rtx;

		private Server server;

		public Driver(File dir) {
			this.dir = dir;
			// getRealPath answers the application directory for every argument, since answers are
			// looked up by method name only.
			context = fixture(ServletContext.class, contextAttributes, Collections.<String, String> emptyMap(),
					Collections.<String, Object> singletonMap("getRealPath", dir.getPath()));
			Map<String, Object> answers = new HashMap<String, Object>();
			answers.put("getServletContext", context);
			answers.put("getId", "s1");
			session = fixture(HttpSession.class, sessionAttributes, Collections.<String, String> emptyMap(), answers);
		}

		/** A servlet object with attributes and parameters in maps, whose other getters answer from the table. */
		@SuppressWarnings("unchecked")
		private static <T> T fixture(Class<T> type, Map<String, Object> attrs, Map<String, String> params, Map<String, Object> answers) {
			// Attribute methods read and write the given map, parameter methods read the given
			// map, and getParameterValues gives a one-element array or null when absent;
			// getParameterMap is always empty. Any other method answers from the table by name,
			// ignoring its arguments: an unknown reference type gives null, an unknown boolean
			// false, an unknown int 8080 (so getServerPort answers 8080 and isSecure false).
			return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, m, a) -> {
				switch (m.getName()) {
					case "getAttribute": return attrs.get(a[0]);
					case "setAttribute": attrs.put((String) a[0], a[1]); return null;
					case "removeAttribute": attrs.remove(a[0]); return null;
					case "getAttributeNames": return Collections.enumeration(new ArrayList<String>(attrs.keySet()));
					case "getParameter": return params.get(a[0]);
					case "getParameterValues": return params.containsKey(a[0]) ? new String[] {params.get(a[0])} : null;
					case "getParameterNames": return Collections.enumeration(params.keySet());
					case "getParameterMap": return Collections.emptyMap();
					case "getLocales": return Collections.enumeration(Collections.singletonList(Locale.ENGLISH));
					case "getHeaderNames": return Collections.emptyEnumeration();
					// Identity hashCode and equals let the proxies serve as map keys and compare
					// equal only to themselves.
					case "hashCode": return System.identityHashCode(p);
					case "equals": return p == a[0];
				}
				Class<?> r = m.getReturnType();
				return answers.containsKey(m.getName()) || !r.isPrimitive() ? answers.get(m.getName())
						: r == boolean.class ? (Object) false : r == int.class ? (Object) 8080 : null;
			});
		}

		private Class<?> runtimeClass(String name) throws ClassNotFoundException {
			// Resolves in this object's own loader, the application's, and initialises the class.
			return Class.forName(name, true, getClass().getClassLoader());
		}

		@Override
		@SuppressWarnings("unchecked")
		public Object apply(Object[] call) {
			// as in the servlet container, the context class loader is the application's
			ClassLoader contextLoader = Thread.currentThread().getContextClassLoader();
			// Actions and the runtime may load classes through the context loader; the finally
			// restores the caller's loader even when a command throws.
			Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
			try {
				switch ((String) call[0]) {
					case "start":
						try {
							// Reflective failures other than the call throwing end up wrapped in
							// IllegalStateException by the catch below.
							runtimeClass("com.cyderex.struts.chain.ChainHelper").getMethod("initOperationChains").invoke(null);
							return null;
						} catch (InvocationTargetException e) {
							return e.getTargetException().getMessage();
						}
					case "page": {
						Map<String, Object> attrs = new HashMap<String, Object>();
						ActionForward forward = run("com.cyderex.struts.actions.PageAction", (String) call[1], attrs, (Map<String, String>) call[2]);
						Map<String, Object> page = new HashMap<String, Object>();
						page.put("forward", forward.getPath());
						// attrs is the request's attribute map, so the page context is whatever
						// PageAction stored under this name.
						Map<String, Object> pageContext = (Map<String, Object>) attrs.get("com.cyderex.struts.PAGE_CONTEXT");
						if (pageContext != null) {
							Class<?> beans = runtimeClass("com.cyderex.rtx.core.BeanHelper");
							for (Map.Entry<String, Object> entry : pageContext.entrySet()) {
								// the units' beans, under the units' ids: those with data
								if (!entry.getKey().startsWith("_") && entry.getValue() != null
										&& entry.getValue().getClass().getName().contains(".beans.")) {
									page.put(entry.getKey(), beans.getMethod("getBeanProperty", Object.class, String.class, runtimeClass("com.cyderex.rtx.RTXService"))
											.invoke(null, entry.getValue(), "data", null));
								}
							}
						}
						return page;
					}
					case "operation":
						return run("com.cyderex.struts.actions.OperationAction", (String) call[1], new HashMap<String, Object>(), (Map<String, String>) call[2]).getPath();
					case "sql":
						Properties login = new Properties();
						login.setProperty("user", (String) call[2]);
						login.setProperty("password", (String) call[3]);
						java.sql.Driver jdbc = null;
						// The first driver, in service order, that accepts the URL is kept; later
						// candidates are ignored once one is found. If none accepts it, jdbc stays
						// null and connect fails with NullPointerException.
						for (java.sql.Driver candidate : ServiceLoader.load(java.sql.Driver.class, getClass().getClassLoader())) {
							jdbc = jdbc == null && candidate.acceptsURL((String) call[1]) ? candidate : jdbc;
						}
						try (java.sql.Connection connection = jdbc.connect((String) call[1], login);
								java.sql.Statement statement = connection.createStatement()) {
							for (String sql : (String[]) call[4]) {
								statement.execute(sql);
							}
						}
						return null;
					case "serve": {
						// served in place of the generated struts-config.xml: a copy with AfterTheCheck as the plug-in
						File strutsConfig = File.createTempFile("struts-config", ".xml");
						// Removed when the JVM exits rather than on stop, since the served
						// application may read it until then.
						strutsConfig.deleteOnExit();
						// Every occurrence of the plug-in's class name in the generated file is
						// replaced by AfterTheCheck's, read and written as UTF-8.
						Files.write(strutsConfig.toPath(), new String(Files.readAllBytes(new File(dir, "WEB-INF/struts-config.xml").toPath()),
								StandardCharsets.UTF_8).replace("com.cyderex.struts.RTXInitPlugIn", AfterTheCheck.class.getName()).getBytes(StandardCharsets.UTF_8));
						// Port 0 lets the system choose a free port; the real one is read from the
						// connector once started.
						server = new Server(new InetSocketAddress("127.0.0.1", 0));
						WebAppContext app = new WebAppContext(dir.getPath(), "/") {
							@Override
							public Resource getResource(String path) throws MalformedURLException {
								// Only this exact path is served from the copy; every other
								// resource comes from the application directory.
								return "/WEB-INF/struts-config.xml".equals(path) ? Resource.newResource(strutsConfig) : super.getResource(path);
							}
						};
						// the application's loader is this one (WEB-INF/classes and lib, the container its parent)
						app.setClassLoader(getClass().getClassLoader());
						// A failure while starting the context, such as the plug-in's
						// ServletException, makes server.start throw instead of leaving the
						// context unavailable.
						app.setThrowUnavailableOnStartupException(true);
						// Registers Jasper as a container initialiser so JSPs compile, with the
						// compiler found in the container loader.
						app.addBean(new ServletContextHandler.Initializer(app, new JettyJasperInitializer()), true);
						server.setHandler(app);
						server.start();
						// The first connector is the one the Server built from the socket address.
						return "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
					}
					case "stop":
						// Each part is stopped only if it was created, so "stop" is valid before
						// "serve" or before any page call.
						if (server != null) {
							server.stop();
						}
						if (rtx != null) {
							rtx.getClass().getMethod("stop").invoke(rtx);
						}
						return null;
				}
				// An unknown command name fails with that name as the message.
				throw new IllegalArgumentException((String) call[0]);
			} catch (RuntimeException e) {
				// Runtime exceptions pass through unchanged; checked ones are wrapped because
				// Function.apply cannot declare them.
				throw e;
			} catch (Exception e) {
				throw new IllegalStateException(e);
			} finally {
				Thread.currentThread().setContextClassLoader(contextLoader);
			}
		}

		/** Runs the action class on its mapping for the page or operation, as Struts does for a request. */
		private ActionForward run(String actionClass, String id, Map<String, Object> attrs, Map<String, String> parameters) throws Exception {
			// The manager is built with an empty context map and a locator proxy that treats the
			// first argument of any call as a path under the application directory, giving a new
			// stream or null when no such file exists.
			if (rtx == null) {
				Class<?> locator = runtimeClass("com.cyderex.rtx.RTXResourceLocator");
				Object files = Proxy.newProxyInstance(locator.getClassLoader(), new Class<?>[] {locator}, (p, m, a) -> {
					File f = new File(dir, (String) a[0]);
					return f.isFile() ? new FileInputStream(f) : null;
				});
				rtx = runtimeClass("com.cyderex.rtx.core.DefaultRTXManager").getConstructor(Map.class, locator, String.class)
						.newInstance(new HashMap<Object, Object>(), files, dir.getPath());
				contextAttributes.put("com.cyderex.struts.RTX", rtx);
				contextAttributes.put("com.cyderex.struts.HTTP_REQUEST_HELPER", runtimeClass("com.cyderex.struts.DefaultHttpRequestHelper")
						.getConstructor(ServletContext.class).newInstance(context));
				contextAttributes.put("com.cyderex.struts.URL_CODEC", new org.apache.commons.codec.net.URLCodec("UTF-8"));
			}
			Map<String, Object> answers = new HashMap<String, Object>();
			answers.put("getSession", session);
			answers.put("getContextPath", "");
			answers.put("getMethod", "GET");
			answers.put("getServerName", "127.0.0.1");
			// The request's attributes are the caller's map, so page() reads back what the action
			// stored.
			HttpServletRequest request = fixture(HttpServletRequest.class, attrs, parameters, answers);
			Action action = (Action) runtimeClass(actionClass).getConstructor().newInstance();
			// The servlet is never initialised; only its getServletContext is answered, with the
			// shared context fixture.
			action.setServlet(new ActionServlet() {
				private static final long serialVersionUID = 1L;

				@Override
				public ServletContext getServletContext() {
					return context;
				}
			});
			// Page id "page2" gives path "/page2" and parameter "page2"; the action runs with no
			// ActionForm and a response fixture with no answers.
			ActionMapping mapping = new ActionMapping();
			mapping.setPath("/" + id);
			mapping.setParameter(id);
			return action.execute(mapping, null, request, fixture(HttpServletResponse.class, new HashMap<String, Object>(),
					Collections.<String, String> emptyMap(), Collections.<String, Object> emptyMap()));
		}

		/**
		 * The Struts plug-in of the served application in place of RTXInitPlugIn: what RTXInitPlugIn.init does after its
		 * licence check (ChainHelper.initOperationChains), run on an RTXInitPlugIn to which the plug-in's set-property
		 * values are given, as Struts gives them, with their own setters.
		 */
		public static final class AfterTheCheck implements PlugIn {

			/**
			 * The RTXInitPlugIn instance the steps below configure; destroy is passed on to it.
			 */
			private PlugIn plugIn;

			@Override
			@SuppressWarnings("unchecked")
			public void init(ActionServlet servlet, ModuleConfig config) throws ServletException {
				ServletContext c = servlet.getServletContext();
				try {
					plugIn = (PlugIn) runtimeClass("com.cyderex.struts.RTXInitPlugIn").getConstructor().newInstance();
					// Only the entry of this class, which the edited struts-config.xml names in
					// place of RTXInitPlugIn, gives its set-property values, applied through the
					// plug-in's setters.
					for (PlugInConfig plugInConfig : config.findPlugInConfigs()) {
						if (plugInConfig.getClassName().equals(AfterTheCheck.class.getName())) {
							BeanUtils.populate(plugIn, plugInConfig.getProperties());
						}
					}
					// Private fields of the runtime's plug-in class, reached by reflection on its
					// own declared fields.
					field("actionServlet").set(plugIn, servlet);
					Map<Object, Object> properties = (Map<Object, Object>) field("properties").get(plugIn);
					// The admin password is decrypted with a null second argument; a failure
					// becomes a ServletException carrying the cause of the exception it threw.
					if ("true".equals(properties.get("cryptedPassword"))) {
						try {
							properties.put("com.cyderex.struts.ADMIN_AREA_PASSWORD", call(runtimeClass("com.cyderex.rtx.core.PasswordHelper"), "decrypt",
									properties.get("com.cyderex.struts.ADMIN_AREA_PASSWORD"), null));
						} catch (InvocationTargetException e) {
							throw new ServletException(e.getTargetException().getCause());
						}
					}
					String ext = (String) c.getAttribute("org.apache.struts.action.SERVLET_MAPPING");
					// A leading "*" is stripped, so "*.do" gives ".do"; a null mapping, or "*"
					// alone, also gives ".do".
					ext = ext == null || ext.replaceFirst("^\\*", "").isEmpty() ? ".do" : ext.replaceFirst("^\\*", "");
					// Read as key and value pairs; each key is prefixed before being set, e.g.
					// "HTTP_PORT" with 80.
					Object[] defaults = {"DEFAULT_APPLICATION_ENCODING", "UTF-8", "DEFAULT_SERVER_ENCODING", "ISO-8859-1", "HTTP_PORT", 80,
							"HTTPS_PORT", 443, "SERVER_NAME", null, "CONTEXT_PATH", null, "USE_ABSOLUTE_URL", Boolean.FALSE, "URL_EXT_KEY", ext,
							"ADMIN_AREA_USER", null, "ADMIN_AREA_PASSWORD", null};
					for (int i = 0; i < defaults.length; i += 2) {
						call(plugIn, "setGlobalProperty", "com.cyderex.struts." + defaults[i], defaults[i + 1], c);
					}
					// The codec's encoding is the context attribute set just above: the server
					// encoding when useDefaultURLEncoding holds Boolean.TRUE, else the application
					// encoding.
					c.setAttribute("com.cyderex.struts.URL_CODEC", new org.apache.commons.codec.net.URLCodec((String) c.getAttribute(
							Boolean.TRUE.equals(properties.get("useDefaultURLEncoding")) ? "com.cyderex.struts.DEFAULT_SERVER_ENCODING"
									: "com.cyderex.struts.DEFAULT_APPLICATION_ENCODING")));
					call(plugIn, "setGlobalInstance", "com.cyderex.struts.HTTP_REQUEST_HELPER", "httpRequestHelperClass", new Object[] {c},
							new Class<?>[] {ServletContext.class}, c);
					// Struts' message resources go into the application context and then receive
					// the runtime manager once it exists.
					Object bundle = c.getAttribute("org.apache.struts.action.MESSAGE");
					Map<Object, Object> applicationContext = (Map<Object, Object>) call(runtimeClass("com.cyderex.rtx.core.ContextFactory"),
							"createNewApplicationContext");
					applicationContext.put("SERVLET_CONTEXT", c);
					applicationContext.put("com.cyderex.rtx.localization.BUNDLE", bundle);
					applicationContext.put("webAppName", c.getServletContextName());
					Object rtx;
					try {
						// This manager uses the web application's resource locator and the
						// context's real path, unlike the one run builds for direct action calls.
						rtx = runtimeClass("com.cyderex.rtx.core.DefaultRTXManager").getConstructor(Map.class,
								runtimeClass("com.cyderex.rtx.RTXResourceLocator"), String.class).newInstance(applicationContext,
								runtimeClass("com.cyderex.struts.WebAppRTXResourceLocator").getConstructor(ServletContext.class).newInstance(c),
								c.getRealPath("/"));
					} catch (InvocationTargetException e) {
						throw new ServletException("Could not start CydeRex runtime manager", e.getTargetException());
					}
					c.setAttribute("com.cyderex.struts.RTX", rtx);
					call(bundle, "setRuntimeManager", rtx);
					call(plugIn, "initSecurityInfo", c);
					call(plugIn, "initLog", rtx);
					// Read after initLog, which sets it.
					Object log = field("log").get(plugIn);
					if ((Boolean) call(log, "isDebugEnabled")) {
						call(log, "debug", "Configuration parameters:");
						for (String key : new String[] {"DEFAULT_APPLICATION_ENCODING", "DEFAULT_SERVER_ENCODING", "SECURITY_INFO", "HTTP_PORT",
								"HTTPS_PORT", "HTTP_REQUEST_HELPER", "SERVER_NAME", "URL_CODEC", "USE_ABSOLUTE_URL", "ADMIN_AREA_USER", "URL_EXT_KEY"}) {
							call(plugIn, "logGlobalProperty", "com.cyderex.struts." + key, c);
						}
					}
					call(runtimeClass("com.cyderex.struts.chain.ChainHelper"), "initRedirect", rtx);
					try {
						call(rtx, "logEnvironmentInformation");
					} catch (Throwable t) {
						// ignored, as RTXInitPlugIn does
					}
				} catch (InvocationTargetException e) {
					// The thrown exception is unwrapped: a ServletException is rethrown as it is,
					// anything else wrapped in one.
					throw e.getTargetException() instanceof ServletException ? (ServletException) e.getTargetException()
							: new ServletException(e.getTargetException());
				} catch (ReflectiveOperationException e) {
					throw new ServletException(e);
				}
			}

			@Override
			public void destroy() {
				if (plugIn != null) {
					plugIn.destroy();
				}
			}

			/**
			 * AfterTheCheck is nested in Driver and so defined by the application's loader, which
			 * Jetty also uses for the served context; names resolve in WEB-INF.
			 */
			private static Class<?> runtimeClass(String name) throws ClassNotFoundException {
				return Class.forName(name, true, AfterTheCheck.class.getClassLoader());
			}

			private Field field(String name) throws NoSuchFieldException {
				// Looks only at the plug-in class itself, not its superclasses.
				Field field = plugIn.getClass().getDeclaredField(name);
				field.setAccessible(true);
				return field;
			}

			/** Runs the method of that name and arity of the object (of the class, if a class: a static one), private or not. */
			private static Object call(Object target, String name, Object... args) throws ReflectiveOperationException {
				// Declared methods, private ones included, are tried before public inherited ones;
				// the first with the right name and argument count is run, so overloads of equal
				// arity are not told apart. A Class target means a static call.
				Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
				List<Method> methods = new ArrayList<Method>(Arrays.asList(type.getDeclaredMethods()));
				methods.addAll(Arrays.asList(type.getMethods()));
				for (Method method : methods) {
					if (method.getName().equals(name) && method.getParameterCount() == args.length) {
						method.setAccessible(true);
						return method.invoke(target instanceof Class ? null : target, args);
					}
				}
				throw new NoSuchMethodException(name);
			}
		}
	}
}
