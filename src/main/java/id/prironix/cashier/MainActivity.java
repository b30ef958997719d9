package id.prironix.cashier;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Plugins must be registered before super.onCreate() initialises the bridge.
    registerPlugin(ThermalPrinterPlugin.class);
    registerPlugin(DeviceStorePlugin.class);
    registerPlugin(DeviceSecurityPlugin.class);
    // Only plugins registered above are reachable from JS through the bridge.
    super.onCreate(savedInstanceState);
  }
}
