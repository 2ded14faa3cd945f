/*
 * Browser-control action named GetIdentity that answers with a product identity line: the word
 * CydeRex, then the edition label, then the product version, separated by single spaces. The
 * result is always reported as a success. Because the constructor is private, INSTANCE is the only
 * instance, and the parameters passed to execute are ignored.
 */
package com.cyderex.ide.ui.editors;

import com.cyderex.commons.mf.ui.ProductUtils;
import com.cyderex.commons.mf.ui.browsercontrol.BrowserControlActionResultHelper;
import com.cyderex.commons.startup.WRUIStartupPlugin;

import java.util.Map;

public final class GetBrowserServerIdentityAction extends BrowserControlActionResultHelper.AbstractBrowserControlAction {

  public static final BrowserControlActionResultHelper.IBrowserControlAction INSTANCE = new GetBrowserServerIdentityAction();

  private GetBrowserServerIdentityAction() {
    super("GetIdentity");
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public BrowserControlActionResultHelper.IBrowserControlActionResult execute(final Map<String, String> parameters) {
    StringBuilder responseAsString = new StringBuilder("CydeRex ").append(WRUIStartupPlugin.EDITION_ID.label).append(" ").append(ProductUtils.getVersion());
    return BrowserControlActionResultHelper.getBrowserControlActionResult(responseAsString.toString(), /* success */true);
  }
}
