/*
 * Validates a cached roles model, records its problems as workspace markers and supplies the
 * machinery that applies fixes. validate warns about role names shared by several roles and
 * reports progress per role. RolesProblem writes markers carrying the element location and root
 * location, which RolesResolutionGenerator reads back. RolesResolution applies a RolesProblemFix
 * per marker, collects the undoable operations they produce and executes them through RolesEditor.
 * A single operation runs alone; several run as one composite operation.
 */
package com.cyderex.bpm.ui.warnings;

import com.cyderex.bpm.core.RolesResourceCache;
import com.cyderex.bpm.core.roles.IRoleElement;
import com.cyderex.bpm.core.roles.Role;
import com.cyderex.bpm.core.roles.RolesRoot;
import com.cyderex.bpm.ui.editors.roles.RolesEditor;
import com.cyderex.commons.mf.ui.core.resources.AbstractStandardResolution;
import com.cyderex.commons.mf.ui.core.resources.CompositeUndoableOperation;
import com.cyderex.commons.mf.ui.core.resources.IResourceResolver;
import com.cyderex.commons.mf.ui.core.resources.StandardResolutionGenerator;
import com.cyderex.commons.mf.ui.core.resources.StandardValidator;
import com.cyderex.commons.startup.WRUIStartupPlugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.SubMonitor;

/**
 * {@link RolesValidator} class validates Roles elements
 */
public class RolesValidator extends StandardValidator<RolesRoot, IRoleElement> {
  /**
   * The model file name without its last extension, for example "sales.roles" gives "sales". A
   * name with no dot is kept whole.
   */
  private final String projectName;

  public RolesValidator( IFile modelFile, IResourceResolver resolver ) {
    super( modelFile, resolver );
    projectName = StringUtils.substringBeforeLast( modelFile.getName(), "." );
  }

  protected AbstractValidatorProblem<IRoleElement> createValidatorProblem(
      IRoleElement element, String message,
      List<ValidatorResolution<IRoleElement>> resolutions, boolean errorFlag ) {
    // Every problem from this validator uses projectName as its label, whatever the element.
    return new RolesProblem( element, message, resolutions, errorFlag,
        getModelFile() ) {
      protected String computeLabel( IRoleElement element ) {
        return projectName;
      }
    };
  }

  @Override
  protected RolesRoot getModel( IFile modelFile ) {
    try {
      RolesResourceCache.RolesCachedResource cachedResource = RolesResourceCache.INSTANCE
          .getCachedResourceByFile( modelFile );
      // Null when the cache holds no entry for the file, which validate turns into "no problems".
      return cachedResource != null ? cachedResource.getModel() : null;
    } catch ( Throwable e ) {
      // Any failure from the cache is rethrown unchecked, with the original as its cause.
      throw new RuntimeException( e );
    }
  }

  protected void validate( RolesRoot model, IProgressMonitor monitor ) {
    // A file that is not cached (unreadable, or still empty while a wizard writes it) produces no problems.
    if ( model == null ) {
      return;
    }
    List<Role> roleList = model.getRoleList();
    // The total work equals the number of roles, and each role consumes one unit below.
    SubMonitor sub = SubMonitor.convert( monitor, roleList.size() );
    sub.setTaskName( "Checking Project: " + projectName );
    try {
      // A name that belongs to more than one role gets a warning. The warning is attached to the
      // model root, not to the individual roles.
      for ( String roleName : model.getUsedRoleNames() ) {
        if (model.getRolesByName( roleName ).size() > 1) {
          addWarning( model, "Duplicated names found " + roleName );
        }
      }
      for ( Role child : roleList ) {
        checkRoles( child, sub.newChild( 1 ) );
      }
    } finally {
      // Runs in finally so the monitor completes even when a check throws.
      sub.done();
    }
  }

  /**
   * Shows the role name as the current task and completes its one-unit child monitor. It adds no
   * problems.
   */
  private void checkRoles( Role child, SubMonitor monitor ) {
    String roleName = child.getName();
    monitor.setTaskName( "Checking Role: " + roleName );
    StringUtils.isBlank( roleName );
    monitor.done();
  }

  /**
   * IRoleElement problem instance
   */
  private static abstract class RolesProblem extends
      AbstractValidatorProblem<IRoleElement> {
    /**
     * Marker type used for every roles problem this class creates.
     */
    private final String markerType = "com.cyderex.bpm.ui.problem";

    public RolesProblem( IRoleElement element, String message,
        List<ValidatorResolution<IRoleElement>> resolutions, boolean errorFlag,
        IFile modelFile ) {
      super( element, message, resolutions, errorFlag, modelFile );
    }

    @Override
    public IMarker addAsMarker( IFile file ) {
      // The error flag picks the severity: SEVERITY_ERROR when set, otherwise SEVERITY_WARNING.
      return addAsMarker( file, isError() ? IMarker.SEVERITY_ERROR
          : IMarker.SEVERITY_WARNING, getMessage(), getElement(), getLabel(),
          null, markerType );
    }

    private static final IMarker addAsMarker( IResource resource, int severity,
        String message, IRoleElement element, String elementLabel,
        String propertyTab, String markerType ) {
      try {
        IMarker marker = resource.createMarker( markerType );
        marker.setAttribute( IMarker.SEVERITY, severity );
        marker.setAttribute( IMarker.MESSAGE, message );
        String label = null;
        if (element != null) {
          // LOCATIONS and the root location are the two attributes
          // RolesResolutionGenerator.retrieveElements needs to find the element again. Without
          // them a marker's fixes find nothing.
          marker.setAttribute( "LOCATIONS", element.getLocation() );
          marker.setAttribute( RolesEditor.ROOT_LOCATION, element
              .getRolesRoot().getLocation() );
          label = element.getLocation();
        }
        // A non-blank label from the problem replaces the element location as the name shown in
        // the markers view.
        if (!StringUtils.isBlank( elementLabel )) {
          label = elementLabel;
        }
        if (label != null) {
          marker.setAttribute( "org.eclipse.ui.views.markers.name", label );
        }
        marker.setAttribute( IMarker.LINE_NUMBER, 0 );
        // The only caller here passes null, so this class never writes a property tab attribute.
        if (propertyTab != null) {
          marker.setAttribute( "PROPERTY_TAB_ID", propertyTab );
        }
        return marker;
      } catch ( CoreException e ) {
        WRUIStartupPlugin.logException( e, "Error creating marker on "
            + resource.getFullPath().toString(), "com.cyderex.commons.mf.ui",
            IStatus.ERROR );
        // Creation failures are logged and return null instead of propagating.
        return null;
      }
    }
  }

  /**
   * Base class for role fixes. Subclasses add undoable operations in fillOperations, and resolve
   * fills this instance's own list. getOperations returns that same list, so calling resolve twice
   * accumulates operations.
   */
  public static abstract class RolesProblemFix extends
      AbstractValidatorProblemFix<IRoleElement> {
    private final List<IUndoableOperation> list = new ArrayList<IUndoableOperation>();

    final List<IUndoableOperation> getOperations() {
      return list;
    }

    public final void resolve() {
      fillOperations( list );
    }

    protected abstract void fillOperations( List<IUndoableOperation> operations );
  }

  public static class RolesResolution
      extends AbstractStandardResolution<IRoleElement> {
    /**
     * Holds operations only during run(IMarker[]). run(IMarker) appends to it, so it is null at
     * all other times.
     */
    private List<IUndoableOperation> operations;

    protected RolesResolution(
        IMarker marker,
        Class<? extends com.cyderex.commons.mf.ui.core.resources.StandardValidator.AbstractValidatorProblemFix<IRoleElement>> clazz,
        String label, Map<String, String> params,
        StandardResolutionGenerator<IRoleElement> generator ) {
      super( marker, clazz, label, params, generator );
    }

    @Override
    public final void run( IMarker[] markers, IProgressMonitor monitor ) {
      try {
        // The list is created before super.run so that per-marker runs have a list to append to.
        operations = new ArrayList<IUndoableOperation>();
        super.run( markers, monitor );
        if (operations.isEmpty()) {
          return;
        }
        IUndoableOperation firstOp = operations.get( 0 );
        // One operation goes to the editor unchanged. Two or more are wrapped in a single "Roles
        // Fixing" composite and executed once.
        if (operations.size() == 1) {
          RolesEditor.executeOperation( firstOp );
        } else {
          CompositeUndoableOperation compositeOperation = new CompositeUndoableOperation(
              "Roles Fixing" );
          for ( IUndoableOperation op : operations ) {
            compositeOperation.addOperation( op );
          }
          RolesEditor.executeOperation( compositeOperation );
        }
      } finally {
        // Reset in finally, even when execution throws.
        operations = null;
      }
    }

    public final void run( IMarker marker ) {
      List<IRoleElement> elements = getGenerator().retrieveElements( marker );
      // A null or empty result means no open editor holds the element, so nothing runs and the
      // marker stays.
      if (elements != null && !elements.isEmpty()) {
        RolesProblemFix problemFix = null;
        try {
          // The fix class needs an accessible no-argument constructor and must be a
          // RolesProblemFix. Otherwise the failure is logged and the marker is left in place.
          problemFix = ( RolesProblemFix )getFixClass().newInstance();
        } catch ( Throwable e ) {
          WRUIStartupPlugin.logException( e,
              "Error instantiating problem fix",
              "com.cyderex.commons.mf.ui" );
          return;
        }
        try {
          problemFix.init( elements, getParams() );
          problemFix.resolve();
          List<IUndoableOperation> list = problemFix.getOperations();
          if (list != null) {
            operations.addAll( list );
          }
          // The marker is deleted only after the fix produced its operations. Those operations are
          // executed later, by run(IMarker[]).
          marker.delete();
        } catch ( Throwable e ) {
          // A failure in init, resolve or delete is logged. Operations already added in this call
          // stay in the list.
          WRUIStartupPlugin.logException( e,
              "Error occurred during problem resolution",
              "com.cyderex.commons.mf.ui" );
        }
      }
    }
  }
}
