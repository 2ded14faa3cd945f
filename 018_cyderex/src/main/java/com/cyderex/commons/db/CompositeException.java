/*
 * Holds several throwables under one message: the constructor copies a given list, add appends
 * more, and getExceptions hands out a read-only view of them.
 */
package com.cyderex.commons.db;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.collections.ListUtils;

public class CompositeException extends Exception
{
	private static final long serialVersionUID = 8955808138821599761L;

	private List exceptions = new ArrayList();
	
	public CompositeException(String message)
	{
		this(message, null);
	}
	
	public CompositeException(String message, List exceptions)
	{
		super(message);
		if(exceptions != null)
		{
			this.exceptions.addAll(exceptions);
		}
	}

	public void add(Throwable t)
	{
		exceptions.add(t);
	}

	public List getExceptions()
	{
		return ListUtils.unmodifiableList(exceptions);
	}
	
	/**
	 * Prints this exception's toString and a blank line, then each collected trace followed by a
	 * blank line; its own stack frames are left out.
	 */
	public void printStackTrace(PrintStream s)
	{
		s.println(this);
		s.println();
		for(Iterator i = exceptions.iterator(); i.hasNext(); )
		{
			((Throwable)i.next()).printStackTrace(s);
			s.println();
		}
	}
}
