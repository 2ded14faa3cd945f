/*
 * Supplies the BPM cards of the documentation view as three panels: project documentation, user
 * description and analyst notes. Each panel turns edited text into an undoable GEF Command. The
 * text is first normalized and compared with the current value, and an unchanged value yields a
 * null command. The two localized-comment panels store text as comment nodes at a provider-given
 * XPath, and create those nodes through a factory that each panel supplies. The description panel
 * stores text as a child element of the type IDescription maps to.
 */
package com.cyderex.bpm.ui.views;

import com.cyderex.bpm.core.BPMCommentProvider;
import com.cyderex.bpm.model.IAnalystNote;
import com.cyderex.bpm.model.IAnalystNotes;
import com.cyderex.bpm.model.IBPMElement;
import com.cyderex.bpm.model.IDescription;
import com.cyderex.bpm.model.ILocalizedComment;
import com.cyderex.bpm.model.IProjectDocumentation;
import com.cyderex.bpm.ui.BPMImages;
import com.cyderex.bpm.ui.commands.UpdateLocalizedCommentCommand;
import com.cyderex.bpm.ui.viewers.BPMElementLabelProvider;
import com.cyderex.commons.mf.IMFCommentProvider;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFElementHelper;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.NewCommentNode;
import com.cyderex.commons.mf.ui.commands.UpdateTextPropertyCommand;
import com.cyderex.commons.mf.ui.views.AbstractDocumentationViewController;
import com.cyderex.commons.mf.ui.views.DocumentationPanel;
import com.cyderex.commons.mf.ui.views.DocumentationView;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.gef.commands.Command;
import org.eclipse.swt.graphics.Image;

/**
 * The BPM card of the documentation view (DocumentationView asks BPMPerspectiveContributor for it),
 * built from three panels: project documentation, user description and analyst notes.
 */
public class BPMDocumentationView extends AbstractDocumentationViewController {
	/**
	 * Base for panels whose text lives in localized comment nodes; subclasses supply only the
	 * XPath and the factory for a new node.
	 */
	public static abstract class AbstractLocalizedCommentPanel
			extends AbstractBPMDocumentationPanel {
		public AbstractLocalizedCommentPanel(String title, Image image,
				DocumentationView documentationView) {
			super(title, image, documentationView);
		}

		/**
		 * Final, so both localized panels share one change-detection rule. For example, a null, ""
		 * or "  \n" input all become "", and if the stored text is also empty, null is returned
		 * and nothing is executed.
		 */
		final protected Command getCommand(final IMFElement model, String text) {
			// Turns null into "" so the whitespace test and normalization below always get a
			// string.
			text = StringUtils.defaultIfEmpty(text, "");
			text = MFElementHelper
					.normalizeLineSeparator(StringUtils.isWhitespace(text) ? ""
							: text);
			// Both sides are normalized, so a value that differs only in line separators counts as
			// unchanged.
			String oldTxt = MFElementHelper
					.normalizeLineSeparator(getTextValue(model));
			if (oldTxt.equals(text)) {
				return null;
			}

			// The anonymous subclass asks for a new comment node only when the command needs one,
			// and routes that request back to this panel with the same model.
			final Command cmd = new UpdateLocalizedCommentCommand(model, text,
					getCommentXPath(), leaveEmptyNode(model)) {
				@Override
				protected NewCommentNode getNewLocalizedComment() {
					return AbstractLocalizedCommentPanel.this.getNewLocalizedComment(model);
				}
			};
			return cmd;
		}

		/**
		 * Builds a fresh comment node for the given model; each concrete panel picks the comment
		 * kind.
		 */
		protected abstract NewCommentNode getNewLocalizedComment(
				IMFElement otherResolvedModel);
	}

	/**
	 * Shared selection and enablement rules for all three BPM panels; the title is passed to both
	 * title arguments of the base panel.
	 */
	static abstract class AbstractBPMDocumentationPanel
			extends DocumentationPanel {
		public AbstractBPMDocumentationPanel(String title, Image image,
				DocumentationView documentationView) {
			super(title, image, title, documentationView);
		}

		/**
		 * A selection that is itself a comment or description node maps to null; any other element
		 * is used as is.
		 */
		@Override
		protected IMFElement computeModel(IMFElement model) {
			return model instanceof ILocalizedComment
					|| model instanceof IDescription ? null : model;
		}

		/**
		 * Panels are enabled only for BPM model elements.
		 */
		@Override
		protected boolean isEnabledFor(IMFElement model) {
			return model instanceof IBPMElement;
		}
	}

	/**
	 * Panel for analyst notes, kept as graphical comments through BPMCommentProvider.
	 */
	public static class AnalystNotesPanel
			extends AbstractLocalizedCommentPanel {
		public AnalystNotesPanel(DocumentationView documentationView) {
			super(BPMElementLabelProvider.getGenericText(IAnalystNotes.class),
					BPMImages.get(BPMImages.Key.TAB_COMMENT),
					documentationView);
		}

		@Override
		protected String computeCommentXPath(IMFRootElement rootElement) {
			return BPMCommentProvider.INSTANCE.getGraphicalCommentXPath(rootElement);
		}

		@Override
		protected NewCommentNode getNewLocalizedComment(IMFElement model) {
			return BPMCommentProvider.INSTANCE.createNewGraphicalComment(model);
		}

		/**
		 * Final, so the note-to-owner mapping cannot be overridden.
		 */
		@Override
		protected final IMFElement computeModel(IMFElement partModel) {
			// A selected analyst note is replaced by the element two levels above it, so the panel
			// edits the notes of that owner and not of the note node.
			if(partModel instanceof IAnalystNote) {
				return partModel.getParentElement().getParentElement();
			}
			return super.computeModel(partModel);
		}
	}

	/**
	 * Unlike the other panels, this one writes the text as a typed child element, not as a
	 * localized comment.
	 */
	public static class DescriptionPanel extends AbstractBPMDocumentationPanel {
		public DescriptionPanel(DocumentationView documentationView) {
			super("User Documentation",
					BPMImages.get(BPMImages.Key.TAB_DESCRIPTION),
					documentationView);
		}

		@Override
		protected String computeCommentXPath(IMFRootElement rootElement) {
			return IMFCommentProvider.DESCRIPTION_COMMENT_DATA_TYPE.getCommentXPath(rootElement);
		}

		/**
		 * Applies the same normalization and unchanged-text check as the localized panels, then
		 * builds a different command.
		 */
		@Override
		protected Command getCommand(IMFElement model, String text) {
			text = StringUtils.defaultIfEmpty(text, "");
			text = MFElementHelper
					.normalizeLineSeparator(StringUtils.isWhitespace(text) ? ""
							: text);

			final String oldTxt = MFElementHelper
					.normalizeLineSeparator(getTextValue(model));
			if (oldTxt.equals(text)) {
				return null;
			}

			final Class<? extends IMFElement> publicType = IDescription.class;
			// The element name is looked up in the factory registered for this model's id, so the
			// command uses the name that model type gives to IDescription.
			String commentElementQName = MFRegistry
					.getModelFactory(model.getModelId())
					.getQualifiedNameByPublicType(publicType);
			// The cast to Class<IMFElement> is unchecked; it only narrows the wildcard type the
			// command constructor expects.
			return new UpdateTextPropertyCommand(model, text,
					commentElementQName, (Class<IMFElement>) publicType,
					leaveEmptyNode(model));
		}
	}
	
	public static final String ID_BPM_DOCUMENTATION_VIEW = DocumentationView.VIEW_ID;

	/**
	 * Panel for project documentation, kept as documentation comments through BPMCommentProvider.
	 */
	public static class ProjectDocumentationPanel
			extends AbstractLocalizedCommentPanel {
		public ProjectDocumentationPanel(DocumentationView documentationView) {
			super(BPMElementLabelProvider
					.getGenericText(IProjectDocumentation.class), BPMImages
					.get(BPMImages.Key.TAB_PROJECT_DOCUMENTATION),
					documentationView);
		}

		@Override
		protected String computeCommentXPath(IMFRootElement rootElement) {
			return BPMCommentProvider.INSTANCE
					.getDocumentationCommentXPath(rootElement);
		}

		@Override
		protected NewCommentNode getNewLocalizedComment(IMFElement model) {
			return BPMCommentProvider.INSTANCE
					.createNewDocumentationComment(model);
		}
	}

	/**
	 * Builds new panel instances on each call, in the order project documentation, description,
	 * analyst notes.
	 */
	@Override
	protected List<DocumentationPanel> createDocumentationPanels(DocumentationView documentationView) {
		List<DocumentationPanel> documentationPanels = new ArrayList<>();
		documentationPanels.add(new ProjectDocumentationPanel(documentationView));
		documentationPanels.add(new DescriptionPanel(documentationView));
		documentationPanels.add(new AnalystNotesPanel(documentationView));
		return documentationPanels;
	}

	/**
	 * The panels document BPM elements only.
	 */
	@Override
	public boolean isAffected(IMFElement selection) {
		return selection instanceof IBPMElement;
	}
}
