/*
 * Copies selected model elements ("fragments") of a source project into a target Eclipse project,
 * merging some into existing model files and writing others as new files or folders.
 * computeMissingRequiredElements gathers the ids of the elements being imported, follows their id
 * references recursively and matches each one against ids already in the target through the
 * context's sourceIdsMap. It then sorts the unmatched elements by public type into the caller's
 * collections. importFragments runs a fixed sequence: save the id prefix, rewrite ids, compute
 * couplings, simplify ids, write fragments, realign ids and drop links without a target, write
 * bundle files, and extend project references. The context is disposed in a finally block whether
 * the sequence succeeds or fails.
 */
package com.cyderex.ide.ui.wizards;

import com.cyderex.commons.internal.mf.FilteredXMLWriter;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFElementHelper;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.operations.AbstractMFClipboardHandler;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.commons.startup.commons.UnmodifiablePair;
import com.cyderex.generator.helpers.MultiFileHelper;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.IContextParameter;
import com.cyderex.ide.model.IDatabase;
import com.cyderex.ide.model.IEntity;
import com.cyderex.ide.model.IGenericLink;
import com.cyderex.ide.model.IRelationship;
import com.cyderex.ide.model.IRelationshipRole;
import com.cyderex.ide.model.ISMTPServer;
import com.cyderex.ide.model.IServiceDataProviders;
import com.cyderex.ide.model.ISubType;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.model.IWebServiceProvider;
import com.cyderex.ide.model.MultiFileProjectConverterHelper;
import com.cyderex.ide.model.WRImportMultiFileProjectContext;
import com.cyderex.ide.model.WebMLModelConverter;
import com.cyderex.ide.units.core.IUnitProperty;
import com.cyderex.ide.units.core.IUnitPropertyHolder;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Utility class that import project fragments
 */
public final class ImportProjectFragmentsHelper {
  
  
  /**
   * Change it to <code>true</code> fo debug
   */
  public static final boolean DEBUG = false;
  
  /**
   * Model id passed to MFRegistry to look up the model factory; the file readers in
   * importFragments pass the same literal directly.
   */
  private static final String MODEL_ID = "webml";
  
  /**
   * Qualified names of element kinds stored as a single file of their own;
   * insertFragmentIntoFolder checks this set to choose between a file and a folder with
   * Properties.wr. It is filled once at class initialization, so a failing registry lookup makes
   * the class unusable.
   */
  private static final Set<String> LEAF_ROOT_QUALIFIED_NAMES = Collections.unmodifiableSet(
          MFRegistry.getModelFactory(MODEL_ID).getLeafRootConstructorQualifiedNames());
  
  
  /**
   * Only static helpers exist, so instances are never needed.
   */
  private ImportProjectFragmentsHelper() {
    // private constructor
  }
  
  
  /**
   * Recursively collects the elements referenced from this element and its whole subtree, through
   * idref attributes and unit properties. The alreadyRequiredIds set is shared and mutated across
   * the whole recursion, so each id is reported at most once per traversal. A referenced element
   * is expanded only the first time its id is seen, which also ends cycles. A null element yields
   * an empty set.
   */
  private static Collection<RequiredId> getRequiredIds(IMFElement mfSourceElement, Set<String> alreadyRequiredIds) {
    if (mfSourceElement == null) {
      return Collections.emptySet();
    }
    
    // Entities, relationships and their endpoint entities met while scanning this element are
    // collected here and expanded after the scan, so their own references (such as a database)
    // also enter the result.
    Collection<IMFElement> dataModelElementsRefercencingDatabase = new HashSet<IMFElement>();
    
    // RequiredId defines no equals or hashCode, so this set compares by identity; duplicate ids
    // are prevented by alreadyRequiredIds, not by the set.
    Collection<RequiredId> requiredIds = new HashSet<RequiredId>();
      
      
    // process attributes to copy for the current element
    final AbstractMFClipboardHandler clipboardHandler = (AbstractMFClipboardHandler)mfSourceElement.getClipboardHandler();
    // Without a clipboard handler the early return also skips the unit-property scan and the child
    // loop below, so nothing in this subtree is examined.
    if (clipboardHandler == null) {
      return requiredIds; 
    }
    // Only attributes the handler marks for copying and declares as idrefs are followed; other
    // copied attributes cannot hold references.
    for (final IClipboardAttributeDescriptor attrDescr : clipboardHandler.getAttributesToCopy()) {
      // check idrefs
      if (!attrDescr.isIdRefsType()) {
        continue;
      }
      
      _processAttrRef(mfSourceElement, 
              attrDescr.getAttributeName(), requiredIds, dataModelElementsRefercencingDatabase, alreadyRequiredIds);
      
    }
    
    // IMPORTANT: Some model element properties are associated with unit elements (such as hpath attributes on sort and sortattribute elements)
    //            For sake of simplicity we check properties in the unit properties, in order to add to the segments all elements referenced by those properties.
    final IUnitPropertyHolder unitPropHolder = UnitHelper.getUnitPropertyHolder(mfSourceElement);
    if (unitPropHolder != null) {
      final List<IUnitProperty> unitProperties = unitPropHolder.getProperties();
      for (final IUnitProperty property : unitProperties) {
        // A unit property with no attributeName does not name a referencing attribute and is
        // skipped.
        final String attrName = property.get("attributeName");
        if (StringUtils.isBlank(attrName)){
          continue;
        }
        // Looks up the property type by its element name; a name missing from the table gives null
        // and falls into the else branch, which scans the element itself.
        final IUnitProperty.Type propertyType = IUnitProperty.TYPES_BY_ELEMENT_NAMES.get(property.getType());
        if (IUnitProperty.Type.SORT_ATTRIBUTES == propertyType) {
          // sort properties are in sub elements
          final List<IMFElement> children = mfSourceElement.selectElements(property.get("elementName"));
          for (final IMFElement subChild : children) {
            _processAttrRef(subChild, attrName, requiredIds, dataModelElementsRefercencingDatabase, alreadyRequiredIds);
          }
        } else {
          _processAttrRef(mfSourceElement, attrName, requiredIds, dataModelElementsRefercencingDatabase, alreadyRequiredIds);
        }
      }
    }
    
    // process elements referencing DataModel/Entity in order to include to the segments also Database
    for (final IMFElement elem : dataModelElementsRefercencingDatabase) {
      // The queued elements already have their ids in alreadyRequiredIds, so this pass reports
      // only references that are still unseen in the whole traversal.
      requiredIds.addAll(getRequiredIds(elem, alreadyRequiredIds));
    }
    
    // look for required ids in sub elements
    final List<IMFElement> children = mfSourceElement.selectElements("*");
    for (final IMFElement child : children) {
      requiredIds.addAll(getRequiredIds(child, alreadyRequiredIds));
    }
    
    return requiredIds;
  }
  
  
  /**
   * Resolves every id in one attribute of one element and records each id not yet in
   * alreadyRequiredIds. A relationship role is replaced by its parent relationship, and a
   * relationship also pulls in its source and target entities. Entities and relationships are
   * queued in the caller's collection for later expansion. Finally each newly required element is
   * expanded recursively.
   */
  private static void _processAttrRef(IMFElement mfSourceElement, String attrName, 
          Collection<RequiredId> requiredIds, Collection<IMFElement> dataModelElementsRefercencingDatabase,
          Set<String> alreadyRequiredIds) {
    // process attr
    final Collection<IMFElement> newReferencedElements = new HashSet<IMFElement>();
    // An absent attribute gives an empty string here, so it ends processing like a blank value.
    String value = mfSourceElement.valueOf("@" + attrName);
    if (StringUtils.isBlank(value)) {
      return;
    }
    // Each character of ". " is a separator and adjacent separators count as one, so "e1.e2 e3"
    // yields "e1", "e2" and "e3" with no empty tokens.
    for (final String idRef : StringUtils.split(value, ". ")) {
      // Ids that do not resolve in the model are ignored without any report.
      IMFElement refElem = mfSourceElement.getElementById(idRef);
      if (refElem != null) {
        // A role is never required on its own; the whole relationship that holds it is required
        // instead.
        if (refElem instanceof IRelationshipRole) {
          refElem = refElem.getParentElement();
        }
        final String refElemId = refElem.valueOf("@id");
        final boolean isNewlyRequired = !alreadyRequiredIds.contains(refElemId);
        if (isNewlyRequired) {
          newReferencedElements.add(refElem);
          // The public type travels with the id so later steps can sort the element without
          // resolving it again.
          requiredIds.add(new RequiredId(refElemId, refElem.getPublicType()));
          alreadyRequiredIds.add(refElemId);
          
          // The element is queued for expansion only when its id was newly required.
          if (refElem instanceof IEntity) {
            // Queued for expansion in getRequiredIds so the references of the entity itself are
            // also collected.
            dataModelElementsRefercencingDatabase.add(refElem);
          } else if (refElem instanceof IRelationship) {
            final IRelationship rel = (IRelationship) refElem;
          
            dataModelElementsRefercencingDatabase.add(rel);
          
            final IEntity srcEntity = rel.getSourceEntity();
            // Both endpoint entities are queued even when their ids were already required;
            // expanding them then adds only ids that are still unseen.
            dataModelElementsRefercencingDatabase.add(srcEntity);
            final String srcId = srcEntity.valueOf("@id");
          
            // An endpoint entity is added to the result and to the elements to expand only the
            // first time its id is seen in this traversal.
            if (!alreadyRequiredIds.contains(srcId)) {
              newReferencedElements.add(srcEntity);
              requiredIds.add(new RequiredId(srcId, srcEntity.getPublicType()));
              alreadyRequiredIds.add(srcId);
            }
          
            final IEntity tgxEntity = rel.getTargetEntity();
            dataModelElementsRefercencingDatabase.add(tgxEntity);
            final String tgxId = tgxEntity.valueOf("@id");
            if (!alreadyRequiredIds.contains(tgxId)) {
              newReferencedElements.add(tgxEntity);
              requiredIds.add(new RequiredId(tgxId, tgxEntity.getPublicType()));
              alreadyRequiredIds.add(tgxId);
            }
          }
        }
      }
    }
    // Expansion ends because an element enters newReferencedElements only when its id is first
    // added to alreadyRequiredIds, which is never emptied during the traversal.
    for (final IMFElement elem : newReferencedElements) {
      requiredIds.addAll(getRequiredIds(elem, alreadyRequiredIds));
    }
  }
  
  
  /**
   * Utility class that stores a required element id together with its public type
   */
  public static final class RequiredId {
    
    /**
     * Referenced element id
     */
    public final String id;
    
    /**
     * Referenced element public type
     */
    public final Class<? extends IMFElement> referencedElementPublicType;

    
    /**
     * C'tor
     * @param id
     * @param referencedElementPublicType
     */
    public RequiredId(String id, Class<? extends IMFElement> referencedElementPublicType) {
      // Values are stored as given with no checks; both fields are final, so an instance never
      // changes after construction.
      this.id = id;
      this.referencedElementPublicType = referencedElementPublicType;
    }
    
  }
  
  
  /**
   * Splits the ids required by one source element three ways. Ids that are themselves being
   * imported are dropped. An id whose prefixed final id equals a value in sourceIdsMap is recorded
   * in requiredElementsAlreadyExisting under that map key. Every other id is returned as missing,
   * still in its source form.
   */
  private static Collection<String> computeMissingRequiredIds(final IMFElement mfSourceElement, 
              final Collection<String> allIdsToImport, 
              ImportProjectFragmentsContext importProjectFragmentsContext,
              Collection<RequiredId> requiredElementsAlreadyExisting) {
    
    // This set is local to each call, so when several source elements need the same existing
    // target id, each call records it again; importFragments removes those repeats before using
    // them.
    Set<String> alreadyAddedIds = new HashSet<String>();
    
    final Collection<String> missingRequiredIds = new HashSet<String>();
    
    // Each call starts a fresh traversal with an empty set, so references shared by different
    // imported elements are found once per element.
    final Collection<RequiredId> requiredIds = getRequiredIds(mfSourceElement, new HashSet<String>());
    for (final RequiredId requiredId : requiredIds) {
      final String id = requiredId.id;
      // References between elements that are imported together need no target counterpart.
      if (allIdsToImport.contains(id)) {
        continue;
      }
      // Reserved ids keep their bare final id; every other final id gets the context prefix, so
      // with prefix "imp_" and final id "ent1" the candidate is "imp_ent1".
      String finalId = MFElementHelper.getFinalId(id);
      if (!ImportProjectFragmentsContext.RESERVED_IDS.contains(id)) {
        finalId = importProjectFragmentsContext.getIdPrefix() + finalId;
      }
      
      boolean found = false;
      // Linear scan of the whole map for each required id, so the cost grows with required ids
      // times map size.
      for (final Map.Entry<String, String> entry : importProjectFragmentsContext.sourceIdsMap.entrySet()) {
        if (finalId.equals(entry.getValue())) {
          final String id2 = entry.getKey();
          // Skipping keys already matched in this call lets two required ids with the same final
          // id bind to two different keys that carry that value; when every matching key is used,
          // the id counts as missing.
          if (!alreadyAddedIds.contains(id2)) {
            // we have an id in the target project that match the finalId of the required id
            requiredElementsAlreadyExisting.add(new RequiredId(id2, requiredId.referencedElementPublicType));
            alreadyAddedIds.add(id2);
            found = true;
            break;
          }
        }
      }
      if (!found) {
        // Missing ids keep their source form because computeMissingRequiredElements resolves them
        // against the source root.
        missingRequiredIds.add(id);
      }
    }
    
    return missingRequiredIds;
  }
  
  
  
  /**
   * Computes the elements required by the elements to import, splitting them by type.
   * @param sourceElementsToImport
   * @param requiredElementsAlreadyExisting
   * @param missingRequiredOtherElements
   * @param missingRequiredSubTypes
   * @param missingRequiredContextParameters
   * @param missingRequiredDatabases
   * @param missingRequiredSMTPServers
   * @param missingRequiredWebProviders
   * @param missingDataModelElements
   * @param importProjectFragmentsContext
   */
  public static void computeMissingRequiredElements(
          final Collection<IMFElement> sourceElementsToImport, 
          final Collection<RequiredId> requiredElementsAlreadyExisting,
          final Collection<IMFElement> missingRequiredOtherElements, 
          final Collection<ISubType> missingRequiredSubTypes,
          final Collection<IContextParameter> missingRequiredContextParameters,
          final Collection<IDatabase> missingRequiredDatabases,
          final Collection<ISMTPServer> missingRequiredSMTPServers,
          final Collection<IWebServiceProvider> missingRequiredWebProviders,
          final Map<String, UnmodifiablePair<String, String>> missingDataModelElements,
          ImportProjectFragmentsContext importProjectFragmentsContext) {
    // The source root is needed later to turn each missing id back into its element.
    final IWebProject sourceRootElement = importProjectFragmentsContext.getSourceRootElement();
    
    final Collection<String> allIdsToImport = new HashSet<String>();
    
    String id;
    // Every imported element and every descendant with a non-empty id is recorded, so references
    // that stay within the imported set are never reported as required.
    for (final IMFElement mfSourceElement : sourceElementsToImport) {
      id = mfSourceElement.valueOf("@id");
      if (!"".equals(id)) {
        allIdsToImport.add(id);
      }
      
      // process sub-elements ids
      for (final IMFElement child : mfSourceElement.selectElements(".//*")) {
        id = child.valueOf("@id");
        if (!"".equals(id)) {
          allIdsToImport.add(id);
        }
      }
    }
    
    final Collection<String> missingRequiredIds = new HashSet<String>();
    
    // get all required elements
    for (final IMFElement mfSourceElement : sourceElementsToImport) {
      // Already-existing matches accumulate directly in the caller's collection; only the missing
      // ids come back through the return value.
      final Collection<String> localMissingRequiredIds = computeMissingRequiredIds(mfSourceElement, 
              allIdsToImport, importProjectFragmentsContext, requiredElementsAlreadyExisting);
      if ((localMissingRequiredIds != null) && !localMissingRequiredIds.isEmpty()) {
        missingRequiredIds.addAll(localMissingRequiredIds);
      }
    }
    
    for (final String missingRequiredId : missingRequiredIds) {
      // Each missing id is resolved against the source root and sorted by its exact public type;
      // types are compared with ==, so any type not listed falls into the final branch.
      final IMFElement requiredElement = sourceRootElement.getElementById(missingRequiredId);
      
      final Class<? extends IMFElement> publicType = requiredElement.getPublicType();
      if (publicType == ISubType.class) {
      	missingRequiredSubTypes.add((ISubType) requiredElement);
      } else if (publicType == IContextParameter.class) {
        missingRequiredContextParameters.add((IContextParameter) requiredElement);
      } else if (publicType == IDatabase.class) {
      	missingRequiredDatabases.add((IDatabase) requiredElement);
      } else if (publicType == ISMTPServer.class) {
        missingRequiredSMTPServers.add((ISMTPServer) requiredElement);
      } else if (publicType == IWebServiceProvider.class) {
        missingRequiredWebProviders.add((IWebServiceProvider) requiredElement);
      } else if ((publicType == IEntity.class) || (publicType == IRelationship.class)) {
        // Entities and relationships are keyed by their own id with the pair ("DataModel",
        // "DataModel").
        missingDataModelElements.put(missingRequiredId, new UnmodifiablePair<String, String>("DataModel", "DataModel"));
      } else if (publicType == IAttribute.class) {
        // An attribute whose parent entity is missing as well is left out, because importing the
        // entity brings the attribute with it; otherwise the pair holds the parent entity id.
        final String parentEntityId = requiredElement.getParentElement().valueOf("@id");
        if (!missingRequiredIds.contains(parentEntityId)) {
          // this entity was not already appended to missing elements
          missingDataModelElements.put(missingRequiredId, new UnmodifiablePair<String, String>(parentEntityId, "DataModel"));
        }
      } else {
        // Every type not matched above goes to this general collection as the resolved element
        // itself.
        missingRequiredOtherElements.add(requiredElement);
      }
    }
  }

  
  
  /**
   * Imports the computed fragments into the target project.
   * @param importProjectFragmentsContext
   * @param requiredElementsAlreadyExisting
   * @param monitor
   */
  public static void importFragments(final ImportProjectFragmentsContext importProjectFragmentsContext, 
          final Collection<RequiredId> requiredElementsAlreadyExisting,
          final IProgressMonitor monitor) {
    try {
      // Ten units are announced; monitorSize tracks the units still left after each step, and the
      // asserts check that the countdown never drops below zero.
      int monitorSize = 10;
      if (monitor != null) {
        monitor.beginTask("Importing fragments ", monitorSize);
      }
      
      
      // ////////////////////
      // save Id prefix
      if (monitor != null) {
        monitor.subTask("save id prefix");
      }
      try {
        // The id prefix and context properties are stored in the target project before any model
        // data is changed.
        final String idPrefix = importProjectFragmentsContext.getIdPrefix();
        
        // insert project import properties file
        ProjectImportPropertiesHelper.saveProjectImportProperties(importProjectFragmentsContext.targetProject, 
                importProjectFragmentsContext.sourceProject, importProjectFragmentsContext.getProps(), idPrefix);
      } catch(final Throwable t) {
        // Each step turns any failure into a RuntimeException that carries the step title and the
        // root cause; the remaining steps are skipped and only the finally block runs.
        throw createRuntimeException("Cannot save id prefix", t);
      }
      if (monitor != null) {
        monitor.worked(1);
        Assert.isTrue(--monitorSize >= 0);
        monitor.subTask("");
      }
      
      
      
      // ////////////////////
      // insert id prefix
      if (monitor != null) {
        monitor.subTask("insert id prefix");
      }
      // Declared outside the try because the id simplification step below works on the same root.
      IWebProject sourceRootElement = null;
      try {
        final List<WRImportMultiFileProjectContext.ReplaceIdInfo> list = new ArrayList<WRImportMultiFileProjectContext.ReplaceIdInfo>();
        // replace old id with a new id taking into account import operations
        sourceRootElement = importProjectFragmentsContext.getSourceRootElement();
        // Ids are rewritten in every direct child of the source root except BundleKey elements,
        // using the context's old-to-new id map.
        final List<IMFElement> children = sourceRootElement.selectElements("*[not(self::BundleKey)]");
        final Map<String, String> oldId2newIdMap = importProjectFragmentsContext.getOldId2newIdMap();
        for (final IMFElement child : children) {
          list.addAll(MultiFileProjectConverterHelper.replaceIdForElement(child, 
                  sourceRootElement, oldId2newIdMap, null));
        }
      } catch(final Throwable t) {
        throw createRuntimeException("Cannot replace ids with id prefix", t);
      }
      if (monitor != null) {
        monitor.worked(1);
        Assert.isTrue(--monitorSize >= 0);
        monitor.subTask("");
      }
      
      
      
      // build all further result fragments
      if (monitor != null) {
        monitor.subTask("Build new fragments");
      }
      Collection<Element> sourceFragments;
      final Collection<ImportProjectFragmentsContext.Coupling> couplings;
      try {
        sourceFragments = new HashSet<Element>();
        
        // Each coupling pairs a source fragment with a target resource and target id; the
        // couplings are kept for the write step, while their fragments feed the id simplification.
        couplings = importProjectFragmentsContext.computeFragments();
          
        for (final ImportProjectFragmentsContext.Coupling coupling : couplings) {
          sourceFragments.add(coupling.getSourceFragment());
        }
        
      } catch(final Throwable t) {
        throw createRuntimeException("Cannot compute fragments", t);
      }
      
      if (monitor != null) {
        monitor.worked(1);
        Assert.isTrue(--monitorSize >= 0);
        monitor.subTask("");
      }
      
      
      
      // ////////////////////
      // simplify ids
      if (monitor != null) {
        monitor.subTask("update all identifiers ");
      }
      try {
        // simplify ids on all fragments. update id references
        MultiFileHelper.multiSimplifyIds(((MFElement) sourceRootElement).getDOMElement(), sourceFragments);
      } catch(final Throwable t) {
        throw createRuntimeException("Cannot simplify ids", t);
      }
      if (monitor != null) {
        monitor.worked(1);
        Assert.isTrue(--monitorSize >= 0);
        monitor.subTask("");
      }
      
      
      
      // ////////////////////
      // simplify used elements already existing in target project
      if (monitor != null) {
        monitor.subTask("simplify used elements already existing in target project");
      }
      try {
        // The target model is loaded and saved only when some required element already exists
        // there.
        if (!requiredElementsAlreadyExisting.isEmpty()) {
          // load target web project
          final IWebProject targetWebProject = importProjectFragmentsContext.loadTargetWebProject();
          // simplify ids for new elements
          final Collection<Element> set = new HashSet<Element>();
          final Collection<String> setIds = new HashSet<String>();
          MFElement elem;
          for (final RequiredId requiredId : requiredElementsAlreadyExisting) {
            final String fullId = requiredId.id;
            // setIds drops repeated ids, which arise because computeMissingRequiredIds can record
            // the same existing id once for each imported element.
            if (!setIds.contains(fullId)) {
              // These ids are sourceIdsMap keys, so they are looked up in the target model, not
              // the source.
              elem = (MFElement) targetWebProject.getElementById(fullId);
              setIds.add(fullId);
              set.add(elem.getDOMElement());
            }
          }
          MultiFileHelper.multiSimplifyIds(((MFElement) targetWebProject).getDOMElement(), set);
          // Saved before the write step, which reads the target model files from disk again.
          importProjectFragmentsContext.saveTargetWebProject(targetWebProject);
        }
      } catch(final Throwable t) {
        throw createRuntimeException("Cannot simplify used elements already existing in target project", t);
      }
      
      
      
      if (monitor != null) {
        monitor.worked(1);
        Assert.isTrue(--monitorSize >= 0);
        monitor.subTask("");
      }
      
      
      
      // ////////////////////
      // write fragments
      if (monitor != null) {
        monitor.subTask("write fragments");
      }
      try {
        // root elements of files
        Element webProjectModelRootElement = null;
        Element dataModelRootElement = null;
        Element webModelRootElement = null;
        
        // files
        final IFile modelFile = importProjectFragmentsContext.targetProject.getFile("Model.wr");
        // If either file is absent, findMember gives null and the read below fails, which is
        // reported as "Cannot read" for that file.
        final IFile dataModelFile = (IFile) importProjectFragmentsContext.targetProject.findMember("Model/DataModel/Properties.wr");
        final IFile webModelFile = (IFile) importProjectFragmentsContext.targetProject.findMember("Model/WebModel/Properties.wr");
        
        
        // init all root elements
        try {
          // Each of the three model files is parsed once; every coupling merges into these
          // in-memory trees and each file is rewritten at most once afterwards.
          webProjectModelRootElement = MFPlugin.createReader("webml").read(modelFile.getContents()).getRootElement();
        } catch (final Throwable e) {
          throw new RuntimeException("Cannot read '" + modelFile + "' file", e);
        }
        try {
          dataModelRootElement = MFPlugin.createReader("webml").read(dataModelFile.getContents()).getRootElement();
        } catch (final Throwable e) {
          throw new RuntimeException("Cannot read '" + dataModelFile + "' file", e);
        }
        try {
          webModelRootElement = MFPlugin.createReader("webml").read(webModelFile.getContents()).getRootElement();
        } catch (final Throwable e) {
          throw new RuntimeException("Cannot read '" + webModelFile + "' file", e);
        }
        
        boolean saveModelFile = false;
        boolean saveDataModelFile = false;
        boolean saveWebModelFile = false;
        
        for (final ImportProjectFragmentsContext.Coupling coupling : couplings) {
          final Element fragment = coupling.getSourceFragment();
          
          // The result flags which of the three trees changed, in the order model file, data model
          // file, web model file; it is null when the fragment went into a folder or when
          // insertion failed and was logged.
          final Boolean[] results = insertFragment(fragment, coupling.targetResource, coupling.targetId, 
                    webProjectModelRootElement, dataModelRootElement, webModelRootElement);
          if ((results != null) && Boolean.TRUE.equals(results[0])) {
            saveModelFile = true;
            // The asserts check that a changed tree belongs to the file the coupling names as its
            // target.
            Assert.isTrue(modelFile.equals(coupling.targetResource));
          }
          if ((results != null) && Boolean.TRUE.equals(results[1])) {
            saveDataModelFile = true;
            Assert.isTrue(dataModelFile.equals(coupling.targetResource));
          }
          if ((results != null) && Boolean.TRUE.equals(results[2])) {
            saveWebModelFile = true;
            Assert.isTrue(webModelFile.equals(coupling.targetResource));
          }
        }
        
        // A file is rewritten only if at least one fragment changed its tree.
        if (saveModelFile) {
          saveFragmentInExistingFile(webProjectModelRootElement, modelFile);
        }
        if (saveDataModelFile) {
          saveFragmentInExistingFile(dataModelRootElement, dataModelFile);
        }
        if (saveWebModelFile) {
          saveFragmentInExistingFile(webModelRootElement, webModelFile);
        }
        
      } catch(final Throwable t) {
        throw createRuntimeException("Cannot save fragments", t);
      }
      if (monitor != null) {
        monitor.worked(1);
        Assert.isTrue(--monitorSize >= 0);
        monitor.subTask("");
      }
      
      
      
      // ////////////////////
      // align imported identifiers in target project
      if (monitor != null) {
        monitor.subTask("align new identifiers");
      }
      try {
        // Loaded again here, after the fragments were written to disk and the earlier model save.
        final IWebProject targetWebProject = importProjectFragmentsContext.loadTargetWebProject();
        
        // Ensure new ids are properly align...
        MultiFileProjectConverterHelper.fixSyntaxId(targetWebProject, importProjectFragmentsContext.targetProject, 
              true, true, null);
        
        
        // remove all broken links
        final List<IMFElement> allLinks = new ArrayList<IMFElement>();
        // Links, OK links and KO links are gathered together, and those with no resolvable target
        // are then removed in one updater batch rather than while iterating.
        allLinks.addAll(targetWebProject.getElementsByQName("Link"));
        allLinks.addAll(targetWebProject.getElementsByQName("OKLink"));
        allLinks.addAll(targetWebProject.getElementsByQName("KOLink"));
        final List<IMFElement> linksToRemove = new ArrayList<IMFElement>();
        for (final IMFElement link : allLinks) {
          // The cast requires every element with these names to implement IGenericLink.
          if (((IGenericLink) link).getTargetElement() == null) {
            // link with null target
            linksToRemove.add(link);
          }
        }
        if (!linksToRemove.isEmpty()) {
          final MFUpdater updater = targetWebProject.getModelUpdater();
          updater.prepareToDelete(linksToRemove);
          updater.update();
        }
        
        
        // save updated target web project
        importProjectFragmentsContext.saveTargetWebProject(targetWebProject);
      } catch (final Throwable t) {
        throw createRuntimeException("Cannot fix ids", t);
      }
      if (monitor != null) {
        monitor.worked(2);
        Assert.isTrue(--monitorSize >= 0);
        monitor.subTask("");
      }
      
      
      
      
      
      // ////////////////////
      // import bundles
      if (monitor != null) {
        monitor.subTask("import bundles");
      }
      try {
        
        // get original missing bundle entries
        final Map<IFile, UnmodifiablePair<Collection<Element>, Collection<Element>>> missingBundleEntries = 
                                                      importProjectFragmentsContext.getMissingBundleEntries();
        // For each bundle file, the pair holds the entries already present (first) and the entries
        // to add (second); files with nothing to add are left untouched.
        for (final Map.Entry<IFile, UnmodifiablePair<Collection<Element>, Collection<Element>>> entry : missingBundleEntries.entrySet()) {
          final UnmodifiablePair<Collection<Element>, Collection<Element>> pair = entry.getValue();
          
          final Collection<Element> missingEntries = pair.second;
          if (missingEntries.isEmpty()) {
            // nothing to do here...
            continue;
          }
          final Collection<Element> currentEntries = pair.first;
          
          // compute file content
          final Document doc = DocumentHelper.createDocument();
          // The whole file is rebuilt under a "Bundle" root: current entries first, then the new
          // ones, each in collection order.
          final Element docRootElement = doc.addElement("Bundle");
          
          // put current entries
          for (Element currentEntry : currentEntries) {
            // dom4j refuses to add a node that already has a parent, so copies are added and the
            // original elements keep their place.
            currentEntry = currentEntry.createCopy();
            docRootElement.add(currentEntry);
          }
          
          // put missing entries
          for (Element missingEntry : missingEntries) {
            missingEntry = missingEntry.createCopy();
            docRootElement.add(missingEntry);
          }
          
          // write new bundle file
          final IFile targetBundleFile = entry.getKey();
          
          // write bundle file
          @SuppressWarnings("resource")
          StringWriter stringWriter;
          final OutputFormat outFormat;
          final XMLWriter xmlWriter;
          final StringBuilder toFile;
          final InputStream inputStream;
          
          // write bundle file
          stringWriter = new StringWriter();
          
          outFormat = new OutputFormat();
          outFormat.setIndentSize(2);
          outFormat.setNewlines(true);
          outFormat.setPadText(true);
          outFormat.setEncoding("UTF-8");

          xmlWriter = new XMLWriter(stringWriter, outFormat);
          // Characters above 127 are written as character references, so the text is plain ASCII.
          xmlWriter.setMaximumAllowedCharacter(127);
          
          try {
            xmlWriter.write(doc);
            xmlWriter.flush();
            xmlWriter.close();
            
            toFile = new StringBuilder(stringWriter.toString());

            // IOUtils.toInputStream without a charset uses the platform default encoding; the
            // character limit above keeps the text ASCII.
            inputStream = IOUtils.toInputStream(toFile.toString());
            // An existing file is overwritten with force and history kept; otherwise only its
            // immediate parent folder is created, and IFolder.create needs that folder's own
            // parent to exist.
            if (targetBundleFile.isAccessible()) {
              targetBundleFile.setContents(inputStream, true, true, null);
            } else {
              // we should create the folder path
              final IContainer folder = targetBundleFile.getParent();
              if (!folder.isAccessible()) {
                ((IFolder) folder).create(true, true, null);
              }
              targetBundleFile.create(inputStream, IFile.FORCE | IFile.KEEP_HISTORY, null);
            }
          } catch(final Throwable e) {
            throw new RuntimeException("Unable to write file " + targetBundleFile, e);
          } 
          
        }
        
      } catch (final Throwable t) {
        throw createRuntimeException("Cannot fix ids", t);
      }
      if (monitor != null) {
        monitor.worked(1);
        Assert.isTrue(--monitorSize >= 0);
        monitor.subTask("");
      }
      
      
      
      // ////////////////////
      // update project dependencies
      if (monitor != null) {
        monitor.subTask("update project dependencies");
      }
      try {
        // Copied into a set so the context's collection is not modified and repeated projects
        // merge; existing references are added so none are dropped.
        final Collection<IProject> refPrjList = new HashSet<IProject>(importProjectFragmentsContext.getMissingRequiredProjects());
        
        // The project description is rewritten only when some referenced project is missing.
        if (!refPrjList.isEmpty()) {
          // these are the old referenced projects
          for (final IProject prj : importProjectFragmentsContext.targetProject.getReferencedProjects()) {
            refPrjList.add(prj);
          }
          
          // Update project configuration
          final IProjectDescription description = importProjectFragmentsContext.targetProject.getDescription();
          description.setReferencedProjects(refPrjList.toArray(new IProject[0]));
          importProjectFragmentsContext.targetProject.setDescription(description, null);
        }
      } catch (final Throwable t) {
        throw createRuntimeException("Cannot fix ids", t);
      }
    } finally {
      // Runs after success and after any failure of the steps above.
      importProjectFragmentsContext.dispose();
    }
  }
  
  
  /**
   * Follows getCause to the deepest throwable and wraps it with the given title; for a
   * RuntimeException wrapping a CoreException the result carries the title and the CoreException,
   * dropping the intermediate message.
   */
  private static final RuntimeException createRuntimeException(final String title, final Throwable throwable) {
    Throwable rootThrowable = throwable;
    while ((rootThrowable != null) && (rootThrowable.getCause() != null)) {
      rootThrowable = rootThrowable.getCause();
    }
    return new RuntimeException(title, rootThrowable);
  }
  
  
  /**
   * Inserts one fragment into the coupling's target. WebProject, DataModel and WebModel roots use
   * their qualified name as id; all other fragments use their id attribute, which must be
   * non-blank and free of '#'. A file target merges the fragment into one of the loaded trees and
   * returns its change flags; a folder target writes a new file. Insertion errors are logged and
   * give null, so the remaining couplings are still processed.
   */
  private static Boolean[] insertFragment(Element fragment, 
          final IResource targetResource, final String targetId,
          final Element webProjectModelRootElement,
          final Element dataModelRootElement,
          final Element webModelRootElement) {
    String id = null;
    final String qualifiedName = fragment.getQualifiedName();
    if ("WebProject".equals(qualifiedName) || "DataModel".equals(qualifiedName) || "WebModel".equals(qualifiedName)) {
      id = qualifiedName;
    }
    else {
      id = fragment.attributeValue("id", "");
    }
    Assert.isTrue(!StringUtils.isBlank(id), "Not found id for fragment to import");
    // These assertions sit outside the try below, so a failure propagates and aborts the whole
    // write step.
    Assert.isTrue(id.indexOf('#') < 0, "Invalid id " + id);

    if ((targetResource instanceof IFile) || (targetResource instanceof IFolder)) {
      try {
        if (targetResource instanceof IFile) {
          return insertFragmentIntoFile(id, fragment, (IFile) targetResource, targetId,
                  webProjectModelRootElement, dataModelRootElement, webModelRootElement);
        } else if (targetResource instanceof IFolder) {
          insertFragmentIntoFolder(id, fragment, (IFolder) targetResource);
        }
      } catch(final Throwable t) {
        WRUIStartupPlugin.logException(t, "Cannot save fragment '" + id + "' into " + targetResource, "com.cyderex.ide.ui");
      }
    } else {
      // Targets that are neither files nor folders are rejected.
      throw new RuntimeException("Invalid state");
    }
    
    return null;
  }

  
  /**
   * Picks the loaded tree for the fragment by qualified name and returns flags {model file, data
   * model file, web model file} marking the changed tree. The parent folder of the target file
   * must match the tree: DataModel or WebModel; service providers and SMTP servers need Model.wr
   * at the project root. Any other qualified name is rejected.
   */
  private static Boolean[] insertFragmentIntoFile(final String localId, final Element fragment, 
          final IFile targetResource, final String targetId, 
          final Element webProjectModelRootElement, 
          final Element dataModelRootElement,
          final Element webModelRootElement) throws IOException, CoreException {
    Element targetEntity;
    final String parentFolderName = targetResource.getParent().getName();
    
    final String qualifiedName = fragment.getQualifiedName();
    if ("Entity".equals(qualifiedName) || "Relationship".equals(qualifiedName) || 
            "db:Database".equals(qualifiedName) || "SubType".equals(qualifiedName)) {
      Assert.isTrue("DataModel".equals(parentFolderName));
      dataModelRootElement.add(fragment);
      return new Boolean[] {false, true, false};
    } else if ("Attribute".equals(qualifiedName)) {
      Assert.isTrue("DataModel".equals(parentFolderName));
      targetEntity = null;
      // Only direct children of the data model root are searched, matching the id attribute
      // against targetId; the entity must already be there.
      for (final Object child : dataModelRootElement.elements()) {
        if (child instanceof Element && targetId.equals(((Element) child).attributeValue("id"))) {
          targetEntity = (Element) child;
          break;
        }
      }
      Assert.isNotNull(targetEntity, "Target entity '" + targetId + "' not found");
      targetEntity.add(fragment);
      return new Boolean[] {false, true, false};
    } else if ("SiteView".equals(qualifiedName) || "ServiceView".equals(qualifiedName) || 
            "ModuleView".equals(qualifiedName)) {
      Assert.isTrue("WebModel".equals(parentFolderName));
      webModelRootElement.add(fragment);
      return new Boolean[] { false, false, true };
    } else if ("ContextParameter".equals(qualifiedName)) {
      Assert.isTrue("WebModel".equals(parentFolderName));
      webModelRootElement.add(fragment);
      return new Boolean[] { false, false, true };
    } else if ("SMTPServer".equals(qualifiedName) || "WebServiceProvider".equals(qualifiedName)) {
      Assert.isTrue(targetResource.getParent() == targetResource.getProject());
      Assert.isTrue(targetResource.getName().equals("Model.wr"));
      
      // Service providers and SMTP servers go under a ServiceDataProviders element, which is
      // created the first time it is needed.
      Object newParent = webProjectModelRootElement.selectSingleNode("ServiceDataProviders");
      if (newParent == null) {
        newParent = webProjectModelRootElement.addElement("ServiceDataProviders");
      }
      Assert.isNotNull(newParent, IServiceDataProviders.class + " not found");
      ((Element) newParent).add(fragment);
      return new Boolean[] { true, false, false };
    } else {
      throw new RuntimeException("Invalid state");
    }
  }
  
  /**
   * Serializes the whole document that owns rootElement back into an existing file. For the
   * WebModel tree the control attribute is recomputed first. Output is pretty-printed UTF-8
   * limited to ASCII, with leading whitespace stripped, and the encoded bytes come from
   * MFPlugin.getContents. Every failure, including a missing file, is logged rather than thrown,
   * so importFragments carries on.
   */
  private static void saveFragmentInExistingFile(final Element rootElement, final IFile file) {
    try {
      Assert.isTrue((file != null) && file.exists(), "File '" + file + "' not found");

      // convert control
      final Document doc = rootElement.getDocument();
      // Only the WebModel tree gets a control attribute; when computeControlValue returns null,
      // nothing is added.
      if (rootElement.getQName().getQualifiedName().equals("WebModel")) {
        final Pair<String, Element> pair = WebMLModelConverter.computeControlValue(doc);
        if (pair != null) {
          final String controlCode = pair.first;
          final Element element = pair.second;
          element.addAttribute("control", controlCode);
        }
      }
      
      // write resulting fragment to buffer
      @SuppressWarnings("resource")
      final StringWriter writer = new StringWriter();
      try {
        final OutputFormat outFormat = OutputFormat.createPrettyPrint();
        outFormat.setEncoding("UTF-8");
        outFormat.setSuppressDeclaration(false);
        outFormat.setPadText(false);

        // ... we should filter
        final FilteredXMLWriter xmlWriter = new FilteredXMLWriter(writer, outFormat, null);
        xmlWriter.setMaximumAllowedCharacter(127);

        xmlWriter.write(doc);
        xmlWriter.flush();
        xmlWriter.close();

        writer.flush();
        
      } finally {
        IOUtils.closeQuietly(writer);
      }
      
      // With null separators stripStart removes leading whitespace, so the file begins directly
      // with the XML text.
      final String newContent = StringUtils.stripStart(writer.toString(), (String) null);
      
      
      // write content to file
      InputStream inputStream = null;
      try {
      	inputStream = new ByteArrayInputStream(MFPlugin.getContents(newContent));
        // Overwrites the file with force set and local history kept.
        file.setContents(inputStream, true, true, null);
      } finally {
      	IOUtils.closeQuietly(inputStream);
      }
    } catch(final Throwable t) {
      WRUIStartupPlugin.logException(t, "Cannot save '" + file + "' file", "com.cyderex.ide.ui");
    }
  }


  /**
   * Leaf kinds become "<localId>.wr" directly in the target folder; other kinds get a new
   * subfolder named localId holding Properties.wr, so a non-leaf "sv1" ends up as
   * sv1/Properties.wr. The subfolder must not exist beforehand, otherwise the assert fails.
   */
  private static void insertFragmentIntoFolder(final String localId, final Element fragment, 
          IFolder targetResource) throws IOException, CoreException {
    final String qualifiedName = fragment.getQualifiedName();

    final boolean isLeaf = LEAF_ROOT_QUALIFIED_NAMES.contains(qualifiedName);
    if (isLeaf) {
      final IFile file = targetResource.getFile(localId + '.' + "wr");
      saveFragmentAsNewFile(fragment, file);
    } 
    else {
      final IFolder subFolder = targetResource.getFolder(localId);
      Assert.isTrue((subFolder != null) && !subFolder.exists(), "Folder '" + subFolder + "' already exists");
      MFPlugin.mkdirs(subFolder);
      final IFile file = subFolder.getFile("Properties.wr");
      saveFragmentAsNewFile(fragment, file);
    }
  }


  /**
   * Writes a single fragment element as the content of a new file, with the same pretty-printed,
   * ASCII-limited format used for existing files. The file must not exist, which the assert checks
   * before anything is written.
   */
  private static void saveFragmentAsNewFile(final Element fragment, final IFile file) throws IOException,
          CoreException {
    Assert.isTrue((file != null) && !file.exists(), "File '" + file + "' already exists");
    
    // write resulting fragment to buffer
    @SuppressWarnings("resource")
    final StringWriter writer = new StringWriter();
    try {
      final OutputFormat outFormat = OutputFormat.createPrettyPrint();
      outFormat.setEncoding("UTF-8");
      outFormat.setSuppressDeclaration(false);
      outFormat.setPadText(false);
  
      // ... we should filter
      final FilteredXMLWriter xmlWriter = new FilteredXMLWriter(writer, outFormat, null);
      xmlWriter.setMaximumAllowedCharacter(127);
  
      xmlWriter.write(fragment);
      xmlWriter.flush();
      xmlWriter.close();
      
      writer.flush();
    } finally {
      IOUtils.closeQuietly(writer);
    }
    
    final String newContent = StringUtils.stripStart(writer.toString(), (String) null);
    
    
    // write content to file
    InputStream inputStream = null;
    try {
      inputStream = new ByteArrayInputStream(MFPlugin.getContents(newContent));
      // Creates the file with force set; exceptions propagate to insertFragment, which logs them.
      file.create(inputStream, true, null);
    } finally {
      IOUtils.closeQuietly(inputStream);
    }
  }
  
  
  /**
   * Prints each fragment in collection order through printOutFragment.
   */
  private static final void printOutFragments(Collection<Element> fragments) {
    for (final Element fragment : fragments) {
      printOutFragment(fragment);
    }
  }
  
  
  /**
   * Prints a fragment to standard error between lines of 120 asterisks, titled with its qualified
   * name and id (empty when absent), followed by its XML.
   */
  private static final void printOutFragment(Element fragment) {
    final String line = StringUtils.repeat("*", 120);
    final String title = fragment.getQualifiedName() + " " + fragment.attributeValue("id", "");
    
    System.err.println(line);
    System.err.println("* " + title);
    System.err.println(line);
    System.err.println(fragment.asXML());
    System.err.println(line);
  }
  
  
} // end class ImportProjectFragmentsHelper
