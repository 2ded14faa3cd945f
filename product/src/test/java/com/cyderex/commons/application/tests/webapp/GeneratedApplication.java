package com.cyderex.commons.application.tests.webapp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.ServiceLoader;
import java.util.function.Function;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionServlet;
import org.osgi.framework.FrameworkUtil;
import org.eclipse.core.runtime.FileLocator;

/**
 * A generated web application run in the test, the way 018's NavigationTest runs pages and operations: the runtime of
 * its WEB-INF/lib and its WEB-INF/classes in a class loader of their own (with the servlet and JSP API), the runtime manager
 * built on its files the way RTXInitPlugIn builds it after its licence check, and the Struts actions of its mappings
 * run on requests made of maps. {@link #start()} runs the plug-in's licence check itself.
 */
public final class GeneratedApplication implements AutoCloseable {

	private final URLClassLoader loader;

	private final Function<Object[], Object> driver;

	@SuppressWarnings("unchecked")
	public GeneratedApplication(File dir) throws Exception {
		List<URL> urls = new ArrayList<URL>();
		urls.add(new File(dir, "WEB-INF/classes").toURI().toURL());
		for (File jar : new File(dir, "WEB-INF/lib").listFiles()) {
			urls.add(jar.toURI().toURL());
		}
		// what a servlet container gives its applications: the servlet API (the IDE's bundle of it) and the JSP API (which
		// the IDE lacks: the test bundle's jsp-api.jar)
		urls.add(FileLocator.getBundleFile(FrameworkUtil.getBundle(ServletContext.class)).toURI().toURL());
		urls.add(FileLocator.toFileURL(FrameworkUtil.getBundle(GeneratedApplication.class).getEntry("jsp-api.jar")));
		loader = new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getPlatformClassLoader()) {
			@Override
			protected Class<?> findClass(String name) throws ClassNotFoundException {
				if (!name.startsWith(Driver.class.getName())) {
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
		driver = (Function<Object[], Object>) loader.loadClass(Driver.class.getName()).getConstructor(File.class).newInstance(dir);
	}

	/** The start of the application's Struts plug-in up to its licence check: the message of its refusal, else null. */
	public String start() {
		return (String) driver.apply(new Object[] {"start"});
	}

	/**
	 * Runs the page's PageAction on a request with the parameters: the forward and, by unit id, the data of the units'
	 * beans (the rows of an index unit, the record of a data unit).
	 */
	@SuppressWarnings("unchecked")
	public Map<String, Object> page(String pageId, Map<String, String> parameters) {
		return (Map<String, Object>) driver.apply(new Object[] {"page", pageId, parameters});
	}

	/** Runs the operation's OperationAction on a request with the parameters: the path it forwards to. */
	public String operation(String operationId, Map<String, String> parameters) {
		return (String) driver.apply(new Object[] {"operation", operationId, parameters});
	}

	/** Runs the SQL statements on the database with the JDBC driver of the application. */
	public void sql(String url, String user, String password, String... statements) {
		driver.apply(new Object[] {"sql", url, user, password, statements});
	}

	@Override
	public void close() throws Exception {
		driver.apply(new Object[] {"stop"});
		loader.close();
	}

	/**
	 * The side in the application's class loader (loaded there from the bytes of this bundle): it uses the Struts and
	 * servlet API, and the runtime's classes only by name.
	 */
	public static final class Driver implements Function<Object[], Object> {

		private final File dir;

		private final Map<String, Object> contextAttributes = new HashMap<String, Object>();

		private final Map<String, Object> sessionAttributes = new HashMap<String, Object>();

		// not private: the servlet below reads it, and a nestmate's access would need GeneratedApplication, which this
		// class loader doesn't hold
		final ServletContext context;

		private final HttpSession session;

		private Object rtx;

		public Driver(File dir) {
			this.dir = dir;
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
					case "hashCode": return System.identityHashCode(p);
					case "equals": return p == a[0];
				}
				Class<?> r = m.getReturnType();
				return answers.containsKey(m.getName()) || !r.isPrimitive() ? answers.get(m.getName())
						: r == boolean.class ? (Object) false : r == int.class ? (Object) 8080 : null;
			});
		}

		private Class<?> runtimeClass(String name) throws ClassNotFoundException {
			return Class.forName(name, true, getClass().getClassLoader());
		}

		@Override
		@SuppressWarnings("unchecked")
		public Object apply(Object[] call) {
			// as in the servlet container, the context class loader is the application's
			ClassLoader contextLoader = Thread.currentThread().getContextClassLoader();
			Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
			try {
				switch ((String) call[0]) {
					case "start":
						try {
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
					case "stop":
						if (rtx != null) {
							rtx.getClass().getMethod("stop").invoke(rtx);
						}
						return null;
				}
				throw new IllegalArgumentException((String) call[0]);
			} catch (RuntimeException e) {
				throw e;
			} catch (Exception e) {
				throw new IllegalStateException(e);
			} finally {
				Thread.currentThread().setContextClassLoader(contextLoader);
			}
		}

		/** Runs the action class on its mapping for the page or operation, as Struts does for a request. */
		private ActionForward run(String actionClass, String id, Map<String, Object> attrs, Map<String, String> parameters) throws Exception {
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
			HttpServletRequest request = fixture(HttpServletRequest.class, attrs, parameters, answers);
			Action action = (Action) runtimeClass(actionClass).getConstructor().newInstance();
			action.setServlet(new ActionServlet() {
				private static final long serialVersionUID = 1L;

				@Override
				public ServletContext getServletContext() {
					return context;
				}
			});
			ActionMapping mapping = new ActionMapping();
			mapping.setPath("/" + id);
			mapping.setParameter(id);
			return action.execute(mapping, null, request, fixture(HttpServletResponse.class, new HashMap<String, Object>(),
					Collections.<String, String> emptyMap(), Collections.<String, Object> emptyMap()));
		}
	}
}
