/*
 * Runs one template from the command line. main checks the template path and turns the remaining
 * arguments into a parameter map and an optional output file. executeTemplate then loads the
 * template through a new registry and class loader and evaluates it with those parameters. The
 * same map also goes to the tag provider named by its tagProviderClass entry, which is created
 * before the template is looked up. Without an output file the template output is discarded.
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
 * Allows to execute a groovy template from the command line
 */
public final class GroovyTemplateInvoker {
	
	/**
	 * Shared sink for runs without an output file; it keeps no state, so one instance serves every
	 * call.
	 */
	private static final Writer NULL_WRITER = new NullWriter();
		
	public final static void main(String[] args) throws TransformException {
		if (args.length < 1) {
			throw new TransformException(
			      "[GroovyTemplateInvoker] Expected one or more arguments: "
			            + "templatePath [params]");
		}
		File templateFile = new File(args[0]);
		if (!templateFile.exists()) {
			throw new TransformException(
				  "[GroovyTemplateInvoker] File not found: " + args[0]);
		} else if (!templateFile.isFile()) {
			throw new TransformException(
					"[GroovyTemplateInvoker] Not a normal file: " + args[0]);
		}
		Map params = new HashMap();
		File outputFile = null;
		// Arguments after the template path are split at their first '=', so a=b=c gives name a
		// and value b=c. An argument with no '=', or with '=' as its first character, is accepted
		// only in position 1, and then only as an absolute output path.
		for (int i = 1, index; i < args.length; i++) {
			index = args[i].indexOf('=');
			if (index <= 0) {
				// only the first argument may be the output file instead of a name=value pair
				if (i == 1) {
					outputFile = new File(args[i]);
					if (!outputFile.isAbsolute()) {
						throw new TransformException("[GroovyTemplateInvoker] Wrong argument, "
								+ "expected name=value or the absolute path of the output file but got: " 
								+ args[i]);
					}
				} else {
					throw new TransformException("[GroovyTemplateInvoker] Wrong parameter, "
							+ "expected name=value but got: " + args[i]);
				}
			} else {
				params.put(args[i].substring(0, index),
						args[i].substring(index + 1));
			}
		}
		executeTemplate(templateFile, params, outputFile);
	}

	private final static void executeTemplate(File templateFile, Map params,
			File outputFile) throws TransformException {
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
				// The output path is absolute, so its parent directories are created first. The
				// file is written as UTF-8, and the writer is closed quietly in finally even when
				// evaluation throws.
				outputFile.getParentFile().mkdirs();
				fileWriter = new OutputStreamWriter(new FileOutputStream(
						outputFile), "UTF-8");
				template.evaluate(params, fileWriter);
			} catch (IOException e) {
				throw new TransformException("Could not write to file: "
						+ outputFile.getAbsolutePath(), e);
			} finally {
				IOUtils.closeQuietly(fileWriter);
			}
		}
	}

	/**
	 * Returns null when no tagProviderClass parameter is given. Otherwise it instantiates the
	 * named class through its no-argument constructor and calls init with the whole parameter map,
	 * including the class name entry itself. Failures to load or construct the class are rethrown
	 * as TransformException.
	 */
	private final static IGroovyTagProvider createTagProvider(Map params)
			throws TransformException {
		String tagProviderClassName = (String) params.get("tagProviderClass");
		if (tagProviderClassName == null) {
			return null;
		} else {
			try {
				Class tagProviderClass = Class.forName(tagProviderClassName);
				IGroovyTagProvider tagProvider = (IGroovyTagProvider) tagProviderClass
						.newInstance();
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
	}

	private static final class NullWriter extends Writer {

		public final void close() throws IOException {
			// do nothing
		}

		public final void flush() throws IOException {
			// do nothing
		}

		public final void write(char[] cbuf, int off, int len)
				throws IOException {
			// do nothing
		}
	}

}
