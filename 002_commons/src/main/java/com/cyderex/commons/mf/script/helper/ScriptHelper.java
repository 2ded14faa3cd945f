/*
 * Builds the scope context of a Groovy script at a code position, entirely during construction.
 * The text before the position is first reduced by a backward brace scan that keeps enclosing
 * scopes and collapses finished blocks to {}. Regex passes over that reduced code then collect
 * variables with their types, loop variables, closure and method parameters, and closures as
 * functions. Imports, method definitions and include directives are read from the whole text
 * instead. The getters only hand out the collected results.
 */
package com.cyderex.commons.mf.script.helper;

import com.cyderex.commons.transform.groovy.GroovyScriptParser;
import com.cyderex.commons.transform.groovy.GroovyTemplateParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;

public class ScriptHelper {
	
	/**
	 * Marks an inline variable description inside an assignment value; the text between two
	 * occurrences becomes the description, and a value containing it gets no inferred type.
	 */
	public final static String DESCRIPTION_TOKEN = "$$WR_DESCR$$";
	
    private static final Pattern PACKAGE_PATTERN = Pattern.compile("import[\\s]++[\\w\\.\\*]*");
    private static final String DEF_PATTERN = "[\\s]*(def)[\\s]++\\w+[\\s]*\\=[\\s]*";
    /**
     * Matches an optional dotted type or def, a name, '=' and the first run of the value up to
     * whitespace, a brace or ';', so assignments whose value starts with '{' are left out.
     */
    private static final Pattern VAR_PATTERN = Pattern.compile("[\\s]*(\\w[\\.]?)*[\\s]++\\w+[\\s]*\\=[\\s]*[^\\{\\s\\r\\n;]++");
    private static final Pattern VAR_UNASSIGNED_PATTERN = Pattern.compile("^[\\s]*([^#\\W][\\.]?)*[\\s]++\\w+[\\s]*$", Pattern.MULTILINE);
    private static final Pattern FOR_PATTERN = Pattern.compile("[\\s]++for[\\s]*\\([\\s]*\\w++[\\s]++");
    /**
     * METHOD_PATTERN needs a '{' after the parameter list, while METHOD_PATTERN_END needs the
     * header to end the text; both need whitespace before def.
     */
    private static final Pattern METHOD_PATTERN = Pattern.compile("[\\s]+def[\\s]++\\w+[\\s]*\\(([\\s]*\\w++[\\s]*,?)*\\)(?=[\\s]*\\{)");
    private static final Pattern METHOD_PATTERN_END = Pattern.compile("[\\s]+def[\\s]++\\w+[\\s]*\\(([\\s]*\\w++[\\s]*,?)*\\)[\\s]*$");
    private static final Pattern CLOSURE_PATTERN = Pattern.compile("[\\s]*(def)[\\s]++\\w+[\\s]*\\=[\\s]*\\{(([\\s]*\\w++[\\s]*,?)*\\->)?");
    /**
     * Matches closure parameters such as { a, String b -> only when the arrow is not directly
     * followed by '}', which is how finished closures look after the brace scan.
     */
    private static final Pattern CLOSURE_PARAMS_PATTERN = Pattern.compile("\\{([\\s]*\\w++[\\s]*,?)+(\\->)(?=[^\\}])");
    private static final Pattern LIBRARY_SCRIPT_PATTERN	= GroovyScriptParser.getIncludeDirectiveType().getParametersPattern();
    private static final Pattern LIBRARY_TEMPLATE_PATTERN	= GroovyTemplateParser.getIncludeDirectiveType().getParametersPattern();

    private Set<String> imports = new HashSet<String>();
    private Map<String, String> variables = new HashMap<String, String>();
    /**
     * True when the variable's type was written out, false for def or untyped names.
     */
    private Map<String, Boolean> varTypeDeclared = new HashMap<String, Boolean>();
    private Map<String, List<String>> functions = new HashMap<String, List<String>>();
    private Set<String> loopVars = new HashSet<String>();
    private Set<String> parameters = new HashSet<String>();
    private Map<String, String> varDescriptions	= new HashMap<String, String>();
    /**
     * Libraries included before the code position; allLibraries holds every include found.
     */
    private Set<String> libraries = new HashSet<String>();	
    private Set<String> allLibraries = new HashSet<String>();

    public ScriptHelper(String code, int codePos) {
    	this(code, codePos, null, -1);
    }
    
    public ScriptHelper(String code, int codePos, String scriptBeforeTemplateText, int scriptBeforeTemplateCodePos) {
        // Any Throwable from init is swallowed, so a failure leaves the collections filled up to
        // that point; a position of zero or less leaves all of them empty.
        try {
            init(code, codePos, scriptBeforeTemplateText, scriptBeforeTemplateCodePos);
        } catch (Throwable e) {
            // do not report exception
        }
    }
    
    private void init(String text, int pos, String scriptBeforeTemplateText, int scriptBeforeTemplateCodePos) {
        if(pos <= 0) {
            return;
        }
        //leading space: the backward scan below stops before index 0
        text = new StringBuilder(" ").append(text).toString();
        //clean the code after pos
        //need to add 1 char because substring uses endindex to exclusive 
        String code = StringUtils.substring(text, 0, pos + 1);
        // With the added leading space, code holds exactly the characters before the position: for
        // the code def x and position 3 it is " def". StringUtils.substring clamps a position past
        // the end, and pos then becomes the last index.
        pos = code.length() - 1;
        StringBuffer buffer = new StringBuffer();
        int openedBrackets = 0;
        boolean inMethod = false;
        // Scans backward from the position; index 0 is the added space and is never read. The kept
        // characters are those at depth zero plus the '}' that starts a finished block, so a
        // finished block such as { a = 1 } reduces to {}.
        for(int i = pos; i > 0; --i) {
            char c = code.charAt(i);
            if(c == '}') {
                ++openedBrackets;
            } else if (c == '{') {
                boolean skipUntilFor = false;
				// Depth 1 at a '{' means this brace opens a block that closes before the position.
				if (openedBrackets == 1) {
	                //check if the brace opens the block of a for statement
	                int startFor = getStartFor(code, i);
	                if (startFor > 0) {
	                	// Jumping to the 'r' of for drops the loop header and body, leaving for},
	                	// so the loop variable is not collected later.
	                	i = startFor;
	                	c = code.charAt(i);
	                	skipUntilFor = true;
	                }
                }
				if (!skipUntilFor){
	                String firstchar = StringUtils.substring(buffer.toString().trim(), 0, 1);
	                //avoid that the loop enters in a block }...{ even if outer block started for method definition
	                if (!firstchar.equals("}")) {
		                //check if {...} is preceded by method definition (def...(...)) 
		                //if it is, it means we are in a method body: return in-progress method definition text
		                int startMethod = getStartMethod(code, i);
		                if(startMethod >= 0) {
		                	// Prepends the method header and its brace and stops, so nothing
		                	// before the enclosing method is scanned.
		                	buffer.insert(0, c);
		                	buffer.insert(0, code.substring(startMethod, i));
		                    inMethod = true;
		                    break;
		                }
	                }
                }
                --openedBrackets;
                // Clamped at zero because braces that enclose the position, or a closure header
                // reset below, push the count negative.
                if (openedBrackets < 0) {
                	openedBrackets = 0;
                }
            }
            // Meeting -> at depth 1 drops to depth 0, so a finished closure keeps its header, as
            // in def f = { a, b ->}; it can then be collected as a function, while the trailing
            // '}' keeps its parameters from matching as variables.
            if (openedBrackets == 1
                && c == '>'
		        && code.charAt(i - 1) == '-') {
                    //closure header
                    openedBrackets = 0;
            }
            if(openedBrackets == 0 || (openedBrackets == 1 && c == '}')) {
                buffer.insert(0, c);
            }
        }
        code = buffer.toString();
        //collect imports
        Matcher matcher = PACKAGE_PATTERN.matcher(text);
        while(matcher.find()) {
            String token = matcher.group().trim();
            String name = StringUtils.substringAfter(token, "import").trim();
            name = StringUtils.removeEnd(name, ";").trim();
            imports.add(name);
        }
        //collect local variables
        matcher = VAR_PATTERN.matcher(code);
        // Matches run in source order and the first declaration of a name wins; a bare assignment
        // such as x = 5 has nothing between its first space and '=', so it is skipped.
        while(matcher.find()) {
            String token = matcher.group().trim();
            String name = StringUtils.trim(StringUtils.substringBetween(token, " ", "="));
            if(variables.containsKey(name) || StringUtils.isBlank(name)) {
                continue;
            }
            String leftType = StringUtils.substringBefore(token, " ").trim();
            String type = getType(StringUtils.substringAfter(token, "=").trim());
        	String descr = getInlineDescription(StringUtils.substringAfter(token, "=").trim());
        	if (! StringUtils.isBlank(descr)){
        		varDescriptions.put(name, descr);
            }
            if("def".equalsIgnoreCase(leftType) || StringUtils.isBlank(leftType)) {
                variables.put(name, type);
                varTypeDeclared.put(name, false);
            } else {
                variables.put(name, leftType);
                varTypeDeclared.put(name, true);
            }
        }
        matcher = VAR_UNASSIGNED_PATTERN.matcher(code);
        while(matcher.find()) {
            String token = matcher.group().trim();
            String [] tokens = StringUtils.split(token, " ");
            if(tokens.length == 2){
	            String name = tokens[1]; 
	            String type = tokens[0];
	            if(variables.containsKey(name) || StringUtils.isBlank(name)) {
	                continue;
	            }
	            if("def".equalsIgnoreCase(type)) {
	                variables.put(name, null);
	                varTypeDeclared.put(name, false);
	            } else {
	                variables.put(name, type);
	                varTypeDeclared.put(name, true);
	            }
            }
        }

        //collect for routine variables
        matcher = FOR_PATTERN.matcher(code);
        while(matcher.find()) {
            String token = matcher.group();
            // A for header counts only when its parentheses close and a '{' follows; for " for (i
            // in list) {" the token after the last '(' is i.
            if(isForWithBrackets(code, matcher.start() + token.length())) {
                token = StringUtils.substringAfterLast(token, "(").trim();
                if(!variables.containsKey(token)) {
                    loopVars.add(token);
                    variables.put(token, null); // TODO determine type (?)
                    varTypeDeclared.put(token, false);
                }
            }
        }
        //collect closure variables
        matcher = CLOSURE_PARAMS_PATTERN.matcher(code);
        while(matcher.find()) {
            String token = matcher.group().trim();
            StringUtils.substringBefore(token, "(");
            // Each comma-separated parameter is either a name or a type and a name; for { String
            // s, n -> this adds s with type String and n with no type, both as parameters.
            String [] params = StringUtils.split(StringUtils.substringBetween(token, "{", "->"), ",");
            if(!ArrayUtils.isEmpty(params)) {
                for(String par : params) {
                	String [] parInfo = StringUtils.split(par, " ");
                	String name = parInfo.length == 2 ? parInfo[1]: parInfo[0]; 
                	if(!variables.containsKey(token)) {
	                    String type = parInfo.length == 2 ? parInfo[0].trim(): null; 
	                    variables.put(name.trim(), type);
	                    parameters.add(name);
	                    varTypeDeclared.put(name, StringUtils.isBlank(type)? false: true);
                	}
                }
            }
        }
        // Inside a method only its parameters are read, from the header prepended during the scan;
        // outside one, closure assignments are recorded as functions.
        if(inMethod) {
            //collect method parameters
            matcher = METHOD_PATTERN.matcher(new StringBuilder("  ").append(code).toString());
            while(matcher.find()) {
                String token = matcher.group().trim();
                StringUtils.substringBefore(token, "(");
                String [] params = StringUtils.split(StringUtils.substringBetween(token, "(", ")"), ",");
                if(!ArrayUtils.isEmpty(params)) {
                    for(String par : params) {
                    	String [] parInfo = StringUtils.split(par, " ");
                    	String name = parInfo.length == 2 ? parInfo[1]: parInfo[0]; 
                        String type = parInfo.length == 2 ? parInfo[0].trim(): null; 
                        variables.put(name.trim(), type);
                        parameters.add(name);
                        varTypeDeclared.put(name, StringUtils.isBlank(type)? false: true);
                    }
                }
            }
        } else {
            //collect closures as functions
            matcher = CLOSURE_PATTERN.matcher(code);
            while(matcher.find()) {
                String token = matcher.group().trim();
                StringUtils.substringBefore(token, "(");
                String name = StringUtils.substringBetween(token, " ", "=").trim();
                // For def f = { a, b -> the entry is f with [a, b]; without an arrow the list is
                // empty.
                String [] pars = StringUtils.split(StringUtils.substringBetween(token, "{", "->"), ",");
                List<String> parameters = new ArrayList<String>();
                if(!ArrayUtils.isEmpty(pars)) {
                    for(int i=0; i<pars.length; i++) {
                        pars[i] = pars[i].trim();
                    }
                    parameters.addAll(Arrays.asList(pars));
                }
                functions.put(name, parameters);
            }
        }
        //collect method definitions as functions
        matcher = METHOD_PATTERN.matcher(text);
        while(matcher.find()) {
            String token = matcher.group().trim();
            String name = "";
            StringUtils.substringBefore(token, "(");
            String [] pars = null;
            name = StringUtils.substringBetween(token, " ", "(").trim();
            pars = StringUtils.split(StringUtils.substringBetween(token, "(", ")"), ",");
            List<String> parameters = new ArrayList<String>();
            if(!ArrayUtils.isEmpty(pars)) {
                for(int i=0; i<pars.length; i++) {
                    pars[i] = pars[i].trim();
                }
                parameters.addAll(Arrays.asList(pars));
            }
            functions.put(name, parameters);
        }
        
        // With template text, all of its includes count as visible; otherwise an include counts as
        // visible only when its parameter group ends at or before pos.
        if (scriptBeforeTemplateText != null){
        	matcher = LIBRARY_TEMPLATE_PATTERN.matcher(scriptBeforeTemplateText);
        	while (matcher.find()){        		
        		for (String ident : (Set<String>) GroovyScriptParser.getIncludeDirectiveType().extractIdentifiers(matcher.group(1), false, false, true).keySet()){
        			allLibraries.add(ident);
        			libraries.add(ident);
        		}
        	}
        } else {
        	matcher = LIBRARY_SCRIPT_PATTERN.matcher(text);
        	while (matcher.find()){        		
        		for (String ident : (Set<String>) GroovyTemplateParser.getIncludeDirectiveType().extractIdentifiers(matcher.group(1), false, false, true).keySet()){
        			allLibraries.add(ident);
        			if (matcher.end(1) <= pos){
        				libraries.add(ident);
        			}
        		}
        	}
        }
    }

    private boolean isForWithBrackets(String text, int pos) {
    	try {
	        int brackets = 1;
	        while(pos < text.length()) {
	            // Depth starts at 1 because the for's '(' lies before pos; the pre-increment reads
	            // from pos + 1 onward.
	            char c = text.charAt(++pos);
	            if(c == '(') {
	                ++brackets;
	            } else if(c == ')') {
	                --brackets;
	            }
	            if(brackets == 0) {
	                break;
	            }
	        }
	        text = StringUtils.trim(text.substring(pos + 1));
	        //it is a for with brackets definition if followed by {
	        return text.startsWith("{");
    	} catch (Throwable e) {
    		return false;
    	}
    }

    /**
     * Returns the index of the 'r' of a for keyword whose parenthesised header ends just before
     * the brace at pos, or -1. For " for (i in list) {" with the brace at 17 it returns 3.
     */
    private static int getStartFor(String code, int pos) {
        code = code.substring(0, pos);
        pos--;
        //skip spaces back to the closing parenthesis
        for(int i = pos; i > 0; --i) {
            char c = code.charAt(i);
            pos--;
            // Only the space character is skipped, so a tab or line break between ')' and '{'
            // gives -1.
            if(c == ' ') {
                continue;
            }
            if(c == ')') {
                break;
            } 
            return -1;
        }
        int openedBrackets = 1;
        for(int i = pos; i > 0; --i) {
            char c = code.charAt(i);
            if(c == ')') {
                ++openedBrackets;
            } else if(c == '(') {
                --openedBrackets;
            } else if(openedBrackets == 0) {
                break;
            } 
            --pos;
        }
        for(int i = pos; i > 0; --i) {
            char c = code.charAt(i);
            if(c == ' ') {
                --pos;
            } else {
                break;
            }
        }
        code = code.substring(0, pos + 1);
        if(!(code.endsWith(" for") || code.endsWith(SystemUtils.LINE_SEPARATOR + "for"))) {
            return -1;
        }
        return pos;
    }

    private int getStartMethod(String code, int pos) {
        code = code.substring(0, pos);
        // Only def methods whose header ends the code before the brace match; the returned start
        // includes the whitespace before def.
        Matcher matcher = METHOD_PATTERN_END.matcher(code);
        if(matcher.find()) {
            return matcher.start();
        }
        return -1;
    }

    /**
     * Infers a type from an assignment value: [a:1] and [:] give java.util.Map, while [1, 2] and
     * [] give java.util.List. A value starting with new gives the matching interface for names
     * containing HashMap, HashSet or ArrayList, and otherwise the class name, so new Foo(1) gives
     * Foo; anything else gives null.
     */
    private String getType(String assigment) {
        if(assigment.contains(DESCRIPTION_TOKEN)) { 
        	return null;  //ignore the inlined type description
        }
        if(assigment.startsWith("[") && assigment.endsWith("]")) {
            if(assigment.indexOf(":") > 0) {
                return "java.util.Map";
            } else {
                return "java.util.List";
            }
        }
        if(assigment.startsWith("new")) {
            if(assigment.indexOf("HashMap") > 0) {
                return "java.util.Map";
            } else if(assigment.indexOf("HashSet") > 0) {
                return "java.util.Set";
            } else if(assigment.indexOf("ArrayList") > 0) {
                return "java.util.List";
            } else {
                assigment = StringUtils.substringAfter(assigment, "new").trim();
                assigment = StringUtils.substringBefore(assigment, "(").trim();
                return assigment;
            }
        }
        return null;
    }
    
    /**
     * Returns the text between the first two DESCRIPTION_TOKENs with one leading and one trailing
     * quote removed, or null when there is none or it is blank.
     */
    private String getInlineDescription(String assigment) {
        if(assigment.contains(DESCRIPTION_TOKEN)) {
        	assigment = StringUtils.substringBetween(assigment, DESCRIPTION_TOKEN); 
        	if (StringUtils.isBlank(assigment)){
        		return null;
        	}
        	assigment = StringUtils.removeStart(assigment, "\"");
        	assigment = StringUtils.removeEnd(assigment, "\"");
            return assigment;
        }
        return null;
    }
    
    public Set<String> getImports() {
        return imports;
    }

    public Map<String, List<String>> getFunctions() {
        return functions;
    }

    public Map<String, String> getVariables() {
        return variables;
    }

    /**
     * Names never collected count as not declared.
     */
    public boolean isTypeDeclared(String varName) {
        return varTypeDeclared.containsKey(varName) ? varTypeDeclared.get(varName) : false;
    }

    public boolean isLoopVariable(String varName) {
        return loopVars.contains(varName);
    }
    
    public boolean isParameter(String varName){
    	return parameters.contains(varName);
    }
    
    public String getVariableDescription(String varName){
    	if (! varDescriptions.containsKey(varName)){
    		return null;
    	} 
    	return  varDescriptions.get(varName);
    }
    
    public Set<String> getIncludedLibraries(){
		return libraries;
	}
    
    public Set<String> getAllIncludedLibraries(){
		return allLibraries;
	}
}
