package com.cyderex.commons.startup.commons.dialogs;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.startup.CredentialsInfo;
import com.cyderex.commons.startup.SerialTypeHelper;
import com.cyderex.commons.startup.WRSplashHelper;
import com.cyderex.commons.startup.WRUIStartupPlugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.Assert;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * Owns one page part per StepId, shows their controls as cards of a stack, and tracks the current
 * page and the plugin-loading flag.
 */
public abstract class StartupWizardPart {

	/**
	 * The step identifiers.
	 */
	public enum StepId {
		// NP
		NP				(0, true),
		// NPS
		NPS				(1, true),
		// Auto-reactive
		AUTO_REACTIVE	(2, true),
		// Steps of the former flow: no card
		NAME_SERIAL		(-1, false),
		USER_PASSWORD	(-1, false);

		/**
		 * Position of the step's card in the stack. Cards are created in declaration order,
		 * skipping negative indexes, so the non-negative indexes must be 0, 1, 2… in that order;
		 * here NP, NPS and AUTO_REACTIVE map to cards 0, 1 and 2.
		 */
		final int index;
		public final boolean supported;

		/*
		 * Constructor
		 */
		private StepId(int index, boolean supported) {
			this.index = index;
			this.supported = supported;
		}
	}


	private StackLayoutHelper stackLayoutHelper;
	
	private AbstractStartupWizardPagePart fCurrentPagePart;
	
	private CredentialsInfo oldCredentialsInfo = CredentialsInfo.EMPTY;

	/** Indicates if the current serial is able to load plugins (true) or not (false). */
	private boolean fCanLoadPlugins;
	
	
	private final Map<StepId, AbstractStartupWizardPagePart> pageParts = Maps.newHashMap();
	public static final Color SHELL_COLOR = new Color(null, 255, 255, 255);

	/*
	 * Constructor
	 */
	public StartupWizardPart() {
		// read current name and serial
		readCurrentNameAndSerial();
		pageParts.put(StepId.NP, new StartupWizardNPPagePart(this));
		pageParts.put(StepId.NPS, new StartupWizardNPSPagePart(this));
		pageParts.put(StepId.AUTO_REACTIVE, new StartupWizardAutoReactivePagePart(this));
	}

	/**
	 * Indicates if this instance of Eclipse can to load stored plugins.
	 * 
	 * @param canLoadPlugins The new state of flag.
	 */
	public final void setCanLoadPlugins(boolean canLoadPlugins) {
		// old state
		boolean oldCanLoadPlugins = fCanLoadPlugins;
		// set
		fCanLoadPlugins = canLoadPlugins;
		// update
		if(oldCanLoadPlugins != canLoadPlugins && fCurrentPagePart != null) {
			// updates all form status
			try {
				// Runs only when the flag changes and a page is current. Errors are logged, so the
				// setter never throws.
				fCurrentPagePart.updateFormStatus();
			} catch (Throwable exception) {
				Logs.logError(exception, WRUIStartupPlugin.getDefault().getBundle());
			}
		}
	}
	
	
	/**
	 * Indicates if this instance of Eclipse can to load stored plugins.
	 * 
	 * @return The current state of flag.
	 */
	public final boolean canLoadPlugins() {
		return fCanLoadPlugins;
	}

	/**
	 * Reads and stores the current name and serial previously set.
	 */
	public final void readCurrentNameAndSerial() {

		// read current info
		oldCredentialsInfo = SerialTypeHelper.readCurrentCredentials();

		// validation: consistence
		oldCredentialsInfo = Preconditions.checkNotNull(oldCredentialsInfo);
	}

	/**
	 * Returns the credentials info valid on creation of wizard.
	 * 
	 * @return the credentials info valid on creation of wizard.
	 */
	public CredentialsInfo getOldCredentialsInfo() {
		return oldCredentialsInfo;
	}

	public String getOldName() {
		return oldCredentialsInfo.name;
	}

	public String getOldSerial() {
		return oldCredentialsInfo.serial;
	}

	/**
	 * Creates and returns the control.
	 * 
	 * @param parent The parent.
	 * @return The control.
	 */
	public final Composite createControl(Composite parent) {
		// panel
		Composite mainPanel = new Composite(parent, SWT.NONE);
		{
			// set font
			mainPanel.setFont(mainPanel.getParent().getFont());
			GridData mainPanelGridData = new GridData();
			mainPanelGridData.horizontalAlignment = SWT.FILL;
			mainPanelGridData.grabExcessHorizontalSpace = true;
			mainPanelGridData.verticalAlignment = SWT.FILL;
			mainPanelGridData.grabExcessVerticalSpace = true;
			mainPanel.setLayoutData(mainPanelGridData);
			{
				// StackLayoutHelper replaces this GridLayout with a StackLayout once the cards are
				// created below. Only the panel's own layout data in its parent remains in effect.
				GridLayout mainPanelGridLayout = new GridLayout();
				mainPanelGridLayout.verticalSpacing = 0;
				mainPanelGridLayout.horizontalSpacing = 0;
				mainPanelGridLayout.marginHeight = 0;
				mainPanelGridLayout.marginWidth = 0;
				mainPanel.setLayout(mainPanelGridLayout);
			}
			// all pages composites
			List<Composite> cardList = new ArrayList<Composite>();
			// Card creation order must follow StepId.index, because turn() looks cards up by that
			// index.
			for(StepId stepId : StepId.values()) {
				if(stepId.index >= 0) {
					AbstractStartupWizardPagePart pagePart = pageParts.get(stepId);
					cardList.add(pagePart.createControl(mainPanel));
				}
			}

			// utility stack layout
			stackLayoutHelper = new StackLayoutHelper(cardList.toArray(new Composite[] { }));
		}

		// return
		return mainPanel;
	}

	public final boolean canTurn(StepId stepId) {
		// createControl must have run first, because the helper is created there.
		return stackLayoutHelper.canTurn(stepId.index);
	}

	public final void turn(StepId stepId) {
		// The card is turned before the page is notified, so notifyTurnedOn runs on the page that
		// is already visible.
		Composite card = stackLayoutHelper.turnCard(stepId.index);
		fCurrentPagePart = pageParts.get(stepId);
		try {
			fCurrentPagePart.notifyTurnedOn();
		} catch (Throwable exception) {
			Logs.logError(exception, WRUIStartupPlugin.getDefault().getBundle());
		}
		// the turned card must be the one of the current page part
		Assert.isTrue(card == fCurrentPagePart.getComposite());
		// updates all form status
		try {
			// This still runs if notifyTurnedOn failed, so the buttons always match the new page.
			fCurrentPagePart.updateFormStatus();
		} catch (Throwable exception) {
			Logs.logError(exception, WRUIStartupPlugin.getDefault().getBundle());
		}
	}
	/**
	 * Try to active application with given serial/username
	 */
	public abstract void tryToActive(AbstractStartupWizardEndingPagePart endingPagePart);
	
	public abstract void cancel();
	
	/**
	 * Draws nothing when the name is blank. Negative days become 0, and the days line appears only
	 * below 30. For example, -5 shows " 0 " and 12 shows " 12 ". Errors are logged, so painting
	 * never throws.
	 */
	public static void paintRegistrationInfo(PaintEvent e, CredentialsInfo credentialInfo, Integer daysLeft) {
		try {
			String name = credentialInfo.name;
			String serial = credentialInfo.serial;
			if (StringUtils.isBlank(name)) {
				return;
			}
			
			e.gc.setForeground(StartupWizardPart.SHELL_COLOR);
			
			StringBuffer sb = new StringBuffer();
			sb.append("This copy is registered to\n");
			sb.append(name + "\n");
			sb.append(serial + "\n");
			e.gc.drawText(sb.toString(), 10, 30, true);
			
			if (daysLeft != null) {
				daysLeft = Math.max(daysLeft, 0);
				if (daysLeft < 30) {
					int y=105;
					e.gc.setFont(WRSplashHelper.SPLASH_DAYS_LEFT_FONT);
					e.gc.drawText("Days left:", 10, y, true);
					e.gc.setForeground(WRSplashHelper.SPLASH_DAYS_LEFT_COLOR);
					e.gc.setBackground(e.display.getSystemColor(SWT.COLOR_WHITE));
					// The surrounding spaces and the opaque white background put the number in a
					// white box.
					e.gc.drawText(' ' + daysLeft.toString() + ' ', 110, y, false);
				}
			}
		} catch (Throwable exc) {
			Logs.logError(exc, WRUIStartupPlugin.getDefault().getBundle());
		}
	}
	
}
