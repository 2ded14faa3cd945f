/*
 * Listens to model updates and, after a batch that deletes elements or sets gr:x or gr:y, compacts
 * the affected containers in every graph editor of the multi-editor. Prepare calls collect each
 * touched element and all its ancestors. updated looks up their edit parts, processes them deepest
 * first, and shifts each container's children toward the top left and the container itself by the
 * same amount the other way. It then adds the resulting redo and undo operations to the batch;
 * shifts are executed as they are recorded.
 */
package com.cyderex.commons.mf.ui.commands;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.gef.EditParts;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.commons.mf.operations.RedoUndoOperations;
import com.cyderex.commons.mf.operations.SetAttributeMFOperation;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.editors.IMFGraphNodeConfig;
import com.cyderex.commons.mf.ui.editors.IMFSelectionHandler;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;
import com.cyderex.commons.mf.ui.editors.MFScrollingGraphicalViewer;
import com.cyderex.commons.mf.ui.editpolicies.DefaultXYLayoutEditPolicy;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.RootEditPart;

public final class GraphPostUpdater implements MFUpdater.IMFUpdaterListener
{
	// Orders edit parts from the deepest to the shallowest
	private static final Comparator<GraphicalEditPart> GR_EDIT_PARTS_COMPARATOR = new Comparator<GraphicalEditPart>( )
	{
		public int compare( GraphicalEditPart gr1 , GraphicalEditPart gr2 )
		{
			// Depth counts parents up to the root edit part, which is 0; a part at depth 2
			// compares at -(2-1) = -1 against a depth-1 part, so it sorts first.
			return -( computeDeep( gr1 ) - computeDeep( gr2 ) );
		}

		private final int computeDeep( EditPart editPart )
		{
			if ( editPart == null )
			{
				return 0;
			}
			if ( editPart instanceof RootEditPart )
			{
				return 0;
			}
			return computeDeep( editPart.getParent( ) ) + 1;
		}
	};

	private final MFMultiEditor fMultiEditor;
	private long startTime;
	/**
	 * Null between batches; register creates it on the first prepare call and updated resets it in
	 * finally.
	 */
	private Collection<IMFElement> graphElementsToUpdate;

	public GraphPostUpdater( MFMultiEditor multiEditor )
	{
		fMultiEditor = multiEditor;
		
		Preconditions.checkNotNull( fMultiEditor );
	}

	/**
	 * Returns the element and its ancestor chain, stopping at a null parent or an element already
	 * in the set, or null for a null or detached element.
	 */
	protected static Collection<IMFElement> computeGraphElementsToUpdate( IMFElement model )
	{
		if ( model == null || model.getRootElement( ) == null )
		{
			return null;
		}
		Collection<IMFElement> grElements = Sets.newHashSet( );
		IMFElement parent = model;
		while ( parent != null && !grElements.contains( parent ) )
		{
			grElements.add( parent );
			parent = parent.getParentElement( );
		}
		return grElements;
	}

	/**
	 * Only elements sharing the root of the first attached element are used, and elements without
	 * an edit part in this viewer are skipped. If any found edit part cannot be relocated to the
	 * top left, the whole viewer is left untouched and null is returned.
	 */
	private static final RedoUndoOperations update( Collection<IMFElement> graphElementsToUpdate , MFScrollingGraphicalViewer viewer )
	{
		if ( graphElementsToUpdate == null || graphElementsToUpdate.isEmpty( ) || viewer == null )
		{
			return null;
		}
		Map< Object , GraphicalEditPart > editPartReg = EditParts.getEditPartRegistry( viewer );
		IMFSelectionHandler selectionHandler = viewer.getGraphEditor( ).getSelectionHandler( );

		IMFRootElement rootElem = null;
		List<GraphicalEditPart> grEditParts = Lists.newArrayList( );
		for ( IMFElement elem : graphElementsToUpdate )
		{
			try
			{
				IMFRootElement rootElem2 = elem.getRootElement( );
				if ( rootElem2 == null )
				{
					continue;
				}
				if ( rootElem == null )
				{
					rootElem = rootElem2;
				}
				else if ( rootElem != rootElem2 )
				{
					continue;
				}

				GraphicalEditPart editPart = editPartReg.get( elem );
				if ( editPart == null )
				{
					continue;
				}
				if ( !selectionHandler.canBeRelocatedToTopLeftPoint( editPart ) )
				{
					return null;
				}
				else
				{
					grEditParts.add( editPart );
				}
			}
			catch ( Throwable e )
			{
				Logs.logError( e , null , MFUIPlugin.getDefault( ).getBundle( ) );
			}
		}
		if ( grEditParts.isEmpty( ) )
		{
			return null;
		}
		// Deepest first, so an outer container reads child coordinates already changed by
		// compacting the inner containers.
		Collections.sort( grEditParts , GraphPostUpdater.GR_EDIT_PARTS_COMPARATOR );

		RedoUndoOperations operations = new RedoUndoOperations( );
		for ( GraphicalEditPart editPart : grEditParts )
		{
			RedoUndoOperations postOperations = update( editPart );
			operations.addAll( postOperations );
		}
		return operations;
	}

	/**
	 * Yields null unless the part has a DefaultXYLayoutEditPolicy in the layout role, its model is
	 * an IMFElement, and the node config names both coordinate attributes; any exception is logged
	 * and also gives null.
	 */
	private static final LayoutPolicyInfo getLayoutPolicyInfo( GraphicalEditPart editPart )
	{
		try
		{
			EditPolicy editPolicy = editPart.getEditPolicy( EditPolicy.LAYOUT_ROLE );
			if ( !( editPolicy instanceof DefaultXYLayoutEditPolicy ) )
			{
				return null;
			}

			if ( !( editPart.getModel( ) instanceof IMFElement ) )
			{
				return null;
			}
			final IMFElement elem = (IMFElement) editPart.getModel( );

			final DefaultXYLayoutEditPolicy layoutPolicy = (DefaultXYLayoutEditPolicy) editPolicy;

			IMFGraphNodeConfig graphNodeConfig = layoutPolicy.getNodeConfig( elem );
			if(graphNodeConfig==null) {
				return null;
			}
			String xAttrName = graphNodeConfig.getXQName( );
			String yAttrName = graphNodeConfig.getYQName( );
			if ( Strings.isNullOrEmpty( xAttrName ) || Strings.isNullOrEmpty( yAttrName ) )
			{
				return null;
			}
			return new LayoutPolicyInfo( layoutPolicy.getStartingMinX( ) , layoutPolicy.getStartingMinY( ) , xAttrName , yAttrName );
		}
		catch ( Throwable e )
		{
			Logs.logError( e , null , MFUIPlugin.getDefault( ).getBundle( ) );
			return null;
		}
	}

	
	private static final class LayoutPolicyInfo {
		final int startingMinY;
		final int startingMinX;
		final String xAttrName;
		final String yAttrName;
		private LayoutPolicyInfo(int startingMinX, int startingMinY, String xAttrName, String yAttrName) {
			this.startingMinX = startingMinX;
			this.startingMinY = startingMinY;
			this.xAttrName = xAttrName;
			this.yAttrName = yAttrName;
		}
	}
	
	/**
	 * The shift per axis is the smallest of the policy's starting minimum and every child's
	 * coordinate, subtracted from each child and added to the container. E.g. starting minimum 100
	 * and children x 50 and 35 give minX 35: children move to 15 and 0, and the container's x
	 * grows by 35. A starting minimum of 20 caps the shift at 20.
	 */
	private static final RedoUndoOperations update( GraphicalEditPart editPart )
	{
		if ( editPart == null )
		{
			return null;
		}

		List<?> children = editPart.getChildren( );
		if ( children == null || children.isEmpty( ) )
		{
			return null;
		}
		
		LayoutPolicyInfo layoutPolicyInfo = getLayoutPolicyInfo( editPart );
		if ( layoutPolicyInfo == null )
		{
			return null;
		}

		int minX = layoutPolicyInfo.startingMinX;
		int minY = layoutPolicyInfo.startingMinY;

		Collection<IMFElement> models = Lists.newArrayList( );
		for ( Object child : children )
		{
			// Once both minima are 0 or below no axis can shift, so the container is left as it
			// is.
			if ( minX <= 0 && minY <= 0 )
			{
				return null;
			}
			if ( !( child instanceof GraphicalEditPart ) )
			{
				continue;
			}
			GraphicalEditPart grChild = (GraphicalEditPart) child;
			if ( !( grChild.getModel( ) instanceof IMFElement ) )
			{
				continue;
			}

			IMFElement modelChild = (IMFElement) grChild.getModel( );
			if ( modelChild.getRootElement( ) == null )
			{
				continue;
			}

			try
			{
				// A missing attribute counts as 0 and so rules out any shift on that axis; a
				// non-numeric value skips the child, which then is not moved.
				minX = Math.min( minX , Integer.parseInt( StringUtils.defaultIfEmpty( modelChild.valueOf( '@' + layoutPolicyInfo.xAttrName ) , "0" ) ) );
				minY = Math.min( minY , Integer.parseInt( StringUtils.defaultIfEmpty( modelChild.valueOf( '@' + layoutPolicyInfo.yAttrName ) , "0" ) ) );
			}
			catch ( NumberFormatException e )
			{
				continue;
			}
			models.add( modelChild );
		}
		
		RedoUndoOperations operations = new RedoUndoOperations( );
		boolean translatedChildren = false;
		for ( IMFElement model : models )
		{
			try
			{
				translatedChildren |= translateChildModel( operations , model , layoutPolicyInfo.xAttrName , minX , false );
				translatedChildren |= translateChildModel( operations , model , layoutPolicyInfo.yAttrName , minY , false );
			}
			catch ( Throwable e )
			{
				Logs.logError( e , null , MFUIPlugin.getDefault( ).getBundle( ) );
			}
		}

		// The container moves only when at least one child did.
		if ( !translatedChildren )
		{
			return null;
		}

		IMFElement model = (IMFElement) editPart.getModel( );
		try
		{
			translatedChildren |= translateChildModel( operations , model , layoutPolicyInfo.xAttrName , minX , true );
			translatedChildren |= translateChildModel( operations , model , layoutPolicyInfo.yAttrName , minY , true );
		}
		catch ( Throwable e )
		{
			Logs.logError( e , null , MFUIPlugin.getDefault( ).getBundle( ) );
		}
		return operations;
	}

	/**
	 * Shifts the given coordinate attribute by min (added or subtracted), executing the change
	 * and recording the redo and undo operations.
	 */
	private static boolean translateChildModel( RedoUndoOperations operations , IMFElement model , String attrName , int min , boolean adding )
	{
		// A min of 0 or less means no shift; an empty attribute also leaves the model alone.
		if ( min <= 0 || model == null )
		{
			return false;
		}

		java.lang.String value;
		IMFRootElement rootElement = model.getRootElement( );
		Preconditions.checkNotNull(rootElement);
		value = model.valueOf( '@' + attrName );
		if ( Strings.isNullOrEmpty( value ) )
		{
			return false;
		}

		// E.g. value 50 and min 35 give 15 when subtracting and 85 when adding; a non-numeric
		// value throws NumberFormatException to the caller, which logs it.
		final String newValue = Integer.toString( Integer.parseInt( value ) + ( adding ? 1 : -1 ) * min );
		if ( value.equals( newValue ) )
		{
			return false;
		}

		SetAttributeMFOperation op = new SetAttributeMFOperation( model , attrName , newValue , rootElement );
		// The change is applied now, and the undo operation restores the value read before it.
		op.execute( );
		operations.addRedoOperation( op );
		operations.addUndoOperation( new SetAttributeMFOperation( model , attrName , value , rootElement ) );
		return true;
	}

	/**
	 * Only gr:x and gr:y changes register the element; other attributes never start compaction.
	 */
	public void prepareToSetAttribute( IMFElement modelElement , String name , String value )
	{
		if ( "gr:x".equals( name ) || "gr:y".equals( name ) )
		{
			register( modelElement );
		}
	}

	public void prepareToDelete( IMFElement modelElement )
	{
		register( modelElement );
	}

	private void register( IMFElement modelElement )
	{
		// The first registration of a batch creates the set and records the start time.
		if ( graphElementsToUpdate == null )
		{
			graphElementsToUpdate = Sets.newHashSet( );
			this.startTime = System.currentTimeMillis( );
		}
		Collection<IMFElement> grElements = computeGraphElementsToUpdate( modelElement );
		if ( grElements != null )
		{
			graphElementsToUpdate.addAll( grElements );
		}
	}

	public void updated( RedoUndoOperations operations )
	{
		if ( graphElementsToUpdate == null )
		{
			return;
		}
		try
		{
			if ( graphElementsToUpdate.isEmpty( ) )
			{
				return;
			}
			// Each graph editor's viewer is compacted separately from the same collected elements,
			// and its operations join the batch passed in.
			for ( MFGraphEditor graphEditor : fMultiEditor.getGraphEditorList( ) )
			{
				RedoUndoOperations graphUndoRedoOperations = update( graphElementsToUpdate , graphEditor.getGraphicalViewer( ) );
				operations.addAll( graphUndoRedoOperations );
			}
		}
		finally
		{
			graphElementsToUpdate = null;
			if ( "".equals( "2" ) )
			{
				System.out.println( "DeltaT=" + ( System.currentTimeMillis( ) - startTime ) );
			}
		}
	}
}
