/*
 * Checks PrinterAddress.parse with plain JUnit: kind detection, MAC upper-casing, the default
 * port, key round-trips and the loopback switch. Each malformed form must throw
 * IllegalArgumentException.
 */
package id.prironix.cashier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import id.prironix.cashier.printer.PrinterAddress;

import org.junit.Test;

public class PrinterAddressTest {
    @Test
    public void parsesBluetoothAndLanForms() {
        PrinterAddress mac = PrinterAddress.parse(null, "66:55:44:33:22:aa", false);
        assertEquals(PrinterAddress.Kind.BLUETOOTH, mac.kind);
        assertEquals("66:55:44:33:22:AA", mac.key());
        assertEquals("192.168.1.20:9100", PrinterAddress.parse("lan", "192.168.1.20", false).key());
        PrinterAddress lan = PrinterAddress.parse(null, "10.0.0.5:9101", false);
        assertEquals(PrinterAddress.Kind.LAN, lan.kind);
        // Parsing a key must give back that same key.
        assertEquals("10.0.0.5:9101", PrinterAddress.parse(null, lan.key(), false).key());
        assertEquals("127.0.0.1:9100", PrinterAddress.parse(null, "127.0.0.1", true).key());
    }

    @Test
    public void rejectsMalformedAddresses() {
        // Each pair is a connection name and an address; null lets parse pick the kind from the
        // address.
        String[][] bad = {
            { "usb", "66:55:44:33:22:11" }, { "bluetooth", "10.0.0.5" }, { "lan", "66:55:44:33:22:11" },
            { null, "10.0.0.256" }, { null, "10.0.0.5:0" }, { null, "10.0.0.5:65536" }, { null, "127.0.0.1" },
        };
        for (String[] address : bad) {
            // The address serves as the failure message, so a case that does not throw is named in
            // the report.
            assertThrows(address[1], IllegalArgumentException.class,
                () -> PrinterAddress.parse(address[0], address[1], false));
        }
    }
}
