/*
 * Lets the web layer list bonded Bluetooth devices and connect, write raw bytes to and disconnect
 * from thermal printers reached over Bluetooth or LAN. A request's address is parsed by named;
 * only Bluetooth targets then pass the runtime-permission and adapter checks. Blocking work is
 * submitted to the executor PrinterLinks returns for the printer's key, and PrinterLinks creates
 * links by calling back into open. All connection state lives in links, keyed by
 * PrinterAddress.key(), so write only succeeds once connect has registered a link for that key.
 */
package id.prironix.cashier;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.util.Base64;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import id.prironix.cashier.printer.BluetoothPrinterLink;
import id.prironix.cashier.printer.PrinterAddress;
import id.prironix.cashier.printer.PrinterLink;
import id.prironix.cashier.printer.PrinterLinks;
import id.prironix.cashier.printer.TcpPrinterLink;

import java.io.IOException;
import java.util.Set;
import java.util.concurrent.RejectedExecutionException;

/**
 * The alias "bluetooth" is what hasPermission checks and requestPermissionForAlias asks for.
 */
@CapacitorPlugin(
    name = "ThermalPrinter",
    permissions = {
        @Permission(alias = "bluetooth", strings = { "android.permission.BLUETOOTH_CONNECT" })
    }
)
public class ThermalPrinterPlugin extends Plugin {

    // Owns every open printer link and the per-key executors; this::open is the factory it invokes
    // to create a link for an address, passing an abort handle.
    private final PrinterLinks links = new PrinterLinks(this::open);

    /**
     * Runtime BLUETOOTH_CONNECT must be granted before touching bonded devices or opening an
     * RFCOMM socket on Android 12+. Below 31 the install-time permission already covers it.
     */
    private boolean hasPermission() {
        return !needsRuntimePermission() || getPermissionState("bluetooth") == PermissionState.GRANTED;
    }

    /**
     * Loopback host access is allowed only for debuggable builds; release builds never get it.
     */
    private boolean allowLoopback() {
        return (getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    private BluetoothAdapter adapter() {
        // When the Bluetooth system service is absent, null is returned and callers treat it as a
        // device without Bluetooth.
        BluetoothManager manager = (BluetoothManager) getContext().getSystemService(Context.BLUETOOTH_SERVICE);
        return manager == null ? null : manager.getAdapter();
    }

    /**
     * Checks Bluetooth availability and state once, producing a specific reason instead of
     * letting the operation fail later with whatever error the platform happens to throw.
     * The caller already holds BLUETOOTH_CONNECT here.
     */
    private BluetoothAdapter usableAdapter(PluginCall call) {
        BluetoothAdapter adapter = adapter();
        // Each rejecting branch returns null, and callers must simply return because the call has
        // already been settled.
        if (adapter == null) {
            call.reject("Perangkat ini tidak mendukung Bluetooth", "NO_BLUETOOTH");
            return null;
        }
        if (!adapter.isEnabled()) {
            call.reject("Bluetooth mati. Nyalakan Bluetooth lalu coba lagi", "BLUETOOTH_OFF");
            return null;
        }
        return adapter;
    }

    // Called by PrinterLinks on a printer thread. LAN links always use MAX_TIMEOUT_MS, not the
    // per-call timeout. The adapter is checked again because Bluetooth may have been switched off
    // after the up-front check; the IOException then surfaces as CONNECT_FAILED.
    private PrinterLink open(PrinterAddress address, PrinterLinks.Abort abort) throws IOException {
        if (address.kind == PrinterAddress.Kind.LAN) {
            return TcpPrinterLink.open(address, PrinterLinks.MAX_TIMEOUT_MS, abort);
        }
        BluetoothAdapter adapter = adapter();
        if (adapter == null || !adapter.isEnabled()) {
            throw new IOException("bluetooth off");
        }
        return BluetoothPrinterLink.open(adapter, address, abort);
    }

    /**
     * Resolves the requested target, rejecting malformed addresses with INVALID_ADDRESS.
     *
     * @return null when the target is invalid (the call is already rejected) OR when omitted —
     *     callers distinguish the two via {@code invalidHolder}.
     */
    private PrinterAddress named(PluginCall call, boolean[] invalidHolder) {
        String address = call.getString("address");
        // An omitted address yields null without rejecting, which disconnect and isConnected treat
        // as "all" or "default".
        if (address == null) {
            return null;
        }
        try {
            return PrinterAddress.parse(call.getString("connection"), address, allowLoopback());
        } catch (IllegalArgumentException error) {
            // Set before rejecting, so callers know to return without settling the call a second
            // time.
            invalidHolder[0] = true;
            call.reject(error.getMessage(), "INVALID_ADDRESS");
            return null;
        }
    }

    private void onPrinterThread(PluginCall call, String key, Runnable task) {
        try {
            links.executor(key).execute(task);
        } catch (IOException | RejectedExecutionException error) {
            call.reject("Terlalu banyak printer tersambung", "TOO_MANY_PRINTERS");
        }
    }

    private int timeout(PluginCall call) {
        // getInt yields null when timeoutMs is omitted; that raw value goes straight to
        // clampTimeout.
        return PrinterLinks.clampTimeout(call.getInt("timeoutMs"));
    }

    @PluginMethod
    public void listPairedDevices(final PluginCall call) {
        if (!hasPermission()) {
            // Capacitor keeps the call and invokes afterPermissionList with it once the user
            // answers the dialog.
            requestPermissionForAlias("bluetooth", call, "afterPermissionList");
            return;
        }
        doList(call);
    }

    @PermissionCallback
    private void afterPermissionList(final PluginCall call) {
        // Checked again because the user may have denied the request.
        if (hasPermission()) {
            doList(call);
        } else {
            call.reject("Izin Bluetooth ditolak", "PERMISSION_DENIED");
        }
    }

    private void doList(final PluginCall call) {
        BluetoothAdapter adapter = usableAdapter(call);
        if (adapter == null) {
            return;
        }
        try {
            JSArray devices = new JSArray();
            Set<BluetoothDevice> bonded = adapter.getBondedDevices();
            // Guarded against null; with no bonded devices the result is an empty devices array.
            if (bonded != null) {
                for (BluetoothDevice device : bonded) {
                    JSObject entry = new JSObject();
                    String deviceName = device.getName();
                    // Unnamed devices fall back to their MAC address so the entry always has a
                    // label.
                    entry.put("name", deviceName == null ? device.getAddress() : deviceName);
                    entry.put("address", device.getAddress());
                    devices.put(entry);
                }
            }
            JSObject result = new JSObject();
            result.put("devices", devices);
            call.resolve(result);
        } catch (SecurityException error) {
            call.reject("Izin Bluetooth ditolak", "PERMISSION_DENIED");
        }
    }

    @PluginMethod
    public void connect(final PluginCall call) {
        boolean[] invalid = { false };
        PrinterAddress target = named(call, invalid);
        if (invalid[0]) {
            return;
        }
        // Unlike disconnect, isConnected and write, connect has no default target, so an omitted
        // address is rejected.
        if (target == null) {
            call.reject("Alamat printer tidak valid", "INVALID_ADDRESS");
            return;
        }
        // Only a Bluetooth target needs the runtime grant and an enabled adapter up front;
        // a LAN printer would otherwise be blocked by an unrelated Bluetooth dialog.
        if (target.kind == PrinterAddress.Kind.BLUETOOTH) {
            if (!hasPermission()) {
                requestPermissionForAlias("bluetooth", call, "afterPermissionConnect");
                return;
            }
            if (usableAdapter(call) == null) {
                return;
            }
        }
        doConnect(call, target);
    }

    @PermissionCallback
    private void afterPermissionConnect(final PluginCall call) {
        if (!hasPermission()) {
            call.reject("Izin Bluetooth ditolak", "PERMISSION_DENIED");
            return;
        }
        boolean[] invalid = { false };
        // The address is parsed again from the saved call, since the target from connect is not
        // kept across the permission dialog.
        PrinterAddress target = named(call, invalid);
        if (invalid[0]) {
            return;
        }
        if (target == null) {
            return;
        }
        // The adapter check is repeated here because connect skipped it while permission was still
        // missing.
        if (usableAdapter(call) == null) {
            return;
        }
        doConnect(call, target);
    }

    private void doConnect(final PluginCall call, final PrinterAddress target) {
        // The timeout is read on the calling thread, before the task is queued on the printer's
        // executor.
        int connectTimeout = timeout(call);
        onPrinterThread(call, target.key(), () -> {
            try {
                links.connect(target, connectTimeout);
                JSObject result = new JSObject();
                result.put("connected", true);
                result.put("key", target.key());
                call.resolve(result);
            } catch (SecurityException error) {
                call.reject("Izin Bluetooth ditolak", "PERMISSION_DENIED");
            } catch (PrinterLinks.PrinterTimeoutException error) {
                call.reject("Printer tidak merespons (batas waktu habis)", "TIMEOUT");
            } catch (IOException error) {
                // The failure text differs by transport so the user gets LAN-specific or
                // Bluetooth-specific hints.
                call.reject(target.kind == PrinterAddress.Kind.LAN
                    ? "Printer LAN tidak dapat dihubungi (mati, alamat salah, atau beda jaringan)"
                    : "Printer tidak dapat dihubungi (mati, di luar jangkauan, atau dipakai perangkat lain)",
                    "CONNECT_FAILED");
            }
        });
    }

    @PluginMethod
    public void disconnect(final PluginCall call) {
        boolean[] invalid = { false };
        PrinterAddress target = named(call, invalid);
        if (invalid[0]) {
            return;
        }
        // With no address, every link is closed at once, directly on the calling thread.
        if (target == null) {
            links.closeAll();
            call.resolve();
            return;
        }
        links.close(target.key());
        call.resolve();
    }

    @PluginMethod
    public void isConnected(final PluginCall call) {
        boolean[] invalid = { false };
        PrinterAddress target = named(call, invalid);
        if (invalid[0]) {
            return;
        }
        JSObject result = new JSObject();
        // target may be null here; links.resolve chooses the key, and isConnected receives
        // whatever it returns.
        String key = links.resolve(target);
        result.put("connected", links.isConnected(key));

        // Keys of every currently connected printer; an empty array when there are none.
        JSArray connections = new JSArray();
        for (String open : links.connectedKeys()) {
            connections.put(open);
        }
        result.put("connections", connections);
        call.resolve(result);
    }

    @PluginMethod
    public void write(final PluginCall call) {
        String data = call.getString("data");
        if (data == null) {
            call.reject("Tidak ada data untuk dicetak", "NO_DATA");
            return;
        }
        final byte[] bytes;
        try {
            // Data is decoded before the address is examined, so malformed Base64 is reported as
            // INVALID_DATA even when the target is also bad.
            bytes = Base64.decode(data, Base64.DEFAULT);
        } catch (IllegalArgumentException error) {
            call.reject("Data cetak tidak valid", "INVALID_DATA");
            return;
        }
        boolean[] invalid = { false };
        PrinterAddress target = named(call, invalid);
        if (invalid[0]) {
            return;
        }
        String key = links.resolve(target);
        // A null key is rejected before queuing; if the link drops before the task runs,
        // NotConnectedException reports the same code.
        if (key == null) {
            call.reject("Printer belum terhubung", "NOT_CONNECTED");
            return;
        }
        int writeTimeout = timeout(call);
        onPrinterThread(call, key, () -> {
            try {
                links.write(key, bytes, writeTimeout);
                call.resolve();
            } catch (PrinterLinks.NotConnectedException error) {
                call.reject("Printer belum terhubung", "NOT_CONNECTED");
            } catch (PrinterLinks.PrinterTimeoutException error) {
                call.reject("Printer tidak merespons (batas waktu habis)", "TIMEOUT");
            } catch (IOException error) {
                call.reject("Gagal mengirim ke printer (mati atau kertas habis?)", "WRITE_FAILED");
            }
        });
    }

    @Override
    protected void handleOnDestroy() {
        // Hands teardown of all links and their executors to PrinterLinks when the plugin is
        // destroyed.
        links.shutdown();
    }

    private static boolean needsRuntimePermission() {
        // API 31 is Android 12, where BLUETOOTH_CONNECT becomes a runtime permission.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
    }
}
