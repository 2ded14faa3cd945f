/*
 * Turns problem markers on signal models back into live signal elements and builds their
 * resolutions. retrieveElements reads the location attributes that SignalValidator writes on each
 * marker. It finds the open signal editor whose signal has the matching root location, then
 * resolves the element within that signal. A marker whose location equals the root location refers
 * to the signal itself. createResolution binds each resolution to this generator for later lookup
 * by SignalResolution.run(IMarker).
 */
package com.cyderex.bpm.ui.warnings;

import com.cyderex.bpm.core.signal.ISignalElement;
import com.cyderex.bpm.core.signal.Signal;
import com.cyderex.bpm.ui.editors.signal.SignalEditor;
import com.cyderex.commons.mf.ui.core.resources.StandardResolutionGenerator;
import com.cyderex.commons.mf.ui.core.resources.StandardValidator;
import com.cyderex.commons.startup.WRUIStartupPlugin;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IMarker;

public final class SignalResolutionGenerator
    extends StandardResolutionGenerator<ISignalElement> {

  @Override
  protected SignalValidator.SignalResolution createResolution( IMarker marker,
      Class<? extends StandardValidator.AbstractValidatorProblemFix<ISignalElement>> clazz,
      String label, Map<String, String> params,
      StandardResolutionGenerator<ISignalElement> generator ) {
    // The resolution is bound to this instance, not to the generator argument.
    return new SignalValidator.SignalResolution(marker, clazz, label, params, this);
  }

  @Override
  public List<ISignalElement> retrieveElements( IMarker marker ) {
    try {
      String location = marker.getAttribute( "LOCATIONS",
          null );
      String rootLocation = marker
          .getAttribute( SignalEditor.ROOT_LOCATION, null );
      // Both attributes are required. A marker missing either one falls through to the empty list
      // at the end.
      if (rootLocation != null && location != null) {
        // Merges all editor sets into one HashSet so each open editor is checked once.
        Set<SignalEditor> editors = new HashSet<SignalEditor>();
        for ( Set<SignalEditor> set : SignalEditor.getSignalEditorsMap().values() ) {
          editors.addAll( set );
        }
        for ( SignalEditor editor : editors ) {
          Signal root = editor.getSignal();
          if (rootLocation.equals( root.getLocation() )) {
            ISignalElement element = null; 
            // Problems on the signal itself, such as a reserved name or a duplicated UUID, carry
            // the signal's own location. That location maps straight to the root instead of being
            // looked up.
            if (rootLocation.equals( location )) {
              element = root;
            }
            else {
              element = root.getElement( location );
            }
            if (element == null) {
              // The signal matched but holds no element at that location.
              return Collections.emptyList();
            }
            return Collections
                .<ISignalElement> singletonList( element );
          }
        }
        // no open editor shows the marker's signal
        return null;
      }
    } catch ( Throwable e ) {
      WRUIStartupPlugin.logException( e, "Error retrieving elements to fix",
          "com.cyderex.bpm.ui" );
    }
    // SignalResolution.run treats this empty list and the null above the same way: no fix runs and
    // the marker is kept.
    return Collections.emptyList();
  }

  @SuppressWarnings( "unchecked" )
  protected final Class<? extends StandardValidator.AbstractValidatorProblemFix<ISignalElement>> getResolutionClass(
      String className ) throws ClassNotFoundException, ClassCastException {
    // The cast is unchecked, so the loaded class is not verified here to be a problem fix.
    // Class.forName throws ClassNotFoundException for an unknown name.
    return ( Class<? extends StandardValidator.AbstractValidatorProblemFix<ISignalElement>> )Class
        .forName( className );
  }

}
