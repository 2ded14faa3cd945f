/*
 * Works out the type of the dotted Groovy expression that ends just before an editor offset, and
 * whether that expression names a type statically rather than an instance. The constructor does
 * all the work. parseExpression splits the text into (name, bracketed args) parts and
 * initFunctions indexes the known functions. The first part is resolved against variables, imports
 * and functions, and each later part is looked up on the previous type. The result and the static
 * flag are kept in fields read through the two getters.
 */
package com.cyderex.commons.mf.ui.editors.script.helpers;

import com.cyderex.commons.startup.commons.Pair;

import groovyjarjarantlr.RecognitionException;
import groovyjarjarantlr.TokenStreamException;
import groovyjarjarantlr.collections.AST;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.codehaus.groovy.antlr.parser.GroovyLexer;
import org.codehaus.groovy.antlr.parser.GroovyRecognizer;
import org.codehaus.groovy.antlr.parser.GroovyTokenTypes;
import org.eclipse.jdt.core.IType;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;

public class GroovyExpressionHelper {
	private ClasspathHelper classpathHelper;
	private ClassHelper classHelper;

	private IDocument doc;
	private Map<Pair<String, Integer>, String> functions;
	private Map<String, String> variables;
	private Set<String> imports;
	/**
	 * Starts true and is cleared when the chain involves a variable, a function result, a call or
	 * more than one part.
	 */
	private boolean isStatic = true;

	public GroovyExpressionHelper(
			IDocument document, 
			int offset, 
			Map<String, String> functionMap, 			
			Map<String, String> variables,
			Set<String> imports, 
			ClasspathHelper classpathHelper) throws Throwable {		
		this.doc = document;
		this.variables = variables;
		this.imports = imports;
		this.classpathHelper = classpathHelper;
		
		List<Pair<String,String>> exprParts = parseExpression(offset);		
		initFunctions(functionMap);
		
		Iterator<Pair<String,String>> iter = exprParts.iterator();
		
		Pair<String, String> firstPart = iter.hasNext() ? iter.next() : null;
		if (firstPart == null) {
			return;
		}

		try {
			Pair<String, String> exprPart = new Pair<String, String>(firstPart.first, firstPart.second);
			ClassHelper ch = getClassHelper(exprPart);

			// Counts the parts merged into a dotted name, so exprParts.size()-gap is the number of
			// parts after that name; java.util.List gives 3-2=1.
			int gap = 0;
			// An unresolved first part without brackets may be a package prefix, so the next part
			// is joined with a dot until a class resolves.
			while ((iter.hasNext() && ch == null) && StringUtils.isBlank(exprPart.second)) {
				Pair<String, String> nextPart = iter.next();
				exprPart = new Pair<String, String>(exprPart.first + "." + nextPart.first, nextPart.second);
				ch = getClassHelper(exprPart);
				++gap;
			}

			while (iter.hasNext() && ch != null) {
				exprPart = iter.next();
				ch = getClassHelper(ch, exprPart);
			}

			if (isStatic) {
				if (!StringUtils.isBlank(exprPart.second)
						|| exprParts.size()-gap>1
						|| variables.containsKey(firstPart.first)) {
					isStatic = false;
				}
				// A single part that resolves to an interface is static again even when it is a
				// variable; a null ch here throws, and the catch leaves classHelper null.
				if (exprParts.size()-gap==1 && ch.isInterface()) {
					isStatic = true;
				}
			}
			
			// Set only when every part was consumed, so a chain broken midway yields null rather
			// than the type of a prefix.
			if (!iter.hasNext()) {
				classHelper = ch;
			}
		} catch (Throwable t) {
		}
	}

	/**
	 * Reads backward from offset-1, building each name in reverse and prepending finished parts,
	 * so a.b(x) yields [(a, ""), (b, "(x)")]. A closing bracket is skipped with ScriptPairMatcher
	 * and its text prepended to args, so b(1){..} keeps "(1){..}". '?' is dropped for ?.
	 * navigation; the scan ends at any other non-identifier character, at the document start, or
	 * at a dot with no name after it.
	 */
	private List<Pair<String, String>> parseExpression(int offset) throws BadLocationException {
		List<Pair<String, String>> exprParts = new ArrayList<Pair<String, String>>();
		String exprPart = "";
		String args = "";
		char c;
		
		offset--;

		while (offset > -1) {
			c = doc.getChar(offset);

			switch (c) {
			case '}':
			case ']':
			case ')':
				ScriptPairMatcher m = new ScriptPairMatcher();
				IRegion region = m.match(doc, offset + 1);
				offset = region.getOffset();
				String range = doc.get(offset, region.getLength());
				args = range + args;
				break;
			default:
				if (!Character.isJavaIdentifierPart(c) && c != '.' && c != '?' || offset == 0) {
					if (offset == 0) {
						exprPart += c;
					}
					if (!StringUtils.isBlank(exprPart)) {
						exprPart = StringUtils.reverse(exprPart);
						exprParts.add(0, new Pair<String, String>(exprPart, args));
					}
					return exprParts;
				}
				if (c == '.') {
					if (StringUtils.isBlank(exprPart)) {
						return exprParts;
					}
					exprPart = StringUtils.reverse(exprPart);
					exprParts.add(0, new Pair<String, String>(exprPart, args));
					args = "";
					exprPart = "";
				} else if(c!='?') {
					exprPart += c;
				}
				break;
			}
			--offset;
		}
		return exprParts;
	}
	
	/**
	 * Only keys containing "(" are kept, each stored under its name and the parsed argument count,
	 * or -1 when no argument list is found.
	 */
	private void initFunctions(Map<String, String> functionMap){
		functions = new HashMap<Pair<String,Integer>, String>();
		Set<String> keys = functionMap.keySet();		
		Iterator<String> iter = keys.iterator();
		while (iter.hasNext()) {
			String replacementString = iter.next();
			if (replacementString.indexOf("(")==-1) {
				continue;
			}
			String returnedType = functionMap.get(replacementString);
			try{
				@SuppressWarnings("unchecked")
				List<AST> arguments = getArguments(replacementString);
				
				String name = StringUtils.substringBefore(replacementString, "(");
				functions.put(new Pair<String, Integer>(name, arguments!=null?arguments.size():-1), returnedType);
			}catch(Throwable e){
			}
		}
	}

	/**
	 * A variable maps to its declared type, otherwise the name itself is tried as a class through
	 * the imports. Failing that, the part is matched as a known function by name and argument
	 * count, so max(a, b) looks up (max, 2).
	 */
	private ClassHelper getClassHelper(Pair<String, String> exprPart) {
		if (variables.containsKey(exprPart.first)) {
			isStatic = false;
		}
		String varType = StringUtils.defaultIfEmpty(variables.get(exprPart.first), exprPart.first);
		ClassHelper ch = new ClassHelper(varType, imports, classpathHelper);
		if (ch.getType() != null) {
			return ch;
		} else {
			try {
				@SuppressWarnings("unchecked")
				List<AST> arguments = getArguments(exprPart.first+exprPart.second);
				// Without an argument list, brackets starting with { count as a closure-only call
				// with 0 arguments; anything else counts -1, matching the -1 keys from
				// initFunctions.
				int argsCount = arguments!=null?arguments.size():(exprPart.second.startsWith("{")?0:-1); 
				Pair<String, Integer> pair = new Pair<String, Integer>(exprPart.first, argsCount);
				String returnedType = functions.get(pair);
				if (StringUtils.isBlank(returnedType)) {
					return null;
				}
				ch = new ClassHelper(returnedType, imports, classpathHelper);
				if (ch.getType() == null) {
					return null;
				}
				isStatic = false;
				return ch;
			} catch (Throwable e) {
				return null;
			}
		}
	}

	/**
	 * Indexed access gives null; a part without brackets is tried as a field, then as a method
	 * with its argument count, then as a no-argument getter, so name falls back to getName().
	 */
	private ClassHelper getClassHelper(ClassHelper ch, Pair<String, String> exprPart) throws Throwable {
		String args = exprPart.second;
		boolean isIndexed = args.endsWith("]");
		if (isIndexed) {
			return null;
		}
		IType type = null;
		if (StringUtils.isBlank(args)) {
			type = ch.getFieldType(exprPart.first);
		}
		if(type==null){
			@SuppressWarnings("unchecked")
			List<AST> arguments = getArguments(exprPart.first+args);
			int argsCount = arguments!=null?arguments.size():(exprPart.second.startsWith("{")?0:-1);
			type = ch.getReturnType(exprPart.first, argsCount);
			if (type == null) {
				type = ch.getReturnType("get" + StringUtils.capitalize(exprPart.first), 0);
			}
		}
		
		return new ClassHelper(type, classpathHelper);
	}
	
	/**
	 * Returns the children of the first ELIST directly under the parsed expression's root, so
	 * max(a, b) gives two nodes; null means no list was found or parsing failed.
	 */
	private List<AST> getArguments(String methodCall) throws RecognitionException,
			TokenStreamException {
		try {
			GroovyLexer lex = new GroovyLexer(IOUtils.toInputStream(methodCall));
			GroovyRecognizer rec = new GroovyRecognizer(lex);
			rec.expression(0);
			AST ast = rec.getAST().getFirstChild();
			AST elist = null;
			while (ast != null) {
				// token type of the argument list node
				if (ast.getType() == GroovyTokenTypes.ELIST) {
					elist = ast;
					break;
				}
				ast = ast.getNextSibling();
			}
			if (elist != null) {
				List<AST> result = new ArrayList<AST>();
				ast = elist.getFirstChild();
				while (ast != null) {
					result.add(ast);
					ast = ast.getNextSibling();
				}
				return result;
			}
			return null;
		} catch (Throwable e) {
			return null;
		}
	}

	public ClassHelper getClassHelper() {
		return classHelper;
	}
	
	public boolean isStatic() {
		return isStatic;
	}
}
