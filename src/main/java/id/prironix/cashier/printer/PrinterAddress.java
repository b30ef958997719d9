/*
 * Parses a printer address into a kind, a normalized host and a port, and rejects anything
 * malformed with IllegalArgumentException. parse takes the kind from the connection name, or from
 * the address's shape when the name is null, then checks the MAC or IPv4 form. key() gives the
 * result back in a form that parse(null, ...) accepts.
 */
package id.prironix.cashier.printer;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Alamat printer: MAC Bluetooth, atau IPv4 LAN dengan port. */
public final class PrinterAddress {
    public enum Kind { BLUETOOTH, LAN }

    /**
     * Six pairs of hex digits joined by colons, in either case.
     */
    private static final Pattern MAC = Pattern.compile("^[0-9A-Fa-f]{2}(:[0-9A-Fa-f]{2}){5}$");
    /**
     * Octets allow up to three digits, so 300 passes the pattern and is range-checked in parse;
     * the optional port allows up to five digits and is range-checked the same way.
     */
    private static final Pattern IPV4 = Pattern.compile("^(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})(?::(\\d{1,5}))?$");
    // The raw printing port that network receipt printers listen on.
    private static final int DEFAULT_PORT = 9100;

    public final Kind kind;
    /** Upper-case MAC, or the IPv4 address. */
    public final String host;
    /** TCP port of a LAN printer; 0 for Bluetooth. */
    public final int port;

    private PrinterAddress(Kind kind, String host, int port) {
        this.kind = kind;
        this.host = host;
        this.port = port;
    }

    public static PrinterAddress parse(String connection, String address, boolean allowLoopback) {
        Kind kind;
        if (connection == null) {
            // With no connection name, anything MAC-shaped is Bluetooth and everything else is
            // tried as IPv4.
            kind = MAC.matcher(address).matches() ? Kind.BLUETOOTH : Kind.LAN;
        } else if (connection.equals("bluetooth")) {
            kind = Kind.BLUETOOTH;
        } else if (connection.equals("lan")) {
            kind = Kind.LAN;
        } else {
            throw new IllegalArgumentException("Jenis koneksi printer tidak dikenal");
        }
        if (kind == Kind.BLUETOOTH) {
            if (!MAC.matcher(address).matches()) {
                throw new IllegalArgumentException("Alamat Bluetooth printer tidak valid");
            }
            return new PrinterAddress(kind, address.toUpperCase(Locale.ROOT), 0);
        }
        Matcher ip = IPV4.matcher(address);
        if (!ip.matches()) {
            throw new IllegalArgumentException("Alamat IP printer tidak valid");
        }
        StringBuilder host = new StringBuilder();
        for (int i = 1; i <= 4; i++) {
            int part = Integer.parseInt(ip.group(i));
            if (part > 255) {
                throw new IllegalArgumentException("Alamat IP printer tidak valid");
            }
            host.append(i > 1 ? "." : "").append(part);
        }
        // Port 0 and 70000 fit the pattern but fail the range check below; with no port, 9100 is
        // used.
        int port = ip.group(5) == null ? DEFAULT_PORT : Integer.parseInt(ip.group(5));
        if (port < 1 || port > 65535) {
            throw new IllegalArgumentException("Port printer tidak valid");
        }
        if (host.toString().startsWith("127.") && !allowLoopback) {
            throw new IllegalArgumentException("Alamat loopback tidak diizinkan");
        }
        return new PrinterAddress(kind, host.toString(), port);
    }

    /** Canonical address; parse(null, key()) names the same printer. */
    public String key() {
        return kind == Kind.BLUETOOTH ? host : host + ":" + port;
    }
}
