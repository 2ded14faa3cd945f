/*
 * Command-line entry point that evaluates one template file. main checks that the path names an
 * existing regular file and parses the remaining arguments into parameters, where the first of
 * them may instead be an absolute output path. executeTemplate then creates a fresh registry and
 * class loader, gets the compiled template from the registry, and evaluates it into a discarding
 * writer or into a UTF-8 file. The same parameter map becomes the template's variables and the tag
 * provider's init parameters.
 */
package com.cyderex.commons.transform.groovy;

import com.cyderex.commons.transform.TransformException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;

/**
 * Utility class to evaluate a Groovy template from an external java program.
 */
public final class GroovyTemplateInvoker {

    /**
     * Discards everything written; used when no output file is given, so the template runs only
     * for its side effects.
     */
    private static final Writer NULL_WRITER = new NullWriter();

    public static final void main(String[] args) throws TransformException {
        if (args.length < 1) {
            throw new TransformException(
                    "[GroovyTemplateInvoker] Expected one or more arguments: templatePath [params]");
        }
        File templateFile = new File(args[0]);
        if (!templateFile.exists()) {
            throw new TransformException(
                    "[GroovyTemplateInvoker] File not found: " + args[0]);
        }
        if (!templateFile.isFile()) {
            throw new TransformException(
                    "[GroovyTemplateInvoker] Not a normal file: " + args[0]);
        }
        Map params = new HashMap();
        File outputFile = null;
        // index <= 0 covers both a missing '=' and an empty name. A value is split at the first
        // '=', so "a=b=c" gives name a and value b=c. A repeated name keeps its last value. Only
        // the first extra argument may be an output path, and it must be absolute; "out.txt" is
        // rejected.
        for (int i = 1; i < args.length; i++) {
            int index = args[i].indexOf('=');
            if (index <= 0) {
                if (i == 1) {
                    outputFile = new File(args[i]);
                    if (!outputFile.isAbsolute()) {
                        throw new TransformException(
                                "[GroovyTemplateInvoker] Wrong argument, expected name=value or the absolute path of the output file but got: "
                                        + args[i]);
                    }
                } else {
                    throw new TransformException(
                            "[GroovyTemplateInvoker] Wrong parameter, expected name=value but got: "
                                    + args[i]);
                }
            } else {
                params.put(args[i].substring(0, index),
                        args[i].substring(index + 1));
            }
        }
        executeTemplate(templateFile, params, outputFile);
    }

    private static final void executeTemplate(File templateFile, Map params,
            File outputFile) throws TransformException {
        // The provider is null unless a tagProviderClass parameter is given.
        IGroovyTagProvider tagProvider = createTagProvider(params);
        GroovyRegistry registry = new GroovyRegistry();
        ClassLoader threadClassLoader = Thread.currentThread()
                .getContextClassLoader();
        GroovyClassLoader2 groovyClassLoader = new GroovyClassLoader2(
                threadClassLoader);
        GroovyTemplate template = registry.getGroovyTemplate(templateFile,
                tagProvider, groovyClassLoader);
        if (outputFile == null) {
            template.evaluate(params, NULL_WRITER);
        } else {
            Writer fileWriter = null;
            try {
                // The mkdirs result is ignored; if the directory cannot be made, FileOutputStream
                // fails and the IOException is reported below.
                outputFile.getParentFile().mkdirs();
                fileWriter = new OutputStreamWriter(new FileOutputStream(
                        outputFile), "UTF-8");
                template.evaluate(params, fileWriter);
            } catch (IOException e) {
                throw new TransformException("Could not write to file: "
                        + outputFile.getAbsolutePath(), e);
            } finally {
                // Runs even when evaluate throws an EvaluateException, which propagates unchanged.
                // Closing again after evaluate's own close is harmless.
                IOUtils.closeQuietly(fileWriter);
            }
        }
    }

    /**
     * Class.forName resolves the name with this class's loader, not the thread context loader. The
     * class needs an accessible no-argument constructor, and init receives every parameter,
     * including tagProviderClass itself.
     */
    private static final IGroovyTagProvider createTagProvider(Map params)
            throws TransformException {
        String tagProviderClassName = (String) params.get("tagProviderClass");
        if (tagProviderClassName == null) {
            return null;
        }
        try {
            Class tagProviderClass = Class.forName(tagProviderClassName);
            IGroovyTagProvider tagProvider = (IGroovyTagProvider) tagProviderClass.newInstance();
            tagProvider.init(params);
            return tagProvider;
        } catch (ClassNotFoundException e) {
            throw new TransformException(e);
        } catch (InstantiationException e) {
            throw new TransformException(e);
        } catch (IllegalAccessException e) {
            throw new TransformException(e);
        }
    }

    private static final class NullWriter extends Writer {

        public final void close() throws IOException {
        }

        public final void flush() throws IOException {
        }

        public final void write(char[] cbuf, int off, int len)
                throws IOException {
        }
    }

}
