/*
 * Declares the central hub of the runtime. Services are asked for by id, and typed getters return
 * them as page, link, operation or parameter services. Besides the services it hands out
 * application-wide settings, directories and resources. Every RTXService reaches the manager
 * through getManager, so services use it to find one another.
 */
package com.cyderex.rtx;

import com.cyderex.rtx.core.ModelService;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;

/**
 * The runtime manager of a generated web application: it creates the services (units, pages,
 * links, operations, databases) from their descriptors, keeps them, and gives the application
 * wide settings.
 */
public interface RTXManager {

	/** The service with this id, created from the descriptor "WEB-INF/descr/&lt;id&gt;.xml". */
	RTXService getService(String id) throws RTXException;

	/** The same, with the class used when the descriptor names none. */
	RTXService getService(String id, Class serviceClass) throws RTXException;

	/**
	 * Lets callers test for a service without the RTXException that getService declares.
	 */
	boolean serviceExists(String id);

	ModelService getModelService();

	RTXLocalizationService getLocalizationService() throws RTXException;

	/**
	 * Typed lookups by id; like getService, each of them may fail with an RTXException.
	 */
	RTXOperationContextService getOperationContextService(String id) throws RTXException;

	RTXOperationUnitService getOperationUnitService(String id) throws RTXException;

	RTXPageService getPageService(String id) throws RTXException;

	RTXLinkService getLinkService(String id) throws RTXException;

	RTXParameterService getParameterService(String id) throws RTXException;

	RTXAuthenticationService getAuthenticationService();

	/** The service "_auth" as the judge of which groups may enter a module. */
	RTXAccessService getAccessService();

	RTXBLOBService getBLOBService();

	/**
	 * Application-wide values, shared by all requests.
	 */
	Map getApplicationContext();

	Map getConfigurationProperties();

	Properties getVariableProperties();

	/** The resource of the application at the path, null when there is none. */
	InputStream getResourceStream(String path) throws IOException;

	String getWorkDirectory();

	/** The directory of the uploaded files (setting "uploadDirectory", relative to the work directory). */
	String getUploadDirectory();

	String getLogDirectory();

	long getResetTimeMillis();

	void logEnvironmentInformation();

	void stop();
}
