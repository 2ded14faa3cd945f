/*
 * Computes Groovy code-completion proposals in two categories: script proposals and, when a prefix
 * is typed and a ScriptHelper exists, class proposals from the whole classpath. Script proposals
 * combine several sources: inner templates, provider and runtime variables, and script-local
 * variables and functions from a ScriptHelper parsed from the document. They also include
 * variables and functions of included libraries, methods resolved from the expression before a
 * dot, package and class names, imported classes, and constructors after an opening parenthesis.
 * The ScriptHelper is shared state. It is re-parsed on each computation while initScriptHelper is
 * true, which assistSessionStarted sets and assistSessionEnded clears. Between sessions the last
 * parsed helper is reused.
 */
package com.cyderex.commons.mf.ui.editors.script.assistant;

import com.cyderex.commons.mf.model.groovymodel.ICodeUnit;
import com.cyderex.commons.mf.model.groovymodel.IFunction;
import com.cyderex.commons.mf.model.groovymodel.IVariable;
import com.cyderex.commons.mf.script.helper.ScriptHelper;
import com.cyderex.commons.mf.ui.MFImages;
import com.cyderex.commons.mf.ui.editors.script.AbstractGroovyEditor;
import com.cyderex.commons.mf.ui.editors.script.IClasspathInfo;
import com.cyderex.commons.mf.ui.editors.script.ScriptEditor;
import com.cyderex.commons.mf.ui.editors.script.helpers.ClassHelper;
import com.cyderex.commons.mf.ui.editors.script.helpers.ClasspathHelper;
import com.cyderex.commons.mf.ui.editors.script.helpers.DocumentHelper;
import com.cyderex.commons.mf.ui.editors.script.helpers.GroovyExpressionHelper;
import com.cyderex.commons.mf.ui.editors.script.helpers.PackageHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.contentassist.ContentAssistEvent;
import org.eclipse.jface.text.contentassist.ContentAssistant;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IFileEditorInput;

public class GroovyCompletionProcessor extends DefaultCompletionProcessor {
  /**
   * Categories are matched by identity in addCompletionProposals, so these two instances are the
   * only ones that select a source.
   */
  protected static final Category SCRIPT_CATEGORY = 
    new Category("Script Proposals");
  protected static final Category CLASS_CATEGORY = 
    new Category("Class Proposals");
  /**
   * True for a ScriptEditor and always for the editor-less constructor. It makes inner proposals
   * ignore content-type mismatches and is passed to the ScriptHelper and import proxies.
   */
  protected final boolean isPureScript;
  /**
   * Gates the runtime proposal loop in getScriptProposals. It is false whenever classpathInfo is
   * null.
   */
  protected final boolean isRuntimeCode;
  private AbstractGroovyEditor editor;
  private IGroovyProposalProvider proposalProvider;
  private IClasspathInfo classpathInfo;
  /**
   * Starts true so the first computation parses the document even before any assist session event
   * arrives.
   */
  private boolean initScriptHelper = true;
  /**
   * May stay null if DocumentHelper finds no script. Local variables, library proposals, type
   * resolution and class proposals are then all skipped.
   */
  private ScriptHelper scriptHelper;
  
  /**
   * Create a default code assist processor for a Groovy document.
   * @param editor the Groovy document's editor.
   * @param contentAssistant content assistant that is used to configure this processor.
   */
  public GroovyCompletionProcessor(AbstractGroovyEditor editor, ContentAssistant contentAssistant) {
    super(editor.getProposalProvider(), contentAssistant);
    this.editor = editor;
    this.proposalProvider = editor.getProposalProvider();
    this.isPureScript = (editor instanceof ScriptEditor);
    this.classpathInfo = editor.getClasspathInfo();
    this.isRuntimeCode = (classpathInfo != null && classpathInfo.isRuntimeCode());
  }
  
  /**
   * Create a default code assist processor for a Groovy code outside an editor.
   * @param contentAssistant content assistant that is used to configure this processor.
   */
  public GroovyCompletionProcessor(IGroovyProposalProvider proposalProvider, IClasspathInfo classpathInfo, ContentAssistant contentAssistant) {
    super(proposalProvider, contentAssistant);
    this.editor = null;
    this.proposalProvider = proposalProvider;
    this.isPureScript = true;
    this.classpathInfo = classpathInfo;
    this.isRuntimeCode = (classpathInfo != null && classpathInfo.isRuntimeCode());
  }
  
  
  /**
   * Returns null without an editor or when the editor input is not file based, so callers must
   * accept a missing file.
   */
  protected final IFile getEditedFile() {
    if(editor != null) {
        IEditorInput input = editor.getEditorInput();
        if(input instanceof IFileEditorInput) {
            return ((IFileEditorInput)input).getFile();
        }
    }
  
    return null;
  }


  @Override
  protected Category[] computeCategories(IDocument doc, CompletionContext ctx) throws BadLocationException {
    // Reads the helper left by the latest proposal computation, so it is null until
    // getScriptProposals or getClassProposals has run once. A blank prefix such as "" or "  "
    // yields only the script category, avoiding a classpath-wide class scan.
    if(scriptHelper != null && !StringUtils.isBlank(ctx.prefix)) {
      return new Category[] {SCRIPT_CATEGORY, CLASS_CATEGORY};
    } else {
      return new Category[] {SCRIPT_CATEGORY};
    }
  }


  @Override
  protected void addCompletionProposals(IDocument document, CompletionContext ctx,
    List<ICompletionProposal> contextProposals, Category category)
      throws BadLocationException {
   
    if(category == SCRIPT_CATEGORY) {
      contextProposals.addAll(getScriptProposals(document, ctx));
    } else if(category == CLASS_CATEGORY) {
      contextProposals.addAll(getClassProposals(document, ctx));
    }
  }
  
  
  /**
   * Offers every script library known to classpathInfo except the one that contains the edited
   * file. The result is sorted through IProposal's Comparable ordering, and the list is empty when
   * classpathInfo is null.
   */
  protected List<IProposal> getScriptLibraryProposals(IDocument document, CompletionContext ctx) {
    List<IProposal> result = new ArrayList<IProposal>();
    
    if(classpathInfo != null) {
        IFile editedFile = getEditedFile();
        ICodeUnit editedLibrary = editedFile != null ? classpathInfo.getScriptLibrary(editedFile) : null;
        
        for (ICodeUnit library : classpathInfo.getScriptLibraries()) {
            if(editedLibrary != null && editedLibrary.equals(library)) 
                continue; //do not include the current edited library 
            
            addProposal(result, new ScriptLibraryProposal(library), document, ctx);
        }
    }
    
    Collections.sort(result);
    return result;
  }

  
  private List<IProposal> getInnerProposals(String prefix, String contentType,
    int start, String indetString, IDocument doc) {
    
    List<IProposal> result = new ArrayList<IProposal>();
    for (InnerProposal inner : proposalProvider.getInnerProposals()) {
      // An empty prefix makes every iteration skip, so no inner proposals are offered until at
      // least one character is typed.
      if("".equals(prefix)) {
        continue;
      }
      
      if(!inner.matchPrefix(prefix)) {
        continue;
      }

      // A content-type mismatch only excludes a proposal outside pure scripts.
      if(!inner.matchContentType(contentType) 
          && !isPureScript) {
        continue;
      }
      
      // The proposal is configured to replace prefix.length() characters from start, e.g. start 20
      // and prefix "fo" replaces offsets 20 and 21.
      result.add((IProposal) inner.configure(start, prefix.length(), indetString, doc));
    }
    
    return result;
  }

  
  private List<ICompletionProposal> getScriptProposals (IDocument doc, CompletionContext ctx) throws BadLocationException {
    List<ICompletionProposal> result = new ArrayList<ICompletionProposal>();
    // Parses up to ctx.start so local variables, functions and imports reflect the text before the
    // caret.
    if(initScriptHelper) {
        scriptHelper = DocumentHelper.getScriptHelper(doc, ctx.start, proposalProvider, isPureScript);
    }
                      
    // Member access means the character just before the prefix is a dot. For "list.si" with the
    // prefix starting at offset 5, the character at 4 is '.'. Standalone variables, inner
    // templates and static functions are then suppressed.
    boolean isMemberAccess = (ctx.start > 0) && 
        (doc.getChar(ctx.start - 1) == '.');
    
    Set<String> impliedImports = classpathInfo != null ? classpathInfo.getImpliedImports() : new HashSet<String>();
    // Maps variable names to declared types. GroovyExpressionHelper uses it later to resolve the
    // receiver type before a dot.
    Map<String, String> typedVars = new HashMap<String, String>();
    Map<String, String> localVariables = null;
    Map<String, List<String>> localFunctions = null;
    localVariables = scriptHelper != null ? scriptHelper.getVariables() :  null;
    localFunctions = scriptHelper != null ? scriptHelper.getFunctions() :  null;
    
    // Fetched unconditionally but only consumed when isRuntimeCode is true.
    List<IProposal> rtxProposals = proposalProvider.getRuntimeProposals(doc, ctx.start, classpathInfo); 
    List<VariableProposal> variables = new ArrayList<VariableProposal>();
    
    List<IProposal> innerProposals = new ArrayList<IProposal>();
    List<IProposal> functionsAndMethods = new ArrayList<IProposal>();
    if(!isMemberAccess) {
        innerProposals.addAll(getInnerProposals(ctx.prefix, "__template_script", ctx.start, ctx.indentString, doc));
    }
    
    // Provider variables are hidden after a dot, but their types are still recorded so a later
    // "var." can be resolved.
    for (VariableProposal var : proposalProvider.getVariableProposals()) {
      if(! isMemberAccess) {
        variables.add(var);  
      }
      if(!StringUtils.isBlank(var.getType()))
        typedVars.put(var.getReplacementString(), var.getType());
    }
    
    // Runtime variables follow the same rule as provider variables. Other runtime proposals are
    // only offered outside member access and on a prefix match, and they are wrapped in
    // ImportProposalProxy with the helper and implied imports. Method proposals go to the function
    // list and the rest to the inner list.
    if(isRuntimeCode) {
      for (IProposal prop : rtxProposals) {
        //process rtx variables
        if(prop instanceof VariableProposal) {
          VariableProposal var = (VariableProposal) prop;
          if(!isMemberAccess) {
            variables.add(var);  
          }
          typedVars.put(var.getReplacementString(), var.getType());
          continue;          
        }

        //process rtx inner and functions proposals
        if(isMemberAccess) {
            continue;
        }
        
        if(! prop.matchPrefix(ctx.prefix)) { 
            continue;
        }
        
        prop.configure(ctx.start, ctx.prefix.length(), ctx.indentString, doc);
        
        if(prop instanceof MethodProposal) {
            functionsAndMethods.add(new ImportProposalProxy(prop, scriptHelper, impliedImports, isPureScript));
        } else {
            innerProposals.add(new ImportProposalProxy(prop, scriptHelper, impliedImports, isPureScript));
        }
        
      }
    }
    

    //process local variable declarations
    if(localVariables != null) {
      // The description precedence is a non-blank helper description, then "Loop context
      // variable", then "Local parameter", then the default. localVariables is only non-null when
      // scriptHelper is non-null, so the helper calls below are reached with a helper present.
      for(Iterator<String> iter = localVariables.keySet().iterator(); iter.hasNext();) {
        String var = iter.next();
        String type = localVariables.get(var);
        
        if(!isMemberAccess) {
            String descr = "Script defined variable";
            Image image = MFImages.PRIVATE_VARIABLE.get();
            if(scriptHelper.isLoopVariable(var)) {
              descr = "Loop context variable";
            } else {
              if(scriptHelper.isParameter(var)) {
                descr = "Local parameter"; 
              }
            }
            
            if(!StringUtils.isBlank(scriptHelper.getVariableDescription(var))) {
                descr = scriptHelper.getVariableDescription(var);
            }
            
            variables.add(new VariableProposal(var, type, descr, image));
        }
        // Only variables with an explicit type declaration feed type resolution, so an untyped def
        // variable gives no members after a dot.
        if(scriptHelper.isTypeDeclared(var)) {
            typedVars.put(var, type);
        }
      }
    }
    
    if(scriptHelper != null) {
        addExternalVariableProposals(variables, typedVars, scriptHelper, doc, ctx);
    }
    
    // Variables are sorted first and then filtered by prefix, so the output keeps sorted order.
    if(!variables.isEmpty()) {
        Collections.sort(variables);
        for(Iterator<VariableProposal> iter = variables.iterator(); iter.hasNext();) {
        VariableProposal var = iter.next();
        if(var.matchPrefix(ctx.prefix)) {
            result.add(var.configure(ctx.start, ctx.prefix.length(), ctx.indentString, doc));
        }
        }
    }
    
    // Copied so that adding local and library functions does not change the provider's own list.
    List<MethodProposal> functions = new ArrayList<MethodProposal>(proposalProvider.getFunctionProposals());

    //process local function declarations, public is false for local functions
    if(! isMemberAccess ) {
        if(localFunctions != null) {
            for(Iterator<String> iter = localFunctions.keySet().iterator(); iter.hasNext();) {
               String function = iter.next();
               String descr = "Script defined function";
               List<String> params = localFunctions.get(function); 
               
               String value = function + "(" + StringUtils.join(params, ", ") + ")";
               // Builds a call template from the parameter names, e.g. "sum" with [a, b] gives
               // "sum(a, b)". Local functions are flagged STATIC, so they are offered only outside
               // member access, and their null return type keeps them out of functionMap.
               functions.add(new MethodProposal(value, null, descr, IProposal.STATIC | IProposal.PRIVATE));
        }
        }
    }
    
    if(scriptHelper != null) {
        addExternalFunctionProposals(functions, scriptHelper, doc, ctx);
    }
    
    Map<String, String> functionMap = new HashMap<String, String>();
    for(Iterator<MethodProposal> iter = functions.iterator(); iter.hasNext();) {
      MethodProposal funct = iter.next();
      // This reads as (!isMemberAccess) == isStatic(). Static functions are offered when there is
      // no preceding dot, and non-static ones only right after a dot.
      if(funct.matchPrefix(ctx.prefix) && ! isMemberAccess == funct.isStatic()) {
        functionsAndMethods.add(funct);
      }
      // Keyed by the full replacement string, e.g. "sum(a, b)", and used for type resolution of
      // call results.
      if(!StringUtils.isBlank(funct.getReturnedType()))
          functionMap.put(funct.getReplacementString(), funct.getReturnedType());
    }
    
    // When the text before the prefix names a provider variable exactly, that variable's own
    // method proposals are offered.
    String typePart = DocumentHelper.getTypePart(doc, ctx.start);
    
    if(typePart != null) {
        for (VariableProposal var : proposalProvider.getVariableProposals()) {
        if(var.getReplacementString().equals(typePart)) {
            for (MethodProposal mp : var.getMethodProposals()) {
            if(mp.matchPrefix(ctx.prefix)) {
                functionsAndMethods.add(mp);
            }
            }
        }
        }
    }
    
    // Any exception or error in this block ends the classpath-based work. Proposals already added
    // to result stay, the constructor early return cannot happen, and control falls through to
    // append inner proposals and methods.
    try {
      if(scriptHelper != null) {
          ClasspathHelper cph = new ClasspathHelper(classpathInfo);
          Set<String> imports = new HashSet<String>(scriptHelper.getImports());
          imports.addAll(classpathInfo.getImpliedImports());
          
          // Subclass hook for extra imports. It runs before the imports are used for type, class
          // and constructor resolution.
          addExternalImports(imports, scriptHelper, doc, ctx);
          
          if(typePart != null) {
              String fullTypeName = typePart;
              
              // This builds a dotted name to complete. For example, typePart "java.util" with '.'
              // before prefix "Li" gives "java.util.Li". With start 10, pStart is 10 - 9 - 1 = 0,
              // so package proposals replace all 12 characters from offset 0, while class
              // proposals replace only the prefix.
              if(!StringUtils.isBlank(fullTypeName) && doc.getChar(ctx.start -1) == '.') {
                  if (!typePart.endsWith(".")) {
                      fullTypeName += ".";
                  }
              }
              
              fullTypeName +=  ctx.prefix;
              
              if(!StringUtils.isBlank(fullTypeName)) {
                  PackageHelper packageHelper =  new PackageHelper(fullTypeName, cph);
                  int pStart = ctx.start - typePart.length() - 1;
                  
                  for (PackageProposal pp :packageHelper.getPackagesProposals()) {
                  result.add(pp.configure(pStart, fullTypeName.length(), ctx.indentString, doc));
                  }
                  for (ClassProposal cp :packageHelper.getClassProposals()) {
                  if(cp.matchPrefix(ctx.prefix))
                      result.add(cp.configure(ctx.start, ctx.prefix.length(), ctx.indentString, doc));
                  }
              }
              
            // Evaluates the expression ending at the character before the prefix. Static methods
            // are always offered, and instance methods only when that expression denotes an
            // instance rather than a type.
            GroovyExpressionHelper exprHelper = new GroovyExpressionHelper(doc, ctx.start - 1, functionMap, typedVars, imports, cph);
            ClassHelper ch = exprHelper.getClassHelper();
            
            if(ch != null && ch.getType() != null) {
                for (MethodProposal mp : ch.getClassProposal().getMethodProposals()) {
                if(mp.matchPrefix(ctx.prefix) && (mp.isStatic() || ! exprHelper.isStatic()))  {
                    mp.setClasspathHelper(cph);
                    functionsAndMethods.add(mp);
                }
                }
            }
            }
            
          // Imported short names are offered only outside member access, and only when no type
          // part precedes the prefix or that type part is a single non-identifier character.
          // Matching is case-insensitive. For example, "java.util.List" gives "List", which
          // matches prefix "li". Wildcard imports ending in "*" are skipped.
          if(!isMemberAccess && (typePart == null || typePart.length() == 1 && !Character.isJavaIdentifierPart(typePart.charAt(0)))) {
              for(Iterator<String> iter = imports.iterator(); iter.hasNext();) {
              String importedClass = iter.next();
              String shortClassName = StringUtils.substringAfterLast(importedClass, ".");
              if(!shortClassName.equals("*") && !StringUtils.isBlank(shortClassName)) {
                  if(shortClassName.toUpperCase().startsWith(ctx.prefix.toUpperCase())) {
                  ClassProposal cp = new ClassHelper(importedClass, imports, cph).getClassProposal(); 
                  if(cp != null) {
                      result.add(cp.configure(ctx.start, ctx.prefix.length(), ctx.indentString, doc));
                  }
                  }
              }
              }
          }
          
          // Right after '(' the type before it is resolved and its constructors are offered. Each
          // replaces the prefix plus the parenthesis itself, starting at start - 1 with length
          // prefix.length() + 1. When any constructors are found, they are returned alone and all
          // other proposals are dropped.
          if(doc.getChar(ctx.start - 1) == '(') {
          typePart = DocumentHelper.getTypePart(doc, ctx.start - 1);
          String typeName = DocumentHelper.getLastWord(doc, ctx.start -1);
          if(!StringUtils.isBlank(typeName) && !typePart.equals(typeName)) {
              typePart += "." + typeName;
          }
          ClassProposal cp = new ClassHelper(typePart, imports, cph).getClassProposal();
          List<ICompletionProposal> constructors = new ArrayList<ICompletionProposal>();
          if(cp != null)
              for (MethodProposal constr : cp.getConstructors()) {
                  constructors.add(constr.configure(ctx.start - 1, 
                          ctx.prefix.length() + 1, ctx.indentString, doc));
              }
          if(!constructors.isEmpty()) { 
              return constructors;
          }
          }
      }
    } catch( Throwable t) {
        //do nothing...null typehelper or classpath helper 
    }
        
    // Inner proposals are already configured, while function and method proposals are configured
    // just before being added. Both follow the variable, package and class entries in result.
    Collections.sort(innerProposals);
    result.addAll(innerProposals);
    
    Collections.sort(functionsAndMethods);
    for (Iterator<IProposal> iterator = functionsAndMethods.iterator(); iterator.hasNext();) {
      IProposal prop = iterator.next();
      result.add(prop.configure(ctx.start, ctx.prefix.length(), ctx.indentString, doc));
    }
    
    return result;
  }
  
  /**
   * Searches the whole classpath by prefix and wraps each class in an ImportProposalProxy built
   * with the helper and implied imports. It yields nothing while scriptHelper is null.
   */
  private List<ICompletionProposal> getClassProposals(IDocument doc, CompletionContext ctx) throws BadLocationException {
    List<ICompletionProposal> result = new ArrayList<ICompletionProposal>();
    if(initScriptHelper) {
        scriptHelper = DocumentHelper.getScriptHelper(doc, ctx.start, proposalProvider, isPureScript);
    }
    Set<String> impliedImports = classpathInfo != null ? classpathInfo.getImpliedImports() : new HashSet<String>();
    
    if(scriptHelper != null) {
        List<ClassProposal>cps = new ClasspathHelper(classpathInfo).getClassProposals(ctx.prefix);
        for (ClassProposal cp : cps) {
            cp.configure(ctx.start, ctx.prefix.length(), ctx.indentString, doc);
            ImportProposalProxy cpProxy = new ImportProposalProxy(cp, scriptHelper, impliedImports, isPureScript);
            result.add(cpProxy);
        }
    }

    return result;
  }
  
  /**
   * Empty hook for subclasses to add imports used by type and class resolution.
   */
  protected void addExternalImports(Set<String> imports, ScriptHelper scriptHelper,
			IDocument document, CompletionContext ctx) {}

  
  /**
   * Adds the variables of each library the script includes; library names that classpathInfo
   * cannot resolve are skipped. The description gets an HTML "Declared in" entry with the owner's
   * qualified name, and only type-declared variables feed typedVars.
   */
  protected void addExternalVariableProposals(List<VariableProposal> variables, Map<String, String> typedVars, 
          ScriptHelper scriptHelper, IDocument document, CompletionContext ctx) {
      if(classpathInfo != null) {
          for (String libName : scriptHelper.getIncludedLibraries()) {
              ICodeUnit library = classpathInfo.getScriptLibrary(libName);
              
              if(library != null) {
                  for (IVariable var : library.getVariables()) {
                      Image image = MFImages.PRIVATE_VARIABLE.get();
                      String descr = (var.getDescription() != null ? var.getDescription() : "Library defined variable");
                      descr += "<br><br><dt>Declared in:</dt><dd>" + var.getOwner().getQualifiedName() + "</dd>";
                      variables.add(new VariableProposal(var.getName(), var.getType(), descr, image));
                      if(var.isTypeDeclared()) {
                          typedVars.put(var.getName(), var.getType());
                      }
                  }
              }
          }
      }
  }

  
  /**
   * Library functions are flagged STATIC and PRIVATE like local functions, so they appear only
   * outside member access. Their null return type keeps them out of functionMap.
   */
  protected void addExternalFunctionProposals(List<MethodProposal> functions, ScriptHelper scriptHelper,
          IDocument document, CompletionContext ctx) {
      if(classpathInfo != null) {
          for (String libName : scriptHelper.getIncludedLibraries()) {
              ICodeUnit library = classpathInfo.getScriptLibrary(libName);
              
              if(library != null) {
                  for(IFunction fun : library.getFunctions()) {
                      String descr = "Library defined function" +
                      "<br><br><dt>Declared in:</dt><dd>" + fun.getOwner().getQualifiedName() + "</dd>";
                      
                      String value = fun.getName() + "(" + StringUtils.join(fun.getParameters(), ", ") + ")";
                      functions.add(new MethodProposal(value, null, descr, IProposal.STATIC | IProposal.PRIVATE));
                  }
              }
          }
      }
  }

  @Override
  public void assistSessionStarted(ContentAssistEvent event) {
    super.assistSessionStarted(event);
    // Forces the next computation to re-parse the document.
    initScriptHelper = true;
  }

  @Override
  public void assistSessionEnded(ContentAssistEvent event) {
    super.assistSessionEnded(event);
    // Keeps the last parsed helper for computations made outside a session.
    initScriptHelper = false;
  }
}
