/*
 * Maps tag names to files under a base directory. "ns:tag" looks in baseDir/ns; a name with no
 * colon, or with a leading colon, looks in baseDir itself. The file name is the part after the
 * colon plus a suffix. Each lookup returns null when the file is missing, and the config file is
 * parsed as XML with dom4j.
 */
package com.cyderex.commons.transform.groovy;

import java.io.File;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * 
 * Provides tag descriptors from path chunks
 *
 */
public class DirectoryGroovyTagProvider implements IGroovyTagProvider {
	private File baseDir;
	
	public DirectoryGroovyTagProvider(File baseDir){
		this.baseDir = baseDir;
	}

	public void init(Map params) {}
	
	public File getStartTagFile(String tagName) {
		File dir = baseDir;
		// indexOf gives -1 when there is no colon, so substring(index + 1) keeps the whole name.
		// With index 0 (":x") baseDir stays and only the colon is dropped. "ui:button" gives
		// baseDir/ui/button.start.tag.
		int index = tagName.indexOf(':');
		if (index > 0) {
			dir = new File(baseDir, tagName.substring(0, index));
		}
		File file = new File(dir, tagName.substring(index + 1) + ".start.tag");
		if(file.exists()) {
			return file;
		} else return null;
	}

	
	public File getEndTagFile(String tagName) {
		File dir = baseDir;
		int index = tagName.indexOf(':');
		if (index > 0) {
			dir = new File(baseDir, tagName.substring(0, index));
		}		
		File file = new File(dir, tagName.substring(index + 1) + ".end.tag");
		if(file.exists()) {
			return file;
		} else return null;

	}

	public Element getConfig(String tagName) {
		File dir = baseDir;
		int index = tagName.indexOf(':');
		if (index > 0) {
			dir = new File(baseDir, tagName.substring(0, index));
		}				
		File file = new File(dir, tagName.substring(index + 1) + ".config.tag");
		if(file.exists()) {
			// Any failure while reading, errors included, prints to stderr and returns null, the
			// same result as a missing file.
			try {
				SAXReader reader = new SAXReader();
				Document doc = reader.read(file);
				return doc.getRootElement();
			}
			catch(Throwable e) {
				System.err.println("Unable to read: "+file);
				return null;
			}
		} else return null;
	}
}
