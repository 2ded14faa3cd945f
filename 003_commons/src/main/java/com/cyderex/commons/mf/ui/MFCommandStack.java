package com.cyderex.commons.mf.ui;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.EventObject;
import java.util.List;
import java.util.Stack;

import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.gef.commands.CommandStackEvent;
import org.eclipse.gef.commands.CommandStackEventListener;
import org.eclipse.gef.commands.CommandStackListener;
import org.eclipse.gef.commands.CompoundCommand;

/** This is a stack of commands that can be undone and redone. Clients call {@link #execute(Command)} to push a new Command on the stack. An undo Command can then be undone by calling {@link #undo()}, and then an undone
 * Command can be redone by calling {@link #redo()}. Calling execute after undo will invalidate the previously undone Commands. */

public final class MFCommandStack extends CommandStack {
	private final List<CommandStackListener> fListeners = Lists.newArrayList();
	static final int PRE_MASK = new Integer(7);

	private final List<CommandStackEventListener> eventListeners = Lists.newArrayList();
	private final Stack<Command> redoable = new Stack<Command>();
	/**
	 * Size of the undo stack at the last save. -1 means the saved state can no longer be reached
	 * by undoing, so the stack stays dirty until the next save or flush.
	 */
	private int saveLocation = 0;
	private final Stack<Command> undoable = new Stack<Command>();
	/**
	 * A limit of 0 or less means the stack is unbounded.
	 */
	private int undoLimit = 0;
	
	MFCommandStack() {
		super();
	}
	/** Adds a CommandStackEventListener to this command stack's list of CommandStackEventListeners. The listener must not be null.
	 * 
	 * @param listener the listener to notify whenever this command stack changes */
	@Override
	public void addCommandStackEventListener(final CommandStackEventListener listener) {
		Preconditions.checkNotNull(listener);
		eventListeners.add(listener);
	}
	/** Adds a CommandStackListener to receive an event after this CommandStack state changes. The event is fired after the state has been updated. The listener must not be null.
	 * 
	 * @param listener the listener to notify whenever this command stack changes */
	@Override
	public void addCommandStackListener(final CommandStackListener listener) {
		Preconditions.checkNotNull(listener);
		fListeners.add(listener);
	}
	/** Returns <code>true</code> if calling redo will redo a Command.
	 * 
	 * @return whether this command stack is redoable */
	@Override
	public boolean canRedo() {
		return !redoable.isEmpty();
	}
	/** Returns <code>true</code> if calling undo will undo a Command.
	 * 
	 * @return <code>true</code> if this command stack is undoable */
	@Override
	public boolean canUndo() {
		if (undoable.size() == 0) {
			return false;
		}
		// An undoable command can still block undo through its own canUndo.
		return undoable.lastElement().canUndo();
	}
	/** Disposes this command stack. */
	@Override
	public void dispose() {
		// Disposes every command without notifying listeners.
		flushUndo();
		flushRedo();
	}
	/** Pushes a command onto the command stack and calls its execute() method. Calls notifyListeners().
	 * 
	 * @see org.eclipse.gef.commands.CommandStack#execute(org.eclipse.gef.commands.Command) */
	@Override
	public void execute(final Command command) {
		if (command == null || !command.canExecute()) {
			return;
		}
		flushRedo();
		notifyListeners(command, CommandStack.PRE_EXECUTE);
		// If execute() throws, the command is not pushed, but POST_EXECUTE still fires and the
		// redo stack is already gone.
		try {
			command.execute();
			if (getUndoLimit() > 0) {
				// Makes room before the push. With a limit of 3 and 3 commands, the oldest is
				// disposed, leaving 2, and the push brings it back to 3. Each removal shifts
				// saveLocation down by one, and from 0 it becomes -1.
				while (undoable.size() >= getUndoLimit()) {
					undoable.remove(0).dispose();
					if (saveLocation > -1) {
						saveLocation--;
					}
				}
			}
			if (saveLocation > undoable.size()) {
				// The save operation occurred further down in the stack than available undo operations
				saveLocation = -1;
			}
			undoable.push(command);
			notifyListeners();
		} finally {
			notifyListeners(command, CommandStack.POST_EXECUTE);
		}

	}
	/** Calls dispose() on all Commands on the undo and redo stacks. Resets the index from which Commands have been saved. Calls notifyListeners(). */
	public void flush() {
		flushRedo();
		flushUndo();
		// Reset to 0 so that the now empty stack counts as clean.
		saveLocation = 0;
		notifyListeners();
	}
	private void flushRedo() {
		while (!redoable.isEmpty()) {
			redoable.pop().dispose();
		}
	}
	private void flushUndo() {
		while (!undoable.isEmpty()) {
			undoable.pop().dispose();
		}
	}
	public Object[] getCommands() {
		// Chronological order: oldest undoable first, then redoables from the next one to redo
		// outward.
		List<Command> commands = Lists.newArrayList(undoable);
		for (int i = redoable.size() - 1; i >= 0; --i) {
			commands.add(redoable.get(i));
		}
		return commands.toArray();
	}
	/** Returns the Command that would be redone if calling redo or returns null.
	 * 
	 * @return The next command to be redone if canRedo(); return null if the redoable stack is empty. */
	@Override
	public Command getRedoCommand() {
		return redoable.isEmpty() ? null : redoable.peek();
	}
	/** Returns the Command that would be undone if calling undo or returns null.
	 * 
	 * @return the next Command to be undone; if canUndo(), else <code>null</code> if undoable stack is empty */
	@Override
	public Command getUndoCommand() {
		return undoable.isEmpty() ? null : undoable.peek();
	}
	public int getUndoLimit() {
		return undoLimit;
	}
	/** Returns <code>true</code> if the command stack state has been modified since the last save.
	 * 
	 * @return <code>true</code> if dirty */
	@Override
	public boolean isDirty() {
		if (undoable.size() != saveLocation) {
			return true;
		}
		return false;
	}
	/** Records the saved location in the command stack. Sets the index to the current undo stack location. Calls notifyListeners(); */
	@Override
	public void markSaveLocation() {
		saveLocation = undoable.size();
		notifyListeners();
	}
	/** Notifies listeners that the state of the CommandStack has changed. Creates a generic EventObject and calls commandStackChanged() on each one of the list of CommandStackListeners. The event is fired after the state has
	 * been updated. */
	@Override
	protected void notifyListeners() {
		EventObject event = new EventObject(this);
		for (int i = 0; i < fListeners.size(); i++) {
			fListeners.get(i).commandStackChanged(event);
		}
	}
	/** Notifies listeners that the stack is about to execute, undo, or redo the command, or has just done the operation. The type of event for which a listener is notified is specified by the type flag passed in. The type
	 * must be one of the PRE_EXECUTE, POST_EXECUTE, PRE_UNDO, POST_UNDO, PRE_REDO, or POST_REDO masks.
	 * 
	 * @param command the command being executed, redone, or undone
	 * @param type the type of state change which is about to occur or has just occurred */
	protected void notifyListeners(final Command command, final int type) {
		CommandStackEvent event = new CommandStackEvent(this, command, type);
		for (int i = 0; i < eventListeners.size(); i++) {
			eventListeners.get(i).stackChanged(event);
		}
	}
	/** Redoes the command on the top of the redoable stack. Fires a PRE_REDO event to each CommandStackEventListener. The redo is then executed. After the command is successfully redone, the command is pushed onto the undo
	 * stack. Finally, fires a POST_REDO event to all CommandStackEventListeners.
	 * 
	 * @see org.eclipse.gef.commands.CommandStack#redo() */
	@Override
	public void redo() {
		if (!canRedo()) {
			return;
		}
		// Popped before redo() runs, so if redo() throws, the command is on neither stack.
		Command command = redoable.pop();
		notifyListeners(command, CommandStack.PRE_REDO);
		try {
			command.redo();
			undoable.push(command);
			notifyListeners();
		} finally {
			notifyListeners(command, CommandStack.POST_REDO);
		}
	}
	/** Removes the specified listener from this command stack's list of CommandStackEvent listeners.
	 * 
	 * @param listener the listener to remove */
	@Override
	public void removeCommandStackEventListener(final CommandStackEventListener listener) {
		eventListeners.remove(listener);
	}
	/** Removes the specified listener from this CommandStack's list of CommandStackListeners.
	 * 
	 * @param listener the listener to remove */
	@Override
	public void removeCommandStackListener(final CommandStackListener listener) {
		fListeners.remove(listener);
	}
	public void setUndoLimit(final int undoLimit) {
		this.undoLimit = undoLimit;
	}
	/** Undoes the command on the top of the undoable stack. Fires a PRE_UNDO event to each CommandStackEventListener. The undo is then executed. After the command is successfully undone, the command is pushed onto the redoable
	 * stack. Finally, fires a POST_UNDO event to all CommandStackEventListeners.
	 * 
	 * @see org.eclipse.gef.commands.CommandStack#undo() */
	@Override
	public void undo() {
		// Does not check canUndo, so on an empty stack pop throws EmptyStackException. If undo()
		// throws, the command is on neither stack.
		Command command = undoable.pop();
		notifyListeners(command, CommandStack.PRE_UNDO);
		try {
			command.undo();
			redoable.push(command);
			notifyListeners();
		} finally {
			notifyListeners(command, CommandStack.POST_UNDO);
		}
	}
	/** Executes the command and merges it with the last undoable command into a single compound command. */
	public void executeAndMerge(Command command) {
		Command lastUndoCommand = getUndoCommand();
		if(lastUndoCommand==null) {
			execute(command);
			return;
		}
		if (command == null || !command.canExecute()) {
			return;
		}
		flushRedo();
		notifyListeners(command, CommandStack.PRE_EXECUTE);
		try {
			command.execute();
			if (saveLocation >= undoable.size()) {
				// The saved state is merged into the compound command and can no longer be reached
				saveLocation = -1;
			}
			Object obj=undoable.pop();
			// The executed command must not have pushed anything onto this stack. The top must
			// still be the command read before executing.
			Preconditions.checkState(obj==lastUndoCommand);
			CompoundCommand cc=new CompoundCommand();
			cc.setLabel(lastUndoCommand.getLabel());
			cc.setDebugLabel(lastUndoCommand.getDebugLabel());
			cc.add(lastUndoCommand);
			cc.add(command);
			undoable.push(cc);
			notifyListeners();
		} finally {
			notifyListeners(command, CommandStack.POST_EXECUTE);
		}

	}
	
	
}
