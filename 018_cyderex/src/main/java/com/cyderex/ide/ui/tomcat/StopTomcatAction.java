/*
 * Action that has the shared base stop Tomcat.
 */
package com.cyderex.ide.ui.tomcat;

public class StopTomcatAction extends AbstractTomcatAction {
  @Override
  protected TomcatRunnerJob.Command getCommand() {
    return TomcatRunnerJob.Command.STOP;
  }
}
