package com.cyderex.commons.mf.ui.editors;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.commands.UpdateTextPropertyCommand;

import org.eclipse.draw2d.IFigure;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.commands.Command;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

/**
 * A direct edit handler performing updates for nodes being represented by means
 * of input plain text-based.
 * <p>Linked by extension point instances. Update is carried out by the means of
 * generic update text model operation as available in {@link UpdateTextPropertyCommand}.
 * The direct edit handler would cope with up to single-property updates, as it happens
 * whenever property nodes are represented graphically we've not directly linked to 
 * (see {@link org.eclipse.gmf.runtime.diagram.ui.requests.DirectEditRequest})
 */

public final class TextDirectEditHandler extends AbstractTextGraphDirectEditHandler {

    /*-------------------------------------------------------------------------------------------*
     *                                                                                           *
     *                               instance methods - overrides                                *
     *                                                                                           *
     *-------------------------------------------------------------------------------------------*/
    

	/**
	 * Initializes a {@link Text} according to the default of passed model node. 
	 * 
	 * @param text the {@link Text} to be update with associated initial text.
	 * @param model the model-node whose default text is being fetched to initialize
	 * the {@link Text} elements
	 * @param parentGraphicalEditPart the graphical editor from which the direct edit
	 * request is initiated.	 
	 */
    @Override
    public void initialText(final Text text, final IMFElement model, EditPart parentGraphicalEditPart) {    	
    	// The background is copied only when the part is graphical and its figure has a color;
    	// otherwise the Text keeps its default.
    	if(parentGraphicalEditPart instanceof GraphicalEditPart) {
			IFigure figure = ((GraphicalEditPart)parentGraphicalEditPart).getFigure();
			if (figure != null) {
					Color backgroundColor = figure.getBackgroundColor();
					if (backgroundColor != null) {
							//set the figure's background color on the text, 
							//in order to match the figure's background.
							text.setBackground(backgroundColor);
					}
			}
    	}
    	// The initial content is the trimmed text value of the node, the same value getCommand
    	// compares against.
    	text.setText(getText(model));
    }

	/**
	 * Getter for the command to be executed on the model, that is executed as a means of
	 * direct-edit.
	 * A null command is returned if the text passed as a parameter is equal with the one 
	 * associated to the model-node (@see {@link #getText(IMFElement)}.
	 * 
	 * @param text the entered text
	 * @param model the model-node to be direct-edited
	 * @return the (possibly {@code null} update command to be executed
	 */
    @Override
    public Command getCommand(final String text, final IMFElement model) {  
    	//
    	// trimming on the entered text.
    	//
        final String trimmedText = text.trim();
    	// Both sides are trimmed, so a change in whitespace alone produces no command. For
    	// example, with model text "abc", entering "  abc\n" returns null.
    	if (getText(model).equals(trimmedText)) {
        	return null;
        }
		// The trimmed text is written, so leading and trailing whitespace never reaches the model.
		final Command cmd = new UpdateTextPropertyCommand(model, trimmedText, ".", null, true);
        // For example, an element with qualified name "wr:Unit" gets the label "Change wr:Unit".
        cmd.setLabel(
        		new StringBuilder()
            		.append("Change ")
            		.append(model.getQName().getQualifiedName())
            		.toString());
        return cmd;
    }

    /**
     * Gets the initial value to be placed into the cell-editor depending upon passed 
     * model-node.
     * Base implementation returns the content of children text nodes, essentially leading
     * to {@code string(.)}. 
     * 
     * @param model the model node to direct edit. 
     * @return the initial text to be displayed in the {@link Text} cell editor
     */
    public String getText(final IMFElement model) {
		// A null model gives "". string(.) joins all descendant text nodes, and the result is
		// trimmed.
		return model != null 
				? model.valueOf("string(.)").trim() 
				: "";
    }
    
    /** 
     * Always return {@code true}.
     */
    @Override
    public boolean isEnabled(final IMFElement model) {
        return true;
    }
    
	/**
	 * {@inheritDoc}
	 */
    @Override
	public boolean isAvailableForGraphicalNode() {
		return true;
	}
	
	/**
	 * Always {@code false}.
	 */
    @Override
	public boolean isAvailableForTreeNode() {
		return false;
	}

    /*-------------------------------------------------------------------------------------------*
     *                                                                                           *
     *                                       cell-editors                                        *
     *                                                                                           *
     *-------------------------------------------------------------------------------------------*/

    @Override
	public final Class<? extends TextGraphCellEditor> getTextGraphCellEditorClass() {
    	return TextDirectCellEditor.class;
    }
    
    /*-------------------------------------------------------------------------------------------*
	 *																							 *
	 *    								  inner class(es)				 			 			 * 
	 *																							 *
	 *-------------------------------------------------------------------------------------------*/
    
    /**
     * Text-based implementation of a {@link CellEditor}.
     */
    public static final class TextDirectCellEditor extends TextGraphCellEditor {
        
    	public TextDirectCellEditor(Composite composite) {
    		// A multi-line editor, so the status line hint tells the user to press Ctrl+Enter to
    		// finish.
    		super(composite, SWT.MULTI);
    	}

    	@Override
    	public void activate() {
    		super.activate();
    		// The hint is shown only while the editor is active.
    		MFMultiEditor.setStatusLineMessage("Press Ctrl+Enter to end");
    	}

		@Override
		public void deactivate() {
			super.deactivate();
			// The hint is cleared on deactivation so it does not outlive the edit.
			MFMultiEditor.setStatusLineMessage("");
		}
    }
}
