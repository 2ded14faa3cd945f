package com.cyderex.units.utility.rtx;

import com.cyderex.commons.transform.TransformException;
import com.cyderex.commons.transform.groovy.GroovyHelper;
import com.cyderex.commons.transform.groovy.GroovyScript;
import com.cyderex.commons.transform.groovy.GroovyScriptInstance;
import com.cyderex.rtx.RTXCachedContentUnitService;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXOperationUnitService;
import com.cyderex.rtx.RTXTransactionAware;
import com.cyderex.rtx.core.AbstractService;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.DescriptorHelper;
import com.cyderex.rtx.core.LogHelper;
import com.cyderex.rtx.core.ModelService;
import com.cyderex.rtx.core.ServiceProvider;
import com.cyderex.rtx.db.ScriptDBAccess;
import com.cyderex.rtx.groovy.ScriptHelperService;
import com.cyderex.units.utility.rtx.beans.ScriptUnitBean;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.codehaus.groovy.control.CompilationFailedException;
import org.dom4j.Element;

/**
 * This unit service implements a {@link RTXCachedContentUnitService} executing a Groovy Script.
 */
@SuppressWarnings({ "deprecation", "unchecked", "rawtypes" })
public class ScriptUnitService extends AbstractService implements RTXOperationUnitService, RTXCachedContentUnitService, RTXTransactionAware {

    /**
     * Compiled script.
     *
     * @see GroovyScript
     */
    private GroovyScript script;
    /**
     * Unit inputs.
     *
     * @see ScriptInput
     */
    private List inputs;
    /**
     * Unit properties.
     *
     * @see Property
     */
    private Map properties;
    /**
     * Flag indicating the unit is in a transaction.
     */
    private boolean inTransaction = false;
    /**
     * Flag indicating the debug mode is active.
     *
     */
    private boolean debugMode;
    
    /**
     * Creates a new ScriptUnitService
     * @param id
     * @param mgr
     * @param descr
     * @throws RTXException
     */
    public ScriptUnitService(String id, RTXManager mgr, Element descr) throws RTXException {
        // The model service is looked up first because its default file encoding is needed when
        // the script comes from a file.
        super(id, mgr, descr);

        ModelService ms = (ModelService) mgr.getService("_model", ModelService.class);
        Element unitElem = DescriptorHelper.getChild(descr, "ScriptUnit", true, this);

		// init script
		ScriptHelperService scriptHelper = (ScriptHelperService) mgr.getService("_scriptHelper",
				ScriptHelperService.class);

		// Check if a script file name is specified
		String scriptFileName = unitElem.valueOf("@script");
    	String scriptText = null;
		// An absent or empty script attribute selects the inline ScriptUnitText body instead of a
		// resource file.
		if(!scriptFileName.equals("")) {
			// read the script file
			InputStream inStream = null;
			try {
				inStream = mgr.getResourceStream(scriptFileName);
				// A missing resource aborts construction, so the service never exists without a
				// compiled script.
				if (inStream == null) {
					throw new RTXException("Could not find file: " + scriptFileName);
				}

				// If the script source file encoding is specified take it, otherwise take the default project encoding
				String encoding = unitElem.valueOf("@_scriptEncoding");
				// A blank per-unit encoding falls back to the project default encoding.
				if(StringUtils.isBlank(encoding)) {
					encoding = ms.getDefaultFileEncoding();
				}
				
		    	scriptText = IOUtils.toString(inStream, encoding);
		    	
				// Parse, read and transform failures are all logged and rethrown as RTXException,
				// so construction fails rather than leaving the script unset.
				this.script = GroovyHelper.REGISTRY.getGroovyScript(scriptText, GroovyHelper.CLASS_LOADER,
						scriptHelper.getLibraryProvider(), scriptHelper.getParameterAdapter());
			} catch (CompilationFailedException e) {
	            logError("Unable to parse script", e);
	            throw new RTXException(e);
	        } catch (IOException e) {
	            logError("Unable to read script file", e);
	            throw new RTXException(e);
	        } catch (TransformException e) {
	            logError("Unable to read script file", e);
	            throw new RTXException(e);
	        } finally {
				// This runs on every path, including the not-found throw, where the stream is
				// still null.
				IOUtils.closeQuietly(inStream);
			}
		} else {
			// A script file name is not specified, so we retrieve the script code from the ScriptUnitText element
			scriptText = unitElem.valueOf("ScriptUnitText");
        	try {
				this.script = GroovyHelper.REGISTRY.getGroovyScript(scriptText, GroovyHelper.CLASS_LOADER,
						scriptHelper.getLibraryProvider(), scriptHelper.getParameterAdapter());
			} catch (CompilationFailedException e) {
	            logError("Unable to parse script", e);
	            throw new RTXException(e);
	        } catch (TransformException e) {
	            logError("Unable to read script file", e);
	            throw new RTXException(e);
	        }
		}
		
		
        // Inputs declared by the script take precedence over ScriptInput elements. The list then
        // holds either Strings or Elements, and createUnitBean handles both.
        List templateInputs = Arrays.asList(script.getDeclaredInputs());
        if(!templateInputs.isEmpty()) {
        	this.inputs = templateInputs;
        } else {
        	this.inputs = unitElem.elements("ScriptInput");
        }

        List propElems = unitElem.elements("Property");
        // Properties are keyed by their name attribute, so a duplicate name keeps the last value.
        // The map is made unmodifiable before scripts receive it.
        properties = new HashMap(propElems.size());
        Iterator propIterator = propElems.iterator();
        while (propIterator.hasNext()) {
            Element propElem = (Element) propIterator.next();
            properties.put(propElem.valueOf("@name"), propElem.valueOf("@value"));
        }
        properties = MapUtils.unmodifiableMap(properties);
        
        // Only the exact text "true" turns on debug mode.
        this.debugMode = "true".equals(unitElem.valueOf("@debug"));
    }

    /**
     * Indicates that next computations will be executed into a transactional context.
     *
     * @param operationContext The operation contenxt map.
     * @param sessionContext   The session context map.
     * @throws RTXException
     * @see RTXTransactionAware#inTransaction(Map, Map)
     */
    public void inTransaction(Map operationContext,
            Map sessionContext) throws RTXException {
        // The flag is set here and not cleared in this class, so every later bean creation passes
        // true to ScriptDBAccess.
        this.inTransaction = true;
    }

    /**
     * Computes the output parameter of the unit.
     *
     * @param outputParamName The output parameter name.
     * @param pageContext     The page context map.
     * @param sessionContext  The session context map.
     * @return The unit bean reference.
     * @throws RTXException
     * @see RTXContentUnitService#computeParameterValue(String, Map, Map)
     */
    public Object computeParameterValue(String outputParamName,
            Map pageContext, Map sessionContext) throws RTXException {
        Object unitBean = getUnitBean(pageContext, sessionContext);
        return BeanHelper.getBeanProperty(unitBean, outputParamName, this);
    }

    /**
     * Executes the script unit.
     *
     * @param localContext   The local context bean map.
     * @param sessionContext The session context bean map.
     * @throws RTXException
     */
    public Object execute(Map localContext, Map sessionContext) throws RTXException {
        return getUnitBean(localContext, sessionContext);
    }

    /*
     *
     *
     * Internal methods
     *
     *
     */

    /**
     * Obtains the unit bean.
     *
     * @param localContext   The local context bean map.
     * @param sessionContext The session context bean map.
     * @return The unit bean instance.
     * @throws RTXException If an error occurs retrieving or creating the
     * unit bean.
     */
    protected Object getUnitBean(Map localContext, Map sessionContext) throws RTXException {
        if(debugMode) {
            // In debug mode, each call builds a new service from the descriptor, which reads and
            // compiles the script again. Its debug flag is cleared so the nested call takes the
            // normal path.
            ScriptUnitService service = (ScriptUnitService) new ServiceProvider().createService(getId(), getManager());
            service.debugMode = false;
            return service.getUnitBean(localContext, sessionContext);
        } else {
	        Object unitBean = localContext.get('_' + getId());
	        // A bean cached in the local context is reused, except inside an operation, where
	        // every execution runs the script again.
	        if (unitBean == null || Boolean.TRUE.equals(localContext.get("com.cyderex.rtx.IN_OPERATION"))) {
	            unitBean = createUnitBean(localContext, sessionContext);
	        }
	        // The bean is stored under "_" plus the unit id, which is the key the next lookup
	        // checks.
	        localContext.put('_' + getId(), unitBean);
	        return unitBean;
        }
    }

    /**
     * Creates the unit bean.
     *
     * @param localContext   The local context bean map.
     * @param sessionContext The session context bean map.
     * @return The unit bean instance.
     * @throws RTXException If an error occurs creating the unit bean.
     */
    public Object createUnitBean(Map localContext, Map sessionContext)
            throws RTXException {
        ScriptUnitBean bean = new ScriptUnitBean();
        // The result code starts as success. It becomes error only when the script outputs
        // resultCode "error" or anything throws.
        bean.setResultCode("success");
        // Without a script, the bean is a success with no result.
        if(script != null) { //If there is a script
	        try {
	            GroovyScriptInstance groovyObj = script.newInstance();
	            for(Iterator inputIterator = inputs.iterator(); inputIterator.hasNext();) {
	                Object inputObj = inputIterator.next();
	                Object value;
	                String name = "";
	                // Element inputs read the context by their id attribute. Name-only inputs read
	                // the key "<unit id>.<name>"; for example, unit "su1" with input "x" reads
	                // "su1.x".
	                if(inputObj instanceof Element) {
	                	Element input = (Element) inputObj;
		                value = localContext.get(input.valueOf("@id"));
		                name = input.valueOf("@name");
	                } else {
	                	name = (String) inputObj;
	                	value = localContext.get(getId() + "." + name);
	                }
	                if (getLog().isDebugEnabled()) {
	                    if (value == null) {
	                        logDebug(name + "=null");
	                    } else {
	                        logDebug(name + '=' + computeLogMessage(value, 300));
	                    }
	                }
	                groovyObj.setInput(name, value);
	            }
	            // These names become variables the script can use alongside its inputs.
	            groovyObj.setProperty("localContext", localContext);
	            groovyObj.setProperty("sessionContext", sessionContext);
	            groovyObj.setProperty("properties", properties);
	            groovyObj.setProperty("rtx", getManager());
	            groovyObj.setProperty("log", getLog());
	            groovyObj.setProperty("service", this);
	            boolean commit = false;
	            // The DB access is created before the run so that the finally block can roll back
	            // sessions opened by a failing script.
	            ScriptDBAccess dbAccess = new ScriptDBAccess(groovyObj, inTransaction, this, localContext);
	            try {
	                Object result = groovyObj.run();
	                Map outputs = groovyObj.getOutputs();
	                // An outputs map takes precedence over the script's return value as the bean
	                // result.
	                if (outputs != null) {
	                	Object value = outputs.get("resultCode");
	                	if("error".equals(value)) {
	                		bean.setResultCode("error");
	                	}
	                    bean.setResult(outputs);
	                } else {
	                    bean.setResult(result);
	                }
	                if (getLog().isDebugEnabled()) {
	                    if (outputs != null) {
	                        for (Iterator it = outputs.entrySet().iterator(); it.hasNext(); ) {
	                            Map.Entry e = (Map.Entry) it.next();
	                            LogHelper.logDebug("result." + e.getKey() + '=', e.getValue(), this);
	                        }
	                    } else {
	                        LogHelper.logDebug("result=", result, this);
	                    }
	                }
	                // The flag is set only after the commit returns, so a failing commit still
	                // triggers the rollback.
	                dbAccess.commitAndClosePendingSessions();
	                commit = true;
	            } finally {
	                if(!commit) {
	                    dbAccess.rollbackAndClosePendingSessions();
	                }
	            }
	        } catch (Throwable e) {
	            logError("Unable to execute the script", e);
	            bean.setResultCode("error");
	        }
        }
        return bean;
    }

    public void dispose() {
    }
    
}
