// Stand-in for Capacitor's BridgeActivity. It has no WebView: the web app's side sends its calls
// through call(plugin, method, options) and reads how each settled from the returned PluginCall.
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;

import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.PermissionCallback;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BridgeActivity extends Activity {
  private record Waiting(Plugin plugin, PluginCall call, String callbackMethodName) {}

  private final List<Class<? extends Plugin>> registered = new ArrayList<>();
  private final Map<String, Plugin> plugins = new LinkedHashMap<>();
  // Calls saved until the permission dialog with that request code is answered.
  private final Map<Integer, Waiting> waiting = new HashMap<>();
  private int nextRequestCode = 1;

  public void registerPlugin(Class<? extends Plugin> type) {
    registered.add(type);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    for (Class<? extends Plugin> type : registered) {
      try {
        Plugin plugin = type.getDeclaredConstructor().newInstance();
        // In this stub the bridge field is set to the activity itself; in Capacitor it holds a
        // Bridge object, which is a separate class from BridgeActivity.
        plugin.bridge = this;
        plugins.put(type.getAnnotation(CapacitorPlugin.class).name(), plugin);
        plugin.load();
      } catch (ReflectiveOperationException error) {
        throw new IllegalStateException(error);
      }
    }
  }

  /** Sends one call of the web app to the @PluginMethod of that name. */
  public PluginCall call(String pluginName, String methodName, JSObject options) {
    PluginCall call = new PluginCall(options);
    Plugin plugin = plugins.get(pluginName);
    if (plugin == null || !invoke(plugin, methodName, PluginMethod.class, call)) {
      call.reject(pluginName + "." + methodName + " tidak tersedia", "UNIMPLEMENTED");
    }
    return call;
  }

  void requestPermissions(Plugin plugin, String[] permissions, PluginCall call, String callbackMethodName) {
    int requestCode = nextRequestCode++;
    waiting.put(requestCode, new Waiting(plugin, call, callbackMethodName));
    requestPermissions(permissions, requestCode);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    Waiting saved = waiting.remove(requestCode);
    if (saved != null) {
      invoke(saved.plugin(), saved.callbackMethodName(), PermissionCallback.class, saved.call());
    }
  }

  @Override
  protected void onDestroy() {
    for (Plugin plugin : plugins.values()) {
      plugin.handleOnDestroy();
    }
    super.onDestroy();
  }

  private static boolean invoke(Plugin plugin, String name, Class<? extends Annotation> marker, PluginCall call) {
    try {
      Method method = plugin.getClass().getDeclaredMethod(name, PluginCall.class);
      if (!method.isAnnotationPresent(marker)) return false;
      // Permission callbacks may be private.
      method.setAccessible(true);
      method.invoke(plugin, call);
      return true;
    } catch (NoSuchMethodException error) {
      return false;
    } catch (InvocationTargetException error) {
      throw new IllegalStateException(error.getCause());
    } catch (IllegalAccessException error) {
      throw new IllegalStateException(error);
    }
  }
}
