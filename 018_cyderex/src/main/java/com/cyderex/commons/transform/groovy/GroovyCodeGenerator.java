/*
 * Command-line code generator. It reads an XML input spec, runs _config.script from the generator
 * directory to get a config map, then processes each *.template file there. For each template, an
 * optional <name>.config.script yields the inputs; otherwise the spec Document is the only input.
 * The template is evaluated once per input, and each result is written to a file named either by a
 * leading !FILE! line or by the Java package and class declarations it contains. All scripts share
 * the loader created in generate and the registry created in the constructor.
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

/**
 * Manages groovy based code generation. Reads an input spec and a generator path, executes the
 * generator templates against the input spec and writes the generated files into the output dir 
 * tree 
 *
 */
public final class GroovyCodeGenerator {

	private static final FileFilter TEMPLATE_FILE_FILTER = new SuffixFileFilter(".template");

	private String inputSpecPath;
	private String outputDirPath;
	private String generatorPath;
	private Map params;
	private GroovyClassLoader2 groovyClassLoader;
	private GroovyRegistry groovyRegistry;

	/**
	 * Arguments are input spec, output dir, generator dir, then name=value pairs. "a=b=c" gives
	 * key "a" and value "b=c"; "x" and "=x" are rejected because index <= 0.
	 */
	public static void main(String[] args) throws TransformException {
		if (args.length < 3)
			throw new TransformException(
					"CodeGenerator: expected 3 or more arguments: inputPath, outputDir, generatorDir, [params]");
		Map params = new HashMap();
		for (int i=3; i<args.length; i++) {
			int index = args[i].indexOf('=');
			if (index <= 0)
				throw new TransformException(new StringBuffer().append(
					"Wrong parameter, expected name=value but got: ").
					append(args[i]).toString());
			params.put(args[i].substring(0, index), args[i].substring(index+1));
		}
		GroovyCodeGenerator codeGen = new GroovyCodeGenerator(
				args[0], args[1], args[2], params);
		codeGen.generate();
	}
	
	public GroovyCodeGenerator(String inputSpecPath, String outputDirPath, 
			String generatorPath, Map params) {
		this.inputSpecPath = inputSpecPath;
		this.outputDirPath = outputDirPath;
		this.generatorPath = generatorPath;
		this.params = params;
		groovyRegistry = new GroovyRegistry();		
	}

	/**
	 * The loader must exist before getConfig and executeTemplate, which both pass
	 * groovyClassLoader to the registry.
	 */
	private final void generate() throws TransformException {
		long beginTime = System.currentTimeMillis();
		ClassLoader classLoader = 
			Thread.currentThread().getContextClassLoader();
		groovyClassLoader = new GroovyClassLoader2(classLoader);

		File genDir = getGeneratorDir();
		Document inputSpec = getInputSpec();
		File outputDir = new File(outputDirPath);
		outputDir.mkdirs();

		Map config = getConfig(inputSpec, genDir);

		// genDir was already checked to be a directory. Templates run in the order listFiles
		// returns them.
		File[] templateFiles = genDir.listFiles(TEMPLATE_FILE_FILTER);
		if (templateFiles!=null) {
			for (int i=0; i<templateFiles.length; i++)
				executeTemplate(templateFiles[i], inputSpec, outputDir, config);
		}
		
		long endTime = System.currentTimeMillis();
		System.out.println(new StringBuffer().append("Terminated in ").
			append((endTime-beginTime)/1000.0).append(" seconds").toString());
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
			// Closes the stream after both success and failure.
			IOUtils.closeQuietly(inStream);
		}
		return inputSpec;
	}
	
	private File getGeneratorDir() throws TransformException {
		File genDir = new File(generatorPath);
		if (!genDir.exists())
			throw new TransformException(new StringBuffer().
				append("Invalid generator directory: ").append(genDir).toString());
		if (!genDir.isDirectory())
			throw new TransformException(new StringBuffer().
				append("Not a directory: ").append(genDir).toString());
		return genDir;
	}
	
	private Map getConfig(Document inputSpec, File genDir) throws TransformException {
		try {
			// _config.script is required. Its run result is cast to Map and iterated later, so it
			// must be a non-null Map.
			GroovyObject script = groovyRegistry.getGroovyScript(new File(genDir, "_config.script"), 
					groovyClassLoader, null).newInstance();
			script.setProperty("inputSpec", inputSpec.getRootElement());
			Map result = (Map) script.invokeMethod("run", null);
			return result;			
		} catch (IllegalAccessException e) {
			throw new TransformException(e);
		} catch (InstantiationException e) {
			throw new TransformException(e);
		}		
	}	
	
	private void executeTemplate(File templateFile, Document inputSpec, File targetDir, Map config) throws TransformException {
		String name = templateFile.getName();
		// "Foo.template" gives "Foo.config.script" in the same directory.
		name = new StringBuffer().append(name.substring(0, name.length()-".template".length())).
			append(".config.script").toString();
		File configFile = new File(templateFile.getParent(), name);
		List inputs = new ArrayList();
		if (configFile.exists()) {
			try {
				GroovyObject script = groovyRegistry.getGroovyScript(configFile, groovyClassLoader, null).
						newInstance();
				script.setProperty("inputSpec", inputSpec.getRootElement());
				for (Iterator i=config.entrySet().iterator(); i.hasNext(); ) {
					Map.Entry entry = (Map.Entry) i.next();
					script.setProperty(entry.getKey().toString(), entry.getValue());
				}
				Object result = script.invokeMethod("run", null);
				// A Collection adds one input per element, any other object adds one input, and
				// null adds none, so that template then produces no output.
				if (result instanceof Collection)
					inputs.addAll((Collection)result);
				else if (result!=null)
					inputs.add(result);
			} catch (IllegalAccessException e) {
				throw new TransformException(e);
			} catch (InstantiationException e) {
				throw new TransformException(e);
			}			
		} else {
			inputs.add(inputSpec);
		}
		
		for (Iterator i=inputs.iterator(); i.hasNext(); ) {
			Object input = i.next();
			Map binding = new HashMap();
			// Params go in first and config second, so a config key replaces a same-named param,
			// and either can replace "inputSpec" or "input".
			binding.put("inputSpec", inputSpec.getRootElement());
			binding.put("input", input);
			for (Iterator j=params.entrySet().iterator(); j.hasNext(); ) {
				Map.Entry entry = (Map.Entry) j.next();
				binding.put(entry.getKey().toString(), entry.getValue());
			}
			for (Iterator j=config.entrySet().iterator(); j.hasNext(); ) {
				Map.Entry entry = (Map.Entry) j.next();
				binding.put(entry.getKey().toString(), entry.getValue());
			}
			String templateResult = invokeGroovyTemplate(templateFile, binding);
			writeOutputFile(templateResult, targetDir);
		}
	}
	
	protected final String invokeGroovyTemplate(File templateFile, Map binding) throws TransformException {
		GroovyTemplate template = groovyRegistry.getGroovyTemplate(templateFile, null, groovyClassLoader);
		StringWriter writer = new StringWriter();
		template.evaluate(binding, writer);
		return writer.toString();
	}
	
	
	/**
	 * Two modes: a !FILE! header gives the path, otherwise the Java package and class names give
	 * it.
	 */
	protected final void writeOutputFile(String output, File targetDir) throws TransformException {
		BufferedReader reader = null;
		BufferedWriter writer = null;
		File outFile = null;
		try {
			reader = new BufferedReader(new StringReader(output));
			String line = null;
			String filename = null;
			// Blank lines are skipped and the first non-blank line decides the mode. "!file!
			// gen/a.txt" (marker in any case) gives "gen/a.txt" under targetDir. An empty name, or
			// any other first line, falls through to Java mode.
			while (((line = reader.readLine())!=null) && (filename==null)) {
				if (line.toUpperCase().startsWith("!FILE!")) {
					filename = line.substring(6).trim();
					if (filename.equals(""))
						filename = null;
					break;
				} else if (!line.trim().equals("")) {
					break;
				}
			}
			if (filename!=null) {
				outFile = new File(targetDir, filename);
				outFile.getParentFile().mkdirs();
				writer = new BufferedWriter(new FileWriter(outFile));
				// Only the lines after the header are written. readLine drops line endings and
				// newLine writes the platform separator.
				while ((line = reader.readLine())!=null) {
					writer.write(line);
					writer.newLine();
				}
				// The return runs the finally block, which closes the writer and flushes it.
				return;
			}
		} catch (IOException e) {
			throw new TransformException(e);
		} finally {
			IOUtils.closeQuietly(reader);
			IOUtils.closeQuietly(writer);
		}
		// Java mode reads the output again from the start and writes it whole. Only the listed
		// prefixes are recognized, and only at column 0; each substring skips the prefix and one
		// space. "package a.b;" gives "a.b", so the file is targetDir/a/b/Name.java.
		try {
			reader = new BufferedReader(new StringReader(output));
			String line = null;
			String packageName = null;
			String className = null;
			// The first match of each kind wins, and scanning stops once both names are found.
			while (((line = reader.readLine())!=null) && ((packageName==null) || (className==null))) {
				if (line.startsWith("package") && (packageName==null)) {
					packageName = extractName(line.substring(8));
				} else if (line.startsWith("public class") && (className==null)) {
					className = extractName(line.substring(13));
				} else if (line.startsWith("public final class") && (className==null)) {
					className = extractName(line.substring(19));
				} else if (line.startsWith("public abstract class") && (className==null)) {
					className = extractName(line.substring(22));
				} else if (line.startsWith("public interface") && (className==null)) {
					className = extractName(line.substring(17));
				} else if (line.startsWith("interface") && (className==null)) {
					className = extractName(line.substring(10));
				} else if (line.startsWith("class") && (className==null)) {
					className = extractName(line.substring(6));
				}
			}
			if (packageName==null)
				throw new TransformException(new StringBuffer().
					append("Unable to extract package name from source : \n").
					append(output).toString());
			if (className==null)
				throw new TransformException(new StringBuffer().
					append("Unable to extract class name from source : \n").
					append(output).toString());
			outFile = new File(targetDir, new StringBuffer().
					append(packageName.replace('.', '/')).append('/').
					append(className).append(".java").toString());
			outFile.getParentFile().mkdirs();
			writer = new BufferedWriter(new FileWriter(outFile));
			IOUtils.write(output, writer);
		} catch (IOException e) {
			throw new TransformException(e);
		} finally {
			IOUtils.closeQuietly(reader);
			IOUtils.closeQuietly(writer);
		}
	}
	
	/**
	 * Takes the text up to the first space and drops one trailing ';' or '{': "Foo{" gives "Foo",
	 * "Foo extends Bar {" gives "Foo", and "" or ";" gives null.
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
		if (name.endsWith(";")||name.endsWith("{"))
			name = name.substring(0, name.length()-1);
		if ("".equals(name))
			name = null;
		return name;
	}
	
}
