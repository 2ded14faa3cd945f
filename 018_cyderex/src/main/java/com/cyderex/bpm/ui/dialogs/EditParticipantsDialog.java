/*
 * Edits the participants of a Role in a table dialog built on AbstractMultiEditDialog, with
 * EditParticipantsHelper supplying the rows. ParticipantProperty defines the five columns, each
 * wrapping a Property built once, and every callback identifies its column by reference comparison
 * against those instances. Each row passed to the callbacks is cast to
 * EditParticipantsHelper.EditParticipantInfo. Name and e-mail use text cell editors and password
 * uses a password editor shown as asterisks. Project documentation and analyst notes show only an
 * icon that reflects whether text is present, and they open comment-style editors titled with a
 * generic label.
 */
package com.cyderex.bpm.ui.dialogs;

import com.cyderex.bpm.core.roles.Role;
import com.cyderex.bpm.model.IAnalystNotes;
import com.cyderex.bpm.model.IProjectDocumentation;
import com.cyderex.bpm.ui.BPMImages;
import com.cyderex.bpm.ui.viewers.BPMElementLabelProvider;
import com.cyderex.commons.mf.ui.MFImages;
import com.cyderex.commons.mf.ui.commands.AbstractEditChildrenCommand;
import com.cyderex.commons.mf.ui.dialogs.AbstractMultiEditDialog;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;

public class EditParticipantsDialog extends AbstractMultiEditDialog {

	public enum ParticipantProperty {
		/**
		 * Arguments are index, label, width, editable and resizable; the last two columns have no
		 * label, width 4 and are not resizable, matching their icon-only content.
		 */
		NAME(0, "Username", 42, true, true), PASSWORD(1, "Password", 25, true,
				true), EMAIL(2, "E-mail", 25, true, true), PROJECT_DOCUMENTATION(
				3, null, 4, true, false), ANALYST_NOTE(4, null, 4, true, false);

		/**
		 * Built once per constant, so the == checks in the callbacks match exactly one column.
		 */
		public final AbstractMultiEditDialog.Property property;

		private ParticipantProperty(int index, String label, int width,
				boolean isEditable, boolean resizable) {
			// The constant's name, such as "NAME", becomes the property's identifier.
			property = new AbstractMultiEditDialog.Property(name(), index, label, width, isEditable,
					resizable);
		}

	}

	public EditParticipantsDialog(Shell parent, Role role) {
		// The helper is bound to the role; the second title string reads, for a role named
		// "Admin", "Admin Role".
		super(parent, new EditParticipantsHelper(role), "Participants", role
				.getName()
				+ " Role", "com.cyderex.bpm.ui.ParticipantsDialog",
				"com.cyderex.bpm.ui.AnalystNotesDialog", "participant");
	}

	protected List<AbstractMultiEditDialog.Property> createProperties() {
		List<AbstractMultiEditDialog.Property> properties = new ArrayList<AbstractMultiEditDialog.Property>();
		// Column order follows the enum declaration, which matches the indices 0 to 4.
		for (ParticipantProperty propertyDescr : ParticipantProperty.values()) {
			properties.add(propertyDescr.property);
		}
		return properties;
	}

	@Override
	protected CellEditor createCellEditor(TableViewer viewer,
			AbstractMultiEditDialog.Property property) {
		Table table = viewer.getTable();
		if (ParticipantProperty.NAME.property == property) {
			return new NameCellEditor(table);
		}
		if (ParticipantProperty.PASSWORD.property == property) {
			return new PasswordCellEditor(table);
		}
		if (ParticipantProperty.EMAIL.property == property) {
			// E-mail reuses the plain name cell editor.
			return new NameCellEditor(table);
		}
		if (ParticipantProperty.PROJECT_DOCUMENTATION.property == property) {
			// The editor title is the generic text for the project documentation type.
			return new ProjectDocumentationCellEditor(viewer, BPMElementLabelProvider
					        .getGenericText(IProjectDocumentation.class));
		}
		if (ParticipantProperty.ANALYST_NOTE.property == property) {
			return new CommentCellEditor(viewer,
					BPMElementLabelProvider.getGenericText(IAnalystNotes.class));
		}
		// A property not in ParticipantProperty gets no editor.
		return null;
	}

	@Override
	protected int getFirstEditableColumn() {
		return 0;
	}

	@Override
	protected boolean useMovingButtons() {
		return false;
	}

	@Override
	protected int getVisibleRowsCount() {
		return 12;
	}

	@Override
	public boolean canModify(AbstractEditChildrenCommand.EditChildInfo editChildInfo,
			AbstractMultiEditDialog.Property property) {
		// Every cell of every row is editable.
		return true;
	}

	@Override
	public Object getValueToModify(AbstractEditChildrenCommand.EditChildInfo editChildInfo,
			AbstractMultiEditDialog.Property property) {
		EditParticipantsHelper.EditParticipantInfo editParticipantInfo = (EditParticipantsHelper.EditParticipantInfo) editChildInfo;
		if (ParticipantProperty.NAME.property == property) {
			return editParticipantInfo.getName();
		}
		if (ParticipantProperty.PASSWORD.property == property) {
			return editParticipantInfo.getPassword();
		}
		if (ParticipantProperty.EMAIL.property == property) {
			return editParticipantInfo.getEmail();
		}
		if (ParticipantProperty.PROJECT_DOCUMENTATION.property == property) {
			// Documentation and note cells pass an empty value here;
			// ProjectDocumentationCellEditor reads the current text through getOldValue instead.
			return "";
		}
		if (ParticipantProperty.ANALYST_NOTE.property == property) {
			return "";
		}
		return null;
	}

	@Override
	public boolean modify(AbstractEditChildrenCommand.EditChildInfo editChildInfo,
			AbstractMultiEditDialog.Property property, Object value) {
		EditParticipantsHelper.EditParticipantInfo editParticipantInfo = (EditParticipantsHelper.EditParticipantInfo) editChildInfo;
		// Values are cast to String, so a non-String value throws ClassCastException; false is
		// returned only for an unknown property, so the caller can tell nothing was applied.
		if (ParticipantProperty.NAME.property == property) {
			String name = (String) value;
			editParticipantInfo.setName(name);
		} else if (ParticipantProperty.PASSWORD.property == property) {
			String password = (String) value;
			editParticipantInfo.setPassword(password);
		} else if (ParticipantProperty.EMAIL.property == property) {
			String email = (String) value;
			editParticipantInfo.setEmail(email);
		} else if (ParticipantProperty.PROJECT_DOCUMENTATION.property == property) {
			String projectDocumentation = (String) value;
			editParticipantInfo.setProjectDocumentation(projectDocumentation);
		} else if (ParticipantProperty.ANALYST_NOTE.property == property) {
			String comment = (String) value;
			editParticipantInfo.setComment(comment);
		} else {
			return false;
		}
		return true;
	}

	@Override
	public String getColumnText(AbstractEditChildrenCommand.EditChildInfo editChildInfo,
			AbstractMultiEditDialog.Property property) {
		EditParticipantsHelper.EditParticipantInfo editParticipantInfo = (EditParticipantsHelper.EditParticipantInfo) editChildInfo;
		if (ParticipantProperty.NAME.property == property) {
			return editParticipantInfo.getName();
		}
		if (ParticipantProperty.PASSWORD.property == property) {
			// One asterisk per character, so "abc" shows as "***"; the password is never null
			// because the row's setter stores null as "".
			return StringUtils.repeat("*", editParticipantInfo.getPassword()
					.length());
		}
		if (ParticipantProperty.EMAIL.property == property) {
			return editParticipantInfo.getEmail();
		}
		if (ParticipantProperty.PROJECT_DOCUMENTATION.property == property) {
			// These two columns show no text, only the icon from getColumnImage.
			return null;
		}
		if (ParticipantProperty.ANALYST_NOTE.property == property) {
			return null;
		}
		return null;
	}

	@Override
	public Image getColumnImage(AbstractEditChildrenCommand.EditChildInfo editChildInfo,
			AbstractMultiEditDialog.Property property) {
		EditParticipantsHelper.EditParticipantInfo editParticipantInfo = (EditParticipantsHelper.EditParticipantInfo) editChildInfo;
		if (ParticipantProperty.NAME.property == property) {
			return BPMImages.get(BPMImages.Key.PARTICIPANT);
		}
		if (ParticipantProperty.PROJECT_DOCUMENTATION.property == property) {
			// StringUtils.isEmpty treats whitespace as content, so a note of " " entered in the
			// table shows the full icon.
			if (!StringUtils.isEmpty(editParticipantInfo
					.getProjectDocumentation())) {
				return BPMImages
						.get(BPMImages.Key.PROJECT_DOCUMENTATIONS_FULL);
			}
			return BPMImages
					.get(BPMImages.Key.PROJECT_DOCUMENTATIONS_EMPTY);
		}
		if (ParticipantProperty.ANALYST_NOTE.property == property) {
			if (!StringUtils.isEmpty(editParticipantInfo.getComment())) {
				return MFImages.get(MFImages.Key.COMMENT_VALUE);
			}
			return MFImages.get(MFImages.Key.COMMENT_VALUE_DIS);
		}
		return null;
	}

	/**
	 * Reuses the comment editor but takes its starting value from the row's project documentation
	 * rather than its comment.
	 */
	public final class ProjectDocumentationCellEditor extends
			AbstractMultiEditDialog.CommentCellEditor {
		public ProjectDocumentationCellEditor(TableViewer viewer,
				String titleDialog) {
			super(viewer, titleDialog);
		}

		@Override
		protected Object getOldValue(AbstractEditChildrenCommand.EditChildInfo editChildInfo) {
			return ((EditParticipantsHelper.EditParticipantInfo) editChildInfo)
					.getProjectDocumentation();
		}
	}

}
