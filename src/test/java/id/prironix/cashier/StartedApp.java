package id.prironix.cashier;

import com.getcapacitor.PluginCall;

import org.junit.Before;

/** Each test starts the app as the start does, and calls it as the web app would. */
public abstract class StartedApp {
  protected MainActivity activity;

  @Before
  public void startApp() {
    activity = CallsRunner.start().get();
  }

  protected PluginCall send(String line) throws Exception {
    return CallsRunner.send(activity, line, true);
  }
}
