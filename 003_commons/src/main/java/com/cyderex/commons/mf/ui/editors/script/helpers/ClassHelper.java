/*
 * ClassHelper resolves a JDT IType, either directly or from a name plus imports, and turns its
 * public fields, methods and constructors into completion proposals. It adds Groovy-only members
 * read from the bundled JDKExtensions.xml for every extension class the type inherits from. Member
 * collection walks the superclass chain, and for interfaces all super-interfaces, sharing one
 * declarations set so the first-seen (most derived) member wins. Every name lookup ends in
 * classPathHelper.getType, reached through the findTypeByName overloads. getReturnType and
 * getFieldType let callers step from a member name to the next type, and most failures become
 * empty results or null.
 */
package com.cyderex.commons.mf.ui.editors.script.helpers;

import com.cyderex.commons.mf.ui.editors.script.assistant.ClassProposal;
import com.cyderex.commons.mf.ui.editors.script.assistant.FieldProposal;
import com.cyderex.commons.mf.ui.editors.script.assistant.IProposal;
import com.cyderex.commons.mf.ui.editors.script.assistant.MethodProposal;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.eclipse.jdt.core.Flags;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IField;
import org.eclipse.jdt.core.IImportDeclaration;
import org.eclipse.jdt.core.IMember;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.IPackageDeclaration;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.Signature;

/**
 * Helper class to extract groovy code completions of a java type
 */
public class ClassHelper {
	
	/**
	 * Backs every type lookup in findTypeByName and supplies the implied imports when resolving
	 * names from a compilation unit, so it must be set before any lookup runs.
	 */
	private ClasspathHelper classPathHelper;
	
	/**
	 * Shared by all instances and filled once at class load: maps the name attribute of each Class
	 * element to that element, whose Method and Field children are read on demand.
	 */
	private static final Map<String, Element> JDK_EXTENSIONS = new HashMap<String, Element>();	
	
	static {
		// If the resource is missing or cannot be parsed, the error is only printed and the map
		// stays empty or partly filled, so Groovy proposals simply do not appear.
		InputStream in = null;
		
		try {
			in = ClassHelper.class.getResourceAsStream( "JDKExtensions.xml" );
			Document doc = new SAXReader().read( in );
			Element root = doc.getRootElement();
			
			// Only direct Class children of the root are read, and a later element with the same
			// name replaces an earlier one in the map.
			List<Element> classElements = root.selectNodes( "Class" );
			for ( Element classElement : classElements ) {
				JDK_EXTENSIONS.put( classElement.valueOf( "@name" ), classElement );
			}	
		
		}
		catch ( Throwable t ) {
			t.printStackTrace();
		}
		
		
	}
	
	
	/**
	 * Stays null when the name-based constructor cannot resolve the type; the proposal methods
	 * check for this, but getReturnType, getFieldType and isInterface dereference it directly.
	 */
	private IType currentType;	
	
	/**
	 * Constructor
	 * 
	 * @param type the IType to extract methods from
	 * @param classPathHelper is a classpath wrapper
	 */
	public ClassHelper( IType type, ClasspathHelper classPathHelper ) {
		this.currentType = type;
		this.classPathHelper = classPathHelper;
	}	
	
	/**
	 * Constructor
	 * 
	 * @param typeName the simple or the fully qualified class name 
	 * @param imports a set of imported classes
	 * @param classPathHelper is a classpath wrapper
	 */
	public ClassHelper( String typeName, Set<String> imports, ClasspathHelper classPathHelper ) {
		try {
			this.classPathHelper = classPathHelper;
			
			// Strips a file-style suffix, so "java.util.List.class" becomes "java.util.List" and
			// "Foo.java" becomes "Foo".
			typeName = StringUtils.removeEnd(typeName, ".class");
			typeName = StringUtils.removeEnd(typeName, ".java");
			
			// A dotted name is taken as fully qualified, and a plain name is resolved through the
			// imports; with no imports, or on any exception, currentType remains null.
			if (typeName.indexOf(".") != -1) {
				this.currentType = findTypeByName( typeName );
			}
			else if (imports != null) {
				this.currentType = findTypeByName(typeName, imports);
			}
		}
		catch ( Throwable e ) {}
	}
	
	/**
	 * get the IType
	 */
	public IType getType() {
		return currentType;
	}
	
	/**
	 * Class Completion
	 * 
	 * @return the class proposal
	 * @throws JavaModelException
	 */
	public ClassProposal getClassProposal() throws JavaModelException {
		if ( currentType != null ) {
			return new ClassProposal( this );
		}
		return null;
	}		
	
	/**
	 * Field and method proposals
	 * 
	 * @return the list of the method/field available proposals
	 */
	public List<MethodProposal> getProposals() {
		// Fields come first, then methods, each block sorted on its own; adding FieldProposal
		// items to this list relies on FieldProposal being a MethodProposal subtype, and if the
		// method step throws, the field proposals already added are kept.
		List<MethodProposal> result = new ArrayList<MethodProposal>();

		try {
			result.addAll(getFieldProposals());
			result.addAll(getMethodProposals());
		} catch (Throwable e ) {}
		
		return result;
	}	
	
	/**
	 * get the list of the public constructor proposals 
	 * 
	 * @return the constructor proposals list
	 */
	public List<MethodProposal> getConstructors() {
		// Interfaces have no constructors, so an empty list is returned before any JDT access.
		if (currentType == null || isInterface() ) {
			return new ArrayList<MethodProposal>();
		}
		List<MethodProposal> result = new ArrayList<MethodProposal>();		
		
		try {
		
			// getMethods also returns constructors, so the loop keeps only public ones; for public
			// Foo(int count, java.lang.String name) the text becomes "(int count, String name)"
			// and the display type is the element name Foo.
			IMethod[] constructors = currentType.getMethods();
			for ( int i = 0; i < constructors.length; i++ ) {
				final IMethod constr = constructors[i];
			
				if ( Flags.isPublic( constr.getFlags() ) && constr.isConstructor() ) {
					String[] parameterNames = constr.getParameterNames();
					String[] parameterTypes = constr.getParameterTypes();
					
					
					StringBuffer constrCall = new StringBuffer( "(" );
	
					for ( int j = 0; j < parameterTypes.length; j++ ) {
						String typeName = getTypeName( parameterTypes[j], constr );
	
						constrCall.append( getSimpleTypeName( typeName ) );
						constrCall.append( " " );
						constrCall.append( parameterNames[j] );
	
						// The comma goes only between parameters, so a one-parameter constructor
						// gives "(int count)" with no trailing separator.
						if ( j < parameterNames.length - 1) {
							constrCall.append( ", " );
						}
					}
	
					constrCall.append( ")" );
	
					// Constructor proposals start from CONSTRUCTOR. DEPRECATED is the same bit that
					// methods and fields get when deprecated.
					int style = IProposal.CONSTRUCTOR;
					if ( Flags.isDeprecated( constr.getFlags() ) ) {
						style |= IProposal.DEPRECATED;
					}
					
					// The anonymous subclass defers the getJavaDoc lookup until the proposal is
					// asked for its additional info.
					MethodProposal mp = new MethodProposal( constrCall.toString(), currentType.getElementName(), (String) null, style ) {
							
						@Override
						protected String doGetAdditionalProposalInfo() {
							return getJavaDoc( constr );
						}
					};
	
					result.add( mp );
				} 
			}
		
			Collections.sort( result );
			
		} catch (Throwable e ) {}
		
		return result;
	}		
	
	/**
	 * get the list of the method proposals 
	 * 
	 * @return the method proposals list
	 * @throws JavaModelException
	 */
	public List<MethodProposal> getMethodProposals() throws JavaModelException {
		if (currentType == null) {
			return new ArrayList<MethodProposal>();
		}
		// The declarations set is shared across the whole recursive walk, so a method overridden
		// in the type hides the supertype's copy; Groovy proposals are then merged through a
		// HashSet and the result is sorted.
		Set<String> declarations = new HashSet<String>();
		
		Set<MethodProposal> temp = new HashSet<MethodProposal>();
		temp.addAll( _getMethodProposals( currentType, declarations ) );
		temp.addAll(getGroovyMethodProposals(currentType));
		
		List<MethodProposal> result = new ArrayList<MethodProposal>(temp);
		Collections.sort(result);
		
		return result;
	}	
	
	private Set<MethodProposal> _getMethodProposals( IType type, Set<String> declarations ) throws JavaModelException {
		Set<MethodProposal> result = new HashSet<MethodProposal>();
		
		if (type == null) {
			return result;
		}
		
		IMethod[] methods = type.getMethods();
		for ( int i = 0; i < methods.length; i++ ) {
			if ( Flags.isPublic( methods[i].getFlags() ) && !methods[i].isConstructor() ) {
				final IMethod method = methods[i];
				String name = method.getElementName();
				
				String returnedType = getTypeName( Signature.getReturnType( method.getSignature() ), method );

				String[] parameterNames = method.getParameterNames();
				String[] parameterTypes = method.getParameterTypes();
				
				StringBuffer methodCall = new StringBuffer( name + "(" );

				for ( int j = 0; j < parameterTypes.length; j++ ) {
					String typeName = getTypeName( parameterTypes[j], method );

					methodCall.append( getSimpleTypeName( typeName ) );
					methodCall.append( " " );
					methodCall.append( parameterNames[j] );

					if ( j < parameterNames.length - 1) {
						methodCall.append( ", " );
					}
				}

				methodCall.append( ")" );

				// The key is the name plus the JDT signature, so overloads such as add(Object) and
				// add(int, Object) stay distinct while the same signature met again higher in the
				// hierarchy is skipped.
				String key = method.getElementName() + method.getSignature();
				
				if ( !declarations.contains( key ) ) {
					declarations.add( key );
					
					int style = 0;
					if ( Flags.isStatic( method.getFlags() ) ) {
						style |= IProposal.STATIC;
					}
					if ( Flags.isDeprecated( method.getFlags() ) ) {
						style |= IProposal.DEPRECATED;
					}
					if ( Flags.isSynchronized( method.getFlags() ) ) {
						style |= IProposal.SYNCHRONIZED;
					}
					
					MethodProposal mp = new MethodProposal( methodCall.toString(), returnedType, (String) null, style ) {
						
						@Override
						protected String doGetAdditionalProposalInfo() {
							return getJavaDoc( method );
						}
					};
			
					result.add( mp );
				}
			}	
		}
		
		// The walk stops at java.lang.Object; a type with no superclass name yields null from
		// findTypeByName, which ends the recursion.
		if ( !type.getFullyQualifiedName().equals( Object.class.getName() ) ) {
			IType superType = findTypeByName( type.getSuperclassName() );
			if ( superType != null ) {
				result.addAll( _getMethodProposals( superType, declarations ) );
			}
		}

		// Only interfaces are expanded through their super-interfaces; for classes the superclass
		// chain alone supplies inherited methods.
		if ( type.isInterface() ) {
			Set<String> interfaces = getAllInterfaces( type );
			for ( String intfName : interfaces ) {
				IType superInterface = findTypeByName( intfName );
				if ( superInterface != null ) {
					result.addAll( _getMethodProposals( superInterface, declarations ) );
				}	
			}
		}		
		
		
		return result;
	}
	
	private List<FieldProposal> getFieldProposals() {
		if (currentType == null) {
			return new ArrayList<FieldProposal>();
		}
	
		List<FieldProposal> result = new ArrayList<FieldProposal>();
		
		try {
			Set<String> declarations = new HashSet<String>();

			Set<FieldProposal> temp = new HashSet<FieldProposal>();		
			temp.addAll( _getFieldProposals(currentType, declarations));
			temp.addAll(getGroovyFieldProposals(currentType));
			
			result.addAll(temp);
			Collections.sort(result);
		} catch (Throwable e ) {}
		
		return result;
	}
	
	/**
	 * The key here is the field name plus the resolved type name, for example "MAX_VALUEint";
	 * callers must pass a non-null type because there is no null guard.
	 */
	private Set<FieldProposal> _getFieldProposals( IType type, Set<String> declarations ) throws JavaModelException {
		Set<FieldProposal> result = new HashSet<FieldProposal>(); 
		
		IField[] fields = type.getFields();
		for ( int i = 0; i < fields.length; i++ ) {
			final IField field = fields[i];
			if ( Flags.isPublic( field.getFlags() ) ) {
				String name = field.getElementName();
				String typeName = getTypeName(field.getTypeSignature(), field);
				String key = name + typeName;
				if ( !declarations.contains( key ) ) {
					declarations.add( key );
				
					int style = 0;
					if ( Flags.isStatic( field.getFlags() ) ) {
						style |= IProposal.STATIC;
					}
					if ( Flags.isDeprecated( field.getFlags() ) ) {
						style |= IProposal.DEPRECATED;
					}
					FieldProposal fieldProposal = new FieldProposal(name, typeName, "", style) {
						
						@Override
						protected String doGetAdditionalProposalInfo() {
							return getJavaDoc( field );
						}
					};
					
					result.add( fieldProposal );	
				}
				
			} 
		}

		// Besides the recursive Java fields, the Groovy field proposals of each supertype are
		// added again, leaving the outer HashSet to merge repeats.
		if ( !type.getFullyQualifiedName().equals( Object.class.getName() ) ) {
			IType superType = findTypeByName( type.getSuperclassName() );
			if ( superType != null ) {
				result.addAll( _getFieldProposals( superType, declarations ) );
				result.addAll( getGroovyFieldProposals( superType) );
			}
		}
		
		if ( type.isInterface() ) {
			Set<String> interfaces = getAllInterfaces( type );
			for ( String intfName : interfaces ) {
				IType superInterface = findTypeByName( intfName );
				if ( superInterface != null ) {
					result.addAll( _getFieldProposals( superInterface, declarations ) );
					result.addAll( getGroovyFieldProposals( superInterface ) );

				}
			}
		}		
		
		
		return result;
	}		
	
	/**
	 * For each extension class that resolves on the classpath and that the type is or inherits
	 * from, every Method element becomes a GROOVY proposal: its Signature text is shown, with the
	 * returnType attribute (default "void") and the Description as info.
	 */
	private Set<MethodProposal> getGroovyMethodProposals( IType type) {
		Set<MethodProposal> result = new HashSet<MethodProposal>();
		
		try {
			Iterator iter = JDK_EXTENSIONS.keySet().iterator();
			while ( iter.hasNext() ) {
				String className = (String) iter.next();
				IType extType = findTypeByName( className );
				if ( isAssignable( type, extType ) ) {
				
					List<Element> methodElements = JDK_EXTENSIONS.get( className ).selectNodes( "Method" );
					for ( Element method : methodElements ) {
						
						String name = method.valueOf( "Signature" );
						String returnedType = StringUtils.defaultIfEmpty(method.valueOf( "@returnType" ), "void");
						String description = method.valueOf( "Description" );
						
						MethodProposal mp = new MethodProposal( name, returnedType, description, IProposal.GROOVY );
						
						result.add(mp);
					}
				}
			}
		} catch (Throwable e ) {}
			
		return result;
	}	
	
	/**
	 * Mirrors getGroovyMethodProposals for Field elements, using the type attribute as the field
	 * type; an exception stops the scan and keeps what was gathered.
	 */
	private Set<FieldProposal> getGroovyFieldProposals( IType type) {
		Set<FieldProposal> result = new HashSet<FieldProposal>();
		
		try {
			Iterator iter = JDK_EXTENSIONS.keySet().iterator();
			while ( iter.hasNext() ) {
				String className = (String) iter.next();
				IType extType = findTypeByName( className );
				if ( isAssignable( type, extType ) ) {
				
					List<Element> fieldElements = JDK_EXTENSIONS.get( className ).selectNodes( "Field" );
					for ( Element field: fieldElements ) {
						
						String name = field.valueOf( "Signature" );
						String fieldType = field.valueOf( "@type" );
						String description = field.valueOf( "Description" );
						
						FieldProposal fp = new FieldProposal( name, fieldType, description, IProposal.GROOVY );
						
						result.add( fp );
					}
				} 
			}
		} catch (Throwable e ) {}
		
		return result;
	}	
	
	/**
	 * Turns a dotted name into its last segment, for example "java.util.Map" into "Map".
	 */
	private static String getSimpleTypeName( String name ) {
		return Signature.getSimpleName( name );
	}
	
	/**
	 * Binary signatures use '/' separators, so they are normalized first;
	 * "Ljava.util.List<Ljava.lang.String;>;" has qualifier "java.util" and simple name
	 * "List<String>", trimmed to "List", which gives "java.util.List".
	 */
	private String getTypeName( String typeSignature, IMember member ) {
		typeSignature = StringUtils.replace( typeSignature, "/", "." );
		String simpleName = Signature.getSignatureSimpleName( typeSignature );
		simpleName = StringUtils.substringBefore(simpleName, "<");
		
		String qualifier = Signature.getSignatureQualifier( typeSignature );
		// No qualifier means a primitive, a type variable or an unresolved source type; "I" yields
		// "int" (three letters) and is returned unchanged.
		if ( StringUtils.isBlank( qualifier ) ) {
			String baseName = StringUtils.substringBefore( simpleName, "[" );
			// An unresolved source signature such as "QList;" is resolved against the member's
			// compilation unit imports, falling back to the bare simple name.
			if ( !member.isBinary() && typeSignature.startsWith( "Q" ) ) {
				IType type = findTypeByName( simpleName, member.getCompilationUnit() );
				return type != null ? type.getFullyQualifiedName() : simpleName;
			} 
			
			// A one-letter base name is treated as a type variable and mapped to java.lang.Object,
			// with any text after the first "[" appended.
			if ( baseName.length() == 1 ) {
				return Object.class.getName() + StringUtils.substringAfter( simpleName, "[" );
			}
			
			return simpleName;
		}
		
		return qualifier + "." + simpleName;
	}
	
	/**
	 * Any JavaModelException reads as "not an interface".
	 */
	public boolean isInterface() {
		try {
			return Flags.isInterface( currentType.getFlags() );
		} catch ( JavaModelException e ) {
			return false;
		}
	}	
	
	/**
	 * Collects super-interface names transitively, as JDT reports them; recursion ends where a
	 * name cannot be resolved, since a null type yields an empty set.
	 */
	private Set<String> getAllInterfaces( IType type ) {
		Set<String> result = new HashSet<String>();
		
		try {
			if ( type == null ) {
				return result;
			}
			String[] interfaces = type.getSuperInterfaceNames();
			for ( int i = 0; i < interfaces.length; i++ ) {
				result.add( interfaces[i]);
				result.addAll( getAllInterfaces( findTypeByName( interfaces[i] ) ) );
			}
		} catch (Throwable e ) {}
		
		return result;
	}
	
	/**
	 * Gathers candidate type names from the type itself, only its immediate superclass and, for
	 * interfaces, all super-interfaces; a type is returned only when exactly one distinct name is
	 * found, so overloads returning int and String give null.
	 */
	public IType getReturnType(String name, int argCount) throws Throwable {
		Set<String> types = new HashSet<String>();
		
		types.addAll( getReturnTypes( currentType, name, argCount ) );
		
        if ( !currentType.getFullyQualifiedName().equals( Object.class.getName() ) ) {
        	IType superType = findTypeByName( currentType.getSuperclassName() );
        	if ( superType != null ) {
        		types.addAll( getReturnTypes( superType, name, argCount ) );
        	}
        }
        
        if ( currentType.isInterface() ) {
        	Set<String> interfaces = getAllInterfaces( currentType );
        	for ( String intfName : interfaces ) {
        		IType superInterface = findTypeByName( intfName );
        		if ( superInterface != null ) {
        			types.addAll( getReturnTypes( superInterface, name, argCount ) );
        		}	
        	}
        }
        
        if ( types != null && types.size() == 1 ) {
        	String typeName = types.iterator().next();
        	return findTypeByName( typeName );
        }
        return null;
	}
	
	private Set<String> getReturnTypes( IType type, String name, int argCount ) throws Throwable {
		Set<String> types = new HashSet<String>();
		
		// An argCount of -1 selects field lookup; otherwise public methods match by
		// case-insensitive name and exact parameter count.
		if ( argCount != -1 ) {
			IMethod[] methods = type.getMethods();
			for ( int i = 0; i < methods.length; i++ ) {
				IMethod m = methods[i];
				if ( m.getElementName().equalsIgnoreCase( name ) && m.getNumberOfParameters() == argCount ) {
					if ( Flags.isPublic( m.getFlags() ) ) {
						String typeSignature = Signature.getReturnType( m.getSignature() );
						types.add(getTypeName( typeSignature, m ));
					}
				}	
			}
			
			Iterator iter = JDK_EXTENSIONS.keySet().iterator();
			while ( iter.hasNext() ) {
				String className = (String) iter.next();
				IType extType = findTypeByName( className );
				if ( isAssignable( type, extType ) ) {
				
					List<Element> methodElements = JDK_EXTENSIONS.get( className ).selectNodes( "Method" );
					for ( Element method : methodElements ) {
						
						String methodName = method.valueOf( "Signature" );
						// Extension signatures are cut at "{" and then "(", so "find(Closure c)"
						// becomes "find"; this match is case-sensitive and ignores argument count.
						methodName = StringUtils.substringBefore(methodName, "{");
						methodName = StringUtils.substringBefore(methodName, "(");
						if (name.equals(methodName)) {
							types.add(method.valueOf("@returnType"));
						}
					}
				}
			}
			return types;
		}
		
		// Field lookup is case-insensitive for Java fields and exact for the Signature of Groovy
		// extension fields.
		IField[] fields = type.getFields();
		for ( int i = 0; i < fields.length; i++ ) {
			IField f = fields[i];
			if ( f.getElementName().equalsIgnoreCase( name ) ) {
				if ( Flags.isPublic( f.getFlags() ) ) {
					types.add( getTypeName( f.getTypeSignature(), f ));
				}
			}
		}
		Iterator iter = JDK_EXTENSIONS.keySet().iterator();
		while ( iter.hasNext() ) {
			String className = (String) iter.next();
			IType extType = findTypeByName( className );
			if ( isAssignable( type, extType ) ) {
				
				List<Element> fieldElements = JDK_EXTENSIONS.get( className ).selectNodes( "Field" );
				for ( Element field : fieldElements ) {
						
					if ( name.equals( field.valueOf( "Signature" ) ) ) {
						types.add( field.valueOf( "@type" ) );
					}
				}
			}
		}
		return types;
	}	
	
	/**
	 * True when extType's qualified name is the type, one of its superclasses, or an interface
	 * those classes declare directly; interfaces of interfaces are not expanded.
	 */
	private boolean isAssignable( IType type, IType extType ) throws JavaModelException {
		if (type == null || extType == null) {
			return false;
		}
		return getAllClassesAndInterfaces(type).contains(extType.getFullyQualifiedName());
	}
	
	/**
	 * Recurses only up the superclass chain and adds each level's directly declared interface
	 * names.
	 */
	private Set<String> getAllClassesAndInterfaces( IType type ) throws JavaModelException {
		Set<String> classes = new HashSet<String>();

		classes.add( type.getFullyQualifiedName() );
		for (String intf : type.getSuperInterfaceNames()) {
			classes.add(intf);
		}	
		
		IType superType = findTypeByName( type.getSuperclassName() );
		if ( superType != null ) {
			classes.addAll(getAllClassesAndInterfaces( superType ));
		}
		
		return classes;
	}
	
	/**
	 * IType.getField returns a handle even for a missing field, so an absent name surfaces as a
	 * JavaModelException from getTypeSignature rather than the null branch.
	 */
	public IType getFieldType( String name ) throws Throwable {
		IField field = currentType.getField(name);
		if ( field != null ) {
			return findTypeByName( getTypeName( field.getTypeSignature(), field));
		}
		return null;
	}	
	
	private IType findTypeByName( String qName, ICompilationUnit compilationUnit ) {
		try {
			// The implied imports are copied into a new set so that adding unit imports leaves the
			// helper's collection untouched; the unit's own package is added as a wildcard such as
			// "com.foo.*".
			Set<String> imports = new HashSet<String>(classPathHelper.getImpliedImports());
			
			IImportDeclaration[] importDeclarations = compilationUnit.getImports();
			for ( int i = 0; i < importDeclarations.length; i++ ) {
				IImportDeclaration importDeclaration = importDeclarations[i];
				imports.add( importDeclaration.getElementName() );
			}
			
			IPackageDeclaration[] packageDeclarations = compilationUnit.getPackageDeclarations();
			for ( int i = 0; i < packageDeclarations.length; i++ ) {
				IPackageDeclaration packageDeclaration = packageDeclarations[i];
				imports.add( packageDeclaration.getElementName() + ".*" );
			}
			
			return findTypeByName( qName, imports );
		} catch ( Throwable e ) {}
		
		return null;
	}
	
	/**
	 * First pass: an import whose last segment equals the name, for example "java.util.List" for
	 * "List", is looked up and the search stops there even if that lookup fails.
	 */
	private IType findTypeByName( String typeName, Set<String> imports ) {
		IType type = null;
		Iterator iter = imports.iterator();
		while ( iter.hasNext() ) {
			String importedClass = (String) iter.next();
			String shortClassName = StringUtils.substringAfterLast(importedClass, ".");
			if (shortClassName.equals(typeName)) {
				type = findTypeByName(importedClass);
				break;
			}
		}
		
		if (type == null) {
			// Second pass: each wildcard import is tried in HashSet order, "java.util.*" giving
			// "java.util.List", and the first hit wins.
			Iterator wildcardIter = imports.iterator();
			while ( wildcardIter.hasNext() ) {
			
				String importedClass = (String) wildcardIter.next();
				if ( importedClass.endsWith( "*" ) ) {
					importedClass = StringUtils.removeEnd(importedClass, "*");
					type = findTypeByName(importedClass + typeName);
					if ( type != null ) {
						return type;
					}
				}
			}
		}
		return type;
	}	
	
	private IType findTypeByName( String typeName ) {
		// The null guard absorbs getSuperclassName results for types without a superclass.
		if (typeName == null) {
			return null;
		}
		return this.classPathHelper.getType(typeName);
	}
	
}
