/*
 * Validates a cached signal model, records its problems as workspace markers and supplies the
 * machinery that applies fixes. validate warns when the signal name is reserved. It raises an
 * error with a "Change Signal UUID" fix when looking up the signal's UUID throws SignalException,
 * and it steps through the parameters on a sub-monitor. SignalProblem writes markers with the
 * element and signal locations that SignalResolutionGenerator reads back. SignalResolution applies
 * a SignalProblemFix per marker and executes the collected operations through SignalEditor, as a
 * composite when there are several.
 */
package com.cyderex.bpm.ui.warnings;

import com.cyderex.bpm.core.SignalsResourceCache;
import com.cyderex.bpm.core.signal.ISignalElement;
import com.cyderex.bpm.core.signal.Signal;
import com.cyderex.bpm.core.signal.SignalException;
import com.cyderex.bpm.core.signal.SignalHelper;
import com.cyderex.bpm.core.signal.SignalParameter;
import com.cyderex.bpm.ui.editors.signal.SignalEditor;
import com.cyderex.commons.mf.ui.core.resources.AbstractStandardResolution;
import com.cyderex.commons.mf.ui.core.resources.CompositeUndoableOperation;
import com.cyderex.commons.mf.ui.core.resources.IResourceResolver;
import com.cyderex.commons.mf.ui.core.resources.StandardResolutionGenerator;
import com.cyderex.commons.mf.ui.core.resources.StandardValidator;
import com.cyderex.commons.startup.WRUIStartupPlugin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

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
 * {@link SignalValidator} class validates Signal elements
 */
public class SignalValidator extends StandardValidator<Signal, ISignalElement> {
  /**
   * The model file name without its last extension, for example "order.signal" gives "order". A
   * name with no dot is kept whole.
   */
  private final String projectName;
  /**
   * Signal names that trigger a warning. The static block fills it with a single entry,
   * "AbortProcess". The comparison is exact, so case matters.
   */
  private static final Set<String> RESERVED_SIGNAL_NAMES = new HashSet<String>(); 
  static {
    RESERVED_SIGNAL_NAMES.add( "AbortProcess" );
  }

  public SignalValidator( IFile modelFile, IResourceResolver resolver ) {
    super( modelFile, resolver );
    projectName = StringUtils.substringBeforeLast( modelFile.getName(), "." );
  }

  protected AbstractValidatorProblem<ISignalElement> createValidatorProblem(
      ISignalElement element, String message,
      List<ValidatorResolution<ISignalElement>> resolutions, boolean errorFlag ) {
    return new SignalProblem( element, message, resolutions, errorFlag,
        getModelFile() ) {
      protected String computeLabel( ISignalElement element ) {
        // Every problem from this validator uses projectName as its label, whatever the element.
        return projectName;
      }
    };
  }

  @Override
  protected Signal getModel( IFile modelFile ) {
    SignalsResourceCache.SignalCachedResource cachedResource = SignalsResourceCache.INSTANCE
        .getCachedResourceByFile( modelFile );
    // Unlike the roles validator, cache failures here propagate unwrapped. A missing entry gives
    // null.
    return cachedResource != null ? cachedResource.getModel() : null;
  }

  protected void validate( Signal model, IProgressMonitor monitor ) {
    if (model == null) {
      return;
    }
    // The reserved-name check runs before the progress monitor is set up and is attached to the
    // signal itself.
    if (RESERVED_SIGNAL_NAMES.contains( model.getSignalName() )) {
    	addWarning( model, "The signal name '" + model.getSignalName() + "' is reserved" );
    }
    List<SignalParameter> paramterList = model.getParameterList();
    // The total work equals the parameter count, one unit per parameter.
    SubMonitor sub = SubMonitor.convert( monitor, paramterList.size() );
    sub.setTaskName( "Checking Project: " + projectName );
    try {
      // Checked once per model, before the parameters.
      validateDuplicatedUUID(model);
      for ( SignalParameter child : paramterList ) {
        checkSignalParameter( child, sub.newChild( 1 ) );
      }
    } finally {
      sub.done();
    }
  }

  private void validateDuplicatedUUID( ISignalElement element ) {
    String uuid = element.getUUID();
    // Only the Signal root is checked. Any other element passes without a lookup.
    if(element instanceof Signal) {
        try {
            // A SignalException from this lookup is what marks the UUID as duplicated. No other
            // outcome of the call is checked here.
            SignalHelper.findSignalFile( uuid, true );
        }
        catch ( SignalException e ) {
            // The error carries a resolution that runs FixDuplicatedSignalUUID when chosen from
            // the marker.
            ValidatorResolution<ISignalElement> resolution = prepareResolution( FixDuplicatedSignalUUID.class, "Change Signal UUID" );
            addError( element, "Duplicated uuid attribute '" + uuid + "'", resolution );
        }
    }
}

  private void checkSignalParameter( SignalParameter child, SubMonitor newChild ) {
  }

  /**
   * ISignalElement problem instance
   */
  private static abstract class SignalProblem extends
      AbstractValidatorProblem<ISignalElement> {
    /**
     * Marker type used for every signal problem this class creates.
     */
    private final String markerType = "com.cyderex.bpm.ui.problem";

    public SignalProblem( ISignalElement element, String message,
        List<ValidatorResolution<ISignalElement>> resolutions, boolean errorFlag,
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
        String message, ISignalElement element, String elementLabel,
        String propertyTab, String markerType ) {
      try {
        IMarker marker = resource.createMarker( markerType );
        marker.setAttribute( IMarker.SEVERITY, severity );
        marker.setAttribute( IMarker.MESSAGE, message );
        String label = null;
        if (element != null) {
          // These two attributes are what SignalResolutionGenerator.retrieveElements reads. For
          // the signal root, both hold the same location.
          marker.setAttribute( "LOCATIONS", element.getLocation() );
          marker
              .setAttribute( SignalEditor.ROOT_LOCATION, element.getSignal().getLocation() );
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
        // The only caller here passes null, so no property tab attribute is written.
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
   * Base class for signal fixes. Subclasses add undoable operations in fillOperations, and resolve
   * fills this instance's own list. getOperations returns that same list, so repeated resolve
   * calls accumulate operations.
   */
  public static abstract class SignalProblemFix extends
      AbstractValidatorProblemFix<ISignalElement> {
    private final List<IUndoableOperation> list = new ArrayList<IUndoableOperation>();

    final List<IUndoableOperation> getOperations() {
      return list;
    }

    public final void resolve() {
      fillOperations( list );
    }

    protected abstract void fillOperations( List<IUndoableOperation> operations );
  }

  public static class SignalResolution
      extends AbstractStandardResolution<ISignalElement> {
    /**
     * Non-null only during run(IMarker[]), where run(IMarker) appends to it.
     */
    private List<IUndoableOperation> operations;

    protected SignalResolution(
        IMarker marker,
        Class<? extends com.cyderex.commons.mf.ui.core.resources.StandardValidator.AbstractValidatorProblemFix<ISignalElement>> clazz,
        String label, Map<String, String> params,
        StandardResolutionGenerator<ISignalElement> generator ) {
      super( marker, clazz, label, params, generator );
    }

    @Override
    public final void run( IMarker[] markers, IProgressMonitor monitor ) {
      try {
        // Created before super.run so that per-marker runs have a list to append to.
        operations = new ArrayList<IUndoableOperation>();
        super.run( markers, monitor );
        if (operations.isEmpty()) {
          return;
        }
        IUndoableOperation firstOp = operations.get( 0 );
        // One operation goes to the editor unchanged. Two or more are wrapped in a single "Signal
        // Fixing" composite and executed once.
        if (operations.size() == 1) {
          SignalEditor.executeOperation( firstOp );
        } else {
          CompositeUndoableOperation compositeOperation = new CompositeUndoableOperation(
              "Signal Fixing" );
          for ( IUndoableOperation op : operations ) {
            compositeOperation.addOperation( op );
          }
          SignalEditor.executeOperation( compositeOperation );
        }
      } finally {
        // Reset in finally, even when execution throws.
        operations = null;
      }
    }

    public final void run( IMarker marker ) {
      List<ISignalElement> elements = getGenerator().retrieveElements( marker );
      // A null or empty result means no open editor holds the element, so nothing runs and the
      // marker stays.
      if (elements != null && !elements.isEmpty()) {
        SignalProblemFix problemFix = null;
        try {
          // The fix class needs an accessible no-argument constructor and must be a
          // SignalProblemFix. Otherwise the failure is logged and the marker is kept.
          problemFix = ( SignalProblemFix )getFixClass().newInstance();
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
          // The marker is deleted only after the fix produced its operations. Those operations
          // execute later, in run(IMarker[]).
          marker.delete();
        } catch ( Throwable e ) {
          // A failure in init, resolve or delete is logged. Operations already added in this call
          // remain in the list.
          WRUIStartupPlugin.logException( e,
              "Error occurred during problem resolution",
              "com.cyderex.commons.mf.ui" );
        }
      }
    }
  }
}
