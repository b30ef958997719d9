/*
 * Drives the ThermalPrinter plugin against LanPrinterStandIn printers and Robolectric's Bluetooth
 * shadows. It checks that written bytes reach the printer and that isConnected lists open links.
 * It also checks that writes fail after disconnect, that listing bonded devices needs permission
 * and Bluetooth on, that a stalled connect or write times out, and that a fifth printer at once is
 * refused. The @Before here runs after StartedApp has started the activity, so every test begins
 * with one bonded device named Printer Kasir.
 */
package id.prironix.cashier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import id.prironix.cashier.printer.BluetoothPrinterLink;
import id.prironix.cashier.standin.LanPrinterStandIn;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

@RunWith(RobolectricTestRunner.class)
public class ThermalPrinterPluginTest extends StartedApp {
    private static final String MAC = "66:55:44:33:22:11";

    @Before
    public void bondPrinter() {
        BluetoothDevice printer = ShadowBluetoothDevice.newInstance(MAC);
        shadowOf(printer).setName("Printer Kasir");
        shadowOf(CallsRunner.adapter()).setBondedDevices(Collections.singleton(printer));
    }

    private PluginCall connect(String address) throws Exception {
        // 1000 ms is the lowest value PrinterLinks.clampTimeout lets through, which keeps the
        // timeout tests short.
        return send("ThermalPrinter.connect {\"address\":\"" + address + "\",\"timeoutMs\":1000}");
    }

    @Test
    public void lanPrinterReceivesBytesUntilDisconnected() throws Exception {
        LanPrinterStandIn printer = new LanPrinterStandIn(0);
        String key = "127.0.0.1:" + printer.port();
        assertEquals(key, connect(key).getResult().getString("key"));
        // Without an address, write goes to the printer connected last.
        assertEquals("resolve {}", send("ThermalPrinter.write {\"data\":\"SGFsbw==\"}").toString());
        JSObject state = send("ThermalPrinter.isConnected").getResult();
        assertTrue(state.getBoolean("connected"));
        assertEquals(key, state.getJSONArray("connections").getString(0));
        send("ThermalPrinter.disconnect {\"address\":\"" + key + "\"}");
        assertEquals("NOT_CONNECTED",
            send("ThermalPrinter.write {\"address\":\"" + key + "\",\"data\":\"SGFsbw==\"}").getErrorCode());
        printer.stop();
        // The printer is stopped before its bytes are checked, and only the write made before
        // disconnect must have arrived.
        assertArrayEquals("Halo".getBytes(), printer.received());
    }

    @Test
    public void listPairedDevicesNeedsPermissionAndBluetoothOn() throws Exception {
        // The first call denies the permission dialog. The second is granted but gets
        // BLUETOOTH_OFF, because the adapter is still disabled here.
        assertEquals("PERMISSION_DENIED",
            CallsRunner.send(activity, "ThermalPrinter.listPairedDevices", false).getErrorCode());
        assertEquals("BLUETOOTH_OFF", send("ThermalPrinter.listPairedDevices").getErrorCode());
        shadowOf(CallsRunner.adapter()).setEnabled(true);
        JSONObject device = send("ThermalPrinter.listPairedDevices").getResult()
            .getJSONArray("devices").getJSONObject(0);
        assertEquals("Printer Kasir", device.getString("name"));
        assertEquals(MAC, device.getString("address"));
    }

    @Test
    public void bluetoothPrinterReceivesBytes() throws Exception {
        shadowOf(CallsRunner.adapter()).setEnabled(true);
        // A Bluetooth key is the MAC itself.
        assertEquals(MAC, connect(MAC).getResult().getString("key"));
        assertEquals("resolve {}", send("ThermalPrinter.write {\"data\":\"SGFsbw==\"}").toString());
        assertArrayEquals("Halo".getBytes(), CallsRunner.bluetoothReceived());
    }

    @Test
    public void printerThatStopsTakingBytesTimesOut() throws Exception {
        shadowOf(CallsRunner.adapter()).setEnabled(true);
        connect(MAC);
        // Nobody reads the socket's 1024-byte pipe, so 2000 bytes never get through.
        String data = Base64.encodeToString(new byte[2000], Base64.NO_WRAP);
        // When a write times out, PrinterLinks closes that printer's link to unblock it, so
        // isConnected then reports false.
        assertEquals("TIMEOUT",
            send("ThermalPrinter.write {\"data\":\"" + data + "\",\"timeoutMs\":1000}").getErrorCode());
        assertFalse(send("ThermalPrinter.isConnected").getResult().getBoolean("connected"));
    }

    @Test
    public void connectThatNeverFinishesTimesOut() throws Exception {
        shadowOf(CallsRunner.adapter()).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.BLUETOOTH_CONNECT");
        // The socket the plugin will open is set to block in connect, so only the timeout can end
        // the call; the Abort then closes the socket.
        shadowOf(CallsRunner.adapter().getRemoteDevice(MAC)
            .createRfcommSocketToServiceRecord(BluetoothPrinterLink.SERIAL_PORT)).blockConnect();
        assertEquals("TIMEOUT", connect(MAC).getErrorCode());
    }

    @Test
    public void fifthPrinterAtOnceIsTooMany() throws Exception {
        // Four connected LAN printers reach MAX_PRINTERS, each holding its own executor.
        for (int i = 0; i < 4; i++) {
            connect("127.0.0.1:" + new LanPrinterStandIn(0).port());
        }
        String fifth = "127.0.0.1:" + new LanPrinterStandIn(0).port();
        assertEquals("TOO_MANY_PRINTERS", connect(fifth).getErrorCode());
        // Disconnecting frees room, so the same fifth address then connects.
        send("ThermalPrinter.disconnect");
        assertEquals(fifth, connect(fifth).getResult().getString("key"));
    }
}
