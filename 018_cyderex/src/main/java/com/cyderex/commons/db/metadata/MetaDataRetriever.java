/*
 * Runs as a command-line tool that turns NAME=VALUE arguments into a parameter map, connects an
 * event socket client to localhost, then loads a JDBC driver, asks a provider class named in the
 * parameters for an IDatabase model and writes that model to an XML file. main builds the map and
 * the client, stores the client in the map under eventSocketClient and hands both to runAnt.
 * runAnt sets up a log file, calls DBUtils.startDatabase, fills a dom4j Document and writes it.
 * fillDocument walks the model in a fixed order (schemas, sequences, stored procedures, then
 * tables with their columns, indexes and foreign keys), and setAttributes turns each object's bean
 * properties into XML attributes. A failed run still writes a file, with a JobCanceled or DBError
 * root in place of DBMetaData.
 */
package com.cyderex.commons.db.metadata;

import com.cyderex.commons.db.utils.DBUtils;
import com.cyderex.commons.net.EventSocketClient;
import com.cyderex.commons.net.JobCanceledException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Layout;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

/**
 * This class provides a main programm that reads the metadata of a database,
 * starting from a database connection, and writes it to an XML file.
 * The runtime parameters are provided through the command line parameters.
 * These parameters are passed in the NAME=VALUE notation.
 */
public class MetaDataRetriever {
    
    /**
     * Main method.
     * 
     * @param args
     *            the command line parameters.
     */
    public static final void main(String args[]) {
    	waitForDebug();
        // Properties set
        Map pars = readProperties( args );
        // Declared outside the try so the finally block can disconnect it. A missing or
        // non-numeric eventSocketPort makes Integer.parseInt throw NumberFormatException, which
        // the IOException clause below does not catch.
        EventSocketClient eventSocketClient = null;
        try {
            eventSocketClient = new EventSocketClient(Integer.parseInt((String)pars.get("eventSocketPort")));
            eventSocketClient.connect("localhost");
            // The client also goes into the map, so code that is handed only the parameter map can
            // reach it.
            pars.put("eventSocketClient", eventSocketClient);
            runAnt( pars, eventSocketClient ); 
        } catch (IOException e) {
            System.err.println("Could not create socket client");
            e.printStackTrace();
        } finally {
            if (eventSocketClient != null) {
                try {
                    // A failure to disconnect is ignored, so it cannot replace the outcome of the
                    // run.
                    eventSocketClient.disconnect();
                } catch (IOException e) {}
            }
        }
    }
    
    /**
     * Sleeps 10000 ms only when the remote_debug system property equals "true"; an interruption or
     * any other Throwable just ends the wait early.
     */
    private static void waitForDebug() {
        if ("true".equals(System.getProperty("remote_debug"))) {
            try{Thread.sleep(10000);}catch (Throwable t) {}
        }
    }

    /**
     * Reads all the command line arguments and puts them in a <code>Map</code>
     * instance. If there are more arguments with the same name, only the 
     * latter will be recorded in the map.
     * The programms allows the specification of null search criteria for the
     * tables and the schema name. Empty strings, for these search criteria, 
     * are converted to nulls.
     * 
     * @param args the command line arguments.
     * @return a Map containing the command line arguments.
     */
    private static final Map readProperties( String[] args ) {
        Map properties = new HashMap();
        
        for ( int i = 0; i < args.length; i++ ) {
            int n = args[i].indexOf( '=' );
            // n > 0 keeps only arguments with a non-empty name before the first '='. An argument
            // with no '=' or starting with '=' is dropped. Only the first '=' splits, so "url=a=b"
            // gives the key url and the value "a=b".
            if ( n > 0 ) {
                properties.put(
                        args[i].substring( 0, n ),
                        args[i].substring( n + 1 ) );
            }
        }
        
        // After these four puts each key is present, mapped to null when it was absent or given
        // with an empty value (for example "tableRegex="). Readers therefore see null in both
        // cases.
        properties.put( 
                "schemaRegex",
                StringUtils.defaultIfEmpty(
                        (String)properties.get( "schemaRegex" ), null ) );
        properties.put( 
                "tableRegex",
                StringUtils.defaultIfEmpty(
                        (String)properties.get( "tableRegex" ), null ) );
        properties.put( 
                "readIndexes",
                StringUtils.defaultIfEmpty(
                        (String)properties.get( "readIndexes" ), null ) );
        properties.put( 
                "readProcedures",
                StringUtils.defaultIfEmpty(
                        (String)properties.get( "readProcedures" ), null ) );
        
        return properties;
    }
    
    /**
     * Sets up the log file, reads the database metadata and writes it to the
     * output XML file.
     * 
     * @param pars the command line parameters.
     */
    private static final void runAnt( 
            Map pars, EventSocketClient eventSocketClient) {

        // A failure to open the log file is printed to stderr, and the run continues without the
        // file appender.
        try {
            Layout layout = new PatternLayout( "[%d{dd MMM yyyy HH:mm:ss}] %m%n" );
            // The false argument truncates any existing file at outputLogPath instead of appending
            // to it.
            FileAppender fileAppender = new FileAppender( 
                    layout, (String)pars.get("outputLogPath"), false );
            
            // Attaching the appender to the com.cyderex.commons.db logger also captures output
            // from loggers named below it in the log4j hierarchy, which includes this metadata
            // package.
            Logger logger = Logger.getLogger( "com.cyderex.commons.db" );
            logger.addAppender( fileAppender );
        } catch ( IOException e ) {
            System.err.println( "Could not set logger" );
            e.printStackTrace();
        }
        
        try {
            // Any exception from DBUtils.startDatabase is only printed, and the connection attempt
            // below still runs.
            DBUtils.startDatabase( pars );
        } catch( Exception e ) {
            e.printStackTrace();
        }
        
        Document document = DocumentHelper.createDocument();

        // Declared outside the try so the finally block can close it; it is still null here when
        // getConnection failed.
        Connection conn = null;
        try {
        	// Instantiating the driver class runs its static initialisation, which is how drivers
        	// of this style register with DriverManager before getConnection.
        	Class.forName((String)pars.get("driverClass")).newInstance();
            conn = DriverManager.getConnection(
                    (String)pars.get("url"),
                    (String)pars.get("username"),
                    (String)pars.get("password") );
        	// The provider class is chosen by the metaDataProviderClass parameter, for example one
        	// of the vendor subclasses of AbstractMetaDataProvider in this package. It needs an
        	// accessible no-argument constructor.
        	IMetaDataProvider metaDataProvider = (IMetaDataProvider)Class.forName( (String)pars.get("metaDataProviderClass") ).newInstance();
            IDatabase database = 
                    metaDataProvider.getDatabase(conn.getMetaData(), pars);
            // fillDocument may already have added a partial DBMetaData root before it throws; the
            // handlers below remove it.
            fillDocument( document, database );
        } catch ( JobCanceledException e ) {
            // A dom4j document holds only one root, so any partly filled root is removed before
            // the replacement is added.
            if (document.getRootElement() != null) {
                document.remove(document.getRootElement());
            }
            // A cancellation gets its own empty JobCanceled root instead of a DBError stack trace.
            document.addElement("JobCanceled");
        } catch ( Throwable e ) {
            if (document.getRootElement() != null) {
                document.remove(document.getRootElement());
            }
            // Any other failure, including a failure to load the driver or the provider class, is
            // recorded as the full stack-trace text of a DBError root.
            document.addElement("DBError").setText(ExceptionUtils.getFullStackTrace(e));
        } finally {
            DBUtils.safeClose( conn );
        }
        
        OutputStream os = null;
        // The file is written on every path through the block above, so a failed run still
        // produces XML with a JobCanceled or DBError root.
        File outputFile = new File( ((String)pars.get("outputPath")) );
        
        try {
            os = new FileOutputStream( outputFile );
            OutputFormat format = new OutputFormat();
            format.setIndentSize( 2 );
            format.setNewlines( true );
            format.setTrimText( false );
            format.setPadText( false );
            format.setEncoding( "UTF-8" );
            XMLWriter xmlWriter = new XMLWriter( os, format );
            // Characters above 127 are written as character references, so the file content stays
            // within ASCII even though UTF-8 is declared.
            xmlWriter.setMaximumAllowedCharacter( 127 );
            xmlWriter.write( document );
            xmlWriter.flush();
            xmlWriter.close();
        } catch ( IOException e ) {
            e.printStackTrace();
        }
    }
    
    /**
     * Builds everything under a DBMetaData root. Each nested element takes its attributes from
     * setAttributes, and each index column becomes an IndexColumn child with a name attribute.
     */
    private static final void fillDocument( 
            Document document,
            IDatabase database )
            throws InvocationTargetException, IllegalAccessException,
                NoSuchMethodException {
        Element dbElmt = document.addElement( "DBMetaData" );

        setAttributes( database, dbElmt );
        
        Iterator schemaIt = database.getSchemaList().iterator();
        while ( schemaIt.hasNext() ) {
            ISchema schema = (ISchema)schemaIt.next();
            Element schemaElmt = dbElmt.addElement( "Schema" );
            setAttributes( schema, schemaElmt );
        }

        Iterator it = database.getSequenceList().iterator();
        while ( it.hasNext() ) {
            ISequence sequence = (ISequence)it.next();
            Element sequenceElmt = dbElmt.addElement( "Sequence" );
            
            // The schema name is added by hand because setAttributes keeps only String, Number and
            // Boolean values, so an ISchema-valued property would be skipped.
            ISchema schema = sequence.getSchema();
            if ( schema != null ) {
                sequenceElmt.addAttribute( "schema", schema.getName() );
            }
            
            setAttributes( sequence, sequenceElmt );
        }
        
        it = database.getStoredProcedureList().iterator();
        while ( it.hasNext() ) {
            IStoredProcedure storedProcedure = (IStoredProcedure)it.next();
            Element spElmt = dbElmt.addElement( "StoredProcedure" );
            setAttributes( storedProcedure, spElmt );
        }
        
        it = database.getTableList().iterator();
        while ( it.hasNext() ) {
            ITable table = (ITable)it.next();
            Element tableElmt = dbElmt.addElement( "Table" );
            
            setAttributes( table, tableElmt );
            
            Iterator columnIt = table.getColumnList().iterator();
            while ( columnIt.hasNext() ) {
                IColumn column = (IColumn)columnIt.next();
                Element columnElmt = tableElmt.addElement( "Column" );
                setAttributes( column, columnElmt );
            }
            
            Iterator indexIt = table.getIndexList().iterator();
            while ( indexIt.hasNext() ) {
                // Casts to the concrete Index class, so an index list that holds any other IIndex
                // implementation fails here with ClassCastException.
                Index index = (Index)indexIt.next();
                Element indexElmt = tableElmt.addElement( "Index" );
                setAttributes( index, indexElmt );
                
                // Index.getColNames returns a new ArrayList, so this loop iterates a copy and not
                // the index's own list.
                Iterator colIt = index.getColNames().iterator();
                while ( colIt.hasNext() ) {
                    String colName = (String)colIt.next();
                    Element colNameElmt = indexElmt.addElement( "IndexColumn" );
                    colNameElmt.addAttribute( "name", colName );
                }
            }
            
            addForeignKeys( table, tableElmt );
        }
    }
    
    /**
     * Treats a null foreign key list the same as an empty one: neither adds any ForeignKey
     * element.
     */
    private static final void addForeignKeys( ITable table, Element parent )
            throws InvocationTargetException, IllegalAccessException,
                NoSuchMethodException {
        List fks = table.getForeignKeyList();
        if ( fks == null || fks.isEmpty() ) {
            return;
        }
        
        Iterator fkIt = fks.iterator();
        while ( fkIt.hasNext() ) {
            IForeignKey fk = (IForeignKey)fkIt.next();
            Element fkElmt = parent.addElement( "ForeignKey" );
            setAttributes( fk, fkElmt );
        }
    }
    
    /**
     * PropertyUtils.describe maps each readable bean property name to its value. SQLTypeId is
     * renamed to sqlTypeId, URL and view are dropped, and of the rest only String, Number and
     * Boolean values become attributes. Null values and object-valued properties are left out. For
     * example, a unique Index named IX1 gives name="IX1" and unique="true", but no parentTable or
     * database attribute.
     */
    private static final void setAttributes(Object object, Element element)
            throws InvocationTargetException, IllegalAccessException,
                NoSuchMethodException {
        Map map = PropertyUtils.describe(object);
        // SQLTypeId is read before the removal below, so its value is carried over under the new
        // name; a null value produces no attribute.
        if (map.get("SQLTypeId") != null)
            element.addAttribute("sqlTypeId", map.get("SQLTypeId").toString());
        map.remove("SQLTypeId");
        map.remove("URL");
        map.remove("view");
        
        Iterator iter = map.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry)iter.next();
            Object value = entry.getValue();
            if (value instanceof String || 
                    value instanceof Number || 
                    value instanceof Boolean) {
                element.addAttribute((String)entry.getKey(), value.toString());
            }
        }
    }
}
