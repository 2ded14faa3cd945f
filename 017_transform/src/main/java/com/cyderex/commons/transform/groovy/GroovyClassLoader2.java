/*
 * Compiles Groovy script text with Script2 as the base class and records per-class debug info for
 * later error reporting. Each parseClass overload stores a CompileContext in a thread local before
 * delegating to GroovyClassLoader.parseClass. The overridden createCollector reads that context
 * during compilation, stores the compilation unit and returns a ClassCollector2. The collector
 * installs a source map into each class's bytecode and records the first class it creates as the
 * key for the classes created after it. After compilation, cacheDebugInfo builds ClassInfo entries
 * for that class and its related classes. removeFromCache drops those entries together with the
 * matching class cache entries.
 */
package com.cyderex.commons.transform.groovy;

import com.google.common.collect.Lists;
import com.google.common.collect.MapMaker;
import com.google.common.collect.Maps;
import com.cyderex.commons.base.SafeThreadLocal;

import groovy.lang.Closure;
import groovy.lang.GroovyClassLoader;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.codehaus.groovy.ast.ClassNode;
import org.codehaus.groovy.ast.MethodNode;
import org.codehaus.groovy.control.CompilationFailedException;
import org.codehaus.groovy.control.CompilationUnit;
import org.codehaus.groovy.control.CompilerConfiguration;
import org.codehaus.groovy.control.ErrorCollector;
import org.codehaus.groovy.control.SourceUnit;

/**
 * Extends the standard Groovy classloader by caching extra data for debugging
 * purpose and adding a Script2 base class.
 * <p>
 * Classes compiled through the custom
 * {@link #parseClass(String, SourceDebugInfo)} method can be retrieved through
 * the {@link #getLoadedClass(String)} or {@link #getClassInfo(Class)} methods
 * to obtain debug info about evaluation exceptions.
 * <p>
 * Classes are automatically compiled with the Script2 base class.
 * 
 */
public class GroovyClassLoader2 extends GroovyClassLoader {

  /**
   * Classes created after the first one in a compilation, keyed by that first class. The weak keys
   * compare by identity and do not keep the class loaded.
   */
  private final Map<Class<?>, List<Class<?>>> classesByMainClass = new MapMaker().weakKeys().makeMap();

  /**
   * ClassInfo for both main and related classes, read by getClassInfo.
   */
  private final Map<Class<?>, ClassInfo> classInfos = new MapMaker().weakKeys().makeMap();

  /**
   * Hands the CompileContext from parseClass to createCollector, which the superclass calls on the
   * same thread. It is null outside a parseClass call.
   */
  private final SafeThreadLocal<CompileContext> localCompileContext = new SafeThreadLocal<CompileContext>(
      "LOCAL_COMPILE_CONTEXT");

  /**
   * When false, parseClass passes null debug info, so no source map is installed and the cached
   * ClassInfo carries no source info.
   */
  private boolean keepDebugInfo = true;

  /**
   * Controls only source map installation; ClassInfo is cached either way.
   */
  private boolean debugStratumEnabled = true;

  public GroovyClassLoader2(ClassLoader loader) {
    super(loader, createCompilerConfiguration());
  }

  public GroovyClassLoader2(GroovyClassLoader parent) {
    // Does not pass the configuration from createCompilerConfiguration, so the Script2 base class
    // is not set here.
    super(parent);
  }

  /**
   * Uses Script2 as base class, warning level 2 and a tolerance of 100 non-fatal errors before
   * compilation aborts. Setting the "all" optimization option to false turns Groovy's compile
   * optimizations off.
   */
  private static CompilerConfiguration createCompilerConfiguration() {
    CompilerConfiguration config = new CompilerConfiguration();
    config.setScriptBaseClass(Script2.class.getName());
    config.setWarningLevel(2);
    config.setTolerance(100);
    Map<String, Boolean> options = Maps.newHashMap();
    options.put("all", false);
    config.setOptimizationOptions(options);
    return config;
  }

  public void setKeepDebugInfo(boolean keepDebugInfo) {
    this.keepDebugInfo = keepDebugInfo;
  }

  public void setDebugStratumEnabled(boolean debugStratumEnabled) {
    this.debugStratumEnabled = debugStratumEnabled;
  }

  boolean isDebugStratumEnabled() {
    return debugStratumEnabled;
  }

  Class<?> parseClass(String text, SourceDebugInfo sourceDebugInfo) throws CompilationFailedException {
    // Debug info is dropped up front when keepDebugInfo is off.
    CompileContext compileContext = new CompileContext(keepDebugInfo ? sourceDebugInfo : null);
    localCompileContext.set(compileContext);
    try {
      Class<?> result = super.parseClass(text);
      return cacheDebugInfo(result, compileContext);
    } finally {
      // Cleared in finally so a failed compile does not leave a stale context for the next call on
      // this thread.
      localCompileContext.set(null);
    }
  }

  Class<?> parseClass(String text, String fileName, SourceDebugInfo sourceDebugInfo) throws CompilationFailedException {
    CompileContext compileContext = new CompileContext(keepDebugInfo ? sourceDebugInfo : null);
    localCompileContext.set(compileContext);
    try {
      Class<?> result = super.parseClass(text, fileName);
      return cacheDebugInfo(result, compileContext);
    } finally {
      localCompileContext.set(null);
    }
  }

  /**
   * Works in two locked steps. The first records a MainClassInfo with the unit's error collector,
   * or null problems when no unit was recorded. The second gives each related class a
   * RelatedClassInfo and names closure classes closure1, closure2 and so on in creation order.
   * Non-closure classes get a null name and do not advance the count, so [closure, inner, closure]
   * gives closure1, null, closure2.
   */
  private Class<?> cacheDebugInfo(Class<?> mainClass, CompileContext compileContext) {
    ClassInfo.MainClassInfo mainClassInfo;
    synchronized (this) {
      ErrorCollector compilationProblems = null;
      if (compileContext.compilationUnit != null) {
        compilationProblems = compileContext.compilationUnit.getErrorCollector();
      }
      mainClassInfo = ClassInfo
          .createForMainClass(mainClass.getName(), compileContext.sourceDebugInfo, compilationProblems);
      classInfos.put(mainClass, mainClassInfo);
    }
    synchronized (this) {
      int closuresCount = 0;
      List<Class<?>> relatedClasses = classesByMainClass.get(mainClass);
      // With no recorded list, no related entries are created.
      if (relatedClasses == null) {
        relatedClasses = new ArrayList<>();
      }
      for (Class<?> relatedCl : relatedClasses) {
        String closureName = null;
        if (Closure.class.isAssignableFrom(relatedCl)) {
          closureName = "closure" + ++closuresCount;
        }
        ClassInfo.RelatedClassInfo relatedClassInfo = ClassInfo.createForRelatedClass(relatedCl.getName(),
            mainClassInfo, closureName);
        classInfos.put(relatedCl, relatedClassInfo);
      }
      return mainClass;
    }
  }

  Class<?> getLoadedClass(String name) {
    return getClassCacheEntry(name);
  }

  ClassInfo getClassInfo(Class<?> loadedClass) {
    // Rejects null before querying the map. Classes not compiled through these parseClass methods
    // give null.
    if (loadedClass == null) {
      throw new NullPointerException();
    }
    return classInfos.get(loadedClass);
  }

  /**
   * Returns null unless the class is a main class that has recorded problems.
   */
  ErrorCollector collectCompilationProblems(Class<?> mainClass) {
    ClassInfo classInfo = getClassInfo(mainClass);
    if (classInfo instanceof ClassInfo.MainClassInfo) {
      ClassInfo.MainClassInfo mainClassInfo = (ClassInfo.MainClassInfo) classInfo;
      if (mainClassInfo.hasCompilationProblems()) {
        return mainClassInfo.collectCompilationProblems();
      }
    }
    return null;
  }

  /**
   * Drops the main class's info and class cache entry by name, then does the same for each related
   * class, all under the loader lock.
   */
  public void removeFromCache(Class<?> mainClass) {
    if (mainClass == null) {
      throw new NullPointerException();
    }
    synchronized (this) {
      classInfos.remove(mainClass);
      removeClassCacheEntry(mainClass.getName());
      List<Class<?>> relatedClasses = classesByMainClass.remove(mainClass);
      if (relatedClasses != null) {
        for (Class<?> relatedClass : relatedClasses) {
          classInfos.remove(relatedClass);
          removeClassCacheEntry(relatedClass.getName());
        }
      }
    }
  }

  @Override
  protected final ClassCollector createCollector(CompilationUnit unit, SourceUnit su) {
    CompileContext compileContext = localCompileContext.get();
    compileContext.compilationUnit = unit;
    InnerLoader loader = AccessController.doPrivileged(new PrivilegedAction<InnerLoader>() {
      public InnerLoader run() {
        return new InnerLoader(GroovyClassLoader2.this);
      }
    });
    return new ClassCollector2(loader, unit, su, compileContext.sourceDebugInfo);
  }

  /**
   * A top-level class uses the source map for its own name. A nested class takes the slice of its
   * outer class's map that covers its first doCall method's lines, and a nested class without
   * doCall gets no map. The map is encoded as UTF-8 and installed by SDEInstaller, and any failure
   * aborts class creation as a RuntimeException.
   */
  private byte[] processBytecode(byte[] code, ClassNode classNode, SourceDebugInfo debugInfo) {
    if (debugInfo != null && debugStratumEnabled) {
      SourceMap smap;
      ClassNode outerClass = classNode.getOuterClass();
      if (outerClass == null) {
        smap = debugInfo.getSourceMap(classNode.getName());
      } else {
        SourceMap outerSmap = debugInfo.getSourceMap(outerClass.getName());
        List<MethodNode> callMethods = classNode.getDeclaredMethods("doCall");
        if (!callMethods.isEmpty()) {
          int firstLine = callMethods.get(0).getLineNumber();
          int lastLine = callMethods.get(0).getLastLineNumber();
          smap = outerSmap.subMapOfOutput(classNode.getName(), firstLine, lastLine);
        } else {
          smap = null;
        }
      }
      if (smap != null) {
        try {
          byte[] mapBytes = smap.toString().getBytes("UTF-8");
          code = new SDEInstaller(code, mapBytes).install();
        } catch (Exception e) {
          throw new RuntimeException("Error installing SMAP", e);
        }
      }
    }
    return code;
  }

  private final class ClassCollector2 extends ClassCollector {

    private final SourceDebugInfo debugInfo;

    private Class<?> mainClass = null;

    protected ClassCollector2(InnerLoader innerLoader, CompilationUnit unit, SourceUnit su, SourceDebugInfo debugInfo) {
      super(innerLoader, unit, su);
      this.debugInfo = debugInfo;
    }

    @Override
    protected Class<?> createClass(byte[] code, ClassNode classNode) {
      // The bytecode is rewritten before the class is defined, so the defined class carries the
      // map.
      code = processBytecode(code, classNode, debugInfo);
      Class<?> createdClass = super.createClass(code, classNode);
      // The first class created becomes the key. Later classes are appended only while its list is
      // still present.
      if (mainClass == null) {
        mainClass = createdClass;
        synchronized (this) {
          classesByMainClass.put(createdClass, Lists.<Class<?>> newArrayList());
        }
      } else {
        synchronized (this) {
          List<Class<?>> relatedClasses = classesByMainClass.get(mainClass);
          if (relatedClasses != null) {
            relatedClasses.add(createdClass);
          }
        }
      }
      return createdClass;
    }

  }

  /**
   * Per-call state: the debug info is fixed when the context is created, and the compilation unit
   * is filled in by createCollector and read by cacheDebugInfo.
   */
  private static final class CompileContext {

    final SourceDebugInfo sourceDebugInfo;

    CompilationUnit compilationUnit = null;

    CompileContext(SourceDebugInfo sourceDebugInfo) {
      this.sourceDebugInfo = sourceDebugInfo;
    }
  }

}
