/*
 * Turns problem markers on roles models back into live role elements and builds their resolutions.
 * retrieveElements reads the two location attributes that RolesValidator writes on each marker. It
 * searches every open roles editor for the one whose root location matches, then looks the element
 * up in that root. createResolution binds each resolution to this generator, so that
 * RolesResolution.run(IMarker) can call retrieveElements later.
 */
package com.cyderex.bpm.ui.warnings;

import com.cyderex.bpm.core.roles.IRoleElement;
import com.cyderex.bpm.core.roles.RolesRoot;
import com.cyderex.bpm.ui.editors.roles.RolesEditor;
import com.cyderex.commons.mf.ui.core.resources.StandardResolutionGenerator;
import com.cyderex.commons.mf.ui.core.resources.StandardValidator;
import com.cyderex.commons.startup.WRUIStartupPlugin;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IMarker;

public final class RolesResolutionGenerator
    extends StandardResolutionGenerator<IRoleElement> {

  @Override
  protected RolesValidator.RolesResolution createResolution( IMarker marker,
      Class<? extends StandardValidator.AbstractValidatorProblemFix<IRoleElement>> clazz,
      String label, Map<String, String> params,
      StandardResolutionGenerator<IRoleElement> generator ) {
    // The resolution is bound to this instance, not to the generator argument.
    return new RolesValidator.RolesResolution(marker, clazz, label, params, this);
  }

  @Override
  public List<IRoleElement> retrieveElements( IMarker marker ) {
    try {
      String location = marker.getAttribute( "LOCATIONS",
          null );
      String rootLocation = marker
          .getAttribute( RolesEditor.ROOT_LOCATION, null );
      // Both attributes must be present. A marker missing either one falls through to the empty
      // list at the end.
      if (rootLocation != null && location != null) {
        // The editors map holds sets, and the same editor may appear in several of them.
        // Collecting them into one HashSet means each editor is checked once.
        Set<RolesEditor> editors = new HashSet<RolesEditor>();
        for ( Set<RolesEditor> set : RolesEditor.getRolesEditorsMap().values() ) {
          editors.addAll( set );
        }
        for ( RolesEditor editor : editors ) {
          RolesRoot root = editor.getRolesRoot();
          if (rootLocation.equals( root.getLocation() )) {
            IRoleElement element = root.getElement( location );
            // The root matched but has no element at that location, so nothing can be fixed.
            if (element == null) {
              return Collections.emptyList();
            }
            return Collections
                .<IRoleElement> singletonList( element );
          }
        }
        // no open editor shows the marker's roles root
        return null;
      }
    } catch ( Throwable e ) {
      WRUIStartupPlugin.logException( e, "Error retrieving elements to fix",
          "com.cyderex.bpm.ui" );
    }
    // RolesResolution.run treats this empty list and the null above the same way: no fix runs and
    // the marker is kept.
    return Collections.emptyList();
  }

  @SuppressWarnings( "unchecked" )
  protected final Class<? extends StandardValidator.AbstractValidatorProblemFix<IRoleElement>> getResolutionClass(
      String className ) throws ClassNotFoundException, ClassCastException {
    // The cast is unchecked, so the loaded class is not verified here to be a problem fix.
    // Class.forName throws ClassNotFoundException for an unknown name.
    return ( Class<? extends StandardValidator.AbstractValidatorProblemFix<IRoleElement>> )Class
        .forName( className );
  }

}
