/*
 * Describes a variable offered by completion: it inserts the variable name, shows its type beside
 * it and collects the method proposals that callers add.
 */
package com.cyderex.commons.mf.ui.editors.script.assistant;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jdt.core.Signature;
import org.eclipse.swt.graphics.Image;

public class VariableProposal extends AbstractProposal {

    private String type;
    private List<MethodProposal> methodProposals;
    
    public VariableProposal(String varName, String varType, String descr, Image image) {
        this.methodProposals = new ArrayList<MethodProposal>();
        this.displayString = varName;
        this.proposalInfo = descr;
        setReplacementPattern(varName);
        this.type = varType;
        this.image = image;
        // A non-blank type appends its simple name to the shown text, so "items" of type
        // java.util.List displays as "items : List".
        if (!StringUtils.isBlank(varType)) {
            this.displayString += " : " + Signature.getSimpleName(varType); 
        }
    }

    public List<MethodProposal> getMethodProposals() {
        return methodProposals;
    }   
    
    public void addMethodProposal(MethodProposal methodProposal){
    	this.methodProposals.add(methodProposal);
    }
    
    public String getType() {
        return type;
    }
    
}
