package id.prironix.cashier.printer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.UUID;

/** Sambungan RFCOMM (Serial Port Profile) ke printer Bluetooth yang sudah dipasangkan. */
public final class BluetoothPrinterLink {
    public static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private BluetoothPrinterLink() {}

    public static PrinterLink open(BluetoothAdapter adapter, PrinterAddress address, PrinterLinks.Abort abort)
        throws IOException {
        BluetoothSocket socket = adapter.getRemoteDevice(address.host).createRfcommSocketToServiceRecord(SERIAL_PORT);
        // connect() blocks until the printer answers; closing the socket ends it.
        abort.onAbort(socket);
        try {
            socket.connect();
            return PrinterLink.of(socket, socket.getOutputStream());
        } catch (IOException error) {
            socket.close();
            throw error;
        }
    }
}
