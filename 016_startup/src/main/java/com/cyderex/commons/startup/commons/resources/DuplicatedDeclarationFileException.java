/*
 * Checked exception carrying the cached resources found for one declaration, exposed as a
 * read-only view of the given set.
 */
package com.cyderex.commons.startup.commons.resources;

import java.util.Collections;
import java.util.Set;

public class DuplicatedDeclarationFileException extends Exception {

  private static final long serialVersionUID = -8476811533501721175L;

  public final Set<? extends IMFCachedResource<?>> resources;

  public DuplicatedDeclarationFileException(
      Set<? extends IMFCachedResource<?>> resources) {
    this.resources = Collections.unmodifiableSet(resources);
  }

}
