/*
 * Creates each runtime service lazily by id: it reads the service's XML descriptor through the
 * resource locator and calls the class's (id, manager, descriptor) constructor by reflection.
 * getService is the single entry point, returning the kept instance or running createService under
 * the services lock and recording the new instance in creation order. stop later walks that order
 * backwards to dispose the services. The typed getters are casts over getService with fixed ids or
 * id suffixes. Both properties files are read in the constructor before any service is created.
 */
package com.cyderex.rtx.core;

import com.cyderex.rtx.RTXAccessService;
import com.cyderex.rtx.RTXAuthenticationService;
import com.cyderex.rtx.RTXBLOBService;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXLinkService;
import com.cyderex.rtx.RTXLocalizationService;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXOperationContextService;
import com.cyderex.rtx.RTXOperationUnitService;
import com.cyderex.rtx.RTXPageService;
import com.cyderex.rtx.RTXParameterService;
import com.cyderex.rtx.RTXResourceLocator;
import com.cyderex.rtx.RTXService;
import com.cyderex.rtx.db.DBAuthenticationService;
import com.cyderex.rtx.localization.LocalizationService;
import com.cyderex.rtx.log.LogFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * The runtime manager of a web application. Every service has a descriptor
 * "WEB-INF/descr/&lt;id&gt;.xml" found through the resource locator; the attribute "class" of
 * its root element names the service class (else the class the caller gives, else the class of
 * a fixed id below; "_quartz", "_localization", "_httpClient" and "_scriptHelper" need no
 * descriptor), which has a
 * constructor (String id, RTXManager manager, Element descriptor). Services are created once
 * and kept.
 * <p>
 * Fixed ids: "_model" (the {@link ModelService}), "_quartz" ({@link QuartzService}), "_auth"
 * (the authentication service), "_localization", "_httpClient", "_scriptHelper"; the parameter service of a page or operation
 * is "&lt;id&gt;.params", its operation context service "&lt;id&gt;.context" (both read from the
 * descriptor of the page or operation when they have none of their own). Settings come from
 * "WEB-INF/conf/rtx.properties" (uploadDirectory, logDirectory, ...) and the variables of
 * the deployment from "WEB-INF/conf/variables.properties".
 */
public class DefaultRTXManager implements RTXManager {

	private static final Log LOG = LogFactory.getLog(DefaultRTXManager.class);

	private final Map applicationContext;

	private final RTXResourceLocator locator;

	private final String workDirectory;

	/**
	 * Services by id; this map is also the lock for every read or change of it and of
	 * creationOrder.
	 */
	private final Map services = new HashMap();

	/**
	 * The kept services in the order they were created, so stop can dispose them in reverse.
	 */
	private final List creationOrder = new ArrayList();

	private final Properties configuration;

	private final Properties variables;

	private final RTXBLOBService blobService;

	/**
	 * Set once when the manager is built; getResetTimeMillis returns it unchanged.
	 */
	private final long resetTimeMillis = System.currentTimeMillis();

	/** The classes of the runtime's own services, used when their descriptor names none. */
	private static final Map BUILT_IN = new HashMap();
	static {
		BUILT_IN.put("_model", ModelService.class);
		BUILT_IN.put("_quartz", QuartzService.class);
		BUILT_IN.put("_auth", DBAuthenticationService.class);
		BUILT_IN.put("_localization", LocalizationService.class);
		BUILT_IN.put("_httpClient", HttpClientService.class);
		BUILT_IN.put("_scriptHelper", com.cyderex.rtx.groovy.ScriptHelperService.class);
	}

	/** The services of a page or operation read from its own descriptor, by id suffix. */
	private static final Map DERIVED = new HashMap();
	static {
		DERIVED.put("params", ParameterService.class);
		DERIVED.put("context", OperationContextService.class);
	}

	/** Built-in services that work without a descriptor (with their defaults). */
	private static final List NO_DESCRIPTOR_NEEDED = java.util.Arrays.asList(new String[] {"_quartz", "_localization",
			"_httpClient", "_scriptHelper"});

	public DefaultRTXManager(Map applicationContext, RTXResourceLocator locator, String workDirectory)
			throws RTXException {
		this.applicationContext = applicationContext;
		this.locator = locator;
		this.workDirectory = workDirectory;
		// The properties must be loaded before the BLOB service, whose directory comes from
		// uploadDirectory, and before any service is created; a missing file gives empty
		// properties.
		this.configuration = loadProperties("WEB-INF/conf/rtx.properties");
		this.variables = loadProperties("WEB-INF/conf/variables.properties");
		this.blobService = new RTXBLOBService(new File(getUploadDirectory()));
		// The model service is created at start-up when its descriptor exists, so an error in
		// building it is thrown from this constructor rather than from a later call.
		if (serviceExists("_model")) {
			getService("_model", ModelService.class);
		}
		// the scheduler starts with the application, for the triggers of its jobs
		if (serviceExists("_quartz")) {
			getService("_quartz");
		}
	}

	/**
	 * Returns empty properties when the locator finds no resource; only a read error becomes an
	 * RTXException.
	 */
	private Properties loadProperties(String path) throws RTXException {
		Properties p = new Properties();
		InputStream in = null;
		try {
			in = getResourceStream(path);
			if (in != null) {
				p.load(in);
			}
		} catch (IOException e) {
			throw new RTXException("Could not read " + path, e);
		} finally {
			IOUtils.closeQuietly(in);
		}
		return p;
	}

	private static String descriptorPath(String id) {
		return "WEB-INF/descr/" + id + ".xml";
	}

	public RTXService getService(String id) throws RTXException {
		return getService(id, null);
	}

	public RTXService getService(String id, Class serviceClass) throws RTXException {
		// Creation runs while the lock is held, so two threads never create the same id twice. A
		// service constructor that asks for other services on the same thread re-enters the lock,
		// which Java monitors allow.
		synchronized (services) {
			RTXService s = (RTXService) services.get(id);
			if (s != null) {
				return s;
			}
			s = createService(id, serviceClass);
			// The service is kept only after its constructor succeeded; a failure leaves nothing
			// in the map, and the next call tries again.
			services.put(id, s);
			creationOrder.add(s);
			return s;
		}
	}

	/** A new instance of the service from its descriptor, not kept. */
	RTXService createService(String id, Class serviceClass) throws RTXException {
		RTXService s;
		String derivedFrom = derivedFrom(id);
		// An id in NO_DESCRIPTOR_NEEDED that has no descriptor and is not kept gets an empty
		// "Service" element, so its class runs on defaults. Any other id without a descriptor
		// fails in readDescriptor.
		Element descr = NO_DESCRIPTOR_NEEDED.contains(id) && !serviceExists(id) ? DocumentHelper.createElement("Service")
				: readDescriptor(derivedFrom != null ? derivedFrom : id);
		// A derived service never takes the "class" attribute, since that descriptor belongs to
		// the page or operation. Example: "page4.params" without its own file reads
		// "WEB-INF/descr/page4.xml", ignores its class and builds a ParameterService.
		String className = derivedFrom != null ? null : descr.attributeValue("class");
		// Fallback order for the class: the caller's class, else the DERIVED class for the suffix,
		// else the BUILT_IN class for the id. A "class" attribute read above overrides all of
		// them.
		Class c = serviceClass != null ? serviceClass : derivedFrom != null ? (Class) DERIVED.get(StringUtils
				.substringAfterLast(id, ".")) : (Class) BUILT_IN.get(id);
		try {
			if (className != null) {
				c = Class.forName(className, true, getClass().getClassLoader());
			}
			if (c == null) {
				throw new RTXException("The descriptor of service '" + id + "' names no class");
			}
			Constructor ctor = c.getConstructor(new Class[] {String.class, RTXManager.class, Element.class});
			s = (RTXService) ctor.newInstance(new Object[] {id, this, descr});
		} catch (InvocationTargetException e) {
			// Exceptions from the service constructor arrive wrapped in InvocationTargetException;
			// an RTXException is rethrown unchanged, and any other exception is wrapped with the
			// id.
			Throwable t = e.getTargetException();
			if (t instanceof RTXException) {
				throw (RTXException) t;
			}
			throw new RTXException("Could not create service '" + id + "'", t);
		} catch (RTXException e) {
			throw e;
		} catch (Exception e) {
			// Covers an unknown class name, a missing (String, RTXManager, Element) constructor,
			// an abstract class, or a class that is not an RTXService.
			throw new RTXException("Could not create service '" + id + "' of class " + c, e);
		}
		return s;
	}

	/**
	 * @return the id of the page or operation whose descriptor a "&lt;id&gt;.params" or
	 *         "&lt;id&gt;.context" service without a descriptor of its own is read from, else null
	 */
	private String derivedFrom(String id) {
		// Only the suffixes "params" and "context" count, and only when the id has no descriptor
		// of its own and is not kept; "a.b.params" gives "a.b" because the split is at the last
		// dot.
		String suffix = StringUtils.substringAfterLast(id, ".");
		if (!DERIVED.containsKey(suffix) || serviceExists(id)) {
			return null;
		}
		return StringUtils.substringBeforeLast(id, ".");
	}

	private Element readDescriptor(String id) throws RTXException {
		InputStream in = null;
		try {
			in = getResourceStream(descriptorPath(id));
			if (in == null) {
				// The hint names the path of the file that is missing.
				throw new RTXException("Service '" + id + "' not found").addHint("Missing descriptor " + descriptorPath(id));
			}
			Document doc = new SAXReader().read(in);
			return doc.getRootElement();
		} catch (IOException e) {
			throw new RTXException("Could not read the descriptor of service '" + id + "'", e);
		} catch (DocumentException e) {
			throw new RTXException("Could not read the descriptor of service '" + id + "'", e);
		} finally {
			IOUtils.closeQuietly(in);
		}
	}

	public boolean serviceExists(String id) {
		synchronized (services) {
			if (services.containsKey(id)) {
				return true;
			}
		}
		// For an id that is not kept, the descriptor stream is opened only to see whether it
		// exists and is closed at once; a read error counts as absent.
		try {
			InputStream in = getResourceStream(descriptorPath(id));
			IOUtils.closeQuietly(in);
			return in != null;
		} catch (IOException e) {
			return false;
		}
	}

	public ModelService getModelService() {
		try {
			// A creation failure becomes an unchecked IllegalStateException, so callers of this
			// getter need no RTXException handling.
			return (ModelService) getService("_model", ModelService.class);
		} catch (RTXException e) {
			throw new IllegalStateException("No model service: " + e.getMessage(), e);
		}
	}

	/** The service "_localization"; without its descriptor, one with the default locale only. */
	public RTXLocalizationService getLocalizationService() throws RTXException {
		return (RTXLocalizationService) getService("_localization", LocalizationService.class);
	}

	public RTXOperationContextService getOperationContextService(String id) throws RTXException {
		// "page4" maps to the service "page4.context", just as getParameterService maps it to
		// "page4.params".
		return (RTXOperationContextService) getService(id + ".context");
	}

	public RTXOperationUnitService getOperationUnitService(String id) throws RTXException {
		return (RTXOperationUnitService) getService(id);
	}

	public RTXPageService getPageService(String id) throws RTXException {
		return (RTXPageService) getService(id);
	}

	public RTXLinkService getLinkService(String id) throws RTXException {
		return (RTXLinkService) getService(id);
	}

	public RTXParameterService getParameterService(String id) throws RTXException {
		return (RTXParameterService) getService(id + ".params");
	}

	public RTXAuthenticationService getAuthenticationService() {
		try {
			return (RTXAuthenticationService) getService("_auth", DBAuthenticationService.class);
		} catch (RTXException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	public RTXAccessService getAccessService() {
		// The access service is the same instance as "_auth"; if that class does not also
		// implement RTXAccessService, this cast throws ClassCastException.
		return (RTXAccessService) getAuthenticationService();
	}

	public RTXBLOBService getBLOBService() {
		return blobService;
	}

	public Map getApplicationContext() {
		return applicationContext;
	}

	public Map getConfigurationProperties() {
		// Callers get a read-only view, so the settings cannot be changed through it.
		return Collections.unmodifiableMap(configuration);
	}

	public Properties getVariableProperties() {
		return variables;
	}

	/**
	 * @return the stream of the resource, null when there is none
	 */
	public InputStream getResourceStream(String path) throws IOException {
		return locator.getInputStream(path);
	}

	public String getWorkDirectory() {
		return workDirectory;
	}

	public String getUploadDirectory() {
		return getConfiguredDirectory("uploadDirectory", "upload");
	}

	public String getLogDirectory() {
		return getConfiguredDirectory("logDirectory", "WEB-INF/log");
	}

	/** The directory a property of rtx.properties names, relative ones under the work directory. */
	private String getConfiguredDirectory(String property, String defaultValue) {
		// Example: with work directory "app" and no uploadDirectory set, the result is
		// "app/upload" with the platform's separator; an absolute value is returned as it is.
		String dir = configuration.getProperty(property, defaultValue);
		return new File(dir).isAbsolute() ? dir : new File(workDirectory, dir).getPath();
	}

	public long getResetTimeMillis() {
		return resetTimeMillis;
	}

	public void logEnvironmentInformation() {
		LOG.info("Java " + System.getProperty("java.version") + " (" + System.getProperty("java.vendor") + "), "
				+ System.getProperty("os.name") + " " + System.getProperty("os.arch") + ", work directory " + workDirectory);
	}

	/** Disposes the services, the last created first. */
	public void stop() {
		List l;
		// Takes a copy and clears both collections under the lock, then disposes outside it, so
		// the lock is not held while dispose code runs; a later getService builds a new instance.
		synchronized (services) {
			l = new ArrayList(creationOrder);
			services.clear();
			creationOrder.clear();
		}
		Collections.reverse(l);
		for (Iterator it = l.iterator(); it.hasNext();) {
			RTXService s = (RTXService) it.next();
			// A RuntimeException from one service is logged, and the remaining services are still
			// disposed.
			try {
				s.dispose();
			} catch (RuntimeException e) {
				LOG.error("Could not dispose service " + s.getId(), e);
			}
		}
	}
}
