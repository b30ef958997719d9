/*
 * Runs the app under Robolectric from a text script. Each line either sets up the simulated phone
 * (Bluetooth on or off, a bonded device, a LanPrinterStandIn on a port, the answer to the next
 * permission dialog) or is a plugin call sent as the web app would send it. start and send are
 * shared with the plugin tests through StartedApp. run reads the file named by the calls property
 * and prints each call's outcome, then destroys the activity and prints the bytes each printer
 * received in hex.
 */
package id.prironix.cashier;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import id.prironix.cashier.printer.BluetoothPrinterLink;
import id.prironix.cashier.standin.AndroidKeyStoreStandIn;
import id.prironix.cashier.standin.LanPrinterStandIn;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowBluetoothDevice;

/**
 * The start: runs the app under Robolectric and plays the web app, the phone and the printers from
 * a calls file ({@code -Dcalls=FILE}). Not a test, so a plain {@code mvn test} skips it.
 */
@RunWith(RobolectricTestRunner.class)
public class CallsRunner {
  /** Starts MainActivity as the phone would run a debug build, with the OS's key store. */
  static ActivityController<MainActivity> start() {
    // Set before setup, so the activity already sees a debuggable app while it starts.
    RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
    // Installed before setup, so anything the app does with the AndroidKeyStore provider while
    // starting finds it.
    AndroidKeyStoreStandIn.install();
    return Robolectric.buildActivity(MainActivity.class).setup();
  }

  static BluetoothAdapter adapter() {
    return RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
  }

  /**
   * Sends "Plugin.method {json}" as the web app would, answers a permission dialog that it opens
   * with grant or deny, and waits until the call settles.
   */
  static PluginCall send(MainActivity activity, String line, boolean grant) throws Exception {
    // A line is plugin and method joined by a dot, then optionally a space and a JSON options
    // object; with no space the options are empty. 'DeviceStore.get {"key":"menu"}' splits into
    // DeviceStore, get and {"key":"menu"}.
    int space = line.indexOf(' ');
    String target = space < 0 ? line : line.substring(0, space);
    JSObject options = new JSObject(space < 0 ? "{}" : line.substring(space + 1));
    int dot = target.indexOf('.');
    // A dialog is detected by comparing the last permission request before and after the call by
    // identity, so it is answered only when this call opened one.
    PermissionsRequest before = shadowOf(activity).getLastRequestedPermission();
    PluginCall call = activity.call(target.substring(0, dot), target.substring(dot + 1), options);
    PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
    if (asked != before) {
      Application app = RuntimeEnvironment.getApplication();
      if (grant) {
        // The shadow's grant state is set first, so the checks the plugin makes when its callback
        // runs agree with the answer.
        shadowOf(app).grantPermissions(asked.requestedPermissions);
      } else {
        shadowOf(app).denyPermissions(asked.requestedPermissions);
      }
      int[] results = new int[asked.requestedPermissions.length];
      Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
      // The answer comes back as the OS sends it, so the activity can ask again later.
      Intent answer = new Intent()
          .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked.requestedPermissions)
          .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
      // The result goes through the activity-result path the OS uses for permission requests,
      // which reaches onRequestPermissionsResult and then the plugin's saved callback.
      shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:",
          asked.requestCode, Activity.RESULT_OK, answer);
    }
    // Allows up to 20000 ms for the call to resolve or reject.
    call.await(20000);
    return call;
  }

  /** Bytes the Bluetooth printers received; Robolectric gives all of them one socket. */
  static byte[] bluetoothReceived() throws Exception {
    // Granted first, because the shadow checks BLUETOOTH_CONNECT on these device and socket calls.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.BLUETOOTH_CONNECT");
    InputStream sink = shadowOf(adapter().getRemoteDevice("00:00:00:00:00:00")
        .createRfcommSocketToServiceRecord(BluetoothPrinterLink.SERIAL_PORT)).getOutputStreamSink();
    // available() sizes the array, so one read takes the bytes already buffered in the sink.
    byte[] bytes = new byte[sink.available()];
    sink.read(bytes);
    return bytes;
  }

  @Test
  public void run() throws Exception {
    ActivityController<MainActivity> controller = start();
    Set<BluetoothDevice> bonded = new HashSet<>();
    List<LanPrinterStandIn> lanPrinters = new ArrayList<>();
    boolean grant = true;
    // Lines run in file order, so a setup line affects only the calls after it.
    for (String raw : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
      String line = raw.trim();
      // A limit of three words keeps a bonded device's name whole, spaces included: 'bond
      // 66:55:44:33:22:11 Printer Kasir' gives the name 'Printer Kasir'.
      String[] words = line.split("\\s+", 3);
      if (line.isEmpty() || line.startsWith("#")) {
        continue;
      } else if (words[0].equals("bluetooth")) {
        shadowOf(adapter()).setEnabled(words[1].equals("on"));
      } else if (words[0].equals("bond")) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(words[1]);
        shadowOf(device).setName(words.length > 2 ? words[2] : null);
        bonded.add(device);
        // The whole growing set is passed each time, so earlier bonds are kept.
        shadowOf(adapter()).setBondedDevices(bonded);
      } else if (words[0].equals("lanprinter")) {
        lanPrinters.add(new LanPrinterStandIn(Integer.parseInt(words[1])));
      } else if (words[0].equals("permission")) {
        // Applies only to the next call, because grant is reset to true once that call has been
        // sent.
        grant = words[1].equals("grant");
      } else {
        PluginCall call = send(controller.get(), line, grant);
        System.out.println(line + "  ->  " + call);
        grant = true;
      }
    }
    // Destroying the activity runs each plugin's handleOnDestroy before any printer's bytes are
    // read.
    controller.pause().stop().destroy();
    for (LanPrinterStandIn printer : lanPrinters) {
      printer.stop();
      System.out.println("LAN printer 127.0.0.1:" + printer.port() + " received: " + hex(printer.received()));
    }
    if (!bonded.isEmpty()) {
      System.out.println("Bluetooth printer received: " + hex(bluetoothReceived()));
    }
  }

  private static String hex(byte[] bytes) {
    // Prints the count, then each byte as two lower-case hex digits: bytes 0x48 and 0x61 give '2
    // bytes 48 61'.
    StringBuilder out = new StringBuilder(bytes.length + " bytes");
    for (byte b : bytes) {
      out.append(String.format(" %02x", b));
    }
    return out.toString();
  }
}
