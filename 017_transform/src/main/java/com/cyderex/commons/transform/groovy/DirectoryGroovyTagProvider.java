package com.cyderex.commons.transform.groovy;

import java.io.File;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * A simple implementation of {@link IGroovyTagProvider} that reads definitions
 * from files located inside a fixed directory.
 * Tag namespaces map to subdirectories, and tag names map to
 * <code>.start.tag</code>, <code>.end.tag</code> and <code>.config.tag</code> files.
 * 
 * @see IGroovyTagProvider
 */
public class DirectoryGroovyTagProvider implements IGroovyTagProvider {

    private File baseDir;
    

    /**
     * Creates a DirectoryGroovyTagProvider that searches tag definitions inside
     * the provided base directory.
     */
    public DirectoryGroovyTagProvider(File baseDir) {
        this.baseDir = baseDir;
    }

    /**
     * This provider needs no expand variables.
     */
    public void initExpandVars(Map<String, Object> expandVars) {
    }

    public boolean isProvidedTagNamespace(String tagName) {
    	// Requires index > 0, so a name with no colon, or one that starts with a colon, never has
    	// a provided namespace.
    	int index = tagName.indexOf(':');
    	if (index > 0) {
            return new File(baseDir, tagName.substring(0,index)).exists();
    	}
    	return false;
    }

    public File getStartTagFile(String tagName) {
    	File dir = baseDir;
    	// "ui:button" resolves in baseDir/ui. With no colon, index is -1 and substring(0) keeps
    	// the whole name, e.g. baseDir/button.start.tag.
    	int index = tagName.indexOf(':');
    	if (index > 0) {
    		dir = new File(baseDir, tagName.substring(0,index));
    	}
    	File file = new File(dir, tagName.substring(index+1)+".start.tag");
    	if (file.exists()) {
    		return file;
    	}
        // Null means no start tag is defined for this name.
        return null;
    }

    public File getEndTagFile(String tagName) {
    	File dir = baseDir;
    	int index = tagName.indexOf(':');
    	if (index > 0) {
    		dir = new File(baseDir, tagName.substring(0,index));
    	}
    	File file = new File(dir, tagName.substring(index+1)+".end.tag");
    	if (file.exists()) {
    		return file;
    	}
        return null;
    }

    public Element getConfig(String tagName) {
    	File dir = baseDir;
    	int index = tagName.indexOf(':');
    	if (index > 0) {
    		dir = new File(baseDir, tagName.substring(0,index));
    	}
    	File file = new File(dir, tagName.substring(index+1)+".config.tag");
    	if (file.exists()) {
			try {
				// External entities and external DTD loading are turned off, so parsing reads only
				// the config file itself.
				SAXReader reader = new SAXReader();
				/* don't resolve external entities */
				reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				Document doc = reader.read(file);
				return doc.getRootElement();
			} catch(Throwable e) {
				System.err.println("Unable to read: "+file);
			}
    	}
        return null;
    }

}
