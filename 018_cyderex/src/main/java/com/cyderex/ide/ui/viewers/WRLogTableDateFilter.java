/*
 * Builds a row of five SWT controls (a check box, an error icon label, a date picker, a time
 * picker and a "Now" hyperlink) that together define one date/time filter that can be switched on
 * and off, and reports each change to registered listeners. fillComposite must run before
 * setEnabled, setDate, setErrorMessage or disableFilter, because those methods use the widget
 * fields that it creates. Each user action on these controls ends in dateFilterPerformed. That
 * method reads the pickers back into a Date and sends a DateFilterChangedEvent with the current
 * and previous check-box states. lastEnableState holds the previous state, and it is updated only
 * after the event has been sent.
 */
package com.cyderex.ide.ui.viewers;

import com.cyderex.commons.mf.ui.MFImages;
import com.cyderex.commons.startup.WRUIStartupPlugin;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.Assert;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.ImageHyperlink;

public final class WRLogTableDateFilter {

  /**
   * doFillComposite adds exactly five controls to the parent, one per grid cell, so the parent's
   * grid needs at least this many columns to keep them on one row.
   */
  public static final int MIN_NUM_GRID_LAYOUT_COLUMNS = 5;

  public final String id;

  private final String checkBoxLabel;

  private Button enableBtn;
  private Label errorLabel;
  private DateTime dateControl, timeControl;
  private Control preloadTodayBtn;

  private boolean isDisposed = false;
  /**
   * The check-box state as of the last change that touched it. It is sent as oldEnabled so that
   * listeners can tell a toggle from a date or time edit.
   */
  private boolean lastEnableState = false;

  public WRLogTableDateFilter(String id, String checkBoxLabel) {
    super();

    this.id = id;
    // Only checked when assertions are enabled with -ea.
    assert !StringUtils.isBlank(this.id);
    this.checkBoxLabel = StringUtils.defaultString(checkBoxLabel);
  }

  public String getId() {
    return id;
  }

  /**
   * Each call depends on fillComposite having run. Before that, the first null field throws, the
   * error is caught and logged, and the remaining widgets are left unchanged.
   */
  public final void setEnabled(boolean filtersEnabled) {
    try {
      enableBtn.setEnabled(filtersEnabled);
      errorLabel.setEnabled(filtersEnabled);
      dateControl.setEnabled(filtersEnabled);
      timeControl.setEnabled(filtersEnabled);
      preloadTodayBtn.setEnabled(filtersEnabled);
    } catch (Throwable exception) {
      WRUIStartupPlugin.logException(exception, "com.cyderex.ide.ui");
    }
  }

  /**
   * Drops the references and the listeners but does not dispose the widgets themselves, which stay
   * owned by the parent. errorLabel is kept, and any later setDate fails its check on isDisposed.
   */
  public void dispose() {
    assert !isDisposed;

    try {
      enableBtn = null;
      dateControl = null;
      timeControl = null;
      preloadTodayBtn = null;

      listeners.clear();
    } finally {
      isDisposed = true;
    }
  }

  public void fillComposite(Composite parent) {
    doFillComposite(parent);
    // Loads the current time with the check box cleared and without notifying anyone. This also
    // sets lastEnableState to false.
    setDate(null, false, false);
    setErrorMessage(null);
  }

  public void disableFilter() {
    // Acts only when the box is checked, so listeners get a single event with enabled=false and
    // oldEnabled=true.
    if (enableBtn.getSelection()) {
      enableBtn.setSelection(false);
      enableBtnPressed();
    }
  }

  private void enableBtnPressed() {
    try {
      dateFilterPerformed();
    } catch (Throwable exception) {
      WRUIStartupPlugin.logException(exception, "com.cyderex.ide.ui");
    } finally {
      // The state is recorded only after the event, so the event still carries the old value. The
      // finally block keeps the field in step with the check box even if building or sending the
      // event throws.
      lastEnableState = enableBtn.getSelection();
    }
  }

  private void preloadTodayBtnPressed() {
    // A null date means now. A null enabled leaves the check box and lastEnableState untouched,
    // and notify=true sends an event with the new time.
    setDate(null, null, true);
  }

  private void doFillComposite(Composite parent) {
    // enableBtn
    {
      enableBtn = new Button(parent, SWT.CHECK);
      enableBtn.setText(checkBoxLabel);
      enableBtn.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));

      enableBtn.addSelectionListener(new SelectionListener() {

        @Override
        public void widgetDefaultSelected(SelectionEvent e) {
          widgetSelected(e);
        }

        @Override
        public void widgetSelected(SelectionEvent e) {
          enableBtnPressed();
        }
      });
    }
    // errorLabel
    {
      errorLabel = new Label(parent, SWT.NONE);

      GridData errorLabelGridData = new GridData(SWT.FILL, SWT.CENTER, false, false);
      errorLabelGridData.widthHint = 9;
      errorLabel.setLayoutData(errorLabelGridData);
    }
    // dateControl
    {
      dateControl = new DateTime(parent, SWT.DATE | SWT.DROP_DOWN);
      dateControl.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));

      dateControl.addSelectionListener(new SelectionListener() {

        @Override
        public void widgetDefaultSelected(SelectionEvent e) {
          widgetSelected(e);
        }

        @Override
        public void widgetSelected(SelectionEvent e) {
          try {
            dateFilterPerformed();
          } catch (Throwable exception) {
            WRUIStartupPlugin.logException(exception, "com.cyderex.ide.ui");
          }
        }
      });
    }
    // timeControl
    {
      timeControl = new DateTime(parent, SWT.TIME);

      GridData timeGridData = new GridData(SWT.FILL, SWT.CENTER, false, false);
      timeGridData.horizontalIndent = 4;
      timeControl.setLayoutData(timeGridData);

      timeControl.addSelectionListener(new SelectionListener() {

        @Override
        public void widgetDefaultSelected(SelectionEvent e) {
          widgetSelected(e);
        }

        @Override
        public void widgetSelected(SelectionEvent e) {
          try {
            dateFilterPerformed();
          } catch (Throwable exception) {
            WRUIStartupPlugin.logException(exception, "com.cyderex.ide.ui");
          }
        }
      });
    }
    // preloadTodayBtn
    {
      ImageHyperlink preloadTodayHyperlink = new ImageHyperlink(parent, SWT.NONE);
      preloadTodayHyperlink.setToolTipText("Now");
      preloadTodayHyperlink.setImage(MFImages.get(MFImages.Key.TODAY_OBJ));

      GridData preloadTodayBtnGridData = new GridData(SWT.FILL, SWT.CENTER, false, false);
      preloadTodayBtnGridData.horizontalIndent = 4;
      preloadTodayHyperlink.setLayoutData(preloadTodayBtnGridData);

      preloadTodayHyperlink.addHyperlinkListener(new HyperlinkAdapter() {
        @Override
        public void linkActivated(HyperlinkEvent e) {
          preloadTodayBtnPressed();
        }
      });

      preloadTodayBtn = preloadTodayHyperlink;
    }
  }

  public void setErrorMessage(String errorMessage) {
    if (errorMessage == null) {
      errorLabel.setImage(MFImages.get(MFImages.Key.NO_ERROR_OVR));
      errorLabel.setToolTipText("");
    } else {
      errorLabel.setImage(MFImages.get(MFImages.Key.ERROR_OVR));
      errorLabel.setToolTipText(errorMessage);
    }
  }

  public void setDate(Date date, boolean enabled) {
    setDate(date, enabled, true);
  }

  /**
   * enabled is a Boolean so that null can mean "keep the check box as it is". The public
   * two-argument overload always notifies.
   */
  void setDate(Date date, Boolean enabled, boolean notify) {
    // Eclipse's Assert throws AssertionFailedException whether or not -ea is set, unlike the Java
    // asserts elsewhere in this class.
    Assert.isTrue(!isDisposed, new StringBuilder("Filter").append(id).append(" is disposed").toString());

    if (date == null) {
      date = new Date();
    }

    try {
      if (enabled != null) {
        enableBtn.setSelection(enabled);
      }

      int year, month, day, hours, minutes, seconds;

      Calendar calendar = Calendar.getInstance();
      calendar.setTime(date);

      year = calendar.get(Calendar.YEAR);
      // Calendar.MONTH counts from zero (January is 0), the same as DateTime.setDate, so the value
      // passes through unchanged.
      month = calendar.get(Calendar.MONTH);
      day = calendar.get(Calendar.DAY_OF_MONTH);

      hours = calendar.get(Calendar.HOUR_OF_DAY);
      minutes = calendar.get(Calendar.MINUTE);
      seconds = calendar.get(Calendar.SECOND);

      dateControl.setDate(year, month, day);
      timeControl.setHours(hours);
      timeControl.setMinutes(minutes);
      timeControl.setSeconds(seconds);

      // When notify is true, the event goes out before the finally block runs. For example,
      // setDate(d, true) on an unchecked box sends enabled=true and oldEnabled=false, and then
      // sets lastEnableState to true.
      if (notify) {
        dateFilterPerformed();
      }
    } finally {
      if (enabled != null) {
        lastEnableState = enableBtn.getSelection();
      }
    }
  }

  private void dateFilterPerformed() {
    Calendar calendar = Calendar.getInstance();
    // Calendar.set leaves MILLISECOND alone, so the resulting Date keeps the millisecond part of
    // the moment getInstance was called. For example, 10:15:30 picked at 12:00:00.742 becomes
    // 10:15:30.742.
    calendar.set(dateControl.getYear(), dateControl.getMonth(), dateControl.getDay(), timeControl.getHours(),
        timeControl.getMinutes(), timeControl.getSeconds());

    Date date = calendar.getTime();
    DateFilterChangedEvent event = new DateFilterChangedEvent(getId(), enableBtn.getSelection(),
        lastEnableState, date);

    notifyFilterChanged(event);
  }

  public interface IDateFilterListener {

    void filterChanged(DateFilterChangedEvent event);
  }

  /**
   * An immutable snapshot that is passed to every listener. Only this outer class can create one,
   * through its private constructor.
   */
  public static final class DateFilterChangedEvent {

    public final String id;
    public final boolean enabled;
    public final boolean oldEnabled;
    public final Date date;

    private DateFilterChangedEvent(String id, boolean enabled, boolean oldEnabled, Date date) {
      super();

      this.id = id;
      this.enabled = enabled;
      this.oldEnabled = oldEnabled;
      this.date = date;

      assert !StringUtils.isBlank(this.id);
      assert this.date != null;
    }

    @Override
    public String toString() {
      // Produces "ENABLED" when enabled is true. Otherwise it produces "DISABLED " followed by the
      // date.
      return new StringBuilder(super.toString()).append("[").append(id).append("] ")
          .append(enabled ? "ENABLED" : new StringBuilder("DISABLED ").append(date).toString()).toString();
    }
  }

  /**
   * Holds listeners in the order they were registered, and holds no duplicates or nulls.
   */
  private final List<IDateFilterListener> listeners = new ArrayList<IDateFilterListener>();

  public final void addDateFilterListener(IDateFilterListener listener) {
    // Null listeners and listeners already registered are silently ignored, so each listener is
    // called at most once per event.
    if (listeners == null || listener == null || listeners.contains(listener)) {
      return;
    }

    listeners.add(listener);
  }

  public final void removeDateFilterListener(IDateFilterListener listener) {
    // Removing a listener that is not registered does nothing.
    if (listeners == null || listener == null || !listeners.contains(listener)) {
      return;
    }

    listeners.remove(listener);
  }

  protected final void notifyFilterChanged(DateFilterChangedEvent event) {
    // Iterates over a copy, so a listener can add or remove listeners during dispatch without a
    // ConcurrentModificationException. Such changes take effect from the next event on. Each
    // listener's failure is logged, and the rest are still called.
    for (IDateFilterListener listener : new ArrayList<IDateFilterListener>(listeners)) {
      try {
        listener.filterChanged(event);
      } catch (Throwable e) {
        WRUIStartupPlugin.logException(e, "com.cyderex.ide.ui");
      }
    }
  }
}
