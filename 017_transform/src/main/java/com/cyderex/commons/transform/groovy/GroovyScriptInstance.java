package com.cyderex.commons.transform.groovy;

import com.cyderex.commons.transform.ConvertException;

import groovy.lang.GroovyObject;
import groovy.lang.MetaClass;

import java.util.Map;

import org.codehaus.groovy.runtime.InvokerInvocationException;

/**
 * A Groovy script instance.
 */
public class GroovyScriptInstance implements GroovyObject {

    private GroovyScript parent;
    private GroovyObject gobject;
    /**
     * Holds the value returned by the last completed run(); getOutput and getOutputs pass it on,
     * and it stays null until a run returns normally.
     */
    private Object result;
    private boolean collectRunInfo = false;
    private GroovyRunInfo runInfo;

    GroovyScriptInstance(GroovyObject gobject, GroovyScript parent) {
        this.gobject = gobject;
        this.parent = parent;
    }

    /**
     * {@inheritDoc}
     */
    public MetaClass getMetaClass() {
        return this.gobject.getMetaClass();
    }

    /**
     * {@inheritDoc}
     */
    public Object getProperty(String propertyName) {
        return this.gobject.getProperty(propertyName);
    }

    /**
     * {@inheritDoc}
     */
    public Object invokeMethod(String name, Object args) {
        return this.gobject.invokeMethod(name, args);
    }

    /**
     * {@inheritDoc}
     */
    public void setMetaClass(MetaClass metaClass) {
        this.gobject.setMetaClass(metaClass);
    }

    /**
     * {@inheritDoc}
     */
    public void setProperty(String propertyName, Object newValue) {
        this.gobject.setProperty(propertyName, newValue);
    }

    /**
     * Invokes the script entry point.
     *
     * @throws EvaluateException if an exception occurs while executing the
     *         <code>run()</code> method of the compiled script
     * @return the script result
     */
    public Object run() {
        // Collection happens only if enableRunInfo was called before this run, because that call
        // instruments the script object.
        if ( this.collectRunInfo ) {
            GroovyRunInfo.startCollecting(this.gobject);
        }
        try {
            // The assignment happens only when invokeMethod returns, so a failed run leaves the
            // previous result in place.
            return result = gobject.invokeMethod("run", null);
        } catch (InvokerInvocationException ex) {
            // Only the exception wrapped by the invoker is unwrapped and tied to the script class;
            // other runtime exceptions pass through unchanged.
            throw new EvaluateException(ex.getCause(), this.parent.getScriptClass());
        } finally {
            // Runs in finally so run info is gathered even when the script throws.
            if ( this.collectRunInfo ) {
                this.runInfo = GroovyRunInfo.finishCollecting(this.gobject);
            }
        }
    }

    /**
     * Returns <code>true</code> if this script declares parameters.
     *
     * @return <code>true</code> if this script declares parameters
     */
    public boolean supportsInputOutputParameters() {
        return this.parent.supportsInputOutputParameters();
    }

    /**
     * Sets the value of the specified declared input parameter.
     *
     * @param name   the parameter name
     * @param value  the value to set to the parameter
     * @throws ConvertException if an exception occurs during parameter
     *     conversion
     */
    public void setInput(String name, Object value) throws ConvertException {
        this.parent.setInput(this.gobject, name, value);
    }

    /**
     * Returns the value of the specified declared output parameter.
     *
     * @param name   the parameter name
     * @return   the parameter value
     * @throws ConvertException if an exception occurs during parameter
     *     conversion
     */
    public Object getOutput(String name) throws ConvertException {
        return this.parent.getOutput(this.gobject, this.result, name);
    }

    /**
     * Returns the outputs declared by this script.
     *
     * Parameters are returned as a map of parameter names to values.
     *
     * @return mapping between the output names and values
     * @throws ConvertException if an exception occurs during parameter
     *     conversion
     */
    public Map getOutputs() throws ConvertException {
        return parent.getOutputs(this.gobject, this.result);
    }

    /**
     * Must be called before run(); getRunInfo returns null until a run has finished with
     * collection enabled.
     */
    public void enableRunInfo() {
        GroovyRunInfo.instrumentScript(this.gobject);
        this.collectRunInfo = true;
    }

    public GroovyRunInfo getRunInfo() {
        return this.runInfo;
    }

}
