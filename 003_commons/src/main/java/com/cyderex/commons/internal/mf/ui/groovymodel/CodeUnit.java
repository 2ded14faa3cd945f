/*
 * Models one groovy source file of a project, named by its dotted path below a base folder, and
 * exposes its imports, variables and functions. The script is read and parsed lazily on the first
 * query into a cached Info. Members and imports of included libraries, found through the project's
 * GroovyModel, are merged into that same Info. invalidate drops the cache so the next query parses
 * the file again. Equality and hashing go by the source file alone.
 */
package com.cyderex.commons.internal.mf.ui.groovymodel;

import com.cyderex.commons.eclipse.core.resources.Storages;
import com.cyderex.commons.mf.script.helper.ScriptHelper;
import com.cyderex.commons.mf.ui.groovymodel.ICodeUnit;
import com.cyderex.commons.mf.ui.groovymodel.IFunction;
import com.cyderex.commons.mf.ui.groovymodel.IVariable;
import com.cyderex.commons.startup.WRUIStartupPlugin;

import java.nio.charset.Charset;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

public class CodeUnit implements ICodeUnit {

    private IFile sourceFile;
    private String qualifiedName;
    private Info info = null;

    /**
     * The file must lie under basePath, relative to its project, or an IllegalArgumentException is
     * thrown. For example, base lib and file lib/util/text.groovy give the qualified name
     * util.text.
     */
    public CodeUnit(IFile sourceFile, IPath basePath) {
        this.sourceFile = sourceFile;
        IPath filePath = sourceFile.getProjectRelativePath();
        if (basePath.isPrefixOf(filePath)) {
            IPath unitPath = filePath.removeFirstSegments(basePath
                    .segmentCount());
            // computeQualifiedName returns null when the remaining path still holds a dot, so
            // qualifiedName can be null.
            qualifiedName = computeQualifiedName(unitPath);
        } else {
            throw new IllegalArgumentException(
                    "Invalid code unit base path");
        }
    }

    public IFile getSourceFile() {
        return sourceFile;
    }

    @Override
    public String getLocalName() {
        return sourceFile.getName();
    }

    public String getQualifiedName() {
        return qualifiedName;
    }

    /**
     * Returns a copy, so callers may change the set without touching the cached Info.
     */
    public Set<String> getImportedPackages() {
        return new HashSet<String>(getInfo(null).imports);
    }

    public Set<IVariable> getVariables() {
        Set<IVariable> result = new HashSet<IVariable>();
        // The cached members include those merged from included libraries, so library variables
        // appear here too.
        for (Member m : getInfo(null).members) {
            if (m instanceof IVariable) {
                result.add((IVariable) m);
            }
        }
        return result;
    }

    public Set<IFunction> getFunctions() {
        Set<IFunction> result = new HashSet<IFunction>();
        for (Member m : getInfo(null).members) {
            if (m instanceof IFunction) {
                result.add((IFunction) m);
            }
        }
        return result;
    }

    /**
     * Parses once and caches the result. visitedLibraries is shared through the recursive calls
     * into library units, so each library is merged at most once per top-level call. Null marks a
     * top-level call. If reading or parsing throws, the Info built so far stays cached until
     * invalidate.
     */
    synchronized Info getInfo(Set<ICodeUnit> visitedLibraries) {
        if (info == null) {
            if (visitedLibraries == null) {
                visitedLibraries = new HashSet<ICodeUnit>();
            }
            // The Info is assigned before parsing starts. If an include cycle leads back to this
            // unit, the reentrant call finds info non-null and returns the partial Info instead of
            // recursing again.
            info = new Info();
            try {
                // The content is decoded with the platform default charset.
                String scriptCode = Storages.newByteSource(sourceFile)
                        .asCharSource(Charset.defaultCharset()).read();
                ScriptHelper scriptHelper = new ScriptHelper(scriptCode,
                        scriptCode.length());
                // Add imports
                for (String imp : scriptHelper.getImports()) {
                    info.imports.add(imp);
                }
                // Add variables
                for (Map.Entry<String, String> v : scriptHelper.getVariables()
                        .entrySet()) {
                    // Each Variable takes its type string from the map value, plus whether the
                    // type was declared and its description.
                    info.members.add(new Variable(this, v.getKey(), v
                            .getValue(), scriptHelper
                            .isTypeDeclared(v.getKey()), scriptHelper
                            .getVariableDescription(v.getKey())));
                }
                // Add functions
                for (Map.Entry<String, List<String>> f : scriptHelper
                        .getFunctions().entrySet()) {
                    info.members.add(new Function(this, f.getKey(), f
                            .getValue()));
                }
                // Add variables and functions from included libraries, if any
                GroovyModel model = GroovyModel.getModel(sourceFile
                        .getProject());
                if (model != null) {
                    for (String libraryName : scriptHelper
                            .getIncludedLibraries()) {
                        // getLibrary resolves the name against the model's map of CodeUnit values,
                        // so the cast holds.
                        CodeUnit library = (CodeUnit) model
                                .getLibrary(libraryName);
                        if (library != null
                                && !visitedLibraries.contains(library)) {
                            visitedLibraries.add(library);
                            // The library keeps its own cached Info. Its entries are copied into
                            // this unit's sets, not shared.
                            Info libraryInfo = library
                                    .getInfo(visitedLibraries);
                            info.merge(libraryInfo);
                        }
                    }
                }
            } catch (Throwable e) {
                // Any throwable while reading, parsing or merging is logged, and the partly filled
                // Info is still returned.
                WRUIStartupPlugin.logException(e, "com.cyderex.commons.mf.ui");
            }
        }
        return info;
    }

    /**
     * The next getInfo call re-reads the file. Units that merged this library earlier keep their
     * own copied entries until they are invalidated themselves.
     */
    void invalidate() {
        synchronized (this) {
            info = null;
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof CodeUnit)) {
            return false;
        }
        return ((CodeUnit) obj).sourceFile.equals(sourceFile);
    }

    @Override
    public int hashCode() {
        return sourceFile.hashCode();
    }

    /**
     * Reverse of computeQualifiedName. For example, util.text becomes util/text.groovy, and null
     * stays null.
     */
    static IPath computePath(String qualifiedName) {
        if (qualifiedName != null) {
            return new Path(qualifiedName.replace('.', '/') + '.'
                    + "groovy");
        }
        return null;
    }

    /**
     * Strips a trailing .groovy and turns slashes into dots. A path still holding a dot, such as
     * a.b.groovy, yields null, because computePath would read that dot as a folder separator.
     */
    static String computeQualifiedName(IPath path) {
        String qn = StringUtils.removeEnd(path.toString(), '.'
                + "groovy");
        if (qn.contains(".")) {
            return null;
        }
        return qn.replace('/', '.');
    }

    /**
     * Parsed content of one unit. Sets drop duplicate imports when several included libraries
     * contribute the same ones.
     */
    private static class Info {

        public final Set<String> imports = new HashSet<String>();

        public final Set<Member> members = new HashSet<Member>();

        /**
         * Null input is ignored.
         */
        public final void merge(Info info) {
            if (info == null) {
                return;
            }
            imports.addAll(info.imports);
            members.addAll(info.members);
        }
    }
}
