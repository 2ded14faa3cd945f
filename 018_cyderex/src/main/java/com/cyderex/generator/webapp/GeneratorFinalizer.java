/*
 * Rewrites a jar so that a chosen long literal in its classes' static initializers takes a new
 * value. replaceConstantValue unpacks the jar into a fresh temporary directory. replaceInFolder
 * walks that tree and hands each .class file to replaceInFile, which patches and rewrites the file
 * through BCEL. The tree is then packed again and copied over the source jar. Failures are
 * swallowed: a class that cannot be patched is left as it was, and any other failure makes the
 * whole call return false.
 */
package com.cyderex.generator.webapp;

import com.cyderex.commons.startup.commons.resources.JarHelper;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.jar.Manifest;

import org.apache.bcel.classfile.ClassParser;
import org.apache.bcel.classfile.Constant;
import org.apache.bcel.classfile.ConstantLong;
import org.apache.bcel.classfile.JavaClass;
import org.apache.bcel.classfile.Method;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class GeneratorFinalizer {
	
	public static final boolean DEBUG = false;
	
	/* Rewrites the jar in place, replacing a long constant used in static initializers of its classes */
	public static final boolean replaceConstantValue( String jarFilePath, long oldConstValue, long newConstValue ) {
		File tempDir = null;
		
		try {
			tempDir = createTempDirectory();
			
			// Converts forward slashes to the platform separator, so a path like "lib/app.jar"
			// also works on Windows.
			File jarSrcFile = new File( jarFilePath.replace( '/', File.separatorChar ) ).getCanonicalFile();
			File jarTargetFile = new File( tempDir, "file.jar" );
			File tempFolder = new File( tempDir, "temp" );
			
			// The manifest is read before unpacking and passed to makeJar, so the rebuilt jar
			// keeps it.
			Manifest manifest = JarHelper.getManifest( jarSrcFile );
			JarHelper.unjarDir( jarSrcFile, tempFolder );
			replaceInFolder( tempFolder, oldConstValue, newConstValue, tempFolder );
			JarHelper.makeJar( new File[] { tempFolder }, jarTargetFile, manifest, false );
			// Gives the result the source jar's modification time, so the copied-back jar keeps
			// its timestamp.
			jarTargetFile.setLastModified( jarSrcFile.lastModified() );
			FileUtils.copyFile( jarTargetFile, jarSrcFile );
			
			return true;
		}
		catch (Throwable t) {}
		finally {
			try { FileUtils.deleteDirectory( tempDir ); }
			catch (Throwable t) {}
		}
		
		return false;
	}

	private static final void replaceInFolder( File folder, long oldConstValue, long newConstValue, File tempFolder ) {
		File[] files = folder.listFiles();
		
		for (int i = 0; files != null && i < files.length; i++) {
			File file = files[ i ];
			
			if ( file.isFile() && file.getName().toLowerCase().endsWith( ".class" ) ) {
				replaceInFile( file, oldConstValue, newConstValue, tempFolder );
			}
			else if ( file.isDirectory() ) {
				replaceInFolder( file, oldConstValue, newConstValue, tempFolder );
			}
		}
	}
	
	private static final void replaceInFile( File classFile, long oldConstValue, long newConstValue, File tempFolder ) {
		try {
			boolean changed = false;
			String classFilePath = classFile.getCanonicalPath();

			ClassParser classParser = new ClassParser( classFilePath );
			JavaClass javaClass = classParser.parse();
			Method[] methods = javaClass.getMethods();
			
			for (int i = 0; methods != null && i < methods.length; i++) {
				Method method = methods[ i ];
				
				// Only classes with a static initializer are searched. The pool read here is the
				// class-wide constant pool, though, so a match changes that long for every use in
				// the class.
				if ( "<clinit>".equalsIgnoreCase( method.getName() ) ) {
					Constant[] constants = method.getConstantPool().getConstantPool();
					
					for (int c = 0; constants != null && c < constants.length; c++) {
						Constant cnst = constants[ c ];
						
						if (cnst instanceof ConstantLong) {
							ConstantLong cnstLong = (ConstantLong)cnst;
	
							if ( cnstLong.getBytes() == oldConstValue ) {
								changed = true;
								cnstLong.setBytes( newConstValue );
							}
						}
					}
				}
			}
			
			if (changed) {
				// The class is dumped to a sibling file and then copied over the original. The
				// sibling is created after the folder was listed, so the walk never reaches it.
				File classTempFile = new File( classFilePath + ".temp" );
				FileOutputStream fos = new FileOutputStream( classTempFile );
				DataOutputStream dos = new DataOutputStream( fos );
				
				try { javaClass.dump( dos );}
				finally { IOUtils.closeQuietly( dos ); }
					
				FileUtils.copyFile( classTempFile, classFile );
				classTempFile.delete();
			}
		}
		catch (Throwable t) {}			
	}	
	
	private static final File createTempDirectory() throws IOException {
		// Creates a uniquely named empty file, deletes it, and makes a directory with the same
		// name.
		File dir = File.createTempFile( "wrt", "tmp" );
		
		dir.delete();
		dir.mkdir();
		
		return dir;
	}
}
