/*
 * Builds a completion entry for a method. The constructor turns a signature string into a
 * replacement pattern with marked parameter names, and it appends the simple return type to the
 * display label. The image is worked out from the style bits the first time it is asked for. The
 * Javadoc lookup tries the method itself first. It then falls back to methods with the same name
 * and parameter types in superclasses, and then in directly implemented interfaces. Those types
 * are resolved through a ClasspathHelper, which must be supplied with setClasspathHelper before
 * that fallback can find anything.
 */
package com.cyderex.commons.mf.ui.editors.script.assistant;

import com.cyderex.commons.mf.ui.editors.script.helpers.ClasspathHelper;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jdt.core.IMember;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.Signature;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.link.LinkedModeUI;
import org.eclipse.swt.graphics.Image;

/**
 * Proposal relative to a method.
 */
public class MethodProposal extends AbstractJavaProposal {

    protected int selectionRegion;
    protected boolean isStatic = false;
    protected String returnedType;
    protected int style;
    private ClasspathHelper cpHelper;

    /**
     * Creates a new instance.
     * 
     * @param function - the full method signature
     * @param returnedType - the return type of the method
     * @param descr - the description
     * @param style - the style bitmask
     */
    public MethodProposal(String function, String returnedType, String descr, int style) {
        displayString = function;
        proposalInfo = descr;
        this.returnedType = returnedType;
        this.style = style;
        // The method counts as static when either of the two tested bits of style is set.
        isStatic = (style & 0x10) != 0 || (style & 0x40) != 0;
        setReplacementPattern(computeReplacementString(function));
        // Only a non-blank return type is shown, reduced to its simple name. For example, "get(int
        // index)" with "java.lang.Object" is labelled "get(int index) : Object".
        if (!StringUtils.isBlank(returnedType)) {
            displayString += " : " + getSimpleType(returnedType);
        }
    }

    private String computeReplacementString(String functionCall) {
        int bracketIndex = StringUtils.indexOfAny(functionCall, new char[] { '{', '(' });
        if (bracketIndex == -1) {
            return functionCall;
        }
        // A "{" anywhere in the signature makes braces the bracket pair. A signature without
        // brackets, or whose open bracket occurs more than once, is returned unchanged.
        String openBracket = functionCall.indexOf("{") != -1 ? "{" : "(";
        if (StringUtils.countMatches(functionCall, openBracket) > 1) {
            return functionCall;
        }
        String closeBracket = functionCall.indexOf("}") != -1 ? "}" : ")";
        String label = StringUtils.substring(functionCall, 0, bracketIndex);
        label = label + openBracket;
        // For "foo()" the parameter text is empty, so the split gives no parameters and the result
        // is "foo()".
        String[] params =
            StringUtils
                .split(StringUtils.substringBetween(functionCall, openBracket, closeBracket), ",");
        for (int i = 0; i < params.length; i++) {
            params[i] = params[i].trim();
            if (params[i].indexOf(" ") != -1) {
                params[i] = StringUtils.substringAfter(params[i], " ");
            }
            params[i] = "@@" + params[i] + "@@";
        }
        label = label + StringUtils.join(params, ", ");
        label = label + closeBracket;
        return label;
    }

    private String getSimpleType(String type) {
        return Signature.getSimpleName(type);
    }

    /**
     * The image is computed from style on the first call and kept in the inherited image field, so
     * later calls reuse it.
     */
    public Image getImage() {
        if (image == null) {
            image = getMethodImage(style);
        }
        return image;
    }

    protected int getSelectionRegion() {
        return selectionRegion;
    }

    /**
     * Returns <code>true</code> if function is static.
     */
    public boolean isStatic() {
        return isStatic;
    }

    public String getReturnedType() {
        return returnedType;
    }

    public void setClasspathHelper(ClasspathHelper cpHelper) {
        this.cpHelper = cpHelper;
    }

    /**
     * Returns the Javadoc of the member, falling back to the description
     * inherited from super types when the method has none.
     */
    public String getJavaDoc(IMember member) {
        // The member's own Javadoc is tried first, through the superclass implementation.
        String descr = super.getJavaDoc(member);
        // Only methods get the inherited-description fallback. Any failure there is swallowed, so
        // the blank description is returned.
        if (StringUtils.isBlank(descr) && member instanceof IMethod) {
            try {
                IMethod method = (IMethod) member;
                descr = getMethodDescription(method);
            } catch (Throwable t) {
                // do nothing
            }
        }
        return descr;
    }

    /**
     * Linked-mode editing of the inserted parameters uses an exit policy built for the ')'
     * character.
     */
    protected LinkedModeUI.IExitPolicy getLinkedModeExitPolicy(IDocument document) {
        return new CharacterExitPolicy(')');
    }

    private String getMethodDescription(IMethod method) throws Throwable {

        // Without a ClasspathHelper no supertype can be resolved, so there is no inherited
        // description.
        if (cpHelper == null) {
            return null;
        }

        IType declaringType = method.getDeclaringType();
        try {
            // Walks up the superclass chain by name and returns the first non-blank Javadoc. The
            // walk ends when getType returns null. Any exception in this walk is swallowed, and
            // the search moves on to the interfaces.
            IType superType = cpHelper.getType(declaringType.getSuperclassName());
            while (superType != null) {
                IMethod superMethod = superType.getMethod(method.getElementName(), method.getParameterTypes());
                if (superMethod != null) {
                    String descr = super.getJavaDoc(superMethod);
                    if (!StringUtils.isBlank(descr)) {
                        return descr;
                    }
                }
                superType = cpHelper.getType(superType.getSuperclassName());
            }
        } catch (Throwable t) {
            // do nothing
        }

        // Only the interfaces named directly by the declaring type are checked, not their own
        // super interfaces. Exceptions here are not caught locally; they reach the catch in
        // getJavaDoc.
        String interfaces[] = declaringType.getSuperInterfaceNames();
        for (int i = 0; i < interfaces.length; i++) {
            IType intfType = cpHelper.getType(interfaces[i]);
            IMethod intfMethod = intfType.getMethod(method.getElementName(), method.getParameterTypes());
            if (intfMethod != null) {
                String descr = super.getJavaDoc(intfMethod);
                if (!StringUtils.isBlank(descr)) {
                    return descr;
                }
            }

        }
        // No supertype gave any text.
        return null;
    }

}
