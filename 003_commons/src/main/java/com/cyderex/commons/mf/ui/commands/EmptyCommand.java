/*
 * A GEF command that changes nothing and only writes a trace line to standard output on creation,
 * execute, undo and redo.
 */
package com.cyderex.commons.mf.ui.commands;

import org.eclipse.gef.commands.Command;

public class EmptyCommand extends Command
{

	public EmptyCommand( String label )
	{
		super( label );
		System.out.println( this + ".new()" );
	}
	
	@Override
	public void execute( )
	{
		System.out.println( this + ".execute()" );
	}

	@Override
	public void undo( )
	{
		System.out.println( this + ".undo()" );
	}
	
	@Override
	public void redo( )
	{
		System.out.println( this + ".redo()" );
	}
	
	@Override
	public String toString( )
	{
		// Gives trace lines such as EmptyCommand[Delete].execute().
		return EmptyCommand.class.getSimpleName( ) + "[" + getLabel() + "]";
	}
}
