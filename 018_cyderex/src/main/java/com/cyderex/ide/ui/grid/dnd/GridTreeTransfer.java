package com.cyderex.ide.ui.grid.dnd;

import org.eclipse.gef.dnd.SimpleObjectTransfer;

/**
 * Transfer used to drag and drop a selection onto a grid.
 */
public class GridTreeTransfer extends SimpleObjectTransfer {
  
    /**
     * INSTANCE must be declared before TYPE_NAME: static fields initialise in order, and TYPE_NAME
     * reads INSTANCE.hashCode().
     */
    public static final GridTreeTransfer INSTANCE = new GridTreeTransfer();

	/**
	 * The current time and the instance hash make the registered type name distinct for each run.
	 */
	private static final String TYPE_NAME = "Grid Tree Transfer" + //$NON-NLS-1$
            System.currentTimeMillis() + ":" + INSTANCE.hashCode();//$NON-NLS-1$

	/**
	 * The type is registered once, when the class initialises.
	 */
	private static final int TYPE_ID = registerType(TYPE_NAME);
    
    /** 
     * Private constructor: this class is a singleton
     */
    private GridTreeTransfer() {
    }    

	/**
	 * @see org.eclipse.gef.dnd.SimpleObjectTransfer#getTypeIds()
	 */
	protected int[] getTypeIds() {
		return new int[] { TYPE_ID };
	}

	/**
	 * @see org.eclipse.gef.dnd.SimpleObjectTransfer#getTypeNames()
	 */
	protected String[] getTypeNames() {
		return new String[] { TYPE_NAME };
	}	
}
