/*
 * Action that has the shared base start Tomcat.
 */
package com.cyderex.ide.ui.tomcat;

public class StartTomcatAction extends AbstractTomcatAction {
  @Override
  protected TomcatRunnerJob.Command getCommand() {
    return TomcatRunnerJob.Command.START;
  }
}
