/*
 * Rewrites a compiled class with ASM so that its debug extension holds the given text. The
 * constructor decodes the map bytes as UTF-8, and install copies the class through a visitor that
 * swaps in that text at visitSource. If the class had no source entry, the visitor adds one at
 * visitEnd.
 */
package com.cyderex.commons.transform.groovy;

import java.nio.charset.StandardCharsets;

import groovyjarjarasm.asm.ClassReader;
import groovyjarjarasm.asm.ClassVisitor;
import groovyjarjarasm.asm.ClassWriter;
import groovyjarjarasm.asm.Opcodes;

/**
 * Writes a source map into the SourceDebugExtension attribute of a class file (JSR-45), replacing
 * any present one.
 */
final class SDEInstaller {

    private final byte[] code;
    private final String sourceDebug;

    SDEInstaller(byte[] code, byte[] sourceDebug) {
        this.code = code;
        this.sourceDebug = new String(sourceDebug, StandardCharsets.UTF_8);
    }

    byte[] install() {
        // Flag 0 computes neither frames nor stack sizes; they are copied as visited, which is
        // enough because method code passes through unchanged.
        ClassWriter writer = new ClassWriter(0);
        new ClassReader(code).accept(new ClassVisitor(Opcodes.ASM5, writer) {
            private boolean installed;

            @Override
            public void visitSource(String source, String debug) {
                super.visitSource(source, sourceDebug);
                installed = true;
            }

            @Override
            public void visitEnd() {
                if (!installed) {
                    // The source file name is null here because the class had none to keep.
                    super.visitSource(null, sourceDebug);
                }
                super.visitEnd();
            }
        }, 0);
        return writer.toByteArray();
    }
}
