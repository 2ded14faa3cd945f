/*
 * Carries a converter failure's message, details and severity into the editor and shows them
 * there. getDefaultModelConverterException wraps them in a _ModelFiller, whose fill writes them as
 * three attributes on the root element. The selection handler built by createSelectionHandler
 * reads those attributes back from the editor's input model. It then lays out an optional system
 * icon, a message link and an optional details link. _ModelFiller's attribute-name constants are
 * what tie the writing and the reading together.
 */
package com.cyderex.commons.mf.ui.editors;

import com.google.common.base.Strings;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFModelConverter;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.MFUIPlugin;

import javax.annotation.Nonnull;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;

public final class DefaultModelConverterExceptionHandler
    extends IModelConverterExceptionHandler.AbstractModelConverterExceptionHandler {

  public enum Type {
    /**
     * OK carries no icon, so its panel is laid out with a single column.
     */
    OK(null), INFO(SWT.ICON_INFORMATION), WARNING(SWT.ICON_WARNING), ERROR(SWT.ICON_ERROR);

    /**
     * Integer rather than int, so that null can stand for "no icon".
     */
    public final Integer sysImageId;

    Type(Integer sysImageId) {
      this.sysImageId = sysImageId;
    }
  }

  public DefaultModelConverterExceptionHandler(String modelId) {
    super(modelId);
  }

  @Override
  public IMFSelectionHandler createSelectionHandler() {
    return new IModelConverterExceptionHandler.DefaultSelectionHandlerForExceptionHandler() {

      @Override
      protected void fillContentPanel(Composite contentPanel, MFGraphEditor graphEditor, IProject project) {
        IMFRootElement rootElement = graphEditor.getMultiEditor().getInputModel();
        // Each read uses the same attribute name that _ModelFiller.fill wrote, so the filler must
        // already have run on this root element.
        String message = rootElement.valueOf("@" + _ModelFiller.MESSAGE_ATTRIBUTE_NAME);
        String details = rootElement.valueOf("@" + _ModelFiller.DETAILS_ATTRIBUTE_NAME);
        // The stored value is a Type constant name from _ModelFiller, and Type.valueOf parses it
        // back.
        Type type = Type.valueOf(rootElement.valueOf("@" + _ModelFiller.TYPE_ATTRIBUTE_NAME));
        Integer sysImageId = type!=null?type.sysImageId:null;

        Composite panel = new Composite(contentPanel, SWT.NONE);
        panel.setFont(panel.getParent().getFont());

        GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true).span(1, 1).applyTo(panel);
        // With an icon the message sits in a second column beside it. For example, WARNING gives 2
        // columns and OK gives 1.
        int columns = sysImageId != null ? 2 : 1;
        GridLayoutFactory.swtDefaults().numColumns(columns).spacing(6, 10).applyTo(panel);

        if (sysImageId != null) {
          Label iconLabel = new Label(panel, SWT.NONE);
          iconLabel.setImage(contentPanel.getDisplay().getSystemImage(sysImageId));
          GridDataFactory.fillDefaults().grab(false, false).applyTo(iconLabel);
        }

        Link msgLink = new Link(panel, SWT.NONE);
        msgLink.setText(message);
        msgLink.setBackground(contentPanel.getBackground());

        GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).applyTo(msgLink);
        // Link reports the clicked anchor through event.text.
        msgLink.addListener(SWT.Selection, new Listener() {
          @Override
          public void handleEvent(Event event) {
            // Throwable is caught and logged so that a failing anchor handler never reaches the
            // SWT event loop.
            try {
              messageAnchorPressed(event.text);
            } catch (Throwable exception) {
              Logs.logError(exception, exception.getLocalizedMessage(), MFUIPlugin.getDefault().getBundle());
            }
          }
        });

        // The filler stores null details as "", so empty details add no second row.
        if (!Strings.isNullOrEmpty(details)) {
          Link detailsLink = new Link(panel, SWT.NONE);
          detailsLink.setText(details);
          detailsLink.setBackground(contentPanel.getBackground());
          // Spanning every column puts the details under both the icon and the message. The indent
          // offsets the details slightly from the left edge.
          GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).span(columns, 1).indent(3, 0)
              .applyTo(detailsLink);
          detailsLink.addListener(SWT.Selection, new Listener() {
            @Override
            public void handleEvent(Event event) {
              try {
                detailsAnchorPressed(event.text);
              } catch (Throwable exception) {
                Logs.logError(exception, exception.getLocalizedMessage(), MFUIPlugin.getDefault().getBundle());
              }
            }
          });
        }
      }

      final void messageAnchorPressed(String text) throws Throwable {
      }

      final void detailsAnchorPressed(String text) throws Throwable {
      }
    };
  }

  /**
   * A null type becomes OK, so the filler's type.name() always has a constant to store. This
   * class's name is passed along to the exception with the filler.
   */
  public static final IMFModelConverter.ModelConverterException getDefaultModelConverterException(String message,
      String details, IProject project, Type type) {
    if (type == null) {
      type = Type.OK;
    }
    return new IMFModelConverter.ModelConverterException(message, project, new _ModelFiller(message, details, type),
        DefaultModelConverterExceptionHandler.class.getName(), null);
  }

  /**
   * Holds the already-normalised values until fill copies them onto a root element.
   */
  private static final class _ModelFiller implements IMFModelConverter.ModelConverterException.IModelFiller {

    private static final String MESSAGE_ATTRIBUTE_NAME = "wrExceptionMessage";
    private static final String DETAILS_ATTRIBUTE_NAME = "wrExceptionMessageDetails";
    private static final String TYPE_ATTRIBUTE_NAME = "wrExceptionType";
    private final String message;
    private final String details;
    private final String typeName;

    /**
     * @param message message
     * @param details details
     * @param type    type
     */
    private _ModelFiller(String message, String details, Type type) {
      // Null message or details become "", so every fill sets all three attributes to non-null
      // strings.
      this.message = Strings.nullToEmpty(message);
      this.details = Strings.nullToEmpty(details);
      this.typeName = type.name();
    }

    @Override
    public void fill(@Nonnull IMFRootElement rootElement) {
      // The cast requires the root element to be an MFElement; any other implementation throws
      // ClassCastException here.
      MFElement element = (MFElement) rootElement;
      element.setAttribute(MESSAGE_ATTRIBUTE_NAME, message);
      element.setAttribute(DETAILS_ATTRIBUTE_NAME, details);
      element.setAttribute(TYPE_ATTRIBUTE_NAME, typeName);
    }
  }

}
