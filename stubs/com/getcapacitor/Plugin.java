// Stand-in for Capacitor's Plugin base class: the part of it that this app's plugins call.
package com.getcapacitor;

import android.content.Context;
import android.content.pm.PackageManager;

import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

public class Plugin {
  // Set by the bridge before load().
  BridgeActivity bridge;

  public Context getContext() {
    return bridge;
  }

  public void load() {}

  protected void handleOnDestroy() {}

  public PermissionState getPermissionState(String alias) {
    for (String permission : permissions(alias)) {
      if (getContext().checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
        return PermissionState.DENIED;
      }
    }
    return PermissionState.GRANTED;
  }

  /** Asks for the alias's permissions; the answer runs the @PermissionCallback method named here. */
  public void requestPermissionForAlias(String alias, PluginCall call, String callbackMethodName) {
    bridge.requestPermissions(this, permissions(alias), call, callbackMethodName);
  }

  private String[] permissions(String alias) {
    for (Permission permission : getClass().getAnnotation(CapacitorPlugin.class).permissions()) {
      if (permission.alias().equals(alias)) return permission.strings();
    }
    throw new IllegalArgumentException("Unknown permission alias: " + alias);
  }
}
