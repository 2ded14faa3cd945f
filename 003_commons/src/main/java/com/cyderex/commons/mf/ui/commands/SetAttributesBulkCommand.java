/*
 * Changes any number of attributes, possibly on different elements, as one update command. The
 * constructor copies and checks the change entries, isChanging reports whether any entry differs
 * from the model's current value, and internalExecute queues only the differing entries on the
 * updater. ChangeInfo carries one element, attribute name and new value, with a null value stored
 * as an empty string.
 */
package com.cyderex.commons.mf.ui.commands;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.operations.MFUpdater;

import java.util.Collection;
import java.util.HashSet;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.Assert;
import org.eclipse.gef.EditPartViewer;

public class SetAttributesBulkCommand extends AbstractUpdaterCommand {

	/**
	 * A private copy of the caller's entries, so later changes to the caller's collection have no
	 * effect.
	 */
	private final Collection<SetAttributesBulkCommand.ChangeInfo> changeInfo;

	/**
	 * 
	 * @param mainElement optional. If not set the rootElement is used
	 * @param rootElement mandatory
	 * @param changeInfo
	 * @param viewer
	 */
	public SetAttributesBulkCommand(final IMFRootElement rootElement, final IMFElement mainElement, final Collection<ChangeInfo> changeInfo, final EditPartViewer viewer) {
		// The command is bound to the main element when given, otherwise to the root element.
		super(mainElement != null ? mainElement : rootElement, viewer);
		// A null collection gives an empty set, which makes isChanging return false.
		this.changeInfo = changeInfo != null ? new HashSet<SetAttributesBulkCommand.ChangeInfo>(changeInfo) : new HashSet<SetAttributesBulkCommand.ChangeInfo>();		
		for (final ChangeInfo info : this.changeInfo) {
			// Each entry must name an element and a non-blank attribute, otherwise Eclipse's
			// Assert throws at construction time.
			Assert.isTrue(info.isValid());
		}
	}
	
	public SetAttributesBulkCommand(final IMFElement mainElement, final Collection<ChangeInfo> changeInfo, final EditPartViewer viewer) {
		// mainElement must not be null here, since its root element is read before the other
		// constructor runs.
		this(mainElement.getRootElement(), mainElement, changeInfo, viewer);
	}
	
	@Override
	protected final boolean isChanging(IMFElement modelElem) {
		for (final ChangeInfo info : changeInfo) {
			if (info.hasChanges()) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected final void internalExecute(final IMFElement modelElem, final MFUpdater updater, final MFUpdater.MFUpdaterDebugInfo debugInfo) {		
		for (final ChangeInfo info : changeInfo) {
			if (info.hasChanges()) {
				// Entries whose value already matches are skipped, so no needless set operation is
				// recorded; an entry may target an element other than the main one.
				updater.prepareToSetAttribute(info.element, info.attributeName, info.newAttributeValue, getClass(), debugInfo);
			}
		}
	}

	public final static class ChangeInfo {
		public final IMFElement element;
		public final String attributeName;
		public final String newAttributeValue;
		public ChangeInfo(final IMFElement element, final String attributeName, final String newAttributeValue) {
			this.element = element;
			this.attributeName = attributeName;
			// Null becomes "", so hasChanges compares two strings; for example a current value of
			// "" and a requested null count as no change.
			this.newAttributeValue = StringUtils.defaultString(newAttributeValue);
		}
		private final boolean hasChanges() {
			// The current value is read with an "@name" attribute path, for example "@x" for
			// attribute x.
			final String oldValue = element.valueOf("@" + attributeName);
			return !oldValue.equals(newAttributeValue);
		}
		/**
		 * An entry is valid only with a non-null element and a non-blank attribute name.
		 */
		public final boolean isValid() {
			if (element == null) {
				return false;
			}
			if (StringUtils.isBlank(attributeName)) {
				return false;
			}
			return true;
		}
	}
	
}
