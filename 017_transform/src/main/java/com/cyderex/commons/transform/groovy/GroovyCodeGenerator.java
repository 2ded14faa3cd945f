/*
 * Command-line code generator: it reads an XML input spec, runs a Groovy config script from a
 * generator directory, then evaluates every .template file there and writes each result under an
 * output directory. main parses the arguments and builds an instance. generate creates the Groovy
 * class loader first, because getConfig and executeTemplate both compile scripts through it and
 * through the per-instance registry. The map returned by _config.script is passed to every
 * template and to its optional per-template config script. Each template yields one output per
 * input, and writeOutputFile chooses the target path either from a leading !FILE! line or from the
 * Java package and class declarations.
 */
package com.cyderex.commons.transform.groovy;

import com.cyderex.commons.transform.TransformException;

import groovy.lang.GroovyObject;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.filefilter.SuffixFileFilter;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;

public final class GroovyCodeGenerator {
	/**
	 * Matches generator-directory entries by name suffix; generate runs each match as a template.
	 */
	private static final FileFilter TEMPLATE_FILE_FILTER = new SuffixFileFilter(
			".template"); //$NON-NLS-1$

	public static void main(String[] args) throws TransformException {
		// Arguments 0 to 2 are required and positional; everything after them is an optional
		// name=value parameter.
		if (args.length < 3) {
			throw new TransformException(
					"CodeGenerator: expected 3 or more arguments: inputPath, outputDir, generatorDir, [params]"); //$NON-NLS-1$
		}
		Map params = new HashMap();
		for (int i = 3; i < args.length; i++) {
			// index is -1 when there is no '=' and 0 when the name is empty, and both are
			// rejected. Only the first '=' splits, so "a=b=c" gives name "a" and value "b=c", and
			// "a=" gives an empty value. A repeated name keeps its last value.
			int index = args[i].indexOf('=');
			if (index <= 0) {
				throw new TransformException(
						"Wrong parameter, expected name=value but got: " + args[i]); //$NON-NLS-1$
			} else {
				params.put(args[i].substring(0, index), args[i]
						.substring(index + 1));
			}
		}
		GroovyCodeGenerator codeGen = new GroovyCodeGenerator(args[0], args[1],
				args[2], params);
		codeGen.generate();
	}

	private String inputSpecPath;

	private String outputDirPath;

	private String generatorPath;

	private Map params;

	/**
	 * Assigned in generate, so the script and template helpers may only run after it has been set
	 * there.
	 */
	private GroovyClassLoader2 groovyClassLoader;

	/**
	 * Created once per generator and passed to every script and template lookup.
	 */
	private GroovyRegistry groovyRegistry;

	public GroovyCodeGenerator(String inputSpecPath, String outputDirPath,
			String generatorPath, Map params) {
		this.inputSpecPath = inputSpecPath;
		this.outputDirPath = outputDirPath;
		this.generatorPath = generatorPath;
		this.params = params;
		groovyRegistry = new GroovyRegistry();
	}

	@SuppressWarnings("boxing")
	private final void generate() throws TransformException {
		final long beginTime = System.currentTimeMillis();
		ClassLoader classLoader = Thread.currentThread()
				.getContextClassLoader();
		// Must come before getConfig, which compiles _config.script with this loader.
		groovyClassLoader = new GroovyClassLoader2(classLoader);
		// The generator directory is checked before the spec is parsed, so a bad path fails
		// without reading the XML.
		File genDir = getGeneratorDir();
		Document inputSpec = getInputSpec();
		File outputDir = new File(outputDirPath); 
		outputDir.mkdirs();
		final Map config = getConfig(inputSpec, genDir);
		// listFiles returns null when the directory can't be read, hence the check. The platform
		// does not fix the order of the files, so templates must not depend on each other's run
		// order.
		File[] templateFiles = genDir.listFiles(TEMPLATE_FILE_FILTER);
		if (templateFiles != null) {
			for (int i = 0; i < templateFiles.length; i++) {
				executeTemplate(templateFiles[i], inputSpec, outputDir, config);
			}
		}
		final long endTime = System.currentTimeMillis();
		// Elapsed milliseconds are shown as seconds; for example, 2500 ms prints 2.5.
		System.out.println("Terminated in " + ((endTime - beginTime) / 1000d)
				+ " seconds"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	private Document getInputSpec() throws TransformException {
		SAXReader xmlReader = new SAXReader();
		InputStream inStream = null;
		Document inputSpec = null;
		try {
			inStream = new FileInputStream(inputSpecPath);
			inputSpec = xmlReader.read(inStream);
		} catch (FileNotFoundException e) {
			throw new TransformException(e);
		} catch (DocumentException e) {
			throw new TransformException(e);
		} finally {
			// Closes the stream whether parsing succeeded or failed; closeQuietly ignores the null
			// stream left when the file was not found.
			IOUtils.closeQuietly(inStream);
		}
		return inputSpec;
	}

	private File getGeneratorDir() throws TransformException {
		File genDir = new File(generatorPath);
		if (!genDir.exists()) {
			throw new TransformException("Invalid generator directory: " //$NON-NLS-1$
					+ genDir);
		} else if (!genDir.isDirectory()) {
			throw new TransformException("Not a directory: " + genDir); //$NON-NLS-1$
		} else {
			return genDir;
		}
	}

	/**
	 * Runs _config.script from the generator directory with the spec's root element bound as
	 * inputSpec; its run() result becomes the config shared by all templates.
	 */
	private Map getConfig(Document inputSpec, File genDir)
			throws TransformException {
		try {
			GroovyObject script = groovyRegistry
					.getGroovyScript(new File(genDir, "_config.script"), //$NON-NLS-1$
							groovyClassLoader, null).newInstance();
			script.setProperty("inputSpec", inputSpec.getRootElement()); //$NON-NLS-1$
			// The result is cast to Map, so a script that returns anything else fails here with a
			// ClassCastException.
			Map result = (Map) script.invokeMethod("run", null); //$NON-NLS-1$
			return result;
		} catch (IllegalAccessException e) {
			throw new TransformException(e);
		} catch (InstantiationException e) {
			throw new TransformException(e);
		}
	}

	private void executeTemplate(File templateFile, Document inputSpec,
			File targetDir, Map config) throws TransformException {
		String name = templateFile.getName();
		// Strips the 9-character ".template" suffix, so "Entity.template" looks for
		// "Entity.config.script" beside the template.
		name = name.substring(0, name.length() - 9) + ".config.script"; //$NON-NLS-1$
		File configFile = new File(templateFile.getParent(), name);
		List inputs = new ArrayList();
		if (configFile.exists()) {
			try {
				GroovyObject script = groovyRegistry
						.getGroovyScript(configFile, groovyClassLoader, null)
						.newInstance();
				script.setProperty("inputSpec", inputSpec.getRootElement()); //$NON-NLS-1$
				// Config entries are set as properties after inputSpec, so a config key named
				// inputSpec replaces the root element.
				for (Iterator i = config.entrySet().iterator(); i.hasNext();) {
					Map.Entry entry = (Map.Entry) i.next();
					script.setProperty(entry.getKey().toString(), entry
							.getValue());
				}
				Object result = script.invokeMethod("run", null); //$NON-NLS-1$
				// A Collection result gives one template run per element and a single non-null
				// value gives one run. A null result gives no run, so the template produces no
				// output.
				if (result instanceof Collection) {
					inputs.addAll((Collection) result);
				} else if (result != null) {
					inputs.add(result);
				}
			} catch (IllegalAccessException e) {
				throw new TransformException(e);
			} catch (InstantiationException e) {
				throw new TransformException(e);
			}
		} else {
			// Without a config script the template runs once, with the whole Document as input
			// rather than its root element.
			inputs.add(inputSpec);
		}
		for (Iterator i = inputs.iterator(); i.hasNext();) {
			Object input = i.next();
			// A fresh binding is built for each input, so values don't carry over between runs.
			Map binding = new HashMap();
			binding.put("inputSpec", inputSpec.getRootElement()); //$NON-NLS-1$
			binding.put("input", input); //$NON-NLS-1$
			// Keys are added in the order spec, input, command-line params, config. Later puts
			// overwrite earlier ones, so a config key beats a param of the same name, and either
			// can replace inputSpec or input.
			for (Iterator j = params.entrySet().iterator(); j.hasNext();) {
				Map.Entry entry = (Map.Entry) j.next();
				binding.put(entry.getKey().toString(), entry.getValue());
			}
			for (Iterator j = config.entrySet().iterator(); j.hasNext();) {
				Map.Entry entry = (Map.Entry) j.next();
				binding.put(entry.getKey().toString(), entry.getValue());
			}
			String templateResult = invokeGroovyTemplate(templateFile, binding);
			writeOutputFile(templateResult, targetDir);
		}
	}

	/**
	 * Fetches the template through the registry and renders it with the binding into an in-memory
	 * string.
	 */
	protected final String invokeGroovyTemplate(File templateFile, Map binding)
			throws TransformException {
		GroovyTemplate template = groovyRegistry.getGroovyTemplate(
				templateFile, null, groovyClassLoader);
		StringWriter writer = new StringWriter();
		template.evaluate(binding, writer);
		return writer.toString();
	}

	/**
	 * Works in two modes. If the first non-blank line starts with !FILE! (in any case), the rest
	 * of that line names a file relative to targetDir and the lines after it are written there.
	 * Otherwise the output is treated as Java source and written to its package path as
	 * ClassName.java.
	 */
	protected final void writeOutputFile(String output, File targetDir)
			throws TransformException {
		{
			BufferedReader reader = null;
			BufferedWriter writer = null;
			try {
				reader = new BufferedReader(new StringReader(output));
				String line = null;
				String filename = null;
				// Blank lines before the directive are skipped; the first non-blank line ends the
				// scan either way.
				while ((line = reader.readLine()) != null && filename == null) {
					if (line.toUpperCase().startsWith("!FILE!")) { //$NON-NLS-1$
						filename = line.substring(6).trim();
						// "!FILE!" with nothing after it leaves filename null, so the output falls
						// through to Java mode with the directive line still in it.
						if (filename.equals("")) { //$NON-NLS-1$
							filename = null;
						}
						break;
					} else if (!line.trim().equals("")) { //$NON-NLS-1$
						break;
					}
				}
				if (filename != null) {
					// Example: "!FILE! conf/app.xml" writes targetDir/conf/app.xml and creates
					// conf first.
					File outFile = new File(targetDir, filename);
					outFile.getParentFile().mkdirs();
					writer = new BufferedWriter(new FileWriter(outFile));
					// Lines are rewritten with the platform line separator, and the directive line
					// itself is not written.
					while ((line = reader.readLine()) != null) {
						writer.write(line);
						writer.newLine();
					}
					// Returning inside try still runs the finally block, which closes the reader
					// and writer before the Java-mode block is skipped.
					return;
				}
			} catch (IOException e) {
				throw new TransformException(e);
			} finally {
				IOUtils.closeQuietly(reader);
				IOUtils.closeQuietly(writer);
			}
		}
		{
			BufferedReader reader = null;
			BufferedWriter writer = null;
			try {
				reader = new BufferedReader(new StringReader(output));
				String line = null;
				String packageName = null;
				String className = null;
				// The scan stops once both names are found. The first matching line of each kind
				// wins, and a keyword must start its line with no indentation.
				while ((line = reader.readLine()) != null
						&& (packageName == null || className == null)) {
					if (line.startsWith("package") && packageName == null) { //$NON-NLS-1$
						// Each substring offset is the keyword length plus one for the following
						// space; for example, "package" has 7 characters, so the name text starts
						// at 8.
						packageName = extractName(line.substring(8));
					} else if (line.startsWith("public class") //$NON-NLS-1$
							&& className == null) {
						className = extractName(line.substring(13));
					} else if (line.startsWith("public final class") //$NON-NLS-1$
							&& className == null) {
						className = extractName(line.substring(19));
					} else if (line.startsWith("public abstract class") //$NON-NLS-1$
							&& className == null) {
						className = extractName(line.substring(22));
					} else if (line.startsWith("public interface") //$NON-NLS-1$
							&& className == null) {
						className = extractName(line.substring(17));
					} else if (line.startsWith("interface") //$NON-NLS-1$
							&& className == null) {
						className = extractName(line.substring(10));
					} else if (line.startsWith("class") //$NON-NLS-1$
							&& className == null) {
						className = extractName(line.substring(6));
					}
				}
				if (packageName == null) {
					throw new TransformException(
							"Unable to extract package name from source : \n" //$NON-NLS-1$
									+ output);
				}
				if (className == null) {
					throw new TransformException(
							"Unable to extract class name from source : \n" //$NON-NLS-1$
									+ output);
				}
				// Example: "package com.acme.model;" and "public class Order {" give
				// targetDir/com/acme/model/Order.java.
				File outFile = new File(targetDir, packageName.replace('.', '/')
						+ '/' + className + ".java"); //$NON-NLS-1$
				outFile.getParentFile().mkdirs();
				writer = new BufferedWriter(new FileWriter(outFile));
				// Unlike !FILE! mode, the output is written unchanged, including its original line
				// endings.
				IOUtils.write(output, writer);
			} catch (IOException e) {
				throw new TransformException(e);
			} finally {
				IOUtils.closeQuietly(reader);
				IOUtils.closeQuietly(writer);
			}
		}
	}

	/**
	 * Takes the first space-delimited word of the trimmed text and drops one trailing ';' or '{'.
	 * For example, "Order{" and "Order extends Base" both give "Order". An empty result is
	 * returned as null, so the caller reports the name as missing.
	 */
	private String extractName(String text) {
		text = text.trim();
		int spaceIndex = text.indexOf(' ');
		String name = null;
		if (spaceIndex > 0) {
			name = text.substring(0, spaceIndex);
		} else {
			name = text;
		}
		if (name.endsWith(";") || name.endsWith("{")) { //$NON-NLS-1$ //$NON-NLS-2$
			name = name.substring(0, name.length() - 1);
		}
		if ("".equals(name)) { //$NON-NLS-1$
			name = null;
		}
		return name;
	}
}
