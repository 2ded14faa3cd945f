/*
 * Deletes a group of model elements through the model updater of the first element's root. It
 * keeps the redo and undo operations that update returns and replays them for redo and undo.
 * Subclasses can queue extra work in handlePreUpdateInvoketion and react in the three done hooks.
 */
package com.cyderex.commons.mf.ui.commands;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.IMFOperation;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.commons.mf.operations.RedoUndoOperations;

import java.util.Collection;
import java.util.List;

import org.eclipse.swt.custom.BusyIndicator;

/**
 * La classe DeleteCommand si occupa dell'eliminazione degli elementi passati
 * come selezione.
 * 
 */
public class DeleteCommand extends AbstractMFCommand
{
	/**
	 * Must hold at least one element: the constructor and execute both read the first one.
	 */
	private final Collection<? extends IMFElement> modelElems;
	private List<IMFOperation> undoOperations;
	private List<IMFOperation> redoOperations;
	/**
	 * When false, execute, undo and redo never end the operation session.
	 */
	private final boolean enableEndOperationSession;

	public DeleteCommand( Collection<? extends IMFElement> modelElems )
	{
		this( modelElems , true );
	}

	public DeleteCommand( Collection<? extends IMFElement> modelElems , boolean enableEndOperationSession )
	{
		super( modelElems.iterator( ).next( ) );
		setLabel( "Delete" ); //$NON-NLS-1$
		this.modelElems = modelElems;
		this.enableEndOperationSession = enableEndOperationSession;
	}

	public final void execute( )
	{
		final IMFElement firstModelElem = modelElems.iterator( ).next( );
		// A first element without a root ends execute with nothing recorded, so undo and redo stay
		// no-ops.
		if ( firstModelElem.getRootElement( ) == null )
		{
			return;
		}

		BusyIndicator.showWhile( null , new Runnable( )
		{
			public void run( )
			{
				MFUpdater updater = firstModelElem.getRootElement( ).getModelUpdater( );
				MFUpdater.MFUpdaterDebugInfo debugInfo = MFUpdater.MFUpdaterDebugInfo.get( );
				updater.prepareToDelete( modelElems , this.getClass( ) , debugInfo );
				// The hook runs after the elements are prepared for deletion and before update, so
				// anything it prepares lands in the same redo and undo lists.
				handlePreUpdateInvoketion( modelElems , updater , debugInfo );
				RedoUndoOperations undoRedoOperations = updater.update( false );
				DeleteCommand.this.redoOperations = undoRedoOperations.getRedoOperations( );
				DeleteCommand.this.undoOperations = undoRedoOperations.getUndoOperations( );

				if ( enableEndOperationSession )
				{
					endOperationSession( );
				}
				handleExecuteDone( );
			}
		} );
	}

	protected void handlePreUpdateInvoketion( Collection<? extends IMFElement> modelElems ,
			MFUpdater updater , MFUpdater.MFUpdaterDebugInfo debugInfo )
	{
	}

	public final void undo( )
	{
		// Null until execute has run past its root check.
		if ( undoOperations != null )
		{
			executeOperations( undoOperations );
			if ( enableEndOperationSession )
			{
				endOperationSession( );
			}

			handleUndoDone( );
		}
	}

	public final void redo( )
	{
		if ( redoOperations != null )
		{
			executeOperations( redoOperations );
			if ( enableEndOperationSession )
			{
				endOperationSession( );
			}

			handleRedoDone( );
		}
	}

	protected void handleExecuteDone( )
	{
	}

	protected void handleUndoDone( )
	{
	}

	protected void handleRedoDone( )
	{
	}

}
