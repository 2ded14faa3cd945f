/*
 * Collects validation warnings and errors for one model file during a build and lets each problem
 * carry quick-fix resolutions. The constructor reads the model through the subclass's getModel,
 * build hands it to validate, and validate reports findings through addWarning and addError. Those
 * calls turn findings into problem objects via createValidatorProblem. Other models read through
 * getExternalModel are recorded as required resources. A ValidatorResolution names a fix class,
 * label and parameters and writes itself onto a marker through
 * StandardResolutionGenerator.addResolution. AbstractValidatorProblemFix is the base a fix class
 * extends; it expects init with elements and parameters before resolve.
 */
package com.cyderex.commons.mf.ui.core.resources;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.ui.MFUIPlugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.runtime.IProgressMonitor;

public abstract class StandardValidator<M, T> implements IBuildParticipant {

  private final M model;
  private final IResourceResolver resolver;
  /**
   * Identifiers of every other model this validation read or declared. It is a set, so repeated
   * reads of one resource are kept once.
   */
  private final Set<String> requiredResources = new HashSet<String>();
  private final List<AbstractValidatorProblem<T>> warnings = new ArrayList<AbstractValidatorProblem<T>>();
  private final List<AbstractValidatorProblem<T>> errors = new ArrayList<AbstractValidatorProblem<T>>();
  private final IFile modelFile;


  /**
   * The model is read here, so getModel runs before any subclass field is assigned and must not
   * depend on them.
   */
  protected StandardValidator(IFile modelFile, IResourceResolver resolver) {
    this.modelFile = modelFile;
    this.model = this.doGetModel(modelFile);
    this.resolver = resolver;
  }


  public final IFile getModelFile() {
    return this.modelFile;
  }


  /**
   * A ClassCastException while reading is logged and turned into a null model, which then reaches
   * validate as null.
   */
  @SuppressWarnings("unchecked")
  protected final M doGetModel(IFile modelFile) {
    try {
      return this.getModel(modelFile);
    } catch (ClassCastException e) {
      Logs.logError(e, new StringBuilder("Invalid model type read from file ").append(modelFile).toString(), MFUIPlugin.getDefault().getBundle());
      return null;
    }
  }


  protected abstract AbstractValidatorProblem<T> createValidatorProblem(T element, String message, List<ValidatorResolution<T>> resolutions, boolean error);


  protected abstract M getModel(IFile modelFile);




  /**
   * Validates the model read at construction; the file is not read again on each build.
   */
  public final void build(IProgressMonitor monitor) {
    this.validate(this.model, monitor);
  }


  protected abstract void validate(M model, IProgressMonitor monitor);


  public final void clean(IProgressMonitor monitor) {
            
  }


  /**
   * A null identifier returns null without recording anything. Otherwise the identifier is
   * recorded before it is resolved, so it counts as required whatever the resolver returns.
   */
  protected final M getExternalModel(String resourceIdentifier) {
    if (resourceIdentifier == null) {
      return null;
    }
    // Both overloads call stateDependency.
    this.stateDependency(resourceIdentifier);
    IFile modelFile = this.resolver.resolveToFile(resourceIdentifier);
    return this.doGetModel(modelFile);
  }


  protected final M getExternalModel(IFile modelFile) {
    this.stateDependency(modelFile);
    return this.doGetModel(modelFile);
  }


  protected final void stateDependency(String resourceIdentifier) {
    if (resourceIdentifier != null && this.requiredResources != null) {
      this.requiredResources.add(resourceIdentifier);
    }
  }


  /**
   * Files are recorded by the identifier the resolver gives back, and a file it cannot map is not
   * recorded.
   */
  protected final void stateDependency(IFile modelFile) {
    if (modelFile != null && this.requiredResources != null) {
      final String resourceIdentifier = this.resolver.resolveToIdentifier(modelFile);
      if (resourceIdentifier != null) {
        this.requiredResources.add(resourceIdentifier);
      }
    }
  }


  protected final void addWarning(T element, String message) {
    this.addWarning(element, message, (List<ValidatorResolution<T>>) null);
  }


  /**
   * Wraps the single resolution in a one-element list.
   */
  protected final void addWarning(T element, String message, ValidatorResolution<T> resolution) {
    final List<ValidatorResolution<T>> resolutions = new ArrayList<ValidatorResolution<T>>(1);
    resolutions.add(resolution);
    this.addWarning(element, message, resolutions);
  }


  protected final void addWarning(T element, String message, List<ValidatorResolution<T>> resolutions) {
    this.warnings.add(this.createValidatorProblem(element, message, resolutions, false));
  }


  /**
   * Returns the live list, so it reflects every warning added so far.
   */
  public final List<AbstractValidatorProblem<T>> getWarnings() {
    return this.warnings;
  }


  protected final void addError(T element, String message) {
    this.addError(element, message, (List<ValidatorResolution<T>>) null);
  }


  protected final void addError(T element, String message, ValidatorResolution<T> resolution) {
    final List<ValidatorResolution<T>> resolutions = new ArrayList<ValidatorResolution<T>>(1);
    resolutions.add(resolution);
    this.addError(element, message, resolutions);
  }


  protected final void addError(T element, String message, List<ValidatorResolution<T>> resolutions) {
    this.errors.add(this.createValidatorProblem(element, message, resolutions, true));
  }


  public final List<AbstractValidatorProblem<T>> getErrors() {
    return this.errors;
  }


  protected final ValidatorResolution<T> prepareResolution(
      Class<? extends AbstractValidatorProblemFix<? super T>> fixClass, String label) {
    return this.prepareResolution(fixClass, label, null);
  }


  /**
   * Unlike the two-argument form this is not final, so a subclass can change how every resolution
   * is built.
   */
  protected ValidatorResolution<T> prepareResolution(
      Class<? extends AbstractValidatorProblemFix<? super T>> fixClass, String label, Map<String, String> params) {
    return new ValidatorResolution<T>(fixClass, label, params);
  }


  public final Collection<String> getRequiredResources() {
    return this.requiredResources;
  }


  public static abstract class AbstractValidatorProblem<T> {

    private final T element;
    private final String label;
    private final String message;
    private final List<ValidatorResolution<T>> resolutions;
    private final boolean errorFlag;
    private final IFile modelFile;


    /**
     * The resolutions are copied into an unmodifiable list, so later changes to the caller's list
     * do not reach the problem. A null list stays null rather than becoming empty.
     */
    public AbstractValidatorProblem(T element, String message, List<ValidatorResolution<T>> resolutions, boolean errorFlag, IFile modelFile) {
      this.errorFlag = errorFlag;
      this.element = element;
      this.message = message;
      this.modelFile = modelFile;
      if (resolutions != null) {
        this.resolutions = Collections.unmodifiableList(new ArrayList<ValidatorResolution<T>>(resolutions));
      } else {
        this.resolutions = null;
      }
      // computeLabel runs from this constructor, before subclass fields are set. A null label is
      // stored as an empty string.
      this.label = StringUtils.defaultString(this.computeLabel(element));
    }


    protected final IFile getModelFile() {
      return this.modelFile;
    }


    public final boolean isError() {
      return this.errorFlag;
    }


    protected abstract String computeLabel(T element);


    public final T getElement() {
      return this.element;
    }


    public final String getMessage() {
      return this.message;
    }


    public final String getLabel() {
      return this.label;
    }


    public final List<ValidatorResolution<T>> getResolutions() {
      return this.resolutions;
    }


    public abstract IMarker addAsMarker(IFile file);

  }


  public static class ValidatorResolution<T> {

    private final Class<? extends AbstractValidatorProblemFix<? super T>> fixClass;
    private final String label;
    private Map<String, String> params;


    /**
     * Rejects a null fix class with IllegalArgumentException; label and params may be null.
     */
    public ValidatorResolution(Class<? extends AbstractValidatorProblemFix<? super T>> fixClass, String label, Map<String, String> params) {
      if (fixClass == null) {
        throw new IllegalArgumentException("fixClass cannot be null");
      }
      this.fixClass = fixClass;
      this.label = label;
      this.params = params;
    }


    public final Class<? extends AbstractValidatorProblemFix<? super T>> getFixClass() {
      return this.fixClass;
    }


    public final String getLabel() {
      return this.label;
    }


    public final Map<String, String> getParams() {
      return this.params;
    }


    /**
     * Blank names or values are ignored. The map is created on first use, and a map passed to the
     * constructor is written into directly. Returns this so calls chain, e.g.
     * prepareResolution(...).addParam("a", "x").
     */
    public final ValidatorResolution<T> addParam(String name, String value) {
      if (StringUtils.isBlank(name) || StringUtils.isBlank(value)) {
        return this;
      }
      if (this.params == null) {
        this.params = new HashMap<String, String>();
      }
      this.params.put(name, value);
      return this;
    }


    /**
     * Appends this resolution as the next numbered entry on the marker.
     */
    public final void addToMarker(IMarker marker) {
      if (marker == null) {
        return;
      }
      StandardResolutionGenerator.addResolution(marker, this.fixClass, this.label, this.params);
    }

  }


  public static abstract class AbstractValidatorProblemFix<T> {

    private Collection<T> elements = null;
    private Map<String, String> params = null;


    /**
     * Null arguments become empty collections, so after init getElements and getParams never
     * return null.
     */
    public void init(Collection<T> elements, Map<String, String> params) {
      this.elements = (elements != null) ? elements : new ArrayList<T>();
      this.params = (params != null) ? params : new HashMap<String, String>();
    }


    public abstract void resolve();


    protected final Collection<T> getElements() {
      return this.elements;
    }


    protected final Map<String, String> getParams() {
      return this.params;
    }


    protected final String getParam(String name) {
      return this.getParam(name, null);
    }


    /**
     * Returns defaultValue when the parameter is absent or when init has not yet run.
     */
    protected final String getParam(String name, String defaultValue) {
      if (this.params != null) {
        return StringUtils.defaultString(this.params.get(name), defaultValue);
      }
      return defaultValue;
    }
  }
}
