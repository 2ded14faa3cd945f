/*
 * Wraps a compiled Groovy script class with the registry, class loader, tag provider and
 * relocation map it was built with, and runs it against a Binding whose output goes to a caller's
 * Writer. The constructor merges any compilation problems the class loader reports for the script
 * into the initial problem list. evaluate delegates to evaluateScript and turns unexpected
 * throwables into an EvaluateException located through the relocation map. evaluateScript lays
 * per-call variables and the _wr_* helpers over the binding and then puts back the earlier values
 * of keys that had one. Call setOutputMode before evaluating, because the mode is read only when a
 * script starts.
 */
package com.cyderex.commons.transform.groovy;

import com.cyderex.commons.net.JobCanceledException;
import com.cyderex.commons.transform.EvaluateException;
import com.cyderex.commons.transform.RelocationMap;

import groovy.lang.Binding;
import groovy.lang.MissingPropertyException;
import groovy.lang.Script;

import java.io.File;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;
import org.codehaus.groovy.control.ErrorCollector;
import org.codehaus.groovy.runtime.InvokerHelper;

public final class GroovyTemplate {
    public static final int OUTPUT_MODE_DEFAULT = 0;

    /**
     * Selects the XML mode, which runs the setXMLOutput closure of a Script2 before the script
     * body.
     */
    public static final int OUTPUT_MODE_XML     = 1;

    protected File          templateFile        = null;

    protected Class       script;

    private GroovyRegistry          registry;

    private GroovyClassLoader2      classLoader;

    private IGroovyTagProvider      tagProvider;

    private int                     outputMode          = OUTPUT_MODE_DEFAULT;

    private RelocationMap           relocMap;

    /**
     * Null stands for "no problems"; getProblems turns it into an empty array.
     */
    private GroovyProblem[]         problems            = null;

    GroovyTemplate(Class script, GroovyRegistry registry,
            GroovyClassLoader2 classLoader, IGroovyTagProvider tagProvider,
            GroovyProblem[] initialProblems, RelocationMap relocMap) {
        this.script = script;
        this.registry = registry;
        this.classLoader = classLoader;
        this.tagProvider = tagProvider;
        this.relocMap = relocMap;
        this.problems = initialProblems;
        // Compilation problems are appended after the initial ones. A null collector or an empty
        // result leaves the field as it was, so it may stay null.
        ErrorCollector collector = classLoader.getCompilationProblems(script,
                true);
        if (collector != null) {
            GroovyProblem[] compilationProblems = GroovyProblem
                    .fromErrorCollector(collector, null, relocMap);
            if (compilationProblems.length > 0) {
                if (this.problems == null) {
                    this.problems = compilationProblems;
                } else {
                    this.problems = (GroovyProblem[]) ArrayUtils.addAll(
                            this.problems, compilationProblems);
                }
            }
        }
    }

    void setTemplateFile(File templateFile) {
        this.templateFile = templateFile;
    }

    public File getTemplateFile() {
        return this.templateFile;
    }

    public GroovyProblem[] getProblems() {
        // Returns a copy of the array, so callers cannot replace entries in this template's list.
        return this.problems != null ? (GroovyProblem[]) ArrayUtils
                .clone(this.problems) : new GroovyProblem[0];
    }

    public void setOutputMode(int outputMode) {
        this.outputMode = outputMode;
    }

    /**
     * A null map gives an empty binding. A non-null map backs the Binding directly, so variables
     * the script sets end up in that map.
     */
    public void evaluate(Map map, Writer writer) {
        if (map == null) {
            evaluate(new Binding(), Collections.EMPTY_MAP, writer);
        } else {
            evaluate(new Binding(map), Collections.EMPTY_MAP, writer);
        }
    }

    /**
     * EvaluateException and JobCanceledException pass through untouched, so cancellation and
     * errors that are already located are not wrapped twice. Anything else, Errors included, is
     * wrapped with a problem built from the throwable.
     */
    public void evaluate(Binding binding, Map tempVars, Writer writer) {
        try {
            evaluateScript(this.script, binding, tempVars, writer);
        } catch (EvaluateException e) {
            throw e;
        } catch (JobCanceledException e) {
            throw e;
        } catch (Throwable e) {
            throw new EvaluateException(e, EvaluateProblem.fromThrowable(e,
                    this.relocMap, this));
        }
    }

    public Object evaluateScript(Class script, Binding binding, Map tempVars,
            Writer writer) {
        if (tempVars == null) {
            tempVars = Collections.EMPTY_MAP;
        }
        // Only keys that already exist in the binding are saved. A temp variable that was absent
        // before the call stays in the binding afterwards.
        Map oldProps = new HashMap();
        for (Iterator keyIterator = tempVars.keySet().iterator(); keyIterator
                .hasNext();) {
            String key = keyIterator.next().toString();
            try {
                oldProps.put(key, binding.getVariable(key));
            } catch (MissingPropertyException e) {
                // continue with next property
            }
        }
        {
            // save last output writer if exists
            try {
                // Saving _out lets a nested evaluation on a shared binding hand the outer writer
                // back when it finishes.
                oldProps.put("_out", binding.getVariable("_out"));
            } catch (MissingPropertyException e) {
            }
        }
        for (Iterator entryIterator = tempVars.entrySet().iterator(); entryIterator
                .hasNext();) {
            Map.Entry entry = (Map.Entry) entryIterator.next();
            binding.setVariable(entry.getKey().toString(), entry.getValue());
        }
        binding.setVariable("_wr_template", this);
        binding.setVariable("_wr_registry", this.registry);
        binding.setVariable("_wr_classLoader", this.classLoader);
        // A tag provider already in the binding, for example one set by an outer template, takes
        // precedence over this template's own.
        binding.setVariable("_wr_tagProvider", getTagProvider(binding));
        binding.setVariable("_wr_binding", binding);
        PrintWriter out = null;
        // With a null writer, _out keeps whatever value the binding already held.
        if (writer != null) {
            out = new PrintWriter(writer);
            binding.setVariable("_out", out);
        }
        try {
            Script scriptObject = InvokerHelper.createScript(script, binding);
            // Only Script2 subclasses react to the output mode; any other script runs in the
            // default mode.
            if (scriptObject instanceof Script2) {
                switch (this.outputMode) {
                case OUTPUT_MODE_XML:
                    InvokerHelper.invokeClosure(
                            ((Script2) scriptObject).setXMLOutput, null);
                    break;
                default:
                    break;
                }
            }
            Object result = scriptObject.run();
            // Closing the PrintWriter also closes the caller's writer. This happens only when run
            // returns normally; if it throws, the writer stays open.
            if (out != null) {
                out.flush();
                out.close();
            }
            return result;
        } finally { // restore binding
            for (Iterator entryIterator = oldProps.entrySet().iterator(); entryIterator
                    .hasNext();) {
                Map.Entry entry = (Map.Entry) entryIterator.next();
                binding.setVariable(entry.getKey().toString(), entry.getValue());
            }
        }
    }

    public final Class getScript() {
        return this.script;
    }

    /**
     * Reads the provider stored under _wr_tagProvider and falls back to this template's own
     * provider when the key is missing or null.
     */
    private IGroovyTagProvider getTagProvider(Binding binding) {
        IGroovyTagProvider provider = null;
        try {
            provider = (IGroovyTagProvider) binding
                    .getVariable("_wr_tagProvider");
        } catch (MissingPropertyException ignored) {
        }
        if (provider == null) {
            provider = this.tagProvider;
        }
        return provider;
    }

}
