/*
 * A debugging aid for the Eclipse workspace. As a resource change listener it dumps each event to
 * standard output, and the static printOut writes any event or delta to a given stream. The public
 * printOut prints one header line, then the private overload recurses through the affected
 * children, adding two spaces per level. Type and kind codes become names, and unknown codes are
 * printed as numbers.
 */
package com.cyderex.commons.startup.commons.resources;

import java.io.PrintStream;

import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;

/**
 * Debug listener: prints every workspace change it is told of, with its delta tree.
 */
public class ResourceChangeListenerTester implements IResourceChangeListener {

	@Override
	public void resourceChanged(IResourceChangeEvent event) {
		// Some event types carry no delta; printOut accepts a null delta and then prints only the
		// header.
		printOut(event, event.getDelta(), System.out);
	}

	/**
	 * Prints the event type and resource (when an event is given) and then the delta, one line per
	 * changed resource, indented by depth. Either may be null.
	 */
	public static void printOut(IResourceChangeEvent event, IResourceDelta delta, PrintStream out) {
		if (event != null)
			out.println("Resource change event " + getTypeLabel(event.getType()) //$NON-NLS-1$
					+ (event.getResource() != null ? " on " + event.getResource().getFullPath() : "")); //$NON-NLS-1$ //$NON-NLS-2$
		if (delta != null)
			printOut(delta, "  ", out); //$NON-NLS-1$
	}

	private static void printOut(IResourceDelta delta, String indent, PrintStream out) {
		// Flags are shown as a hexadecimal bit mask, so the individual IResourceDelta flag bits
		// can be read off the output.
		out.println(indent + getKindLabel(delta.getKind()) + " " + delta.getFullPath() //$NON-NLS-1$
				+ " flags=0x" + Integer.toHexString(delta.getFlags())); //$NON-NLS-1$
		for (IResourceDelta child : delta.getAffectedChildren())
			printOut(child, indent + "  ", out); //$NON-NLS-1$
	}

	/**
	 * Any code not listed, including a combined value, falls back to its decimal number.
	 */
	private static String getTypeLabel(int type) {
		switch (type) {
		case IResourceChangeEvent.POST_CHANGE: return "POST_CHANGE"; //$NON-NLS-1$
		case IResourceChangeEvent.PRE_CLOSE: return "PRE_CLOSE"; //$NON-NLS-1$
		case IResourceChangeEvent.PRE_DELETE: return "PRE_DELETE"; //$NON-NLS-1$
		case IResourceChangeEvent.PRE_BUILD: return "PRE_BUILD"; //$NON-NLS-1$
		case IResourceChangeEvent.POST_BUILD: return "POST_BUILD"; //$NON-NLS-1$
		case IResourceChangeEvent.PRE_REFRESH: return "PRE_REFRESH"; //$NON-NLS-1$
		default: return String.valueOf(type);
		}
	}

	/**
	 * Kinds other than these three, such as phantom kinds, are printed as their number.
	 */
	private static String getKindLabel(int kind) {
		switch (kind) {
		case IResourceDelta.ADDED: return "ADDED"; //$NON-NLS-1$
		case IResourceDelta.REMOVED: return "REMOVED"; //$NON-NLS-1$
		case IResourceDelta.CHANGED: return "CHANGED"; //$NON-NLS-1$
		default: return String.valueOf(kind);
		}
	}
}
