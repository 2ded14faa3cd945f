/*
 * Reads database metadata from the project file .Temp~/DB.xml and copies it into the model under
 * an IDatabase, running on the UI thread. A DBMetaData root becomes DBMetaData, Schema, Sequence,
 * Table (with Column, Index and ForeignKey) and StoredProcedure elements. A DBError root, or any
 * exception, becomes a DBError element that holds the text or the stack trace. In merge mode the
 * existing metadata is updated in place; otherwise it is replaced. Every change goes through model
 * operations, after which the session is ended and the outline selection is refreshed.
 */
package com.cyderex.ide.ui.jobs;

import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.operations.AddChildMFOperation;
import com.cyderex.commons.mf.operations.CreateMFOperation;
import com.cyderex.commons.mf.operations.DeleteMFOperation;
import com.cyderex.commons.mf.operations.SetAttributeMFOperation;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.editors.MFGraphContentOutlinePage;
import com.cyderex.ide.model.IColumn;
import com.cyderex.ide.model.IDBError;
import com.cyderex.ide.model.IDBMetaData;
import com.cyderex.ide.model.IDatabase;
import com.cyderex.ide.model.IForeignKey;
import com.cyderex.ide.model.IIndex;
import com.cyderex.ide.model.ISchema;
import com.cyderex.ide.model.ISequence;
import com.cyderex.ide.model.IStoredProcedure;
import com.cyderex.ide.model.ITable;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.gef.EditPart;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.progress.UIJob;
import org.eclipse.ui.views.contentoutline.IContentOutlinePage;

public class AppendDatabaseMetaDataJob extends UIJob {

  private IDatabase db;

  private IProject project;
  
  /**
   * When true, the existing DBMetaData is updated rather than replaced; each kind of child is
   * handled differently in appendMetaData.
   */
  private boolean mergeMetadata;

  public AppendDatabaseMetaDataJob(IProject project, IDatabase db, boolean mergeMetadata) {
    super("Updating the project model");
    this.db = db;
    this.mergeMetadata = mergeMetadata;
    this.project = project;
  }

  public IStatus runInUIThread(IProgressMonitor monitor) {
    appendMetaData(monitor);
    // The status reflects only the monitor's cancel flag; appendMetaData does not consult the
    // monitor.
    return monitor.isCanceled() ? new Status(Status.CANCEL, "com.cyderex.ide.ui", Status.OK, "",
        null) : new Status(Status.OK, "com.cyderex.ide.ui", Status.OK, "", null);
  }

  /**
   * Does nothing when the database has no root element. An old DBError is always removed first;
   * old DBMetaData is removed only when not merging.
   */
  public void appendMetaData(IProgressMonitor monitor) {
    if (db.getRootElement() == null) {
      return;
    }
    IMFRootElement webProject = db.getRootElement();
    SAXReader saxReader = new SAXReader();
    InputStream inStream = null;
    try {
      // findMember returns null for a missing file; the IOException then reaches the catch below
      // and is stored as a DBError.
      IFile dbFile = (IFile) project.findMember(".Temp~/DB.xml");
      if (dbFile == null) {
        throw new IOException("Database metadata file not found: "
            + project.getName() + "/.Temp~/DB.xml");
      }
      inStream = dbFile.getContents();
      Document outputDoc = saxReader.read(inStream);
      Element rootElem = outputDoc.getRootElement();
      if (rootElem == null) {
        throw new DocumentException("Expected either <DBMetaData> or <DBError> in file: "
            + project.getName() + "/.Temp~/DB.xml");
      }
      if (!mergeMetadata && db.getDBMetaData() != null) {
        new DeleteMFOperation(db.getDBMetaData(), webProject).execute();
      }
      // Removing the old error first means a successful read leaves no stale error, and a failed
      // read leaves only the new one.
      if (db.getDBError() != null) {
        new DeleteMFOperation(db.getDBError(), webProject).execute();
      }
      if (rootElem.getName().equals("DBMetaData")) {
        MFElement dbMetaData = (MFElement) db.getDBMetaData();
        // Without merging, the old metadata was deleted above, so a new DBMetaData is created and
        // takes the root's attributes; merging into existing metadata does not copy them again.
        if (!mergeMetadata || dbMetaData == null) {
          dbMetaData = (MFElement) new CreateMFOperation(IDBMetaData.class,
              "webml").execute();
          copyAttributes(rootElem, dbMetaData, webProject);
          new AddChildMFOperation(dbMetaData, db, null, webProject).execute();
        }
        if (mergeMetadata) {
          new SetAttributeMFOperation(dbMetaData, "partialRefresh", "true", webProject).execute();
        }
        List<Element> schemaElems = new ArrayList<Element>(rootElem.elements("Schema"));
        // ELEMENT_COMPARATOR orders by schema, then by name, ignoring case, and children are added
        // in that order.
        Collections.sort(schemaElems, ELEMENT_COMPARATOR);
        // Merging replaces every existing schema, and below every sequence, with the lists from
        // the file.
        if (mergeMetadata) {
          for (ISchema sc : db.getDBMetaData().getSchemaList()) {
            new DeleteMFOperation(sc, webProject).execute();
          }
        }
        for (Iterator<?> i = schemaElems.iterator(); i.hasNext();) {
          Element schemaElem = (Element) i.next();
          MFElement schema = (MFElement) new CreateMFOperation(ISchema.class,
              "webml").execute();
          copyAttributes(schemaElem, schema, webProject);
          new AddChildMFOperation(schema, dbMetaData, null, webProject).execute();
        }
        List<Element> seqElems = new ArrayList<Element>(rootElem.elements("Sequence"));
        Collections.sort(seqElems, ELEMENT_COMPARATOR);
        if (mergeMetadata) {
          for (ISequence sc : db.getDBMetaData().getSequenceList()) {
            new DeleteMFOperation(sc, webProject).execute();
          }
        }
        for (Iterator<?> i = seqElems.iterator(); i.hasNext();) {
          Element seqElem = (Element) i.next();
          MFElement sequence = (MFElement) new CreateMFOperation(ISequence.class,
              "webml").execute();
          copyAttributes(seqElem, sequence, webProject);
          new AddChildMFOperation(sequence, dbMetaData, null, webProject).execute();
        }
        List<Element> tableElems = new ArrayList<Element>(rootElem.elements("Table"));
        Collections.sort(tableElems, ELEMENT_COMPARATOR);
        for (Iterator<?> i = tableElems.iterator(); i.hasNext();) {
          Element tableElem = (Element) i.next();
          MFElement table = null; 
          // In merge mode a table already in the model is kept as it is, unless the file marks it
          // refreshed="true"; then it is deleted and rebuilt from the file.
          boolean isRefreshed = "true".equals(tableElem.valueOf("@refreshed"));
          if (mergeMetadata) {
            String schema = tableElem.valueOf("@schema");
            String tableName = tableElem.valueOf("@name");
            // Matches by name, and also by schema when the file gives a non-blank one;
            // toXPathLiteral keeps quotes in names from breaking the expression.
            String xPath = "temp:Table[string(@name) = " + toXPathLiteral(tableName) + "]";
            if (!StringUtils.isBlank(schema)) {
              xPath += "[string(@schema) = " + toXPathLiteral(schema) + "]";
            }
            table = (MFElement) dbMetaData.selectSingleElement(xPath);
            if (table != null && isRefreshed) {
              new DeleteMFOperation(table, webProject).execute();
              table = null; 
            }
          }
          if (table == null) {
            table = (MFElement) new CreateMFOperation(ITable.class,
                "webml").execute();
            copyAttributes(tableElem, table, webProject);
            new AddChildMFOperation(table, dbMetaData, null, webProject).execute();
            for (Iterator<?> j = tableElem.elementIterator("Column"); j.hasNext();) {
              Element columnDefElem = (Element) j.next();
              MFElement column = (MFElement) new CreateMFOperation(
                  IColumn.class, "webml").execute();
              copyAttributes(columnDefElem, column, webProject);
              new AddChildMFOperation(column, table, null, webProject).execute();
            }
            for (Iterator<?> j = tableElem.elementIterator("Index"); j.hasNext();) {
              Element indexElem = (Element) j.next();
              MFElement index = (MFElement) new CreateMFOperation(IIndex.class,
                  "webml").execute();
              copyAttributes(indexElem, index, webProject);
              List<String> colNames = new ArrayList<String>();
              for (Iterator<?> k = indexElem.elementIterator("IndexColumn"); k.hasNext();) {
                Element indexColElem = (Element) k.next();
                colNames.add(indexColElem.attributeValue("name", ""));
              }
              // Index columns are stored as one comma-joined attribute in IndexColumn order, for
              // example "ID,NAME"; an IndexColumn without a name adds an empty entry.
              new SetAttributeMFOperation(index, "columns", StringUtils.join(colNames, ','), webProject).execute();
              new AddChildMFOperation(index, table, null, webProject).execute();
            }        
          }
          // Foreign keys are always added from the file, also for kept tables, so deleting the old
          // ones first stops both sets from existing side by side.
          if (mergeMetadata) {
            for (IForeignKey fk : ((ITable) table).getForeignKeyList()) {
              new DeleteMFOperation(fk, webProject).execute();
            }
          }
          List<Element> fks = new ArrayList<Element>(tableElem.elements("ForeignKey"));
          for (Element foreingElem : fks) {
            MFElement foreignKey = (MFElement) new CreateMFOperation(
                IForeignKey.class, "webml").execute();
            copyAttributes(foreingElem, foreignKey, webProject);
            new AddChildMFOperation(foreignKey, table, null, webProject).execute();
          }
        }
        List<Element> procElems = new ArrayList<Element>(rootElem.elements("StoredProcedure"));
        Collections.sort(procElems, ELEMENT_COMPARATOR);
        // Old procedures are replaced only when the database has readProcedures set to "true";
        // otherwise the file's procedures are added next to the existing ones.
        if (mergeMetadata && "true".equals(db.valueOf("@readProcedures"))) {
          for (IStoredProcedure sp : db.getDBMetaData().getStoredProcedureList()) {
            new DeleteMFOperation(sp, webProject).execute();
          }
        }
        for (Iterator<?> i = procElems.iterator(); i.hasNext();) {
          Element procElem = (Element) i.next();
          MFElement proc = (MFElement) new CreateMFOperation(IStoredProcedure.class,
              "webml").execute();
          copyAttributes(procElem, proc, webProject);
          new AddChildMFOperation(proc, dbMetaData, null, webProject).execute();
        }
      } else if (rootElem.getName().equals("DBError")) {
        MFElement dbError = (MFElement) new CreateMFOperation(IDBError.class,
            "webml").execute();
        dbError.setText(rootElem.getText());
        new AddChildMFOperation(dbError, db, null, webProject).execute();
      }
    } catch (Throwable e) {
      // Any failure, whether a missing file, a parse error or a model error, is recorded as a
      // DBError child with the full stack trace instead of being thrown.
      MFElement dbError = (MFElement) new CreateMFOperation(IDBError.class,
          "webml").execute();
      dbError.setText(ExceptionUtils.getFullStackTrace(e));
      new AddChildMFOperation(dbError, db, null, webProject).execute();
    } finally {
      IOUtils.closeQuietly(inStream);
    }
    // Placed after the try block, so the session ends whether the read succeeded or failed.
    MFRegistry.getOperationManager("webml").endSession();
    try {
      MFGraphContentOutlinePage p = (MFGraphContentOutlinePage) MFUIPlugin
          .getActiveGraphEditor().getAdapter(IContentOutlinePage.class);
      StructuredSelection sel = (StructuredSelection) p.getSelection();
      if (sel != null && sel.size() == 1) {
        EditPart editPart = (EditPart) sel.getFirstElement();
        if (editPart.getModel() instanceof IDatabase) {
          // Clearing and then restoring a single selected database edit part makes the outline
          // report a new selection, so views that show it read the changed model; any failure
          // here, such as no active editor, is ignored.
          p.setSelection(StructuredSelection.EMPTY);
          p.setSelection(sel);
        }
      }
    } catch (Throwable e) {
    }
  }

  /**
   * Sets each source attribute on the target, with the same name and value, through its own
   * SetAttributeMFOperation.
   */
  private void copyAttributes(Element sourceElem, MFElement targetElem, IMFRootElement webProject) {
    for (Iterator<?> j = sourceElem.attributeIterator(); j.hasNext();) {
      Attribute attr = (Attribute) j.next();
      new SetAttributeMFOperation(targetElem, attr.getName(), attr.getValue(), webProject).execute(); 
    }
  }

  /** Quotes a value as an XPath string literal, also when it contains quote characters. */
  private static String toXPathLiteral(String value) {
    if (value.indexOf('\'') < 0) {
      return "'" + value + "'";
    }
    if (value.indexOf('"') < 0) {
      return "\"" + value + "\"";
    }
    // Example: a'b"c becomes concat('a', "'", 'b"c'), because XPath 1.0 string literals cannot
    // escape quotes.
    return "concat('" + value.replace("'", "', \"'\", '") + "')";
  }

  /**
   * A missing schema or name counts as an empty string, so such elements sort first.
   */
  private static final Comparator<Element> ELEMENT_COMPARATOR = new Comparator<Element>() {
    public int compare(Element element1, Element element2) {
      int comp = element1.attributeValue("schema", "").compareToIgnoreCase(element2.attributeValue("schema", ""));
      if (comp != 0) return comp;
      return element1.attributeValue("name", "").compareToIgnoreCase(element2.attributeValue("name", ""));
    }
  };

  /**
   * Job-manager calls that pass AppendDatabaseMetaDataJob.class as the family match instances of
   * this job.
   */
  public boolean belongsTo(Object family) {
    return getClass().equals(family);
  }
}
