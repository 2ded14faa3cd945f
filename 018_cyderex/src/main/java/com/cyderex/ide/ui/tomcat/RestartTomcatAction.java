/*
 * Action that has the shared base restart Tomcat.
 */
package com.cyderex.ide.ui.tomcat;

public class RestartTomcatAction extends AbstractTomcatAction {
  @Override
  protected TomcatRunnerJob.Command getCommand() {
    return TomcatRunnerJob.Command.RESTART;
  }
}
