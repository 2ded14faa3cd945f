/*
 * Adds predefined entities and their attributes to a web project's data model, reading the
 * definitions from an XML resource that sits beside this class. The resource is parsed once and
 * its root element is cached in a static field. createDataModel finds the DataModelExtension
 * element with the given id and turns each of its Entity children into model elements through the
 * given composite command, skipping entities whose id already exists. getUnhangableIds collects
 * the ids found in the resource into an unmodifiable reserved set, which is also cached after the
 * first call.
 */
package com.cyderex.ide.ui.datamodel;

import com.cyderex.commons.mf.ui.commands.MFCompositeCommand;
import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.ide.core.contributors.IMultiFileProjectChecker;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.IDataModel;
import com.cyderex.ide.model.IEntity;
import com.cyderex.ide.model.IWebProject;

import java.io.InputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.dom4j.Attribute;
import org.dom4j.Element;
import org.dom4j.QName;
import org.dom4j.io.SAXReader;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;

public class DataModelExtensions implements IMultiFileProjectChecker {

    public static final String I18N_BUNDLE_DATA_EXTENSION = "i18n.bundle.data";

    /**
     * Root element of the parsed resource, cached after the first successful read.
     */
    private static Element extensionsConfig;

    /**
     * Filled on the first call to getUnhangableIds and unmodifiable afterwards.
     */
    private static Set<String> UNCHANGABLE_IDS;

    /**
     * Qualified names of the graph-layout coordinate attributes on Entity elements in the
     * resource.
     */
    private static final QName X_ATTR = QName.get("gr:x",
            "http://www.cyderex.com/2006/WebML/Graph");

    private static final QName Y_ATTR = QName.get("gr:y",
            "http://www.cyderex.com/2006/WebML/Graph");

    /**
     * Any descendant of a DataModelExtension element that has a non-blank id counts, so both
     * Entity and Attribute ids end up in the set. If reading fails, the error is logged and an
     * empty set is cached, so later calls do not retry.
     */
    public Set<String> getUnhangableIds() {
        if ( UNCHANGABLE_IDS == null ) {
            Set<String> ids = new HashSet<String>();
            try {
                @SuppressWarnings({"rawtypes"})
                Iterator i = getExtensionsConfig().selectNodes("DataModelExtension//*").iterator();
                while ( i.hasNext() ) {
                	String id = ((Element) i.next()).attributeValue("id");
					if(!StringUtils.isBlank(id)) {
						ids.add(id);
                	}
                }
            } catch ( Exception e ) {
                WRUIStartupPlugin.logException(e,
                        "Unable to load data model extensions reserved identifiers", "com.cyderex.commons.mf.ui");
            }
            UNCHANGABLE_IDS = Collections.unmodifiableSet(ids);
        }
        return UNCHANGABLE_IDS;
    }

    /**
     * Empty: the checker takes no configuration from its extension declaration.
     */
    @Override
    public void setInitializationData(IConfigurationElement config,
            String propertyName, Object data) throws CoreException {
    }

    /**
     * Throws when the resource cannot be read or when no DataModelExtension has the given id.
     * Model changes go into the command rather than directly into the model.
     */
    public static void createDataModel(String extensionId,
            MFCompositeCommand command) throws Exception {
        Element config = getExtensionConfig(extensionId);
        createDataModelElements(config, command);
    }

    private static void createDataModelElements(Element config,
            MFCompositeCommand command) {
        Iterator<?> iterator = config.elementIterator("Entity");
        while ( iterator.hasNext() ) {
            Element entity = (Element) iterator.next();
            createEntity(entity, command);
        }
    }

    private static void createEntity(Element entity, MFCompositeCommand command) {
        // The command's root element must be an IWebProject, or this cast fails.
        IDataModel dataModel = ((IWebProject) command.getRootElement()).getDataModel();
        // Do not overwrite existing entities
        if ( dataModel.getElementById(entity.attributeValue("id")) != null ) {
            return;
        }
        // Compute coordinates relative to the module entity, if any
        int x = NumberUtils.toInt(entity.attributeValue(X_ATTR));
        int y = NumberUtils.toInt(entity.attributeValue(Y_ATTR));
        // Falls back to the SiteView entity when there is no Module entity; with neither, the
        // coordinates are used as given.
        IEntity moduleEntity = (IEntity)dataModel.getElementById("Module");
        if(moduleEntity == null) 
			moduleEntity = (IEntity)dataModel.getElementById("SiteView");
        if(moduleEntity != null) {
        	int moduleX = NumberUtils.toInt(moduleEntity.valueOf("@gr:x"));
        	int moduleY = NumberUtils.toInt(moduleEntity.valueOf("@gr:y"));
        	x += moduleX; y += moduleY;
        }        
        IEntity modelEntity = (IEntity) command.addElement(IEntity.class, dataModel,
                entity.attributeValue("id"));
        // Set attributes
        Iterator<?> iterator = entity.attributeIterator();
        while ( iterator.hasNext() ) {
            Attribute attr = (Attribute) iterator.next();
            // Every config attribute except id is copied by name with its raw value. The
            // coordinates are then set explicitly below.
            if ( !"id".equals(attr.getName()) ) {
                command.setAttributeValue(modelEntity, attr.getName(),
                        attr.getValue());
            }
        }
        // Set coordinates
        command.setAttributeValue(modelEntity, "gr:x",
                Integer.toString(x));
        command.setAttributeValue(modelEntity, "gr:y",
                Integer.toString(y));
        // Create attributes
        Iterator<?> attributeElementIterator = entity.elementIterator("Attribute");
        while ( attributeElementIterator.hasNext() ) {
            Element attribute = (Element) attributeElementIterator.next();
            IAttribute modelAttr = (IAttribute) command.addElement(IAttribute.class,
                    modelEntity, attribute.attributeValue("id"));
            Iterator<?> i = attribute.attributeIterator();
            while ( i.hasNext() ) {
                Attribute attr = (Attribute) i.next();
                if ( !"id".equals(attr.getName()) ) {
                    command.setAttributeValue(modelAttr, attr.getName(),
                            attr.getValue());
                }
            }
        }
    }

    private static Element getExtensionConfig(String extensionId)
            throws Exception {
        Element config = getExtensionsConfig();
        // The id is placed inside single quotes in the XPath; for example, id "users" gives
        // DataModelExtension[@id = 'users'].
        config = (Element) config.selectSingleNode("DataModelExtension[@id = '" + extensionId + "']");
        if ( config != null ) {
            return config;
        }
        throw new Exception(
                "Unable to find data model extendion config having id '"
                        + extensionId + "'");

    }

    private static Element getExtensionsConfig() throws Exception {
        if ( extensionsConfig != null ) {
            return extensionsConfig;
        }
        // getResourceAsStream resolves the name relative to this class's package. Any exception
        // while reading is rethrown with the resource name, and the cache stays unset so that a
        // later call tries again.
        SAXReader reader = new SAXReader();
        InputStream input = null;
        try {
            input = DataModelExtensions.class
                    .getResourceAsStream("DataModelExtensions.config");
            extensionsConfig = reader.read(input).getRootElement();
        } catch ( Exception e ) {
            throw new Exception("Unable to read 'DataModelExtensions.config'",
                    e);
        } finally {
            // closeQuietly ignores a null stream, which covers a resource that was not found.
            IOUtils.closeQuietly(input);
        }
        return extensionsConfig;
    }

}
