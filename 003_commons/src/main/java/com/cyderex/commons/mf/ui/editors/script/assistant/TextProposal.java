/*
 * Holds a fixed proposal with a given display name, description and image, which inserts either
 * the name itself or a separate replacement pattern.
 */
package com.cyderex.commons.mf.ui.editors.script.assistant;

import org.eclipse.swt.graphics.Image;

public class TextProposal extends AbstractProposal {

    public TextProposal(String name, String descr, Image image) {
        this(name, name, descr, image);
    }

    public TextProposal(String name, String replacementPattern, String descr, Image image) {
        this.displayString = name;
        this.proposalInfo = descr;
        this.image = image;
        setReplacementPattern(replacementPattern);
    }
   
}
